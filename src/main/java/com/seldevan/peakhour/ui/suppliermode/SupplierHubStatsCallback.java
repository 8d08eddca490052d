/*
 * Receives results for the supplier hub and writes them into SupplierHubFragment's fields. Kind 0
 * takes analytics totals and fills the KPI tiles. Any other kind takes the catalogue list, counts
 * stock problems and rebuilds the needs-attention rows. Errors are dropped for both kinds, so the
 * fragment keeps its earlier values, -1 before any success.
 */
package com.seldevan.peakhour.ui.suppliermode;

import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.SupplierAnalytics;
import com.seldevan.peakhour.ui.common.Format;

import java.util.List;

/** Hub callbacks. kind 0: analytics totals, 1: catalogue items. */
public final class SupplierHubStatsCallback implements ResultCallback {
    private final int kind;
    private final SupplierHubFragment hub;

    public SupplierHubStatsCallback(SupplierHubFragment hub, int kind) {
        this.kind = kind;
        this.hub = hub;
    }

    @Override
    public final void onError(String error) {
        switch (this.kind) {
            case 0:
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSuccess(Object value) {
        switch (this.kind) {
            case 0:
                SupplierAnalytics s = (SupplierAnalytics) value;
                // isAdded drops a result that arrives after the fragment is detached; a null
                // tVisits means the tiles are not built yet, so the update is lost. tPending is
                // not touched here.
                if (hub.isAdded() && hub.tVisits != null) {
                    SupplierAnalytics.Totals currentTotals = s.current;
                    SupplierAnalytics.Totals previousTotals = s.previous;
                    int storeViews = currentTotals.storeViews;
                    int requests = currentTotals.requests;
                    // Each tile gets current and previous period values for comparison plus its
                    // label; revenue text uses the compact price format.
                    hub.tVisits.set(currentTotals.storeViews, previousTotals.storeViews, String.valueOf(storeViews));
                    hub.tRequests.set(requests, previousTotals.requests, String.valueOf(requests));
                    hub.tSales.set(currentTotals.revenue, previousTotals.revenue, Format.priceCompact(currentTotals.revenue));
                    break;
                }
                break;
            default:
                // Any kind other than 0 lands here, so the value must be a List of CatalogItem.
                List items = (List) value;
                if (hub.isAdded()) {
                    int outOfStock = 0;
                    int stale = 0;
                    // One item can count toward both totals. Example: three items, one out of
                    // stock and two stale by Format.isStale, give listed=3, outOfStock=1, stale=2;
                    // an empty list gives listed=0, which renderAttention shows as the
                    // no-catalogue row.
                    for (CatalogItem catalogItem : (List<CatalogItem>) items) {
                        if (!catalogItem.inStock) {
                            outOfStock++;
                        }
                        if (Format.isStale(catalogItem.updated)) {
                            stale++;
                        }
                    }
                    hub.listed = items.size();
                    hub.outOfStock = outOfStock;
                    hub.stale = stale;
                    // renderAttention calls requireActivity, which needs an attached fragment;
                    // that is why the isAdded check comes first.
                    SupplierHubFragment.renderAttention(hub);
                    break;
                }
                break;
        }
    }
}
