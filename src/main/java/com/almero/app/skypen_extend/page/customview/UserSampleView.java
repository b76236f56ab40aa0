/*
 * Draws a preview stroke for one pen kind into an offscreen ARGB bitmap, and onDraw copies that
 * bitmap to the screen. The constructor builds the paint, bitmap and canvas, then calls setUpPen,
 * which reads thickness, color and opacity from SettingInfo and loads the brush and stamp bitmaps
 * that kind needs. drawSampleView replays a synthetic gesture through onDrawEvent: one
 * ACTION_DOWN, a run of ACTION_MOVE points along a line or sine wave, then ACTION_UP. onDrawEvent
 * clamps each point inside the canvas and routes it to touch_start, touch_move or touchActionUp;
 * touch_move picks a per-kind helper that stamps bitmaps along each curved segment. The handlers
 * share the last points, the stamp counters and random_index, and clearBitmap releases everything,
 * after which onDrawEvent returns false.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AppColorTable;
import com.almero.app.skypen_extend.data.SettingInfo;

public class UserSampleView extends View {
	/**
	 * touch_move ignores a point that is less than 2 px from the last accepted point on both axes,
	 * so tiny jitters add no segments.
	 */
	private static final float TOUCH_TOLERANCE = 2;
	/**
	 * For kind 0, touch_start sets alpha to PEN_HAND/2 = 50, and each later move adds
	 * PEN_ALPHA_INC up to PEN_ALPHA_MAX, giving 50, 85, 120, 155, 190, 200, 200.
	 */
	private static final int PEN_HAND = 100;
	private static final int PEN_ALPHA_INC = 35;
	private static final int PEN_ALPHA_MAX = 200;
	private Context mContext;

	private int mViewWidth;
	private int mViewHeight;
	private int mPenKind;
	/**
	 * Used as layout margins and as the left offset of the clamp bound in onDrawEvent; both stay
	 * 0, so the left and top bound is just half the stroke width.
	 */
	private int mCanvasX = 0;
	private int mCanvasY = 0;

	/**
	 * mStempCount picks the next bitmap from a stamp array by modulo and keeps counting across
	 * segments; mStempLength carries leftover segment length from one segment to the next.
	 * touch_start resets both.
	 */
	private int mStempCount;
	private int mStempLength;

	/**
	 * mX/mY is the last accepted point and mPrevX/mPrevY the one before it; each segment runs from
	 * the midpoint of these two to the midpoint of mX/mY and the new point, with mX/mY as the quad
	 * control point.
	 */
	private float mX, mY;
	/**
	 * mMaxPenStroke holds the thickness read from settings; mIncPenStroke is the per-move width
	 * step used by kinds 0 and 2.
	 */
	private float mMaxPenStroke;
	private float mIncPenStroke;
	private float mPrevX, mPrevY;
	/**
	 * Set on every event in onDrawEvent and read by conerRevision: mStrokeX_Width is the minimum
	 * for both x and y, mStrokeX_Height is the maximum x, and mStrokeY_Height is the maximum y.
	 */
	private float mStrokeX_Width;
	private float mStrokeX_Height;
	private float mStrokeY_Height;
	private Path mPath;
	private Paint mPaint;
	private Paint mBitmapPaint;
	public Bitmap mBitmap;
	private Canvas mCanvas;

	/**
	 * The brush bitmap for the current kind, resized to a square of the stroke width (kind 19
	 * keeps it unscaled as a shader tile). When it is null, touch_move skips that kind's stamping
	 * helper.
	 */
	private Bitmap mShapedraw = null;
	// 음표모양
	public static int[] music_s = {
		R.drawable.source_music1,
		R.drawable.source_music2,
		R.drawable.source_music3_f,
		R.drawable.source_music3
	};
	/**
	 * Holds the same resources as music_s with each pair's order swapped; drawBitmapMusic uses
	 * this array when the stroke moves leftward (mPrevX > mX).
	 */
	public static	int[] music_f = {
		R.drawable.source_music1_f,
		R.drawable.source_music2_f,
		R.drawable.source_music3,
		R.drawable.source_music3_f
	};

	/** 음표모양이미지  Bitmap 1**/
	private Bitmap[]	mMusic1		= new Bitmap[music_s.length];
	/** 음표모양이미지  Bitmap 2**/
	private Bitmap[]	mMusic1_f 	= new Bitmap[music_f.length];
	/** 브러쉬 변경*/
	private Shader	mBitmapShader;
	/** 배경 페인트 */
	private Paint	mPaintBG;
	/** 현재 페인트 굵기 */
	private float	mCurrPenStroke = 1;
	/**
	 * True from touch_start until the first accepted move; while it is set, touch_up draws a
	 * single dot instead of a closing segment.
	 */
	private boolean	mDrawPoint;
	private int 	mPenAlpha  = 100;

	/**
	 * The integer midpoint of the last segment's end; moveinvalidate uses its distance from mX/mY
	 * to pad the dirty rectangle.
	 */
	private int mMoveRealX;
	private int mMoveRealY;
	/** 터치 모드*/
	private boolean mTouchMode;
	/** 터치 모드 값*/
	private int		mPrevTouchMode;
	/** 스탬프*/
	private static	int[] space_src = {
		R.drawable.source_space1			,
		R.drawable.source_space2			,
		R.drawable.source_space3			,
		R.drawable.source_space4
	};
	/** 스탬프 비트맵*/
	private Bitmap[] mSrcSpace = new Bitmap[space_src.length];

	/**
	 * Stamp sources for kind 20; setUpPen fills mSrcMustache from them and drawBitmapStamp cycles
	 * through them.
	 */
	private static	int[] mustache_src = {
		R.drawable.source_mustache1			,
		R.drawable.source_mustache2			,
		R.drawable.source_mustache3			,
		R.drawable.source_mustache4
	};
	/** 스탬프 비트맵*/
	private Bitmap[] mSrcMustache = new Bitmap[mustache_src.length];

	/**
	 * Stamp sources for kind 17; unlike the other stamp sets, setUpPen scales these to the stroke
	 * height and keeps their aspect ratio.
	 */
	private static	int[] very_good_src = {
		R.drawable.source_very_good1			,
		R.drawable.source_very_good2			,
		R.drawable.source_very_good3			,
		R.drawable.source_very_good4,
		R.drawable.source_very_good5			,
		R.drawable.source_very_good6			,
		R.drawable.source_very_good7
	};
	/** 스탬프 비트맵*/
	private Bitmap[] mSrcVeryGood 		= new Bitmap[very_good_src.length];

	// 색상이 바뀌면서 사용하는 컬러
	private int mChangeColor 		= 0xffff0000;
	/**
	 * Phase 0 to 5 of the color cycle in getChangeColor; touch_start resets it to 0 together with
	 * mChangeColor for kind 8.
	 */
	private int mChangeColorState 	= 0;

	/** 스탬프*/
	private static int[] random_dig = {
		33,252,99,275,77,208,11,319,56,348
	};
	/**
	 * Cursor into an angle table that the water, crayon, cross, art paint and scratch helpers
	 * share. drawSampleView resets it to 0, so every preview repeats the same sequence. Art paint
	 * and scratch read a local 9-entry table but still advance this same cursor.
	 */
	private int random_index;

	/**
	 * Kept so kinds 2 and 5 can set a blur whose radius depends on the stroke width at setup time.
	 */
	private BlurMaskFilter mBlur;

	/**
	 * The view's size is fixed by the caller, and the bitmap is allocated to exactly that size, so
	 * every coordinate clamp and invalidation below is bounded by viewWidth and viewHeight.
	 */
	public UserSampleView(Context con, int viewWidth, int viewHeight, int penKind) {
		super(con);
		mContext = con;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mPenKind = penKind;
		
		RelativeLayout.LayoutParams layout = 
			new RelativeLayout.LayoutParams(
					mViewWidth, 
					mViewHeight);
		setLayoutParams(layout );
		// The margins go onto the params object already passed to setLayoutParams; both values are
		// 0.
		layout.setMargins(mCanvasX, mCanvasY, 0, 0);

		mPaint = new Paint();	
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		
		// Every committed stroke is drawn through mCanvas into this bitmap; onDraw only shows it,
		// plus the live path.
		mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);		
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		mPaintBG = new Paint();
		// A fully transparent background paint, so onDraw's background rect leaves the bitmap's
		// transparent pixels see-through.
		mPaintBG.setAlpha(0);
		mDrawPoint = false;		
		// Runs last because it configures mPaint and needs mContext, both assigned above.
		setUpPen(mPenKind, false);
	}
	
	public void setPaintAlpha(int alp)
	{
		mPaint.setAlpha(alp);
	}
	
	public void setPaintXfermode(Xfermode xfermode)
	{
		mPaint.setXfermode(xfermode);
	}
	
	public void setPaintMaskFilter(MaskFilter maskfilter)
	{
		mPaint.setMaskFilter(maskfilter);
	}
	
	/**
	 * Returns the field itself, which becomes null after clearBitmap and is replaced on every
	 * drawSampleView.
	 */
	public Bitmap getBitmapDat()
	{
		return mBitmap;
	}
	
	/**
	 * Rebuilds mPaint for a pen kind: first a common reset of width, join, cap, shader, filters
	 * and path effect, then a per-kind switch that sets opacity and effects and loads brush
	 * bitmaps. The reset stops effects from a previous kind, such as blur, dash or a chalk shader,
	 * from leaking into the new one. Kinds with no case, such as 1 with an error flag or unlisted
	 * numbers, keep just the common setup.
	 */
	public void setUpPen(int penKind, boolean bEffectError)
	{
		int	setData[];				
		int gap_px;

		// setData: [0] thickness, [1] color, [2] color type, [3] opacity
		setData = SettingInfo.getPenSetting(penKind);
		
		gap_px = setData[0];

		mPenKind = penKind;
		mMaxPenStroke = gap_px;
		// Width multipliers: for thickness 10, kind 22 gets 13 and stamp kinds 16, 17, 20 and 21
		// get 15. Stamp bitmaps are resized to this width, so the multiplier enlarges the stamps
		// too.
		if(penKind == 22)
		{
			mPaint.setStrokeWidth((float)(gap_px*1.3));
		}
		else if(penKind == 16  || penKind == 17
				 ||penKind == 20 || penKind == 21  )
		{
			mPaint.setStrokeWidth((float)(gap_px*1.5));
		}
		else
		{
			mPaint.setStrokeWidth(gap_px);		
		}
		mPaint.setMaskFilter(null);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setShader(null);
		mPaint.setXfermode(null);
		mPaint.setColorFilter(null);
		mPaint.setPathEffect(null);
		
		// When setData[2] is 0, setData[1] is an index into AppColorTable.mMemoColorTable;
		// otherwise it is used directly as an ARGB color.
		if(setData[2] == 0)
			mPaint.setColor(AppColorTable.mMemoColorTable[setData[1]]);
		else
			mPaint.setColor(setData[1]);

		switch(penKind)
		{
			// Kind 0 starts fully opaque here, but touch_start overrides both its width and its
			// alpha at the start of each stroke.
			case 0:
			{					
				setPaintAlpha(255);
				mPaint.setStrokeJoin(Paint.Join.MITER);
				mPaint.setStrokeCap(Paint.Cap.BUTT);
			}
			break;
			
			case 1:
				// Kind 1 is thinned by one density unit: thickness 10 at density 2 draws at 8 px.
				mPaint.setStrokeWidth(mMaxPenStroke - mContext.getResources().getDisplayMetrics().density);
				setPaintAlpha(setData[3]);
				// With the flag set, mPenKind becomes 101, which matches no branch in touch_move,
				// touch_up or drawSampleView, so it is drawn through the same default path as kind
				// 1.
				if(bEffectError) mPenKind = 101;
				break;
				
			case 2:
				if(SkyPenFeature.USE_BRUSH_EFFECT)
				{
					setPaintAlpha(setData[3]);
					// The blur radius is one twentieth of the width, for example 1 px at width 20;
					// kind 5 below uses the full width as its radius.
					mBlur = new BlurMaskFilter(mPaint.getStrokeWidth()/20 ,BlurMaskFilter.Blur.NORMAL);
					mPaint.setMaskFilter(mBlur);
				}
				else
				{
					setPaintAlpha(255);
				}
				break;
			
			case 3:
			{
				mPaint.setStrokeJoin(Paint.Join.MITER);
				mPaint.setStrokeCap(Paint.Cap.SQUARE);
				setPaintAlpha(setData[3]);
			}
			break;
			
			case 4:
			{
				// Every bitmap case follows the same pattern: recycle the old brush, decode the
				// resource, keep only a copy resized to the stroke width, then recycle the decoded
				// original. If decoding fails, mShapedraw stays null and touch_move draws nothing
				// for that kind.
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}
				Bitmap tmp = Util.res2Bitmap(R.drawable.source_rough	, mContext);

				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				// Kind 4 uses half the configured opacity, for example 255 becomes 127.
				setPaintAlpha(setData[3]/2);
			}
			break;

			case 5:
			{
				setPaintAlpha(setData[3]);
				// Kind 5 blurs by the full width; touch_move only extends mPath for this kind, so
				// the blurred stroke shows live through onDraw and is committed once in touch_up.
				mBlur = new BlurMaskFilter(mPaint.getStrokeWidth(),BlurMaskFilter.Blur.NORMAL);
				mPaint.setMaskFilter(mBlur);
			}
			break;

			case 6:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}
	
				Bitmap tmp = Util.res2Bitmap(R.drawable.source_crayon	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 7:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_pastel	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;			

			
			case 8:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_rainbow	, mContext);
				
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}	
				setPaintAlpha(setData[3]);
			}
			break;

			case 9:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_water	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 10:			
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_flat	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;
			
			case 11:
			{
			
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}
	
				Bitmap tmp = Util.res2Bitmap(R.drawable.source_art_paint	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 12:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_oil	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			// Kind 13 is only made opaque; drawSampleView fills the whole view with this paint
			// instead of drawing a stroke.
			case 13:			
				mPaint.setAlpha(255);
			break;
			
			case 14:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_cross	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 15:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_scratch	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 16:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_music	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				// Kind 16 loads both note arrays at the stroke width; an element is replaced only
				// when its resource decodes, otherwise the previous bitmap stays.
				for(int i = 0 ; i < music_s.length ; i++)
				{
					tmp = Util.res2Bitmap(music_s[i], mContext);
					if(tmp!=null)
					{
						if(mMusic1 [i]!=null)
						{
							mMusic1 [i].recycle();
							mMusic1 [i] = null;
						}
						
						mMusic1 [i]	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
						tmp.recycle();
					}
				}
				for(int i = 0 ; i < music_f.length ; i++)
				{
					tmp = Util.res2Bitmap(music_f[i], mContext);
					
					if(tmp!=null)
					{
						if(mMusic1_f [i]!=null)
						{
							mMusic1_f [i].recycle();
							mMusic1_f [i] = null;
						}
						
						mMusic1_f [i]	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
						tmp.recycle();
					}	
				}
					
				setPaintAlpha(setData[3]);
			}
			break;
				
			case 17:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_very_good1	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				for(int i = 0 ; i < very_good_src.length ; i++)
				{
					tmp = Util.res2Bitmap(very_good_src[i], mContext);
					
					if(mSrcVeryGood [i]!=null)
					{
						mSrcVeryGood [i].recycle();
						mSrcVeryGood [i] = null;
					}

					if(tmp!=null)
					{
						int 		width; 
						
						// Keeps the aspect ratio at the stroke height: stroke 30 and source 40x20
						// give width (30/20)*40 = 60, so a 60x30 stamp.
						width = (int)((mPaint.getStrokeWidth() / tmp.getHeight())*tmp.getWidth());
						mSrcVeryGood [i]	= Util.bitmapResize(tmp, width, (int)mPaint.getStrokeWidth());
						tmp.recycle();
					}

				}
				setPaintAlpha(setData[3]);
			}
			break;

			case 18:
			{
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				// Dashes are one width long with gaps of two widths, for example 6 px on and 12 px
				// off at width 6.
				DashPathEffect dash = new DashPathEffect( new float[] {mPaint.getStrokeWidth(), mPaint.getStrokeWidth() * 2}, 0 );
				mPaint.setPathEffect(dash);
				setPaintAlpha(setData[3]);
			}
			break;
			
			case 19:
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				// Kind 19 keeps the chalk bitmap unscaled and tiles it as a shader tinted by the
				// pen color through MULTIPLY; opacity is applied only if the bitmap loaded.
				mShapedraw = Util.res2Bitmap(R.drawable.chalk	, mContext);
				if(mShapedraw!=null)
				{
					mBitmapShader = new BitmapShader(mShapedraw, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

					mPaint.setShader(mBitmapShader);	
					mPaint.setColorFilter(new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY));
					setPaintAlpha(setData[3]);
				}
					
				break;
			
			case 20:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_mustache1	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				for(int i = 0 ; i < mustache_src.length ; i++)
				{
					tmp = Util.res2Bitmap(mustache_src[i], mContext);
					
					if(mSrcMustache [i]!=null)
					{
						mSrcMustache [i].recycle();
						mSrcMustache [i] = null;
					}
					if(tmp!=null)
					{
						mSrcMustache [i]	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
						tmp.recycle();
					}
				}
				setPaintAlpha(setData[3]);
			}
			break;			
			
			case 21:
			{
				if(mShapedraw!=null){
					mShapedraw.recycle();
					mShapedraw = null;
				}

				Bitmap tmp = Util.res2Bitmap(R.drawable.source_space1	, mContext);
	
				if(tmp!=null)
				{
					mShapedraw	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
					tmp.recycle();
				}
				for(int i = 0 ; i < space_src.length ; i++)
				{
					tmp = Util.res2Bitmap(space_src[i], mContext);
					
					if(mSrcSpace [i]!=null)
					{
						mSrcSpace [i].recycle();
						mSrcSpace [i] = null;
					}
					if(tmp!=null)
					{
						mSrcSpace [i]	= Util.bitmapResize(tmp, (int)mPaint.getStrokeWidth(), (int)mPaint.getStrokeWidth());
						tmp.recycle();
					}
				}
				setPaintAlpha(setData[3]);
			}				
			break;
			// Kind 22 always draws black, whatever color the settings give.
			case 22:
			mPaint.setColor(Color.BLACK);
			break;
		}
	}
	
	/**
	 * Releases every bitmap and nulls the paint, path and canvas. Afterwards onDrawEvent returns
	 * false, touch_up does nothing, and setUpPen or drawSampleView can no longer be used on this
	 * view.
	 */
	public void clearBitmap()
	{
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		mContext = null;
		
		mPath = null;
		mPaint = null;
		mBitmapPaint = null;
		mPaintBG = null;
		mCanvas = null;
		
		if(mShapedraw!=null){
			mShapedraw.recycle();
			mShapedraw = null;
		}

		mBitmapShader = null;
		
		if(mMusic1!=null)
		{
			for(int i = 0 ; i < mMusic1.length; i++)
			{
				if(mMusic1[i]!=null) mMusic1[i].recycle();
				mMusic1[i] = null;
			}
			mMusic1 = null;
		}
				
		if(mMusic1_f!=null)
		{
			for(int i = 0 ; i < mMusic1_f.length; i++)
			{
				if(mMusic1_f[i]!=null) mMusic1_f[i].recycle();
				mMusic1_f[i] = null;
			}
			mMusic1_f = null;
		}
				
		if(mSrcSpace!=null)
		{
			for(int i = 0 ; i < mSrcSpace.length; i++)
			{
				if(mSrcSpace[i]!=null) mSrcSpace[i].recycle();
				mSrcSpace[i] = null;
			}
			mSrcSpace = null;
		}
				
		if(mSrcVeryGood!=null )
		{
			for(int i = 0 ; i < mSrcVeryGood.length; i++)
			{
				if(mSrcVeryGood[i]!=null) mSrcVeryGood[i].recycle();
				mSrcVeryGood[i] = null;
			}			
			 mSrcVeryGood = null;
		}
				
		if(mSrcMustache!=null)
		{
			for(int i = 0 ; i < mSrcMustache.length; i++)
			{
				if(mSrcMustache[i]!=null) mSrcMustache[i].recycle();
				mSrcMustache[i] = null;
			}
			mSrcMustache = null;
		}
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	// Layers, bottom to top: the transparent background, the committed bitmap, then the live
    	// mPath that default kinds and kind 5 accumulate until touch_up.
    	canvas.drawRect(0.0f, 0.0f, mViewWidth, mViewHeight, mPaintBG);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }
	
	/**
	 * Returns false only when mPaint is null, which happens after clearBitmap; unknown actions are
	 * clamped, ignored and still return true.
	 */
	public boolean onDrawEvent(int action, float x, float y) {
		
		boolean bRet = true;
		if(mPaint  == null)
		{
			bRet = false;
		}
		else
		{
			// Clamps the point so that a stroke of half-width w stays inside the view. For a
			// 200x100 view with width 10, x is kept in [5,195] and y in [5,95], so (-3,120)
			// becomes (5,95).
			mStrokeX_Width = mCanvasX + mPaint.getStrokeWidth()/2;
			mStrokeX_Height = mViewWidth - mPaint.getStrokeWidth() /2;
			mStrokeY_Height = mViewHeight - mPaint.getStrokeWidth() /2;				
		
			if (x <= mStrokeX_Width) {
				if (y <= mStrokeX_Width) { // left-top
					x = mStrokeX_Width;
					y = mStrokeX_Width;
				} else if (y >= mStrokeY_Height) { // left-bottom
					x = mStrokeX_Width;
					y = mStrokeY_Height;
				} else { // left					
					x = mStrokeX_Width;
				}
			} else if (x >= mStrokeX_Height) {
				if (y <= mStrokeX_Width) { // right-top 
					x = mStrokeX_Height;
					y = mStrokeX_Width;
				} else if (y >= mStrokeY_Height) { // right-bottom
					x = mStrokeX_Height;
					y = mStrokeY_Height;
				} else { // right 					
					x = mStrokeX_Height;
				}
			} else {
				if (y <= mStrokeX_Width) { // top					
					y = mStrokeX_Width;
				} else if (y >= mStrokeY_Height) { // bottom 					
					y = mStrokeY_Height;
				}
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			{
				touch_start(x, y);
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{										
				touch_move(x, y);
			}
			break;
			case MotionEvent.ACTION_UP:
			{
				touchActionUp(true);
			}
			break;
			}
		}
		return bRet;
	}
	
	/**
	 * mTouchMode makes the UP handling run once per touch_start, so a repeated UP does nothing;
	 * the full-view invalidate shows the committed stroke.
	 */
	public void touchActionUp(boolean bDraw)
	{
		if(mTouchMode)
		{
			mTouchMode = false;
			touch_up(bDraw);
			invalidate(0, 0, mViewWidth, mViewHeight);	
		}
	}
	
	/*
	 * 사각영역 모서리처리
	 */
	private void conerRevision(float x, float y) {
		// When the clamped point lands on a corner, this adds a curve from the last point toward
		// that corner, offset by half the width diagonally. The equality in <= and >= matters
		// because onDrawEvent has already set x and y to exactly these bounds. Branches of
		// touch_move that reset mPath discard this curve.
		if (x <= mStrokeX_Width && y <= mStrokeX_Width) { // left-top
			mPath.quadTo(mX, mY, 
					mX - mPaint.getStrokeWidth() / 2,
					mY - mPaint.getStrokeWidth() / 2);
		} else if (x >= mStrokeX_Height  && y <= mStrokeX_Width) { // right-top
			mPath.quadTo(mX, mY,
					mX + mPaint.getStrokeWidth()
							/ 2, mY - mPaint.getStrokeWidth() / 2);
		} else if (x <= mStrokeX_Width && y >= mStrokeY_Height) { // left-bottom
			mPath.quadTo(mX, mY,
					mX - mPaint.getStrokeWidth()
							/ 2, mY + mPaint.getStrokeWidth() / 2);
		} else if (x >= mStrokeX_Height && y >= mStrokeY_Height) { // right-bottom
			mPath.quadTo(mX, mY,
					mX + mPaint.getStrokeWidth()
							/ 2, mY + mPaint.getStrokeWidth() / 2);
		}
	}

	/** 펜이 currStrokeWidth 값에 의해서 크기가 변경되도록..
	 *
	 * @param p
	 * @param currStrokeWidth
	 */
	private	float drawingBrushPen(Path p, float currStrokeWidth)
	{
		// Stamps dots along the segment with a changing width and returns the final width, which
		// touch_move stores so the next segment continues from it. Segments longer than 30 dip
		// thin the width toward half the maximum; segments shorter than 10 dip thicken it toward
		// the maximum. Between those lengths the width is unchanged.
		int pathDiv = 40;

		float strokeRate;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
	
		float length = meas.getLength();
		float advance = length/pathDiv;
		// When the width is smaller than the dot spacing, the sample count doubles to avoid gaps:
		// length 100 gives spacing 2.5, so width 2 switches to 80 dots at 1.25 px.
		if(currStrokeWidth < advance)
		{
			pathDiv *= 2;
			advance = length/pathDiv;
		}
		int flags = PathMeasure.POSITION_MATRIX_FLAG
					|PathMeasure.TANGENT_MATRIX_FLAG;
		float maxStrokeWidth = mPaint.getStrokeWidth();
		float minStrokeWidth = mPaint.getStrokeWidth()/2;
		
		// The per-dot change grows as i squared: at width 20 and 40 dots the rate is 0.5, so dot
		// 39 changes by 0.00005*39*39*0.5, about 0.038 px.
		strokeRate = mPaint.getStrokeWidth()/pathDiv;
			
		// Drawing through a copy keeps mPaint's own width unchanged while the dot width varies.
		Paint 	strokePaint = new Paint(mPaint);

		for (int i=0; i< pathDiv; i++) {
		
			if(length > Util.getPxFromDip(mContext,30))
			{
				if(minStrokeWidth < currStrokeWidth)
				{
					currStrokeWidth -= 0.00005f * i * strokeRate * i;
				}
			}
			else if(length < Util.getPxFromDip(mContext,10))
			{
				if(maxStrokeWidth > currStrokeWidth)
				{
					currStrokeWidth += 0.00005f * i * strokeRate * i;
				}
			}
			
			strokePaint.setStrokeWidth(currStrokeWidth);
			
			meas.getMatrix(i*advance, m, flags);
			float[] values = new float[9];

			m.getValues(values);

			// Only the translation of the path matrix is used, giving the sample's position on the
			// curve.
			mCanvas.drawPoint(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], strokePaint); 
		}
		return currStrokeWidth;
	}

	/** 마지막 구간을 점점 가늘어지는 선으로 그린다.
	 * 
	 * @param bx
	 * @param by
	 * @param tx
	 * @param ty
	 * @param currStrokeWidth
	 */
	private void drawingEndPen(int bx,int by, int tx, int ty, float currStrokeWidth)
	{
		float nx;
		float ny;
		float prex;
		float prey;
		mPath.reset();
		mPath.moveTo((bx + tx)/2, (by + ty)/2);
		mPath.lineTo(tx, ty);

		PathMeasure meas = new PathMeasure(mPath, false);
		mPath.reset();
		
		int pathDiv = 40;

		float incRate = 0.015f;
		

		// The tapered tail runs from the midpoint of the previous and last points to the last
		// point, sampled in 40 steps.
		mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);		
		mPath.lineTo(mX,mY);
		
		Matrix m = new Matrix();
		meas = new PathMeasure(mPath, false);

		float length = meas.getLength();
		float advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG
                |PathMeasure.TANGENT_MATRIX_FLAG;
		prex = 0;
		prey = 0;
		Path 	path = new Path();
		Paint 	strokePaint = new Paint(mPaint);
		
		float strokeRate = currStrokeWidth/pathDiv;
		float strokeWidth = 0;
		meas.getMatrix(advance, m, flags);
		for (int i=0; i< pathDiv; i++) {
			path.reset();

			meas.getMatrix(i*advance, m, flags);
			float[] values = new float[9];

			m.getValues(values);
			// The first sample only records the start, so 39 pieces are drawn, each from the
			// previous sample to this one.
			if(i == 0)
			{
				prex = values[Matrix.MTRANS_X]; 
				prey = values[Matrix.MTRANS_Y]; 
			}
			else
			{
				nx = values[Matrix.MTRANS_X]; 
				ny = values[Matrix.MTRANS_Y]; 
				path.moveTo(prex,prey);
				path.lineTo(nx, ny);
				
				// Width shrinks faster toward the end: with width 20 the rate is 0.5, so piece 1
				// is 20-0.5*1*0.415, about 19.79, and piece 39 is 20-0.5*39*0.985, about 0.79.
				strokeWidth = currStrokeWidth-(strokeRate * i * (0.4f+incRate*i));
				strokePaint.setStrokeWidth(strokeWidth);
				mCanvas.drawPath(path, strokePaint);

				prex = nx; 
				prey = ny; 
			}
		}		
	}
	
	/**
	 * Starts a stroke: resets the path, stamp counters and point history, then applies per-kind
	 * start state. Kind 0 restarts at width 1 and alpha 50 with a step of 0.2, reaching its cap of
	 * 2 after five moves. Kind 8 restarts its color cycle at pure red.
	 */
	private void touch_start(float x, float y) {
		mTouchMode = true;
		mDrawPoint = false;
		mPath.reset();
		mStempCount = 0;
		mStempLength = 0;
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mPrevX = x;
		mPrevY = y;
		mPrevTouchMode = 0;
		mDrawPoint = true;
		if( mPenKind == 0)
		{
			mPenAlpha = PEN_HAND/2;
			mCurrPenStroke = 1;
			mIncPenStroke = 0.2f;
			mPaint.setStrokeWidth(mCurrPenStroke);
			mPaint.setAlpha(mPenAlpha);
		}
		else if(mPenKind == 2)
		{
			if(SkyPenFeature.USE_BRUSH_EFFECT)
			{
				mCurrPenStroke = mPaint.getStrokeWidth();
			}
			else
			{
				// Without the brush effect, kind 2 starts thin and grows: max 58 gives a step of
				// 58/29 = 2; a step below 1 starts the width at 1.
				mIncPenStroke = mMaxPenStroke/(14+15);
				if(mIncPenStroke < 1)
				{
					mCurrPenStroke = 1;
				}
				else
				{
					mCurrPenStroke = mIncPenStroke;
				}
				mPaint.setStrokeWidth(mCurrPenStroke);

			}
		}
		else  if(mPenKind == 8)
		{
			mChangeColor = 0xffff0000;
			mChangeColorState = 0;
			mPaint.setColor(getChangeColor());
			// setColor also replaces the alpha with the color's own opaque alpha, so the
			// configured opacity is read again from SettingInfo.
			setPaintAlpha(SettingInfo.getPenSetting(mPenKind)[3]) ;
		}
		else if(mPenKind == 13)
		{
			// Kind 13 draws nothing per move; a full invalidate shows the current bitmap.
			invalidate(0, 0, mViewWidth, mViewHeight);

		}
		// Applies the corner curve at the start point as well, which has effect only when the
		// touch begins on a clamped corner.
		conerRevision(x, y);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// Moves after touchActionUp are ignored, and so are moves within TOUCH_TOLERANCE of the
		// last accepted point, which stays as the anchor.
		if(mTouchMode && (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) )
		{
			conerRevision(x, y);

			if( mPenKind == 0)
			{
				// After the first move, each move draws only the new midpoint-to-midpoint segment,
				// a little wider and more opaque than the last, so the stroke fades in.
				if(mPrevTouchMode == 1)
				{
					mPenAlpha += PEN_ALPHA_INC;
					mCurrPenStroke += mIncPenStroke;
					if(mPenAlpha > PEN_ALPHA_MAX) mPenAlpha = PEN_ALPHA_MAX;
					if(mCurrPenStroke > 2) mCurrPenStroke = 2;
					mPaint.setStrokeWidth(mCurrPenStroke);
					mPaint.setAlpha(mPenAlpha);
					mPath.reset();
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
					mCanvas.drawPath(mPath, mPaint);
					mPath.reset();
				}
				else
				{
					// The first move extends the path begun at touch_start and draws it at the
					// start width and alpha.
					mPaint.setStrokeWidth(mCurrPenStroke);
					mPaint.setAlpha(mPenAlpha);
					mPrevTouchMode = 1;
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
					mCanvas.drawPath(mPath, mPaint);
				}
			}
			else if(mPenKind == 2)
			{
				if(SkyPenFeature.USE_BRUSH_EFFECT)
				{
					// With the brush effect, the first move only sets the flag; from the second
					// move on, each segment is dotted by drawingBrushPen.
					if(mPrevTouchMode == 1)
					{
						mPath.reset();						
						mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
						mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

						mCurrPenStroke = drawingBrushPen(mPath, mCurrPenStroke);
						
				 		mPath.reset();
					}
					else
					{
						mPrevTouchMode = 1;
					}
				}
				else {
					if (mPrevTouchMode == 1) {
						// The width grows by half a step per move up to 29 steps: with step 2 it
						// goes 2, 3, 4 and so on, capped at 58.
						mCurrPenStroke += mIncPenStroke / 2;
						if (mCurrPenStroke > mIncPenStroke * (14 + 15))
							mCurrPenStroke = mIncPenStroke * (14 + 15);

						mPaint.setStrokeWidth(mCurrPenStroke);
						mPath.reset();
						mPath.moveTo((mPrevX + mX) / 2, (mPrevY + mY) / 2);
						mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
						mCanvas.drawPath(mPath, mPaint);
						mPath.reset();
					} else {
						mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
						mCanvas.drawPath(mPath, mPaint);
						mPrevTouchMode = 1;
					}
				}
			}
			else if(mPenKind == 8)
			{
				// The color advances once per move here, and once more per stamp inside
				// drawBitmapAlongPath.
				mPaint.setColor(getChangeColor());
				setPaintAlpha(SettingInfo.getPenSetting(mPenKind)[3]) ;
				
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) drawBitmapAlongPath(mPath,mShapedraw, true);
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 4)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) drawBitmapMaker(mPath,mShapedraw);
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 16)
			{				
				
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null)
					{
						// A leftward move (previous x greater than current x) picks the music_f
						// set.
						if(mPrevX > mX)
							drawBitmapMusic(mPath,mShapedraw, true);
						else
							drawBitmapMusic(mPath,mShapedraw, false);
					}
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 5)
			{
				// Kind 5 only accumulates mPath; nothing goes into the bitmap until touch_up, and
				// this branch calls no invalidate.
				mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
			}
			else if(mPenKind == 21 || mPenKind == 20|| mPenKind == 17)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) 
					{
						// Kind 21 stamps mSrcSpace, kind 17 mSrcVeryGood, and kind 20
						// mSrcMustache.
						if(mPenKind == 21)
						drawBitmapStamp(mPath,mShapedraw,mSrcSpace);
						else if(mPenKind == 17)
							drawBitmapStamp(mPath,mShapedraw,mSrcVeryGood);
						else
							drawBitmapStamp(mPath,mShapedraw,mSrcMustache);
					}
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 11)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) drawBitmapArtPaint(mPath,mShapedraw);
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 15)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) drawBitmapScratch(mPath,mShapedraw);
				
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else if(mPenKind == 10)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

					if(mShapedraw!=null) drawBitmapFlat(mPath,mShapedraw); 
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			
			else if(mPenKind == 14)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
					if(mShapedraw!=null) drawBitmapCross(mPath, mShapedraw);
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}

			else if(mPenKind == 12)
			{
				if(mPrevTouchMode == 1)
				{
					if(mShapedraw!=null)
					{
						mPath.reset();						
						mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
						mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);	
						
						drawBitmapOil(mPath, mShapedraw);
					}
				}
				else
				{
					mPrevTouchMode = 1;
				}
				
				mPath.reset();			
			}
			else if(mPenKind == 9)
			{
				if(mPrevTouchMode == 1)
				{
					if(mShapedraw!=null)
					{
						mPath.reset();						
						mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
						mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);	
						
						drawBitmapWater(mPath, mShapedraw);
					}
				}
				else
				{
					mPrevTouchMode = 1;
				}
				
				mPath.reset();			
			}
			else if(mPenKind == 6||mPenKind == 7)
			{
				if(mPrevTouchMode == 1)
				{
					mPath.reset();						
					mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
					mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
					if(mShapedraw!=null) drawCrayon(mPath, mShapedraw);
					mPath.reset();
				}
				else
				{
					mPrevTouchMode = 1;
				}
			}
			else 
			{
				// The default path keeps growing, with a new subpath per move, and is drawn only
				// by onDraw until touch_up commits it; moveinvalidate redraws just the area around
				// the new segment.
				mPath.moveTo((mPrevX + mX)/2,(mPrevY + mY)/2);
				mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

				moveinvalidate(x,y);
			}
	
			// The cast applies to the sum and the division is integer: mX=10.6 and x=13 give
			// (int)23.6/2 = 11.
			mMoveRealX = (int)(mX + x) /2;
			mMoveRealY = (int)(mY + y) /2;
			
			// Shifts the point history so the next segment starts at this segment's end midpoint.
			mPrevX = mX;
			mPrevY = mY;
			mX = x;
			mY = y;
			mDrawPoint = false;

			// Kind 22 goes through the default branch, so the whole accumulated path, earlier
			// subpaths included, is redrawn into the bitmap on each move.
			if(mPenKind == 22)
			{
				mCanvas.drawPath(mPath, mPaint);
			}
		}
	}
	
	/**
	 * Places 20 evenly spaced stamps on the segment. Each is recolored with the next
	 * getChangeColor step through SRC_ATOP and turned 30 degrees more than the last, with the
	 * angle wrapping once it passes 360 (390 becomes 30).
	 */
	private void drawBitmapAlongPath( Path p, Bitmap bitmap, boolean bNenColor ) {
		
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
		
		int pathDiv = 20;		
		
		float	length = meas.getLength();
		float	advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		
		int	degree = 0;
		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.SRC_ATOP );
		
		mPaint.setColorFilter(filter);
		
		for (int i=0; i< pathDiv; i++) 
		{
			filter =  new PorterDuffColorFilter(getChangeColor(), PorterDuff.Mode.SRC_ATOP );
			mPaint.setColorFilter(filter);

			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);			
			m.preRotate(degree, bitmap.getWidth()/2, bitmap.getHeight()/2);
			mCanvas.drawBitmap (bitmap, m, mPaint);
			degree += 30;
			
			if(degree>360) degree -= 360;
		}
	}	
	
	/**
	 * Places 20 unrotated stamps, centered on evenly spaced points and tinted by the pen color
	 * through MULTIPLY.
	 */
	private void drawBitmapMaker( Path p, Bitmap bitmap) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		

		int pathDiv = 20;
		float length = meas.getLength();
		float advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter= new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY  );		
		mPaint.setColorFilter(filter);
		for (int i=0; i<pathDiv; i++) 
		{
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			mCanvas.drawBitmap (bitmap, m, mPaint);
		}		
	}	

	/**
	 * Places about two notes per stroke width of segment, alternating up and down offsets and
	 * cycling through four note bitmaps by mStempCount. dir chooses between the music_f and
	 * music_s sets.
	 */
	private void drawBitmapMusic(Path p, Bitmap bitmap, boolean dir) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		
		float length = meas.getLength();
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
							    |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter= new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY );		
		mPaint.setColorFilter(filter);
		// Truncated count: length 45 at width 15 gives 6 notes, 7.5 px apart. A segment shorter
		// than half the width gives 0, and the loop is skipped.
		int pathDiv = (int)((length/mPaint.getStrokeWidth())*2);

		float gap = length / pathDiv;
		
		// mStempLength first gathers this segment's length onto the leftover, then resets to 0
		// once any note in the loop is drawn.
		mStempLength = (int)(mStempLength + length);
		for (int i=0; i< pathDiv; i++) {
			meas.getMatrix(i*gap, m, flags);
			m.preTranslate(-mMusic1_f[0].getWidth()/2, -mMusic1_f[0].getHeight()/2);	
			// By operator precedence, the offset is (mStempLength % height)/4, with odd i shifted
			// down and even i shifted up; after the first note mStempLength is 0, so later notes
			// get no offset.
			if(i%2 > 0)
				m.preTranslate(0, (mStempLength%mMusic1_f[0].getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%mMusic1_f[0].getHeight()/4));
			
			if(dir )
				mCanvas.drawBitmap(mMusic1_f[mStempCount%mMusic1_f.length], m, mPaint);
			else
				mCanvas.drawBitmap(mMusic1[mStempCount%mMusic1.length], m, mPaint);
				
			mStempCount++;
			mStempLength = 0;
		}
		// Runs only when the loop drew nothing, so short segments still leave notes. At width 15
		// and 5 px segments, the total goes 5 then 10, which is over 7.5, so one note is drawn and
		// (int)(10-7.5) = 2 carries over.
		if(mStempLength > mPaint.getStrokeWidth()/2)
		{	
			meas.getMatrix(0, m, flags);
			m.preTranslate(-mMusic1_f[0].getWidth()/2, -mMusic1_f[0].getHeight()/2);
			if(mStempLength%2 > 0)
				m.preTranslate(0, (mStempLength%mMusic1_f[0].getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%mMusic1_f[0].getHeight()/4));
			
			if(dir)
				mCanvas.drawBitmap(mMusic1_f[mStempCount%mMusic1.length], m, mPaint);
			else
				mCanvas.drawBitmap(mMusic1[mStempCount%mMusic1.length], m, mPaint);
				
			mStempLength = (int) (mStempLength - mPaint.getStrokeWidth()/2);
			mStempCount++;
		}
	}
	
	private void touch_up(boolean bDraw) {
	
		// After clearBitmap these are null, so the stroke is just closed without drawing.
		if(mPath == null  || mPaint == null || mCanvas == null )
		{
			mDrawPoint = false;
		}
		else
		{
			if(bDraw)
			{			
				// A touch with no accepted move leaves a single dot, for every kind.
				if(mDrawPoint)
				{
					mCanvas.drawPoint(mX, mY, mPaint);
				}
				else
				{
					if(mPenKind == 0
							)
					{
						// Kind 0's last piece is drawn at 7/8 of the width and alpha: width 2 and
						// alpha 200 give 1.75 and 175.
						mPaint.setStrokeWidth(mCurrPenStroke-(mCurrPenStroke/8));
						mPaint.setAlpha(mPenAlpha-(mPenAlpha/8));

						mPath.reset();					
						mPath.moveTo((mPrevX+mX)/2,(mPrevY+mY)/2); 
						mPath.lineTo(mX, mY); 				
						mCanvas.drawPath(mPath, mPaint);			
					}
					else if(mPenKind == 8 	|| 				
							mPenKind == 4 	|| 
							mPenKind == 16 	|| 
							mPenKind == 21 	||
							mPenKind == 20 	||
							mPenKind == 17		 	|| 
							mPenKind == 14 	||
							mPenKind == 11 			||
							mPenKind == 10 		||
							mPenKind == 15 		||
							mPenKind == 12 	||
							mPenKind == 9 	||
							mPenKind == 6		||
							mPenKind == 7
							)
					{
						// Stamp kinds have already drawn every segment, so only the path is
						// discarded.
						mPath.reset();
					}
					else if(mPenKind == 2)
					{
						 if(SkyPenFeature.USE_BRUSH_EFFECT)
						{
							// The brush-effect kind 2 closes with the tapered tail from
							// drawingEndPen.
							drawingEndPen((int)(mPrevX+mX)/2,
									(int)(mPrevY+mY)/2,
									(int)mX,
									(int)mY,
									mCurrPenStroke);
						}
						else
						{
			 				mPath.reset();
			 				mPaint.setStrokeWidth(mCurrPenStroke);
			 				mPaint.setStrokeMiter(30);
							mPath.moveTo((mPrevX+mX)/2,(mPrevY+mY)/2); 
			 				mPath.lineTo(mX, mY); 		
							mCanvas.drawPath(mPath, mPaint);
						}
					}
					else
					{
						// Default kinds and kind 5 commit the whole accumulated path into the
						// bitmap here.
						mPath.lineTo(mX, mY); 
						mCanvas.drawPath(mPath, mPaint);
					}
				}
			}
			mDrawPoint = false;
			
			// Clearing the path stops onDraw from drawing the live stroke over the committed one.
			mPath.reset();
		}
	}
	
	/** 마지막 구간 주변 영역만 다시 그리도록 무효화
	 * 
	 * @param x
	 * @param y
	 */
	private void moveinvalidate(float x, float y) {
		// Computes a dirty rectangle spanning the old and new points, padded by the stroke width
		// plus the distance from mX to the last midpoint, then clamped to the view.
		int gabX = 0 , gabY = 0;

	    int gabSizeX = (int) mPaint.getStrokeWidth()
	      + (int) Math.abs(mMoveRealX - mX);
	    int gabSizeY = (int) mPaint.getStrokeWidth()
	      + (int) Math.abs(mMoveRealY - mY);

	    // The padding points away from the movement on each axis: mX=100 moving to x=110 with pad
	    // 14 gives gabX=-14, so the span is 86 to 124.
	    if (mX - x <= 0) gabX = -gabSizeX;
	    else if (mX - x > 0) gabX = gabSizeX;

	    if (mY - y <= 0) gabY = -gabSizeY;
	    else if (mY - y > 0) gabY = gabSizeY;

	    int leftX, leftY, rightX, rightY;
	    
	    int checkX1 = (int)(mX + gabX);
	    int checkX2 = (int)(x - gabX);
	    
	    if(checkX1 < checkX2) {
	    	leftX = checkX1;
	    	rightX = checkX2;
	    }
	    else if(checkX1 > checkX2) {
	    	leftX = checkX2;
	    	rightX = checkX1;
	    }
	    else {
	    	// If both ends coincide, the axis collapses to 0..0.
	    	leftX = 0;
	    	rightX = 0;
	    }
	    int checkY1 = (int)(mY + gabY);
	    int checkY2 = (int)(y - gabY);
	    
	    if(checkY1 < checkY2) {
	    	leftY = checkY1;
	    	rightY = checkY2;
	    }
	    else if(checkY1 > checkY2) {
	    	leftY = checkY2;
	    	rightY = checkY1;
	    }
	    else {
	    	leftY = 0;
	    	rightY = 0;
	    }
	    if (leftX < 0) leftX = 0;
	    if (leftY < 0) leftY = 0;
	    if (rightX > mViewWidth) rightX = mViewWidth;
	    if (rightY > mViewHeight) rightY = mViewHeight;

	    invalidate(leftX, leftY, rightX, rightY);
	}
	
	/**
	 * Splits mChangeColor into red, green and blue, moves one or two channels by 5 according to
	 * the phase, then reassembles an opaque color. From red the phases run through yellow,
	 * magenta, blue, cyan and green and back to red; a phase whose channel climbs from 0 needs 51
	 * calls to reach 255.
	 */
	private int getChangeColor()
	{				
		int colorDig[] = 
		{
			((mChangeColor &0xff0000) /(256*256)), 
			((mChangeColor &0xff00) /256), 
			(mChangeColor &0xff)
		};
		
		switch(mChangeColorState)
		{
			case 0:
				colorDig[1] += 0x5;
				if(colorDig[1] >= 0xff) mChangeColorState = 1;
			break;				
			case 1:
				colorDig[1] -= 0x5;
				colorDig[2] += 0x5;					
				if(colorDig[2] >= 0xff) mChangeColorState = 2;
			break;				
			case 2:
				colorDig[0] -= 0x5;
				if(colorDig[0] <= 0) mChangeColorState = 3;
			break;				
			case 3:
				colorDig[1] += 0x5;					
				if(colorDig[1] >= 0xff) mChangeColorState = 4;
			break;				
			case 4:
				colorDig[2] -= 0x5;
				if(colorDig[2] <= 0) mChangeColorState = 5;
			break;				
			case 5:
				colorDig[0] += 0x5;					
				colorDig[1] -= 0x5;
				if(colorDig[1] <= 0) mChangeColorState = 0;
			break;				
		}			
		// Returns the new color and keeps it in mChangeColor, so each call continues from the
		// last.
		mChangeColor = 0xff000000 + (colorDig[0]*(256*256)) + (colorDig[1]*256) + colorDig[2];
		return mChangeColor;
	}
	

	/** 스타일 미리보기 그려주는 부분
	 * 
	 */
	public void drawSampleView()
	{
		// Starts from a blank bitmap, so an earlier sample does not show through.
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
			mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
		
		mPaint.setStyle(Paint.Style.STROKE);
		// Resetting the shared angle cursor makes every preview of the same kind look the same.
		random_index = 0;
		
		// Default geometry: for a 480x120 view, x runs from 60 to 420, the center line is y=60,
		// the wave amplitude is 60/6 = 10, and moveX is 8.
		int height = mViewHeight/2;
		int startX = mViewWidth/8;
		int endX = mViewWidth-startX;
		int moveX = mViewWidth/60;
		
		// Kind 22 gets only DOWN at the center and then UP, so touch_up draws a single dot.
		if(mPenKind == 22)
		{
			onDrawEvent(MotionEvent.ACTION_DOWN, mViewWidth/2,height);
		}
		else if(mPenKind == 13)
		{
			// Kind 13 fills the laid-out view with the paint and returns without sending UP.
			mPaint.setStyle(Paint.Style.FILL);
			mCanvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			return;
		}
		else if(mPenKind == 17||mPenKind == 20||mPenKind == 21)
		{
			// Stamp kinds run in a straight center line from x=10 to the right edge, stepping a
			// third of the stroke width in dip per event.
			moveX = (int)(mPaint.getStrokeWidth());
			int gab = 10;
			startX = gab;
			endX = mViewWidth-gab;
			onDrawEvent(MotionEvent.ACTION_DOWN, startX, mViewHeight/2);
			for(int i=0;endX+moveX>startX+Util.getPxFromDip(mContext,i);i=i + moveX/3) {
				onDrawEvent(MotionEvent.ACTION_MOVE, startX+Util.getPxFromDip(mContext,i), height);
			}
		}
		else if(mPenKind == 8||mPenKind == 4
				||mPenKind == 16||mPenKind == 14
				||mPenKind == 11||mPenKind == 10
				||mPenKind == 15
				||mPenKind == 12||mPenKind == 9
				||mPenKind == 6||mPenKind == 7
				||(mPenKind == 2 && SkyPenFeature.USE_BRUSH_EFFECT))
		{

			// Bitmap kinds space their points by the px value of 2*moveX dip; the sine phase of
			// point i is i*moveX degrees.
			moveX = Util.getPxFromDip(mContext,moveX*2);
			onDrawEvent(MotionEvent.ACTION_DOWN, startX, mViewHeight/2);
	
			// The brush-effect kind 2 stops half a step early, leaving room for the tapered tail.
			if(mPenKind == 2)
				endX = endX - moveX /2;
			
			// The x step is px of moveX/2*i dip with integer division, and points continue until
			// they pass endX + moveX.
			for(int  i=0; endX+moveX>startX+Util.getPxFromDip(mContext,moveX/2*i);i++) {
				float 	radian = (float)(i * moveX * Math.PI/180);				
				onDrawEvent(MotionEvent.ACTION_MOVE, startX+Util.getPxFromDip(mContext,moveX/2*i), (float)(
						(height/6) * Math.sin(radian) + height));
			}
		}
		else if(mPenKind == 18 )
		{
			// Kind 18 widens its spacing by the stroke width so the dashes are spread over more
			// distance.
			moveX = Util.getPxFromDip(mContext,(int)(moveX + mPaint.getStrokeWidth()));
			onDrawEvent(MotionEvent.ACTION_DOWN, startX, mViewHeight/2);
			for(int  i=0; endX+moveX>startX+Util.getPxFromDip(mContext,moveX/2*i);i++) {
				float 	radian = (float)(i * moveX * Math.PI/180);				
				onDrawEvent(MotionEvent.ACTION_MOVE, startX+Util.getPxFromDip(mContext,moveX/2*i), (float)(
						(height/6) * Math.sin(radian) + height));
			}
		}
		else
		{
			onDrawEvent(MotionEvent.ACTION_DOWN, startX, mViewHeight/2);
			// Unlike the branches above, the default wave stops before reaching endX.
			for(int  i=0; endX>startX+Util.getPxFromDip(mContext,moveX/2*i);i++) {
				float 	radian = (float)(i * moveX * Math.PI/180);				
				onDrawEvent(MotionEvent.ACTION_MOVE, startX+Util.getPxFromDip(mContext,moveX/2*i), (float)(
						(height/6) * Math.sin(radian) + height));
			}
		}
		// UP ignores coordinates, so (0,0) is only clamped and then discarded.
		onDrawEvent(MotionEvent.ACTION_UP, 0,0);
	}
	
	/**
	 * Places 10 oil dabs on the segment, each tinted by the color taken from the canvas at the
	 * previous dab's center, so earlier paint blends into later dabs.
	 */
	private void drawBitmapOil( Path p, Bitmap bitmap ) {
		
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
		
		int pathDiv = 10;		
		
		float	length = meas.getLength();
		float	advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		

		int 		alpha = mPaint.getAlpha();

		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
		mPaint.setColorFilter(filter);
		int			color = mPaint.getColor();
		Paint		effectPaint = new Paint(mPaint);
		

		for (int i=0; i < pathDiv; i++) 
		{
			meas.getMatrix(i*advance, m, flags);
			float[] values = new float[9];
			m.getValues(values);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			// While the tint color is visible, the dab is drawn once with that tint and again with
			// mPaint at half alpha, after which the alpha is restored.
			if(Color.alpha(color) > 0)
			{
				PorterDuffColorFilter filter2 =  new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY  );								
				effectPaint.setColorFilter(filter2);
				mCanvas.drawBitmap(bitmap, m, effectPaint );
				
				mPaint.setAlpha(alpha/2);
			}
			
			mCanvas.drawBitmap(bitmap, m, mPaint );
			
			mPaint.setAlpha(alpha);
			
			// 이미 칠해진 색을 다음 찍기에 섞는다
			if(mBitmap!=null){
				// The pixel is read at the sample point before centering, which is the dab's
				// center; a pixel with alpha under 16 falls back to the pen color.
				color = mBitmap.getPixel((int)values[Matrix.MTRANS_X], (int)values[Matrix.MTRANS_Y]);
			}
			
			if(Color.alpha(color) < 0x10)
				color = mPaint.getColor();
		}
	}
	
	/**
	 * Steps along the segment every bitmap-width/4 px and draws two stamps at each point: one
	 * rotated by a table angle, then a fainter, enlarged and rotated copy.
	 */
	private void drawBitmapWater( Path p, Bitmap bitmap ) {
		int	pathDiv = bitmap.getWidth()/4;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
			
		float	length = meas.getLength();
		float	advance = length/pathDiv;

		Paint 	 effectPaint = new Paint(mPaint);
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter2 =  new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY  );								
		effectPaint.setColorFilter(filter2);
		int aph = effectPaint.getAlpha();
		// The loop counts up to length/step: bitmap width 20 gives a step of 5, so a 23 px segment
		// gets points at 0, 5, 10, 15 and 20.
		for(int i=0;i<advance;i++)
		{
			meas.getMatrix(pathDiv*i, m, flags);			
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			if(random_index >= random_dig.length)	
				random_index = 0;
			m.preRotate(random_dig[random_index], bitmap.getWidth()/2, bitmap.getHeight()/2);
			random_index++;
			mCanvas.drawBitmap(bitmap, m,effectPaint);
			if(random_index >= random_dig.length)	
				random_index = 0;
			// The second stamp's alpha is lowered by (table value % 5) + 1, between 1 and 5, and
			// then restored after drawing.
			int 	alp = random_dig[random_index]%5;
			random_index++;
			alp++;
			effectPaint.setAlpha(aph-alp);
			
			if(random_index >= random_dig.length)	
				random_index = 0;
			// The scale is 110 to 129 percent, from 110 plus the table value mod 20.
			int f = random_dig[random_index]%20;

			random_index++;
			f +=110;
			
			if(i%2 > 0)
				m.preTranslate(0, (mStempLength%bitmap.getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			m.preScale(f/100.0f, f/100.0f);

			if(random_index >= random_dig.length)	
				random_index = 0;

			m.preRotate(random_dig[random_index], bitmap.getWidth()/2, bitmap.getHeight()/2);

			random_index++;
			mCanvas.drawBitmap(bitmap, m,effectPaint);
			effectPaint.setAlpha(aph);
		}
	}
	
	/**
	 * Places one stamp per stroke width of segment, cycling through stampSrc by mStempCount and
	 * centering by mShapedraw's size. Leftover length follows the same carry rule as
	 * drawBitmapMusic, with a half-width threshold.
	 */
	private void drawBitmapStamp( Path p, Bitmap bitmap, Bitmap[] stampSrc ) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
		
		float length = meas.getLength();		
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
							    |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter = new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.MULTIPLY );
		int 		alpha = mPaint.getAlpha();
		
		mPaint.setColorFilter(filter);

		// Truncated count: length 40 at width 15 gives 2 stamps, 20 px apart.
		int pathDiv = (int)((length/mPaint.getStrokeWidth())*1);

		float gap = length / pathDiv;
		
		mPaint.setAlpha(alpha);
		mStempLength = (int)(mStempLength + length);
		for (int i=0; i< pathDiv; i++) {
			meas.getMatrix(i*gap, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			mCanvas.drawBitmap(stampSrc[mStempCount%stampSrc.length], m, mPaint);
			mStempCount++;
			
			mStempLength = 0;
		}
		// Runs only when the loop drew nothing; the first stamp of the next successful run resets
		// the carry to 0.
		if(mStempLength > mPaint.getStrokeWidth()/2)
		{	
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);

			mCanvas.drawBitmap(stampSrc[mStempCount%stampSrc.length], m, mPaint);
			mStempLength = (int) (mStempLength - mPaint.getStrokeWidth()/2);
			mStempCount++;
		}
	}	
	
	/**
	 * Places seven brush stamps per stroke width, each rotated by the next angle from the shared
	 * table; the tail threshold here is a seventh of the width.
	 */
	private void drawBitmapCross( Path p, Bitmap bitmap ) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );

		int		degree;
		float length = meas.getLength();		
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
							    |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter = new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.MULTIPLY );
		int 		alpha = mPaint.getAlpha();
		
		mPaint.setColorFilter(filter);

		int pathDiv = (int)((length/mPaint.getStrokeWidth())*7);

		float gap = length / pathDiv;
		
		mPaint.setAlpha(alpha);
		mStempLength = (int)(mStempLength + length);
		
		// The first angle is read before the loop; each pass then reads the angle for the next
		// stamp, and the tail stamp reuses the last one read.
		if(random_index >= random_dig.length)	random_index = 0;
		degree = random_dig[random_index];
		random_index++;

		for (int i=0; i< pathDiv; i++) 
		{
			meas.getMatrix(i*gap, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);
			
			if(random_index >= random_dig.length)	random_index = 0;

			degree = random_dig[random_index];
			random_index++;

			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempCount++;
			
			mStempLength = 0;
		}

		// Width 14 gives a threshold of 2, so short segments add a stamp once their combined
		// length passes 2 px.
		if(mStempLength > mPaint.getStrokeWidth()/7)
		{	
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);
			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempLength = (int) (mStempLength - mPaint.getStrokeWidth()/7);
			mStempCount++;
		}
	}	

	/**
	 * Places seven rotated stamps per stroke width, using a local 9-angle table indexed by the
	 * shared cursor. The vertical offset depends on the parity of mStempLength, not of i; the tail
	 * threshold is a quarter of the width.
	 */
	private void drawBitmapArtPaint( Path p, Bitmap bitmap ) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );

		float length = meas.getLength();		

		int		degree;
		int pathDiv = (int)((length/mPaint.getStrokeWidth())*7);

		float gap = length / pathDiv;
		
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
							    |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter= new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.MULTIPLY );		
		
		mPaint.setColorFilter(filter);
		mStempLength = (int)(mStempLength + length);
	
		// This table wraps at 9 entries, while other helpers wrap the same cursor at 10, so the
		// cursor position carries between helpers.
		int 	random_dig[] = 
		{
			10,240,100,200,340,230,40,190,80			
		};

		if(random_index >= random_dig.length)	random_index = 0;
		degree = random_dig[random_index];
		random_index++;

		for (int i=0; i< pathDiv; i++) 
		{
			meas.getMatrix(i*gap, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			// Only the first stamp of a run can get a nonzero offset, because mStempLength drops
			// to 0 after it.
			if(mStempLength%2 > 0)
				m.preTranslate(0, (mStempLength%bitmap.getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);
			
			if(random_index >= random_dig.length)	random_index = 0;
			degree = random_dig[random_index];
			random_index++;
			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempCount++;
			
			mStempLength = 0;
		}
		// Width 16 gives a threshold of 4 px of combined short segments before a tail stamp.
		if(mStempLength > mPaint.getStrokeWidth()/4)
		{	
			meas.getMatrix(0, m, flags);
			
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			if(mStempLength%2 > 0)
				m.preTranslate(0, (mStempLength%bitmap.getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));

			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);
			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempLength = (int) (mStempLength - mPaint.getStrokeWidth()/4);
			mStempCount++;
		}
	}	
	
	/**
	 * Works like drawBitmapArtPaint, with the same local angle table and quarter-width tail rule,
	 * but with four stamps per stroke width.
	 */
	private void drawBitmapScratch( Path p, Bitmap bitmap ) {
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
		
		float length = meas.getLength();		
		// Truncated count: length 30 at width 15 gives 8 stamps, 3.75 px apart.
		int pathDiv = (int)((length/mPaint.getStrokeWidth())*4);

		float gap = length / pathDiv;

		int degree;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
				|PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter= new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.MULTIPLY );		
		mPaint.setColorFilter(filter);

		mStempLength = (int)(mStempLength + length);

		int 	random_dig[] = 
		{
			10,240,100,200,340,230,40,190,80			
		};

		if(random_index >= random_dig.length)	random_index = 0;
		degree = random_dig[random_index];
		random_index++;

		for (int i=0; i< pathDiv; i++) 
		{
			meas.getMatrix(i*gap, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			if(mStempLength%2 > 0)
				m.preTranslate(0, (mStempLength%bitmap.getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));

			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);

			if(random_index >= random_dig.length)	random_index = 0;
			degree = random_dig[random_index];
			random_index++;
			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempCount++;

			mStempLength = 0;
		}

		if(mStempLength > mPaint.getStrokeWidth()/4)
		{	
			meas.getMatrix(0, m, flags);
			
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			if(mStempLength%2 > 0)
				m.preTranslate(0, (mStempLength%bitmap.getHeight()/4));
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);
			mCanvas.drawBitmap(bitmap, m, mPaint);
			mStempLength = (int) (mStempLength - mPaint.getStrokeWidth()/4);
			mStempCount++;
		}
	}	
	
	/**
	 * Places exactly 13 unrotated stamps per segment whatever its length, so short segments stack
	 * them more densely.
	 */
	private void drawBitmapFlat( Path p, Bitmap bitmap ) {

		int	pathDiv = 13;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure( p, false );
		
		float length = meas.getLength();		
		float advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		
		PorterDuffColorFilter filter = new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.MULTIPLY );

		mPaint.setColorFilter(filter);
		for (int i=0; i<pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			
			mCanvas.drawBitmap(bitmap, m, mPaint);
		}
	}	
	
	/**
	 * Steps every bitmap-width/4 px, like drawBitmapWater, with one stamp per point tinted through
	 * SRC_ATOP and rotated by the next angle from the shared table.
	 */
	private void drawCrayon( Path p, Bitmap bitmap ) {

		int	pathDiv = bitmap.getWidth()/4;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();			
		float advance = length/pathDiv;
		int flags = PathMeasure.POSITION_MATRIX_FLAG  
                |PathMeasure.TANGENT_MATRIX_FLAG;
		PorterDuffColorFilter filter= new PorterDuffColorFilter( 
				mPaint.getColor(), PorterDuff.Mode.SRC_ATOP );
		
		mPaint.setColorFilter(filter);

		// The count of points is length/step rounded up: a step of 5 on a 12 px segment gives
		// points at 0, 5 and 10.
		for(int i=0;i<advance;i++)
		{
			if(random_index >= random_dig.length)	
				random_index = 0;
		
			int degree =  random_dig[random_index];
			random_index++;
			meas.getMatrix(pathDiv*i, m, flags);
			m.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			m.preRotate(degree,bitmap.getWidth()/2, bitmap.getHeight()/2);					
			mCanvas.drawBitmap(bitmap, m,mPaint);
		}
	}	
}
