package com.syrabex.eyescan.utils;

import android.graphics.Bitmap;
import android.util.Log;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Keeps a scan image and its thumbnail in an AES-encrypted zip archive.
 */
public class Zipper {
    public static final String THUMB_NAME = "thumb.png";
    private static final String TAG = "Zipper";

    /**
     * Puts the JPEG first, then the thumbnail as thumb.png. Returns false if anything fails.
     */
    public static boolean zipWithPassword(File jpeg, Bitmap thumb, File zip, String password) {
        ZipFile zipFile = null;
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

            zipFile = new ZipFile(zip, password.toCharArray());
            zipFile.addFile(jpeg, parameters);

            ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbBytes);
            parameters.setFileNameInZip(THUMB_NAME);
            zipFile.addStream(new ByteArrayInputStream(thumbBytes.toByteArray()), parameters);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot zip " + jpeg, e);
            return false;
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Reads one entry of the archive; a null fileName means the image, the first entry. Returns
     * null when the archive, the entry or the password is wrong.
     */
    public static byte[] getZippedFileBytes(String zipPath, String fileName, String password) {
        ZipFile zipFile = null;
        InputStream in = null;
        try {
            zipFile = new ZipFile(zipPath, password.toCharArray());
            FileHeader header = fileName == null
                    ? zipFile.getFileHeaders().get(0) : zipFile.getFileHeader(fileName);
            in = zipFile.getInputStream(header);
            return IOUtils.toByteArray(in);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + fileName + " from " + zipPath, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(zipFile);
        }
    }
}
