/*
 * Collects static helpers for a handwriting-note app. They cover bitmap decoding, scaling,
 * cropping and masking; file and folder work on external storage; zip packing and unpacking; and
 * reads and writes against the app's content provider tables for notes, folders, templates,
 * passwords, settings and tutorials. Each note is a directory holding a data file, a full image
 * (MemoView.jpg) and a thumbnail (thumbnail.jpg), plus a provider row whose firstpage_id is 0 for
 * a note's first page, or the first page's _id for each later page. syncSketchPad keeps rows and
 * directories matched by validating each directory with dirFileCheck, then inserting or deleting
 * rows. The only shared static state is one zip-writing session (saveZipInit, then saveZipProcess
 * as often as needed, then saveZipClose) and the entry-name list that unZip fills and unZipList
 * drains.
 */
package com.almero.app.skypen_extend.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.IWindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import oem.OemFramework;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.component.FileNameFilter;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.data.FolderInfo;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormal;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static, so callers reach these helpers as Util.method() and share the
 * class-level fields below.
 */
public class Util {
	
	/**
	 * Chunk size in bytes that unZip uses when copying each archive entry to disk.
	 */
	private final static int BUFFER_SIZE = 1024;

	/**
	 * These three streams form one zip-writing session shared by saveZipInit, saveZipProcess and
	 * saveZipClose. Because they are static, only one archive can be open at a time.
	 */
	private static FileOutputStream mFos = null;
	private static BufferedOutputStream mBos = null;		
	private static ZipOutputStream mZos = null;	
    
	/**
	 * Top-level names of the entries from the most recent unZip. Each unZip clears it first, and
	 * unZipList clears it after reading.
	 */
	private static ArrayList<String> mZipFileList = new ArrayList<String>();

	/**
	 * Public mutable flags. No method in this class reads or writes them.
	 */
	public static boolean mAttachMode = false;
	public static boolean mViewMode = false;

	/**
	 * The function make random seed for internal handling
	 * @param(max)  max value (from 0 to limit value)
	 * @return	random value (0 ~  random number).
	 */
	
	public static int getRandom(int max) {
		SecureRandom rand = new SecureRandom();
		rand.setSeed(System.currentTimeMillis());
		// max must be positive, or nextInt throws IllegalArgumentException. The result runs from 0
		// to max-1, so max 3 yields 0, 1 or 2.
		return rand.nextInt(max);
	}
	
	/**
	 * The function check touch area for internal handling
	 * @param(v)  source view instance
	 * @param(x) tocuh x position
	 * @param(y) tocuh y position
	 * @return	true if the point lies outside the view
	 */
	public static boolean touchAreaCheck(View v, float x, float y) {
		// The coordinates are relative to the view itself, and the edges count as inside. For a
		// view 100 wide, x = 100 returns false and x = 100.5 returns true.
		if ((x < 0) || (x > (float)v.getWidth()) || (y < 0) || (y > (float)v.getHeight())) {
			return true;
		}
		return false;
	}
	
	/**
	 * The function touch area check in parent coordinates for internal handling
	 * @param(v)  source view instance
	 * @param(x) tocuh x position
	 * @param(y) tocuh y position
	 * @return	true if the point lies outside the view bounds in its parent
	 */
	public static boolean touchAreaCheckInParent(View v, float x, float y) {
		// The point is in the parent's coordinates, so the view's left and top offsets are added
		// to its size. With left 20 and width 50, any x from 20 to 70 inclusive is inside.
		if ((x < v.getLeft()) || (x > v.getLeft() + v.getWidth()) || (y < v.getTop()) || (y > v.getTop() + v.getHeight())) {
			return true;
		}

        return false;
	}
	
