/*
 * Shows one supplier's profile for the "id" fragment argument: two independent background fetches
 * fill the screen, one for the supplier with its reviews and one for the store map card. The
 * fetched detail is kept in a field that starts null, and the share, shop, call and WhatsApp
 * actions do nothing until it is set. The map card and directions button go through openMap, which
 * builds the store map screen from the same argument and pushes it through MainActivity.
 */
package com.seldevan.peakhour.ui.supplier;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierDetail;
import com.seldevan.peakhour.ui.common.Contact;
import com.seldevan.peakhour.ui.common.Links;
import com.seldevan.peakhour.ui.common.Track;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.shop.ShopFragment;

public class SupplierFragment extends Fragment {

    // Fetched detail (supplier + reviews); null until the backend responds.
    public SupplierDetail detail;

    public CollapsingToolbarLayout collapsing;
    public View root;
    public TextView tvReviewsState;
    /**
     * Backs the reviews list; its items are replaced wholesale when the detail arrives.
     */
    public ReviewAdapter reviewAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_supplier, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        root = view;
        collapsing = view.findViewById(R.id.collapsing);
        // Placeholder title until the fetched supplier name replaces it.
        collapsing.setTitle(getString(R.string.verified_supplier));

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStack());
        // Returning false while the detail is still null leaves the menu click unconsumed;
        // otherwise the share sheet gets the supplier name, its share link and its share text.
        toolbar.setOnMenuItemClickListener(item -> {
            if (detail != null) {
                Contact.share(requireContext(), detail.supplier.name,
                        Links.shareUrl(detail.supplier.id),
                        Links.shareText(detail.supplier.name));
                return true;
            }
            return false;
        });
        // Creates the action menu view so the header actions can get their own
        // surface and stay readable over the image.
        toolbar.getMenu();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ActionMenuView) {
                child.setBackgroundResource(R.drawable.bg_toolbar_actions);
            }
        }

        tvReviewsState = view.findViewById(R.id.tv_reviews_state);
        reviewAdapter = new ReviewAdapter();
        RecyclerView rv = view.findViewById(R.id.rv_reviews);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(reviewAdapter);

        // Fetch the supplier + reviews from the backend.
        String id = requireArguments().getString("id");
        RemoteRepository repo = JsonParsers.get(requireContext());
        // The callback drops the result once the fragment is detached or the fetch returned null;
        // in the null case the placeholder title stays and the share, shop, call and WhatsApp
        // actions keep doing nothing.
        Async.run(() -> repo.fetchSupplier(id), d -> {
            if (!isAdded() || d == null) return;
            detail = d;
            collapsing.setTitle(d.supplier.name);
            reviewAdapter.items.clear();
            reviewAdapter.items.addAll(d.reviews);
            // The whole list was swapped, so a full data-set refresh is used rather than per-item
            // notifications.
            reviewAdapter.notifyDataSetChanged();
            // The empty-reviews message appears only when the fetched list has no entries.
            tvReviewsState.setVisibility(d.reviews.isEmpty() ? View.VISIBLE : View.GONE);
        });

        root.findViewById(R.id.btn_shop_now).setOnClickListener(v -> {
            if (detail != null) {
                ((MainActivity) requireActivity()).push(ShopFragment.newInstance(
                        detail.supplier.id, detail.supplier.name, null));
            }
        });

        root.findViewById(R.id.btn_call).setOnClickListener(v -> {
            if (detail != null) {
                // Each contact action is logged with the supplier id before the external app
                // opens.
                Track.event(requireContext(), detail.supplier.id, "", "call");
                Contact.call(requireContext(), detail.supplier.phone);
            }
        });
        root.findViewById(R.id.btn_wa).setOnClickListener(v -> {
            if (detail == null) return;
            Supplier s = detail.supplier;
            Track.event(requireContext(), s.id, "", "whatsapp");
            // An empty WhatsApp number falls back to the phone number, so a supplier with only a
            // phone still gets a chat with the prefilled greeting.
            String to = s.whatsapp.isEmpty() ? s.phone : s.whatsapp;
            Contact.whatsapp(requireContext(), to,
                    "Hi " + s.name + ", I found you on PeakHour. ");
        });

        // Fill the map card from the backend.
        RemoteRepository mapRepo = JsonParsers.get(requireContext());
        String mapId = requireArguments().getString("id");
        Async.run(() -> mapRepo.fetchStoreMap(mapId), map -> {
            if (!isAdded() || root == null || map == null) return; // view destroyed
            root.findViewById(R.id.map_skeleton).setVisibility(View.GONE);

            ((TextView) root.findViewById(R.id.map_address))
                    .setText(map.address().isEmpty() ? map.name() : map.address());
            TextView hours = root.findViewById(R.id.map_hours);
            hours.setText(map.openHours().isEmpty() ? map.area() : map.openHours());

            // Coordinates count only for a live map with both latitude and longitude non-zero; a
            // store at latitude 0 therefore shows the no-location text instead of hours and gets a
            // disabled directions button.
            boolean hasCoords = map.live() && map.lat() != 0 && map.lng() != 0;
            if (!hasCoords) hours.setText(R.string.map_store_no_location);
            View btnDir = root.findViewById(R.id.btn_directions);
            btnDir.setEnabled(hasCoords);
            btnDir.setOnClickListener(v -> openMap(StoreMapFragment.MODE_DIRECTIONS));
            // The card itself stays clickable whatever hasCoords says; openMap does its own
            // location check against the loaded detail.
            root.findViewById(R.id.card_map).setOnClickListener(
                    v -> openMap(StoreMapFragment.MODE_DIRECTIONS));
        });
    }

    /**
     * Blocks with a toast only when the detail is loaded and reports no location; if the detail
     * has not arrived yet it proceeds, logs a directions event and pushes the map screen with the
     * id (empty when absent) and the requested mode.
     */
    public void openMap(int mode) {
        String id = requireArguments().getString("id");
        if (detail != null && !detail.supplier.hasLocation()) {
            Toast.makeText(requireContext(), R.string.map_store_no_location,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Track.event(requireContext(), id, "", "directions");
        MainActivity activity = (MainActivity) requireActivity();
        Fragment fragment = new StoreMapFragment();
        Bundle args = new Bundle();
        args.putString("id", id == null ? "" : id);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        activity.push(fragment);
    }

}
