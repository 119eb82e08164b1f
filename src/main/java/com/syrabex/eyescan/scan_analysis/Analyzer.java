/*
 * Classifies a pupil diameter as normal or abnormal by checking it against a fixed range, and can
 * do so on its own background thread. The constructor starts that thread, analyse posts one task
 * to it, and the task calls onAnalysisCompleted on that thread with the result and diameter.
 * Result maps between the enum, the integer code stored with a scan and the string and icon
 * resources shown for it.
 */
package com.syrabex.eyescan.scan_analysis;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.syrabex.eyescan.R;

public class Analyzer {
    private static final double MIN_DIAM_VALUE = 3.0;
    private static final double MAX_DIAM_VALUE = 6.5;
    private double diam;

    /**
     * Codes are 1 for NORMAL and 0 for ABNORMAL; these are the only values getResultCode can
     * return.
     */
    public enum Result {
        NORMAL(1), ABNORMAL(0);
        private final int resultCode;

        Result(int resultCode) {
            this.resultCode = resultCode;
        }
        public int getResultCode() {
                return resultCode;
        }

        public static Result resultFromCode(int codeOfResult) {
            Result result;
            switch (codeOfResult) {
                case 1:
                    result = Result.NORMAL;
                    break;
                case 0:
                    result = Result.ABNORMAL;
                    break;
                default:
                    // Any code other than 0 or 1 is read as NORMAL.
                    result = NORMAL;
            }
            return result;
        }

        public int getResultNameResource () {
            int name;
            switch (resultCode) {
                case 1:
                    name = R.string.normal_result;
                    break;
                case 0:
                    name = R.string.abnormal_result;
                    break;
                default:
                    name = R.string.unknown_result;
            }
            return name;
        }

        public int getIconResource() {
            int resource;
            switch (resultCode) {
                case 1:
                    resource = R.drawable.normal_result;
                    break;
                default:
                    resource = R.drawable.abnormal_result;
            }
            return resource;
        }
    }

    private HandlerThread mProcessingThread;
    private Handler mProcessingHandler;
    private final ProcessingTask mTask;

    /**
     * Does nothing here; a subclass overrides it to receive the outcome. It runs on the analysis
     * thread, so work that must happen on the main thread has to be posted there.
     */
    public void onAnalysisCompleted(Result result, double diam) {

    }

    public Analyzer(double diam) {
        this.diam = diam;
        // Each Analyzer starts its own looper thread. Tasks posted to it run one at a time, in
        // order, and the thread ends once the tasks posted before a result have run.
        mProcessingThread = new HandlerThread("AnalysisThread");
        mProcessingThread.start();
        mProcessingHandler = new Handler(mProcessingThread.getLooper());
        mTask = new ProcessingTask();
    }

    /**
     * Posts the same task each time, so repeated calls before a result analyse the same diameter
     * again.
     */
    public void analyse() {
        synchronized (mTask) {
            mProcessingHandler.post(mTask);
        }
    }

    class ProcessingTask implements Runnable {

        @Override
        public void run() {
            Result result = getResultFromDiametr(diam);
            onAnalysisCompleted(result, diam);
            mProcessingThread.quitSafely();
        }
    }

    @NonNull
    public static Result getResultFromDiametr(double diam) {
        Result result = Result.ABNORMAL;
        // Both bounds are inclusive: 3.0 and 6.5 give NORMAL, 2.9 and 6.6 give ABNORMAL, and NaN
        // fails both tests and gives ABNORMAL.
        if (diam >= Analyzer.MIN_DIAM_VALUE && diam <= Analyzer.MAX_DIAM_VALUE) {
            result = Result.NORMAL;
        }
        return result;
    }
}
