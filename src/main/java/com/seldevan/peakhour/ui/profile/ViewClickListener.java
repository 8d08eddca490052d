/*
 * Dispatches a view click by kind, casting target to the type that case expects, so a mismatched
 * pair fails with a ClassCastException on click. Most kinds pop the target fragment's parent back
 * stack and act as a back button. The rest open sign-in, restart location on the store map, open
 * search, confirm sign-out or clear the search field. Kinds with no case, such as 1 to 4, fall
 * into the default branch and treat target as a SupplierHubFragment.
 */
package com.seldevan.peakhour.ui.profile;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.auth.SignedOutFragment;
import com.seldevan.peakhour.ui.home.SuppliersFragment;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.map.PickedPlaceCallback;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.orders.ReviewFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.shop.ItemDetailFragment;
import com.seldevan.peakhour.ui.suppliermode.AnalyticsFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;

/** Shared click listener; {@code kind} selects which target action runs. */
public final class ViewClickListener implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ViewClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        ((InfoFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 5:
        // The sign-in dialog is shown on the signed-out fragment's activity, so this throws if
        // that fragment is detached.
        SignInDialogFragment.show(((SignedOutFragment) target).requireActivity());
        break;
      case 6:
        ((SuppliersFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 7:
        // Here target is the PickedPlaceCallback, and the map fragment is reached through its
        // field. The isAdded check skips the work once the fragment is detached, where
        // requireContext() would throw.
        StoreMapFragment storeMapFragment = ((PickedPlaceCallback) target).fragment;
        if (storeMapFragment.isAdded()) {
          storeMapFragment.manual = false;
          storeMapFragment.pickMode = false;
          storeMapFragment.updatePending = true;
          // State is reset before startLocation() so
          // the new fix is handled as a pending automatic update.
          storeMapFragment.banner.setVisibility(View.GONE);
          // The toast tells the user a location refresh has started before the request is made.
          Toast.makeText(storeMapFragment.requireContext(), R.string.loc_updating, Toast.LENGTH_SHORT).show();
          storeMapFragment.startLocation();
        }
        break;
      case 8:
        ((NotificationsFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 9:
        ((OrderDetailFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 10:
        ((MainActivity) ((OrdersFragment) target).requireActivity()).openSearch("", false);
        break;
      case 11:
        ((ReviewFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 12:
        ProfileFragment profileFragment = (ProfileFragment) target;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(profileFragment.requireContext());
        // Cancel has no listener and only dismisses; the positive button signs out.
        builder.setMessage(R.string.signout_confirm);
        builder.setNegativeButton(R.string.cancel, null);
        // Confirming goes to a kind-0 DialogClickListener bound to the same profile fragment.
        builder.setPositiveButton(R.string.menu_signout, new DialogClickListener(profileFragment));
        builder.show();
        break;
      case 13:
        ((SearchFragment) target).et.setText("");
        break;
      case 14:
        ((ItemDetailFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 15:
        ((AnalyticsFragment) target).getParentFragmentManager().popBackStack();
        break;
      case 16:
        ((IncomingOrdersFragment) target).getParentFragmentManager().popBackStack();
        break;
      default:
        ((SupplierHubFragment) target).getParentFragmentManager().popBackStack();
        break;
    }
  }
}
