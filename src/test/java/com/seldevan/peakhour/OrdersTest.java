/*
 * Robolectric tests that drive the orders list, order detail, review, notifications list, live
 * event stream and push messages, and check view text, visibility, dialogs, toasts and started
 * intents. Each test signs in, either with a seeded account that already has order 1001 or with a
 * fresh buyer from newBuyer. It may place orders through the API with order and move them on as
 * the supplier, then starts the activity and navigates by tabs and taps. The helpers at the end
 * find order rows by the id that begins their third line and read what reached the system
 * notification manager. EventsHost repoints the base URL system property at a local HTTP server
 * for the stream failure cases.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.seldevan.peakhour.data.LiveEvents;
import com.seldevan.peakhour.data.push.PeakHourMessagingService;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.home.HomeFragment;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;
import com.seldevan.peakhour.ui.map.TrailMapFragment;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.ReviewFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: orders, order detail, review, notifications, live events and push messages. */
public class OrdersTest extends AppTest {
    /**
     * Body the notice is expected to carry when the supplier accepts an order made by order(token,
     * false), one maize meal from Mzilikazi Wholesalers; both the notifications test and the live
     * events test match it.
     */
    private static final String ACCEPTED = "Mzilikazi Wholesalers accepted your order of 1 x Maize meal.";
    /**
     * Static so the count carries across the per-test instances JUnit creates, giving every
     * newBuyer call an unused email and phone.
     */
    private static int users;

    // ---- orders list ----

    @Test
    public void ordersTabListsMyOrdersAndReloadsOnReturn() {
        // The seeded account already owns order 1001, so its row exists without placing anything.
        String token = signIn("ana@example.com", "+263771234567");
        start();
        tab(R.id.nav_orders);
        View row = row("1001");
        assertEquals("Maize meal", text(row, R.id.tv_product));
        assertEquals("Completed", text(row, R.id.tv_status));
        assertEquals("2 x 10 kg bag • Mzilikazi Wholesalers", text(row, R.id.tv_line2));
        // Only the suffix is fixed; row() relies on this line starting with "<id> • ".
        assertTrue(text(row, R.id.tv_line3).endsWith(" • " + Format.price(19.0)));

        // Placed after the list has loaded, so its row can only appear if the list reloads when
        // the detail screen is left.
        String id = order(token, false);
        tap(row);
        assertTrue(current() instanceof OrderDetailFragment);
        click(current().requireView(), R.id.btn_back);
        // A fresh order nobody has acted on reads Pending.
        assertEquals("Pending", text(row(id), R.id.tv_status));
    }

    @Test
    public void noOrdersShowsTheEmptyStateWhoseBrowseOpensSearch() {
        // A new buyer has no orders, which is what makes the empty view appear.
        newBuyer();
        start();
        tab(R.id.nav_orders);
        View v = current().requireView();
        // Waits because the list loads asynchronously; only then is it fair to assert the recycler
        // is hidden.
        waitFor(() -> shown(v, R.id.empty_view));
        assertFalse(shown(v, R.id.rv_orders));
        click(v, R.id.btn_browse);
        assertTrue(current() instanceof SearchFragment);
    }

    // ---- order detail ----

    @Test
    public void completedOrderShowsStepsAndDetailsButNoCancel() {
        signIn("ana@example.com", "+263771234567");
        start();
        tab(R.id.nav_orders);
        tap(row("1001"));
        View v = current().requireView();
        // The scroll view appearing marks the detail as loaded; reading fields earlier would see
        // blanks.
        waitFor(() -> shown(v, R.id.scroll));
        assertEquals("1001", text(v, R.id.tv_title));
        assertEquals("Completed", text(v, R.id.tv_status));
        assertEquals("Order placed, pay on delivery", text(v, R.id.lbl_1));
        assertEquals("Out for delivery", text(v, R.id.lbl_2));
        assertEquals("Delivered", text(v, R.id.lbl_3));
        assertEquals("Mzilikazi Wholesalers", text(v, R.id.tv_supplier));
        assertEquals("2 x Maize meal (10 kg bag)", text(v, R.id.tv_item));
        assertEquals("Total due: " + Format.price(19.0), text(v, R.id.tv_total));
        assertEquals("Delivery: 12 Jason Moyo Street, Bulawayo", text(v, R.id.tv_method));
        // Only the prefix is checked; what follows the method label is not asserted here.
        assertTrue(text(v, R.id.tv_payment).startsWith("Cash on delivery"));
        assertTrue(shown(v, R.id.btn_rate));
        assertFalse(shown(v, R.id.btn_cancel));
        assertFalse(shown(v, R.id.btn_track));

        // The more-options button has no id used here, so it is taken as the last child of the
        // header that holds the back button.
        ViewGroup header = (ViewGroup) v.findViewById(R.id.btn_back).getParent();
        View more = header.getChildAt(header.getChildCount() - 1);
        assertEquals("More options", more.getContentDescription().toString());
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Set my location", menu.getMenu().getItem(0).getTitle().toString());
        // The Robolectric popup is never really shown, so the first item's click is delivered
        // straight to the registered listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Lets the fragment transaction run before checking the screen.
        idle();
        assertTrue(current() instanceof TrailMapFragment);
    }

