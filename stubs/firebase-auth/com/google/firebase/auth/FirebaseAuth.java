// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served). Only the members
// the app calls. The app signs in against its own backend, never with Firebase Auth, so there is no
// Firebase user to drop and signOut() has nothing to clear.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
    }
}
