/*
 * Shows the checkout for one supplier's cart, which arrives as parallel arrays in the arguments,
 * and places one remote order per cart line. onViewCreated binds views, sums the total and starts
 * loading the supplier's payment methods. showMethods builds one selectable row per method, and
 * select fits the instructions, proof area and pay button to the chosen one. The click listener
 * classes call back into the public fields and methods here and use busy, success and methodsReady
 * to decide what is allowed. submitNext chains the order requests one after another, then stores a
 * payment record per order and shows the success overlay.
 */
package com.seldevan.peakhour.ui.checkout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.QuoteRequest;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.common.HidesBottomNav;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevan.peakhour.ui.common.Format;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen: payment methods come from the supplier's payment accounts;
 * cash on delivery needs no proof, every other method needs a proof image.
 */
public class CheckoutFragment extends Fragment implements HidesBottomNav {

    public String supplierId;
    public String supplierName;
    /**
     * Parallel cart arrays from the arguments; index i across pids, names, units, prices and qtys
     * describes one cart line.
     */
    public String[] pids;
    public String[] names; public String[] units; public double[] prices; public int[] qtys;
    /**
     * Sum of price times quantity over all lines, computed once in onViewCreated.
     */
    public double total;
    public UserPrefs prefs;

    public Chip chipCollect, chipDeliver;
    public View addressGroup;
    public TextView tvMethodsState;
    public EditText etAddress;
    public View btnUseSaved, btnRetry, groupInstructions, groupProof, btnProofRemove;
    public View overlayProcessing, overlaySuccess;
    public TextView tvSendTo, tvDetailNumber, tvDetailName, tvDetailExtra, tvCodInfo, tvProcMsg;
    public ImageView ivProof;
    public MaterialButton btnProof, btnPay, btnTrack;
    public EditText etRef;

    /**
     * Method rows keyed by payment id in insertion order; select walks it to restyle every row,
     * and because it holds views it is cleared with the view.
     */
    public final LinkedHashMap<String, View> rows = new LinkedHashMap<>();
    /**
     * Order ids from the last complete submit, in cart-line order; the track button opens the
     * first.
     */
    public final ArrayList<String> placedIds = new ArrayList<>();
    public final ArrayList<SupplierPayment> options = new ArrayList<>();
    /**
     * Chosen payment method, or null until the user picks one; the pay button stays disabled while
     * it is null.
     */
    public SupplierPayment method;
    /**
     * Current proof image, or null; non-cash methods need it before paying.
     */
    public Proof proof;
    public OnBackPressedCallback backGuard;
    public final ActivityResultLauncher<String> pickProof;
    public boolean deliver = false;
    /**
     * busy is true while orders are being submitted; success is set once all of them succeed, and
     * together they block the back button.
     */
    public boolean busy = false;
    public boolean success = false;
    /**
     * True only after the method list has loaded; part of the pay button's enabled check.
     */
    public boolean methodsReady = false;

