package com.syrabex.eyescan.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies an asset to dir under the external storage directory, where FaceAnalyzer loads the
     * cascade from. Returns the copy's path, or null when copying fails.
     */
    public static String copyFromAssetsToExternalStorage(Context context, String fileName, String dir) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(FileUtils.class.getName(), "Cannot copy " + fileName, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
