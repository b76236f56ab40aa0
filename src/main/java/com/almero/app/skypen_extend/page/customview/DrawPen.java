/*
 * Renders touch strokes into an off-screen bitmap and keeps a ten-step undo history of them.
 * onTouchEvent clamps each point and drives touch_start, touch_move and touch_up, which draw
 * through mCanvas into mBitmap; onDraw then composites that bitmap with the open path. setUpPen
 * configures mPaint and the texture bitmaps for a pen kind, and each finished stroke becomes a
 * DrawData holding either its points or a full-layer snapshot taken from a pool of pre-allocated
 * bitmaps. drawUndo, drawRedo and drawUndoData rebuild the layer by replaying entries through the
 * same touch methods; onPause spills snapshots to files, and clearBitmap ends use of the view.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.almero.app.skypen.jni.FloodColor;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddSavePointinfo;
import com.almero.app.skypen_extend.component.AppColorTable;
import com.almero.app.skypen_extend.component.DrawData;
import com.almero.app.skypen_extend.component.DrawDataPoint;
import com.almero.app.skypen_extend.component.listener.DrawPenListener;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pen kinds are plain ints, labelled by the switch cases below: 0 broom, 1 highlighter, 2 brush
 * pen, 3 pen, 4 marker, 5 blur, 6 crayon, 7 pastel, 8 rainbow, 9 watercolor, 10 flat pen, 11 art
 * paint, 12 oil, 13 fill, 14 cross scribble, 15 scratch, 16 musical notes, 17 "very good" stamp,
 * 18 dotted line, 19 chalk, 20 mustache, 21 star, 22 eraser. A number is tested in many if-chains
 * and switches, so any change to one must be made in all of them.
 */
public class DrawPen extends View{
	/**
	 * Two parallel four-frame note sets for pen kind 16. touch_move uses the set loaded into
	 * mMusic1_f when the stroke runs leftward, that is, when the previous x is greater than the
	 * current x. setUpPen resizes both sets to square frames one stroke width wide.
	 */
	public static int[] music_s = {R.drawable.source_music1,R.drawable.source_music2,R.drawable.source_music3_f,R.drawable.source_music3};
	public static int[] music_f = {R.drawable.source_music1_f,R.drawable.source_music2_f,R.drawable.source_music3,R.drawable.source_music3_f};
	/**
	 * Stamp sources for pen kinds 21, 20 and 17. Each frame is loaded and resized into the
	 * matching mSrc array, and drawBitmapStamp cycles through the frames in order using
	 * mStempCount.
	 */
	private static int[] space_src = {R.drawable.source_space1,R.drawable.source_space2,R.drawable.source_space3,R.drawable.source_space4};
	private static int[] mustache_src = {R.drawable.source_mustache1,R.drawable.source_mustache2,R.drawable.source_mustache3,R.drawable.source_mustache4};
	/**
	 * Seven frames. Unlike the other stamps, they are resized to stroke-width height while keeping
	 * their aspect ratio, and a tap draws all seven side by side.
	 */
	private static int[] very_good_src = {R.drawable.source_very_good1,R.drawable.source_very_good2,R.drawable.source_very_good3,R.drawable.source_very_good4,R.drawable.source_very_good5,
	R.drawable.source_very_good6,R.drawable.source_very_good7};
	/**
	 * A move is rendered only when x or y has changed by at least 2 px from the last accepted
	 * point. Smaller moves are still recorded in DrawData and saveInk.
	 */
	private final static float TOUCH_TOLERANCE = 2;
	/**
	 * For the broom pen, each rendered move after the first raises alpha by 35 up to this cap.
	 * From the start value of 100 the sequence is 135, 170, 200, 200.
	 */
	private final static int PEN_ALPHA_INC = 35;		// 펜 누적 시 알파 증가 값
	private static final int PEN_ALPHA_MAX = 200;		// 펜 누적 시 알파 최대 값.
	/**
	 * Fixed rotation angles in degrees, read cyclically through random_index. touch_start resets
	 * the index to 0, so replaying a recorded stroke in drawUndoData produces the same angles as
	 * the live stroke did.
	 */
	private static int[] random_dig= {33,252,99,275,77,208,11,319,56,348};
	private Context mContext ;
	private BlurMaskFilter mBlur;
	private DrawData mDrawData;
    /**
     * Handwriting-mode background layer. setHandDrawing creates it lazily, and onDraw draws it
     * beneath mBitmap only while mHWMode is set. Eraser paths and points are also applied to it,
     * so both layers lose the same pixels.
     */
    public Bitmap mHWBgBitmap;
    private Canvas mHWBgCanvas;
    /**
     * Set by setFrontImage and drawn between the handwriting background and mBitmap, again only in
     * handwriting mode.
     */
    private Bitmap mFrontImage;
	/**
	 * mRecoding and mChange become true whenever content is drawn. Inside this class only
	 * setRecoding and setChange can clear them.
	 */
	private boolean mRecoding = false;
	/**
	 * Set when a second pointer goes down without palm filtering. While it is true, move events
	 * are ignored until the next ACTION_DOWN or a pointer-up clears it.
	 */
	private boolean mCheckMulti = false;
	/**
	 * setForeground(false) clears it, and onTouchEvent then returns false for every event.
	 */
	private boolean mActivityState = true;
	private boolean mSetBtnVisible = true;
	/**
	 * When true, touch coordinates and stroke or pen-switch markers are appended to mSavePoint
	 * through saveInk.
	 */
	private boolean mConverText = false;
	private boolean mChange = false;
	private boolean mHWMode = false;
	/**
	 * Set when a non-eraser stroke ends in handwriting mode and cleared by setHandDrawing. Callers
	 * read it through isHWChanged.
	 */
	private boolean mHWChange = false;
	private int mViewWidth ;
	private int mViewHeight ;
	/**
	 * Number of undo entries currently applied, from 0 to 10. Entries at index mDataCnt and above
	 * are redo steps, and the next new stroke discards them.
	 */
	private int mDataCnt = 0;
	/**
	 * Both stay 0 in this class. mCanvasX serves as the layout margin and as the lower clamp bound
	 * for both x and y in onTouchEvent.
	 */
	private int mCanvasX = 0;
	private int mCanvasY = 0;
	
	// 필기용 재질 소스 모음 (Shader를 쓸 수 없는 경우)
    private Bitmap mShapedraw = null;	// 분필효과
    /**
     * setUpPen loads each texture source and resizes it to a square one stroke width wide. It
     * rebuilds a texture whenever its pixel width no longer equals the stroke width. The chalk
     * bitmap above is the exception: it is loaded once at its own size.
     */
    private Bitmap mMaker = null;  		// 마커효과
    private Bitmap mCreyon = null;		// 크레용효과
    private Bitmap mRendomColor = null; // 레인보우
    private Bitmap mPastel = null;		// 파스텔
    private Bitmap mCoares = null;		// 아트페인트
    private Bitmap mScratch = null;		// 스크래치
    private Bitmap mSharpenRendom = null;	// 십자낙서
    private Bitmap mFlat = null;			// 평펜
    private Bitmap mOil = null;			// 오일
    private Bitmap mWashPaint = null;	// 수채화
    /**
     * Frame arrays are sized from the resource tables. setUpPen checks only element 0 to decide
     * whether every frame needs reloading.
     */
    private Bitmap mMusic1[] = new Bitmap[music_s.length];
    private Bitmap mMusic1_f[] = new Bitmap[music_f.length];
    private Bitmap mSrcSpace[] = new Bitmap[space_src.length];
    private Bitmap mSrcVeryGood[] = new Bitmap[very_good_src.length];
    private Bitmap mSrcMustache[] = new Bitmap[mustache_src.length];
    /**
     * Tiled chalk texture, used as the paint shader for pen kind 19.
     */
    private BitmapShader mBitmapShader;

	/**
	 * Native flood filler, created only when USE_FILL_COLOR is on. When it is null, pen kind 13
	 * fills nothing on touch up.
	 */
	private FloodColor mFloodColor = null;
    /**
     * The drawing layer. mCanvas normally targets it, but setDrawUndoData temporarily points
     * mCanvas at mUndoBackup to replay the oldest entry. Every draw method writes wherever mCanvas
     * points at that moment.
     */
    public Bitmap mBitmap;
    private Canvas mCanvas;
	private Path mPath;
	/**
	 * Dithering paint used to composite bitmaps in onDraw and to draw loaded or added bitmaps.
	 */
	private Paint mBitmapPaint;
	/**
	 * Alpha is 0, so the full-view background rectangle drawn first in onDraw leaves the view
	 * transparent.
	 */
	private Paint mPaintBG;
	private Paint mPaint;
	/**
	 * The CLEAR transfer mode wipes a whole bitmap to transparent before a snapshot or the undo
	 * base is copied onto it.
	 */
	private Paint mClearPaint;
	/**
	 * Plain paint used to copy bitmaps into snapshots and into the undo base.
	 */
	private Paint mDrawPaint;
	/**
	 * Holds the canvas state from before the oldest kept undo entry. drawUndo draws it first when
	 * no snapshot entry is found, and the oldest entry is merged into it when the history
	 * overflows.
	 */
	private Bitmap mUndoBackup;
	/**
	 * Transparent except while the eraser is down or setDrawPoint(true) is in effect. In those
	 * states onDraw uses it for the black ring that marks the eraser position.
	 */
	private Paint mDrawPointPaint;
	private DrawPenListener mListener;

	private int mPenKind; 
    /**
     * mX/mY is the last accepted point and mPrevX/mPrevY the one before it. Most pens draw each
     * segment as a quad from the midpoint of those two, through mX/mY, to the midpoint toward the
     * new point.
     */
    private float mX;
    private float mY;
    private float mPrevX;								// 이동 좌표 저장
    private float mPrevY;
    /**
     * 0 right after touch down and 1 once the first rendered move has happened. Textured pens draw
     * nothing on that first move and use the midpoint chain from then on.
     */
    private int mPrevTouchMode;							// 이전 TouchMode
	private float mStrokeX_Width;
	private float mStrokeX_Height;
	private float mStrokeY_Height;
	/**
	 * Running width for the broom and brush pens, whose width changes along the stroke.
	 * mIncPenStroke is the per-move step.
	 */
	private float mCurrPenStroke = 1;
private float mIncPenStroke;
    /**
     * Configured stroke width before pen-specific tweaks such as the highlighter reduction. Each
     * DrawData stores it as kindStoke, and setUpPen(DrawData) restores it.
     */
    private float mMaxPenStroke;
    /**
     * Running alpha for the broom pen, reset to 100 at each touch down.
     */
    private int mPenAlpha = 100;
	private boolean mTouchMode;							// 터치 모드 : True -> 터치다운
	private boolean mDrawPoint;							// 점찍기 : True -> 점찍을 시
	private boolean mEnableDraw;						// 드로잉 가능 유무 : True -> 그릴 수 있음.
	/**
	 * Undo history, oldest first, holding at most ten entries.
	 */
	private List<DrawData> mUndoData = new ArrayList<DrawData>();			// UNDO 단계를 저장하기 위한 List형태의 저장소.
	/**
	 * Besides points, it holds markers with negative x: -1 ends a stroke, -2 leaves the eraser,
	 * and -3 switches to the eraser and carries its width in y.
	 */
	private List<AddSavePointinfo> mSavePoint;		// 펜선택 시 팬의 특징 좌표를 저장하기 위한 List형태의 저장소.
	/**
	 * Points that drawUndo moves out of mSavePoint and that drawRedo moves back.
	 */
	private List<AddSavePointinfo> mUndoPoint;		// UNDO를 위해 UNDO된 좌표를 저장생성 List형태의 저장소.
	/**
	 * Current rainbow color and which of getChangeColor's six ramp phases is active. The ramp
	 * starts at pure red in phase 0.
	 */
	private int mChangeColor = Color.RED;
	private int mChangeColorState = 0;
	/**
	 * Pool of full-view bitmaps. Snapshots are taken from index 0 and clearUndoData returns them,
	 * so bitmaps circulate between the pool and the history instead of being allocated for each
	 * stroke.
	 */
	private List<Bitmap> mBitmapUnUse = new ArrayList<Bitmap>();			// 백업용 비트맵을 미리 생성해 모아놓는 List형태의 저장소.
	/**
	 * True while drawUndoData replays an entry. touch_start, touch_move and touch_up then skip
	 * creating DrawData, recording points, saveInk and most invalidation.
	 */
	private boolean mIsDummyDraw;
	/**
	 * mStempCount picks the next frame for multi-frame stamps. mStempLength carries path length
	 * not yet covered by a stamp from one segment to the next. touch_start resets both.
	 */
	private int mStempCount;							// 도장등의 개수 카운트 변수.
	private int mStempLength;							// 도장등의 길이.
	/**
	 * Pointer id, not index, of the contact treated as the pen when palm filtering is on.
	 */
	private int mTouchIndex = 0;
	/**
	 * Number of pool bitmaps released by onPause or setLayerEnable(false) that still have to be
	 * recreated. 0 means the pool is complete.
	 */
	private int mUnUseCount;
    /**
     * Integer midpoint of the last rendered segment. moveinvalidate uses it to widen the dirty
     * rectangle.
     */
    private int mMoveRealX;								// 실제 move 값
    private int mMoveRealY;
	/**
	 * Created in the constructor, so it is bound to the thread that built the view. Message 0
	 * refills the pool, and the handler also runs mSaveUndoBitmaps.
	 */
	private Handler mHandler;
	/**
	 * Directory for spilled undo snapshots. It is created on the first onPause and deleted by
	 * clearBitmap.
	 */
	private String mTempDir ;
	private boolean mOnResume;
	/**
	 * Each run spills one in-memory snapshot to a PNG named after the current time, recycles it
	 * and keeps only the file name. It then re-posts itself after 300 ms to handle the next one,
	 * and stops once none are left or onResume has set mOnResume. A failed save leaves the bitmap
	 * in place, so the next run retries that same entry.
	 */
	final Runnable mSaveUndoBitmaps = new Runnable() {
		public void run() {
        	if(mOnResume == false){
        		for(int i = 0; i < mUndoData.size();i++){
        			if(mUndoData.get(i).mFillBitmap != null){

        				String undoFile =  (System.currentTimeMillis())+".png";
        				if(Util.saveBitmap(mUndoData.get(i).mFillBitmap, mTempDir+"/"+undoFile,Bitmap.CompressFormat.PNG) == true){
        					mUndoData.get(i).mUndoFile = undoFile;
        					mUndoData.get(i).mFillBitmap.recycle();
        					mUndoData.get(i).mFillBitmap = null;
        				}
        				mHandler.postDelayed(mSaveUndoBitmaps,300);
        				return;
        			}
        		}
        	}
		}
	};

	/**
	 * The thread only posts the runnable, so mSaveUndoBitmaps itself runs on the thread that owns
	 * mHandler.
	 */
	protected void doActionBackground() {
		Thread t  = new Thread() {
			public void run() {
				mHandler.post(mSaveUndoBitmaps);
			}
		};
		t.start();
	}

    /**
     * Order matters here. Pending refill messages are dropped first so the handler cannot rebuild
     * the pool that is freed below. The temp directory is created once, and spilling starts only
     * if some entry still holds a snapshot. The pool is then recycled and its size remembered in
     * mUnUseCount; the zero check keeps a second pause from overwriting the owed count.
     */
    public void onPause(){
    	mHandler.removeMessages(0);
    	mOnResume = false;
    	if(mTempDir == null){
    		mTempDir = SkyPenConst.SDCARD_PATH + "/undo_" + (System.currentTimeMillis());
    		Util.makeDir(mTempDir);
    	}
		if(mUndoData != null){
	    	for(int i = 0; i < mUndoData.size();i++){
	    		if(mUndoData.get(i).mFillBitmap != null){
	    			mHandler.post(mSaveUndoBitmaps);
	    			break;
	    		}
	    	}
		}
		if(mBitmapUnUse != null){
			if(mUnUseCount == 0){
				mUnUseCount = mBitmapUnUse.size();
				for(int i = 0 ; i < mBitmapUnUse.size(); i++){
					mBitmapUnUse.get(i).recycle();
				}
				mBitmapUnUse.clear();
			}
		}
    }
    
    /**
     * Setting mOnResume stops the spill loop at its next run. The delayed message lets the handler
     * recreate the released pool bitmaps 300 ms later, if drawing is enabled by then.
     */
    public void onResume(){
    	mOnResume = true;
    	mHandler.sendEmptyMessageDelayed(0, 300);
    }
    
	public void setHandWrite(boolean set){ mHWMode = set; };
	public void setListener(DrawPenListener listener){
		mListener = listener;
	}
    
    /**
     * Draws a loaded picture over the current layer, rebuilds mUndoBackup from the result and
     * recycles the argument. It then empties the history, so undo cannot go back past the load. A
     * null argument changes nothing.
     */
    public void setReadDat(Bitmap read){	// 읽어온 Bitmap 셋팅.
    	if(read != null){
    		mCanvas.drawBitmap(read, 0, 0, mBitmapPaint);
    		if (mUndoBackup !=null){
    			mUndoBackup.recycle();
    		}
    		mUndoBackup = null;
    		mUndoBackup = Bitmap.createBitmap(mBitmap);
    		read.recycle();
    		clearUndoAllData();
    	}
    }

