/*
 * Drives supplier mode through the main activity with the same taps, clicks and typing a user
 * would make. Each test signs a user in and opens a screen. It then checks what the screen shows
 * against what the backend's JSON endpoints return for that same token. Expected values are mostly
 * recomputed from those responses, so assertions follow the backend's data; fixed strings pin down
 * particular seeded rows. The helpers at the end open screens in a fixed chain (start, home card
 * or profile row, hub, action tile) and wait for each screen's loaded flag before returning.
 * Actions that change data are checked twice: once on screen or in a toast, and once in the
 * backend.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.seldevan.peakhour.backend.Backend;
import com.seldevan.peakhour.ui.common.BarChartView;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.suppliermode.AnalyticsFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierPaymentsFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 10: supplier mode (hub, registration, catalogue, inbox, analytics, payment methods) through MainActivity.
 * A tall screen shows every row of the lists at once.
 */
@Config(qualifiers = "w400dp-h1280dp")
public class SupplierTest extends AppTest {

    // ---- hub ----

    @Test
    public void theHomeCardOpensTheApprovedDashboard() throws Exception {
        // The token from signIn is later passed to api/apiArray, so the test reads the same
        // account's data that the app displays.
        String token = signIn("tendai@example.com", "+263772000001");
        start();
        // The click only happens once the card is visible; clicking while it is still hidden would
        // not open the hub.
        waitFor(() -> activity.findViewById(R.id.card_supplier).getVisibility() == View.VISIBLE);
        assertEquals(STORE, ((TextView) activity.findViewById(R.id.tv_sup_title)).getText().toString());
        activity.findViewById(R.id.card_supplier).performClick();
        idle();
        SupplierHubFragment hub = (SupplierHubFragment) current();

        JSONArray orders = apiArray("GET", "/supplier_orders.php", token, null);
        int pending = 0;
        for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getString("status").equals("pending")) pending++;
        JSONObject week = api("GET", "/supplier_analytics.php?days=7", token, null).getJSONObject("totals");
        // The count is copied into an effectively final local because the lambda below may not
        // capture pending, which the loop reassigns.
        int pendingOrders = pending;
        // Waits until the pending tile matches the backend count, the visits tile has a value, the
        // attention block is shown, and both payMethods and listed are at least zero. Only then
        // does every value asserted below come from loaded data.
        waitFor(() -> tileValue(hub, R.string.sup_tile_pending).equals(String.valueOf(pendingOrders))
                && !tileValue(hub, R.string.sup_tile_visits).isEmpty()
                && hub.requireView().findViewById(R.id.ll_attention).getVisibility() == View.VISIBLE
                && hub.payMethods >= 0 && hub.listed >= 0);
        assertEquals(View.VISIBLE, hub.requireView().findViewById(R.id.block_dash).getVisibility());
        assertEquals(View.GONE, hub.requireView().findViewById(R.id.block_none).getVisibility());
        assertEquals(STORE, text(hub, R.id.tv_biz_name));
        // The meta line is the verified-listing label and the city joined by " • ".
        assertEquals(str(R.string.verified_listing) + " • Bulawayo", text(hub, R.id.tv_biz_meta));
        assertEquals(str(R.string.free_until, "2024-06-14"), text(hub, R.id.tv_trial));
        assertEquals(String.valueOf(week.getInt("store_views")), tileValue(hub, R.string.sup_tile_visits));
        assertEquals(String.valueOf(week.getInt("requests")), tileValue(hub, R.string.sup_tile_requests));
        // Sales go through Format.priceCompact on the raw revenue, so the tile's text must match
        // that formatter exactly.
        assertEquals(Format.priceCompact(week.getDouble("revenue")), tileValue(hub, R.string.sup_tile_sales));

        // Every action tile has a view with id tv_action_badge. The lookup therefore starts from
        // the parent of the orders title, which finds the badge of that one tile.
        TextView badge = (TextView) ((View) findText(hub.requireView(), str(R.string.sup_action_orders)).getParent())
                .findViewById(R.id.tv_action_badge);
        assertEquals(String.valueOf(pending), badge.getText().toString());
        for (int title : new int[]{R.string.sup_action_analytics, R.string.sup_action_catalogue, R.string.sup_action_payments})
            assertNotNull(findText(hub.requireView(), str(title)));

        // Needs attention: the waiting orders, then the out-of-stock and stale counts of the catalogue.
        JSONArray items = apiArray("GET", "/supplier_catalogue.php", token, null);
        // Staleness is decided with the same Format.isStale call on each item's updated string, so
        // the test counts by the rule the screen uses.
        int oos = 0, stale = 0;
        for (int i = 0; i < items.length(); i++) {
            if (!items.getJSONObject(i).getBoolean("in_stock")) oos++;
            if (Format.isStale(items.getJSONObject(i).getString("updated"))) stale++;
        }
        // All text in the attention block, in screen order, compared with the list built below.
        List<String> rows = texts(hub.requireView().findViewById(R.id.ll_attention));
        // Rows come in a fixed order: pending, out of stock, stale. A zero count adds no row. For
        // example, 3 pending, 0 out of stock and 2 stale gives two rows: the pending one, then the
        // stale one.
        List<String> expected = new ArrayList<>();
        if (pending > 0) expected.add(plural(R.plurals.sup_att_pending, pending));
        if (oos > 0) expected.add(plural(R.plurals.sup_att_oos, oos));
        if (stale > 0) expected.add(plural(R.plurals.sup_att_stale, stale));
        assertEquals(expected, rows);
        // With at least one attention row showing, the all-good message stays hidden.
        assertEquals(View.GONE, hub.requireView().findViewById(R.id.tv_all_good).getVisibility());

