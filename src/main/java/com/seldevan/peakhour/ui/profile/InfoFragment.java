/*
 * Shows a static info page whose title and body come from string resource ids in the fragment's
 * arguments, with a back button that pops the parent back stack.
 */
package com.seldevan.peakhour.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.R;

/** Simple static info screens backed by a title/body string-resource pair. */
public class InfoFragment extends Fragment {
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
    /**
     * Arguments must hold "title" and "body" ids, and requireArguments() throws when no Bundle was
     * set.
     */
    @Override public final void onViewCreated(View v, Bundle savedInstanceState) {
        ((TextView) v.findViewById(R.id.tv_title)).setText(requireArguments().getInt("title"));
        ((TextView) v.findViewById(R.id.tv_body)).setText(requireArguments().getInt("body"));
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());
    }
}
