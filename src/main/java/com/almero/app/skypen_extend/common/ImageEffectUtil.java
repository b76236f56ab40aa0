/*
 * Applies one of thirteen selectable image effects to an Android bitmap and maps each effect
 * constant to a string resource for its label. getImageEffect passes the source to a private
 * converter. Most converters copy the source into an OpenCV Mat, run a chain of color conversions,
 * saturating arithmetic, blurs, morphology or random noise, and write the result into a new
 * ARGB_8888 bitmap of the source's size, releasing their Mats afterwards. The fisheye and oil
 * effects hand the work to FishEyeFilter and FloodColor instead. Every converter ends by redrawing
 * the source over its result with DST_IN, so the output takes on the source's transparency.
 */
package com.almero.app.skypen_extend.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.almero.app.skypen.jni.FloodColor;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.page.customview.FishEyeFilter;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Holds only static members; callers use the constants and the two public lookups without creating
 * an instance.
 */
public class ImageEffectUtil {
    /**
     * Effect identifiers passed as type to both getImageEffect and getImageEffectTextId, numbered
     * contiguously from 0 to 12.
     */
    public static final int BLACKWHITE = 0;
    public static final int NAGATIVE = 1;
    public static final int LOMO = 2;
    public static final int POSTERIZATION = 3;
    public static final int OLDFILM = 4;
    public static final int CATOON = 5;
    public static final int OILBRUSH = 6;
    public static final int WATERBRUSH = 7;
    public static final int OUTLINE = 8;
    public static final int FISHEYE = 9;
    public static final int COLORPENCEL = 10;
    public static final int COLORMAKER = 11;
    public static final int PENCIL = 12;

    public static final int length = 9;

    /**
     * Has no default branch, so a type outside 0 to 12 returns null and callers must handle that.
     */
    public static Bitmap getImageEffect(final Bitmap oriBitmap, final int type) {
        Bitmap result = null;

        switch(type) {
            case BLACKWHITE:
                result = convertBlackWhite(oriBitmap);
                break;
            case NAGATIVE:
                result = convertNagative(oriBitmap);
                break;
            case LOMO:
                result = convertLomo(oriBitmap);
                break;
            case POSTERIZATION:
                result = convertPosterization(oriBitmap);
                break;
            case OLDFILM:
                result = convertFilmGrain(oriBitmap);
                break;
            case CATOON:
                result = convertCatoon(oriBitmap);
                break;
            case OILBRUSH:
                result = convertOilBrush(oriBitmap);
                break;
            case WATERBRUSH:
                result = convertWaterBrash(oriBitmap);
                break;
            case OUTLINE:
                result = convertOutline(oriBitmap);
                break;
            case FISHEYE:
                result = convertFishEye(oriBitmap);
                break;
            case COLORPENCEL:
                result = convertColorPencel(oriBitmap);
                break;
            case COLORMAKER:
                result = convertColorMaker(oriBitmap);
                break;
            case PENCIL:
                result = convertPencel(oriBitmap);
                break;
        }

        return result;
    }

    /**
     * Starts from the grayscale label, so an unknown type still yields a valid resource id.
     * COLORPENCEL and PENCIL both resolve to effect_pencil.
     */
    public static int getImageEffectTextId(final int type) {
        int id = R.string.effect_grayscale;

        switch(type) {
            case BLACKWHITE:
                id = R.string.effect_grayscale;
                break;
            case NAGATIVE:
                id = R.string.effect_negative;
                break;
            case LOMO:
                id = R.string.effect_lomo;
                break;
            case POSTERIZATION:
                id = R.string.effect_posterize;
                break;
            case OLDFILM:
                id = R.string.effect_filmgrain;
                break;
            case CATOON:
                id = R.string.effect_catoon;
                break;
            case OILBRUSH:
                id = R.string.effect_oil;
                break;
            case WATERBRUSH:
                id = R.string.effect_water;
                break;
            case OUTLINE:
                id = R.string.effect_sketch;
                break;
            case FISHEYE:
                id = R.string.effect_fisheye;
                break;
            case COLORPENCEL:
                id = R.string.effect_pencil;
                break;
            case COLORMAKER:
                id = R.string.effect_marker;
                break;
            case PENCIL:
                id = R.string.effect_pencil;
                break;

        }

        return id;
    }

