/*
 * Robolectric tests that drive the running app through its browse screens (Home, the suppliers
 * list, Search, Compare and the supplier page) and assert on visible views and on the intents the
 * app launches. Side effects are checked by calling the backend directly with a user token. Each
 * test starts the activity through the inherited start(), sometimes after signIn. It then moves on
 * by taps or by the bottom navigation and polls with waitFor until asynchronous loads settle.
 * Tracking keeps static state that survives between tests, so it is reset before each one. The
 * last test also checks which image sources receive the auth token.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.seldevan.peakhour.data.LiveEvents;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.common.ImageLoader;
import com.seldevan.peakhour.ui.common.Track;
import com.seldevan.peakhour.ui.home.HomeFragment;
import com.seldevan.peakhour.ui.home.SuppliersFragment;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.shop.ShopFragment;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: Home, suppliers list, Search, Compare, supplier page, usage tracking, image loading. */
@Config(qualifiers = "w400dp-h1400dp")
public class BrowseTest extends AppTest {

    /** Tracking skips a repeat of the same event for 10 minutes; each test starts with none sent. */
    @Before
    public void forgetSentEvents() {
        // The clear runs under the set's own monitor, so other code synchronizing on it never sees
        // a half-cleared set. Without the clear, an event sent by an earlier test would suppress
        // the same event here.
        synchronized (Track.RECENT) {
            Track.RECENT.clear();
        }
    }

    // ---- jobs ----