    @Test
    public void acceptedOrderIsCancelledOnlyAfterConfirming() {
        String token = newBuyer();
        String id = order(token, false);
        // Accepting as the supplier puts the order in the state where the cancel button is
        // offered.
        updateOrderAsSupplier(id, "accept");
        start();
        tab(R.id.nav_orders);
        tap(row(id));
        View v = current().requireView();
        waitFor(() -> shown(v, R.id.scroll));
        assertEquals("Accepted", text(v, R.id.tv_status));

        click(v, R.id.btn_cancel);
        AlertDialog ask = latestDialog();
        assertNotNull(findText(ask.getWindow().getDecorView(), "Cancel this order?"));
        // Declining must leave the status untouched, proving cancellation waits for confirmation.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Accepted", text(v, R.id.tv_status));

        click(v, R.id.btn_cancel);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel request completes asynchronously, hence the wait; afterwards the second step
        // label reads Cancelled where a completed order shows "Out for delivery".
        waitFor(() -> "Cancelled".equals(text(v, R.id.tv_status)));
        assertEquals("Cancelled", text(v, R.id.lbl_2));
        assertFalse(shown(v, R.id.btn_cancel));
    }

    @Test
    public void deliveryPlacedHereOffersTrackingCallAndWhatsApp() {
        String token = newBuyer();
        // A delivery order from s2/p6, whose supplier has separate call and WhatsApp numbers.
        String id = order(token, "s2", "p6", true);
        // What checkout keeps on the phone for an order it placed.
        app().getSharedPreferences("payments_store", Context.MODE_PRIVATE).edit().putString("pay_" + id,
                "{\"method_id\":\"cod\",\"method_label\":\"Cash on delivery\",\"reference\":\"PH00000042\","
                        + "\"paid_at\":1700000000000,\"dest_lat\":-20.15,\"dest_lng\":28.58,\"address\":\"5 Fife Street\"}").commit();
        // The stored record must be in place before start so the detail screen reads it.
        start();
        tab(R.id.nav_orders);
        tap(row(id));
        View v = current().requireView();
        waitFor(() -> shown(v, R.id.btn_track));
        assertEquals("Track order", text(v, R.id.btn_track));
        // The payment line joins method_label and reference from the stored record.
        assertEquals("Cash on delivery · Ref PH00000042", text(v, R.id.tv_payment));

        // Lobengula Hardware calls from a landline and chats on WhatsApp from a mobile.
        click(v, R.id.btn_call);
        // Started intents are taken in order, so the dial intent comes first and the WhatsApp one
        // next.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+263292881234", dial.getDataString());
        click(v, R.id.btn_wa);
        String wa = shadowOf(activity).getNextStartedActivity().getDataString();
        // The wa.me number is written without the plus sign and the prefilled text must mention
        // the order id; the URL doubles as the failure message.
        assertTrue(wa, wa.startsWith("https://wa.me/263773410022?text=") && wa.contains(id));

        click(v, R.id.btn_track);
        assertTrue(current() instanceof TrackOrderFragment);
    }