    public CheckoutFragment() {
        // The launcher is registered in the constructor because the Activity Result API requires
        // registration before the fragment is started; onProofPicked receives the chosen image.
        pickProof = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onProofPicked);
    }

    @Override
    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Rows point at views of the destroyed hierarchy, so they are dropped; showMethods
        // rebuilds them.
        rows.clear();
    }

    @Override
    public final void onViewCreated(@NonNull View view,
                                    @Nullable Bundle savedInstanceState) {
        prefs = new UserPrefs(requireContext());

        Bundle args = requireArguments();
        supplierId = args.getString("sid", "");
        supplierName = args.getString("sname", "");
        pids = args.getStringArray("pids");
        names = args.getStringArray("names");
        units = args.getStringArray("units");
        prices = args.getDoubleArray("prices");
        qtys = args.getIntArray("qtys");
        // Missing or empty cart arguments close the screen at once. The loops below index names,
        // units, prices and qtys by pids.length, so those arrays must be at least that long.
        if (pids == null || names == null || units == null || prices == null || qtys == null || pids.length == 0) {
            getParentFragmentManager().popBackStack();
            return;
        }
        total = 0;
        // For prices {2.0, 5.0} and qtys {3, 1} the total is 6.0 + 5.0 = 11.0.
        for (int i = 0; i < pids.length; i++) total += prices[i] * qtys[i];

        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.checkout);
        view.findViewById(R.id.btn_back).setOnClickListener(new CheckoutClickListener(this, 0));

        chipCollect = view.findViewById(R.id.chip_collect);
        chipDeliver = view.findViewById(R.id.chip_deliver);
        addressGroup = view.findViewById(R.id.address_group);
        etAddress = view.findViewById(R.id.et_address);
        btnUseSaved = view.findViewById(R.id.btn_use_saved);
        tvMethodsState = view.findViewById(R.id.tv_methods_state);
        btnRetry = view.findViewById(R.id.btn_retry);
        groupInstructions = view.findViewById(R.id.group_instructions);
        tvSendTo = view.findViewById(R.id.tv_send_to);
        tvDetailNumber = view.findViewById(R.id.tv_detail_number);
        tvDetailName = view.findViewById(R.id.tv_detail_name);
        tvDetailExtra = view.findViewById(R.id.tv_detail_extra);
        groupProof = view.findViewById(R.id.group_proof);
        ivProof = view.findViewById(R.id.iv_proof);
        btnProof = view.findViewById(R.id.btn_proof);
        btnProofRemove = view.findViewById(R.id.btn_proof_remove);
        etRef = view.findViewById(R.id.et_ref);
        tvCodInfo = view.findViewById(R.id.tv_cod_info);
        btnPay = view.findViewById(R.id.btn_pay);
        overlayProcessing = view.findViewById(R.id.overlay_processing);
        overlaySuccess = view.findViewById(R.id.overlay_success);
        tvProcMsg = view.findViewById(R.id.tv_proc_msg);
        btnTrack = view.findViewById(R.id.btn_track);

        ((TextView) view.findViewById(R.id.tv_supplier)).setText(supplierName);
        ((TextView) view.findViewById(R.id.tv_total)).setText(Format.price(total));

        LinearLayout ll = view.findViewById(R.id.ll_lines);
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (int i = 0; i < pids.length; i++) {
            // Each line shows quantity, name and unit, such as 3 × Rice (kg), plus its line total.
            View row = inf.inflate(R.layout.item_checkout_line, ll, false);
            ((TextView) row.findViewById(R.id.tv_line_name)).setText(
                    qtys[i] + " × " + names[i] + " (" + units[i] + ")");
            ((TextView) row.findViewById(R.id.tv_line_price)).setText(
                    Format.price(prices[i] * qtys[i]));
            ll.addView(row);
        }

        // ── Delivery mode ──
        setDeliver(false);
        chipCollect.setOnClickListener(new CheckoutClickListener(this, 1));
        chipDeliver.setOnClickListener(new CheckoutClickListener(this, 2));
        // The saved-address shortcut only appears when a location is stored.
        btnUseSaved.setVisibility(prefs.hasSavedLocation() ? View.VISIBLE : View.GONE);
        btnUseSaved.setOnClickListener(new CheckoutClickListener(this, 3));

        // ── Proof ──
        btnProof.setOnClickListener(new CheckoutClickListener(this, 9));
        ivProof.setOnClickListener(new CheckoutClickListener(this, 10));
        btnProofRemove.setOnClickListener(new CheckoutClickListener(this, 11));

        // ── Supplier payment methods ──
        loadMethods();
        btnPay.setOnClickListener(new CheckoutClickListener(this, 5));
        updatePayButton();

        // Blocks back navigation while an order is being placed and after success
        backGuard = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {}
        };
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backGuard);

        // ── Success screen actions ──
        btnTrack.setOnClickListener(new CheckoutClickListener(this, 6));
        view.findViewById(R.id.btn_orders).setOnClickListener(new CheckoutClickListener(this, 7));
        view.findViewById(R.id.btn_home).setOnClickListener(new CheckoutClickListener(this, 8));
    }

    // ── Navigation from success screen ────────────────────────────
    public final void goTab(int tabId, @Nullable TrackOrderFragment pushTarget) {
        // Casts to MainActivity, so this screen must be hosted there; it checks the tab's menu
        // item, shows the tab, then pushes the optional screen on top.
        MainActivity activity = (MainActivity) requireActivity();
        activity.nav.getMenu().findItem(tabId).setChecked(true);
        activity.showTab(tabId);
        if (pushTarget != null) activity.push(pushTarget);
    }

    // ── Supplier accounts ─────────────────────────────────────────
    public final void loadMethods() {
        // Resets readiness and shows the loading text; the retry button stays hidden until a
        // failure and calls this method again.
        methodsReady = false;
        btnRetry.setVisibility(View.GONE);
        tvMethodsState.setText(R.string.co_loading_methods);
        tvMethodsState.setVisibility(View.VISIBLE);
        btnRetry.setOnClickListener(new CheckoutClickListener(this, 4));
        RemoteRepository repository = JsonParsers.get(requireContext());
        String id = supplierId;
        // The supplier id is copied to a local before the call, and the fetched list goes to
        // showMethods.
        Async.run(() -> repository.fetchSupplierPayments(id), this::showMethods);
    }

    /** Builds one selectable row per payment method; a null list means loading failed. */
    private void showMethods(@Nullable List<SupplierPayment> list) {
        // The result can arrive after the view is gone, and is then ignored.
        if (!isAdded() || getView() == null) return;
        if (list == null) {
            methodsReady = false;
            tvMethodsState.setText(R.string.co_methods_failed);
            tvMethodsState.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            return;
        }
        // Old options, rows and views are replaced, so a retry doesn't duplicate rows.
        options.clear();
        options.addAll(list);
        rows.clear();
        LinearLayout container = requireView().findViewById(R.id.ll_methods);
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (SupplierPayment option : list) {
            View row = inflater.inflate(R.layout.item_payment_method, container, false);
            ((RadioButton) row.findViewById(R.id.rb)).setText(option.label());
            row.setOnClickListener(new PaymentRowClickListener(this, option, 0));
            container.addView(row);
            rows.put(option.id, row);
        }
        tvMethodsState.setVisibility(View.GONE);
        methodsReady = true;
        updatePayButton();
    }

    // ══════════════════════════════════════════════════════════════
    //  Payment method selection
    // ══════════════════════════════════════════════════════════════
    public final void select(SupplierPayment method) {
        this.method = method;
        // Only the row whose key equals the method id gets the selected background and a checked
        // radio; every other row is reset.
        for (Map.Entry<String, View> entry : rows.entrySet()) {
            boolean equals = entry.getKey().equals(method.id);
            entry.getValue().setBackgroundResource(equals ? R.drawable.bg_card_selected : R.drawable.bg_card);
            ((RadioButton) entry.getValue().findViewById(R.id.rb)).setChecked(equals);
        }
        boolean cod = method.isCod();
        String details = method.details;
        groupInstructions.setVisibility(cod ? View.GONE : View.VISIBLE);
        groupProof.setVisibility(cod ? View.GONE : View.VISIBLE);
        tvCodInfo.setVisibility(cod ? View.VISIBLE : View.GONE);
        // Cash on delivery shows only the amount due on arrival; other methods show where to send
        // the total, the account number and name, and the extra details only when they are
        // non-empty.
        if (cod) {
            tvCodInfo.setText(getString(R.string.co_cod_info, Format.price(total)));
        } else {
            tvSendTo.setText(getString(R.string.co_send_to, Format.price(total), method.label()));
            tvDetailNumber.setText(method.accountNumber);
            tvDetailName.setText(getString(R.string.co_detail_name) + ": " + method.accountName);
            tvDetailExtra.setText(details);
            tvDetailExtra.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
            // The copy button is rebound on each selection so it copies the current method's
            // account number.
            requireView().findViewById(R.id.btn_copy)
                    .setOnClickListener(new PaymentRowClickListener(this, method, 1));
        }
        updatePayButton();
    }

    public final void setDeliver(boolean deliver) {
        this.deliver = deliver;
        chipDeliver.setSelected(deliver);
        chipCollect.setSelected(!deliver);
        addressGroup.setVisibility(deliver ? View.VISIBLE : View.GONE);
    }

    public final void updatePayButton() {
        // Returns when the views aren't bound yet.
        if (btnPay == null) return;
        String amount = Format.price(total);
        if (method == null) {
            btnPay.setText(R.string.co_place_order);
        } else if (method.isCod()) {
            btnPay.setText(getString(R.string.co_pay_cod_button, amount));
        } else {
            btnPay.setText(getString(R.string.co_submit_payment, amount));
        }
        // Enabled only when methods are loaded, a method is chosen and no order is running; the
        // label is set even while disabled.
        btnPay.setEnabled(methodsReady && method != null && !busy);
    }

    // ══════════════════════════════════════════════════════════════
    //  Proof of payment
    // ══════════════════════════════════════════════════════════════
    private void onProofPicked(@Nullable Uri uri) {
        // A null uri comes back when the picker is cancelled; the current proof is then kept.
        if (uri == null || !isAdded()) return;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Content that BitmapFactory can't decode gives null and leaves the proof unchanged.
            if (bitmap == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 80 and as base64 without line breaks for upload,
            // keeping the decoded bitmap for the preview.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            setProof(new Proof(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), bitmap));
        } catch (IOException e) {
            // Unreadable image: the previous proof stays
        }
    }

    /**
     * Null clears the proof, hides the preview and remove button, and restores the upload label.
     */
    public final void setProof(@Nullable Proof p) {
        this.proof = p;
        ivProof.setVisibility(p == null ? View.GONE : View.VISIBLE);
        btnProofRemove.setVisibility(p == null ? View.GONE : View.VISIBLE);
        if (p != null) ivProof.setImageBitmap(p.preview);
        btnProof.setText(p == null ? R.string.co_proof_upload : R.string.co_proof_change);
    }

    // ══════════════════════════════════════════════════════════════
    //  Submit — one order per cart line; proof rides on the first
    //  order only
    // ══════════════════════════════════════════════════════════════
    public final void submitNext(int i, ArrayList<String> ids, double[] dest, String ref, @Nullable String addr) {
        // Stops silently if the screen is gone or no method is set.
        if (!isAdded() || getView() == null || method == null) return;
        // Reaching i == pids.length means every line got an order id, so index k of ids matches
        // cart line k.
        if (i == pids.length) {
            // Record the payment locally per order.
            long paidAt = System.currentTimeMillis();
            Context app = requireContext().getApplicationContext();
            for (int k = 0; k < ids.size(); k++) {
                try {
                    JSONObject record = new JSONObject();
                    record.put("method_id", method.type);
                    record.put("method_label", method.label());
                    record.put("payer", "");
                    record.put("reference", ref);
                    // The amount is that line's total, so price 3.5 with quantity 2 gives 7.0; all
                    // records share the reference, timestamp and destination.
                    record.put("amount", prices[k] * qtys[k]);
                    record.put("paid_at", paidAt);
                    record.put("dest_lat", dest[0]);
                    record.put("dest_lng", dest[1]);
                    record.put("address", addr != null ? addr : "");
                    // Each record is stored under pay_ plus the order id in the payments_store
                    // preferences.
                    app.getSharedPreferences("payments_store", Context.MODE_PRIVATE).edit()
                            .putString("pay_" + ids.get(k), record.toString()).apply();
                } catch (JSONException e) {
                    // This order's record is skipped
                }
            }
            // placedIds is filled before the success overlay appears, so the track button has the
            // ids.
            placedIds.clear();
            placedIds.addAll(ids);
            View v = requireView();
            ((TextView) v.findViewById(R.id.tv_success_amount)).setText(Format.price(total));
            String methodLine = method.isCod()
                    ? getString(R.string.co_placed_cod, Format.price(total))
                    : getString(R.string.co_method_line, method.label())
                    + "\n" + getString(R.string.co_placed_proof);
            ((TextView) v.findViewById(R.id.tv_success_method)).setText(methodLine);
            ((TextView) v.findViewById(R.id.tv_success_ref)).setText(getString(R.string.co_success_ref, ref));
            ((TextView) v.findViewById(R.id.tv_success_orders))
                    .setText(getString(R.string.co_success_orders, TextUtils.join(", ", ids)));
            // Tracking is offered only for delivery orders.
            btnTrack.setVisibility(deliver ? View.VISIBLE : View.GONE);
            overlayProcessing.setVisibility(View.GONE);
            overlaySuccess.setVisibility(View.VISIBLE);
            // busy is cleared but the back guard stays enabled, because success also locks the
            // screen until the user picks a success action.
            busy = false;
            success = true;
            backGuard.setEnabled(true);
            return;
        }
        // This message goes with every order request in the chain.
        String msg = method.isCod()
                ? "Cash on delivery. Ref " + ref
                : "Payment sent via " + method.label()
                + ". Proof shared with supplier. Ref " + ref;
        // Proof only for the first order
        String proofB64 = (!method.isCod() && proof != null && i == 0) ? proof.base64 : "";
        // Later orders point back to the first order, which carries the proof
        String proofFrom = (!method.isCod() && proof != null && i > 0 && !ids.isEmpty())
                ? ids.get(0) : "";

        // The customer name and phone come from stored preferences, and every request carries the
        // same destination coordinates.
        QuoteRequest req = new QuoteRequest(
                supplierId, supplierName, pids[i], names[i], units[i], qtys[i],
                prices[i], deliver, addr,
                prefs.sp.getString("user_name", ""),
                prefs.sp.getString("user_phone", ""),
                msg,
                method.type, method.label(), ref, proofB64, proofFrom,
                dest[0], dest[1]);

        RemoteRepository repository = JsonParsers.get(requireContext());
        Async.run(() -> repository.requestQuote(req), orderId -> {
            // A null order id means the request failed: the chain stops, busy is cleared and the
            // back guard is disabled so the user can retry or leave.
            if (orderId != null) {
                ids.add(orderId);
                submitNext(i + 1, ids, dest, ref, addr);
            } else {
                if (!isAdded() || getView() == null) return;
                busy = false;
                updatePayButton();
                backGuard.setEnabled(false);
                overlayProcessing.setVisibility(View.GONE);
                Toast.makeText(requireContext(), R.string.checkout_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
