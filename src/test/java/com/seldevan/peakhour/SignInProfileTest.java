/*
 * Robolectric tests of the sign-in dialog's Google, phone and SMS code steps, the location welcome
 * that follows sign-in, the signed-out prompts on tabs, the profile screen and sign-out. The
 * Google account used is set through the peakhour.googleAccount system property as "email|name" or
 * an email alone, and SMS codes are read back from the test backend by phone number. Outcomes are
 * checked in shared preferences (token, user_name, buyer_phone, city, location keys) as well as in
 * view text and dialog presence. Waits cover the steps that talk to the backend; checks made
 * straight after a click cover local validation.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.seldevan.peakhour.data.LiveEvents;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.auth.SignedOutFragment;
import com.seldevan.peakhour.ui.profile.InfoFragment;
import com.seldevan.peakhour.ui.profile.ProfileFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: sign-in dialog, location welcome, signed-out tabs, profile and sign-out. */
public class SignInProfileTest extends AppTest {

    // ---- sign-in dialog ----

    @Test
    public void guestSignsInWithGoogleAndSmsCodeAndTheGoogleNameIsSent() {
        // Email and display name separated by "|"; the welcome greets by the first word of the
        // name.
        System.setProperty("peakhour.googleAccount", "tino@example.com|Tino Banda");
        start();
        View d = signInView();
        click(d, R.id.btn_google);
        waitFor(() -> shown(d, R.id.step_phone));
        assertEquals("Welcome, Tino!", text(d, R.id.tv_welcome));

        type(d, R.id.et_phone, "0771 555 123");
        click(d, R.id.btn_send_code);
        waitFor(() -> shown(d, R.id.step_code));
        // The code step echoes the number as typed, while buyer_phone below is stored as
        // +263771555123, with spaces dropped and the leading 0 replaced by +263.
        assertEquals("We sent a code to 0771 555 123", text(d, R.id.tv_code_to));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We sent a code by SMS"));

        // Uses the code the backend actually sent to this number.
        type(d, R.id.et_code, backend.lastCode("0771 555 123"));
        click(d, R.id.btn_verify);
        // Verification is asynchronous; the stored name comes from the Google account.
        waitFor(() -> "Tino Banda".equals(prefs().getString("user_name", "")));
        waitFor(() -> dialog("sign_in_dialog") == null);
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("+263771555123", prefs().getString("buyer_phone", ""));
        // A successful sign-in starts the live event stream.
        assertTrue(LiveEvents.INSTANCE.running);
        // Next comes the location welcome, greeting by first name.
        waitFor(() -> dialog("location_welcome") != null);
        assertEquals("Hi Tino, where are you shopping?", text(dialogView("location_welcome"), R.id.tv_title));
    }

    @Test
    public void codeStepResendsChangesNumberAndSwitchesAccount() {
        // An email with no name part.
        System.setProperty("peakhour.googleAccount", "chipo@example.com");
        start();
        View d = signInView();
        click(d, R.id.btn_google);
        waitFor(() -> shown(d, R.id.step_phone));
        type(d, R.id.et_phone, "0772 111 222");
        click(d, R.id.btn_send_code);
        waitFor(() -> shown(d, R.id.step_code));

        d.findViewById(R.id.btn_resend).performClick();
        // Right after resend the progress and waiting text are visible; once they clear, verify
        // must be enabled again.
        assertTrue(shown(d, R.id.progress_sms) && shown(d, R.id.tv_waiting));
        waitFor(() -> !shown(d, R.id.progress_sms) && !shown(d, R.id.tv_waiting));
        assertTrue(d.findViewById(R.id.btn_verify).isEnabled());

        // Change number returns to the phone step.
        click(d, R.id.btn_change);
        assertTrue(shown(d, R.id.step_phone));
        assertFalse(shown(d, R.id.step_code));
        // Other account returns to the Google step.
        click(d, R.id.btn_other_account);
        assertTrue(shown(d, R.id.step_google));
        assertFalse(shown(d, R.id.step_phone));
    }

