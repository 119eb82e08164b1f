/*
 * Last registration step: collects an email address and checks it against Android's
 * Patterns.EMAIL_ADDRESS. Inside an AuthenticatorActivity a valid address is passed with the
 * password from ConfirmPasswordFragment to createAccount. In any other BasicActivity it instead
 * pops the back stack through its first entry, leaving the whole flow. The soft keyboard is hidden
 * on each tap of next, and a right swipe goes back one screen.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.AuthenticatorActivity;
import com.syrabex.eyescan.BasicActivity;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.utils.OnSwipeToRightListener;

public class EmailFragment extends Fragment implements View.OnClickListener {

    private static final String PASSWORD_ARG = "password";

    private BasicActivity mActivity;
    private EditText mEmailInput;
    private String mPassword;


    public static EmailFragment create(String password) {
        Bundle bundle = new Bundle();
        bundle.putString(PASSWORD_ARG, password);
        final EmailFragment fragment = new EmailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The password was confirmed by ConfirmPasswordFragment, which passes it on through
            // create.
            mPassword = getArguments().getString(PASSWORD_ARG);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_email, container, false);

        Button nextButton = (Button) fragmentView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        mEmailInput = (EditText) fragmentView.findViewById(R.id.email_input);
        mEmailInput.requestFocus();

        fragmentView.setOnTouchListener(new OnSwipeToRightListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                getFragmentManager().popBackStack();
            }
        });

        // The step indicator and its label show only when the host is an AuthenticatorActivity
        // that reports being in the wizard.
        if (!(mActivity instanceof AuthenticatorActivity) ||
                !((AuthenticatorActivity) mActivity).isInWizard()) {
            fragmentView.findViewById(R.id.steps).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.password_label).setVisibility(View.INVISIBLE);
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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
                String email = mEmailInput.getText().toString();
                // Hiding the keyboard before validation lets it go away whether the address is
                // accepted or the toast appears.
                hideKeyboard(mEmailInput);
                // matches() needs the whole string to fit the pattern, so an address with leading
                // or trailing spaces is rejected.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    if (mActivity instanceof AuthenticatorActivity) {
                        ((AuthenticatorActivity) mActivity).createAccount(email, mPassword);
                    } else {
                        final FragmentManager fm = getFragmentManager();
                        // Pops the first back stack entry and everything above it, so a stack of
                        // A, B, C is emptied. getBackStackEntryAt(0) throws if the stack is empty.
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.not_email, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Needs the fragment to be attached, since getActivity supplies the input service; a null view
     * does nothing.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