    @Test
    public void reviewNeedsAStarThenMarksTheOrderReviewed() {
        String token = newBuyer();
        String id = order(token, false);
        updateOrderAsSupplier(id, "accept");
        // Accept then complete gives a Completed order, the state that shows the rate button.
        updateOrderAsSupplier(id, "complete");
        start();
        tab(R.id.nav_orders);
        tap(row(id));
        View detail = current().requireView();
        waitFor(() -> shown(detail, R.id.btn_rate));
        click(detail, R.id.btn_rate);
        assertTrue(current() instanceof ReviewFragment);
        View v = current().requireView();
        assertEquals("Mzilikazi Wholesalers", text(v, R.id.tv_supplier));

        click(v, R.id.btn_submit);
        // Submitting with no star is refused with a toast.
        assertEquals("Pick a star rating first", ShadowToast.getTextOfLatestToast());
        // The button text stays unchanged, so nothing was sent.
        assertEquals("Submit review", text(v, R.id.btn_submit));

        ((ViewGroup) v.findViewById(R.id.stars)).getChildAt(3).performClick();
        ((EditText) v.findViewById(R.id.et_comment)).setText("Quick and friendly");
        // Child index 3 of the stars row is the fourth star, hence the rating of 4 asserted below.
        click(v, R.id.btn_submit);
        // A successful submit returns to the order detail.
        waitFor(() -> current() instanceof OrderDetailFragment);
        assertEquals("Thanks for your review!", ShadowToast.getTextOfLatestToast());
        View after = current().requireView();
        waitFor(() -> shown(after, R.id.tv_reviewed));
        assertFalse(shown(after, R.id.btn_rate));
        // The first review returned for s1 is expected to be the one just sent.
        JSONArray reviews = apiArray("GET", "/reviews.php?supplier_id=s1", null, null);
        assertEquals("Quick and friendly", reviews.optJSONObject(0).optString("comment"));
        assertEquals(4, reviews.optJSONObject(0).optInt("rating"));
    }

    // ---- notifications ----

    @Test
    public void notificationsListOpensTheOrderAndClearsTheHomeBadge() {
        String token = newBuyer();
        String id = order(token, false);
        // Accepting creates an unread "Order accepted" notice, which is what lights the Home bell
        // badge.
        updateOrderAsSupplier(id, "accept");
        start();
        View home = current().requireView();
        waitFor(() -> shown(home, R.id.bell_badge));
        click(home, R.id.btn_bell);
        assertTrue(current() instanceof NotificationsFragment);
        View list = current().requireView();
        waitFor(() -> findText(list, "Order accepted") != null);
        TextView title = (TextView) findText(list, "Order accepted");
        // unread() tests whether the row's dot has a background.
        assertTrue(unread(title));
        assertNotNull(findText(list, ACCEPTED));

        tap(title);
        assertTrue(current() instanceof OrderDetailFragment);
        // Tapping the notice opens the detail of the order it refers to.
        assertEquals(id, text(current().requireView(), R.id.tv_title));
        // Back on the list the notice reads as seen, and Home shows no badge.
        click(current().requireView(), R.id.btn_back);
        View seen = current().requireView();
        waitFor(() -> findText(seen, "Order accepted") != null
                && !unread(findText(seen, "Order accepted")));
        tab(R.id.nav_home);
        View again = current().requireView();
        // Reading the notice clears the badge, which is hidden with GONE rather than INVISIBLE.
        waitFor(() -> again.findViewById(R.id.bell_badge).getVisibility() == View.GONE);
    }

    // ---- live events ----

    @Test
    public void liveEventsRefreshTheScreenAndNotifyOrShowASnackbar() {
        String token = newBuyer();
        String id = order(token, false);
        start();
        tab(R.id.nav_orders);
        assertEquals("Pending", text(row(id), R.id.tv_status));
        // Waits until LiveEvents holds a non-negative cursor, so the stream is up before the
        // supplier change that should arrive as an event.
        waitFor(() -> LiveEvents.INSTANCE.cursor >= 0);

        // Notifications not permitted: a snackbar "title: body" with View.
        updateOrderAsSupplier(id, "accept");
        // Without the notification permission the event is shown as a snackbar reading "title:
        // body".
        waitFor(() -> anyText(activity.getWindow().getDecorView(), "Order accepted: " + ACCEPTED) != null);
        waitFor(() -> "Accepted".equals(text(row(id), R.id.tv_status)));
        // The snackbar's View action opens the notifications list.
        anyText(activity.getWindow().getDecorView(), "View").performClick();
        idle();
        assertTrue(current() instanceof NotificationsFragment);

        // Permitted: a system notification, and the list on screen reloads.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission now granted, the same kind of event is posted as a system
        // notification instead.
        updateOrderAsSupplier(id, "complete");
        waitFor(() -> posted("Order completed") != null);
        View list = current().requireView();
        // The notifications list already on screen reloads and shows the new notice.
        waitFor(() -> findText(list, "Order completed") != null);
    }

