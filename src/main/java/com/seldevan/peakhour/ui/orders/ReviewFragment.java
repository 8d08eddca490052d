/*
 * Lets the buyer rate an order's supplier. onViewCreated builds five star views in code, each with
 * a ReviewClickListener that calls setRating with its own value. It then wires the submit button
 * to a ReviewActionListener, which reads the public rating and sending fields. The supplier name
 * and order id come from the "supplier" and "order" arguments that OrderActionListener sets.
 */
package com.seldevan.peakhour.ui.orders;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.ui.profile.ViewClickListener;

/** Rate an order's supplier: 1–5 stars and an optional comment. */
public class ReviewFragment extends Fragment {

    /**
     * The array has exactly five slots, one per star, and setRating loops over all of them, so it
     * must not run before onViewCreated has filled them.
     */
    public final ImageView[] stars = new ImageView[5];
    /**
     * 0 means no star picked, and submission requires at least 1.
     */
    public int rating = 0;
    /**
     * ReviewActionListener sets this flag before it starts sending, so repeated taps cannot send
     * twice.
     */
    public boolean sending = false;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_review, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.rate_supplier_title);
        v.findViewById(R.id.btn_back).setOnClickListener(new ViewClickListener(this, 11));
        ((TextView) v.findViewById(R.id.tv_supplier))
                .setText(requireArguments().getString("supplier"));

        LinearLayout row = v.findViewById(R.id.stars);
        // 48dp stars with padding of one eighth of that size; at density 2.0 that is 96px with
        // 12px of padding on each side.
        int px = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 5; i++) {
            // The value is copied per pass so that each star's listener gets its own 1–5 value.
            final int value = i + 1;
            ImageView star = new ImageView(requireContext());
            star.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            int pad = px / 8; star.setPadding(pad, pad, pad, pad);
            star.setImageResource(R.drawable.ic_star);
            star.setContentDescription(value + " stars");
            star.setOnClickListener(new ReviewClickListener(value, 0, this));
            stars[i] = star;
            row.addView(star);
        }
        // Starting at 0 tints every star grey until one is tapped.
        setRating(0);

        final EditText comment = v.findViewById(R.id.et_comment);
        final TextView send = v.findViewById(R.id.btn_submit);
        // The listener's arguments must come in the order its kind 0 branch casts them: this
        // fragment, the button, then the comment field.
        send.setOnClickListener(new ReviewActionListener(0, this, send, comment));
    }

    /**
     * Star i is gold when i < n. For example, n = 3 lights indices 0, 1 and 2 and leaves 3 and 4
     * grey; any n of 5 or more lights all five.
     */
    public final void setRating(int n) {
        rating = n;
        for (int i = 0; i < 5; i++) {
            stars[i].setImageTintList(ColorStateList.valueOf(
                    i < n ? 0xFFF5A800 : 0xFFC9CFC9));
        }
    }
}
