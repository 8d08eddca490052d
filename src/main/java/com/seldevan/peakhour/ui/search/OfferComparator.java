package com.seldevan.peakhour.ui.search;

import com.seldevan.peakhour.data.model.Offer;

import java.util.Comparator;

/** Compare-screen order: cheapest first on the price tab, nearest first on the near-me tab. */
public final class OfferComparator implements Comparator<Offer> {
    private final CompareFragment fragment;
    private final int id;

    public OfferComparator(CompareFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public int compare(Offer a, Offer b) {
        if (fragment.sortByPrice) return Double.compare(a.price, b.price);
        // Unknown distances (0 or less) go last.
        double da = a.distanceKm > 0 ? a.distanceKm : Double.MAX_VALUE;
        double db = b.distanceKm > 0 ? b.distanceKm : Double.MAX_VALUE;
        return Double.compare(da, db);
    }
}
