package com.seldevan.peakhour.ui.suppliermode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.common.ActionCallback;
import com.seldevan.peakhour.ui.common.ListCallback;
import com.seldevan.peakhour.ui.common.LiveRefresh;
import com.seldevan.peakhour.ui.common.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The supplier's inbox of incoming orders, split into New / Active / Done tabs and
 * filterable by a search query.
 */
public class IncomingOrdersFragment extends Fragment implements LiveRefresh {

    /**
     * Every tab, count and search result is rebuilt from this list, so switching tabs or typing
     * never triggers a reload.
     */
    public List<IncomingOrder> all = new ArrayList<>();

    // Order ids with a status change in flight; guards against double taps.
    public final HashSet<String> busy = new HashSet<>();

    // Tabs: 0 = New (pending), 1 = Active (accepted), 2 = Done.
    public int tab = 0;

    // Search query (lower-cased); applied on top of the tab.
    public String query = "";

    public View root;
    public IncomingOrderAdapter adapter;
    public TextView tvState;
    public boolean loaded;
    public TabLayout tabs;
    // Set once a tab was picked by the user or by the "tab" argument.
    public boolean tabChosen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incoming_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        // Reset for each new view so render() draws nothing until a load for this view has landed.
        loaded = false;
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.orders_inbox);
        view.findViewById(R.id.btn_back).setOnClickListener(
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        tvState = view.findViewById(R.id.tv_state);

        // Row actions are routed back to this fragment.
        adapter = new IncomingOrderAdapter(new Store(this, 17));
        RecyclerView rv = view.findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        // Search box + clear X.
        EditText et = view.findViewById(R.id.et_query);
        View btnClear = view.findViewById(R.id.btn_clear);
        et.addTextChangedListener(new SearchWatcher(this, btnClear, 0));
        btnClear.setOnClickListener(v -> et.setText(""));

        // Status tabs; their titles carry the per-tab counts.
        tabs = view.findViewById(R.id.tabs);
        // Clears any tabs from the layout so exactly three exist and positions 0 to 2 match the
        // values of tab.
        tabs.removeAllTabs();
        for (int i = 0; i < 3; i++) tabs.addTab(tabs.newTab());
        // Counts start at zero so the titles show bare labels until render() supplies counts.
        setTabText(0, R.string.inbox_tab_new, 0);
        setTabText(1, R.string.inbox_tab_active, 0);
        setTabText(2, R.string.inbox_tab_done, 0);
        tabs.addOnTabSelectedListener(new TabSelectListener(this, 0));

        // An explicit "tab" argument preselects a tab.
        Bundle args = getArguments();
        // A missing argument reads as -1 and keeps New. Values above 2 are clamped to Done, e.g. 5
        // becomes 2.
        if (args != null && args.getInt("tab", -1) >= 0) {
            tab = Math.min(2, args.getInt("tab"));
            TabLayout.Tab t = tabs.getTabAt(tab);
            // The selection listener is already attached, so this also sets tab and calls
            // render(), which returns early because loaded is still false.
            if (t != null) t.select();
            tabChosen = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen shows fresh orders.
        load();
    }

    @Override
    public void onLiveUpdate() { if (isAdded()) load(); }

    private void load() {
        Async.run(JsonParsers.get(requireContext())::getIncomingOrders, new ListCallback(this, 19));
    }

    /** Shows a confirmation dialog and runs {@code action} when the positive button is tapped. */
    void confirm(int titleRes, String message, int positiveRes, Runnable action) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(titleRes)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(positiveRes, (dialog, which) -> action.run())
                .show();
    }

    public void render() {
        // Nothing to draw until the first load has landed and the view exists.
        if (!loaded || root == null) return;
        List<IncomingOrder> pending = new ArrayList<>(), accepted = new ArrayList<>(), done = new ArrayList<>();
        for (IncomingOrder o : all) {
            // The search filter runs before the status split, so the tab counts only count
            // matches.
            if (!query.isEmpty() && !(contains(o.productName) || contains(o.buyerName)
                    || contains(o.buyerPhone) || contains(o.id))) continue;
            // Any status other than pending or accepted, including null or unknown, lands in Done.
            if ("pending".equals(o.status)) pending.add(o);
            else if ("accepted".equals(o.status)) accepted.add(o);
            else done.add(o); // completed + declined
        }

        // Tab counts are taken over the search-filtered sets; the New tab lists oldest first.
        Collections.sort(pending, (a, b) -> Long.compare(a.createdAt, b.createdAt));
        setTabText(0, R.string.inbox_tab_new, pending.size());
        setTabText(1, R.string.inbox_tab_active, accepted.size());
        setTabText(2, R.string.inbox_tab_done, done.size());

        List<IncomingOrder> onTab = tab == 0 ? pending : tab == 1 ? accepted : done;
        // The adapter's list is replaced in place and fully redrawn because any row may have moved
        // between tabs.
        adapter.items.clear();
        adapter.items.addAll(onTab);
        adapter.notifyDataSetChanged();

        if (!onTab.isEmpty()) { tvState.setVisibility(View.GONE); return; }

        // onTab is empty here, so this total is exactly the number of matches on the other tabs.
        int otherTotal = pending.size() + accepted.size() + done.size();
        boolean searching = !query.isEmpty();
        String msg;
        if (searching) {
            // While searching, point to matches on other tabs if there are any.
            msg = otherTotal > 0
                    ? getString(R.string.inbox_empty_search_other, otherTotal)
                    : getString(R.string.inbox_empty_search, query);
        } else {
            msg = getString(tab == 0 ? R.string.inbox_empty_new
                    : tab == 1 ? R.string.inbox_empty_active : R.string.inbox_empty_done);
        }
        tvState.setText(msg);
        tvState.setVisibility(View.VISIBLE);
    }

    /** Case-insensitive substring test the query runs against (buyer/product/phone/order id). */
    private boolean contains(String s) {
        // The query is already trimmed and lower-cased with Locale.ROOT, so only the field needs
        // lowering. Null fields never match.
        return s != null && s.toLowerCase(Locale.ROOT).contains(query);
    }

    /** Tab title is the label, with the count appended when it is above zero. */
    private void setTabText(int index, int labelRes, int count) {
        TabLayout.Tab t = tabs.getTabAt(index);
        if (t == null) return;
        String label = getString(labelRes);
        // A zero count shows the label alone.
        if (count > 0) label = getString(R.string.chip_count_fmt, label, count);
        t.setText(label);
    }

    // ── order actions ──────────────────────────────────────────────────────────

    /**
     * Sends an accept/decline/complete for an inbox row; ignored while a change for the
     * same order is still in flight.
     */
    void update(IncomingOrder o, String action, int toastRes) {
        String id = o.id;
        // A second tap on the same order returns here, so no duplicate request is sent.
        if (busy.contains(id)) return;
        busy.add(id);
        // The adapter's busy set is refilled with every busy id and the rows are
        // redrawn before the request starts.
        java.util.Set<String> busyView = adapter.busy;
        busyView.clear();
        busyView.addAll(busy);
        adapter.notifyDataSetChanged();
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(() -> repo.updateOrderStatus(id, action),
                new ActionCallback(this, o, toastRes));
    }
}