    @Test
    public void streamStopsOnUnauthorized() throws Exception {
        signIn("ana@example.com", "+263771234567");
        // 401 is returned only to the first request to the events path.
        try (EventsHost host = new EventsHost(401)) {
            start();
            // A single call with the stream stopped shows an unauthorized answer is not retried.
            waitFor(() -> host.calls.get() == 1 && !LiveEvents.INSTANCE.running);
        }
    }

    @Test
    public void streamRetriesAfterOtherFailures() throws Exception {
        signIn("ana@example.com", "+263771234567");
        // The first request gets 503 and any retry gets a stream carrying one notification.
        try (EventsHost host = new EventsHost(503)) {
            start();
            // No notification permission here, so the streamed notice shows as a snackbar.
            waitFor(() -> anyText(activity.getWindow().getDecorView(), "Back online: Stream resumed") != null);
            // Two calls means the stream retried exactly once after the 503.
            assertEquals(2, host.calls.get());
        }
    }

    // ---- push ----

    @Test
    public void pushNotificationTapOpensTheOrderOrTheList() {
        signIn("ana@example.com", "+263771234567");
        start();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Builds the messaging service so its callbacks can be called directly.
        PeakHourMessagingService fcm = Robolectric.setupService(PeakHourMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("id", "901").addData("title", "Order on its way")
                .addData("body", "Your maize meal left the store.").addData("order_id", "1001").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("id", "902").addData("title", "Welcome")
                .addData("body", "Prices are updated daily.").build());
        // A message with only an id posts nothing, which is why the count below is 2 for 3
        // messages.
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("id", "903").build());
        assertEquals(2, notifications().size());