 	/**
 	 * Output is a single gray channel written back as an opaque RGBA bitmap, then masked by the
 	 * source alpha.
 	 */
 	private static Bitmap convertBlackWhite(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

 	    Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
 	    Mat gray = new Mat();

 	    // bitmapToMat sizes the Mat from the bitmap, with rows equal to the height, and fills it
 	    // as four-channel RGBA.
 	    Utils.bitmapToMat(src, rgba);

 	    Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_BGR2GRAY, 1);

 	    // matToBitmap accepts the one-channel Mat and writes the same gray value into each color
 	    // channel of des.
 	    Utils.matToBitmap(gray, des);
 	    // Mats hold native memory, so they are released here rather than left for garbage
 	    // collection.
 	    rgba.release();
 	    gray.release();

 	    //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        // DST_IN keeps the destination pixels scaled by the source alpha: where the source is
        // fully transparent the result is cleared, and a source alpha of 128 roughly halves the
        // result's alpha.
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
 	}

 	private static Bitmap convertNagative(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

 	    Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
 	    Mat invert = new Mat();
 	    Mat bgr = new Mat();

 	    Utils.bitmapToMat(src, rgba);

 	    // Alpha is dropped before inverting because bitwise_not would also flip an opaque alpha of
 	    // 255 to 0. A color value of 200 becomes 55, and the conversion back adds a fresh alpha of
 	    // 255.
 	    Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR);
        org.opencv.core.Core.bitwise_not(bgr, invert);
        Imgproc.cvtColor(invert, rgba, Imgproc.COLOR_BGR2BGRA);

 	    Utils.matToBitmap(rgba, des);
 	    rgba.release();
 	    invert.release();
 	    bgr.release();

        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

 	    return des;
 	}

 	private static Bitmap convertLomo(final Bitmap src) {
 	    Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat bgr = new Mat();
        Mat hsv = new Mat();

        Utils.bitmapToMat(src, rgba);
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR);
        // The Mat named hsv holds HLS data, so the channels are hue, lightness and saturation in
        // that order.
        Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HLS);

        Bitmap gradient = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gradient);
        // The gradient runs from transparent at the center to opaque black at 1.2 times half the
        // longer side. For 800x600 the radius is 480 and the corner lies 500 away, so CLAMP keeps
        // the corners fully black.
        RadialGradient vignette = new RadialGradient(src.getWidth() / 2, src.getHeight() /2,
                Math.max(src.getWidth() / 2, src.getHeight() /2) * 1.2f,
                Color.argb(0x00, 0x00, 0x00, 0x00), Color.argb(0xFF, 0x00, 0x00, 0x00),
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(vignette);
        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);

        // Saturating add: hue is unchanged, lightness rises by 30 and saturation by 80, capped at
        // 255, so a saturation of 200 ends at 255.
        org.opencv.core.Core.add(hsv, new Scalar(0, 30, 80), hsv);
        Imgproc.cvtColor(hsv, bgr, Imgproc.COLOR_HLS2BGR);
        // Lowers the first two channels by 20 and the third by 50, clamped at 0, giving the cast
        // that follows the brightening.
        org.opencv.core.Core.subtract(bgr, new Scalar(20, 20, 50), bgr);

        Utils.matToBitmap(bgr, des);
        rgba.release();
        bgr.release();
        hsv.release();

 	    //mask the bitmap
        Canvas canvas1 = new Canvas(des);
        Paint paintMask = new Paint();

        // The vignette is drawn with the default source-over mode before the xfermode is set on
        // this same Paint, so only the second draw masks. Because the mask comes last, it also
        // clears the vignette wherever the source is transparent.
        canvas1.drawBitmap(gradient, 0, 0, paintMask);
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas1.drawBitmap(src, 0, 0, paintMask);

 	    return des;
 	}

    private static Bitmap convertPosterization(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat bgr = new Mat();

        Utils.bitmapToMat(src, rgba);

        // Quantizes all four channels to steps of 32 through rounding and saturation: 100 becomes
        // 3 and then 96, and an alpha of 255 becomes 8 and then 256, saturating back to 255.
        org.opencv.core.Core.convertScaleAbs(rgba, bgr, 1/32.0, 0);
        org.opencv.core.Core.convertScaleAbs(bgr, rgba, 32.0, 0);

        Utils.matToBitmap(rgba, des);
        rgba.release();
        bgr.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

 	private static Bitmap convertFilmGrain(final Bitmap src) {
 	    Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
 	    Mat dst = new Mat();
 	    Mat bgr = new Mat();

 	    Utils.bitmapToMat(src, rgba);

 	    // Working in three channels keeps the subtraction and the grain from touching alpha.
 	    Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR);
 	    // Darkens each color channel by 80, clamped at 0, before the grain blend adds 30 back.
 	    org.opencv.core.Core.subtract(bgr, new Scalar(80, 80, 80), bgr);

        // Noise is generated at half resolution and upscaled, so each grain spans about two pixels
        // instead of one.
        Mat grayTmp = new Mat(new Size(bgr.width() / 2, bgr.height() / 2), CvType.CV_8UC1);
        // randu's upper bound is exclusive, so the noise values run from 0 to 255.
        org.opencv.core.Core.randu(grayTmp, 0, 256);
        Imgproc.resize(grayTmp, grayTmp, new Size(bgr.width(), bgr.height()));
        // Expanded to three channels because addWeighted needs inputs with matching channel
        // counts.
        Imgproc.cvtColor(grayTmp, grayTmp, Imgproc.COLOR_GRAY2BGR);

        // Output is 0.9 times the image plus 0.1 times the noise plus 30. A source value of 200
        // darkens to 120 and lands between 138 and about 163.
        org.opencv.core.Core.addWeighted(bgr, 0.9f, grayTmp, 0.1f, 30, dst);

 	    Utils.matToBitmap(dst, des);
 	    rgba.release();
 	    bgr.release();
 	    dst.release();
 	    grayTmp.release();

 	    //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

 	    return des;
 	}

 	private static Bitmap convertFishEye(final Bitmap src) {
        FishEyeFilter fishEye = new FishEyeFilter();
        // The strength passed to barrel is 0.01 divided by the shorter side, so a 1000x800 bitmap
        // gives 0.0000125.
        Bitmap des = fishEye.barrel(src, 0.01f/ Math.min(src.getWidth(), src.getHeight()));

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
 	}

    private static Bitmap convertOilBrush(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // des is handed to oilEffect together with src and returned after masking.
        FloodColor floodColor = new FloodColor();
        floodColor.oilEffect(src, des);

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertCatoon(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat gray = new Mat();
        Mat gaussian = new Mat();
        Mat add = new Mat();
        Mat dest = new Mat();
        Mat invert = new Mat();
        Mat canny = new Mat();
        Mat bgt = new Mat();
        Mat rgb = new Mat();

        Utils.bitmapToMat(src, rgba);

        // The box blur size is one sixtieth of each side, forced odd. A 600x450 image gives 10
        // raised to 11 and 7 kept as 7, and sides under 60 give 1.
        int ksize = src.getWidth() / 60;
        int ksize1 = src.getHeight() / 60;
        if(ksize%2 == 0)
            ksize += 1;
        if(ksize1%2 == 0)
            ksize1 += 1;

        Imgproc.blur(rgba, gaussian, new Size(ksize, ksize1));

        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_BGR2GRAY, 1);
        // A pixel turns white when it is brighter than its 11x11 local mean minus 10, so dark
        // detail and edges come out black.
        Imgproc.adaptiveThreshold(gray, canny, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 10); // Apply threshold from 0(=Black) to 255(=White)
        org.opencv.core.Core.bitwise_not(canny, bgt);

        // Inverting the blurred color, adding the white edge mask and inverting again paints edges
        // black. A blurred value of 150 inverts to 105; on an edge it saturates to 255 and ends as
        // 0, while off an edge it returns to 150.
        org.opencv.core.Core.bitwise_not(gaussian, invert);
        // rgba is reused here to hold the edge mask; the source copy is no longer needed.
        Imgproc.cvtColor(bgt, rgba, Imgproc.COLOR_GRAY2RGBA, 4);
        org.opencv.core.Core.add(invert, rgba, add);
        // Alpha is dropped before the final inversion so the output stays opaque.
        Imgproc.cvtColor(add, rgb, Imgproc.COLOR_BGRA2BGR);
        org.opencv.core.Core.bitwise_not(rgb, invert);

        Utils.matToBitmap(invert, des);
        rgba.release();
        gray.release();
        gaussian.release();
        add.release();
        dest.release();
        invert.release();
        canny.release();
        bgt.release();
        rgb.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertPencel(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat gray = new Mat();
        Mat invert = new Mat();
        Mat gaussian = new Mat();
        Mat dest = new Mat();

        Utils.bitmapToMat(src, rgba);

        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_BGR2GRAY); //GRAY
        org.opencv.core.Core.bitwise_not(gray, invert); //invert

        // The Gaussian kernel is one eighth of each side, forced odd because GaussianBlur needs
        // odd sizes. A 400-pixel width gives 50 raised to 51.
        int ksize = invert.width()/8;
        int ksize1 = invert.height()/8;
        if(ksize%2 == 0)
            ksize += 1;
        if(ksize1%2 == 0)
            ksize1 += 1;

        Imgproc.GaussianBlur(invert, gaussian, new Size(ksize, ksize1), 50);
        // This is a saturating dodge. In flat areas the gray value plus its blurred inverse
        // reaches about 255, so a gray value of 100 meets roughly 155 and turns white, while
        // edges, where the blur differs, keep darker strokes.
        org.opencv.core.Core.add(gray, gaussian, dest);

		/*Blend Pencil Canvas texture and current image linear color.*/
        Mat noise = new Mat(new Size(dest.width()/4, dest.height()/4), CvType.CV_8UC1);
        org.opencv.core.Core.randu(noise, 0, 256);
        Imgproc.resize(noise, noise, new Size(dest.width(), dest.height()));
        org.opencv.core.Core.addWeighted(dest, 0.9f, noise, 0.1f, 30, dest);

        Utils.matToBitmap(dest, des);
        noise.release();
        rgba.release();
        gray.release();
        invert.release();
        gaussian.release();
        dest.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertColorMaker(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat bgr = new Mat();
        Mat gray = new Mat();
        Mat invert = new Mat();
        Mat gaussian = new Mat();
        Mat dest = new Mat();

        Utils.bitmapToMat(src, rgba);

        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR); //BGR
        // The grayscale copy drives the dodge mask while the three-channel copy keeps the color.
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_BGRA2GRAY); //GRAY

        org.opencv.core.Core.bitwise_not(gray, invert); //invert

        // The kernel is one twentieth of each side, forced odd, so strokes are finer than in the
        // pencil effect.
        int ksize = invert.width()/20;
        int ksize1 = invert.height()/20;
        if(ksize%2 == 0)
            ksize += 1;
        if(ksize1%2 == 0)
            ksize1 += 1;

        Imgproc.GaussianBlur(invert, gaussian, new Size(ksize, ksize1), 50);
        // Expanded to three channels so it can be added to the color image.
        Imgproc.cvtColor(gaussian, gaussian, Imgproc.COLOR_GRAY2BGR);

        org.opencv.core.Core.add(bgr, gaussian, dest);

        /*Blend Pencil Canvas texture and current image linear color.*/
        Mat noise = new Mat(new Size(dest.width()/4, dest.height()/4), CvType.CV_8UC1);
        org.opencv.core.Core.randu(noise, 0, 256);
        Imgproc.resize(noise, noise, new Size(dest.width(), dest.height()));
        // Converted to three channels to match dest for addWeighted.
        Imgproc.cvtColor(noise, noise, Imgproc.COLOR_GRAY2BGR);
        org.opencv.core.Core.addWeighted(dest, 0.9f, noise, 0.1f, 30, dest);

        Mat aperture = new Mat();
        // An empty kernel makes erode use a 3x3 rectangle. Three passes spread darker values about
        // three pixels, thickening strokes like a marker tip.
        Imgproc.erode(dest, dest, aperture, new Point(-1, -1), 3);
        // A 3x3 Gaussian softens the blocky edges left by erosion.
        Imgproc.GaussianBlur(dest, dest, new Size(3, 3), 50);

        Utils.matToBitmap(dest, des);
        bgr.release();
        noise.release();
        aperture.release();
        rgba.release();
        gray.release();
        invert.release();
        gaussian.release();
        dest.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertWaterBrash(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat gray = new Mat();
        Mat invert = new Mat();
        Mat gaussian = new Mat();
        Mat dest = new Mat();
        Mat bgr = new Mat();

        Utils.bitmapToMat(src, rgba);

        // pyrMeanShiftFiltering accepts only three-channel 8-bit input, so alpha is dropped first.
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR);
        // Quantizes to steps of 16, so 100 becomes 6 and then 96, giving flatter color areas for
        // the later filtering.
        org.opencv.core.Core.convertScaleAbs(bgr, bgr, 1/16.0, 0);
        org.opencv.core.Core.convertScaleAbs(bgr, bgr, 16.0, 0);

        // Brightens each channel by 30, capped at 255.
        org.opencv.core.Core.add(bgr, new Scalar(30, 30, 30), bgr);

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7, 7), new Point(3, 3));
        // Erosion followed by dilation with the same 7x7 ellipse, two passes each, removes bright
        // specks smaller than the kernel while keeping the size of larger shapes.
        Imgproc.erode(bgr, bgr, kernel, new Point(-1, -1), 2);
        Imgproc.dilate(bgr, bgr, kernel, new Point(-1, -1), 2);
        // Mean shift uses a spatial radius of 7, a color radius of 22 and 3 pyramid levels. It
        // stops after 5 iterations or once a shift falls below 3, merging neighboring similar
        // colors into washes.
        Imgproc.pyrMeanShiftFiltering(bgr, bgr, 7, 22, 3, new TermCriteria(TermCriteria.EPS+TermCriteria.MAX_ITER, 5, 3));

        Utils.matToBitmap(bgr, des);
        rgba.release();
        gray.release();
        invert.release();
        gaussian.release();
        dest.release();
        bgr.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertOutline(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat gray = new Mat();
        Mat bgr = new Mat();

        Utils.bitmapToMat(src, rgba);

        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY, 3);

        //brighten the image data
        org.opencv.core.Core.add(gray, new Scalar(50, 50, 50), bgr);

        // Uses the same 11x11 mean-minus-10 threshold as the cartoon edges, leaving only local
        // dark detail as black lines.
        Imgproc.adaptiveThreshold(bgr, bgr, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 10); // Apply threshold from 0(=Black) to 255(=White)
        // A 5x5 Gaussian softens the hard binary lines into pencil-like strokes.
        Imgproc.GaussianBlur(bgr, bgr, new Size(5, 5), 50);

        Utils.matToBitmap(bgr, des);
        gray.release();
        rgba.release();
        bgr.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }

    private static Bitmap convertColorPencel(final Bitmap src) {
        Bitmap des = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Mat rgba = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Mat bgr = new Mat();
        Mat gray = new Mat();
        Mat invert = new Mat();
        Mat gaussian = new Mat();
        Mat dest = new Mat();

        Utils.bitmapToMat(src, rgba);

        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_BGRA2BGR);

        /*Arithmetic processing of color image using texture image (Blend Method)*/
        org.opencv.core.Core.add(bgr, new Scalar(30, 30, 30), bgr);

        // Gray is taken from the brightened color, so the mask follows the same lifted values.
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY); //GRAY

        org.opencv.core.Core.bitwise_not(gray, invert); //invert
        // The kernel is one thirtieth of each side, forced odd, giving finer detail than the
        // marker and pencil kernels.
        int ksize = invert.width()/30;
        int ksize1 = invert.height()/30;
        if(ksize%2 == 0)
            ksize += 1;
        if(ksize1%2 == 0)
            ksize1 += 1;

        Imgproc.GaussianBlur(invert, gaussian, new Size(ksize, ksize1), 50);
        Imgproc.cvtColor(gaussian, gaussian, Imgproc.COLOR_GRAY2BGR);

        // Adding the blurred inverse to each color channel whitens flat areas and keeps colored
        // strokes along edges.
        org.opencv.core.Core.add(bgr, gaussian, dest);

		/*Make Pencil Canvas texture and blend linear color options*/
        Mat noise = new Mat(new Size(dest.width(), dest.height()), CvType.CV_8UC1);
        org.opencv.core.Core.randu(noise, 0, 256);
        Imgproc.resize(noise, noise, new Size(dest.width(), dest.height()));
        Imgproc.cvtColor(noise, noise, Imgproc.COLOR_GRAY2BGR);

        // Unlike the other noise blends, this one adds no offset, so the image is not lifted
        // further after the earlier brightening.
        org.opencv.core.Core.addWeighted(dest, 0.9f, noise, 0.1f, 0, dest);

        Utils.matToBitmap(dest, des);
        noise.release();
        rgba.release();
        bgr.release();
        gray.release();
        invert.release();
        gaussian.release();
        dest.release();

        //mask the bitmap
        Canvas canvas = new Canvas(des);
        Paint paintMask = new Paint();
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, paintMask);

        return des;
    }
}