    @Test
    public void signInRejectsShortPhoneShortCodeAndWrongCode() {
        System.setProperty("peakhour.googleAccount", "dudu@example.com|Dudu");
        start();
        View d = signInView();
        click(d, R.id.btn_google);
        waitFor(() -> shown(d, R.id.step_phone));

        type(d, R.id.et_phone, "1234 5678");
        click(d, R.id.btn_send_code);
        // Rejected at once, without waiting, so this check runs before any request.
        assertEquals("Enter a valid phone number", error(d, R.id.til_phone));
        assertTrue(shown(d, R.id.step_phone));

        type(d, R.id.et_phone, "0773 333 444");
        click(d, R.id.btn_send_code);
        waitFor(() -> shown(d, R.id.step_code));
        type(d, R.id.et_code, "123");
        click(d, R.id.btn_verify);
        // A three-digit code fails the length check at once.
        assertEquals("Enter the code we sent you", error(d, R.id.til_code));

        // Picks a six-digit code that is certain to differ from the one sent: 111111 when the real
        // code is 000000, otherwise 000000.
        String wrong = "000000".equals(backend.lastCode("0773 333 444")) ? "111111" : "000000";
        type(d, R.id.et_code, wrong);
        click(d, R.id.btn_verify);
        // The backend's rejection arrives asynchronously; no token is stored and the dialog stays
        // open.
        waitFor(() -> "That code is not right. Check the SMS and try again.".equals(error(d, R.id.til_code)));
        assertTrue(prefs().getString("token", "").isEmpty());
        assertNotNull(dialog("sign_in_dialog"));
    }

