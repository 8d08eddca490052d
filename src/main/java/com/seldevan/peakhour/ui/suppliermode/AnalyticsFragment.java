/*
 * Drives the shop-owner analytics screen: a 7, 30 or 90 day toggle calls load, which fetches
 * analytics for that period and fills eight KPI tiles, the daily visits chart and the top-products
 * bars. A token counter lets only the newest analytics response paint, so fast toggling cannot
 * show an older period. The shop's catalogue is fetched separately, only while the catalogue field
 * is still null, and bindInsights and bindSlow combine it with the analytics. Both run after the
 * analytics arrive and again when the catalogue lands later, and both expect the analytics field
 * to be set.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.SupplierAnalytics;
import com.seldevan.peakhour.ui.common.BarChartView;
import com.seldevan.peakhour.ui.home.HomeResultCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shop-owner insights: KPIs, daily reach chart, peak day, top products,
 * slow movers and conversion.
 */
public class AnalyticsFragment extends Fragment {

    public View root, content;
    public TextView tvState;
    public BarChartView chart;
    /**
     * KPI tiles created two per row by HomeResultCallback.add and updated through set after each
     * successful load.
     */
    public HomeResultCallback kVisits, kVisitors, kViews, kContacts, kRequests, kConv, kSales, kAvg;

