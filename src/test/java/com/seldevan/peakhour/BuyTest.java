/*
 * Robolectric tests of buying from one supplier: the shop grid and its cart, the shop's own
 * search, the item page, and checkout with pickup or delivery and cash or transfer payment. Tests
 * reach the shop through the supplier page, change the cart with taps and read the totals from the
 * bottom bar. Placed orders are then checked by reading them back from the backend with the
 * buyer's or supplier's token, and from the app's payments_store preferences. The class runs with
 * the base class's KnownPlaces shadow. Tests that change supplier data restore it in finally
 * blocks, so later tests see the seed state.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.ui.checkout.CheckoutFragment;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.shop.ItemDetailFragment;
import com.seldevan.peakhour.ui.shop.ShopFragment;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: shop and cart, item detail, checkout. */
@Config(qualifiers = "w400dp-h1400dp", shadows = AppTest.KnownPlaces.class)
public class BuyTest extends AppTest {

    // ---- jobs ----

    @Test
    public void shopShowsInStockItemsAndAddsToTheCart() {
        openShop("Mzilikazi Wholesalers");
        assertEquals("Mzilikazi Wholesalers", text(R.id.tv_title));
        for (String item : new String[]{"Maize meal", "Cooking oil", "White sugar", "Cola soft drink", "Laundry bar soap"}) shown(item);
        // Five in-stock items are listed; this supplier's out-of-stock product is left out of the
        // grid until a search asks for it.
        assertEquals(5, ((RecyclerView) view(R.id.rv_items)).getAdapter().getItemCount());
        assertFalse(showing("Still water"));
        assertEquals("Cart is empty", text(R.id.tv_cart_count));
        assertEquals("$0.00", text(R.id.tv_cart_total));
        assertFalse(view(R.id.btn_checkout).isEnabled());
        assertEquals(View.GONE, view(R.id.btn_clear).getVisibility());

        View sugar = cell("White sugar");
        assertEquals("$2.10", ((TextView) sugar.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("2 kg pack", ((TextView) sugar.findViewById(R.id.tv_unit)).getText().toString());
        tap(sugar);
        // The cell is looked up again after the tap because the view found before it may no longer
        // show the updated row.
        sugar = cell("White sugar");
        assertEquals(View.VISIBLE, sugar.findViewById(R.id.stepper).getVisibility());
        assertEquals("1", ((TextView) sugar.findViewById(R.id.tv_qty)).getText().toString());
        assertEquals("1 item", text(R.id.tv_cart_count));
        assertEquals("$2.10", text(R.id.tv_cart_total));
        assertTrue(view(R.id.btn_checkout).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.btn_clear).getVisibility());

        // A guest is asked to sign in before checking out.
        tap(view(R.id.btn_checkout));
        // The guest gets a toast and the sign-in dialog while the shop stays current, so no
        // checkout screen opens.
        assertEquals("Sign in to place an order", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ShopFragment);
        assertNotNull(dialog("sign_in_dialog"));
    }

    @Test
    public void cartTotalFollowsQuantityChanges() {
        openShop("Mzilikazi Wholesalers");
        tap(cell("Maize meal"));
        tap(cell("Maize meal").findViewById(R.id.btn_plus));
        tap(cell("Maize meal").findViewById(R.id.btn_plus));
        assertEquals("3", ((TextView) cell("Maize meal").findViewById(R.id.tv_qty)).getText().toString());
        assertEquals("3 items", text(R.id.tv_cart_count));
        // One tap plus two plus presses make three bags: 3 × $9.50 = $28.50.
        assertEquals("$28.50", text(R.id.tv_cart_total));
        tap(cell("Cola soft drink"));
        assertEquals("4 items", text(R.id.tv_cart_count));
        // The cola adds $1.60: 28.50 + 1.60 = 30.10, four items in all.
        assertEquals("$30.10", text(R.id.tv_cart_total));
        tap(cell("Maize meal").findViewById(R.id.btn_minus));
        assertEquals("3 items", text(R.id.tv_cart_count));
        // One bag fewer gives 2 × 9.50 + 1.60 = 20.60.
        assertEquals("$20.60", text(R.id.tv_cart_total));
        // Down to zero removes the line.
        tap(cell("Cola soft drink").findViewById(R.id.btn_minus));
        assertEquals(View.GONE, cell("Cola soft drink").findViewById(R.id.stepper).getVisibility());
        assertEquals("2 items", text(R.id.tv_cart_count));
        // Only the two bags remain: 2 × 9.50 = 19.00.
        assertEquals("$19.00", text(R.id.tv_cart_total));
        // A tap on a cell in the cart takes the whole line out.
        tap(cell("Maize meal"));
        assertEquals("Cart is empty", text(R.id.tv_cart_count));
        assertEquals("$0.00", text(R.id.tv_cart_total));

        tap(cell("White sugar"));
        tap(cell("Cooking oil"));
        // Sugar at $2.10 plus cooking oil gives $6.30, so the oil costs $4.20.
        assertEquals("$6.30", text(R.id.tv_cart_total));
        tap(view(R.id.btn_clear));
        assertEquals("Cart is empty", text(R.id.tv_cart_count));
        // Clearing the cart also hides every cell's stepper.
        assertEquals(View.GONE, cell("White sugar").findViewById(R.id.stepper).getVisibility());
        assertFalse(view(R.id.btn_checkout).isEnabled());
    }

    @Test
    public void shopSearchFindsOutOfStockItemsAfterTheOthersAndBackClosesIt() {
        openShop("Mzilikazi Wholesalers");
        tap(view(R.id.btn_search));
        assertEquals(View.VISIBLE, view(R.id.bar_search).getVisibility());
        assertEquals(View.GONE, view(R.id.bar_title).getVisibility());
        EditText search = view(R.id.et_search);
        search.setText("W");
        // Filtering runs as the text changes once the looper idles; a single letter matches two
        // names.
        idle();
        assertEquals(View.VISIBLE, view(R.id.btn_search_clear).getVisibility());
        // The in-stock match comes before the out-of-stock one.
        assertEquals(List.of("White sugar", "Still water"), itemOrder());
        tap(cell("Still water"));
        // Tapping an out-of-stock item only shows a toast and adds nothing.
        assertEquals("This item is out of stock", ShadowToast.getTextOfLatestToast());
        assertEquals("Cart is empty", text(R.id.tv_cart_count));
        // Back from an item's page the shop comes back whole, its search closed.
        tap(cell("White sugar").findViewById(R.id.ring));
        waitFor(() -> current() instanceof ItemDetailFragment);
        back();
        waitFor(() -> current() instanceof ShopFragment);
        assertEquals(View.GONE, view(R.id.bar_search).getVisibility());
        waitFor(() -> itemOrder().size() == 5); // the rebuilt view loads the items again
        tap(view(R.id.btn_search));
        search = view(R.id.et_search);

        search.setText("caviar");
        idle();
        // A query with no match shows the empty message and no cells.
        shown("No matching products");
        assertEquals(0, itemOrder().size());

        // Back first closes the open search instead of leaving the shop. The query is cleared and
        // all five items return without an error state.
        back();
        assertTrue(current() instanceof ShopFragment);
        assertEquals(View.VISIBLE, view(R.id.bar_title).getVisibility());
        assertEquals(View.GONE, view(R.id.bar_search).getVisibility());
        assertEquals("", search.getText().toString());
        assertEquals(5, itemOrder().size());
        assertEquals(View.GONE, view(R.id.tv_state).getVisibility());
    }

    @Test
    public void compareOpensTheShopOnAnOutOfStockProductInItsSearch() {
        openCompare("soap", "Laundry bar soap");
        tap(row(shown("Nkulumane Gas & More")).findViewById(R.id.btn_shop));
        waitFor(() -> current() instanceof ShopFragment);
        assertEquals("Nkulumane Gas & More", text(R.id.tv_title));
        // From a comparison, an out-of-stock product opens the shop with its name typed into the
        // shop search and a toast that it cannot be added, and the cart stays empty.
        waitFor(() -> "Laundry bar soap is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.bar_search).getVisibility());
        assertEquals("Laundry bar soap", ((EditText) view(R.id.et_search)).getText().toString());
        assertEquals(List.of("Laundry bar soap"), itemOrder());
        assertEquals("Cart is empty", text(R.id.tv_cart_count));
    }

    @Test
    public void itemDetailShowsTheProductWithItsGallery() {
        openShop("Mzilikazi Wholesalers");
        assertEquals(View.GONE, activity.nav.getVisibility());   // the shop covers the tab bar
        tap(cell("Maize meal").findViewById(R.id.ring));
        waitFor(() -> current() instanceof ItemDetailFragment);
        assertEquals("Item details", text(R.id.tv_title));
        assertEquals("Maize meal", text(R.id.tv_name));
        assertEquals("Unit: 10 kg bag", text(R.id.tv_unit));
        assertEquals("$9.50", text(R.id.tv_price));
        assertEquals("Sold by: Mzilikazi Wholesalers", text(R.id.tv_supplier));
        assertEquals("In stock", text(R.id.tv_stock));
        // The price's age is shown in hours when under a day.
        assertEquals("2h ago", text(R.id.tv_updated));
        // No photos: one page with the category picture, no counter.
        RecyclerView gallery = view(R.id.rv_gallery);
        // The gallery needs a layout pass before its child views exist; its single page shows the
        // category's drawable.
        layout();
        assertEquals(1, gallery.getAdapter().getItemCount());
        ImageView page = (ImageView) gallery.getChildAt(0);
        assertEquals(R.drawable.cat_groceries, shadowOf(page.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view(R.id.tv_counter).getVisibility());
        // The page's own back button and system back each unwind one screen, and the tab bar
        // reappears on the supplier page.
        tap(view(R.id.btn_back));
        waitFor(() -> current() instanceof ShopFragment);
        back();
        waitFor(() -> current() instanceof SupplierFragment);
        assertEquals(View.VISIBLE, activity.nav.getVisibility());
    }

    @Test
    public void cashOrderToCollectIsPlacedLineByLineAndRecorded() throws Exception {
        String ana = signIn("ana@example.com", "+263771234567");
        openShop("Mzilikazi Wholesalers");
        tap(cell("Maize meal"));
        tap(cell("Maize meal").findViewById(R.id.btn_plus));
        tap(cell("White sugar"));
        tap(view(R.id.btn_checkout));
        waitFor(() -> current() instanceof CheckoutFragment);
        assertEquals("Checkout", text(R.id.tv_title));
        assertEquals("Mzilikazi Wholesalers", text(R.id.tv_supplier));
        // The checkout total is 2 × 9.50 + 2.10 = 21.10.
        assertEquals("$21.10", text(R.id.tv_total));
        // Each line's label and price sit under the same parent view.
        View maize = (View) shown("2 × Maize meal (10 kg bag)").getParent();
        assertEquals("$19.00", ((TextView) maize.findViewById(R.id.tv_line_price)).getText().toString());
        shown("1 × White sugar (2 kg pack)");
        // Collect is the default, so the address field and the saved-address button stay hidden.
        assertTrue(view(R.id.chip_collect).isSelected());
        assertEquals(View.GONE, view(R.id.address_group).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_use_saved).getVisibility());

        // Payment methods load from the supplier asynchronously, and Pay stays disabled until one
        // is chosen.
        waitFor(() -> methods().size() == 3);
        assertEquals(List.of("EcoCash", "CBZ Bank", "Cash on delivery"), methods());
        assertFalse(view(R.id.btn_pay).isEnabled());
        assertEquals("Place order", text(R.id.btn_pay));
        tap(method("Cash on delivery"));
        assertTrue(((RadioButton) method("Cash on delivery").findViewById(R.id.rb)).isChecked());
        assertEquals("Pay $21.10 in cash when you get your order.", text(R.id.tv_cod_info));
        // Cash hides both the transfer instructions and the proof upload, and the button label
        // gains the total.
        assertEquals(View.GONE, view(R.id.group_instructions).getVisibility());
        assertEquals(View.GONE, view(R.id.group_proof).getVisibility());
        assertEquals("Place order · $21.10", text(R.id.btn_pay));

        ((EditText) view(R.id.et_ref)).setText("MYREF1");
        tap(view(R.id.btn_pay));
        waitFor(() -> view(R.id.overlay_success).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.overlay_processing).getVisibility());
        assertEquals("$21.10", text(R.id.tv_success_amount));
        assertEquals("Pay $21.10 in cash on delivery.", text(R.id.tv_success_method));
        assertEquals("Reference: MYREF1", text(R.id.tv_success_ref));
        // The success line lists one order per cart line, so two ids are expected.
        String[] ids = text(R.id.tv_success_orders).replace("Orders: ", "").split(", ");
        assertEquals(2, ids.length);
        // Tracking is offered only for delivery, and this order is collected.
        assertEquals(View.GONE, view(R.id.btn_track).getVisibility());

        JSONObject first = order(ana, ids[0]), second = order(ana, ids[1]);
        assertEquals("Maize meal", first.getString("product_name"));
        assertEquals(2, first.getInt("quantity"));
        assertEquals("White sugar", second.getString("product_name"));
        assertEquals("MYREF1", second.getString("payment_ref"));
        assertEquals("cod", first.getString("payment_type"));
        assertFalse(first.getBoolean("delivery"));
        // Each order gets a local record under pay_ plus its id, and its amount covers only that
        // line: 2 × 9.50 = 19.00.
        JSONObject record = new JSONObject(app().getSharedPreferences("payments_store", Context.MODE_PRIVATE)
                .getString("pay_" + ids[0], "{}"));
        assertEquals("MYREF1", record.getString("reference"));
        assertEquals(19.0, record.getDouble("amount"), 0.001);
        assertEquals("cod", record.getString("method_id"));

        // Back stays blocked on the success screen; its buttons lead on.
        back();
        assertTrue(current() instanceof CheckoutFragment);
        tap(view(R.id.btn_orders));
        waitFor(() -> current() instanceof OrdersFragment);
        assertEquals(R.id.nav_orders, activity.nav.getSelectedItemId());
        shown("White sugar");
    }

    @Test
    public void walletOrderForDeliveryCarriesTheProofAndTheGeocodedAddress() throws Exception {
        String ana = signIn("ana@example.com", "+263771234567");
        // SharedPreferences has no double type, so the saved coordinates are stored as raw long
        // bits.
        prefs().edit()
                .putLong("loc_lat", Double.doubleToRawLongBits(-20.14)).putLong("loc_lng", Double.doubleToRawLongBits(28.59))
                .putString("loc_name", "-20.1400, 28.5900").commit();
        openShop("Mzilikazi Wholesalers");
        tap(cell("Cooking oil"));
        tap(cell("Cola soft drink"));
        tap(view(R.id.btn_checkout));
        waitFor(() -> current() instanceof CheckoutFragment);

        // Choosing delivery first asks the buyer to accept the supplier's delivery terms; the
        // positive button accepts.
        tap(view(R.id.chip_deliver));
        AlertDialog warn = latestDialog();
        assertNotNull(findText(warn.getWindow().getDecorView(), "Delivery by the supplier"));
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view(R.id.chip_deliver).isSelected());
        assertEquals(View.VISIBLE, view(R.id.address_group).getVisibility());
        EditText address = view(R.id.et_address);
        // Use saved fills the field with the stored location name; the typed address then replaces
        // it, and that text reaches the orders.
        tap(view(R.id.btn_use_saved));
        assertEquals("-20.1400, 28.5900", address.getText().toString());
        address.setText("12 Jason Moyo Street");

        waitFor(() -> methods().size() == 3);
        tap(method("CBZ Bank"));
        // The bank method shows an extra branch line, which the next method hides again.
        assertEquals("Branch: Bulawayo Main", text(R.id.tv_detail_extra));
        assertEquals(View.VISIBLE, view(R.id.tv_detail_extra).getVisibility());
        tap(method("EcoCash"));
        // The amount to send is 4.20 + 1.60 = 5.80.
        assertEquals("Send $5.80 to this EcoCash account:", text(R.id.tv_send_to));
        assertEquals("0772000001", text(R.id.tv_detail_number));
        assertEquals("Account name: Tendai Moyo", text(R.id.tv_detail_name));
        assertEquals(View.GONE, view(R.id.tv_detail_extra).getVisibility());
        assertEquals("Submit payment · $5.80", text(R.id.btn_pay));
        tap(view(R.id.btn_copy));
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0772000001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The proof comes from the gallery picker.
        tap(view(R.id.btn_proof));
        // The proof button starts a picker for any image type. The test writes a PNG and returns
        // its file Uri as the picker's result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File photo = new File(activity.getCacheDir(), "receipt.png");
        Files.write(photo.toPath(), image("png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertEquals(View.VISIBLE, view(R.id.iv_proof).getVisibility());
        assertEquals("Change proof", text(R.id.btn_proof));
        assertEquals(View.VISIBLE, view(R.id.btn_proof_remove).getVisibility());

        // Back is blocked while the order is being placed.
        view(R.id.btn_pay).performClick();
        assertEquals(View.VISIBLE, view(R.id.overlay_processing).getVisibility());
        assertEquals("Placing your order…", text(R.id.tv_proc_msg));
        assertFalse(view(R.id.btn_pay).isEnabled());
        // Back is ignored while the order is being placed.
        back();
        assertTrue(current() instanceof CheckoutFragment);
        waitFor(() -> view(R.id.overlay_success).getVisibility() == View.VISIBLE);
        assertEquals("$5.80", text(R.id.tv_success_amount));
        assertEquals("Paid by EcoCash\nYour payment proof was sent to the supplier.", text(R.id.tv_success_method));
        // With no typed reference the app generates one: PH followed by eight digits.
        assertTrue(text(R.id.tv_success_ref).matches("Reference: PH\\d{8}"));
        String[] ids = text(R.id.tv_success_orders).replace("Orders: ", "").split(", ");
        assertEquals(2, ids.length);

        for (String id : ids) {
            JSONObject o = order(ana, id);
            assertTrue(o.getBoolean("delivery"));
            assertEquals("12 Jason Moyo Street", o.getString("address"));
            // The expected coordinates differ from the saved location, so they come from the typed
            // address, not the saved point.
            assertEquals(-20.1512, o.getDouble("dest_lat"), 1e-6);
            assertEquals(28.5869, o.getDouble("dest_lng"), 1e-6);
            assertEquals("wallet", o.getString("payment_type"));
            assertEquals("EcoCash", o.getString("payment_method"));
        }
        // Both lines reach the supplier with the one proof.
        JSONArray incoming = apiArray("GET", "/supplier_orders.php", token("tendai@example.com", "+263772000001"), null);
        int withProof = 0;
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject o = incoming.getJSONObject(i);
            if (List.of(ids).contains(o.getString("id")) && o.has("proof_url")) withProof++;
        }
        // Both new order ids carry a proof_url in the supplier's list, so the one image was
        // attached to each line.
        assertEquals(2, withProof);
        JSONObject record = new JSONObject(app().getSharedPreferences("payments_store", Context.MODE_PRIVATE)
                .getString("pay_" + ids[1], "{}"));
        assertEquals(-20.1512, record.getDouble("dest_lat"), 1e-6);
        assertEquals("12 Jason Moyo Street", record.getString("address"));
        // The second id is the cola line, whose amount is $1.60.
        assertEquals(1.6, record.getDouble("amount"), 0.001);

        assertEquals(View.VISIBLE, view(R.id.btn_track).getVisibility());
        tap(view(R.id.btn_track));
        waitFor(() -> current() instanceof TrackOrderFragment);
        // Track opens the map for the first order and switches the bottom navigation to Orders.
        assertEquals(ids[0], current().requireArguments().getString("order"));
        assertEquals(R.id.nav_orders, activity.nav.getSelectedItemId());
    }

    // ---- rules ----

    @Test
    public void payNeedsTheAddressForDeliveryAndAProofForTransfers() throws Exception {
        signIn("ana@example.com", "+263771234567");
        openShop("Mzilikazi Wholesalers");
        tap(cell("Cola soft drink"));
        tap(view(R.id.btn_checkout));
        waitFor(() -> current() instanceof CheckoutFragment);
        waitFor(() -> methods().size() == 3);

        tap(view(R.id.chip_deliver));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(method("Cash on delivery"));
        // Delivery with cash but an empty address is refused before any request is made.
        tap(view(R.id.btn_pay));
        EditText address = view(R.id.et_address);
        // The refusal is shown as an error on the address field, and the processing overlay never
        // appears.
        assertEquals("Enter a delivery address", String.valueOf(address.getError()));
        assertEquals(View.GONE, view(R.id.overlay_processing).getVisibility());

        address.setText("5 Main Street");
        tap(method("EcoCash"));
        tap(view(R.id.btn_pay));
        // A transfer method without a proof is refused with a toast, and Pay stays enabled.
        assertEquals("Add a proof of payment first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.overlay_processing).getVisibility());
        assertTrue(view(R.id.btn_pay).isEnabled());

        // Refusing the delivery terms goes back to collecting.
        tap(view(R.id.chip_deliver));
        // Refusing the terms drops delivery and hides the address again.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(view(R.id.chip_collect).isSelected());
        assertEquals(View.GONE, view(R.id.address_group).getVisibility());
    }

    @Test
    public void supplierWithoutPaymentMethodsCannotBePaid() throws Exception {
        String tendai = token("tendai@example.com", "+263772000001");
        // The supplier's current methods are saved, then replaced with an empty list; the finally
        // block restores them.
        JSONArray saved = apiArray("GET", "/supplier_payments.php", tendai, null);
        apiArray("POST", "/supplier_payments.php", tendai, new JSONObject().put("methods", new JSONArray()));
        try {
            signIn("ana@example.com", "+263771234567");
            openShop("Mzilikazi Wholesalers");
            tap(cell("Cola soft drink"));
            tap(view(R.id.btn_checkout));
            waitFor(() -> current() instanceof CheckoutFragment);
            // Once loading ends with no methods, Pay stays disabled with its plain label.
            waitFor(() -> view(R.id.tv_methods_state).getVisibility() == View.GONE);
            assertEquals(0, methods().size());
            assertEquals("Place order", text(R.id.btn_pay));
            assertFalse(view(R.id.btn_pay).isEnabled());
        } finally {
            apiArray("POST", "/supplier_payments.php", tendai, new JSONObject().put("methods", saved));
        }
    }

    @Test
    public void quoteRefusedByTheBackendLetsTheBuyerTryAgain() throws Exception {
        String tendai = token("tendai@example.com", "+263772000001");
        signIn("ana@example.com", "+263771234567");
        openShop("Mzilikazi Wholesalers");
        tap(cell("Laundry bar soap"));
        tap(view(R.id.btn_checkout));
        waitFor(() -> current() instanceof CheckoutFragment);
        waitFor(() -> methods().size() == 3);
        tap(method("Cash on delivery"));
        // Meanwhile the supplier stops selling it.
        api("POST", "/supplier_item_remove.php", tendai, new JSONObject().put("product_id", "p10"));
        try {
            tap(view(R.id.btn_pay));
            // The failure toast appears, both overlays stay hidden and Pay is enabled again, so
            // the buyer can retry or go back.
            waitFor(() -> "Checkout failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, view(R.id.overlay_processing).getVisibility());
            assertEquals(View.GONE, view(R.id.overlay_success).getVisibility());
            assertTrue(view(R.id.btn_pay).isEnabled());
            back();
            waitFor(() -> current() instanceof ShopFragment);
        } finally {
            // The item is restored in stock at $1.30, the price the soap has in the other tests.
            api("POST", "/supplier_item.php", tendai, new JSONObject().put("product_id", "p10").put("price", 1.3)
                    .put("in_stock", true));
        }
    }

    // ---- helpers ----

    private void openShop(String supplier) {
        openSupplier(supplier);
        tap(view(R.id.btn_shop_now));
        waitFor(() -> current() instanceof ShopFragment);
        // Items load asynchronously, so the helper returns only after the grid has at least one
        // cell.
        waitFor(() -> ((RecyclerView) view(R.id.rv_items)).getAdapter().getItemCount() > 0);
    }

    /** The shop cell of this item. */
    private View cell(String name) {
        return row(shown(name));
    }

    /** Item names of the shop list, top to bottom. */
    private List<String> itemOrder() {
        return rowTexts(view(R.id.rv_items), R.id.tv_name);
    }

    /** Labels of the checkout's payment method rows. */
    private List<String> methods() {
        // Reads the label of each payment row's radio button, in screen order.
        LinearLayout ll = view(R.id.ll_methods);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++)
            out.add(text(ll.getChildAt(i), R.id.rb));
        return out;
    }

    private View method(String label) {
        LinearLayout ll = view(R.id.ll_methods);
        for (int i = 0; i < ll.getChildCount(); i++)
            if (label.contentEquals(((TextView) ll.getChildAt(i).findViewById(R.id.rb)).getText())) return ll.getChildAt(i);
        // An absent label fails the test with that label in the message.
        throw new AssertionError("no payment method " + label);
    }

    private static JSONObject order(String token, String id) throws Exception {
        JSONArray a = apiArray("GET", "/orders.php", token, null);
        // A linear search through the user's orders; a missing id fails the test.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        throw new AssertionError("no order " + id);
    }
}
