/*
 * Binds a list of reviews into item_review rows for a RecyclerView: each row shows the reviewer
 * name, a clamped run of star characters, a coloured initials circle, an optional circular photo,
 * the comment and the date. The owner fills the public items list and notifies the adapter;
 * onBindViewHolder reads only that list, and getItemCount reports its size.
 */
package com.seldevan.peakhour.ui.supplier;

import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Review;
import com.seldevan.peakhour.ui.common.ImageLoader;

import java.util.ArrayList;

public final class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.VH> {

    /**
     * Palette for the initials circle; a name's hash picks one entry, so the same trimmed name
     * gets the same colour on every bind.
     */
    public static final int[] AVATAR_COLORS = {
            0xFF0B5D2A, 0xFF1D7A8C, 0xFF7B4FA0, 0xFFC0572B, 0xFF3B6FB6,
            0xFF8A6D1D, 0xFFB03060, 0xFF4F7A28
    };

    public final ArrayList<Review> items = new ArrayList<>();

    /**
     * Caches the six child views of one row, looked up once when the row is inflated rather than
     * on every bind.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView stars;
        public final TextView initials;
        public final ImageView avatar;
        public final TextView comment;
        public final TextView date;

        public VH(View v) {
            super(v);
            name = v.findViewById(R.id.tv_name);
            stars = v.findViewById(R.id.tv_stars);
            initials = v.findViewById(R.id.tv_initials);
            avatar = v.findViewById(R.id.iv_avatar);
            comment = v.findViewById(R.id.tv_comment);
            date = v.findViewById(R.id.tv_date);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_review, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH vh, int position) {
        Review r = items.get(position);
        String userName = r.userName;
        String userPhoto = r.userPhoto;
        String comment = r.comment;

        vh.name.setText(userName);
        // Ratings outside 0..5 are clamped before drawing: a 7 gives five stars, and a negative
        // value gives none and reads as "0 out of 5 stars".
        int rating = Math.max(0, Math.min(5, r.rating));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rating; i++) sb.append('★');
        vh.stars.setText(sb);
        vh.stars.setContentDescription(rating + " out of 5 stars");

        // Initials avatar: "Jane Doe" → "JD", "Jane" → "J".
        String trimmed = userName == null ? "" : userName.trim();
        String initials;
        if (trimmed.isEmpty()) {
            initials = "?";
        } else {
            // Splits on runs of whitespace, so doubled inner spaces make no empty parts; only the
            // first and last words count, so "red fox den" gives "RD".
            String[] parts = trimmed.split("\\s+");
            String first = parts[0].substring(0, 1);
            initials = parts.length > 1
                    ? first + parts[parts.length - 1].substring(0, 1)
                    : first;
            initials = initials.toUpperCase();
        }
        vh.initials.setText(initials);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The colour index is the absolute hash code modulo the palette length, so a hash of -13
        // gives 13 % 8 = 5.
        circle.setColor(AVATAR_COLORS[Math.abs(trimmed.hashCode()) % AVATAR_COLORS.length]);
        vh.initials.setBackground(circle);

        // Real photo when the backend has one; otherwise the initials show.
        if (userPhoto.isEmpty()) {
            vh.avatar.setVisibility(View.GONE);
        } else {
            vh.avatar.setVisibility(View.VISIBLE);
            // The oval outline follows the view's current width and height, and setClipToOutline
            // makes the loaded image draw inside that circle.
            vh.avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.avatar.setClipToOutline(true);
            ImageLoader.load(vh.avatar, userPhoto, 0);
        }

        vh.comment.setText(comment);
        // Empty comments collapse the text view; both states are set so recycled rows reset.
        vh.comment.setVisibility(comment.isEmpty() ? View.GONE : View.VISIBLE);

        vh.date.setText(r.date);
    }

    @Override
    public int getItemCount() { return items.size(); }
}
