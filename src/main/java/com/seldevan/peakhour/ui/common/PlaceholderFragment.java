/*
 * Inflates a placeholder screen and fills its title, a "Coming in …" note and its icon from the
 * fragment's arguments, using the keys "title", "phase" and "icon".
 */
package com.seldevan.peakhour.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.R;

public class PlaceholderFragment extends Fragment {

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle saved) {
        View v = inflater.inflate(R.layout.fragment_placeholder, container, false);
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments, so callers must set the bundle before the view is built.
        Bundle args = requireArguments();
        ((TextView) v.findViewById(R.id.ph_title)).setText(args.getString("title"));
        ((TextView) v.findViewById(R.id.ph_note)).setText("Coming in " + args.getString("phase"));
        ((ImageView) v.findViewById(R.id.ph_icon)).setImageResource(args.getInt("icon"));
        return v;
    }
}
