/*
 * Routes every click on the checkout screen through one handler and picks the action by the
 * integer kind given at construction, so one class serves the back button, delivery chips,
 * saved-address button, retry, pay, success-screen buttons and proof controls. Each branch reads
 * and writes the public state of the shared CheckoutFragment, and its busy flag blocks most
 * actions while orders are being placed. The pay branch validates input and marks the fragment
 * busy. It then starts the order chain either directly or after geocoding the delivery address.
 */
package com.seldevan.peakhour.ui.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

public final class CheckoutClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 10 map to specific controls, and any other value, such
     * as 11 for the remove-proof button, clears the proof.
     */
    public final int kind;
    public final CheckoutFragment fragment;

    public CheckoutClickListener(CheckoutFragment checkoutFragment, int kind) {
        this.kind = kind;
        this.fragment = checkoutFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String fallback;
        CheckoutFragment checkoutFragment = this.fragment;
        switch (this.kind) {
            case 0:
                // Back only pops the screen when no order is in flight and none has succeeded,
                // which matches the system back guard.
                if (!checkoutFragment.busy && !checkoutFragment.success) {
                    checkoutFragment.getParentFragmentManager().popBackStack();
                    return;
                }
                return;
            case 1:
                checkoutFragment.setDeliver(false);
                return;
            case 2:
                // Delivery needs the user to accept a warning first; the dialog can't be dismissed
                // without choosing, and its buttons switch delivery on or back off.
                if (!checkoutFragment.busy) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(checkoutFragment.requireContext());
                    dialogBuilder.setIcon(R.drawable.ic_warning);
                    dialogBuilder.setTitle(R.string.delivery_warn_title);
                    dialogBuilder.setMessage(R.string.delivery_warn_body);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.accept_delivery, new DeliveryChoiceListener(checkoutFragment, 0));
                    dialogBuilder.setNegativeButton(R.string.refuse_delivery, new DeliveryChoiceListener(checkoutFragment, 1));
                    dialogBuilder.show();
                    return;
                }
                return;
            case 3:
                // Copies the string stored under loc_name into the address field and clears any
                // earlier missing-address error.
                checkoutFragment.etAddress.setText(checkoutFragment.prefs.sp.getString("loc_name", ""));
                checkoutFragment.etAddress.setError(null);
                return;
            case 4:
                checkoutFragment.loadMethods();
                return;
            case 5:
                CheckoutFragment checkout = this.fragment;
                // Paying needs a chosen method and no order already running.
                if (checkout.busy || checkout.method == null) {
                    return;
                }
                // fallback serves as both flag and value: an empty string means the address check
                // passed (collection, or a non-blank address), and null means delivery was chosen
                // with a blank address, so the error is shown instead.
                if (!checkout.deliver || !checkout.etAddress.getText().toString().trim().isEmpty()) {
                    fallback = "";
                } else {
                    checkout.etAddress.setError(checkout.getString(R.string.err_address));
                    checkout.etAddress.requestFocus();
                    fallback = null;
                }
                if (fallback != null) {
                    // Every method other than cash on delivery needs a proof image before
                    // submitting.
                    if (!checkout.method.isCod() && checkout.proof == null) {
                        Toast.makeText(checkout.requireContext(), R.string.co_err_proof, Toast.LENGTH_LONG).show();
                        checkout.btnProof.requestFocus();
                        return;
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) checkout.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focused = checkout.requireView().findFocus();
                    if (inputMethodManager != null && focused != null) {
                        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                    // Setting busy disables the pay button and the other busy-gated clicks, and
                    // enabling the back guard blocks system back while orders go out.
                    checkout.busy = true;
                    checkout.updatePayButton();
                    checkout.backGuard.setEnabled(true);
                    checkout.tvProcMsg.setText(R.string.co_msg_order);
                    checkout.overlayProcessing.setVisibility(View.VISIBLE);
                    // Collection orders send the empty fallback as their address.
                    String address = checkout.deliver ? checkout.etAddress.getText().toString().trim() : fallback;
                    String typedRef = checkout.etRef.getText().toString().trim();
                    // Without a typed reference a random one is built: nextInt gives 0 to
                    // 99999999, padded to eight digits, so 4271 becomes PH00004271.
                    String reference = typedRef.isEmpty() ? String.format(Locale.US, "PH%08d", new SecureRandom().nextInt(100000000)) : typedRef;
                    if (!checkout.deliver) {
                        // Collection skips geocoding and sends 0,0 as destination; the chain
                        // starts at line index 0 with an empty id list.
                        checkout.submitNext(0, new ArrayList<>(), new double[]{0.0d, 0.0d}, reference, address);
                        return;
                    } else {
                        // Resolve the delivery address to coordinates before placing the orders
                        Context applicationContext = checkout.requireContext().getApplicationContext();
                        // The geocode result is handed to the callback; a null result falls back
                        // to 0,0 so ordering still proceeds.
                        Async.run(() -> RemoteRepository.geocode(applicationContext, address),
                                coords -> checkout.submitNext(0, new ArrayList<>(),
                                        coords != null ? coords : new double[]{0.0d, 0.0d}, reference, address));
                        return;
                    }
                }
                return;
            case 6:
                // Tracking opens the first placed order inside the orders tab.
                ArrayList<String> placed = checkoutFragment.placedIds;
                if (!placed.isEmpty()) {
                    String orderId = placed.get(0);
                    TrackOrderFragment trackOrderFragment = new TrackOrderFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("order", orderId);
                    trackOrderFragment.setArguments(bundle);
                    checkoutFragment.goTab(R.id.nav_orders, trackOrderFragment);
                    return;
                }
                return;
            case 7:
                checkoutFragment.goTab(R.id.nav_orders, null);
                return;
            case 8:
                checkoutFragment.goTab(R.id.nav_home, null);
                return;
            // Both the upload button and the preview image open the image picker, unless an order
            // is in flight.
            case 9:
                if (!checkoutFragment.busy) {
                    checkoutFragment.pickProof.launch("image/*");
                    return;
                }
                return;
            case 10:
                if (!checkoutFragment.busy) {
                    checkoutFragment.pickProof.launch("image/*");
                    return;
                }
                return;
            default:
                checkoutFragment.setProof(null);
                return;
        }
    }
}
