/*
 * Stand-in for OpenCV's Android-only class org.opencv.android.Utils (bitmap <-> Mat conversion),
 * which the desktop package org.openpnp:opencv does not ship. Only the two overloads the app calls
 * (common/ImageEffectUtil) are here. Pixels go through Bitmap.getPixels/setPixels (non-premultiplied
 * ARGB ints), so both work on any Bitmap config and on any JVM.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills dst (re-created as height x width, CV_8UC4) with the bitmap's pixels as RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null)
            throw new IllegalArgumentException("bmp == null || mat == null");
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[j++] = (byte) (c >> 16);
            rgba[j++] = (byte) (c >> 8);
            rgba[j++] = (byte) c;
            rgba[j++] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes mat into the bitmap, which must be mutable and of the Mat's size. As in OpenCV, the
     * Mat is CV_8UC1 (gray, written opaque), CV_8UC3 (RGB, opaque) or CV_8UC4 (RGBA).
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null)
            throw new IllegalArgumentException("mat == null || bmp == null");
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (mat.dims() != 2 || mat.rows() != h || mat.cols() != w)
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match bitmap " + w + "x" + h);
        int type = mat.type();
        int cn;
        if (type == CvType.CV_8UC1) cn = 1;
        else if (type == CvType.CV_8UC3) cn = 3;
        else if (type == CvType.CV_8UC4) cn = 4;
        else throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + mat);
        byte[] data = new byte[w * h * cn];
        Mat src = mat.isContinuous() ? mat : mat.clone();
        src.get(0, 0, data);
        if (src != mat)
            src.release();
        int[] argb = new int[w * h];
        for (int i = 0, j = 0; i < argb.length; i++, j += cn) {
            int r = data[j] & 0xff;
            int g = cn == 1 ? r : data[j + 1] & 0xff;
            int b = cn == 1 ? r : data[j + 2] & 0xff;
            int a = cn == 4 ? data[j + 3] & 0xff : 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
