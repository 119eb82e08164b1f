/*
 * Shows the subscriptions that can be bought in a list. A header reflects whether a subscription
 * is active, and taps on rows start a purchase. Billing work goes to a SubscriptionController
 * built in onAttach with this fragment as its container. The fragment forwards onActivityCreated,
 * onStart, onStop, onDetach and activity results to that controller. updateSubscriptionsState
 * needs mList and mInflater, so it only works once onCreateView has run.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.adapter.SubscriptionsAdapter;
import com.syrabex.eyescan.subscriptions.OnSubscriptionsInfoUpdatedListener;
import com.syrabex.eyescan.subscriptions.Subscription;
import com.syrabex.eyescan.subscriptions.SubscriptionController;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;
import com.syrabex.eyescan.subscriptions.util.IabHelperContainer;

/**
 * The fragment for selling and control subscriptions.
 */
public class SubscriptionsFragment extends Fragment implements
		AdapterView.OnItemClickListener , IabHelperContainer, OnSubscriptionsInfoUpdatedListener {

	private SubscriptionsAdapter mAdapter;
	
	private ListView mList;
	private View mHeaderView;
	
	private LayoutInflater mInflater;
	
	/**
	 * Created in onAttach; its onCreate is called only after the host activity has been created.
	 */
	private SubscriptionController mSubscriptionController;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSubscriptionController = new SubscriptionController(getActivity(), this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSubscriptionController.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The controller reports whether it consumed the result; only results it does not handle
		// go on to the default fragment handling.
		if (!mSubscriptionController.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} 
	}
		
	/* (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		mSubscriptionController.onStart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		mSubscriptionController.onStop();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDestroy();
		mSubscriptionController.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_subscriptions,
				container, false);
		Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.subscription);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		mList = (ListView) fragmentView.findViewById(R.id.subscriptions_list);

		mInflater = inflater;
		// The header is added before setAdapter is called; older ListView versions require headers
		// to be added before an adapter is set.
		updateSubscriptionsState();

		mAdapter = new SubscriptionsAdapter(getActivity(),
				R.layout.subscription_tile, Subscription.getSubscriptionsList());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		return fragmentView;
	}
	
	/**
	 *  Updates header text or progress bar for list. 
	 */
	@Override
	public void updateSubscriptionsState() {
		boolean hasActiveSubscription = SubscriptionManager.hasActiveSubscription(getActivity().getApplicationContext());
		
		// Removes any previous header so that repeated calls leave exactly one; on the first call
		// there is no previous header.
		mList.removeHeaderView(mHeaderView);
		
		mHeaderView = null;
		// Without an active subscription the header invites a purchase. With one, it uses the
		// amount layout and sets the remaining-count text from a string resource.
		if (!hasActiveSubscription) {
			mHeaderView = mInflater.inflate(
					R.layout.subscription_buy_text_view, null, false);
			
		} else {
			mHeaderView = mInflater.inflate(
					R.layout.subscription_amount_progressbar, null, false);
			TextView amount = (TextView) mHeaderView.findViewById(R.id.left_subscriptions_amount);
			amount.setText(R.string.left_subscriptions_infinity_text);
		}
		mList.addHeaderView(mHeaderView);
	}

	/* (non-Javadoc)
	 * @see com.syrabex.eyescan.subscriptions.util.IabHelperContainer#buy(java.lang.String)
	 */
	@Override
	public void buy(String sku) {
		// The whole purchase flow lives in the controller; this fragment only supplies the SKU.
		mSubscriptionController.buy(sku);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, so rows are shifted by one: tapping position 3 buys adapter
		// item 2, and a tap on the header buys nothing.
		if (position > 0) {
			buy(mAdapter.getItem(position - 1).getSku());
		}
	}
}
