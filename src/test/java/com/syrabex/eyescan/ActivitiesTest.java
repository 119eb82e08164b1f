/*
 * Walks the app's screens as a user joins them, each built as a real activity under Robolectric.
 * Before every test the host gets a back camera "0" and a bound spice service. The tests cover the
 * first-run wizard into registration and the scanner, registration's input checks, the sign-in
 * gate, settings with clearing of results, and the results list with delete undo and the detail
 * screen. State passes between screens through the "EyeScan_prefs" preferences, the account
 * manager and the scan database. The test both seeds these stores and checks them. The helpers
 * idle the main looper around every click. start also checks the class of each started intent
 * before building that activity.
 */
package com.syrabex.eyescan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrabex.eyescan.account.EyescanAccount;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.fragments.FinalResultFragment;
import com.syrabex.eyescan.fragments.NoSentResultsFragment;
import com.syrabex.eyescan.fragments.ResultPreviewFragment;
import com.syrabex.eyescan.fragments.ScannerFragment;
import com.syrabex.eyescan.scan_analysis.Analyzer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Holds the flags the screens read and write: wizard_passed, has_password, vibrate and
     * flashlight.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);

    @Before
    public void setUpHost() {
        TestHost.addBackCamera(mApp, "0");
        TestHost.bindSpiceService(mApp);
    }

    @Test
    public void firstRunGoesThroughTheWizardToTheScanner() {
        Activity launcher = Robolectric.buildActivity(EyeScanActivity.class).setup().get();
        // start fails unless the launcher's next started intent names WizardActivity.
        WizardActivity wizard = start(launcher, WizardActivity.class);
        click(wizard, R.id.get_started_button);
        click(wizard, R.id.next_button);
        Intent registration = shadowOf(wizard).getNextStartedActivity();
        AuthenticatorActivity authenticator = Robolectric.buildActivity(AuthenticatorActivity.class,
                registration).setup().get();
        // Opened from the wizard's intent, the steps indicator is visible; the registration test
        // below opens the screen without that intent and finds it invisible.
        assertEquals(View.VISIBLE, authenticator.findViewById(R.id.steps).getVisibility());

        // A cancelled registration still lets the wizard reach its start button.
        shadowOf(wizard).receiveResult(registration, Activity.RESULT_CANCELED, null);
        click(wizard, R.id.start_button);
        EyeScanActivity scanner = start(wizard, EyeScanActivity.class);
        // Finishing the wizard stores wizard_passed, and the scanner opens with ScannerFragment in
        // its container.
        assertTrue(mPrefs.getBoolean("wizard_passed", false));
        assertTrue(scanner.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScannerFragment);
    }

    @Test
    public void registrationRefusesBadInputAndCreatesTheAccount() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.steps).getVisibility());
        // The steps run in order on one screen. A three-digit password is refused. Four digits are
        // accepted, and the same field then takes the confirmation: a different value is refused
        // and the same value accepted. A malformed e-mail is refused before a valid one finishes
        // the screen.
        enter(activity, R.id.password_input, "123", R.string.password_length_warning);
        enter(activity, R.id.password_input, "1234", 0);
        enter(activity, R.id.password_input, "1243", R.string.passwords_dont_match);
        enter(activity, R.id.password_input, "1234", 0);
        enter(activity, R.id.email_input, "ann@", R.string.not_email);
        enter(activity, R.id.email_input, "ann@example.com", 0);

        // The account holds the entered e-mail and password, has_password is set, and the screen
        // finishes with RESULT_OK.
        Account[] accounts = AccountManager.get(mApp).getAccountsByType(EyescanAccount.ACCOUNT_TYPE);
        assertEquals("ann@example.com", accounts[0].name);
        assertEquals("1234", AccountManager.get(mApp).getPassword(accounts[0]));
        assertTrue(mPrefs.getBoolean("has_password", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInGuardsTheScanner() {
        // Both flags and an existing account make the launcher skip the wizard and ask for
        // sign-in.
        mPrefs.edit().putBoolean("wizard_passed", true).putBoolean("has_password", true).commit();
        AccountManager.get(mApp).addAccountExplicitly(
                new Account("ann@example.com", EyescanAccount.ACCOUNT_TYPE), "1234", null);
        EyeScanActivity launcher = Robolectric.buildActivity(EyeScanActivity.class).setup().get();
        // The container stays empty until sign-in returns RESULT_OK.
        assertNull(launcher.getFragmentManager().findFragmentById(R.id.fragment_container));
        Intent signInIntent = shadowOf(launcher).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();

        // A wrong password shows its toast and keeps the screen open.
        enter(signIn, R.id.password_input, "4321", R.string.incorrect_password);
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.password_input)).setText("1234");
        click(signIn, R.id.continue_button);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Handing RESULT_OK back and idling lets the launcher add the scanner fragment.
        shadowOf(launcher).receiveResult(signInIntent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScannerFragment);
    }

    @Test
    public void settingsPersistAndClearResults() throws Exception {
        // An empty file at the saved scan's path lets the test check that clearing results deletes
        // the file as well as the row.
        File image = new File(mApp.getFilesDir(), "scan.zip");
        assertTrue(image.createNewFile());
        new ScanInfo(image.getPath(), "pw", Analyzer.Result.NORMAL, "Ann", null, new Date())
                .saveToDatabase(mApp);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each switch click turns its preference from the default false to true.
        click(settings, R.id.vibrate_switcher);
        click(settings, R.id.flashlight_switcher);
        assertTrue(mPrefs.getBoolean("vibrate", false) && mPrefs.getBoolean("flashlight", false));
        // The password switch clears has_password and opens AuthenticatorActivity.
        click(settings, R.id.password_switcher);
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(mPrefs.getBoolean("has_password", false));

        // Clearing asks through a dialog. Only after its positive button is clicked and the looper
        // idled are there no scan rows and no file left.
        click(settings, R.id.clear_results_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, TestHost.countScans(mApp, null));
        assertFalse(image.exists());

        mPrefs.edit().putBoolean("wizard_passed", true).commit();
        EyeScanActivity scanner = Robolectric.buildActivity(EyeScanActivity.class).setup().get();
        // A capture with no image and diameter 4.0 vibrates, with vibrate switched on above, and
        // puts ResultPreviewFragment in the container.
        scanner.onScanCaptured(null, 4.0);
        scanner.startActivityForResult(new Intent(scanner, ResultsActivity.class), 3);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).isVibrating());
        assertTrue(scanner.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ResultPreviewFragment);
        // A cancelled ResultsActivity sends the scanner back to ScannerFragment.
        shadowOf(scanner).receiveResult(new Intent(scanner, ResultsActivity.class), Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(scanner.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScannerFragment);
    }

    @Test
    public void resultsOpenADetailAndUndoADelete() {
        new ScanInfo("/none.zip", "pw", Analyzer.Result.ABNORMAL, "Bob", "01/02/1990", new Date())
                .saveToDatabase(mApp);
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        ListView list = newResults(results);
        waitForRow(list);
        // Delete only marks the row with scan_deleted = 1, which lets the snackbar action set it
        // back to 0.
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, TestHost.countScans(mApp, "scan_deleted == 1"));
        results.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, TestHost.countScans(mApp, "scan_deleted == 0"));

        // The undo changes the data, so the loader must refill the list before it is used again.
        waitForRow(list);
        // The sent tab swaps to the subscription offer; the new tab keeps opening scans after it.
        ViewPager pager = (ViewPager) current(results).getView().findViewById(R.id.viewpager_container);
        pager.setCurrentItem(1);
        TestHost.idleAWhile();
        // The sent tab's page is at index 1 of the pager's child fragments.
        assertTrue(current(results).getChildFragmentManager().getFragments().get(1) instanceof NoSentResultsFragment);
        pager.setCurrentItem(0);
        // The list is fetched again from the first page's fragment after paging back, before its
        // row is clicked.
        list = newResults(results);
        waitForRow(list);
        // Clicking the row replaces the results fragment with FinalResultFragment, which shows the
        // saved name and date of birth.
        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(current(results) instanceof FinalResultFragment);
        View detail = current(results).getView();
        assertEquals("Bob", ((TextView) detail.findViewById(R.id.full_name)).getText().toString());
        assertEquals("01/02/1990", ((TextView) detail.findViewById(R.id.date_of_birth)).getText().toString());
    }

    /**
     * ResultsActivity keeps its fragments in the support manager, while the EyeScanActivity checks
     * above use the platform getFragmentManager.
     */
    private static android.support.v4.app.Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the loader to fill the list, after a change too. */
    private static void waitForRow(ListView list) {
        // The first idle also covers a list that already had rows before a change. The loop then
        // waits until the loader delivers at least one row, and the final idle runs what the
        // refill posted.
        TestHost.idleAWhile();
        while (list.getCount() == 0) {
            TestHost.idleAWhile();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The list of the "new" tab, the pager's first page. */
    private static ListView newResults(FragmentActivity results) {
        return (ListView) current(results).getChildFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.results_list);
    }


    /** Types into the field, clicks "next", and checks the toast (0: no new toast). */
    private static void enter(Activity activity, int field, String text, int toast) {
        // The count is taken before the click so that "no new toast" can be checked by count.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) activity.findViewById(field)).setText(text);
        // Registration has next_button and sign-in only continue_button, so the helper clicks
        // whichever the screen holds.
        click(activity, activity.findViewById(R.id.next_button) != null ? R.id.next_button : R.id.continue_button);
        if (toast == 0) {
            assertEquals(toasts, ShadowToast.shownToastCount());
        } else {
            // Only the latest toast's text is compared with the expected string.
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void click(Activity activity, int id) {
        // Idling before the click settles pending work, and idling after runs what the click
        // posted.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
