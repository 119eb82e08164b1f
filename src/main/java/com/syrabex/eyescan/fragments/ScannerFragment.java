/*
 * Runs the back camera preview in a TextureView and overlays eye-detection output: a debug bitmap
 * and a rectangle given in relative coordinates. Camera work goes through CameraHelper, which
 * onResume creates and onPause closes and nulls. The preview starts only once the camera is open
 * and a surface texture exists; both events call startPreview, so whichever comes second starts
 * it. OpenCV loads asynchronously; on success a cascade file is copied to external storage and the
 * helper is notified. A display listener, held from attach to detach, reapplies the
 * display-to-sensor rotation whenever the display changes.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syrabex.eyescan.EyeScanActivity;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.SettingsActivity;
import com.syrabex.eyescan.camera.CameraHelper;
import com.syrabex.eyescan.camera.FaceListener;
import com.syrabex.eyescan.utils.FileUtils;
import com.syrabex.eyescan.views.RectFrameView;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class ScannerFragment extends Fragment implements Toolbar.OnMenuItemClickListener, TextureView.SurfaceTextureListener {

    private static final String TAG = ScannerFragment.class.getName();
    private EyeScanActivity mActivity;
    private TextView mHelpArea;
    private TextureView mPreview;

    private CameraHelper mCameraHelper;

    /**
     * Written by the surface texture callbacks and read by startPreview; mTextureReady gates the
     * preview so it never starts before a surface exists.
     */
    private SurfaceTexture mSurfaceTexture;
    private float mWidth;
    private float mHeight;
    private boolean mTextureReady;

    private RectFrameView mFrameView;

    private ImageView mDebugView;
    private ImageView mDebugView2;

    private BaseLoaderCallback mLoaderCallback;
    /**
     * Once true it stays true for this instance, so later onResume calls skip initAsync; it is
     * also handed to the helper in setSurface.
     */
    private boolean mOpenCvInitialized = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an EyeScanActivity.
        mActivity = (EyeScanActivity) activity;

        // Called when the OpenCV manager connects; any status other than SUCCESS falls through to
        // the base class handling.
        mLoaderCallback = new BaseLoaderCallback(mActivity) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS: {
                        Log.i(TAG, "OpenCV loaded successfully");

                        // The cascade file is copied before the flag is set and the helper is
                        // told, so both see the file in external storage.
                        String cache = FileUtils.copyFromAssetsToExternalStorage(
                                mActivity.getApplicationContext(),
                                "haarcascade_eye_tree_eyeglasses.xml",
                                "/opencv/data/");
                        Log.i(TAG, "Haarcascade [" + cache + "]");

                        mOpenCvInitialized = true;
                        // The helper is null while paused, so a load that finishes then is
                        // recorded only in the flag, which the next setSurface call passes on.
                        if (mCameraHelper != null) {
                            mCameraHelper.onOpenCvInitialized();
                        }
                        break;
                    }
                    default: {
                        super.onManagerConnected(status);
                    } break;
                }
            }
        };

        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers callbacks on the calling thread's looper; onDetach unregisters
        // the same listener instance.
        displayManager.registerDisplayListener(mDisplayListener, null);

        mActivity.keepScreenOn(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.keepScreenOn(false);

        DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(mDisplayListener);
        // Cleared only after the listener is removed, because unregistering needs mActivity.
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_scanner, container, false);

        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.inflateMenu(R.menu.menu_scanner);
        toolbar.setOnMenuItemClickListener(this);

        mHelpArea = (TextView) fragmentView.findViewById(R.id.help_area);

        mPreview = (TextureView) fragmentView.findViewById(R.id.camera_view);
        mPreview.setSurfaceTextureListener(this);

        mDebugView = (ImageView) fragmentView.findViewById(R.id.debug_view);
        mDebugView2 = (ImageView) fragmentView.findViewById(R.id.debug_view2);
        mFrameView = (RectFrameView) fragmentView.findViewById(R.id.frame_view);

        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.results: {
                Intent intent = new Intent(mActivity, ResultsActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.settings: {
                Intent intent = new Intent(mActivity, SettingsActivity.class);
                startActivity(intent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled;
    }

    /**
     * Only display changes matter; the helper check skips them while paused, since
     * setDisplayTransformation dereferences mCameraHelper.
     */
    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int displayId) {}
        public void onDisplayRemoved(int displayId) {}

        public void onDisplayChanged(int displayId) {
            if (mCameraHelper != null) {
                setDisplayTransformation();
            }
        }
    };

    /**
     * Maps the Surface rotation constant to degrees and passes the display rotation minus the
     * sensor orientation to the helper. For example, ROTATION_90 with a sensor orientation of 90
     * gives 0, and ROTATION_0 with the same sensor gives -90, so negative angles can reach
     * setCameraOrientation. Needs both getActivity() and mCameraHelper to be non-null.
     */
    private void setDisplayTransformation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        int cameraSensorOrientation = mCameraHelper.getOrientation();
        int displayRotation = 0;

        switch (rotation) {
            case Surface.ROTATION_0: {
                displayRotation = 0;
            } break;

            case Surface.ROTATION_90: {
                displayRotation = 90;
            } break;

            case Surface.ROTATION_180: {
                displayRotation = 180;
            } break;

            case Surface.ROTATION_270: {
                displayRotation = 270;
            } break;

            // An unknown rotation value leaves displayRotation at 0.
            default: {
                break;
            }
        }

        int previewTargetAngle = 0;

        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
            previewTargetAngle = displayRotation - cameraSensorOrientation;
        }
        else {
            previewTargetAngle = displayRotation;
        }

        mCameraHelper.setCameraOrientation(displayRotation - cameraSensorOrientation);
    }

    @Override
    public void onResume() {
        super.onResume();

        // initAsync runs on every resume until the first successful load.
        if (!mOpenCvInitialized) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, mActivity.getApplicationContext(), mLoaderCallback);
        }

        // A new helper is built on each resume, matching onPause, which closes it and drops the
        // reference.
        mCameraHelper = new CameraHelper(
                getActivity(),
                (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE),
                mActivity);

        try {
            // The Runnable fires once the back camera is open, and the FaceListener receives
            // detection output; both feed startPreview and the views.
            mCameraHelper.open(CameraCharacteristics.LENS_FACING_BACK, new Runnable() {
                // init camera callback
                @Override
                public void run() {
                    startPreview();
                }
            }, new FaceListener() {

                @Override
                public void showPreview(final Bitmap bmp) {
                    // Detection callbacks can arrive off the UI thread, so view updates are posted
                    // to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDebugView.setImageBitmap(bmp);
                        }
                    });
                }

                @Override
                public void showEyeBorderFrame(final float relX, final float relY,
                                               final float relWidth, final float relHeight) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The frame view gets both the relative rectangle and its own current
                            // pixel size.
                            int realWidth = mFrameView.getWidth();
                            int realHeight = mFrameView.getHeight();
                            mFrameView.setFrameRect(relX, relY, relWidth, relHeight, realWidth, realHeight);
                        }
                    });
                }
            });

            if (mCameraHelper != null) {
                setDisplayTransformation();
            }
        } catch (CameraAccessException e) {
            // An access failure is only printed, so the preview stays off until a later onResume
            // opens the camera.
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the helper makes the display listener, the OpenCV callback and startPreview skip
        // camera work while paused.
        mCameraHelper.close();
        mCameraHelper = null;
    }

    /**
     * Starts only when the texture is ready and the helper exists and reports itself open. A call
     * that arrives before the other condition holds does nothing.
     */
    private void startPreview() {
        if (mTextureReady && mCameraHelper != null && mCameraHelper.isOpened()) {
            mCameraHelper.setSurface(mSurfaceTexture, (int) mWidth, (int) mHeight, mOpenCvInitialized);
            mCameraHelper.startPreview();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Store the surface and its size first, because startPreview below reads them.
        mSurfaceTexture = surface;

        mWidth = width;
        mHeight = height;

        mTextureReady = true;

        if (mCameraHelper != null) {
            setDisplayTransformation();
        }

        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the new surface and size; a preview that is already running is not
        // restarted.
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        mWidth = mHeight = 0;
        mTextureReady = false;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
