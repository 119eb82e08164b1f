/*
 * Checks the subscription catalogue of month, half-year and year plans as listed by
 * SettingsActivity and by the empty sent tab of ResultsActivity. It also checks how store
 * purchases and a server answer change the state shown. StoreBilling's static paid flag decides
 * how a purchase is answered and is reset after each test. Rows are found by their label after
 * forcing a layout, because a ListView has child views only for rows it has laid out.
 */
package com.syrabex.eyescan;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.syrabex.eyescan.server_requests.RestApi;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscriptions catalogue, its state and buying through the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @After
    public void answerUnpaidAgain() {
        // The flag is static, so a paid answer would otherwise carry into later tests.
        StoreBilling.setAnswerPaid(false);
    }

    @Test
    public void subscriptionsScreenAndEmptySentTabListTheCatalogue() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertCatalogue(openSubscriptions(settings));

        Activity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        ((TabLayout) results.findViewById(R.id.tabs)).getTabAt(1).select();
        // The tab's list appears asynchronously; polls up to 50 rounds for it.
        for (int i = 0; i < 50 && results.findViewById(R.id.subscriptions_list) == null; i++) {
            TestHost.idleAWhile();
        }
        assertCatalogue((ListView) results.findViewById(R.id.subscriptions_list));
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesTheStateInactive() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = openSubscriptions(settings);
        // With the unpaid answer, buying the year plan must change nothing.
        click(list, R.string.subscription_year);

        // No subscription is stored, child 0 still offers buy_subscription, and the year row keeps
        // its price.
        assertNull(SubscriptionManager.getActiveSubscription(settings));
        assertEquals(settings.getString(R.string.buy_subscription),
                ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("$23.99", row(list, R.string.subscription_year)[1]);

        // Robolectric's Activity.onBackPressed only finishes; the framework's pops the screen.
        settings.getFragmentManager().popBackStackImmediate();
        shadowOf(getMainLooper()).idle();
        // Back on the settings screen, subscr_state must read inactive.
        assertEquals(settings.getString(R.string.inactive), text(settings, R.id.subscr_state));
    }

    @Test
    public void validServerAnswerAndPaidPurchaseMakeASubscriptionActive() {
        RestApi.RequestResult answer = new RestApi.RequestResult();
        // A valid answer of type subscription_half_year is stored before the activity is built, so
        // settings shows active from its first bind.
        answer.subscribe_valid = true;
        answer.subscribtion_type = "subscription_half_year";
        SubscriptionManager.setSubscription(RuntimeEnvironment.getApplication(), answer);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.active), text(settings, R.id.subscr_state));

        ListView list = openSubscriptions(settings);
        String active = settings.getString(R.string.active);
        // The active plan's row shows active in place of its price, and the scans left show the
        // infinity text.
        assertEquals(active, row(list, R.string.subscription_half_year)[1]);
        assertEquals(settings.getString(R.string.left_subscriptions_infinity_text),
                text(settings, R.id.left_subscriptions_amount));

        // With a paid answer, buying the year plan moves active to the year row and gives the
        // half-year row its price back.
        StoreBilling.setAnswerPaid(true);
        click(list, R.string.subscription_year);
        assertEquals(active, row(list, R.string.subscription_year)[1]);
        assertEquals("$14.99", row(list, R.string.subscription_half_year)[1]);
    }

    private static ListView openSubscriptions(Activity settings) {
        // The list opens inside the same activity; idling lets the fragment transaction run first.
        settings.findViewById(R.id.subscription).performClick();
        shadowOf(getMainLooper()).idle();
        return (ListView) settings.findViewById(R.id.subscriptions_list);
    }

    private static void assertCatalogue(ListView list) {
        // Header views are excluded, leaving three plans. Six months at $2.99 is $17.94, and
        // $14.99 is about 16% less. Twelve months is $35.88, and $23.99 is about 33% less.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("$2.99", row(list, R.string.subscription_month)[1]);
        assertNull(row(list, R.string.subscription_month)[2]);
        assertEquals("$14.99", row(list, R.string.subscription_half_year)[1]);
        assertEquals("Save 16%", row(list, R.string.subscription_half_year)[2]);
        assertEquals("$23.99", row(list, R.string.subscription_year)[1]);
        assertEquals("Save 33%", row(list, R.string.subscription_year)[2]);
    }

    private static void click(ListView list, int label) {
        View row = (View) row(list, label)[0];
        // The position is taken from the view itself, so any header rows before it are counted.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** The shown row with this label: the row, its price and its saving (null when hidden). */
    private static Object[] row(ListView list, int label) {
        // A ListView has no row children until it is measured and laid out; doing it on every call
        // makes rows reflect the latest adapter data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String wanted = list.getContext().getString(label);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a scans_amount view are skipped.
            TextView amount = (TextView) row.findViewById(R.id.scans_amount);
            if (amount != null && wanted.equals(amount.getText().toString())) {
                TextView save = (TextView) row.findViewById(R.id.price_save);
                return new Object[] {row, text(row, R.id.price),
                        save.getVisibility() == View.VISIBLE ? save.getText().toString() : null};
            }
        }
        // Only rows laid out within the 800-pixel height are searched, so a row further down is
        // reported missing.
        throw new AssertionError("no row " + wanted);
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window from its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
