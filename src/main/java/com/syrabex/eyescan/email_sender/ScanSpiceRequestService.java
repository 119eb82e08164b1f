/*
 * Sends each scan from a started intent to the server as a mail request and stops the service once
 * every request has finished. onStartCommand reads the recipient, sender, scans and credentials
 * from the intent and raises the count of scans not yet queued. It then starts a background thread
 * that builds one EyescanServerRequest per scan and hands it to the SpiceManager. Each request
 * gets its own ScansSentListener, which reports the outcome, marks a successful scan as sent, and
 * saves the returned token and subscription. The listeners compare the remaining work, including
 * unqueued scans, to decide when to call stopSelf.
 */
package com.syrabex.eyescan.email_sender;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.provider.ScanDbContract;
import com.syrabex.eyescan.server_requests.EyescanServerRequest;
import com.syrabex.eyescan.server_requests.RestApi;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;
import com.syrabex.eyescan.utils.Md5;
import com.syrabex.eyescan.utils.Zipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanSpiceRequestService extends Service {

    public static final String TAG = "Sending scans";
    public static final String SENDER_EXTRA = "sender";
    public static final String RECIPIENT_EXTRA = "recipient";
    public static final String SCANS_EXTRA = "scans_list";
    public static final String EMAIL_EXTRA = "email";
    public static final String PASSWORD_EXTRA = "password";
    /**
     * Started in onCreate and stopped in onDestroy, so requests run only while the service exists.
     */
    private SpiceManager mSpiceManager = new SpiceManager(JacksonGoogleHttpClientSpiceService.class);

    /**
     * Holds the id of the most recent start. stopSelf(int) does nothing if a newer start has
     * arrived since, so an older batch cannot stop the service while a later one is still being
     * sent.
     */
    private int mStartId;
    /** Scans not handed to mSpiceManager yet; each counts until execute has queued its request. */
    private final AtomicInteger mScansToExecute = new AtomicInteger();

    public ScanSpiceRequestService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
        mSpiceManager.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "Service started");
        mStartId = startId;

        final String recipient = intent.getStringExtra(RECIPIENT_EXTRA);
        final String sender = intent.getStringExtra(SENDER_EXTRA);
        final ArrayList<ScanInfo> scans = intent.getParcelableArrayListExtra(SCANS_EXTRA);
        final String email = intent.getStringExtra(EMAIL_EXTRA);
        final String password = intent.getStringExtra(PASSWORD_EXTRA);
        // The password is sent only as its MD5 hash, and the email fills both of the first two
        // fields.
        final RestApi.UserData userData = new RestApi.UserData(email,email, Md5.encodeMd5(password));
        // Raised here on the calling thread, before the worker starts, so a listener that fires
        // early still sees the unqueued scans and does not stop the service. With three scans the
        // counter goes to 3 and drops by one after each execute.
        mScansToExecute.addAndGet(scans.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendScansEmail(recipient, sender, scans, userData);
            }
        }).start();
        // If the process is killed, the system restarts the service with this same intent, so the
        // whole batch is sent again.
        return START_REDELIVER_INTENT;
    }

    private void sendScansEmail(String recipientEmail, String sender, List<ScanInfo> scans, RestApi.UserData userData) {
        // Read once per batch; each request carries the token saved by an earlier successful
        // response, or an empty string if none has been saved.
        SharedPreferences prefs = getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);
        for (ScanInfo scanObj : scans) {
            // A missing birth date is sent as an empty string.
            String birthDate = scanObj.getAnalysedPersonBirthDate() != null ? scanObj.getAnalysedPersonBirthDate() : "";

            // The result is sent as the localised label of the scan's result, so the mail text
            // follows the device language.
            final String result = getApplicationContext().getResources().getString(scanObj.getScanResult().getResultNameResource());

            // The scan image is zipped with the scan's password and then sent as Base64 text.
            byte[] fileBytes = Zipper.getZippedFileBytes(scanObj.getScanImagePath(), null, scanObj.getPassword());
            String imageString = imageIntoBase64(fileBytes);

            RestApi.MailData mail = new RestApi.MailData(
                    sender,
                    recipientEmail,
                    scanObj.getAnalysedPersonName(),
                    birthDate,
                    scanObj.getScanDate() + "; " + scanObj.getScanTime(),
                    result,
                    imageString);
            RestApi.MailData[] mailDatas = {mail};
            EyescanServerRequest request = new EyescanServerRequest(mailDatas,
                    userData, "mail", prefs.getString("token", ""));
            mSpiceManager.execute(request, new ScansSentListener(scanObj));
            // Lowered only after execute, so the scan moves from this counter into the manager's
            // own counts without a gap in which it is uncounted.
            mScansToExecute.decrementAndGet();
        }
    }

    public static String imageIntoBase64(byte[] fileBytes) {
        // Base64.DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(fileBytes, Base64.DEFAULT);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        mSpiceManager.shouldStop();
        Log.d(TAG, "Service destroyed");
        super.onDestroy();
    }

    /**
     * Listener handling the results of sending mail requests
     */
    public class ScansSentListener implements RequestListener<RestApi.RequestResult> {
        private ScanInfo mScan;

        public ScansSentListener(ScanInfo scan) {
            mScan = scan;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "Request failed " + mScan.getAnalysedPersonName() + ": " +
                    spiceException.getMessage());
            Toast.makeText(ScanSpiceRequestService.this, spiceException.getMessage(),
                    Toast.LENGTH_LONG).show();
            Toast.makeText(ScanSpiceRequestService.this,
                    getApplicationContext().getString(R.string.check_internet_connection),
                    Toast.LENGTH_LONG).show();
            // A failed request still counts toward completion, so a failure does not keep the
            // service running.
            if (allRequestsComplete()) {
                Log.d(TAG, "All requests complete");
                stopSelf(mStartId);
            }
        }

        @Override
        public void onRequestSuccess(RestApi.RequestResult requestResult) {
            String success_message = String.format(getApplicationContext().getString(
                    R.string.message_sent), mScan.getAnalysedPersonName());
            String failure_message = String.format(getApplicationContext().getString(
                    R.string.message_not_sent), mScan.getAnalysedPersonName());
            if (requestResult != null) {
                // A response can arrive but still report failure. Only a true result marks the
                // scan as sent, updates the subscription and stores the new token.
                if (requestResult.result) {
                    Log.d(TAG, "Request was successful: " + mScan.getAnalysedPersonName());
                    Toast.makeText(ScanSpiceRequestService.this, success_message,
                            Toast.LENGTH_LONG).show();
                    SubscriptionManager.setSubscription(ScanSpiceRequestService.this,
                            requestResult.subscribe_valid, requestResult.subscribtion_type);
                    //move scan to sent
                    ContentValues cv = new ContentValues();
                    cv.put("sent", 1);
                    getApplicationContext().getContentResolver().update(
                            ScanDbContract.ScanEntry.CONTENT_URI,
                            cv, "_id == " + mScan.getId(), null);

                    SharedPreferences prefs = getSharedPreferences("EyeScan_prefs",
                            Context.MODE_PRIVATE);
                    //Get authentication token and save it
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", requestResult.token);
                    // apply writes in the background; the next batch reads this token in
                    // sendScansEmail.
                    editor.apply();
                } else {
                    Log.d(TAG, "Message was not sent: " + mScan.getAnalysedPersonName());
                    Log.e(TAG, "Errors: " + requestResult.errors);
                    Toast.makeText(ScanSpiceRequestService.this, failure_message + ". " + requestResult.errors,
                            Toast.LENGTH_LONG).show();
                }
                if (allRequestsComplete()) {
                    Log.d(TAG, "All requests complete");
                    stopSelf(mStartId);
                }
            } else {
                Log.e(TAG, "Request failed, user was not authenticated");
                Toast.makeText(ScanSpiceRequestService.this, failure_message,
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Adds the requests pending in the manager, the requests waiting to launch and the scans
         * not yet queued, then subtracts 1. The test is therefore true when exactly one remains,
         * which is taken as the request being reported. For example, pending 1, to launch 0 and
         * unqueued 0 gives 1 + 0 + 0 - 1 = 0, so the service stops.
         */
        public boolean allRequestsComplete() {
            Log.d(TAG, "Amount of pending requests: "
                    + (mSpiceManager.getPendingRequestCount() + mSpiceManager.getRequestToLaunchCount()
                    + mScansToExecute.get() - 1));
            return mSpiceManager.getPendingRequestCount() + mSpiceManager.getRequestToLaunchCount()
                    + mScansToExecute.get() - 1 == 0;
        }
    }
}
