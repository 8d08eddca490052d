/*
 * Shows the user's notices in a vertical list and reloads them on request. onViewCreated sets the
 * title and back button, then fills the repo and adapter fields. The adapter is built from a
 * NoticeClick that pairs this fragment with a UserPrefs, which puts it in notice-row mode.
 * onViewCreated then starts the first load itself. onLiveUpdate runs a RemoteFetchTask on Async
 * and hands the result to a ListCallback bound to this fragment. It does nothing until
 * onViewCreated has assigned repo.
 */
package com.seldevan.peakhour.ui.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.ui.common.ListCallback;
import com.seldevan.peakhour.ui.common.LiveRefresh;
import com.seldevan.peakhour.ui.orders.OrderAdapter;
import com.seldevan.peakhour.ui.profile.ViewClickListener;

public class NotificationsFragment extends Fragment implements LiveRefresh {

    /**
     * Null until onViewCreated runs, and onLiveUpdate checks for that before fetching.
     */
    public RemoteRepository repo;
    public OrderAdapter adapter;
    public TextView tvState;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.notifications);
        view.findViewById(R.id.btn_back).setOnClickListener(new ViewClickListener(this, 8));
        tvState = view.findViewById(R.id.tv_state);

        UserPrefs prefs = new UserPrefs(requireContext());
        repo = JsonParsers.get(requireContext());
        // Passing a NoticeClick selects the OrderAdapter constructor that sets kind 3, so rows are
        // inflated and bound as notices.
        adapter = new OrderAdapter(new NoticeClick(0, this, prefs));
        RecyclerView rv = view.findViewById(R.id.rv_notices);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        // This must come after repo is assigned a few lines above, or the guard in onLiveUpdate
        // would return without loading anything.
        onLiveUpdate();
    }

    @Override
    public final void onLiveUpdate() {
        // A refresh that arrives while the fragment is detached, or before its view was set up, is
        // dropped rather than starting a fetch.
        if (!isAdded() || repo == null) return;
        ListCallback callback = new ListCallback(this, 13);
        Async.run(new RemoteFetchTask(repo, 5), callback);
    }
}
