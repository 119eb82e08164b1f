package com.syrabex.eyescan.scan_analysis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageSourceFactory {

    /**
     * Returns null for any format other than RGBA_8888, YUV_420_888 and JPEG. RGBA and JPEG read
     * only data[0].
     */
    public static ImageSource createFromData(byte[][] data, int width, int height, int imageFormat) {
        MatImageSource mat = null;
        switch (imageFormat) {
            case PixelFormat.RGBA_8888:
                mat = createFromRgba(data[0], width, height);
                break;
            case ImageFormat.YUV_420_888:
                mat = createFromYuv420(data, width, height);
                break;
            case ImageFormat.JPEG:
                mat = createFromJpeg(data[0]);
                break;
        }
        return mat;
    }

    public static ImageSource createFromImage(Image image) {
        ImageSource result = null;
        Image.Plane[] planes = image.getPlanes();
        if (planes != null) {
            byte[][] planeBytes = new byte[planes.length][];
            for(int i=0;i<planeBytes.length;i++) {
                ByteBuffer buffer = planes[i].getBuffer();
                int size = buffer.remaining();
                byte[] data = new byte[size];
                planeBytes[i]= data;
                buffer.get(data,0,size);
            }
            result = createFromData(planeBytes, image.getWidth(), image.getHeight(), image.getFormat());
        }

        return result;
    }

    /**
     * Decodes into an RGBA Mat, then recycles the Bitmap once its pixels are copied.
     */
    public static MatImageSource createFromJpeg(byte[] jpeg) {
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Mat mat = new Mat();
        Utils.bitmapToMat(bmp, mat);
        MatImageSource result = new MatImageSource(mat);
        bmp.recycle();
        return result;
    }

    public static MatImageSource createFromRgba(byte[] rgba, int width, int height) {
        // Expects width*height*4 bytes in row order.
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return new MatImageSource(mat);
    }

    public static MatImageSource createFromYuv420(byte[][] yuv, int width, int height) {
        // The buffer holds a full-size Y plane followed by chroma, so it is 1.5 times the height:
        // 480 rows become 720.
        Mat yuvMat = new Mat(height + height/2, width, CvType.CV_8UC1);
        byte[] bufY = yuv[0];
        byte[] bufV = yuv[2];
        byte[] bufU = yuv[1];
        // Planes 1 and 2 hold U and V. With a pixel stride of 2 each is longer than a quarter of
        // the image area, and plane 2 already holds the V/U pairs of NV21.
        boolean interleaved = bufU.length > width * height / 4;

        yuvMat.put(0,0,bufY);
        // Chroma starts at row height. Planar chroma has a second part height/4 rows later, a
        // quarter of the image area further on: V then U, as in YV12. The conversion then writes
        // 3-channel RGB.
        yuvMat.put(height, 0, bufV);
        if (!interleaved) {
            yuvMat.put(height + height/4, 0, bufU);
        }
        Mat rgbMat = new Mat(height, width, CvType.CV_8UC3);

        Imgproc.cvtColor(yuvMat, rgbMat, interleaved ? Imgproc.COLOR_YUV2RGB_NV21 : Imgproc.COLOR_YUV2RGB_YV12);
        yuvMat.release();

        return new MatImageSource(rgbMat);
    }
}
