/*
 * Collects a four-character password and, when Next is pressed, has the hosting BasicActivity
 * replace this fragment with a ConfirmPasswordFragment that carries the password. The step
 * indicator and the label are hidden unless the host is an AuthenticatorActivity that is in its
 * wizard. Swiping right pops the back stack. mActivity is set in onAttach and cleared in onDetach,
 * and onCreateView, onActivityCreated and onClick all use it, so they rely on the fragment being
 * attached.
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

/**
 * A fragment that lets the user enter a password and passes it on for confirmation.
 */
public class PasswordFragment extends Fragment implements View.OnClickListener {

    /** A number of digits a password must have. */
    private static final int AMOUNT_OF_DIGITS_IN_PASSWORD = 4;

    private EditText mPasswordInput;
    /**
     * Cast in onAttach, so a host that is not a BasicActivity throws ClassCastException there.
     */
    private BasicActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BasicActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_password, container, false);
        Button nextButton = (Button) fragmentView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        mPasswordInput = (EditText) fragmentView.findViewById(R.id.password_input);
        // Focuses the field when the view is built, so typing goes straight into the password.
        mPasswordInput.requestFocus();

        fragmentView.setOnTouchListener (new OnSwipeToRightListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                // A right swipe acts as back and undoes the last fragment transaction.
                getFragmentManager().popBackStack();
            }
        });
        // Both conditions must hold to keep these views visible: an AuthenticatorActivity outside
        // its wizard still hides them.
        if (!(mActivity instanceof AuthenticatorActivity
                && ((AuthenticatorActivity) mActivity).isInWizard())) {
            fragmentView.findViewById(R.id.steps).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.password_label).setVisibility(View.INVISIBLE);
        }
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host may not provide a toolbar, so it is null-checked before being shown and given
        // the title.
        Toolbar toolbar = mActivity.getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.registration);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button :
                String password = mPasswordInput.getText().toString();

                // Only the length is checked here: a three-character entry shows the warning and
                // stays on this screen, and a four-character entry moves on.
                if (password.length() == AMOUNT_OF_DIGITS_IN_PASSWORD) {
                    Fragment fragment = ConfirmPasswordFragment.create(password);
                    mActivity.replaceFragment(fragment, true);
                } else {
                    Toast.makeText(getActivity(), R.string.password_length_warning,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