    public void setPaintAlpha(int alp){ mPaint.setAlpha(alp); }									// 팬의 알파값 셋팅.
    public void setPaintXfermode(Xfermode xfermode){ mPaint.setXfermode(xfermode); }			// set the paint's Xfermode object.
	public void setPaintMaskFilter(MaskFilter maskfilter){ mPaint.setMaskFilter(maskfilter); }	// blur펜 팬의 마스크필터효과 셋팅.

	public Bitmap getBitmapDat() { return mBitmap; }		// 비트맵 데이터 얻어오기.
	public boolean getRecoding() { return mRecoding; }
	public boolean getChange() { return mChange; }
	public void setRecoding(boolean record) { mRecoding = record; }
	public void setChange (boolean change) { mChange = change; }
	public boolean getConverText () { return mConverText; }

    /**
     * 일반 or 빠른 입력 모드 설정
     * @param set
     */
    public void setConverText (boolean set) {
        // Forces the highlighter, kind 1, in black at width 15 regardless of its settings.
        // mSavePoint must exist first, because setUpPen may record an eraser-exit marker.
        mConverText = set;
        if (mSavePoint == null) mSavePoint = new ArrayList<AddSavePointinfo>();
    	setUpPen(1);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(15);
    }

    /**
     * Clearing mCheckMulti here stops a half-finished multi-touch state from blocking moves once
     * the app returns.
     */
    public void setForeground(boolean state) { mCheckMulti = false; mActivityState = state;  }	// 어플이 화면에서 안 보일때는 필기 안되게 하기위해
    public boolean isForeground() { return mActivityState; }
    
    /**
     * Allocates mBitmap, mUndoBackup and eleven pool bitmaps, each width × height × 4 bytes. A
     * 1080×1920 view needs about 8.3 MB per bitmap, roughly 108 MB in all. Eleven pool entries
     * cover ten history slots plus one: when the history is full, the new snapshot is taken before
     * the oldest entry hands its bitmap back.
     */
    public DrawPen(Context con, int viewWidth, int viewHeight, int PenKind) {
    	super(con);

        mContext = con;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mPenKind = PenKind;
        
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(mViewWidth, mViewHeight);
    	setLayoutParams(layout);
    	// setMargins changes the params object that was just attached, and both margins are 0
    	// here.
    	layout.setMargins(mCanvasX, mCanvasY, 0, 0);
        
	    mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mPaint.setDither(true);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeJoin(Paint.Join.ROUND);
	    mPaint.setStrokeCap(Paint.Cap.ROUND);
	    
	    mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaintBG = new Paint();
        mPaintBG.setAlpha(0);  // BG: 투명
        
    	mUndoBackup = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        mDrawPointPaint = new Paint();
        mDrawPointPaint.setColor(Color.TRANSPARENT);
        mDrawPointPaint.setStrokeWidth(2);
        mDrawPointPaint.setStyle(Paint.Style.STROKE);

        BlurMaskFilter blur = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);
        mDrawPointPaint.setMaskFilter(blur);
        mTouchMode = false;
    	mDrawPoint = false;
    	mEnableDraw = true;
    	mClearPaint = new Paint();
    	mClearPaint.setStyle(Paint.Style.FILL);
    	mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    
    	mDrawPaint = new Paint();
    	
    	for (int i = 0; i < 11; i++) {
    		 Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
    		 mBitmapUnUse.add(bitmap);
    	}
    	
