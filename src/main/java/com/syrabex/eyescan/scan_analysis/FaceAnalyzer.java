/*
 * Measures the pupil in an image and reports it as a diameter scaled against an estimated iris
 * size. analyzeBitmap converts the image to grey, evens out contrast, finds eyes with a Haar
 * cascade, then for up to two of the largest eyes thresholds dark pixels and looks for a round,
 * centred contour to treat as the pupil, telling the frame listener where each eye is. Every Mat
 * made along the way goes into a shared set that is released when the call ends.
 */
package com.syrabex.eyescan.scan_analysis;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.syrabex.eyescan.camera.YuvToRGB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceAnalyzer {
    public static final String TAG = FaceAnalyzer.class.getName();

    private static final boolean DEBUG_VIEW_WHITE_ENABLED = false;
    private static final boolean DEBUG_VIEW_NOT_FOUND_ENABLED = false;
    private static final boolean DEBUG_VIEW_IRIS_ENABLED = false;
    private static final boolean DEBUG_VIEW_PUPIL_ENABLED = false;
    private static final boolean DEBUG_VIEW_RESULT_ENABLED = false;
    private static final boolean DEBUG_VIEW_GRAY_ENABLED = false;

    /**
     * Loaded on the first analyzeBitmap call from the cascade file under external storage; release
     * clears it so the next call loads it again.
     */
    private CascadeClassifier mEyeClassifier;

    private YuvToRGB.OnNewFrameListener mFrameListener;

    private boolean mIsBigImage = false;
    /**
     * Native matrices created during one analyzeBitmap call, kept so autoreleaseMats can free them
     * all in the finally block.
     */
    private Set<Mat> mMats = new HashSet<>();

    public FaceAnalyzer(boolean isBigImage) {
        this.mIsBigImage = isBigImage;
    }

    public FaceAnalyzer() {
        this(false);
    }

    public void setListener(YuvToRGB.OnNewFrameListener listener) {
        this.mFrameListener = listener;
    }

    /**
     * setListener has to be called first, since the listener is used without a null check.
     * black_level sets how dark a pixel must be to count as pupil; the method returns null when no
     * eye or no suitable pupil is found.
     */
    public EyeResult analyzeBitmap(ImageSource image, float black_level) {
        try {
            if (mEyeClassifier == null) {
                String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/opencv/data/haarcascade_eye_tree_eyeglasses.xml";
                Log.d(TAG, "file =" + filename);
                mEyeClassifier = new CascadeClassifier(filename);
            }
            int maxImgSize = Math.max(image.getWidth(), image.getHeight());
            Mat grayMat = image.toGreyMat();
            mMats.add(grayMat);
            CLAHE clahe = Imgproc.createCLAHE(3.0, new Size(6, 6));
            clahe.apply(grayMat, grayMat);
            // The face region is the whole image at the origin, so the offsets added to the eye
            // corners below are zero.
            Rect biggestFace = new Rect(0, 0, grayMat.width(), grayMat.height());

            MatOfRect eyes = new MatOfRect();
            mMats.add(eyes);
            Mat faceMat = grayMat;
            mMats.add(faceMat);

            // Scale step 1.1 and at least 2 neighbouring hits per detection; eyes smaller than 150
            // by 150 pixels are not reported and there is no upper size limit.
            mEyeClassifier.detectMultiScale(faceMat, eyes, 1.1, 2, 2,
                    new Size(150, 150),
                    new Size());
            if (eyes.toList().isEmpty()) {
                Log.d(TAG, "No eyes " + black_level);
                // A zero-sized frame tells the listener there is no eye to outline.
                mFrameListener.drawEyeBorderFrame(0.f, 0f, 0f, 0f);
                return null;
            }

            List<Rect> eyesList = eyes.toList();
            // Sorted by ascending area, so counting back from the end picks the biggest eye first,
            // then the second biggest.
            Collections.sort(eyesList,new CvRectComparator());
            int maxTest = Math.min(2,eyesList.size());
            for( int eyeNumber = 0; eyeNumber < maxTest; eyeNumber++ ) {
                Rect biggestEye = eyesList.get(eyesList.size()-eyeNumber-1);

                float frameX = biggestEye.x / (float) image.getWidth();
                float frameY = biggestEye.y / (float) image.getHeight();

                float frameW = biggestEye.width / (float) image.getWidth();
                float frameH = biggestEye.height / (float) image.getHeight();

                mFrameListener.drawEyeBorderFrame(frameX, frameY, frameW, frameH);

                Log.d(TAG,"Biggest eye size "+biggestEye.toString()   );
                Point tlPoint1 = new Point(biggestFace.tl().x + biggestEye.tl().x, biggestFace.tl().y + biggestEye.tl().y);
                Point brPoint1 = new Point(biggestFace.tl().x + biggestEye.br().x, biggestFace.tl().y + biggestEye.br().y);
                // A view that shares grayMat's pixels, so the equalisation and blur below also
                // change grayMat.
                Mat grayEyeMat = new Mat(grayMat, new Rect(tlPoint1, brPoint1));
                mMats.add(grayEyeMat);

                Imgproc.equalizeHist(grayEyeMat, grayEyeMat);
                // One hundredth of the eye width: a 250-pixel eye gives 2, raised to 3 below; an
                // eye under 100 pixels wide gets 0 and skips the blur.
                int gausRadius = grayEyeMat.cols() / 100;

                // Gaussian kernel size must be odd
                if (gausRadius > 0) {
                    if (gausRadius % 2 != 1)
                        gausRadius += 1;
                    Imgproc.GaussianBlur(grayEyeMat, grayEyeMat, new Size(gausRadius, gausRadius), gausRadius, gausRadius);
                }

                Mat blackAndWhiteEyeMat = new Mat(grayEyeMat.size(), grayEyeMat.type());
                // Inverted binary threshold: with black_level 200 the threshold is 55, so pixels
                // of 55 or less become 255 and the rest 0, leaving the dark pupil as a white blob.
                Imgproc.threshold(grayEyeMat, blackAndWhiteEyeMat, 255 - black_level, 255, Imgproc.THRESH_BINARY_INV);
                mMats.add(blackAndWhiteEyeMat);
                List<MatOfPoint> contours = new ArrayList<>();
                Mat hierarhy = new Mat();
                Imgproc.findContours(blackAndWhiteEyeMat, contours, hierarhy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
                mMats.add(hierarhy);
                mMats.addAll(contours);

                boolean isPupilFound = false;
                double radiusOfPupil = 0;
                Point centerOfPupil = new Point();
                for (MatOfPoint contour : contours) {

                    double area = Imgproc.contourArea(contour);
                    if (area > 30) {
                        Rect bRect = Imgproc.boundingRect(contour);

                        // Half the longer side of the bounding box, computed in integers: a 40 by
                        // 31 box gives 20, a 31 by 31 box gives 15.
                        double radius = Math.max(bRect.width, bRect.height) / 2;

                        double idealArea = Math.PI * radius * radius;

                        double propOfRectSides = Math.abs(1 - (double) (bRect.height) / (bRect.width));
                        // Since h/w is never negative, this only rejects boxes taller than 2.2
                        // times their width.
                        boolean isItRect = propOfRectSides <= 1.2d;

                        // Passes when the circle on that radius is at most 2.5 times the contour's
                        // area: radius 20 gives about 1256.6, so an area of about 503 or more
                        // passes.
                        boolean isItCircle = Math.abs(1 - (idealArea) / area) <= 1.5;

                        // Measured in the eye crop's own coordinates, from its centre to the
                        // candidate centre (bRect.x + radius, bRect.y + radius); both offsets must
                        // be under a tenth of the eye size.
                        double diffVetricalCenters = Math.abs(((biggestEye.height) / 2.0d) - (bRect.y + radius));
                        double diffHorisontalCenters = Math.abs(((biggestEye.width) / 2.0d) - (bRect.x + radius));
                        double normalisedDiffHorCenters = diffHorisontalCenters / (biggestEye.width);
                        double normalisedDiffVertCenters = diffVetricalCenters / (biggestEye.height);

                        if ((area > 50) && isItRect && isItCircle &&
                                (normalisedDiffHorCenters < 0.1d) &&
                                (normalisedDiffVertCenters < 0.1d)) {
                            // Of all contours that pass, the one with the largest radius becomes
                            // the pupil.
                            if (radiusOfPupil < radius) {
                                radiusOfPupil = radius;
                                centerOfPupil =new Point(bRect.x + radius, bRect.y + radius);
                                isPupilFound = true;
                            }
                        }

                    }
                }
                // A third of the larger distance from the pupil centre to the crop's left or right
                // edge, truncated: a 300-wide crop with the centre at 150 gives 50.
                int radiusOfIrisSize = (int) (Math.max(centerOfPupil.x,
                        grayEyeMat.size().width - centerOfPupil.x) / 3d);

                // Without a pupil the call ends at once and the second eye is not tried; the
                // second eye is examined only when a pupil is found that is not smaller than the
                // iris estimate.
                if (!isPupilFound) {
                    autoreleaseMats();
                    Log.d(TAG, "No Pupil " + black_level);
                    return null;
                }

                if (isPupilFound && radiusOfPupil < radiusOfIrisSize) {
                    return createEyeResult(image, radiusOfPupil, radiusOfIrisSize);
                }
            }
        } finally {
            autoreleaseMats();
        }
        return null;
    }

    @NonNull
    private EyeResult createEyeResult(ImageSource image, double radiusOfPupil, double radiusOfIrisSize) {
        // Scales the pupil-to-iris ratio by 12: pupil radius 15 against iris radius 50 gives 3.6,
        // which Analyzer.getResultFromDiametr classifies as NORMAL.
        double pupilDiameter = 12 * radiusOfPupil / radiusOfIrisSize;
        Log.d(TAG, "Pupil radius in pixels " + radiusOfPupil + " iris radius in pixels " +
                    radiusOfIrisSize +
                    " real pupil diameter " + pupilDiameter);
        return new EyeResult(pupilDiameter, image.toBitmap());
    }


    public static Bitmap createBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    private void autoreleaseMats() {
        for (Mat mat : mMats) {
            if (mat != null) mat.release();
        }
        mMats.clear();
    }

    public void release() {
        mEyeClassifier = null;
    }


    public static class EyeResult {
        private final double pupilDiameter;
        private final Bitmap photo;
        public EyeResult(double pupilDiameter, Bitmap photo) {
            this.pupilDiameter = pupilDiameter;
            this.photo = photo;
        }
        public double getPupilDiameter() {
            return pupilDiameter;
        }
        public Bitmap getPhoto() {
            return photo;
        }
    }

    public static class CvRectComparator implements Comparator<Rect> {

        @Override
        public int compare(Rect o1, Rect o2) {
            return (o1.width*o1.height) - (o2.width*o2.height);
        }
    }

}
