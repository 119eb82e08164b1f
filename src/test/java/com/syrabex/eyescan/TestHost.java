package com.syrabex.eyescan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.provider.ScanDbContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of the device and the system that the host (Robolectric) leaves to the tests.
 */
public class TestHost {

    /** A back camera with one preview size, as the scanner asks for. */
    public static void addBackCamera(Context context, String id) {
        Size size = new Size(1280, 960);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCamera = shadowOf(camera);
        shadowCamera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCamera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowCamera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                // 0x21: the internal format of JPEG (HAL_PIXEL_FORMAT_BLOB).
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(size).addOutputSize(0x21, size).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, camera);
    }

    /**
     * Runs what the main looper holds, 50 ms of its clock on (Picasso holds its results that long),
     * and gives the background threads (loaders, RoboSpice, Picasso) time.
     */
    public static void idleAWhile() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many scans the app's provider holds that match the selection. */
    public static int countScans(Context context, String selection) {
        Cursor cursor = context.getContentResolver().query(ScanDbContract.ScanEntry.CONTENT_URI,
                ScanInfo.PROJECTION, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Binds RoboSpice's service as the system would, so SpiceManager gets its binder. */
    public static void bindSpiceService(Application app) {
        Intent spice = new Intent(app, JacksonGoogleHttpClientSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonGoogleHttpClientSpiceService.class),
                Robolectric.buildService(JacksonGoogleHttpClientSpiceService.class).create().get().onBind(spice));
    }
}
