package com.seldevan.peakhour.ui.map;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.data.model.SupplierDetail;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.common.Store;

import java.util.List;

/**
 * Orders reply of the map screens: finds the order by id, then loads its store. Kind 11 (tracking)
 * keeps the order, its drop-off point and payment record and gets the map itself; kind 12 (trail
 * map) hands the store to Store case 11, which gets the map.
 */
public final class OrderMapCallback implements ResultCallback<Object> {

    /** The screen waiting for the order; Store case 11 reads it. */
    public final Fragment fragment;
    private final String orderId;
    private final RemoteRepository repo;
    private final int kind;

    public OrderMapCallback(Fragment owner, String orderId, RemoteRepository repo, int kind) {
        this.fragment = owner;
        this.orderId = orderId;
        this.repo = repo;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        if (!fragment.isAdded() || fragment.getView() == null) return;
        Order order = null;
        for (Object o : (List) result) if (orderId.equals(((Order) o).id)) order = (Order) o;
        if (order == null) {
            state().setText(R.string.order_not_found);
            return;
        }
        if (kind == 12) {
            Async.run(new RemoteQueryTask(repo, order.supplierId, 3), new Store(this, 11));
            return;
        }
        TrackOrderFragment f = (TrackOrderFragment) fragment;
        f.order = order;
        f.pay = JsonParsers.get(f.requireContext(), order.id);
        // The drop-off point sent with the order, else the one recorded at checkout; a collect
        // order has none and is met at the store (set once the store is known).
        if (order.destLat != 0 || order.destLng != 0) f.dest = new LatLng(order.destLat, order.destLng);
        else if (f.pay != null && (f.pay.destLat != 0 || f.pay.destLng != 0)) f.dest = new LatLng(f.pay.destLat, f.pay.destLng);
        Async.run(new RemoteQueryTask(repo, order.supplierId, 3), detail -> {
            if (!f.isAdded() || f.getView() == null) return;
            f.store = ((SupplierDetail) detail).supplier;
            if (!f.store.hasLocation()) {
                f.state.setText(R.string.map_store_no_location);
                return;
            }
            if (f.dest == null) f.dest = new LatLng(f.store.lat, f.store.lng);
            SupportMapFragment map = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map_fragment);
            if (map == null) f.state.setText(R.string.map_no_app);
            else map.getMapAsync(new MapReadyCallback(1, f));
        }, this::onError);
    }

    @Override
    public void onError(String message) {
        if (!fragment.isAdded() || fragment.getView() == null) return;
        state().setText(fragment.getString(R.string.load_error, message));
    }

    private TextView state() {
        return fragment.requireView().findViewById(R.id.tv_state);
    }
}
