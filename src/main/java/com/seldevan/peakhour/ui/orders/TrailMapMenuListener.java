/*
 * Opens the trail map for the order on the detail screen when an overflow menu item is picked. The
 * order id is read from the detail fragment's "id" argument and passed to TrailMapFragment under
 * "order", and the new fragment is pushed through MainActivity.
 */
package com.seldevan.peakhour.ui.orders;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.ui.map.TrailMapFragment;

/** Opens the trail map for the detail screen's order from its overflow menu. */
public final class TrailMapMenuListener implements PopupMenu.OnMenuItemClickListener {
    private final OrderDetailFragment fragment;
    public TrailMapMenuListener(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }
    /**
     * The clicked item is never inspected, so any entry opens the trail map; returning true marks
     * the click as handled.
     */
    @Override public final boolean onMenuItemClick(MenuItem it) {
                MainActivity a = (MainActivity) fragment.requireActivity();                String orderId = fragment.requireArguments().getString("id");
                TrailMapFragment f = new TrailMapFragment();
                Bundle b = new Bundle();
                b.putString("order", orderId);
                f.setArguments(b);
                a.push(f);
                return true;
            }
}
