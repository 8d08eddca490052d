package com.seldevan.peakhour.ui.home;

import android.widget.TextView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.ui.orders.OrderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance from the first constructor is a result callback for the supplier list. The
 * fields are Object so each constructor can store its own types. Calling a method that doesn't
 * match the constructor used throws ClassCastException.
 */
public final class SuppliersFragment$1 implements ResultCallback {
    public final Object owner;
    public final Object adapter;
    public final Object tvState;
    public final Object city;

    public SuppliersFragment$1(SuppliersFragment suppliersFragment, OrderAdapter orderAdapter, TextView textView, String str) {
        this.owner = suppliersFragment;
        this.adapter = orderAdapter;
        this.tvState = textView;
        this.city = str;
    }

    public SuppliersFragment$1(String str, String str2, StackTraceElement[] stackTraceElementArr, SuppliersFragment$1 instance) {
        this.city = str;
        this.adapter = str2;
        this.tvState = stackTraceElementArr;
        this.owner = instance;
    }

    @Override
    public final void onError(String str) {
        // A detached fragment has no context, and getString would throw, so the error text is
        // dropped.
        if (((SuppliersFragment) this.owner).isAdded()) {
            ((TextView) this.tvState).setText(((SuppliersFragment) this.owner).getString(R.string.load_error, str));
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // A null result throws NullPointerException at addAll below.
        List list = (List) obj;
        // Results that arrive after the fragment is detached are ignored.
        if (!((SuppliersFragment) this.owner).isAdded()) {
            return;
        }
        OrderAdapter orderAdapter = (OrderAdapter) this.adapter;
        // The adapter's own list is refilled in place, and the whole data set is reported changed
        // because every row may differ.
        ArrayList arrayList = orderAdapter.items;
        arrayList.clear();
        arrayList.addAll(list);
        orderAdapter.notifyDataSetChanged();
        // Only an empty result keeps the state label, with a city-specific message. Otherwise the
        // label is hidden (8 is View.GONE).
        if (list.isEmpty()) {
            ((TextView) this.tvState).setText(((SuppliersFragment) this.owner).getString(R.string.no_suppliers_in_city, (String) this.city));
        } else {
            ((TextView) this.tvState).setVisibility(8);
        }
    }
}
