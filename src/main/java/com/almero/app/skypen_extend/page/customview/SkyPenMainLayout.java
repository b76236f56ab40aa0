/*
 * A RelativeLayout that places the folder (left), list (middle) and view (right) panes and a sub
 * list pane, and moves and resizes them with an ObjectAnimator whose property names resolve to the
 * public set...Anim setters below. The pane fields are found in onFinishInflate, so
 * setDevicePortWidth or setDeviceLandWidth must come after inflation. Those two methods fix the
 * widths that every later transition reads. The portrait transitions run through changePaneState
 * and the landscape ones through changeWidePaneState; both record the target in mPaneState and
 * hand start and end values to startLayoutAnimation, whose listener shows or hides panes.
 * showFolderOpenAni and showFolderCloseAni set up a zoom-and-fade of a folder snapshot that
 * dispatchDraw steps one frame at a time.
 */
package com.almero.app.skypen_extend.page.customview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

/**
 * Main layout of the note list screen. Moves and resizes the folder, list and
 * view panes between the pane states.
 */
public class SkyPenMainLayout extends RelativeLayout {
	private static final boolean ANIMATION_DEBUG = false;
	/**
	 * Length of an animated transition in milliseconds; a transition runs with 0 instead when the
	 * previous state was STATE_UNINITIALIZED.
	 */
	private static final int ANIMATION_DURATION = 200;
	private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);
	/**
	 * States 0 to 3 also index the rows of mShowHideViews, so their values must stay in step with
	 * that table; states 0 and 1 are passing states that changePaneState replaces with 5 and 4
	 * before it returns.
	 */
	private static final int STATE_FOLDER_TO_LIST = 0;
	private static final int STATE_LIST_TO_FOLDER = 1;
	public static final int STATE_WIDE_VISIBLE = 2;
	public static final int STATE_FOLDER_SUB_FOLDER_VISIBLE = 3;
	private static final int STATE_FOLDER_VISIBLE = 4;
	private static final int STATE_LIST_VISIBLE = 5;
	public static final int STATE_FOLDER_FULL_VISIBLE = 6;
	public static final int STATE_SUB_FOLDER_FULL_VISIBLE = 7;
	public static final int STATE_WIDE_LIST_VISIBLE = 8;
	private static final int STATE_UNINITIALIZED = -1;

	/**
	 * Bits OR-ed together by getVisiblePanes.
	 */
	public static final int PANE_RIGHT = 0x01;
	public static final int PANE_MIDDLE = 0x02;
	public static final int PANE_LEFT = 0x04;

	// Names of the animated properties, resolved to the set...Anim() setters
	private static final String PROP_SUB_FOLDER_LIST_LEFT = "NoteListLeftAnim";
	/**
	 * PROP_SUB_FOLDER_LIST_LEFT and this constant hold the same strings as PROP_NOTE_LIST_LEFT and
	 * PROP_NOTE_LIST_WIDTH, so the "sub folder" values in changeWidePaneState move and resize the
	 * middle pane through setNoteListLeftAnim and setNoteListWidthAnim.
	 */
	private static final String PROP_SUB_FOLDER_LIST_WIDTH = "NoteListWidthAnim";
	private static final String PROP_FOLDER_LIST_LEFT = "FolderLeftAnim";
	private static final String PROP_FOLDER_LIST_WIDTH = "FolderWidthAnim";
	private static final String PROP_NOTE_LIST_LEFT = "NoteListLeftAnim";
	private static final String PROP_NOTE_LIST_WIDTH = "NoteListWidthAnim";
	/**
	 * Resolves to setNoteListTopAnim, which sets the translationY of the sub list pane.
	 */
	private static final String PROP_NOTE_LIST_TOP = "NoteListTopAnim";

	/**
	 * Second index into a row of mShowHideViews: slot 0 lists views shown when the animation
	 * starts, slot 1 lists views hidden when it ends.
	 */
	private final int INDEX_VISIBLE = 0;
	private final int INDEX_GONE = 1;

	/**
	 * Rows 0 to 3 match the state constants of the same value; it is filled in onFinishInflate and
	 * read only for states 0, 1, 2 and 3.
	 */
	private View[][][] mShowHideViews;

	/**
	 * Both transition methods return at once when asked for this same state, and they skip
	 * animation when it is STATE_UNINITIALIZED (-1).
	 */
	private int mPaneState = STATE_UNINITIALIZED;
	/**
	 * Kept so that the next startLayoutAnimation can cancel a transition still in progress.
	 */
	private Animator mLastAnimator;
	private AnimatorListener mLastAnimatorListener;
	private View mLeftPane;
	private View mLeftShadow;
	private View mMiddlePane;
	private View mRightPane;
	private View mListPane;
	/**
	 * Left pane width in landscape, computed by setDeviceLandWidth; it stays 0 until that method
	 * runs.
	 */
	private int mLeftWidth;

	/**
	 * Below 1 while the folder zoom is in progress; dispatchDraw adds 0.1 per frame until it
	 * reaches 1.
	 */
	private float mRatio = 1.0F;
	/**
	 * Snapshot of the left pane drawn during the zoom; dispatchDraw recycles it and sets it to
	 * null once mRatio reaches 1.
	 */
	private Bitmap mFolderBackup;
	/**
	 * Chooses the zoom direction in dispatchDraw: true scales the live children, false draws the
	 * shrinking snapshot over them.
	 */
	private boolean mOpen;

	/**
	 * Holds the screen width passed to whichever of the two width setters ran last, portrait or
	 * landscape.
	 */
	private int mDevicePortWidth;

	/**
	 * mListHight_one - mListHight_hide is the translationY that parks the sub list pane;
	 * mListHight_hide is the translationY used when it slides into view.
	 */
	private int mListHight_hide;

	private int mListHight_one;
	static final int HANDLE_EVENT_UPDATE = 1;

	/**
	 * Each constructor reads the two sub list heights in pixels from the dimension resources.
	 */
	public SkyPenMainLayout(Context context) {
		super(context);
		mListHight_hide = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_Height);
		mListHight_one = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_one);
	}

	public SkyPenMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListHight_hide = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_Height);
		mListHight_one = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_one);
	}

	public SkyPenMainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mListHight_hide = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_Height);
		mListHight_one = context.getResources().getDimensionPixelSize(
				R.dimen.sub_list_one);
	}

	/**
	 * Drops pane references and the snapshot when the layout leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clear();
	}

	/**
	 * After this the pane fields are null, and methods such as changePaneState and setThumbMode
	 * dereference mLeftShadow without a check, so they must not be called afterwards.
	 */
	public void clear() {
		mLeftPane = null;
		mMiddlePane = null;
		mRightPane = null;
		mListPane = null;
		mLeftShadow = null;
		if (mFolderBackup != null) {
			mFolderBackup.recycle();
			mFolderBackup = null;
		}

		mShowHideViews = null;
		mLastAnimator = null;
		mLastAnimatorListener = null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These lookups are what the later width and transition methods rely on; mListPane is
		// found later, in the width setters.
		mLeftPane = findViewById(R.id.folderLayout);
		mMiddlePane = findViewById(R.id.listLayout);
		mRightPane = findViewById(R.id.viewLayout);
		mLeftShadow = findViewById(R.id.folderLayout_shadow);

		// PANE_LEFT is 4, the same value as STATE_FOLDER_VISIBLE, so the layout starts out in that
		// state and a first showFolderPane call returns at once.
		mPaneState = PANE_LEFT;

		// Views to show at the start and hide at the end of a transition,
		// indexed by the target state.
		mShowHideViews = new View[][][] {
				{ { mMiddlePane }, { mRightPane, mLeftPane } }, // Folder to List
				{ { mLeftPane }, { mMiddlePane, mRightPane } }, // List to Folder
				{ { mLeftPane, mRightPane }, { mMiddlePane } }, // Show Wide pane
				{ { mLeftPane, mMiddlePane }, { mRightPane } }, // Show Sub Folder pane
		};

	}

	/**
	 * Applies the portrait layout.
	 * 
	 * @param value
	 *            the device screen width.
	 */
	public void setDevicePortWidth(int value) {
		// A width of 0 is ignored; otherwise the folder and list panes each take the full width
		// and only the left pane stays visible.
		if (value != 0) {
			// The shadow and sub list panes are looked up again here; mListPane may be absent in
			// this layout, hence the null check below.
			mLeftShadow = findViewById(R.id.folderLayout_shadow);
			mListPane = findViewById(R.id.sub_list_layout);

			mDevicePortWidth = value;
			setViewWidth(mLeftPane, mDevicePortWidth);
			setViewWidth(mMiddlePane, mDevicePortWidth);
			mLeftShadow.setVisibility(View.GONE);
			mMiddlePane.setVisibility(View.GONE);
			mRightPane.setVisibility(View.GONE);

			if (mListPane != null) {
				mListPane.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the landscape layout.
	 * 
	 * @param value
	 *            the device landscape screen width.
	 */
	public void setDeviceLandWidth(int value) {

		// A width of 0 is ignored; the landscape width is stored in mDevicePortWidth, which all
		// wide transitions read.
		if (value != 0) {

			mDevicePortWidth = value;

			// left pane takes 47% of the width
			mLeftWidth = (int) ((mDevicePortWidth) * 0.47f);

			// Example: a width of 2560 gives mLeftWidth = (int)(2560 * 0.47) = 1203 and rightWidth
			// = 1357.
			int rightWidth = mDevicePortWidth - mLeftWidth;

			setViewWidth(mLeftPane, mLeftWidth);
			setViewWidth(mMiddlePane, rightWidth);
			// The right pane gets the full width and is offset by a left margin of mLeftWidth
			// below.
			setViewWidth(mRightPane, mDevicePortWidth);

			mListPane = findViewById(R.id.sub_list_layout);
			mListPane.setVisibility(View.GONE);
			// Parks the sub list pane at the hidden offset, the same value closeListPane and most
			// wide transitions use as the list top.
			mListPane.setTranslationY(mListHight_one - mListHight_hide);

			LayoutParams pram = (LayoutParams) mRightPane.getLayoutParams();

			pram.leftMargin = mLeftWidth;

			// With 2560 and 1203 this is 1203 * 2 - 2560 = -154, the same middle-pane left value
			// the wide states use; STATE_FOLDER_SUB_FOLDER_VISIBLE animates it to mLeftWidth.
			mMiddlePane.setTranslationX(mLeftWidth * 2 - mDevicePortWidth);
			// These views and sub_list_layout must exist in this layout, since their layout params
			// are dereferenced without null checks.
			View lock = this.findViewById(R.id.lock_layout);
			View empty = this.findViewById(R.id.empty_view_layout);
			View button = this.findViewById(R.id.view_buttons);
			View list = this.findViewById(R.id.sub_list_layout);
			lock.getLayoutParams().width = rightWidth;
			empty.getLayoutParams().width = rightWidth;
			button.getLayoutParams().width = rightWidth;
			list.getLayoutParams().width = rightWidth;

		}
	}

	/**
	 * adjust thumb, edit note mode
	 * 
	 * @param isThumb
	 *            thumbnail mode
	 */
	public void setThumbMode(boolean isThumb) {
		mRightPane.setBackgroundResource(R.drawable.v_note_thumbnail_note_bg03_land);

		// In the two wide states the shadow beside the folder pane is made visible.
		if (mPaneState == STATE_WIDE_VISIBLE || mPaneState == STATE_WIDE_LIST_VISIBLE) {

			mLeftShadow.setVisibility(View.VISIBLE);
		}
	}

	// -----------------------------------------------------------
	// -- SavedState handling
	// -----------------------------------------------------------
	private static class SavedState extends BaseSavedState {
		/**
		 * Pane state written to and read from the parcel; the two must keep the same order after
		 * the superclass state.
		 */
		int mPaneState;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			mPaneState = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mPaneState);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Stores the current pane state with the superclass state.
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.mPaneState = mPaneState;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast holds because onSaveInstanceState always returns a SavedState.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

	}

	// ----------------------------------------------------------
	// -- Public interface
	// ----------------------------------------------------------
	public int getVisiblePanes() {
		// INVISIBLE and GONE both count as hidden; for example, left and right visible gives 0x04
		// | 0x01 = 5.
		int ret = 0;
		if (mLeftPane.getVisibility() == View.VISIBLE) {
			ret |= PANE_LEFT;
		}
		if (mMiddlePane.getVisibility() == View.VISIBLE) {
			ret |= PANE_MIDDLE;
		}
		if (mRightPane.getVisibility() == View.VISIBLE) {
			ret |= PANE_RIGHT;
		}
		return ret;
	}

	public int getPaneState() {
		return mPaneState;
	}

	// ----------------------------------------------------------
	// -- Animation code, UI behavior

	/**
	 * Starts the folder open animation.
	 */
	public void showFolderOpenAni() {
		// Stores the bitmap Util.getLayoutBitmap returns for the left pane at its current size;
		// setting mRatio to 0.8 starts the zoom in dispatchDraw on the next frames.
		mFolderBackup = Util.getLayoutBitmap((ViewGroup) mLeftPane, mLeftPane.getWidth(), mLeftPane.getHeight());
		mRatio = 0.8f;

		mOpen = true;
	}

	public void showFolderCloseAni() {
		// Same setup as the open zoom, but with mOpen false dispatchDraw draws the snapshot
		// shrinking over the children.
		mFolderBackup = Util.getLayoutBitmap((ViewGroup) mLeftPane, mLeftPane.getWidth(), mLeftPane.getHeight());
		mRatio = 0.8f;
		mOpen = false;

	}

	public void showFolderPane() {
		changePaneState(STATE_FOLDER_VISIBLE, true);

	}

	public void showFolderToListPane() {
		changePaneState(STATE_FOLDER_TO_LIST, true);
	}

	public void showListPane() {
		changePaneState(STATE_LIST_VISIBLE, true);
	}

	public void showListToFolderPane() {
		changePaneState(STATE_LIST_TO_FOLDER, true);
	}

	/**
	 * Handles the portrait states: the two visible states are set at once and return, while the
	 * two transitional states animate both panes sideways by a full screen width.
	 */
	private void changePaneState(final int newState, boolean animate) {
		if (newState == mPaneState) {
			return;
		}
		// Coming from STATE_UNINITIALIZED, for example after closeListPane, the transition is
		// applied with duration 0.
		if (mPaneState == -1) {
			animate = false;
		}
		// The state must be set before mShowHideViews is indexed below, since the row is chosen by
		// mPaneState.
		mPaneState = newState;
		// The shadow and right pane are hidden for every portrait state, including the ones that
		// return early.
		mLeftShadow.setVisibility(View.GONE);
		mRightPane.setVisibility(View.GONE);

		int currntFolderLeft, expectedFolderLeft, currntFolderWidth, expectedFolderWidth;
		int currntNoteListLeft, expectedNoteListLeft, currntNoteListWidth, expectedNoteListWidth;

		String animatorLabel;

		View[][] showHideViews;
		switch (newState) {
		case STATE_FOLDER_TO_LIST: {
			animatorLabel = "moving Right";

			// Example with width 1080: the folder pane slides from 0 to -1080 while the list pane
			// slides from 1080 to 0, both keeping a width of 1080.
			currntFolderLeft = 0;
			expectedFolderLeft = -mDevicePortWidth;
			currntFolderWidth = mDevicePortWidth;
			expectedFolderWidth = mDevicePortWidth;

			currntNoteListLeft = mDevicePortWidth;
			expectedNoteListLeft = 0;
			currntNoteListWidth = mDevicePortWidth;
			expectedNoteListWidth = mDevicePortWidth;
			break;
		}
		case STATE_LIST_TO_FOLDER: {
			currntFolderLeft = -mDevicePortWidth;
			expectedFolderLeft = 0;
			currntFolderWidth = mDevicePortWidth;
			expectedFolderWidth = mDevicePortWidth;

			currntNoteListLeft = 0;
			expectedNoteListLeft = mDevicePortWidth;
			currntNoteListWidth = mDevicePortWidth;
			expectedNoteListWidth = mDevicePortWidth;

			animatorLabel = "moving Left";
			break;
		}

		// Set directly without an animator; any running animation is left alone.
		case STATE_FOLDER_VISIBLE: {
			mLeftPane.setVisibility(View.VISIBLE);
			mMiddlePane.setVisibility(View.GONE);
			setFolderLeftAnim(0);
			setViewWidth(mLeftPane, mDevicePortWidth);
			return;
		}
		case STATE_LIST_VISIBLE: {
			mLeftPane.setVisibility(View.GONE);
			mMiddlePane.setVisibility(View.VISIBLE);
			setNoteListLeftAnim(0);
			setViewWidth(mMiddlePane, mDevicePortWidth);
			return;
		}
		// Only the four portrait states are accepted here; wide states go through
		// changeWidePaneState.
		default:
			throw new IllegalStateException();
		}
		// Row 0 shows the middle pane and later hides the right and left ones; row 1 shows the
		// left pane and later hides the other two.
		showHideViews = mShowHideViews[mPaneState];
		AnimatorListener listener = new AnimatorListener(animatorLabel, showHideViews[INDEX_VISIBLE],
				showHideViews[INDEX_GONE]);

		// The same four properties are animated for both directions; only the start and end values
		// differ.
		startLayoutAnimation(
				animate ? ANIMATION_DURATION : 0,
				listener,
				PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_LEFT, currntFolderLeft, expectedFolderLeft),
				PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_WIDTH, currntFolderWidth, expectedFolderWidth),
				PropertyValuesHolder.ofInt(PROP_NOTE_LIST_LEFT, currntNoteListLeft, expectedNoteListLeft),
				PropertyValuesHolder.ofInt(PROP_NOTE_LIST_WIDTH, currntNoteListWidth, expectedNoteListWidth));

		// the transition states end in the matching visible state
		switch (mPaneState) {
		// Recorded right after the animator starts, so getPaneState never reports states 0 or 1
		// after this method returns.
		case STATE_FOLDER_TO_LIST:
			mPaneState = STATE_LIST_VISIBLE;
			break;
		case STATE_LIST_TO_FOLDER:
			mPaneState = STATE_FOLDER_VISIBLE;
			break;
		default:
			break;
		}

	}

	/**
	 * Show left pane and right pane
	 */
	public void showWidePane() {
		changeWidePaneState(STATE_WIDE_VISIBLE, true);
	}

	public void closeListPane() {
		// Parks the sub list pane at its hidden offset and resets the state, so the next
		// transition of either kind is applied without animation.
		mListPane.setTranslationY(mListHight_one - mListHight_hide);
		mPaneState = -1;
	}

	/**
	 * Show left pane
	 */
	public void showFolderFullPane() {
		changeWidePaneState(STATE_FOLDER_FULL_VISIBLE, true);
	}

	public void showSubFolderPane() {
		changeWidePaneState(STATE_FOLDER_SUB_FOLDER_VISIBLE, true);
	}

	public void showSubFolderFullPane() {
		changeWidePaneState(STATE_SUB_FOLDER_FULL_VISIBLE, true);
	}

	public void showWideListPane() {
		changeWidePaneState(STATE_WIDE_LIST_VISIBLE, true);
	}

	/**
	 * Handles the landscape states: it picks start and end values from the previous state (temp)
	 * and the target, then animates folder width and left, middle width and left, and the sub list
	 * top.
	 */
	private void changeWidePaneState(final int newState, boolean animate) {
		if (newState == mPaneState) {
			return;
		}
		// From STATE_UNINITIALIZED, temp is -1, so the first switch falls through and the second
		// switch still computes the values, but they are applied with duration 0.
		if (mPaneState == -1) {
			animate = false;
		}
		// The previous state is kept because the new one is stored right away and both switches
		// need each.
		final int temp = mPaneState;
		mPaneState = newState;
		// Shown by default; FOLDER_FULL and SUB_FOLDER_FULL hide it again below.
		mLeftShadow.setVisibility(View.VISIBLE);

		int currntFolderWidth;
		int currntFolderLeft;
		int currntSubFolderWidth;
		int currntSubFolderLeft;
		int currntListTop;
		int expectedFolderWidth;
		int expectedFolderLeft;
		int expectedSubFolderWidth;
		int expectedSubFolderLeft;
		int expectedListTop;

		View[][] showHideViews;
		String animatorLabel;

		switch (temp) {

		// Coming from a portrait state there is no valid start geometry, so the final positions
		// are set directly and the method returns.
		case STATE_FOLDER_VISIBLE:
		case STATE_LIST_VISIBLE: {

			// coming from the portrait states: set the layout without animation
			if (mPaneState == STATE_FOLDER_FULL_VISIBLE) {
				mLeftShadow.setVisibility(View.GONE);
				mLeftPane.setVisibility(View.VISIBLE);
				mMiddlePane.setVisibility(View.INVISIBLE);
				mRightPane.setVisibility(View.INVISIBLE);
				setFolderLeftAnim(0);
				setFolderWidthAnim(mDevicePortWidth);
				// Parks the middle pane at mLeftWidth * 2 - width, e.g. -154 for 2560 and 1203.
				setNoteListLeftAnim(mLeftWidth * 2 - mDevicePortWidth);
			} else if (mPaneState == STATE_SUB_FOLDER_FULL_VISIBLE) {
				mLeftShadow.setVisibility(View.GONE);
				mLeftPane.setVisibility(View.VISIBLE);
				mMiddlePane.setVisibility(View.VISIBLE);
				mRightPane.setVisibility(View.INVISIBLE);
				// The folder pane is shifted left by its own width, and the middle pane starts at
				// 0 with the full width.
				setFolderLeftAnim(-mLeftWidth);
				setNoteListLeftAnim(0);
				setNoteListWidthAnim(mDevicePortWidth);
			} else {

				// Every other target lands here in the wide layout with the middle pane hidden,
				// whatever the target state.
				mLeftPane.setVisibility(View.VISIBLE);
				mMiddlePane.setVisibility(View.GONE);
				mRightPane.setVisibility(View.VISIBLE);
				setFolderLeftAnim(0);
				setNoteListLeftAnim(mLeftWidth * 2 - mDevicePortWidth);
			}
			return;
		}
		default:
			break;
		}

		// Each case sets the pane visibilities first; those are applied now, while the animator
		// only moves and resizes.
		switch (mPaneState) {

		case STATE_FOLDER_SUB_FOLDER_VISIBLE: {
			mMiddlePane.setVisibility(View.VISIBLE);
			mRightPane.setVisibility(View.INVISIBLE);
			animatorLabel = "moving Left";

			// Example for 2560 and 1203: the folder shrinks from 2560 to 1203 while the middle
			// pane slides from -154 to 1203, next to the folder.
			if (temp == STATE_FOLDER_FULL_VISIBLE) {
				currntFolderWidth = mDevicePortWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = (mListHight_one - mListHight_hide);

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_WIDE_LIST_VISIBLE) {
				// Leaving the wide list state hides the sub list at once; its top is animated from
				// mListHight_hide back to the parked offset.
				mListPane.setVisibility(View.GONE);
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth;
				expectedListTop = (mListHight_one - mListHight_hide);
			} else if (temp == STATE_WIDE_VISIBLE) {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth;
				expectedListTop = (mListHight_one - mListHight_hide);
			} else {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			}

			break;
		}

		// Every branch here ends with the folder at width 1203 and the middle pane at -154 (for
		// 2560); only the starting values differ.
		case STATE_WIDE_VISIBLE: {
			mRightPane.setVisibility(View.VISIBLE);
			mMiddlePane.setVisibility(View.VISIBLE);
			mRightPane.setVisibility(View.VISIBLE);
			animatorLabel = "moving Left";
			if (temp == STATE_FOLDER_FULL_VISIBLE) {
				currntFolderWidth = mDevicePortWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;

				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;

				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_SUB_FOLDER_FULL_VISIBLE) {
				// From the sub folder full state the folder slides back from -mLeftWidth to 0.
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = -mLeftWidth;
				currntSubFolderWidth = mDevicePortWidth;

				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_WIDE_LIST_VISIBLE) {
				mListPane.setVisibility(View.GONE);
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_FOLDER_SUB_FOLDER_VISIBLE) {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;
				expectedListTop = mListHight_one - mListHight_hide;
			} else {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;
				expectedListTop = mListHight_one - mListHight_hide;
			}
			break;
		}
		// The folder pane grows to the full width, e.g. 1203 to 2560, over the hidden middle and
		// right panes.
		case STATE_FOLDER_FULL_VISIBLE: {
			mLeftShadow.setVisibility(View.GONE);
			mMiddlePane.setVisibility(View.INVISIBLE);
			mRightPane.setVisibility(View.INVISIBLE);
			animatorLabel = "moving Right";
			// As in the other wide targets, the sub list is hidden at once and its top runs back
			// to the parked offset.
			if (temp == STATE_WIDE_LIST_VISIBLE) {

				mListPane.setVisibility(View.GONE);

				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_hide;

				expectedFolderWidth = mDevicePortWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_SUB_FOLDER_FULL_VISIBLE) {

				currntFolderWidth = mLeftWidth;
				currntFolderLeft = -mLeftWidth;
				currntSubFolderWidth = mDevicePortWidth;
				currntSubFolderLeft = 0;
				currntListTop = (mListHight_one - mListHight_hide);

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = (mListHight_one - mListHight_hide);

			} else if (temp == STATE_FOLDER_SUB_FOLDER_VISIBLE) {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth;
				expectedFolderWidth = mDevicePortWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth;
				expectedListTop = mListHight_one - mListHight_hide;

				currntListTop = mListHight_one - mListHight_hide;
			} else {

				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mDevicePortWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				expectedListTop = mListHight_one - mListHight_hide;

			}
			break;
		}
		case STATE_SUB_FOLDER_FULL_VISIBLE: {
			mLeftShadow.setVisibility(View.GONE);
			mMiddlePane.setVisibility(View.VISIBLE);
			mRightPane.setVisibility(View.INVISIBLE);
			animatorLabel = "moving Right";

			// Example for 2560 and 1203: the folder slides from 0 to -1203 and the middle pane
			// goes from -154 to 0 while it widens from 1357 to 2560.
			currntFolderWidth = mLeftWidth;
			currntFolderLeft = 0;
			currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
			currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
			currntListTop = mListHight_one - mListHight_hide;

			expectedFolderWidth = mLeftWidth;
			expectedFolderLeft = -mLeftWidth;
			expectedSubFolderWidth = mDevicePortWidth;
			expectedSubFolderLeft = 0;
			expectedListTop = mListHight_one - mListHight_hide;
			break;
		}
		// The sub list is made visible before the animator runs, so it can slide in while the
		// middle and right panes stay visible.
		case STATE_WIDE_LIST_VISIBLE: {
			mListPane.setVisibility(View.VISIBLE);
			mMiddlePane.setVisibility(View.VISIBLE);
			mRightPane.setVisibility(View.VISIBLE);
			mListPane.setVisibility(View.VISIBLE);
			animatorLabel = "moving Left";

			if (temp == STATE_FOLDER_FULL_VISIBLE) {
				currntFolderWidth = mDevicePortWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = mListHight_one - mListHight_hide;

			} else if (temp == STATE_SUB_FOLDER_FULL_VISIBLE) {
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = -mLeftWidth;
				currntSubFolderWidth = mDevicePortWidth;
				currntSubFolderLeft = 0;
				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;
				expectedListTop = mListHight_one - mListHight_hide;

			} else {
				// In this branch only the list top changes, from the parked offset to
				// mListHight_hide.
				currntFolderWidth = mLeftWidth;
				currntFolderLeft = 0;
				currntSubFolderWidth = mDevicePortWidth - mLeftWidth;
				currntSubFolderLeft = mLeftWidth * 2
						- mDevicePortWidth;

				currntListTop = mListHight_one - mListHight_hide;

				expectedFolderWidth = mLeftWidth;
				expectedFolderLeft = 0;
				expectedSubFolderWidth = mDevicePortWidth - mLeftWidth;
				expectedSubFolderLeft = mLeftWidth * 2 - mDevicePortWidth;

				// slide the sub list up into view
				expectedListTop = mListHight_hide;

			}
			break;
		}
		// Portrait states are rejected here; only the five wide states are handled.
		default:
			throw new IllegalStateException();
		}
		{
			// Only states 2 and 3 have rows in mShowHideViews; the other wide targets get a
			// listener with null arrays, which changes no visibility at start or end.
			if (mPaneState == STATE_FOLDER_SUB_FOLDER_VISIBLE || mPaneState == STATE_WIDE_VISIBLE) {

				showHideViews = mShowHideViews[mPaneState];
				AnimatorListener listener = new AnimatorListener(animatorLabel, showHideViews[INDEX_VISIBLE],
						showHideViews[INDEX_GONE]);
				startLayoutAnimation(
						animate ? ANIMATION_DURATION : 0,

						listener,
						PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_WIDTH, currntFolderWidth, expectedFolderWidth),
						PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_LEFT, currntFolderLeft, expectedFolderLeft),
						PropertyValuesHolder.ofInt(PROP_SUB_FOLDER_LIST_WIDTH, currntSubFolderWidth,
								expectedSubFolderWidth),
						PropertyValuesHolder.ofInt(PROP_SUB_FOLDER_LIST_LEFT, currntSubFolderLeft,
								expectedSubFolderLeft),
						PropertyValuesHolder.ofInt(PROP_NOTE_LIST_TOP, currntListTop, expectedListTop));
			} else {
				// No view list is passed, so onAnimationEnd also skips hiding the sub list pane
				// for these targets.
				AnimatorListener listener = new AnimatorListener(animatorLabel, null, null);
				startLayoutAnimation(
						animate ? ANIMATION_DURATION : 0,

						listener,
						PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_WIDTH, currntFolderWidth, expectedFolderWidth),
						PropertyValuesHolder.ofInt(PROP_FOLDER_LIST_LEFT, currntFolderLeft, expectedFolderLeft),
						PropertyValuesHolder.ofInt(PROP_SUB_FOLDER_LIST_WIDTH, currntSubFolderWidth,
								expectedSubFolderWidth),
						PropertyValuesHolder.ofInt(PROP_SUB_FOLDER_LIST_LEFT, currntSubFolderLeft,
								expectedSubFolderLeft),
						PropertyValuesHolder.ofInt(PROP_NOTE_LIST_TOP, currntListTop, expectedListTop));
			}

		}

	}

	// Update the width on the layout and request a new layout pass.
	private void setViewWidth(final View v, final int width) {
		// The layout params are changed in place and this layout, not v, is asked to lay out
		// again; during width animations that happens on every animation frame.
		if (v != null && v.getLayoutParams() != null) {
			v.getLayoutParams().width = width;
			requestLayout();
		}
	}

	/*
	 * Cancels any running animation and starts a new one on the given
	 * properties.
	 */
	private void startLayoutAnimation(final int duration, final AnimatorListener listener,
			final PropertyValuesHolder... values) {
		// Cancelling the previous animator and marking its listener cancelled stops its end
		// handler from hiding panes the new transition needs.
		if (mLastAnimator != null) {
			mLastAnimator.cancel();
		}
		if (mLastAnimatorListener != null) {
			mLastAnimatorListener.cancel();
		}
		// ObjectAnimator looks up a public setter named "set" plus each property name on this view
		// and feeds it the interpolated int values, so renaming a setter or a PROP_ string breaks
		// the animation.
		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, values).setDuration(duration);
		animator.setInterpolator(INTERPOLATOR);
		if (listener != null) {
			animator.addListener(listener);
		}
		mLastAnimator = animator;
		mLastAnimatorListener = listener;
		animator.start();
	}

	/*
	 * Animated property setter
	 */
	public void setFolderLeftAnim(final int newVal) {
		// Moves the left pane by translationX only; its layout position is unchanged.
		if (mLeftPane != null) {
			mLeftPane.setTranslationX(newVal);
		}
	}

	/*
	 * Animated property setter
	 */
	public void setFolderWidthAnim(final int newVal) {
		// Resizes through layout params, so each call requests a new layout.
		setViewWidth(mLeftPane, newVal);
	}

	/*
	 * Animated property setter
	 */
	public void setNoteListLeftAnim(final int newVal) {
		if (mMiddlePane != null) {
			mMiddlePane.setTranslationX(newVal);
		}
	}

	/*
	 * Animated property setter
	 */
	public void setNoteListWidthAnim(final int newVal) {
		setViewWidth(mMiddlePane, newVal);
	}

	public void setNoteListTopAnim(final int newVal) {
		// The sub list pane is found only in the width setters, so before they run this does
		// nothing.
		if (mListPane != null) {
			mListPane.setTranslationY(newVal);
		}
	}

	/**
	 * Set on the first dispatchDraw; the shown code never sets it back to false.
	 */
	private boolean mUpdateFinish = false;

	/**
	 * Reports whether dispatchDraw has run at least once.
	 */
	public boolean isDraw() {
		return mUpdateFinish;
	}

	/**
	 * Draws the folder open/close zoom animation around the children.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
	    
		// Set when a zoom frame was drawn, so another frame is requested at the end.
		boolean reDraw = false;
		mUpdateFinish = true;
		// Once mRatio reaches 1 the zoom is over: the left pane's alpha is restored and the
		// snapshot is recycled.
		if (!(mRatio < 1f)) {
			if (mFolderBackup != null) {

				mLeftPane.setAlpha(1f);
				mFolderBackup.recycle();
				mFolderBackup = null;
			}

		} else {
			// Open zoom: the snapshot is drawn unscaled, then the canvas is scaled for the
			// children drawn by super.dispatchDraw.
			if (mOpen) {
				if (mFolderBackup != null) {

					canvas.drawBitmap(mFolderBackup, 0, 0, new Paint());
				}
				// The scale replaces the current one and the translation adds half the size lost
				// by scaling, which centers the pane; e.g. a 1000 px wide pane at 0.8 is shifted
				// by 100 px.
				float[] values = new float[9];
				Matrix matrix = canvas.getMatrix();
				matrix.getValues(values);
				float alpha = 255;

				values[Matrix.MSCALE_X] = mRatio;
				values[Matrix.MSCALE_Y] = mRatio;
				values[Matrix.MTRANS_X] += (mLeftPane.getWidth() - mLeftPane.getWidth() * values[Matrix.MSCALE_X]) / 2f;
				values[Matrix.MTRANS_Y] += (mLeftPane.getHeight() - mLeftPane.getHeight() * values[Matrix.MSCALE_Y]) / 2f;
				Matrix newmatrix = new Matrix();
				newmatrix.setValues(values);
				canvas.setMatrix(newmatrix);
				// The left pane's alpha follows the scale, e.g. 0.8 on the first frame.
				alpha = alpha * values[Matrix.MSCALE_X];

				mLeftPane.setAlpha(alpha / 255f);
				reDraw = true;
				// Starting at 0.8, float steps give about 0.9 and then 1.0, so two frames are
				// drawn scaled before the zoom ends.
				mRatio += 0.1f;

			}
		}
		// Children are drawn with the scaled canvas during the open zoom.
		super.dispatchDraw(canvas);

		// Close zoom: the snapshot is drawn over the children after they are drawn.
		if (mRatio < 1f && !mOpen) {
			float[] values = new float[9];
			Matrix newmatrix = new Matrix();
			newmatrix.getValues(values);
			float alpha = 255;

			// The scale runs the other way, 1 - (mRatio - 0.8): 1.0 at 0.8 and 0.9 at 0.9,
			// centered on the left pane size as in the open case.
			values[Matrix.MSCALE_X] = 1.f - (mRatio - 0.8f);
			values[Matrix.MSCALE_Y] = 1.f - (mRatio - 0.8f);
			values[Matrix.MTRANS_X] = (mLeftPane.getWidth() - mLeftPane.getWidth() * values[Matrix.MSCALE_X]) / 2f;
			values[Matrix.MTRANS_Y] = (mLeftPane.getHeight() - mLeftPane.getHeight() * values[Matrix.MSCALE_Y]) / 2f;
			newmatrix.setValues(values);
			Paint paint = new Paint();

			alpha = alpha * values[Matrix.MSCALE_X];

			// The paint alpha follows the scale, e.g. 255 then (int) 229.5 = 229.
			paint.setAlpha((int) alpha);
			if (mFolderBackup != null) {
				canvas.drawBitmap(mFolderBackup, newmatrix, paint);
			}
			reDraw = true;
			mRatio += 0.1f;

		}

		// Requests the next frame while the zoom is still in progress.
		if (reDraw) {
			invalidate();
		}

		// In the portrait folder state, frames keep being requested until the sub list pane's
		// width equals the stored device width.
		if (mPaneState == STATE_FOLDER_VISIBLE) {
			if (mListPane != null && mListPane.getWidth() != mDevicePortWidth) {
				invalidate();
			}
		}
	}
	
	// --------------------------------------------------------------
	// Shows the given views when an animation starts and hides the others
	// when it ends, unless the animation was cancelled.
	// --------------------------------------------------------------
	private class AnimatorListener implements Animator.AnimatorListener {
		/**
		 * Set by cancel() or onAnimationCancel and checked in onAnimationEnd.
		 */
		private boolean mCancelled;

		private final View[] mViewsVisible;
		private final View[] mViewsGone;

		public AnimatorListener(final String logLabel, final View[] viewsVisible,
				final View[] viewsGone) {
			mViewsVisible = viewsVisible;
			mViewsGone = viewsGone;
		}

		private void log(final String message) {
		}

		/**
		 * Called by startLayoutAnimation when a newer transition replaces this one.
		 */
		public void cancel() {
			log("cancel");
			mCancelled = true;
		}

		@Override
		public void onAnimationStart(final Animator animation) {
			// Views are shown as the animation starts, so they are already visible while they
			// slide in.
			if (mViewsVisible != null) {
				for (final View v : mViewsVisible) {
					v.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onAnimationRepeat(final Animator animation) {
		}

		// N.B This is called before onAnimationEnd(...)
		@Override
		public void onAnimationCancel(final Animator animation) {
			// The animator calls this before onAnimationEnd, so the end handler sees the flag.
			mCancelled = true;
		}

		@Override
		public void onAnimationEnd(final Animator animation) {
			// A cancelled transition leaves visibilities to the one that replaced it.
			if (!mCancelled) {
				if (mViewsGone != null) {
					for (final View v : mViewsGone) {
						v.setVisibility(View.GONE);
					}

					// mPaneState is read when the animation ends; outside the wide list state the
					// sub list pane is hidden as well.
					if (mPaneState != STATE_WIDE_LIST_VISIBLE && mListPane != null) {
						mListPane.setVisibility(View.GONE);
					}
				}
			}
		}
	}

}
