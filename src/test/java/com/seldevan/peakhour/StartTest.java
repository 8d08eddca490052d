/*
 * Checks the first screen a signed-out user gets. After start(), the current fragment is the home
 * fragment, and the sign-in dialog fragment found under its tag is showing, with the
 * continue_google text inside its window.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.home.HomeFragment;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void guestSeesHomeWithTheSignInDialogOnTop() {
        start();
        assertTrue(current() instanceof HomeFragment);
        SignInDialogFragment dialog = (SignInDialogFragment) dialog("sign_in_dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(findText(dialog.getDialog().getWindow().getDecorView(), activity.getString(R.string.continue_google)));
    }
}
