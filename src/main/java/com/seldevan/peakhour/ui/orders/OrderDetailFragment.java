/*
 * Shows one order, identified by the "id" argument that newInstance stores. onViewCreated puts the
 * id in the header, wires the back button, adds an overflow icon beside it and then calls load().
 * load fetches the buyer's whole order list through JsonParsers and hands the result to a
 * HomeResultCallback that carries this fragment, the id and the code 3. Every live update calls
 * load again. setStep and the public root and tvState fields let other classes that hold this
 * fragment draw the status timeline.
 */
package com.seldevan.peakhour.ui.orders;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.ui.common.LiveRefresh;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.profile.ViewClickListener;
import com.seldevan.peakhour.ui.search.ChipClickListener;

/**
 * Order detail with its status timeline and an overflow menu in the page
 * header. The order is found by id in the buyer's order list, and every
 * live update re-fetches it.
 */
public class OrderDetailFragment extends Fragment implements LiveRefresh {

    /**
     * The id stored under "id" is read back by onViewCreated, load and TrailMapMenuListener, so
     * callers should create the fragment here rather than with the bare constructor.
     */
    public static OrderDetailFragment newInstance(String orderId) {
        OrderDetailFragment f = new OrderDetailFragment();
        Bundle b = new Bundle(); b.putString("id", orderId); f.setArguments(b);
        return f;
    }

    public View root;
    public TextView tvState;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle s) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        // root is kept so that setStep can find the timeline views whenever it is called after
        // creation.
        root = v;
        String orderId = requireArguments().getString("id");
        ((TextView) v.findViewById(R.id.tv_title)).setText(orderId);
        v.findViewById(R.id.btn_back).setOnClickListener(
                new ViewClickListener(this, 9));
        tvState = v.findViewById(R.id.tv_state);
        // Overflow menu button appended to the header row next to the back button.
        ViewGroup header = (ViewGroup) v.findViewById(R.id.btn_back).getParent();
        // Sizes are given in dp and turned into pixels. At density 2.0 the icon is 96px square
        // with 24px padding on each side, which leaves 48px for the drawable.
        float density = getResources().getDisplayMetrics().density;
        ImageView more = new ImageView(requireContext());
        int size = (int) (48 * density);
        more.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        int pad = (int) (12 * density);
        more.setPadding(pad, pad, pad, pad);
        more.setImageResource(R.drawable.ic_more_vert);
        more.setContentDescription(getString(R.string.co_menu_more));
        TypedValue ripple = new TypedValue();
        // Passing true resolves the attribute through to a resource; if the theme lacks it, the
        // icon simply has no ripple background.
        if (requireContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            more.setBackgroundResource(ripple.resourceId);
        }
        // The icon itself is passed as well as the fragment, with code 7.
        more.setOnClickListener(new ChipClickListener(7, this, more));
        header.addView(more);
        load();
    }


    /**
     * The id is read again from the arguments on every call, so repeated refreshes always look up
     * the same order in a fresh list.
     */
    public final void load() {
        String orderId = requireArguments().getString("id");
        JsonParsers.get(requireContext()).getOrders(new HomeResultCallback(this, orderId, 3));
    }

    @Override
    public void onLiveUpdate() { if (isAdded()) load(); }

    /**
     * State codes: 0 is to do (hint colour), 1 is current (bold), 2 is done and 3 is bad (bold
     * red). A stringRes of 0 keeps the label's existing text. For example, state 3 gives
     * dot_step_bad and a bold label.
     */
    public final void setStep(int lineRes, int labRes, int state, int stringRes) {
        View line = root.findViewById(lineRes);
        TextView lab = root.findViewById(labRes);
        line.setBackgroundResource(state == 2 ? R.drawable.dot_step_done
                : state == 1 ? R.drawable.dot_step_current
                : state == 3 ? R.drawable.dot_step_bad : R.drawable.dot_step_todo);
        if (stringRes != 0) lab.setText(stringRes);
        int col = state == 0 ? R.color.text_hint : state == 3 ? R.color.amber : R.color.text_primary;
        lab.setTextColor(requireContext().getColor(col));
        // For state 3 this fixed ARGB colour replaces the amber colour set just above, so the
        // bad-state label always ends up in this red.
        if (state == 3) lab.setTextColor(0xFFB3261E);
        lab.setTypeface(null, (state == 1 || state == 3) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

}
