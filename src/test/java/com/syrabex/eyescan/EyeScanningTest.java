/*
 * Tests the scanner screen, OpenCV pupil analysis and the capture path on the host's camera. The
 * tests run with native graphics and a shadow capture session that accepts abortCaptures and
 * stopRepeating. Before each test the wizard flag and a back camera "0" are set, and the scanner
 * is built. Its preview texture is reported before resume, and every looper is idled so the camera
 * opens. Some tests drive FaceAnalyzer directly on eye images from the test resources or on a
 * composed frame, and record where it reports eye frames. Others feed YUV planes to
 * ImageSourceFactory, open cameras through CameraHelper, or use reflection to reach the helper's
 * frame listener to inject measurements and check the preview screen and the timeout dialog.
 */
package com.syrabex.eyescan;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.syrabex.eyescan.camera.CameraHelper;
import com.syrabex.eyescan.camera.YuvToRGB;
import com.syrabex.eyescan.fragments.ResultPreviewFragment;
import com.syrabex.eyescan.scan_analysis.Analyzer;
import com.syrabex.eyescan.scan_analysis.FaceAnalyzer;
import com.syrabex.eyescan.scan_analysis.ImageSource;
import com.syrabex.eyescan.scan_analysis.ImageSourceFactory;
import com.syrabex.eyescan.scan_analysis.MatImageSource;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner screen, OpenCV's pupil analysis and the capture path on the host's camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EyeScanningTest.ShadowStoppableSession.class)
public class EyeScanningTest {
    /**
     * Set by startScanner for each test; mScanner is the fragment the scanner shows first in its
     * container.
     */
    private EyeScanActivity mActivity;
    private Fragment mScanner;

    @Before
    public void startScanner() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("wizard_passed", true).commit();
        TestHost.addBackCamera(app, "0");

        ActivityController<EyeScanActivity> controller =
                Robolectric.buildActivity(EyeScanActivity.class).create().start();
        mActivity = controller.get();
        mScanner = mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The host hands the preview its texture, then the camera opens on resume.
        TextureView preview = (TextureView) mScanner.getView().findViewById(R.id.camera_view);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        controller.resume().visible();
        // The camera opens and its preview session starts on the helper's camera thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void analyzerMeasuresPupilOfEyeImages() throws Exception {
        FaceAnalyzer analyzer = new FaceAnalyzer();
        // The frame positions go into a list that is thrown away, since this test checks only
        // diameters.
        analyzer.setListener(frameListener(new ArrayList<Float>()));

