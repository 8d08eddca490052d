/*
 * Immutable review with rating, reviewer name, photo, comment and date; the constructor takes
 * rating first and stores a null photo as empty.
 */
package com.seldevan.peakhour.data.model;

public final class Review {
    public final String userName, userPhoto, comment, date; public final int rating;
    public Review(int rating, String userName, String comment, String date, String userPhoto) {
        this.userName = userName; this.rating = rating; this.comment = comment; this.date = date;
        this.userPhoto = userPhoto == null ? "" : userPhoto;
    }
}
