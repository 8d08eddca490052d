/*
 * Routes the result of a list load to the screen that asked for it, chosen by kind; the kind also
 * fixes the casts of both the fragment and the result. Each branch writes straight into the
 * fragment's public fields (adapter rows, state text, lists, loaded flags), then asks the fragment
 * to redraw where it has a render, bind or refresh method. Success and error paths both first
 * check that the fragment is still added and has a view, since every branch touches views.
 */
package com.seldevan.peakhour.ui.common;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.orders.OrderAdapter;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.search.CompareFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierPaymentsFragment;

import java.util.List;

/**
 * Fills a list screen when its load returns: 13 notices, 14 buyer orders, 15 compared product,
 * 19 supplier inbox, 20 supplier payment methods. Results that land after the fragment left
 * the screen are dropped.
 */
public final class ListCallback implements ResultCallback {
    /**
     * Cast in each branch to the screen type its kind names, so a kind must be paired with that
     * fragment class or the cast throws.
     */
    public final Fragment fragment;
    public final int kind;

    public ListCallback(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /** Replaces the rows a list adapter shows. */
    private static void show(OrderAdapter adapter, List list) {
        // Clears before adding so a reload replaces the rows instead of appending to them;
        // notifyDataSetChanged then redraws every row, as no per-row changes are tracked.
        adapter.items.clear();
        adapter.items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(Object result) {
        // A result arriving for a fragment that is detached or whose view is gone would touch
        // views that no longer exist, so it is dropped.
        if (!fragment.isAdded() || fragment.getView() == null) return;
        switch (kind) {
            case 13: {
                NotificationsFragment f = (NotificationsFragment) fragment;
                List list = (List) result;
                show(f.adapter, list);
                // The empty text is set on every success because an earlier error may have left
                // the error message in this same view.
                f.tvState.setText("No notifications yet");
                f.tvState.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                // Seen: mark them read on the server so the Home bell badge clears.
                for (Object n : list) {
                    // One mark-read task covers the whole list, so the loop starts it at the first
                    // unread notice and stops; a list with nothing unread sends no request.
                    if (!((Notice) n).read) { Async.run(new RemoteFetchTask(f.repo, 4), new TrackListener()); break; }
                }
                break;
            }
            case 14: {
                OrdersFragment f = (OrdersFragment) fragment;
                List list = (List) result;
                show(f.adapter, list);
                // Hides the loading or error text, then shows either the empty view or the list,
                // never both.
                f.tvState.setVisibility(View.GONE);
                f.emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                f.rv.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                break;
            }
            case 15: {
                CompareFragment f = (CompareFragment) fragment;
                // bind draws the screen from this product, so the field must be set first.
                f.product = (Product) result;
                f.bind();
                break;
            }
            case 19: {
                IncomingOrdersFragment f = (IncomingOrdersFragment) fragment;
                f.all = (List<IncomingOrder>) result;
                f.loaded = true;
                // Until a tab is picked, open on the first tab that has orders (New, Active, Done).
                if (!f.tabChosen && !f.all.isEmpty()) {
                    // Default is tab 2; a pending order picks tab 0 and ends the scan at once,
                    // while an accepted one picks tab 1 but scanning goes on in case a pending
                    // order follows. Statuses accepted, done, pending give 0; accepted, done give
                    // 1; done alone gives 2.
                    int first = 2;
                    for (IncomingOrder o : f.all) {
                        if ("pending".equals(o.status)) { first = 0; break; }
                        if ("accepted".equals(o.status)) first = 1;
                    }
                    TabLayout.Tab t = f.tabs.getTabAt(first);
                    // Selecting another tab renders through the tab listener.
                    if (first != f.tab && t != null) { t.select(); break; }
                }
                // Reached when a tab was already chosen, the list is empty, the wanted tab is
                // already current, or that tab does not exist.
                f.render();
                break;
            }
            case 20: {
                SupplierPaymentsFragment f = (SupplierPaymentsFragment) fragment;
                // Clears and refills the fragment's own list rather than assigning a new one, so
                // the same list object keeps serving the screen.
                f.methods.clear();
                f.methods.addAll((List<SupplierPayment>) result);
                f.loaded = true;
                f.refresh();
                break;
            }
        }
    }

    @Override
    public void onError(String message) {
        if (!fragment.isAdded() || fragment.getView() == null) return;
        // Every kind shows the same load_error text with the message filled in; only the target
        // view differs.
        String text = fragment.getString(R.string.load_error, message);
        switch (kind) {
            case 13:
                ((NotificationsFragment) fragment).tvState.setText(text);
                ((NotificationsFragment) fragment).tvState.setVisibility(View.VISIBLE);
                break;
            case 14:
                OrdersFragment orders = (OrdersFragment) fragment;
                // The empty view is hidden so a failure is not mistaken for an empty order list;
                // the rows already shown are left as they were.
                orders.emptyView.setVisibility(View.GONE);
                orders.tvState.setText(text);
                orders.tvState.setVisibility(View.VISIBLE);
                break;
            case 15:
                ((CompareFragment) fragment).tvState.setText(text);
                ((CompareFragment) fragment).tvState.setVisibility(View.VISIBLE);
                break;
            case 19:
                ((IncomingOrdersFragment) fragment).tvState.setText(text);
                ((IncomingOrdersFragment) fragment).tvState.setVisibility(View.VISIBLE);
                break;
            case 20:
                ((SupplierPaymentsFragment) fragment).tvState.setText(text);
                ((SupplierPaymentsFragment) fragment).tvState.setVisibility(View.VISIBLE);
                break;
        }
    }
}
