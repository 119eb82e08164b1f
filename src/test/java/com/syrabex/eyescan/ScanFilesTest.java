/*
 * Drives a scan through EyeScanActivity and checks what gets stored, then shows stored scans
 * through ResultsActivity. The activity takes a captured image, a birth date and a name, and runs
 * the analysis on another thread. That work ends by starting ResultsActivity with the new row id.
 * The ScanInfo read from that id points at a zip that Zipper opens only with the matching
 * password. The second test writes such a zip and its row by hand, then waits for bitmaps to reach
 * the list tile, the detail view and the view sendScan fills.
 */
package com.syrabex.eyescan;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.scan_analysis.Analyzer;
import com.syrabex.eyescan.utils.Zipper;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scans saved as password-zipped files and shown through zip: URIs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanFilesTest {
    /**
     * Robolectric builds a new application for each test; both tests write into the EyeScan folder
     * under its external files dir.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void analysedScanIsZippedUnderItsPasswordAndReadBack() throws Exception {
        // commit() writes synchronously, so wizard_passed is stored before create() runs.
        mApp.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("wizard_passed", true).commit();
        // Not resumed, so the scanner opens no camera before the preview replaces it.
        ActivityController<EyeScanActivity> controller = Robolectric.buildActivity(EyeScanActivity.class).create().start();
        // Hands the activity a captured image with the value 4.4; idling the looper runs the UI
        // work it posts.
        controller.get().onScanCaptured(eyeBytes(), 4.4);
        shadowOf(getMainLooper()).idle();
        // The click opens the DatePickerDialog; idling lets it show before the activity is
        // recreated.
        controller.get().findViewById(R.id.date_block).performClick();
        shadowOf(getMainLooper()).idle();
        // The open picker comes back when the activity is recreated, as on a rotation.
        EyeScanActivity activity = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The restored picker must start at today's day of month, so no earlier date was chosen.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        // Calendar months are zero-based, so FEBRUARY is 1. Picking 3 February 1990 must show
        // 03/02/1990: day, then month, both two digits.
        picker.updateDate(1990, Calendar.FEBRUARY, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("03/02/1990", ((TextView) activity.findViewById(R.id.date_of_birth)).getText().toString());
        ((EditText) activity.findViewById(R.id.full_name)).setText("Ann");
        // The analysis runs off the main thread; Robolectric records the started ResultsActivity
        // instead of launching it.
        activity.findViewById(R.id.analyse_button).performClick();

        Intent started = null;
        // Polls up to 250 times at 40 ms, about ten seconds, for the recorded intent.
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(40);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ResultsActivity.class.getName(), started.getComponent().getClassName());
        // The analysis thread ends with its result.
        boolean analysing = true;
        // Polls up to 100 times at 20 ms until no live thread is named AnalysisThread, so the row
        // and files are read only after it exits.
        for (int i = 0; i < 100 && analysing; i++) {
            Thread.sleep(20);
            analysing = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                analysing |= thread.getName().equals("AnalysisThread");
            }
        }
        assertFalse(analysing);

        // result_id carries the saved row id; -1 is only the default when the extra is absent.
        ScanInfo scan = new ScanInfo(mApp, started.getLongExtra("result_id", -1));
        String path = scan.getScanImagePath();
        String password = scan.getPassword();
        assertEquals("Ann", scan.getAnalysedPersonName());
        assertEquals("03/02/1990", scan.getAnalysedPersonBirthDate());
        assertEquals(Analyzer.Result.NORMAL, scan.getScanResult());
        // At least eight letters or digits; the password doubles as the assertion message, so a
        // bad value is printed.
        assertTrue(password, password.matches("[A-Za-z0-9]{8,}"));
        File dir = new File(mApp.getExternalFilesDir(null), "EyeScan");
        assertEquals(dir, new File(path).getParentFile());
        // The zip's name is eyescan_ followed only by digits and underscores.
        assertTrue(path, new File(path).getName().matches("eyescan_[0-9_]+\\.zip"));
        // The plain JPEG goes once it is zipped.
        assertEquals(Arrays.asList(new File(path).getName()), Arrays.asList(dir.list()));

        // The mail service reads the image this way.
        byte[] image = Zipper.getZippedFileBytes(path, null, password);
        // A null entry name reads the main image; FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // GraphicsMode NATIVE makes BitmapFactory really decode, so the stored image must be 1024
        // pixels high.
        assertEquals(1024, bitmap.getHeight());
        // thumb.png is a second entry in the same zip, readable under the same password.
        byte[] thumb = Zipper.getZippedFileBytes(path, "thumb.png", password);
        assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));

        // A password with one extra character, a different one, or none must all make
        // getZippedFileBytes return null.
        assertNull(Zipper.getZippedFileBytes(path, null, password + "x"));
        assertNull(Zipper.getZippedFileBytes(path, "thumb.png", "wrong"));
        assertNull(Zipper.getZippedFileBytes(path, null, null));
    }

    @Test
    public void zipImagesReachTheirImageViews() throws Exception {
        // The EyeScan subfolder may not exist yet in a fresh external files dir, hence mkdirs.
        File dir = new File(mApp.getExternalFilesDir(null), "EyeScan");
        dir.mkdirs();
        File jpeg = new File(dir, "eyescan_test.jpg");
        IOUtils.write(eyeBytes(), new FileOutputStream(jpeg));
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid red thumbnail lets one pixel tell the tile's source apart from the eye image.
        thumb.eraseColor(Color.RED);
        File zip = new File(dir, "eyescan_test.zip");
        assertTrue(Zipper.zipWithPassword(jpeg, thumb, zip, "Pass123"));
        // The saved row id opens the detail screen below; a null birth date is accepted.
        long id = new ScanInfo(zip.getPath(), "Pass123", Analyzer.Result.NORMAL, "Ann", null,
                new Date()).saveToDatabase(mApp);

        // With no result_id extra the activity shows the list; a red centre pixel shows the tile
        // was loaded from thumb.png in the zip.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        Bitmap tile = awaitBitmap(results, R.id.scan_preview);
        assertEquals(Color.RED, tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));

        Intent detailIntent = new Intent(mApp, ResultsActivity.class).putExtra("result_id", id);
        Activity detail = Robolectric.buildActivity(ResultsActivity.class, detailIntent).setup().get();
        // With result_id the detail view loads the full image from the zip, which must arrive 400
        // pixels wide.
        assertEquals(400, awaitBitmap(detail, R.id.scan_result_img).getWidth());

        ArrayList<ScanInfo> scans = new ArrayList<>();
        scans.add(new ScanInfo(mApp, id));
        // sendScan with one scan must load that same 400-pixel image into the list activity's
        // scan_result_img.
        results.sendScan(scans);
        assertEquals(400, awaitBitmap(results, R.id.scan_result_img).getWidth());
    }

    private byte[] eyeBytes() throws Exception {
        // Loads the eye JPEG from the root of the test resources.
        return IOUtils.toByteArray(getClass().getResourceAsStream("/eyes/eye_pupil16.jpg"));
    }

    /** Runs the main looper until Picasso has put a bitmap into the view. */
    private Bitmap awaitBitmap(Activity activity, int viewId) throws Exception {
        // Up to 200 rounds of about 50 ms of looper time plus a 20 ms sleep. The view is looked up
        // again each round because it may not exist yet. Anything but a BitmapDrawable, such as a
        // placeholder, keeps the loop waiting.
        for (int i = 0; i < 200; i++) {
            TestHost.idleAWhile();
            ImageView view = (ImageView) activity.findViewById(viewId);
            Drawable drawable = view == null ? null : view.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        throw new AssertionError("No image in view " + viewId);
    }
}
