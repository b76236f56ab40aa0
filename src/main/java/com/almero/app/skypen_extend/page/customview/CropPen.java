package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Crop view of SkyPenCrop. It shows the picture fitted into the view and lets the user mark the
 * part to keep: a closed curve (crop mode 1) or a rectangle (crop mode 2). Effect codes: 0 cut, 1
 * rive (torn edge), 2 pinking (zigzag edge), 3 blur (soft edge), 4 mask (the rectangle is cut to
 * the shape of a mask drawable and the effect drawable is laid over it) and 5 detect (each curve
 * selects the object inside it with OpenCV GrabCut; the eraser takes parts off the selection).
 * saveCropBitmap writes the kept part at the picture's own resolution, clipped to its bounds,
 * with the rest transparent. The picture belongs to the caller and is never recycled here.
 */
public class CropPen extends View {
	/**
	 * Minimum movement in px on either axis before a move extends the stroke.
	 */
	private final static float TOUCH_TOLERANCE = 2;
	// Edge effect sizes in dp.
	private final static float RIVE_SEGMENT = 4;
	private final static float RIVE_DEVIATION = 3;
	private final static float PINKING_TOOTH = 6;
	private final static float BLUR_RADIUS = 8;
	private final static int DETECT_ITERATIONS = 3;
	private final static int DETECT_COLOR = 0xFF3399FF;

	private Bitmap mBgBitmap;
	private Matrix mImageMatrix = new Matrix();
	private RectF mImageRect = new RectF();
	private int mViewWidth;
	private int mViewHeight;
	private float mDensity;

	private int mCropMode = SkyPenConst.CropMode.CURVE;
	private int mEffect = 0;
	private Bitmap mMaskBitmap;			// crop_effect_NN, laid over the kept part
	private Bitmap mMaskMaskBitmap;		// crop_effect_mask_NN, its alpha is the kept shape

	private Path mPath = new Path();
	private RectF mRect = new RectF();
	private Paint mLinePaint;
	private Paint mBitmapPaint;
	private Paint mDetectPaint;
	private Paint mErasePaint;
	private Bitmap mDetectBitmap;		// detect selection, in view coordinates
	private Canvas mDetectCanvas;
	private Handler mHandler;

	private float mX;
	private float mY;
	private float mStartX;
	private float mStartY;
	private boolean mTouchMode = false;
	private boolean mMoved = false;
	private boolean mRecoding = false;
	private boolean mEnableDraw = true;
	private boolean mActivityState = true;
	private boolean mEraseMode = false;
	private int mEraseWidth = 20;
	private volatile boolean mDetection = false;

	public CropPen(Context context) {
		super(context);

		mDensity = context.getResources().getDisplayMetrics().density;
		mHandler = new Handler();

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(2 * mDensity);
		mLinePaint.setShadowLayer(2 * mDensity, 0, 0, Color.BLACK);
		mLinePaint.setPathEffect(new DashPathEffect(new float[] { 6 * mDensity, 4 * mDensity }, 0));

		mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		mDetectPaint = new Paint();
		mDetectPaint.setAlpha(120);

		mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mErasePaint.setStyle(Paint.Style.STROKE);
		mErasePaint.setStrokeJoin(Paint.Join.ROUND);
		mErasePaint.setStrokeCap(Paint.Cap.ROUND);
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * The picture to crop; null shows nothing and makes saveCropBitmap fail.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		mBgBitmap = bitmap;
		setImageMatrix();
		invalidate();
	}

	public void setUpCrop(int cropMode) { mCropMode = cropMode; }
	public void setDrawing(boolean bSet) { mEnableDraw = bSet; }
	public void setForeground(boolean state) { mActivityState = state; }	// 어플이 화면에서 안 보일때는 필기 안되게 하기위해
	public void setEraseMode(boolean set) { mEraseMode = set; }
	public void setEraseWidth(int width) { mEraseWidth = width; }
	public boolean isDetection() { return mDetection; }

	/**
	 * True while a crop is marked: a curve or rectangle drawn, or a detect selection made.
	 */
	public boolean getRecoding() { return mRecoding; }

	/**
	 * Leaving detect drops its selection; the mask pair is kept for the mask effect.
	 */
	public void setEffect(int effect, int maskRes, int maskMaskRes) {
		if (mEffect == 5 && effect != 5) {
			if (mDetectBitmap != null) {
				mDetectBitmap.eraseColor(Color.TRANSPARENT);
			}
			mRecoding = false;
		}
		mEffect = effect;
		setEffectMask(maskRes, maskMaskRes);
		invalidate();
	}