    	if(SkyPenFeature.USE_FILL_COLOR){
    		mFloodColor = new FloodColor();
    	} else {
    		mFloodColor = null;
    	}
    	// The no-argument Handler binds to this thread's Looper, so the view must be built on a
    	// thread that has one.
    	initHandler();
    	setUpPen(PenKind);
    }
    
    /**
     * Refills the pool only while drawing is enabled; otherwise mUnUseCount is kept so
     * setDrawing(true) can refill it later. A null from createBitmap is skipped, but the count is
     * still reset.
     */
    private void initHandler(){
    	mHandler = new Handler(){/* Message처리기 정의 */
    		public void handleMessage(Message msg) {      
    			if (mEnableDraw && mUnUseCount > 0 && mBitmapUnUse != null){ //Unuse Bitmap Create
    				for (int i = 0; i < mUnUseCount; i++) {
    					Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
    					if(bitmap != null){
    						mBitmapUnUse.add(bitmap);
    					}
    				}
    				mUnUseCount = 0;
    			}
    	   }
    	} ;
    }

    /**
     * Reads the settings for the kind: index 0 is width, 1 is a color or color-table index, 2
     * selects which (0 means table index), and 3 is alpha. The eraser gets 1.3× width and stamp
     * pens 16, 17, 20 and 21 get 1.5×, so a setting of 20 gives 26 and 30. The mask filter,
     * shader, transfer mode, color filter and path effect are reset before the switch, so none
     * carries over from the previous pen.
     */
    public void setUpPen(int penKind) {		// 설정 정보로 펜 셋팅.
    	int[] setData = SettingInfo.getPenSetting(penKind);
    	int strokeWidth = setData[0];
    	// In conversion mode, a change into the eraser records a -3 marker with the eraser width,
    	// and a change out of it records -2. Other pen changes record nothing.
    	if (mConverText && mPenKind != penKind && mSavePoint != null) {	// 지우개 전환 표시 저장
    		if (penKind == 22) {
    			saveInk(-3, (float)(strokeWidth * 1.3));
    		} else if (mPenKind == 22) {
    			saveInk(-2, 0);
    		}
    	}
    	mPenKind = penKind;
    	if (penKind == 22) {
    		mPaint.setStrokeWidth((float)(strokeWidth * 1.3));
    		mMaxPenStroke = (float)(strokeWidth * 1.3);
    	} else if (penKind == 16 || penKind == 17 || penKind == 20 || penKind == 21) {
    		mPaint.setStrokeWidth((float)(strokeWidth * 1.5));
    		mMaxPenStroke = (float)(strokeWidth * 1.5);
    	} else {
    		mPaint.setStrokeWidth(strokeWidth);
    		mMaxPenStroke = strokeWidth;
    	}
		mPaint.setMaskFilter(null);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setShader(null);
		mPaint.setXfermode(null);
		mPaint.setColorFilter(null);
		mPaint.setPathEffect(null);
		if (setData[2] == 0) {		// 색상 테이블 인덱스
			mPaint.setColor(AppColorTable.mMemoColorTable[setData[1]]);
		} else {
			mPaint.setColor(setData[1]);
		}

		switch (penKind) {
		case 0:		// 빗자루
        	setPaintAlpha(255);
        	mPaint.setStrokeJoin(Paint.Join.MITER);
	        mPaint.setStrokeCap(Paint.Cap.BUTT);
        	break;
		case 1:		// 형광펜
        	// The highlighter is drawn one density unit narrower than configured: width 30 at
        	// density 3 becomes 27.
        	mPaint.setStrokeWidth(mMaxPenStroke - mContext.getResources().getDisplayMetrics().density);
        	setPaintAlpha(setData[3]);
        	break;
		case 2:		// 붓펜
			if(SkyPenFeature.USE_BRUSH_EFFECT) {
				setPaintAlpha(setData[3]);
				// Blur radius is width/20, for example 1.5 at width 30. The fallback of 1 applies
				// only when the width is 0.
				mBlur = new BlurMaskFilter(mPaint.getStrokeWidth()/20 > 0 ?mPaint.getStrokeWidth()/20:1, BlurMaskFilter.Blur.NORMAL);
				mPaint.setMaskFilter(mBlur);
			}
			break;
		case 3:		// 팬.
			mPaint.setStrokeJoin(Paint.Join.MITER);			// mitter
			mPaint.setStrokeCap(Paint.Cap.SQUARE);			// square
			setPaintAlpha(setData[3]);
        	break;

		case 4:		// 마커
	        // Texture cache: it is rebuilt only when missing or when its width differs from the
	        // stroke width. The decoded source is recycled after resizing, and a failed decode
	        // leaves the texture null, which touch_move checks.
	        if (mMaker == null || mMaker.getWidth() != mPaint.getStrokeWidth()) {
	        	if (mMaker != null){ mMaker.recycle(); mMaker = null;}
	        	Bitmap bitmap = Util.res2Bitmap(R.drawable.source_rough, mContext);
	        	if (bitmap != null){
		        	mMaker = Util.bitmapResize(bitmap,
		        	(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
		        	bitmap.recycle();
	        	}
	        }
			// Marker alpha is half the setting, so 200 becomes 100.
			setPaintAlpha(setData[3]/2);
			break;
			
		case 5:		// blur펜
			setPaintAlpha(setData[3]);
        	// Blur radius equals the full stroke width, which is why touch_move invalidates twice
        	// the width for this pen.
        	mBlur = new BlurMaskFilter(mPaint.getStrokeWidth(), BlurMaskFilter.Blur.NORMAL);
        	mPaint.setMaskFilter(mBlur);
        	break;
        	
		case 6:		// 크레용
			if (mCreyon == null || mCreyon.getWidth() != mPaint.getStrokeWidth()) {
				if (mCreyon != null){ mCreyon.recycle(); mCreyon = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_crayon, mContext);
				if (bitmap != null){
					mCreyon = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
		        	bitmap.recycle();
				}
	        }
			setPaintAlpha(setData[3]);
			break;
			
		case 7:		// 파스텔
			if (mPastel == null || mPastel.getWidth() != mPaint.getStrokeWidth()) {
				if (mPastel != null){ mPastel.recycle(); mPastel = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_pastel, mContext);
				if (bitmap != null){
					mPastel = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(setData[3]);
			break;

		case 8:		// 레인보우
			if (mRendomColor == null || mRendomColor.getWidth() != mPaint.getStrokeWidth() ) {
				if (mRendomColor != null){ mRendomColor.recycle(); mRendomColor = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_rainbow, mContext);
				if (bitmap != null){
					mRendomColor = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(setData[3]);
			break;
			
		case 9:		// 수채화
			if (mWashPaint == null || mWashPaint.getWidth() != mPaint.getStrokeWidth()) {
				if (mWashPaint != null){ mWashPaint.recycle(); mWashPaint = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_water, mContext);
				if (bitmap != null){
					mWashPaint = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(setData[3]);
			break;

		case 10:		// 평펜
			if (mFlat == null || mFlat.getWidth() != mPaint.getStrokeWidth()) {
				if (mFlat != null){ mFlat.recycle(); mFlat = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_flat, mContext);
				if (bitmap != null){
					mFlat = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(setData[3]);
			break;

		case 11:		// 아트페인트
			if (mCoares == null || mCoares.getWidth() != mPaint.getStrokeWidth()) {
				if (mCoares != null){ mCoares.recycle(); mCoares = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_art_paint, mContext);
				if (bitmap != null){
					mCoares = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(setData[3]);
			break;
			
		case 12:		// 오일
			if (mOil == null || mOil.getWidth() != mPaint.getStrokeWidth()) {
				if (mOil != null){ mOil.recycle(); mOil = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_oil, mContext);
				if (bitmap != null){
					mOil = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(setData[3]);
			break;

		case 14:		// 십자낙서
			if (mSharpenRendom == null || mSharpenRendom.getWidth() != mPaint.getStrokeWidth()) {
				if (mSharpenRendom != null){ mSharpenRendom.recycle(); mSharpenRendom = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_cross, mContext);
				if (bitmap != null){
					mSharpenRendom = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(setData[3]);
			break;
			
		case 15:		// 스크래치
			if (mScratch == null || mScratch.getWidth() != mPaint.getStrokeWidth() ) {
				if (mScratch != null){ mScratch.recycle(); mScratch = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_scratch, mContext);
				if (bitmap != null){
					mScratch = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(setData[3]);
			break;

		case 16:		// 음계 업데이트.
			// Only frame 0 is checked. All frames are reloaded together, and the old ones are
			// recycled.
			if (mMusic1[0] == null || mMusic1[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < music_s.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(music_s[i], mContext);
					if (mMusic1[i] != null) {
						mMusic1[i].recycle(); 
						mMusic1[i] = null;
					}
					if (bitmap != null){    						
						mMusic1[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			if (mMusic1_f[0] == null || mMusic1_f[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < music_f.length ; i ++ ) {
		        	Bitmap bitmap = Util.res2Bitmap(music_f[i], mContext);
		        	if (mMusic1_f[i] != null) {
						mMusic1_f[i].recycle(); 
						mMusic1_f[i] = null;
					}
		        	if (bitmap != null){
						mMusic1_f[i] = Util.bitmapResize(bitmap,
						(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
		        	}
		        }	
	        }
			setPaintAlpha(setData[3]);
			break;

		case 17:		// very good
			if (mSrcVeryGood[0] == null || mSrcVeryGood[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < very_good_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(very_good_src[i], mContext);
					if (mSrcVeryGood[i] != null) {
						mSrcVeryGood[i].recycle(); 
						mSrcVeryGood[i] = null;
					}
					if (bitmap != null){
						// Keeps the aspect ratio at stroke-width height: a 200×100 frame at width
						// 30 becomes 60×30.
						int bitmapWidth = (int)(((float)mPaint.getStrokeWidth()/(float)bitmap.getHeight())*(float)bitmap.getWidth());
						mSrcVeryGood[i] = Util.bitmapResize(bitmap,
								bitmapWidth,(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			setPaintAlpha(setData[3]);
			break;
			
		case 18:		// 점선
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);

		    // A dash one stroke width long followed by a gap of two widths, for example 10 on and
		    // 20 off.
		    DashPathEffect dash = new DashPathEffect(new float[]{mPaint.getStrokeWidth(), mPaint.getStrokeWidth()*2},0);
		    mPaint.setPathEffect(dash);
			setPaintAlpha(setData[3]);
			break;
			
		case 19:		// Chalk
			// The chalk texture is loaded once at its own size and tiled. Because a shader
			// replaces the paint color, the color is applied with a MULTIPLY color filter instead.
			if (mShapedraw == null) {
				mShapedraw = Util.res2Bitmap(R.drawable.chalk, mContext);
				if (mShapedraw != null) {
					mBitmapShader = new BitmapShader(mShapedraw,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				}
			}
			if(mBitmapShader != null) {
				mPaint.setShader(mBitmapShader);
				mPaint.setColorFilter(new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY));
				setPaintAlpha(setData[3]);
			}
			break;

		case 20:		// mustache
			if (mSrcMustache[0] == null || mSrcMustache[0].getWidth() != mPaint.getStrokeWidth() ) {// 업데이트를 위함.
		        for ( int i = 0; i < mustache_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(mustache_src[i], mContext);
					if (mSrcMustache[i] != null) {
						mSrcMustache[i].recycle();
						mSrcMustache[i] = null;
					}
					if (bitmap != null){
						mSrcMustache[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			setPaintAlpha(setData[3]);
			break;

		case 21:		// 별
			if (mSrcSpace[0] == null || mSrcSpace[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < space_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(space_src[i], mContext);
					if (mSrcSpace[i] != null) {
						mSrcSpace[i].recycle(); 
						mSrcSpace[i] = null;
					}
					if (bitmap != null){
						mSrcSpace[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			setPaintAlpha(setData[3]);
			break;

		case 22:	//지우개
	        // The CLEAR transfer mode makes strokes drawn with this paint reset pixels to
	        // transparent, so color and alpha play no part.
	        setPaintXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	        break;
		}
    }
    
    /**
     * Releases every bitmap, paint and listener; afterwards onTouchEvent ignores input because
     * mPaint is null. clearUndoAllData runs while the pool list still exists, so snapshot bitmaps
     * it returns are recycled by the pool loop that follows. The temp directory is deleted last,
     * after the individual spill files.
     */
    public void clearBitmap() {			// 리소스 해제.
    	if (mBitmap != null) { mBitmap.recycle(); mBitmap = null; }
    	mCanvas = null;
    	mPath = null;
    	mPaint = null;
    	mBitmapPaint = null;
    	mPaintBG = null;
    	mDrawPointPaint = null;
    	mContext = null;
    	
		if (mRendomColor != null) { mRendomColor.recycle(); mRendomColor = null; }
    	if (mCreyon != null) { mCreyon.recycle(); mCreyon = null; }
    	if (mMaker != null) { mMaker.recycle(); mMaker = null; }
    	if (mCoares != null) { mCoares.recycle(); mCoares = null; }
    	if (mSharpenRendom != null) { mSharpenRendom.recycle(); mSharpenRendom = null; }
    	if (mScratch != null){ mScratch.recycle(); mScratch = null; }
    	if (mFlat != null) { mFlat.recycle(); mFlat = null; }
    	if (mPastel != null) { mPastel.recycle(); mPastel = null; }
    	if (mOil != null) { mOil.recycle(); mOil = null; }
    	if (mWashPaint != null) { mWashPaint.recycle(); mWashPaint = null; }
    	if (mShapedraw != null) { mShapedraw.recycle(); mShapedraw = null; }
    	
    	mBitmapShader = null;
    	
    	mListener = null;
    	if (mUndoBackup != null) { mUndoBackup.recycle(); mUndoBackup = null;}
    	mDrawData = null;
    	if(mSavePoint != null){
    		mSavePoint.clear();
    		mSavePoint = null;
    	}
    	if(mUndoPoint != null){
    		mUndoPoint.clear();
    		mUndoPoint = null;
    	}
        if (mHWBgBitmap != null) {
            mHWBgBitmap.recycle();
            mHWBgBitmap = null;
        }
    	
    	mHWBgCanvas = null;
    	if(mMusic1 != null) {
			for(int i = 0; i < mMusic1.length; i++) {
				if(mMusic1[i] != null) {
					mMusic1[i].recycle();
				}
				mMusic1[i] = null;
			}
			mMusic1 = null;
		}

		if(mMusic1_f != null) {
			for(int i = 0; i < mMusic1_f.length; i++) {
				if(mMusic1_f[i] != null) {
					mMusic1_f[i].recycle();
				}
				mMusic1_f[i] = null;
			}
			mMusic1_f = null;
		}
    	
		if(mSrcSpace != null) {
			for(int i = 0; i < mSrcSpace.length; i++) {
				if(mSrcSpace[i] != null) {
					mSrcSpace[i].recycle();
				}
				mSrcSpace[i] = null;
			}
			mSrcSpace = null;
		}

		if(mSrcVeryGood != null) {
			for(int i = 0; i < mSrcVeryGood.length; i++) {
				if(mSrcVeryGood[i] != null) {
					mSrcVeryGood[i].recycle();
				}
				mSrcVeryGood[i] = null;
			}
			mSrcVeryGood = null;
		}

		if(mSrcMustache != null) {
			for(int i = 0; i < mSrcMustache.length; i++) {
				if(mSrcMustache[i] != null) {
					mSrcMustache[i].recycle();
				}
				mSrcMustache[i] = null;
			}
			mSrcMustache = null;
		}
		clearUndoAllData();
		if(mBitmapUnUse != null){
			for(int i = 0 ; i < mBitmapUnUse.size(); i++){
				mBitmapUnUse.get(i).recycle();
			}
			mBitmapUnUse.clear();
			mBitmapUnUse = null;
		}
		if(mTempDir != null){
			Util.deleteDir(mTempDir);
		}
		if(mHandler != null){
			mHandler.removeMessages(0);
			mHandler = null;
		}
				
    }
    
    public void setDrawPointEnable(boolean set) { mDrawPoint = set; }

	/**
	 * Layers from bottom to top: the transparent background, then the handwriting layer and front
	 * image (handwriting mode only), then the drawing bitmap. Last comes either the open path with
	 * the pen paint or, for the eraser, a ring of half the stroke width at the last point.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect( 0, 0, mViewWidth, mViewHeight, mPaintBG);		// 뒷배경.
		
		if (mHWMode == true){ // 손글씨 모드
			if (mHWBgBitmap != null){
	            canvas.drawBitmap( mHWBgBitmap, 0, 0, mBitmapPaint);
			}
            if(mFrontImage != null){
            	canvas.drawBitmap(mFrontImage, 0, 0, mBitmapPaint);
            }
		}

		canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);			// 필기 비트맵 그리기.
		// Only pens that keep mPath growing during moves, the plain pens and the blur pen, show a
		// live stroke here. Textured pens reset the path after drawing each segment into mBitmap.
		if(mPenKind != 22){
			canvas.drawPath( mPath, mPaint);
		} else {		// 지우개 위치 표시
			canvas.drawCircle(mX, mY, mPaint.getStrokeWidth()/2, mDrawPointPaint);
		}
    }

    /**
     * Input is refused when drawing is disabled, the view is released, pen-only mode is on and the
     * first pointer is not a stylus, or the app is in the background.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    if( ! mEnableDraw || mPaint == null || ( (SettingInfo.mPenOnlyOn == true) && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) ){
	    	return false;
	    }
	    
	    // 손바닥이 닿아서 필기가 되지 않도록 하기 위한 로직.
	    float tempX = event.getX(0);	// 기본은 퍼스트 인덱스.
	    float tempY = event.getY(0);
	    
	    if(!isForeground()) {
	    	return false;
	    }

		 // Palm filtering: on a multi-pointer down, it tracks the pointer with the smallest
		 // contact size under 2. Sizes 1.5 and 0.8 pick the 0.8 one, and a broad palm is ignored.
		 // If the tracked pointer is missing from an event, the open stroke is ended and pointer 0
		 // becomes the pen.
		 if (SkyPenFeature.USE_PALM_TOUCH_MODE) {	// Introduce: 가짜 터치 제한
		 if ((event.getPointerCount() > 1) && (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) ||
									 ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN))) {
			 int touchIndex = 0xFF;
			 for (int i = 0; i < event.getPointerCount(); i++) {
			 if (event.getToolMajor(i) < 2) {
			 if (touchIndex == 0xFF) { touchIndex = i; }
			 else if (event.getToolMajor(i) < event.getToolMajor(touchIndex)) { touchIndex = i; }
		 }
		 }
		 if (touchIndex != 0xFF) { mTouchIndex = event.getPointerId(touchIndex); }
		 }
		 if (event.findPointerIndex(mTouchIndex) == -1) {
			 if (mTouchMode) { touchActionUp(true); }
		 mTouchIndex = event.getPointerId(0);
		 }
		 tempX = event.getX(event.findPointerIndex(mTouchIndex));
		 tempY = event.getY(event.findPointerIndex(mTouchIndex));
		 }// Introduce: 가짜 터치 제한 끝

	    // The clamp bounds keep half a stroke inside the view. With width 20 on a 1080×1920 view,
	    // x ranges from 10 to 1070 and y from 10 to 1910. The lower bound for y reuses the x
	    // bound.
	    mStrokeX_Width = mCanvasX + mPaint.getStrokeWidth()/2;
	    mStrokeX_Height = mViewWidth - mPaint.getStrokeWidth()/2 ;
	    mStrokeY_Height = mViewHeight - mPaint.getStrokeWidth()/2 ;

	    if(tempX <= mStrokeX_Width) {					// 좌측면 끝부분임.
	    	if(tempY <= mStrokeX_Width) {				// 왼쪽 위 끝
	    		tempY = mStrokeX_Width;
	    	} else if(tempY >= mStrokeY_Height) {		// 왼쪽 아래 끝
	    		tempY = mStrokeY_Height;
	    	}
	    	tempX = mStrokeX_Width;
	    } else if(tempX >= mStrokeX_Height) {		// 우측면 끝부분임.
	    	if(tempY <= mStrokeX_Width) {				// 오른쪽 위 끝
	    		tempY = mStrokeX_Width;
	    	} else if(tempY >= mStrokeY_Height) {		// 오른쪽 아래 끝
	    		tempY = mStrokeY_Height;
	    	}
	    	tempX = mStrokeX_Height;
	    } else {
	    	if(tempY <= mStrokeX_Width) {
				tempY = mStrokeX_Width;
			} else if(tempY >= mStrokeY_Height) { 
				tempY = mStrokeY_Height;
			}
	    }
	    
	    // Masking strips the pointer-index bits so that secondary-pointer actions match
	    // POINTER_DOWN and POINTER_UP.
	    switch ( event.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN:
	    	if (SkyPenFeature.USE_PALM_TOUCH_MODE) { // Introduce: 가짜 터치 제한
	    	// With palm filtering, downs that do not match mTouchIndex are consumed without
	    	// drawing, and an open stroke is closed before a new one starts.
	    	if (mTouchIndex != event.findPointerIndex(event.getActionIndex())) {return true; }
	    	if (mTouchMode) { touchActionUp(true); }
	    	}// Introduce: 가짜 터치 제한 끝
	    	mCheckMulti = false;
	        touch_start(tempX, tempY);
            break;
	    case MotionEvent.ACTION_MOVE:
	    	if(!mCheckMulti)
	    		touch_move(tempX, tempY);
            break;
	    case MotionEvent.ACTION_UP:
	    	if (SkyPenFeature.USE_PALM_TOUCH_MODE) { // Introduce: 가짜 터치 제한
	    	if (mTouchIndex != event.findPointerIndex(event.getActionIndex())) {return true; }
	    	}// Introduce: 가짜 터치 제한 끝
	    	touchActionUp(true);
            break;
	    case MotionEvent.ACTION_POINTER_UP:
                mCheckMulti = false;
                if (SkyPenFeature.USE_PALM_TOUCH_MODE) { // Introduce: 가짜 터치 제한
                if (mTouchIndex != event.findPointerIndex(event.getActionIndex())) {return true; }
                touchActionUp(true);
                }// Introduce: 가짜 터치 제한 끝
	    	break;
	    // Without palm filtering, a second finger ends the stroke without the lift-time finish and
	    // blocks moves until the next ACTION_DOWN. With it, the tracked pointer closes the open
	    // stroke and starts a new one.
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	if (SkyPenFeature.USE_PALM_TOUCH_MODE) {	// Introduce: 가짜 터치 제한
	    	if (mTouchIndex != event.findPointerIndex(event.getActionIndex())) {return true; }
			if (mTouchMode) { touchActionUp(true); }
	    	mCheckMulti = false;
	        touch_start(tempX, tempY);
			} else {	// Introduce: 가짜 터치 제한 끝
				touchActionUp(false);
				mCheckMulti = true;
			}
	    	break;
	    }
	    return true;
	}
    
    /**
     * Guarded by mTouchMode, so a call with no open stroke does nothing. actionUp false means the
     * stroke was cut short rather than lifted, and touch_up then skips tap marks and lift-time
     * endings. In handwriting mode, a finished non-eraser stroke is reported to the listener.
     */
    public void touchActionUp(boolean actionUp) {
    	if (mTouchMode) {
    		mTouchMode = false;
    		if (mSetBtnVisible == false) { mSetBtnVisible = true; }

    		touch_up(actionUp);
    		
    		if (mListener != null) {
    			if (mListener.getHandWriteMode() == true && mPenKind != 22) {
    				mHWChange = true;
    				mListener.callHandEditListener();
    			} 
    		}
    	}
    }
    
    /**
     * When the clamped point sits in a corner zone, extends the path half a stroke diagonally
     * outward from mX/mY so the stroke reaches the corner. Width 20 at (10,10) in the top-left
     * adds a quad to (0,0). It must be called before mX/mY advance to the new point.
     */
    private void conerRevision(float tempX, float tempY) {
    	if (tempX <= mStrokeX_Width && tempY <= mStrokeX_Width) {	//왼쪽 위
    		mPath.quadTo(mX, mY, mX - mPaint.getStrokeWidth()/2, mY - mPaint.getStrokeWidth()/2);			
    	} else if(tempX >= mStrokeX_Height && tempY <= mStrokeX_Width) {			//오른쪽 위
    		mPath.quadTo(mX, mY, mX + mPaint.getStrokeWidth()/2, mY - mPaint.getStrokeWidth()/2);			
    	} else if(tempX <= mStrokeX_Width && tempY >= mStrokeY_Height) {		//왼쪽 아래
    		mPath.quadTo(mX, mY, mX - mPaint.getStrokeWidth()/2, mY + mPaint.getStrokeWidth()/2);			
    	} else if(tempX >= mStrokeX_Height && tempY >= mStrokeY_Height) {		//오른쪽 아래
    		mPath.quadTo(mX, mY, mX + mPaint.getStrokeWidth()/2, mY + mPaint.getStrokeWidth()/2);			
    	}
	}
    
    //터치 다운 시
    private void touch_start(float x, float y) {
    	// Outside replay, opens a new DrawData whose first point carries state 0 (ACTION_DOWN). It
    	// also stores the pen kind, configured width, color and alpha that replay needs to rebuild
    	// the pen.
    	mTouchMode = true;				// 터치 모드 셋팅
    	mDrawPoint = false;
    	mPath.reset();					// path 리셋
    	mStempCount = 0;
    	mStempLength = 0;
    	random_index =0;
    	if(!mIsDummyDraw){
	    	mDrawData = new DrawData(); 	// x,y 저장
	    	if(mDrawData != null){
	    		DrawDataPoint pos = new DrawDataPoint(x, y, 0);				//DrawData에 위치데이터 추가
	    		mDrawData.pos.add(pos);
	    		mDrawData.kindBrush = mPenKind;
	    		mDrawData.kindStoke = mMaxPenStroke;
	    		mDrawData.kindColor = mPaint.getColor();
	    		mDrawData.kindTrans = mPaint.getAlpha();
	    	}
    	}
        mPath.moveTo(x, y);

    	mX = x;
        mY = y;
        mPrevX = x;						// 이전 좌표 초기값 세팅
        mPrevY = y;
        mPrevTouchMode = 0;				// 터치 누른 상태
        mDrawPoint = true;

        // The broom starts thin and faint (1.5 px, alpha 100) and thickens in touch_move. The
        // legacy brush starts at one 29th of its width, at least 1: width 58 starts at 2 and width
        // 20 at 1.
        if (mPenKind == 0) {		// 빗자루펜을 선택 시
            mPenAlpha = 100;
            mCurrPenStroke = 1.5f;
            mIncPenStroke = 0.2f;
            mPaint.setStrokeWidth(mCurrPenStroke);
            mPaint.setAlpha(mPenAlpha);
        } else if (mPenKind == 2) {	// 붓펜

        	if(SkyPenFeature.USE_BRUSH_EFFECT) {
        		mCurrPenStroke = mPaint.getStrokeWidth();
        	} else { // 기존 브러쉬로 동작
	            mIncPenStroke = (float)mMaxPenStroke / 29;
	            if (mIncPenStroke < 1) { mCurrPenStroke = 1; }
	            else { mCurrPenStroke = mIncPenStroke; }
	            mPaint.setStrokeWidth(mCurrPenStroke);
        	}

        } else if (mPenKind == 8){
        	mPaint.setColor(getChangeColor());	// 펜 색상 변경
        } else if (mPenKind == 22) {
        	mDrawPointPaint.setColor(Color.BLACK);
        }
        conerRevision(x,y);
		if (mConverText && !mIsDummyDraw) { saveInk(x, y); }
    }
    
    /**
     * Records every move point, even those under the tolerance, then renders only when the point
     * has moved far enough. Most textured pens stamp along the quad from midpoint(prev, current)
     * through current to midpoint(current, new). With prev (0,0), current (10,0) and new (20,10),
     * that runs from (5,0) via (10,0) to (15,5), so consecutive pieces join.
     */
    private void touch_move(float x, float y) {
       	float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if(mTouchMode){
        	if(mDrawData != null && !mIsDummyDraw){
				if(mDrawData.pos != null){
					DrawDataPoint pos = new DrawDataPoint(x, y, MotionEvent.ACTION_MOVE);	//DrawData에 위치데이터 추가
					mDrawData.pos.add(pos);
				}
			}
        	mRecoding = true;
        	mChange =true;
    		if (mSetBtnVisible) {
    			mSetBtnVisible = false;
    		}
    		
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            	conerRevision(x,y);
                // Broom width grows by 0.2 per segment up to 2.0: 1.5, 1.7, 1.9, 2.0. Alpha rises
                // in parallel by PEN_ALPHA_INC.
                if (mPenKind == 0) {
                	if (mPrevTouchMode == 1) {
                		mPenAlpha += PEN_ALPHA_INC;
                		mCurrPenStroke += mIncPenStroke;
                		if (mPenAlpha > PEN_ALPHA_MAX) { mPenAlpha = PEN_ALPHA_MAX; }
                		if (mCurrPenStroke > 2.0f) { mCurrPenStroke = 2.0f; }					//최대는 2정도로 제한함.
                		mPaint.setStrokeWidth(mCurrPenStroke);
                		mPaint.setAlpha(mPenAlpha);
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
                		mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
            			mCanvas.drawPath(mPath, mPaint);
                		moveinvalidate(x,y,2);
                		mPath.reset();
                	} else {
                		mPaint.setStrokeWidth(mCurrPenStroke);
                		mPaint.setAlpha(mPenAlpha);
        				mPrevTouchMode = 1; 				//이동 상태
        				mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
            			mCanvas.drawPath(mPath, mPaint);
                		moveinvalidate(x,y,2);
                	}
                } else if (mPenKind == 2) {
                	// With the brush effect on, drawingBrushPen dabs points along the piece and
                	// returns the width it ended at, so thickness carries from one piece to the
                	// next.
                	if(SkyPenFeature.USE_BRUSH_EFFECT) {	// Change: 붓펜 - Start
	                	if (mPrevTouchMode == 1) {						//이동중인 상태
	        				mPath.reset();
	        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
	                		mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
	        				mCurrPenStroke = drawingBrushPen(mPath, mCurrPenStroke);
	                		if(!mIsDummyDraw) moveinvalidate(x,y, mPaint.getStrokeWidth());
	                		mPath.reset();
	                	} else {					// 처음일때 여기로 옴.
	                		mPrevTouchMode = 1; 				//이동 상태
	                	}
                	} else {						// 기존 붓펜
	                	if (mPrevTouchMode == 1) {						//이동중인 상태
	                		// The legacy brush widens by half a step per move, up to 29 steps,
	                		// which is its configured width: with step 2 it goes 3, 4, 5 … 58.
	                		mCurrPenStroke += (mIncPenStroke/2);
	                		if (mCurrPenStroke > mIncPenStroke * 29) { mCurrPenStroke = mIncPenStroke * 29; }
	        				mPaint.setStrokeWidth(mCurrPenStroke);
			        				
			        		mPath.reset();
			        		mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
			        		mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
			        		mCanvas.drawPath( mPath, mPaint);
			        		if(!mIsDummyDraw) moveinvalidate(x,y, mPaint.getStrokeWidth());
			        		mPath.reset();
	                	} else {					// 처음일때 여기로 옴.
	                		mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
	        		        mCanvas.drawPath( mPath, mPaint);
				        	if(!mIsDummyDraw) moveinvalidate(x,y, mPaint.getStrokeWidth());
	                		mPrevTouchMode = 1; 				//이동 상태
	                	}
                	}	// Change: 붓펜 - End
                } else if (mPenKind == 8) {
                	// The rainbow pen advances the color ramp one step per move before stamping.
                	mPaint.setColor(getChangeColor());	// 펜 색상 변경
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
        				if (mRendomColor != null)
        					drawBitmapAlongPath(mPath, mRendomColor, true);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
                		mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 4) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
       					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
        		        if (mMaker != null)
        		        	drawBitmapMaker(mPath, mMaker);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 7) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
        		        if (mPastel != null)
        		        	drawCrayon(mPath, mPastel);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 6) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
        				if (mCreyon != null)
        					drawCrayon(mPath, mCreyon);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 16) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
    					// Leftward strokes use the second note set.
    					if ( mPrevX > mX)
    						drawBitmapMusic(mPath, true); // false normal / true f
    					else
    						drawBitmapMusic(mPath, false);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 5) {
                	// The blur path keeps growing and onDraw shows it until touch up commits it.
                	// The dirty area is doubled because the blur spreads as far as the stroke
                	// width.
                	mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
            		if(!mIsDummyDraw) moveinvalidate(x,y, mPaint.getStrokeWidth() * 2);
                } else if (mPenKind == 21 || mPenKind == 20 || mPenKind == 17) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
    					if ( mPenKind == 21 )
    						drawBitmapStamp(mPath, mSrcSpace); 
    					else if ( mPenKind == 17 )
    						drawBitmapStamp(mPath, mSrcVeryGood); 
    					else
    						drawBitmapStamp(mPath, mSrcMustache); 
                		if(!mIsDummyDraw) moveinvalidate(x,y, mPaint.getStrokeWidth());

        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 11) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
    					if ( mCoares != null)
    						drawBitmapArtPaint(mPath, mCoares);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 15) { // 스크래치
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
    					if ( mScratch != null)
        					drawBitmapScratch(mPath, mScratch);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 10) {	// 평펜
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
    					if ( mFlat != null)
    						drawBitmapFlat(mPath, mFlat);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 14) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
        				mPath.reset();
        		        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
    					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
               			if ( mSharpenRendom != null)
        					drawBitmapCross(mPath, mSharpenRendom);
                		if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
        				mPath.reset();
                	} else {					// 처음일때 여기로 옴.
       					mPrevTouchMode = 1; 				//이동 상태
                	}
                } else if (mPenKind == 12) {
                	// Oil and watercolor invalidate and reset the path on every rendered move,
                	// including the first one, which draws nothing.
                	if (mPrevTouchMode == 1) {		//이동중인 상태
            			if (mOil != null){
            				mPath.reset();
            				mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
        					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
            				drawBitmapOil(mPath, mOil);
            			}
                	} else {					// 처음일때 여기로 옴.
           				mPrevTouchMode = 1; 				//이동 상태
                	}
                	
                	if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth()*2);
                	mPath.reset();
                } else if (mPenKind == 9) {
                	if (mPrevTouchMode == 1) {		//이동중인 상태
            			if (mWashPaint != null){
            				mPath.reset();
            				mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
        					mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
        					drawBitmapWater(mPath, mWashPaint);
            			}
                	} else {					// 처음일때 여기로 옴.
           				mPrevTouchMode = 1; 				//이동 상태
                	}
                	
                	if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth()*2);
                	mPath.reset();
                } else if (mPenKind == 13) {
                	// 채우기는 터치업에서 처리
                } else {
                    // Plain pens extend the open path; onDraw shows it and touch_up commits it to
                    // the bitmap.
                    mPath.quadTo(mX,mY,(mX + x)/2,(mY + y)/2); 
                    if(!mIsDummyDraw) moveinvalidate(x,y,mPaint.getStrokeWidth());
                }
                // Stored before mX/mY advance, so the next moveinvalidate can widen its rectangle
                // by this midpoint's distance from the old point.
                mMoveRealX = (int) (mX + x)/2;
                mMoveRealY = (int) (mY + y)/2;
                mPrevX = mX;
                mPrevY = mY;
                mX = x;
                mY = y;
				// A rendered move turns the stroke from a tap into a drag, which changes how
				// touch_up finishes it.
				mDrawPoint = false;
                // The eraser draws the whole accumulated path into the bitmap on each move,
                // because onDraw shows only its ring. Repeating the CLEAR over already-cleared
                // pixels changes nothing further.
                if(mPenKind == 22 ) {		// 지우개가 선택되었을 경우
                	mCanvas.drawPath(mPath, mPaint); 
                    if (mHWMode && mHWBgCanvas != null) { 
                        mHWBgCanvas.drawPath(mPath, mPaint);
                    }
                }
            }
			// Ink points are saved for every move, including those under the tolerance.
			if (mConverText && !mIsDummyDraw) { saveInk(x, y); }

           }
    }
      
    /**
     * Shared cursor into the rotation tables. Several stamp methods advance it, and touch_start
     * resets it.
     */
    private int random_index;
    /**
     * Stamps one rotated texture every width/4 pixels along the piece. Width 40 gives spacing 10,
     * so a 35 px piece places four stamps at 0, 10, 20 and 30. SRC_ATOP tints only the texture's
     * own pixels with the pen color.
     */
    private void drawCrayon(Path p, Bitmap bitmap )
    {   
    	int pathDiv = bitmap.getWidth()/4;
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		float advance = length / pathDiv;  
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
  
		int degrees = 0;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.SRC_ATOP);
        mPaint.setColorFilter(filter);
		
		// The bound is length divided by spacing, not a whole count, so a fractional remainder
		// still gets a stamp: i < 3.5 runs i from 0 to 3.
		for ( int i = 0; i < advance; i++){
			if (random_index >= random_dig.length )
				random_index = 0;

            degrees = random_dig[random_index];
            random_index++;

			meas.getMatrix((float)pathDiv*i, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2); 
			
			mCanvas.drawBitmap(bitmap,  m, mPaint);
		}
		
    }

    /**
     * Places exactly 20 stamps evenly along the piece, each turned 30° more than the last and
     * wrapped past 360. With changeColor set and a piece longer than the texture, each stamp also
     * takes the next rainbow color, so the ramp moves 20 steps per piece.
     */
    private void drawBitmapAlongPath(Path p, Bitmap bitmap, boolean changeColor ) 
    { 	
    	int pathDiv = 20;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		float advance = length / pathDiv;  
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
  
		int degrees = 0;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.SRC_ATOP);
        mPaint.setColorFilter(filter);
        
		for (int i = 0; i < pathDiv; i++) {
			if ( changeColor == true ){
				if (length > bitmap.getWidth() ) {
			        // A new filter is built for each stamp because the color changes on every
			        // getChangeColor call.
			        PorterDuffColorFilter filter2 = new PorterDuffColorFilter(getChangeColor(), PorterDuff.Mode.SRC_ATOP);
					mPaint.setColorFilter(filter2);
				}
			}
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2); 
			
			mCanvas.drawBitmap(bitmap,  m, mPaint);
			degrees+=30;
			if ( degrees > 360 )
				degrees -= 360;
		}
    }
    
    /**
     * Twenty unrotated stamps spread evenly. MULTIPLY keeps the texture's grain while taking on
     * the pen color.
     */
    private void drawBitmapMaker(Path p, Bitmap bitmap ) 
    {    	
    	int pathDiv = 20;	// 총 생성 갯수
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();			// 길이의 값.
		float advance = length / pathDiv;  			// 거리와 도장개수와 나눈 값.
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
  
		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        mPaint.setColorFilter(filter);
        
		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			mCanvas.drawBitmap(bitmap,  m, mPaint);
		}
    }

	/**
	 * One note per half stroke width: width 30 over a 45 px piece gives 3 notes 15 px apart, with
	 * frames cycled by mStempCount. Alternate notes shift up or down by a quarter of mStempLength
	 * modulo the frame height.
	 */
	private void drawBitmapMusic(Path p, boolean flip){
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;

		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        mPaint.setColorFilter(filter);

		// Truncation means a piece shorter than half a stroke width yields 0 notes and only adds
		// to mStempLength.
		int pathDiv = (int)(length/ mPaint.getStrokeWidth()*2);
		float advance = length /pathDiv; 
		mStempLength += length;
		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-mMusic1_f[0].getWidth() / 2, -mMusic1_f[0].getHeight() / 2); 
			if(i%2>0)
				m.preTranslate(0, mStempLength%mMusic1_f[0].getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%mMusic1_f[0].getHeight()/4));
			if ( flip == true )
				mCanvas.drawBitmap(mMusic1_f[mStempCount%mMusic1_f.length],m, mPaint);
			else
				mCanvas.drawBitmap(mMusic1[mStempCount%mMusic1.length],m, mPaint);
			mStempCount++;
			mStempLength = 0;
		}
		// Leftover length is stamped once it exceeds half the width, at the start of this piece.
		// Three 6 px pieces at width 30 sum to 18, which is over 15, so one note is drawn and 3 is
		// left.
		if (mStempLength > mPaint.getStrokeWidth() / 2) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-mMusic1_f[0].getWidth() / 2, -mMusic1_f[0].getHeight() / 2); 
			if(mStempLength%2>0)
				m.preTranslate(0, mStempLength%mMusic1_f[0].getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%mMusic1_f[0].getHeight()/4));
			if ( flip == true )
				mCanvas.drawBitmap(mMusic1_f[mStempCount%mMusic1.length],m, mPaint);
			else
				mCanvas.drawBitmap(mMusic1[mStempCount%mMusic1.length],m, mPaint);
			mStempLength -= mPaint.getStrokeWidth() / 2;
			mStempCount++;
		}
	}

	/**
	 * Lift-time tail of the brush-effect pen, built from mPrevX/mX and mPrevY/mY. A last half
	 * segment under 1 dp draws nothing. Under 30 dp the tail is extended by getAddPoint and
	 * sampled 80 times with half the taper step; otherwise it is sampled 40 times. Each piece
	 * narrows by w = current − (0.4 + i·inc)·(current/count)·i: width 20 with 40 samples gives
	 * 17.25 at i = 10 and about 0.79 at i = 39.
	 */
	private void drawingEndPen(int bX, int bY, int tX, int tY, float currStrokeWidth) {
		mPath.reset();
		mPath.moveTo(( bX + tX) / 2, ( bY + tY) / 2);
		mPath.lineTo(tX, tY);
		// 판별을 위해 PathMeasure를 생성
		PathMeasure meas = new PathMeasure(mPath, false);
	
		int total = 40;
		float inc = 0.015f;
		mPath.reset();
		
		// The pixel length is compared with dp values converted by Util.getPxFromDip.
		if(meas.getLength() < Util.getPxFromDip(mContext, 1) ){	// 1dp 이하는 휙 긁기 아닌것으로 간주.
			return;
		} else {
			if(meas.getLength() < Util.getPxFromDip(mContext, 30) ){		// 일단 길이 체크. 30dp 이하일때.
				float[] point = getAddPoint((int)(mPrevX + mX) / 2, ( int)(mPrevY + mY) / 2, (int)mX, (int)mY, 0);
	        	mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2); 
	    		mPath.quadTo(mX, mY, (mX + point[0])/2, (mY + point[1])/2);
				mPath.lineTo(point[0], point[1]);
				total = total * 2;
				inc = inc /2;
			} else { // 30dp 이상일때
				mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
				mPath.lineTo(mX, mY);	
			}
			meas = null;
			Matrix m = new Matrix();
			// The measure is rebuilt on the new, possibly extended path before sampling.
			meas = new PathMeasure(mPath, false);
			float length = meas.getLength();
			int pathDiv = total;	// 총 생성 갯수
			float advance = length / pathDiv;  			// 거리와 도장개수와 나눈 값.
			int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
			float prevX = 0.0f, prevY = 0.0f;
			float incRate = inc;// PathMeasure 간격.
			Path path = new Path();
			Paint strokePaint;
			strokePaint = new Paint(mPaint);			// PEN속성 얻기.
			
			float strokeRate = currStrokeWidth/pathDiv;
			meas.getMatrix(advance,  m, flags);
			for (int i = 0; i < pathDiv; i++) {
				path.reset();
				meas.getMatrix(i*advance, m, flags);
				float[] values = new float[9];  
				m.getValues(values);
				if(i == 0) {
					prevX = values[Matrix.MTRANS_X];
					prevY = values[Matrix.MTRANS_Y];
					continue;
				}
				float nowX = values[Matrix.MTRANS_X];
				float nowY = values[Matrix.MTRANS_Y];
				
				path.moveTo(prevX, prevY);
				path.lineTo(nowX, nowY);
				// 끝으로 갈수록 가늘어지도록
				float strokeWidth = currStrokeWidth-(0.4f+i*incRate)*strokeRate*i;
				strokePaint.setStrokeWidth(strokeWidth);
				mCanvas.drawPath(path, strokePaint);
				
				prevX = nowX;
				prevY = nowY;
            }
			// Only the bounds of the tail path are invalidated.
			if (!mIsDummyDraw) {
				RectF bounds = new RectF();
				mPath.computeBounds(bounds,false);
				invalidate((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
			}
			strokePaint = null;
			return;
		}
	}
	
	/**
	 * Returns B moved by four times the B-to-T offset in the same direction: B (0,0) and T (5,3)
	 * give (20,12). With equal x the offset is 0 and the result is B itself. With B equal to T,
	 * both coordinates stay 0.
	 */
	private float[] getAddPoint(int mB_X, int mB_Y, int mT_X, int mT_Y, float currStrokeWidth) {//start got point // return value 
		float[] point = new float[2];
		if(mB_X - mT_X != 0 || mB_Y - mT_Y != 0){
			double result = Math.atan2((float)Math.abs(mB_Y - mT_Y), (float)Math.abs(mB_X - mT_X));
			float a = (float)Math.abs(mB_X - mT_X)*4;
			float b = (float)Math.tan(result) * a;
			if(mB_X < mT_X) {
				point[0] = mB_X + a;
			} else {
				point[0] = mB_X - a;
			}
			if(mB_Y < mT_Y) {
				point[1] = mB_Y + b;	
			} else {
				point[1] = mB_Y - b;
			}
		}
		return point;
	}
	
	/**
	 * Dabs 40 points along the piece, or 80 when the step between them exceeds the current width
	 * (a 1000 px piece at width 20 steps 25, so it doubles to 12.5). On pieces over 30 dp the
	 * width shrinks toward half the pen width; under 10 dp it grows toward full width. Each dab
	 * changes it by 0.00005·i²·rate, so width 40 over one long piece loses about 1.03 px. The
	 * final width is returned for the next piece.
	 */
	private float drawingBrushPen(Path p, float currStrokeWidth) {		// 붓펜.
		int total = 40;	// 총 생성 갯수
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();			// 길이의 값.
		float advance = length / total;  			// 거리와 도장개수와 나눈 값.
		
		if(currStrokeWidth < advance) {
			total = total *2;
			advance = length / total;
		}
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
		Paint strokePaint;
		float maxStrokeWidth = mPaint.getStrokeWidth();
		float minStrokeWidth = mPaint.getStrokeWidth() / 2;

		float strokeRate = mPaint.getStrokeWidth()/total;
		strokePaint = new Paint(mPaint);			// PEN속성 얻기.
		for (int i = 0; i < total; i++) {
			// Each bound is checked before the step, so the width can pass the bound by at most
			// one step.
			if(length > Util.getPxFromDip(mContext, 30)){			// dp -> px 변환하여 길이를 재는 로직. 이 부분이 필획의 디테일에 영향을 줌.
				if(minStrokeWidth < currStrokeWidth)
					currStrokeWidth -= (0.00005f*i*strokeRate*i);
			} else {
				if(length < Util.getPxFromDip(mContext, 10) && maxStrokeWidth > currStrokeWidth)
					currStrokeWidth += (0.00005f*i*strokeRate*i);
			}	
			strokePaint.setStrokeWidth(currStrokeWidth);
			meas.getMatrix(i*advance, m, flags);
			float[] pos = new float[9];  
			m.getValues(pos);
			mCanvas.drawPoint(pos[Matrix.MTRANS_X], pos[Matrix.MTRANS_Y], strokePaint);
		}
		strokePaint = null;
		return currStrokeWidth;
	}

	/**
	 * Smears existing color. It samples the layer under the piece start, falling back to the pen
	 * color when alpha is below 16. Each stamp is drawn tinted with the sampled color, then again
	 * in the pen color at a tenth of the alpha (200 draws at 20), and the next color is sampled
	 * under the new stamp. Spacing is width/4, as in drawCrayon.
	 */
	private void drawBitmapOil(Path p, Bitmap bitmap ) 
	{  	
		int pathDiv = bitmap.getWidth()/4;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		float advance = length / pathDiv; 
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
		int backupAlpha = mPaint.getAlpha();
		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);	    		
		mPaint.setColorFilter(filter);
		
		//위치 정보 값 구해오기
		meas.getMatrix(0, m, flags);
		float[] values = new float[9];  															
		m.getValues(values); 
		m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
		// The pixel is read at the path position captured before the matrix was offset to center
		// the stamp.
		int color = mBitmap.getPixel((int)values[Matrix.MTRANS_X],(int)values[Matrix.MTRANS_Y]);		//기존 색을 갖고오기
		
		if(Color.alpha(color) < 16){
			color = mPaint.getColor();
		}
		PorterDuffColorFilter filter2;	
		Paint effectPaint = new Paint(mPaint);
		for ( int i = 0; i < advance; i++){		
			meas.getMatrix((float)pathDiv*i, m, flags); 
			m.getValues(values); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			
			if(Color.alpha(color) > 0){
				filter2 = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
				effectPaint.setColorFilter(filter2);
				mCanvas.drawBitmap(bitmap,  m, effectPaint);  
				mPaint.setAlpha(backupAlpha/10);
			}
			mCanvas.drawBitmap(bitmap,  m, mPaint); 
			mPaint.setAlpha(backupAlpha);
			color = (int) mBitmap.getPixel((int)values[Matrix.MTRANS_X],(int)values[Matrix.MTRANS_Y]);		//기존 색을 갖고오기
			
			if(Color.alpha(color) < 16){
				color = mPaint.getColor();
			}
		}
	} 
	
	/**
	 * Watercolor draws the texture twice at each width/4 step: first rotated, then with alpha
	 * lowered by 1–5, scaled 110–129% and rotated again on top of the first transform. Each stamp
	 * uses four table entries. From index 0 that gives rotation 33, 252 % 5 + 1 = 3 less alpha,
	 * scale (110 + 99 % 20)/100 = 1.29, and rotation 275.
	 */
	private void drawBitmapWater(Path p, Bitmap bitmap ) 
	{  	
		int pathDiv = bitmap.getWidth()/4;
		Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		float advance = length / pathDiv; 
		Paint tempPaint = new Paint(mPaint);
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
		PorterDuffColorFilter filter2 = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
		tempPaint.setColorFilter(filter2);
		int alpha = tempPaint.getAlpha();
		int size = 0;

		for ( int i = 0; i < advance; i++){		
			meas.getMatrix((float)pathDiv*i, m, flags); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			
			if (random_index >= random_dig.length )
				random_index = 0;

            m.preRotate(random_dig[random_index], bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			random_index++;
			mCanvas.drawBitmap(bitmap,  m, tempPaint);
            
			if (random_index >= random_dig.length )
				random_index = 0;
			
			size = random_dig[random_index] % 5;
			random_index++;
			size = size+1;
			
			tempPaint.setAlpha(alpha-size);
			if (random_index >= random_dig.length )
				random_index = 0;
			
			size = random_dig[random_index] % 20;
			random_index++;
			size = 110 + size ;
			
			if(i%2>0)
				m.preTranslate(0, mStempLength%bitmap.getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			// Scaling is applied after the first rotation and offset, so the second copy compounds
			// those transforms.
			m.preScale((float)size/100, (float)size/100);
			
			if (random_index >= random_dig.length )
				random_index = 0;

            m.preRotate(random_dig[random_index], bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			random_index++;
			
			mCanvas.drawBitmap(bitmap,  m, tempPaint);  
			tempPaint.setAlpha(alpha);
		}
	} 


	/**
	 * Finishes a stroke. A real lift draws the tap mark or final segment for the pen, invalidates,
	 * appends an ACTION_UP point and pushes the undo entry. A cut drag finishes only plain pens
	 * 19, 3, 1 and 5; otherwise it records a POINTER_DOWN at the previous point. Both paths end by
	 * hiding the eraser ring, clearing the path and, in conversion mode, saving the -1 end marker.
	 */
	private void touch_up(boolean actionUp) {
		boolean  pointsave = false;
		if(mPath != null && mPaint != null && mCanvas != null) {
			if (actionUp) {
		        if (mPenKind == 13) {		// 채우기
		        	// The flood fill starts at the lift point and replaces the color found there.
		        	// When that color already equals the pen color nothing is filled, but mChange
		        	// is still set.
		        	int selColor = mBitmap.getPixel((int) mX, (int) mY);
		        	if(selColor != mPaint.getColor() && mFloodColor != null ){
		        		mFloodColor.fillColor(mBitmap, (int) mX, (int) mY, selColor, mPaint.getColor());	//색상 변경
		        	}
            	
		        	mChange = true;
		        } else {
			        // mDrawPoint still being true means no move was rendered, so the stroke is
			        // treated as a tap.
			        if (mDrawPoint) {
			        	mRecoding = true;
			        	mChange = true;
			        	if (mPenKind == 8) {
			        		if (mRendomColor != null){
			        			Matrix m = new Matrix();
			        			// A rainbow tap stamps four copies, each turned 60° about the
			        			// texture center.
			        			m.preTranslate((mX-mRendomColor.getWidth() / 2),	(mY-mRendomColor.getHeight() / 2));  
			            		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.SRC_ATOP);
				        		mPaint.setColorFilter(filter);
			        			int degrees = 0;
			        			for (int i = 0; i< 4; i++){
			        				mCanvas.drawBitmap(mRendomColor,  m, mPaint);
			      					m.preRotate(60, mRendomColor.getWidth() / 2, mRendomColor.getHeight() / 2); 
			      					degrees+=30;
			      					if ( degrees > 360 )
			      						degrees -= 360;
			        			}
			        		}
			        	} else if (mPenKind == 16) {
			        		if (mMusic1_f[0] != null){
			        			Matrix m = new Matrix();
			        			m.preTranslate((mX-mMusic1_f[0].getWidth() / 2), (mY-mMusic1_f[0].getHeight() / 2));  
			            		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
				        		mPaint.setColorFilter(filter);
			        			mCanvas.drawBitmap(mMusic1_f[0],  m, mPaint);
			        		}
			        	} else if (mPenKind == 21) {	// 별
			        		if (mSrcSpace != null && mSrcSpace[0] != null){
			        			Matrix m = new Matrix();
			        			m.preTranslate((mX-mSrcSpace[0].getWidth() / 2),	(mY-mSrcSpace[0].getHeight() / 2));  
			            		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
				        		mPaint.setColorFilter(filter);
			        			mCanvas.drawBitmap(mSrcSpace[0],  m, mPaint);
			        		}
				        } else if (mPenKind == 20) {	// 콧수염
			        		if (mSrcMustache != null && mSrcMustache[0] != null){
			        			Matrix m = new Matrix();
			        			m.preTranslate((mX-mSrcMustache[0].getWidth() / 2), (mY-mSrcMustache[0].getHeight() / 2));  
			            		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
				        		mPaint.setColorFilter(filter);
			        			mCanvas.drawBitmap(mSrcMustache[0],  m, mPaint);
			        		}
				        } else if (mPenKind == 17) {	// very good
			        		// All seven frames are drawn left to right, each shifted by frame 0's
			        		// width, so a 60 px frame makes a 420 px run, and that run is
			        		// invalidated here.
			        		if (mSrcVeryGood != null && mSrcVeryGood[0] != null){
			        			Matrix m = new Matrix();
			        			m.preTranslate((mX-mSrcVeryGood[0].getWidth()/2), (mY-mSrcVeryGood[0].getHeight() / 2));  
			            		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
				        		mPaint.setColorFilter(filter);
				        		// very good 인 경우, 그림 전체가 그려져야 되니까 아래와 같이.
				        		for ( int i =0; i < mSrcVeryGood.length; i++) {
				        			mCanvas.drawBitmap(mSrcVeryGood[i], m, mPaint);
				        			m.preTranslate(mSrcVeryGood[0].getWidth(), 0);
				        		}
				        		invalidate((int)(mX-mSrcVeryGood[0].getWidth()/2), (int)(mY-mSrcVeryGood[0].getHeight() / 2), (int)(mX+mSrcVeryGood[0].getWidth()*mSrcVeryGood.length), (int)mY);
				        	}
				        } else if (mPenKind == 6) {	// 크레용
				        	if (mCreyon != null){
				        		Matrix m = new Matrix();
				        		m.preTranslate((mX-mCreyon.getWidth() / 2), (mY-mCreyon.getHeight() / 2));  
				        		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
				        		mPaint.setColorFilter(filter);
				        		// Four draws at the same spot build up opacity for a single tap.
				        		for ( int i =0; i < 4; i++)
				        			mCanvas.drawBitmap(mCreyon, m, mPaint);
				        	}
			        	} else if (mPenKind == 4) {	// 마커
        					if (mMaker != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mMaker.getWidth() / 2), (mY-mMaker.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mMaker, m, mPaint); 
        					}
			        	} else if (mPenKind == 11) {	// 아트페인트.
			        		if (mCoares != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mCoares.getWidth() / 2), (mY-mCoares.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mCoares, m, mPaint); 
        					}
			        	} else if (mPenKind == 15) {	// 스크레치
			        		if (mScratch != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mScratch.getWidth() / 2), (mY-mScratch.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mScratch, m, mPaint); 
        					}
			        	} else if (mPenKind == 14) {	// 십자 낙서
        					if (mSharpenRendom != null){
        						Matrix m = new Matrix();
        						m.preTranslate((mX-mSharpenRendom.getWidth() / 2), (mY-mSharpenRendom.getHeight() / 2));  
        			    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        			    		mPaint.setColorFilter(filter);
        			    		for ( int i =0; i < 4; i++)
        							mCanvas.drawBitmap(mSharpenRendom, m, mPaint); 
        					}
			        	}  else if (mPenKind == 10) { // 평펜
        					if (mFlat != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mFlat.getWidth() / 2), (mY-mFlat.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mFlat, m, mPaint); 
        					}
			        	} else if (mPenKind == 12) { // 오일
        					if (mOil != null){
        						Matrix m = new Matrix();
        						m.preTranslate((mX-mOil.getWidth() / 2), (mY-mOil.getHeight() / 2));  
        			    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        			    		mPaint.setColorFilter(filter);
        			    		for ( int i =0; i < 4; i++)
        							mCanvas.drawBitmap(mOil, m, mPaint); 
        					}
	        	
			        	} else if (mPenKind == 9) { // 수채화
        					if (mWashPaint != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mWashPaint.getWidth() / 2), (mY-mWashPaint.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mWashPaint, m, mPaint); 
        					}
			        	} else if (mPenKind == 7) { // 파스텔
        					if (mPastel != null){
	        					Matrix m = new Matrix();
	        					m.preTranslate((mX-mPastel.getWidth() / 2), (mY-mPastel.getHeight() / 2));  
	        		    		PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
	        		    		mPaint.setColorFilter(filter);
	        		    		for ( int i =0; i < 4; i++)
	        						mCanvas.drawBitmap(mPastel, m, mPaint);
        					}
			        	} else if (mPenKind == 2) { // 붓펜
			        		if (SkyPenFeature.USE_BRUSH_EFFECT) {
			        			for ( int i =0; i < 4; i++)
			        				mCanvas.drawPoint(mX, mY, mPaint);
			        		} else {
			        			mCanvas.drawPoint(mX, mY, mPaint);
			        		}
			        	} else		{
				        	mCanvas.drawPoint(mX, mY, mPaint);
			        	}

	        			moveinvalidate(mX,mY,mPaint.getStrokeWidth()*2);
		        		
			        	// A handwriting eraser tap also erases the background layer and passes the
			        	// point, with its DrawData, to the listener. pointsave then stops the
			        	// block below from appending a second UP point and from pushing an undo
			        	// entry.
			        	if (mHWMode && mPenKind == 22) {
				            if (mHWBgCanvas != null) {
				                mHWBgCanvas.drawPoint(mX, mY, mPaint);
				            }
				            
							if(mDrawData != null && mDrawData.pos != null){ 
								DrawDataPoint pos = new DrawDataPoint(mX, mY, MotionEvent.ACTION_UP);	//DrawData에 위치데이터 추가
								mDrawData.pos.add(pos);
								pointsave = true;
							}
							mListener.callHandEditErase(mX, mY, mDrawData);
				        }
			        } else {
			        	if (mPenKind == 0) {
			        		// The broom ends with one straight piece at seven-eighths of its width
			        		// and alpha, so 2.0 and 200 become 1.75 and 175.
			        		mPaint.setStrokeWidth(mCurrPenStroke-(mCurrPenStroke/8));
			        		mPaint.setAlpha(mPenAlpha-(mPenAlpha/8));
			        		mPath.reset();
		        	        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
			        		mPath.lineTo(mX, mY);
		                	mCanvas.drawPath(mPath, mPaint);
				        	
			        	} else if (mPenKind == 2) {
			        		if(SkyPenFeature.USE_BRUSH_EFFECT) {
			        			drawingEndPen((int)(mPrevX + mX)/2, (int)(mPrevY + mY)/2, (int)mX, (int)mY, mCurrPenStroke);
			        		} else {
				        		mPaint.setStrokeWidth(mCurrPenStroke);
				        		mPaint.setStrokeMiter(30);
		
					        	mPath.reset();
			        	        mPath.moveTo((mPrevX + mX)/2, (mPrevY + mY)/2);
		
					        	mPath.lineTo(mX, mY);
			
			                	mCanvas.drawPath(mPath, mPaint);	
			        		}
			        	} else if (mPenKind == 8 
					    	|| mPenKind == 4 
					    	|| mPenKind == 16
					    	|| mPenKind == 17
					    	|| mPenKind == 21
					    	|| mPenKind == 20
					    	|| mPenKind == 14
					    	|| mPenKind == 11
					    	|| mPenKind == 15
					    	|| mPenKind == 0
                            || mPenKind == 12	    /* oil */
                            || mPenKind == 9	    /* water */
                            || mPenKind == 7 	    /* pastel */
                            || mPenKind == 6 	    /* crayon */
                            || mPenKind == 10	    /* flat */
	            			) {
	                		// These pens already drew every piece into the bitmap during moves, so
	                		// only the path is cleared.
	                		mPath.reset();
			        	} else {
			        		// Plain pens commit the accumulated path to the bitmap here.
			        		mPath.lineTo(mX, mY);
				        	mCanvas.drawPath(mPath, mPaint);
				        	if (mHWMode && mPenKind == 22) {
				        		if(mHWBgCanvas != null){
				        			mHWBgCanvas.drawPath(mPath, mPaint);
				        		}
				        		mListener.callHandEditErase(mPath, mPaint);
				        	}
			        	}
			        }
		        }

	        	if (!mIsDummyDraw) {
		        	// Fill can change any pixel, so the whole view is redrawn. The highlighter
		        	// invalidates its path bounds padded by one stroke width and clamped to the
		        	// view.
		        	if (mPenKind == 13) { // 채우기
		        		invalidate(0, 0, mViewWidth, mViewHeight);
		        	} else if (mPenKind == 1) { // 형광펜.
		        		RectF rect = new RectF();
			        	mPath.computeBounds(rect, true);
			        	rect.left = (float) (rect.left - mPaint.getStrokeWidth());		// Invalidate할 영역 잡기.
			        	rect.top = (float) (rect.top - mPaint.getStrokeWidth());
			        	rect.bottom = (float) (rect.bottom + mPaint.getStrokeWidth());
			        	rect.right = (float) (rect.right + mPaint.getStrokeWidth());
			        	if (rect.left < 0) rect.left = 0f;
			        	if (rect.top < 0) rect.top = 0f;
			        	if (rect.right > mViewWidth) rect.right = mViewWidth;
			        	if (rect.bottom > mViewHeight) rect.bottom = mViewHeight;
			        	invalidate((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
					} else {
						moveinvalidate(mX,mY,mPaint.getStrokeWidth()*2);
					}
			        
					// Closes the record: the UP point is appended, and setDrawUndoData pushes the
					// entry, snapshotting the layer for bitmap-backed pens.
					if(mDrawData != null && mDrawData.pos != null && pointsave == false){
						DrawDataPoint pos = new DrawDataPoint(mX, mY, MotionEvent.ACTION_UP);	//DrawData에 위치데이터 추가
						mDrawData.pos.add(pos);
						setDrawUndoData();
					} 
				}
			} else if(!mDrawPoint && !mIsDummyDraw) {	// 터치업이 아니고 점찍기도 아닐 때
				// Only these pens still hold an uncommitted path when a stroke is cut by a second
				// pointer.
				if (mPenKind == 19 
						|| mPenKind == 3 
						|| mPenKind == 1 
						|| mPenKind == 5) {
	                mPath.lineTo(mX, mY);
	                mCanvas.drawPath(mPath, mPaint);
	                
	                RectF rect = new RectF();
		        	if (mPenKind == 13) { // 채우기
		        		invalidate(0, 0, mViewWidth, mViewHeight);
		        	} else if (mPenKind == 1) { // 형광펜.
			        	mPath.computeBounds(rect, true);
			        	rect.left = (float) (rect.left - mPaint.getStrokeWidth());		// Invalidate할 영역 잡기.
			        	rect.top = (float) (rect.top - mPaint.getStrokeWidth());
			        	rect.bottom = (float) (rect.bottom + mPaint.getStrokeWidth());
			        	rect.right = (float) (rect.right + mPaint.getStrokeWidth());
			        	if (rect.left < 0) rect.left = 0f;
			        	if (rect.top < 0) rect.top = 0f;
			        	if (rect.right > mViewWidth) rect.right = mViewWidth;
			        	if (rect.bottom > mViewHeight) rect.bottom = mViewHeight;
			        	invalidate((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
					} else {
						moveinvalidate(mX,mY,mPaint.getStrokeWidth()*2);
					}
			        
					if(mDrawData != null && mDrawData.pos != null){
						DrawDataPoint pos = new DrawDataPoint(mX, mY, MotionEvent.ACTION_UP);	//DrawData에 위치데이터 추가
						mDrawData.pos.add(pos);
						setDrawUndoData();
					} 
	            } else {
					if(mPenKind == 13) {
				        invalidate(0, 0, mViewWidth, mViewHeight);
				    }else {
						moveinvalidate(mX,mY,mPaint.getStrokeWidth()*2);
					}
				    
					if(mDrawData != null && mDrawData.pos != null){
						// The POINTER_DOWN point tells drawUndoData to replay this end as
						// touchActionUp(false).
						DrawDataPoint pos = new DrawDataPoint(mPrevX, mPrevY, MotionEvent.ACTION_POINTER_DOWN);	//DrawData에 위치데이터 추가
						mDrawData.pos.add(pos);
						setDrawUndoData();
					} 
	            }
	        }
			mDrawPointPaint.setColor(Color.TRANSPARENT);
	        mDrawPoint = false;
	        mPath.reset();
	        // -1 marks where this stroke's ink points end, and drawUndo relies on it to find
	        // stroke boundaries.
	        if (mConverText && !mIsDummyDraw) { saveInk(-1, 0); } // 획의 끝 표시 저장
    	} else {
    		mDrawPoint = false;
    	}
    }
		
	/** 
	 * move, up 이벤트에서 정의된 사각형 영역을 Invalidate시켜주기 위한 메소드.
	 * 
	 * @param x			현재 터치x좌표
	 * @param y			현재 터치y좌표
	 * @param strWidth	팬의 현재 두께
	 */
	private void moveinvalidate(float x, float y,float strWidth)
	{
		// Builds a rectangle spanning the old point and the new one, each side padded by the width
		// plus the distance from the last midpoint. Example: mX 100, x 120, width 10, midpoint 95
		// gives a pad of 15 and an x range of 85 to 135, clamped to the view. When both ends
		// coincide on an axis, that axis stays 0 to 0.
		if(!mIsDummyDraw){
			int gabSizeX = (int)strWidth + (int)Math.abs(mMoveRealX-mX);		// path의 x좌표 값의 가장 먼곳.
			int gabSizeY = (int)strWidth + (int)Math.abs(mMoveRealY-mY);
			int leftX;
			int rightX	;
			int leftY	;
			int rightY	;
			int gabX = 0,gabY = 0;
			if(mX-x <= 0) {	
	            gabX = -gabSizeX;
			} else if(mX-x > 0) {			
	            gabX = gabSizeX;
	        }
			if(mY-y <= 0) {
	        	gabY = -gabSizeY;
	        } else if(mY-y > 0) {			
	            gabY = gabSizeY;
	        }
			
			int checkX1 = (int) (mX+gabX);
			int checkX2 = (int) (x-gabX);

			leftX = 0;
			rightX = 0;
			leftY = 0;
			rightY = 0;
			if(checkX1 < checkX2){
				leftX = checkX1;
				rightX = checkX2;
			}else if (checkX1 > checkX2){
				leftX = checkX2;
				rightX = checkX1;
			} 
			int checkY1 = (int) (mY+gabY);
			int checkY2 = (int) (y-gabY);
			if(checkY1 < checkY2){
				leftY = checkY1;
				rightY = checkY2;
			}else if (checkY1 > checkY2){
				leftY = checkY2;
				rightY = checkY1;
			} 
			if (leftX < 0) leftX = 0;
			if (leftY < 0) leftY = 0;
			if (rightX > mViewWidth) rightX = mViewWidth;
			if (rightY > mViewHeight) rightY = mViewHeight;
			invalidate(leftX, leftY, rightX, rightY);
		}
	}
	
    /**
     * Stamps the bitmap into both the layer and mUndoBackup, so undoing past this point keeps it.
     * No undo entry is created, and the whole view is invalidated.
     */
    public void addBitmapObject(Bitmap addBitmap, int posX, int poxY){
    	mCanvas.drawBitmap(addBitmap, posX, poxY, mBitmapPaint);
		if (mUndoBackup == null) {
			mUndoBackup = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		}
		new Canvas(mUndoBackup).drawBitmap(addBitmap, posX, poxY, mBitmapPaint);
		invalidate(0, 0, mViewWidth, mViewHeight);
    }

    /**
     * Pushes mDrawData onto the history. It snapshots the layer when needed, trims redo entries,
     * and merges the oldest entry into mUndoBackup when ten are already applied.
     */
    private void setDrawUndoData() {	// 팬의 설정 속성/터치 좌표 등의 데이터를 UndoData List에 Add.
    	
    	// In handwriting mode, no entry is recorded here.
    	if(mHWMode == false)
    	{
	    	Bitmap undobitmap;
	    	int i;
	    	int dataSize;
	    {	
		    	// Owed pool bitmaps are rebuilt first, because a snapshot may need one straight
		    	// away.
		    	if(mUnUseCount > 0 && mBitmapUnUse !=null ){ //Unuse Bitmap Create
		    		for (i = 0; i < mUnUseCount; i++) {
		 				undobitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		 				mBitmapUnUse.add(undobitmap);
		 			}
		 			mUnUseCount = 0;
		    	} 
		    	
		        // Bitmap-backed kinds store a full copy of the layer as it is after the stroke.
		        // Kinds 0, 1, 3, 5, 18 and 19 keep only their points and are re-rendered by
		        // replay. A bitmap already attached to the DrawData is reused.
		        if (mPenKind == 2 || mPenKind == 4 || mPenKind == 6 || mPenKind == 7|| 
		        	mPenKind == 8 || mPenKind == 9|| 
		        	mPenKind == 10|| mPenKind == 11|| mPenKind == 12|| 
		        	mPenKind == 13|| mPenKind == 14|| mPenKind == 15|| 
		        	mPenKind == 16|| mPenKind == 17|| mPenKind == 20|| 
		        	mPenKind == 21|| mPenKind == 22) { // 비트맵으로 백업하는 펜

		        	if (mBitmap != null){
			        	if(mDrawData.mFillBitmap == null){
			        		// The pool must not be empty here; the refill above and the eleven
			        		// bitmaps made at construction supply it.
			        		mDrawData.mFillBitmap = mBitmapUnUse.get(0);
			        		mBitmapUnUse.remove(0);
			        	}
			        	Canvas canvas = new Canvas(mDrawData.mFillBitmap);
			        	canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
			        	canvas.drawBitmap(mBitmap,0,0,mDrawPaint);
		        	}
		        }

		        // With room left, redo entries past mDataCnt are discarded before appending. After
		        // three undos from nine entries (mDataCnt 6), entries 6–8 are released, the new
		        // entry lands at index 6, and mDataCnt becomes 7.
		        if(mDataCnt < 10) {
		        	dataSize = mUndoData.size();
					if(dataSize > mDataCnt){
						for(i = dataSize ; i > mDataCnt && 0 < i ; i --){
							if(mUndoData.get(mUndoData.size()-1) != null){
								clearUndoData(mUndoData.get(mUndoData.size()-1));
								mUndoData.remove(mUndoData.size()-1);
							}
						}
					}
					mUndoData.add(mDrawData);
					mDataCnt++;
				} else {
					// Full history: the oldest entry is merged into mUndoBackup, either by copying
					// its snapshot or by replaying its points, and then released. mDataCnt stays
					// at 10.
					DrawData data = mUndoData.get(0);
					if(data.kindBrush == 2 || data.kindBrush == 4 || data.kindBrush == 6 || data.kindBrush == 7|| 
				        	data.kindBrush == 8|| data.kindBrush == 9|| 
				        	data.kindBrush == 10|| data.kindBrush == 11|| data.kindBrush == 12|| 
				        	data.kindBrush == 13|| data.kindBrush == 14|| data.kindBrush == 15|| 
				        	data.kindBrush == 16|| data.kindBrush == 17|| data.kindBrush == 20|| 
				        	data.kindBrush == 21|| data.kindBrush == 22) {
						// A spilled snapshot is reloaded from its PNG, and the file is deleted
						// before the bitmap is used.
						if(data.mUndoFile != null){
							data.mFillBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
							Bitmap temp = BitmapFactory.decodeFile(mTempDir+"/"+data.mUndoFile);
							if(temp != null){
								Canvas canvas = new Canvas(data.mFillBitmap);
								canvas.drawBitmap(temp, 0, 0, mDrawPaint);
								temp.recycle();
							}
							File file = new File(mTempDir+"/"+data.mUndoFile);
							file.delete();
							data.mUndoFile =null;
						}
						if(data.mFillBitmap != null){
							if(mUndoBackup != null){
				            	Canvas canvas = new Canvas(mUndoBackup);
				            	canvas.drawRect(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
				            	canvas.drawBitmap(data.mFillBitmap, 0, 0, mDrawPaint);
							} else {
								mUndoBackup = Bitmap.createBitmap(data.mFillBitmap);
							}
						}
					} else {
						// mCanvas is pointed at the backup so the replay renders there, then
						// pointed back at the layer. Drawing methods always use mCanvas, so this
						// swap must wrap the call.
						mCanvas = new Canvas(mUndoBackup);
						drawUndoData(data);
						mCanvas = new Canvas(mBitmap);
					}
					// The merged entry is released before the new one is appended, which keeps the
					// list at ten.
					clearUndoData(data);
					mUndoData.remove(0);
		        	mUndoData.add(mDrawData);
				}
				// The listener receives the list size and applied count to update its undo and
				// redo buttons. Broom and eraser strokes are not added to the pen history.
				if(mListener != null) {
					mListener.setVisibleUndoBtn(mUndoData.size(), mDataCnt);
					if (mPenKind != 0 && mPenKind != 22) // 빗자루, 지우개
						mListener.setHistoryPen();
				}
	        }
		   }
    	}
	
    /**
     * Records a handwriting result. It copies the layer, composites the given bitmap at (x, y)
     * onto that copy and recycles the bitmap, so callers must not draw with it afterwards.
     * Otherwise it follows the same history rules as setDrawUndoData(), except that the snapshot
     * always comes from the pool.
     */
    private void setDrawUndoData(Bitmap bitmap, int x, int y) {
    	if(mHWMode == false)
    	{
	    	Bitmap undobitmap;
	    	int i;
	    	int dataSize;
	    {
		    	if(mUnUseCount > 0 && mBitmapUnUse != null){ //Unuse Bitmap Create

		    		for (i = 0 ; i < mUnUseCount; i++) {
		 				undobitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		 				mBitmapUnUse.add(undobitmap);
		 			}
		 			mUnUseCount = 0;
		    	}

		        if(mDataCnt  < 10) {
		        	dataSize = mUndoData.size();
					if(dataSize > mDataCnt){
						for(i = dataSize ; i > mDataCnt && 0 < i ; i --){
							if(mUndoData.get(mUndoData.size()-1) != null){
								clearUndoData(mUndoData.get(mUndoData.size() - 1));
								mUndoData.remove(mUndoData.size() - 1);
							}
						}
					}
					DrawData data  = new DrawData();

					data.mFillBitmap = mBitmapUnUse.get(0);
					mBitmapUnUse.remove(0);
					Canvas canvas = new Canvas(data.mFillBitmap);
					canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
					canvas.drawBitmap(mBitmap, 0, 0, mDrawPaint);
					
					canvas.drawBitmap(bitmap,x,y,mDrawPaint);
					bitmap.recycle();
					
					mUndoData.add(data);
					mDataCnt++;
				} else {
					DrawData data = mUndoData.get(0);
					if( data.kindBrush == 2 || data.kindBrush == 4 || data.kindBrush == 6 || data.kindBrush == 7|| 
				        	data.kindBrush == 8|| data.kindBrush == 9|| 
				        	data.kindBrush == 10|| data.kindBrush == 11|| data.kindBrush == 12|| 
				        	data.kindBrush == 13|| data.kindBrush == 14|| data.kindBrush == 15|| 
				        	data.kindBrush == 16|| data.kindBrush == 17|| data.kindBrush == 20|| 
				        	data.kindBrush == 21|| data.kindBrush == 22) {
						if(data.mUndoFile != null){
							data.mFillBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
							Bitmap temp = BitmapFactory.decodeFile(mTempDir+"/"+data.mUndoFile);
							if(temp != null){
								Canvas canvas = new Canvas(data.mFillBitmap);
								canvas.drawBitmap(temp, 0, 0, mDrawPaint);
								temp.recycle();
							}
							File file = new File(mTempDir + "/" + data.mUndoFile);
							file.delete();
							data.mUndoFile =null;
						}
						
						if(data.mFillBitmap != null){
							if(mUndoBackup != null){
				            	Canvas canvas = new Canvas(mUndoBackup);
				            	canvas.drawRect(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
				            	canvas.drawBitmap(data.mFillBitmap, 0, 0, mDrawPaint);
							} else {
								mUndoBackup = Bitmap.createBitmap(data.mFillBitmap);
							}
						}
					} else {
						// Replay needs a target, so the backup is created if it is missing.
						if(mUndoBackup == null) { mUndoBackup = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);	}
						mCanvas = new Canvas(mUndoBackup);
						drawUndoData(data);
						mCanvas = new Canvas(mBitmap);
					}
					clearUndoData(data);
					mUndoData.remove(0);

					DrawData newdata = new DrawData();
					
					newdata.mFillBitmap = mBitmapUnUse.get(0);
					mBitmapUnUse.remove(0);
					Canvas canvas = new Canvas(newdata.mFillBitmap);
					canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
					canvas.drawBitmap(mBitmap, 0, 0, mDrawPaint);
					canvas.drawBitmap(bitmap,x,y,mDrawPaint);
					
					bitmap.recycle();
					mUndoData.add(newdata);
				}
				if(mListener != null) {
					mListener.setVisibleUndoBtn(mUndoData.size(), mDataCnt);
					if (mPenKind != 0 && mPenKind != 22) // 빗자루, 지우개
					mListener.setHistoryPen();
				}
	        }
		   }
    	}
    
    /**
     * Records a path drawn from outside. A non-null paint marks an erase, stored as kind 22 with a
     * layer snapshot. A null paint stores the path object itself plus the current pen attributes,
     * and replay redraws it from mShape.
     */
    private void setDrawUndoData(Path path, Paint paint) {
    	if(mHWMode == false)
    	{
	    	Bitmap undobitmap;
	    	int i;
	    	int dataSize;
	    {
		    	if(mUnUseCount > 0 && mBitmapUnUse !=null ){ //Unuse Bitmap Create
		    		for (i = 0 ; i < mUnUseCount; i++) {
		 				undobitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		 				mBitmapUnUse.add(undobitmap);
		 			}
		 			mUnUseCount = 0;
		    	}
		    	
		        if(mDataCnt  < 10) {
		        	dataSize = mUndoData.size();
					if(dataSize > mDataCnt){
						for(i = dataSize ; i > mDataCnt && 0 < i ; i --){
							if(mUndoData.get(mUndoData.size()-1) != null){
								clearUndoData(mUndoData.get(mUndoData.size() - 1));
								mUndoData.remove(mUndoData.size() - 1);
							}
						}
					}
					DrawData data  = new DrawData();
			        if (paint != null) {
			        	data.kindBrush = 22;
			        	if(mBitmap != null){
				        	if(data.mFillBitmap == null){
				        		data.mFillBitmap = mBitmapUnUse.get(0);
				        		mBitmapUnUse.remove(0);
				        	}
				        	Canvas canvas = new Canvas(data.mFillBitmap);
				        	canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
				        	canvas.drawBitmap(mBitmap,0,0,mDrawPaint);
			        	}
			        } else {
						data.kindBrush = mPenKind;
						data.kindStoke = mMaxPenStroke;
						data.kindColor = mPaint.getColor();
						data.kindTrans = mPaint.getAlpha();
						data.mShape = path;
			        }
					mUndoData.add(data);
					mDataCnt++;
				} else {
					if(mUndoBackup == null) { mUndoBackup = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);	}
					DrawData data = mUndoData.get(0);
					if(data.kindBrush == 2 || data.kindBrush == 4 || data.kindBrush == 6 || data.kindBrush == 7|| 
				        	data.kindBrush == 8|| data.kindBrush == 9|| 
				        	data.kindBrush == 10|| data.kindBrush == 11|| data.kindBrush == 12|| 
				        	data.kindBrush == 13|| data.kindBrush == 14|| data.kindBrush == 15|| 
				        	data.kindBrush == 16|| data.kindBrush == 17|| data.kindBrush == 20|| 
				        	data.kindBrush == 21|| data.kindBrush == 22) {
						if(data.mUndoFile != null){
							data.mFillBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
							Bitmap temp = BitmapFactory.decodeFile(mTempDir+"/"+data.mUndoFile);
							if(temp != null){
								Canvas canvas = new Canvas(data.mFillBitmap);
								canvas.drawBitmap(temp, 0, 0, mDrawPaint);
								temp.recycle();
							}
							File file = new File(mTempDir+"/"+data.mUndoFile);
							file.delete();
							data.mUndoFile =null;
						}
						
						if(data.mFillBitmap != null){
							if(mUndoBackup != null){
				            	Canvas canvas = new Canvas(mUndoBackup);
				            	canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
				            	canvas.drawBitmap(data.mFillBitmap, 0, 0, mDrawPaint);
							} else {
								mUndoBackup = Bitmap.createBitmap(data.mFillBitmap);
							}
						}
					} else {
						mCanvas = new Canvas(mUndoBackup);
						drawUndoData(data);
						mCanvas = new Canvas(mBitmap);
					}
					clearUndoData(data);
					mUndoData.remove(0);
					DrawData newdata  = new DrawData();
					if (paint != null) {
						newdata.kindBrush = 22;
						if(mBitmap != null){
				        	if(newdata.mFillBitmap == null){
				        		newdata.mFillBitmap = mBitmapUnUse.get(0);
				        		mBitmapUnUse.remove(0);
				        	}
				        	Canvas canvas = new Canvas(newdata.mFillBitmap);
				        	canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
				        	canvas.drawBitmap(mBitmap,0,0,mDrawPaint);
						}
			        } else {
				        newdata.kindBrush = mPenKind;
						newdata.kindStoke = mMaxPenStroke;
						newdata.kindColor = mPaint.getColor();
						newdata.kindTrans = mPaint.getAlpha();
						newdata.mShape = path;
			        }
					mUndoData.add(newdata);
				}
				if(mListener != null) {
					mListener.setVisibleUndoBtn(mUndoData.size(), mDataCnt);
					if (mPenKind != 0 && mPenKind != 22) // 빗자루, 지우개
					mListener.setHistoryPen();
				}
	        }
		   }
    }
	
    /**
     * Configures the pen from a stored entry instead of the settings. The saved width already
     * includes any 1.3× or 1.5× factor, color and alpha come from the entry, and no
     * conversion-mode markers are written. The chalk shader is rebuilt on every call.
     */
    public void setUpPen(DrawData data) {// DrawData
    	
		mPenKind = data.kindBrush;
		mMaxPenStroke = data.kindStoke;
		mPaint.setStrokeWidth(mMaxPenStroke);
		mPaint.setMaskFilter(null);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setShader(null);
		mPaint.setXfermode(null);
		mPaint.setMaskFilter(null);
		mPaint.setColorFilter(null);
		mPaint.setPathEffect(null);
		mPaint.setColor(data.kindColor);
		
		switch (mPenKind) {
		case 0:		// 빗자루
        	setPaintAlpha(255);
        	mPaint.setStrokeJoin(Paint.Join.MITER);
	        mPaint.setStrokeCap(Paint.Cap.BUTT);
        	break;
		case 1:		// 형광펜
        	mPaint.setStrokeWidth(mMaxPenStroke - mContext.getResources().getDisplayMetrics().density);
        	setPaintAlpha(data.kindTrans);
        	break;
		case 2:		// 붓펜
			if(SkyPenFeature.USE_BRUSH_EFFECT) {
				setPaintAlpha(data.kindTrans);
				mBlur = new BlurMaskFilter(mPaint.getStrokeWidth()/20 > 0 ?mPaint.getStrokeWidth()/20:1, BlurMaskFilter.Blur.NORMAL);
				mPaint.setMaskFilter(mBlur);
			}
			break;
		case 3:		// 팬.
			setPaintAlpha(data.kindTrans);
			mPaint.setStrokeJoin(Paint.Join.MITER);			// mitter
			mPaint.setStrokeCap(Paint.Cap.SQUARE);			// square
        	break;

		case 4:		// 마커
	        if (mMaker == null || mMaker.getWidth() != mPaint.getStrokeWidth()) {	// Maker 이용 시.
	        	if (mMaker != null){ mMaker.recycle(); mMaker = null;}
	        	Bitmap bitmap = Util.res2Bitmap(R.drawable.source_rough, mContext);
	        	if (bitmap != null){
		        	mMaker = Util.bitmapResize(bitmap,
		        	(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
		        	bitmap.recycle();
	        	}
	        }
			setPaintAlpha(data.kindTrans);
			break;
			
		case 5:		// blur펜
			setPaintAlpha(data.kindTrans);
        	mBlur = new BlurMaskFilter(mPaint.getStrokeWidth(), BlurMaskFilter.Blur.NORMAL);
        	mPaint.setMaskFilter(mBlur);
        	break;
        	
		case 6:		// 크레용
			if (mCreyon == null || mCreyon.getWidth() != mPaint.getStrokeWidth()) {	// crayon 이용 시.
				if (mCreyon != null){ mCreyon.recycle(); mCreyon = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_crayon, mContext);
				if (bitmap != null){
					mCreyon = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
		        	bitmap.recycle();
				}
	        }
			setPaintAlpha(data.kindTrans);
			break;
			
		case 7:		// 파스텔
			if (mPastel == null || mPastel.getWidth() != mPaint.getStrokeWidth()) {	// 파스텔 이용 시.
				if (mPastel != null){ mPastel.recycle(); mPastel = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_pastel, mContext);
				if (bitmap != null){
					mPastel = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(data.kindTrans);
			break;

		case 8:		// 레인보우
			if (mRendomColor == null || mRendomColor.getWidth() != mPaint.getStrokeWidth() ) {	// 렌덤 컬러를 담을 비트맵
				if (mRendomColor != null){ mRendomColor.recycle(); mRendomColor = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_rainbow, mContext);
				if (bitmap != null){
					mRendomColor = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(data.kindTrans);
			break;
			
		case 9:		// 수채화
			if (mWashPaint == null || mWashPaint.getWidth() != mPaint.getStrokeWidth()) {	// 수채화 이용 시.
				if (mWashPaint != null){ mWashPaint.recycle(); mWashPaint = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_water, mContext);
				if (bitmap != null){
					mWashPaint = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(data.kindTrans);
			break;

		case 10:		// 평펜
			if (mFlat == null || mFlat.getWidth() != mPaint.getStrokeWidth()) {	// 평펜 이용 시.
				if (mFlat != null){ mFlat.recycle(); mFlat = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_flat, mContext);
				if (bitmap != null){
					mFlat = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(data.kindTrans);
			break;

		case 11:		// 아트페인트
			if (mCoares == null || mCoares.getWidth() != mPaint.getStrokeWidth()) {	// 아트페인트 이용 시.
				if (mCoares != null){ mCoares.recycle(); mCoares = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_art_paint, mContext);
				if (bitmap != null){
					mCoares = Util.bitmapResize(bitmap,
							(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(data.kindTrans);
			break;
			
		case 12:		// 오일
			if (mOil == null || mOil.getWidth() != mPaint.getStrokeWidth()) {	// oil 이용 시.
				if (mOil != null){ mOil.recycle(); mOil = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_oil, mContext);
				if (bitmap != null){
					mOil = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
			}
			setPaintAlpha(data.kindTrans);
			break;

		case 13:		// 채우기
			break;
		case 14:		// 십자낙서
			if (mSharpenRendom == null || mSharpenRendom.getWidth() != mPaint.getStrokeWidth()) {	// 십자낙서 이용 시.
				if (mSharpenRendom != null){ mSharpenRendom.recycle(); mSharpenRendom = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_cross, mContext);
				if (bitmap != null){
					mSharpenRendom = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(data.kindTrans);
			break;
			
		case 15:		// 스크래치
			if (mScratch == null || mScratch.getWidth() != mPaint.getStrokeWidth() ) {	// 스크래치 이용 시.
				if (mScratch != null){ mScratch.recycle(); mScratch = null;}
				Bitmap bitmap = Util.res2Bitmap(R.drawable.source_scratch, mContext);
				if (bitmap != null){
					mScratch = Util.bitmapResize(bitmap,
					(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
					bitmap.recycle();
				}
	        }
			setPaintAlpha(data.kindTrans);
			break;

		case 16:		// 음계 업데이트.
			if (mMusic1[0] == null || mMusic1[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < music_s.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(music_s[i], mContext);
					if (mMusic1[i] != null) {
						mMusic1[i].recycle(); 
						mMusic1[i] = null;
					}
					if (bitmap != null){    						
						mMusic1[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			if (mMusic1_f[0] == null || mMusic1_f[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < music_f.length ; i ++ ) {
		        	Bitmap bitmap = Util.res2Bitmap(music_f[i], mContext);
		        	if (mMusic1_f[i] != null) {
						mMusic1_f[i].recycle(); 
						mMusic1_f[i] = null;
					}
		        	if (bitmap != null){
						mMusic1_f[i] = Util.bitmapResize(bitmap,
						(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
		        	}
		        }	
	        }
			setPaintAlpha(data.kindTrans);
			break;

		case 17:		// very good
			if (mSrcVeryGood[0] == null || mSrcVeryGood[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < very_good_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(very_good_src[i], mContext);
					if (mSrcVeryGood[i] != null) {
						mSrcVeryGood[i].recycle(); 
						mSrcVeryGood[i] = null;
					}
					if (bitmap != null){
						int bitmapWidth = (int)(((float)mPaint.getStrokeWidth()/(float)bitmap.getHeight())*(float)bitmap.getWidth());
						mSrcVeryGood[i] = Util.bitmapResize(bitmap,
								bitmapWidth,(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			setPaintAlpha(data.kindTrans);
			break;
			
		case 18:		// 점선
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);

		    DashPathEffect dash = new DashPathEffect(new float[]{mPaint.getStrokeWidth(), mPaint.getStrokeWidth()*2},0);
		    mPaint.setPathEffect(dash);
			setPaintAlpha(data.kindTrans);
			break;
			
		case 19:		// Chalk
			if (mShapedraw == null) {
				mShapedraw = Util.res2Bitmap(R.drawable.chalk, mContext);
				if (mShapedraw != null) {
					mBitmapShader = new BitmapShader(mShapedraw,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				}
			}
			if(mBitmapShader != null) {
				mBitmapShader = new BitmapShader(mShapedraw,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				mPaint.setShader(mBitmapShader);
				mPaint.setColorFilter(new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY));
			}
			setPaintAlpha(data.kindTrans);
			break;

		case 20:		// mustache
			if (mSrcMustache[0] == null || mSrcMustache[0].getWidth() != mPaint.getStrokeWidth() ) {// 업데이트를 위함.
		        for ( int i = 0; i < mustache_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(mustache_src[i], mContext);
					if (mSrcMustache[i] != null) {
						mSrcMustache[i].recycle();
						mSrcMustache[i] = null;
					}
					if (bitmap != null){
						mSrcMustache[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
	        }
			setPaintAlpha(data.kindTrans);
			break;

		case 21:		// 별
			if (mSrcSpace[0] == null || mSrcSpace[0].getWidth() != mPaint.getStrokeWidth() ) {	// 업데이트를 위함.
		        for ( int i = 0; i < space_src.length ; i ++ ) {
					Bitmap bitmap = Util.res2Bitmap(space_src[i], mContext);
					if (mSrcSpace[i] != null) {
						mSrcSpace[i].recycle(); 
						mSrcSpace[i] = null;
					}
					if (bitmap != null){
						mSrcSpace[i] = Util.bitmapResize(bitmap,
								(int)mPaint.getStrokeWidth(),(int)mPaint.getStrokeWidth());
						bitmap.recycle();
					}
		        }	
		    
	        }
			setPaintAlpha(data.kindTrans);
			break;

		case 22:	//지우개
	        setPaintXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	        break;
		}
    }
    
    /**
     * Replays one entry onto mCanvas with recording off. A snapshot entry, reloaded from disk if
     * it was spilled, wipes the target and copies the saved layer. A point entry first takes its
     * pen from the entry and is then fed through touch_start, touch_move and touchActionUp as
     * recorded. A stored path is drawn afterwards, and the pen kind in use before the call is
     * restored.
     */
    public void drawUndoData(DrawData data) {
    	
    	mIsDummyDraw = true;
		int backupPan = mPenKind;

		if(data.mUndoFile != null){
			data.mFillBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
			Bitmap temp = BitmapFactory.decodeFile(mTempDir+"/"+data.mUndoFile);
			if(temp != null){
				Canvas canvas = new Canvas(data.mFillBitmap);
				canvas.drawBitmap(temp, 0, 0, mDrawPaint);
				temp.recycle();
			}
			File file = new File(mTempDir+"/"+data.mUndoFile);
			file.delete();
			data.mUndoFile =null;
		}
		
    	
    	// Only point entries need the pen reconfigured; snapshot entries copy pixels directly.
    	if(data.mFillBitmap == null){
    		setUpPen(data);
    	}
		if(data.mFillBitmap != null){
        	// The snapshot is a full copy of the layer after that stroke, so the target is wiped
        	// first and the copy is drawn with no paint.
        	mCanvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
        	mCanvas.drawBitmap(data.mFillBitmap, 0, 0, null);
    	} else if (data.pos != null) {
    		float x, y;
            for ( int i = 0; i < data.pos.size(); i++) {
				DrawDataPoint pos = data.pos.get(i);
				x = pos.x;
				y = pos.y;
	        	switch (pos.touchState) {
	            	case MotionEvent.ACTION_DOWN:
	            		mCheckMulti = false;
	                	touch_start(x, y);
	                    break;
	            	case MotionEvent.ACTION_MOVE:
	                	if(!mCheckMulti)
	                		touch_move(x, y);
	                    break;
	            	case MotionEvent.ACTION_UP:
	       	        	if (mPenKind == 13) { 
	    	        		mCanvas = new Canvas(data.mFillBitmap);
	    	        		mBitmap.recycle();
	    	        		mBitmap = Bitmap.createBitmap(data.mFillBitmap);
	    	        		mCanvas = new Canvas(mBitmap);
	       	        	} else {
		                	touchActionUp(true);
	                    }
		                break;
	            	case MotionEvent.ACTION_POINTER_UP:
	            		mCheckMulti = false;
	            		break;
	            	case MotionEvent.ACTION_POINTER_DOWN:
	       	        	if (mPenKind == 13) { 
	    	        		mCanvas = new Canvas(data.mFillBitmap);
	    	        		mBitmap.recycle();
	    	        		mBitmap = Bitmap.createBitmap(data.mFillBitmap);
	    	        		mCanvas = new Canvas(mBitmap);
	       	        	} else {
		    				touchActionUp(false);
	                    }
	    				mCheckMulti = true;
		                break;
	        	}
	        }
    	}
		// A stored path from addDrawPath is drawn with mPaint as configured for this entry.
		if(data.mShape != null){
			mCanvas.drawPath(data.mShape, mPaint);
		}
		
		// Restoring through setUpPen(int) re-reads SettingInfo, so the pen is rebuilt from the
		// stored settings rather than from its exact state before the replay.
		if(data.mFillBitmap == null){
			setUpPen(backupPan);
    	}
		mIsDummyDraw = false;
    }
    
    /**
     * Releases an entry's resources. Its snapshot goes back to the pool rather than being
     * recycled. If it was spilled, the file is deleted and a fresh bitmap is added to the pool to
     * replace the one recycled at spill time, so the pool regains its size.
     */
    public void clearUndoData(DrawData data){
    	if(data.pos != null){
        	data.pos.clear();
        	data.pos = null;
    	}
    	if(data.mFillBitmap != null){
    		if(mBitmapUnUse != null)
    			mBitmapUnUse.add(data.mFillBitmap);
    		data.mFillBitmap = null;
    	}
    	if(data.mShape != null){
    		data.mShape.reset();
    		data.mShape.close();
    		data.mShape = null;
    	}
    	if(data.mUndoFile != null){
			File file = new File(mTempDir+"/"+data.mUndoFile);
			file.delete();
			data.mUndoFile =null;
			if(mBitmapUnUse !=null){
				Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
				mBitmapUnUse.add(bitmap);
			}
    	}
    }

    /**
     * Empties the history, resets mDataCnt and copies the current layer into mUndoBackup, so the
     * undo base matches what is on screen. The recycled checks let clearBitmap call it after the
     * layer is gone.
     */
    public void clearUndoAllData(){
    	int dataSize = mUndoData.size();
    	for (int i = 0; i < dataSize; i ++){
			if(mUndoData.get(0) != null){
				clearUndoData(mUndoData.get(0));
				mUndoData.remove(0);
				System.gc();
			}
    	}
    	mDataCnt = 0;
    	if (mUndoBackup != null && !mUndoBackup.isRecycled() && mBitmap != null && !mBitmap.isRecycled()) {
	    	Canvas canvas = new Canvas(mUndoBackup);
	    	canvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
	    	canvas.drawBitmap(mBitmap, 0, 0, mDrawPaint);
    	}
    }
    
    /** 실행취소 버튼으로 인한 실행취소.
   	 * 마지막으로 비트맵이 백업된 단계부터 현재 단계 직전까지 다시 그린다.
     */
	public void drawUndo() {
		// The search runs from the newest applied entry down to index 1 for a snapshot kind. Index
		// 0 is not tested, so startIndex 0 means either that entry or no snapshot, and then
		// mUndoBackup is drawn first. Example: kinds [3, 3, 9, 3, 3] with mDataCnt 5. The count
		// drops to 4, the search stops at index 2, the layer is cleared, and entries 2 and 3 are
		// replayed.
		if (mDataCnt > 0) {
			mDataCnt--;
			int startIndex = 0;
			DrawData data;
			for (int i = (mDataCnt - 1); i > 0; i--) {
				data = mUndoData.get(i);
				if (data.kindBrush == 2 
						|| data.kindBrush == 4 
						|| data.kindBrush == 6 
						|| data.kindBrush == 7 
						|| data.kindBrush == 8 
						|| data.kindBrush == 9 
						|| data.kindBrush == 10 
						|| data.kindBrush == 11 
						|| data.kindBrush == 12 
						|| data.kindBrush == 13 
						|| data.kindBrush == 14 
						|| data.kindBrush == 15 
						|| data.kindBrush == 16 
						|| data.kindBrush == 17 
						|| data.kindBrush == 20 
						|| data.kindBrush == 21 
						|| data.kindBrush == 22) {
					startIndex = i;
					break;
				}
			}
			mCanvas.drawRect(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
			if (startIndex <= 0 && mUndoBackup != null) {
				mCanvas.drawBitmap(mUndoBackup, 0, 0, mDrawPaint);
			}
			DrawData nextData;
			for (int i = startIndex; i < mDataCnt; i++) {
				nextData = mUndoData.get(i);
				drawUndoData(nextData);
			}
			invalidate();
			// Moves the undone stroke's ink points to mUndoPoint, walking back from the end. The
			// trailing marker is always taken; after a trailing -2 or -3, the -1 just before it is
			// taken too. Points are then moved until the previous stroke's -1, which stays. [E0,
			// a, b, E1] leaves [E0] and adds E1, b, a, in that order.
			if (mSavePoint != null && mSavePoint.size() > 0) {
				if (mUndoPoint == null) { mUndoPoint = new ArrayList<AddSavePointinfo>(); }
				int count = mSavePoint.size() - 1;
				for (int i = count; i >= 0; i--) {
					AddSavePointinfo pos = mSavePoint.get(i);
					if (pos.x == -1 && i < count) { return; }
					if (pos.x < 0 && i == count) { count = count - 1; }
					mUndoPoint.add(pos);
					mSavePoint.remove(i);
				}
			}
		}
	}
    
    /** 실행취소 버튼으로 인한 반복.
    */
    public void drawRedo() {    	
    	// Replays the next discarded entry on top of the current layer without clearing it. It
    	// needs an entry at index mDataCnt and fewer than ten applied.
    	if ( mDataCnt < 10 
    			&& mUndoData.size() > mDataCnt  // base on mUndoData
    			&& mUndoData.get(mDataCnt) != null) {
			mDataCnt++;
 			DrawData data = mUndoData.get(mDataCnt - 1);
			drawUndoData(data);
			invalidate();
			
			// Points are moved back from the end of mUndoPoint until it reaches a -1 that is not
			// the last element.
			if (mUndoPoint != null && mUndoPoint.size() > 0) {
				int count = mUndoPoint.size() - 1;
				for (int i = count; i >= 0; i--) {
					AddSavePointinfo pos = mUndoPoint.get(i);
					if (pos.x == -1 && i < count) { return; }
					mSavePoint.add(pos);
					mUndoPoint.remove(i);
				}
			}
		}
    }

    public int getUndoIndex(){ return mDataCnt; }
    public int getUndoSize(){ return mUndoData != null ? mUndoData.size() : 0 ; }
    
    /**
     * Enabling also rebuilds any pool bitmaps still owed.
     */
    public void setDrawing(boolean bSet) { // 레이어 뷰 셋팅.
    	mEnableDraw = bSet;
    	if(mEnableDraw){
    		if(mUnUseCount > 0 && mBitmapUnUse !=null ){ //Unuse Bitmap Create
		    	Bitmap bitmap ;
	 			for (int  i = 0 ; i < mUnUseCount; i++) {
	 				bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
	 				mBitmapUnUse.add(bitmap);
	 			}
	 			mUnUseCount = 0;
		    }
    	}
    }
    
    /**
     * false recycles the whole pool and records its size; true recreates that many bitmaps.
     */
    public void setLayerEnable(boolean bSet) {	// 백업용 비트맵 재생성 / 해제.
    	if (bSet) {
    		if(mUnUseCount > 0 && mBitmapUnUse !=null ){ //Unuse Bitmap Create
				Bitmap bitmap ;
				for (int  i = 0 ; i < mUnUseCount; i++) {
					bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
					mBitmapUnUse.add(bitmap);
				}
				mUnUseCount = 0;
			}
    	} else {
    		if(mBitmapUnUse != null && mUnUseCount == 0){
				mUnUseCount = mBitmapUnUse.size();
				for(int i = 0 ; i < mBitmapUnUse.size(); i++){
					mBitmapUnUse.get(i).recycle();
				}
				mBitmapUnUse.clear();
			}
    	}
    }
    public void setDrawPoint(boolean set) {
    	if (set && mEnableDraw) {
    		mDrawPointPaint.setColor(Color.BLACK);
    	} else {
    		mDrawPointPaint.setColor(Color.TRANSPARENT);
    	}
    }
    
    public boolean getTouchMode() { return mTouchMode; }
	public Paint getPaintMode() { return mPaint; }
	
	/**
	 * 전달받은 path를 레이어 비트맵에 그리고 undo 정보로 저장한다.
	 * @param path 그려주길 원하는 패스정보
	 */
	public void addDrawPath(Path path) {                    	
        mRecoding = true;
        mChange = true;
		mPath.addPath(path);		
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawPath(mPath, mPaint);        // set to layer bitmap
        // The caller's path object itself goes into the undo entry, whereas addErasePath hands
        // over a copy.
        setDrawUndoData(path, null);                			// for undo
        mPath.reset();                							// erase all path
	}
    
	/**
	 * 전달받은 path를 지우개 paint로 지우고 undo 정보로 저장한다.
	 * @param path
	 * @param paint
	 */
    public void addErasePath(Path path, Paint paint) {
        mRecoding = true;
        mChange = true;
		mPath.addPath(path);		

        Canvas canvas = new Canvas(mBitmap);
        canvas.drawPath(mPath, paint);        // set to layer bitmap
        setDrawUndoData(new Path(path), paint);                			// for undo
        mPath.reset();                							// erase all path
        invalidate();											// redraw
    }
    
    /**
     * Applies a single eraser point received from elsewhere. The pen is set from drawdata and
     * stays set afterwards, and drawdata becomes the entry that setDrawUndoData() pushes.
     */
    public void addErasePoint(float x, float y, DrawData drawdata) {
        mRecoding = true;
        mChange = true;
        
        Canvas canvas = new Canvas(mBitmap);
        setUpPen(drawdata);
    	canvas.drawPoint(x, y, mPaint);        // set to layer bitmap
        mDrawData = drawdata;
        setDrawUndoData();                			// for undo 
        invalidate();												// redraw
    }
    
    /**
     * x,y DB저장용 좌표
     * @param x	X축 좌표 값
     * @param y Y축 좌표 값
     */
    private void saveInk(float x, float y) {
    	// x and y are narrowed to short. A new pen-switch marker (x below -1) replaces an
    	// immediately preceding one, so -3 followed by -2 leaves only -2. mSavePoint must already
    	// exist.
    	if ( mSavePoint.size() > 0 && x < -1 && mSavePoint.get(mSavePoint.size()-1).x < -1 )
    		mSavePoint.remove(mSavePoint.size()-1);
        AddSavePointinfo point = new AddSavePointinfo((short)x, (short)y);
    	mSavePoint.add(point);
    }
    
    public List<AddSavePointinfo> getSavePoints() { return mSavePoint; }
    public void setSavePoints(List<AddSavePointinfo> mSavePoint) { this.mSavePoint = mSavePoint; }
	public void clearSavePoints() { if(mSavePoint!=null) mSavePoint.clear(); }

    /**
     * Negative positions are ignored. In handwriting mode, the bitmap replaces the background
     * layer's content and no undo entry is made. Otherwise it goes into the drawing layer, with
     * isDraw first clearing the covered rectangle, and is recorded through setDrawUndoData(Bitmap,
     * int, int). In both of these cases the bitmap is recycled.
     */
    public void setHandDrawing(Bitmap drawing, int x, int y, boolean isDraw) {
    	if (x >= 0 && y >= 0) {
	        if (mHWMode) {	// 손글씨 모드 : 별도 배경 비트맵에 그림.
	        	if (mHWBgBitmap == null) {
	        		mHWBgBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
	        		mHWBgCanvas = new Canvas(mHWBgBitmap);
	        	} else {
	        		mHWBgCanvas.drawRect(new Rect(0,0,mHWBgBitmap.getWidth(), mHWBgBitmap.getHeight()), mClearPaint);
	        	}
	        	mHWBgCanvas.drawBitmap(drawing, x, y, null);	
		    } else {
		        Canvas canvas = new Canvas(mBitmap);
		        if (isDraw) { 									// 지워지게 될 부분 초기화.
		        	int drawWidth = drawing.getWidth();
			        int drawHeight = drawing.getHeight();
		        	Paint paint = new Paint(); 
		        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		        	canvas.drawRect(x, y, x + drawWidth, y + drawHeight, paint);
		        	mRecoding = true;
					mChange = true;
		            canvas.drawBitmap(drawing, x, y, null); 
		            setDrawUndoData(drawing, x, y);
		            invalidate(x, y, x + drawWidth, y + drawHeight);
		        } else {
		        	int drawWidth = drawing.getWidth();
			        int drawHeight = drawing.getHeight();
			        canvas.drawBitmap(drawing, x, y, null); 		// 글씨 그려주고...
		        	mRecoding = true;
					mChange = true;
					setDrawUndoData(drawing, x, y); 		
		            invalidate(x, y, x + drawWidth, y + drawHeight);
			    }
		    }
		    mHWChange = false;
		    drawing.recycle();
    	}
    }
    
    /**
     * Clears the layer without invalidating or recording an undo entry.
     */
    public void eraseingDraw() {  
    	mCanvas.drawRect(new Rect(0,0,mBitmap.getWidth(), mBitmap.getHeight()), mClearPaint);
    }
    
    public void setFrontImage(Bitmap bitmap) { mFrontImage = bitmap; }
    public boolean isHWChanged() { return mHWChange; }
    /**
     * Steps the rainbow by 5 per call through six phases: red, yellow, magenta, blue, cyan, green,
     * and back to red. Each phase takes 51 calls, so a full cycle takes 306, and every channel
     * stays within 0–255.
     */
    private int getChangeColor() {	// 무지개 펜 변화.
    	int R = (mChangeColor & 0xff0000) / 65536; 
		int G = (mChangeColor & 0xff00) / 256; 
		int B = mChangeColor & 0xff;
        	switch (mChangeColorState) {
	      		case 0: 
	      			G+=5;
	      			if (G >= 255) { mChangeColorState = 1; }
	      			break;
	      		case 1: 
	      			G-=5; B+=5;
	      			if (B >= 255) { mChangeColorState = 2; }
	      			break;
	      		case 2: 
	      			R-=5;
	      			if (R <= 0) { mChangeColorState = 3; }
	      			break;
	      		case 3:
	      			G+=5;
	      			if (G >= 255) { mChangeColorState = 4; }
	      			break;
	      		case 4:
	      			B-=5;
	      			if (B <= 0) { mChangeColorState = 5; }
	      			break;
	      		case 5:
	      			R+=5;
	      			G-=5;
	      			if (G <= 0) { mChangeColorState = 0; }
	      			break;
	      	}
        	
        	// Packs alpha, red, green and blue into one int. The alpha term overflows for alpha of
        	// 128 or more, but it wraps to the same bits as a 24-bit shift.
        	mChangeColor = (mPaint.getAlpha() * 256 * 256 * 256) + R * 256 * 256 + G * 256 + B;
		return mChangeColor;
	}
    
    /**
     * One frame per stroke width along the piece, with frames cycled by mStempCount: width 30 over
     * 95 px gives 3 stamps about 31.7 px apart. Pieces too short for a stamp add to mStempLength;
     * once it passes one width, a single frame is drawn at the piece start.
     */
    private void drawBitmapStamp(Path p, Bitmap[] stampSrc) {
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();

		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;

        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        int alpha = mPaint.getAlpha();
		mPaint.setColorFilter(filter);
		int pathDiv = (int)(length/mPaint.getStrokeWidth()*1);
		float advance = length /pathDiv; 
		mPaint.setAlpha(alpha);
		mStempLength += length;

		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags);
			m.preTranslate(-stampSrc[0].getWidth() / 2, -stampSrc[0].getHeight() / 2);
			mCanvas.drawBitmap(stampSrc[mStempCount%stampSrc.length], m, mPaint);
			mStempCount++;
			mStempLength = 0;
		}
		if (mStempLength > mPaint.getStrokeWidth()/1) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-stampSrc[0].getWidth() / 2, -stampSrc[0].getHeight() / 2);
			mCanvas.drawBitmap(stampSrc[mStempCount%stampSrc.length], m, mPaint); 
			mStempLength -= mPaint.getStrokeWidth()/1;
			mStempCount++;
		}
	
    }
    /**
     * Seven stamps per stroke width, each using the next table rotation: width 21 over 30 px gives
     * 10 stamps 3 px apart. Leftover length is stamped once it passes a seventh of the width.
     */
    private void drawBitmapCross(Path p, Bitmap bitmap) {  	
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
        int alpha = mPaint.getAlpha();
		mPaint.setColorFilter(filter);
		int pathDiv = (int)(length/mPaint.getStrokeWidth()*7);
		float advance = length /pathDiv; 
		mPaint.setAlpha(alpha);
		mStempLength += length;
		if (random_index >= random_dig.length )
			random_index = 0;

        int degrees = random_dig[random_index];
        random_index++;
    

		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2); 
			if (random_index >= random_dig.length )
				random_index = 0;

            degrees = random_dig[random_index];
            random_index++;
		
			mCanvas.drawBitmap(bitmap,  m, mPaint);
			mStempCount++;
			mStempLength = 0;
		}
		if (mStempLength > mPaint.getStrokeWidth()/7) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			
			mCanvas.drawBitmap(bitmap,  m, mPaint); 
			mStempLength -= mPaint.getStrokeWidth()/7;
			mStempCount++;
		}
	
    }
    
    /**
     * Seven stamps per width, using a local nine-angle table with the shared index. Stamps shift
     * up or down by a quarter of mStempLength modulo the texture height, and leftover length is
     * stamped once it passes a quarter width.
     */
    private void drawBitmapArtPaint(Path p, Bitmap bitmap) {  	
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();
		int pathDiv = (int)(length/mPaint.getStrokeWidth()*7);
		float advance = length /pathDiv; 
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
		mPaint.setColorFilter(filter);

		mStempLength += length;
		int[] random_dig= {10,240,100,200,340,230,40,190,80}; 
		if (random_index >= random_dig.length )
			random_index = 0;
		int degrees = random_dig[random_index];
		random_index++;
		for (int i = 0; i < pathDiv; i++) {
			
			meas.getMatrix(i*advance, m, flags); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			
			if (mStempLength%2 > 0 ) 
				m.preTranslate(0, mStempLength%bitmap.getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			if (random_index >= random_dig.length )
				random_index = 0;

            degrees = random_dig[random_index];
            random_index++;
            mCanvas.drawBitmap(bitmap,  m, mPaint);
            
			
			mStempCount++;
			mStempLength = 0;
		}
		if (mStempLength > mPaint.getStrokeWidth()/4) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			if (mStempLength%2 > 0 ) 
				m.preTranslate(0, mStempLength%bitmap.getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			
			mCanvas.drawBitmap(bitmap,  m, mPaint); 
			mStempLength -= mPaint.getStrokeWidth()/4;
			mStempCount++;
		}
	
    }
    
    
    /**
     * Same pattern as the art paint, at four stamps per width: width 20 over 50 px gives 10 stamps
     * 5 px apart.
     */
    private void drawBitmapScratch(Path p, Bitmap bitmap) {
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();
		int pathDiv = (int)(length/mPaint.getStrokeWidth()*4);
		float advance = length /pathDiv; 
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
		mPaint.setColorFilter(filter);

		mStempLength += length;
		int[] random_dig= {10,240,100,200,340,230,40,190,80}; 
		if (random_index >= random_dig.length )
			random_index = 0;
		int degrees = random_dig[random_index];
		random_index++;
		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
			if (mStempLength%2 > 0 ) 
				m.preTranslate(0, mStempLength%bitmap.getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			if (random_index >= random_dig.length )
				random_index = 0;
            degrees = random_dig[random_index];
            random_index++;
            mCanvas.drawBitmap(bitmap,  m, mPaint);
            
			
			mStempCount++;
			mStempLength = 0;
		}
		if (mStempLength > mPaint.getStrokeWidth()/4) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			if (mStempLength%2 > 0 ) 
				m.preTranslate(0, mStempLength%bitmap.getHeight()/4);
			else
				m.preTranslate(0, -(mStempLength%bitmap.getHeight()/4));
			
			m.preRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			
			mCanvas.drawBitmap(bitmap,  m, mPaint);
			mStempLength -= mPaint.getStrokeWidth()/4;
			mStempCount++;
		}
	
    }
    // 평붓
    private void drawBitmapFlat(Path p, Bitmap bitmap) {
    	// Ten unrotated stamps per width: width 30 over 15 px gives 5 stamps 3 px apart. Leftover
    	// length is stamped once it passes a ninth of the width.
    	Matrix m = new Matrix();
		PathMeasure meas = new PathMeasure(p, false);
		float length = meas.getLength();
		int pathDiv = (int)(length/mPaint.getStrokeWidth()*10);
		float advance = length /pathDiv; 
		int flags = PathMeasure.TANGENT_MATRIX_FLAG | PathMeasure.POSITION_MATRIX_FLAG;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(mPaint.getColor(), PorterDuff.Mode.MULTIPLY);
		mPaint.setColorFilter(filter);

		mStempLength += length;
		
		for (int i = 0; i < pathDiv; i++) {
			meas.getMatrix(i*advance, m, flags); 
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); 
            mCanvas.drawBitmap(bitmap,  m, mPaint); 
			mStempCount++;
			mStempLength = 0;
		}
		if (mStempLength > (mPaint.getStrokeWidth()/9)) {
			meas.getMatrix(0, m, flags);
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			mCanvas.drawBitmap(bitmap,  m, mPaint);
			mStempLength -= (mPaint.getStrokeWidth()/9);
			mStempCount++;
		}
	
    }
    
}
