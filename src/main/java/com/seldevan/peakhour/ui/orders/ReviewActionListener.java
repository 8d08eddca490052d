/*
 * Serves two unrelated click actions that are chosen by kind. The three Object arguments are cast
 * to different types for each kind, so they must be passed in exactly the order the chosen branch
 * expects, or a ClassCastException follows. Kind 0 submits a review; any other kind saves a
 * catalogue item's availability switch. Both branches run a remote task through Async and pass the
 * outcome to a callback.
 */
package com.seldevan.peakhour.ui.orders;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.peakhour.ui.common.RefreshCallback;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.remote.ReviewSubmitTask;
import com.seldevan.peakhour.data.remote.SupplierItemSaveTask;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.suppliermode.CatalogAdapter;
import com.seldevan.peakhour.ui.suppliermode.CatalogSwitchListener;

/** Review submission, or a catalogue item's availability switch, chosen by kind. */
public final class ReviewActionListener implements View.OnClickListener {
    private final int kind;
    private final Object first;
    private final Object second;
    private final Object third;
    public ReviewActionListener(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                // For kind 0 the arguments must be the ReviewFragment, its send button and its
                // comment field.
                ReviewFragment f = (ReviewFragment) first;
                TextView send = (TextView) second;
                EditText comment = (EditText) third;
                // A rating below 1 means no star has been picked, so a toast is shown and nothing
                // is sent.
                if (f.rating < 1) {
                    Toast.makeText(f.requireContext(), R.string.pick_rating,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (f.sending) break;            // tap is a no-op while in flight
                // The flag is set before the task starts, so a second tap while the task is
                // running is ignored by the check above.
                f.sending = true;
                send.setText(R.string.sending);
                // The task gets the rating, the order id from the review screen's "order" argument
                // and the comment with its ends trimmed; an empty comment is sent as an empty
                // string.
                Async.run(new ReviewSubmitTask(
                        f.rating,
                        JsonParsers.get(f.requireContext()),
                        f.requireArguments().getString("order"),
                        comment.getText().toString().trim()),
                        new HomeResultCallback(f, send, 4));
                break;
            default:
                // For any other kind the arguments must be the catalogue adapter, the item and its
                // view holder.
                CatalogAdapter a = (CatalogAdapter) first;
        com.seldevan.peakhour.data.model.CatalogItem item = (com.seldevan.peakhour.data.model.CatalogItem) second;
        CatalogAdapter.VH h = (CatalogAdapter.VH) third;

        CatalogSwitchListener l = a.listener;
        // The switch's checked state at the moment the click is handled becomes the availability
        // that is saved.
        boolean want = h.sw.isChecked();

        // The context comes from the adapter's listener's fragment, and the item's current price
        // is sent unchanged along with the new availability.
        Async.run(new SupplierItemSaveTask(JsonParsers.get(l.fragment.requireContext()),
                item.productId, item.price, want),
                new RefreshCallback(l.fragment, item, want, 3));
        break;
        }
    }
}
