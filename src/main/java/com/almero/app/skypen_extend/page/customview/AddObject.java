/*
 * Overlays a full-size drawing surface and a bottom toolbar on a host layer, so pen strokes can
 * become recognized text, ink points or erasures. In text mode each touch point goes to the
 * DHWRService recognizer, and lifting the pen posts a delayed message. Only if no new touch
 * cancels that message within the timeout does the handler recognize the ink, append the best
 * result to the attached AddText view and offer any alternatives in a candidate gallery. Toolbar
 * buttons edit that view directly and cycle the recognizer language. The inner DrawView owns the
 * stroke bitmap but shares the outer paint, mode, handler and ink list, and changeMode is what
 * enables drawing and builds the recognizer for text mode.
 */
package com.almero.app.skypen_extend.page.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cylazo.dhwr.DHWRService;
import com.cylazo.dhwr.Language;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.CandidataAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.AddObjectListener;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemClickListener so that picking an entry in the candidate gallery swaps it in for
 * the last recognized text.
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class AddObject extends RelativeLayout implements AdapterView.OnItemClickListener {

	private ViewGroup		mPreviewLayout;
	private ViewGroup		mTextToolsLayout;
	private ViewGroup		mToolsLayout;
	private DrawView		mDrawView;
	private Context			mContext;
	// Host view group that receives the toolbar; clear removes the toolbar from it again.
	private ViewGroup		mLayer;
	// Gates both DrawView touch handling and the recognition handler; it stays false until
	// changeMode switches to a new mode or setDrawing(true) is called.
	private boolean			mEnableDraw;
	private Handler			mHandler;
	// Size of the stroke bitmap and of the recognizer writing area; if either is zero or less,
	// DrawView.reset creates no bitmap.
	private int				mW, mH;
	// Recognition is posted with this what-code 500 ms after a pen lift, and any new touch removes
	// it, so recognition waits for a pause in writing.
	private final int		TOUCH_TIMEOUT_MSG = 100;
	private final int		TOUCH_TIMEOUT = 500;// ms
	// -1 matches no mode constant, so the first changeMode call always applies its setup.
	private int				mMode = -1;
	public static final int SHAPE_MODE = 0;
	public static final int EQUATION_MODE = 1;
	public static final int TEXT_MODE = 2;
	private Paint			mPaint;
	// Shapes that saveObjectData, changeMode(TEXT_MODE) and clear hand to the listener through
	// putDrawPath; onDraw also draws them with the current paint.
	private List<Path>		mResultShape;		// Backup Shape
	private boolean			mHitShow;
	// Points from non-text strokes; searchErase removes the ones under the eraser.
	private List<DrawPoint> Inks = new ArrayList<DrawPoint>();
	// Set when a second pointer comes down; the rest of that gesture is then ignored until the
	// next ACTION_DOWN.
	private boolean 		mCheckMulti = false;
	private AddObjectListener    mListener;
	private AddText         mTextView;
	private DHWRService		mDHWRService;
	// Every token of the last multi-result recognition; it backs the candidate adapter, so gallery
	// positions index into it.
	private List<String>	mResultTokens;
	private SkyPenGallery	mCandidate;
	private CandidataAdapter	mCandidateAdapter;
	// Screen coordinates of the first pen-down of a new text item, passed to moveStartPos when the
	// first result arrives.
	private float			mStartRawX, mStartRawY;
	private int				mLangMode = LANG_ALL_MODE;
	// mStartEdit turns true after the first recognized text; mSetPos records that the text view
	// was already moved; mInputFinish records that the start position of the current item was
	// captured.
	private boolean			mStartEdit = false;
	private boolean			mSetPos = false;
	private boolean			mInputFinish = false;
	
	private HelpPopupImageButton		mBtnAdd, mBtnClear, mBtnDelete, mBtnSpace, mBtnClose, mBtnEnter, mBtnNewHW;
	private HelpPopupImageButton		mBtnLeft, mBtnRight, mBtnUp, mBtnDown;
	private Button		mBtnLang;
	
	// Consecutive values from 0, so the language button can step through them and wrap after
	// LANG_NUM_MODE.
	public static final int LANG_ALL_MODE			= 0;
	public static final int LANG_KO_MODE			= LANG_ALL_MODE + 1;
	public static final int LANG_EN_MODE			= LANG_KO_MODE + 1;
	public static final int LANG_NUM_MODE			= LANG_EN_MODE + 1;
	
	// Codes passed to AddText.moveCorsor by the arrow and space buttons.
	public static final int CURSOR_MOVE_LEFT = 0;
	public static final int CURSOR_MOVE_RIGHT = 1;
	public static final int CURSOR_MOVE_UP = 2;
	public static final int CURSOR_MOVE_DOWN = 3;
	public static final int CURSOR_SPACE = 4;
	
	// Builds the drawing surface and handler, attaches the inflated toolbar to the bottom of the
	// layer, and wires every button to the shared clickListener; no recognizer exists until
	// changeMode switches to TEXT_MODE.
	public AddObject(Context context, ViewGroup layer, Paint paint, int w, int h) {
		super(context);
		mContext = context;
		mLayer = layer;
		mW = w;
		mH = h;
		setFocusable(false);
		mEnableDraw = false;
		
		mPreviewLayout = (ViewGroup)View.inflate(mContext, R.layout.object_view, null);
		// Returning true consumes every touch on the toolbar, so touches there never reach views
		// beneath it.
		mPreviewLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		mToolsLayout = (ViewGroup)mPreviewLayout.findViewById(R.id.toolbar_layout);
		mTextToolsLayout = (ViewGroup)mPreviewLayout.findViewById(R.id.btn_object_buttons);
		// Copied so that the mode and eraser changes made later never alter the caller's paint.
		mPaint	= new Paint(paint);
		initDraw();
		initHandler();
		
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mLayer.addView(mPreviewLayout, parm);
		
		mCandidate = (SkyPenGallery)mPreviewLayout.findViewById(R.id.result_candidate);
		mBtnAdd = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_add);
		mBtnClear = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_clear);
		mBtnLang = (Button)mPreviewLayout.findViewById(R.id.btn_object_lang);
		mBtnDelete = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_delete);
		mBtnSpace = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_space);
		mBtnClose = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_Close);
		mBtnEnter = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_Enter);
		mBtnNewHW = (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_New);
		
		mBtnLeft	= (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_left);
		mBtnRight	= (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_right);
		mBtnUp		= (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_up);
		mBtnDown	= (HelpPopupImageButton)mPreviewLayout.findViewById(R.id.btn_object_down);
		
		// Taps on a candidate are handled by onItemClick.
		mCandidate.setOnItemClickListener(this);
		mCandidate.setOverScrollDistance(0);
		
		mBtnAdd.setOnClickListener(clickListener);

		mBtnClear.setOnClickListener(clickListener);
		mBtnClear.setHint(R.string.clear);
		
		mBtnLang.setOnClickListener(clickListener);
		
		mBtnDelete.setOnClickListener(clickListener);
		mBtnDelete.setHint(R.string.delete);
		
		mBtnSpace.setOnClickListener(clickListener);
		mBtnSpace.setHint(R.string.hw_space_hint);
		
		mBtnClose.setOnClickListener(clickListener);
		
		mBtnEnter.setOnClickListener(clickListener);
		mBtnEnter.setHint(R.string.hw_enter_hint);
		
		mBtnLeft.setOnClickListener(clickListener);
		mBtnLeft.setHint(R.string.hw_left_hint);
		mBtnRight.setOnClickListener(clickListener);
		mBtnRight.setHint(R.string.hw_right_hint);
		mBtnUp.setOnClickListener(clickListener);
		mBtnUp.setHint(R.string.hw_up_hint);
		mBtnDown.setOnClickListener(clickListener);
		mBtnDown.setHint(R.string.hw_down_hint);
		
		mBtnNewHW.setOnClickListener(clickListener);
		mBtnNewHW.setHint(R.string.hw_new_hint);
	}
	
	// Each editing button first hides the candidate list, so alternatives are no longer offered
	// once the text is edited; without a text view these buttons only hide the list.
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		    switch (arg0.getId()) {
		        case R.id.btn_object_delete:
		    		mCandidate.setVisibility(GONE);
		            if(mTextView != null) {
		            	mTextView.backSpace();
		            }
		            break;
		        case R.id.btn_object_space:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		            	mTextView.moveCorsor(CURSOR_SPACE);
		            }
		            break;
		        case R.id.btn_object_Enter:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		        		mTextView.addText("\n");
		            }
		            break;
		        case R.id.btn_object_lang:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		        		// Steps through 0 to 3 and wraps: LANG_NUM_MODE (3) becomes 4 and is reset
		        		// to LANG_ALL_MODE (0). setLangMode then reconfigures the recognizer and
		        		// the button label.
		        		mLangMode++;
		        		if(mLangMode > LANG_NUM_MODE) {
		        			mLangMode = LANG_ALL_MODE;
		        		}
		        		setLangMode();
		            }
		            break;
		        case R.id.btn_object_New:
		        	if (mListener != null)
		        	{
		        		// Together with mInputFinish below, this makes the next pen-down capture a
		        		// fresh start position and the next recognized text move the new item
		        		// there.
		        		mSetPos = false;
		        		mListener.addHWTextItem();
		        	}
		        	mInputFinish = false;
		        	break;
		        case R.id.btn_object_left:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		            	mTextView.moveCorsor(CURSOR_MOVE_LEFT);
		            }
		        	break;
		        case R.id.btn_object_right:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		            	mTextView.moveCorsor(CURSOR_MOVE_RIGHT);
		            }
		        	break;
		        case R.id.btn_object_down:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		            	mTextView.moveCorsor(CURSOR_MOVE_DOWN);
		            }
		        	break;
		        case R.id.btn_object_up:
		        	mCandidate.setVisibility(GONE);
		        	if(mTextView != null) {
		            	mTextView.moveCorsor(CURSOR_MOVE_UP);
		            }
		        	break;
		        case R.id.btn_object_Close:
		        	if (mListener != null)
		        		mListener.addObjectClose();
		        	break;
		    }
		}
	};
	
	// Runs recognition on the handler's thread when the delayed message fires. Messages are
	// ignored while drawing is disabled, and any exception during recognition is printed and
	// swallowed.
	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				if(mEnableDraw) {
					try {
						switch (msg.what) {
						case TOUCH_TIMEOUT_MSG:
						{
							boolean bResult;
							String result = null;
							
							if (mDHWRService != null && Inks != null) {
								// Recognition proceeds only when the recognizer accepts this
								// attribute; otherwise the ink and strokes stay for the next
								// attempt.
								bResult = mDHWRService.setAttribute(1);
								if (bResult)
								{
									result = mDHWRService.recognize();
									if (result != null && result.length() > 0)
									{
										// Requires mListener and mTextView to be set: the first
										// result of a text item moves that view to the screen
										// position captured at its first pen-down.
										if (!mSetPos) {
											mSetPos = true;
											mListener.moveStartPos(mTextView, mStartRawX, mStartRawY);
										}
										// Alternatives are split on comma-space and the first one
										// is inserted. For example, "a, o, 0" inserts "a" and
										// offers all three tokens as candidates.
										String[] tokens = result.split(", ");
										mTextView.addText(tokens[0]);
										mStartEdit = true;
										
										if (tokens.length > 1) {
											if (mResultTokens == null)
												mResultTokens = new ArrayList<String>();
											mResultTokens.clear();
											for (int i = 0; i < tokens.length; i++) {
												mResultTokens.add(tokens[i]);
											}
											// The adapter is created once over mResultTokens;
											// later results refill that same list in place and
											// notify, so the adapter keeps a valid list reference.
											if (mCandidateAdapter == null) {
												mCandidateAdapter = new CandidataAdapter(mContext, R.layout.simple_gallery_item, R.id.gallery_item_text, mResultTokens);
												mCandidate.setAdapter(mCandidateAdapter);
											} else {
												mCandidateAdapter.notifyDataSetChanged();
												mCandidate.setSelection(0, false);
											}
											mCandidate.setVisibility(VISIBLE);
										}
									}
									// Ink and on-screen strokes are cleared after every accepted
									// attempt, even one with an empty result, so each pause starts
									// a fresh recognition.
									mDHWRService.clearInk();
									mDrawView.reset();
								}
								
							}
						}
						break;
						default:
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
		};
	}
	
	public void drawUndo() {
		
	}
	
	public void drawRedo() {
		
	}
	
	public void setListener(AddObjectListener listener) {
		mListener = listener;
	}
	
	public void setDrawing(boolean bSet) {
		mEnableDraw = bSet;
	}
	
	public void setEditTextView(AddText view) {
		mTextView = view;
	}

	public boolean getTextEditStart() {
		return mStartEdit;
	}
	
	// Wipes the stroke bitmap and the ink points, but leaves recognizer ink and mResultShape
	// untouched.
	public void drawClear() {
		mDrawView.reset();
		Inks.clear();
	}
	
	// Final teardown, after which most fields are null and the instance is unusable. Pending
	// recognition is removed before the handler is dropped, and remaining shapes go to the
	// listener before mListener is cleared, so keep this order.
	public void clear() {
		mContext = null;
		if(mLayer != null) {
			mLayer.removeView(mPreviewLayout);
			mLayer = null;
		}
		mPreviewLayout = null;
		mTextToolsLayout = null;
		mTextView = null;
		mDrawView = null;
		mPaint = null;
		if(mHandler != null) {
			mHandler.removeMessages(TOUCH_TIMEOUT_MSG);
			mHandler = null;
		}
		
		mBtnAdd = null;
		mBtnClear = null;
		mBtnClose = null;
		mBtnLeft = null;
		mBtnRight = null;
		mBtnUp = null;
		mBtnDown = null;
		mBtnLang = null;
		mBtnDelete = null;
		mBtnSpace = null;
		mBtnEnter = null;
		mBtnNewHW = null;
		
		if (mResultShape != null) {
			for (int index = 0; index < mResultShape.size(); index++)
			{
				// Needs mListener whenever shapes remain.
				mListener.putDrawPath(mResultShape.get(index));
			}
			mResultShape.clear();
			mResultShape = null;
		}
		mListener = null;
		if (Inks != null) {
			Inks.clear();
			Inks = null;
		}
		if (mDHWRService != null) {
			mDHWRService.clearInk();
			mDHWRService.close();
			mDHWRService = null;
		}
		if (mCandidate != null) {
			mCandidate.clear();
			mCandidate = null;
		}
		if (mResultTokens != null) {
			mResultTokens.clear();
			mResultTokens = null;
		}
		if (mCandidateAdapter != null) {
			mCandidateAdapter.clear();
			mCandidateAdapter = null;
		}
		// Walks this view tree only after all references have been released.
		RecycleUtils.recursiveRecycle(this);
		System.gc();
	}
	
	// Flushes shapes to the listener and empties every ink store; unlike changeMode, it keeps the
	// emptied list and leaves the recognizer open for more input.
	public void saveObjectData() {
		if (mResultShape != null) {
			for (int i = 0; i < mResultShape.size(); i++) {
				mListener.putDrawPath(mResultShape.get(i));
			}
			mResultShape.clear();
		}
		if (mDHWRService != null) {
			mDHWRService.clearInk();
		}
		if (Inks != null) {
			Inks.clear();
		}
		if (mDrawView != null)
			mDrawView.reset();
	}
	
	// The writing area matches the bitmap size; setLangMode must follow so the new recognizer gets
	// the current language set.
	private void initHwr() {
		mDHWRService = new DHWRService(false);
		mDHWRService.setWritingArea(new Rect(0, 0, mW, mH), 40);
		setLangMode();
	}
	
	// Precondition: mDHWRService and mBtnLang are non-null. Every mode includes punctuation, and
	// the all mode combines Korean, numeric and English.
	private void setLangMode() {
		ArrayList<Language> modes = new ArrayList<Language>();
		
		switch (mLangMode) {
		case LANG_ALL_MODE:
			modes.add( Language.TYPE_KOREAN );
			modes.add( Language.TYPE_NUMERIC );
			modes.add( Language.TYPE_ENGLISH );
			modes.add( Language.TYPE_PUNC );
			mBtnLang.setText(R.string.lang_all);
			break;
		case LANG_KO_MODE:
			modes.add( Language.TYPE_KOREAN );
			modes.add( Language.TYPE_PUNC );
			mBtnLang.setText(R.string.lang_korea);
			break;
		case LANG_EN_MODE:
			modes.add( Language.TYPE_ENGLISH );
			modes.add( Language.TYPE_PUNC );
			mBtnLang.setText(R.string.lang_english);
			break;
		case LANG_NUM_MODE:
			modes.add( Language.TYPE_NUMERIC );
			modes.add( Language.TYPE_PUNC );
			mBtnLang.setText(R.string.lang_num);
			break;
		}
		mDHWRService.setMode( modes );
	}
	
	// Does nothing when the mode is unchanged, so re-selecting text mode keeps the recognizer and
	// its pending ink. Any actual change, including to shape or equation mode, enables drawing.
	public void changeMode(int mode) {
		if(mMode != mode) {
			mMode = mode;
			
			switch(mMode) {
			case SHAPE_MODE:
				break;
			case TEXT_MODE:
				// Resets the paint to a plain round black pen of 8 pixels, so eraser or effect
				// settings from another mode do not carry into handwriting.
				mPaint.setMaskFilter(null);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setShader(null);
				mPaint.setXfermode(null);
				mPaint.setMaskFilter(null);
				mPaint.setColorFilter(null);
				mPaint.setPathEffect(null);
				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth(8.0f);

				mPreviewLayout.setVisibility(View.VISIBLE);
				mCandidate.setVisibility(View.GONE);
				mTextToolsLayout.setVisibility(View.VISIBLE);
				// Existing shapes are handed to the listener and the list is dropped before
				// writing starts.
				if (mResultShape != null) {
					for (int index = 0; index < mResultShape.size(); index++)
					{
						mListener.putDrawPath(mResultShape.get(index));
					}
					mResultShape.clear();
					mResultShape = null;
				}
				if (mDrawView != null) {
					mDrawView.reset();
				}
				// The recognizer is closed and rebuilt so it starts with no ink and with the
				// current language mode.
				if (mDHWRService != null) {
					mDHWRService.clearInk();
					mDHWRService.close();
					mDHWRService = null;
				}
				initHwr();
				break;
			case EQUATION_MODE:
				
				break;
			}
			mEnableDraw = true;
		}
	}
	
	public int getMode() {
		return mMode;
	}
	
	public void setEraseMode(boolean set) {
		if(mDrawView != null) {
			mDrawView.setEraseMode(set);
		}
	}
	
	public boolean getEraseMode() {
		return mDrawView != null ? mDrawView.getEraseMode() : false;
	}
	
	// The eraser width is twice the configured pen size in pixels. For example, a setting of 10 at
	// density 2.0 gives 20 px and a 40 px stroke; searchErase and the eraser outline both take
	// their size from this width.
	public void setUpErasePen() {
		float density = mContext.getResources().getDisplayMetrics().density;
		int[] arSize = SettingInfo.getPenSetting(22);
		int gap_px = (int)(arSize[0] * density);
		mPaint.setStrokeWidth(gap_px * 2);
	}
	
	private void saveInk(float x_pos, float y_pos)
	{
		DrawPoint new_point = new DrawPoint(x_pos, y_pos);
		Inks.add(new_point);
	}
	
	// Removes every ink point inside a square whose half-width equals the stroke width around (x,
	// y). Rect.contains excludes the right and bottom edges, so width 40 at (100, 100) covers 60
	// up to but not including 140 on each axis.
	private void searchErase(float x, float y) {
		int index = 0;
		DrawPoint pos;
		Rect rect = new Rect();
		int gap_px = (int)mPaint.getStrokeWidth();
		int count = 0;
		
		rect.left = (int)x - gap_px;
		rect.right = (int)x + gap_px;
		rect.top = (int)y - gap_px;
		rect.bottom = (int)y + gap_px;

		count = Inks.size();
		
		if (count > 0)
		{
			while (index < Inks.size())
			{
				pos = Inks.get(index);
				
				if (rect.contains((int)pos.x, (int)pos.y))
				{
					// The index is not advanced after a removal, because the next point has
					// shifted into this slot.
					Inks.remove(index);
				}
				else
				{
					index++;
				}
			}
		}
	}
	
	private void doAddInks()
	{
		
	}
	
	// DrawView fills this layout so it receives touches over the whole writing area.
	private void initDraw() {
		mDrawView = new DrawView(mContext);
		RelativeLayout.LayoutParams layoutImage = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
		addView(mDrawView, layoutImage);
	}
	
	// Renders finished strokes from an off-screen bitmap and the stroke in progress from mPath,
	// reading the outer class's paint, mode, handler and recognizer directly.
	@SuppressLint("DrawAllocation")
	public class DrawView extends View {
		/**
		 * mPath is the stroke being drawn. mCopyPath collects finished strokes and is reset on
		 * each pen-down, so it holds only what was finished since then.
		 */
		public Path			mPath = new Path();
		public Path			mCopyPath = new Path();
		private float		mX, mY;
		private int			mMoveRealX, mMoveRealY;
		private float		mStartX, mStartY;
		/**
		 * Movement under 4 px on both axes is ignored, which filters jitter and limits the number
		 * of path segments.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		private Bitmap		mBitmap;
	    private Canvas 		mCanvas;
	    private Paint		mBitmapPaint, mBackupPaint, mDrawPointPaint;
	    private boolean		mEraseMode;
	    
	    
	    public DrawView(Context c) {
	        super(c);
	        mBackupPaint = new Paint();
	        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	        mDrawPointPaint = new Paint();
	        // Transparent except while an eraser touch is down, so the eraser outline appears only
	        // during erasing.
	        mDrawPointPaint.setColor(Color.TRANSPARENT);
	        mDrawPointPaint.setStrokeWidth(1);
	        mDrawPointPaint.setStyle(Paint.Style.STROKE);
	        reset();
	    }
	    
	    /**
	     * Returns a separate Path, so the caller's copy is unaffected when mCopyPath is reset.
	     */
	    public Path copyPath() {
	    	Path recovery = new Path(mCopyPath);
	    	return recovery;
	    }
	    
	    /**
	     * Changes the shared outer mPaint. Entering erase mode backs it up, switches to CLEAR so
	     * drawing on the bitmap removes pixels, and widens the stroke; leaving restores the
	     * backup. The equality guard stops repeated calls from overwriting the backup with the
	     * eraser paint.
	     */
	    public void setEraseMode(boolean set) {
	    	if(mEraseMode != set) {
	    		mEraseMode = set;
	    		if(mEraseMode) {
	    			mBackupPaint.set(mPaint);
					mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					setUpErasePen();
	    		} else {
	    			mPaint.set(mBackupPaint);
	    		}
	    	}
	    }
	    
	    public boolean getEraseMode() {
	    	return mEraseMode;
	    }
	    
	    /**
	     * Replaces the bitmap with a blank mW by mH one, recycling the old bitmap first; with a
	     * zero or negative size nothing is reset, not even the paths.
	     */
	    public void reset() {
	    	if(mW > 0 && mH > 0) {
	    		// Recycle the bitmap for garbage collector
				mPath.reset();
				mCopyPath.reset();
				mBitmapPaint.reset();
	    		if(mBitmap != null) {
	    			mBitmap.recycle();
	    		}
	    		mBitmap = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
		        mCanvas = new Canvas(mBitmap);
		        invalidate();
	    	}
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	        // Drawing order is the finished bitmap, then shapes, then either the eraser outline or
	        // the live stroke, then the equation hint on top.
	        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	        
	        if (mResultShape != null && mResultShape.size() > 0) {
	        	for (int i = 0; i < mResultShape.size(); i++)
	        	{
	        		canvas.drawPath(mResultShape.get(i), mPaint);
	        	}
	        }
	        
	        if(mEraseMode) {
	        	canvas.drawCircle(mX, mY, mPaint.getStrokeWidth() / 2, mDrawPointPaint);
	        }
	        else {
	        	canvas.drawPath(mPath, mPaint);
	        }
	        
	        if(mHitShow) {
	        	if(mMode == EQUATION_MODE) {
	        		// The hint uses an identity matrix and is centred horizontally in the layer by
	        		// its measured width, with its baseline at half the layer height.
	        		canvas.save();
	            	canvas.setMatrix(new Matrix());
	            	Paint paint = new Paint();
	            	paint.setColor(0x801c1c1c);
	            	paint.setTextSize(Util.getPxFromDip(mContext, 17));
	            	
	            	String text = mContext.getResources().getText(R.string.equation_hint).toString();
	            	float x = mLayer.getWidth() / 2;
	                float y = mLayer.getHeight() / 2;
	                x -= Layout.getDesiredWidth(text.subSequence(0, text.length()), new TextPaint(paint)) / 2;
	            	canvas.drawText(text, x, y, paint);
	            	canvas.restore();
	        	}
	        }
	    }
	    
	    /**
	     * Cancels pending recognition, so a stroke that starts within the timeout is recognized
	     * together with the earlier ones; candidates are hidden while a recognizer exists.
	     */
	    public void touch_start(float x, float y) {
	    	if (mDHWRService != null && mCandidate != null)
	    		mCandidate.setVisibility(View.GONE);
	    	mHandler.removeMessages(TOUCH_TIMEOUT_MSG);
	        mPath.reset();
	        mCopyPath.reset();
	        mPath.moveTo(x, y);
	        mX = x;
	        mY = y;
	        mStartX = mX;
	        mStartY = mY;
	        mHitShow = false;
	    }
	    
	    /**
	     * Each accepted point extends the path with a quadratic curve controlled by the previous
	     * point and ending at the midpoint; for example, going from mX 10 to x 20 ends the segment
	     * at 15. moveinvalidate runs before mX is updated, so it sees both the old and the new
	     * point.
	     */
	    public void touch_move(float x, float y) {
	    	mHandler.removeMessages(TOUCH_TIMEOUT_MSG);
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            moveinvalidate(x, y);
	            // Stores the midpoint just reached; the next moveinvalidate widens its margin by
	            // this point's distance from mX.
	            mMoveRealX = ((int)(mX + x) / 2);
	            mMoveRealY = ((int)(mY + y) / 2);
	            mX = x;
	            mY = y;
	        }
	    }
	    
	    /**
	     * A stroke that never moved is extended by one pixel diagonally so the dot is visible. The
	     * stroke is painted into the bitmap only when draw is true, but it is always added to
	     * mCopyPath before mPath is cleared.
	     */
	    public void touch_up(boolean draw) {
	    	if(draw) {
	    		if (Float.compare(mStartX, mX) == 0 && Float.compare(mStartY, mY) == 0)
	    		{
	    			mPath.lineTo(mX + 1, mY + 1);
	    		}
	    		else
	    		{
	    			mPath.lineTo(mX, mY);
	    		}
	    		mCanvas.drawPath(mPath, mPaint);
	    	}
	    	mCopyPath.addPath(mPath);
	    	mPath.reset();
	    }
	    
	    // Invalidates only the area covered by the latest stroke segment
	    private void moveinvalidate(float touchX, float touchY) {
	    	// The margin is the stroke width plus the distance back to the last midpoint. For
	    	// example, width 8, mX 10, mMoveRealX 6 and touchX 20 give gabSizeX 12, gabX -12,
	    	// checkX1 -2 and checkX2 32, so left is clamped to 0 and right is 32.
	    	int gabSizeX = (int)mPaint.getStrokeWidth() + (int)(Math.abs(mMoveRealX - mX));
	    	int gabSizeY = (int)mPaint.getStrokeWidth() + (int)(Math.abs(mMoveRealY - mY));
	    	int gabX=0, gabY=0;
	    	// The sign pushes each end outward, away from the other point, so the whole segment
	    	// plus stroke width lies inside the dirty rectangle.
	    	if(mX-touchX <= 0)
	    		gabX = -gabSizeX;
	    	else if(mX-touchX > 0)
	    		gabX = gabSizeX;
	    	
	    	if(mY-touchY <= 0)
	    		gabY = -gabSizeY;
	    	else if(mY-touchY > 0)
	    		gabY = gabSizeY;
	    
	    	int left=0, top=0, right=0, bottom=0;
	    	
	    	int checkX1 = (int)(mX + gabX);
	    	int checkX2 = (int)(touchX - gabX);
	    	if(checkX1 < checkX2) {
	    		left = checkX1;
	    		right = checkX2;
	    	} else if(checkX1 > checkX2) {
	    		left = checkX2;
	    		right = checkX1;
	    	}
	    	int checkY1 = (int)(mY + gabY);
	    	int checkY2 = (int)(touchY - gabY);
	    	if(checkY1 < checkY2) {
	    		top = checkY1;
	    		bottom = checkY2;
	    	} else if(checkY1 > checkY2) {
	    		top = checkY2;
	    		bottom = checkY1;
	    	}
	    	// Clamped to the bitmap bounds before invalidating.
	    	if(left < 0) left = 0;
	    	if(top < 0) top = 0;
	    	if(right > mW) right = mW;
	    	if(bottom > mH) bottom = mH;
	    	
	    	invalidate(left, top, right, bottom);
	    }
	    
	    /**
	     * Uses only the first pointer's coordinates; while drawing is disabled it returns false
	     * and the event is not consumed.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	    	boolean bResult = false;
	        if(mEnableDraw) {
				float x = event.getX(0);
				float y = event.getY(0);
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mCheckMulti = false;
					touch_start(x, y);
					switch(mMode) {
					case SHAPE_MODE:
						break;
					case EQUATION_MODE:
						break;
					case TEXT_MODE:
						if (mDHWRService != null) {
							mDHWRService.addPoint((short) x, (short) y);
						}
						// Captures the screen position only at the first pen-down of a text item;
						// mInputFinish stays true until the new-item button resets it.
						if (mInputFinish == false) {
							mStartRawX = event.getRawX();
							mStartRawY = event.getRawY();
							mInputFinish = true;
						}
						break;
					}
					
					// Outside text mode, each point is stored in Inks, or with the eraser on it
					// removes nearby ink points instead.
					if (mMode != AddObject.TEXT_MODE)
					{
						if (mEraseMode)
						{
							mDrawPointPaint.setColor(Color.BLACK);
							searchErase(x, y);
						}
						else
						{
							saveInk(x, y);
						}
					}
					bResult = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if(!mCheckMulti && event.getPointerCount() == 1) {
						touch_move(x, y);
						switch(mMode) {
						case SHAPE_MODE:
							break;
						case EQUATION_MODE:
							break;
						case TEXT_MODE:
							if (mDHWRService != null) {
								mDHWRService.addPoint((short) x, (short) y);
							}
							break;
						}
						
						if (mMode != AddObject.TEXT_MODE)
						{
							if (mEraseMode)
							{
								// In erase mode the path is painted onto the bitmap on every move,
								// so with CLEAR the pixels vanish as the pen travels rather than
								// at lift.
								mCanvas.drawPath(mPath, mPaint);
								searchErase(x, y);
							}
							else
							{
								saveInk(x, y);
							}
						}
					}
					bResult = true;
					break;
				case MotionEvent.ACTION_UP:
					if(!mCheckMulti && event.getPointerCount() == 1) {
						// In shape mode a tap that never moved is discarded, Inks is emptied, and
						// no recognition is scheduled.
						if (mMode == SHAPE_MODE && Float.compare(mStartX, mX) == 0 && Float.compare(mStartY, mY) == 0)
						{ // Dot Point
							touch_up(false);
							Inks.clear();
							bResult = true;
							break;
						}
						touch_up(true);
						if (mMode == TEXT_MODE)
						{
							if (mDHWRService != null) {
								mDHWRService.endStroke();
							}
						}
						else
						{
							if (mEraseMode)
							{
								mDrawPointPaint.setColor(Color.TRANSPARENT);
							}
							else if (mMode != SHAPE_MODE)
							{
								// In the remaining non-text modes, such as equation mode, a (-1,
								// 0) point is appended in place of the lift position.
								saveInk(-1, 0);
							}
							else
							{
								saveInk(x, y);
							}
							doAddInks();
						}
						
						moveinvalidate(x, y);
						
						// Scheduled after every completed single-pointer stroke in any mode; the
						// handler acts only when a recognizer exists.
						mHandler.sendEmptyMessageDelayed(TOUCH_TIMEOUT_MSG, TOUCH_TIMEOUT);
						
					} else {
						// The gesture became multi-touch, so the stroke is dropped without being
						// painted and every ink point is cleared.
						touch_up(false);
						Inks.clear();
					}
					bResult = true;
					break;
				// A second finger cancels the stroke in progress and marks the gesture, so the
				// later moves and the lift are ignored.
				case MotionEvent.ACTION_POINTER_DOWN:
					touch_up(false);
					Inks.clear();
					mCheckMulti = true;
					bResult = true;
					break;
				case MotionEvent.ACTION_POINTER_UP:

					bResult = true;
					break;
				default:
					bResult = true;
					break;
				}
			}
	        
	        return bResult;
	    }
	}
	
	// One ink coordinate in DrawView pixels.
	private class DrawPoint {
		private float x = 0;
		private float y = 0;
		
		public DrawPoint(float X, float Y) {
			x = X;
			y = Y;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (mResultTokens != null && mTextView != null) {
			mTextView.rePlace(mResultTokens.get(arg2));
			mCandidate.setVisibility(View.GONE);
		}
	}
	
	public AddText getEditTextView() {
		if (mTextView != null) {
			return mTextView;
		}
		return null;
	}
	
	// Passing false makes the next recognized result move the text view to the captured start
	// position again.
	public void setPos(boolean set) {
		mSetPos = set;
	}
	
	public ViewGroup getToolsView() {
		return mToolsLayout;
	}

}
