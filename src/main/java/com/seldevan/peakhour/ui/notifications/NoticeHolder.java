/*
 * Holds the title, body, date and dot views of one notice row so the list adapter can bind a
 * recycled row without searching its view tree again.
 */
package com.seldevan.peakhour.ui.notifications;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

/** Views of one item_notice row, looked up once per inflated view. */
public final class NoticeHolder extends RecyclerView.ViewHolder {
    public final TextView title, body, date;
    /**
     * Typed as a plain View, so binding code can use only View methods on it, such as visibility.
     */
    public final View dot;

    public NoticeHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        body = itemView.findViewById(R.id.body);
        date = itemView.findViewById(R.id.date);
        dot = itemView.findViewById(R.id.dot);
    }
}
