/*
 * Shows one product from the fragment arguments (ShopAdapter fills them when a story ring is
 * tapped): text fields, a stock dot and label, and a horizontal photo gallery. PagerSnapHelper
 * turns the gallery into page-by-page swiping. With more than one photo, a scroll listener
 * rewrites the counter each time the gallery settles. GalleryAdapter hands each image string to
 * ImageLoader.
 */
package com.seldevan.peakhour.ui.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.ui.common.HidesBottomNav;
import com.seldevan.peakhour.ui.common.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import com.seldevan.peakhour.ui.common.Format;

/**
 * Full detail of one product. The product fields arrive in the fragment arguments.
 */
public class ItemDetailFragment extends Fragment implements HidesBottomNav {

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_item_detail, container, false);
    }

    @Override public final void onViewCreated(View v, Bundle savedState) {
        // requireArguments throws if the fragment was created without a bundle, so callers must
        // always set arguments before pushing it.
        Bundle args = requireArguments();

        // Header title and back button.
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.item_details);
        // Popping the parent manager's back stack returns to whichever screen pushed this
        // fragment.
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());

        ((TextView) v.findViewById(R.id.tv_name)).setText(args.getString("name"));
        ((TextView) v.findViewById(R.id.tv_unit)).setText(getString(R.string.item_unit) + " " + args.getString("unit"));
        ((TextView) v.findViewById(R.id.tv_price)).setText(Format.price(args.getDouble("price")));
        ((TextView) v.findViewById(R.id.tv_updated)).setText(Format.updated(args.getString("updated")));
        ((TextView) v.findViewById(R.id.tv_supplier)).setText(getString(R.string.item_supplier) + " " + args.getString("supplier"));

        // A missing "stock" key reads as false, so the screen then shows the check-availability
        // state.
        boolean inStock = args.getBoolean("stock");
        v.findViewById(R.id.dot_stock).setBackgroundResource(inStock ? R.drawable.dot_stock_in : R.drawable.dot_stock_check);
        ((TextView) v.findViewById(R.id.tv_stock)).setText(inStock ? R.string.in_stock : R.string.check_availability);

        // Photo gallery, one full-width page per image; falls back to the category placeholder.
        ArrayList<String> images = args.getStringArrayList("images");
        // A null list becomes empty, and an empty list becomes one "res:cat_" plus category entry.
        // The gallery therefore always has a page, and the counter stays hidden.
        if (images == null) images = new ArrayList<>();
        if (images.isEmpty()) images = new ArrayList<>(Collections.singletonList("res:cat_" + args.getString("cat")));

        RecyclerView gallery = v.findViewById(R.id.rv_gallery);
        gallery.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        gallery.setAdapter(new GalleryAdapter(images));
        // The snap helper settles the view on a single full-width child after a drag or fling.
        PagerSnapHelper pager = new PagerSnapHelper();
        pager.attachToRecyclerView(gallery);

        // Photo counter, only when there's more than one photo — updates when the gallery settles on a page.
        TextView counter = v.findViewById(R.id.tv_counter);
        if (images.size() > 1) {
            counter.setVisibility(View.VISIBLE);
            counter.setText(getString(R.string.photo_counter, 1, images.size()));
            // The lambda needs an effectively final reference, and images may have been reassigned
            // above.
            final ArrayList<String> pics = images;
            gallery.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                    // Only the settled state matters; mid-drag and fling updates are ignored.
                    if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                    View snap = pager.findSnapView(rv.getLayoutManager());
                    if (snap == null) return;
                    // NO_POSITION (-1) can come back while a layout is pending, so it is skipped.
                    // Settling on the third of five photos gives pos 2, and the counter gets 3 and
                    // 5.
                    int pos = rv.getChildAdapterPosition(snap);
                    if (pos >= 0) counter.setText(getString(R.string.photo_counter, pos + 1, pics.size()));
                }
            });
        }
    }

    /** A horizontal, snapping feed of the product's photos. */
    public static final class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<String> urls;
        public GalleryAdapter(ArrayList<String> urls) { this.urls = urls; }
        @Override public int getItemCount() { return urls.size(); }
        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated view.
            return new RecyclerView.ViewHolder(v) { };
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {
            // The item layout's root is cast straight to ImageView, and ph_supplier is the
            // fallback image.
            ImageLoader.load((ImageView) h.itemView, urls.get(pos), R.drawable.ph_supplier);
        }
    }
}
