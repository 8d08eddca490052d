/*
 * Lists the buyer's orders in a RecyclerView. onViewCreated sets up the shared header, hides the
 * back button, wires the browse button and creates an OrderAdapter whose clicks go to
 * SupplierClick with code 27. The orders are fetched on every resume and on every live update, and
 * the result goes to a ListCallback that holds this fragment. The state text, empty view, list and
 * adapter are public fields so that code holding the fragment can update them.
 */
package com.seldevan.peakhour.ui.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.ui.common.ListCallback;
import com.seldevan.peakhour.ui.common.LiveRefresh;
import com.seldevan.peakhour.ui.home.SupplierClick;
import com.seldevan.peakhour.ui.profile.ViewClickListener;

/**
 * The buyer's list of orders. Reloaded on every resume and on live updates.
 */
public class OrdersFragment extends Fragment implements LiveRefresh {

    public TextView tvState;
    public View emptyView;
    public RecyclerView rv;
    public OrderAdapter adapter;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle s) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        TextView title = v.findViewById(R.id.tv_title);
        title.setText(R.string.my_orders);
        float pxDensity = getResources().getDisplayMetrics().density;
        // 16dp of left padding, for example 32px at density 2.0, stands in for the space the
        // hidden back button would take.
        title.setPadding((int) (16 * pxDensity), 0, 0, 0);
        // Top-level tab: the header's back button is hidden.
        v.findViewById(R.id.btn_back).setVisibility(View.GONE);
        tvState = v.findViewById(R.id.tv_state);
        emptyView = v.findViewById(R.id.empty_view);
        // Code 10 picks the browse action in ViewClickListener.
        v.findViewById(R.id.btn_browse).setOnClickListener(
                new ViewClickListener(this, 10));

        adapter = new OrderAdapter(new SupplierClick(this, 27));
        rv = v.findViewById(R.id.rv_orders);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
    }

    /**
     * Routing onResume through onLiveUpdate means that returning from any pushed screen refetches
     * the list the same way a live update does.
     */
    @Override public void onResume() { super.onResume(); onLiveUpdate(); }
    @Override public void onLiveUpdate() {
        // The fragment may receive an update after it has been detached, and requireContext would
        // then throw.
        if (!isAdded()) return;
        JsonParsers.get(requireContext()).getOrders(new ListCallback(this, 14));
    }
}
