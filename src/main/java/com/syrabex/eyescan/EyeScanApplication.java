package com.syrabex.eyescan;

import android.app.Application;

import com.squareup.picasso.Picasso;
import com.syrabex.eyescan.utils.ZipRequestHandler;

/**
 * Registers the handler of the "zip:" images before any screen asks Picasso for one.
 */
public class EyeScanApplication extends Application {

    /** Picasso takes one instance a process; a host may create the application more than once. */
    private static boolean sPicassoSet;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!sPicassoSet) {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .addRequestHandler(new ZipRequestHandler())
                    .build());
            sPicassoSet = true;
        }
    }
}
