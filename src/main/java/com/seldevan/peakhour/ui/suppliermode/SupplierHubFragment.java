/*
 * Drives the supplier-mode screen inside MainActivity. onViewCreated wires the title and the back,
 * register and reapply buttons. Each onResume starts an asynchronous fetch whose callback picks
 * which of the three blocks showOnly reveals. Dashboard metrics live in public int fields that
 * start at -1, meaning not loaded. Result callbacks write those fields and then call
 * renderAttention, which rebuilds the needs-attention list from whatever values are known at that
 * moment.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.MainActivityDeferredTask;
import com.seldevan.peakhour.MainActivityClickAction;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.SupplierApplication;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.profile.ViewClickListener;
import com.seldevan.peakhour.ui.search.ChipClickListener;

/** Supplier mode hub, hosted inside MainActivity. Shows one of three states by application status:
 *  not applied, pending/rejected review screen, approved dashboard (KPI tiles, quick actions,
 *  needs-attention rows). */
public class SupplierHubFragment extends Fragment {
    /**
     * Kept from onViewCreated so showOnly and renderAttention can look up views; renderAttention
     * treats null as no view yet and does nothing.
     */
    public View root;
    public SupplierApplication current;
    public TextView tvState;

    /**
     * Dashboard KPI tiles, each set with current value, previous value and display text;
     * SupplierHubStatsCallback skips the analytics update while tVisits is null.
     */
    public HomeResultCallback tVisits, tRequests, tPending, tSales;
    public TextView badgeOrders;

    /**
     * -1 means not loaded yet. The checks in renderAttention (> 0 or == 0) never fire on -1, so an
     * unknown metric adds no row.
     */
    public int pending = -1, outOfStock = -1, stale = -1, listed = -1, payMethods = -1;
    public boolean built;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_supplier_hub, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        this.root = root;
        built = false;
        ((TextView) root.findViewById(R.id.tv_title)).setText(R.string.supplier_mode);
        root.findViewById(R.id.btn_back).setOnClickListener(new ViewClickListener(this, 17));
        tvState = root.findViewById(R.id.tv_state);

        // The host is cast to MainActivity, so this fragment only works inside that activity,
        // which is handed to the register and reapply actions.
        MainActivity a = (MainActivity) requireActivity();
        root.findViewById(R.id.btn_register).setOnClickListener(new MainActivityClickAction(a, 1));
        root.findViewById(R.id.btn_reapply).setOnClickListener(new ChipClickListener(10, this, a));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Loads the supplier application; the callback picks which block to show.
        RemoteRepository repository = JsonParsers.get(requireContext());
        // Runs on every resume, not just once, so a status change made on another screen shows up
        // on return.
        Async.run(new RemoteFetchTask(repository, 0), new SupplierHubCallback(this, 0));
    }

    /** Shows exactly one supplier block, hides the other two and the state text. */
    public final void showOnly(int id) {
        // Each block is compared against id, so an id that is none of these three leaves all
        // blocks hidden.
        for (int b : new int[]{R.id.block_none, R.id.block_review, R.id.block_dash})
            root.findViewById(b).setVisibility(b == id ? View.VISIBLE : View.GONE);
        tvState.setVisibility(View.GONE);
    }

    /**
     * Inflates one action tile into row, binds the icon, title and subtitle resources, and runs go
     * on tap; the tile's badge TextView is returned so the caller can fill or hide it later.
     */
    public static TextView addAction(LayoutInflater inf, LinearLayout row, int icon, int title, int sub, Runnable go) {
        View v = inf.inflate(R.layout.item_action_tile, row, false);
        ((ImageView) v.findViewById(R.id.iv_action_icon)).setImageResource(icon);
        ((TextView) v.findViewById(R.id.tv_action_title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_action_sub)).setText(sub);
        v.setOnClickListener(x -> go.run());
        row.addView(v);
        return v.findViewById(R.id.tv_action_badge);
    }

    /** Recomputes needs-attention rows from the cached dashboard metrics. */
    public static void renderAttention(SupplierHubFragment fragment) {
        if (fragment.root == null) return;
        MainActivity a = (MainActivity) fragment.requireActivity();
        LinearLayout box = fragment.root.findViewById(R.id.ll_attention);
        // Clearing first makes repeated calls safe to stack up; without it each metric update
        // would append duplicate rows.
        box.removeAllViews();
        // Rows appear in this fixed order: pending, empty catalogue, no payment methods, out of
        // stock, stale. Example: pending=2, listed=0, payMethods=3 and outOfStock=0 give two rows,
        // the plural pending row then the no-catalogue row.
        if (fragment.pending > 0) fragment.addAttention(box, fragment.getResources().getQuantityString(R.plurals.sup_att_pending, fragment.pending, fragment.pending), new MainActivityDeferredTask(a, 13));
        if (fragment.listed == 0) fragment.addAttention(box, fragment.getString(R.string.sup_att_no_catalogue), new MainActivityDeferredTask(a, 14));
        if (fragment.payMethods == 0) fragment.addAttention(box, fragment.getString(R.string.sup_att_no_payments), new MainActivityDeferredTask(a, 15));
        if (fragment.outOfStock > 0) fragment.addAttention(box, fragment.getResources().getQuantityString(R.plurals.sup_att_oos, fragment.outOfStock, fragment.outOfStock), new MainActivityDeferredTask(a, 7));
        if (fragment.stale > 0) fragment.addAttention(box, fragment.getResources().getQuantityString(R.plurals.sup_att_stale, fragment.stale, fragment.stale), new MainActivityDeferredTask(a, 8));
        boolean hasRows = box.getChildCount() > 0;
        // ready ignores outOfStock and stale, so with pending=0, listed=5, payMethods=1 and the
        // stock scan still at -1, the all-good line already shows.
        boolean ready = fragment.pending >= 0 && fragment.listed >= 0 && fragment.payMethods >= 0;
        box.setVisibility(hasRows ? View.VISIBLE : View.GONE);
        fragment.root.findViewById(R.id.tv_sec_attention).setVisibility(hasRows ? View.VISIBLE : View.GONE);
        fragment.root.findViewById(R.id.tv_all_good).setVisibility(ready && !hasRows ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflated with box as parent but not attached, so box supplies the layout params, then added
     * explicitly.
     */
    public final void addAttention(LinearLayout box, String text, Runnable go) {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.item_attention, box, false);
        ((TextView) v.findViewById(R.id.tv_att_text)).setText(text);
        v.setOnClickListener(x -> go.run());
        box.addView(v);
    }
}
