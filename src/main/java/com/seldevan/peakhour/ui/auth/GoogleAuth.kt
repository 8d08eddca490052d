package com.seldevan.peakhour.ui.auth

/** Google sign-in. The sign-in dialog asks Credential Manager for the Google ID token itself. */
object GoogleAuth {
    /**
     * The Google account the credential named. idToken goes to /google_login.php with the phone;
     * name and email fill in what the session lacks.
     */
    class Account(val idToken: String, val name: String, val email: String)
}