	public void setEffectMask(int maskRes, int maskMaskRes) {
		if (mMaskBitmap != null) { mMaskBitmap.recycle(); }
		if (mMaskMaskBitmap != null) { mMaskMaskBitmap.recycle(); }
		mMaskBitmap = BitmapFactory.decodeResource(getResources(), maskRes);
		mMaskMaskBitmap = BitmapFactory.decodeResource(getResources(), maskMaskRes);
		invalidate();
	}

	/**
	 * Drops the stroke in progress and the drawn curve or rectangle. A detect selection stays.
	 */
	public void resetDrawing() {
		mTouchMode = false;
		mPath.reset();
		mRect.setEmpty();
		if (mEffect != 5) {
			mRecoding = false;
		}
		invalidate();
	}

	public void clearAllDetect() {
		if (mDetectBitmap != null) {
			mDetectBitmap.eraseColor(Color.TRANSPARENT);
		}
		mRecoding = false;
		invalidate();
	}

	/**
	 * Releases the bitmaps this view made; a detection still running is dropped on arrival.
	 */
	public void clearBitmap() {
		if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); mHandler = null; }
		if (mMaskBitmap != null) { mMaskBitmap.recycle(); mMaskBitmap = null; }
		if (mMaskMaskBitmap != null) { mMaskMaskBitmap.recycle(); mMaskMaskBitmap = null; }
		if (mDetectBitmap != null) { mDetectBitmap.recycle(); mDetectBitmap = null; }
		mDetectCanvas = null;
		mBgBitmap = null;
		mLinePaint = null;
		mDetection = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
		setImageMatrix();
		if (mDetectBitmap != null) {
			mDetectBitmap.recycle();
		}
		mDetectBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mDetectCanvas = new Canvas(mDetectBitmap);
	}

	/**
	 * The picture is fitted into the view and centred.
	 */
	private void setImageMatrix() {
		mImageMatrix.reset();
		mImageRect.setEmpty();
		if (mBgBitmap == null || mViewWidth == 0 || mViewHeight == 0) {
			return;
		}
		RectF src = new RectF(0, 0, mBgBitmap.getWidth(), mBgBitmap.getHeight());
		mImageMatrix.setRectToRect(src, new RectF(0, 0, mViewWidth, mViewHeight), Matrix.ScaleToFit.CENTER);
		mImageMatrix.mapRect(mImageRect, src);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mLinePaint == null || mBgBitmap == null || mBgBitmap.isRecycled()) {
			return;
		}
		canvas.drawBitmap(mBgBitmap, mImageMatrix, mBitmapPaint);

		if (mEffect == 5 && mDetectBitmap != null) {
			canvas.drawBitmap(mDetectBitmap, 0, 0, mDetectPaint);
		}

		if (mCropMode == SkyPenConst.CropMode.SQUARE && mEffect != 5) {
			if (!mRect.isEmpty()) {
				if (mEffect == 4 && mMaskBitmap != null) {
					canvas.drawBitmap(mMaskBitmap, null, mRect, mBitmapPaint);
				}
				canvas.drawRect(mRect, mLinePaint);
			}
		} else if (mEffect == 5 && mEraseMode) {
			if (mTouchMode) {
				canvas.drawCircle(mX, mY, mEraseWidth / 2, mLinePaint);	// 지우개 위치 표시
			}
		} else {
			canvas.drawPath(mPath, mLinePaint);
		}
	}

	/**
	 * Points are held inside the picture. A second finger is left to SkyPenCrop, which calls
	 * resetDrawing; touches are swallowed while a detection runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnableDraw || !mActivityState || mLinePaint == null || mImageRect.isEmpty()) {
			return false;
		}
		if (mDetection) {
			return true;
		}
		float x = Math.max(mImageRect.left, Math.min(event.getX(), mImageRect.right));
		float y = Math.max(mImageRect.top, Math.min(event.getY(), mImageRect.bottom));

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode && event.getPointerCount() == 1) {
				touch_move(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			touchActionUp(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			touchActionUp(false);
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Ends a stroke in progress; a no-op otherwise. With actionUp false (interrupted) a curve or
	 * rectangle is dropped and no detection starts.
	 */
	public void touchActionUp(boolean actionUp) {
		if (mTouchMode) {
			mTouchMode = false;
			touch_up(actionUp);
			invalidate();
		}
	}

	private boolean isErasing() { return mEffect == 5 && mEraseMode; }

	/**
	 * A new curve or rectangle replaces the one drawn before.
	 */
	private void touch_start(float x, float y) {
		mTouchMode = true;
		mMoved = false;
		mX = x;
		mY = y;
		mStartX = x;
		mStartY = y;
		mRect.setEmpty();
		mPath.reset();
		mPath.moveTo(x, y);
		if (mEffect != 5) {
			mRecoding = false;
		}
	}

	/**
	 * The curve runs through the midpoints of the touch points. The eraser clears the selection
	 * as it moves.
	 */
	private void touch_move(float x, float y) {
		if (Math.abs(x - mX) < TOUCH_TOLERANCE && Math.abs(y - mY) < TOUCH_TOLERANCE) {
			return;
		}
		mMoved = true;
		if (mCropMode == SkyPenConst.CropMode.SQUARE && mEffect != 5) {
			mRect.set(Math.min(mStartX, x), Math.min(mStartY, y), Math.max(mStartX, x), Math.max(mStartY, y));
		} else {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			if (isErasing() && mDetectCanvas != null) {
				mErasePaint.setStrokeWidth(mEraseWidth);
				mDetectCanvas.drawPath(mPath, mErasePaint);
			}
		}
		mX = x;
		mY = y;
	}

	private void touch_up(boolean actionUp) {
		if (isErasing()) {
			mPath.reset();
			return;
		}
		if (!actionUp || !mMoved) {
			mPath.reset();
			mRect.setEmpty();
			return;
		}
		if (mCropMode == SkyPenConst.CropMode.SQUARE && mEffect != 5) {
			mRecoding = true;
			return;
		}
		mPath.lineTo(mX, mY);
		mPath.close();
		if (mEffect == 5) {
			startDetection();
		} else {
			mRecoding = true;
		}
	}

	/**
	 * GrabCut runs on the picture as shown, within the curve's bounds widened by
	 * DETECT_TOLERANCE: outside the curve is background, inside is probably the object. The
	 * object pixels are added to the selection when it ends. Should GrabCut fail (e.g. no
	 * background left inside the picture), the inside of the curve is taken as it is.
	 */
	private void startDetection() {
		RectF bounds = new RectF();
		mPath.computeBounds(bounds, true);
		bounds.inset(-SkyPenConst.DETECT_TOLERANCE, -SkyPenConst.DETECT_TOLERANCE);
		final Rect roi = new Rect();
		bounds.roundOut(roi);
		Rect image = new Rect();
		mImageRect.roundOut(image);
		if (mDetectCanvas == null || !roi.intersect(image)) {
			mPath.reset();
			return;
		}

		final Bitmap work = Bitmap.createBitmap(roi.width(), roi.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(work);
		canvas.translate(-roi.left, -roi.top);
		canvas.drawBitmap(mBgBitmap, mImageMatrix, mBitmapPaint);
		final Bitmap region = Bitmap.createBitmap(roi.width(), roi.height(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(region);
		canvas.translate(-roi.left, -roi.top);
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		canvas.drawPath(mPath, fill);

		mDetection = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = detectRegion(work, region);
				work.recycle();
				region.recycle();
				Handler handler = mHandler;
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mDetectCanvas != null) {
							mDetectCanvas.drawBitmap(result, roi.left, roi.top, null);
							mRecoding = true;
						}
						result.recycle();
						mPath.reset();
						mDetection = false;
						invalidate();
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the object pixels of work in DETECT_COLOR, the rest transparent. region's opaque
	 * pixels are the inside of the curve.
	 */
	private static Bitmap detectRegion(Bitmap work, Bitmap region) {
		int w = work.getWidth();
		int h = work.getHeight();
		int[] pixels = new int[w * h];
		byte[] labels = new byte[w * h];
		region.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			labels[i] = (byte)(Color.alpha(pixels[i]) > 127 ? Imgproc.GC_PR_FGD : Imgproc.GC_BGD);
		}

		Mat rgba = new Mat();
		Mat rgb = new Mat();
		Mat mask = new Mat(h, w, CvType.CV_8UC1);
		Mat bgdModel = new Mat();
		Mat fgdModel = new Mat();
		Utils.bitmapToMat(work, rgba);
		Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
		mask.put(0, 0, labels);
		try {
			Imgproc.grabCut(rgb, mask, new org.opencv.core.Rect(), bgdModel, fgdModel, DETECT_ITERATIONS, Imgproc.GC_INIT_WITH_MASK);
			mask.get(0, 0, labels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rgba.release();
		rgb.release();
		mask.release();
		bgdModel.release();
		fgdModel.release();

		for (int i = 0; i < pixels.length; i++) {
			boolean object = labels[i] == Imgproc.GC_FGD || labels[i] == Imgproc.GC_PR_FGD;
			pixels[i] = object ? DETECT_COLOR : Color.TRANSPARENT;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Writes the marked part as a PNG, cut to its bounds on the picture (edge effects widen them).
	 * False when nothing is marked, when the mark is under CROP_MIN_PX_SIZE on either side, or
	 * when writing fails.
	 */
	public boolean saveCropBitmap(String path) {
		if (!mRecoding || mLinePaint == null || mBgBitmap == null || mBgBitmap.isRecycled()) {
			return false;
		}

		RectF bounds = new RectF();
		Path shape = new Path();
		if (mEffect == 5) {
			if (!getDetectBounds(bounds)) {
				return false;
			}
		} else {
			if (mCropMode == SkyPenConst.CropMode.SQUARE) {
				shape.addRect(mRect, Path.Direction.CW);
			} else {
				shape.set(mPath);
			}
			shape.computeBounds(bounds, true);
		}
		if (bounds.width() < SkyPenConst.CROP_MIN_PX_SIZE || bounds.height() < SkyPenConst.CROP_MIN_PX_SIZE) {
			return false;
		}

		float margin = 0;
		if (mEffect == 1) {
			margin = RIVE_DEVIATION * mDensity;
		} else if (mEffect == 2) {
			margin = PINKING_TOOTH * mDensity / 2;
		} else if (mEffect == 3) {
			margin = BLUR_RADIUS * mDensity;
		}
		bounds.inset(-margin, -margin);

		Matrix inverse = new Matrix();
		mImageMatrix.invert(inverse);
		inverse.mapRect(bounds);
		Rect crop = new Rect();
		bounds.roundOut(crop);
		if (!crop.intersect(0, 0, mBgBitmap.getWidth(), mBgBitmap.getHeight())) {
			return false;
		}

		// The shape is drawn in view coordinates, mapped onto the picture's pixels; the picture
		// is then kept only where the shape is.
		Bitmap bitmap = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-crop.left, -crop.top);
		canvas.save();
		canvas.concat(inverse);
		drawShape(canvas, shape);
		canvas.restore();

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mBgBitmap, 0, 0, paint);

		if (mEffect == 4 && mMaskBitmap != null) {
			canvas.concat(inverse);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(mMaskBitmap, null, mRect, paint);
		}

		boolean ret = Util.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
		bitmap.recycle();
		return ret;
	}

	private void drawShape(Canvas canvas, Path shape) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);

		switch (mEffect) {
		case 1:
			paint.setPathEffect(new DiscretePathEffect(RIVE_SEGMENT * mDensity, RIVE_DEVIATION * mDensity));
			canvas.drawPath(shape, paint);
			break;
		case 2:
			canvas.drawPath(makePinkingPath(shape, PINKING_TOOTH * mDensity), paint);
			break;
		case 3:
			paint.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS * mDensity, BlurMaskFilter.Blur.NORMAL));
			canvas.drawPath(shape, paint);
			break;
		case 4:
			if (mMaskMaskBitmap != null) {
				canvas.drawBitmap(mMaskMaskBitmap, null, mRect, paint);
			}
			break;
		case 5:
			canvas.drawBitmap(mDetectBitmap, 0, 0, paint);
			break;
		default:
			canvas.drawPath(shape, paint);
			break;
		}
	}

	/**
	 * The outline as a zigzag: an even number of points spread along each contour, about one
	 * tooth apart, alternately half a tooth to either side of it.
	 */
	private static Path makePinkingPath(Path src, float tooth) {
		Path zigzag = new Path();
		PathMeasure measure = new PathMeasure(src, true);
		float[] pos = new float[2];
		float[] tan = new float[2];
		do {
			float length = measure.getLength();
			int count = 2 * (int)(length / (2 * tooth));
			for (int i = 0; i < count; i++) {
				measure.getPosTan(i * length / count, pos, tan);
				float side = (i % 2 == 0) ? tooth / 2 : -tooth / 2;
				float x = pos[0] - tan[1] * side;
				float y = pos[1] + tan[0] * side;
				if (i == 0) {
					zigzag.moveTo(x, y);
				} else {
					zigzag.lineTo(x, y);
				}
			}
			zigzag.close();
		} while (measure.nextContour());
		return zigzag;
	}

	/**
	 * Bounds of the detect selection in view coordinates; false when it is empty.
	 */
	private boolean getDetectBounds(RectF bounds) {
		if (mDetectBitmap == null) {
			return false;
		}
		int w = mDetectBitmap.getWidth();
		int h = mDetectBitmap.getHeight();
		int[] pixels = new int[w * h];
		mDetectBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int left = w;
		int top = h;
		int right = -1;
		int bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (Color.alpha(pixels[y * w + x]) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return false;
		}
		bounds.set(left, top, right + 1, bottom + 1);
		return true;
	}
}
