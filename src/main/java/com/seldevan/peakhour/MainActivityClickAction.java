/*
 * Click listener that opens a screen on the given MainActivity, picked by an action id fixed at
 * construction: id 0 pushes the notifications list and any other id pushes supplier registration,
 * both with a back-stack entry.
 */
package com.seldevan.peakhour;

import android.view.View;

import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment;

/** Click actions that open screens from MainActivity. */
public final class MainActivityClickAction implements View.OnClickListener {
    private final int actionId;
    private final MainActivity activity;

    public MainActivityClickAction(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (actionId) {
            case 0: {
                activity.push(new NotificationsFragment());
                break;
            }
            default: activity.push(SupplierRegisterFragment.newInstance(null)); break;
        }
    }
}
