/*
 * Builds an on-canvas text item as a RelativeLayout that can be typed into, dragged, resized from
 * its border and rotated with a handle. Touches are filtered by dispatchTouchEvent and then reach
 * onTouchAction, which drags through setPos, resizes through detectTouch and zoomAction, and
 * rotates through rotateAction; touchActionUp ends every gesture and runs zoomCheck after a real
 * resize. The size lives in mMainLayout, mMainWidth and mMainHeight (kept current by
 * onSizeChanged) and is copied to the inner frame by setEditFrameParams. A TextWatcher rolls back
 * edits that would push the text below the view and shows a toast. A Handler delays long clicks
 * and the soft keyboard, and addText, rePlace, backSpace and moveCorsor edit the Editable directly
 * for the handwriting path.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.listener.AddTextListener;

public class AddText extends AddItemParent implements View.OnTouchListener, CustomEditText.CallBack {

	/**
	 * View ids given to the children, so that onTouch can tell which child sent the event.
	 */
	private interface ID {
		int ROTATE_BTN = 0;
		int EDIT_TEXT = 2;
		int CHECK_BOX = 3;
	}

	/**
	 * Frame backgrounds chosen by setEditFrameDrawable; TRANS still uses the text frame drawable,
	 * but fully transparent.
	 */
	private interface FrameType {
		int TRANS = 0;
		int INPUT = 1;
		int EDIT = 2;
	}
	
	public interface BgColor {
		int TRANS = 0;
		int COLOR = 1;
		int FULL  = 2;
	}

	/**
	 * Extra line spacing in dip. It is converted to pixels and also added to the caret height in
	 * cursorPositionCheck.
	 */
	private static final int LINE_GAP = 1;

	/**
	 * Layout snapshot taken when a resize drag starts; zoomCheck restores it when the resized item
	 * cannot fit vertically.
	 */
	private int mPrevLeft;
	private int mPrevTop;
	private int mPrevWidth;
	private int mPrevHeight;
	/**
	 * Raw screen position of the last resize step. It only moves forward on an axis whose size
	 * really changed, so a clamped drag keeps building up distance.
	 */
	private float mPrevZoomX = 0;
	private float mPrevZoomY = 0;
	/**
	 * Last pointer position in item coordinates, used as the start point of the rotation angle.
	 */
	private float mPrevRotX = 0;
	private float mPrevRotY = 0;
	private float mPrevX;
	private float mPrevY;
	/**
	 * Raw down position, used for tap detection (under 20 px) and for cancelling the long click
	 * (over 3 dip).
	 */
	private float mStartX;
	private float mStartY;
	/**
	 * Rotation put back when input mode ends, because input mode turns the item upright.
	 */
	private float mNowRotation = 0f;
	/**
	 * Base angle that rotateAction adds the swept angle to.
	 */
	private double mPrevDegree = 0;
	/**
	 * Event time of the last resize step; further steps are throttled to one every 50 ms.
	 */
	private long mPrevZoomTime;

	/**
	 * Border grabbed by detectTouch: 1 means the middle band (that axis does not resize), 2 and 3
	 * are the horizontal sides, and 4 and 5 are the vertical sides. Sides are swapped when the
	 * rotation quadrant is 2 or 3.
	 */
	private int mRightOrLeft;
	private int mTopOrBottom;
	/**
	 * Rotation quadrant from 0 to 3, computed by detectTouch.
	 */
	private int mRotateValue;
	private int mLineGap;
	private int mRotateBtnSize;
	private int mCheckboxSize;
	private int mTempTopMargin;
	/**
	 * Pixel spacings computed once in the constructor from dip values.
	 */
	private int in_gap;
	private int ex_gap;
	private int in_width_gap;
	private int checkbox_margin;
	/**
	 * Smallest item size allowed by resize and setEditLayout; tag 1 needs more room for the check
	 * box.
	 */
	private int mMinWidth;
	private int mMinHeight;
	/**
	 * Margin used by the edge tests, the snap to zero in setStartPos and the check box hit area.
	 */
	private int mEdgeTolerance;
	/**
	 * Edit text height last reported to onEditTextSizeChanged; afterTextChanged compares it with
	 * the item height.
	 */
	private int mEditHeight;
	
	//mediate value
	private int mMainWidth;
	/**
	 * mMainWidth and mMainHeight hold the measured size after onSizeChanged, while mMainLayout may
	 * still hold WRAP_CONTENT.
	 */
	private int mMainHeight;
	/**
	 * Size of the drawing area that the item is clamped into.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Space around the text on each axis. For example, with 1 dip = 2 px: mWidthGap = 40 + 2*20 =
	 * 80, and mHeightGap = 40 + 2*14 + (46 - 6) = 108.
	 */
	private int mWidthGap;
	private int mHeightGap;
	/**
	 * Larger side of the view. It caps resize growth and the size of the background drawable.
	 */
	private int mMaxSize;
	/**
	 * Starting width, used to size an empty edit text and by setStartPos.
	 */
	private int mInitWidth;
	private String mTextString = "";
	
	/**
	 * Range of text last written by replaceText; removeComposingSpans sets both ends to -1.
	 */
	private int mComposiogStart;
	private int mComposiogEnd;

	private long mDateInfo;
	private int mItemAttr;
	private int mItemTag;
	
	private Context mContext;
	private FontInfoByte mFontInfo;
	private ViewListener mViewListener;

	private RelativeLayout.LayoutParams mMainLayout;
	private RelativeLayout mEditFrame;
	private RelativeLayout mBackColorLayout;
	private ImageView mRotateBtn;
	private ImageView mCheckBox;
	private CustomEditText mEditText;
	private KeyListener mKeyListener;
	private AddTextListener mListener;
	private int mActivityState;

	/**
	 * Last accepted text and its line count. An edit that overflows the view is reverted to these
	 * values.
	 */
	private String mPrevString = "";
	private int mPrevLineCnt = 0;

	/**
	 * isZoom and isRotate mark the current gesture, and isChanged records whether the resize
	 * changed the size. isAfterZoom holds off onEditTextSizeChanged from the end of a resize until
	 * the next down event.
	 */
	private boolean isZoom = false;
	private boolean isRotate = false;
	private boolean isNormalDegree;
	private boolean isChanged = false;
	private boolean isFixedWidth = false;
	private boolean isAfterZoom = false;
	private boolean isChecked = false;
	private boolean isEnableMove = true;
	private boolean isEditMode = false;
	private boolean isInputMode = false;
	private boolean isHWInputMode = false;
	/**
	 * Zoom rate of the host; drag and resize distances are divided by it to get item coordinates.
	 */
	private float mScreenZoom;
	/**
	 * Set when the initial text is not empty, so that the first afterTextChanged, fired by
	 * setFontStyle in the constructor, is skipped.
	 */
	private boolean isInitText = false;

	private Handler mHandler;

	public AddText(Context context, int viewWidth, int viewHeight, int width, int height, boolean editMode, String text, FontInfoByte font, float rotate, int attr, int tag, int activity, boolean fix_width) { 
		super(context, 3);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mContext = context;
		mHandler = new TextHandler();
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mMainWidth = width;
		mMainHeight = height;
		mInitWidth = width;
		mTextString = text;
		mPrevString = text;
		mNowRotation = rotate;
		mItemAttr = attr;
		mItemTag = tag;
		mActivityState = activity;
		isFixedWidth = fix_width;

		mLineGap = Util.getPxFromDip(mContext, LINE_GAP);
		mRotateBtnSize = Util.getPxFromDip(mContext, 23);
		mCheckboxSize = Util.getPxFromDip(mContext, 34);
		// Top margin of the background layer, 3 dip less than the rotate button, so the frame
		// begins just under the button.
		mTempTopMargin = mRotateBtnSize - Util.getPxFromDip(mContext, 3);
		in_gap = Util.getPxFromDip(mContext, 7);
		ex_gap = Util.getPxFromDip(mContext, 20);
		in_width_gap = Util.getPxFromDip(mContext, 10);
		mEdgeTolerance = Util.getPxFromDip(mContext, 5);
		checkbox_margin = in_width_gap / 2 + Util.getPxFromDip(mContext, 5);
		// Tag 1 items hold a check box, so their minimum height includes it and their minimum
		// width is larger.
		if(mItemTag == 1) {
			mMinWidth = Util.getPxFromDip(mContext, 140);
			mMinHeight = mCheckboxSize + ex_gap + in_gap*2 + mRotateBtnSize;
		}
		else {
			mMinWidth = Util.getPxFromDip(mContext, 70);
			mMinHeight = Util.getPxFromDip(mContext, 8) + ex_gap + in_gap*2 + mRotateBtnSize + Util.getPxFromDip(mContext, 5);
		}
		mWidthGap = ex_gap + in_width_gap*2;
		mHeightGap = ex_gap + in_gap*2 + mTempTopMargin;
		mMaxSize = Math.max(mViewWidth, mViewHeight);

		// A fixed height is raised to mMinHeight; WRAP_CONTENT is left alone.
		if(mMainHeight != LayoutParams.WRAP_CONTENT) {
			mMainHeight = (mMainHeight < mMinHeight)? mMinHeight : mMainHeight;
		}
		
		setLayoutParams(new RelativeLayout.LayoutParams(mMainWidth, mMainHeight));
		mMainLayout = (LayoutParams) getLayoutParams();
		
		// Frame sizes leave out the padding (ex_gap) and, for the height, the rotate button band.
		int frameWidth = mMainWidth - ex_gap;
		int frameHeight = mMainHeight - ex_gap - mRotateBtnSize;
		int editWidth = frameWidth - in_width_gap;
		int editHeight = frameWidth - in_gap;
		
		// A WRAP_CONTENT item makes the frame and edit text wrap too, so no negative sizes are
		// derived from it.
		if(mMainWidth == LayoutParams.WRAP_CONTENT) {
			frameWidth = LayoutParams.WRAP_CONTENT;
			editWidth = LayoutParams.WRAP_CONTENT;
		}
		if(mMainHeight == LayoutParams.WRAP_CONTENT) {
			frameHeight = LayoutParams.WRAP_CONTENT;
			editHeight = LayoutParams.WRAP_CONTENT;
		}

		// Order matters: setFontStyle needs both mFontInfo and mEditText, and initEditLayout
		// places the mEditText created just before it.
		initFont(font);
		initEditText(editWidth, editHeight);
		initEditLayout(frameWidth, frameHeight);
		setFontStyle(mFontInfo);
		setFontSize(mFontInfo.mSize, true);
		setFontColor(mFontInfo.mColor);
		setBackStyle(mFontInfo);
		// Half of ex_gap on every side is the margin that later offsets such as those in
		// onTouchAction and cursorPositionCheck add back.
		setPadding(ex_gap/2, ex_gap/2, ex_gap/2, ex_gap/2); 

		// setEditMode(false) leaves input mode, which applies mNowRotation; the setRotation call
		// after it sets the same value again.
		setEditMode(editMode);
		setRotation(rotate);
		mPrevDegree = rotate;

		if(editMode && mItemTag != 4) {
			setInputMode(true);
		}
	}
	/**
	 * Copies the font fields one by one into this item's own FontInfoByte, so later style changes
	 * edit mFontInfo and not the caller's object.
	 */
	private void initFont(FontInfoByte font) {
		if(mFontInfo == null) {
			mFontInfo = new FontInfoByte();
		}
		mFontInfo.mBold = font.mBold;
		mFontInfo.mColor = font.mColor;
		mFontInfo.mItalic = font.mItalic;
		mFontInfo.mSize = font.mSize;
		mFontInfo.mStyle = font.mStyle;
		mFontInfo.mUnderline = font.mUnderline;
		mFontInfo.mTrans = font.mTrans;
		mFontInfo.mBackFillColor = font.mBackFillColor;
		mFontInfo.mBackLineColor = font.mBackLineColor;
		mFontInfo.mBackLineSize = font.mBackLineSize;
	}

	/**
	 * Creates the CustomEditText and attaches the key and text watchers that keep the item inside
	 * the view while text is typed.
	 */
	public void initEditText(int editWidth, int editHeight) {
		mEditText = new CustomEditText(mContext);
		mEditText.setId(ID.EDIT_TEXT);
		mEditText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mEditText.setBackgroundDrawable(null);
		mEditText.setCallBack(this);
		mEditText.setLineSpacing(mLineGap, 1.f);
		if(mTextString != null && mTextString.length() > 0) {
			isInitText = true;
		}
		mEditText.setText(mTextString);
		mEditText.setOnTouchListener(this);
		mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// The key listener is saved so that setEditFocus can remove it when focus is lost and put
		// it back later.
		mKeyListener = mEditText.getKeyListener();
		// An empty wrap-content field would collapse, so it gets the starting width minus the gaps
		// (or minus the check box and its margins for tag 1).
		if(TextUtils.isEmpty(mTextString)) {
			int initWidth = mInitWidth - mWidthGap;
			if(mItemTag == 1) {
				initWidth = mInitWidth - (checkbox_margin*2 + mCheckboxSize);
			}
			((LayoutParams)mEditText.getLayoutParams()).width = initWidth;
		}
		mEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns false so the back key is still handled normally after the navigation
				// keys are enabled again.
				if(keyCode == KeyEvent.KEYCODE_BACK && mListener != null) {
					mListener.setNaviKeyEnable(true);
				}
				return false;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(mMainLayout != null && mEditText != null) {
					if(mListener != null) {
						mListener.hideSelectHandle();
						mListener.hideCenterHandle();
					}
					// A one-line field with a fixed width goes back to wrapping, so that its width
					// follows the text.
					if(((LayoutParams)mEditText.getLayoutParams()).width != LayoutParams.WRAP_CONTENT && mEditText.getLineCount() == 1) {
						((LayoutParams)mEditText.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
						((LayoutParams)mEditText.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if(mMainLayout != null && mEditText != null) {
					int top;
					int left;
					// Skips exactly one call: the one caused by setting the initial text.
					if(isInitText) {
						isInitText = false;
						return;
					}
					left = (int) getTranslationX();
					top = (int) getTranslationY();
					int lineCount = mEditText.getLineCount();
					int lineHeight = mEditText.getLineHeight();
					// A negative top is treated as 0 for the overflow test below.
					top = (top < 0)? 0 : top;
					// The text block would end below the view. For example, top 500, 10 lines of
					// 60 and a gap of 108 give 1208 > 1200, so gap = 8.
					if((top + lineCount*lineHeight + mHeightGap) > mViewHeight) {
						int gap = (top + lineCount*lineHeight + mHeightGap) - mViewHeight;
						// The item cannot move up by a line. If the text minus one line fits, the
						// item is pinned to the bottom; otherwise growth is reverted.
						if((top - lineHeight) < 0) {
							if(mViewHeight - (lineCount-1)*lineHeight - mHeightGap >= lineHeight) {
								setTranslationX(left);
								setTranslationY(mViewHeight-(lineCount*lineHeight + mHeightGap));
							}
							else if(!s.toString().equals(mPrevString) && lineCount >= mPrevLineCnt && s.toString().length() > mPrevString.length()) {
								mTextString = mPrevString;
								if(mFontInfo != null) {
									setFontStyle(mFontInfo);
									setSelection();
								}
								if(mListener != null) {
									mListener.callToast(R.string.exceed_text_size);
								}
								return;
							}
						}
						else if((lineCount*lineHeight + mHeightGap) > mViewHeight) {
							if(!s.toString().equals(mPrevString) && lineCount >= mPrevLineCnt && s.toString().length() > mPrevString.length()) {
								mTextString = mPrevString;
								if(mFontInfo != null) {
									setFontStyle(mFontInfo);
									setSelection();
								}
								if(mListener != null) {
									mListener.callToast(R.string.exceed_text_size);
								}
								return;
							}
						}
						else {
							// Otherwise the item moves up by the overflow so that its bottom meets
							// the view edge.
							if(mMainHeight < mViewHeight) {
								setTranslationX(left);
								setTranslationY(top-gap);
							}
						}
					}
					if(mEditText != null) {
						Editable t = mEditText.getText();
						if(t != null) {
							mTextString = t.toString();
						}
					}
					mPrevString = s.toString();
					mPrevLineCnt = lineCount;
					// A fixed-height item switches to WRAP_CONTENT once the text plus one more
					// line reaches its height.
					if(mMainLayout.height != LayoutParams.WRAP_CONTENT) {
						if((mEditHeight + mHeightGap + lineHeight) >= mMainHeight) {
							mMainLayout.height = LayoutParams.WRAP_CONTENT;
							setEditFrameParams(mMainWidth - ex_gap, LayoutParams.WRAP_CONTENT);
							setEditLayout(mMainWidth, mMainHeight);
						}
					}
					// A fixed-width field goes back to wrapping once it holds one non-empty line;
					// a wrapping field that became empty gets its starting width back.
					if(((LayoutParams)mEditText.getLayoutParams()).width != LayoutParams.WRAP_CONTENT) {
						if(!TextUtils.isEmpty(mTextString) && lineCount <= 1) {
							((LayoutParams)mEditText.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
							((LayoutParams)mEditText.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
						}
					}
					else {
						if(TextUtils.isEmpty(mTextString)) {
							int initWidth = mInitWidth-mWidthGap;
							if(mItemTag == 1) {
								initWidth = mInitWidth - (checkbox_margin*2 + mCheckboxSize);
							}
							((LayoutParams)mEditText.getLayoutParams()).width = initWidth;
							((LayoutParams)mEditText.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
							mEditText.requestLayout();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Runs on every dispatchDraw. It maps the caret into host coordinates and asks the listener to
	 * pan the host so the caret stays visible, then shows or hides the selection handles.
	 */
	public void cursorPositionCheck() {
		if (mEditText == null || !mEditText.isFocused()) {
			return;
		}
		
		if(mListener == null) {
			return;
		}
		if (mEditText.getLayout() == null) {
			return;
		}
		int offset = mEditText.getSelectionStart();
		Path cursorPath = new Path();

		Layout cursorLayout = mEditText.getLayout();
		// The caret path starts at the top of the caret; PathMeasure at distance 0 returns that
		// point.
		cursorLayout.getCursorPath(offset, cursorPath,
				mEditText.getText().subSequence(0, mEditText.getText().length()));

		PathMeasure cursorMeasure = new PathMeasure();
		cursorMeasure.setPath(cursorPath, false);
		float[] coordinates = new float[2];
		float[] tangentValues = new float[2];
		cursorMeasure.getPosTan(0, coordinates, tangentValues);

		float cursorX = coordinates[0]; // cursor position inside editText
		float cursorY = coordinates[1];
		float cursorHeight = mEditText.getLineHeight() + mLineGap;
		float editWidth = mEditText.getLeft() + mEditText.getWidth(); // right edge of editText

		// The caret can lie past the right edge of the text, so it is clamped to that edge.
		if(cursorX > editWidth) {
			cursorX = editWidth;
		}

		cursorX = cursorX + getTranslationX() + ex_gap/2 + in_gap/2; // cursor position inside the parent view
		cursorY = cursorY + getTranslationY() + ex_gap/2 + in_gap/2 + mTempTopMargin;

		float[] mTmpFloats = new float[9];
		// The host is the grandparent view. Its matrix values 0 and 4 are the x and y scales, and
		// 2 and 5 are the translations, so their negatives are the visible left and top edges in
		// scaled coordinates.
		View host = (View) getParent().getParent();

		Matrix host_matrix = host.getMatrix();
		host_matrix.getValues(mTmpFloats);
		cursorX = cursorX * mTmpFloats[0];
		cursorY = cursorY * mTmpFloats[4];
		cursorHeight = cursorHeight * mTmpFloats[4];
		float leftB = -(mTmpFloats[2]); //view transX
		float topB = -(mTmpFloats[5]); //view transY
		// Padding from the item edge to the text, scaled by the host zoom, used as the top and
		// left margin for the caret.
		float tm = (ex_gap/2 + in_gap/2) * mTmpFloats[0];

		int size = mListener.getViewHeight();
		int width = mListener.getViewWidth();
		float heightRange;

		float transRangeX = 0;
		float transRangeY = 0;

		// part of the view height the cursor has to stay in
		Configuration config = getResources().getConfiguration();
		// Fraction of the visible height the caret must stay within: all of it with a hardware
		// keyboard, otherwise less to keep clear of input panels. Example: portrait, soft
		// keyboard, zoom up to 5, no navigation bar, height 2000: the caret bottom must stay above
		// topB + 1100.
		if (config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO
				&& config.keyboard == Configuration.KEYBOARD_QWERTY) {
			heightRange = 1;
		} else if (isHWInputMode) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				heightRange = 0.5f;
			else {
				heightRange = 0.75f;
			}
		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			heightRange = 0.3f;
		} else if (mTmpFloats[4] > 5.0f) {
			heightRange = 0.5f;
		} else if (Util.hasNavigationBar()) {
			heightRange = 0.5f;
		} else {
			heightRange = 0.55f;
		}

		// Horizontal panning is only done when the host scale is at least 1; the caret is kept
		// between the left margin and 90% of the width.
		if (mTmpFloats[0] >= 1.0f) {
			if((int)cursorX < (int)(leftB + tm) && (int)cursorX < (int)(leftB + width * 0.9f)) {
				transRangeX = (leftB + tm) - cursorX;
			} else if((int)cursorX > (int)(leftB + width * 0.9f)) {
				transRangeX = (leftB + width * 0.9f) - cursorX;
			}
		}

		// A caret below the allowed band gives a negative shift, and one above the top margin
		// gives a positive one.
		if ((int)(cursorY + cursorHeight) > (int)(size * heightRange + topB)
				&& (int)cursorY > (int)(topB + tm)) {
			transRangeY = (topB + size * heightRange) - cursorY - cursorHeight;
		} else if ((int)cursorY < (int)(topB + tm)) {
			transRangeY = (topB + tm) - cursorY;
		}

		// The listener is only called when a shift is needed, because this runs on every draw.
		if (Float.compare(transRangeX, 0) != 0 || Float.compare(transRangeY, 0) != 0) {
			mListener.setTransOffset(transRangeX, transRangeY);
		}

		if (mEditText.hasSelection()) {
			mListener.showSelectHandle(this);
		} else {
			mListener.hideSelectHandle();
		}
	}
	
	/**
	 * Builds the hierarchy: this view holds mBackColorLayout (moved down by mTempTopMargin,
	 * carries the background), which holds mEditFrame (padded, carries the frame drawable), which
	 * holds the edit text. The rotate button sits centred at the top and starts hidden.
	 */
	private void initEditLayout(int frameWidth, int frameHeight) {
		mEditFrame = new RelativeLayout(mContext);
		mEditFrame.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth , frameHeight));
		mEditFrame.setPadding(in_width_gap, in_gap, in_width_gap, in_gap);
		
		mBackColorLayout = new RelativeLayout(mContext);
		mBackColorLayout.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth , frameHeight));
		((LayoutParams)mBackColorLayout.getLayoutParams()).setMargins(0, mTempTopMargin, 0, 0);
		
		mRotateBtn = new ImageView(mContext);
		mRotateBtn.setId(ID.ROTATE_BTN);
		mRotateBtn.setImageDrawable(getResources().getDrawable(R.drawable.edit_mode_rotate));
		RelativeLayout.LayoutParams rotateParam = new RelativeLayout.LayoutParams(mRotateBtnSize, mRotateBtnSize);
		rotateParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mRotateBtn.setVisibility(View.GONE);
		mRotateBtn.setOnTouchListener(this);

		mCheckBox = new ImageView(mContext);
		mCheckBox.setId(ID.CHECK_BOX);
		mCheckBox.setLayoutParams(new RelativeLayout.LayoutParams(mCheckboxSize, mCheckboxSize));
		mCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_btn_check_off_holo_light));

		// For tag 1 the check box comes first, and the edit text gets a left margin of the box
		// width plus checkbox_margin.
		if(mItemTag == 1) {
			LayoutParams param = (LayoutParams) mEditText.getLayoutParams();
			param.setMargins(checkbox_margin + mCheckboxSize, 0, 0, 0);
			mEditFrame.addView(mCheckBox);
			mEditFrame.addView(mEditText, param);
		}
		else {
			mEditFrame.addView(mEditText);
		}
		mBackColorLayout.addView(mEditFrame);
		addView(mBackColorLayout);
		addView(mRotateBtn, rotateParam);
	}
	
	public FontInfoByte getFontInfo() {
		return mFontInfo;
	}
	
	public String getTextString() {
		return mTextString;
	}

	public boolean getEditMode() {
		return isEditMode;
	}

	public boolean getInputMode() {
		return isInputMode;
	}

	public float getViewRotation() {
		return getRotation();
	}

	/**
	 * Never reports less than mMinWidth.
	 */
	public int getViewWidth() {
		return (mMainWidth < mMinWidth)? mMinWidth : mMainWidth;
	}

	/**
	 * Returns the layout height, which may be WRAP_CONTENT (negative) rather than a pixel size.
	 */
	public int getViewHeight() {
		return mMainLayout.height;
	}
	
	/**
	 * Precondition: the edit text holds at least mTextString.length() characters, or
	 * EditText.setSelection throws.
	 */
	public void setSelection() {
		mEditText.setSelection(mTextString.length());
	}
	
	private void setEditFrameDrawable(int type) {
		if(mEditFrame != null) {
			Drawable draw;
			if(type == FrameType.INPUT) {
				draw = getResources().getDrawable(R.drawable.text_frame);
			}
			else if(type == FrameType.EDIT) {
				draw = getResources().getDrawable(R.drawable.edit_mode_frame);
			}
			else {
				draw = getResources().getDrawable(R.drawable.text_frame);
				draw.setAlpha(0);
			}
			mEditFrame.setBackgroundDrawable(draw);
			// Padding is set again because setting a background drawable can replace the view
			// padding with the drawable's own.
			mEditFrame.setPadding(in_width_gap, in_gap, in_width_gap, in_gap);
		}
	}
	
	/**
	 * Entering input mode turns the item upright, moves the cursor to the end, clamps the item
	 * into the view and makes the rotate button INVISIBLE, which keeps its space. Leaving trims
	 * trailing spaces and restores the stored rotation.
	 */
	public void setInputMode(boolean set) {
		setEditFocus(set);
		isInputMode = set;
		if(mListener != null) {
			mListener.onEditTextInputMode(set);
			mListener.hideSelectHandle();
			mListener.hideCenterHandle();
		}
		if(set) {
			if (mItemAttr == -1) mItemAttr = 1;
			setRotation(0);
			setSelection();
			setEditFrameDrawable(FrameType.INPUT);
			setInputLayout();
			mRotateBtn.setVisibility(View.INVISIBLE);
		}
		else {
			removeLastSpace();
			setEditFrameDrawable(FrameType.TRANS);
			mRotateBtn.setVisibility(View.VISIBLE);
			setRotation(mNowRotation);
		}
	}
	
	/**
	 * Trims trailing spaces one at a time: "ab  " becomes "ab " and then "ab". Each step updates
	 * mTextString and rewrites the text through setFontStyle. Nothing is trimmed when
	 * isEmptyString is true.
	 */
	private void removeLastSpace() {
		if (mEditText != null) {
			Configuration config = getResources().getConfiguration();
			// With a hardware keyboard attached, the text is first rebuilt from mTextString.
			if (config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO
					&& config.keyboard == Configuration.KEYBOARD_QWERTY) {
				setFontStyle(mFontInfo);
			}
			if(!isEmptyString()) {
				String s = mEditText.getText().toString();
				int length = s.length();
				for (int i = length - 1; i >= 0; i--) {
					if (s.substring(i).equals(" ")) {
						s = s.substring(0, i);
						mTextString = s;
						setFontStyle(mFontInfo);
						continue;
					} else {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Moves the item so that it lies fully inside the view, then limits the edit text width so it
	 * cannot grow past the right edge. Example: view 1080 wide, left 900, width 300 gives left
	 * 780.
	 */
	private void setInputLayout() {
		if(mMainLayout != null) {
			int left = (int) getTranslationX();
			int top = (int) getTranslationY();
			if (top + mMainHeight > mViewHeight) {
				top = mViewHeight - mMainHeight;
			}
			else {
				top = (top < 0) ? 0 : top;
			}
			if (left + mMainWidth > mViewWidth) {
				left = mViewWidth - mMainWidth;
			}
			else {
				left = (left < 0) ? 0 : left;
			}
			setTranslationX(left);
			setTranslationY(top);
			if(mEditText != null) {
				// With this feature flag the width limit comes from the item width times the
				// screen zoom plus left, not from the view width.
				if(SkyPenFeature.USE_ARABIC_TEST) {
					mEditText.setMaxWidth((int)(mMainWidth * mScreenZoom) + left - (ex_gap + in_width_gap*2));
				}
				else {
					mEditText.setMaxWidth(mViewWidth - left - (ex_gap + in_width_gap*2));
				}
			}
		}
	}
	
	/**
	 * isEditMode is assigned last, so setInputMode(false) inside the false branch still sees the
	 * old value.
	 */
	private void setEditMode(boolean set) {
		if(set) {
			setEditFrameDrawable(FrameType.EDIT);
			setSelection();
			mRotateBtn.setVisibility(View.VISIBLE);
			// Enabling edit mode also enables dragging and enforces the minimum size.
			setMove(true);
			setEditLayout(mMainWidth, mMainHeight);
		}
		else {
			isHWInputMode = false;
			mTextString = mEditText.getText().toString();
			setEditFrameDrawable(FrameType.TRANS);
			setInputMode(false);
			mRotateBtn.setVisibility(View.GONE);
			touchActionUp();
		}
		isEditMode = set;
	}

	/**
	 * Only attributes 0 and 1 can be empty, and whitespace-only text counts as empty; any other
	 * attribute gives false.
	 */
	public boolean isEmptyString() {
		if(mItemAttr == 0 || mItemAttr == 1) {
			String s = mEditText.getText().toString();
			if(s.trim().length() <= 0) {
				return true;
			}
		}
		return false;
	}

	public void setListener(AddTextListener listener) {
		mListener = listener;
	}

	public void setMove(boolean enable) {
		isEnableMove = enable;
	}

	/**
	 * With change_size the item is reset to its starting width and a wrapping height, and is
	 * clamped so that a minimum-size item fits. A coordinate closer to 0 than mEdgeTolerance snaps
	 * to 0.
	 */
	public void setStartPos(int x, int y, boolean change_size) {
		if (change_size) {
			int editWidth = mInitWidth - ex_gap;
			mMainLayout.width = mInitWidth;
			mMainLayout.height = LayoutParams.WRAP_CONTENT;
			setEditFrameParams(editWidth, LayoutParams.WRAP_CONTENT);
			
			if(x + mMinWidth > mViewWidth) {
				x = mViewWidth - mMinWidth;
			}
			else {
				x = (x < mEdgeTolerance)? 0 : x;
			}
			if(y + mMinHeight > mViewHeight) {
				y = mViewHeight - mMinHeight;
			}
			else {
				y = (y < mEdgeTolerance)? 0 : y;
			}
		}
		setTranslationX(x);
		setTranslationY(y);
		if(mEditText != null) {
			if(SkyPenFeature.USE_ARABIC_TEST) {
				mEditText.setMaxWidth((int)(mMainWidth * mScreenZoom) + x - (ex_gap + in_width_gap*2));
			}
			else {
				mEditText.setMaxWidth(mViewWidth - x - (ex_gap + in_width_gap*2));
			}
		}
		requestLayout();
		
	} 
	
	/**
	 * The drag delta is divided by the screen zoom. The item centre is kept at least
	 * mEdgeTolerance inside the view: if it would cross, the centre is set exactly on the edge and
	 * the delta is dropped. Example: view 1000, width 200, x 880, delta 30: 1010 > 995, so x =
	 * 900.
	 */
	public void setPos(int transX, int transY) {
		int distX = (int) (transX / mScreenZoom);
		int distY = (int) (transY / mScreenZoom);
		float x = getTranslationX();
		float y = getTranslationY();
		
		if((distX + x + (mMainWidth/2)) > (mViewWidth - mEdgeTolerance)) {
			x = mViewWidth - (mMainWidth/2);
			distX = 0;
		}
		else if((distX + x + (mMainWidth/2)) < mEdgeTolerance) {
			x = (mMainWidth/2) * -1;
			distX = 0;
		}
		
		if((distY + y + (mMainHeight/2))  > (mViewHeight - mEdgeTolerance)) {
			y = mViewHeight - (mMainHeight/2);
			distY = 0;
		}
		else if((distY + y + (mMainHeight/2)) < mEdgeTolerance) {
			y = (mMainHeight/2) * -1;
			distY = 0;
		}
		setTranslationX(distX + x);
		setTranslationY(distY + y);
	}

	/**
	 * Must be called last: setFontStyle, touchActionUp and other methods use these fields without
	 * null checks. Pending messages are removed so that TextHandler does not run after the fields
	 * are cleared.
	 */
	public void clearResource() {
		mContext = null;
		mMainLayout = null;
		mEditText = null;
		mEditFrame = null;
		mRotateBtn = null;
		mCheckBox = null;
		mFontInfo = null;
		mTextString = null;
		mTextString = null;
		mListener = null;
		mViewListener = null;
		if(mBackColorLayout != null) {
			mBackColorLayout.setBackgroundDrawable(null);
			mBackColorLayout = null;
		}
		if(mHandler != null) {
			mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
			mHandler.removeMessages(SkyPenConst.CALL_IME_HANDLER_MSG);
			mHandler = null;
		}
		RecycleUtils.recursiveRecycle(this);
		System.gc();
	}
	
	/**
	 * Returning false hands the touch to views below this item. The edit-mode state from the
	 * listener, the rotate-button strip outside edit mode and the activity state all filter events
	 * before they reach the children.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(mListener != null && mListener.getEditModeState(this) && !mListener.getOtherItemLongClicked()) {
			return false;
		}
		if(!isEditMode && event.getY() < mRotateBtnSize) {
			return false;
		}

		// In activity state 0, events are delivered only in edit mode or while the listener
		// reports the long-click state.
		if(mActivityState == 0) {
			boolean longClickState = false;
				if(mListener != null) {
					longClickState = mListener.getLongclickState();
				}
				if(isEditMode || longClickState) {
					return super.dispatchTouchEvent(event);
				}
				else {
					return false;
				}
		}
		else {
			// Otherwise only an ACTION_DOWN on the check box area (with tolerance) of a tag 1 item
			// is delivered. It toggles the box and notifies mViewListener; all other events are
			// refused.
			boolean inCheckBox = false;
			if(mItemTag == 1) {
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN 
						&& (x >= mBackColorLayout.getLeft() - mEdgeTolerance) 
						&& (x <= mBackColorLayout.getLeft() + mCheckBox.getWidth() + mEdgeTolerance)
						&& (y >= mBackColorLayout.getTop() - mEdgeTolerance) 
						&& (y <= mBackColorLayout.getTop() + mCheckBox.getHeight() + mEdgeTolerance)) {
					if (isChecked) {
						isChecked = false;
						mCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_btn_check_off_holo_light));
						mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
					} else {
						isChecked = true;
						mCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_btn_check_on_holo_light));
						mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
					}
					if(mViewListener != null) {
						mViewListener.onTextCheckChanged(this, isChecked);
					}
					inCheckBox = true;
				}
			}
			if (inCheckBox) {
				return super.dispatchTouchEvent(event);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Always consumes the event, so that the rest of the gesture keeps coming to this item.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		onTouchAction(event, true);
		return true;
	}

	/**
	 * In input mode, a touch on the edit text reports a click and is consumed only without a
	 * listener or in the long-click state, so normal editing continues. Outside input mode it is
	 * treated as an item touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if(v.getId() == ID.EDIT_TEXT) {
			if(isInputMode) {
				if(mListener != null) {
					mListener.addItemClickCheck(this, true);
				}
				if(mListener == null || mListener.getLongclickState()) {
					result = true;
				}
			}
			else {
				onTouchAction(event, false);
			}
		}
		else {
			// Returns false for the rotate button, so its touches go on to this item's
			// onTouchEvent, where onTouchAction sees isRotate.
			if(v.getId() == ID.ROTATE_BTN) {
				isRotate = true;
				mRotateBtn.setActivated(true);
				mEditFrame.setActivated(true);
			}
			else if(v.getId() == ID.CHECK_BOX) {
				if(mActivityState == 0) {
					return true;
				}
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(mListener != null) {
					mListener.addItemClickCheck(this, true);
				}
				if(isRotate) {
					mPrevRotX = event.getX();
					mPrevRotY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP :
				if(mListener != null) {
					mListener.addItemClickCheck(this, false);
				}
				break;
			}
		}
		return result;
	}

	private void onTouchAction(MotionEvent event, boolean isItem) {
		// Touches are ignored in handwriting input mode and while the listener's setting popup is
		// open.
		if(isHWInputMode || (mListener != null && mListener.getSettingPopupState())) {
			return;
		}
		// A second pointer cancels a pending long click.
		if(event.getPointerCount() > 1 && mHandler != null) {
			mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
		}
		boolean longClickState = false;
		if(mListener != null) {
			longClickState = mListener.getLongclickState();
		}
		float x = event.getRawX();
		float y = event.getRawY();

		float getX = event.getX();
		float getY = event.getY();

		// Edit text events use edit text coordinates. Adding the frame padding, ex_gap/2, the top
		// margin and, for tag 1, the check box offset converts them to item coordinates.
		if (!isItem) {
			getX = in_width_gap + getX + (ex_gap/2);
			getY = mTempTopMargin + getY + (in_gap) + (ex_gap/2);
			if(mItemTag == 1) {
				getX = getX + mCheckboxSize + checkbox_margin;
			}
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			isAfterZoom = false;
			// A press in the rotate-button band that does not start a rotation turns off dragging
			// for this gesture.
			if((isInputMode && getY < mRotateBtnSize) || (!isRotate && getY < mRotateBtnSize)) {
				isEnableMove = false;
				break;
			}
			if(mListener != null) {
				mListener.addItemClickCheck(this, true);
			}
			if(mHandler != null){
				mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
				// The long click is scheduled only when not rotating and not in edit mode; the
				// message carries the raw coordinates.
				if(!isRotate && !isEditMode && longClickState) {
					Message msg = Message.obtain(mHandler, SkyPenConst.LONG_CLICK_HANDLER_MSG, (int)x, (int)y);
					mHandler.sendMessageDelayed(msg, SkyPenConst.LONG_CLICK_TIME_OUT);
				}
			}
			if(isRotate) {
				mPrevRotX = getX;
				mPrevRotY = getY;
			}
			// In edit mode, a press on the border band starts a resize and records the current
			// layout; a press inside only selects the frame.
			if(!isRotate && isEditMode && !isInputMode) {
				boolean touch_mark = detectTouch(getX, getY);
				if(touch_mark) {
					isZoom = true;
					mEditFrame.setActivated(true);
					mRotateBtn.setActivated(true);
					mPrevZoomX = x;
					mPrevZoomY = y;
					mPrevLeft = (int) getTranslationX();
					mPrevTop = (int) getTranslationY();
					mPrevWidth = mMainLayout.width;
					mPrevHeight = mMainLayout.height;
				}
				else {
					mEditFrame.setSelected(true);
				}
			}
			mPrevX = x;
			mPrevY = y;
			mStartX = x;
			mStartY = y;
			break;
		case MotionEvent.ACTION_UP :
			if(mHandler != null)
				mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
			if(mListener != null) {
				mListener.addItemClickCheck(this, false);
			}
			// A tap is under 300 ms and moves less than 20 px on both axes, with no resize or
			// rotation in progress.
			if((event.getEventTime() - event.getDownTime() < 300) 
					&& (Math.abs(mStartX - x) < 20) 
					&& (Math.abs(mStartY - y) < 20)
					&& mListener != null
					&& !isZoom && !isRotate) {
				if(isInputMode) {
					// This break leaves the switch, so touchActionUp is not run for a tap on the
					// edit text in input mode.
					if(!isItem) {
						break;
					}
					if (mHandler != null) {
						mHandler.sendEmptyMessageDelayed(SkyPenConst.CALL_IME_HANDLER_MSG, 400);
					}
					setSelection();
				}
				else if(isEditMode){
					mListener.editTextSelect(this, 1);
				}
			}
			touchActionUp();
			break;
		case MotionEvent.ACTION_MOVE :
			// Any movement of 3 dip or more on either axis cancels the pending long click.
			if(!(Math.abs(mStartX - x) < Util.getPxFromDip(mContext, 3)) 
					||!(Math.abs(mStartY - y) < Util.getPxFromDip(mContext, 3))) {
				if(mHandler != null) {
					mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
				}
			}
			if(isEnableMove && isEditMode) {
				if(isZoom) {
					// The text is hidden during a resize; touchActionUp restores its colour.
					if(event.getEventTime() - mPrevZoomTime > 50) {
						mPrevZoomTime = event.getEventTime();
						mEditText.setTextColor(Color.TRANSPARENT);
						zoomAction(x, y);
					}
					break;
				}
				if(isRotate) {
					rotateAction(getX, getY);
					break;
				}
				if(!isInputMode) {
					// A plain drag moves the item by the distance from the last event, and that
					// point becomes the new reference.
					PointF pointf = Util.getItemMoveDistance(x, y, mPrevX, mPrevY);
					setPos((int)pointf.x, (int)pointf.y);
					requestLayout();
					mPrevX = x;
					mPrevY = y;
					break;
				}
			}
			break;
		}
	}

	/**
	 * Does nothing in handwriting input mode. Losing focus cancels the delayed keyboard, hides the
	 * keyboard and, unless the listener is in object text mode, removes the key listener. Gaining
	 * focus clears private IME options, restores the input type and key listener, and shows the
	 * keyboard after 400 ms.
	 */
	public void setEditFocus(boolean set) {
		if(!isHWInputMode) {
			if(!set) {
				if(mHandler != null) {
					mHandler.removeMessages(SkyPenConst.CALL_IME_HANDLER_MSG);
				}
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				if(mListener != null) {
					mListener.setNaviKeyEnable(true);
					if(!mListener.getObjectTextMode()){
						mEditText.setKeyListener(null);	
					}
				}
			}
			else {
				if(mEditText.getPrivateImeOptions() != null) {
					mEditText.setPrivateImeOptions(null);
					setEditTextProperty();
				}
				if(mListener != null) {
					if(!mListener.getObjectTextMode()) mEditText.setKeyListener(mKeyListener);

				}
			}
			mEditText.setCursorVisible(set);
			mEditText.setFocusable(set);
			mEditText.setFocusableInTouchMode(set);
			if(set) {
				mEditText.requestFocus();
				if(mHandler != null) {
					mHandler.sendEmptyMessageDelayed(SkyPenConst.CALL_IME_HANDLER_MSG, 400);
				}
			}
		}
	}

	/**
	 * Rebuilds the text from mTextString, not from the edit text, so typed text not yet copied
	 * into mTextString is replaced. The spans are inclusive at both ends so that text typed at
	 * either end keeps the style. mTextString must not be null.
	 */
	public void setFontStyle(FontInfoByte font) {
		mFontInfo.mStyle = font.mStyle;
		mFontInfo.mBold = font.mBold;
		mFontInfo.mItalic = font.mItalic;
		mFontInfo.mUnderline = font.mUnderline;
		mFontInfo.mTrans = font.mTrans;
		Typeface typeFace = Util.getTypeface(mContext, mFontInfo.mStyle);
		mEditText.setTypeface(typeFace);
		SpannableString s = new SpannableString(mTextString);
		if(mFontInfo.mBold) {
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(mFontInfo.mItalic) {
			s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if(mFontInfo.mUnderline) {
			s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		mEditText.setText(s);
		setFontTrans(font.mTrans);
	}

	/**
	 * With init the size is simply applied. Otherwise the new size is tried, and after layout the
	 * code checks whether the lines still fit. mFontInfo.mSize changes only when the size is
	 * accepted, so it serves as the value to revert to.
	 */
	public void setFontSize(final int size, boolean init) {
		if(init) {
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			mFontInfo.mSize = size;
		}
		else {
			final int left = (int) getTranslationX();
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			mEditText.post(new Runnable() {
				public void run() {
					if(mEditText != null) {
						int top = (int) getTranslationY();
						// Example: top 100, block bottom 1250, view 1200 gives gap = 150; 100 -
						// 150 < 0, so the old size comes back with a toast. A top of 400 would
						// move the item up to 250 instead.
						if((top + (mEditText.getLineCount()*mEditText.getLineHeight()) + mHeightGap) >= mViewHeight) {
							int gap = (top + (mEditText.getLineCount()*mEditText.getLineHeight()) + mHeightGap) - mViewHeight;
							if((top - gap) < 0) {
								mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontInfo.mSize);
								if(mListener != null) {
									mListener.callToast(R.string.exceed_text_size);
								}
							}
							else {
								setTranslationX(left);
								setTranslationY(top-gap);
								mFontInfo.mSize = size;
							}
						}
						else {
							mFontInfo.mSize = size;
						}
						// Restores the text colour, which a resize may have left transparent, and
						// the frame drawable for the current mode.
						if(mEditText != null && mFontInfo != null) {
							mEditText.setTextColor(mFontInfo.mColor);
						}
						if(isInputMode) {
							setEditFrameDrawable(FrameType.INPUT);
						}
						else if (isEditMode) {
							setEditFrameDrawable(FrameType.EDIT);
						}
						else {
							setEditFrameDrawable(FrameType.TRANS);
						}
						requestLayout();
					}
				}
			});
		}
	}
	
	public void setFontColor(int color) {
		mFontInfo.mColor = color;
		mEditText.setTextColor(color);
	}

	/**
	 * Converts a 0..255 value into a 0..1 alpha: 128 / 2.55 = 50.2, times 0.01 gives 0.502.
	 */
	public void setFontTrans(int trans) {
		mFontInfo.mTrans = trans;
		mEditText.setAlpha((float)((trans / 2.55) * 0.01));
		mEditText.invalidate();
	}
	
	/**
	 * Mode 0 is the item area below the rotate band, and mode 1 is that area inset by 20 px plus
	 * padding. Any other mode uses an empty rectangle, so it never matches.
	 */
	private boolean isValidTouch(int mode, int x, int y) {
		Rect rect = new Rect();
		if(mode == 0) {
			rect.set(0, mRotateBtnSize-ex_gap/2, mMainWidth, mMainHeight);
		}
		else if(mode == 1) {
			int left = ex_gap/2+20;
			int top = mRotateBtnSize+20;
			int right = mMainWidth-20-ex_gap/2;
			int bottom = mMainHeight-20-ex_gap/2;
			rect.set(left, top, right, bottom);
		}
		return rect.contains(x, y);
	}
	
	/**
	 * A press counts as a border hit when it is inside the outer rectangle but not the inner one.
	 * It then records the rotation quadrant and which sides are grabbed for zoomAction.
	 */
	private boolean detectTouch(float getX, float getY) {
		boolean result = false;
		int x = (int) getX;
		int y = (int) getY;
		float rotate_degree = getRotation();

		mRightOrLeft = 0;
		mTopOrBottom = 0;
		isNormalDegree = true;

		// Quadrants 0 and 2 are near 0 and 180 degrees, where width stays horizontal on screen.
		// Quadrants 1 and 3 swap the axes.
		if((rotate_degree > 315) && (rotate_degree < 360) 
				|| (rotate_degree >= 0) && (rotate_degree <= 45)) {
			mRotateValue = 0;
			isNormalDegree = true;
		}
		else if((rotate_degree > 45) && (rotate_degree <= 135)) {
			mRotateValue = 1;
			isNormalDegree = false;
		}
		else if((rotate_degree > 135) && (rotate_degree <= 225)) {
			mRotateValue = 2;
			isNormalDegree = true;
		}
		else {
			mRotateValue = 3;
			isNormalDegree = false;
		}

		if(isValidTouch(0, x, y) && !isValidTouch(1, x, y)) {
			result = true;
			int left = x;
			int right = mMainWidth - x;
			int top = y;
			int bottom = mMainHeight - y;

			// More than 70 px from both side edges is the middle band, so that axis does not
			// resize.
			if((x >= 20+50) && (x <= mMainWidth-20-50)) {
				mRightOrLeft = 1;
			}
			if((y >= mRotateBtnSize+20+50) && (y <= mMainHeight-20-50)) {
				mTopOrBottom = 1;
			}

			// The nearer side wins. Example: width 400, x 30 gives right 370 >= left 30, so side 2
			// at rotation 0, or side 3 in quadrant 2 or 3.
			if(mRightOrLeft != 1) {
				if(right >= left) {
					if((mRotateValue == 2) || (mRotateValue == 3)) {
						mRightOrLeft = 3;
					}
					else {
						mRightOrLeft = 2;
					}
				}
				else {
					if((mRotateValue == 2) || (mRotateValue == 3)) {
						mRightOrLeft = 2;
					}
					else {
						mRightOrLeft = 3;
					}
				}
			}
			if(mTopOrBottom != 1) {
				if(bottom >= top) {
					if((mRotateValue == 2) || (mRotateValue == 3)) {
						mTopOrBottom = 5;
					}
					else {
						mTopOrBottom = 4;	
					}
				}
				else {
					if((mRotateValue == 2) || (mRotateValue == 3)) {
						mTopOrBottom = 4;
					}
					else {
						mTopOrBottom = 5;	
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Resizes from the grabbed border by the pointer movement since the last step. The layout size
	 * and translation are changed with the rotation briefly set to 0, and the rotation is put back
	 * at the end.
	 */
	private void zoomAction(float x, float y) {
		int moveLeft = 0;
		int moveTop = 0;
		int curLeft = 0;
		int curTop = 0;
		int afterLeft = 0;
		int afterTop = 0;

		// WRAP_CONTENT or empty layout sizes are replaced by the measured size so the arithmetic
		// below works.
		if (mMainLayout.height <= 0) {
			mMainLayout.height = mMainHeight;
		}
		if (mMainLayout.width <= 0) {
			mMainLayout.width = mMainWidth;
		}

		float rotateDegree = getRotation();
		setRotation(0);

		curLeft = (int) getTranslationX();
		curTop = (int) getTranslationY();
		int originCenterX = curLeft+(mMainLayout.width/2);
		int originCenterY = curTop+(mMainLayout.height/2);

		// When upright, x movement changes the width and y movement the height. Dragging side 2 or
		// side 4 outward (toward smaller coordinates) makes the item grow.
		if (isNormalDegree) {
			if (mRightOrLeft == 3) {
				moveLeft = (int) (x - mPrevZoomX);
			}
			else if (mRightOrLeft == 2) {
				moveLeft = (int) (mPrevZoomX - x);
			}

			if (mTopOrBottom == 4) {
				moveTop = (int) (mPrevZoomY - y);
			}
			else if (mTopOrBottom == 5) {
				moveTop = (int) (y - mPrevZoomY);
			}
		}
		else {
			if (mRightOrLeft == 3) {
				moveLeft = (int) (y - mPrevZoomY);
			}
			else if (mRightOrLeft == 2) {
				moveLeft = (int) (mPrevZoomY - y);
			}

			if (mTopOrBottom == 4) {
				moveTop = (int) (x - mPrevZoomX);
			}
			else if (mTopOrBottom == 5) {
				moveTop = (int) (mPrevZoomX - x);
			}
		}

		moveLeft = (int) (moveLeft / mScreenZoom);
		moveTop = (int) (moveTop / mScreenZoom);

		// when it's over the minimum size, stop it.
		if (mMainLayout.width + moveLeft < mMinWidth) {
			moveLeft = mMinWidth - mMainLayout.width;
		}
		else if (mMainLayout.width + moveLeft > mMaxSize) {
			moveLeft = 0;
		}
		if (mMainLayout.height + moveTop < mMinHeight) {
			moveTop = mMinHeight - mMainLayout.height;
		}
		else if (mMainLayout.height + moveTop > mMaxSize) {
			moveTop = 0;
		}

		// Growing from the left or top edge moves the translation back by the same amount, so the
		// opposite edge stays where it was.
		if (mRightOrLeft == 2) {
			afterLeft = curLeft - moveLeft;
		}
		else {
			afterLeft = curLeft;
		}

		if (mTopOrBottom == 4) {
			afterTop = curTop - moveTop;
		}
		else {
			afterTop = curTop;
		}

		int tempWidth = mMainLayout.width + moveLeft;
		int tempHeight = mMainLayout.height + moveTop;

		int tempTransX = afterLeft;
		int tempTransY = afterTop;

		// For a swapped item the resulting centre is predicted, so the edge test below uses where
		// the item will really end up.
		if (!isNormalDegree) {
			int gapCenterX = tempTransX+(tempWidth/2) - originCenterX;
			int gapCenterY = tempTransY+(tempHeight/2) - originCenterY;

			tempTransX = afterLeft - gapCenterX;
			tempTransY = afterTop - gapCenterY;

			if(mRightOrLeft == 3) {
				tempTransY += gapCenterX;
			}
			else if(mRightOrLeft == 2) {
				tempTransY += gapCenterX;
			}

			if(mTopOrBottom == 4) {
				tempTransX -= gapCenterY;
			}
			else if(mTopOrBottom == 5) {
				tempTransX -= gapCenterY;
			}
		}

		int tempCenterX = tempTransX+(tempWidth/2);
		int tempCenterY = tempTransY+(tempHeight/2);
		boolean isMove = false;

		//Check center point of zoomed item when it touch the edge.
		if (checkOnEdgeX(tempCenterX) || checkOnEdgeY(tempCenterY)) {
			isMove = true;
		}

		// An actual change marks the width as fixed, so onEditTextSizeChanged stops turning it
		// back into wrapping.
		if (moveLeft != 0 || moveTop != 0) {
			isChanged = true;
			isFixedWidth = true;
		}
		mMainLayout.width += moveLeft;
		mMainLayout.height += moveTop;
		setTranslationX(afterLeft);
		setTranslationY(afterTop);
		setEditFrameParams(mMainLayout.width - ex_gap, mMainLayout.height - ex_gap);

		// Upright: if the new centre reaches a view edge, the item is re-centred on its old centre
		// along that axis instead of growing toward the edge.
		if (isNormalDegree) {
			if (isMove) {
				if(checkOnEdgeX(tempCenterX)) {
					int gapCenterX = (afterLeft+(mMainLayout.width/2)) - originCenterX;
					setTranslationX(afterLeft - gapCenterX);
				}
				if(checkOnEdgeY(tempCenterY)) {
					int gapCenterY = (afterTop+(mMainLayout.height/2)) - originCenterY;
					setTranslationY(afterTop - gapCenterY);
				}
			}
		} else {
			int gapCenterX = (afterLeft+(mMainLayout.width/2)) - originCenterX;
			int gapCenterY = (afterTop+(mMainLayout.height/2)) - originCenterY;

			int transX = afterLeft - gapCenterX;
			int transY = afterTop - gapCenterY;
			setTranslationX(transX);
			setTranslationY(transY);

			if (!isMove) {
				if(mRightOrLeft == 3) {
					transY = transY + gapCenterX;
				}
				else if(mRightOrLeft == 2) {
					transY = transY + gapCenterX;
				}
				if(mTopOrBottom == 4) {
					transX = transX - gapCenterY;
				}
				else if(mTopOrBottom == 5) {
					transX = transX - gapCenterY;
				}
				setTranslationX(transX);
				setTranslationY(transY);
			}
			else {
				if(checkOnEdgeX(tempCenterX) && checkOnEdgeY(tempCenterY)) {
					// on both edges the centered position is kept
				}
				else if(checkOnEdgeX(tempCenterX)) {
					if(mRightOrLeft == 3) {
						transY = transY + gapCenterX;
					}
					else if(mRightOrLeft == 2) {
						transY = transY + gapCenterX;
					}
					setTranslationY(transY);
				}
				else if(checkOnEdgeY(tempCenterY)) {
					if(mTopOrBottom == 4) {
						transX = transX - gapCenterY;
					}
					else if(mTopOrBottom == 5) {
						transX = transX - gapCenterY;
					}
					setTranslationX(transX);
				}
			}
		}

		// The reference point moves only on the screen axis that produced a size change, so a
		// clamped axis keeps building up the drag.
		if ((isNormalDegree && moveLeft != 0)
				|| (!isNormalDegree && moveTop != 0)) {
			mPrevZoomX = x;
		}
		if ((isNormalDegree && moveTop != 0)
				|| (!isNormalDegree && moveLeft != 0)) {
			mPrevZoomY = y;
		}
		setEditLayout(mMainLayout.width, mMainLayout.height);
		setRotation(rotateDegree);
		requestLayout();
	}

	/**
	 * Outside input mode and outside a resize, raises the stored size and the layout size to
	 * mMinWidth and mMinHeight and resizes the frame to match.
	 */
	private void setEditLayout(int width, int height) {
		if(!isInputMode && !isZoom) {
			if(mMainHeight < mMinHeight) {
				mMainHeight = mMinHeight;
				mMainLayout.height = mMinHeight;
				setEditFrameParams(mMainWidth - ex_gap, mMainHeight - ex_gap);
			}
			if(mMainWidth < mMinWidth) {
				mMainWidth = mMinWidth;
				mMainLayout.width = mMinWidth;
				int h = mMainLayout.height - ex_gap;
				if(mMainLayout.height == LayoutParams.WRAP_CONTENT) {
					h = LayoutParams.WRAP_CONTENT;
				}
				setEditFrameParams(mMainWidth - ex_gap, h);
			}
		}
	}
	
	/**
	 * Runs after a resize ends. It widens the item to at least one line height plus the gaps,
	 * wraps the height if the lines no longer fit, and shifts the item up when it runs below the
	 * view. If it still cannot fit, the snapshot taken at the start of the resize is restored.
	 */
	private void zoomCheck() {
		int left;
		int top;
		int width;
		int height;
		int framewidth;
		int frameheight;
		boolean setLayout = false;
		int lineCount = mEditText.getLineCount();
		int lineHeight = mEditText.getLineHeight();

		left = (int) getTranslationX();
		top = (int) getTranslationY();
		width = mMainLayout.width;
		height = mMainLayout.height;
		//too narrow
		if(mMainWidth < mWidthGap + lineHeight) {
			width = lineHeight + mWidthGap;
			setLayout = true;
		}
		//too short
		if(mMainHeight < lineCount*lineHeight + mHeightGap){
			height = LayoutParams.WRAP_CONTENT;
			setLayout = true;
		}
		if(setLayout) {
			framewidth = width - ex_gap;
			frameheight = height - ex_gap - mRotateBtnSize;
			if(width == LayoutParams.WRAP_CONTENT) {
				framewidth = LayoutParams.WRAP_CONTENT;
			}
			if(height == LayoutParams.WRAP_CONTENT) {
				frameheight = LayoutParams.WRAP_CONTENT;
			}
			mMainLayout.width = width;
			mMainLayout.height = height;
			setTranslationX(left);
			setTranslationY(top);
			setEditFrameParams(framewidth, frameheight);
			setEditLayout(mMainLayout.width, mMainLayout.height);
		}
		if((top + lineCount*lineHeight + mHeightGap) > mViewHeight) {
			int gap = (top + lineCount*lineHeight + mHeightGap) - mViewHeight;
			if((top - gap) < 0) {
				mMainLayout.width = mPrevWidth;
				mMainLayout.height = mPrevHeight;
				setTranslationX(mPrevLeft);
				setTranslationY(mPrevTop);
				frameheight = mPrevHeight == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : mPrevHeight - ex_gap;
				setEditFrameParams(mPrevWidth - ex_gap, frameheight);
				setEditLayout(mMainLayout.width, mMainLayout.height);
			}
			else {
				setTranslationX(left);
				setTranslationY(top-gap);
			}
		}
		if(mMainHeight > mViewHeight) {
			mMainLayout.width = mPrevWidth;
			mMainLayout.height = mPrevHeight;
			setTranslationX(mPrevLeft);
			setTranslationY(mPrevTop);
			frameheight = mPrevHeight == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : mPrevHeight - ex_gap;
			setEditFrameParams(mPrevWidth - ex_gap, frameheight);
			setEditLayout(mMainLayout.width, mMainLayout.height);
		}
	}

	/**
	 * Keeps mMainWidth and mMainHeight equal to the measured size and rebuilds the background
	 * drawable for it.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMainWidth = w;
		mMainHeight = h;
		if(SkyPenFeature.USE_ARABIC_TEST && !isZoom) {
			moveMainLayoutRTL(w, oldw);
		}
		setBackStyle();
	}
	
	/**
	 * Called by CustomEditText when its size changes; skipped during a resize and until the next
	 * touch after one. It switches the item between wrapping and fixed sizes so that the frame
	 * follows the text. A layout size of 0 or less means WRAP_CONTENT or MATCH_PARENT.
	 */
	@Override
	public void onEditTextSizeChanged(int w, int h) {
		if(!isZoom && !isAfterZoom) {
			int left;
			int top;
			int width;
			int height;
			int framewidth;
			int frameheight;
			boolean setLayout = false;
			mEditHeight = h;
			left = (int) getTranslationX();
			top = (int) getTranslationY();
			int lineHeight = mEditText.getLineHeight();
			width = mMainWidth;
			height = mMainHeight;
			framewidth = mMainWidth - ex_gap;
			frameheight = mMainHeight - ex_gap;

			if(!isInputMode) {
				// An item narrower than the gaps plus one line height cannot show a character, so
				// its width becomes WRAP_CONTENT.
				if(mMainWidth < (mWidthGap + lineHeight)) {
					if(mMainLayout.height <= 0) {
						height = LayoutParams.WRAP_CONTENT;
						frameheight = LayoutParams.WRAP_CONTENT;
					}
					else {
						height = mMainHeight;
						frameheight = height - ex_gap;
					}
					width = LayoutParams.WRAP_CONTENT;
					framewidth = LayoutParams.WRAP_CONTENT;
					mMainLayout.width = width;
					mMainLayout.height = height;
					setTranslationX(left);
					setTranslationY(top);
					setEditFrameParams(framewidth, frameheight);
				}
			}
			//when input mode
			else {
				// In input mode, a single line wraps its width unless a resize fixed it. A
				// multi-line wrapping item is fixed at its current width, so later text breaks
				// into new lines instead of widening the item.
				if(mEditText.getLineCount() <= 1){
					if(!isFixedWidth) {
						if(mMainLayout.height <= 0) {
							height = LayoutParams.WRAP_CONTENT;
							frameheight = LayoutParams.WRAP_CONTENT;
						}
						else {
							height = mMainHeight;
							frameheight = height - ex_gap;
						}
						width = LayoutParams.WRAP_CONTENT;
						framewidth = LayoutParams.WRAP_CONTENT;
						setLayout = true;
					}
				}
				else {
					if(mMainLayout.width == LayoutParams.WRAP_CONTENT) {
						if(mMainLayout.height <= 0) {
							height = LayoutParams.WRAP_CONTENT;
							frameheight = LayoutParams.WRAP_CONTENT;
						}
						else {
							height = mMainHeight;
							frameheight = height - ex_gap;
						}
						width = mMainWidth;
						framewidth = mMainWidth - ex_gap;
						setLayout = true;
					}
				}
				if(setLayout) {
					mMainLayout.width = width;
					mMainLayout.height = height;
					setTranslationX(left);
					setTranslationY(top);
					setEditFrameParams(framewidth, frameheight);
				}
				if(mMainWidth < (mWidthGap + lineHeight)) {
					if(mMainLayout.height <= 0) {
						height = LayoutParams.WRAP_CONTENT;
						frameheight = LayoutParams.WRAP_CONTENT;
					}
					else {
						height = mMainHeight;
						frameheight = height - ex_gap;
					}
					width = LayoutParams.WRAP_CONTENT;
					framewidth = LayoutParams.WRAP_CONTENT;
					mMainLayout.width = width;
					mMainLayout.height = height;
					setTranslationX(left);
					setTranslationY(top);
					setEditFrameParams(framewidth, frameheight);
				}
				//too small
				if((h + mHeightGap) >= mMainHeight || mMainHeight == mMinHeight) {
					if(mMainLayout.width == LayoutParams.WRAP_CONTENT) {
						width = LayoutParams.WRAP_CONTENT;
						framewidth = LayoutParams.WRAP_CONTENT;
					}
					else {
						width = mMainWidth;
						framewidth = mMainLayout.width - ex_gap;
					}
					mMainLayout.width = width;
					mMainLayout.height = LayoutParams.WRAP_CONTENT;
					setTranslationX(left);
					setTranslationY(top);
					setEditFrameParams(framewidth, LayoutParams.WRAP_CONTENT);
				}
				// Finally, any fixed side is raised to its minimum and the layout is applied
				// again.
				if(mMainLayout.height <= 0) {
					height = LayoutParams.WRAP_CONTENT;
					frameheight =  LayoutParams.WRAP_CONTENT;
				}
				else {
					mMainHeight = (mMainHeight < mMinHeight)? mMinHeight : mMainHeight;
					height = mMainHeight;
					frameheight = height - ex_gap;
				}
				if(mMainLayout.width <= 0) {
					width = LayoutParams.WRAP_CONTENT;
					framewidth =  LayoutParams.WRAP_CONTENT;
				}
				else {
					mMainWidth = (mMainWidth < mMinWidth)? mMinWidth : mMainWidth;
					width = mMainWidth;
					framewidth = width - ex_gap;
				}
				mMainLayout.width = width;
				mMainLayout.height = height;
				setTranslationX(left);
				setTranslationY(top);
				setEditFrameParams(framewidth, frameheight);
				setEditLayout(mMainLayout.width, mMainLayout.height);
			}
		}
	}

	@Override
	public void activateEditMode(boolean active) {
		setEditMode(active);
	}

	/**
	 * Returns the angle of the point around the centre, clockwise from the top: atan plus 90
	 * degrees on the right, plus 270 on the left, and 0 when x equals the centre. The result is
	 * rounded down to an even degree; for example, a point down-right at 45 degrees gives 135,
	 * which becomes 134.
	 */
	private double getRotateDegree(float x, float y, float centerX, float centerY) {
		double radian = 0;
		if(x > centerX) 		radian = Math.atan(((y - centerY) / (x - centerX))) + Math.PI/2;
		else if(x < centerX)	radian = Math.atan(((y - centerY) / (x - centerX))) + Math.PI*3/2;
		double degree = Math.toDegrees(radian);
		if ( !(Double.compare((degree % 2), 0) == 0) ) {
			degree -= (degree % 2);
		}
		return degree;
	}
	/**
	 * Turns the start and current pointer positions into angles around the item centre. It sets
	 * the rotation from their difference plus mPrevDegree, wrapped into [0, 360), and stores it in
	 * mNowRotation for use after input mode.
	 */
	private void rotateAction(float x, float y) {
		float rotateCenter_X = getWidth()/2;
		float rotateCenter_Y = getHeight()/2;
		double startDeg = getRotateDegree(mPrevRotX, mPrevRotY, rotateCenter_X, rotateCenter_Y);
		double endDeg = getRotateDegree(x, y, rotateCenter_X, rotateCenter_Y);
		double rotateAngle = (endDeg - startDeg) + mPrevDegree;
		rotateAngle %= 360;
		if (rotateAngle < 0) {
			rotateAngle += 360;
		}
		setRotation((int) rotateAngle);
		mNowRotation = (float) rotateAngle;
		mPrevDegree = rotateAngle;
		requestLayout();
	}

	/**
	 * True within mEdgeTolerance of either side of the view.
	 */
	private boolean checkOnEdgeX(int x){
		if (x < mEdgeTolerance || x > mViewWidth - mEdgeTolerance){
			return true;
		}
		return false;
	}

	private boolean checkOnEdgeY(int y){
		if ( y < mEdgeTolerance || y > mViewHeight - mEdgeTolerance){
			return true;
		}
		return false;
	}
	
	public void setHint(String hint) {
		if(mEditText != null) {
			mEditText.setHint(hint);
		}
	}
	
	public int getItemAttr() {
		return mItemAttr;
	}
	
	public void setItemAttr(int attr) {
		mItemAttr = attr;
	}

	/**
	 * Rates below 1 are stored as 1, so dividing by the zoom never enlarges a distance.
	 */
	public void setScreenZoomRate(float rate) {
		if(rate < 1.0f) {
			mScreenZoom = 1.0f;
		}
		else {
			mScreenZoom = rate;
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs after the children are drawn, so every redraw can pan the host to keep the caret
		// visible.
		cursorPositionCheck();
	}
	
	public void setPrivateImeOptions(String type) {
		if(mEditText != null) {
			mEditText.setPrivateImeOptions(type);
		}
	}
	
	public String getPrivateImeOptions() {
		return (mEditText != null) ? mEditText.getPrivateImeOptions() : null;
	}
	
	/**
	 * Restores a multi-line, auto-correcting input type with capitalised sentences; setEditFocus
	 * calls it after clearing private IME options.
	 */
	private void setEditTextProperty() {
		if(mEditText != null) {
			mEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			mEditText.setSingleLine(false);
		}
	}
	
	public void stopHandler() {
		if(mHandler != null) {
			mHandler.removeMessages(SkyPenConst.CALL_IME_HANDLER_MSG);
		}
	}
	
	/**
	 * The composing range is kept in the two fields, not as spans on the text.
	 */
	private void removeComposingSpans(Spannable text) {
		mComposiogStart = -1;
		mComposiogEnd = -1;
    }
	
	private int getComposingSpanStart(Spannable text) {
		return mComposiogStart;
	}
	
	private int getComposingSpanEnd(Spannable text) {
		return mComposiogEnd;
	}
	
	/**
	 * Returns an empty Editable with its cursor at 0 when the edit text has none, and null once
	 * the edit text is gone.
	 */
	public Editable getEditable() {
		if(mEditText == null) return null;
		Editable editable = mEditText.getEditableText();
		if(editable == null) {
			editable = Editable.Factory.getInstance().newEditable("");
			Selection.setSelection(editable, 0);
		}
		return editable;
	}
	
	/**
	 * Replaces the composing range if one is set, otherwise the ordered and clamped selection,
	 * then records the inserted text as the new composing range. Example: "abc" with the cursor at
	 * 3 and no composing range, inserting "d", gives "abcd" with range 3..4.
	 */
	private void replaceText(CharSequence text, int newCursorPosition, boolean composing) {
		Editable content = getEditable();
		if(content == null || mEditText == null) return;
		int a = getComposingSpanStart(content);
		int b = getComposingSpanEnd(content);
		if (b < a) {
			int tmp = a;
			a = b;
			b = tmp;
		}
		if (a != -1 && b != -1) {
			removeComposingSpans(content);
		} else {
			a = Selection.getSelectionStart(content);
			b = Selection.getSelectionEnd(content);
			if (a < 0) {
				a = 0;
			}
			if (b < 0) {
				b = 0;
			}
			if (b < a) {
				int tmp = a;
				a = b;
				b = tmp;
			}
		}
		if (b > content.length()) {
			b = content.length();
		}
		if (newCursorPosition < 0) {
			newCursorPosition = 0;
		}
		Selection.setSelection(content, newCursorPosition > content.length()? content.length():newCursorPosition);
		content.replace(a, b, text);
		mComposiogStart = a;
		mComposiogEnd = text.length() + a;
	}
	
	private boolean finishComposingText() {
		Editable content = getEditable();
		if (content != null) {
			removeComposingSpans(content);
		}
		return true;
	}
	
	/**
	 * Handwriting insert: an unfocused item first enters handwriting input mode. Finishing
	 * composing makes the text go in at the cursor rather than replace the previous insert.
	 */
	public void addText(String str) {
		if(mEditText == null) return;
		if(!mEditText.isFocused()) {
			setHWinputMode();
		}
		
		finishComposingText();
		Editable editable = mEditText.getEditableText();
		int selectionStart = Selection.getSelectionStart(editable);
		replaceText(str, selectionStart, true);
		cursorPositionCheck();
		invalidate();
	}
	
	/**
	 * Deletes the single character before the selection start; nothing happens at the start of the
	 * text.
	 */
	public void backSpace() {
		if(mEditText == null) return;
		Editable editable = mEditText.getEditableText();
		if ((mEditText.length() > 0)
				&& (mEditText.getSelectionStart() > 0)) {
			editable.delete(mEditText.getSelectionStart() - 1,
					mEditText.getSelectionStart());
		}
	}
	
	/**
	 * Does not finish composing, so it replaces the range last written by replaceText. For
	 * example, addText("hel") followed by rePlace("hello") turns "hel" into "hello".
	 */
	public void rePlace(String str) {
		if(mEditText == null) return;
		Editable editable = mEditText.getEditableText();
		int selectionStart = Selection.getSelectionStart(editable);
		
		replaceText(str, selectionStart, false);
	}
	
	/**
	 * Directions 0 to 3 move the cursor left, right, up and down, 4 inserts a space, and any other
	 * value does nothing.
	 */
	public void moveCorsor(int Direction) {
		if(mEditText == null) return;
		Editable editable = mEditText.getEditableText();
		Layout layout = mEditText.getLayout();
		finishComposingText();
		if (editable != null && layout != null) {
			switch (Direction) {
			case 0:
				Selection.moveLeft(editable, layout);
				break;
			case 1:
				Selection.moveRight(editable, layout);
				break;
			case 2:
				Selection.moveUp(editable, layout);
				break;
			case 3:
				Selection.moveDown(editable, layout);
				break;
			case 4:
				int selectionStart = Selection.getSelectionStart(editable);
				editable.insert(selectionStart, " ");
				break;
			}
		}
	}
	
	public boolean getChecked() {
		return isChecked;
	}

	/**
	 * Does nothing without a check box and, unlike a touch on the box, does not notify
	 * mViewListener.
	 */
	public void setChecked(boolean check) {
		if(mCheckBox != null) {
			isChecked = check;
			if(check) {
				mCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_btn_check_on_holo_light));
			}
			else {
				mCheckBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_btn_check_off_holo_light));
			}
		}
	}
	
	public void setViewListener(ViewListener listener) {
		mViewListener = listener;
	}
	
	public void backKeyPressedOnEditText() {
		if(mListener != null) {
			mListener.backKeyPressedOnAddText();
		}
	}
	
	@Override
	public int getItemTag() {
		return mItemTag;
	}
	
	public void setItemTag(int tag) {
		mItemTag = tag;
	}
	
	public long getDateInfo() {
		return mDateInfo;
	}
	
	/**
	 * A null text uses the formatted date of time; the text is then drawn again with the current
	 * style.
	 */
	public void setDateInfo(long time, String text) {
		mDateInfo = time;
		if(text == null) {
			mTextString = Util.getDateOnlyString(mContext, time, false);
		}
		else {
			mTextString = text;
		}
		setFontStyle(mFontInfo);
	}
	
	public CustomEditText getEditText() {
		return mEditText;
	}
	
	public void showCenterHandle() {
		if(mListener != null) {
			mListener.showCenterHandle(this);
		}
	}
	
	/**
	 * Runs the delayed actions posted by onTouchAction and setEditFocus on the thread that created
	 * this item.
	 */
	private class TextHandler extends Handler {
	
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SkyPenConst.LONG_CLICK_HANDLER_MSG:
				// The long click is skipped while the frame is activated, that is during a resize
				// or rotation.
				if(mListener != null && !mEditFrame.isActivated()) {
					mListener.addItemLongClick(AddText.this, 3, msg.arg1, msg.arg2);
				}
				break;
				
			case SkyPenConst.CALL_IME_HANDLER_MSG:
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The input connection is restarted before the soft keyboard is shown.
				imm.restartInput(mEditText);
				imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
				break;
			}
		}
	}
	
	/**
	 * When the item grows wider, it moves left by the growth divided by the zoom, so its right
	 * edge stays in place. If that would pass 0, a newline is inserted at the cursor instead.
	 * Example: width 450 to 500, zoom 1, left 100 gives left 50. The first layout (oldw 0) is
	 * skipped.
	 */
	private void moveMainLayoutRTL(int w, int oldw) {
		int gap = w - oldw;
		if(gap != 0 && oldw != 0) {
			int left = (int) getTranslationX();
			gap = (int) (gap / mScreenZoom);
			left = left - gap;
			if(left < 0) {
				Editable editable = mEditText.getEditableText();
				int selectionStart = Selection.getSelectionStart(editable);
				replaceText("\n", selectionStart, false);
			}
			else {
				setTranslationX(left);
				requestLayout();
			}
		}
	}
	
	/**
	 * Ends any gesture. After a resize that changed the size, it sets isAfterZoom and runs
	 * zoomCheck, then clears the flags and restores the text colour.
	 */
	private void touchActionUp() {
		if(mHandler != null) {
			mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
		}
		if(mListener != null) {
			mListener.addItemClickCheck(this, false);
		}
		if(isZoom) {
			if(isChanged) {
				isAfterZoom = true;
				zoomCheck();
			}
			isZoom = false;
			isChanged = false;
			mEditFrame.setActivated(false);
			mRotateBtn.setActivated(false);
			mEditText.setTextColor(mFontInfo.mColor);
		}
		else if(isRotate) {
			isRotate = false;
			mRotateBtn.setActivated(false);
			mEditFrame.setActivated(false);
		}
		if(mEditFrame.isSelected()) {
			mEditFrame.setSelected(false);
		}
		
		isEnableMove = true;
	}
	
	/**
	 * Sets the modes directly rather than through setInputMode, so no listener is called and no
	 * soft keyboard appears; setEditFocus then does nothing while this mode is on.
	 */
	public void setHWinputMode() {
		if(mEditText == null) return;
		isEditMode = true;
		isHWInputMode = true;
		isInputMode = true;
		mEditText.setCursorVisible(true);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		if (mItemAttr == -1) mItemAttr = 1;
		setRotation(0);
		setEditFrameDrawable(FrameType.INPUT);
		setInputLayout();
	}

	/**
	 * Children are always measured at the size in mMainLayout; a WRAP_CONTENT side is measured to
	 * its content (what makeMeasureSpec made of a negative size for apps targeting API 17).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidthMeasureSpec;
		int childHeightMeasureSpec;
		if (isInputMode) {
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mMainLayout.width, MeasureSpec.EXACTLY);
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMainLayout.height, MeasureSpec.EXACTLY);
		} else {
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mMainLayout.width, MeasureSpec.EXACTLY);
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMainLayout.height, MeasureSpec.EXACTLY);
		}
		if (mMainLayout.width < 0) {
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		if (mMainLayout.height < 0) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	/**
	 * The frame and the background layer always get the same size.
	 */
	private void setEditFrameParams(int width, int height) {
		if(mEditFrame != null && mBackColorLayout != null) {
			((LayoutParams)mEditFrame.getLayoutParams()).width = width;
			((LayoutParams)mEditFrame.getLayoutParams()).height = height;
			((LayoutParams)mBackColorLayout.getLayoutParams()).width = width;
			((LayoutParams)mBackColorLayout.getLayoutParams()).height = height;
		}
	}
	
	/**
	 * Copies only the background fields and redraws the background.
	 */
	public void setBackStyle(FontInfoByte font) {
		mFontInfo.mBackFillColor = font.mBackFillColor;
		mFontInfo.mBackLineColor = font.mBackLineColor;
		mFontInfo.mBackLineSize = font.mBackLineSize;
		setBackStyle();
	}

	/**
	 * The background drawable is made at frame size, and only when neither side exceeds mMaxSize.
	 */
	private void setBackStyle() {
		if (mBackColorLayout != null) {
			int width = mMainWidth - ex_gap;
			int height = mMainHeight - ex_gap - mRotateBtnSize;

			if( width <= mMaxSize && height <= mMaxSize ){
				mBackColorLayout.setBackgroundDrawable(Util.getTextBackDrawable(mContext, width, height, mFontInfo));
			}
		}
	}
	
	public int getBackFillColor() {
		return mFontInfo.mBackFillColor;
	}
	
	public int getBackLineSize() {
		return mFontInfo.mBackLineSize;
	}
	
	public int getBackLineColor() {
		return mFontInfo.mBackLineColor;
	}
	
	/**
	 * Notified when a touch on the check box toggles it.
	 */
	public interface ViewListener {
		public void onTextCheckChanged(RelativeLayout item, boolean check);
	}
}