        // Diameters are compared to within 1e-9, so any change in the analysis that moves them
        // fails here. getResultFromDiametr sorts the first as NORMAL and the second as ABNORMAL.
        double normal = analyze(analyzer, "eye_pupil16.jpg").getPupilDiameter();
        assertEquals(4.390243902439025, normal, 1e-9);
        assertEquals(Analyzer.Result.NORMAL, Analyzer.getResultFromDiametr(normal));
        double abnormal = analyze(analyzer, "eye_pupil28.jpg").getPupilDiameter();
        assertEquals(8.210526315789474, abnormal, 1e-9);
        assertEquals(Analyzer.Result.ABNORMAL, Analyzer.getResultFromDiametr(abnormal));
        // An image without an eye yields a null result, not a zero diameter.
        assertNull(analyze(analyzer, "no_eye.jpg"));
    }

    @Test
    public void biggestOfThreeEyesIsExaminedFirst() throws Exception {
        Bitmap eye = BitmapFactory.decodeStream(getClass().getResourceAsStream("/eyes/eye_pupil16.jpg"));
        // The three copies keep the source's 4:3 shape at heights 300, 375 and 450, with widths
        // 400, 500 and 600, and they fill the 1500-pixel width without gaps.
        Bitmap frame = Bitmap.createBitmap(1500, 450, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.LTGRAY);
        // The same eye at three sizes, the biggest on the right.
        canvas.drawBitmap(eye, null, new Rect(0, 0, 400, 300), null);
        canvas.drawBitmap(eye, null, new Rect(400, 0, 900, 375), null);
        canvas.drawBitmap(eye, null, new Rect(900, 0, 1500, 450), null);
        Mat mat = new Mat();
        Utils.bitmapToMat(frame, mat);
        List<Float> frameXs = new ArrayList<>();
        FaceAnalyzer analyzer = new FaceAnalyzer();
        analyzer.setListener(frameListener(frameXs));

        analyzer.analyzeBitmap(new MatImageSource(mat), YuvToRGB.BLACK_THRESHOLD);
        // Frame x is relative to the width, so a first frame starting past 900/1500 = 0.6 means
        // the rightmost, largest eye came first. The recorded list is the failure message.
        assertTrue(frameXs.toString(), frameXs.get(0) > 900f / 1500);
    }

    @Test
    public void yuvFramesKeepTheirColour() {
        // At 16×16 the luma plane has 256 bytes. A planar chroma plane has 64 bytes (256/4). An
        // interleaved one has 127 (256/2 − 1), as its last pair lacks the second value.
        int width = 16;
        int height = 16;
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 81);
        // Red is Y 81, U 90, V 240: planes 1 and 2 hold U and V, planar or interleaved.
        byte[][][] frames = {
                {luma, chroma(width * height / 4, 90, 90), chroma(width * height / 4, 240, 240)},
                {luma, chroma(width * height / 2 - 1, 90, 240), chroma(width * height / 2 - 1, 240, 90)}};
        for (byte[][] planes : frames) {
            Bitmap rgb = ImageSourceFactory.createFromData(planes, width, height, ImageFormat.YUV_420_888).toBitmap();
            // The bottom-left pixel must come out strongly red with little green or blue in both
            // layouts; its hex value is the failure message.
            int pixel = rgb.getPixel(0, height - 1);
            assertTrue(Integer.toHexString(pixel),
                    Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        }
    }

    @Test
    public void onlyTheFirstOfTwoBackCamerasOpens() throws Exception {
        // A second back camera "1" joins the "0" added in setup.
        TestHost.addBackCamera(mActivity, "1");
        final int[] opened = {0};
        CameraHelper helper = new CameraHelper(mActivity,
                (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE), mActivity);
        // The Runnable counts open callbacks, so a count of 2 would mean both cameras opened.
        helper.open(CameraCharacteristics.LENS_FACING_BACK, new Runnable() {
            public void run() {
                opened[0]++;
            }
        }, null);
        // Camera work runs on the helper's own thread, so every looper is idled, not just the main
        // one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        helper.close();
        assertEquals(1, opened[0]);
    }

    @Test
    public void fiveMeasurementsShowMedianScanInPreview() throws Exception {
        Toolbar toolbar = (Toolbar) mScanner.getView().findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.results));
        assertNotNull(toolbar.getMenu().findItem(R.id.settings));
        // The face classifier file must already exist under external storage once the scanner has
        // started.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "opencv/data/" + YuvToRGB.CLASSIFIER_FILENAME).isFile());

        YuvToRGB.OnNewFrameListener camera = cameraListener();
        // Sorted, the values are 2, 3, 4, 5, 6 and the median is 4.0. That is the first scan,
        // whose bitmap is 10 wide, so the preview's diameter and image width together show which
        // scan was picked.
        double[] diameters = {4.0, 2.0, 5.0, 3.0, 6.0};
        for (int i = 0; i < diameters.length; i++) {
            // Each scan is told apart by its width.
            camera.analyseEyeMeasurement(diameters[i], Bitmap.createBitmap(10 + i, 8, Bitmap.Config.ARGB_8888));
        }
        // Idling lets the scanner replace its fragment with the preview.
        shadowOf(getMainLooper()).idle();

        Fragment preview = mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(preview instanceof ResultPreviewFragment);
        assertEquals(4.0, preview.getArguments().getDouble("diameter"), 0);
        ImageView scan = (ImageView) preview.getView().findViewById(R.id.scan_result_img);
        assertEquals(10, ((BitmapDrawable) scan.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void measurementLeftAloneShowsTryAgainDialog() throws Exception {
        // After a single measurement, advancing the main looper by SCANNING_TIMEOUT brings up the
        // dialog with try_again on its positive button.
        cameraListener().analyseEyeMeasurement(4.0, Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CameraHelper.SCANNING_TIMEOUT));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.try_again),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** Robolectric's capture session lacks the two calls the timeout makes before its dialog. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowStoppableSession extends ShadowCameraCaptureSessionImpl {
        /**
         * The empty bodies let the timeout's stop calls return without doing anything.
         */
        @Implementation
        protected void abortCaptures() {}

        @Implementation
        protected void stopRepeating() {}
    }

    /**
     * Decodes a JPEG from the test resources, analyses it with BLACK_THRESHOLD, and releases the
     * source in finally even when the analysis throws.
     */
    private FaceAnalyzer.EyeResult analyze(FaceAnalyzer analyzer, String name) throws Exception {
        byte[] jpeg = IOUtils.toByteArray(getClass().getResourceAsStream("/eyes/" + name));
        ImageSource source = ImageSourceFactory.createFromJpeg(jpeg);
        try {
            return analyzer.analyzeBitmap(source, YuvToRGB.BLACK_THRESHOLD);
        } finally {
            source.realese();
        }
    }

    /** The listener CameraHelper installs on its frame processor; nothing hands it out. */
    private YuvToRGB.OnNewFrameListener cameraListener() throws Exception {
        // Reads mCameraHelper from the fragment, then mOnFrameListener from the helper.
        return (YuvToRGB.OnNewFrameListener) field(field(mScanner, "mCameraHelper"), "mOnFrameListener");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so each
        // name must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Alternates the two values, as chroma planes with a pixel stride of 2 hold them. */
    private static byte[] chroma(int length, int first, int second) {
        // For example, chroma(5, 90, 240) gives 90, 240, 90, 240, 90.
        byte[] plane = new byte[length];
        for (int i = 0; i < length; i++) {
            plane[i] = (byte) (i % 2 == 0 ? first : second);
        }
        return plane;
    }

    /** Records where each eye frame it is told to draw starts, relative to the image width. */
    private static YuvToRGB.OnNewFrameListener frameListener(final List<Float> frameXs) {
        return new YuvToRGB.OnNewFrameListener() {
            public void onFrame(Bitmap bmp) {}
            // Only x is kept; y, width and height are dropped.
            public void drawEyeBorderFrame(float x, float y, float width, float height) {
                frameXs.add(x);
            }
            public void analyseEyeMeasurement(double pupilDiameter, Bitmap image) {}
            public boolean isReady() { return true; }
        };
    }
}
