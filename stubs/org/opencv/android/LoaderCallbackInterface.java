package org.opencv.android;

/**
 * Stand-in for OpenCV's Android SDK (its natives cannot load on this JVM): the callback
 * OpenCVLoader.initAsync reports the loading status to.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 1;

    void onManagerConnected(int status);
}
