/*
 * Callback for preview bitmaps and eye-border rectangles forwarded from CameraHelper's frame
 * listener.
 */
package com.syrabex.eyescan.camera;

import android.graphics.Bitmap;

public interface FaceListener {
	void showPreview(Bitmap bitmap);

	void showEyeBorderFrame(float x, float y, float width, float height);
}
