package com.syrabex.eyescan;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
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

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: the scanner screen, OpenCV's pupil analysis and the capture path on the host's camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EyeScanningTest.ShadowStoppableSession.class)
public class EyeScanningTest {
    private EyeScanActivity mActivity;
    private Fragment mScanner;

    @Before
    public void startScanner() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("wizard_passed", true).commit();
        TestHost.addBackCamera(app);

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
        analyzer.setListener(frameListener());

        double normal = analyze(analyzer, "eye_pupil16.jpg").getPupilDiameter();
        assertEquals(4.390243902439025, normal, 1e-9);
        assertEquals(Analyzer.Result.NORMAL, Analyzer.getResultFromDiametr(normal));
        double abnormal = analyze(analyzer, "eye_pupil28.jpg").getPupilDiameter();
        assertEquals(8.210526315789474, abnormal, 1e-9);
        assertEquals(Analyzer.Result.ABNORMAL, Analyzer.getResultFromDiametr(abnormal));
        assertNull(analyze(analyzer, "no_eye.jpg"));
    }

    @Test
    public void fiveMeasurementsShowMedianScanInPreview() throws Exception {
        Toolbar toolbar = (Toolbar) mScanner.getView().findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.results));
        assertNotNull(toolbar.getMenu().findItem(R.id.settings));
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "opencv/data/" + YuvToRGB.CLASSIFIER_FILENAME).isFile());

        YuvToRGB.OnNewFrameListener camera = cameraListener();
        double[] diameters = {4.0, 2.0, 5.0, 3.0, 6.0};
        for (int i = 0; i < diameters.length; i++) {
            // Each scan is told apart by its width.
            camera.analyseEyeMeasurement(diameters[i], Bitmap.createBitmap(10 + i, 8, Bitmap.Config.ARGB_8888));
        }
        shadowOf(getMainLooper()).idle();

        Fragment preview = mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(preview instanceof ResultPreviewFragment);
        assertEquals(4.0, preview.getArguments().getDouble("diameter"), 0);
        ImageView scan = (ImageView) preview.getView().findViewById(R.id.scan_result_img);
        assertEquals(10, ((BitmapDrawable) scan.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void measurementLeftAloneShowsTryAgainDialog() throws Exception {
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
        @Implementation
        protected void abortCaptures() {}

        @Implementation
        protected void stopRepeating() {}
    }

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
        return (YuvToRGB.OnNewFrameListener) field(field(mScanner, "mCameraHelper"), "mOnFrameListener");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static YuvToRGB.OnNewFrameListener frameListener() {
        return new YuvToRGB.OnNewFrameListener() {
            public void onFrame(Bitmap bmp) {}
            public void drawEyeBorderFrame(float x, float y, float width, float height) {}
            public void analyseEyeMeasurement(double pupilDiameter, Bitmap image) {}
            public boolean isReady() { return true; }
        };
    }
}
