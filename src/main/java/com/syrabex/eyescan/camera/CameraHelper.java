/*
 * Drives a camera2 device for eye scanning: it opens a camera by lens facing on its own handler
 * thread, then builds a preview session on a SurfaceTexture. Once OpenCV is ready, the session
 * also feeds a YuvToRGB input surface, whose frame listener reports previews, eye borders and
 * pupil-diameter measurements. Calls must come in order: open, then setSurface once onOpened has
 * stored the device, then startPreview, with close tearing everything down. A single-permit
 * semaphore serializes open, reopen and close, and the device callbacks release it. Each
 * measurement is saved as a cache JPEG, and five distinct diameters or six normal readings produce
 * one median result for the ScanCapturedListener, while a 20 s gap without measurements stops the
 * session and offers a retry dialog.
 */
package com.syrabex.eyescan.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.scan_analysis.Analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class CameraHelper extends CameraDevice.StateCallback {

    public static final String TAG = CameraHelper.class.getSimpleName();
    /**
     * Milliseconds that may pass after an unfinished measurement before restartScanningRunnable
     * stops the session and asks the user to try again.
     */
    public static final int SCANNING_TIMEOUT = 20000;
    /**
     * A round finishes once this many readings have been classed NORMAL, counting repeated
     * diameters each time.
     */
    private static final int MAX_NORMAL = 6;
    /**
     * A round also finishes once the map holds this many distinct diameters.
     */
    private static final int MAX_MEASUREMENTS = 5;
    private CameraCharacteristics mCharacteristics;
    private List<Surface> mSurfaces;
    private SurfaceTexture mTexture;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    private Runnable mOnOpened;
    private Handler mCameraHandler;
    private HandlerThread mCameraThread;
    /**
     * One permit: open and reopen take it and the device callbacks give it back, while close
     * blocks on it, so close waits for a pending open to finish.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * True only while close runs, so that setSurface, startPreview and onConfigured skip work
     * against a device being torn down.
     */
    private AtomicBoolean mReleasing = new AtomicBoolean(false);

    private final CameraManager mCameraManager;
    private final Context mContext;

    private Size mPreviewSize;
    private Surface mFaceDetectionSurface;
    private FaceListener mFaceListener;
    private ScanCapturedListener mScanCapturedListener;
    private boolean scanCaptured = false;

    private boolean mOpenCvInitialized = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this helper, so
     * the timeout runnable and its dialog run there.
     */
    private Handler scanningHandler = new Handler();

    /**
     * Fires SCANNING_TIMEOUT ms after a measurement that did not finish a round, unless a newer
     * measurement cancelled it first.
     */
    private Runnable restartScanningRunnable = new Runnable() {
        @Override
        public void run() {
            // If the session already stopped repeating (close or stopRepeatingSession), the
            // timeout does nothing and no dialog appears.
            if (mSessionRepeating) {
                try {
                    if (mSession != null) {
                        mSession.abortCaptures();
                        mSession.stopRepeating();
                    }
                } catch (CameraAccessException e) {
                    Log.e(TAG, e.getMessage());
                }

                // Cleared before showing the dialog so a second firing cannot stack another
                // dialog.
                mSessionRepeating = false;
                restartScanning();
            }
        }
    };


    /**
     * Volatile because the camera thread sets it in onConfigured and the scanning handler's thread
     * reads it.
     */
    private volatile boolean mSessionRepeating = false;
    private volatile YuvToRGB mBitmapProcessor;
    private volatile int mRotation = 0;
    /**
     * Keys are diameters, so a repeated diameter replaces the earlier entry's path and size()
     * counts distinct diameters.
     */
    private volatile ArrayMap<Double, String> mMeasurements = new ArrayMap<>(MAX_MEASUREMENTS);
    private volatile int mCountNormal = 0;
    private String mCamId;
    /**
     * Suffix for temp file names; it grows with each save and returns to 0 after a finished round,
     * so names are reused in later rounds.
     */
    private int mPhotoCount = 0;

    public CameraHelper(Context context, CameraManager cameraManager, ScanCapturedListener scanCapturedListener) {
        mContext = context;
        mCameraManager = cameraManager;
        mScanCapturedListener = scanCapturedListener;
    }

    /**
     * Cancels any pending timeout and marks the session as not repeating.
     */
    private void stopRepeatingSession() {
        Log.d(TAG, "Stop Repeating");
        scanningHandler.removeCallbacks(restartScanningRunnable);
        mSessionRepeating = false;
    }

    public void setCameraOrientation(int rotation) {
        mRotation = rotation;
        // Brings negative angles into range by one addition, e.g. -90 becomes 270.
        if (mRotation < 0)
            mRotation += 360;
        // The value is also kept in mRotation, so a processor created later in initFaceDetection
        // receives it.
        if (mBitmapProcessor != null) {
            mBitmapProcessor.setRotation(mRotation);
        }
    }

    /**
     * Opens the first camera with the requested LENS_FACING. The attempt waits up to 2.5 s for the
     * open/close lock, then throws on timeout. The result arrives through onOpened/onError, not
     * through the return value.
     */
    public boolean open(int preferedFacing, Runnable onOpened, FaceListener faceListener) throws CameraAccessException {
        for (String camId : mCameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(camId);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == preferedFacing) {
                // A new handler thread per open; all device and session callbacks run on it until
                // release quits it.
                mCameraThread = new HandlerThread("Camera Thread");
                mCameraThread.start();
                mCameraHandler = new Handler(mCameraThread.getLooper());
                mCharacteristics = characteristics;
                mCamId = camId;
                mFaceListener = faceListener;
                mOnOpened = onOpened;
                try {
                    // The permit is released in onOpened, onDisconnected or onError, so this waits
                    // for any earlier open or close to finish.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }
                    Log.d(TAG, "Go open!");
                    mCameraManager.openCamera(camId, this, mCameraHandler);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            }
        }
        return false;
    }

    public void setSurface(SurfaceTexture texture, int width, int height, boolean opencvInited) {
        // The list is rebuilt on each call, and startPreview hands it to createCaptureSession, so
        // every request target must also be added here.
        mSurfaces = new ArrayList<>();
        Surface surface = new Surface(texture);
        mSurfaces.add(surface);
        mTexture = texture;
        mOpenCvInitialized = opencvInited;
        // Chooses a size the sensor can output, then sizes the texture buffers to match so the
        // preview is not scaled by the producer.
        mPreviewSize = getPreviewSize(width, height);
        mTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        // Runs before the builder is made so the face-detection surface, if OpenCV is ready,
        // becomes a second request target.
        initFaceDetection();
        try {
            if (!mReleasing.get()) {
                // mCamera must already be set by onOpened; the builder is kept and completed with
                // control settings in onConfigured.
                mPreviewRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(surface);
                if (mFaceDetectionSurface != null) {
                    mPreviewRequestBuilder.addTarget(mFaceDetectionSurface);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A non-null mPreviewSize means setSurface has run, so mSurfaces exists to receive the new
     * surface.
     */
    private void initFaceDetection() {
        if (mOpenCvInitialized && mPreviewSize != null) {
            mBitmapProcessor = new YuvToRGB(mPreviewSize);
            mFaceDetectionSurface = mBitmapProcessor.getInputSurface();
            mSurfaces.add(mFaceDetectionSurface);
            // The processor delivers bitmaps and eye data through mOnFrameListener.
            mBitmapProcessor.setListener(mOnFrameListener);
            mBitmapProcessor.setRotation(mRotation);
        }
    }

    /**
     * Receives decoded frames from YuvToRGB; mProcessingLock is true when no frame is being shown,
     * letting only one frame through at a time.
     */
    private YuvToRGB.OnNewFrameListener mOnFrameListener = new YuvToRGB.OnNewFrameListener() {
        @Override
        public boolean isReady() {
            return mProcessingLock.get();
        }

        @Override
        public void onFrame(Bitmap bmp) {
            // getAndSet(false) claims the lock, so a frame arriving while the previous one is
            // still being shown is dropped.
            if (mProcessingLock.getAndSet(false)) {
                if (bmp != null){
                    mFaceListener.showPreview(bmp);
                }
                mProcessingLock.set(true);
            }
        }

        @Override
        public void drawEyeBorderFrame(float x, float y, float width, float height) {
            mFaceListener.showEyeBorderFrame(x, y, width, height);
        }

        @Override
        public void analyseEyeMeasurement(double diameter, Bitmap scanBitmap) {
            // Each new measurement cancels the pending timeout; it is posted again below if the
            // round is still open.
            scanningHandler.removeCallbacks(restartScanningRunnable);
            Log.d(TAG, "Remove Restart");
            // After the first finished round, this instance ignores further measurements, because
            // scanCaptured is not cleared in this class.
            if (!scanCaptured) {
                // saveToTempFile recycles scanBitmap, and a null path means the write failed and
                // this reading is discarded.
                String photoPath = saveToTempFile(scanBitmap);
                if (!TextUtils.isEmpty(photoPath)) {
                    mMeasurements.put(diameter, photoPath);
                    Log.d(TAG, mMeasurements.toString());
                    Analyzer.Result diagnose = Analyzer.getResultFromDiametr(diameter);
                    if (diagnose == Analyzer.Result.NORMAL) {
                        mCountNormal++;
                    }
                    // Ends the round on five distinct diameters or six normal readings, whichever
                    // comes first.
                    if (mMeasurements.size() >= MAX_MEASUREMENTS || mCountNormal >= MAX_NORMAL) {
                        List<Double> measurmentsList = new ArrayList<>(mMeasurements.keySet());
                        Collections.sort(measurmentsList);
                        // Integer division runs before ceil, so the index is size/2: with sorted
                        // diameters 3.1, 3.4, 3.6, 3.9, 4.2 it picks index 2, which is 3.6; with
                        // four entries it takes the upper of the middle two.
                        double medianDiameter = measurmentsList.get((int) Math.ceil(measurmentsList.size() / 2));
                        measurmentsList.clear();
                        byte[] jpegScanBitmap = null;
                        try {
                            // Reads back the JPEG saved for the median diameter; if reading fails,
                            // jpegScanBitmap stays null and null goes to the listener.
                            FileInputStream is = new FileInputStream(mMeasurements.get(medianDiameter));
                            jpegScanBitmap = IOUtils.toByteArray(is);
                            is.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Measurements are " + mMeasurements.toString() + " mean is " + medianDiameter);

                        Log.d(TAG, "Pupil diameter " + medianDiameter + " mm");

                        // Must come after the read above, since it deletes every temp file, the
                        // median's included.
                        clearMeasurements();
                        mPhotoCount = 0;

                        if (!scanCaptured) {
                            scanCaptured = true;
                            mScanCapturedListener.onScanCaptured(jpegScanBitmap, medianDiameter);
                        }
                    } else {
                        Log.d(TAG, "Post Restart");
                        // Arms the timeout; if no further measurement arrives within 20 s,
                        // restartScanningRunnable stops the session and shows the retry dialog.
                        scanningHandler.postDelayed(restartScanningRunnable, SCANNING_TIMEOUT);
                    }
                }
            }
        }
    };
    private Executor mExecutor = Executors.newFixedThreadPool(1);
    /**
     * True means the frame listener is free to accept a frame.
     */
    private AtomicBoolean mProcessingLock = new AtomicBoolean(true);

    /**
     * Adds the face-detection surface to mSurfaces for the next session; the request builder gains
     * it as a target only when setSurface builds it.
     */
    public void onOpenCvInitialized() {
        mOpenCvInitialized = true;
        initFaceDetection();
    }

    public void startPreview() {
        Log.d(TAG, "Start preview");
        // Only one session may be active, so the previous one is closed before a new one is
        // requested.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (!mReleasing.get()) {
            runSession(mSurfaces);
        }
    }

    /**
     * Session creation is asynchronous; onConfigured runs on the camera thread and starts the
     * repeating preview request.
     */
    private void runSession(List<Surface> surfaces) {
        try {
            mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera is already closed or being released
                    if (mCamera == null || mReleasing.get()) {
                        return;
                    }

                    // When the session is ready, we start displaying the preview.
                    mSession = session;
                    // Auto focus should be continuous for camera preview.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                            CaptureRequest.CONTROL_MODE_AUTO);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    // Read here but not used further in this method.
                    int sensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    // The torch setting comes from the "flashlight" preference, false when absent,
                    // and applies only if the device reports a flash unit.
                    SharedPreferences preferences = mContext.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);
                    boolean isFlash = preferences.getBoolean("flashlight", false);

                    if (mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        if (isFlash) {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_TORCH);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_OFF);
                        }
                    }

                    // The built request reflects the builder's targets from setSurface plus the
                    // controls set just above.
                    mPreviewRequest = mPreviewRequestBuilder.build();
                    try {
                        // Set before setRepeatingRequest so the timeout runnable treats this
                        // session as active.
                        mSessionRepeating = true;
                        Log.d(TAG, "Start Repeating");
                        mSession.setRepeatingRequest(mPreviewRequest, new CameraCaptureSession.CaptureCallback() {
                            private void process(CaptureResult result) {
                            }

                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                process(result);
                                super.onCaptureCompleted(session, request, result);
                            }

                            @Override
                            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                super.onCaptureFailed(session, request, failure);
                                try {
                                    // Only REASON_ERROR reopens the device; REASON_FLUSHED
                                    // failures, such as those produced by abortCaptures, are
                                    // ignored here.
                                    if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                                        session.abortCaptures();
                                        session.stopRepeating();
                                        // reopen returns at once if the lock is held, so repeated
                                        // failures during a reopen start no second open.
                                        reopen(mCamId);
                                    }
                                } catch (CameraAccessException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }, mCameraHandler);
                    } catch (CameraAccessException e) {
                        Log.w(TAG, "Cannot run preview.", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.d(TAG, "Session configuration failed");
                }
            }, mCameraHandler);
        } catch (CameraAccessException e) {
            Log.w(TAG, "Cannot create capture session", e);
        }
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        Log.d(TAG, "Opened");
        mCamera = camera;
        if (mOnOpened != null){
            mOnOpened.run();
        }
        mCameraOpenCloseLock.release();
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        Log.d(TAG, "Disconnected");
        camera.close();
        mCameraOpenCloseLock.release();
        mSession = null;
        mCamera = null;
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        camera.close();
        mCamera = null;
        mCameraOpenCloseLock.release();
    }

    public boolean isOpened() {
        return mCamera != null;
    }

    public int getOrientation() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * Cancels the timeout, waits for the lock without a time limit, and holds mReleasing true so
     * session callbacks bail out during teardown.
     */
    public void close() {
        try {
            stopRepeatingSession();
            mCameraOpenCloseLock.acquire();
            mReleasing.set(true);

            Log.d(TAG, "Close");
            if (mCamera != null) {
                mOnOpened = null;
                // Closing the session first stops the repeating request before the device goes
                // away.
                if (mSession != null) {
                    mSession.close();
                }
                mCamera.close();
                mCamera = null;
            }
            // Quits the camera thread and frees the frame processor; the finally block then clears
            // mReleasing and returns the permit.
            release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mReleasing.set(false);
            mCameraOpenCloseLock.release();
        }
    }

    private void release() {
        Log.d(TAG, "Release");
        stopRepeatingSession();
        // Cleared first so later openCamera calls do not post to a looper that is quitting.
        mCameraHandler = null;
        if (mCameraThread != null) {
            // quitSafely lets already queued camera callbacks run, and join then waits for the
            // thread to end.
            mCameraThread.quitSafely();
            try {
                mCameraThread.join();
            } catch (InterruptedException e) {
                Log.w(TAG, "Oops, handler thread was interrupting during quit.", e);
            }
            mCameraThread = null;
        }

        if (mBitmapProcessor != null) {
            // The processor's input surface goes with it, so setSurface must run again before a
            // new preview.
            mBitmapProcessor.release();
            mBitmapProcessor = null;
        }

        Log.d(TAG, "Released");
    }

    /**
     * Takes the open/close lock as open() does, which onOpened or onError releases, and reopens on
     * the current mCameraHandler. While close() or another open holds the lock it does nothing.
     * onOpened then runs mOnOpened again.
     */
    private void reopen(String camId) {
        if (!mCameraOpenCloseLock.tryAcquire()) {
            return;
        }
        try {
            if (mCamera != null) {
                if (mSession != null) {
                    mSession.close();
                }
                mCamera.close();
                mCamera = null;
            }

            // On success the permit stays taken until onOpened or onError; on an exception no
            // callback will come, so it is returned below.
            mCameraManager.openCamera(camId, this, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Keeps sizes whose aspect matches aspectRatio, checked by integer arithmetic, and that are at
     * least width×height, then takes the smallest area. For aspect 4032×3024 and a 1440×1080
     * request, 1440×1080 passes (1440·3024/4032 = 1080), while 1920×1080 fails because
     * 1920·3024/4032 = 1440.
     */
    private static Size chooseOptimalSize(List<Size> choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        Size result;
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0) {
            result = Collections.min(bigEnough, new CompareSizesByArea());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            // With no match it falls back to the first listed size, whatever its aspect or size.
            result = choices.get(0);
        }

        return result;
    }

    public Size getPreviewSize(int width, int height) {

        List<Size> sizes = Arrays.asList(mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class));
        List<Size> jpegSizes = Arrays.asList(mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.JPEG));

        // The format names below are for the log only; the chosen size does not depend on them.
        int[] formats = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputFormats();
        StringBuilder sb = new StringBuilder("format =");
        for (int one : formats) {
            switch (one) {
                case ImageFormat.RGB_565:
                    sb.append(" RGB_565");
                    break;
                case ImageFormat.JPEG:
                    sb.append(" JPEG");
                    break;
                case ImageFormat.YUY2:
                    sb.append(" YUY2");
                    break;
                case ImageFormat.NV21:
                    sb.append(" NV21");
                    break;
                case ImageFormat.NV16:
                    sb.append(" NV16");
                    break;
                case ImageFormat.YV12:
                    sb.append(" YV12");
                    break;
                case ImageFormat.YUV_420_888:
                    sb.append(" YUV_420_888");
                    break;
                case ImageFormat.RAW_SENSOR:
                    sb.append(" RAW_SENSOR");
                    break;
                case ImageFormat.RAW10:
                    sb.append(" RAW10");
                    break;
                case PixelFormat.OPAQUE:
                    sb.append(" OPAQUE");
                    break;
                case PixelFormat.RGB_888:
                    sb.append(" RGB_888");
                    break;
                case PixelFormat.TRANSLUCENT:
                    sb.append(" TRANSLUCENT");
                    break;
                case PixelFormat.TRANSPARENT:
                    sb.append(" TRANSPARENT");
                    break;
                case PixelFormat.RGBA_8888:
                    sb.append(" RGBA_8888");
                    break;
                case PixelFormat.RGBX_8888:
                    sb.append(" RGBX_8888");
                    break;
                default:
                    sb.append(" UNKNOWN_").append(one);
                    break;
            }
        }

        Log.d(TAG, sb.toString());

        List<Size> candidates = new ArrayList<>();
        int sq;
        for (Size size : sizes) {
            sq = size.getHeight() * size.getWidth();
            // Keeps SurfaceTexture sizes that JPEG output also supports, with an area strictly
            // between 750,000 and 6,500,000 pixels: 1280×720 (921,600) passes, 640×480 (307,200)
            // and 4032×3024 (12,192,768) do not.
            if (sq > 750000 && sq < 6500000 && jpegSizes.contains(size)) {
                candidates.add(size);
            }
        }
        if(candidates.size() == 0) candidates=sizes;// if no mid-range size supports JPEG output - take all sizes

        // The largest candidate sets the aspect ratio that chooseOptimalSize must match.
        Size largest = Collections.max(candidates, new CompareSizesByArea());
        Size previewSize = chooseOptimalSize(candidates, width, height, largest);

        Log.d(TAG, String.format("Largest(%s)=>%s", largest, previewSize));

        return previewSize;
    }

    private void clearMeasurements() {

        // Deletes each measurement's temp JPEG before the map is emptied, then resets the normal
        // count so a new round starts from zero.
        for (String tempName : mMeasurements.values()) {
            File file = new File(tempName);
            file.delete();
        }
        mMeasurements.clear();
        mCountNormal = 0;
    }

    /**
     * Writes eyescan_temp<N>.jpg at quality 100 into the cache directory and returns its path, or
     * null if it cannot be written. The bitmap is recycled in every case, so callers must not use
     * it afterwards.
     */
    public String saveToTempFile(Bitmap bmp) {
        String temp_path;
        try {
            // The counter is post-incremented, so the first file is eyescan_temp0.jpg and later
            // rounds overwrite earlier names after the reset.
            String fileName = TEMP_SCAN_FILENAME + mPhotoCount++;
            File file = new File(mContext.getCacheDir().getPath() + File.separator + fileName + ".jpg");
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            temp_path = file.getPath();
        } finally {
            // Runs even on the early null returns, so the bitmap is recycled on every path.
            bmp.recycle();
        }
        return temp_path;
    }

    public void restartScanning() {
        // The dialog cannot be dismissed without pressing its button; it runs on the scanning
        // handler's thread and needs mContext to be able to show dialogs.
        new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle(R.string.scanning_failed_title)
                .setMessage(R.string.scanning_failed_message)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Drops this round's partial readings and temp files, then reopens the
                        // device so onOpened runs mOnOpened again.
                        clearMeasurements();
                        reopen(mCamId);
                    }
                })
                .show();
    }

    private static final String TEMP_SCAN_FILENAME = "eyescan_temp";

    /**
     * Orders sizes by pixel area; signum turns the long difference into -1, 0 or 1 for the int
     * result.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
