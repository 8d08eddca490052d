/*
 * Applies the results of background loads to the supplier hub screen, with one callback instance
 * per load and `kind` choosing how its result is used. Kind 0 receives the supplier's application
 * and shows the block that matches its status. For an approved supplier it also fills the
 * dashboard, builds the tiles and action rows once, and starts four further loads. Their results
 * come back through this class as kinds 1 and 2, and through SupplierHubStatsCallback. Each result
 * is written into fields of the shared SupplierHubFragment (current, pending, payMethods, tiles,
 * badge), and kinds 1 and 2 then call SupplierHubFragment.renderAttention. Each branch first
 * checks that the fragment is still added, because a result can arrive after it has left the
 * screen.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.MainActivityDeferredTask;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.data.model.SupplierApplication;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.data.remote.SupplierAnalyticsTask;
import com.seldevan.peakhour.ui.home.HomeResultCallback;

import java.time.LocalDate;
import java.util.List;

/** Hub callbacks. kind 0: supplier application, 1: incoming orders, 2: payment methods. */
public final class SupplierHubCallback implements ResultCallback {
    /**
     * Selects the branch in onSuccess and onError: 0 for the application, 1 for incoming orders,
     * and any other value for payment methods.
     */
    private final int kind;
    private final SupplierHubFragment hub;

    public SupplierHubCallback(SupplierHubFragment hub, int kind) {
        this.kind = kind;
        this.hub = hub;
    }

    @Override
    public final void onError(String error) {
        // Only a failed application load is shown to the user; failures of the other kinds leave
        // the dashboard values as they were.
        switch (this.kind) {
            case 0:
                if (hub.isAdded()) {
                    hub.tvState.setText(hub.getString(R.string.load_error, error));
                    hub.tvState.setVisibility(View.VISIBLE);
                    break;
                }
                break;
        }
    }

