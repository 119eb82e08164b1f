/*
 * Lets Picasso decode scan images stored in the encrypted archives. Picasso offers each request to
 * canHandleRequest, which accepts only the "zip" scheme. load then splits the URI path at its last
 * "/::" into the archive path and the password, and asks Zipper for the entry named by the "file"
 * parameter, or for the first entry when that parameter is absent. The bytes are decoded into a
 * bitmap that is reported as loaded from disk.
 */
package com.syrabex.eyescan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load images out of the scan archives: "zip:&lt;archive&gt;/::&lt;password&gt;" gives
 * the image, and a "file" query parameter names another entry, such as thumb.png.
 */
public class ZipRequestHandler extends RequestHandler {
    private static final String SCHEME = "zip";
    private static final String PASSWORD_SEPARATOR = "/::";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        String path = request.uri.getPath();
        // For example, the path "/x/a.zip/::Ab12" gives archive "/x/a.zip" and password "Ab12".
        int separator = path.lastIndexOf(PASSWORD_SEPARATOR);
        byte[] bytes = Zipper.getZippedFileBytes(path.substring(0, separator),
                request.uri.getQueryParameter("file"),
                path.substring(separator + PASSWORD_SEPARATOR.length()));
        // Zipper returns null on any failure, and decodeByteArray returns null for bytes that are
        // not an image, so both cases end in the IOException below.
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Cannot read " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