	/**
	 * Finds the child view that contains the given point.
	 * @param(parent)  source ViewGroup instance
	 * @param(x) tocuh x position
	 * @param(y) tocuh y position
	 * @return	child view index, or -1 if no child contains the point
	 */
	public static int getChildFocusCheck(ViewGroup parent, float x, float y) {
		int index;
		// Children are tested in index order and the first hit wins, so where children overlap the
		// lower index is returned. The comparisons are strict, so a point exactly on a child's
		// edge matches no child.
		for (index = 0; index < parent.getChildCount(); index++){
			if ((parent.getChildAt(index).getLeft() < x) && (x < parent.getChildAt(index).getLeft() + parent.getChildAt(index).getWidth())
					&& (parent.getChildAt(index).getTop() < y) && (y < parent.getChildAt(index).getTop() + parent.getChildAt(index).getHeight())){
				
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * The function bitmap color change for internal handling
	 * @param(bmp)  original bitmap instance.
	 * @param(org) original color
	 * @param(change) chang value.
	 * @return	changed result bitmap
	 */	
	public static Bitmap colorChange(Bitmap bmp, int org, int change) {
		// Pixels are rewritten in place, one getPixel/setPixel call each, so bmp must be mutable
		// or setPixel throws IllegalStateException. A pixel matches only on exact ARGB equality,
		// alpha included. The same instance is returned.
		for (int j = 0; j < bmp.getHeight(); j++) {
			for (int i = 0; i < bmp.getWidth(); i++) {
				if (bmp.getPixel(i, j) == org) {
					bmp.setPixel(i, j, change);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Decodes a drawable resource into a bitmap.
	 * @param(name) original resource name (rs.xxxxxx)
	 * @param(con) context instance
	 * @return	converted bitmap
	 */	
	public static Bitmap res2Bitmap(int name, Context con) {

		// inSampleSize 1 decodes at full resolution. inPurgeable lets older platforms reclaim
		// pixel memory; newer ones ignore it. The result is null when the resource cannot be
		// decoded.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 1;
		option.inPurgeable = true;
		option.inDither = true;

		Bitmap load = null;
		load = BitmapFactory.decodeResource(con.getResources(), name, option);

		return load;
	}	

	/**
	 * Decodes the whole array with the same options as res2Bitmap. The array must not be null,
	 * because its length is read before decoding.
	 */
	public static Bitmap byte2Bitmap(byte[] name) {
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 1;
		option.inPurgeable = true;
		option.inDither = true;
		
		Bitmap load = null;
		load = BitmapFactory.decodeByteArray(name, 0, name.length, option);
		
		return load;
	}

	/**
	 * Encodes as PNG, which is lossless, so the quality argument 100 has no effect on the output.
	 * A null bitmap gives null rather than an empty array.
	 */
	public static byte[] bitmap2Byte(Bitmap bmp) {
		if (bmp == null) return null;
		
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();	        
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        byte[] byteArray = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return byteArray;
	}

	/**
	 * Returns a new array one element shorter, with element idx left out. For length 4 and idx 1,
	 * element 0 is copied first, then elements 2 and 3 move to positions 1 and 2. idx must lie in
	 * 0..length-1 or arraycopy throws. A one-element input gives an empty array without copying,
	 * and an empty input throws NegativeArraySizeException. Inner arrays are shared by reference,
	 * not copied.
	 */
	public static byte[][] removeByteArr(byte[][] nowbmp, int idx) {
		byte[][] oldIdx = nowbmp;
		byte[][] newIdx = new byte[nowbmp.length - 1][];
		if (newIdx.length > 0) {
			System.arraycopy(oldIdx, 0, newIdx, 0, idx);
			System.arraycopy(oldIdx, idx + 1, newIdx, idx, oldIdx.length - 1
					- idx);
		}
		return newIdx;

	}
	
	/**
	 * Same removal as removeByteArr, for bitmaps. The bitmaps themselves are not recycled; only
	 * the reference at idx is dropped.
	 */
	public static Bitmap[] removeBmpArr(Bitmap[] nowbmp, int idx) {
		Bitmap[] oldIdx = nowbmp;
		Bitmap[] newIdx = new Bitmap[nowbmp.length - 1];
		if (newIdx.length > 0) {
			System.arraycopy(oldIdx, 0, newIdx, 0, idx);
			System.arraycopy(oldIdx, idx + 1, newIdx, idx, oldIdx.length - 1
					- idx);
		}
		return newIdx;

	}
	
	/**
	 * Same removal as removeByteArr, for a boolean array. For {true, false, true} and idx 0 the
	 * result is {false, true}.
	 */
	public static boolean[] removeBooleanArr(boolean[] nowbmp, int idx) {
		boolean[] oldIdx = nowbmp;
		boolean[] newIdx = new boolean[nowbmp.length - 1];
		if (newIdx.length > 0) {
			System.arraycopy(oldIdx, 0, newIdx, 0, idx);
			System.arraycopy(oldIdx, idx + 1, newIdx, idx, oldIdx.length - 1
					- idx);
		}
		return newIdx;

	}

	/**
	 * createScaledBitmap can hand back the source itself when the size already matches. The equals
	 * check keeps that bitmap from being recycled while it is being returned. Otherwise the input
	 * is recycled, so callers must not touch bmp afterwards.
	 */
	public static Bitmap bitmapResize(Bitmap bmp, int width, int height) {
		if (bmp == null) {
			return null;
		}
		Bitmap returnbmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		if (!bmp.equals(returnbmp)) {
			bmp.recycle();
		}

		return returnbmp;
	}

	/**
	 * The bitmap is round-tripped through PNG bytes so the decoder can subsample while reading.
	 * size becomes inSampleSize: 4 decodes at a quarter of the width and height, and the result is
	 * then scaled to exactly width×height. The input is recycled in every non-null case, and null
	 * is returned if the bytes fail to decode.
	 */
	public static Bitmap bitmapResize(Bitmap bmp, int width, int height, int size) {
		if (bmp == null) {
			return null;
		}
		
		Bitmap retbmp = null;
		ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 0, bytearray);
		byte[] data = bytearray.toByteArray();
		bmp.recycle();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = size;
		options.inDither = true;
		options.inScaled = true;
		
		Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		if (src != null) {
			retbmp = Bitmap.createScaledBitmap(src, width, height, true);
			if (!src.equals(retbmp)) {
				src.recycle();
			}
		}

		return retbmp;
	}

	public static boolean isSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;		
	}

	/**
	 * get2ndExternalStorageState returns MEDIA_REMOVED unconditionally, so this check is false
	 * every time.
	 */
	public static boolean isExSdcard() {
		return get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
	}
	
	/**
	 * Free space is available blocks times block size. "byte" returns that figure, "mega" divides
	 * it by 1048576 (2^20) with truncation, and any other string returns 0. For example, 5000
	 * blocks of 4096 bytes is 20,480,000 bytes, or 19 for "mega".
	 */
	public static long isSdcardStorageCheck(String type) {
		String dirpath = Environment.getExternalStorageDirectory().toString();	
        StatFs stat = new StatFs(dirpath);
		
		long blockSize;
		long availableBlocks;
        long freeBytes;

		blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
        freeBytes = availableBlocks * blockSize;
		
		if( type.equals("byte") ) {
			return freeBytes;
		} else if( type.equals("mega") ) {
			return (freeBytes / 1048576);
		}
	
		return 0;		
	}
	
	/**
	 * Uses the same unit rule as isSdcardStorageCheck. get2ndExternalStorageDirectory returns
	 * null, so the StatFs branch is skipped and 0 is returned.
	 */
	public static long is2ndSdcardStorageCheck(String type) {
		long freeBytes = 0;
		File storageFile = get2ndExternalStorageDirectory();
		if (storageFile != null) {
			String dirpath = storageFile.toString();
			StatFs stat = new StatFs(dirpath);

			long blockSize;
			long availableBlocks;

			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			freeBytes = availableBlocks * blockSize;

			if( type.equals("byte") ) {
				freeBytes = freeBytes;
			} else if( type.equals("mega") ) {
				freeBytes =  (freeBytes / 1048576);
			} else {
				freeBytes = 0;
			}
		}
		return freeBytes;
	}	

	/**
	 * The spaces themselves come back as tokens, and the result turns true as soon as any token is
	 * not a single space. So the method is true when the text holds at least one non-space
	 * character: "  a " gives true, while "   " and "" give false. Only ' ' counts as blank, so
	 * tabs or newlines count as content. A null string throws NullPointerException.
	 */
	public static boolean checkEmptyString(String mString) {
		boolean ret = false;
		StringTokenizer st = new StringTokenizer(mString," ",true);
		while (st.hasMoreTokens()) {
			if(!st.nextToken().equals(" ")){
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Decodes subsampled by sampleSize, scales to xSize×ySize and recycles the decoded bitmap.
	 * When isRecycle is set, a garbage collection is requested afterwards. The result is null if
	 * the resource fails to decode.
	 */
	public static Bitmap setDrawBitmap(Resources res, int resId, int xSize,
			int ySize, int sampleSize, boolean isRecycle) {
		Bitmap resultbmp = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;

		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if (bitmap != null) {
			resultbmp = Bitmap.createScaledBitmap(bitmap, xSize, ySize, true);
            bitmap.recycle();
            if (isRecycle) {
            	System.gc();
            }           
		}

		return resultbmp;
	}

	/**
	 * Uses the deprecated Display size API and reports the width in pixels for the current
	 * rotation. getScreenHeight below does the same for height.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context mContext) {
		Display disp = null;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		disp = wm.getDefaultDisplay();
		return disp.getWidth();
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context mContext) {
		Display disp = null;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		disp = wm.getDefaultDisplay();
		return disp.getHeight();
	}
	/**
	 * Multiplies by the display density and truncates. 2 dip at density 1.5 gives 3 px, and 3 dip
	 * at 1.5 gives 4.5, truncated to 4.
	 */
	public static int getPxFromDip(Context con, int dip) {
		float scale = con.getResources().getDisplayMetrics().density;
		return (int) (dip * scale);
	}
	
	/**
	 * Inverse of getPxFromDip, also truncated. 5 px at density 2.0 gives 2.
	 */
	public static int getDipFromPx(Context con, int px) {
		float scale = con.getResources().getDisplayMetrics().density;
		return (int) (px / scale);
	}

	/**
	 * The loop runs over str.length, so the view array must be at least that long. Each int is a
	 * string resource id, and null view slots are skipped.
	 */
	public static void setTextViewString(TextView[] View, int[] str) {		
		for (int index = 0; index < str.length; index++){
			if (View[index] != null) {
				View[index].setText(str[index]);
			}
		}
	}
	
	/**
	 * Produces a center crop of exactly width×height. The source is scaled just enough to cover
	 * the target, then the middle part is cut out. The input bitmap is not recycled, but the
	 * intermediate scaled bitmap is.
	 */
	public static Bitmap clipBitmap(Bitmap bmp, int width, int height) {
		int szSrcX = bmp.getWidth();
		int szSrcY = bmp.getHeight();
		int szDstX = width;
		int szDstY = height;
		float fRatio;
		// When the target is smaller or larger in both dimensions, the larger of the two ratios
		// makes the scaled image cover the target. For example, a 200×100 source with a 50×50
		// target gives max(0.25, 0.5) = 0.5, so the scaled size is 100×50. When only one dimension
		// must grow, that dimension's ratio is used. When neither needs to grow and not both
		// shrink, the ratio is 1.
		if (szDstX == szSrcX && szDstY == szSrcY) {
			fRatio = 1.0f;
		} else if (szDstX < szSrcX && szDstY < szSrcY) {
			fRatio = Math.max(((float) szDstX) / (float) szSrcX,
					((float) szDstY) / (float) szSrcY);
		} else if (szDstX > szSrcX && szDstY > szSrcY) {
			fRatio = Math.max(((float) szDstX) / (float) szSrcX,
					((float) szDstY) / (float) szSrcY);
		} else if (szDstX > szSrcX) {
			fRatio = ((float) szDstX) / (float) szSrcX;
		} else if (szDstY > szSrcY) {
			fRatio = ((float) szDstY) / (float) szSrcY;
		} else {
			fRatio = 1.0f;
		}
		// Truncation to int can leave a scaled side one pixel short of the target. The two checks
		// below raise any short side back to the target so the crop rectangle stays inside the
		// bitmap.
		szSrcX = (int) (((float) szSrcX) * fRatio);
		szSrcY = (int) (((float) szSrcY) * fRatio);

		if (szSrcX - szDstX < 0) {
			szSrcX = szDstX;
		}
		if (szSrcY - szDstY < 0) {
			szSrcY = szDstY;
		}
		Bitmap resizeBmp = null;
		Bitmap clipBmp = null;

		resizeBmp = Bitmap.createScaledBitmap(bmp, szSrcX, szSrcY, false);
		// The crop is centered by splitting the excess evenly. In the 100×50 example, the x offset
		// is (100-50)/2 = 25 and the y offset is 0.
		clipBmp = Bitmap.createBitmap(resizeBmp, (szSrcX - szDstX) / 2,
				(szSrcY - szDstY) / 2, szDstX, szDstY);

		resizeBmp.recycle();
		resizeBmp = null;

		return clipBmp;

	}

	/**
	 * Counts bytes in EUC-KR, where ASCII takes one byte and Hangul syllables take two, so "ab가"
	 * gives 4. If that charset is unsupported, the platform default charset is used instead.
	 */
	public static int getByteLength(String strValue) {
		byte[] tmp = null;

		try {
			tmp = strValue.getBytes("euc-kr");
		} catch (UnsupportedEncodingException e) {
			tmp = strValue.getBytes();
		}
		return tmp.length;
	}

	/**
	 * Truncates to the first cutLength bytes in EUC-KR and decodes them back. Cutting through a
	 * two-byte character leaves half a character, which decoding turns into a replacement
	 * character; "가나" cut at 3 gives "가" plus that character. A negative cutLength throws
	 * NegativeArraySizeException at the buffer allocation.
	 */
	public static String cutByteString(String strValue, int cutLength) {

		byte[] tmp = null;
		byte[] buf = new byte[cutLength];

		try {
			tmp = strValue.getBytes("euc-kr");
		} catch (UnsupportedEncodingException e) {
			tmp = strValue.getBytes();
		}

		// Text shorter than the limit comes back unchanged, as the same object. An exact fit is
		// still re-encoded and decoded.
		if (cutLength > tmp.length) {
			return strValue;
		}

		System.arraycopy(tmp, 0, buf, 0, cutLength);

		try {
			return new String(buf, "euc-kr");
		} catch (UnsupportedEncodingException e) {
			return new String(buf);
		}
	}

	/**
	 * Adds to the caller's set and returns it, or returns null for a null set. Children of an
	 * AnimationSet run together, so the two scales combine: 0.7→1.05 and 1.05→1.0, both pivoting
	 * on the view's center (0.5 relative to self), while alpha fades in.
	 */
	public static AnimationSet openPopupAni(AnimationSet aniSet) {
		if (aniSet == null) {
			return null;
		}
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(1);
		ScaleAnimation sa = new ScaleAnimation(0.7f, 1.05f, 0.7f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(1);
		sa.setInterpolator(new AccelerateDecelerateInterpolator());
		ScaleAnimation sa2 = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa2.setDuration(1);
		sa2.setInterpolator(new AccelerateDecelerateInterpolator());

		aniSet.addAnimation(aa);
		aniSet.addAnimation(sa);
		aniSet.addAnimation(sa2);

		return aniSet;
	}

	/**
	 * Fades alpha to 0 while the scale shrinks to 0.8. The single reverse repeat brings the scale
	 * back to 1.0.
	 */
	public static AnimationSet closePopupAni(AnimationSet aniSet) {

		if (aniSet == null) {
			return null;
		}
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(1);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(1);
		sa.setInterpolator(new AccelerateDecelerateInterpolator());
		sa.setRepeatCount(1);
		sa.setRepeatMode(Animation.REVERSE);

		aniSet.addAnimation(aa);
		aniSet.addAnimation(sa);

		return aniSet;
	}

	/**
	 * Slides the view down from view_h pixels above its position to 5 pixels below it, over 300
	 * ms. A second, constant 5-pixel downward translate lasts 50 ms, while alpha fades in over the
	 * first 100 ms.
	 */
	public static AnimationSet openIconAni(AnimationSet aniSet, int view_h) {
		if (aniSet == null)
			return null;

		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(100);

		TranslateAnimation ta = new TranslateAnimation(0, 0, (-1) * view_h, 5);
		ta.setDuration(300);
		ta.setInterpolator(new AccelerateDecelerateInterpolator());

		TranslateAnimation ta2 = new TranslateAnimation(0, 0, 5, 5);
		ta2.setDuration(50);
		ta2.setInterpolator(new AccelerateDecelerateInterpolator());

		aniSet.addAnimation(aa);
		aniSet.addAnimation(ta);
		aniSet.addAnimation(ta2);

		return aniSet;
	}

	/**
	 * SettingInfo.mToolSpace picks the direction. 0 gives the same vertical drop as openIconAni.
	 * Any other value slides horizontally from view_h to -15 px, followed by a constant -15 px
	 * translate for 80 ms.
	 */
	public static AnimationSet openIconAniWideDisplay(AnimationSet aniSet,
			int view_h) {
		if (aniSet == null)
			return null;

		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(100);

		TranslateAnimation ta = null;
		TranslateAnimation ta2 = null;

		if (SettingInfo.mToolSpace == 0) {
			ta = new TranslateAnimation(0, 0, (-1) * view_h, 5);
			ta.setDuration(300);
			ta.setInterpolator(new AccelerateDecelerateInterpolator());

			ta2 = new TranslateAnimation(0, 0, 5, 5);
			ta2.setDuration(50);
			ta2.setInterpolator(new AccelerateDecelerateInterpolator());
		} else {
			ta = new TranslateAnimation(view_h, -15,
					0, 0);
			ta.setDuration(300);
			ta.setInterpolator(new AccelerateDecelerateInterpolator());

			ta2 = new TranslateAnimation(-15,
					-15, 0, 0);
			ta2.setDuration(80);
			ta2.setInterpolator(new AccelerateDecelerateInterpolator());

		}

		aniSet.addAnimation(aa);
		aniSet.addAnimation(ta);
		aniSet.addAnimation(ta2);

		return aniSet;
	}

	/**
	 * Slides horizontally from toolSize pixels to the left to 5 px right of the resting place over
	 * 300 ms, then adds a constant 5 px offset for 50 ms.
	 */
	public static AnimationSet toolBarShowAni(AnimationSet aniSet, int toolSize) {
		if (aniSet == null)
			return null;

		TranslateAnimation ta = new TranslateAnimation((-1) * toolSize, 5, 0, 0);
		ta.setDuration(300);
		ta.setInterpolator(new AccelerateDecelerateInterpolator());

		TranslateAnimation ta2 = new TranslateAnimation(5, 5, 0, 0);
		ta2.setDuration(50);
		ta2.setInterpolator(new AccelerateDecelerateInterpolator());

		aniSet.addAnimation(ta);
		aniSet.addAnimation(ta2);

		return aniSet;
	}

	/**
	 * Both translation deltas are zero, so the set lasts 300 ms without moving the view, whatever
	 * toolSize is.
	 */
	public static AnimationSet toolBarCloseAni(AnimationSet aniSet, int toolSize) {
		if (aniSet == null)
			return null;

		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0);
		ta.setDuration(300);
		ta.setInterpolator(new AccelerateDecelerateInterpolator());

		aniSet.addAnimation(ta);

		return aniSet;
	}

	/**
	 * Integer division: 100 px of space with text size 30 gives 3 lines. A textSize of 0 throws
	 * ArithmeticException.
	 */
	public static int getMaxLine(int textSize, int spaceSize) {
		return spaceSize / textSize;
	}

	/**
	 * A null path makes the File constructor throw NullPointerException, which the catch turns
	 * into false.
	 */
	public static boolean checkExistFile(String filePath) {
		try {
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false when the path is missing or delete fails. File.delete cannot remove a
	 * non-empty directory.
	 */
	public static boolean removeFile(String filePath) {
		boolean rlt = false;

		if (checkExistFile(filePath)) {
			File file = new File(filePath);
			rlt = file.delete();
		}
		return rlt;
	}

	/**
	 * inJustDecodeBounds reads only the image header, without allocating pixels. When the file
	 * cannot be decoded, the decoder leaves outWidth at -1 rather than throwing, so the catch
	 * returning 0 covers only thrown exceptions. getBitmapOfHeight below works the same way.
	 */
	public static int getBitmapOfWidth(String fileName) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			return options.outWidth;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getBitmapOfHeight(String fileName) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			return options.outHeight;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Creates the app cache directory, then TEMP_SAVE_PATH, with single-level mkdir, so the temp
	 * folder's parent must already exist. The return value reports whether the temp folder exists
	 * at the end, whether or not it was just created.
	 */
	public static boolean makeTempDir(Context context) {
		
		File tempCacheDir = new File(context.getCacheDir().getPath());	
		if (!tempCacheDir.exists() ) {
			tempCacheDir.mkdir();
		}	
		
		final String mPath = SkyPenConst.TEMP_SAVE_PATH;
		File tempFile = new File(mPath);
		if (!tempFile.exists()) {
			tempFile.mkdir();
		}

		return tempFile.exists();
	}
	
	/**
	 * Writes the note's text data file. saveMode 0 targets savePath, created with parents by
	 * makeDir; any other mode targets TEMP_SAVE_PATH. The folder path, with a trailing slash, is
	 * passed to the data object's serializer. The string is written in the platform default
	 * charset and synced to disk. The method returns true only when the write and both syncs
	 * succeed; any failure is logged and yields false.
	 */
	public static boolean saveData(Context context, String savePath, SkyPenDataNormalByte data, boolean isDelete, int saveMode) {

		boolean retVal = false;
	    FileOutputStream fos = null;

		makeRootDir();
	    
		try{
		    File defaultlist = null;
			String path = null;
			
			// Returns early with false if the target folder cannot be created, so nothing is
			// written into a folder that does not exist.
			if (saveMode == 0){
				if(!Util.makeDir(savePath)) return retVal;
				defaultlist = new File(savePath + "/" + SkyPenConst.mDataFileName[1]);
				path = savePath + "/";
			} else {
				if(!Util.makeTempDir(context)) return retVal;
				defaultlist = new File(SkyPenConst.TEMP_SAVE_PATH + "/" + SkyPenConst.mDataFileName[1]);
				path = SkyPenConst.TEMP_SAVE_PATH + "/";
			}
			
			if(defaultlist == null) {
				return retVal;
			}	    

			boolean writeFailed = false;
			if(!defaultlist.exists()) {
				defaultlist.createNewFile();
			}

			try {

				fos = new FileOutputStream(defaultlist);
				// getFD().sync() forces the bytes to the storage device before returning, so a
				// later crash does not leave a truncated data file behind.
				fos.write(data.saveFileDataToTextData_1(path).getBytes());
				fos.flush();
			    fos.getFD().sync();

			} catch (FileNotFoundException e) {
				writeFailed = true;
				e.printStackTrace();
			} catch (IOException e) {
				writeFailed = true;
				
				e.printStackTrace();
			}

			// A second flush and sync runs after the inner try. If the inner write failed, an
			// IOException here falls through to the outer catch and retVal stays false.
			if (fos != null) {
				fos.flush();
		        fos.getFD().sync();
			}

			// retVal is set only when no exception reached the outer catch, so an exception before
			// this point also returns false.
			retVal = !writeFailed;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Loads a note's data. loadMode 0 reads from loadPath; any other mode reads from
	 * TEMP_SAVE_PATH. The newer text file, mDataFileName[1], is preferred. If it is absent, the
	 * older serialized file, mDataFileName[0], is converted: it is read, rewritten as text by
	 * saveData, and then deleted in the finally block. Returns null if neither file exists, or if
	 * the text file's contents cannot be read.
	 */
	public static Object loadData(Context context, String loadPath, int loadMode) {

		// Without mounted primary external storage, no file is touched and null is returned.
		if (!isSdcard()) return null;
		
		SkyPenDataNormalByte data = null;
		InputStream is = null;
		ObjectInputStream os = null;
		
	    File defaultlist = null;
		String path = null;
		
		if (loadMode == 0){
			defaultlist = new File(loadPath + "/" + SkyPenConst.mDataFileName[1]);
			path = loadPath + "/";
		} else {
			defaultlist = new File(SkyPenConst.TEMP_SAVE_PATH + "/" + SkyPenConst.mDataFileName[1]);
			path = SkyPenConst.TEMP_SAVE_PATH + "/";
		}
			    
		// loadText returns "" for an empty file, so an empty text file still yields a new data
		// object built from empty text.
		if(defaultlist.exists()) {
			String textDate = Util.loadText(defaultlist.getAbsolutePath());

			if (textDate != null) {
				data = new SkyPenDataNormalByte();
				data.saveTextData_1ToFileData(path, textDate);
			}
		} else {
			// fall back to the older serialized data file and convert it
			File file = null;
			// The older file name is resolved the same way as the newer one, so conversion happens
			// in the same folder the text file will be written to.
			if (loadMode == 0){
				file = new File(loadPath + "/" + SkyPenConst.mDataFileName[0]);
			} else {
				file = new File(SkyPenConst.TEMP_SAVE_PATH + "/" + SkyPenConst.mDataFileName[0]);
			}			

			if (file.exists()) {
				try {

					is = new FileInputStream(file);
					os = newLegacyDataInputStream(is);

					Object object = os.readObject();

					data = new SkyPenDataNormalByte();
					data.setOldData((SkyPenDataNormal) object);

					// After conversion the data is saved as text right away. On the next load the
					// text branch runs and the older file is no longer needed.
					saveData(context, loadPath, data, true, loadMode);

				} catch (Exception e) {
					e.printStackTrace();
					data = new SkyPenDataNormalByte();
										
					// If the older file cannot be read, for example because the class filter
					// rejects it, an empty data object is saved and returned in place of the
					// unreadable one. The finally block still deletes the older file.
					saveData(context, loadPath, data, true, loadMode);
				} finally {
					try {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
						file.delete();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		return data;
	}

	/**
	 * Wraps an ObjectInputStream whose resolveClass checks each class name before resolving it.
	 * Only names under the app's own package, java.lang. and java.util., plus primitive arrays,
	 * may load. Anything else throws InvalidClassException, and loadData handles that as an
	 * unreadable file.
	 */
	private static ObjectInputStream newLegacyDataInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				String type = name;
				// Array class names start with one '[' per dimension. Stripping them exposes the
				// element type: "[[B" becomes "B", and "[Ljava.lang.String;" becomes
				// "Ljava.lang.String;".
				while (type.startsWith("[")) {
					type = type.substring(1);
				}
				// A one-letter remainder that differs from the original name can only be a
				// primitive array such as "[I" or "[[B". Those are allowed outright.
				boolean primitiveArray = type.length() == 1 && !type.equals(name);
				if (type.startsWith("L") && type.endsWith(";")) {
					type = type.substring(1, type.length() - 1);
				}
				// Object element types arrive as "L…;" and are unwrapped before the prefix test.
				// So "[Ljava.lang.String;" passes as java.lang.String, while java.io.File is
				// rejected.
				if (!primitiveArray
						&& !type.startsWith("com.almero.app.skypen_extend.")
						&& !type.startsWith("java.lang.")
						&& !type.startsWith("java.util.")) {
					throw new InvalidClassException(name, "Unexpected class in note data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Saves a captured image as JPEG at quality 100, either under savePath/itemText or under the
	 * temp folder. saveBitmap's success flag is not returned to the caller.
	 */
	public static void saveCapture(Context context, String savePath, Bitmap bitmap, String itemText, int saveMode) {
		
		makeRootDir();
		
		if (saveMode == 0){
			saveBitmap(bitmap, savePath + "/" + itemText, Bitmap.CompressFormat.JPEG);
		} else {
			final String mPath = SkyPenConst.TEMP_SAVE_PATH + "/" + itemText;
			saveBitmap(bitmap, mPath, Bitmap.CompressFormat.JPEG);
		}
	    
	}

	/**
	 * Overwrites or creates the file at path, whose parent directory must already exist. Before
	 * writing, read, write and execute permission are granted to everyone (ownerOnly false).
	 * Returns false on any exception, including a failing close.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat compress) {

		FileOutputStream fos = null;
		File file = new File(path);
		boolean ret = true;

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// The permission setters run before the stream opens, so the file carries these
			// permissions even if compression later fails.
			file.setReadable(true, false);
			file.setWritable(true, false);
			file.setExecutable(true, false);

			fos = new FileOutputStream(file);
			bitmap.compress(compress, 100, fos);
			fos.flush();
		    fos.getFD().sync();

		} catch (FileNotFoundException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} catch(Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ret = false;
					e.printStackTrace();
				}
			}			
		}
		
		return ret;
	}

	/**
	 * Uses the current time in milliseconds as a decimal string. Two calls in the same millisecond
	 * return the same name.
	 */
	public static String createNewFolderName() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * If dirName is not a directory, its path comes back unchanged. Otherwise a fresh
	 * timestamp-named path under the note root is generated until one does not exist, the
	 * directory is renamed to it, and the new path is returned.
	 */
	public static String renameNoteDirName(String dirName) {
		File dirfile = new File(dirName);
		
		while (true) {
			String newPath = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + createNewFolderName();
			File newDir = new File(newPath);
			newDir.setReadable(true, false);
			newDir.setWritable(true, false);
			newDir.setWritable(true, false);
			// The directory check sits inside the loop, so a non-directory exits on the first
			// pass. A name collision repeats the loop until the clock yields an unused name.
			if (!dirfile.isDirectory()) {
				break;
			}
			if (!newDir.exists()) {
				dirfile.renameTo(newDir);
				dirfile = newDir;
				break;
			}
		}
		return dirfile.getPath();
	}

	/**
	 * Moves a note directory into a fixed folder under /data, renamed to a timestamp. The new path
	 * is returned only when the rename succeeds; otherwise the original path comes back.
	 */
	public static String sendVnote(String dirName) {
		File dirfile = new File(dirName);
		String newPath = "/data/safe_contents/V_Note/Vnote_secret";
		
		makeDir(newPath);
		
		newPath = newPath + "/" + createNewFolderName();
		File newDir = new File(newPath);
		if (dirfile.isDirectory() && !newDir.exists()) {
			if (dirfile.renameTo(newDir)) {
				dirfile = newDir;
			}
		}
		return dirfile.getPath();
	}

	/**
	 * mkdirs creates any missing parents. The result is true when the directory already existed or
	 * was created.
	 */
	public static boolean makeDir(String dirPath) {

		boolean rlt = false;
		File dirfile = new File(dirPath);
		if (dirfile.exists()) {
			rlt = true;
		} else {
			rlt = dirfile.mkdirs();
		}
		// Read, write and execute permission are granted to everyone in both cases. If mkdirs
		// failed, these calls just return false on the missing path.
		dirfile.setReadable(true, false);
		dirfile.setWritable(true, false);
		dirfile.setExecutable(true, false);
		return rlt;
	}

	public static boolean checkFile(Context context, String savePath, String checkFileName, int saveMode) {
		boolean isCheck = false;
		File checkfile = null;
		
		if (saveMode == 0){
			checkfile = new File(savePath + "/" + checkFileName);
		} else {
			checkfile = new File(SkyPenConst.TEMP_SAVE_PATH + "/" + checkFileName);
		}
		
		isCheck = checkfile.exists();
		
		return isCheck;
	}

	/**
	 * Reads the whole file into one buffer sized from available(), which for a regular file is its
	 * remaining length, and decodes it. An empty or unreadable file gives null, and so does a file
	 * that does not decode as an image.
	 */
	public static Bitmap getBitmapFile(String filePath) {

		Bitmap bitmap = null;
		File fileCacheItem = new File(filePath);
		InputStream fis = null;
		int n;

		try {
			try {
				fis = new FileInputStream(fileCacheItem);
				
				try {
					// A zero length skips both the allocation and the decode, so an empty file
					// returns null rather than attempting a zero-byte decode.
					int imsi = fis.available();

					if (imsi != 0) {
						byte[] imsibuffer = new byte[imsi];
						n = fis.read(imsibuffer, 0, imsibuffer.length);

						if (n > 0) {
							bitmap = BitmapFactory.decodeByteArray(imsibuffer,
									0, imsibuffer.length);
						}
					}
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static Bitmap loadBitmapToJpg(Context context, String loadPath, String loadFileName, int loadMode) {
		Bitmap bitmap = null;
	    String path = null;
		
		if (loadMode == 0){
			path = loadPath;
		} else {
			path = SkyPenConst.TEMP_SAVE_PATH;
		}		
		
	    path = path + "/" + loadFileName;
	    
	    bitmap = getBitmapFile(path);
		return bitmap;
	}
	
	public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String savePath, String saveFileName, int saveMode, Bitmap.CompressFormat compress){

		boolean ret = false;
	    String path = null;
		
		if (saveMode == 0){
			path = savePath;
		} else {
			path = SkyPenConst.TEMP_SAVE_PATH;
		}
		
		if(makeDir(path)){
			ret = saveBitmap(bitmap, path+"/"+saveFileName, compress);
		}

		return ret;

	}
	
	/**
	 * Deletes the plain files directly inside filePath, then the folder itself. Subfolders are not
	 * entered, so a non-empty subfolder remains and the final delete of the folder fails.
	 */
	public static void removeTempDat(String filePath) {
		File deletefile = new File(filePath);
		if (deletefile.exists()){
			File[] list = deletefile.listFiles();
			if (list != null) {
				int len = list.length;
				
				if (len > 0){
					for(int i = 0 ; i< len; i++){
						list[i].delete();
					}
				}
			}
			deletefile.delete();
		}
	}
	
	/**
	 * Depth-first recursive delete: files are removed and subfolders recursed into before the
	 * folder itself is deleted. A missing path does nothing apart from a failed delete.
	 */
	public static void removeFolder(String filePath) {
		File deletefile = new File(filePath);
		if (deletefile.exists()){
			File[] list = deletefile.listFiles();
			if (list != null) {
				int len = list.length;
				
				if (len > 0){
					for(int i = 0 ; i< len; i++){
						if (list[i].isFile()) {
							list[i].delete();
						} else {
							removeFolder(list[i].toString());
						}
					}
				}
			}
		}
		deletefile.delete();
	}
	
	public static void clearTempData(Context context, String cacheDir) {
		deleteDir(cacheDir);
		removeTempDat(SkyPenConst.TEMP_SAVE_PATH);
	}

	/**
	 * The date pattern comes from a string resource and is formatted with the platform DateFormat.
	 */
	public static String getDateOnlyString(Context context, long date, boolean fullFormat) {
		String formatString = context.getString(R.string.wday_month_day_year);

		return DateFormat.format(formatString, date).toString();
	}

	/**
	 * The 24-hour case uses a fixed "kk:mm" pattern. Otherwise the pattern comes from the locale's
	 * time format, and the cast assumes that format is a SimpleDateFormat.
	 */
	public static String getTimeString(Context context, long date, boolean fullFormat) {

		String timeString;

		boolean bSetting24Hour = DateFormat.is24HourFormat(context);

		if (bSetting24Hour) {
			timeString = "kk:mm";
		} else {
			java.text.DateFormat df = DateFormat.getTimeFormat(context);
			timeString = ((SimpleDateFormat) df).toPattern();
		}


		return DateFormat.format(timeString, date).toString();
	}
	
	/**
	 * Reconciles the rows at setURI with note directories on disk. Candidate folders are gathered
	 * from the note root, or its .template folder, on primary and secondary storage, and each is
	 * checked with dirFileCheck, which deletes broken folders. Rows whose dir is on disk cross
	 * their folder off the list. Rows whose folder is gone are deleted after their pages are
	 * handed to a new first page. Folders left on the list get new rows.
	 */
	public static void syncSketchPad(Context con, Uri setURI) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id", 
				"dir", 
				"path", 
				"name",
				"date", 
				"locate"};
		
		// == compares references, so only the very CONTENT_TEMPLATE_URI object selects template
		// mode. An equal but separate Uri is handled as notes.
		int type = 0;
		if (setURI == SkyPenProvider.CONTENT_TEMPLATE_URI) {
			type = 1;
		}
		
		// The whole sync is skipped while the move service is running.
		if (!getMoveServiceExsit(con)) {
			String updateList = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH;
			updateMakingNote(con);
			if (type == 1) {
				updateList = updateList + "/" + ".template";
			}
			
			File internalList = new File(updateList);
			File[] internalFiles = internalList.listFiles(new FileNameFilter());
			File[] externalFiles = null;	
			// get2ndExternalStorageDirectory returns null, so the secondary-storage listing is
			// skipped and externalFiles stays null.
			File externalList = get2ndExternalStorageDirectory();
			if (externalList != null && checkExMount()) {
				updateList = externalList.toString();
				updateList = updateList + SkyPenConst.DEFAULT_PATH;
				if (type == 1){
					updateList = updateList + "/.template";
				}
				
				externalList = new File(updateList);
				externalFiles = externalList.listFiles(new FileNameFilter());
			}
			List<String> folderList = new ArrayList<String>();
			// With neither listing available, for example when the root folder is missing, every
			// row at setURI is deleted.
			if (internalFiles == null && externalFiles == null) {
				ContentResolver resolver = con.getContentResolver();
				resolver.delete(setURI, null, null);
				return;
			}
			
			int length1 = 0;
			int length2 = 0;
			if (internalFiles != null) {
				length1 = internalFiles.length;
			}
			if (externalFiles != null) {
				length2 = externalFiles.length;
			}
			
			File[] files = new File[length1 + length2];			
			int i;
			
			if (internalFiles != null) {
				i = 0;
				for(File file : internalFiles) {
					files[i] = file;
					i++;
				}
			}
			if (externalFiles != null) {
				i = length1;
				for(File file : externalFiles) {
					files[i] = file;
					i++;
				}
			}
			
			if (files == null || folderList == null) {
				return;
			}
			
			// dirFileCheck both filters and repairs. It deletes folders lacking a data file or
			// main image, and regenerates missing thumbnails. So this loop changes the disk as
			// well as building folderList.
			for(File file : files) {
				String name = file.getAbsolutePath();
				
				if (dirFileCheck(name)) {
					folderList.add(name);
				}
			}
			
			ContentResolver resolver = con.getContentResolver();
			
			Cursor cursor;
			
			// The secondary state is always MEDIA_REMOVED, so only rows stored on primary storage
			// (locate = 0) are read.
			if (!(get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
				cursor = resolver.query(setURI, PROJECTION_DETAIL, 
						"locate = 0", null, null);	
			} else {
				cursor = resolver.query(setURI, PROJECTION_DETAIL, null, null, null);
			}
			int id = 0;
			List<Integer> delDblist = new ArrayList<Integer>();
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String name = cursor.getString(cursor.getColumnIndex("dir"));
						if (name != null) {
							// A row that matches a folder removes that folder from the list.
							// Whatever remains after the loop has no row and gets one inserted.
							if (folderList.contains(name)) {
								folderList.remove(name);
							} else {
							// move/copy internal/external Path check
							  if (SkyPenFeature.USE_SDCARD_STORAGE) {
								// With USE_SDCARD_STORAGE, a row whose dir lies under DEFAULT_PATH
								// on another root is moved to the same relative path on
								// SDCARD_PATH, if that folder was found. For example, R +
								// DEFAULT_PATH + "/123" becomes SDCARD_PATH + DEFAULT_PATH +
								// "/123", and the thumbnail path is remapped the same way.
								if (name.indexOf(SkyPenConst.DEFAULT_PATH) < 0) {
									// continue inside a do-while jumps to the moveToNext()
									// condition, so such a row is skipped and the loop keeps
									// going.
									continue;
								}
								String newPath = name.substring(name.indexOf(SkyPenConst.DEFAULT_PATH));
								newPath = SkyPenConst.SDCARD_PATH + newPath;
								if (folderList.contains(newPath)) {	
									String path = cursor.getString(cursor.getColumnIndex("path"));
									String newCoverPath = path.substring(path.indexOf(SkyPenConst.DEFAULT_PATH));
									newCoverPath = SkyPenConst.SDCARD_PATH + newCoverPath;
									id = cursor.getInt(cursor.getColumnIndex("_id"));
									ContentValues values = new ContentValues();
									values.put("dir", newPath);
									values.put("path", newCoverPath);
									resolver.update(setURI, values, "_id = " + id, null);
									folderList.remove(newPath);
								} else {
									id = cursor.getInt(cursor.getColumnIndex("_id"));
									// Before the row is scheduled for deletion, checkLostId
									// promotes its lowest-numbered page to be the note's new first
									// page, so the remaining pages keep a parent.
									checkLostId(con, setURI, id);
									delDblist.add(id);					
								}
							   } else { 
								id = cursor.getInt(cursor.getColumnIndex("_id"));
								checkLostId(con, setURI, id);
								delDblist.add(id);	
							  }
							}
						}
					} while(cursor.moveToNext());					
				}
				cursor.close();
			}
			
			// Inserts and deletes run after the cursor is closed, so the query result is not
			// affected by changes made during the scan.
			if (folderList.size() > 0) {
				for (String folder : folderList) {
					if (type == 0) {
						setDbInsertByDir(con, folder);
					} else {
						setTemplateDbInsertByDir(con, folder);
					}
				}
			}	
			
			if (delDblist.size() > 0) {
				for (int del : delDblist) {
					if (type == 0) {
						setDbDelete(con, del);
					} else {
						setTemplateDbDelete(con, del);
					}
				}
			}
		}
	}
	
	/**
	 * Finds the pages whose firstpage_id is id, ordered by page_number. The first one whose _id
	 * differs from id is promoted through firstPageReoder and named with today's date.
	 */
	public static void checkLostId(Context con, Uri setURI, int id) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id" };		 
		
		ContentResolver resolver = con.getContentResolver();
		String sortBy = "page_number ASC";
		Cursor lostcursor = resolver.query(setURI, PROJECTION_DETAIL, 
				"firstpage_id = " + id, null, sortBy);
		if (lostcursor != null) {
			if (lostcursor.getCount() > 0) {
				lostcursor.moveToFirst();
				int newId = lostcursor.getInt(lostcursor.getColumnIndex("_id"));
				// The first row is skipped only if it is the row being removed, in which case the
				// next page is taken instead.
				if (newId == id) {
					lostcursor.moveToNext();
					newId = lostcursor.getInt(lostcursor.getColumnIndex("_id"));
				}

				String noteName = getDefaultNoteName();
														
				firstPageReoder(con, id, newId, noteName);
			}
			lostcursor.close();
		}
	}

	/**
	 * With USE_SECRET_BOX on, the provider has rows, and the move service is not running,
	 * disable_list is cleared on every note row in one update.
	 */
	public static void updateMakingNote(Context con) {
		if (SkyPenFeature.USE_SECRET_BOX) {
			ContentResolver resolver = con.getContentResolver();
			ContentValues values = new ContentValues();
			final String[] PROJECTION_DETAIL = new String[] { "_id" };
			Cursor cursor = resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0 && !getMoveServiceExsit(con)) {
					values.put("disable_list", false);
					resolver.update(SkyPenProvider.CONTENT_URI, values, null, null);
				}
				cursor.close();
			}
		}
	}

	public static void searchDbInsert(Context con, ContentValues values) {
		ContentResolver resolver = con.getContentResolver();
		resolver.insert(SkyPenProvider.CONTENT_SEARCH_URI, values);	
	}
	
	/**
	 * LIKE '%name' matches any dir ending in name, and the first match's _id is returned, or 0 if
	 * none. '_' and '%' inside name are not escaped here, so they act as wildcards.
	 */
	public static int getIdByName(Context con, String name) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id",
				"dir"};

		int id = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "dir LIKE ?";
		String[] whereArgs = { '%' + name };
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, whereArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Takes the highest page_number among the note's pages and adds one. Pages 1, 2 and 5 give 6,
	 * and a note with no pages gives 1.
	 */
	public static int getNewPage(Context con, int firstPageID) {
		final String[] PROJECTION_DETAIL = new String[] { "_id",
				"page_number" };

		int newPage = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "firstpage_id = "+ firstPageID;
		String order = "page_number DESC";
		Cursor cursor = resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, order);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				newPage = cursor.getInt(cursor.getColumnIndex("page_number"));
			}
			cursor.close();
		}
		// The increment also applies when nothing matched, so the result is 1 rather than 0.
		newPage++;
		return newPage;
	}
	
	/**
	 * Makes toId the first page of note fromId. The rows read are fromId and its pages, in page
	 * order, and the first row supplies the note's name, lock and Favorite_Tag. toId is then
	 * rewritten as a first page (firstpage_id 0, page_number 0) dated now, carrying those values.
	 */
	public static void copyNoteDbById(Context con, int fromId, int toId, boolean noti, Set<Integer> fromFirstPageId) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id", 
				"name", 
				"lock", 
				"Favorite",
				"Favorite_Tag"};
		
		ContentResolver resolver = con.getContentResolver();
		String where = "_id = " + fromId 
				+ " OR firstpage_id = " + fromId;
		
		String sortBy = "page_number ASC";
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sortBy);
		
		long modiDate = System.currentTimeMillis();
				
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				String name = cursor.getString(cursor.getColumnIndex("name"));
				int lock = cursor.getInt(cursor.getColumnIndex("lock"));
				int setFavorite = cursor.getInt(cursor.getColumnIndex("Favorite_Tag"));
				// With noti set, every other row of the note is repointed to toId, except toId
				// itself and ids in fromFirstPageId. The favorite tag is kept only if the note was
				// tagged and a repointed row has Favorite = 1. Each continue skips to moveToNext.
				if (noti) {
					boolean isFavorite = false;
					do{
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						// Ids in fromFirstPageId are left pointing at their old first page, and do
						// not count toward the favorite tag.
						if (fromFirstPageId != null && fromFirstPageId.contains(id)) continue;						
						if (id == toId) continue; 
						if (setFavorite == 1 && !isFavorite) {
							if (cursor.getInt(cursor.getColumnIndex("Favorite")) == 1) isFavorite = true;
						}
						ContentValues values = new ContentValues();
						values.put("firstpage_id", toId);		
						resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + id, null);
					} while(cursor.moveToNext());
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("date", modiDate);
					values.put("lock", lock);
					values.put("firstpage_id", 0);
					values.put("page_number", 0);
					// A boolean false is stored when no repointed row was a favorite, so the new
					// first page loses the tag it inherited.
					if (isFavorite) {
						values.put("Favorite_Tag", setFavorite);
					} else {
						values.put("Favorite_Tag", false);
					}
					resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + toId, null);
				} else {
					// Without noti, no rows are repointed. toId's own Favorite value becomes its
					// Favorite_Tag if toId is among the rows; otherwise the first row's
					// Favorite_Tag is kept.
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						if (id == toId) {
							setFavorite = cursor.getInt(cursor.getColumnIndex("Favorite"));
							break;
						}
					} while(cursor.moveToNext());
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("date", modiDate);
					values.put("lock", lock);
					values.put("firstpage_id", 0);
					values.put("page_number", 0);
					values.put("Favorite_Tag", setFavorite);
					resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + toId, null);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Returns the folder flagged call_folder. If there is none, a folder is created with the name
	 * from a string resource and its new row id, parsed from the inserted Uri, is returned.
	 */
	public static int getCallFolderId(Context con) {
		final String[] PROJECTION_DETAIL = new String[] { "_id"};
		
		int id = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "call_folder = 1";
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_FOLDER_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		
		// An _id of 0 stands for "not found", because provider row ids start at 1.
		if (id == 0) {
			ContentValues values = new ContentValues();
			values.put("name", con.getResources().getString(R.string.incall_memo));
			values.put("call_folder", true);
			Uri uri = setFolderDbInsert(con, values);
			id = (int)ContentUris.parseId(uri);
		}
		
		return id;
	}
	
	/**
	 * Counts first-page rows in the folder, other than firstPageID, whose name is NULL.
	 */
	public static int getPageCount(Context con, int folderId, int firstPageID) {
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		
		String where = "folder_id = " + folderId
				+ " AND firstpage_id = 0"
				+ " AND _id != " + firstPageID
				+ " AND name is NULL";
		
		// When passwords are in use (mPassword_off false), locked notes are left out of the count.
		if(!SettingInfo.mPassword_off) {
			where = where + " AND lock = 0";
		}
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public static int getCountByFirstPageId(Context con, int firtPageId){
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "firstpage_id = " + firtPageId;
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
		
	/**
	 * The OR takes in the first page itself as well as its pages, so a favorite first page counts.
	 */
	public static int getFavoriteCountByFirstPageId(Context con, int firtPageId){
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "(firstpage_id = " + firtPageId + " OR _id = " + firtPageId + ")"
				+ " AND Favorite = 1";
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Recomputes the first page's Favorite_Tag from its pages: true if at least one page, or the
	 * first page itself, has Favorite = 1.
	 */
	public static void updateFirstPageFavorite(Context con, int firstPageId) {
		ContentValues values = new ContentValues();
		if (getFavoriteCountByFirstPageId(con, firstPageId) > 0) {
			values.put("Favorite_Tag", true);
		} else {
			values.put("Favorite_Tag", false);
		}
		setDbUpdate(con, firstPageId, values);
	}
	
	/**
	 * Builds one selection covering each note and its pages, so they all move in a single update.
	 * Ids {3, 7} give "_id = 3 OR firstpage_id = 3 OR _id = 7 OR firstpage_id = 7".
	 */
	public static void setMoveFolder(Context con, Set<Integer> ids, int folderId) {
		ContentValues values = new ContentValues();
		values.put("folder_id", folderId);		
		StringBuffer where = new StringBuffer();
		where.append("");
		for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
			int targetId = it.next();
			where.append("_id = " + targetId 
					+ " OR firstpage_id = " + targetId);	
			if (it.hasNext()) {
				where.append(" OR ");
			} else {
				break;
			}
		}
		con.getContentResolver().update(SkyPenProvider.CONTENT_URI, values, where.toString(), null);	
	}

	public static void setMoveFolder(Context con, int id, int folderId) {
		ContentValues values = new ContentValues();
		values.put("folder_id", folderId);		
		con.getContentResolver().update(SkyPenProvider.CONTENT_URI, values, 
				"_id = " + id
				 + " OR firstpage_id = " + id, null);	
	}
	
	/**
	 * Appends each note in ids, with its pages, to firstPageId's note. Every row moves to that
	 * note's folder, is unlocked, and is numbered on from getNewPage in iteration order. With
	 * newPage 4, a two-row note followed by a one-row note gets pages 4, 5 and 6.
	 */
	public static void setSketchToPages(Context con, Set<Integer> ids, int firstPageId) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id",
				"name",
				"date",
				"Favorite" };

		int favoriteState = 0;
		ContentResolver resolver = con.getContentResolver();
		int pageCount = 0;
		// The next page number and the folder are read once, before the loop, so pageCount
		// supplies the running offset for every appended row.
		int newPage = getNewPage(con, firstPageId);
		int folderId = getFolderId(con, firstPageId);
		for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
			int targetId = it.next();
			Cursor cursor = resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, 
					"_id = " + targetId 
					+ " OR firstpage_id = " + targetId, null, "page_number ASC");
	
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						if (favoriteState == 0) favoriteState = cursor.getInt(cursor.getColumnIndex("Favorite"));
						ContentValues values = new ContentValues();
						values.put("folder_id", folderId);
						values.put("firstpage_id", firstPageId);
						values.put("lock", 0);
						values.put("page_number", newPage + pageCount++);
						// Rows belonging to every note except the last one iterated carry
						// not_send_update_noti. The last note's rows are updated without that
						// flag.
						if (it.hasNext()) {
							values.put("not_send_update_noti", true);
						}
						resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + id, null);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		// favoriteState takes the first nonzero Favorite seen. If any appended row was a favorite,
		// the target first page is tagged.
		if (favoriteState > 0) {
			ContentValues values = new ContentValues();
			values.clear();
			values.put("Favorite_Tag", favoriteState);
			resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + firstPageId, null);			
		}
	}
	
	public static String getDirNameById(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { 
				"_id",
				"dir" };

		String retName = null;

		ContentResolver resolver = con.getContentResolver();
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id,
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				retName = cursor.getString(cursor.getColumnIndex("dir"));
			}
			cursor.close();
		}
		return retName;
	}

