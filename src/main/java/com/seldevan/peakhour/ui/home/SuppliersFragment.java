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
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.ui.orders.OrderAdapter;

public class SuppliersFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suppliers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        // The city comes from the app-wide "peakhour_prefs" file and falls back to the first entry
        // of UserPrefs.CITIES when it is unset.
        String city = requireContext().getApplicationContext()
                .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("city", UserPrefs.CITIES[0]);
        ((TextView) v.findViewById(R.id.tv_title)).setText(getString(R.string.suppliers_in, city));
        // Back removes this screen by popping the parent fragment manager's back stack.
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());

        TextView tvState = v.findViewById(R.id.tv_state);
        // The adapter gets a click callback bound to this fragment.
        OrderAdapter adapter = new OrderAdapter(
                (SupplierAdapter.OnClick) new SupplierClick(this, 26));
        RecyclerView rv = v.findViewById(R.id.rv_suppliers);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        RemoteRepository repo = JsonParsers.get(requireContext());
        // The load runs through Async.run. The callback gets the fragment, adapter, state label
        // and city so it can fill the list or show the empty-city message.
        Async.run(new RemoteQueryTask(repo, city, 2),
                new SuppliersFragment$1(this, adapter, tvState, city));
    }
}
