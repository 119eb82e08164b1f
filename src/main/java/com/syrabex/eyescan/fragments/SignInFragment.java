/*
 * Guards the app behind a stored password. The sign-in screen loads the current account's email
 * and password, compares the typed text with that password, and tells the host SignInActivity when
 * they match. The forgot button starts RestorePasswordTask, which queues a server request through
 * the fragment's SpiceManager. RestorePasswordSpiceListener handles the reply: it saves
 * subscription data, removes the local account and calls onPasswordRestored. The task and the
 * listener share the mProgress dialog field; the task shows the dialog and the listener dismisses
 * it.
 */
package com.syrabex.eyescan.fragments;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.SignInActivity;
import com.syrabex.eyescan.account.AccountKeeper;
import com.syrabex.eyescan.account.EyescanAccount;
import com.syrabex.eyescan.server_requests.EyescanServerRequest;
import com.syrabex.eyescan.server_requests.RestApi;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;

import java.io.IOException;

public class SignInFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = SignInFragment.class.getName();
	private EditText mPasswordInput;
	/**
	 * Both values stay empty when there is no current account; an empty password then makes
	 * onCreateView finish the activity.
	 */
	private String mPassword = "";
	private String mEmail = "";
	private SignInActivity mActivity;
	/**
	 * Created together with the fragment, started against the host activity in onAttach and asked
	 * to stop in onDetach, so requests only run while the fragment is attached.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(JacksonGoogleHttpClientSpiceService.class);
	/**
	 * RestorePasswordTask.onPreExecute creates and shows the dialog, and both listener callbacks
	 * dismiss it. It cannot be cancelled, so the user waits for the reply.
	 */
	private ProgressDialog mProgress;

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (SignInActivity) activity;
		mSpiceManager.start(mActivity);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		mSpiceManager.shouldStop();
		mActivity = null;
		super.onDetach();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_sign_in,
				container, false);
		mPasswordInput = (EditText) fragmentView
				.findViewById(R.id.password_input);
		Button continueButton = (Button) fragmentView
				.findViewById(R.id.continue_button);
		continueButton.setOnClickListener(this);
		
		AccountKeeper accountKeeper = new AccountKeeper(mActivity);
		EyescanAccount account = accountKeeper.getCurrentAccount();
		if(account != null) {
			mEmail = account.getEmail();
			mPassword = account.getPassword();
		}
		// Without a stored password there is nothing to check the input against, so the host
		// activity is finished; the view is still built and returned.
		if (TextUtils.isEmpty(mPassword)) {
			mActivity.finish();
		}
		
		Button forgotButton = (Button) fragmentView
				.findViewById(R.id.forgot_button);
		forgotButton.setOnClickListener(this);
		
		return fragmentView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgot_button:
			RestorePasswordTask task = new RestorePasswordTask();
			// The email loaded in onCreateView is the task's only parameter; without an account it
			// is the empty string.
			task.execute(mEmail);
			break;
		case R.id.continue_button:
			String password = mPasswordInput.getText().toString();
			// Plain string equality. A match hands control to the host; any mismatch shows a short
			// toast and keeps the screen open.
			if (password.equals(mPassword)) {
				mActivity.onCorrectPasswordEntered();
			} else
				Toast.makeText(mActivity, R.string.incorrect_password,
						Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	public class RestorePasswordTask extends AsyncTask<String, Void, Void> {

		/**
		 * Shadows the fragment's mEmail and is set only from the task's parameter.
		 */
		private String mEmail;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the dialog appears as soon as the
			// button is tapped.
			mProgress = new ProgressDialog(mActivity);
            mProgress.setMessage( getResources().getString( R.string.restore_password ) );
            mProgress.setCancelable(false);
            mProgress.show();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			// Does nothing beyond calling super, so the progress dialog stays up until a listener
			// callback dismisses it.
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the email passed by onClick; the request body uses it for its first two
			// arguments and an empty string for the third.
			mEmail = params[0];
			RestApi.UserData userBody = new RestApi.UserData(mEmail, mEmail, "");
			EyescanServerRequest request = new EyescanServerRequest(null, userBody, "restore", "");
			// execute only queues the request with the SpiceManager and returns, so the background
			// work ends at once and the reply arrives later through RestorePasswordSpiceListener.
			mSpiceManager.execute(request, new RestorePasswordSpiceListener());
			return null;
		}
	}
	
	public class RestorePasswordSpiceListener implements RequestListener<RestApi.RequestResult> {

		/* (non-Javadoc)
		 * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
		 */
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Request failures arrive here. Two long toasts follow: the failure text with the
			// exception message appended, then a prompt to check the connection.
			Log.e(TAG, "Request failed : " + spiceException.getMessage());
			mProgress.dismiss();
			
			Toast.makeText(mActivity,
					mActivity.getApplicationContext().getString(R.string.password_restoration_failed)
							+ spiceException.getMessage(), Toast.LENGTH_LONG).show();

			Toast.makeText(
					mActivity,
					mActivity.getApplicationContext().getString(R.string.check_internet_connection),
					Toast.LENGTH_LONG).show();
		}

		/* (non-Javadoc)
		 * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
		 */
		@Override
		public void onRequestSuccess(RestApi.RequestResult result) {
			mProgress.dismiss();
			// Three outcomes. A null result and a result whose flag is false both show a failure
			// toast, and the second one appends the server's errors. A true flag stores
			// subscription data and removes the local account.
			if (result != null) {
				if (result.result) {
					Log.d(TAG, "Request was successful: password restored");
					Toast.makeText(mActivity, R.string.password_restored, Toast.LENGTH_SHORT).show();
					SubscriptionManager.setSubscription(mActivity, result);
					AccountKeeper accountKeeper = new AccountKeeper(mActivity);
					AccountManager accountManager = accountKeeper.getAccountManager();
					EyescanAccount account = accountKeeper.getCurrentAccount();
					// Above LOLLIPOP, meaning API 22 and later, the account is removed
					// synchronously and the host is notified right away. Older versions remove it
					// asynchronously and notify the host from the callback.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
						accountManager.removeAccountExplicitly(account);
						mActivity.onPasswordRestored();
					} else {
						accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
							@Override
								public void run(AccountManagerFuture<Boolean> future) {
									try {
										// getResult throws when the removal was cancelled or
										// failed; the error is then logged and the host activity
										// is finished, and onPasswordRestored is not called.
										future.getResult();
										mActivity.onPasswordRestored();
									} catch (OperationCanceledException | IOException | AuthenticatorException e) {
										Log.e(TAG, e.getMessage(), e);
										mActivity.finish();
									}
								}
						}, null);
					}
				} else {
					Log.d(TAG, "Request failed");
					Log.e(TAG, "Errors: " + result.errors);
					Toast.makeText(
							mActivity,
							mActivity.getApplicationContext()
									.getString(R.string.password_restoration_failed)
									+ result.errors, Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e(TAG, "Request failed, user was not authenticated");
				Toast.makeText(
						mActivity,
						mActivity.getApplicationContext()
								.getString(R.string.password_restoration_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
