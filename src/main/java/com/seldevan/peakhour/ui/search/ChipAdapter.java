/*
 * Renders category labels as selectable chips and keeps the index of the highlighted one in
 * selected. Each bound chip gets a kind-0 ChipClickListener holding its holder. A tap sets the
 * search fragment's category filter, moves selected, rebinds every chip and reruns the search.
 */
package com.seldevan.peakhour.ui.search;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

import java.util.ArrayList;

/** Category chips above the search results; the first chip clears the category filter. */
public final class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.VH> {

    public final SearchCallback listener;
    public final ArrayList<String> labels = new ArrayList<>();
    /**
     * Index into labels of the highlighted chip; starting at 0 marks the first chip before any
     * tap.
     */
    public int selected = 0;

    public ChipAdapter(SearchCallback listener) { this.listener = listener; }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chip, parent, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An 8dp end margin converted to pixels, for example 16 px at density 2.0; the int cast
        // truncates, so density 2.625 gives 21 px, not 21.
        lp.setMarginEnd((int) (8 * parent.getResources().getDisplayMetrics().density));
        tv.setLayoutParams(lp);
        return new VH(tv);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.tv.setText(labels.get(position));
        // Set on every bind, not only for the selected chip, because recycled views would
        // otherwise keep a stale selected state.
        holder.tv.setSelected(position == selected);
        // The listener holds the holder rather than position, so the position is read when the tap
        // happens.
        holder.tv.setOnClickListener(new ChipClickListener(0, this, holder));
    }

    @Override
    public int getItemCount() { return labels.size(); }

    /** One category chip. */
    public static final class VH extends RecyclerView.ViewHolder {
        public final TextView tv;
        public VH(@NonNull TextView v) { super(v); tv = v; }
    }
}
