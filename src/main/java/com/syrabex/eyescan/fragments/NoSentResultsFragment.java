/*
 * Shows a subscription list, topped by a header view, in place of the list of sent results, and
 * starts a purchase when a subscription row is tapped. A SubscriptionController is created in
 * onAttach and then receives this fragment's lifecycle callbacks and activity results. Its
 * onCreate is sent from onCreateView, and onStart, onStop and onDestroy are passed on from the
 * matching callbacks. Every forwarding call first checks that the controller exists.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.adapter.SubscriptionsAdapter;
import com.syrabex.eyescan.subscriptions.Subscription;
import com.syrabex.eyescan.subscriptions.SubscriptionController;

/**
 * A subtitle that replace list of already sent results.
 */
public class NoSentResultsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** Displays the available subscriptions. */
    public SubscriptionsAdapter mAdapter;

    /**
     * Built in onAttach, which the framework runs before onCreateView, so it is normally set by
     * the time the list is shown.
     */
    private SubscriptionController mSubscriptionController;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Called from onCreateView rather than onCreate, so the controller's onCreate runs again
        // each time the view is rebuilt.
        if (mSubscriptionController != null) {
            mSubscriptionController.onCreate();
        }

        View view = inflater.inflate(R.layout.no_sent_results_fragment,container, false);
        ListView list = (ListView) view.findViewById(R.id.subscriptions_list);

        View ads = inflater.inflate(R.layout.subscriptions_ad_text_view,null,false);
        // The header is added before setAdapter, which older ListView versions require.
        list.addHeaderView(ads);

        mAdapter = new SubscriptionsAdapter(getActivity(), R.layout.subscription_tile,
                Subscription.getSubscriptionsList());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header occupies position 0, so a tap on it is ignored, and data rows are shifted by
        // one: position 3 maps to adapter item 2.
        if (position > 0 && mSubscriptionController != null) {
            mSubscriptionController.buy(mAdapter.getItem(position-1).getSku());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSubscriptionController != null) {
            // The controller sees the result before the base class does.
            mSubscriptionController.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSubscriptionController != null) {
            mSubscriptionController.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSubscriptionController != null) {
            mSubscriptionController.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSubscriptionController != null) {
            mSubscriptionController.onDestroy();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach builds a new controller bound to the activity that is now hosting the
        // fragment.
        mSubscriptionController = new SubscriptionController(activity);
    }
}