	public static String getDirNameByTemplateId(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] {
				"_id",
				"dir" };

		String retName = null;

		ContentResolver resolver = con.getContentResolver();
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_TEMPLATE_URI, PROJECTION_DETAIL, "_id = " + id,
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				retName = cursor.getString(cursor.getColumnIndex("dir"));
			}
			cursor.close();
		}
		return retName;
	}
	
	/**
	 * Inserts a row for a note folder. The date is MemoView.jpg's modification time, or 0 if the
	 * file is missing, and the path is the thumbnail. A folder name starting with "default" takes
	 * its display name from the text after the last '_', so "default_Memo" gives "Memo", and is
	 * marked as templet. Other folders are named by yyyy-MM-dd. Returns the new row id.
	 */
	public static int setDbInsertByDir(Context con, String dir) {
		ContentValues values = new ContentValues();
		ContentResolver resolver = con.getContentResolver();
		// getFilePath and getFileModiDate resolve file names through getFileName, where index 1 is
		// the main image and 0 the thumbnail.
		long dirdate = Util.getFileModiDate(dir, 1);
		String dirImagePath = Util.getFilePath(dir, 0);
		values.put("dir", dir);
		values.put("path", dirImagePath);
		values.put("date", dirdate);
		String foldername = dir.substring(dir.lastIndexOf("/")+1, dir.length());
		if(foldername.startsWith("default")){
			String name = foldername.substring(foldername.lastIndexOf("_")+1,foldername.length());
			values.put("name", name);
			values.put("templet", 1);
			
		} else {
			values.put("name", Util.getDefaultNoteName(dirdate));
		}
		
		// The secondary directory is null, so locate is 0 for every folder inserted.
		if (Util.get2ndExternalStorageDirectory() != null && dirImagePath.contains(Util.get2ndExternalStorageDirectory().toString())){
			values.put("locate", 1);
		} else {
			values.put("locate", 0);
		}
		
		Uri uri = resolver.insert(SkyPenProvider.CONTENT_URI, values);	
		
		return (int)ContentUris.parseId(uri);
	}

	public static Uri setDbInsert(Context con, ContentValues values) {
		
		ContentResolver resolver = con.getContentResolver();
		Uri uri = resolver.insert(SkyPenProvider.CONTENT_URI, values);
		
		return uri;
	}

	public static void setDbDelete(Context con, int id) {
		ContentResolver resolver = con.getContentResolver();
		resolver.delete(SkyPenProvider.CONTENT_URI, "_id = " + id, null);
	}

	public static void setDbUpdate(Context con, int id, ContentValues values) {
		ContentResolver resolver = con.getContentResolver();
		resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + id, null);
	}

	public static Uri setFolderDbInsert(Context con, ContentValues values) {
		
		ContentResolver resolver = con.getContentResolver();
		Uri uri = resolver.insert(SkyPenProvider.CONTENT_FOLDER_URI, values);

		return uri;
	}

	/**
	 * The folder's cover image, named by its id under .folder_cover, is deleted before the row.
	 */
	public static void setFolderDbDelete(Context con, int id) {
		ContentResolver resolver = con.getContentResolver();
		String cover = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + ".folder_cover" + "/" + id + ".png";
		File coverfile = new File(cover);
		if (coverfile.exists()) {
			coverfile.delete();
		}
		
		resolver.delete(SkyPenProvider.CONTENT_FOLDER_URI, "_id = " + id, null);
	}

	public static void setFolderDbUpdate(Context con, int id, ContentValues values) {
		ContentResolver resolver = con.getContentResolver();
		resolver.update(SkyPenProvider.CONTENT_FOLDER_URI, values, "_id = " + id, null);
	}

	/**
	 * Deletes all listed folder rows with one OR-joined selection, such as "_id = 2 OR _id = 5",
	 * and deletes each folder's cover image by id.
	 */
	public static void processFolderDelete(Context con, List<Integer> list) {
		ContentResolver resolver = con.getContentResolver();
		
		StringBuffer where = new StringBuffer();
				
		where.append("");
		for (Iterator<Integer> it = list.iterator(); it.hasNext();) {
			int id = it.next();
			where.append("_id = " + id);
			// The last id's cover is deleted in the else branch just before the break. Every
			// earlier id's cover is deleted after its OR is appended, so each listed id loses its
			// cover.
			if (it.hasNext()) {
				where.append(" OR ");
			} else {
				String cover = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + ".folder_cover" + "/" + id + ".png";
				File coverfile = new File(cover);
				if (coverfile.exists()) {
					coverfile.delete();
				}
				break;
			}

			String cover = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + ".folder_cover" + "/" + id + ".png";
			File coverfile = new File(cover);
			if (coverfile.exists()) {
				coverfile.delete();
			}
		}
		
		resolver.delete(SkyPenProvider.CONTENT_FOLDER_URI, where.toString(), null);
	}

	/**
	 * LIKE with no wildcards acts as an equality test that ignores ASCII case in SQLite. Returns
	 * true if any folder has that name.
	 */
	public static boolean checkFolderName(Context con, String name) {
		boolean isCheck = false;
		final String[] PROJECTION_DETAIL = new String[] { "_id"};
		ContentResolver resolver = con.getContentResolver();

		String where  = "name LIKE ?";
		// '_' and '%' would otherwise act as wildcards, so each is prefixed with '#' and declared
		// as the escape character. "a_b" becomes "a#_b" ... ESCAPE '#' and matches only the
		// literal name.
		if (name.contains("_") || name.contains("%")) {
			name = name.replaceAll("_", "#_").replaceAll("%", "#%");
			where = where + " ESCAPE '#'";
		}

		String[] whereArgs = { name };
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_FOLDER_URI, PROJECTION_DETAIL, where, whereArgs, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isCheck = true;
			}
			cursor.close();
		}		
		return isCheck;
	}
	
	public static int getNoteCount(Context con) {
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "firstpage_id = 0";
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	public static int getNoteCountByFolderId(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "folder_id = " + id + 
				" AND firstpage_id = 0";
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public static boolean checkLockNoteByFolderId(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		String where = "folder_id = " + id + 
				" AND firstpage_id = 0" + 
				" AND lock = 1";
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count > 0 ? true : false;
	}
	
	public static boolean checkNoteName(Context con, String name) {
		boolean isCheck = false;
		final String[] PROJECTION_DETAIL = new String[] { "_id"};
		ContentResolver resolver = con.getContentResolver();

		String where  = "name LIKE ?";
		if (name.contains("_") || name.contains("%")) {
			name = name.replaceAll("_", "#_").replaceAll("%", "#%");
			where = where + " ESCAPE '#'";
		}

		String[] whereArgs = { name };
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, whereArgs, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isCheck = true;
			}
			cursor.close();
		}		
		return isCheck;
	}

	public static String getNoteName(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "name" };
		ContentResolver resolver = con.getContentResolver();

		String name = null;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}

		return name;
	}
	
	public static String getFolderName(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "name" };
		ContentResolver resolver = con.getContentResolver();

		String name = null;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_FOLDER_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}

		return name;
	}
	
	public static int getFolderLock(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "lock" };
		ContentResolver resolver = con.getContentResolver();

		int lock = 0;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_FOLDER_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				lock = cursor.getInt(cursor.getColumnIndex("lock"));
			}
			cursor.close();
		}
		return lock;
	}
	
	/**
	 * When passwords are off, 0 is returned without querying, so every note reads as unlocked.
	 */
	public static int getNoteLock(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "lock"  };
		
		int lock = 0;
		
		if (!SettingInfo.mPassword_off) {
			ContentResolver resolver = con.getContentResolver();
			Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {			
					cursor.moveToFirst();
					lock = cursor.getInt(cursor.getColumnIndex("lock"));
				}
				cursor.close();
			}
		}
		
		return lock;
	}

	public static int getFolderId(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "folder_id" };
		
		int folderId = 0;
		ContentResolver resolver = con.getContentResolver();
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
			}
			cursor.close();
		}
		return folderId;
	}
	
	/**
	 * Fills a FolderInfo with the number of first pages in the folder, and the thumbnail path of
	 * the first one in the current sort order.
	 */
	public static FolderInfo setFrontPageFolderInfo(Context con, int folderId) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "path" };

		FolderInfo folderData = new FolderInfo();

		ContentResolver resolver = con.getContentResolver();
		String where = "folder_id = " + folderId + " AND firstpage_id = 0";
		String sortBy = "name COLLATE LOCALIZED ASC, date DESC";
	    // mSort codes: 0 and 1 sort by name ascending or descending, 16 and 17 by date, 32 and 33
	    // by Favorite_Tag. Any other value keeps the name-ascending default. COLLATE LOCALIZED is
	    // Android's locale-aware SQLite collation.
	    switch(SettingInfo.mSort){
	    case 0:
	    	sortBy = "name COLLATE LOCALIZED ASC, date DESC";
	    	break;
	    case 1:
	    	sortBy = "name COLLATE LOCALIZED DESC, date DESC";
	    	break;
	    case 16:
	    	sortBy = "date ASC";
	    	break;
	    case 17:
	    	sortBy = "date DESC";
	    	break;
	    case 32:
	    	sortBy = "Favorite_Tag ASC";
	    	break;
	    case 33:
	    	sortBy = "Favorite_Tag DESC";
	    	break;   	
	    }
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sortBy);

		if (cursor != null) {
			folderData.mCount = cursor.getCount();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				folderData.mDir = cursor.getString(cursor.getColumnIndex("path"));
			}
			cursor.close();
		}
		return folderData;
	}
	
	/**
	 * Returns the dir of the first page followed by its pages' dirs, in page_number order. A
	 * missing id gives an empty list.
	 */
	public static ArrayList<String> getFirstPageData(Context con, int firstPageId) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "dir" };
		ArrayList<String> firstPages = new ArrayList<String>();
		
		ContentResolver resolver = con.getContentResolver();
		String where = "_id = " + firstPageId + " OR firstpage_id = " + firstPageId;
		String sortBy = "page_number ASC";
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sortBy);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do{
					firstPages.add(cursor.getString(cursor.getColumnIndex("dir")));
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return firstPages;
	}
	
	public static int getFavoriteState(Context con, int id) {
		final String[] PROJECTION_DETAIL = new String[] { "_id", "Favorite" };

		int favoriteState = 0;
		ContentResolver resolver = con.getContentResolver();
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				favoriteState = cursor.getInt(cursor.getColumnIndex("Favorite"));
			}
			cursor.close();
		}
		return favoriteState;
	}
	
	/**
	 * mkdir creates only the last level, so SDCARD_PATH must already exist. Permissions are opened
	 * to everyone whether or not the folder was created.
	 */
	public static void makeRootDir() {
		File rootdir = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH);		
		if (!rootdir.isDirectory()) {
			rootdir.mkdir();
		}
		
		if (checkExSdDir()) {
			makeExNoteDir();
		}

		rootdir.setReadable(true, false);
		rootdir.setWritable(true, false);
		rootdir.setExecutable(true, false);
	}

	public static boolean checkExSdDir() {
		File storageDir = null;
		storageDir = get2ndExternalStorageDirectory();
		return storageDir != null && storageDir.isDirectory();
	}
	
	public static boolean checkExMount() {
		return get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String get2ndExternalStorageState() {
		// secondary external storage is not available; always reported as removed
		return Environment.MEDIA_REMOVED;
	}

	public static File get2ndExternalStorageDirectory() {
		// secondary external storage is not available
		return null;
	}

	/**
	 * get2ndExternalStorageDirectory returns null, so no folder is created.
	 */
	public static void makeExNoteDir() {
		File exRootdir = null;
		exRootdir = get2ndExternalStorageDirectory();
		if (exRootdir != null) {
			final String mPath = exRootdir.toString() + SkyPenConst.DEFAULT_PATH;
			final File mFile = new File(mPath);
			if (!mFile.isDirectory()) {
				mFile.mkdir();
			}
		}
	}

	public static void makeGalleryDir() {
		File rootdir = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.SAVE_FOLDER_PATH);
		if (!rootdir.isDirectory()) {
			rootdir.mkdir();
		}
	}

	public static boolean isSdCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true
				: false;
	}

	/**
	 * Matches media mount, unmount and shared broadcasts for storage state changes.
	 */
	public static IntentFilter getSdCardIntentFilter() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// These broadcasts carry a file: data Uri, and an intent with data matches only filters
		// that declare a data scheme. Without this line the receiver would get none of them.
		intentFilter.addDataScheme("file");

		return intentFilter;
	}	
	
	/**
	 * Same unit rule as sdcardStorageCheck, for the secondary storage. The directory is null, so 0
	 * is returned.
	 */
	public static long sdcardExtStorageCheck(String type) {
		long availableMemory = 0;
		File storageFile = get2ndExternalStorageDirectory();
		if (storageFile != null) {
			String dirpath = storageFile.toString();
			StatFs stat = new StatFs(dirpath);
			long blocksize;
			long availableBlocks;

			blocksize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			
			// blocksize × availableBlocks gives bytes; for example 4096 × 2560 = 10,485,760, which
			// is 10 for "mega".
			availableMemory = (blocksize * availableBlocks);
			if( type.equals("byte") ) {
				availableMemory = availableMemory;
			} else if( type.equals("mega") ) {
				availableMemory =  (availableMemory / 1048576);
			} else {
				availableMemory = 0;
			}
		}
		
		return availableMemory;
	}

	public static long sdcardStorageCheck(String type) {
	    String dirpath = Environment.getExternalStorageDirectory().toString();
		
        StatFs stat = new StatFs(dirpath);
		
		long blocksize;
		long availableBlocks;
        long availableMemory = 0;

		blocksize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();

        availableMemory = (blocksize * availableBlocks);
		
		if( type.equals("byte") ) {
			availableMemory = availableMemory;
		} else if( type.equals("mega") ) {
			availableMemory =  (availableMemory / 1048576);
		} else {
			availableMemory = 0;
		}
	
        return availableMemory;
	}

	public static void bmpFree(Bitmap bmp) {
		if (bmp != null) {
			bmp.recycle();
		}
	}

	/**
	 * Opens from and streams it into to, closing the input afterwards. Any IOException from
	 * opening or closing is swallowed and reported as false.
	 */
	public static boolean copyFile(File from, File to) {
		InputStream in = null;
		boolean result = false;
		try {
			in = new FileInputStream(from);
			try {
				result = copyToFile(in, to);
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
		}
		return result;
	}

	/**
	 * Deletes any existing destination, then copies in 4 KB chunks until read returns -1. true is
	 * returned only after flush and close succeed. The caller keeps ownership of inputStream and
	 * must close it.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
		boolean result = false;
		if (destFile.exists()) {
			destFile.delete();
		}
		FileOutputStream out = null;
		byte[] buffer = new byte[4096];
		int bytesRead;
		try {
			out = new FileOutputStream(destFile);
			try {
				// A read of 0 bytes writes nothing and loops again. Only a negative count, meaning
				// end of stream, ends the copy.
				for (;;) {
					bytesRead = inputStream.read(buffer);
					if (bytesRead < 0) {
						break;
					}
					out.write(buffer, 0, bytesRead);
				}
				out.flush();
				out.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The path comes before the bitmap here, unlike the other saveBitmap. The result is true when
	 * the file already existed or was created, whatever happens during compress or flush.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
		FileOutputStream fos = null;
		File savefile = new File(path);
		boolean ret = false;
		try {
			if (!savefile.exists()) {
				ret = savefile.createNewFile();
			} else {
				ret = true;
			}
			fos = new FileOutputStream(savefile);
			bitmap.compress(format, 100, fos);
			fos.flush();
			File exRootdir = null;
			exRootdir = get2ndExternalStorageDirectory();
			// The sync runs only for paths on the secondary storage. The directory is null, so the
			// sync is skipped.
			if (exRootdir != null && path.contains(exRootdir.toString())){
		    fos.getFD().sync();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	/**
	 * Maps an index to a file name inside a note folder: 0 is the thumbnail, 1 the main image, 2
	 * the older data file and 3 the text data file. Any other index gives null, and getFilePath
	 * then builds a path ending in "/null".
	 */
	public static String getFileName(String dir, int index) {
		String fileName = null;

        switch (index) {
        case 0:
            fileName = "thumbnail.jpg";
            break;
        case 1:
            fileName = "MemoView.jpg";
            break;
        case 2:
            fileName = SkyPenConst.mDataFileName[0];
            break;
        case 3:
            fileName = SkyPenConst.mDataFileName[1];
            break;
        default:
            break;
        }

		return fileName;
	}

	/**
	 * Calls makeRootDir on every use, so building a path also makes sure the note root exists.
	 */
	public static String getFilePath(String dir, int index) {
		Util.makeRootDir();
		return dir + "/" + getFileName(dir, index);
	}

	/**
	 * File.lastModified returns 0 for a missing file, so a folder without the image sorts as the
	 * oldest possible date.
	 */
	public static long getFileModiDate(String dir, int index) {
		File fileitem = new File(dir + "/" + getFileName(dir, index));
		return fileitem.lastModified();
	}

	public static Bitmap loadBitmap(String dir, int index) {
		return BitmapFactory.decodeFile(getFilePath(dir, index));
	}

	public static Bitmap loadBitmap(Context con, int resId) {
		return BitmapFactory.decodeResource(con.getResources(), resId);
	}

	public static void setWallpaper(Context con, Bitmap bmp) {
	    if (bmp != null) {
	      try {
	    	  con.setWallpaper(bmp);
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	  }

	/**
	 * mLocation 1 picks the secondary root if one exists. The secondary root is null here, so the
	 * primary note root is checked.
	 */
	public static boolean dirCheck(String dir) {
		boolean retVal = true;
		File exRootdir = null;
		exRootdir = get2ndExternalStorageDirectory();
		
		File noteDir;
		if ((SettingInfo.mLocation == 1) && exRootdir != null) {
			noteDir = new File(exRootdir.toString() + SkyPenConst.DEFAULT_PATH, dir);
		} else {
			noteDir = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH, dir);
		}
		if (!noteDir.exists()) {
			retVal = false;
		}
		return retVal;
	}

	public static boolean dirFileCheck(String dir, int index) {
		String checkFile = getFilePath(dir, index);
		File photofile = new File(checkFile);
		return photofile.exists();
	}

	/**
	 * File.length is 0 for both an empty and a missing file, so either gives false.
	 */
	public static boolean filecheck(String filename) {
		
		File defaultlist=null;
	      
		defaultlist = new File(filename);
	    
		if ( defaultlist.length() == 0 ) {      
			return false;
	    }
	      
	    return true;
	}

	/**
	 * Renames the main image to newfile + ".jpg" inside dir, then renames dir to a sibling called
	 * newfile, deleting any existing sibling first. "/a/b/123" with "Memo" gives
	 * "/a/b/123/Memo.jpg" and then "/a/b/Memo". If the first rename fails, nothing else happens
	 * and false is returned.
	 */
	public static boolean runRename(String dir, String newfile) {
		boolean isRun = false;
		String newphoto = dir + "/" + newfile + ".jpg";
		String photo = getFilePath(dir, 1);
		File file = new File(photo);
		File newfile1 = new File(newphoto);
		if (file.renameTo(newfile1)) {
			int dirNameInx = dir.lastIndexOf("/");
			String newDirName = dir.substring(0, dirNameInx + 1) + newfile;
			File dirFile = new File(dir);
			File newDirFile = new File(newDirName);
			if (newDirFile.exists()) {
				deleteDir(newDirName);
			}
			isRun = dirFile.renameTo(newDirFile);
		} else {
			isRun = false;
		}
		return isRun;
	}

	/**
	 * Checks a note folder and repairs it. It needs a non-empty text data file, or else a
	 * non-empty older data file, and a non-empty main image; otherwise the whole folder is deleted
	 * and false returned. An empty thumbnail is deleted, and a missing one is rebuilt from the
	 * main image as a 132×132 center-crop JPEG.
	 */
	public static boolean dirFileCheck(String dir) {
		boolean retVal = true;
		Bitmap bitmapPhoto = null;
		String photo = getFilePath(dir, 1);
		String path = getFilePath(dir, 3);
		String data = getFilePath(dir, 2);
		
		File datafile = new File(path);
    	// The older data file is checked only when the text data file is empty or missing, so
    	// either one keeps the folder.
    	if (!filecheck(path) || !datafile.exists()) {
    		
    		datafile = new File(data);
    		if (!filecheck(data) || !datafile.exists()) {
    			deleteDir(dir);
    			retVal = false;
    			return retVal;
    		}
    		
    	}	
		
		File photofile = new File(photo);
		if (!filecheck(photo) || !photofile.exists()) {
			deleteDir(dir);
			return false;
		}
		// An empty thumbnail is deleted first, so the existence check below then treats it as
		// missing and rebuilds it.
		File thumbfile = new File(getFilePath(dir, 0));
		if (!filecheck(getFilePath(dir, 0))) {
			thumbfile.delete();
		}
		if (!thumbfile.exists()) {
			bitmapPhoto = loadBitmap(dir, 1);
			if (bitmapPhoto == null) {
				deleteDir(dir);
				retVal = false;
				return retVal;
			}
			// If the main image cannot be decoded, the folder was deleted just above. Otherwise
			// clipBitmap center-crops it to the thumbnail size.
			Bitmap thumbBitmap = clipBitmap(bitmapPhoto, 132, 132);
			saveBitmap(getFilePath(dir, 0), thumbBitmap, Bitmap.CompressFormat.JPEG);
		}
		if (bitmapPhoto != null) {
			Util.bmpFree(bitmapPhoto);
		}
		return retVal;
	}

	/**
	 * Recursively deletes the tree at mRoot and then the folder itself, calling makeRootDir at
	 * every level. A plain file path gives null from listFiles and is left alone, and a null path
	 * does nothing.
	 */
	public static void deleteDir(String mRoot) {
		makeRootDir();
		
		if (mRoot != null) {
			File f = new File(mRoot);
			File[] subFiles = f.listFiles();
			if(subFiles != null) {
				for (int i = 0; i < subFiles.length; i++) {		
					if (subFiles[i].isDirectory()) {
						deleteDir(mRoot+"/"+subFiles[i].getName());
					} else {			
						subFiles[i].delete();
					}
				}
				f.delete();
			}
		}
	}

	/**
	 * Sizes below 1024 bytes are shown in B, below 1 MiB in whole KB, and otherwise in whole MB,
	 * all truncated. 1500 bytes gives "1KB" and 3,000,000 gives "2MB". A directory or missing path
	 * gives "".
	 */
	public static String getFileSize(String full_path) {
		String disp = "";
		File f = new File(full_path);
		if (f.isFile()) {
			long nFileLen = f.length();
			if(nFileLen < 1024) {
				disp = nFileLen+"B";
			} else if ((nFileLen/1024) < (1024)) {
				disp = (nFileLen/1024)+"KB";
			} else {
				disp = String.format("%dMB",(int)(nFileLen/1024/1024));
			}
		}
		return disp;
	}
	
	public static void saveConfig(Context con) {		
		SettingInfo.save_dat(con);
	}

	public static void loadConfig(Context con) {
		SettingInfo.load_dat(con);
	}

	public static Animation loadAnimation(Context con, int rid) {
		return AnimationUtils.loadAnimation(con, rid);
	}
	
	/**
	 * Clears each slot so the array no longer holds the animations. Nothing else is done to the
	 * animation objects.
	 */
	public static void releaseAnimations(Animation[] anim) {
		if (anim != null) {
			int cnt = anim.length;
			for (int i = 0; i < cnt; i++) {
				if (anim[i] != null) {
					anim[i] = null;
				}
			}
		}
	}
	
	public static void releaseButtons(ImageButton[] btns) {
		if (btns != null) {
			int cnt = btns.length;
			for (int i = 0; i < cnt; i++) {
				if (btns[i] != null) {
					btns[i] = null;
				}
			}
		}
	}

	/**
	 * Builds a title such as "img" followed by MMddyy_kkmmss from the current time.
	 */
	public static String getNoTitle() {
		long now = System.currentTimeMillis();
		final String noTitle = "img" + DateFormat.format("MMddyy_kkmmss", now);

		return noTitle;
	}
	
	public static boolean copyFile(Context con, String srPath, String desPath, String newName) {		
		if (makeDir(desPath)) {
			String copyPath = desPath + "/" + newName;
			if (copyFileByChannel(srPath, copyPath)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies with one FileChannel.transferTo call covering the source size, then forces the data
	 * to disk. Any exception, any failing close, or any stream left unopened gives false.
	 */
	public static boolean copyFileByChannel(String srPath, String desPath) {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source = null;
		FileChannel destination = null;
		
		boolean isCopy = true;
		 
		try {
			File srFile = new File(srPath);
			fis = new FileInputStream(srFile);		   
			fos = new FileOutputStream(desPath);
		    source = fis.getChannel();
		    destination = fos.getChannel();
		    // The size is read once up front, so bytes appended to the source during the copy are
		    // not included.
		    long size = source.size();              
		    source.transferTo(0, size, destination);
		    destination.force(true);
		    fos.flush();
		    fos.getFD().sync();
		    
		} catch (Exception e) {
			isCopy = false;
			e.printStackTrace();
		} finally {
		    if(destination!= null){
			try {
			   destination.close();
			} catch (IOException e) {
			   isCopy = false;
			   e.printStackTrace();
			}
		    } else {
			isCopy = false;
		    }
		    
		    if(source!= null){
			try {
			   source.close();				
			} catch (IOException e) {
			   isCopy = false;
			   e.printStackTrace();
			}
		    } else {
			isCopy = false;
		    }
		    
		    if (fos != null) {
			try {
				fos.close();						
			} catch (IOException e) {
				isCopy = false;
				e.printStackTrace();
			}				
		    } else {
			isCopy = false;
		    }
		    
		    if (fis != null) {
			try {
				fis.close();						
			} catch (IOException e) {
				isCopy = false;
				e.printStackTrace();
			}				
		    } else {
			isCopy = false;
		    }			
		}
	      
		return isCopy;
	}
	
	/**
	 * indexStyle indexes SkyPenConst.mFontStylePath directly; an out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Typeface getTypeface(Context con, int indexStyle) {
		Typeface face = null;
		
		face = Typeface.createFromAsset(con.getAssets(), SkyPenConst.mFontStylePath[indexStyle]);
		
		return face;
	}

	/**
	 * Adds 2 dip of transparent padding in total and centers the image in it. At density 2, scal
	 * is 4, so a 100×50 source becomes 104×54 drawn at (2, 2). The source is recycled.
	 */
	public static Bitmap setTransBitmap(Context con, Bitmap src) {

		if (src == null) {
			return null;
		}

		Bitmap retBitmap = null;
		int scal = getPxFromDip(con, 2);
		retBitmap = Bitmap.createBitmap(src.getWidth() + scal, src.getHeight() + scal, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retBitmap);
		Paint paint = new Paint(Paint.DITHER_FLAG);
		canvas.drawBitmap(src, scal / 2, scal / 2, paint);
		src.recycle();

		return retBitmap;
	}

	/**
	 * Returns the index of the first match, or 0 when nothing matches. So "not found" looks the
	 * same as a match at index 0.
	 */
	public static int findBtn(int[] all, int select) {
		for (int index = 0; index < all.length; index++) {
			if (all[index] == select) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Draws resize onto desbmp in place, offset by resize's own width and height. desbmp must be
	 * mutable, and the same instance is returned.
	 */
	public static Bitmap setMargeBitmap(Bitmap resize, Bitmap desbmp) {
		
		Bitmap retBitmap = null;		

		if ((resize == null) || (desbmp == null)) {
			return null;
		}
		
		Canvas canvas = new Canvas(desbmp);
		Paint paint = new Paint(Paint.DITHER_FLAG);
		canvas.drawBitmap(resize, resize.getWidth(), resize.getHeight(), paint);
		retBitmap = desbmp;
		
		return retBitmap;
	}

	/**
	 * The id must name a ViewGroup inside group. A missing view throws NullPointerException, and
	 * any other view type throws ClassCastException.
	 */
	public static void setViewGroupVisible(ViewGroup group, int id, int closed) {
		ViewGroup map = (ViewGroup) group.findViewById(id);
		map.setVisibility(closed);
	}

	/**
	 * Copies the app database to sketch_pad.db in the note root, readable and writable by
	 * everyone. Nothing happens if the database file is absent.
	 */
	public static void backupDataBase() {
		File sourceFile = new File(SkyPenConst.DATABASE_FULL_PATH);
		if (sourceFile.exists()) {
			makeDir(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH);
			File destFile = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/sketch_pad.db");
			copyFile(sourceFile, destFile);
			destFile.setReadable(true, false);
			destFile.setWritable(true, false);
		}
	}
	
	public static boolean checkDataBase() {
		File sourceFile = new File(SkyPenConst.DATABASE_FULL_PATH);
		return sourceFile.exists();
	}

	/**
	 * Creates the database directory if needed and copies the sketch_pad.db backup over the live
	 * database file. Returns true only when a backup existed and the copy succeeded.
	 */
	public static boolean restoreDataBase() {
		boolean isRestore = false;
		File sourceFile = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/sketch_pad.db");
		if (sourceFile.exists()) {
			File dbfile = new File(SkyPenConst.DATABASE_PATH);
			if (!dbfile.exists()) {
				dbfile.mkdirs();
			}
			if (dbfile.exists()) {
				File destFile = new File(SkyPenConst.DATABASE_FULL_PATH);
				isRestore = copyFile(sourceFile, destFile);
			}
		}
		
		return isRestore;
	}

	public static Uri setPasswordDbInsert(Context con, String password) {

		ContentResolver resolver = con.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("password", password);

		return resolver.insert(SkyPenProvider.CONTENT_PASSWORD_URI, values);
	}
	
	/**
	 * Writes the single password row (_id 1). A null password also clears the lock flag on every
	 * note and folder, so no content stays locked without a password.
	 */
	public static void setPasswordDbUpdate(Context con, String password) {
		ContentResolver resolver = con.getContentResolver();

		ContentValues values = new ContentValues();
		if (password == null) {
			values.putNull("password");
		} else {
			values.put("password", password);
		}

		resolver.update(SkyPenProvider.CONTENT_PASSWORD_URI, values, "_id = 1", null);

		// The values object is reused for the lock update, so it is cleared first to keep the
		// password column out of the note and folder updates.
		if (password == null) {
			values.clear();
			values.put("lock", false);
			resolver.update(SkyPenProvider.CONTENT_URI, values, "lock = 1", null);
			resolver.update(SkyPenProvider.CONTENT_FOLDER_URI, values, "lock = 1", null);
		}
	}

	public static void setPasswordOffDbUpdate(Context con, boolean onOff) {
		ContentResolver resolver = con.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("password_off", onOff);

		resolver.update(SkyPenProvider.CONTENT_PASSWORD_URI, values, "_id = 1", null);
	}

	public static boolean getPasswordDbCreate(Context con) {
		ContentResolver resolver = con.getContentResolver();

		boolean isCreated = false;
		Cursor cursor = resolver.query(SkyPenProvider.CONTENT_PASSWORD_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isCreated = true;
			}
			cursor.close();
		}

		return isCreated;
	}
	
	public static String getPassword(Context con) {
		ContentResolver resolver = con.getContentResolver();

		String currentPassword = null;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_PASSWORD_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				currentPassword = cursor.getString(cursor.getColumnIndex("password"));
			}
			cursor.close();
		}

		return currentPassword;
	}

	public static boolean getPasswordOff(Context con) {
		ContentResolver resolver = con.getContentResolver();

		boolean isOn = false;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_PASSWORD_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int result = cursor.getInt(cursor.getColumnIndex("password_off"));
				if (result > 0) {
					isOn = true;
				}
			}
			cursor.close();
		}

		return isOn;
	}
	
	/**
	 * Makes sure the settings table has a row, inserting one with shake false if it is empty. The
	 * result is true in both cases.
	 */
	public static boolean getSettingDbCreate(Context con) {
		ContentResolver resolver = con.getContentResolver();

		boolean isCreated = false;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_SETTING_URI, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			isCreated = true;
		} else {
			ContentValues values = new ContentValues();				
			values.put("shake", false);				
			resolver.insert(SkyPenProvider.CONTENT_SETTING_URI, values);
			isCreated = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		return isCreated;
	}	
	
	public static boolean getShakeState(Context con) {
		ContentResolver resolver = con.getContentResolver();

		boolean shakeState = false;		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_SETTING_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				int result = cursor.getInt(cursor.getColumnIndex("shake"));
				if (result > 0) {
					shakeState = true;
				}
			}
			cursor.close();
		}

		return shakeState;
	}

	public static void setShakeStateDbUpdate(Context con, boolean shakeState) {
		ContentResolver resolver = con.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("shake", shakeState);
		resolver.update(SkyPenProvider.CONTENT_SETTING_URI, values, "_id = 1", null);
	}
	
	public static int setTemplateDbInsertByDir(Context con, String dir) {
		ContentValues values = new ContentValues();
		ContentResolver resolver = con.getContentResolver();
		long dirdate = Util.getFileModiDate(dir, 1);
		String dirImagePath = Util.getFilePath(dir, 0);
		values.put("dir", dir);
		values.put("path", dirImagePath);
		values.put("date", dirdate);
		String foldername = dir.substring(dir.lastIndexOf("/")+1, dir.length());
		if(foldername.startsWith("default")){
			String name = foldername.substring(foldername.lastIndexOf("_")+1,foldername.length());
			values.put("name", name);
			values.put("templet", 1);
			
		} else {
			values.put("name", Util.getDefaultNoteName(dirdate));
		}
		
		if (Util.get2ndExternalStorageDirectory() != null && dirImagePath.contains(Util.get2ndExternalStorageDirectory().toString())){
			values.put("locate", 1);
		} else {
			values.put("locate", 0);
		}
		
		Uri uri = resolver.insert(SkyPenProvider.CONTENT_TEMPLATE_URI, values);	
		
		return (int)ContentUris.parseId(uri);
	}
	
	public static Uri setTemplateDbInsert(Context con, ContentValues values) {
		
		ContentResolver resolver = con.getContentResolver();
		Uri uri = resolver.insert(SkyPenProvider.CONTENT_TEMPLATE_URI, values);
		
		return uri;
	}
	
	public static void setTemplateDbDelete(Context con, int id) {
		ContentResolver resolver = con.getContentResolver();
		resolver.delete(SkyPenProvider.CONTENT_TEMPLATE_URI, "_id = " + id, null);
	}
	
	public static void setTemplateDbUpdate(Context con, int id, ContentValues values) {
		ContentResolver resolver = con.getContentResolver();
		resolver.update(SkyPenProvider.CONTENT_TEMPLATE_URI, values, "_id = " + id, null);
	}

	/**
	 * Makes sure the tutorial table has a row, inserting one with every tutorial flag false if
	 * needed. The result is true in both cases.
	 */
	public static boolean getTutorialDbCreate(Context con) {
		ContentResolver resolver = con.getContentResolver();

		boolean isCreated = false;
		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_TUTORIAL_URI, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			isCreated = true;
		} else {
			ContentValues values = new ContentValues();				
			values.put("tutorial_edit", false);
			values.put("tutorial_master", false);
			values.put("tutorial_handwrite", false);
			values.put("tutorial_object", false);
			values.put("tutorial_move", false);		
			resolver.insert(SkyPenProvider.CONTENT_TUTORIAL_URI, values);
			isCreated = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		return isCreated;
	}	
	
	/**
	 * tutorialScope is a column name in the tutorial table, such as tutorial_edit. Any stored
	 * value above 0 counts as true.
	 */
	public static boolean getTutorialState(Context con, String tutorialScope) {
		ContentResolver resolver = con.getContentResolver();

		boolean state = false;		
		Cursor cursor =  resolver.query(SkyPenProvider.CONTENT_TUTORIAL_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {				
				cursor.moveToFirst();
				int result = cursor.getInt(cursor.getColumnIndex(tutorialScope));
				if (result > 0) {
					state = true;
				}
			}
			cursor.close();
		}

		return state;
	}

	public static void setTutorialDbUpdate(Context con, String tutorialScope, boolean tutorialState) {
		ContentResolver resolver = con.getContentResolver();

		ContentValues values = new ContentValues();
		values.put(tutorialScope, tutorialState);
		resolver.update(SkyPenProvider.CONTENT_TUTORIAL_URI, values, "_id = 1", null);
	}
	
	/**
	 * Unpacks preload archives into the app's resources and mathjax folders, the theme path and
	 * the flash icon path. Each is unpacked only when its target is missing or isUpdate is set.
	 * The default note archive is unpacked only on update. The return value reflects only the last
	 * unZip that ran, and stays false if none ran.
	 */
	public static boolean unZipPreloadData(boolean isUpdate) {
		boolean ret = false;
		
		File resourceDir = new File("/data/data/" + SkyPenConst.PACKAGE_NAME + "/resources");
		if (!resourceDir.exists() || isUpdate) {
			ret = unZip("system/media/resources.zip", "/data/data/" + SkyPenConst.PACKAGE_NAME + "/resources");
		}

		File mathDir = new File("/data/data/" + SkyPenConst.PACKAGE_NAME + "/mathjax");
		if (!mathDir.exists() || isUpdate) {
			ret = unZip("system/media/mathjax.zip", "/data/data/" + SkyPenConst.PACKAGE_NAME + "/mathjax");
		}

		File themeFile = new File(SkyPenConst.THEME_PATH);
		if (!themeFile.exists() || isUpdate) {
			themeFile.mkdirs();
			ret = unZip("system/media/themebg.zip", SkyPenConst.THEME_PATH);
		}

		File flashiocnFolder = new File(SkyPenConst.DEFAULT_FLASHICON_PATH);
		if (!flashiocnFolder.exists() || isUpdate) {
			flashiocnFolder.mkdirs();
			ret = unZip("system/media/flashcon.zip", SkyPenConst.DEFAULT_FLASHICON_PATH);
		}

		if (isUpdate) {
			makeRootDir();
			ret = unZip("system/media/default_note.zip", SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH);
		}
		
		return ret;
	}

	/**
	 * Extracts every entry of zipFile under unzipPath, creating parent folders as needed, and
	 * records top-level entry names in mZipFileList. result turns true once at least one file
	 * entry has been written. A later IOException is logged without resetting it, and a missing
	 * zip file gives false.
	 */
	public static boolean unZip(String zipFile, String unzipPath) {
		
		mZipFileList.clear();
		boolean result = false;
		
		File f = new File(zipFile);
		FileInputStream fis = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		if (!f.exists()) {
			result = false;
		} else {
			try {
				fis = new FileInputStream(f);
				zis = new ZipInputStream(fis);
				ZipEntry ze = null;
				
				while ((ze = zis.getNextEntry()) != null) {
					
					String tempunzipPath = unzipPath + File.separator + ze.getName();
					
					// For an entry with a '/', only the part before the first '/' is recorded, and
					// a name equal to the last recorded one is not added again. Entries "a/x",
					// "a/y", "b/z" record "a" then "b". A plain "c.txt" is always recorded.
					if (ze.getName().indexOf("/") != -1) {

						File tempFile = new File(tempunzipPath);
						
						File dir = tempFile.getParentFile();

						if (null != dir) {
							if (!dir.exists() && !dir.mkdirs()) {
								throw new IOException("Unable to create folder " + dir);						
							}
						}

						String first = ze.getName();
						first = first.substring(0, first.indexOf("/"));
						
						// Only consecutive duplicates are collapsed, so "a/x", "b/y", "a/z"
						// records "a" twice.
						if(mZipFileList.size() > 0) {
							if(!mZipFileList.get(mZipFileList.size()-1).equals(first)) {
								mZipFileList.add(first);
							}							
						} else {
							mZipFileList.add(first);
						}
					} else {
						mZipFileList.add(ze.getName());
					}
					
					if (ze.isDirectory()) {
						new File(tempunzipPath).mkdirs();
						continue;
					}
					fos = new FileOutputStream(tempunzipPath);
					
					byte[] buffer = new byte[BUFFER_SIZE];
					int c = zis.read(buffer);

					while (c != -1) {
						fos.write(buffer, 0, c);
						c = zis.read(buffer);
					}

					// fos is closed and set to null after each entry, so the finally block closes
					// only a stream left open by an exception mid-entry.
					result = true;

					fos.close();
					fos = null;
				}
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (zis != null) {
					try {
						zis.closeEntry();
						zis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Maps each recorded name to a path under the note root's ziptemp folder, whatever folder
	 * unZip actually used, then clears the list. Returns null when the list is empty.
	 */
	public static String[] unZipList() {
		if (mZipFileList != null && mZipFileList.size() > 0) {
			String[] fileList = new String[mZipFileList.size()];
			for(int i=0 ; i< fileList.length ; i++) {
				fileList[i] = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + "ziptemp"  + "/" + mZipFileList.get(i);
			}
			mZipFileList.clear();

			return fileList;
		}

		return null;
	}

	/**
	 * Opens the shared zip session on zipFile. It must be followed by saveZipProcess calls and
	 * then saveZipClose. false means the file could not be opened.
	 */
	public static boolean saveZipInit(String zipFile) {
		boolean ret = true;
		
		try {
			mFos = new FileOutputStream(zipFile);
			mBos = new BufferedOutputStream(mFos);
			mZos = new ZipOutputStream(mBos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Adds path, either a file or a whole tree, to the open archive, with entry names relative to
	 * the note root. path must lie under SDCARD_PATH + DEFAULT_PATH. Returns false when no session
	 * is open.
	 */
	public static boolean saveZipProcess(String path) {
		boolean ret = true;
		
		File loadfile = new File(path);
		if (mZos != null) {
			zipFolder(loadfile, SkyPenConst.SDCARD_PATH+SkyPenConst.DEFAULT_PATH, mZos);
		} else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * finish writes the archive's central directory. Then the three streams are closed and their
	 * fields reset, so a new session can start.
	 */
	public static boolean saveZipClose() {
		boolean ret = true;
		
		try {
			// With no open session, mZos is null and finish throws NullPointerException, which the
			// IOException catch does not handle. So this call must follow saveZipInit.
			mZos.finish();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		}
		if (mZos != null) {
			try {
				mZos.close();
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
			mZos = null;
		}
		if (mBos != null) {
			try {
				mBos.close();
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
			mBos = null;
		}
		if (mFos != null) {
			try {
				mFos.close();
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
			mFos = null;
		}
		
		return ret;
	}
	
	/**
	 * Walks directories recursively and writes each file as one entry, keeping its modification
	 * time. A file that cannot be opened or read is logged and skipped, and the rest of the
	 * archive continues.
	 */
	private static void zipFolder(File file, String root, ZipOutputStream zos) {
		if (file.isDirectory()) {
			File[] fileList = file.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					zipFolder(fileList[i], root, zos);
				}
			}
		} else {
			
			ZipEntry ze = null;
			int len = 0;
			byte []data = new byte[2048];

			String tPath = file.getPath();
			// Strips the root and the separator after it: with root "/r", the file "/r/123/a.jpg"
			// becomes entry "123/a.jpg".
			tPath = tPath.substring(root.length() + 1, tPath.length());

			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				ze = new ZipEntry(tPath);
				ze.setTime(file.lastModified());
				try {
					zos.putNextEntry(ze);
					while ((len = bis.read(data, 0, data.length)) != -1) {
						zos.write(data, 0, len);
					}
					zos.closeEntry();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Renders the layout into a new ARGB bitmap of the given size through its draw method. The
	 * layout must already be laid out for anything to appear. A null layout or a zero dimension
	 * gives null.
	 */
	public static Bitmap getLayoutBitmap(ViewGroup layout, int width, int height) {
	    Bitmap bitmap = null;
	    if ((layout == null) || (width == 0) || (height == 0)) return bitmap;
	    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas communicationCanvas = new Canvas(bitmap);
	    layout.draw(communicationCanvas);
	    return bitmap;
	}
	
	/**
	 * Clears the existing bitmap to full transparency with the CLEAR transfer mode, then draws
	 * frame over it, reusing the caller's bitmap. The bitmap must be mutable.
	 */
	public static void getLayoutBitmap(ViewGroup  frame, Bitmap bitmap) {
        if ((frame == null) || (bitmap == null)) return;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Canvas communicationCanvas = new Canvas(bitmap);
        communicationCanvas.drawRect(rect, paint);
        frame.draw(communicationCanvas);      
	}
	
	/**
	 * Replaces any existing input filters with a single length limit, so other filters set on the
	 * field earlier are dropped.
	 */
	public static EditText setMaxText(EditText edit, int maxCnt) {		
		 InputFilter[] FilterArray = new InputFilter[1];
		 FilterArray[0] = new InputFilter.LengthFilter(maxCnt);
		 edit.setFilters(FilterArray);
		 
		 return edit;
	 }
	
	/**
	 * Takes the text before the first 'x': "1280x720" gives 1280. Without an 'x', str stays "" and
	 * parseInt throws NumberFormatException.
	 */
	public static int getVideoWidth(String resolution) {
		int index = 0;
		int width = 0;
		String str = "";
		for(index = 0 ; index < resolution.length() ; index++) {
			if(resolution.charAt(index) == 'x') {
				str = resolution.substring(0, index);
				break;
			}
		}
		width = Integer.parseInt(str);
		return width;
	}
	
	/**
	 * Takes the text after the first 'x': "1280x720" gives 720, with the same
	 * NumberFormatException when there is no 'x'.
	 */
	public static int getVideoHeight(String resolution) {
		int index = 0;
		int height = 0;
		String str = "";
		for(index = 0 ; index < resolution.length() ; index++) {
			if(resolution.charAt(index) == 'x') {
				str = resolution.substring(index+1, resolution.length());
				break;
			}
		}
		height = Integer.parseInt(str);
		return height;
	}
	
	/**
	 * Moves the cursor to its first row and reads the file path. The video getters below all
	 * reposition the cursor the same way, and getColumnIndexOrThrow throws
	 * IllegalArgumentException if the column is absent.
	 */
	public static String getVideoPath(Cursor videocursor) {
		String path = null;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				videocursor.moveToFirst();
				path = videocursor.getString(col);
			}
		}

		return path;
	}
	
	public static long getVideoId(Cursor videocursor) {
		long video_id = -1;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				videocursor.moveToFirst();
				video_id = videocursor.getLong(col);
			}
		}

		return video_id;
	}
	
	public static String getVideoResolution(Cursor videocursor) {
		String resol = null;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
				videocursor.moveToFirst();
				resol = videocursor.getString(col);
			}
		}

		return resol;
	}
	
	/**
	 * The duration column is read as text and parsed, so a null or non-numeric value throws
	 * NumberFormatException. An empty cursor gives -1.
	 */
	public static int getVideoDuration(Cursor videocursor) {
		int duration = -1;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
				videocursor.moveToFirst();
				duration = Integer.parseInt(videocursor.getString(col));
			}
		}

		return duration;
	}
	
	public static long getVideoSize(Cursor videocursor) {
		long size = -1;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
				videocursor.moveToFirst();
				size = Long.parseLong(videocursor.getString(col));
			}
		}

		return size;
	}
	
	/**
	 * Asks MediaStore for the MINI_KIND thumbnail of the first video in the cursor. Returns null
	 * when the cursor has no rows or no thumbnail exists.
	 */
	public static Bitmap getVideoThumbnail(Context con, Cursor videocursor) {
		Bitmap thumb = null;
		long video_id = Util.getVideoId(videocursor);
		if(video_id != -1) {
		    ContentResolver crThumb = con.getContentResolver();
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = 1;
		    thumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, video_id, MediaStore.Images.Thumbnails.MINI_KIND, options);
		    if (thumb == null){
		    	return null;
		    }
		}
		return thumb;
	}
	
	public static String getVideoName(Cursor videocursor) {
		String name = null;
		if (videocursor != null) {
			if (videocursor.getCount() > 0) {
				int col = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
				videocursor.moveToFirst();
				name = videocursor.getString(col);
			}
		}

		return name;
	}
	
	public static String getDefaultNoteName() {			
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
		Date currentTime = new Date ();
		
		return formatter.format (currentTime);
	}
	
	public static String getDefaultNoteName(long date) {			
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
		Date currentTime = new Date (date);
		
		return formatter.format (currentTime);
	}
	
	/**
	 * Returns the last path segment without its last four characters, cut to at most 200
	 * characters: "/a/b/photo.jpg" gives "photo". A segment shorter than four characters, or a
	 * path ending in '/', throws StringIndexOutOfBoundsException.
	 */
	public static String getFileNameToPath(String str) {
		String[] sourceStrArray;
		String tempCurString = str;
		StringTokenizer st = new StringTokenizer(tempCurString, "/", true);
		sourceStrArray = new String[st.countTokens()];
		
		int i = 0;
		while (st.hasMoreTokens()) {
			sourceStrArray[i] = st.nextToken();
			i++;
		}
		tempCurString = sourceStrArray[sourceStrArray.length - 1];
		// The last four characters are assumed to be a dot and a three-letter extension. The
		// 200-character cap is taken from the full segment.
		String compareStr = tempCurString.substring(0,(tempCurString.length() - 4));		
		if (compareStr.length() > 200) {
			compareStr = tempCurString.substring(0, 200);
		}
		return compareStr;
	}	
	/**
	 * Looks up contacts matching number and returns the display name of the first one whose stored
	 * number equals number once its '-' characters are removed, so "12-34" matches "1234". Returns
	 * null when none match.
	 */
	public static String getUserNameToNumber(Context con, String number) {
		String user_name = null;
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = con.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
		
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					String user_num = cur.getString(0);
					// Only '-' is removed; spaces, parentheses or a leading '+' stay, so such
					// stored numbers never compare equal.
					String[] numarry = user_num.split("-");
					String sendNumber = "";
					for(int i = 0 ; i < numarry.length ; i++) {
						sendNumber += numarry[i];
					}
					
					if (sendNumber.equals(number)) {
						user_name = cur.getString(1);
						break;
					}
				} while(cur.moveToNext());
			}
			cur.close();
		}
		return user_name;
	}	
	
	/**
	 * Trims transparent space from the right and bottom and keeps a margin. A pixel value of 0
	 * counts as empty. The rightmost used column gets 10 px extra when that fits. Each edge is
	 * then raised to at least 30 dip, or else given 15 dip more. The top-left region of that size
	 * is copied into a new bitmap, and the source is recycled.
	 */
	public static Bitmap cropTransBG(Context con, Bitmap src) {
	
		if (src == null) {
			return null;
		}
		
		boolean bFined = false;
		int endX = 0;
		int endY = 0;
		int col = 0;
		int row = 0;
	
		// Worked case at density 2: a last used column of 200 gives 210, then 240 with the 15 dip
		// margin. A fully empty image leaves both edges at 0, so each becomes 60 px.
		int w = src.getWidth();
		int h = src.getHeight();
		// rightmost column holding a pixel
		for (col = w - 1; col >= 0 && !bFined; col--) {
			for (row = 0; row < h; row++) {
				int pixel = src.getPixel(col, row);
				if (pixel != 0) {
					bFined = true;
					if (col + 10 < w) {
						endX = col + 10;
					} else {
						endX = col;
					}
					break;
				}
			}
		}
		bFined = false;
		
		// bottom row holding a pixel
		for (row = h - 1; row >= 0 && !bFined; row--) {
			for (col = 0; col < w; col++) {
				int pixel = src.getPixel(col, row);
				if (pixel != 0) {
					endY = row;
					bFined = true;
					break;
				}
			}
		}
		
		// The result can be larger than the source, and any area outside the source is left
		// transparent.
		if (endX < Util.getPxFromDip(con, 30)) {
			endX = Util.getPxFromDip(con, 30);
		} else {
			endX += Util.getPxFromDip(con, 15);
		}

		if (endY < Util.getPxFromDip(con, 30)) {
			endY = Util.getPxFromDip(con, 30);
		} else {
			endY += Util.getPxFromDip(con, 15);
		}
		
		// r1 and r2 are the same rectangle, so the copy is one-to-one with no scaling.
		Bitmap retBitmap = Bitmap.createBitmap(endX, endY, Bitmap.Config.ARGB_8888);		
		Canvas canvas = new Canvas(retBitmap);
		Paint paint = new Paint(Paint.DITHER_FLAG);
		Rect r1 = new Rect(0, 0, endX, endY);
		Rect r2 = new Rect(0, 0, endX, endY);
		canvas.drawBitmap(src, r1, r2, paint);
		src.recycle();
		
		return retBitmap;	
	}
	
	/**
	 * Scales src and mask to width×height, draws src, then draws mask over it with the given
	 * PorterDuff mode; DST_IN, for instance, keeps src only where the mask is opaque. Both inputs
	 * are recycled inside bitmapResize. An invalid src returns null, and an invalid mask returns
	 * src unchanged.
	 */
	public static Bitmap cropMasking(Context con, Bitmap src, Bitmap mask, int width, int height, PorterDuff.Mode mode) {
		Bitmap retBitmap = null;
		Bitmap orgBitmap = null;
		Bitmap maskBitmap = null;
		
		if ((src == null) || (src.getWidth() <= 0) || (src.getHeight() <= 0)) {
			mask.recycle();
			return retBitmap;
		}
		if ((mask == null) || (mask.getWidth() <= 0) || (mask.getHeight() <= 0)) {
			retBitmap = src;
			return retBitmap;
		}
		
		// The decode sample size comes from the larger scale ratio. A ratio below 0.5 (square
		// below 0.25) gives 2, and below 0.25 (square below 0.0625) gives 4. For a 2000×1000
		// source and a 200×200 target, the ratio is max(0.1, 0.2) = 0.2, so the sample size is 4.
		double resizeRate = Math.max((double)width / src.getWidth(), (double)height / src.getHeight());
		int size = 1;
		if(Math.pow(resizeRate, 2) < 0.25) {
			if(Math.pow(resizeRate, 2) < 0.0625) {
				size = 4;
			} else {
				size = 2;
			}
		}
		
		orgBitmap = bitmapResize(src, width, height, size);
		
		if (orgBitmap == null) {
			return retBitmap;
		}
		
		resizeRate = Math.max((double)width / mask.getWidth(), (double)height / mask.getHeight());
		size = 1;
		if(Math.pow(resizeRate, 2) < 0.25) {
			if(Math.pow(resizeRate, 2) < 0.0625) {
				size = 4;
			} else {
				size = 2;
			}
		}
		
		maskBitmap = bitmapResize(mask, width, height, size);
		
		if (maskBitmap == null) {
			orgBitmap.recycle();
			return retBitmap;
		}
		
		// If mask resizing failed above, orgBitmap was recycled before returning null, so neither
		// intermediate bitmap is left unreleased.
		retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		if (retBitmap != null) {
			Canvas c = new Canvas(retBitmap);
			Paint paint = new Paint();
			c.drawBitmap(orgBitmap, 0, 0, paint);
			paint.setFilterBitmap(false);
			paint.setXfermode(new PorterDuffXfermode(mode));
			c.drawBitmap(maskBitmap, 0, 0, paint);
			paint.setXfermode(null);
		}
		
		maskBitmap.recycle();
		orgBitmap.recycle();
		
		return retBitmap;
	}
		
	/**
	 * Creates SKYPEN_PATH if needed, with single-level mkdir, and writes src to path in the
	 * platform default charset, which is UTF-8 on Android and so matches loadText. Returns path,
	 * or null on any write or close failure.
	 */
	public static String saveText(String src, String path) {
		
		if(path == null) {
			return null;
		}
		
		File sketchFolder = new File(SkyPenConst.SKYPEN_PATH);
		if (!sketchFolder.isDirectory()) {
			sketchFolder.mkdir();
		}
		
		File savefile = new File(path);
		FileOutputStream fos = null;
		
		try {
			savefile.createNewFile();
			fos = new FileOutputStream(path);
			fos.write(src.getBytes());
			fos.flush();
	        fos.getFD().sync();
		} catch (FileNotFoundException e) {
			path = null;
			e.printStackTrace();
		} catch (IOException e) {
			path = null;
			e.printStackTrace();
		}
		
		if(fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				path = null;
				e.printStackTrace();
			}				
		}
		
		return path;		
	}
	
	/**
	 * Reads the whole file in one read sized by available() and decodes it as UTF-8. An empty file
	 * gives "", and a missing or unreadable file gives null.
	 */
	public static String loadText( String filename) {

		File defaultlist = null;

		defaultlist = new File(filename);

		InputStream is = null;

		StringBuilder readTextBuff = new StringBuilder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			is = new FileInputStream(defaultlist);

			// For a regular file, available() reports the remaining length, so one buffer holds
			// the entire contents.
			int imsi = is.available();

			if (imsi != 0) {
				byte[] imsibuffer = new byte[imsi];
				int n = is.read(imsibuffer);
				if (n > 0) {
					baos.write(imsibuffer, 0, imsi);
				}

				readTextBuff.append(new String(baos.toByteArray(),
						"UTF-8"));
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return readTextBuff.toString();

	}
	
	/**
	 * Hashes the part of dir after the note root and "/": root + "/123" gives "123".hashCode() =
	 * 48690. A dir outside the root gives 0. Different names can share a hash.
	 */
	public static int getNumberFromDirName(String dir) {
		int rlt = 0;
		String uniqueFolderName = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/";
		if (dir.indexOf(uniqueFolderName) >= 0) {
			String uniqueNumber = dir.substring(uniqueFolderName.length(), dir.length());
			rlt = uniqueNumber.hashCode();
		}
		return rlt;
	}
	
	/**
	 * Turns a Uri into a file path. Non-content Uris return their path. A content Uri from one
	 * specific gallery provider path is decoded and saved as a fixed-name JPEG in the note root,
	 * and that file's path is returned. Other content Uris return their _data column. Any
	 * exception gives null.
	 */
	public static String getFilePathToUri(Context con, Uri uri) {

		if ( uri == null || uri.toString() == null || uri.getPath() == null){
			return null;
		}

		String uriDataPath = uri.toString();
		String filePath = uri.getPath();
		try {
			if (uriDataPath.indexOf("content://") >= 0) {
				// The saved file has a fixed name, so each such import overwrites the previous
				// one. If decoding fails, the Uri's own path is returned.
				if (uriDataPath.indexOf("//com.android.gallery3d.provider/picasa/item/") >= 0) {
					InputStream input = con.getContentResolver().openInputStream(uri);
					Bitmap bm = BitmapFactory.decodeStream(input);
					input.close();
					if (bm != null) {
						String uniqueNumber = "Picasa.jpg";
						filePath = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + uniqueNumber;
						Util.saveBitmap(bm, filePath, Bitmap.CompressFormat.JPEG);
					}
				} else {
					// A null cursor throws NullPointerException, which the outer catch turns into
					// null. An empty cursor keeps the Uri's path.
					Cursor c = con.getContentResolver().query(uri, null, null, null, null);
					if (c.getCount() == 0) {
						c.close();
					} else {
						c.moveToNext();
						filePath = c.getString(c.getColumnIndex("_data"));
						c.close();
					}
				}
			}
		} catch(Exception e) {
			filePath = null;
		}
		
		return filePath;
	}
	
	public static void callToast(Toast toast, int toastResId) {
		if (toast != null) {
			try {
				toast.setText(toastResId);
				toast.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static int getMsgToSaveState(int state) {
		int msgId;
		switch (state) {
		
		case 0:
			msgId = R.string.saved;
			break;
		case 1:
			msgId = R.string.no_sdcard;
			break;
		case 2:
			msgId = R.string.storageshortage;
			break;
			
		case 3:
			msgId = R.string.inputcontent;
			break;			
			
		default:
			msgId = R.string.savefailed;
			break;
		}
		
		return msgId;	
	}
	
	/**
	 * Starts an external file manager by explicit component, asking it to open folderPath.
	 * NEW_TASK lets this start from a non-Activity context. The call throws
	 * ActivityNotFoundException if that app is absent.
	 */
	public static void callFileManagerToFolder(Context con, String folderPath) {
		Intent it = new Intent();
		it.setClassName("com.almero.filemanager", "com.almero.filemanager.MainView");
		it.setAction("android.intent.action.MAIN");	
		it.addCategory("android.intent.category.LAUNCHER");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		it.putExtra("com.almero.filemanager.FileManager.GOTO_TARGET_PATH", folderPath);
		con.startActivity(it);
	}
		
	/**
	 * Euclidean distance: points (0,0) and (3,4) give 5.
	 */
	public static float getDistence(float x1, float y1, float x2, float y2) {
		float distenceX = Math.abs(x1 - x2);
		float distenceY = Math.abs(y1 - y2);
		float distence =FloatMath.sqrt(distenceX * distenceX + distenceY * distenceY);		
		return distence;
	}	
	
	/**
	 * Reads the battery capacity percentage from a sysfs file and parses its first line. Any read
	 * or parse failure gives 100.
	 */
	public static int getBatteryLevel() {
		int level = 100;
		File batLevel = null;

		// The sysfs folder name depends on the platform version, so the file read differs between
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			batLevel = new File("/sys/class/power_supply/battery", "capacity");
		} else {
			batLevel = new File("/sys/class/power_supply/batterys", "capacity");
		}

		InputStream is = null;


		try {
			is = new FileInputStream(batLevel);
			int imsi = is.available();
			byte[] imsibuffer = new byte[imsi];
			int n = is.read(imsibuffer);
			if (n > 0) {
				String imsibuf = new String(imsibuffer);
				level = Integer.parseInt(imsibuf.split("\n")[0]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 100;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 100;
		} catch (IOException e) {
			e.printStackTrace();
			return 100;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return level;
	}
	
	/**
	 * Returns the offset from (curX, curY) to (x, y), pushed 0.1 further from zero on each
	 * non-zero axis. Moving from (4,5) to (10,5) gives (6.1, 0), and a zero axis stays 0.
	 */
	public static PointF getItemMoveDistance(float x, float y, float curX, float curY) {
		PointF mPoint = new PointF(x - curX , y - curY);
		if(mPoint.x < 0) {
			mPoint.x-=0.1f;
		} else if(mPoint.x >0) {
			mPoint.x+=0.1f;
		}
		if(mPoint.y < 0) {
			mPoint.y-=0.1f;
		} else if(mPoint.y>0) {
			mPoint.y+=0.1f;
		}		
		return mPoint;
	}
	/**
	 * Scales against a 480-pixel reference width with an extra factor of 1.5. With mSize[0] 720,
	 * size 100 gives 100 × 1.5 × 1.5 = 225.
	 */
	public static int getTemplateRateWidth(int size){
		float realSize = 1.5f;
		float rateX = SettingInfo.mSize[0] / 480.0f;
		return  (int)(size * realSize * rateX);
	}
	
	/**
	 * Scales against a 690-pixel reference height with an extra factor of 1.5. With mSize[1] 1380,
	 * size 100 gives 100 × 1.5 × 2.0 = 300.
	 */
	public static int getTemplateRateHeight(int size){
		float realSize = 1.5f;
		float rateY = SettingInfo.mSize[1] / 690.0f;
		return  (int)(size * realSize * rateY);
	}	

	/**
	 * Fetches the window manager binder by name and asks the OEM framework whether a navigation
	 * bar exists. A RemoteException is logged and the result defaults to true.
	 */
	public static boolean hasNavigationBar() {
		IWindowManager iwm = IWindowManager.Stub.asInterface(ServiceManager
				.getService("window"));
		try {
			if (OemFramework.hasNavigationBar(iwm) == false) {
				return false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Returns everything from the last '.' onward, dot included: "a.b.mp4" gives ".mp4". A name
	 * with no dot gives "".
	 */
	public static String getVideoFileExtension(String name) {
		int index = 0;
		int length = name.length();
		String exten = "";
		
		for(index = length-1 ; index >= 0 ; index--) {
			if(name.charAt(index) == '.') {
				exten = name.substring(index, name.length());
				break;
			}
		}		
		return exten;
	}
	

	
	/**
	 * Writes src as a new file named by getExportFilePath(0) and returns its path, or null on
	 * failure. SKYPEN_PATH is not created here, so a missing folder makes createNewFile throw and
	 * the result is null.
	 */
	public static String exportSaveBitmap(Bitmap src, Bitmap.CompressFormat compress){

		if(src == null) {
			return null;
		}
		
		String path = Util.getExportFilePath(0);
		File saveFile = null;
		FileOutputStream fos = null;
		
		saveFile = new File(path);
		try {
			saveFile.createNewFile();
			fos = new FileOutputStream(saveFile);
			src.compress(compress, 100, fos);
			fos.flush();
		    fos.getFD().sync();
		} catch (FileNotFoundException e) {
			path = null;
			e.printStackTrace();
		} catch (IOException e) {
			path = null;
			e.printStackTrace();
		}		
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		return path;

	}
	
	public static String exportSaveText(String src){ 
			

			File sketchFolder = new File(SkyPenConst.SKYPEN_PATH);
			if (!sketchFolder.isDirectory()) {
				sketchFolder.mkdir();
			}
			
			String path = Util.getExportFilePath(1);
			
			path = saveText(src, path);
			
			return path;

	}
	
	/**
	 * Builds "Note_yyyy-MM-dd" with the extension for index 0..3 in SKYPEN_PATH, and returns null
	 * for other indexes. The name is not reserved, so two callers can get the same path before
	 * either writes.
	 */
	public static String getExportFilePath(int index) {
		String fileExt;
		
		switch(index) {
		case 0 :
			fileExt = ".jpg";
			break;
		case 1 :
			fileExt = ".txt";
			break;
		case 2 :
			fileExt = ".pdf";
			break;
		case 3 :
			fileExt = ".psf";
			break;
		default :
			return null;
		}
		
		String curCurrentTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
		
		String fileTitleStr = "Note_" + curCurrentTime;
		// If Note_D.jpg and Note_D(1).jpg already exist, the loop stops at Note_D(2).jpg.
		int fileindex = 0;
		String filePath = SkyPenConst.SKYPEN_PATH +"/" +fileTitleStr +fileExt; 
		File sourceFile = new File(filePath);
		
		// append an index until the name is unused
		while(sourceFile.exists()){
			fileindex++;
			filePath = SkyPenConst.SKYPEN_PATH  +"/" +fileTitleStr  +"("+fileindex+")" +fileExt;
			
			sourceFile = new File(filePath);
		}
		
		return filePath;
	}
	
	public static boolean checkMyScriptCertFile(Context con) {
        boolean bFileCheck = false;
        
        InputStream inputStream = null;
        try {
            inputStream = con.getAssets().open("MyCertificate.bin");
            if (inputStream != null) {
                bFileCheck = true;
            }
        } catch (IOException e) {
        }
        return bFileCheck;
    }

	/**
	 * Registers an existing image file in MediaStore's external images table. DATE_TAKEN is in
	 * milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds, as MediaStore expects. A
	 * null path inserts nothing and returns null.
	 */
	public static Uri insertMediaDB(Context con, String filepath, String mimeType) {
		
		Uri uri = null;
		
		if( filepath != null ) {
			
			long currentTime = System.currentTimeMillis();
			File imgfile = new File( filepath );
			
			String nameString  = filepath.substring( filepath.lastIndexOf( "/" ) + 1 );
			
			ContentValues values  = new ContentValues();
			values.put( MediaStore.Images.Media.DATA, filepath );
			values.put( MediaStore.Images.Media.TITLE, nameString );
			values.put( MediaStore.Images.Media.DISPLAY_NAME, nameString );
			values.put( MediaStore.Images.Media.DESCRIPTION, "" );
			// The insert time is used as the capture time, since no metadata is read from the
			// file.
			values.put( MediaStore.Images.Media.DATE_TAKEN, currentTime );
			values.put( MediaStore.Images.Media.DATE_ADDED, currentTime / 1000 );
			values.put( MediaStore.Images.Media.DATE_MODIFIED, currentTime / 1000 );
			values.put( MediaStore.Images.Media.MIME_TYPE, mimeType );
			values.put( MediaStore.Images.Media.ORIENTATION, 0 );
			values.put( MediaStore.Images.Media.SIZE, imgfile.length() );
			
			uri = con.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			
			
		}
		return uri;
	}
	
	
	/**
	 * System.loadLibrary throws UnsatisfiedLinkError when the native library is missing; that is
	 * logged and reported as false.
	 */
	public static boolean initOpenCV() {
		// Init OpenCV
		boolean bOpenCVLoadSuccess = false;
		try {
			System.loadLibrary("opencv_java");
			bOpenCVLoadSuccess = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("Vnote", "OpenCV error: Cannot load info library for OpenCV");
			bOpenCVLoadSuccess = false;
		}
		
		return bOpenCVLoadSuccess;
	}
	
	/**
	 * Reports low space, 10 MB or less, on the storage chosen by mLocation. For location 1,
	 * sdcardExtStorageCheck returns 0, so the result is true.
	 */
	public static boolean checkEmptySdcardSpace() {
		 boolean checkEmptySpace = false;
		 if ((SettingInfo.mLocation == 0) &&
		 			(Util.sdcardStorageCheck("mega") <= 10)) {
     		checkEmptySpace = true;
     	} else if ((SettingInfo.mLocation == 1) &&
	     		(Util.sdcardExtStorageCheck("mega") <= 10)) {
		     		 checkEmptySpace = true;
		 }  
		 	return checkEmptySpace;
	 }
	
	/**
	 * Reads a system setting only when USE_SELECTABLE_NAVIBAR_SHOW is set. A missing setting, or a
	 * value outside 0..3, gives 0.
	 */
	public static int getNavigationType(Context context) {
		int type = 0;
		if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW) {
			try {
				type = Settings.System.getInt(context.getContentResolver(), "navigationbar_mode");				
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			if(type < 0 || type >= 4) {
				type = 0;
			}			
		}		
		return type;
	}	  
	/**
	 * Type 1 maps to the thin bar height and type 0 to the normal height, both from integer
	 * resources. Types 2 and 3 give 0.
	 */
	public static int getNaviHeight(Context context) {		
		int nDefaultHeight = 0;
		int nBarHeight = getNavigationType(context);
		if (nBarHeight == 1) {
			nDefaultHeight = (int)context.getResources().getInteger(R.integer.NAVI_THIN_HEIGHT);
		} else if (nBarHeight == 0) {
			nDefaultHeight = (int)context.getResources().getInteger(R.integer.NAVI_PORT_HEIGHT);
		}
		
		return nDefaultHeight;		
	}
	
	/**
	 * Empties and recreates a temp folder under SKYPEN_PATH, copies each source to Note0.jpg,
	 * Note1.jpg and so on, and writes the new paths back into the caller's array, which is also
	 * returned. Copy failures are ignored, so the new paths are stored even when a copy fails.
	 */
	public static String[] copyMemoViewForPDF(String[] arrNotePath) {
		String pdfSrcPath = SkyPenConst.SKYPEN_PATH +"/" + "/temp";
		Util.removeFolder(pdfSrcPath);		
		File dir = new File(pdfSrcPath);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		
		for(int i = 0 ; i < arrNotePath.length ; i++) {
			String filePath = pdfSrcPath +"/" +"Note" +i +".jpg";	
			
			File src = new File(arrNotePath[i]);
			File des = new File(filePath);
			
			Util.copyFile( src, des );
			arrNotePath[i] = filePath;
		}
		return arrNotePath;
	}	
	public static void changeFolderPermission(String srcPath) {
        File[] targetFileList = (new File(srcPath)).listFiles();
        File targetFolder =  new File(srcPath);
        if(targetFileList == null || targetFolder == null) return;
        targetFolder.setReadable(true, false);
        targetFolder.setWritable(true, false);
        targetFolder.setExecutable(true, false);
        
        for(int i =0;i<targetFileList.length;i++) {
     	   if(targetFileList[i].isDirectory())
     		   changeFolderPermission(targetFileList[i].getPath());
     	   else {
     		   targetFileList[i].setReadable(true, false);
     		   targetFileList[i].setWritable(true, false);
     		   targetFileList[i].setExecutable(true, false);
     	   }
     	          		   
        }
   }
	
	/**
	 * Moves every page of deleteid under newid, then makes newid a first page with the given name.
	 * The order matters: the first update also sets newid's own firstpage_id to itself, and the
	 * second resets it to 0.
	 */
	public static void firstPageReoder(Context con, int deleteid, int newid, String newname) {

		ContentResolver resolver = con.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("firstpage_id", newid);
		resolver.update(SkyPenProvider.CONTENT_URI, values, "firstpage_id = " + deleteid, null);		
		values.clear();
		values.put("firstpage_id", 0);
		values.put("name", newname);
		resolver.update(SkyPenProvider.CONTENT_URI, values, "_id = " + newid, null);		
	}
	
	/**
	 * Inserts a row into another app's note provider. pageindex 0 makes a first page with a name,
	 * plus cover.png when that file exists. Any other index makes a page linked to id with that
	 * page number. Returns the new row id.
	 */
	public static int insertVnoteDB(Context con, String coverImagePath, String NoteName, int id, int pageindex) {
		Uri CONTENT_URI = Uri.parse("content://com.almero.app.secretbox.skypen/sketch");
		  File photofile;
		  String photopath;
		  int pageid;
		  
		  ContentResolver resolver = con.getContentResolver();
		  ContentValues values = new ContentValues();
		  if (pageindex == 0 ) {

		     photofile = new File(coverImagePath + "/" + "cover.png");
		     photopath = Util.getFilePath(coverImagePath, 0);
		     
		     values.put("dir", coverImagePath);
		     values.put("path", photopath);
		     values.put("name", NoteName);
		     if (photofile.exists()) {
		        values.put("cover", photofile.getPath());
		     }

		  } else {
		     values.put("page_number", pageindex);
		     values.put("firstpage_id", id);
		     photopath = Util.getFilePath(coverImagePath, 0);
		     values.put("dir", coverImagePath);
		     values.put("path", photopath);
		  }

		  Uri uri = resolver.insert(CONTENT_URI, values);  
		  pageid = (int)ContentUris.parseId(uri);

		  return pageid;
	 }
	/**
	 * Scans at most 50 running services and returns true when one belongs to SERVICE_PACKAGE_NAME.
	 */
	public static boolean getMoveServiceExsit(Context con) {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServices = am.getRunningServices(50);		
	    for (int nIndex = 0; nIndex < mServices.size(); nIndex++) {
	    	ActivityManager.RunningServiceInfo curService = mServices.get(nIndex);   
	    	if(curService.service.getPackageName().equals(SkyPenConst.SERVICE_PACKAGE_NAME)) {
	    		serviceRunning = true;
	    		break;
	    	}
	    }
	    return serviceRunning;
	 }	 
	/**
	 * Starts the move service in that package with the note ids and move type 0.
	 */
	public static void callMoveService(Context con, int[] moveIDs) {
		 final int TO_SAFE = 0;
		 Intent it = new Intent();
		 ComponentName comp = new ComponentName(SkyPenConst.SERVICE_PACKAGE_NAME, SkyPenConst.SERVICE_PACKAGE_NAME+".service.MoveNoteService");
		 it.setComponent(comp);	 
		 it.putExtra("MoveNoteId",moveIDs);	
		 it.putExtra("ToMoveType",TO_SAFE);		 
		 con.startService(it);
	}	
	
	public static void setLockRecentApp(Context con, boolean isLock) {
		if(SkyPenFeature.USE_SECRET_BOX) {
			ActivityManager am = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
			if(isLock) {
				OemFramework.addSafeBoxPackage(am, con.getPackageName());
			} else {
				OemFramework.removeSafeBoxPackage(am, con.getPackageName());
			}
		}		
	}
	
	/**
	 * Draws an optional border stroke, then a fill inset by half the stroke. The returned drawable
	 * wraps an immutable copy, and the working bitmap is recycled. A non-positive size gives null.
	 */
	public static Drawable getTextBackDrawable(Context context,int width, int height,FontInfoByte fontinfo) {
		if(width <= 0 || height <= 0) return null;		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);	
		int lineSize = getPxFromDip(context, fontinfo.mBackLineSize);		
		if(lineSize != 0) {
			Paint linePaint = new Paint();		
			linePaint.setColor(fontinfo.mBackLineColor);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(lineSize);		
			canvas.drawRect(0, 0, width, height, linePaint);
		}
		
		Paint backPaint = new Paint();		
		backPaint.setColor(fontinfo.mBackFillColor);
		backPaint.setStyle(Paint.Style.FILL);
		// A stroke is centered on the rectangle edge, so only its inner half falls inside the
		// bitmap. With lineSize 4 the fill starts at 2, leaving a visible 2-pixel border.
		canvas.drawRect(lineSize/2, lineSize/2, width -lineSize/2, height - lineSize/2, backPaint);
		
		Drawable drawable = new BitmapDrawable(bitmap.copy(Bitmap.Config.ARGB_8888, false));
		bitmap.recycle();		
		return drawable;
	}
		
	/**
	 * Case 0 treats color as an alpha byte and keeps the fill's RGB: 0x80 with fill 0xFF112233
	 * gives 0x80112233. Case 1 keeps the fill's alpha, or makes it opaque if that alpha is 0, and
	 * takes color's RGB. Case 2 uses color as-is, and any other index returns the fill unchanged.
	 */
	public static int makeColorFromARGB(int selectIndex, int color, FontInfoByte fontinfo) {
		int rlt = fontinfo.mBackFillColor;		
		switch(selectIndex) {
		case 0:
			rlt = color<<24;
			rlt |= (fontinfo.mBackFillColor & 0xffffff);
			break;
		case 1:
			rlt = (fontinfo.mBackFillColor & 0xff000000) == 0 ? 0xff000000 :(fontinfo.mBackFillColor & 0xff000000);
			rlt |= (color & 0xffffff);
			break;
		case 2:
			rlt = color;
			break;
		}			
		return rlt;
	}
	
	/**
	 * Counts every row in another app's note provider. A null cursor gives 0.
	 */
	public static int getSafeNoteCount(Context con) {
		Uri CONTENT_URI = Uri.parse("content://com.almero.app.secretbox.skypen/sketch");
		final String[] PROJECTION_DETAIL = new String[] { "_id"};

		int count = 0;
		ContentResolver resolver = con.getContentResolver();
		Cursor cursor =  resolver.query(CONTENT_URI, PROJECTION_DETAIL, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns true when the other app's settings table lists this package name. LIKE with no
	 * wildcard acts as a case-insensitive equality test.
	 */
	public static boolean getRegSecretMode(Context con) {
    	Uri CONTENT_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");
    	boolean isJoin = false;
    	final String[] PROJECTION_DETAIL = new String[] { "package_name" };
    	String[] whereArgs = {con.getPackageName()};
    	String where = "package_name LIKE ?";
    	Cursor cursor =  con.getContentResolver().query(CONTENT_URI, PROJECTION_DETAIL, where, whereArgs, null);
    	if (cursor != null) {
			if (cursor.getCount() > 0) {
				isJoin = true;
			}
			cursor.close();
		}
    	return isJoin;
	}
	
}