    @Test
    public void signedOutTabsShowAPromptWhoseButtonOpensOneSignInDialog() {
        start();
        // Signed out, each tab shows the prompt titled after that tab.
        tab(R.id.nav_orders);
        assertTrue(current() instanceof SignedOutFragment);
        assertEquals("My orders", text(current().requireView(), R.id.tv_title));
        tab(R.id.nav_profile);
        assertTrue(current() instanceof SignedOutFragment);
        assertEquals("Profile", text(current().requireView(), R.id.tv_title));

        // With the first-launch prompt closed, a double tap on Sign in opens a single dialog.
        dialog("sign_in_dialog").dismiss();
        // Lets the dismissal finish so the null check sees it gone.
        idle();
        assertNull(dialog("sign_in_dialog"));
        View signIn = current().requireView().findViewById(R.id.btn_sign_in);
        // Two clicks before idling simulate a double tap; the count below must still be one dialog
        // fragment.
        signIn.performClick();
        signIn.performClick();
        idle();
        int dialogs = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof SignInDialogFragment) dialogs++;
        assertEquals(1, dialogs);
        assertTrue(dialog("sign_in_dialog").getDialog().isShowing());
    }

    // ---- location welcome ----

    @Test
    public void allowingLocationSetsTheNearestCity() {
        signIn("ana@example.com", "+263771234567", false);
        // GPS on with a last known fix at -17.83, 31.05, which is expected to resolve to Harare.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lastKnown(-17.83, 31.05);
        start();
        View d = dialogView("location_welcome");
        assertEquals("Hi Ana, where are you shopping?", text(d, R.id.tv_title));

        click(d, R.id.btn_allow);
        answerPermissions(true);
        waitFor(() -> dialog("location_welcome") == null);
        assertEquals("Harare", prefs().getString("city", ""));
        // The location name is the fix at four decimal places, "-17.8300, 31.0500".
        assertEquals("-17.8300, 31.0500", prefs().getString("loc_name", ""));
        // The location button starts with the city followed by a comma.
        waitFor(() -> text(current().requireView(), R.id.btn_location).startsWith("Harare,"));
    }

    @Test
    public void notNowLetsTheUserPickACity() {
        signIn("ana@example.com", "+263771234567", false);
        start();
        View d = dialogView("location_welcome");
        click(d, R.id.btn_not_now);
        // Not now swaps the ask step for the city list.
        assertFalse(shown(d, R.id.step_ask));
        assertTrue(shown(d, R.id.step_city));
        findText(d, "Gweru").performClick();
        idle();
        assertNull(dialog("location_welcome"));
        assertEquals("Gweru", prefs().getString("city", ""));
        // The flag stays set after a city is picked.
        assertTrue(prefs().getBoolean("location_step_done", false));
        waitFor(() -> text(current().requireView(), R.id.btn_location).startsWith("Gweru,"));
    }

    @Test
    public void deniedLocationKeepsTheCityAndIsNotAskedAgain() {
        signIn("ana@example.com", "+263771234567", false);
        start();
        click(dialogView("location_welcome"), R.id.btn_allow);
        answerPermissions(false);
        waitFor(() -> dialog("location_welcome") == null);
        // Denial stores no coordinates and leaves the city at Bulawayo.
        assertFalse(prefs().contains("loc_lat"));
        assertTrue(text(current().requireView(), R.id.btn_location).startsWith("Bulawayo,"));

        // A second launch shows no welcome, so a denial is not asked again.
        start();
        assertNull(dialog("location_welcome"));
    }

    // ---- profile ----

    @Test
    public void profileShowsTheUserAndChangesNameAndCity() {
        signIn("bob@example.com", "+263712345678");
        start();
        tab(R.id.nav_profile);
        View p = current().requireView();
        assertEquals("Bob Ncube", text(p, R.id.tv_name));
        assertEquals("+263712345678", text(p, R.id.tv_phone));
        // The avatar is the first letter of the name, and it follows the rename below.
        assertEquals("B", text(p, R.id.tv_avatar));
        assertEquals(activity.getString(R.string.app_name) + " 1.0.0", text(p, R.id.tv_version));

        tap(findText(p, "Name"));
        AlertDialog nameDialog = latestDialog();
        EditText name = nameDialog.findViewById(R.id.et_name);
        assertEquals("Bob Ncube", name.getText().toString());
        // Padding is trimmed, so the saved and shown name is "Robert Ncube".
        name.setText("  Robert Ncube ");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Robert Ncube".equals(text(p, R.id.tv_name)));
        assertEquals("R", text(p, R.id.tv_avatar));
        assertEquals("Robert Ncube", prefs().getString("buyer_name", ""));

        tap(findText(p, "City"));
        ListView cities = latestDialog().getListView();
        // Clicks list position 3, the fourth city, with a view built by the adapter; the saved
        // city must be Mutare.
        cities.performItemClick(cities.getAdapter().getView(3, null, cities), 3, 3);
        idle();
        assertEquals("Mutare", prefs().getString("city", ""));
        assertNotNull(findText(p, "Mutare"));
    }

    @Test
    public void profileRowsOpenInfoPagesAndSupplierMode() {
        signIn("bob@example.com", "+263712345678");
        start();
        tab(R.id.nav_profile);
        tap(findText(current().requireView(), "How it works"));
        idle();
        assertTrue(current() instanceof InfoFragment);
        assertEquals("How it works", text(current().requireView(), R.id.tv_title));
        // The page body is the string resource for its row.
        assertEquals(activity.getString(R.string.how_body), text(current().requireView(), R.id.tv_body));
        click(current().requireView(), R.id.btn_back);
        idle();
        assertTrue(current() instanceof ProfileFragment);

        tap(findText(current().requireView(), "Terms of use"));
        idle();
        assertEquals(activity.getString(R.string.terms_body), text(current().requireView(), R.id.tv_body));
        click(current().requireView(), R.id.btn_back);
        idle();

        tap(findText(current().requireView(), "Supplier mode"));
        idle();
        assertTrue(current() instanceof SupplierHubFragment);
    }

    @Test
    public void signOutAsksFirstThenClearsTheSessionAndSigningBackInNeedsNoCode() {
        signIn("bob@example.com", "+263712345678");
        start();
        tab(R.id.nav_profile);
        click(current().requireView(), R.id.btn_signout);
        AlertDialog confirm = latestDialog();
        assertNotNull(findText(confirm.getWindow().getDecorView(), "Sign out of PeakHour?"));
        // Cancelling keeps the session token.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs().getString("token", "").isEmpty());

        click(current().requireView(), R.id.btn_signout);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getString("token", "").isEmpty());
        // The name key is removed entirely, not blanked.
        assertFalse(prefs().contains("user_name"));
        assertTrue(current() instanceof SignedOutFragment);
        assertEquals("Profile", text(current().requireView(), R.id.tv_title));
        // The sign-in dialog comes back with the last phone number filled in; a verified number
        // signs straight back in, without an SMS code.
        View d = signInView();
        // The dialog comes back with the last phone number already filled in.
        assertEquals("+263712345678", text(d, R.id.et_phone));
        System.setProperty("peakhour.googleAccount", "bob@example.com");
        click(d, R.id.btn_google);
        waitFor(() -> shown(d, R.id.step_phone));
        // Sending to an already verified number signs in directly; the null lastCode shows no SMS
        // was sent.
        click(d, R.id.btn_send_code);
        waitFor(() -> current() instanceof ProfileFragment);
        assertNull(dialog("sign_in_dialog"));
        assertNull(backend.lastCode("+263712345678"));
    }

    // ---- helpers ----

    private View signInView() {
        // The sign-in dialog is looked up by its fragment tag.
        return dialogView("sign_in_dialog");
    }

    /**
     * Returns the layout's error as a String, or null when none is set, so it can be compared with
     * equals inside waitFor.
     */
    private static String error(View root, int id) {
        CharSequence e = ((TextInputLayout) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }
}