        // The saved tap intent is delivered to the running activity as a new intent; with order_id
        // 1001 it opens that order.
        controller.newIntent(tapIntent(posted("Order on its way")));
        idle();
        assertTrue(current() instanceof OrderDetailFragment);
        assertEquals("1001", text(current().requireView(), R.id.tv_title));
        // A notice without order_id opens the notifications list.
        controller.newIntent(tapIntent(posted("Welcome")));
        idle();
        assertTrue(current() instanceof NotificationsFragment);
    }

    @Test
    public void notificationTapWhenSignedOutOpensNothing() {
        // Signed out, with the extras a notification tap would carry.
        start(new Intent(app(), MainActivity.class).putExtra("open_notice", true).putExtra("notice_order_id", "1001"));
        assertTrue(current() instanceof HomeFragment);
        // Nothing is pushed on the back stack, the extra is removed from the intent and the
        // sign-in dialog is shown.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.getIntent().hasExtra("open_notice"));
        assertNotNull(dialog("sign_in_dialog"));
    }

    @Test
    public void newPushTokenIsRegisteredWhenSignedIn() {
        String email = "token@example.com";
        session(email, "0779 400 001");
        PeakHourMessagingService fcm = Robolectric.setupService(PeakHourMessagingService.class);
        // A token that arrives before sign-in; the final assertion shows it never reaches the
        // backend.
        fcm.onNewToken("fcm-before-sign-in");
        signIn(email, "0779 400 001");
        fcm.onNewToken("fcm-token-1");
        // Registration happens in the background, hence the wait.
        waitFor(() -> backend.deviceTokens(email).contains("fcm-token-1"));
        assertFalse(backend.deviceTokens(email).contains("fcm-before-sign-in"));
    }

    // ---- helpers ----

    /** A signed-in buyer with no orders yet. */
    private static String newBuyer() {
        users++;
        return signIn("buyer" + users + "@example.com", "0779 100 0" + (10 + users));
    }

    /** One Maize meal from Mzilikazi Wholesalers (s1, p1) or the given item, cash on delivery; returns the order id. */
    private static String order(String token, boolean delivery) {
        // Defaults to supplier s1 and product p1.
        return order(token, "s1", "p1", delivery);
    }

    private static String order(String token, String supplier, String product, boolean delivery) {
        // Quotes one unit paid cash on delivery, with an address only for delivery, and returns
        // the new order's id; the lambda goes through unchecked because JSONObject.put and
        // getString throw the checked JSONException.
        return unchecked(() -> api("POST", "/quote.php", token, new JSONObject().put("supplier_id", supplier).put("product_id", product)
                .put("quantity", 1).put("delivery", delivery).put("address", delivery ? "5 Fife Street" : "")
                .put("payment_type", "cod").put("payment_method", "Cash on delivery").put("payment_ref", "PH00000042"))
                .getString("id"));
    }

    /**
     * The events host the app is pointed at: the first call is answered with firstStatus, later
     * ones with a stream carrying one notification ("Back online: Stream resumed").
     */
    private static final class EventsHost implements AutoCloseable {
        /**
         * Counts requests to the events path; the count decides which answer each request gets.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Holds streaming responses open until close() or 20 seconds pass.
         */
        final CountDownLatch closing = new CountDownLatch(1);
        final HttpServer server;

        EventsHost(int firstStatus) throws java.io.IOException {
            // Port 0 lets the system pick a free port; backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool, since stream handlers block on the latch; daemon threads so a stuck
            // handler cannot keep the JVM alive.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/api/events.php", ex -> {
                // True only for the first request.
                if (calls.incrementAndGet() == 1) {
                    // A length of -1 sends the status with no body.
                    ex.sendResponseHeaders(firstStatus, -1);
                    ex.close();
                    return;
                }
                // A length of 0 sends a body of unknown length, so the response can stay open as a
                // stream.
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                // Server-sent events, each "event:" and "data:" pair ended by a blank line: a
                // ready event with cursor 5, then notification 6 with an empty order_id.
                out.write(("event: ready\ndata: {\"cursor\":5}\n\nevent: notification\ndata: {\"id\":6,\"title\":"
                        + "\"Back online\",\"body\":\"Stream resumed\",\"order_id\":\"\"}\n\n").getBytes(StandardCharsets.UTF_8));
                // Flushes so the client receives both events while the handler waits.
                out.flush();
                try {
                    closing.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // closing
                }
                ex.close();
            });
            server.start();
            // The app reads its API base from this property, so the host must be built before
            // start().
            System.setProperty("peakhour.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        }

        @Override
        public void close() {
            // Restores the test backend's URL for later tests.
            System.setProperty("peakhour.baseUrl", backend.baseUrl());
            // Releases blocked handlers first so stop(0) does not leave them holding connections.
            closing.countDown();
            server.stop(0);
        }
    }

    /** The order row showing this id, once the list has it. */
    private View row(String id) {
        // A one-slot array lets the lambda hand back the row it finds.
        View[] found = new View[1];
        waitFor(() -> {
            // Looked up on every poll because the current fragment and its recycler can change
            // while waiting.
            RecyclerView rv = current().requireView().findViewById(R.id.rv_orders);
            // Only attached children are scanned, so a row scrolled out of view is not found.
            for (int i = 0; i < rv.getChildCount(); i++) {
                View r = rv.getChildAt(i);
                // Matching "<id> • " rather than the bare id keeps "100" from matching the row of
                // 1001.
                if (text(r, R.id.tv_line3).startsWith(id + " • ")) found[0] = r;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What was posted to the system notification manager. */
    private static List<Notification> notifications() {
        // The Robolectric shadow keeps every notification posted to the manager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first notification whose title equals the given one, or null if none does.
     */
    private static Notification posted(String title) {
        for (Notification n : notifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** The intent the system starts when the user taps the notification. */
    private static Intent tapIntent(Notification n) {
        // Fails here, clearly, when no such notification was posted.
        assertNotNull(n);
        // The intent saved in the notification's PendingIntent is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Whether the notice row holding this view shows the unread dot. */
    private static boolean unread(View v) {
        while (v.findViewById(R.id.dot) == null) v = (View) v.getParent();
        // Climbs from the view to the first ancestor that holds the dot; a background on the dot
        // marks the notice unread.
        return v.findViewById(R.id.dot).getBackground() != null;
    }
}
