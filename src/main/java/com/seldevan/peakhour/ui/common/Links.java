package com.seldevan.peakhour.ui.common;

import com.seldevan.peakhour.data.remote.RemoteRepository;

/** Share links for supplier pages, on the one base-URL setting. */
public final class Links {

    private Links() {}

    /** Web link to a supplier's page: {@code <base>supplier.php?id=<id>}. */
    public static String shareUrl(String supplierId) {
        String base = RemoteRepository.baseUrl();
        return base + (base.endsWith("/") ? "" : "/") + "supplier.php?id=" + RemoteRepository.enc(supplierId);
    }

    /** Message sent with the link. */
    public static String shareText(String name) {
        return "Check out " + name + " on PeakHour — see their prices and order:";
    }
}
