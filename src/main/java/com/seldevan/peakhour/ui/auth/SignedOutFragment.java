/*
 * Fragment shown in place of a tab while the user is signed out: it sets its header title from the
 * arguments, hides the back button, and sends sign-in taps to the hosting MainActivity.
 */
package com.seldevan.peakhour.ui.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;

/**
 * Signed-out empty state with a sign-in button. The header title comes
 * from the {@code title} argument.
 */
public class SignedOutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signed_out, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        TextView title = v.findViewById(R.id.tv_title);
        // requireArguments() throws if no arguments bundle was passed. When the bundle has no
        // "title" key, R.string.profile is used.
        title.setText(requireArguments().getInt("title", R.string.profile));
        // No back button here; the title takes its place.
        v.findViewById(R.id.btn_back).setVisibility(View.GONE);
        // Converts 16 dp to pixels so the title gets the left inset the hidden back button used to
        // give; at density 2.0 that is 32 px.
        title.setPadding((int) (16 * getResources().getDisplayMetrics().density),
                0, 0, 0);
        v.findViewById(R.id.btn_sign_in)
                .setOnClickListener(b -> {
                    // Only a MainActivity host can open sign-in; under any other host the tap does
                    // nothing.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).openSignIn();
                    }
                });
    }
}
