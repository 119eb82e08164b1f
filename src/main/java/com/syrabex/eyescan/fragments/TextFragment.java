/*
 * Shows a titled page of text from two string resource ids that create stores in the fragment's
 * arguments. It carries its own toolbar, whose arrow forwards to the activity's back handling.
 * SettingsActivity relies on this because it hides the shared toolbar.
 */
package com.syrabex.eyescan.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;

/**
 * A plain text screen with a title, such as the help center.
 */
public class TextFragment extends Fragment {

    private static final String TITLE_ARG = "title";
    private static final String TEXT_ARG = "text";

    /**
     * Use this instead of the constructor: onCreateView reads both ids from the arguments, which a
     * bare instance does not have.
     */
    public static TextFragment create(int title, int text) {
        Bundle bundle = new Bundle();
        bundle.putInt(TITLE_ARG, title);
        bundle.putInt(TEXT_ARG, text);
        TextFragment fragment = new TextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_text, container, false);
        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(getArguments().getInt(TITLE_ARG));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity so that its back stack decides which screen shows
                // next.
                getActivity().onBackPressed();
            }
        });
        ((TextView) fragmentView.findViewById(R.id.text)).setText(getArguments().getInt(TEXT_ARG));
        return fragmentView;
    }
}
