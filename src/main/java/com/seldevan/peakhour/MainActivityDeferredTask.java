/*
 * Runnable that performs one deferred MainActivity action, picked by a task id fixed at
 * construction. Ids 0 to 3 repeat steps MainActivity posts itself: handling a notification-launch
 * intent, launching the notification permission prompt, showing the location welcome dialog and
 * showing the sign-in dialog. The other ids push supplier and info screens, some with argument
 * bundles. Because it can run after the activity has begun closing, the permission and dialog
 * cases check finishing and destroyed state first.
 */
package com.seldevan.peakhour;

import android.Manifest;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.ui.auth.LocationWelcomeDialogFragment;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.profile.InfoFragment;
import com.seldevan.peakhour.ui.suppliermode.AnalyticsFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierPaymentsFragment;

/** Deferred actions run on behalf of MainActivity. */
public final class MainActivityDeferredTask implements Runnable {
    private final int taskId;
    private final MainActivity activity;

    public MainActivityDeferredTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override public void run() {
        switch (taskId) {
            case 0: {
                activity.handleOpenIntent(activity.getIntent());
                break;
            }
            case 1: {
                // This runs after it was posted, so the system prompt is skipped if the activity
                // is already closing.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                activity.notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                break;
            }
            case 2: {
                // Sign-in is checked again because the user may have signed out between posting
                // and running.
                if (activity.isFinishing() || activity.isDestroyed() || !activity.prefs.isLoggedIn()) break;
                // The tag lookup keeps a repeated run from stacking a second welcome dialog.
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag("location_welcome") == null) {
                    new LocationWelcomeDialogFragment()
                            .show(activity.getSupportFragmentManager(), "location_welcome");
                }
                break;
            }
            case 3: {
                if (activity.isFinishing() || activity.isDestroyed()) break;
                // Only guests see the prompt; a user who signed in meanwhile gets nothing.
                if (!activity.prefs.isLoggedIn()) SignInDialogFragment.show(activity);
                break;
            }
            case 4: activity.push(new SupplierHubFragment()); break;
            case 5: {
                // Cases 5 and 6 both reuse InfoFragment, told by string resource ids which title
                // and body to show.
                Fragment f = new InfoFragment();
                Bundle args = new Bundle();
                args.putInt("title", R.string.menu_how);
                args.putInt("body", R.string.how_body);
                f.setArguments(args);
                activity.push(f);
                break;
            }
            case 6: {
                Fragment f = new InfoFragment();
                Bundle args = new Bundle();
                args.putInt("title", R.string.menu_terms);
                args.putInt("body", R.string.terms_body);
                f.setArguments(args);
                activity.push(f);
                break;
            }
            case 7: {
                // Cases 7 and 8 differ only in the filter value, 2 or 3, given to the catalogue
                // screen.
                Fragment f = new SupplierCatalogueFragment();
                Bundle args = new Bundle();
                args.putInt("filter", 2);
                f.setArguments(args);
                activity.push(f);
                break;
            }
            case 8: {
                Fragment f = new SupplierCatalogueFragment();
                Bundle args = new Bundle();
                args.putInt("filter", 3);
                f.setArguments(args);
                activity.push(f);
                break;
            }
            case 9: activity.push(new AnalyticsFragment()); break;
            case 10: activity.push(new IncomingOrdersFragment()); break;
            case 11: activity.push(new SupplierCatalogueFragment()); break;
            case 12: activity.push(new SupplierPaymentsFragment()); break;
            case 13: {
                Fragment f = new IncomingOrdersFragment();
                Bundle args = new Bundle();
                // Passes tab 0 explicitly, unlike case 10, which pushes the same screen with no
                // arguments.
                args.putInt("tab", 0);
                f.setArguments(args);
                activity.push(f);
                break;
            }
            case 14: activity.push(new SupplierCatalogueFragment()); break;
            // Any id above 14, or a negative id, lands here and opens payments, the same as case
            // 12.
            default: activity.push(new SupplierPaymentsFragment()); break;
        }
    }
}
