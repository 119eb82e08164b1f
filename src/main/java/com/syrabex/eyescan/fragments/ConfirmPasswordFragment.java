/*
 * Second password step of registration: the password passed to create is checked against what the
 * user types again. On a match it pushes an EmailFragment carrying the password; otherwise it
 * shows a toast and stays. A right swipe pops the back stack. The step indicator and label are
 * hidden unless the host is an AuthenticatorActivity in wizard mode.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.AuthenticatorActivity;
import com.syrabex.eyescan.BasicActivity;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.utils.OnSwipeToRightListener;

public class ConfirmPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String PASSWORD_ARG = "password";

    private BasicActivity mActivity;
    private EditText mPasswordInput;
    private String mPassword;


    public static ConfirmPasswordFragment create(String password) {
        Bundle bundle = new Bundle();
        bundle.putString(PASSWORD_ARG, password);
        final ConfirmPasswordFragment fragment = new ConfirmPasswordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BasicActivity, or this cast throws; the reference is cleared again in
        // onDetach.
        mActivity = (BasicActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Read when the view is built, so mPassword is set before any click can reach onClick.
            mPassword = getArguments().getString(PASSWORD_ARG);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_confirm_password, container, false);

        Button nextButton = (Button) fragmentView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        mPasswordInput = (EditText) fragmentView.findViewById(R.id.password_input);
        mPasswordInput.requestFocus();
        fragmentView.setOnTouchListener(new OnSwipeToRightListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                getFragmentManager().popBackStack();
            }
        });

        if (!(mActivity instanceof AuthenticatorActivity) || !((AuthenticatorActivity) mActivity).isInWizard()) {
            fragmentView.findViewById(R.id.steps).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.password_label).setVisibility(View.INVISIBLE);
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity's toolbar is reached only once the activity is created; when there is no
        // toolbar, it is simply left alone.
        final Toolbar toolbar = mActivity.getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.registration);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                String password = mPasswordInput.getText().toString();
                // The comparison is exact and case-sensitive; if no password argument was given,
                // mPassword is null and nothing typed matches.
                if (password.equals(mPassword)) {
                    mActivity.replaceFragment(EmailFragment.create(password), true);
                } else {
                    Toast.makeText(getActivity(), R.string.passwords_dont_match, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
