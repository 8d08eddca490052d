/*
 * Lists the suppliers in the user's saved city. The screen titles itself with that city, attaches
 * an empty list adapter, then runs a remote query through Async. LoadCallback receives the result
 * and either refills the adapter's items or writes an error or empty-city message into the state
 * label. The fragment, adapter, label and city are handed to the callback, so they outlive this
 * method until the query returns.
 */
package com.seldevan.peakhour.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.ui.orders.OrderAdapter;

import java.util.ArrayList;
import java.util.List;

public class SuppliersFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suppliers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        // If nothing is saved under "city" in the "peakhour_prefs" file, the first entry of
        // UserPrefs.CITIES is used. The same value drives the title, the query and the
        // empty-result message.
        String city = requireContext().getApplicationContext()
                .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("city", UserPrefs.CITIES[0]);
        ((TextView) v.findViewById(R.id.tv_title)).setText(getString(R.string.suppliers_in, city));
        // Back pops the parent fragment manager's back stack rather than finishing the activity.
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());

        TextView tvState = v.findViewById(R.id.tv_state);
        // Row clicks go through a SupplierClick bound to this fragment, cast to the supplier
        // adapter's click interface.
        OrderAdapter adapter = new OrderAdapter(
                (SupplierAdapter.OnClick) new SupplierClick(this, 26));
        RecyclerView rv = v.findViewById(R.id.rv_suppliers);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        RemoteRepository repo = JsonParsers.get(requireContext());
        // The query runs off the calling path and reports to LoadCallback, which may run after the
        // user has left. That is why every callback method checks isAdded before touching views.
        Async.run(new RemoteQueryTask(repo, city, 2),
                new LoadCallback(this, adapter, tvState, city));
    }

    /**
     * An instance from the first constructor is a result callback for the supplier list. The
     * fields are Object so each constructor can store its own types. Calling a method that doesn't
     * match the constructor used throws ClassCastException.
     */
    public static final class LoadCallback implements ResultCallback {
        public final Object owner;
        public final Object adapter;
        public final Object tvState;
        public final Object city;

        public LoadCallback(SuppliersFragment suppliersFragment, OrderAdapter orderAdapter, TextView textView, String city) {
            this.owner = suppliersFragment;
            this.adapter = orderAdapter;
            this.tvState = textView;
            this.city = city;
        }

        public LoadCallback(String str, String str2, StackTraceElement[] stackTraceElementArr, LoadCallback instance) {
            this.city = str;
            this.adapter = str2;
            this.tvState = stackTraceElementArr;
            this.owner = instance;
        }

        @Override
        public final void onError(String message) {
            // A failure that arrives after the fragment is detached is dropped. Without this
            // check, getString would be called on a detached fragment.
            if (((SuppliersFragment) this.owner).isAdded()) {
                ((TextView) this.tvState).setText(((SuppliersFragment) this.owner).getString(R.string.load_error, message));
            }
        }

        @Override
        public final void onSuccess(Object result) {
            // The result must be a List, or this cast throws.
            List list = (List) result;
            if (!((SuppliersFragment) this.owner).isAdded()) {
                return;
            }
            OrderAdapter orderAdapter = (OrderAdapter) this.adapter;
            // The adapter's own item list is refilled in place and every row is redrawn. For
            // example, a reload returning 3 suppliers replaces the 5 shown before.
            ArrayList items = orderAdapter.items;
            items.clear();
            items.addAll(list);
            orderAdapter.notifyDataSetChanged();
            // Only an empty result keeps the state label, with a city-specific message. Otherwise the
            // label is hidden.
            if (list.isEmpty()) {
                ((TextView) this.tvState).setText(((SuppliersFragment) this.owner).getString(R.string.no_suppliers_in_city, this.city));
            } else {
                ((TextView) this.tvState).setVisibility(View.GONE);
            }
        }
    }
}
