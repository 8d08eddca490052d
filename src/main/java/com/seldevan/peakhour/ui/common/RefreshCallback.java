/*
 * Handles the reply to a save or reload for two kinds and updates the screen that started it;
 * target and flag mean different things per kind. Kind 3 reports the stock state that was asked
 * for and reloads the catalogue on success or failure alike. Kind 2 finds the tracked order in the
 * returned list, refreshes the screen's order and rating fields, may offer the rating dialog once,
 * and then updates the call or rate controls.
 */
package com.seldevan.peakhour.ui.common;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.ui.home.HomeDialogListener;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment;

import java.util.List;

/**
 * Kind 2: a tracked order reloaded after delivery (TrackOrderFragment, order id, offer rating);
 * kind 3: a catalogue item's in-stock switch saved (SupplierCatalogueFragment, item, wanted state).
 */
public final class RefreshCallback implements ResultCallback {
    private final Fragment fragment;
    /**
     * Order id String for kind 2, CatalogItem for kind 3.
     */
    private final Object target;
    /**
     * Kind 2: whether the rating dialog may be offered now; kind 3: the in-stock state that was
     * asked for.
     */
    private final boolean flag;
    private final int kind;

    public RefreshCallback(Fragment fragment, Object target, boolean flag, int kind) {
        this.fragment = fragment;
        this.target = target;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        // A detached fragment has no context for the toast or dialog, so late replies are dropped.
        if (!fragment.isAdded()) return;
        if (kind == 3) {
            CatalogItem item = (CatalogItem) target;
            Toast.makeText(fragment.requireContext(), item.name + (flag ? ": in stock" : ": out of stock"),
                    Toast.LENGTH_SHORT).show();
            ((SupplierCatalogueFragment) fragment).load();
            return;
        }
        TrackOrderFragment f = (TrackOrderFragment) fragment;
        // The result is the order list; the loop stops at the first order whose id equals target,
        // and when none matches the screen keeps its previous order.
        for (Object o : (List) result) {
            Order order = (Order) o;
            if (!order.id.equals(target)) continue;
            f.order = order;
            f.canRate = "completed".equals(order.status) && !order.reviewed;
            // The rating is offered once, when the delivery is first seen.
            if (flag && f.canRate && !f.prompted) {
                f.prompted = true;
                new MaterialAlertDialogBuilder(f.requireContext())
                        .setTitle(R.string.rate_supplier_title)
                        .setMessage(order.supplierName)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.rate_supplier_title, new HomeDialogListener(f, 1))
                        .show();
            }
            break;
        }
        // Called even when no order matched, so the controls follow whatever canRate now holds.
        f.showCallOrRate();
    }

    @Override
    public void onError(String message) {
        if (!fragment.isAdded()) return;
        // Kind 2 failures are ignored, leaving the tracking screen as it was.
        if (kind == 3) {
            // The switch shows the wanted state: reload to put back the saved one.
            Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_LONG).show();
            ((SupplierCatalogueFragment) fragment).load();
        }
    }
}
