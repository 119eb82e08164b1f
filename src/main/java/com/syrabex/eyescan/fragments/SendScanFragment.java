/*
 * A form for emailing chosen scans: a recipient address and a sender name, each autocompleted from
 * values stored in the "EyeScan_prefs" shared preferences, above a list of the scans. The scans
 * come from the arguments bundle set by create. On a valid send, ScanSpiceRequestService is
 * started with the recipient, the sender, the scans and any stored account credentials. The used
 * values are then added to the stored sets, and the back stack is popped through its first entry.
 * Invalid input only shows a toast.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.account.AccountKeeper;
import com.syrabex.eyescan.account.EyescanAccount;
import com.syrabex.eyescan.adapter.EmailsAdapter;
import com.syrabex.eyescan.email_sender.ScanSpiceRequestService;
import com.syrabex.eyescan.entities.ScanInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SendScanFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Key shared by create and onCreateView for the scan list in the arguments bundle.
     */
    public static final String SCANS_ARG = "scans_list";

    private ResultsActivity mActivity;
    private AutoCompleteTextView mRecipient;
    private AutoCompleteTextView mSender;
    private ArrayList<ScanInfo> mScans;

    private AccountKeeper mAccountKeeper;


    /**
     * Wraps the scans in an arguments bundle so they are read back in onCreateView.
     */
    public static SendScanFragment create(ArrayList<ScanInfo> scans) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SCANS_ARG, scans);

        SendScanFragment fragment = new SendScanFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ResultsActivity) activity;
        // A fresh AccountKeeper is made on each attach; onMenuItemClick reads the current account
        // from it.
        mAccountKeeper = new AccountKeeper(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments mScans stays null, and that null goes to the EmailsAdapter.
        if (getArguments() != null) {
            mScans = getArguments().getParcelableArrayList(SCANS_ARG);
        }
        View fragmentView = inflater.inflate(R.layout.fragment_send_scan, container, false);

        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setTitle(R.string.send_results_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Back past the first back stack entry
                hideKeyboard();
                // Pops every entry from the first one up, inclusively; getBackStackEntryAt(0)
                // needs at least one entry on the back stack.
                getFragmentManager().popBackStackImmediate(
                        getFragmentManager().getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        toolbar.inflateMenu(R.menu.menu_send_result);
        toolbar.setOnMenuItemClickListener(this);

        mRecipient = (AutoCompleteTextView) fragmentView.findViewById(R.id.recipient);

        final SharedPreferences preferences = mActivity.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);

        // An absent key yields an empty set, so the dropdown simply offers nothing.
        Set<String> emails = preferences.getStringSet("memorised_emails", new HashSet<String>());
        String[] emailsArray = emails.toArray(new String[emails.size()]);
        ArrayAdapter<String> recipientEmailsAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_dropdown_item_1line, emailsArray);
        mRecipient.setAdapter(recipientEmailsAdapter);

        mSender = (AutoCompleteTextView) fragmentView.findViewById(R.id.sender);

        Set<String> names = preferences.getStringSet("memorised_names", new HashSet<String>());
        String[] namesArray = names.toArray(new String[names.size()]);
        ArrayAdapter<String> senderNamesAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_dropdown_item_1line, namesArray);
        mSender.setAdapter(senderNamesAdapter);

        ListView listOfScans = (ListView) fragmentView.findViewById(R.id.list_of_scans_for_email);
        EmailsAdapter adapter = new EmailsAdapter(mActivity, R.layout.scan_email_item, mScans);
        listOfScans.setAdapter(adapter);

        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.send_action: {
                String sender = mSender.getText().toString();
                String recipient = mRecipient.getText().toString();
                if (!TextUtils.isEmpty(sender) && !TextUtils.isEmpty(recipient) &&
                        Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) {
                    hideKeyboard();

                    Intent serviceIntent = new Intent(mActivity, ScanSpiceRequestService.class);
                    serviceIntent.putExtra("recipient", recipient);
                    serviceIntent.putExtra("sender", sender);
                    // Uses the same "scans_list" key string as SCANS_ARG.
                    serviceIntent.putParcelableArrayListExtra("scans_list", mScans);

                    // With no stored account, the email and password extras are left out of the
                    // intent.
                    final EyescanAccount currentAccount = mAccountKeeper.getCurrentAccount();
                    if (currentAccount != null) {
                        serviceIntent.putExtra("email", currentAccount.getEmail());
                        serviceIntent.putExtra("password", currentAccount.getPassword());
                    }

                    mActivity.startService(serviceIntent);

                    SharedPreferences preferences = mActivity.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // The set from getStringSet must not be modified, so it is copied before the
                    // new value is added; a value already present leaves the set unchanged.
                    HashSet<String> emails = new HashSet<>(preferences.getStringSet("memorised_emails", new HashSet<String>()));
                    emails.add(recipient);
                    editor.putStringSet("memorised_emails", emails);

                    HashSet<String> names = new HashSet<>(preferences.getStringSet("memorised_names", new HashSet<String>()));
                    names.add(sender);
                    editor.putStringSet("memorised_names", names);

                    // apply saves asynchronously, so the pop below does not wait on the disk
                    // write.
                    editor.apply();

                    // Same inclusive pop to the first back stack entry as the navigation button,
                    // so a successful send leaves the whole selection flow.
                    getFragmentManager().popBackStackImmediate(
                            getFragmentManager().getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                else {
                    Toast.makeText(mActivity, R.string.sending_email_conditions, Toast.LENGTH_SHORT).show();
                }

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled;
    }

    public void hideKeyboard() {
        // Uses the focused view's window token; if nothing has focus there is no token to use, so
        // nothing is hidden.
        InputMethodManager inputMethodManager =
                (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = mActivity.getCurrentFocus();

        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
}
