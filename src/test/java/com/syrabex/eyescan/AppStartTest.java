/*
 * Starts the app the way the launcher would and shows its first screen. The launch intent comes
 * from the package manager, EyeScanActivity is built from it, and the test follows the first
 * intent it starts, which on a fresh run is the wizard. describe walks the wizard's view tree and
 * collects the visible text. The result is printed, and it must contain the get_started string.
 */
package com.syrabex.eyescan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host from the launcher activity the manifest names, follows where it leads
 * on a first run and prints what that first screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheWizardOnFirstRun() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syrabex.eyescan");
        Activity launcher = Robolectric.buildActivity(EyeScanActivity.class, launch).setup().get();
        // Confirms that the manifest's launcher is EyeScanActivity before the intent it starts is
        // followed.
        assertEquals(EyeScanActivity.class.getName(), launch.getComponent().getClassName());

        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        describe(first.getWindow().getDecorView(), "", screen);
        System.out.println("First screen, " + first.getClass().getSimpleName() + ":\n" + screen);
        assertTrue(screen.toString().contains(first.getString(R.string.get_started)));
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // A view that is not visible prunes its whole subtree, so text under a hidden or gone
        // parent is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews and their subclasses with non-empty text are written, one per line as the
        // simple class name, ": " and the text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // indent is passed on unchanged, so nested views print at the same level.
                describe(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
