/*
 * Receives camera frames as JPEG images through an ImageReader surface and passes at most one
 * frame at a time to FaceAnalyzer for eye measurement. The reader's callback runs on a dedicated
 * handler thread and posts ProcessingTask there. Each run takes the newest image and wraps it as
 * an ImageSource. If the listener is ready and no analysis is in flight, it hands the source to an
 * AsyncTask on a single-thread executor. The result reaches the listener through
 * analyseEyeMeasurement, and the in-flight counter is lowered afterwards. Call release once when
 * done; it stops the handler thread before closing the reader.
 */
package com.syrabex.eyescan.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.syrabex.eyescan.scan_analysis.FaceAnalyzer;
import com.syrabex.eyescan.scan_analysis.ImageSource;
import com.syrabex.eyescan.scan_analysis.ImageSourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YuvToRGB {
    public static final String CLASSIFIER_FILENAME = "haarcascade_eye_tree_eyeglasses.xml";
    public static final String CLASSIFIER_DIR = "/opencv/data/";
    /**
     * Reader images arrive in this format, so each frame is a compressed image.
     */
    public static final int DETECT_FORMAT = ImageFormat.JPEG;
    public static final float BLACK_THRESHOLD = 250.0f;
    private final ImageReader mImageReader;
    /**
     * Volatile because it is set from the caller's thread and read on the handler and executor
     * threads; mRotation below is shared the same way.
     */
    private volatile OnNewFrameListener mListener;
    private volatile int mRotation = 0;
    private FaceAnalyzer mFaceAnalyzer = new FaceAnalyzer();

    private HandlerThread mProcessingThread;
    private Handler mProcessingHandler;

    private Size mSize;

    public YuvToRGB(Size dimensions) {
        mSize = dimensions;
        // With at most one image held, the previous image must be closed before acquireLatestImage
        // can return another, which is why run closes every image it acquires.
        mImageReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(),
                DETECT_FORMAT, 1);
        mProcessingThread = new HandlerThread("YuvToRgbaThread");
        mProcessingThread.start();
        mProcessingHandler = new Handler(mProcessingThread.getLooper());
        // Must come after the handler is created, because the ProcessingTask constructor registers
        // itself on mProcessingHandler, which would still be null if this ran earlier.
        mTask = new ProcessingTask();

    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    public void setListener(OnNewFrameListener listener) {
        this.mListener = listener;
        // The analyzer is given the same listener, so its callbacks and the measurement result
        // reach one object.
        this.mFaceAnalyzer.setListener(listener);
    }

    private final ProcessingTask mTask;


    public Surface getInputSurface() {
        return mImageReader.getSurface();
    }

    public void release() {
        if (mProcessingThread != null) {
            // quitSafely followed by join ensures no run call is still in progress when the
            // executor is shut down and the reader is closed.
            mProcessingThread.quitSafely();
            try {
                mProcessingThread.join();
            } catch (InterruptedException e) {
                Log.w(YuvToRGB.class.getName(), "Oops, handler thread was interrupted during quit.", e);
            }
            mProcessingThread = null;
        }
        mProcessingHandler = null;
        // shutdown accepts no new analysis but lets a running one finish.
        mTask.mExecutor.shutdown();
        mImageReader.close();
        mFaceAnalyzer.release();
        mFaceAnalyzer = null;
    }

    class ProcessingTask implements Runnable, ImageReader.OnImageAvailableListener {
        private static final int THREADS = 1;
        private int mPendingFrames = 0;
        private int mProcessAnalyze = 0;

        private AsyncTask<ImageSource, Void, FaceAnalyzer.EyeResult> mProcessTask;
        private ExecutorService mExecutor;

        public ProcessingTask() {
            mExecutor = Executors.newFixedThreadPool(THREADS);
            mImageReader.setOnImageAvailableListener(this, mProcessingHandler);
        }



        @Override
        public void run() {
            synchronized (this) {
                mPendingFrames = 0;

                // Drops any duplicate posts queued by onImageAvailable, so a burst of frames
                // collapses into a single run.
                mProcessingHandler.removeCallbacks(this);
            }

            // Takes the newest frame and discards older ones; returns null when nothing new is
            // queued.
            Image img = mImageReader.acquireLatestImage();

            if (img == null) {
                return;
            }

            // With THREADS at 1, a frame that arrives while an analysis is running is skipped and
            // only closed.
            if (mListener != null && mListener.isReady() && mProcessAnalyze < THREADS) {
                synchronized (this) {
                    ++mProcessAnalyze;
                }

                final ImageSource source = ImageSourceFactory.createFromImage(img);
                try {
                    mProcessTask = new AsyncTask<ImageSource, Void, FaceAnalyzer.EyeResult>() {
                        @Override
                        protected FaceAnalyzer.EyeResult doInBackground(ImageSource... imageSources) {
                            final ImageSource source = imageSources[0];

                            try {
                                source.rotate(mRotation);
                                return mFaceAnalyzer.analyzeBitmap(source, BLACK_THRESHOLD);
                            } catch (Exception e) {
                                // Nothing happens
                                return null;
                            } finally {
                                // Runs whether the analysis succeeds, returns null or throws.
                                source.realese();
                            }
                        }

                        @Override
                        protected void onPostExecute(FaceAnalyzer.EyeResult eyeResult) {
                            super.onPostExecute(eyeResult);
                            if (eyeResult != null) {
                                mListener.analyseEyeMeasurement(eyeResult.getPupilDiameter(), eyeResult.getPhoto());
                            }
                            synchronized (ProcessingTask.this) {
                                // Lowered even when eyeResult is null, so a failed analysis still
                                // frees the slot for the next frame.
                                --mProcessAnalyze;
                            }
                        }
                    };

                    mProcessTask.executeOnExecutor(mExecutor, source);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached on every path after a non-null acquire, which frees the reader's single
            // image slot.
            img.close();
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            synchronized (this) {
                mPendingFrames++;
                mProcessingHandler.post(this);
            }
        }
    }

    /**
     * isReady decides whether frames are analysed at all; the other callbacks carry the results.
     */
    public interface OnNewFrameListener {
        void onFrame(Bitmap bmp);

        void drawEyeBorderFrame(float xIris, float yIris, float radius, float border);

        void analyseEyeMeasurement(double pupilDiameter, Bitmap image);

        boolean isReady();
    }
}
