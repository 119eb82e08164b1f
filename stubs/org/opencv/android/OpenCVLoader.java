package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV's Android SDK (its natives cannot load on this JVM): loads the natives of
 * OpenCV's Java API from org.openpnp:opencv, then reports the status to the callback.
 */
public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        try {
            nu.pattern.OpenCV.loadLocally();
        } catch (Error e) {
            // An unknown platform or a library that fails to link.
            Log.e(TAG, "Cannot load OpenCV " + version, e);
            callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
            return false;
        }
        callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        return true;
    }
}
