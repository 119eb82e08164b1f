/*
 * Tests mailing scans and restoring a password against an EyescanServer started locally. Each mail
 * the server accepts is written into a temporary outbox folder, which the tests list and read.
 * setUp points EyescanServerRequest.SERVER_URL at the server, binds RoboSpice's service and
 * registers the account type, in that order, before any request is built. Scans are saved as real
 * password zips whose password is the person's name. The mail service is started by hand, and the
 * tests poll the provider's sent column, the latest toast or the account list until the background
 * work ends.
 */
package com.syrabex.eyescan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.syrabex.eyescan.account.EyescanAccount;
import com.syrabex.eyescan.adapter.EmailsAdapter;
import com.syrabex.eyescan.email_sender.ScanSpiceRequestService;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.scan_analysis.Analyzer;
import com.syrabex.eyescan.server.EyescanServer;
import com.syrabex.eyescan.server_requests.EyescanServerRequest;
import com.syrabex.eyescan.server_requests.RestApi;
import com.syrabex.eyescan.utils.Md5;
import com.syrabex.eyescan.utils.Zipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mailing scans and restoring a password, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    /**
     * Used as the account name and as both email fields of the user data in register().
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * TemporaryFolder makes a new directory per test for the outbox and the scan zips, and deletes
     * it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;
    private File mOutbox;
    private EyescanServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mOutbox = mFolder.newFolder("outbox");
        mServer = new EyescanServer(mOutbox);
        mServer.start(0);
        // SERVER_URL is static, so it is pointed at this test's server before any request is
        // built.
        EyescanServerRequest.SERVER_URL = mServer.getUrl();
        // Without this binding no SpiceManager receives a binder and no queued request would run.
        TestHost.bindSpiceService(mApp);
        // The shadow AccountManager accepts accounts only for registered authenticator types.
        shadowOf(AccountManager.get(mApp)).addAuthenticator(EyescanAccount.ACCOUNT_TYPE);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void mailsTwoPickedScans() throws Exception {
        // The stored account gives the email and password for mailing. register() is not called,
        // so the server learns the user from this first mail.
        AccountManager.get(mApp).addAccountExplicitly(new Account(EMAIL, EyescanAccount.ACCOUNT_TYPE), "secret", null);
        saveScan("Ann");
        saveScan("Bob");
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        // The picker's list fills asynchronously, so the loop below waits up to 100 rounds for
        // both rows.
        activity.goToMultiselectionForSending();
        TestHost.idleAWhile();
        Fragment picker = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = (ListView) picker.getView().findViewById(R.id.results_list);
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            TestHost.idleAWhile();
        }
        // Selects both saved scans; performItemClick needs the row view, its position and its id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Send on the picker replaces it with the mail form in the same container, so the form is
        // looked up again.
        clickSend(picker);
        Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((TextView) form.getView().findViewById(R.id.sender)).setText("Dr. Smith");
        ((TextView) form.getView().findViewById(R.id.recipient)).setText("doctor@example.com");
        clickSend(form);

        // Sending the form only records a service start; the service is built from that recorded
        // intent and run by hand.
        Robolectric.buildService(ScanSpiceRequestService.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
        // Waits up to 400 rounds, about 70 ms each, until both rows have sent set to 1.
        for (int i = 0; i < 400 && TestHost.countScans(mApp, "sent == 1") < 2; i++) {
            TestHost.idleAWhile();
        }

        assertEquals(2, TestHost.countScans(mApp, "sent == 1"));
        List<String> images = new ArrayList<>();
        // Image files hold the unzipped image bytes; every other file is a message that must begin
        // with the To header.
        for (File file : mOutbox.listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            if (file.getName().endsWith(".jpg")) {
                images.add(text);
            } else {
                assertTrue(text, text.startsWith("To: doctor@example.com"));
            }
        }
        // listFiles returns no set order, so the image texts are sorted before comparing.
        Collections.sort(images);
        assertEquals(Arrays.asList("image of Ann", "image of Bob"), images);
        // Two images plus two message files: four in all, and no other file was written.
        assertEquals(4, mOutbox.list().length);
        // A successful mail leaves a non-empty token in EyeScan_prefs.
        assertFalse(mApp.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).getString("token", "").isEmpty());
    }

    @Test
    public void serviceWaitsForScansStillBeingZipped() throws Exception {
        register("secret");
        final CountDownLatch zipping = new CountDownLatch(1);
        // This scan's getScanImagePath blocks until the latch opens or 10 seconds pass, as if its
        // zip were still being written.
        ScanInfo bob = new ScanInfo(mApp, saveScan("Bob").getId()) {
            @Override
            public String getScanImagePath() {
                try {
                    zipping.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getScanImagePath();
            }
        };
        // The unblocked scan comes first, so it can be sent while the second waits.
        ArrayList<ScanInfo> scans = new ArrayList<>(Arrays.asList(saveScan("Ann"), bob));
        ScanSpiceRequestService service = Robolectric.buildService(ScanSpiceRequestService.class,
                mailIntent(scans, "secret")).create().startCommand(0, 1).get();
        for (int i = 0; i < 400 && TestHost.countScans(mApp, "sent == 1") < 1; i++) {
            TestHost.idleAWhile();
        }

        // Ann is sent while Bob's image is still being read.
        assertEquals(1, TestHost.countScans(mApp, "sent == 1"));
        // The service must not stop itself while a scan is still pending.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Opening the latch releases the blocked path lookup, so the second scan can be sent and
        // the service stops.
        zipping.countDown();
        for (int i = 0; i < 400 && TestHost.countScans(mApp, "sent == 1") < 2; i++) {
            TestHost.idleAWhile();
        }
        assertEquals(2, TestHost.countScans(mApp, "sent == 1"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recycledEmailRowHidesAMissingBirthDate() {
        // Only the first row has a birth date.
        ScanInfo born = new ScanInfo("a.zip", "a", Analyzer.Result.NORMAL, "Ann", "03/02/1990", new Date());
        ScanInfo undated = new ScanInfo("b.zip", "b", Analyzer.Result.NORMAL, "Bob", null, new Date());
        EmailsAdapter adapter = new EmailsAdapter(mApp, R.layout.scan_email_item, Arrays.asList(born, undated));
        FrameLayout list = new FrameLayout(mApp);

        // Row 1 is built with row 0's view passed back in, so its date block must be set to GONE
        // rather than left VISIBLE.
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_block).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.date_block).getVisibility());
    }

    @Test
    public void refusedMailLeavesTheScanUnsent() throws Exception {
        // The server knows the user under secret, while the service below mails with wrong, so the
        // mail is refused.
        register("secret");
        ArrayList<ScanInfo> scans = new ArrayList<>(Collections.singletonList(saveScan("Ann")));

        Robolectric.buildService(ScanSpiceRequestService.class, mailIntent(scans, "wrong")).create().startCommand(0, 1);
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TestHost.idleAWhile();
        }

        // The toast is message_not_sent formatted with the name, then ". " and the server's
        // reason.
        assertEquals(String.format(mApp.getString(R.string.message_not_sent), "Ann") + ". Wrong password",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestHost.countScans(mApp, "sent == 1"));
        assertEquals(0, mOutbox.list().length);
    }

    @Test
    public void forgottenPasswordIsMailedAndTheAccountRemoved() throws Exception {
        AccountManager manager = AccountManager.get(mApp);
        manager.addAccountExplicitly(new Account(EMAIL, EyescanAccount.ACCOUNT_TYPE), "secret", null);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The server does not know the user yet.
        activity.findViewById(R.id.forgot_button).performClick();
        // Waits for the first toast, which carries the server's refusal.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TestHost.idleAWhile();
        }
        assertEquals("The password was not restored. Unknown user", ShadowToast.getTextOfLatestToast());

        // Once the user is registered, the same click gets a new password mailed, and the app
        // removes the local account; the loop waits for that.
        register("secret");
        activity.findViewById(R.id.forgot_button).performClick();
        for (int i = 0; i < 400 && manager.getAccountsByType(EyescanAccount.ACCOUNT_TYPE).length > 0; i++) {
            TestHost.idleAWhile();
        }

        assertEquals(0, manager.getAccountsByType(EyescanAccount.ACCOUNT_TYPE).length);
        File[] mails = mOutbox.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        // Takes everything after "Your new password: " up to the newline.
        Matcher password = Pattern.compile("Your new password: (.*)\n").matcher(mail);
        assertTrue(mail, mail.startsWith("To: " + EMAIL) && password.find());
        // The app takes only four digits; the server takes mails under the new password.
        assertTrue(password.group(1), password.group(1).matches("[0-9]{4}"));
        // register asserts a true result, so the mailed password must be accepted.
        register(password.group(1));
    }

    private Intent mailIntent(ArrayList<ScanInfo> scans, String password) {
        // The same extras the mail form would put in: recipient, sender, scans as parcelables, and
        // the account's email and plain password.
        return new Intent(mApp, ScanSpiceRequestService.class)
                .putExtra(ScanSpiceRequestService.RECIPIENT_EXTRA, "doctor@example.com")
                .putExtra(ScanSpiceRequestService.SENDER_EXTRA, "Dr. Smith")
                .putParcelableArrayListExtra(ScanSpiceRequestService.SCANS_EXTRA, scans)
                .putExtra(ScanSpiceRequestService.EMAIL_EXTRA, EMAIL)
                .putExtra(ScanSpiceRequestService.PASSWORD_EXTRA, password);
    }

    /**
     * The server learns the user from a first mail, here one without scans.
     */
    private void register(String password) throws Exception {
        // A mail request with an empty MailData array, carrying the MD5 of the password; the email
        // fills both of the first two UserData fields.
        EyescanServerRequest request = new EyescanServerRequest(new RestApi.MailData[0],
                new RestApi.UserData(EMAIL, EMAIL, Md5.encodeMd5(password)), "mail", "");
        // The request runs directly, outside RoboSpice, so it needs its own factory;
        // loadDataFromNetwork blocks until the answer arrives.
        request.setHttpRequestFactory(new NetHttpTransport().createRequestFactory());
        assertTrue(request.loadDataFromNetwork().result);
    }

    private ScanInfo saveScan(String name) throws Exception {
        // The JPEG holds only the text "image of" plus the name, so outbox images compare as text;
        // the zip password is the name itself.
        File jpeg = mFolder.newFile(name + ".jpg");
        Files.write(jpeg.toPath(), ("image of " + name).getBytes("UTF-8"));
        File zip = new File(mFolder.getRoot(), name + ".zip");
        assertTrue(Zipper.zipWithPassword(jpeg, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), zip, name));
        ScanInfo scan = new ScanInfo(zip.getPath(), name, Analyzer.Result.NORMAL, name, null, new Date());
        // Reading back by the saved id gives a ScanInfo that has its database id, which getId()
        // needs.
        return new ScanInfo(mApp, scan.saveToDatabase(mApp));
    }


    /**
     * Fires the toolbar's send item as a tap would, then idles so the fragment change takes
     * effect.
     */
    private void clickSend(Fragment fragment) {
        ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.send_action, 0);
        TestHost.idleAWhile();
    }
}