        // The pending row is also a link: tapping it opens the incoming orders screen.
        tap(findText(hub.requireView(), plural(R.plurals.sup_att_pending, pending)));
        assertTrue(current() instanceof IncomingOrdersFragment);
    }

    @Test
    public void aNewSupplierRegistersFromTheProfileRowWaitsForReviewAndReappliesWhenRejected() throws Exception {
        // This account has no supplier application yet, which is why the hub shows block_none
        // below.
        String token = signIn("bob@example.com", "+263712345678");
        SupplierHubFragment hub = openHubFromProfile();
        waitFor(() -> hub.requireView().findViewById(R.id.block_none).getVisibility() == View.VISIBLE);
        hub.requireView().findViewById(R.id.btn_register).performClick();
        idle();
        SupplierRegisterFragment form = (SupplierRegisterFragment) current();
        assertEquals(str(R.string.register_title), text(form, R.id.tv_title));
        // The phone field comes prefilled with the number the account signed in with.
        assertEquals("+263712345678", text(form, R.id.et_phone));
        type(form, R.id.et_name, "Ncube General Dealers");
        type(form, R.id.et_address, "8 Main Street, Gweru");
        type(form, R.id.et_regno, "GW-2024-0101");
        form.requireView().findViewById(R.id.et_city).performClick();
        idle();
        // Position 2 is the third row of the city picker; the assertion below fixes which city
        // that is.
        pickItem(latestDialog(), 2);
        assertEquals("Gweru", text(form, R.id.et_city));
        pickCategories(form, "Groceries", "Drinks");
        assertEquals("Groceries, Drinks", text(form, R.id.et_categories));
        // Turning the device keeps what was picked.
        activity = controller.recreate().get();
        idle();
        // recreate() builds a new activity and fragment, so form must be looked up again; the old
        // reference points at a destroyed view.
        form = (SupplierRegisterFragment) current();

        form.requireView().findViewById(R.id.btn_submit).performClick();
        // Submitting is asynchronous. The test waits for the result dialog before reading its
        // message.
        waitFor(() -> dialogWithTitle(str(R.string.reg_title)) != null);
        AlertDialog sent = dialogWithTitle(str(R.string.reg_title));
        assertEquals(str(R.string.reg_sent), ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        // The backend now holds a pending application with the picked city and categories.
        JSONObject application = api("GET", "/supplier_me.php", token, null);
        assertEquals("pending", application.getString("status"));
        assertEquals("Gweru", application.getString("city"));
        // The categories go out as a JSON array in the order they were picked.
        assertEquals("[\"Groceries\",\"Drinks\"]", application.getJSONArray("categories").toString());
        // Confirming the dialog returns to the hub, which now shows the under-review block.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(current() instanceof SupplierHubFragment);
        SupplierHubFragment review = (SupplierHubFragment) current();
        waitFor(() -> review.requireView().findViewById(R.id.block_review).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.app_pending_title), text(review, R.id.tv_review_title));
        // There is nothing to reapply for while the application is still pending, so the reapply
        // button is gone.
        assertEquals(View.GONE, review.requireView().findViewById(R.id.btn_reapply).getVisibility());

        // A reviewer turns the application down (the stand-in has no review endpoint).
        backend.rejectApplication("u2", "Registration number not found");
        // Popping back and reopening through the profile row gives a new hub instance, which loads
        // the now rejected status.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        SupplierHubFragment rejected = openHubFromProfile();
        // The rejected title appears once the reload finishes. The body embeds the reviewer's
        // reason through the app_rejected_body format.
        waitFor(() -> str(R.string.app_rejected_title).equals(text(rejected, R.id.tv_review_title)));
        assertEquals(str(R.string.app_rejected_body, "Registration number not found"), text(rejected, R.id.tv_review_body));
        rejected.requireView().findViewById(R.id.btn_reapply).performClick();
        idle();
        // Reapplying opens the registration form filled with the earlier application's name,
        // registration number, city and categories.
        SupplierRegisterFragment again = (SupplierRegisterFragment) current();
        assertEquals("Ncube General Dealers", text(again, R.id.et_name));
        assertEquals("GW-2024-0101", text(again, R.id.et_regno));
        assertEquals("Gweru", text(again, R.id.et_city));
        assertEquals("Groceries, Drinks", text(again, R.id.et_categories));
    }

    @Test
    public void registeringWithoutACategoryIsRefused() throws Exception {
        String token = signIn("ana@example.com", "+263771234567");
        SupplierHubFragment hub = openHubFromProfile();
        waitFor(() -> hub.requireView().findViewById(R.id.block_none).getVisibility() == View.VISIBLE);
        hub.requireView().findViewById(R.id.btn_register).performClick();
        idle();
        SupplierRegisterFragment form = (SupplierRegisterFragment) current();
        type(form, R.id.et_name, "Dube Groceries");
        type(form, R.id.et_address, "3 Lobengula Street");
        type(form, R.id.et_regno, "BYO-2024-7");
        // Submitting with no category picked must stop in the form.
        form.requireView().findViewById(R.id.btn_submit).performClick();
        idle();

        TextInputLayout categories = form.requireView().findViewById(R.id.til_categories);
        // Only the categories field reports an error; the name field, which was filled in, has
        // none.
        assertEquals(str(R.string.err_biz_categories), String.valueOf(categories.getError()));
        assertNull(((TextInputLayout) form.requireView().findViewById(R.id.til_name)).getError());
        // The button still reads send_request, and the backend status stays none, so no request
        // was sent.
        assertEquals(str(R.string.send_request), text(form, R.id.btn_submit));
        assertEquals("none", api("GET", "/supplier_me.php", token, null).getString("status"));
        // Picking a category clears the error.
        pickCategories(form, "Household");
        assertNull(categories.getError());
    }

    // ---- catalogue ----

    @Test
    public void catalogueOpensOnTheHubsFilterAndFiltersByStockPriceAgeCategoryAndSearch() throws Exception {
        // The lists below keep the backend's order. The screen is compared with List.equals, so
        // the catalogue must show items in that same order.
        String token = signIn("tendai@example.com", "+263772000001");
        SupplierHubFragment hub = openHubFromHomeCard();
        JSONArray items = apiArray("GET", "/supplier_catalogue.php", token, null);
        List<String> all = new ArrayList<>(), out = new ArrayList<>(), inStock = new ArrayList<>(), stale = new ArrayList<>(), drinks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            all.add(it.getString("name"));
            (it.getBoolean("in_stock") ? inStock : out).add(it.getString("name"));
            if (Format.isStale(it.getString("updated"))) stale.add(it.getString("name"));
            if (it.getString("category").equals("drinks")) drinks.add(it.getString("name"));
        }
        // The hub's out-of-stock attention row is labelled with the plural form for out.size().
        // Tapping it opens the catalogue with the out-of-stock chip already selected.
        waitFor(() -> findText(hub.requireView(), plural(R.plurals.sup_att_oos, out.size())) != null);
        tap(findText(hub.requireView(), plural(R.plurals.sup_att_oos, out.size())));
        SupplierCatalogueFragment cat = (SupplierCatalogueFragment) current();
        waitFor(() -> cat.loaded);
        assertEquals(out, catalogueNames(cat));
        assertTrue(cat.requireView().findViewById(R.id.chip_out_of_stock).isSelected());

        // Each chip replaces the previous filter. The list is compared right after each click,
        // with no idle, so the filter takes effect within the click itself.
        cat.requireView().findViewById(R.id.chip_stale).performClick();
        assertEquals(stale, catalogueNames(cat));
        cat.requireView().findViewById(R.id.chip_in_stock).performClick();
        assertEquals(inStock, catalogueNames(cat));
        cat.requireView().findViewById(R.id.chip_all).performClick();
        assertEquals(all, catalogueNames(cat));

        cat.requireView().findViewById(R.id.chip_category).performClick();
        idle();
        AlertDialog picker = latestDialog();
        ListView list = picker.getListView();
        // The row for Drinks is found by its label, not a fixed index, because the picker's order
        // comes from the app.
        int drinksRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("Drinks".equals(String.valueOf(list.getAdapter().getItem(i)))) drinksRow = i;
        pickItem(picker, drinksRow);
        // The category filter keeps items whose category is "drinks", and the chip's text changes
        // to the chosen category.
        assertEquals(drinks, catalogueNames(cat));
        assertEquals("Drinks", text(cat, R.id.chip_category));

        // A query with no match empties the list and shows shop_no_matches in the state text.
        type(cat, R.id.et_query, "zzz");
        assertTrue(catalogueNames(cat).isEmpty());
        assertEquals(str(R.string.shop_no_matches), text(cat, R.id.tv_state));
        // "COLA" matches "Cola soft drink", so the search ignores case.
        type(cat, R.id.et_query, "COLA");
        assertEquals(List.of("Cola soft drink"), catalogueNames(cat));
    }

    @Test
    public void catalogueEditsAPriceSwitchesStockAndRemovesAnItem() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        SupplierCatalogueFragment cat = openCatalogue();

        tap(findText(cat.requireView().findViewById(R.id.rv_list), "White sugar"));
        AlertDialog editor = latestDialog();
        EditText price = findEditText(editor.getWindow().getDecorView());
        // With the price field empty, the save button is disabled; a valid price enables it again.
        price.setText("");
        assertFalse(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        price.setText("2.25");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row shows the new price with a leading dollar sign. The toast names the item with
        // its new price, and the backend stores exactly 2.25.
        waitFor(() -> "$2.25".equals(rowText(cat, "White sugar", R.id.tv_price)));
        assertEquals("White sugar: $2.25", ShadowToast.getTextOfLatestToast());
        assertEquals(2.25, item(token, "p3").getDouble("price"), 0);

        View sw = row(cat, "Laundry bar soap").findViewById(R.id.sw);
        // Toggling the switch updates the backend first. The test then waits for the toast that
        // names the new stock state.
        sw.performClick();
        // optBoolean with default true keeps the wait going while the in_stock field is absent.
        waitFor(() -> !item(token, "p10").optBoolean("in_stock", true));
        waitFor(() -> "Laundry bar soap: out of stock".equals(ShadowToast.getTextOfLatestToast()));

        tap(findText(cat.requireView().findViewById(R.id.rv_list), "Cooking oil"));
        // The editor's neutral button starts a removal, which asks for confirmation in a second
        // dialog showing the item's name.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog confirm = latestDialog();
        assertEquals("Cooking oil", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !catalogueNames(cat).contains("Cooking oil"));
        // item returns null once the product is no longer in the backend catalogue.
        assertNull(item(token, "p2"));
    }

    @Test
    public void catalogueAddsFromTheMasterListAndSavesStockInBulk() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        SupplierCatalogueFragment cat = openCatalogue();

        cat.requireView().findViewById(R.id.btn_add).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().getListView() != null);
        AlertDialog master = latestDialog();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < master.getListView().getAdapter().getCount(); i++) offered.add(String.valueOf(master.getListView().getAdapter().getItem(i)));
        // The master list offers products not yet in the catalogue. Maize meal is already listed
        // (it is tapped below), so it is missing from the list, while cement is offered.
        assertTrue(offered.toString(), offered.contains("Cement • 50 kg bag"));
        assertFalse(offered.contains("Maize meal • 10 kg bag"));
        pickItem(master, offered.indexOf("Cement • 50 kg bag"));
        AlertDialog editor = latestDialog();
        EditText price = findEditText(editor.getWindow().getDecorView());
        // The editor opens with the price already filled in as "10.5", which the test replaces
        // before saving.
        assertEquals("10.5", price.getText().toString());
        price.setText("11.75");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "$11.75".equals(rowText(cat, "Cement", R.id.tv_price)));
        assertEquals(11.75, item(token, "p6").getDouble("price"), 0);

        // Select mode shows the selection bar. Tapping rows then selects them instead of opening
        // the editor.
        cat.requireView().findViewById(R.id.btn_select).performClick();
        idle();
        assertEquals(View.VISIBLE, cat.requireView().findViewById(R.id.bar_select).getVisibility());
        tap(findText(cat.requireView().findViewById(R.id.rv_list), "Cement"));
        tap(findText(cat.requireView().findViewById(R.id.rv_list), "Maize meal"));
        assertEquals("2 selected", text(cat, R.id.tv_selected));
        cat.requireView().findViewById(R.id.btn_bulk_out).performClick();
        // The bulk action reports the number of rows it changed. Both products are now out of
        // stock in the backend.
        waitFor(() -> str(R.string.cat_bulk_done, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(item(token, "p6").getBoolean("in_stock"));
        assertFalse(item(token, "p1").getBoolean("in_stock"));
        // The price saved earlier is unchanged, so the bulk action only changes stock.
        assertEquals(11.75, item(token, "p6").getDouble("price"), 0);
        // The selection bar hides again after the bulk action.
        assertEquals(View.GONE, cat.requireView().findViewById(R.id.bar_select).getVisibility());
    }

    // ---- incoming orders ----

    @Test
    public void inboxShowsANewOrderWithItsDetailsAndTakesItThroughAcceptAndComplete() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        // The order is placed from a separate buyer account, with pickup and a proof image, so it
        // appears in this store's inbox.
        String id = placeOrder("bob@example.com", "+263712345678", "p3", 2, "wallet", "EcoCash", "PH77", true);
        // The unit price comes from the backend so the expected total can be derived: 2 packs give
        // Format.price(2 * unitPrice).
        double unitPrice = item(token, "p3").getDouble("price");
        IncomingOrdersFragment inbox = openInbox();
        TabLayout tabs = inbox.requireView().findViewById(R.id.tabs);
        assertEquals(0, tabs.getSelectedTabPosition());
        // Before searching, the New tab label carries a count in parentheses, such as "(4)".
        assertTrue(tabs.getTabAt(0).getText().toString().matches(str(R.string.inbox_tab_new) + " \\(\\d+\\)"));
        // Searching by the order id narrows the list to this order. The tab count follows the
        // search and drops to 1.
        type(inbox, R.id.et_query, id);
        assertEquals(List.of("White sugar"), inboxProducts(inbox));
        assertEquals(str(R.string.inbox_tab_new) + " (1)", tabs.getTabAt(0).getText().toString());

        tap(findText(inbox.requireView().findViewById(R.id.rv_list), "White sugar"));
        AlertDialog details = dialogWithTitle("White sugar • " + id);
        assertNotNull(details);
        assertEquals("2 x 2 kg pack • " + Format.price(2 * unitPrice), dialogText(details, R.id.tv_summary));
        assertEquals(str(R.string.handover_collect), dialogText(details, R.id.tv_handover));
        assertEquals("Bob Ncube · +263712345678", dialogText(details, R.id.tv_buyer));
        assertEquals("EcoCash · Ref PH77", dialogText(details, R.id.tv_payment));
        ImageView proof = details.findViewById(R.id.iv_proof);
        // The proof image loads asynchronously, so the test waits until the view holds a bitmap.
        waitFor(() -> proof.getDrawable() instanceof BitmapDrawable);
        // Clearing earlier started activities makes getNextStartedActivity return the intents of
        // the two clicks below.
        drainStartedActivities();
        details.findViewById(R.id.btn_call_buyer).performClick();
        // The call button starts an intent with a tel: URI of the buyer's number.
        assertEquals("tel:+263712345678", shadowOf(activity).getNextStartedActivity().getDataString());
        details.findViewById(R.id.btn_wa_buyer).performClick();
        Intent wa = shadowOf(activity).getNextStartedActivity();
        // The chat intent's data contains the number with the plus sign left out.
        assertTrue(wa.getDataString(), wa.getDataString().contains("263712345678"));
        details.dismiss();
        idle();

        // The primary button on a new order accepts it.
        row(inbox, "White sugar").findViewById(R.id.btn_primary).performClick();
        waitFor(() -> str(R.string.inbox_toast_accepted).equals(ShadowToast.getTextOfLatestToast()));
        // Once accepted, the order leaves the New tab and the Active tab count becomes 1 while the
        // search is still applied.
        waitFor(() -> inboxProducts(inbox).isEmpty() && tabs.getTabAt(1).getText().toString().equals(str(R.string.inbox_tab_active) + " (1)"));
        // The empty state says one match is waiting on another tab.
        assertEquals(str(R.string.inbox_empty_search_other, 1), text(inbox, R.id.tv_state));
        tabs.getTabAt(1).select();
        idle();
        assertEquals(List.of("White sugar"), inboxProducts(inbox));
        // On the Active tab the same primary button now reads mark_completed, and it asks for
        // confirmation before acting.
        TextView complete = row(inbox, "White sugar").findViewById(R.id.btn_primary);
        assertEquals(str(R.string.mark_completed), complete.getText().toString());
        complete.performClick();
        idle();
        AlertDialog confirm = dialogWithTitle(str(R.string.inbox_confirm_complete_title));
        assertEquals(str(R.string.inbox_confirm_complete_body, "Bob Ncube"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabs.getTabAt(2).getText().toString().equals(str(R.string.inbox_tab_done) + " (1)"));
        // The Done tab counts the order, and the backend status is completed.
        assertEquals("completed", incomingStatus(id));
    }

    @Test
    public void decliningAnOrderAsksFirst() throws Exception {
        signIn("tendai@example.com", "+263772000001");
        // Cash on delivery, with no reference and no proof image.
        String id = placeOrder("ana@example.com", "+263771234567", "p4", 3, "cod", "Cash on delivery", "", false);
        IncomingOrdersFragment inbox = openInbox();
        type(inbox, R.id.et_query, id);
        View decline = row(inbox, "Cola soft drink").findViewById(R.id.btn_secondary);
        assertEquals(str(R.string.decline), ((TextView) decline).getText().toString());

        decline.performClick();
        idle();
        AlertDialog confirm = dialogWithTitle(str(R.string.inbox_confirm_decline_title));
        assertEquals(str(R.string.inbox_confirm_decline_body, "Ana Dube"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the confirmation leaves the order pending in the backend.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("pending", incomingStatus(id));

        row(inbox, "Cola soft drink").findViewById(R.id.btn_secondary).performClick();
        idle();
        // Confirming the dialog declines the order. A toast appears and the order moves to the
        // Done tab.
        dialogWithTitle(str(R.string.inbox_confirm_decline_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.inbox_toast_declined).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("declined", incomingStatus(id));
        TabLayout tabs = inbox.requireView().findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabAt(2).getText().toString().equals(str(R.string.inbox_tab_done) + " (1)"));
        tabs.getTabAt(2).select();
        idle();
        assertEquals(List.of("Cola soft drink"), inboxProducts(inbox));
        // Finished orders show no action buttons.
        assertEquals(View.GONE, row(inbox, "Cola soft drink").findViewById(R.id.ll_actions).getVisibility());

        // The store's notice of the request names no buyer's order: a tap leaves the list up.
        start();
        click(current().requireView(), R.id.btn_bell);
        View list = current().requireView();
        waitFor(() -> findText(list, "New order request") != null);
        tap(findText(list, "New order request"));
        // The tap keeps the notifications list as the current fragment.
        assertTrue(current() instanceof NotificationsFragment);
    }

    @Test
    public void anOrderSearchWithoutMatchSaysSo() throws Exception {
        signIn("tendai@example.com", "+263772000001");
        IncomingOrdersFragment inbox = openInbox();
        // The query is trimmed and lowercased for the message: "  Paraffin " is shown as
        // "paraffin".
        type(inbox, R.id.et_query, "  Paraffin ");
        assertTrue(inboxProducts(inbox).isEmpty());
        assertEquals(str(R.string.inbox_empty_search, "paraffin"), text(inbox, R.id.tv_state));
        TabLayout tabs = inbox.requireView().findViewById(R.id.tabs);
        // With zero matches the New tab drops its count entirely instead of showing "(0)".
        assertEquals(str(R.string.inbox_tab_new), tabs.getTabAt(0).getText().toString());
        // The clear button is only visible while the query is non-empty. Clearing also removes the
        // no-match message.
        assertEquals(View.VISIBLE, inbox.requireView().findViewById(R.id.btn_clear).getVisibility());
        inbox.requireView().findViewById(R.id.btn_clear).performClick();
        idle();
        assertEquals("", text(inbox, R.id.et_query));
        assertEquals(View.GONE, inbox.requireView().findViewById(R.id.btn_clear).getVisibility());
        assertFalse(findText(inbox.requireView(), str(R.string.inbox_empty_search, "paraffin")) != null);
    }

    // ---- analytics ----

    @Test
    public void analyticsShowThirtyDaysOfTilesChartTopProductsInsightsAndSlowMovers() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        // Cola, viewed in the last days, has run out.
        api("POST", "/supplier_item.php", token, new JSONObject().put("product_id", "p4")
                .put("price", item(token, "p4").getDouble("price")).put("in_stock", false));
        // By now the earlier POST has marked p4 out of stock, keeping its price, which produces
        // the out-of-stock insight checked below.
        AnalyticsFragment an = openAnalytics();
        // days=30 matches the range the screen opens with.
        JSONObject month = api("GET", "/supplier_analytics.php?days=30", token, null), t = month.getJSONObject("totals");
        // The slow-movers text depends on both the analytics data and the catalogue, so the wait
        // requires both to be loaded.
        waitFor(() -> an.data != null && an.catalogue != null && !text(an, R.id.tv_slow).isEmpty());
        assertEquals(View.GONE, an.requireView().findViewById(R.id.tv_state).getVisibility());
        assertEquals(String.valueOf(t.getInt("store_views")), tileValue(an, R.string.an_kpi_visits));
        assertEquals(String.valueOf(t.getInt("unique_visitors")), tileValue(an, R.string.an_kpi_visitors));
        assertEquals(String.valueOf(t.getInt("product_views")), tileValue(an, R.string.an_kpi_product_views));
        // The contacts tile adds calls and chat contacts: for example 4 calls and 3 chats show
        // "7".
        assertEquals(String.valueOf(t.getInt("calls") + t.getInt("whatsapp")), tileValue(an, R.string.an_kpi_contacts));
        assertEquals(String.valueOf(t.getInt("requests")), tileValue(an, R.string.an_kpi_requests));

        BarChartView chart = an.requireView().findViewById(R.id.chart);
        // The chart has one bar per day, in the same order as the daily array; its last label is
        // the short date of the final day.
        assertEquals(30, chart.values.length);
        JSONArray daily = month.getJSONArray("daily");
        for (int i = 0; i < 30; i++) assertEquals(daily.getJSONObject(i).getInt("visits"), chart.values[i]);
        assertEquals(AnalyticsFragment.shortDate(daily.getJSONObject(29).getString("date")), chart.lastLabel);

        JSONArray products = month.getJSONArray("products");
        ViewGroup top = an.requireView().findViewById(R.id.rows_top);
        // The top-products block has exactly one row per product in the response.
        assertEquals(products.length(), top.getChildCount());
        JSONObject maize = null;
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getString("product_id").equals("p1")) maize = products.getJSONObject(i);
        assertNotNull(maize);
        // The units value sits in a sibling view under the same parent as the product name.
        View maizeRow = (View) findText(top, "Maize meal").getParent();
        assertEquals(String.valueOf(maize.getInt("units")), ((TextView) maizeRow.findViewById(R.id.tv_stat_value)).getText().toString());

        // Insights: the top product by units; slow movers: listed products nobody asked for.
        String best = null;
        // Starting from 0 with a strict greater-than means a product with zero units is never
        // chosen, and among ties the first product wins.
        int bestUnits = 0;
        List<String> requested = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getInt("units") > bestUnits) { bestUnits = p.getInt("units"); best = p.getString("name"); }
            // Products with at least one unit count as requested. Every catalogue item missing
            // from this list is a slow mover.
            if (p.getInt("units") > 0) requested.add(p.getString("product_id"));
        }
        assertEquals(View.VISIBLE, an.requireView().findViewById(R.id.card_insights).getVisibility());
        assertTrue(text(an, R.id.tv_insights).contains(str(R.string.an_ins_top, best, bestUnits)));
        int colaViews = 0;
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("product_id").equals("p4")) colaViews = products.getJSONObject(i).getInt("views");
        assertTrue(text(an, R.id.tv_insights), text(an, R.id.tv_insights).contains(str(R.string.an_ins_oos, "Cola soft drink", colaViews)));
        JSONArray items = apiArray("GET", "/supplier_catalogue.php", token, null);
        int slow = 0;
        for (int i = 0; i < items.length(); i++) if (!requested.contains(items.getJSONObject(i).getString("product_id"))) slow++;
        // For example, 3 catalogue items outside requested give text starting "3 products had no
        // requests: ".
        assertTrue(text(an, R.id.tv_slow), text(an, R.id.tv_slow).startsWith(slow + " products had no requests: "));
    }

    @Test
    public void analyticsSwitchBetweenSevenThirtyAndNinetyDays() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        AnalyticsFragment an = openAnalytics();
        // The screen opens on the 30-day range.
        waitFor(() -> an.data != null && an.data.days == 30);
        BarChartView chart = an.requireView().findViewById(R.id.chart);

        an.requireView().findViewById(R.id.btn_7).performClick();
        waitFor(() -> an.data != null && an.data.days == 7);
        // Both the fragment's days field and the loaded data's days change, and the chart shrinks
        // to 7 bars.
        assertEquals(7, an.days);
        assertEquals(7, chart.values.length);
        JSONObject week = api("GET", "/supplier_analytics.php?days=7", token, null).getJSONObject("totals");
        assertEquals(String.valueOf(week.getInt("store_views")), tileValue(an, R.string.an_kpi_visits));
        // Once the new range has loaded, the content is back at full opacity.
        assertEquals(1f, an.requireView().findViewById(R.id.content).getAlpha(), 0);

        an.requireView().findViewById(R.id.btn_90).performClick();
        waitFor(() -> an.data != null && an.data.days == 90);
        assertEquals(90, chart.values.length);
        JSONObject quarter = api("GET", "/supplier_analytics.php?days=90", token, null).getJSONObject("totals");
        assertEquals(String.valueOf(quarter.getInt("store_views")), tileValue(an, R.string.an_kpi_visits));
    }

    // ---- payment methods ----

    @Test
    public void paymentMethodsAreListedAndAWalletIsAdded() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        SupplierPaymentsFragment pay = openPayments();
        JSONArray saved = apiArray("GET", "/supplier_payments.php", token, null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject m = saved.getJSONObject(i);
            // Cash-on-delivery rows show a fixed label, while every other method shows its
            // provider.
            labels.add(m.getString("type").equals("cod") ? "Cash on delivery" : m.getString("provider"));
        }
        assertEquals(labels, paymentNames(pay));
        // The second line of a row is the account name and number joined by " · ".
        assertEquals("Tendai Moyo · 0772000001", rowText(pay, "EcoCash", R.id.tv_sub));

        pay.requireView().findViewById(R.id.btn_add).performClick();
        idle();
        AlertDialog editor = dialogWithTitle(str(R.string.pay_add_method));
        // A new method starts with the wallet type selected.
        assertTrue(editor.findViewById(R.id.chip_wallet).isSelected());
        ((Spinner) editor.findViewById(R.id.sp_provider)).setSelection(1);
        idle();
        ((EditText) editor.findViewById(R.id.et_account_name)).setText("Tendai Moyo");
        ((EditText) editor.findViewById(R.id.et_number)).setText("0715 123 456");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.pay_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isShowing());
        assertTrue(paymentNames(pay).contains("OneMoney"));
        assertEquals("Tendai Moyo · 0715 123 456", rowText(pay, "OneMoney", R.id.tv_sub));
        // Saving the new method adds one entry in the backend.
        assertEquals(saved.length() + 1, apiArray("GET", "/supplier_payments.php", token, null).length());

        // A saved bank account opens in the editor with its fields.
        tap(findText(pay.requireView().findViewById(R.id.rv_list), "CBZ Bank"));
        AlertDialog bank = dialogWithTitle(str(R.string.pay_edit));
        assertTrue(bank.findViewById(R.id.chip_bank).isSelected());
        assertEquals("CBZ Bank", ((EditText) bank.findViewById(R.id.et_provider)).getText().toString());
        assertEquals("01123456780011", ((EditText) bank.findViewById(R.id.et_number)).getText().toString());
        ((EditText) bank.findViewById(R.id.et_number)).setText("01123456780099");
        bank.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Editing replaces the number in place. The backend count still equals the screen's row
        // count, so no second entry was created.
        waitFor(() -> "Mzilikazi Wholesalers · 01123456780099".equals(rowText(pay, "CBZ Bank", R.id.tv_sub)));
        assertEquals(paymentNames(pay).size(), apiArray("GET", "/supplier_payments.php", token, null).length());
    }

    @Test
    public void theEditorRefusesAWalletWithoutItsNumberAndASecondCashOnDelivery() throws Exception {
        String token = signIn("tendai@example.com", "+263772000001");
        SupplierPaymentsFragment pay = openPayments();
        int before = apiArray("GET", "/supplier_payments.php", token, null).length();

        pay.requireView().findViewById(R.id.btn_add).performClick();
        idle();
        AlertDialog editor = dialogWithTitle(str(R.string.pay_add_method));
        ((EditText) editor.findViewById(R.id.et_account_name)).setText("Tendai Moyo");
        // Saving a wallet without a number puts an error on the number field and leaves the dialog
        // open.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.pay_err_wallet_number), String.valueOf(((EditText) editor.findViewById(R.id.et_number)).getError()));
        assertTrue(editor.isShowing());

        // The cash-on-delivery type hides the detail fields.
        editor.findViewById(R.id.chip_cod).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.group_fields).getVisibility());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This account already has a cash-on-delivery method, so saving a second one is refused
        // with a toast and nothing reaches the backend.
        assertEquals(str(R.string.pay_cod_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());
        assertEquals(before, apiArray("GET", "/supplier_payments.php", token, null).length());
    }

    // ---- helpers ----

    /** An order a buyer placed with the store, as the backend holds it; returns its id. */
    private String placeOrder(String email, String phone, String product, int qty, String payType, String method,
                              String ref, boolean proof) throws Exception {
        // The order is placed with the buyer's own token, not the supplier's.
        String buyer = token(email, phone);
        // The order is addressed to supplier s1, for pickup (delivery false).
        JSONObject body = new JSONObject().put("supplier_id", "s1").put("product_id", product).put("quantity", qty)
                .put("delivery", false).put("payment_type", payType).put("payment_method", method).put("payment_ref", ref);
        // The proof image is sent as a Base64 string of the bytes from image("jpg").
        if (proof) body.put("proof_image", Base64.getEncoder().encodeToString(image("jpg")));
        // The quote endpoint's response carries the new order's id, which the tests use as a
        // search query.
        return api("POST", "/quote.php", buyer, body).getString("id");
    }

    private static JSONObject item(String token, String productId) {
        // Fetches the whole catalogue on each call and scans it by product_id; returns null when
        // the product is absent.
        JSONArray items = apiArray("GET", "/supplier_catalogue.php", token, null);
        // getJSONObject throws the checked JSONException, which item does not declare. Wrapping
        // the scan in unchecked lets waitFor lambdas call item.
        return unchecked(() -> {
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i).getString("product_id").equals(productId)) return items.getJSONObject(i);
            return null;
        });
    }

    private String incomingStatus(String id) throws Exception {
        // Reads the token the app saved in its preferences, so the lookup runs as whichever
        // account the app is signed in with.
        JSONArray orders = apiArray("GET", "/supplier_orders.php", prefs().getString("token", ""), null);
        for (int i = 0; i < orders.length(); i++)
            if (orders.getJSONObject(i).getString("id").equals(id)) return orders.getJSONObject(i).getString("status");
        return null;
    }

    private SupplierHubFragment openHubFromProfile() {
        // Starts the activity only if none is running, so a second call reuses the running
        // activity.
        if (activity == null) start();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        idle();
        tap(findText(activity.findViewById(R.id.container), str(R.string.supplier_mode)));
        assertTrue(current() instanceof SupplierHubFragment);
        return (SupplierHubFragment) current();
    }

    private SupplierHubFragment openHubFromHomeCard() {
        start();
        waitFor(() -> activity.findViewById(R.id.card_supplier).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.card_supplier).performClick();
        idle();
        SupplierHubFragment hub = (SupplierHubFragment) current();
        // Waits for the dashboard and its payments tile, so openFromTile can tap any action tile
        // straight away.
        waitFor(() -> hub.requireView().findViewById(R.id.block_dash).getVisibility() == View.VISIBLE
                && findText(hub.requireView(), str(R.string.sup_action_payments)) != null);
        return hub;
    }

    /** The hub's action tile with this title. */
    private Fragment openFromTile(int title) {
        // Every call goes through the home card again, restarting the app first.
        SupplierHubFragment hub = openHubFromHomeCard();
        tap(findText(hub.requireView(), str(title)));
        return current();
    }

    private SupplierCatalogueFragment openCatalogue() {
        SupplierCatalogueFragment cat = (SupplierCatalogueFragment) openFromTile(R.string.sup_action_catalogue);
        // Waits until the list holds rows as well as the loaded flag, so tests can tap items at
        // once.
        waitFor(() -> cat.loaded && !catalogueNames(cat).isEmpty());
        return cat;
    }

    private IncomingOrdersFragment openInbox() {
        IncomingOrdersFragment inbox = (IncomingOrdersFragment) openFromTile(R.string.sup_action_orders);
        waitFor(() -> inbox.loaded);
        return inbox;
    }

    private AnalyticsFragment openAnalytics() {
        // Returns without waiting; callers wait on the fragment's data themselves.
        return (AnalyticsFragment) openFromTile(R.string.sup_action_analytics);
    }

    private SupplierPaymentsFragment openPayments() {
        SupplierPaymentsFragment pay = (SupplierPaymentsFragment) openFromTile(R.string.sup_action_payments);
        waitFor(() -> pay.loaded);
        return pay;
    }

    private List<String> catalogueNames(SupplierCatalogueFragment cat) {
        // The item name in each row of the list, in screen order.
        return rowTexts(cat.requireView().findViewById(R.id.rv_list), R.id.tv_name);
    }

    private List<String> inboxProducts(IncomingOrdersFragment inbox) {
        return rowTexts(inbox.requireView().findViewById(R.id.rv_list), R.id.tv_product);
    }

    private List<String> paymentNames(SupplierPaymentsFragment pay) {
        return rowTexts(pay.requireView().findViewById(R.id.rv_list), R.id.tv_name);
    }

    /** The row of the fragment's list holding this text. */
    private static View row(Fragment f, String text) {
        // Runs pending work first so the list's latest rows are in place before the lookup.
        idle();
        return row(findText(f.requireView().findViewById(R.id.rv_list), text));
    }

    private static String rowText(Fragment f, String rowName, int id) {
        View r = findText(f.requireView().findViewById(R.id.rv_list), rowName);
        // Returns null while the row is missing, so a waitFor comparison keeps waiting instead of
        // throwing.
        if (r == null) return null;
        return text(row(f, rowName), id);
    }

    private static String tileValue(Fragment f, int label) {
        View l = findText(f.requireView(), str(label));
        // Returns an empty string while the label is missing. Otherwise it reads the tile's value
        // from under the label's parent.
        return l == null ? "" : ((TextView) ((View) l.getParent()).findViewById(R.id.tv_kpi_value)).getText().toString();
    }

    private void pickCategories(SupplierRegisterFragment form, String... names) {
        // The categories load in the background; until then the field does nothing.
        waitFor(() -> !form.allCategories.isEmpty());
        // Each name is matched against the picker's labels and its row clicked, in the order the
        // names are given; the positive button then confirms the choice.
        form.requireView().findViewById(R.id.et_categories).performClick();
        idle();
        AlertDialog d = dialogWithTitle(str(R.string.biz_categories));
        ListView list = d.getListView();
        for (String name : names)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) list.performItemClick(null, i, i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickItem(AlertDialog d, int position) {
        // No row view is passed; the position is used as both position and id.
        d.getListView().performItemClick(null, position, position);
        idle();
    }

    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText it meets, or null if the tree has none.
     */
    private static EditText findEditText(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static String plural(int res, int n) {
        // n is both the quantity that picks the plural form and the format argument, so n = 3
        // picks the form for 3 and prints 3.
        return app().getResources().getQuantityString(res, n, n);
    }
}