    /**
     * Selected period in days, also the divisor for the per-day sales average.
     */
    public int days = 30;
    /**
     * Bumped by every load; a response whose captured token no longer matches is dropped.
     */
    public int loadToken;
    public SupplierAnalytics data;
    public List<CatalogItem> catalogue; // null while still loading

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analytics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        root = view;
        // Cleared so the first load on a fresh view shows the loading text rather than dimming
        // content that has not been filled.
        data = null;
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.an_title);

        view.findViewById(R.id.btn_back).setOnClickListener(
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        tvState = view.findViewById(R.id.tv_state);
        content = view.findViewById(R.id.content);
        chart = view.findViewById(R.id.chart);

        // 8 KPIs in 4 rows of 2.
        LayoutInflater li = LayoutInflater.from(requireContext());
        LinearLayout r1 = view.findViewById(R.id.row_1), r2 = view.findViewById(R.id.row_2),
                r3 = view.findViewById(R.id.row_3), r4 = view.findViewById(R.id.row_4);
        kVisits = HomeResultCallback.add(li, r1, R.string.an_kpi_visits);
        kVisitors = HomeResultCallback.add(li, r1, R.string.an_kpi_visitors);
        kViews = HomeResultCallback.add(li, r2, R.string.an_kpi_product_views);
        kContacts = HomeResultCallback.add(li, r2, R.string.an_kpi_contacts);
        kRequests = HomeResultCallback.add(li, r3, R.string.an_kpi_requests);
        kConv = HomeResultCallback.add(li, r3, R.string.an_kpi_conversion);
        kSales = HomeResultCallback.add(li, r4, R.string.an_kpi_sales);
        kAvg = HomeResultCallback.add(li, r4, R.string.an_kpi_avg);

        MaterialButtonToggleGroup group = view.findViewById(R.id.group_period);
        // The matching button is checked before the listener is attached, so this initial
        // selection triggers no load; the explicit load below is the first request.
        group.check(days == 7 ? R.id.btn_7 : (days == 90 ? R.id.btn_90 : R.id.btn_30));
        group.addOnButtonCheckedListener((g, checkedId, isChecked) -> {
            // The toggle also reports the previously checked button being unchecked; only the
            // newly checked one reloads.
            if (!isChecked) return;
            days = checkedId == R.id.btn_7 ? 7 : (checkedId == R.id.btn_90 ? 90 : 30);
            load();
        });

        load();
    }

    public void load() {
        int token = ++loadToken;
        RemoteRepository repo = JsonParsers.get(requireContext());

        // The first load shows a loading message; later loads keep the old numbers but dim them to
        // half opacity until the response arrives.
        if (data == null) {
            tvState.setText(R.string.loading);
            tvState.setVisibility(View.VISIBLE);
        } else {
            content.setAlpha(0.5f);
        }

        // The period is captured so the request and the average below use the same day count even
        // if the toggle changes meanwhile.
        int d = days;
        Async.run(() -> repo.fetchSupplierAnalytics(d), result -> {
            if (token != loadToken || !isAdded()) return; // a newer request won
            // Opacity is restored before the null check so a failed reload is not left dimmed.
            content.setAlpha(1f);
            data = result;
            // On failure data stays null, so the next load shows the loading text again instead of
            // dimming.
            if (data == null) {
                tvState.setText(R.string.an_unavailable);
                tvState.setVisibility(View.VISIBLE);
                return;
            }
            tvState.setVisibility(View.GONE);

            SupplierAnalytics.Totals c = data.current;
            kVisits.set(String.valueOf(c.visits), 0, 0, false);
            kVisitors.set(String.valueOf(c.uniqueVisitors), 0, 0, false);
            kViews.set(String.valueOf(c.productViews), 0, 0, false);
            kContacts.set(String.valueOf(c.contacts), 0, 0, false);
            kRequests.set(String.valueOf(c.requests), 0, 0, false);
            kConv.set(String.format(Locale.US, "%.1f%%", c.conversion()), 0, 0, false);
            kSales.set(c.salesMad + " MAD", 0, 0, false);
            // The per-day average divides total sales by the period and rounds to whole MAD: 1000
            // over 30 days gives 33 MAD.
            kAvg.set(String.format(Locale.US, "%.0f MAD", c.salesMad / (double) d), 0, 0, false);

            // Daily reach chart.
            int[] vals = new int[data.daily.size()];
            String[] labels = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = data.daily.get(i).visits;
                labels[i] = shortDate(data.daily.get(i).date);
            }
            chart.values = vals;
            chart.firstLabel = vals.length > 0 ? labels[0] : "";
            chart.lastLabel = vals.length > 0 ? labels[vals.length - 1] : "";
            chart.invalidate();

            // Top products.
            LinearLayout top = root.findViewById(R.id.rows_top);
            top.removeAllViews();
            // maxUnits starts at 1, so an all-zero list scales every bar to 0 without dividing by
            // zero; with units 4 and 2 the bars are 100 and 50 percent.
            int maxUnits = 1;
            for (SupplierAnalytics.ProductStat ps : data.products)
                if (ps.units > maxUnits) maxUnits = ps.units;
            for (SupplierAnalytics.ProductStat ps : data.products)
                addBar(top, ps.name, ps.units, requestsLine(ps), ps.units, maxUnits);
            if (data.products.isEmpty()) addNote(top, R.string.an_no_requests);

            // Insights and slow movers are rebuilt for each period; if the catalogue has not
            // arrived they render without it.
            bindInsights();
            bindSlow();
        });

        // The catalogue feeds the slow-movers and out-of-stock insights —
        // fetched once per screen, not per period change.
        if (catalogue == null) {
            Async.run(repo::fetchMyProducts, items -> {
                // There is no token check here because the catalogue does not depend on the
                // period, so any successful answer is kept.
                if (!isAdded()) return;
                if (items == null) {
                    ((TextView) root.findViewById(R.id.tv_slow)).setText(R.string.an_slow_retry);
                    return;
                }
                catalogue = items;
                // If the analytics are not in yet, their own callback binds both sections once
                // they arrive.
                if (data != null) { bindInsights(); bindSlow(); }
            });
        }
    }

    /** Plain-language take-aways computed from the loaded data. */
    public void bindInsights() {
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();

        // Busiest weekday across the window.
        int[] byDay = new int[8]; // ISO: 1=Mon..7=Sun
        int total = 0;
        for (SupplierAnalytics.Day d : data.daily) {
            // Days whose date fails to parse are skipped and left out of the total.
            try {
                int iso = java.time.LocalDate.parse(d.date).getDayOfWeek().getValue();
                byDay[iso] += d.visits;
                total += d.visits;
            } catch (Exception ignored) {}
        }
        // A peak day is named only once the window has at least 5 visits.
        if (total >= 5) {
            int best = 1;
            // The strict comparison keeps the earliest weekday on a tie: Monday 3 and Thursday 3
            // gives Monday.
            for (int iso = 2; iso <= 7; iso++) if (byDay[iso] > byDay[best]) best = iso;
            String dayName = java.time.DayOfWeek.of(best)
                    .getDisplayName(java.time.format.TextStyle.FULL, Locale.getDefault());
            lines.add(getString(R.string.an_ins_peak_day, dayName, byDay[best]));
        }

        // Most-requested product.
        SupplierAnalytics.ProductStat top = null;
        // The first product wins ties, and a top product with zero units is not reported.
        for (SupplierAnalytics.ProductStat ps : data.products)
            if (top == null || ps.units > top.units) top = ps;
        if (top != null && top.units > 0)
            lines.add(getString(R.string.an_ins_top, top.name, top.units));

        // Conversion (views → requests), shown only once there's real volume.
        if (data.current.storeViews >= 5)
            lines.add(getString(R.string.an_ins_conv,
                    String.format(Locale.US, "%.1f%%", data.current.conversion())));

        // The most-viewed product that's currently out of stock.
        if (catalogue != null) {
            CatalogItem worst = null;
            int worstViews = 0;
            for (CatalogItem it : catalogue) {
                if (it.inStock) continue;
                for (SupplierAnalytics.ProductStat ps : data.products)
                    if (ps.productId.equals(it.productId) && ps.views > worstViews) {
                        worstViews = ps.views;
                        worst = it;
                    }
            }
            if (worst != null)
                lines.add(getString(R.string.an_ins_oos, worst.name, worstViews));
        }

        View card = root.findViewById(R.id.card_insights);
        card.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
        // Each line gets a bullet, with a blank line between lines.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append("\n\n");
            sb.append("• ").append(lines.get(i));
        }
        ((TextView) root.findViewById(R.id.tv_insights)).setText(sb.toString());
    }

    /** Catalogue items nobody requested in the window — "push or delist?". */
    public void bindSlow() {
        TextView tvSlow = root.findViewById(R.id.tv_slow);
        if (catalogue == null) {
            // Still loading — nothing yet.
            tvSlow.setText("");
            return;
        }
        if (catalogue.isEmpty()) {
            tvSlow.setText(R.string.an_slow_nocat);
            return;
        }
        // Only products with at least one unit count as requested, and every other catalogue item
        // is a slow mover; with 5 catalogue items and 1 requested, the body reports 4 and lists
        // the first three names followed by an ellipsis.
        Set<String> requested = new HashSet<>();
        for (SupplierAnalytics.ProductStat ps : data.products)
            if (ps.units > 0) requested.add(ps.productId);

        java.util.ArrayList<String> slow = new java.util.ArrayList<>();
        for (CatalogItem it : catalogue)
            if (!requested.contains(it.productId)) slow.add(it.name);

        if (slow.isEmpty()) {
            tvSlow.setText(R.string.an_slow_none);
            return;
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < slow.size() && i < 3; i++) {
            if (i > 0) names.append(", ");
            names.append(slow.get(i));
        }
        if (slow.size() > 3) names.append("…");
        tvSlow.setText(getString(R.string.an_slow_body, slow.size(), names.toString()));
    }

    /** Request count line, prefixed with the product's unit when it has one. */
    public String requestsLine(SupplierAnalytics.ProductStat ps) {
        // The request count picks the plural form and is also passed as the format argument.
        String count = getResources().getQuantityString(
                R.plurals.an_requests_count, ps.requests, ps.requests);
        return (ps.unit == null || ps.unit.isEmpty())
                ? count : getString(R.string.an_line_unit_requests, ps.unit, count);
    }

    /** One top-products row: name, secondary line, count chip, proportional bar. */
    public void addBar(LinearLayout parent, String name, int value, String sub,
                       int units, int maxUnits) {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.item_stat_bar, parent, false);
        ((TextView) v.findViewById(R.id.tv_stat_name)).setText(name);
        ((TextView) v.findViewById(R.id.tv_stat_value)).setText(String.valueOf(value));
        // Bar width is a layout weight out of 100: 1 unit against a maximum of 80 rounds to 1
        // percent and is raised to the 3 percent floor.
        int pct = maxUnits <= 0 ? 0 : Math.round(100f * units / maxUnits);
        if (units > 0) pct = Math.max(pct, 3); // a non-zero bar never renders as nothing
        View fill = v.findViewById(R.id.bar_fill);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fill.getLayoutParams();
        lp.weight = Math.min(100, pct);
        fill.setLayoutParams(lp);
        TextView tvSub = v.findViewById(R.id.tv_stat_sub);
        // The secondary line is made visible only when there is text for it.
        if (sub != null && !sub.isEmpty()) {
            tvSub.setText(sub);
            tvSub.setVisibility(View.VISIBLE);
        }
        parent.addView(v);
    }

    public void addNote(LinearLayout parent, int textRes) {
        TextView tv = new TextView(requireContext());
        tv.setText(textRes);
        tv.setTextColor(getResources().getColor(R.color.text_secondary, null));
        tv.setTextSize(14);
        // 8 dp converted to pixels for the top padding.
        tv.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
        parent.addView(tv);
    }

    /**
     * Formats an ISO date as a day number and short month name in the default locale; anything
     * that fails to parse is returned unchanged.
     */
    public static String shortDate(String isoDate) {
        try {
            return java.time.LocalDate.parse(isoDate)
                    .format(java.time.format.DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()));
        } catch (Exception e) {
            return isoDate;
        }
    }
}
