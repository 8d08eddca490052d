/*
 * Reuses the store-map layout as a tracking screen and keeps it current by polling. onViewCreated
 * starts a fetch of all orders for the id passed in the arguments. render turns the order status
 * into a headline and subtitle, then schedules the ticker again 30 seconds later until the order
 * completes. Both the ticker and live updates call poll, which cancels any pending tick and
 * fetches again. map, order and store start null, and poll and render return early while they are
 * unset.
 */
package com.seldevan.peakhour.ui.map;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.button.MaterialButton;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.PaymentStore;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.common.Contact;
import com.seldevan.peakhour.ui.common.HidesBottomNav;
import com.seldevan.peakhour.ui.common.LiveRefresh;
import com.seldevan.peakhour.ui.common.RefreshCallback;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.orders.ReviewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live tracking for a placed order: the supplier's store, the consumer's drop address and the
 * route between them while the order is in flight. The action button calls the store, or offers
 * rating the supplier once the order is delivered.
 */
public class TrackOrderFragment extends Fragment implements HidesBottomNav, LiveRefresh {

    public GoogleMap map;
    public Supplier store;
    public LatLng dest;
    public PaymentStore.Record pay;
    public Order order;
    public TextView state, tvStore, tvSub, tvEta;
    public MaterialButton btnCall;
    /**
     * The points of the last route drawn. setPath replaces them only when at least two points are
     * given.
     */
    public final ArrayList path = new ArrayList();
    /**
     * Runs on the main looper so ticks can touch views. onDestroyView clears everything posted to
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true the first time render sees "completed". This keeps the completion refresh to a
     * single request and turns on the refetch in onResume.
     */
    public boolean delivered = false;
    public boolean prompted = false;
    /**
     * When true, showCallOrRate offers a rating instead of a call.
     */
    public boolean canRate = false;

    /**
     * Posted by render with a 30 second delay. poll and render remove it first, so repeated calls
     * do not pile up delayed runs.
     */
    public final Runnable ticker = new MapTimer(this, 24);

    public final void poll() {
        handler.removeCallbacks(ticker);
        // A poll after the view or map is gone, or before the order is known, only cancels the
        // pending tick.
        if (!isAdded() || getView() == null || map == null || order == null) return;
        String orderId = order.id;
        JsonParsers.get(requireContext()).getOrders(new HomeResultCallback(this, orderId, 2));
    }

    @Override
    public void onLiveUpdate() {
        // A live update polls at once instead of waiting out the remaining delay.
        poll();
    }

