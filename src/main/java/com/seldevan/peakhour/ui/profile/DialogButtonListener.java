/*
 * Handles a button or list tap on an alert dialog, choosing one of three actions by kind, with
 * target and extra cast to the types that action expects. Kind 0 reads a name from an edit field
 * and, if it is non-empty after trimming, hands a RemoteQueryTask and a HomeResultCallback to
 * Async.run. Kind 1 does the same with an order's id and a Store callback, and any other kind
 * opens the tapped catalogue item for editing. If kind and the passed objects do not match, the
 * click fails with a ClassCastException at the cast.
 */
package com.seldevan.peakhour.ui.profile;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.common.Store;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment;

import java.util.ArrayList;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public DialogButtonListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ProfileFragment profileFragment = (ProfileFragment) this.target;
                TextInputEditText editText = (TextInputEditText) this.extra;
                String name;
                // A null Editable is treated as an empty name, so nothing is sent.
                if (editText.getText() == null) {
                    name = "";
                } else {
                    name = editText.getText().toString().trim();
                }
                // Example: "  Ana " is trimmed to "Ana" and sent, while a field of only spaces
                // becomes "" and the click does nothing.
                if (!name.isEmpty()) {
                    RemoteRepository repository = JsonParsers.get(profileFragment.requireContext());
                    HomeResultCallback callback = new HomeResultCallback(profileFragment, name, 5);
                    Async.run(new RemoteQueryTask(repository, name, 6), callback);
                }
                break;
            case 1:
                OrderDetailFragment orderDetailFragment = (OrderDetailFragment) this.target;
                Order order = (Order) this.extra;
                RemoteRepository orderRepository = JsonParsers.get(orderDetailFragment.requireContext());
                String id = order.id;
                Store store = new Store(orderDetailFragment, 12);
                Async.run(new RemoteQueryTask(orderRepository, id, 8), store);
                break;
            default:
                SupplierCatalogueFragment fragment = (SupplierCatalogueFragment) this.target;
                ArrayList items = (ArrayList) this.extra;
                // which is the tapped item's index into items; an index outside the list throws.
                fragment.editDialog((CatalogItem) items.get(which), true);
                break;
        }
    }
}
