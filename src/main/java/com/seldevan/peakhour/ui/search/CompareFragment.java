/*
 * Shows one product's offers from every supplier, using the "id" and "name" arguments.
 * onViewCreated wires the views and starts a background lookup keyed by product id and the saved
 * city, with a ListCallback bound to this fragment. bind does nothing until product is set. Once
 * set, it fills the price summary, then sorts a copy of the offers with an OfferComparator that
 * receives this fragment. The two sort labels only flip sortByPrice and call bind again.
 */
package com.seldevan.peakhour.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.Offer;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.data.remote.RemoteLookupTask;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.common.ListCallback;
import com.seldevan.peakhour.ui.common.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Compare one product across every supplier, with price and near-me sorting and the savings against the dearest offer. */
public class CompareFragment extends Fragment {

    public Product product;
    public OfferAdapter adapter;
    /**
     * Starts as true, so the price sort is active on first display.
     */
    public boolean sortByPrice = true;

    public View summary;
    public View sortRow;
    public TextView tvState;
    public TextView tvUnit;
    public TextView tvRange;
    public TextView tvSave;
    public TextView sortPrice;
    public TextView sortNear;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_compare, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(requireArguments().getString("name"));
        view.findViewById(R.id.btn_back).setOnClickListener(c -> getParentFragmentManager().popBackStack());

        summary = view.findViewById(R.id.summary);
        sortRow = view.findViewById(R.id.sort_row);
        tvState = view.findViewById(R.id.tv_state);
        tvUnit = view.findViewById(R.id.tv_unit);
        tvRange = view.findViewById(R.id.tv_range);
        tvSave = view.findViewById(R.id.tv_save);
        sortPrice = view.findViewById(R.id.tv_sort_price);
        sortNear = view.findViewById(R.id.tv_sort_near);

        // The adapter is built around a Store that holds this fragment.
        adapter = new OfferAdapter(new Store(this, 13));
        RecyclerView offers = view.findViewById(R.id.rv_offers);
        offers.setLayoutManager(new LinearLayoutManager(requireContext()));
        offers.setAdapter(adapter);
        sortPrice.setOnClickListener(c -> { sortByPrice = true; bind(); });
        sortNear.setOnClickListener(c -> { sortByPrice = false; bind(); });

        // The user's saved city.
        SharedPreferences sp = requireContext().getApplicationContext()
                .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);
        // Falls back to the first entry of UserPrefs.CITIES when no city has been saved.
        String city = sp.getString("city", UserPrefs.CITIES[0]);

        // Load this product's offers for the city in the background.
        RemoteRepository repository = JsonParsers.get(requireContext());
        String id = requireArguments().getString("id");
        ListCallback callback = new ListCallback(this, 15);
        // The offers fetched depend on both the product id and the saved city.
        Async.run(new RemoteLookupTask(0, repository, id, city), callback);
    }

    public final void bind() {
        // Guards against sort taps that happen before the offers have loaded.
        if (product == null) {
            return;
        }
        // Replaces the state text with the summary and sort row once data is present.
        tvState.setVisibility(View.GONE);
        summary.setVisibility(View.VISIBLE);
        sortRow.setVisibility(View.VISIBLE);
        sortPrice.setSelected(sortByPrice);
        sortNear.setSelected(!sortByPrice);

        tvUnit.setText(product.unit);

        // Price range + the % saved vs the dearest in-stock offer across this product's suppliers.
        double cheapest = product.fromPrice();
        // Starts at 0 and only in-stock offers can raise it, so with nothing in stock it stays 0.
        double dearest = 0;
        for (Offer o : (List<Offer>) product.offers) if (o.inStock && o.price > dearest) dearest = o.price;
        // A range shows only when the dearest in-stock price is above the cheapest, for example
        // 4.00 and 5.00; otherwise a single price shows.
        tvRange.setText(dearest > cheapest
                ? Format.price(cheapest) + " – " + Format.price(dearest)
                : Format.price(cheapest));

        int inStockCount = 0;
        for (Offer o : (List<Offer>) product.offers) if (o.inStock) inStockCount++;
        // Needs at least two in-stock offers and a real gap. For cheapest 4.00 and dearest 5.00,
        // save is round(1.00 / 5.00 * 100) = 20, shown with the 1.00 difference.
        if (inStockCount >= 2 && dearest > cheapest) {
            int save = (int) Math.round((dearest - cheapest) / dearest * 100d);
            tvSave.setText(getString(R.string.save_up_to, Format.price(dearest - cheapest), save));
            tvSave.setVisibility(View.VISIBLE);
        } else {
            tvSave.setVisibility(View.GONE);
        }

        // Sorting a copy leaves product.offers in its loaded order.
        List<Offer> ordered = new ArrayList<>(product.offers);
        Collections.sort(ordered, new OfferComparator(this, 1));
        Offer best = product.cheapestInStock();
        String bestSupplierId = best == null ? "" : best.supplierId;
        adapter.items.clear();
        adapter.items.addAll(ordered);
        adapter.cheapestSupplierId = bestSupplierId != null ? bestSupplierId : "";
        // A full refresh is used because the whole item list was replaced.
        adapter.notifyDataSetChanged();
    }
}
