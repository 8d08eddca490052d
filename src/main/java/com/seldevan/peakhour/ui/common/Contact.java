package com.seldevan.peakhour.ui.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Reaching a supplier or buyer: dialer, WhatsApp chat and the share sheet. */
public final class Contact {

    private Contact() {}

    /** Opens the dialer with {@code phone} filled in (no call is placed without the user). */
    public static void call(Context context, String phone) {
        if (phone == null || phone.trim().isEmpty()) return;
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
    }

    /** Opens a WhatsApp chat with {@code number} (digits only) and {@code text} prefilled. */
    public static void whatsapp(Context context, String number, String text) {
        if (number == null) return;
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return;
        String url = "https://wa.me/" + digits + (text == null || text.isEmpty() ? "" : "?text=" + Uri.encode(text));
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shows the share chooser titled {@code title} with {@code text} followed by {@code url}. */
    public static void share(Context context, String title, String url, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = text == null || text.isEmpty() ? url : (url == null ? text : text + "\n" + url);
        send.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(send, title));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }
}
