package com.seldevan.peakhour.ui.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Text for prices, distances and update times, as shown across the app. */
public final class Format {

    /** Prices older than this (3 days) are shown as "confirm price". */
    public static final long STALE_MS = 3L * 24 * 60 * 60 * 1000;

    private Format() {}

    /** Money text in the catalogue's default currency (USD), e.g. "$12.50". */
    public static String price(double amount) {
        return (amount < 0 ? "-$" : "$") + String.format(Locale.US, "%,.2f", Math.abs(amount));
    }

    /** Short money text for tiles: "$950", "$12.4k", "$1.2M". */
    public static String priceCompact(double amount) {
        double a = Math.abs(amount);
        String sign = amount < 0 ? "-$" : "$";
        if (a >= 1_000_000) return sign + String.format(Locale.US, "%.1fM", a / 1_000_000);
        if (a >= 10_000) return sign + String.format(Locale.US, "%.0fk", a / 1000);
        if (a >= 1000) return sign + String.format(Locale.US, "%.1fk", a / 1000);
        return sign + String.format(Locale.US, "%.0f", a);
    }

    /** Distance text: "850 m", "3.2 km", "24 km"; "" when unknown (<= 0). */
    public static String distance(double km) {
        if (!(km > 0)) return "";
        if (km < 1) return Math.round(km * 1000) + " m";
        if (km < 10) return String.format(Locale.US, "%.1f km", km);
        return Math.round(km) + " km";
    }

    /** Age of a server timestamp: "just now", "5m ago", "2h ago", "3d ago"; "" when unknown. */
    public static String updated(String ts) {
        long t = parse(ts);
        if (t <= 0) return "";
        long min = Math.max(0, (System.currentTimeMillis() - t) / 60000);
        if (min < 1) return "just now";
        if (min < 60) return min + "m ago";
        if (min < 24 * 60) return (min / 60) + "h ago";
        return (min / (24 * 60)) + "d ago";
    }

    /** True when the timestamp is older than {@link #STALE_MS}; an unknown time counts as stale. */
    public static boolean isStale(String ts) {
        long t = parse(ts);
        return t <= 0 || System.currentTimeMillis() - t > STALE_MS;
    }

    /** Epoch millis of "yyyy-MM-dd HH:mm:ss" / ISO-8601 (UTC) or epoch seconds/millis; 0 when unknown. */
    static long parse(String ts) {
        if (ts == null || ts.trim().isEmpty()) return 0;
        String s = ts.trim();
        if (s.matches("\\d+")) {
            long n = Long.parseLong(s);
            return n < 100_000_000_000L ? n * 1000 : n;
        }
        s = s.replace('T', ' ').replace("Z", "");
        int dot = s.indexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }
}