    /** Tracking screen for one order; its id goes in the "order" argument. */
    public static TrackOrderFragment forOrder(Order order) {
        TrackOrderFragment f = new TrackOrderFragment();
        Bundle args = new Bundle();
        args.putString("order", order.id);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.co_track_title);
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());
        // The banner and pick button belong to the shared layout and have no use when tracking.
        v.findViewById(R.id.tv_banner).setVisibility(View.GONE);
        v.findViewById(R.id.btn_pick).setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the map container keeps its space in the layout.
        v.findViewById(R.id.map_container).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.btn_my_location).setOnClickListener(x -> {
            // Reframing needs the map and both endpoints. Until all three exist, the button does
            // nothing.
            if (map == null || store == null || dest == null) return;
            fit(Arrays.asList(new LatLng(store.lat, store.lng), dest));
        });

        state = v.findViewById(R.id.tv_state);
        tvStore = v.findViewById(R.id.tv_store);
        tvSub = v.findViewById(R.id.tv_store_sub);
        tvEta = v.findViewById(R.id.tv_eta);
        // The directions button is reused as the call button and starts disabled.
        btnCall = v.findViewById(R.id.btn_directions);
        btnCall.setText(R.string.co_track_call_store);
        btnCall.setIconResource(R.drawable.ic_phone);
        btnCall.setIconTint(android.content.res.ColorStateList.valueOf(Color.WHITE));
        btnCall.setEnabled(false);

        tvStore.setText(R.string.loading);
        String orderId = requireArguments().getString("order", "");
        RemoteRepository repo = JsonParsers.get(requireContext());
        // All orders are fetched. The callback gets the id to pick this order out, plus the
        // repository.
        repo.getOrders(new OrderMapCallback(this, orderId, repo, 11));
    }

    /** Draws the route as a white casing under a primary-colored line, then frames it. */
    public final void setPath(List list) {
        // One point cannot form a line, so the call returns without touching the path or the map.
        if (list.size() < 2) return;
        path.clear();
        path.addAll(list);
        // Drawing the 22-wide white casing below the 13-wide colored line leaves a (22 - 13) / 2 =
        // 4.5 pixel white edge on each side.
        PolylineOptions casing = new PolylineOptions();
        casing.addAll(path);
        casing.color(Color.WHITE);
        casing.width(22.0F);
        casing.zIndex(1.0F);
        casing.startCap(new RoundCap());
        casing.endCap(new RoundCap());
        casing.jointType(JointType.ROUND);
        map.addPolyline(casing);
        PolylineOptions line = new PolylineOptions();
        line.addAll(path);
        line.color(requireContext().getColor(R.color.primary));
        line.width(13.0F);
        line.zIndex(2.0F);
        line.startCap(new RoundCap());
        line.endCap(new RoundCap());
        line.jointType(JointType.ROUND);
        map.addPolyline(line);
        fit(path);
    }

    public final void render() {
        handler.removeCallbacks(ticker);
        if (!isAdded() || getView() == null || map == null || order == null || store == null) return;

        // Cancelled and declined orders return before the ticker is scheduled again, so polling
        // stops on them.
        if ("cancelled".equals(order.status) || "declined".equals(order.status)) {
            tvEta.setVisibility(View.GONE);
            tvStore.setText(R.string.co_track_cancelled);
            tvSub.setText("");
            return;
        }
        boolean done = "completed".equals(order.status);
        // "completed" maps to step 3 and "accepted" to step 2. Every other status, such as an
        // unlisted "pending", maps to step 1. The switch then uses step - 1, so 0 is confirmed, 1
        // is preparing, and 2 falls to default, which is delivered.
        int step = done
                ? 3
                : "accepted".equals(order.status) ? 2 : 1;
        tvEta.setVisibility(View.GONE);

        switch (step - 1) {
            case 0:
                tvStore.setText(R.string.co_track_confirmed);
                tvSub.setText(getString(R.string.co_track_sub_confirmed, store.name));
                break;
            case 1:
                tvStore.setText(R.string.co_track_preparing);
                tvSub.setText(getString(R.string.co_track_sub_preparing, store.name));
                break;
            default:
                tvStore.setText(R.string.co_track_delivered);
                tvSub.setText(getString(
                        R.string.co_track_sub_delivered,
                        order.address.isEmpty() ? getString(R.string.co_track_address) : order.address));
                break;
        }

        // The completion refresh goes out only once. Later renders of a completed order skip it
        // because delivered is already true.
        if (done && !delivered) {
            delivered = true;
            if (order != null) {
                String id = order.id;
                JsonParsers.get(requireContext())
                        .getOrders(new RefreshCallback(this, id, true, 2));
            }
        }
        // While the order is not completed, the next poll runs in 30000 ms. A completed order
        // schedules nothing more.
        if (!done) handler.postDelayed(ticker, 30000);
    }

    /**
     * Each call replaces the button's click listener, so only the mode chosen last responds to a
     * tap.
     */
    public final void showCallOrRate() {
        if (btnCall == null || store == null) return;
        if (canRate) {
            btnCall.setText(R.string.rate_supplier_title);
            btnCall.setIconResource(R.drawable.ic_star);
            btnCall.setOnClickListener(x -> {
                if (order != null) {
                    // The hosting activity must be MainActivity, or this cast throws. The review
                    // screen receives the order id and the supplier name.
                    MainActivity activity = (MainActivity) requireActivity();
                    ReviewFragment review = new ReviewFragment();
                    Bundle args = new Bundle();
                    args.putString("order", order.id);
                    args.putString("supplier", order.supplierName);
                    review.setArguments(args);
                    activity.push(review);
                }
            });
        } else {
            btnCall.setText(R.string.co_track_call_store);
            btnCall.setIconResource(R.drawable.ic_phone);
            btnCall.setOnClickListener(x -> Contact.call(requireContext(), store.phone));
        }
    }

    /**
     * Frames every point with 140 pixels of padding around the bounds.
     */
    public final void fit(java.util.List<LatLng> pts) {
        if (map == null) return;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng p : pts) b.include(p);
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 140));
        } catch (Exception e) {
            // If the bounds update throws, the camera centers on the last point at zoom 13. From
            // the location button, that point is the destination.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pts.get(pts.size() - 1), 13f));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a completion has been seen, each return to this screen fetches orders again. This
        // call passes false to RefreshCallback, where render passes true.
        if (delivered && order != null)
            JsonParsers.get(requireContext())
                    .getOrders(new RefreshCallback(this, order.id, false, 2));
    }

    @Override
    public void onDestroyView() {
        // Clearing the handler stops the ticker from firing after the view is gone. Nulling the
        // map makes any later poll, render or fit return early.
        handler.removeCallbacksAndMessages(null);
        map = null;
        super.onDestroyView();
    }
}