    @Override
    public final void onSuccess(Object value) {
        switch (this.kind) {
            case 0:
                SupplierApplication app = (SupplierApplication) value;
                if (hub.isAdded()) {
                    hub.current = app;
                    String status = app.status;
                    // Only "none" and "approved" have their own blocks; every other status,
                    // "rejected" included, falls through to the review block below.
                    if ("none".equals(status)) {
                        hub.showOnly(R.id.block_none);
                    } else if ("approved".equals(status)) {
                        hub.showOnly(R.id.block_dash);
                        ((TextView) hub.root.findViewById(R.id.tv_biz_name)).setText(app.name);
                        ((TextView) hub.root.findViewById(R.id.tv_biz_meta)).setText(hub.getString(R.string.verified_listing) + " • " + app.city);
                        TextView tvTrial = (TextView) hub.root.findViewById(R.id.tv_trial);
                        String approvedOn = app.approvedOn;
                        String until = "";
                        try {
                            // Reads the first ten characters as an ISO date and moves it three
                            // months on, and LocalDate clamps to a shorter month's last day. A
                            // null, short or malformed value throws here, which leaves `until`
                            // empty and hides the trial line.
                            until = LocalDate.parse(approvedOn.substring(0, 10)).plusMonths(3).toString();
                        } catch (Exception unused) {
                        }
                        tvTrial.setText(until.isEmpty() ? "" : hub.getString(R.string.free_until, until));
                        tvTrial.setVisibility(until.isEmpty() ? View.GONE : View.VISIBLE);
                        // Tiles and actions are built once per view; later loads only update them.
                        if (!hub.built) {
                            hub.built = true;
                            LayoutInflater inf = LayoutInflater.from(hub.requireContext());
                            LinearLayout r1 = (LinearLayout) hub.root.findViewById(R.id.row_kpi_1);
                            LinearLayout r2 = (LinearLayout) hub.root.findViewById(R.id.row_kpi_2);
                            // Clearing the rows first means they hold only the tiles added here,
                            // not whatever the layout held before.
                            r1.removeAllViews();
                            r2.removeAllViews();
                            hub.tVisits = HomeResultCallback.add(inf, r1, R.string.sup_tile_visits);
                            hub.tRequests = HomeResultCallback.add(inf, r1, R.string.sup_tile_requests);
                            hub.tPending = HomeResultCallback.add(inf, r2, R.string.sup_tile_pending);
                            hub.tSales = HomeResultCallback.add(inf, r2, R.string.sup_tile_sales);
                            final MainActivity act = (MainActivity) hub.requireActivity();
                            LinearLayout a1 = (LinearLayout) hub.root.findViewById(R.id.row_actions_1);
                            LinearLayout a2 = (LinearLayout) hub.root.findViewById(R.id.row_actions_2);
                            a1.removeAllViews();
                            a2.removeAllViews();
                            SupplierHubFragment.addAction(inf, a1, R.drawable.ic_analytics, R.string.sup_action_analytics, R.string.sup_action_analytics_sub, new MainActivityDeferredTask(act, 9));
                            // Keeps the orders action's badge so that kind 1 can show the pending
                            // count on it.
                            hub.badgeOrders = SupplierHubFragment.addAction(inf, a1, R.drawable.ic_orders, R.string.sup_action_orders, R.string.sup_action_orders_sub, new MainActivityDeferredTask(act, 10));
                            SupplierHubFragment.addAction(inf, a2, R.drawable.ic_storefront, R.string.sup_action_catalogue, R.string.sup_action_catalogue_sub, new MainActivityDeferredTask(act, 11));
                            SupplierHubFragment.addAction(inf, a2, R.drawable.ic_pay_bank, R.string.sup_action_payments, R.string.sup_action_payments_sub, new MainActivityDeferredTask(act, 12));
                        }
                        RemoteRepository repository = JsonParsers.get(hub.requireContext());
                        // These loads start whenever an approved result arrives, so the counts and
                        // tiles are refreshed each time even though the tiles are built only once.
                        Async.run(new SupplierAnalyticsTask(repository, 7), new SupplierHubStatsCallback(this.hub, 0));
                        Async.run(new RemoteFetchTask(repository, 6), new SupplierHubCallback(this.hub, 1));
                        Async.run(new RemoteFetchTask(repository, 8), new SupplierHubStatsCallback(this.hub, 1));
                        Async.run(new RemoteFetchTask(repository, 7), new SupplierHubCallback(this.hub, 2));
                    } else {
                        hub.showOnly(R.id.block_review);
                        // Any status other than "rejected" reaching this point is shown as pending
                        // review, and only a rejection offers the reapply button.
                        boolean rejected = "rejected".equals(status);
                        ((TextView) hub.root.findViewById(R.id.tv_review_title)).setText(rejected ? R.string.app_rejected_title : R.string.app_pending_title);
                        ((TextView) hub.root.findViewById(R.id.tv_review_body)).setText(rejected ? hub.getString(R.string.app_rejected_body, app.reason) : hub.getString(R.string.app_pending_body));
                        hub.root.findViewById(R.id.btn_reapply).setVisibility(rejected ? View.VISIBLE : View.GONE);
                    }
                    break;
                }
                break;
            case 1:
                List orders = (List) value;
                // tPending and badgeOrders are set together when the tiles are built, so a null
                // tPending means the dashboard does not exist yet and the count is dropped.
                if (hub.isAdded() && hub.tPending != null) {
                    int p = 0;
                    for (IncomingOrder o : (List<IncomingOrder>) orders) {
                        // Counts only orders whose status is exactly "pending". With three orders
                        // of which two are pending, the tile and badge both read "2"; a count of
                        // zero hides the badge.
                        if ("pending".equals(o.status)) {
                            p++;
                        }
                    }
                    hub.pending = p;
                    ((TextView) hub.tPending.valueView).setText(String.valueOf(p));
                    hub.badgeOrders.setText(String.valueOf(p));
                    hub.badgeOrders.setVisibility(p > 0 ? View.VISIBLE : View.GONE);
                    SupplierHubFragment.renderAttention(hub);
                    break;
                }
                break;
            default:
                List methods = (List) value;
                if (hub.isAdded()) {
                    // Only the number of saved methods is kept on the fragment before
                    // renderAttention is called.
                    hub.payMethods = methods.size();
                    SupplierHubFragment.renderAttention(hub);
                    break;
                }
                break;
        }
    }
}
