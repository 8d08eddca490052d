/*
 * Shows a search screen whose query box, category chips and result list drive remote searches.
 * onViewCreated wires the views, starts a RemoteFetchTask through Async with a Store, runs a first
 * search and raises the keyboard when the arguments ask for focus. runSearch reads the trimmed
 * query, the selected category and the saved city, then shows a loading state. It then runs a
 * RemoteEventSearchTask whose ActionCallback receives the city and a sequence number taken from
 * seq. Keyboard display is requested through the input method service, and hiding it goes through
 * the query box's window token.
 */
package com.seldevan.peakhour.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchTextWatcher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.remote.RemoteEventSearchTask;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.ui.common.ActionCallback;
import com.seldevan.peakhour.ui.common.Store;
import com.seldevan.peakhour.ui.orders.OrderAdapter;

import java.util.ArrayList;

/**
 * Product search with category chips and live results.
 */
public class SearchFragment extends Fragment {

    public RemoteRepository repo;
    public UserPrefs prefs;

    public EditText et;
    public View btnClear;
    public TextView tvState;
    public ChipAdapter chips;
    public OrderAdapter products;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList categories = new ArrayList<>();
    
    public String selectedCategory = "";
    /**
     * Incremented by each runSearch call, and the value taken is passed to that search's callback,
     * so each request carries a number higher than all earlier ones.
     */
    public int seq = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drop pending posts so they don't touch a destroyed view tree.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // repo and prefs must be set before runSearch below, which reads both.
        repo = JsonParsers.get(requireContext());
        prefs = new UserPrefs(requireContext());
        // requireArguments throws when the fragment was created without arguments, so callers must
        // always supply a Bundle.
        Bundle args = requireArguments();

        selectedCategory = args.getString("cat", "");

        et = v.findViewById(R.id.et_query);
        btnClear = v.findViewById(R.id.btn_clear);
        tvState = v.findViewById(R.id.tv_state);

        chips = new ChipAdapter(new SearchCallback(this));
        RecyclerView rc = v.findViewById(R.id.rv_chips);
        rc.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        rc.setAdapter(chips);

        products = new OrderAdapter(new SearchCallback(this));
        RecyclerView rv = v.findViewById(R.id.rv_results);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(products);

        rv.addOnScrollListener(new KeyboardScrollListener(this, 1));

        et.addTextChangedListener(new SearchTextWatcher(this, 2));
        et.setOnEditorActionListener((textView, actionId, event) -> {
            // Returning true consumes the search action; any other action returns false so the
            // default editor handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch();
                hideKeyboard();
                return true;
            }
            return false;
        });

        btnClear.setOnClickListener(view -> {
            // setText notifies the registered text watcher, so clearing behaves like the user
            // erasing the query.
            et.setText("");
            et.requestFocus();
            showKeyboard();
        });

        Store store = new Store(this, 14);
        Async.run(new RemoteFetchTask(repo, 1), store);
        runSearch();   // load results right away

        // Opened with focus requested: show the keyboard.
        if (args.getBoolean("focus", false)) {
            et.requestFocus();
            // Posting defers the keyboard request until the view has been attached and focused,
            // when showSoftInput can take effect.
            et.post(() -> showKeyboard());
        }
    }

    public final void runSearch() {
        // Returns without searching when the fragment is not attached, since the loading state and
        // the callback both need a live fragment.
        if (!isAdded()) return;
        final int mine = ++seq;
        // The city is read once here and handed to both the task and the callback, so both see the
        // same value even if the preference changes meanwhile.
        final String city = prefs.getCity();
        final String q = et.getText().toString().trim();

        tvState.setText(R.string.loading);
        tvState.setVisibility(View.VISIBLE);

        ActionCallback response = new ActionCallback(this, mine, city);
        Async.run(new RemoteEventSearchTask(repo, q, selectedCategory, city, 1), response);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also checks et, since this public method may run before onViewCreated has assigned it;
        // requireContext still throws when the fragment is detached.
        if (imm != null && et != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

}
