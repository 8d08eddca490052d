/*
 * Immutable record of a signed-in user's token, identity, contact details and photo, plus whether
 * the phone is verified.
 */
package com.seldevan.peakhour.data.model;

/** A signed-in user. */
public final class Session {
    public final String token, userId, name, phone, email, photoUrl;
    public final boolean phoneVerified;
    public Session(String token, String userId, String name, String phone, String email,
                   String photoUrl, boolean phoneVerified) {
        this.token = token; this.userId = userId; this.name = name; this.phone = phone;
        // Only email and photo default to empty; token, id, name and phone are kept as passed,
        // even if null.
        this.email = email == null ? "" : email;
        this.photoUrl = photoUrl == null ? "" : photoUrl;
        this.phoneVerified = phoneVerified;
    }
}
