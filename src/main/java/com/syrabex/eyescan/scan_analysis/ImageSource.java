package com.syrabex.eyescan.scan_analysis;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * Supplies an image to the analyser as a grey Mat or bitmap, with size, rotation and release.
 */
public interface ImageSource {
    Mat toGreyMat();
    Bitmap toBitmap();
    void realese();
    int getHeight();
    int getWidth();
    void rotate(int rotation);
}
