/*
 * Wraps one colour Mat as an ImageSource, converting it on demand to grey for detection or to a
 * bitmap for display. rotate replaces the held Mat with a rotated copy and releases the old one,
 * so sizes read afterwards reflect the rotation.
 */
package com.syrabex.eyescan.scan_analysis;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MatImageSource implements ImageSource {
    private Mat mColorMat;

    public MatImageSource(Mat mat) {
        this.mColorMat = mat;
    }

    @Override
    public Mat toGreyMat() {
        Mat greyMat = new Mat(mColorMat.rows(), mColorMat.cols(), CvType.CV_16UC1);
        Imgproc.cvtColor(mColorMat, greyMat, Imgproc.COLOR_RGB2GRAY);
        return greyMat;
    }

    @Override
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mColorMat.width(), mColorMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mColorMat, bitmap);
        return bitmap;
    }

    @Override
    public void realese() {
        mColorMat.release();
    }

    @Override
    public int getHeight() {
        return mColorMat.height();
    }

    @Override
    public int getWidth() {
        return mColorMat.width();
    }

    @Override
    public void rotate(int angle) {
        if (angle != 0) {
            int image_x = mColorMat.width();
            int image_y = mColorMat.height();
            // Pivot choice, for a 640 by 480 image: 90 degrees pivots on (320, 320) and 270 on
            // (240, 240), with width and height swapped in the output; 180 pivots on the centre
            // (320, 240).
            float center_x = (angle <= 180) ? image_x / 2.0f : image_y / 2.0f;
            float center_y = (angle < 180) ? image_x / 2.0f : image_y / 2.0f;

            Mat rotImage = Imgproc.getRotationMatrix2D(new Point(center_x, center_y), angle, 1.0);
            //1.0 means 100 % scale
            int rect_size_x = image_x;
            int rect_size_y = image_y;
            // Angles such as 90 and 270 swap the output width and height; 180 keeps them.
            if ((angle % 180) == 90) {
                rect_size_x = image_y;
                rect_size_y = image_x;
            }

            Mat destMat = new Mat(rect_size_y, rect_size_x, mColorMat.type());
            Imgproc.warpAffine(mColorMat, destMat, rotImage, new Size(rect_size_x, rect_size_y));
            rotImage.release();

            this.mColorMat.release();
            this.mColorMat = destMat;

        }
    }
}