    @Test
    public void homeShowsHeadlineCityCategoriesAndTheCitySuppliers() {
        start();
        assertTrue(current() instanceof HomeFragment);
        TextView headline = view(R.id.tv_headline);
        assertEquals("Find the best prices near you", headline.getText().toString());
        Spanned span = (Spanned) headline.getText();
        // Exactly one colour span is expected, and the check reads back that span's own start and
        // end rather than assuming fixed offsets.
        ForegroundColorSpan[] tint = span.getSpans(0, span.length(), ForegroundColorSpan.class);
        assertEquals(1, tint.length);
        assertEquals("best prices", span.subSequence(span.getSpanStart(tint[0]), span.getSpanEnd(tint[0])).toString());
        assertEquals("Bulawayo, Zimbabwe  ▾", text(R.id.btn_location));

        // Five tiles fit across; the sixth is one scroll away.
        for (String c : new String[]{"Groceries", "Drinks", "Hardware", "Gas", "Household"}) shown(c);
        // The adapter holds six categories although only five labels are asserted on screen at the
        // 400dp width set by the class qualifiers.
        assertEquals(6, ((RecyclerView) view(R.id.rv_categories)).getAdapter().getItemCount());
        shown("Mzilikazi Wholesalers");
        shown("Lobengula Hardware");
        shown("Nkulumane Gas & More");
        // Three suppliers belong to the default city; the name checked just below belongs to
        // another city and must not appear.
        assertEquals(3, ((RecyclerView) view(R.id.rv_suppliers)).getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.tv_state).getVisibility());
        // A guest sees neither the supplier card nor the unread badge.
        assertEquals(View.GONE, view(R.id.card_supplier).getVisibility());
        assertEquals(View.GONE, view(R.id.bell_badge).getVisibility());
        assertFalse(showing("Avondale Fresh Market"));
    }

    @Test
    public void categoryTileAndSearchBarOpenSearch() {
        start();
        tap(row(shown("Hardware")));
        // Opening a category switches the bottom navigation to the Search tab and preselects that
        // category's chip instead of All.
        waitFor(() -> current() instanceof SearchFragment);
        assertEquals(R.id.nav_search, activity.nav.getSelectedItemId());
        assertTrue(shown("Hardware").isSelected());
        assertFalse(shown("All").isSelected());
        shown("Cement");
        shown("Roofing nails");
        // Results arrive asynchronously, so the count is polled; two products are expected in this
        // category.
        waitFor(() -> ((RecyclerView) view(R.id.rv_results)).getAdapter().getItemCount() == 2);

        activity.nav.setSelectedItemId(R.id.nav_home);
        waitFor(() -> current() instanceof HomeFragment);
        tap(view(R.id.search_bar));
        waitFor(() -> current() instanceof SearchFragment);
        EditText query = view(R.id.et_query);
        // Focus and the keyboard request may be posted, so queued work runs before they are
        // checked.
        idle();
        assertTrue(query.isFocused());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(shown("All").isSelected());
        shown("Maize meal");
        shown("Cement");
    }

    @Test
    public void suppliersListShowsTheCityAndOpensASupplier() {
        start();
        tap(view(R.id.btn_see_all));
        waitFor(() -> current() instanceof SuppliersFragment);
        assertEquals("Suppliers in Bulawayo", text(R.id.tv_title));
        shown("Mzilikazi Wholesalers");
        shown("Nkulumane Gas & More");
        tap(row(shown("Lobengula Hardware")));
        waitFor(() -> current() instanceof SupplierFragment);
        // The toolbar title comes from loaded data, so the test polls until it shows the tapped
        // supplier's name.
        waitFor(() -> "Lobengula Hardware".contentEquals(((CollapsingToolbarLayout) view(R.id.collapsing)).getTitle()));
        // Back returns to the suppliers list rather than Home, which shows that the list stays on
        // the back stack.
        back();
        waitFor(() -> current() instanceof SuppliersFragment);
    }

    @Test
    public void buyerSeesTheUnreadBadgeUntilTheNotificationsAreOpened() throws Exception {
        // signIn returns the user's token, which is kept here to query the backend directly later.
        String token = signIn("ana@example.com", "+263771234567");
        start();
        waitFor(() -> view(R.id.bell_badge).getVisibility() == View.VISIBLE);
        // Ana has applied for nothing: no supplier card.
        assertEquals(View.GONE, view(R.id.card_supplier).getVisibility());
        tap(view(R.id.btn_bell));
        waitFor(() -> current() instanceof NotificationsFragment);
        shown("Order completed");
        // Opening the notifications screen marks them read on the server; the helper polls the
        // server until no unread item is left.
        waitFor(() -> unread(token) == 0);
        back();
        // The badge is checked only after returning to Home, so the test waits for both conditions
        // together.
        waitFor(() -> current() instanceof HomeFragment && view(R.id.bell_badge).getVisibility() == View.GONE);
    }

    @Test
    public void liveNotificationRefreshesTheHomeBadge() throws Exception {
        String ana = signIn("ana@example.com", "+263771234567");
        // Everything is marked read first, so the badge starts hidden and only the later order
        // update can show it.
        api("POST", "/notifications_read.php", ana, new JSONObject());
        // The quote is placed as the buyer because its id is needed for the supplier to accept it
        // afterwards.
        String order = api("POST", "/quote.php", ana, new JSONObject().put("supplier_id", "s1").put("product_id", "p4")
                .put("quantity", 3)).getString("id");
        start();
        shown("Mzilikazi Wholesalers");
        // The test waits until live events have a cursor, so the acceptance made next happens
        // after the app is listening and arrives as a live event rather than in the first load.
        waitFor(() -> LiveEvents.INSTANCE.cursor >= 0);
        assertEquals(View.GONE, view(R.id.bell_badge).getVisibility());
        // The supplier's acceptance creates a notification for the buyer, which must turn the
        // badge on without Home being reopened.
        updateOrderAsSupplier(order, "accept");
        waitFor(() -> view(R.id.bell_badge).getVisibility() == View.VISIBLE);
    }

    @Test
    public void approvedSupplierSeesTheSupplierCardWithPendingCount() throws Exception {
        signIn("tendai@example.com", "+263772000001");
        start();
        // The supplier card depends on the signed-in user's supplier status, which loads
        // asynchronously.
        waitFor(() -> view(R.id.card_supplier).getVisibility() == View.VISIBLE);
        assertEquals("Mzilikazi Wholesalers", text(R.id.tv_sup_title));
        assertEquals("Open your supplier dashboard", text(R.id.tv_sup_sub));
        // Seed order 1002 waits for Tendai's answer.
        waitFor(() -> view(R.id.tv_sup_badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(R.id.tv_sup_badge));
        tap(view(R.id.card_supplier));
        waitFor(() -> current() instanceof SupplierHubFragment);
    }

    @Test
    public void searchDebouncesTypingFiltersByChipAndClears() {
        start();
        activity.nav.setSelectedItemId(R.id.nav_search);
        waitFor(() -> current() instanceof SearchFragment);
        for (String c : new String[]{"All", "Groceries", "Drinks", "Hardware", "Gas", "Household", "Fresh produce"}) shown(c);
        shown("Maize meal");
        TextView state = view(R.id.tv_state);
        waitFor(() -> state.getVisibility() == View.GONE);

        SearchFragment search = (SearchFragment) current();
        // seq counts the searches the fragment has started; the snapshot lets the test measure how
        // many searches the typing below triggers.
        int searches = search.seq;
        EditText query = view(R.id.et_query);
        // Three edits follow each other with no time passing, so each one should restart the delay
        // instead of queuing its own search.
        query.setText("s");
        query.setText("su");
        query.setText("sugar");
        assertEquals(View.VISIBLE, view(R.id.btn_clear).getVisibility());
        // One search, 300 ms after the last keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(searches, search.seq);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(searches + 1, search.seq);
        waitFor(() -> state.getVisibility() == View.GONE);
        shown("White sugar");
        assertEquals(1, ((RecyclerView) view(R.id.rv_results)).getAdapter().getItemCount());
        // The best-offer line names the cheapest supplier for the match, and the price shown is
        // that supplier's.
        shown("Best: Mzilikazi Wholesalers");
        shown("$2.10");

        // Picking a chip that includes the match keeps it visible, so the query and the chip
        // filter apply together.
        tap(shown("Groceries"));
        assertTrue(shown("Groceries").isSelected());
        shown("White sugar");

        // Clearing empties the field and hides the clear button, but keeps focus and the keyboard
        // up so the user can type again.
        tap(view(R.id.btn_clear));
        assertEquals("", query.getText().toString());
        assertEquals(View.GONE, view(R.id.btn_clear).getVisibility());
        assertTrue(query.isFocused());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // An emptied query also waits the full debounce before the unfiltered results return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shown("Cooking oil");
        shown("Maize meal");
        // Three results remain with the Groceries chip still selected, so a Drinks product stays
        // out.
        waitFor(() -> ((RecyclerView) view(R.id.rv_results)).getAdapter().getItemCount() == 3);
        assertFalse(showing("Cola soft drink"));
    }

    @Test
    public void searchWithNoResultSaysSo() {
        start();
        activity.nav.setSelectedItemId(R.id.nav_search);
        waitFor(() -> current() instanceof SearchFragment);
        shown("Maize meal");
        EditText query = view(R.id.et_query);
        query.setText("caviar");
        // The keyboard's search action runs the search at once, without the debounce, and hides
        // the keyboard, as checked below.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The empty message names the current city.
        shown("No products found in Bulawayo");
        assertEquals(0, ((RecyclerView) view(R.id.rv_results)).getAdapter().getItemCount());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void compareShowsRangeSavingAndContactsAndOpensTheShop() {
        openCompare("maize", "Maize meal");
        assertEquals("Maize meal", text(R.id.tv_title));
        waitFor(() -> view(R.id.summary).getVisibility() == View.VISIBLE);
        assertEquals("10 kg bag", text(R.id.tv_unit));
        // The range runs from the cheapest in-stock offer to the dearest. The saving is their
        // difference, 9.90 − 9.50 = 0.40, and 0.40 / 9.90 ≈ 4.04%, shown as 4%.
        assertEquals("$9.50 – $9.90", text(R.id.tv_range));
        assertEquals("Save up to $0.40 (4%)", text(R.id.tv_save));
        // Offers are sorted by price by default, cheapest first.
        assertEquals(List.of("Mzilikazi Wholesalers", "Nkulumane Gas & More"), offerOrder());
        View best = row(shown("Mzilikazi Wholesalers"));
        // Only the cheapest row carries the best badge.
        assertEquals(View.VISIBLE, best.findViewById(R.id.tv_badge).getVisibility());
        assertEquals(View.GONE, row(shown("Nkulumane Gas & More")).findViewById(R.id.tv_badge).getVisibility());

        tap(best.findViewById(R.id.btn_call));
        // getNextStartedActivity removes the intent it returns, so each later check reads the
        // intent from its own tap.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+263772000001", dial.getDataString());

        tap(best.findViewById(R.id.btn_wa));
        Uri wa = shadowOf(activity).getNextStartedActivity().getData();
        // The messaging link puts the number, without its leading plus, in the path. The prefilled
        // message naming supplier, product and price goes in the text query parameter.
        assertEquals("wa.me", wa.getHost());
        assertEquals("/263772000001", wa.getPath());
        assertEquals("Hi Mzilikazi Wholesalers, I found Maize meal on PeakHour. Is it available at $9.50?", wa.getQueryParameter("text"));

        tap(best.findViewById(R.id.btn_shop));
        waitFor(() -> current() instanceof ShopFragment);
        assertEquals("Mzilikazi Wholesalers", text(R.id.tv_title));
        // The compared product is already in the cart.
        waitFor(() -> "1 item".equals(text(R.id.tv_cart_count)));
        assertEquals("$9.50", text(R.id.tv_cart_total));
    }

    @Test
    public void compareSortsByPriceOrNearness() {
        // Laundry soap: Nkulumane is cheaper (out of stock) but farther than Mzilikazi.
        openCompare("soap", "Laundry bar soap");
        waitFor(() -> view(R.id.summary).getVisibility() == View.VISIBLE);
        assertTrue(view(R.id.tv_sort_price).isSelected());
        // Price sort still lists the cheaper offer first even though that offer is out of stock.
        assertEquals(List.of("Nkulumane Gas & More", "Mzilikazi Wholesalers"), offerOrder());
        // Only one offer in stock: a single price, no saving.
        assertEquals("$1.30", text(R.id.tv_range));
        assertEquals(View.GONE, view(R.id.tv_save).getVisibility());
        View soldOut = row(shown("Nkulumane Gas & More"));
        assertEquals("Check availability", ((TextView) soldOut.findViewById(R.id.tv_stock)).getText().toString());
        assertEquals(View.GONE, soldOut.findViewById(R.id.tv_badge).getVisibility());
        // Its price is 90 hours old.
        assertTrue(((TextView) soldOut.findViewById(R.id.tv_meta)).getText().toString().endsWith("3d ago – confirm price"));

        tap(view(R.id.tv_sort_near));
        assertTrue(view(R.id.tv_sort_near).isSelected());
        assertFalse(view(R.id.tv_sort_price).isSelected());
        // Nearness sort puts the closer supplier first.
        assertEquals(List.of("Mzilikazi Wholesalers", "Nkulumane Gas & More"), offerOrder());

        tap(view(R.id.tv_sort_price));
        // Going back to price sort restores the first order, so either sort gives the same result
        // however often it is toggled.
        assertEquals(List.of("Nkulumane Gas & More", "Mzilikazi Wholesalers"), offerOrder());
    }

    @Test
    public void supplierPageShowsReviewsAndMapCardAndReachesTheSupplier() {
        openSupplier("Mzilikazi Wholesalers");
        View bob = row(shown("Bob Ncube"));
        // Stars are one character per rating point, five here and four for the other review, and
        // the avatar shows two initials taken from the reviewer's name.
        assertEquals("★★★★★", ((TextView) bob.findViewById(R.id.tv_stars)).getText().toString());
        assertEquals("BN", ((TextView) bob.findViewById(R.id.tv_initials)).getText().toString());
        assertEquals("Fast service, fair prices.", ((TextView) bob.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("★★★★", ((TextView) row(shown("Chipo M.")).findViewById(R.id.tv_stars)).getText().toString());
        assertEquals(View.GONE, view(R.id.tv_reviews_state).getVisibility());
        shown("42 Fife Street, Bulawayo CBD");
        shown("Mon-Sat 07:30-18:00");
        // The map skeleton hides and directions become enabled once the supplier's location has
        // loaded.
        assertEquals(View.GONE, view(R.id.map_skeleton).getVisibility());
        assertTrue(view(R.id.btn_directions).isEnabled());

        tap(view(R.id.btn_call));
        assertEquals("tel:+263772000001", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(view(R.id.btn_wa));
        Uri wa = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/263772000001", wa.getPath());
        // Without a product the prefilled text is only the greeting, ending in a trailing space.
        assertEquals("Hi Mzilikazi Wholesalers, I found you on PeakHour. ", wa.getQueryParameter("text"));

        Toolbar toolbar = view(R.id.toolbar);
        // Runs the toolbar's share item directly; true means a handler consumed it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared link ends with the supplier page query for this supplier's id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/supplier.php?id=s1"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Mzilikazi Wholesalers on PeakHour"));

        tap(view(R.id.card_map));
        waitFor(() -> current() instanceof StoreMapFragment);
        // The map screen receives the supplier id and the directions mode through its arguments.
        assertEquals("s1", current().requireArguments().getString("id"));
        assertEquals(StoreMapFragment.MODE_DIRECTIONS, current().requireArguments().getInt("mode"));
    }

    @Test
    public void supplierWithoutWhatsAppIsMessagedOnItsPhone() {
        openSupplier("Nkulumane Gas & More");
        // This supplier has no reviews, so the state line replaces the list.
        waitFor(() -> view(R.id.tv_reviews_state).getVisibility() == View.VISIBLE);
        assertEquals("No reviews yet", text(R.id.tv_reviews_state));
        tap(view(R.id.btn_wa));
        Uri wa = shadowOf(activity).getNextStartedActivity().getData();
        // Its messaging link is built from the supplier's phone number.
        assertEquals("/263714556677", wa.getPath());
        assertEquals("Hi Nkulumane Gas & More, I found you on PeakHour. ", wa.getQueryParameter("text"));
    }

    @Test
    public void contactsAreCountedForTheSupplierOncePerTenMinutes() throws Exception {
        String tendai = token("tendai@example.com", "+263772000001");
        // Counts are compared against a snapshot because earlier tests may already have recorded
        // events for this supplier.
        JSONObject before = totals(tendai);
        openSupplier("Mzilikazi Wholesalers");
        // Two calls within ten minutes: only the first should be counted.
        tap(view(R.id.btn_call));
        tap(view(R.id.btn_call));
        tap(view(R.id.btn_wa));
        // Events are sent in the background, so the test polls until both the message and call
        // counts have grown by exactly one.
        waitFor(() -> totals(tendai).optInt("whatsapp") == before.optInt("whatsapp") + 1
                && totals(tendai).optInt("calls") == before.optInt("calls") + 1);
        // Directions is a separate event kind, so it is counted even right after the other taps.
        tap(view(R.id.btn_directions));
        waitFor(() -> totals(tendai).optInt("directions") == before.optInt("directions") + 1);
        // The repeated call within ten minutes was not sent.
        assertEquals(before.optInt("calls") + 1, totals(tendai).optInt("calls"));
    }

    @Test
    public void cityChangeReloadsHome() {
        start();
        shown("Mzilikazi Wholesalers");
        tap(view(R.id.btn_location));
        AlertDialog dialog = latestDialog();
        // The city list starts with position 0 checked; clicking position 1 picks the next city.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 1, 1);
        // Picking an item closes the dialog once queued work runs.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Harare, Zimbabwe  ▾", text(R.id.btn_location));
        shown("Avondale Fresh Market");
        shown("Mbare Bulk Groceries");
        assertFalse(showing("Mzilikazi Wholesalers"));
        assertEquals(2, ((RecyclerView) view(R.id.rv_suppliers)).getAdapter().getItemCount());
        // Search follows the new city.
        activity.nav.setSelectedItemId(R.id.nav_search);
        waitFor(() -> current() instanceof SearchFragment);
        // The search tab also uses the new city, so a product from the old city is absent.
        shown("Tomatoes");
        assertFalse(showing("Cement"));
    }

    @Test
    public void failedLoadShowsItsMessage() throws Exception {
        int dead;
        // An ephemeral port is bound and the socket closed at once, leaving a port number with
        // nothing listening, so every request is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // The base URL property is pointed at the dead port before start(), so Home's first load
        // fails.
        System.setProperty("peakhour.baseUrl", "http://127.0.0.1:" + dead + "/api");
        start();
        // The error text after the prefix must not be empty, and the same message also appears as
        // a toast.
        waitFor(() -> text(R.id.tv_state).startsWith("Could not load: "));
        assertEquals(View.VISIBLE, view(R.id.tv_state).getVisibility());
        assertTrue(text(R.id.tv_state).length() > "Could not load: ".length());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Could not load: "));
    }

    @Test
    public void imagesLoadFromResourcesFilesAndTheWebWithTheTokenOnlyForTheApi() throws Exception {
        String ana = signIn("ana@example.com", "+263771234567");
        byte[] png = image("png");
        // The order carries a base64 PNG as its proof, so the server has a proof image to serve
        // for this order.
        String order = api("POST", "/quote.php", ana, new JSONObject().put("supplier_id", "s4").put("product_id", "p2")
                .put("quantity", 1).put("payment_type", "wallet").put("payment_method", "EcoCash")
                .put("proof_image", Base64.getEncoder().encodeToString(png))).getString("id");
        AtomicReference<String> otherAuth = new AtomicReference<>();
        // A second local server outside the API base URL returns the same PNG and records the
        // Authorization header it received.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // String.valueOf turns a missing header into the string "null", which is what the last
            // assertion expects.
            otherAuth.set(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        });
        other.start();
        try {
            start();
            ImageView res = new ImageView(activity), missing = new ImageView(activity), file = new ImageView(activity),
                    api = new ImageView(activity), web = new ImageView(activity);
            // A res: prefix names a drawable, which is shown with centre crop.
            ImageLoader.load(res, "res:cat_gas", R.drawable.ph_supplier);
            assertEquals(R.drawable.cat_gas, shadowOf(res.getDrawable()).getCreatedFromResId());
            assertEquals(ImageView.ScaleType.CENTER_CROP, res.getScaleType());
            // An unknown resource name falls back to the placeholder drawable.
            ImageLoader.load(missing, "res:no_such_image", R.drawable.ph_supplier);
            assertEquals(R.drawable.ph_supplier, shadowOf(missing.getDrawable()).getCreatedFromResId());

            File f = new File(activity.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(png);
            }
            // A file: prefix is followed by an absolute path, and the file is decoded into a
            // bitmap.
            ImageLoader.load(file, "file:" + f.getAbsolutePath(), R.drawable.ph_supplier);
            assertTrue(file.getDrawable() instanceof BitmapDrawable);

            // The proof is served to its buyer only: it shows because the token goes along.
            ImageLoader.load(api, RemoteRepository.baseUrl() + "/proof.php?order_id=" + order, R.drawable.ph_supplier);
            // The placeholder is set at once and replaced by a bitmap when the download finishes.
            assertEquals(R.drawable.ph_supplier, shadowOf(api.getDrawable()).getCreatedFromResId());
            waitFor(() -> api.getDrawable() instanceof BitmapDrawable);

            ImageLoader.load(web, "http://127.0.0.1:" + other.getAddress().getPort() + "/pic.png", R.drawable.ph_supplier);
            waitFor(() -> web.getDrawable() instanceof BitmapDrawable);
            // The other host's request carried no Authorization header at all.
            assertEquals("null", otherAuth.get());
        } finally {
            // The extra server is stopped even if an assertion fails, so it does not outlive the
            // test.
            other.stop(0);
        }
    }

    // ---- helpers ----

    /** Supplier names of the offer rows, top to bottom. */
    private List<String> offerOrder() {
        return rowTexts(view(R.id.rv_offers), R.id.tv_supplier);
    }

    private static int unread(String token) {
        // Fetches the user's notifications and counts those whose read flag is false; unchecked
        // wraps the JSON reads, which declare checked exceptions.
        JSONArray a = apiArray("GET", "/notifications.php", token, null);
        return unchecked(() -> {
            int n = 0;
            for (int i = 0; i < a.length(); i++) if (!a.getJSONObject(i).getBoolean("read")) n++;
            return n;
        });
    }

    /** The supplier's event counts of the last 7 days. */
    private static JSONObject totals(String token) {
        // Reads the totals object for a seven-day window; callers use optInt, so a missing key
        // reads as 0.
        return unchecked(() -> api("GET", "/supplier_analytics.php?days=7", token, null).getJSONObject("totals"));
    }
}
