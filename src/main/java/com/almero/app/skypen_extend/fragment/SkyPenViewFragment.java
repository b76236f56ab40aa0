/*
 * Hosts the memo viewer screen and acts as the single listener for sensor, click, touch, record,
 * video, text and page-layout events, reporting back to the host through Callback. The host
 * configures it through the setters (folder, sketch, wide display, callback, buttons, pick mode)
 * before onActivityCreated reads them. That method checks the canvas size, handles an empty memo
 * list, and then creates the scale detector and one Handler. Delayed work is routed through the
 * Handler's numeric message codes: 8, 9, 11, 17, 18 and 20. Pinch zoom flows from ScaleGesture
 * into setZoomInOut, with mZoom and mTempZoom holding the committed and in-gesture scale.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.CustomArrayAdapter;
import com.almero.app.skypen_extend.adapter.SharedListAdapter;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.SlideShowInfo;
import com.almero.app.skypen_extend.component.WriteEditSrc;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.SkyPenAlarm;
import com.almero.app.skypen_extend.page.SkyPenEdit;
import com.almero.app.skypen_extend.page.customview.AddImage;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import oem.OemFramework;
import oem.OemFramework.OnVoiceListListener;

/**
 * Serves as the sensor, click, touch, media and layout listener for its own views. Page views come
 * in two sets: the Curr and Next layouts take part in a slide between pages, and the numbered View
 * layouts are used at other times. Slide-show and memo events go up to the host through mCallBack.
 */
public class SkyPenViewFragment extends Fragment implements SensorEventListener, View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener, AddText.ViewListener, SkyPenViewLayout.Callback {
	/**
	 * Implemented by the host; getActionbarButtonWidth is the only method that returns a value to
	 * this fragment, and the rest are notifications.
	 */
	public interface Callback {
		void onMemoViewPageClick();
		void onMemoViewAniSet(int position);
		void onMemoViewAniStop();
		void onMemoViewMemoChange(int position);
		void onMemoViewNoMemo();
		void onMemoViewDeleteMemo(int position);
		void onMemoViewMoveVnote(int position);
		void onMemoViewInitCallBack();
		void onMemoViewUpdateFolderId(int folderPosition, int position);
		void onMemoMenuInitCallBack(boolean check);
		void onMemoMenuClick();
		void onMemoRefreshList();
		void onMemoDelete();
		int getActionbarButtonWidth();
	}

	// Re-reads the motion recognition setting when it changes
	private class MotionRecogObserver extends ContentObserver {
		/**
		 * The handler passed to super determines the thread on which onChange is delivered.
		 */
		public MotionRecogObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Every settings change re-runs the same sensor setup, so the sensor state follows the
			// setting without a restart.
			setMotionRecogSensor();
		}
	}

	private static final String SLIDE_INFO = "slide_info";
	/**
	 * Column order here fixes the column indexes in any cursor queried with this projection.
	 */
	private static final String[] PROJECTION_DETAIL = new String[] {
		"_id",
		"dir",
		"path",
		"name",
		"date",
		"locate",
		"folder_id",
		"firstpage_id",
		"page_number",
		"lock",
		"Favorite",
		"Favorite_Tag",
		"templet"
	};

	/**
	 * May be null for startSlideShow and pauseSlideShow, which check it, but endSlideShow calls it
	 * without a check, so it must be set before a show ends.
	 */
	private Callback mCallBack;
	private ContentResolver mContentResolver;
	/**
	 * Memo rows, each with a "dir" column; showSlide moves it to mSlideIndex to check that memo's
	 * alarm.
	 */
	private Cursor mCursor;
	/**
	 * When this is zero and mCurrFolderIndex is positive, onActivityCreated shows a toast and
	 * reports that there are no memos.
	 */
	private int mCount;
	/**
	 * _id of the note's first page; the cursor query selects this row plus all rows whose
	 * firstpage_id equals it, and reFresh does nothing while it is 0.
	 */
	private int mCurrFolderIndex;
	/**
	 * Id of the memo on screen, always read from the cursor through getIdByPosition(mPosition), so
	 * it changes whenever mPosition or the cursor does.
	 */
	private int mCurrIndex;
	/**
	 * Cursor row of the memo on screen. After a refresh, callSendVnote clamps it to the range 0 to
	 * mCount-1.
	 */
	private int mPosition;
	/**
	 * When true, gestures are ignored, and favorite updates also put the not_send_update_noti
	 * column into each update.
	 */
	private boolean mWideDisplay;
	/**
	 * Pick mode keeps the overlay menu button hidden when the navigation bar is hidden.
	 */
	private boolean mIsPickMode;
	// Motion recognition sensor
	private SensorManager mSensorManager;
	/**
	 * When this is null, both gesture handling and listener registration are skipped entirely.
	 */
	private Sensor mSensorMotionRecog;
	/**
	 * Cleared by handler message 18.
	 */
	private boolean mMotionLock;
	/**
	 * Non-null exactly while registered; controlMotionRecogObserver checks it so the observer is
	 * never registered twice.
	 */
	private MotionRecogObserver mMotionRecogObserver;

	/**
	 * The layout that holds the memo page currently on screen. Its matrix gives the pan offsets,
	 * and its getDrawMode value decides which panning and page-switching paths run.
	 */
	private SkyPenViewLayout mCurrMainLayout;
	/**
	 * Holds the neighbouring memo during a switch; it is given draw mode 2 or 3 and slides in
	 * alongside the current layout.
	 */
	private SkyPenViewLayout mNextMainLayout;

	//Main Layout
	private ViewGroup mMainLayout;
	private View mMainView;

	//sub Layout
	/**
	 * Parent layouts: components of the current page go into mCurrSubLayout, those of the
	 * temporary page into mNextSubLayout.
	 */
	private ViewGroup mCurrSubLayout;
	private ViewGroup mNextSubLayout;

	//page number view layout and sub layout
	private ViewGroup mPageInfoLayout;
	private ViewGroup mPageInfoSubLayout;

	//Slide Show Layout
	private ViewGroup mSlideShowLayout;

	//Zoom Info View
	private TextView mZoomInfo;

	//Scroll View(Header)
	private ScrollView mScrollView;


	//Working-Folder Item information(Current Sketch View)
	/**
	 * Item views in the order they were created from the item info list; the tag-ordering pass
	 * consumes them in that same order.
	 */
	private List<AddItemParent> mAddItems = new ArrayList<>();
	/**
	 * Parsed data of the shown page; whenever it is replaced, clearAll is called on the old object
	 * first.
	 */
	private SkyPenDataNormalByte mMemoData;
	/**
	 * Video component of the shown page; setImageView stops it when it is still playing.
	 */
	private AddVideo mAddVideo;
	/**
	 * Record components of the shown page; setImageView stops the first one that is playing, and
	 * onSaveInstanceState writes the media flags only while this list exists.
	 */
	private List<AddRecord> mRecord = new ArrayList<>();

	//preview Image
	private SkyPenPreviewImage	mPreviewImage;

	//navigator
	private ImageButton mNaviBackBtn;
	private ImageButton mNaviMenu;
	//>> Slide Mode UI
	private ImageButton mNaviHideBtn; 
	private ImageButton mNextBtn;  
	private ImageButton mPrevBtn;  
	private Button mPageInfoView;
	private Handler mHandler;
	//<<

	private Toast mToast;
	/**
	 * Kept so that dismissPopup can close it, including before a new one is built.
	 */
	private AlertDialog mAlarmPopup = null;
	// This dialog is used when deleting a memo.
	private AlertDialog mDeletePopup = null;
	// Open Page manager.
	private AlertDialog mOpenFolderPopup = null;
	// This dialog is used to apply an animation effect.
	private AlertDialog mAniPopup;
	// This dialog is used to send data by using share via.
	private Dialog mSharePopup;
	/**
	 * Zero in the checks in this class means no slide show. onResume reschedules message 9 for
	 * status 1, and for status 2 it restarts the show and reports 2 to the host.
	 */
	private int mSlideStatus = 0;
	/**
	 * Directory of the current memo. onResume restores nothing while it is null, and getFilePath
	 * lists this kind of directory for the page image.
	 */
	private String mDir;
	private ImageButton mFavoritBtn;

	/**
	 * Set by the slideshow dialog's spinners and read when its Done button is pressed.
	 */
	private int mSelectedEffect = 2;
	/**
	 * Passed to showSlide each time message 9 fires.
	 */
	private int mAniDelayTime = 1;
	/**
	 * When true, showSlide wraps from the last slide back to index 0 instead of ending the show.
	 */
	private boolean mAniRepeat = false;
	/**
	 * Decides whether the alarm button opens the alarm screen or the cancel dialog, and is written
	 * into the memo data on save.
	 */
	public boolean mCheckAlarm = false;
	private boolean mCheckFavorite = false;
	/** 알람 버튼 */
	private ImageButton mAlarmBtn;
	// Popup that is shown and hidden with mTransAniset.
	private AniPopup mTransPopup = new AniPopup();
	/**
	 * Duration used for both the fade and the slide built by animationSetting, so it must be set
	 * before that method runs.
	 */
	private int mAniDuration;

	/**
	 * Set by onPause for video state 2 or 3 and cleared by onResume whether or not playback
	 * actually resumes.
	 */
	private boolean mVideoRestore = false;
	private int mVideoPosition = 0;
	private AddVideo mTempAddVideo;
	/**
	 * Created lazily by playFeedbackSound; stopFeedbackSound releases it and sets it back to null
	 * when playback completes.
	 */
	private MediaPlayer mMediaPlayer;

	private List<AddRecord> mTempRecord = new ArrayList<>();
	/**
	 * Set by onPause when a record in state 3 or 4 is stopped, and used once by onResume, which
	 * resets it together with mRecordPosition and mRecordIndex (-1 meaning none).
	 */
	private boolean mRecordRestore = false;
	private int mRecordPosition = 0;
	/**
	 * -1 means no record is marked for restore; message 20 sets it to the index of the record it
	 * stopped.
	 */
	private int mRecordIndex = -1;

	private List<AddItemParent> mTempAddItems = new ArrayList<>();

	/**
	 * Source of initTempLoadData; its pen layers are replaced in place with scaled or merged
	 * bitmaps before it is saved.
	 */
	private SkyPenDataNormalByte mTempMemoData;
	/**
	 * Target index chosen by setPrevNote before the switch animation runs; mPosition stays as the
	 * current index.
	 */
	private int mTempPosition;
	/**
	 * Root folder of the memo being loaded; item images are read from its "image" subfolder and
	 * the data is saved back here.
	 */
	private String mTempDir;

	/**
	 * Receives the previous slide's drawable just before mAnimationView switches to the next one.
	 */
	private ImageView mDummyView;
	/**
	 * Shows the current slide and carries mAnimSet; showSlide restarts that animation for every
	 * new image.
	 */
	private ImageView mAnimationView;
	/**
	 * Container that receives the background, item views and pen-layer ImageViews; all its
	 * children are removed at the start of each load.
	 */
	private ViewGroup mCurrImageView;
	/**
	 * Container that initTempLoadData empties and refills; its children are AddImage and AddText
	 * items plus one ImageView per visible pen layer.
	 */
	private ViewGroup mNextImageView;

	// page layout used except for when sliding
	private SkyPenViewLayout mViewMainLayout1;
	private SkyPenViewLayout mViewMainLayout2;

	private ViewGroup mViewSubLayout1;
	private ViewGroup mViewSubLayout2;

	private ViewGroup mViewImageView1;
	private ViewGroup mViewImageView2;

	/**
	 * One shared animation set, attached in startSlideShow and restarted by showSlide for each
	 * slide.
	 */
	private AnimationSet mAnimSet;
	// Animation set used for the transition popup.
	private AnimationSet mTransAniset;

	/**
	 * Holds one of the three TOUCH_MODE values below.
	 */
	private int mTouchMode; 
	private final int TOUCH_MODE_NONE 	= 0;
	private final int TOUCH_MODE_DOWN	= 1;
	private final int TOUCH_MODE_MOVE	= 2;
	private final int MSG_SEND		= 1;
	private final int ALBUM_SEND	= 2;

	/**
	 * Handler message codes. The zoom, feedback and motion-button messages are removed before they
	 * are sent again, so only the latest of each stays pending. A scroll refresh is queued after
	 * every pan gesture.
	 */
	private final static int MSG_SCROLL_REFRESH = 11;
	private final static int MSG_ZOOM_REFRESH = 8;
	private final static int MSG_FEEDBACK_INIT = 18;
	private final static int MSG_MOTION_BTN = 17;

	private int mTemplateType;
	private int mTemplateUserId;

	/**
	 * Last value passed to setRearCallback; it is stored even when the activity is unavailable.
	 */
	private boolean mRearCallBack;
	private boolean mTablet;
	float width_Ratio;
	/**
	 * Running translation offsets that pan gestures add to or subtract from before setTransData is
	 * called.
	 */
	private float mTransX = 0.0f;
	private float mTransY = 0.0f;
	/**
	 * Last rear-pad position, already multiplied by 4; it advances only when a pan is accepted.
	 */
	private float mPrevPosX;
	private float mPrevPosY;
	private float mStartPosX;
	/**
	 * Horizontal translation handed to the next layout at the start of a switch.
	 */
	private float mNextTransX = 0.0f;
	private float mTransYOffset = 0.0f;
	private float mTransXOffset = 0.0f;
	/**
	 * Current zoom factor; the voice handler caps zoom-in at 6.0 and clamps zoom-out to mMinZoom,
	 * and percentages are shown relative to mMinZoom.
	 */
	private float mZoom = 1.0f;
	/**
	 * Zoom scale used to get the page's scaled width and height while panning. It is set to 0
	 * before each zoom step and then either copied from mZoom or copied into it.
	 */
	private float mTempZoom = 1.0f;
	/**
	 * Baseline for the zoom percentage shown in mZoomInfo.
	 */
	private float mMinZoom = 1.0f;
	/**
	 * Passed, truncated to int, as the first two size arguments of every AddRecord and AddVideo
	 * built here.
	 */
	private float mImgW;
	private float mImgH;
	private int mFolderId;
	private int mNaviType = 0;
	/**
	 * Tells onResume to rebuild the animation and restart the slide show when its layout is not
	 * visible.
	 */
	private boolean mSlideResume = false;
	/**
	 * Reset and then set by onPause when a record or video was stopped. Message 20 is posted only
	 * when it stays false.
	 */
	private boolean mMediaStop = false;
	/**
	 * Snapshot of the effect, duration, delay and repeat settings, rebuilt on every
	 * startSlideShow.
	 */
	private SlideShowInfo mSlideInfo = new SlideShowInfo();
	/**
	 * Index of the next slide showSlide will display; slides run from 0 up to mCount - 1.
	 */
	private int mSlideIndex;

	/** PDF 변환시 경로 */
	private String mPdfFilePath = "";

	//scroll bar
	/**
	 * Edge glows shown while rear-pad panning hits a page edge and hidden when the finger lifts.
	 */
	private SkyPenOverScroll mOverScrollUp;
	private SkyPenOverScroll mOverScrollDown;
	private SkyPenOverScroll mOverScrollLeft;
	private SkyPenOverScroll mOverScrollRight;

	//zoom in out
	/** 터치시 스케일값 감지 */
	private ScaleGestureDetector mScaleDetector;
	private ScaleGestureDetector.OnScaleGestureListener ScaleGesture = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The requested zoom is the current zoom scaled by the gesture factor; for example,
			// mZoom 1.5 and factor 1.2 request 1.8. Returning false leaves the detector's
			// reference span unchanged, so the factor keeps accumulating from the last accepted
			// point.
			float zoomRate = mZoom * detector.getScaleFactor();
			setZoomInOut(zoomRate, 0);
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Zero is a sentinel meaning no zoom value has been stored during this gesture;
			// onScaleEnd tests for it.
			mTempZoom = 0;
			mZoomInfo.setVisibility(View.VISIBLE);
			// The percentage is taken relative to mMinZoom and truncated by the int cast; for
			// example, mZoom 2.5 and mMinZoom 2.0 give "125%".
			mZoomInfo.setText(new StringBuilder(String.valueOf((int)((mZoom/mMinZoom)*100))).append("%").toString());
			// cancel pending zoom info hide
			mHandler.removeMessages(MSG_ZOOM_REFRESH);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// If the sentinel is still exactly zero, mZoom stays as it is and is copied into
			// mTempZoom. Otherwise the stored mTempZoom becomes the committed zoom.
			if(Float.compare(mTempZoom, 0) == 0) {
				mTempZoom = mZoom;
			} else {
				mZoom = mTempZoom;
			}
			// hide zoom info after a second
			mHandler.sendEmptyMessageDelayed(MSG_ZOOM_REFRESH, 1000);
		}
	};

	private final float MAX_FEEDBACK_VOLUME	= 0.4f;
	private final float MIN_FEEDBACK_VOLUME	= 0.0f;
	private final int MASTER_STREAM_TYPE	= 1;

	/**
	 * Must be called before onActivityCreated, which reads mCurrFolderIndex for the empty-list
	 * check.
	 */
	public void setFolderId(int folderId)
	{
		mCurrFolderIndex	= folderId;
	}
	public void setSketchId(int sketchId)
	{
		mCurrIndex	= sketchId;
	}
	public void setWideDisplay(boolean wideDisplay)
	{
		mWideDisplay	= wideDisplay;
	}
	public void setCallback(Callback callback) {
		mCallBack = callback;   
	}

	public void setImageButtons(ImageButton favoritBtn, ImageButton alarmBtn) {
		mFavoritBtn	= favoritBtn;
		mAlarmBtn	= alarmBtn;
	}
	/**
	 * Replaces only the alarm button and leaves mFavoritBtn untouched.
	 */
	public void setAlarmButton(ImageButton AlarmBtn) {
		mAlarmBtn = AlarmBtn;
	}

	public void setPickMode(boolean isPickMode) {
		mIsPickMode = isPickMode;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContentResolver	= getActivity().getContentResolver();
		mTablet	= getResources().getBoolean(R.bool.tablet);
		reFresh();
		// Panel width ratio x 0.01
		width_Ratio	= (float)(getResources().getInteger(R.integer.PANEL_WIDTH_RATIO) * 0.01);

		// One Toast instance is kept and reused by every Util.callToast call in this fragment.
		mToast	= Toast.makeText(getActivity(), R.string.inputcontent, Toast.LENGTH_SHORT);	
		// A non-positive width or height causes the size to be recomputed once. If it is still
		// invalid, the activity finishes and the early return skips creating the scale detector
		// and the handler.
		if(SettingInfo.mSize[0] <= 0 ||
				SettingInfo.mSize[1] <= 0) {

			SettingInfo.mSize	= SettingInfo.getCanvasSize(getActivity());
			if(SettingInfo.mSize[0] <= 0 ||
					SettingInfo.mSize[1] <= 0) {

				Util.callToast(mToast, R.string.size_error);
				getActivity().finish();
				return;
			}
		}

		// With no memos, only a positive folder index triggers the toast and the host callback.
		// mCallBack must already be set for this path.
		if(mCount == 0) {
			if(0 < mCurrFolderIndex) {
				Util.callToast(mToast, R.string.not_exist);
				mCallBack.onMemoViewNoMemo();
			}
		}

		// The null checks make repeated calls reuse the existing detector and handler, so messages
		// already queued on the handler stay valid.
		if(mScaleDetector == null) {
			mScaleDetector	= new ScaleGestureDetector(getActivity(), ScaleGesture);
		}

		if(mHandler == null) {
			// A Handler built without a Looper argument is bound to the calling thread's looper.
			mHandler	= new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what) {
					case MSG_ZOOM_REFRESH: // hide zoom info
						if(mZoomInfo != null)
							mZoomInfo.setVisibility(View.GONE);
						break;

					// A slide advances only while the slide-show layout is visible. Otherwise the
					// message is dropped, which ends the chain of delayed slides.
					case SkyPenConst.SLIDE_HANDLER_MSG: // next slide
						if(mSlideShowLayout != null
								&& mSlideShowLayout.getVisibility() == View.VISIBLE) {
							
							showSlide(mAniDelayTime);
						}
						break;
						
					case MSG_SCROLL_REFRESH: // hide over scroll indicators
						if(mOverScrollUp != null)
							mOverScrollUp.setShow(false);
						if(mOverScrollDown != null)
							mOverScrollDown.setShow(false);
						if(mOverScrollLeft != null)
							mOverScrollLeft.setShow(false);
						if(mOverScrollRight != null)
							mOverScrollRight.setShow(false);
						break;
						
					// msg.arg1 carries the motion status value sent in the broadcast, together
					// with this package's name.
					case MSG_MOTION_BTN: // broadcast motion recognition status
						Intent iconIntent	= new Intent();
						iconIntent.putExtra("package", getActivity().getPackageName());
						iconIntent.putExtra("motion", msg.arg1);
						iconIntent.setAction("com.almero.action.motionstatus");
						getActivity().sendBroadcast(iconIntent);
						break;

					case MSG_FEEDBACK_INIT: // motion recognition send delay elapsed
						mMotionLock = false;
						break;
						
					// Pauses media and records the playback position so it can be restored later.
					case SkyPenConst.ONPAUSE_MEDIA_STOP_MSG: { // stop playing record / video and remember position
						if(mRecord != null && !mRecord.isEmpty()) {
							for(int i = 0 ; i < mRecord.size() ; i ++) {
								
								AddRecord record	= mRecord.get(i);
								int status	= record.getRecordState();
								// Only the first record found in state 3 or 4 is saved and
								// stopped, because the loop breaks at that record.
								if(status == 3
										|| status == 4) {
									
									mRecordRestore	= true;
									mRecordIndex	= i;
									mRecordPosition	= record.getNowPosition();
									record.stopPlaying();
									break;
								}
							}
						}

						if(mAddVideo != null) {
							// Video states 2 and 3 set the restore flag and position.
							if(mAddVideo.getVideoState() == 2
									|| mAddVideo.getVideoState() == 3) {

								mVideoRestore	= true;
								mVideoPosition	= mAddVideo.getNowPosition();
							}
							// Stopping is decided separately from the restore flag, so the
							// position can be saved without the video being stopped.
							if(mAddVideo.isPlayingNow()) {

								mAddVideo.stopPlaying();
							}
						}
					} break;

					default :
						break;
					}
				}
			};
		}
	}

	/*
	 * Shows the pages of one note in a pager-like viewer with zoom, previous/next navigation, page
	 * info, a slideshow layer, voice commands and attached media. onCreateView inflates the layout
	 * once, wires the buttons and computes the first page. reFresh calls reFreshCursor, which queries
	 * SkyPenProvider for every page of the note whose first page is mCurrFolderIndex; the resulting
	 * mCursor is shared by the position, id, directory and favorite lookups. Each lookup moves that
	 * cursor, so no method may assume it still sits on a particular row. The host receives page clicks
	 * and refresh notifications through Callback, and onSaveInstanceState/onCreateView carry the
	 * current page id, slideshow state and media-interrupted flags across recreation.
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        // A hidden SurfaceView is inserted at index 0 of the window's decor view before the
        // content is inflated.
        Window window = getActivity().getWindow();
        if(window != null){
            SurfaceView tempSurfaceView = new SurfaceView(getActivity());
            tempSurfaceView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup)window.getDecorView();
            parent.addView(tempSurfaceView, 0);
        }

        View v = null;
        // The keys read here match the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            mCurrIndex = savedInstanceState.getInt("NowPosition", 0);
            mRecordRestore = savedInstanceState.getBoolean("record_restore", false);
            mVideoRestore = savedInstanceState.getBoolean("video_restore", false);
            // A record or video that was active when the state was saved is not resumed; the user
            // gets a toast and both flags are cleared so it is not repeated.
            if (mRecordRestore || mVideoRestore) {
                Toast.makeText(getActivity(), R.string.media_stopped, Toast.LENGTH_SHORT).show();
                mRecordRestore = false;
                mVideoRestore = false;
            }

            mSlideInfo = (SlideShowInfo)savedInstanceState.getSerializable("slide_info");
            // A saved SlideShowInfo exists only when a slideshow was running, and its fields
            // restore the slideshow settings with mSlideResume marking it for resumption.
            if (mSlideInfo != null) {
                mSlideIndex = mSlideInfo.mSlideIndex;
                mSlideStatus = mSlideInfo.mStatus;
                mAniDuration = mSlideInfo.mDuration;
                mAniDelayTime = mSlideInfo.mDelayTime;
                mSelectedEffect = mSlideInfo.mEffect;
                mAniRepeat = mSlideInfo.mRepeat;
                mSlideResume = true;
            }
        }

        // Wide displays use a separate layout resource; the view ids looked up below are the same
        // in both.
        v = (mWideDisplay) ? inflater.inflate(R.layout.skypen_view_wide, container, false) : inflater.inflate(R.layout.skypen_view, container, false);

        // Lookups and listener wiring run only while mMainLayout is null, i.e. on the first call
        // for this instance.
        if (mMainLayout == null) {
            if (mTransPopup == null) mTransPopup = new AniPopup();
            if (mRecord == null) mRecord = new ArrayList<>();
            if (mTempRecord == null) mTempRecord = new ArrayList<>();
            if (mAddItems == null) mAddItems = new ArrayList<>();
            if (mTempAddItems == null) mTempAddItems = new ArrayList<>();
            mMainLayout                  = (ViewGroup)v.findViewById(R.id.mainlayout_edit);
            mScrollView                  = (ScrollView) v.findViewById(R.id.Edit_ScrollView);

            mViewSubLayout1          = (ViewGroup)v.findViewById(R.id.EditSubLayout1);
            mViewImageView1        = (RelativeLayout)v.findViewById(R.id.ImageLayout1);
            mViewMainLayout1         = (SkyPenViewLayout) v.findViewById(R.id.Edit_Layout1);

            mViewSubLayout2          = (ViewGroup)v.findViewById(R.id.EditSubLayout2);
            mViewImageView2        = (RelativeLayout)v.findViewById(R.id.ImageLayout2);
            mViewMainLayout2         = (SkyPenViewLayout) v.findViewById(R.id.Edit_Layout2);

            mPreviewImage             = (SkyPenPreviewImage )v.findViewById(R.id.PreViewImage);
            mZoomInfo                 = (TextView)v.findViewById(R.id.ZoomInfo);
            mOverScrollUp               = (SkyPenOverScroll)v.findViewById(R.id.OverScroll_Up);
            mOverScrollDown          = (SkyPenOverScroll)v.findViewById(R.id.OverScroll_Down);
            mOverScrollLeft             = (SkyPenOverScroll)v.findViewById(R.id.OverScroll_Left);
            mOverScrollRight        = (SkyPenOverScroll)v.findViewById(R.id.OverScroll_Right);

             mCurrMainLayout        = mViewMainLayout1;
             mCurrImageView        = mViewImageView1;
             mCurrSubLayout          = mViewSubLayout1;

             mNextMainLayout    = mViewMainLayout2;
             mNextImageView    = mViewImageView2;
             mNextSubLayout      = mViewSubLayout2;

            mCurrMainLayout.setCallback(this);
            mNextMainLayout.setCallback(this);

            mPageInfoLayout         = (ViewGroup)v.findViewById(R.id.PageInfoLayout);
            mPageInfoSubLayout = (ViewGroup)v.findViewById(R.id.PageInfoLayoutSub);
            mTransPopup.mViewLayout = (ViewGroup)v.findViewById(R.id.MenuItemView);

            mScrollView.setOnTouchListener(SkyPenViewFragment.this);
            mScrollView.setFocusable(false);
            mPageInfoView  = (Button)v.findViewById(R.id.PageInfoView);
            // The favorite button is looked up and wired only on non-wide, non-tablet devices, so
            // mFavoritBtn stays null elsewhere.
            if (!mWideDisplay && !mTablet) {
	            mFavoritBtn      = (ImageButton)v.findViewById(R.id.ImgBtn_Favorit);
	            mFavoritBtn.setOnClickListener(SkyPenViewFragment.this);
            }
            mPageInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(mCallBack!=null){
                        mCallBack.onMemoViewPageClick();
                    }
                }
            });

            mPrevBtn     = (ImageButton)v.findViewById( R.id.ImgBtn_PrevEdit);
            mPrevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  // 0 is the argument the buttons pass to setPrevNote/setNextNote; the voice
                  // commands pass 2.
                  setPrevNote(0);
                }
            });
            mNextBtn     = (ImageButton)v.findViewById( R.id.ImgBtn_NextEdit);
            mNextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  setNextNote(0);
                }
            });

            mSlideShowLayout = (ViewGroup)v.findViewById(R.id.SlideShowLayout);
            mSlideShowLayout.setVisibility(View.GONE);

            mNaviMenu  = (ImageButton)v.findViewById(R.id.ImgBtn_HideMenu);
            mNaviHideBtn  = (ImageButton)v.findViewById(R.id.ImgBtn_NaviHide);
            mNaviBackBtn  = (ImageButton)v.findViewById(R.id.ImgBtn_NaviBack);

            mNaviHideBtn.setOnClickListener(this);
            mNaviBackBtn.setOnClickListener(this);
            mNaviMenu.setOnClickListener(this);

            // Visibility rules stack up: pick mode hides the menu, without USE_HIDE_NAVIBAR all
            // three navigation buttons are hidden, with it only the back button, and a wide
            // display hides all three regardless.
            if (mIsPickMode) {
                mNaviMenu.setVisibility(View.GONE);
            }

            if (!SkyPenFeature.USE_HIDE_NAVIBAR) {
                mNaviHideBtn.setVisibility(View.GONE);
                mNaviBackBtn.setVisibility(View.GONE);
                mNaviMenu.setVisibility(View.GONE);
            }else{
                mNaviBackBtn.setVisibility(View.GONE);
            }

            if (mWideDisplay) {
                mNaviHideBtn.setVisibility(View.GONE);
                mNaviBackBtn.setVisibility(View.GONE);
                mNaviMenu.setVisibility(View.GONE);
            }

            mMainView  = v;

            // setPageInfo and initImageView need mMainLayout and mMainView, so they run only after
            // both are assigned.
            setPageInfo();
            initImageView();

            initAnimView();

            // Read before showHideNavi, which may rely on the navigation type.
            mNaviType = Util.getNavigationType(getActivity());

            if (SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet && !mWideDisplay) {
                showHideNavi(false);
            }

            // Without an SD card the whole main layout is hidden.
            if(!Util.isSdcard()){
                mMainLayout.setVisibility(View.GONE);
            }else{
                mMainLayout.setVisibility(View.VISIBLE);
            }

            mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (SkyPenFeature.USE_VOICE_RECOG) {
                OemFramework.setOnVoiceListListener(mMainLayout, new OnVoiceListListener() {
                    @Override
                    public boolean onVoiceList(View v, ArrayList<String> list) {
                        boolean result = true;

                        // When checkValidMediaState fails, nothing is done and result stays true,
                        // so the command still counts as handled; only the first recognised phrase
                        // is checked.
                        if (checkValidMediaState()) {
                            // An empty or missing result list reports the command as not handled.
                            if(list==null || list.isEmpty()){
                                return !result;
                            }
                            String rString = list.get(0);
                            if (rString != null) {
                                if (rString.equals(getString(R.string.voice_zoom_in))) {
                                    // Example: mZoom 5.5 gives 6.5, capped to 6.0; mZoom 2.0 gives
                                    // 3.0.
                                    float temp = mZoom + 1.0f;
                                    temp = (temp > 6.0f) ? 6.0f : temp;

                                    mTempZoom = 0;

                                    mZoomInfo.setVisibility(View.VISIBLE);
                                    // The percentage uses the zoom before the change: mZoom 2.0
                                    // with mMinZoom 0.5 shows 400%.
                                    int percent = (int) ((mZoom / mMinZoom) * 100);
                                    mZoomInfo.setText(percent + "%");

                                    // Message 8 is removed and posted again 1000 ms later, so each
                                    // new voice zoom moves that delayed message back.
                                    mHandler.removeMessages(MSG_ZOOM_REFRESH);
                                    setZoomInOut(temp, 2);

                                    // mTempZoom was reset to 0 just before setZoomInOut; if it is
                                    // still 0 it takes the current zoom, otherwise the value left
                                    // in it becomes mZoom.
                                    if (Float.compare(mTempZoom, 0) == 0) {
                                        mTempZoom = mZoom;
                                    } else {
                                        mZoom = mTempZoom;
                                    }

                                    result = true;
                                    mHandler.sendEmptyMessageDelayed(MSG_ZOOM_REFRESH, 1000);
                                } else if (rString.equals(getString(R.string.voice_zoom_out))) {
                                    float temp = mZoom - 1.0f;
                                    // Zoom-out is clamped at the minimum: mZoom 1.2 with mMinZoom
                                    // 0.5 gives 0.5, not 0.2.
                                    temp = (temp < mMinZoom) ? mMinZoom : temp;

                                    mTempZoom = 0;

                                    mZoomInfo.setVisibility(View.VISIBLE);
                                    int percent = (int) ((mZoom / mMinZoom) * 100);
                                    mZoomInfo.setText(percent + "%");

                                    mHandler.removeMessages(MSG_ZOOM_REFRESH);
                                    setZoomInOut(temp, 2);

                                    if (Float.compare(mTempZoom, 0) == 0) {
                                        mTempZoom = mZoom;
                                    } else {
                                        mZoom = mTempZoom;
                                    }

                                    result = true;
                                    mHandler.sendEmptyMessageDelayed(MSG_ZOOM_REFRESH, 1000);
                                } else if (rString.equals(getString(R.string.voice_next))) {
                                    setNextNote(2);
                                } else if (rString.equals(getString(R.string.voice_prev))) {
                                    setPrevNote(2);
                                } else {
                                    // Unrecognised phrases return false so the command is not
                                    // treated as handled.
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        }

                        return result;
                    }
                });
            }
        }

        // Re-registers the rear callback when it was active before the view was (re)created.
        if (SkyPenFeature.USE_REARBACK) {
            if (mRearCallBack) {
                setRearCallback(true);
            }
        }
        return v;
    }

	/**
	 * Counts rows whose Favorite column equals 1; it scans from the first row to the end, leaving
	 * the shared cursor past the last row, and returns 0 for a null or empty cursor.
	 */
	private int searchFavoriteCount(){
        int favoriteCount = 0;
        if(mCursor != null && mCursor.getCount()>0){
            mCursor.moveToFirst();
            do{
                if(mCursor.getInt(mCursor.getColumnIndex("Favorite")) == 1){
                    favoriteCount = favoriteCount + 1;
                }
            }while(mCursor.moveToNext());
        }
        return favoriteCount;
    }

    /**
     * Shows "position / count" one-based and enables the arrows at the edges: mPosition 0 of 5
     * shows "1 / 5" with only next enabled, mPosition 4 shows "5 / 5" with only previous enabled,
     * mPosition 2 shows "3 / 5" with both. A single page disables both arrows and the page-info
     * click.
     */
    public void setPageInfo() {
        if (mMainLayout != null) {
            mPageInfoView.setText((mPosition+1) + " / " + mCount);

            if (mCount > 1) {
                mPageInfoView.setClickable(true);
                mPageInfoView.setFocusable(true);
                if (mPosition == 0) {
                    setBtnEnable(mPrevBtn, false);
                    setBtnEnable(mNextBtn, true);
                } else if (mPosition == mCount - 1) {
                    setBtnEnable(mPrevBtn, true);
                    setBtnEnable(mNextBtn, false);
                } else {
                    setBtnEnable(mPrevBtn, true);
                    setBtnEnable(mNextBtn, true);
                }
            } else {
                mPageInfoView.setClickable(false);
                mPageInfoView.setFocusable(false);
                setBtnEnable(mPrevBtn, false);
                setBtnEnable(mNextBtn, false);
            }

            // The background depends on whether the navigation bar is hidden.
            setPageInfoBg(checkHideNavi());
        }
    }

    /**
     * Reloads the page list, finds the shown page's row again by its id and rebuilds the view,
     * then tells the host.
     */
    public void reFresh() {
        if (mCurrFolderIndex != 0 ) {
            reFreshCursor();

            // Repositioning needs rows and a known id; otherwise mPosition and mDir keep their
            // previous values.
            if (mCount > 0 && mCurrIndex != 0) {
                mPosition = getPositionById(mCurrIndex);
                mDir = getDirByPosition(mPosition);
            }

            initImageView();
            setPageInfo();

            mCallBack.onMemoViewInitCallBack();
        }
    }

    /**
     * Replaces mCursor with a fresh query of the note's pages ordered by page_number.
     */
    private void reFreshCursor() {
        String order = "page_number ASC";
        // A running slideshow is ended first, since it works from the cursor that is about to be
        // closed.
        if (mSlideShowLayout != null) {
            if (mSlideShowLayout.getVisibility() == View.VISIBLE) {
                endSlideShow();
            }
        }

        if (mCursor != null) {
            mCursor.close();
        }

        if (mContentResolver != null) {
            // Pages of the current note: the first page itself and every page that points to it
            String where = "(_id = " + mCurrFolderIndex
                    + " OR firstpage_id = " + mCurrFolderIndex
                    + ") AND locate = 0";
            mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, order);
            // The cursor is left on its first row, the note's first page by page_number.
            mCount = mCursor.getCount();
            mCursor.moveToFirst();
            if (mCount > 0) {
                mFolderId =(mCursor.getInt(mCursor.getColumnIndex("folder_id")));
            }
        }
    }

    /**
     * Linear scan for the row whose _id equals skid; it returns 0 both for the first row and when
     * the id is absent. The do-while reads the first row without checking it exists, which is why
     * reFresh calls it only with mCount > 0.
     */
    private int getPositionById(int skid) {
        int position = 0;
        if (mCursor != null) {
            mCursor.moveToFirst();
            int index;
            do {
                index = mCursor.getInt(mCursor.getColumnIndex("_id"));
                if (skid == index) {
                    position =  mCursor.getPosition();
                    break;
                }
            } while (mCursor.moveToNext());
        }

        return position;
    }

    /**
     * Returns the "dir" column of row pos, or null when pos is not below mCount or there is no
     * cursor; the cursor is left on that row.
     */
    private String getDirByPosition(int pos) {
        String dir = null;

        if (pos <mCount) {
            if (mCursor != null) {
                mCursor.moveToPosition(pos);
                 dir = mCursor.getString(mCursor.getColumnIndex("dir"));
            }
        }

        return dir;
    }

    public String getDirByCurrentPosition() {
        return getDirByPosition(mPosition);
    }

    /**
     * Returns the _id of row pos, falling back to mCurrIndex when there is no cursor or pos is out
     * of range; for example pos 7 with 5 rows returns mCurrIndex.
     */
    public int getIdByPosition(int pos) {
        int id = mCurrIndex;
        if (mCursor != null) {
            if (mCount > 0 && mCount > pos) {
                mCursor.moveToPosition(pos);
                id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            }
        }

        return id;
    }

    public int getCurrentPos() {
        return mPosition;
    }

    public int getCurrentId(){
        return mCurrIndex;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("NowPosition", mCurrIndex);

        // Slideshow progress is saved only while a slideshow is active, copying the live index and
        // status into the SlideShowInfo before it is serialized.
        if (mSlideStatus != 0) {
            mSlideInfo.mSlideIndex = mSlideIndex;
            mSlideInfo.mStatus = mSlideStatus;
            outState.putSerializable("slide_info", mSlideInfo);
        }

        // The media flags are written only when record components exist; onCreateView then turns
        // either flag into the media-stopped toast.
        if (mRecord != null) {
            outState.putBoolean("record_restore", mRecordRestore);
            outState.putBoolean("video_restore", mVideoRestore);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the same key onSaveInstanceState writes.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mCurrIndex = savedInstanceState.getInt("NowPosition", 0);
    }

    /**
     * Creates the two slideshow image views with one shared full-size, horizontally centred
     * LayoutParams. mDummyView is added first, so mAnimationView is drawn above it.
     */
    private void initAnimView() {
        if (mAnimationView != null) {
            mAnimationView = null;
        }

        RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mAnimationView = new ImageView(getActivity());
        mAnimationView.setLayoutParams(parent);

        mDummyView = new ImageView(getActivity());
        mDummyView.setLayoutParams(parent);

        mSlideShowLayout.addView(mDummyView);
        mSlideShowLayout.addView(mAnimationView);
    }

    /**
     * Prepares the slideshow views: hides the favorite button and preview, and sizes both views to
     * the current page layout scaled by mMinZoom, e.g. a 720 x 1280 layout at 0.5 becomes 360 x
     * 640.
     */
    private void setAnimView() {
        if (mAnimationView == null) {
            mAnimationView = new ImageView(getActivity());
        }

        if (mDummyView == null) {
            mDummyView = new ImageView(getActivity());
        }

        if (mFavoritBtn.getVisibility() != View.GONE) {
            mFavoritBtn.setVisibility(View.GONE);
        }

        if (mPreviewImage.getVisibility() == View.VISIBLE) {
            mPreviewImage.setVisibility(View.GONE);
        }

        int w = (int) (mCurrMainLayout.getWidth()*mMinZoom);
        int h = (int) (mCurrMainLayout.getHeight()*mMinZoom);

        RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(w, h);
        parent.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mAnimationView.setLayoutParams(parent);
        mDummyView.setLayoutParams(parent);
    }

    /**
     * Rebuilds the shown page for mPosition: image size comes from SettingInfo.mSize, both page
     * layouts are resized, zoom is reinitialised and the preview image is loaded from the page's
     * file.
     */
    private void initImageView() {
        if(mMainLayout==null){
            return;
        }
        String sPath = getFilePath(mPosition);

        // Set Image Size information
        mImgW = SettingInfo.mSize[0];
        mImgH = SettingInfo.mSize[1];
        // Added components are switched off before the layouts are resized and switched back on
        // afterwards.
        setAddedComponent(false);

        mCurrMainLayout.getLayoutParams().width = (int)mImgW;
        mCurrMainLayout.getLayoutParams().height = (int)mImgH;

        mNextMainLayout.getLayoutParams().width = (int)mImgW;
        mNextMainLayout.getLayoutParams().height = (int)mImgH;

        // setZoomInit must run before the edit layout height is computed, because that height uses
        // mMinZoom: mImgH 1600 at mMinZoom 0.5 gives 800.
        setZoomInit();
        if (!mWideDisplay) {
            View editLayout = mMainView.findViewById(R.id.Edit_Layout);
            editLayout.getLayoutParams().height = (int) (mImgH * mMinZoom);
        }

        // The preview is loaded and tied to the current layout but left INVISIBLE.
        mPreviewImage.setImageDrawable(Drawable.createFromPath(sPath));
        mPreviewImage.setTransData(mCurrMainLayout);
        mPreviewImage.setVisibility(View.INVISIBLE);

        setAddedComponent(true);
        setAddFavorite();
    }

    /**
     * Loads the directory of row pos into mTempDir for the temporary components, then stops any
     * media still playing on the page being left.
     */
    private void setImageView (int pos) {
        mTempDir = getDirByPosition(pos);
        setTempAddedComponent(true);

        if (mAddVideo != null) {
            if (mAddVideo.isPlayingNow()) {
                mAddVideo.stopPlaying();
            }
        }

        // Only the first playing record is stopped; the loop breaks after it.
        if (mRecord != null && !mRecord.isEmpty()) {
            for (int i = 0; i < mRecord.size(); i++) {
                // 3: record is playing
                if (mRecord.get(i).getRecordState() == 3) {
                    mRecord.get(i).stopPlaying();
                    break;
                }
            }
        }
    }

	/*
	 * Rebuilds the memo view from the loaded SkyPenDataNormalByte: initLoadData clears the old child
	 * views of mCurrImageView, sets the background, rescales stored item geometry to the current
	 * screen, and creates image and text item views plus one ImageView per visible pen layer. It then
	 * re-adds those views in the order given by the memo's item tag list, with tag 30 taking the next
	 * pen layer and any other tag taking the next item. mMemoData, mDir and mCurrImageView must be set
	 * and mAddItems created before initLoadData runs, and rescaled data is saved back to mDir.
	 */

/**
 * Does nothing when mMemoData is null.
 */
private void initLoadData() {

		if (mMemoData != null) {

			int mBgIndex = mMemoData.getBackImgIdx();

			// Releases resources held by image and text children before they are detached, so
			// views from the previous load are not left holding them.
			for (int i=0; i< mCurrImageView.getChildCount();i++) {
				View v = mCurrImageView.getChildAt(i);
				if(v instanceof AddImage) {
					((AddImage)v).clearResource();
				} else if(v instanceof AddText) {
					((AddText)v).clearResource();
				}
			}
			mCurrImageView.removeAllViews();

            // -1 selects a user background image; if it is missing or can't be loaded, built-in
            // index 13 is used instead.
            if (mBgIndex == -1) {
            	Bitmap mBgBitmap=null;


            	if (Util.checkFile(getActivity(), mDir, "User_BG.jpg", 0)) {

            		mBgBitmap = Util.loadBitmapToJpg(getActivity(), mDir, "User_BG.jpg", 0);
				}

	            if (mBgBitmap != null) {
	            	Drawable bgDrawable = new BitmapDrawable(mBgBitmap);
	    			mCurrImageView.setBackgroundDrawable(bgDrawable);
	            }
	            else {
	            	mBgIndex = 13;
				if (SkyPenFeature.USE_RES_THEME) {
					mCurrImageView.setBackgroundResource(SettingInfo.getBackImgListIdx(mBgIndex));
				}
				else
				{
					Drawable backDrawable = Drawable.createFromPath(SettingInfo.getBackImgListPath(mBgIndex));
			    	mCurrImageView.setBackgroundDrawable(backDrawable);
				}
	            }
            }
            else if (mBgIndex>=0&&mBgIndex<27) {

    			if (SkyPenFeature.USE_RES_THEME) {
    				mCurrImageView.setBackgroundResource(SettingInfo.getBackImgListIdx(mBgIndex));
    			}
    			else
    			{
    				Drawable backDrawable = Drawable.createFromPath(SettingInfo.getBackImgListPath(mBgIndex));
    		    	mCurrImageView.setBackgroundDrawable(backDrawable);
    			}
    		}
    		else {
    			// Any other value, including negatives other than -1, is applied as a colour.
    			mCurrImageView.setBackgroundColor(mBgIndex);
    		}

			// Empties mAddItems so that only items from this load are kept.
			if(mAddItems != null && !mAddItems.isEmpty()) {
	    		for (int i=0;i < mAddItems.size();i++) {
	    			mAddItems.clear();
	    		}
			}

			/**
			 * reset the image size according to the actual screen when load a note.
			 */
			int[] size = mMemoData.getCanvasSize();
			float rW = 1.0f;
			float rH = 1.0f;

			// Ratios map the saved canvas to the current one: saved width 720 and current width
			// 1080 give rW 1.5, so an item 200 wide becomes 300.
			if(size[0] != SettingInfo.mSize[0])
			    rW = (float) SettingInfo.mSize[0] / size[0];
			if(size[1] != SettingInfo.mSize[1])
			    rH = (float) SettingInfo.mSize[1] / size[1];

			// The canvas size is updated to the current screen, so after the next save a reload
			// finds both ratios equal to 1.0.
			mMemoData.setCanvasSize(SettingInfo.mSize[0], SettingInfo.mSize[1]);

			List<AddItemInfoByte> mAddItemInfo = mMemoData.getAddItemInfo();
			AddItemInfoByte tempInfo;
			List<ImageView> draws = new ArrayList<ImageView>();

			if(mAddItemInfo!=null&&!mAddItemInfo.isEmpty()){
			for(int i=0;i<mAddItemInfo.size();i++){
				tempInfo = mAddItemInfo.get(i);

				tempInfo.mWidth = (int)(tempInfo.mWidth * rW);
				tempInfo.mHeight = (int)(tempInfo.mHeight * rH);
				tempInfo.mCurrX = (int)(tempInfo.mCurrX * rW);
				tempInfo.mCurrY = (int)(tempInfo.mCurrY * rH);

				// type 0: image item
				if (tempInfo.mType == 0) {
					AddImage template = getNewImage(tempInfo.mWidth,tempInfo.mHeight, tempInfo.mDegree,
													false, tempInfo.mItemAttr, tempInfo.mTrans);
					template.setItemTag(tempInfo.mItemTag);
					template.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
					template.setLocation(tempInfo.mLocation);

					//setting image (tag 6: flash images separated by ';')
					if(tempInfo.mItemTag == 6) {
						String path = tempInfo.mImagePath;
						String paths[] = path.split(";");
						List<Bitmap> flash = new ArrayList<Bitmap>();

						for(int t=0; t<paths.length; t++) {
							// Each frame is loaded from mDir/image/<name>; an unreadable frame is
							// replaced by the edit_close_nor drawable, so "a.png;b.png" always
							// gives two frames.
							Bitmap image = BitmapFactory.decodeFile(mDir +"/"+"image"+"/"+paths[t]);
							if(image != null) {
								flash.add(image);
							} else {
								flash.add(BitmapFactory.decodeResource(getResources(), R.drawable.edit_close_nor));
							}
						}

						if(mAddItems!=null && flash!=null) {
			    			template.setImagePath(path);
			    			template.setFlashImgAdd(flash);

			    			mAddItems.add(template);
			    			mCurrImageView.addView(template);

			    		}
					} else {

						Bitmap tempImage = null;

						String path = tempInfo.mImagePath;

						// Strips a leading "/image/" from the stored path: "/image/a.jpg" becomes
						// "a.jpg" because the substring starts at index 7.
						if ( path.indexOf("/image") >= 0)   path = path.substring("/image".length()+1, path.length());

						 String imgPath = mDir + "/image" + "/" +path;

						tempImage = BitmapFactory.decodeFile(imgPath);
						if(Util.checkExistFile(imgPath)) {

							template.setImagePath(path);
							tempImage = BitmapFactory.decodeFile(imgPath);
						}

						// An image item is added only when its bitmap decoded; otherwise the item
						// is dropped from the view.
						if(mAddItems!=null&&tempImage!=null) {
							template.setImgAdd(tempImage, false);

			    			mAddItems.add(template);

							mCurrImageView.addView(template);
						}
					}
				// type 3: text item
				} else if (tempInfo.mType == 3) {
					FontInfoByte fontinfo = tempInfo.mFontInfo;
					AddText edittext = getNewText(false, tempInfo.mTextString, fontinfo, tempInfo.mWidth, tempInfo.mHeight,
								  tempInfo.mDegree,tempInfo.mItemAttr,tempInfo.mItemTag);
					edittext.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
					edittext.setViewListener(this);

					//setting text item (tag 1: check, tag 4: date)
					if(tempInfo.mItemTag == 1) {
						edittext.setChecked(tempInfo.mChecked);
					} else if(tempInfo.mItemTag == 4) {
						edittext.setDateInfo(tempInfo.mDateInfo, tempInfo.mTextString);
					}

					if(mAddItems != null) {
						mAddItems.add(edittext);
						mCurrImageView.addView(edittext);
					}
				}

			}
			}
			// The scaled item info is written back only when a ratio differs from 1.0.
			if (Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0) {
                if (mAddItemInfo != null){
                	mMemoData.setAddItemInfo(mAddItemInfo);
                }
			}

			//draw hand memo
			Bitmap handBitmap = null;
			WriteEditSrc handWriteInfo = mMemoData.getHandDat();

			if(handWriteInfo != null && handWriteInfo.mImgByte != null) {
				handBitmap = Util.byte2Bitmap(handWriteInfo.mImgByte);
				// Handwriting is stretched to the full current canvas size rather than scaled by
				// rW and rH separately.
				if(Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0 ) {
					if (handBitmap != null) {
					    Bitmap temp = Bitmap.createScaledBitmap(handBitmap, SettingInfo.mSize[0], SettingInfo.mSize[1], false);
					    handBitmap.recycle();
                        handBitmap = temp;
					}
				}
			}

  			// Pen layers fill the container and are stretched with FIT_XY.
  			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT);

  			// Layers are walked from the highest index down; with three layers, i = 0, 1, 2 visit
  			// indices 2, 1, 0, and inserting at position 0 leaves draws ordered index 0, 1, 2.
  			if (mMemoData.penArraySize() > 0) {
				for (int i = 0; i < mMemoData.penArraySize(); i++) {
					//check draw layer state
					if (mMemoData.getDrawLayerViewState(mMemoData.penArraySize() -1 -i) )
					{
						Bitmap tempBitmap = mMemoData.getPenDat(mMemoData.penArraySize() -1 -i);
						if (tempBitmap != null)
						{
		    				// Works on a mutable ARGB_8888 copy of the stored layer bitmap.
		    				Bitmap penBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

		    				if (penBitmap !=null)
		    				{
		    					if (Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0 ) {
								   Bitmap temp = Bitmap.createScaledBitmap(penBitmap, SettingInfo.mSize[0], SettingInfo.mSize[1], false);
								   penBitmap.recycle();
								   penBitmap = temp;
								   // The scaled layer replaces the stored one, so the later save
								   // keeps the new size.
								   mMemoData.setPenDat(mMemoData.penArraySize()-1-i, penBitmap);
		    					}

							    // merge the hand memo into the first pen layer
							    if(i==0&&handBitmap!=null) {

							    	Bitmap mergeBitmap = Bitmap.createBitmap(penBitmap.getWidth(), penBitmap.getHeight(),
							    		      								 Bitmap.Config.ARGB_8888);
							    	Canvas canvas = new Canvas(mergeBitmap);
							    	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
							    	// Handwriting is drawn first at 15 px across and 48 dp down,
							    	// then the pen layer is drawn over it.
							    	canvas.drawBitmap(handBitmap,15.0f,
													     Util.getPxFromDip(getActivity(),48), paint);
							    	canvas.drawBitmap(penBitmap, 0, 0, paint);

							    	mMemoData.setPenDat(mMemoData.penArraySize()-1-i, mergeBitmap);

							    	// The memo is saved right after the merged layer is stored.
							    	Util.saveData(getActivity(),mDir, mMemoData, true, 0);

							    	penBitmap.recycle();
							    	penBitmap = Bitmap.createBitmap(mergeBitmap);
							    	mergeBitmap.recycle();
							    	handBitmap.recycle();
							    	handBitmap = null;
							    }

								ImageView mDrawPen = new ImageView(getActivity());
								mDrawPen.setImageBitmap(penBitmap);
								mDrawPen.setScaleType(ImageView.ScaleType.FIT_XY);
								draws.add(0, mDrawPen);
					    		mCurrImageView.addView(mDrawPen, parm);
		    				}
						}
					}
				}
  			}

  			// add memo ordered list image draw
  			List<Integer> tag = mMemoData.getItemTag();
  			ImageView view = null;
  			// The first tag-30 entry takes the last element of draws, which is the highest-index
  			// visible layer, and later tag-30 entries step backwards through the list.
  			int count = draws.size() - 1;

  			if (mAddItems != null && tag != null) {
				// All children are removed again and re-added in tag order; if the tag list is
				// null, the views keep the order in which they were added.
				mCurrImageView.removeAllViews();

	  			Iterator<AddItemParent> item = mAddItems.iterator();

	  			for (int i = 0; i < tag.size(); i++) {
	  				int tagValue = tag.get(i);

	  				// tag 30: pen layer
	  				if(tagValue == 30) {
	  					if (count >= 0 ) {
	  						view = draws.get(count);

	  						mCurrImageView.addView(view, parm);

	  						count--;
	  					}
	  				} else {
	  					// Non-pen tags take items in creation order; a tag with no item left, or a
	  					// tag 30 with no layer left, adds nothing.
	  					if(item.hasNext())
	  						mCurrImageView.addView(item.next());
	  				}
	  			}
  			}


  			// The template values are copied whether or not any scaling took place.
  			mTemplateType = mMemoData.getTemplateType();
  			mTemplateUserId = mMemoData.getTemplateUserId();

  			draws.clear();

  			// When neither ratio changed, video and record positions are left as they are and
  			// nothing more is saved.
  			if (Float.compare(rW, 1.0f) == 0 && Float.compare(rH, 1.0f) == 0 ) return;

  			AddVideoInfo mAddVideoInfo = mMemoData.getAddVideoInfo();

  			if (mAddVideoInfo != null && mAddVideoInfo.mVideoAdded) {
  				// Video position and size are scaled with the same ratios as the items.
  				mAddVideoInfo.mCurrX = (int)(mAddVideoInfo.mCurrX * rW);
  				mAddVideoInfo.mCurrY = (int)(mAddVideoInfo.mCurrY * rH);
  				mAddVideoInfo.mWidth = (int)(mAddVideoInfo.mWidth * rW);
  				mAddVideoInfo.mHeight = (int)(mAddVideoInfo.mHeight * rH);
  			}

  			List<AddRecordInfoByte> recordInfo = mMemoData.getAddRecordInfo();
  			if(recordInfo!=null&&!recordInfo.isEmpty()){
  			for (int i = 0; i < recordInfo .size();i++) {
  				// Only record positions are scaled, not sizes.
  				recordInfo.get(i).mRecordX = (int)(recordInfo.get(i).mRecordX * rW);
  				recordInfo.get(i).mRecordY = (int)(recordInfo.get(i).mRecordY * rH);
    		}
  			}
  			// Persists the scaled video, record, item and canvas values, so the next load on this
  			// screen skips this step.
  			Util.saveData(getActivity(),mDir, mMemoData, true, 0);
		}
	}

	/*
	 * Shows memo pages and plays them as an animated slide show. initTempLoadData rebuilds
	 * mNextImageView from mTempMemoData: it sets the background, adds the image and text items and the
	 * visible pen layers, and scales all of them from the stored canvas size to SettingInfo.mSize. It
	 * then reorders the children by the memo's tag list and saves the data again if anything was
	 * rescaled. The slide show keeps its state in mSlideStatus (1 running, 2 paused, 0 after it ends).
	 * startSlideShow posts message 9 on mHandler, showSlide reposts it after each image, and
	 * pauseSlideShow and endSlideShow remove it. All of them share mAnimSet, mSlideIndex and the
	 * timing fields.
	 */

	/**
	 * Does nothing when mTempMemoData is null. Pen layers come back as plain ImageViews, while
	 * items come back as live AddImage or AddText views.
	 */
	private void initTempLoadData() {
		if (mTempMemoData != null) {

			// Read first because the -1 path below may replace it with a fallback index.
			int mBgIndex = mTempMemoData.getBackImgIdx();

			// clear
			for (int i = 0; i < mNextImageView.getChildCount(); i++) {
				View v = mNextImageView.getChildAt(i);
				if (v instanceof AddImage) {
					((AddImage) v).clearResource();
				} else if (v instanceof AddText) {
					((AddText) v).clearResource();
				}
			}

			// Each child's resources were released in the loop above before the views are
			// detached, so no old item keeps its bitmaps.
			mNextImageView.removeAllViews();

			// Scale factors from the stored canvas to the current one; for example, stored width
			// 720 and SettingInfo.mSize[0] 1080 give rW 1.5, and an item 200 wide becomes 300.
			int[] size = mTempMemoData.getCanvasSize();
			float rW = 1f;
			float rH = 1f;
			if (size[0] != SettingInfo.mSize[0])
				rW = (float) SettingInfo.mSize[0] / (float) size[0];
			if (size[1] != SettingInfo.mSize[1])
				rH = (float) SettingInfo.mSize[1] / (float) size[1];
			mTempMemoData.setCanvasSize(SettingInfo.mSize[0], SettingInfo.mSize[1]);

			// background
			Bitmap mBgBitmap = null;

			// -1 means a user background file; if User_BG.jpg is missing or cannot be decoded,
			// built-in index 13 is used instead.
			if (mBgIndex == -1) {
				if (Util.checkFile(getActivity(), mTempDir,
						"User_BG.jpg", 0)) {
					mBgBitmap = Util.loadBitmapToJpg(getActivity(), mTempDir,
							"User_BG.jpg", 0);
				}
				if (mBgBitmap != null) {
					Drawable bgDrawable = new BitmapDrawable(mBgBitmap);
					mNextImageView.setBackgroundDrawable(bgDrawable);
				} else {
					mBgIndex = 13;
					// The feature flag decides whether the built-in background comes from a
					// resource id or from a file path.
					if (SkyPenFeature.USE_RES_THEME) {
						mNextImageView.setBackgroundResource(SettingInfo
								.getBackImgListIdx(mBgIndex));
					} else {
						mNextImageView.setBackgroundDrawable(Drawable
								.createFromPath(SettingInfo
										.getBackImgListPath(mBgIndex)));
					}
				}
			} else if (mBgIndex >= 0 && mBgIndex < 27) {
				// Indices 0 to 26 select a built-in background in the same two ways.
				if (SkyPenFeature.USE_RES_THEME) {
					mNextImageView.setBackgroundResource(SettingInfo
							.getBackImgListIdx(mBgIndex));
				} else {
					mNextImageView.setBackgroundDrawable(Drawable
							.createFromPath(SettingInfo
									.getBackImgListPath(mBgIndex)));
				}
			} else {
				// Any other value is applied directly as a color int.
				mNextImageView.setBackgroundColor(mBgIndex);
			}

			/*----------------- Additional items (images and text) -------------------*/
			if (mTempAddItems != null && !mTempAddItems.isEmpty()) {
				// Drops items from an earlier load; if mTempAddItems is null, no image or text
				// items are loaded at all.
				mTempAddItems.clear();
			}

			List<AddItemInfoByte> mAddItemInfo = mTempMemoData
					.getAddItemInfo();
			List<ImageView> draws = new ArrayList<ImageView>();

			if (mTempAddItems != null && mAddItemInfo != null
					&& !mAddItemInfo.isEmpty()) {
				for (int i = 0; i < mAddItemInfo.size(); i++) {
					AddItemInfoByte tempInfo = mAddItemInfo.get(i);
					// Type 0 is an image and type 3 is text; other types are ignored here.
					if (tempInfo.mType == 0) {
						// size & location
						tempInfo.mWidth = (int) (tempInfo.mWidth * rW);
						// Size and position are scaled in place on the stored info object,
						// truncating toward zero.
						tempInfo.mHeight = (int) (tempInfo.mHeight * rH);
						tempInfo.mCurrX = (int) (tempInfo.mCurrX * rW);
						tempInfo.mCurrY = (int) (tempInfo.mCurrY * rH);

						AddImage template = getNewImage(tempInfo.mWidth,
								tempInfo.mHeight, tempInfo.mDegree, false,
								tempInfo.mItemAttr, tempInfo.mTrans);
						template.setItemTag(tempInfo.mItemTag);
						template.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
						template.setLocation(tempInfo.mLocation);

						// Check Flash type
						if (tempInfo.mItemTag == 6) {
							// Tag 6 stores several file names separated by ';'; "a.png;b.png"
							// yields two frames, and a frame that fails to decode is replaced by
							// edit_close_nor, so the frame count always matches the name count.
							String imagePath = tempInfo.mImagePath;
							String[] images = imagePath.split(";");
							List<Bitmap> flash = new ArrayList<Bitmap>();

							for (int imgIndex = 0; imgIndex < images.length; imgIndex++) {

								Bitmap image = BitmapFactory
										.decodeFile(mTempDir + "/image"
												+ "/" + images[imgIndex]);
								if (image != null) {
									flash.add(image);
								} else {
									flash.add(BitmapFactory.decodeResource(
											getResources(),
											R.drawable.edit_close_nor));
								}
							}
							if (mTempAddItems != null && flash != null) {
								template.setImagePath(imagePath);
								template.setFlashImgAdd(flash);
								mTempAddItems.add(template);
								mNextImageView.addView(template);
							}
						} else {
							// else images (not flash)
							String imagePath = tempInfo.mImagePath;
							// Strips a leading "/image/" so the name is relative; "/image/x.png"
							// becomes "x.png" after skipping seven characters.
							if (imagePath.indexOf("/image") >= 0) {
								imagePath = imagePath.substring(
										"/image".length() + 1,
										imagePath.length());
							}

							String sourcePath = mTempDir + "/image" + "/"
									+ imagePath;

							Bitmap tempImage = BitmapFactory
									.decodeFile(sourcePath);

							if (Util.checkExistFile(sourcePath)) {
								template.setImagePath(imagePath);
								tempImage = BitmapFactory.decodeFile(sourcePath);
							}

							// An image that failed to decode is left out of both mTempAddItems and
							// the view.
							if (mTempAddItems != null && tempImage != null) {
								template.setImgAdd(tempImage, false);
								mTempAddItems.add(template);
								mNextImageView.addView(template);
							}
						}

					} else if (tempInfo.mType == 3) {
						FontInfoByte fontinfo = tempInfo.mFontInfo;

						// size & location
						tempInfo.mWidth = (int) (tempInfo.mWidth * rW);
						tempInfo.mHeight = (int) (tempInfo.mHeight * rH);
						tempInfo.mCurrX = (int) (tempInfo.mCurrX * rW);
						tempInfo.mCurrY = (int) (tempInfo.mCurrY * rH);

						AddText edittext = getNewText(false,
								tempInfo.mTextString, fontinfo,
								tempInfo.mWidth, tempInfo.mHeight,
								tempInfo.mDegree, tempInfo.mItemAttr,
								tempInfo.mItemTag);
						edittext.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
						edittext.setViewListener(this);

						// Tag 1 restores a checked state and tag 4 restores date info.
						if (tempInfo.mItemTag == 1) {
							edittext.setChecked(tempInfo.mChecked);
						} else if (tempInfo.mItemTag == 4) {
							edittext.setDateInfo(tempInfo.mDateInfo,
									tempInfo.mTextString);
						}
						if (mTempAddItems != null) {
							mTempAddItems.add(edittext);
							mNextImageView.addView(edittext);
						}
					}
				}
			}

			// hand memo load
			Bitmap handBitmap = null;
			// The hand memo is stretched to the full current canvas only when the canvas size
			// changed.
			WriteEditSrc handWriteInfo = mTempMemoData.getHandDat();
			if (handWriteInfo != null && handWriteInfo.mImgByte != null) {
				handBitmap = Util.byte2Bitmap(handWriteInfo.mImgByte);
				if (Float.compare(rW, 1f) != 0 || Float.compare(rH, 1f) != 0) {
					if (handBitmap != null) {
						Bitmap temp = Bitmap.createScaledBitmap(handBitmap,
								SettingInfo.mSize[0], SettingInfo.mSize[1],
								false);
						handBitmap.recycle();
						handBitmap = temp;
					}
				}
			}

			/*----------------- Layer(Handwriting) -------------------*/
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Layers are visited from the last index down to 0, so with three layers i = 0, 1, 2
			// map to indices 2, 1, 0; hidden layers are skipped.
			if (mTempMemoData.penArraySize() > 0) {
				for (int i = 0; i < mTempMemoData.penArraySize(); i++) {
					if (mTempMemoData.getDrawLayerViewState(mTempMemoData
							.penArraySize() - 1 - i)) {
						Bitmap tempBitmap = mTempMemoData
								.getPenDat(mTempMemoData.penArraySize()
										- 1 - i);
						if (tempBitmap != null) {
							// Works on a mutable copy, so recycling penBitmap later never touches
							// the bitmap the memo data returned.
							Bitmap penBitmap = tempBitmap.copy(
									Bitmap.Config.ARGB_8888, true);
							if (penBitmap != null) {
								if (Float.compare(rW, 1f) != 0
										|| Float.compare(rH, 1f) != 0) {
									Bitmap temp = Bitmap.createScaledBitmap(
											penBitmap, SettingInfo.mSize[0],
											SettingInfo.mSize[1], false);
									penBitmap.recycle();
									penBitmap = temp;
									// The scaled layer is stored back so the later save writes it
									// at the new size.
									mTempMemoData
											.setPenDat(mTempMemoData
													.penArraySize() - 1 - i,
													penBitmap);
								}

								// Merging only happens when the last-index layer is visible; if it
								// is hidden, the hand memo is never merged.
								if (i == 0 && handBitmap != null) { // first drawn layer only
									Bitmap mergeBitmap = Bitmap
											.createBitmap(
													penBitmap.getWidth(),
													penBitmap.getHeight(),
													Bitmap.Config.ARGB_8888);

									Canvas canvas = new Canvas(
											mergeBitmap);
									Paint paint = new Paint(
											Paint.FILTER_BITMAP_FLAG);

									// hand memo is drawn with a fixed offset
									canvas.drawBitmap(handBitmap, 15,
											Util.getPxFromDip(
													getActivity(), 48),
											paint);
									// The hand memo is drawn first, at x 15 px and y 48 dp, so the
									// pen strokes end up above it.
									canvas.drawBitmap(penBitmap, 0, 0,
											paint);

									// The merged layer replaces the stored one and is saved at
									// once; handBitmap is then cleared, so the merge happens only
									// once.
									mTempMemoData
											.setPenDat(
													mTempMemoData
															.penArraySize()
															- 1 - i,
													mergeBitmap);
									Util.saveData(getActivity(),
											mTempDir, mTempMemoData, true,
											0);

									penBitmap.recycle();
									penBitmap = Bitmap
											.createBitmap(mergeBitmap);
									mergeBitmap.recycle();
									handBitmap.recycle();
									handBitmap = null;
								}
								ImageView mDrawPen = new ImageView(
										getActivity());
								mDrawPen.setImageBitmap(penBitmap);
								mDrawPen.setScaleType(ImageView.ScaleType.FIT_XY);

								// Inserting at the front leaves draws ordered by layer index; with
								// three layers, draws is [L0, L1, L2].
								draws.add(0, mDrawPen);
								mNextImageView.addView(mDrawPen, parm);
							}
						}
					}
				}
			}

			// load items in tag order
			List<Integer> tag = mTempMemoData.getItemTag();
			// Rebuilds the children in tag order: each tag 30 takes the next pen layer from the
			// end of draws (L2 first in the example), and any other tag takes the next item in
			// load order. Layers or items that no tag reaches stay detached.
			if (mTempAddItems != null && tag != null) {
				mNextImageView.removeAllViews();
				int count = draws.size() - 1;
				Iterator<AddItemParent> item = mTempAddItems.iterator();
				for (int i = 0; i < tag.size(); i++) {
					int itemTag = tag.get(i);
					if (itemTag == 30) {
						if (count >= 0) {
							mNextImageView.addView(draws.get(count), parm);
							count--;
						}
					} else {
						if (item.hasNext()) {
							mNextImageView.addView(item.next());
						}
					}
				}
			}

			draws.clear();

			// With no size change nothing was rescaled, so the video and record positions stay as
			// they are and nothing is saved.
			if (Float.compare(rW, 1f) == 0 && Float.compare(rH, 1f) == 0) {
				return;
			} else {
				/*----------------- Video -------------------*/
				AddVideoInfo mAddVideoInfo = mTempMemoData.getAddVideoInfo();
				if (mAddVideoInfo != null && mAddVideoInfo.mVideoAdded) {
					// Video bounds are scaled with the same factors as the items.
					mAddVideoInfo.mCurrX = (int) (mAddVideoInfo.mCurrX * rW);
					mAddVideoInfo.mCurrY = (int) (mAddVideoInfo.mCurrY * rH);
					mAddVideoInfo.mWidth = (int) (mAddVideoInfo.mWidth * rW);
					mAddVideoInfo.mHeight = (int) (mAddVideoInfo.mHeight * rH);
				}

				/*----------------- Records -------------------*/
				List<AddRecordInfoByte> recordInfo = mTempMemoData
						.getAddRecordInfo();
				if (recordInfo != null && !recordInfo.isEmpty()) {
					for (int i = 0; i < recordInfo.size(); i++) {
						recordInfo.get(i).mRecordX = (int) (recordInfo.get(i).mRecordX * rW);
						recordInfo.get(i).mRecordY = (int) (recordInfo.get(i).mRecordY * rH);
					}
				}

				// Saves the rescaled video, record and pen data so the next load finds the current
				// canvas size.
				Util.saveData(getActivity(), mTempDir, mTempMemoData, true,
						0);
			}
		}
	}

	/**
	 * Builds a text item sized against mImgW and mImgH at zoom 1.0.
	 */
	private AddText getNewText(boolean editmode, String text,
			FontInfoByte fontinfo, int width, int height, float angle,
			int attr, int tag) {
		AddText editText = new AddText(getActivity(), (int) mImgW,
				(int) mImgH, width, height, editmode, text, fontinfo,
				angle, attr, tag, 1, true);
		editText.setScreenZoomRate(1.0f);

		return editText;
	}

	/**
	 * Builds a non-focusable image item at zoom 1.0, sized against mImgW and mImgH.
	 */
	private AddImage getNewImage(int width, int height, float degree,
			boolean editmode, int attr, int trans) {
		AddImage template = new AddImage(getActivity(), (int) mImgW,
				(int) mImgH, width, height, degree, editmode, attr, trans);
		template.setFocusable(false);
		template.setScreenZoomRate(1.0f);

		return template;
	}

	/**
	 * Combines a fade from 0 to 1 with a slide toward the rest position that starts 300 px away:
	 * mode 1 from the left, 2 from the right, 3 from below, 4 from above; 0 and any other value
	 * only fade. The set shares one decelerate interpolator.
	 */
	private AnimationSet animationSetting(int mode) {
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new DecelerateInterpolator());

		Animation alphaAni = new AlphaAnimation(0.0f, 1.0f);
		Animation transAni = null;

		switch (mode) {
		case 0:
			transAni = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 1:
			transAni = new TranslateAnimation(-300.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 2:
			transAni = new TranslateAnimation(300.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 3:
			transAni = new TranslateAnimation(0.0f, 0.0f, 300.0f, 0.0f);
			break;
		case 4:
			transAni = new TranslateAnimation(0.0f, 0.0f, -300.0f, 0.0f);
			break;
		default:
			transAni = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
			break;
		}

		alphaAni.setDuration(mAniDuration);
		transAni.setDuration(mAniDuration);

		animSet.addAnimation(alphaAni);
		animSet.addAnimation(transAni);

		return animSet;
	}

	/**
	 * Status 2 means resuming from a pause: no toast or callback is sent and no message is posted,
	 * and the current slide is shown without animation.
	 */
	private void startSlideShow(int duration, int position) {
		if (mSlideInfo != null) {
			mSlideInfo = null;
		}
		mSlideInfo = new SlideShowInfo();
		mSlideInfo.mDuration = mAniDuration;
		mSlideInfo.mDelayTime = mAniDelayTime;
		mSlideInfo.mEffect = mSelectedEffect;
		mSlideInfo.mRepeat = mAniRepeat;

		setZoomInit();
		setAnimView();

		// On phones the navigation bar is hidden and its hide button removed for the whole show.
		if (SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet) {
			showHideNavi(true);
			mNaviHideBtn.setVisibility(View.GONE);
		}

		if (mSlideStatus != 2) {
			if (!mSlideResume) {
				Util.callToast(mToast, R.string.ani_start);
			} else {
				Util.callToast(mToast, R.string.ani_resume);
			}
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(1);
			}
		}

		// A position of -1 starts from the first slide.
		mSlideIndex = position;
		if (mSlideIndex == -1) {
			mSlideIndex = 0;
		}

		mFavoritBtn.setVisibility(View.GONE);
		mSlideShowLayout.setVisibility(View.VISIBLE);

		int orientation = getActivity().getWindowManager().getDefaultDisplay()
				.getOrientation();
		// Page info is only possible in ROTATION_0; there, the layout stays visible with its
		// button hidden when the flag is set and there is no navigation bar, and otherwise the
		// layout is hidden.
		if (orientation == Surface.ROTATION_0) {
			mPageInfoLayout.setVisibility(View.VISIBLE);
			if (SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW && !Util.hasNavigationBar()) {
				mPageInfoView.setVisibility(View.GONE);
			} else {
				mPageInfoLayout.setVisibility(View.GONE);
			}
		} else {
			mPageInfoLayout.setVisibility(View.GONE);
		}

		mPreviewImage.setVisibility(View.GONE);
		mMainLayout.setVisibility(View.GONE);

		// Keeps the display awake while slides play; pause and end turn this off again.
		mSlideShowLayout.setKeepScreenOn(true);
		mAnimationView.setAnimation(mAnimSet);
		setAddedComponent(false);

		// A fresh start posts the first message 9 after 100 ms and marks the show as running.
		if (mSlideStatus != 2) {
			mHandler.sendEmptyMessageDelayed(SkyPenConst.SLIDE_HANDLER_MSG, 100L);
			mSlideStatus = 1;
		} else {
			String drawFilePath = getFilePath(mSlideIndex);
			if (drawFilePath != null) {
				Drawable drawable = new BitmapDrawable(
						BitmapFactory.decodeFile(drawFilePath));
				mAnimationView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Each call shows slide mSlideIndex, posts the next message 9 after delayTime and advances the
	 * index. With mCount 3, calls show 0, 1 and 2, and the fourth call either wraps to 0 with an
	 * immediate message or ends the show.
	 */
	private void showSlide(int delayTime) {

		if (mSlideIndex < mCount) {
			String drawFilePath = getFilePath(mSlideIndex);
			if (drawFilePath != null) {
				Drawable drawable = new BitmapDrawable(
						BitmapFactory.decodeFile(drawFilePath));
				// The animation starts before the drawable is swapped, and the old image moves to
				// mDummyView first.
				mAnimationView.startAnimation(mAnimSet);
				mDummyView.setImageDrawable(mAnimationView.getDrawable());
				mAnimationView.setImageDrawable(drawable);
			}
			mAnimationView.requestLayout();
			// Posted even when there is no file path, so a missing slide keeps the old image until
			// the next message.
			mHandler.sendEmptyMessageDelayed(SkyPenConst.SLIDE_HANDLER_MSG, delayTime);

			if (mCursor.moveToPosition(mSlideIndex)) {
				String dir = mCursor.getString(mCursor
						.getColumnIndex("dir"));
				SkyPenDataNormalByte memoData = (SkyPenDataNormalByte) Util
						.loadData(getActivity(), dir, 0);
				if (memoData != null) {
					// An expired alarm is switched off on the loaded copy and the copy is cleared;
					// mCheckAlarm takes the slide's alarm and the button then reflects it.
					if (memoData.getAlarmTimeData() <= Calendar.getInstance()
							.getTimeInMillis()) {
						memoData.setAlarm(false);
						memoData.clearAll();
					}
					mCheckAlarm = memoData.getAlarm();
					changeAlarmBtn(mCheckAlarm);
				}
			}

			mSlideIndex++;
		} else {
			if (mAniRepeat) {
				mSlideIndex = 0;
				mHandler.sendEmptyMessage(SkyPenConst.SLIDE_HANDLER_MSG);
			} else {
				endSlideShow();
			}
		}
	}

	/**
	 * Does nothing if the layouts were never set up. Pending message 9 is removed first so no
	 * slide fires during teardown, then the normal page view is restored at mPosition.
	 */
	private void endSlideShow() {
		if (mSlideShowLayout != null) {
			Util.callToast(mToast, R.string.ani_finish);
			mHandler.removeMessages(SkyPenConst.SLIDE_HANDLER_MSG);
			mAnimationView.clearAnimation();
			mAnimationView.setImageDrawable(null);
			mSlideShowLayout.setKeepScreenOn(false);
			mDummyView.setImageDrawable(null);
			mFavoritBtn.setVisibility(View.VISIBLE);
			mPageInfoView.setVisibility(View.VISIBLE);
			mPageInfoLayout.setVisibility(View.VISIBLE);

			setAddedComponent(true);
			mCallBack.onMemoViewAniStop();

			mSlideStatus = 0;
			mSlideShowLayout.setVisibility(View.GONE);
			mMainLayout.setVisibility(View.VISIBLE);
			setImageView(mPosition);

			// The navigation bar is shown again only where startSlideShow would have hidden it.
			if (Util.hasNavigationBar() && SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet) {
				if (checkHideNavi()) {
					showHideNavi(false);
				}
			}
		}
	}

	/**
	 * Toggles between running (1) and paused (2); it does nothing when no show is active. Resuming
	 * posts message 9 at once with no delay.
	 */
	private void pauseSlideShow() {
		if (mSlideStatus == 1) {
			mSlideStatus = 2;
			mHandler.removeMessages(SkyPenConst.SLIDE_HANDLER_MSG);
			Util.callToast(mToast, R.string.ani_pause);
			mSlideShowLayout.setKeepScreenOn(false);
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(2);
			}
		} else if (mSlideStatus == 2) {
			mSlideStatus = 1;
			mHandler.sendEmptyMessage(SkyPenConst.SLIDE_HANDLER_MSG);
			Util.callToast(mToast, R.string.ani_resume);
			mSlideShowLayout.setKeepScreenOn(true);
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(1);
			}
		}
	}

	/*
	 * Shows one memo page together with a second temporary page and manages the confirmation and
	 * slideshow dialogs around them. Each page's data is loaded from a directory through
	 * Util.loadData, and its voice recordings and video are rebuilt as views. The two sets of methods
	 * mirror each other. The current page uses mDir, mMemoData, mRecord, mAddVideo and mCurrSubLayout.
	 * The temporary page uses mTempDir, mTempMemoData, mTempRecord, mTempAddVideo and mNextSubLayout.
	 * Every add method first removes that page's earlier views, so calling it twice does not stack
	 * duplicates.
	 */

	/**
	 * Builds the slideshow settings dialog, dismissing any earlier one so only one is kept in
	 * mAniPopup.
	 */
	private void callSetSlidePopup()
	{
		if(mAniPopup != null){
			mAniPopup.dismiss();
			mAniPopup = null;
		}
		
		LinearLayout   aniSetLayout;
		aniSetLayout = (LinearLayout)View.inflate(getActivity(), R.layout.anim_setting, null);

		final Spinner  speedSpinner = (Spinner)aniSetLayout.findViewById(R.id.speedSpinner);
		final Spinner  effectSpinner = (Spinner)aniSetLayout.findViewById(R.id.effectSpinner);
		final CheckBox aniRepeat = (CheckBox)aniSetLayout.findViewById(R.id.repeatCheck);
		
		aniRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				aniRepeat.playSoundEffect(SoundEffectConstants.CLICK);			
			}                 
		});   
		
		// Spinner labels come from the string resource ids listed in SkyPenConst, in the same
		// order.
		String[] mSpeedItems = new String[SkyPenConst.mSpeedItemsId.length];	
		
		for(int i = 0; i < SkyPenConst.mSpeedItemsId.length; i++){
			mSpeedItems[i] = getString(SkyPenConst.mSpeedItemsId[i]);
		}
		
		CustomArrayAdapter speedAdapter = new CustomArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mSpeedItems, 18, false);
		speedSpinner.setAdapter(speedAdapter);
		speedSpinner.setSelection(1);

		speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 2 set equal duration and delay (100, 300, 500 ms); positions 3
				// and 4 keep duration 500 but raise the delay to 800 and 1000. Any other position
				// leaves the previous values.
				switch(position){
				case 0:			
					mAniDuration = 100;
					mAniDelayTime = 100;
					break;

				case 1:
					mAniDuration = 300;
					mAniDelayTime = 300;
					break;

				case 2:
					mAniDuration = 500;
					mAniDelayTime = 500;
					break;

				case 3:
					mAniDuration = 500;
					mAniDelayTime = 800;
					break;	

				case 4:
					mAniDuration = 500;
					mAniDelayTime = 1000;
					break;	
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}			
		});			

		String[] mEffectItems = new String[SkyPenConst.mEffectItemsId.length];	

		for(int i = 0; i < SkyPenConst.mEffectItemsId.length; i++){
			mEffectItems[i] = getString(SkyPenConst.mEffectItemsId[i]);
		}

		CustomArrayAdapter effectAdapter = new CustomArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mEffectItems, 18, false);
		effectSpinner.setAdapter(effectAdapter);
		effectSpinner.setSelection(2);

		effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The effect index is the spinner position itself for 0 to 4; other positions keep
				// the previous effect.
				switch(position){
				case 0:
					mSelectedEffect = 0;
					break;
				case 1:
					mSelectedEffect = 1;
					break;
				case 2:
					mSelectedEffect = 2;
					break;
				case 3:
					mSelectedEffect = 3;
					break;
				case 4:
					mSelectedEffect = 4;
					break;	
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}			
		});

		mAniPopup = 
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.slide_setting)
		.setView(aniSetLayout)
		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {     
				// Repeat is read from the checkbox only when Done is pressed; the animation set is
				// built from the chosen effect before the slideshow starts at the current position
				// with the chosen delay.
				mAniRepeat = aniRepeat.isChecked();
				mAnimSet = animationSetting(mSelectedEffect);
				startSlideShow(mAniDelayTime, mPosition);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();

		mAniPopup.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// When the dialog opens with focus on the speed spinner, focus moves to the Cancel
				// button.
				Button mDialogButton = mAniPopup.getButton(AlertDialog.BUTTON_NEGATIVE);	
				if(mDialogButton != null) {
					if(speedSpinner != null) {
						if(speedSpinner.isFocused()) {
							mDialogButton.requestFocus(); 								
						}
					}
				}
			}
		});
		
		if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT)
		{
			mAniPopup.setIcon(-2);
		}

		mAniPopup.show();
	}

	/**
	 * With true, the current page's data is reloaded from mDir and its video and recording views
	 * are rebuilt; with false, only those views are removed and mMemoData is kept.
	 */
	public void setAddedComponent(boolean set){
		
		if(set){
			//#. Create memo data and load data	
			if (mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
			
			mMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mDir, 0);
			initLoadData();
			
			setAddVideoView();
			setAddVoiceRec();
		}else{
			setRemoveVideoView();
			setRemoveVoiceRec();
		}
	}

	/**
	 * Same as setAddedComponent, but for the temporary page, using mTempDir, mTempMemoData and
	 * mNextSubLayout.
	 */
	public void setTempAddedComponent(boolean set){
		
		if(set){
			//#. Create memo temp data and load data	
			if (mTempMemoData != null) {
				mTempMemoData.clearAll();
				mTempMemoData = null;
			}
			
			mTempMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mTempDir, 0);
			initTempLoadData();
			
			setTempAddVideoView();
			setTempAddVoiceRec();
		}else{
			setTempRemoveVideoView();
			setTempRemoveVoiceRec();
		}
	}

	/**
	 * Loads the memo data only if it is not loaded yet. A favorite state of 0 for mCurrIndex means
	 * not favorite, any other value means favorite; the alarm flag comes from the memo data.
	 */
	public void setAddFavorite(){
		if (mDir != null) {
			if(mMemoData == null){
				mMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mDir, 0);
			}
			
			if(mMemoData != null){
				if(Util.getFavoriteState(getActivity(), mCurrIndex) == 0){
					mCheckFavorite = false;
				}
				else{
					mCheckFavorite = true;
				}				
				mFavoritBtn.setActivated(mCheckFavorite);

				mCheckAlarm = mMemoData.getAlarm();
				changeAlarmBtn(mCheckAlarm);
				
				// Only narrow, non-tablet layouts show the favorite button here; otherwise its
				// visibility is left as it was.
				if (!mWideDisplay && !mTablet)   {
					enableFavorite(true);
				}
			}
		}
	}

	/**
	 * The button is shown only when enabled and not in pick mode; otherwise it is set to GONE. A
	 * null button is ignored.
	 */
	public void enableFavorite(boolean enable) {
		if (mFavoritBtn != null) {
			if (enable && !mIsPickMode) {
				mFavoritBtn.setVisibility(View.VISIBLE);
			}
			else    {
				mFavoritBtn.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Recorder
	 */	
	public void setTempAddVoiceRec(){		
		// Needs both a directory and loaded data; otherwise the temporary layout is left
		// untouched.
		if((mTempDir == null) || (mTempMemoData == null)){
			return;
		}
		
		setTempRemoveVoiceRec();
		
		List<AddRecordInfoByte> recordInfo = mTempMemoData.getAddRecordInfo();

		if (recordInfo != null && !recordInfo.isEmpty()) {
			
			for (int i = 0; i < recordInfo.size(); i ++) {
				AddRecordInfoByte tempInfo = recordInfo.get(i);
				int width = 0;
				int height = 0;	
				String recordPath = tempInfo.mRecordPath;
				
				// Drops the first five characters, the "/rec/" prefix, so "/rec/voice1" becomes
				// "voice1"; the full path is then rebuilt under this page's own directory.
				if ((recordPath != null) && (recordPath.indexOf("/rec") >= 0)) {
					recordPath = recordPath.substring("/rec".length() + 1, recordPath.length());
				}
				
				String path = mTempDir + "/rec" + "/" + recordPath;
				
				width = getResources().getDimensionPixelSize(R.dimen.recorder_width);
				height = getResources().getDimensionPixelSize(R.dimen.recorder_height);				            	

				AddRecord newRecorder = null;
				
				// There are three cases. If the file exists, the record keeps its saved state and
				// time. If the file is missing and the state is 0, a new empty record with "00:00"
				// is made. Any other entry shows a toast and is skipped.
				if (Util.checkExistFile(path)) {
            		newRecorder = 
					getNewVoiceRecord(tempInfo.mRecordState, 
	    							  width, 
	    							  height, 
	    							  tempInfo.mRecordTime); 
            		
            		newRecorder.setPathOnlyForView(path);
				}
            	else if (tempInfo.mRecordState == 0) {
            		newRecorder = 
            		getNewVoiceRecord(0,
    				  				  width,
    				  				  height,
    				  				  "00:00");
            	}
            	else {
            		Util.callToast(mToast, R.string.not_record);
            		continue;
            	}
            	
				// Placed at its saved coordinates and kept in the list, so setTempRemoveVoiceRec
				// can later find and detach it.
				if (newRecorder != null) {
					newRecorder.setPos(tempInfo.mRecordX, tempInfo.mRecordY);
					mTempRecord.add(newRecorder);
					mNextSubLayout.addView(newRecorder);
				}
			}
		}
	}

	public void setAddVoiceRec() 
	{
		// Same rebuild as setTempAddVoiceRec, but for the current page: paths resolve under mDir
		// and views go into mRecord and mCurrSubLayout.
		if ((mDir == null) || (mMemoData == null)) 	
		{
			return;
		}

		setRemoveVoiceRec();

		List<AddRecordInfoByte> recordInfo = mMemoData.getAddRecordInfo();

		if (recordInfo != null && !recordInfo.isEmpty()) 
		{
			for (int i = 0; i < recordInfo.size(); i ++) 
			{
				AddRecordInfoByte tempInfo = recordInfo.get(i);
				int width = 0;
				int height = 0;
				String recordPath = tempInfo.mRecordPath;

				if ((recordPath != null) && (recordPath.indexOf("/rec") >= 0)) 
				{
					recordPath = recordPath.substring("/rec".length() + 1, recordPath.length());
				}

				String path = mDir + "/rec" + "/" + recordPath; 
				width = getResources().getDimensionPixelSize(R.dimen.recorder_width);
				height = getResources().getDimensionPixelSize(R.dimen.recorder_height);				            			                

				AddRecord newRecorder = null;

				if (Util.checkExistFile(path)) {
					newRecorder = 
						getNewVoiceRecord(tempInfo.mRecordState, 
								width, 
								height, 
								tempInfo.mRecordTime); 

					newRecorder.setPathOnlyForView(path);
				}
				else {
					if (tempInfo.mRecordState == 0)
					{
						newRecorder = 
							getNewVoiceRecord(0,
									width,
									height,
									"00:00");
					}
					else
					{
						Util.callToast(mToast, R.string.not_record);
						continue;
					}
				}

				if (newRecorder != null) 
				{
					newRecorder.setPos(tempInfo.mRecordX, tempInfo.mRecordY);
					mRecord.add(newRecorder);
					mCurrSubLayout.addView(newRecorder);
				}					
			}  
		}
	}

	/**
	 * Creates a record view sized from mImgW and mImgH with its buttons hidden, reporting to this
	 * fragment and drawn at zoom 1.0.
	 */
	private AddRecord getNewVoiceRecord(int recordstate, int width, int height, String timer) {
		AddRecord recorder = new AddRecord(getActivity(), 
				(int)mImgW, 
				(int)mImgH, 
				width, 
				height,
				recordstate,
				timer,
				null,
				1 );  

		recorder.setButtonVisible(false);
		recorder.setListener(this); 
		recorder.setScreenZoomRate(1.0F);
		
		return recorder;
	}

	public void setTempRemoveVoiceRec(){
		
		if((mTempRecord == null) || (mTempRecord.isEmpty())){
			return;
		}
		
		// Walks backwards over the list. Records in state 3 are stopped before their resources are
		// released, then each view leaves the layout, and the list is emptied last.
		for(int i = mTempRecord.size() - 1; i >= 0; i--){
			AddRecord temp = mTempRecord.get(i);
			if(temp.getRecordState() == 3){
				temp.stopPlaying();				
			}
			temp.clearResource();			
			mNextSubLayout.removeView(temp);	
		}
		mTempRecord.clear();
	}

	public void setRemoveVoiceRec(){
		
		if((mRecord == null) || (mRecord.isEmpty())){
			return;
		}
		
		// Same teardown as setTempRemoveVoiceRec, for the current page's records and
		// mCurrSubLayout.
		for(int i = mRecord.size() - 1; i >= 0; i--){
			AddRecord temp = mRecord.get(i);
			if(temp.getRecordState() == 3){
				temp.stopPlaying();				
			}
			temp.clearResource();			
			mCurrSubLayout.removeView(temp);	
		}
		mRecord.clear();
	}

	/*
	 * VideoView
	 */
	public void setTempAddVideoView(){
		if((mTempDir == null) || (mTempMemoData == null)){
			return;
		}
		
		setTempRemoveVideoView();
		
		Bitmap tempImage = null;
		AddVideoInfo mAddVideoInfo = null;
		mAddVideoInfo = mTempMemoData.getAddVideoInfo();	
		
		// A video view is built only when the saved info marks a video as added. Without thumbnail
		// bytes, a null thumbnail is passed.
		if(mAddVideoInfo != null && mAddVideoInfo.mVideoAdded){
				String filePath = mAddVideoInfo.mVideoPath;
				mTempAddVideo = getNewVideoTemplate(mAddVideoInfo.mWidth, 
						mAddVideoInfo.mHeight, 
						mAddVideoInfo.mDuration,
						false,
						1,
						0,
						mAddVideoInfo.mSize, 
						mAddVideoInfo.mVideoName);
				mTempAddVideo.setPos(mAddVideoInfo.mCurrX, mAddVideoInfo.mCurrY);
				mTempAddVideo.setVideoFile(filePath);
				if(mAddVideoInfo.mThumbByte != null){
					tempImage = Util.byte2Bitmap(mAddVideoInfo.mThumbByte);
				}
				mTempAddVideo.setVideoThumbnail(tempImage);	
				mNextSubLayout.addView(mTempAddVideo);
		}
	}

	public void setAddVideoView() {
		if ((mDir == null) || (mMemoData == null)) {
			return;
		}

		setRemoveVideoView();

		Bitmap tempImage = null;
		AddVideoInfo mAddVideoInfo = null;
		mAddVideoInfo = mMemoData.getAddVideoInfo();

		// Same as setTempAddVideoView, but the view is stored in mAddVideo and added to
		// mCurrSubLayout.
		if(mAddVideoInfo != null && mAddVideoInfo.mVideoAdded) {
			String filePath = mAddVideoInfo.mVideoPath; 
			mAddVideo = getNewVideoTemplate(mAddVideoInfo.mWidth, 
					mAddVideoInfo.mHeight, 
					mAddVideoInfo.mDuration,
					false,
					1,
					0,
					mAddVideoInfo.mSize, 
					mAddVideoInfo.mVideoName);
			
			mAddVideo.setPos(mAddVideoInfo.mCurrX, mAddVideoInfo.mCurrY);
			mAddVideo.setVideoFile(filePath);				
			if(mAddVideoInfo.mThumbByte != null){
				tempImage = Util.byte2Bitmap(mAddVideoInfo.mThumbByte);
			}
			mAddVideo.setVideoThumbnail(tempImage);	
			mCurrSubLayout.addView(mAddVideo);
		}
	}

	/**
	 * Builds a video view at zoom 1.0 that does not take focus and reports to this fragment;
	 * callers pass state false, activity 1 and padding 0.
	 */
	private AddVideo getNewVideoTemplate(int width, int height, int duration, boolean state, 
			int activity, int padding, long size, String title) {
		
		AddVideo videoTemp = new AddVideo(getActivity(),
				(int)mImgW, 
				(int)mImgH, 
				width, 
				height, 
				duration, 
				state, 
				1.0F, 
				activity, 
				padding, 
				0, 
				size, 
				title );

		videoTemp.setFocusable(false);
		videoTemp.setListener(this);
		videoTemp.setScreenZoomRate(1.0F); 

		return videoTemp;
	}

	/**
	 * Stops playback if needed, detaches and releases the view; mAddVideo keeps its reference
	 * until setAddVideoView replaces it.
	 */
	public void  setRemoveVideoView() {
		if(mAddVideo != null){
			if(mAddVideo.isPlayingNow()){
				mAddVideo.stopPlaying();
			}
			mCurrSubLayout.removeView(mAddVideo);
			mAddVideo.clearResource();
		}
	}

	public void setTempRemoveVideoView() {
		if(mTempAddVideo != null){
			if(mTempAddVideo.isPlayingNow()){
				mTempAddVideo.stopPlaying();
			}
			mNextSubLayout.removeView(mTempAddVideo);
			mTempAddVideo.clearResource();
			// Clearing the reference makes a second call do nothing.
			mTempAddVideo = null;
		}
	}

	/**
	 * Dismisses a delete dialog that is still showing before a new one is built and stored.
	 */
	public void callSetDeletePopup() {
		if (mDeletePopup != null && mDeletePopup.isShowing()) {
			mDeletePopup.dismiss();
		}

		AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
		popup.setMessage(R.string.viewdelete).setCancelable(true)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Components are removed before the host deletes the memo, so recordings and video
				// are stopped and detached first; the alarm is cancelled while its data is loaded.
				setAddedComponent(false);
				resetAlarm();
				mCallBack.onMemoViewDeleteMemo(mCurrIndex);

				boolean firstPageChanged = false;

				// When user deletes the first page of all, the folder id should be changed
				if (mCurrFolderIndex == mCurrIndex && mCount > 1) {
					mCurrFolderIndex = getIdByPosition(mPosition + 1);
					
					firstPageChanged = true;
				}

				reFreshCursor();

				if (mCount > 0) {
					// Clamps the position after the last page was deleted; for example, mCount 3
					// with mPosition 3 moves to position 2.
					if (mPosition >= mCount) {
						mPosition = mCount - 1;
					}

					mCurrIndex = getIdByPosition(mPosition);
					mDir = getDirByPosition(mPosition);

					if (mMemoData != null) {
						mMemoData.clearAll();
						mMemoData = null;
					}

					mMemoData = (SkyPenDataNormalByte) Util.loadData(getActivity(), mDir, 0);
					initImageView();
                    setPageInfo();

					// If the first page of folder was changed, it should be updated.	
					if (firstPageChanged) {
						// The new first page id is reported both to the host and through a
						// broadcast carrying it with the shown page id.
						mCallBack.onMemoViewUpdateFolderId(mCurrFolderIndex, mCurrIndex);

						Intent intent = new Intent();
						intent.setAction("com.almero.app.skypen_extend.draw_result");
						intent.putExtra("FIRST_PGAE_INDEX", mCurrFolderIndex);
						intent.putExtra("INDEX", mCurrIndex);
						getActivity().sendBroadcast(intent);
					}
				}
				else {
					// No pages remain, so the host is told there is no memo to show.
					mCallBack.onMemoViewNoMemo();
				}

                // These steps run whether or not pages remain: the host is notified, the
                // first-page favorite is refreshed and a toast is shown.
                mCallBack.onMemoDelete();

				Util.updateFirstPageFavorite(getActivity(), mCurrFolderIndex);

				Util.callToast(mToast, R.string.deleted);
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});

		if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT)
		{
			popup.setIcon(-2);	
		}

		mDeletePopup = popup.create();
		// The title is set on the created dialog, not on the builder.
		mDeletePopup.setTitle(R.string.delete);
		mDeletePopup.show();	}

	/*
	 * Shows one memo page at a time from a cursor of memos and keeps three pieces of state in step:
	 * the row position, the memo id at that row and the id of the folder's first page. Memo data is
	 * loaded from the directory of the current row. onPause stops audio, video and the slide-show
	 * timer and saves their positions, and onResume reloads the memo and restores that playback.
	 * Events go to the hosting activity through Callback. onDestroyView calls clearResource, which
	 * releases views, dialogs, media items, handler messages and the cursor, so no other lifecycle
	 * method may run on the fragment after it.
	 */

	/**
	 * Accepts the memo view images, skipping temporary ones.
	 */
	private class fileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// For example, "MemoView01.jpg" passes, while "MemoView01_TEMP.jpg" and
			// "MemoView01.png" are rejected.
			return name.startsWith("MemoView") && name.endsWith(".jpg") && !name.endsWith("_TEMP.jpg");
		}
	}

	/**
	 * This function moves the current memo to vnote and shows the next one.
	 */
	public void callSendVnote() {
		// Added components are turned off before the host moves the memo, because the page is
		// reloaded straight after.
		setAddedComponent(false);
		resetAlarm();
		mCallBack.onMemoViewMoveVnote(mCurrIndex);
		
		// swap : the first page of the folder moves to the next memo
		boolean swap = false;
		// The next row's id is read before the refresh, while the rows still hold the moved memo.
		// For example, with mPosition 0 and mCount 3, row 1 becomes the folder's new first page.
		if(mCurrFolderIndex == mCurrIndex) {
			if(mCount > 1) {
				mCurrFolderIndex = getIdByPosition(mPosition+1);
				swap = true;
			}
		}

		reFreshCursor();
		
		if(mCount > 0) {
			// Clamps the position when the moved memo was the last row. For example, mPosition 4
			// with mCount 4 becomes 3, which shows the previous memo.
			if(mPosition >= mCount) {
				mPosition = mCount -1;
			}
	    	mCurrIndex = getIdByPosition(mPosition);
	    	mDir = getDirByPosition(mPosition);
	    	// The old memo data is cleared before the new load, so only one instance holds page
	    	// data at a time.
	    	if(mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
	    	
	    	mMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mDir, 0);
			
			initImageView();
			
			setPageInfo();
			
			// Only a changed first page is reported, both to the host and through a broadcast that
			// carries the new first-page id and the current id.
			if(swap) {
				mCallBack.onMemoViewUpdateFolderId(mCurrFolderIndex, mCurrIndex);
				Intent intent = new Intent();
				intent.setAction("com.almero.app.skypen_extend.draw_result");
				intent.putExtra("FIRST_PGAE_INDEX", mCurrFolderIndex);
				intent.putExtra("INDEX", mCurrIndex);
				getActivity().sendBroadcast(intent);
			}
		} else {
			mCallBack.onMemoViewNoMemo();
		}
		// Runs on both paths, including when no memo is left, so the host list and favorite state
		// always reflect the move.
		mCallBack.onMemoDelete();
		Util.updateFirstPageFavorite(getActivity(), mCurrFolderIndex);
		
		Util.callToast(mToast, R.string.secret_move_done);
    }

	/**
	 * This function handles back key.
	 * 
	 * @return boolean
	 */
	public boolean backKey() { 
		// Returns true only when a visible slide show was ended or an open transition popup was
		// closed. False lets the host handle the key itself.
		boolean handled = false;
		
		if(mSlideShowLayout != null && mSlideShowLayout.getVisibility() == View.VISIBLE) {
			endSlideShow();
			
			handled = true;
		} else if(mTransPopup.getPopupState() != 0) {
			// Popup state 0 is the closed state that the check above tests against, so the popup
			// is driven back to it.
			aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
			
			handled = true;
		}
		return handled; 
    }

	/**
	 * Drops every view, dialog, media item, handler and data reference. It runs from
	 * onDestroyView, and onPause and onResume dereference mTransPopup, mHandler and mSensorManager
	 * without null checks, so they must not run after it.
	 */
	public void clearResource() {
		mMainLayout = null;
		
		mViewSubLayout1 = null;
		mViewImageView1 = null;
		mViewMainLayout1 = null;

		mViewSubLayout2 = null;
		mViewImageView2 = null;
		mViewMainLayout2 = null;

		mPageInfoLayout = null;
		mPageInfoSubLayout = null;
		
		mScrollView = null;
		mMainView = null;

		mOverScrollUp = null;
		mOverScrollDown = null;
		mOverScrollLeft = null;
		mOverScrollRight = null;

		mCurrImageView = null;
		// Bitmaps under each sliding sub-layout are recycled while the tree is still reachable,
		// and only then are the child views detached.
		if( mCurrSubLayout != null) {
			RecycleUtils.recursiveRecycle(mCurrSubLayout);
			mCurrSubLayout.removeAllViews();
			mCurrSubLayout = null;
		}

		if(mNextSubLayout != null) {
			RecycleUtils.recursiveRecycle(mNextSubLayout);
			mNextSubLayout.removeAllViews();
			mNextSubLayout = null;
		}
		mCurrMainLayout = null;
		mNextImageView = null;
		mNextMainLayout = null;

		mPreviewImage = null;
		
		mZoomInfo = null;
		if(mSlideShowLayout != null) {
			// The keep-screen-on flag is dropped only when a slide status is set, before the
			// layout is emptied.
			if(mSlideStatus != 0) {
				mSlideShowLayout.setKeepScreenOn(false);
			}
			mSlideShowLayout.removeAllViews();
			mSlideShowLayout = null;
		}
		mFavoritBtn = null;
		mAlarmBtn = null;
		
		mNaviBackBtn = null;
		mNaviHideBtn = null;
		mNaviMenu = null;
		
		mPageInfoView = null;
		mToast = null;
    	if(mMemoData != null) {
			mMemoData.clearAll();
			mMemoData = null;
		}
    	if(mTempMemoData != null) {
			mTempMemoData.clearAll();
			mTempMemoData = null;
		}
		if(mAnimationView != null) {
			mAnimationView.clearAnimation();
			mAnimationView.setImageDrawable(null);
			mAnimationView.setAnimation(null);
			mAnimationView = null;
		}
		if(mDummyView != null) {
			mDummyView.setImageDrawable(null);
			mDummyView = null;
		}

		if(mHandler != null) {
			// Pending messages are removed before the handler reference is dropped, so none of
			// them is delivered after teardown.
			mHandler.removeMessages(SkyPenConst.SLIDE_HANDLER_MSG);
			mHandler.removeMessages(MSG_ZOOM_REFRESH);
			mHandler.removeMessages(MSG_SCROLL_REFRESH);
			mHandler.removeMessages(MSG_MOTION_BTN);
			mHandler = null;
		}
		mAnimSet = null;
		
		// Each open dialog is dismissed before its reference is dropped, so no window is left
		// attached to a destroyed view.
		if(mSharePopup != null) { mSharePopup.dismiss(); mSharePopup = null; }
		if(mAniPopup != null) { mAniPopup.dismiss(); mAniPopup = null; }
		if(mAlarmPopup != null) { mAlarmPopup.dismiss(); mAlarmPopup = null; }
		if(mDeletePopup != null) { mDeletePopup.dismiss(); mDeletePopup = null; }
		if(mOpenFolderPopup != null) { mOpenFolderPopup.dismiss(); mOpenFolderPopup = null; }

		mTransAniset = null;
        mTransPopup = null;
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mAddVideo != null) {
        	mAddVideo.clearResource();
        	mAddVideo = null;
        }
        if(mTempAddVideo != null) {
        	mTempAddVideo.clearResource();
        	mTempAddVideo = null;
        }
        
        // Each record, video and added item releases its own resources before its list is cleared,
        // and null entries are skipped.
        if(mRecord != null) {
        	for(int i=0; i<mRecord.size(); i++) {
        		if(mRecord.get(i) != null) {
        			mRecord.get(i).clearResource();
        		}
        	}
        	mRecord.clear();
        	mRecord = null;
        }
        if(mTempRecord != null) {
        	for(int i=0; i<mTempRecord.size(); i++) {
        		if(mTempRecord.get(i) != null) {
        			mTempRecord.get(i).clearResource();
        		}
        	}
        	mTempRecord.clear();
        	mTempRecord = null;
        }
        
        if(mAddItems != null) {
        	for(int i=0; i<mAddItems.size(); i++) {
        		if(mAddItems.get(i) != null) {
        			mAddItems.get(i).clearResource();
        		}
        	}
        	mAddItems.clear();
        	mAddItems = null;
        }
        if(mTempAddItems != null) {
        	for(int i=0; i<mTempAddItems.size(); i++) {
        		if(mTempAddItems.get(i) != null) {
        			mTempAddItems.get(i).clearResource();
        		}
        	}
        	mTempAddItems.clear();
        	mTempAddItems = null;
        }
        
        mContentResolver = null;
		// The cursor is closed here, since this is the last point where the fragment holds it.
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mDir = null;
		mTempDir = null;
		mScaleDetector = null;
		mSlideInfo = null;
		mSensorManager = null;
		mSensorMotionRecog = null;
		mMotionRecogObserver = null;
		mMotionLock = false;
		// force gc
		System.gc();
	}

	/**
	 * This function clears the image of a scrolling layout and removes its views.
	 * 
	 * @param nowLayout - current layout.
	 */
	public void delScrollingSet(RelativeLayout nowLayout) {
		// Assumes that child 0 is an ImageView: its drawable is cleared before all views are
		// removed, and a layout whose first child is of another type fails the cast.
		if(nowLayout != null) {
			((ImageView)nowLayout.getChildAt(0)).setImageDrawable(null);
			nowLayout.removeAllViews();
		}
	}

	/**
	 * This function reloads the memo and restores the paused slide show and media.
	 */
	@Override public void onResume() {
		super.onResume();
		// The gesture sensor is used only when the feature flag is on and the display is not wide.
		if(SkyPenFeature.USE_HAND_GESTURE && !mWideDisplay) {
			mSensorMotionRecog = mSensorManager.getDefaultSensor(24); // motion recognition sensor
			setMotionRecogSensor();
			controlMotionRecogObserver(true);
		}

		// With no memo directory, nothing is reloaded or restored.
		if(mDir != null) {
		
			if(mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
			
			// Memo data is reloaded from mDir on every resume, so the page shows what is stored on
			// disk.
			mMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mDir, 0);
			
			// The alarm flag of the reloaded memo sets up the host's menu and is kept in
			// mCheckAlarm.
			if(mMemoData != null) {
				mCallBack.onMemoMenuInitCallBack(mMemoData.getAlarm());
				mCheckAlarm = mMemoData.getAlarm();
			}
			
			if(mSlideShowLayout != null) {
				if(mSlideShowLayout.getVisibility() == View.VISIBLE) {
					if(mSlideStatus == 1) {
						// Re-posts message 9 after 1000 ms, balancing its removal in onPause for
						// status 1.
						mHandler.sendEmptyMessageDelayed(SkyPenConst.SLIDE_HANDLER_MSG, 1000L);
						Util.callToast(mToast, R.string.ani_resume);
					}
				} else {
					if(mSlideResume) {
						mAnimSet = animationSetting(mSelectedEffect);
						// Posting to the layout defers the restart until the view's queue runs it,
						// after the current resume work.
						mCurrMainLayout.post(new Runnable() {
							@Override
							public void run() {
								if(mSlideStatus == 1) {
									startSlideShow(mAniDelayTime, mSlideIndex);
								} else if(mSlideStatus == 2) {
									startSlideShow(mAniDelayTime, mSlideIndex);
									if(mCallBack != null) {
										mCallBack.onMemoViewAniSet(2);
									}
								}
							}
						});
					}
				}
			}
			
			// All records become clickable again, but only the one that onPause saved is resumed,
			// and only if its index is still within the list.
			if(mRecord != null && !mRecord.isEmpty()) {
				for(int i=0; i<mRecord.size(); i++) {
					mRecord.get(i).setClickEnable(true);
				}
				if(mRecordRestore && mRecordIndex != -1 && mRecord.size() > mRecordIndex
						&& mRecord.get(mRecordIndex) != null) {
					mRecord.get(mRecordIndex).resumePlaying(mRecordPosition);
					
					mRecordRestore = false;
					mRecordPosition = 0;
					mRecordIndex = -1;
				}
			}
			if(mAddVideo != null) {
				mAddVideo.setClickEnable(true);
				if(mVideoRestore) {
					// Playback resumes only in portrait, yet the restore state is cleared in both
					// orientations, so a landscape resume gives up the saved position.
					int orien = getResources().getConfiguration().orientation;
					if(orien == Configuration.ORIENTATION_PORTRAIT) {
						mAddVideo.resumePlaying(mVideoPosition);
					}
					
					mVideoRestore = false;
					mVideoPosition = 0;
				}
			}
			
			if(mAddItems != null && !mAddItems.isEmpty()) {
				for(int i=0; i<mAddItems.size(); i++) {
					// Only items of type 0 with tag 6 are cast to AddImage and have their flash
					// icon restarted, mirroring onPause.
					if(mAddItems.get(i) != null && mAddItems.get(i).getItemType() == 0) {
						
						AddImage addimage = (AddImage)mAddItems.get(i);
						
						if(addimage.getItemTag() == 6) {
							addimage.setFlashIconRun(true);
						}
					}
				}
			}
			
			// check NaviBar
			if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW
					&& Util.getNavigationType(getActivity()) != mNaviType) {
				// The bar is rebuilt only when the navigation type changed while the fragment was
				// away.
				mNaviType = Util.getNavigationType(getActivity());
				setNaviBar(mNaviType);
			}
		}
	}

	/**
	 * This function handles onPause().
	 */
	@Override public void onPause() {
		super.onPause();
		if(mCurrMainLayout != null) {
			// Any non-zero draw mode is set to 4 and passed to runSwitchViewByOffset with the next
			// layout, so a page switch is not left open across the pause.
			if(mCurrMainLayout.getDrawMode() != 0) {
				mCurrMainLayout.setDrawMode(4);
				mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
			}
		}
		
		if(mSharePopup != null) { mSharePopup.dismiss(); mSharePopup = null; }
    	
		// An open transition popup is closed before the fragment loses focus.
		if(mTransPopup.getPopupState() != 0) {
			aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
		}
		if(mSlideShowLayout != null && mSlideShowLayout.getVisibility() == View.VISIBLE) {
			if(mSlideStatus == 1) {
				// Only the slide timer message is removed, and onResume posts it again for status
				// 1.
				mHandler.removeMessages(SkyPenConst.SLIDE_HANDLER_MSG);
			}
		}
		
		mMediaStop = false;
		if(mRecord != null && !mRecord.isEmpty()) {
			// Every record is made unclickable, but only the first one playing in state 3 or 4 is
			// saved and stopped. For example, with states [0,3,4], index 1 is saved and the loop
			// ends.
			for(int i=0; i<mRecord.size(); i++) {
				AddRecord record = mRecord.get(i);
				record.setClickEnable(false);
				if(record.getRecordState() == 3 || record.getRecordState() == 4) {
					mRecordRestore = true;
					mRecordIndex = i;
					mRecordPosition = record.getNowPosition();
					
					record.stopPlaying();
					mMediaStop = true;
					break;
				}
			}
		}
		if(mAddVideo != null) {
			mAddVideo.setClickEnable(false);
			// The saved position depends on the state, while stopping depends on isPlayingNow, so
			// one can happen without the other.
			if(mAddVideo.getVideoState() == 2 || mAddVideo.getVideoState() == 3) {
				mVideoRestore = true;
				mVideoPosition = mAddVideo.getNowPosition();
			}
			if(mAddVideo.isPlayingNow()) {
				mAddVideo.stopPlaying();
				mMediaStop = true;
			}
		}
		if(!mMediaStop) {
			// Message 20 is posted after 1000 ms only when neither a record nor a video was
			// stopped.
			mHandler.sendEmptyMessageDelayed(SkyPenConst.ONPAUSE_MEDIA_STOP_MSG, 1000L);
		}
		
		if(mAddItems != null && !mAddItems.isEmpty()) {
			for(int i=0; i<mAddItems.size(); i++) {
				if(mAddItems.get(i) != null && mAddItems.get(i).getItemType() == 0) {
					AddImage addimage = (AddImage)mAddItems.get(i);
					if(addimage.getItemTag() == 6) {
						addimage.setFlashIconRun(false);
					}
				}
			}
		}
		
		// The listener is unregistered on every pause, while the observer is switched off only
		// when the gesture feature is on.
		unsetMotionRecogSensor();
		mSensorManager.unregisterListener(this);
		if(SkyPenFeature.USE_HAND_GESTURE) {
			controlMotionRecogObserver(false);
		}
	}

	/**
	 * This function handles destroyView().
	 */
	@Override public void onDestroyView() {
		// Resources are released before the base class tears down the view, while the fields still
		// refer to live views.
		this.clearResource();
		super.onDestroyView(); 
	}

	/**
	 * Returns null when the position is at or past mCount. Otherwise it returns the first matching
	 * image in that row's directory, or the directory path itself when nothing matches or the
	 * listing fails. Since listFiles has no order, "first" is whichever file the array holds at
	 * index 0.
	 */
	private String getFilePath(int position) {
		String path = null;
		
    	if(position >= mCount) {
    		path = null; 
    	} else {
    		path = getDirByPosition(position);
    		
    		File dir = new File(path);
    		File[] files = dir.listFiles(new fileFilter());
    		
    		if(files != null && files.length > 0) { path = files[0].getPath(); }
    	}
		
    	return path;
	}

	public String getCurrentImagePath() {
		return getFilePath(mPosition);
	}

	public static String getDatePattern() {
		String locale = Locale.getDefault().toString();

		// Both spellings of the Korean locale choose the Korean pattern. Any other locale, for
		// example en_US, gets "EEE. MM dd yyyy, hh:mm aa".
		return (!locale.equals("ko_KR") && !locale.equals("ko_kr"))?
				"EEE. MM dd yyyy, hh:mm aa"
				: "yyyy/MM/dd EEEE hh:mm aa";
	}

	/**
	 * This function handles changing window focus.
	 * 
	 * @param hasFocus
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		// The sensor follows window focus, and the motion lock is set on both gain and loss of
		// focus.
		if(hasFocus) {
			setMotionRecogSensor();
		} else {
			unsetMotionRecogSensor();
		}

		setMotionLock(true);
	}

	/**
	 * This function handles onConfigurationChanged().
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Playing media is halted and the page image rebuilt before the base class applies the new
		// configuration.
		if(mAddVideo != null && mAddVideo.isPlayingNow()) {
			mAddVideo.stopPlaying();
		}
		haltAddRecord();
		
		initImageView();
		
		aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
		
		// The animation view is rebuilt only while a slide status is set.
		if(mSlideStatus != 0) {
			setAnimView();
		}
		setPageInfoBg(checkHideNavi());
		super.onConfigurationChanged(newConfig);
		
		// As in onPause, a switch that is in progress is handed to runSwitchViewByOffset with mode
		// 4 once the new configuration is in place.
		if(mCurrMainLayout.getDrawMode() != 0) {
			mCurrMainLayout.setDrawMode(4);
			mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
		}
		
		setMotionLock(true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {/*Nothing*/}

	/*
	 * Shows one memo page in a fragment and lets the user act on it through toolbar buttons and, when
	 * the hand-gesture feature flag is on, through a motion-recognition sensor. Sensor events pan the
	 * page by 70% of its size, step the zoom, or close the activity, and each is followed by a short
	 * feedback sound from a reused MediaPlayer. A ContentObserver on the secure motion setting re-runs
	 * setMotionRecogSensor, so the listener is registered or removed as the settings change. Deferred
	 * UI work is posted to mHandler under message codes. Button clicks open the alarm, edit and export
	 * screens, toggle the favorite flag in the database, and show an alarm-cancel dialog that saves
	 * the memo through saveMemoData.
	 */

/**
 * Dispatches on the gesture code in values[0]: codes 2 to 5 pan the page or change memo, 8 and 9
 * step the zoom, and 10 finishes the activity. Events are ignored when there is no sensor, on a
 * wide display, or while motion is locked.
 */
@Override
public void onSensorChanged(SensorEvent event) {
    if (SkyPenFeature.USE_HAND_GESTURE) {
        // Any event not from sensor type 24 is dropped before any layout work is done.
        if (event.sensor.getType() != 24) return;
            
        if(mSensorMotionRecog != null && !mWideDisplay && !mMotionLock){
            // Working copy of the zoom, so gestures 8 and 9 can step and clamp it before
            // setZoomInOut is called.
            float zoomRate = mZoom; 
            // 현재 레이아웃의 이동값을 가져온다.
            float [] mTmpFloats = new float[9];
            Matrix matrix = mCurrMainLayout.getMatrix();
            matrix.getValues(mTmpFloats);
            // Indexes 2 and 5 of the 3x3 matrix values hold the X and Y translation.
            float x = mTmpFloats[2];
            float y = mTmpFloats[5];
            boolean trans = false;
            // Panning and zoom state is read and changed under this lock.
            synchronized(this){
                switch((int)event.values[0]){
                case 2: // Left
                case 3: // Right
                    // w is the page width at the current zoom. Panning applies only when w is
                    // wider than the scroll view; otherwise a left or right gesture just changes
                    // memo. For example, a 1000 px layout at zoom 1.5 gives w = 1500.
                    float w = (mCurrMainLayout.getWidth() * mTempZoom); 
                    float currentX = x;
                    if((int)event.values[0] == 2){
                        // A pan step is 70% of the unscaled layout width. With a 1000 px layout,
                        // gesture 2 gives currentX = x + 700 and gesture 3 gives currentX = x -
                        // 700.
                        currentX += (mCurrMainLayout.getWidth() * 0.7); 
                    }else{
                        currentX -= (mCurrMainLayout.getWidth() * 0.7); 
                    }
                    // Gestures act only in draw mode 0; in any other mode nothing moves and no
                    // sound plays.
                    if(mCurrMainLayout.getDrawMode() == 0){
                        if(w > mScrollView.getWidth()){
                            // currentX - x is +0.7 times the width for gesture 2 and -0.7 times
                            // the width for gesture 3, so this branch handles gesture 2.
                            if((currentX - x) > 0){ // right->left
                                // When x is 0 or more, the left edge is already showing, so the
                                // gesture goes to the previous memo instead.
                                if(x < 0){  // 아직 이동할 여지가 있다.
                                    // The expression reduces to currentX. If it stays below 0, the
                                    // full step is applied: x = -1000 with a 700 step gives -300,
                                    // so mTransX grows by 700.
                                    if(currentX - x + x < 0){ // 충분하게 이동을 한다.
                                        trans = true;
                                        mTransX += (currentX - x);
                                    }else{
                                        // 끝까지 이동하고 overscroll 를 그려준다.
                                        mOverScrollLeft.setShow(true);
                                        trans = true;
                                        // Otherwise the page moves only by -x, which brings x to 0
                                        // at the left edge; x = -300 moves just 300.
                                        mTransX -= x;
                                    }
                                    Util.callToast(mToast, R.string.motion_left);
                                }else{
                                    // 이전 노트 이동
                                    setPrevNote(3);
                                }
                            }else{
                                // 스크롤를 X 축으로 움직일 여지가 있다.
                                if(Math.abs(x) + mScrollView.getWidth() < w){
                                    // 충분히 이동시킬수 있다.
                                    if(Math.abs(x-(x-currentX)) + mScrollView.getWidth() < w){
                                        trans = true;
                                        mTransX -= (x-currentX);
                                    }else{
                                        // 끝까지 이동하고 overscroll 를 그려준다.
                                        mOverScrollRight.setShow(true);
                                        trans = true;
                                        // Moves only the distance left to the right edge: with the
                                        // numbers above, 1500 - 720 - 100 = 680.
                                        mTransX -= (w - mScrollView.getWidth() - Math.abs(x));
                                    }
                                    Util.callToast(mToast, R.string.motion_right);
                                }else{
                                    // 다음 노트 이동
                                    setNextNote(3);
                                }
                            }
                            // Any actual pan stops a playing video before the new translation is
                            // applied.
                            if(trans){
                                if(mAddVideo != null)
                                    if(mAddVideo.isPlayingNow()) mAddVideo.stopPlaying(); 
                                setTransData(true);
                            }
                            // The scroll refresh is queued 500 ms later whether or not the page
                            // actually moved.
                            mHandler.sendEmptyMessageDelayed(MSG_SCROLL_REFRESH, 500);
                        }else{
                            // The page fits the view horizontally, so gesture 2 goes to the
                            // previous memo and gesture 3 to the next.
                            if((int)event.values[0] == 2){
                                setPrevNote(3);
                            }else{
                                setNextNote(3);
                            }
                        }
                        playFeedbackSound((int)event.values[0]);
                    }
                    break;
                case 4: // up
                case 5: // down
                    // Vertical panning mirrors the horizontal case using height: gesture 5 adds
                    // the step and gesture 4 subtracts it. At either end only the overscroll edge
                    // is shown, and the memo never changes.
                    float h = (mCurrMainLayout.getHeight() * mTempZoom);
                    float currentY = y;
                    if((int)event.values[0] == 5){
                        currentY += (mCurrMainLayout.getHeight() * 0.7); 
                    }else{
                        currentY -= (mCurrMainLayout.getHeight() * 0.7); 
                    }
                    if(mCurrMainLayout.getDrawMode() == 0){
                        if(h > mScrollView.getHeight()){
                            // Reached by gesture 5, whose step is positive.
                            if((currentY - y) > 0){ // down->up
                                if(y < 0){  // 아직 이동할 여지가 있다.
                                    if(currentY - y + y < 0){ // 충분하게 이동을 한다.
                                        trans = true;
                                        mTransY += (currentY - y);
                                    }else{
                                        // 끝까지 이동하고 overscroll 를 그려준다.
                                        mOverScrollUp.setShow(true);
                                        trans = true;
                                        // Clamps so that y becomes 0 and the top edge lines up
                                        // with the view.
                                        mTransY -= y;
                                    }
                                    Util.callToast(mToast, R.string.motion_up);
                                }else{
                                    // over scroll 만 그려진다.
                                    mOverScrollUp.setShow(true);
                                }
                            }else{
                                // 스크롤를 Y 축으로 움직일 여지가 있다.
                                if(Math.abs(y) + mScrollView.getHeight() < h){
                                    // 충분히 이동시킬수 있다.
                                    if(Math.abs(y-(y-currentY)) + mScrollView.getHeight() < h){
                                        trans = true;
                                        mTransY -= (y-currentY);
                                    }else{
                                        // 끝까지 이동하고 overscroll 를 그려준다.
                                        mOverScrollDown.setShow(true);
                                        trans = true;
                                        // Clamps to the bottom edge by moving only h minus the
                                        // view height minus |y|.
                                        mTransY -= (h - mScrollView.getHeight() - Math.abs(y));
                                    }
                                    Util.callToast(mToast, R.string.motion_down);
                                }else{
                                    // over scroll 만 그려진다.
                                    mOverScrollDown.setShow(true);
                                }
                            }
                            if(trans){
                                if(mAddVideo != null)
                                    if(mAddVideo.isPlayingNow()) mAddVideo.stopPlaying(); 
                                setTransData(true);
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_SCROLL_REFRESH, 500);
                        }
                        // When the page fits vertically nothing moves, but the feedback sound
                        // still plays.
                        playFeedbackSound((int)event.values[0]);
                    }
                    break;
                case 8:
                    // Zooms in by one whole step, capped at 6; a zoom of 5.5 becomes 6.0, not 6.5.
                    zoomRate += 1.0f;
                    if (zoomRate > 6.0f) zoomRate = 6.0f;
                    if(mAddVideo != null)
                        if(mAddVideo.isPlayingNow()) mAddVideo.stopPlaying(); 
                    // Zeroing mTempZoom lets the check below tell whether setZoomInOut stored a
                    // value in it. If it is still 0, it is copied from mZoom; otherwise mZoom
                    // takes its value.
                    mTempZoom = 0;
                    mZoomInfo.setVisibility(View.VISIBLE);
                    // The percentage uses mZoom from before this step, relative to the minimum
                    // zoom: mZoom 2 with mMinZoom 0.5 shows 400%.
                    mZoomInfo.setText(new StringBuilder().append((int)(mZoom / mMinZoom * 100)).append("%").toString());
                    // Restarting the one-second MSG_ZOOM_REFRESH means a burst of zoom gestures
                    // posts only one refresh.
                    mHandler.removeMessages(MSG_ZOOM_REFRESH);
                    setZoomInOut(zoomRate, 3);
                    if(Float.compare(mTempZoom, 0) == 0){
                        mTempZoom = mZoom;
                    }else{
                        mZoom = mTempZoom;
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_ZOOM_REFRESH, 1000);
                    playFeedbackSound((int)event.values[0]);
                    break;
                case 9:
                    zoomRate -= 1.0f;
                    // Zooms out by one step, floored at mMinZoom: a zoom of 1.3 with a minimum of
                    // 1.0 goes to 1.0.
                    if (zoomRate < mMinZoom) zoomRate = mMinZoom;
                    mTempZoom = 0;
                    mZoomInfo.setVisibility(View.VISIBLE);
                    mZoomInfo.setText(new StringBuilder().append((int)(mZoom / mMinZoom * 100)).append("%").toString());
                    mHandler.removeMessages(MSG_ZOOM_REFRESH);
                    setZoomInOut(zoomRate, 3);
                    if(Float.compare(mTempZoom, 0) == 0){
                        mTempZoom = mZoom;
                    }else{
                        mZoom = mTempZoom;
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_ZOOM_REFRESH, 1000);
                    playFeedbackSound((int)event.values[0]);
                    break;
                case 10:
                    // The feedback sound is requested before the activity finishes.
                    playFeedbackSound((int)event.values[0]);
                    getActivity().finish();
                    break;
                default:
                    break;
                }
            }
        }
    }
}

/**
 * Sets the lock that makes onSensorChanged ignore gestures. Locking also schedules
 * MSG_FEEDBACK_INIT after 500 ms, while unlocking only cancels one that is pending.
 */
private void setMotionLock(boolean lockStatus){
    if(!SkyPenFeature.USE_HAND_GESTURE) return;
    
    mMotionLock = lockStatus; 
    mHandler.removeMessages(MSG_FEEDBACK_INIT);
    if(mMotionLock){
        mHandler.sendEmptyMessageDelayed(MSG_FEEDBACK_INIT, 500);
    }
}

/**
 * Posts MSG_MOTION_BTN with the state in arg1: state 1 is delayed 500 ms and state 0 is sent at
 * once. Any other value sends nothing, though a pending message is still removed.
 */
private void setMotionRecogIcon(int iconStatus){
    if(!SkyPenFeature.USE_HAND_GESTURE) return;
    
    mHandler.removeMessages(MSG_MOTION_BTN);
    Message msg = mHandler.obtainMessage(MSG_MOTION_BTN);
    msg.arg1 = iconStatus;
    if(iconStatus == 1){
        mHandler.sendMessageDelayed(msg, 500);
    }else if(iconStatus == 0){
        mHandler.sendMessage(msg);
    }
}

/* End SensorEvent Listener */

/* Start MediaPlayer Feedback Sound */
private void stopFeedbackSound() {
    // Does nothing when there is no player; clearing the field makes the next playFeedbackSound
    // build a fresh one.
    if (mMediaPlayer != null) {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }
}

/**
 * Picks a sound path from a system setting by gesture group: pans use motion_sound_up, zoom uses
 * motion_sound_down, and gesture 10 uses motion_sound_right. For any other code the path stays
 * null and nothing plays, although a player is still created.
 */
private void playFeedbackSound(int dwFeedback) {
    if(!SkyPenFeature.USE_HAND_GESTURE) return;
    String soundPath = null;
    ContentResolver cr = getActivity().getContentResolver();
    if(mMediaPlayer == null){
        mMediaPlayer = new MediaPlayer();
    }
    switch (dwFeedback) {
    case 2:
    case 3:
    case 4:
    case 5:
        soundPath = Settings.System.getString(cr, "motion_sound_up");
        break;
    case 8:
    case 9:
        soundPath = Settings.System.getString(cr, "motion_sound_down");
        break;
    case 10:
        soundPath = Settings.System.getString(cr, "motion_sound_right");
        break;
    }

    if (soundPath != null) {
        // Get system stream volume
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int masterStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // Scales the system stream's current level into the range 0 to 0.4: level 7 of a maximum
        // of 15 gives about 0.19.
        float feebackVolume = 0.0f + 0.4f * ((float)audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / (float)masterStreamMaxVolume);
        try{
            // reset lets one player be reused across gestures; the source has to be set and
            // prepared before start.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            mMediaPlayer.setDataSource(soundPath);
            mMediaPlayer.setVolume(feebackVolume, feebackVolume);
            mMediaPlayer.prepare();
            // Once playback completes the player is released, so the next sound creates a new one.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                   
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopFeedbackSound();
                }
            });
            mMediaPlayer.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}

/* End MediaPlayer Feedback Sound */
/* Start Registed ContentObserver */
private void controlMotionRecogObserver(boolean bRegister){
    // Registers the observer on motion_recognization_enable at most once. Unregistering also
    // clears the field, so the observer can be registered again later.
    if (bRegister){
        if (mMotionRecogObserver == null) {
            // A Handler built with no arguments uses the calling thread's looper, so onChange is
            // delivered on that thread.
            mMotionRecogObserver = new MotionRecogObserver(new Handler());
            
            getActivity().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("motion_recognization_enable"),
                false, mMotionRecogObserver);
        }
    } else{
        if (mMotionRecogObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mMotionRecogObserver);
            mMotionRecogObserver = null;
        }
    }
}

/* End Registed ContentObserver */
public void setMotionRecogSensor(){
    // Reads three secure settings, each defaulting to 0, and acts only when motion is 1 and
    // motion_recog_focus is 0. If motion_recog_vnote is 1, it registers this fragment for the
    // sensor and posts icon state 1 after a delay; otherwise it unregisters and posts state 0 at
    // once. Any other combination leaves registration as it is.
    if(SkyPenFeature.USE_HAND_GESTURE)
    if (mSensorManager != null && mSensorMotionRecog != null) {
        ContentResolver cr = getActivity().getContentResolver();
        int value_Motion = Settings.Secure.getInt(cr,
                "motion_recognization_enable", 0);
        int value_Focus = Settings.Secure.getInt(cr,
                "motion_recog_focus", 0);
        int value_VNote = Settings.Secure.getInt(cr,
                "motion_recog_vnote", 0);
        
        if (value_Motion == 1 && value_Focus == 0) { // NOT_FIND_FOCUS
            if (value_VNote == 1) { // enable_V_note
                mSensorManager.registerListener(this,
                        mSensorMotionRecog,
                        SensorManager.SENSOR_DELAY_NORMAL);
                setMotionRecogIcon(1);
            } else {
                mSensorManager.unregisterListener(this,
                        mSensorMotionRecog);
                setMotionRecogIcon(0);
            }
        }
    }
}

public void unsetMotionRecogSensor(){
    // Removes the listener and posts icon state 0 under the same motion and focus conditions as
    // setMotionRecogSensor; motion_recog_vnote is not checked here.
    if(SkyPenFeature.USE_HAND_GESTURE)
    if (mSensorManager != null && mSensorMotionRecog != null) {
        ContentResolver cr = getActivity().getContentResolver();
        int value_Motion = Settings.Secure.getInt(cr, "motion_recognization_enable", 0);
        int value_Focus = Settings.Secure.getInt(cr, "motion_recog_focus", 0);
        
        if (value_Motion == 1 && value_Focus == 0) { // NOT_FIND_FOCUS
            mSensorManager.unregisterListener(this, mSensorMotionRecog);
            setMotionRecogIcon(0);
        }
    }	
}

@Override
public void onClick(View view) {
    // While the trans popup is visible and its state is not 0, a click first passes it to
    // aniSelectmodeCall with state 0.
    if(mTransPopup.mViewLayout.getVisibility() == View.VISIBLE){
        if(mTransPopup.getPopupState() != 0){
            aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
        }
        if(view.getId() == R.id.ImgBtn_Share){ // 공유시엔 동작하지 않는다.
            return;
        }
    }
    if(mAddVideo != null){
        // Every button except favorite, navigation hide and hide menu first stops a playing video.
        if(view.getId() != R.id.ImgBtn_Favorit
                && view.getId() != R.id.ImgBtn_NaviHide
                && view.getId() != R.id.ImgBtn_HideMenu){
            if(mAddVideo.isPlayingNow()) mAddVideo.stopPlaying();
        }
    }
    
    switch (view.getId()) {
    case R.id.ImgBtn_Alarm:
        // With no alarm set, the alarm screen opens for result with request code 8 and the memo
        // index; otherwise the cancel dialog is shown.
        if(!mCheckAlarm){
            Intent intent = new Intent(getActivity(), SkyPenAlarm.class);
            intent.putExtra("INDEX", mCurrIndex);
            
            startActivityForResult(intent, SkyPenConst.REQUEST_ALARM);
        }else{
            callSetAlarmCancelPopup();
        }
        break;
        
    case R.id.ImgBtn_Slide:
        // Pauses a slide show that is visible, or shows the slide popup when none is showing.
        if(mSlideShowLayout != null && mSlideShowLayout.getVisibility() == View.VISIBLE){
            pauseSlideShow();
        }else{
            callSetSlidePopup();
        }
        break;
    case R.id.ImgBtn_Edit:
        // Edit, export and share all show the internal_full toast instead of acting when
        // Util.checkEmptySdcardSpace returns true.
        if(Util.checkEmptySdcardSpace()){
            Util.callToast(mToast, R.string.internal_full);
        }else{
            Intent intent = new Intent(getActivity(), SkyPenEdit.class);
            intent.putExtra("PAGE_STATE", 5);
            intent.putExtra("FOLDER_INDEX", mFolderId);
            intent.putExtra("FIRST_PGAE_INDEX", mCurrFolderIndex);
            intent.putExtra("INDEX", mCurrIndex);
            // Only template type 15 sends the template ids and EDIT_MODE 1 to the editor.
            if(mTemplateType == 15){
                intent.putExtra("TEMPLATE_SET", mTemplateType);
                intent.putExtra("USER_TEMPLATE_ID", mTemplateUserId);
                intent.putExtra("EDIT_MODE", 1);
            }
            // Started through the activity, so the result for request code 2 goes to the activity,
            // not to this fragment.
            getActivity().startActivityForResult(intent,SkyPenConst.REQUEST_DRAW);
        }
        break;
    case R.id.ImgBtn_Album:
        if(Util.checkEmptySdcardSpace()){
            Util.callToast(mToast, R.string.internal_full);
        }else{
            showExportMenuPopup();
        }
        break;
    case R.id.ImgBtn_Share:
        if(Util.checkEmptySdcardSpace()){
            Util.callToast(mToast, R.string.internal_full);
        }else{
            String filePath = getFilePath(mPosition);
            
            // A stored file for this position is sent as a JPEG file URI. Without one the intent
            // carries no stream, and onCreateChooseMemu captures the page for the target.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            if (filePath != null && !new File(filePath).isDirectory()){
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            }
			onCreateChooseMemu(intent);
        }
        break;
    case R.id.ImgBtn_Del:
        callSetDeletePopup();
        break;
    case R.id.ImgBtn_Favorit:
        // Toggles the flag and writes it to the memo row, then requeries mCursor so the count
        // below sees the change.
        mCheckFavorite = !mCheckFavorite ? true : false;
        mFavoritBtn.setActivated(mCheckFavorite);
        ContentValues contentValues = new ContentValues();
        contentValues.put("Favorite", mCheckFavorite);
        if(mWideDisplay) contentValues.put("not_send_update_noti", true);
		Util.setDbUpdate(getActivity(), mCurrIndex, contentValues);
		// Clearing lets the same ContentValues carry the update for the folder row.
		contentValues.clear();
		mCursor.requery();
		
		int count = searchFavoriteCount();
		// Favorite_Tag on row mCurrFolderIndex becomes true whenever this memo becomes a favorite.
		// It becomes false only when no favorites remain, so un-favoriting one of two favorites
		// leaves it unchanged.
		if(count == 0 || mCheckFavorite){
		    contentValues.put("Favorite_Tag", mCheckFavorite);
		    if(mWideDisplay) contentValues.put("not_send_update_noti", true);
	        Util.setDbUpdate(getActivity(), mCurrFolderIndex, contentValues);
		}
        break;
    case R.id.ImgBtn_HideMenu:
        mCallBack.onMemoMenuClick();
        break;
	case R.id.ImgBtn_NaviBack:
        // Back finishes the activity only when backKey returns false.
        if(!backKey()) getActivity().finish();
		break;
    case R.id.ImgBtn_NaviHide:
		// Toggles navigation with showHideNavi on phones; on tablets the button does nothing.
		if(!mTablet){
			if(checkHideNavi()){
				showHideNavi(false);
			}else{
				showHideNavi(true);
			}
		}
		break;
    default:
        break;
    }
}

private void saveMemoData(SkyPenDataNormalByte memoData){
	
    // Copies the current favorite and alarm flags into mMemoData, then saves it under mDir; a
    // false result from the save shows the savefailed toast.
    mMemoData.setFavorite(mCheckFavorite);
    mMemoData.setAlarm(mCheckAlarm);

    boolean defaultResSave = Util.saveData(getActivity(), mDir, mMemoData,
            true, 0);

	if (!defaultResSave)
		Util.callToast(mToast, R.string.savefailed);
}

// 알람 팝업 닫기
public void dismissPopup() {
    // Dismisses and drops the dialog only when it is showing; a dialog that exists but is not
    // showing keeps its reference.
    if(mAlarmPopup != null)
    if (mAlarmPopup.isShowing()) {
        mAlarmPopup.dismiss();
        mAlarmPopup = null;
    }
}

public void callSetAlarmCancelPopup() {
    // Closes a showing dialog first, so a new one is never stacked on top of it.
    dismissPopup();
    
    AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
    // Formats the stored alarm time as date, weekday name, AM/PM marker, 12-hour hour and minute.
    String mAlarmDate = DateFormat.format("yyyy-MM-dd (EEEE)  aa hh:mm",
            mMemoData.getAlarmTimeData()).toString();
    popup.setCancelable(true)
    .setPositiveButton(R.string.alarm_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    changeAlarmBtn(false);
                    mMemoData.setAlarmTimeData(0L);
                    mMemoData.setAlarmModeData(0);
                    // When reached from the alarm button mCheckAlarm is true, so this flip clears
                    // it before saveMemoData stores it.
                    mCheckAlarm = !mCheckAlarm;
                    saveMemoData(mMemoData);
                    resetAlarm();
                }
            })
    .setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int which) {
                    // The alarm is kept as it is; the memo is saved with its current flags.
                    changeAlarmBtn(true);
                    saveMemoData(mMemoData);
                    dialog.cancel();
                }
            });
    if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT){
    	popup.setIcon(-2);
    }
    mAlarmPopup = popup.create();
    mAlarmPopup.setTitle(R.string.noti_alarm);
    mAlarmPopup.setMessage(new StringBuilder()
    .append(mAlarmDate).append("\n\n")
    .append(getString(R.string.alarm_orNot)).toString());
    mAlarmPopup.show();
}

	/*
	 * Shows one memo page at a time and lets the user pan a zoomed page or swipe to the neighbouring
	 * memo, using two SkyPenViewLayout instances: the current one and the one for the memo that slides
	 * in. onTouch is the main path: it reads the current translation from the layout matrix, clamps
	 * panning against the ScrollView size and switches to slide mode once a horizontal drag passes 100
	 * px. That path relies on shared state: mPosition, mCount, mTransX/mTransY, mTouchMode and the
	 * draw modes of both layouts. The memo's alarm flag comes from mMemoData, which is loaded from
	 * mDir, and is cancelled through a PendingIntent keyed by the memo's alarm index. Sharing renders
	 * the current layout to a JPEG for a chooser dialog, and onActivityResult finishes the alarm, PDF
	 * export and video flows.
	 */

    /**
     * 애니메이션이 끝났을때 처리
     */   
    class AnimationListener implements Animation.AnimationListener {
        /**
         * Selects the cleanup in onAnimationEnd: 0 hides the popup layout and clears mTransAniset,
         * 5 only clears mTransAniset, and any other value just detaches the animation.
         */
        final int aniState;
        View nowAniView;

        /**
         * The constructor is private, but the enclosing fragment can still call it because this is
         * an inner class.
         */
        private AnimationListener(int aniState_, View view_){
            aniState = aniState_;
            nowAniView = view_;
        }
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            // Detaches the finished animation so the view no longer holds it before its visibility
            // or state changes.
            nowAniView.clearAnimation();

            switch(aniState){
            case 0:
                // Clears the field so that aniSelectmodeCall, which starts nothing unless it
                // receives null, can start again when it is passed this field.
                mTransAniset = null;
                mTransPopup.mViewLayout.setVisibility(View.GONE);
                break;

            case 5:
                mTransAniset = null;
                break;
            default:
                break;
            }
        }   
    }

    /**
     * The request code is the memo's alarm index, so each memo gets its own broadcast
     * PendingIntent, and cancel only matches when the same index and receiver intent are rebuilt.
     */
    private PendingIntent pendingIntent(){
        Intent mIntent = new Intent(getActivity(), SkyPenAlarmReceiver.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(getActivity(), mMemoData.getAlarmSetIndex(), mIntent, mIntent.getFlags());
    }

    public void resetAlarm(){
        // Cancels the alarm registered for the loaded memo; with no memo data loaded nothing is
        // cancelled.
        AlarmManager mAlarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        if(mMemoData != null){
            mAlarmManager.cancel(pendingIntent());
        }
    }

    /**
     * Loads the memo data lazily from mDir and does nothing while mDir is null.
     */
    public void setAddAlarm(ImageButton mViewAlarm){
        if(mDir != null){
            if(mMemoData == null){
                mMemoData = (SkyPenDataNormalByte)Util.loadData(getActivity(), mDir, 0);
            }
            if(mMemoData != null){
                // An alarm time at or before now counts as expired: the flag is turned off and
                // saved before the button is updated. A cleared time of 0 always lands here, so a
                // memo with no time never shows an active alarm.
                if(mMemoData.getAlarmTimeData() <= Calendar.getInstance().getTimeInMillis()){
                    mCheckAlarm = false;
                    mMemoData.setAlarm(mCheckAlarm);
                    saveMemoData(mMemoData);
                }
                // The button state is always taken from the stored flag, so it shows whatever the
                // expiry check above left behind.
                mCheckAlarm = mMemoData.getAlarm();
                changeAlarmBtn(mCheckAlarm);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Result of the alarm setup screen. The index, time and mode extras default to 0 when they
        // are absent.
        case 8:
            if(mMemoData != null && data != null){
                if(resultCode == Activity.RESULT_OK){
                    mMemoData.setAlarmSetIndex(data.getIntExtra("MEMO_ALARM_INDEX", 0));
                    mMemoData.setAlarmTimeData(data.getLongExtra("ALARM_DATE", 0));
                    mMemoData.setAlarmModeData(data.getIntExtra("ALARM_MODE", 0));
                    // With more than one row the cursor returns to the shown memo's position; with
                    // a single row it returns to the first row.
                    if(mCursor.getCount() > 1){
                        mCursor.moveToPosition(mPosition);
                    }else{
                        mCursor.moveToFirst();
                    }
                    changeAlarmBtn(true);
                    // Inverts the current mCheckAlarm value. If it was false before, it becomes
                    // true to match the activated button.
                    mCheckAlarm = !mCheckAlarm ? true : false;
                }else if(resultCode == Activity.RESULT_CANCELED){
                    // On cancel the time and mode are reset to 0, so a later setAddAlarm sees the
                    // alarm as expired.
                    changeAlarmBtn(false);
                    mMemoData.setAlarmTimeData(0);
                    mMemoData.setAlarmModeData(0);
                    saveMemoData(mMemoData);
                }
                // This save persists the values read from the extras on RESULT_OK; on cancel it
                // writes the cleared values again.
                saveMemoData(mMemoData);
            }
            break;
        case 13:
            // Result of the PDF export. The temp folder is removed whatever the result code is.
            Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
            if(resultCode == Activity.RESULT_OK){
                //파일 저장 성공시 미디어 갱신 추가.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mPdfFilePath)));
                showOpenFolderPopup();
            }else{
                Util.callToast(mToast, R.string.file_savefail);
            }
            break;
        // Returning from the video screen re-enables playback on the attached AddVideo, if one
        // exists.
        case 22:
            if (mAddVideo != null) {
                mAddVideo.setPlayEnable(true);
            }
            break;
        default:
            break;
        }
    }

    /** change Alarm Button */
    public void changeAlarmBtn(boolean bAlarm){
        // Does nothing until mAlarmBtn is set. mCallBack must be non-null here because the menu is
        // refreshed before the button.
        if(mAlarmBtn != null){
            mCallBack.onMemoMenuInitCallBack(bAlarm);
            if(bAlarm){
                // The activated state drives the button's state-list look, so on and off need no
                // separate images here.
                mAlarmBtn.setActivated(true);
            }else{
                mAlarmBtn.setActivated(false);
            }    
        }
    }

    /** 애니메이션 처리 */
    private void aniSelectmodeCall(AnimationSet aniset, AniPopup targetView, int state, boolean type){
        // Starts nothing when the passed set is non-null. The set built here lives only in this
        // local variable.
        if (aniset == null){
            if(type){
                targetView.setPopupState(state);
                aniset = new AnimationSet(true);
                // The end listener is attached before the set goes to Util.openPopupAni, and the
                // set that call returns is the one started.
                aniset.setAnimationListener(new AnimationListener(state, targetView.mViewLayout));
                aniset = Util.openPopupAni(aniset);
                targetView.mViewLayout.startAnimation(aniset);
                targetView.mViewLayout.setVisibility(View.VISIBLE);
            }else{
                targetView.setPopupState(state);
                aniset = new AnimationSet(true);
                // The close listener is attached only when Util.closePopupAni returns a set. The
                // layout is set to GONE right after, whether or not an animation was started.
                aniset = Util.closePopupAni(aniset);
                if(aniset != null){
                    aniset.setAnimationListener(new AnimationListener(state, targetView.mViewLayout));
                    targetView.mViewLayout.startAnimation(aniset);
                }

                targetView.mViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /** Memo 공유하기 기능 - 실제 리스트 추출 */
    public void onCreateChooseMemu(Intent intent) {
        // Drops the old dialog reference so a new chooser is built for every call.
        if(mSharePopup != null){
            mSharePopup = null;
        }  
        PackageManager mPm = getActivity().getPackageManager(); 
        // Works on a copy of the caller's intent, so the stream extra and explicit component added
        // later never reach the caller's intent.
        final Intent resolvedIntent = new Intent(intent);
        final List<ResolveInfo> list = mPm.queryIntentActivities(intent, 0);

        // With no matching activity nothing happens. With exactly one, it is started directly,
        // building a share image only when the intent carries no stream.
        if (list.size() > 0) {
            if (list.size() > 1) { 
                ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(mPm); 
                // Sorting by display label also fixes the order that the dialog indexes use later.
                Collections.sort(list, rComparator); // 목록을 알파벳순으로 정렬

                for(int i = 0; i < list.size(); i++){
                    ResolveInfo info = list.get(i);
                    // Removes at most one entry for this fixed package name; the break keeps the
                    // loop from skipping the element that shifts into the removed slot.
                    if(info.activityInfo.packageName.equals("com.almero.app.smartbeam")){
                        list.remove(i);
                        break;
                    }
                }

                // Removes this app's own entry so the memo is not shared back into the app itself.
                for(int i = 0; i < list.size(); i++) {
                    ResolveInfo info = list.get(i);
                    if(info.activityInfo.packageName.equals(getActivity().getPackageName())){
                        list.remove(i);
                        break;
                    }
                }
                // The labels and icons are parallel to list, so the dialog's item index maps
                // straight back to list.get(item). For example, 4 matches minus the app's own
                // entry give 3 rows, and tapping row 1 launches list.get(1).
                final CharSequence[] items = new CharSequence[list.size()];
                final Drawable[] itemsDrawble = new Drawable[list.size()];

                for(int i = 0; i < items.length; i++) {
                    ResolveInfo info = list.get(i);
                    // subSequence over the full length copies the whole label.
                    items[i] = info.loadLabel(mPm).subSequence(0, info.loadLabel(mPm).length()); 
                    itemsDrawble[i] = info.loadIcon(mPm);
                }

                SharedListAdapter adapter = new SharedListAdapter(getActivity(), items, itemsDrawble);
                mSharePopup = new AlertDialog.Builder(getActivity()).setTitle(R.string.sendtitle) 
                    .setAdapter(adapter, new DialogInterface.OnClickListener(){ 
                        @Override 
                        public void onClick( DialogInterface dialog, int item ) {
                            // The JPEG is created only when a target is tapped. Any failure while
                            // saving or launching shows a toast instead of crashing.
                            try{
                                Uri uri  = shareFileSave();
                                resolvedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startResolvedActivity(resolvedIntent, list.get(item));
                            }catch (Exception e) {
                                Util.callToast(mToast, R.string.not_excute_app);
                            }
                        } 
                    }).create(); 
                mSharePopup.show(); 
                // The dismiss listener clears mSharePopup so the next call starts from null.
                mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSharePopup = null;
                    }
                });
            } else {  // 대상이 단 한개인 경우
                if (!resolvedIntent.hasExtra(Intent.EXTRA_STREAM)) resolvedIntent.putExtra(Intent.EXTRA_STREAM, shareFileSave());
                startResolvedActivity(resolvedIntent, list.get(0));
            }
        }
    }

    private void startResolvedActivity(Intent intent, ResolveInfo info) {
        ActivityInfo ai = info.activityInfo;
        // Makes the intent explicit with the chosen package and activity, so the system starts
        // that target without showing its own chooser.
        intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        startActivity(intent);
    }

    private Uri shareFileSave() {
        Uri imgFile = null;
        File dir = new File(SkyPenConst.SKYPEN_PATH);
        // mkdir creates only the last folder of SKYPEN_PATH, so its parent must already exist.
        if(!dir.isDirectory()){
            dir.mkdir();
        }
        // Captures the current layout at its laid-out size, so zoom and translation are not part
        // of the image size.
        Bitmap bitmap = Util.getLayoutBitmap(mCurrMainLayout, mCurrMainLayout.getWidth(), mCurrMainLayout.getHeight());
        String filePath = Util.exportSaveBitmap(bitmap, Bitmap.CompressFormat.JPEG);
        // Registers the exported JPEG in the media database; the returned content Uri is what gets
        // shared. This returns null only if that call does.
        imgFile = Util.insertMediaDB(getActivity(), filePath, "image/jpeg");
        // The bitmap is recycled once exported, because only the saved file is used after this
        // point.
        if(bitmap != null){
            bitmap.recycle();
        }
        return imgFile;
    } 

    /**
     * 화면 터치시 관련 처리
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Touches are handled only when memos exist and no slide is in progress. The method always
        // returns true, so every event is consumed.
        if (mCount != 0 && mSlideStatus == 0) {
            // With two or more pointers, any slide in progress (draw mode 1) is finished through
            // mode 4. Otherwise touch mode is reset to 0 and the event goes to the scale detector,
            // whose exceptions are printed and ignored.
            if(event.getPointerCount() > 1) {
                if (mAddVideo != null && mAddVideo.isPlayingNow() ) {
                    mAddVideo.stopPlaying();
                }
                if (mCurrMainLayout.getDrawMode() == 1) {
                    mCurrMainLayout.setDrawMode(4);
                    mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                } else {
                    mTouchMode = 0;
                    try {
                        mScaleDetector.onTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                boolean check = false;
                switch(event.getAction()) {
                // Touch mode 1 marks a press. mStartPosX stays fixed for the swipe distance, while
                // mPrevPosX and mPrevPosY follow each pan step.
                case MotionEvent.ACTION_DOWN:
                    mTouchMode = 1;
                    mPrevPosX = event.getX();
                    mPrevPosY = event.getY();
                    mStartPosX = mPrevPosX;

                    //////////////////////////////////////////////////////////////////////////////
                    // 최초 터치의 경우 
                    //  1. 팝업창이 떠있는 상태에서 동작 -> 팝업창 없어지도록 처리
                    //  2. 팝업창이 떠있는 상태에서 동작 -> 팝업창이 떠있는 영역 이외 영역 처리 
                    //////////////////////////////////////////////////////////////////////////////
                    if(mTransPopup.getPopupState() != 0){
                        // While the popup is open, touches in the action bar band (its height plus
                        // 24 dp) are swallowed and change nothing.
                        if(mPrevPosY < getActivity().getActionBar().getHeight() + Util.getPxFromDip(getActivity(), 24)){
                            return true;
                        }

                        // Converts the popup bounds into event coordinates by adding the layout
                        // offsets, the action bar height and 24 dp. A touch inside those bounds is
                        // left for the popup and does not close it.
                        int getLeft = mCurrMainLayout.getLeft() + mTransPopup.mViewLayout.getLeft();
                        int getTop = mCurrMainLayout.getTop() + mTransPopup.mViewLayout.getTop() + getActivity().getActionBar().getHeight() + Util.getPxFromDip(getActivity(), 24); 

                        if(getLeft <= mPrevPosX && mPrevPosX <= getLeft + mTransPopup.mViewLayout.getWidth() && 
                                getTop <= mPrevPosY && mPrevPosY <= getTop + mTransPopup.mViewLayout.getHeight()){
                            return true;
                        }
                        // A touch outside the popup closes it with state 0, whose end listener
                        // hides its layout.
                        aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // All four glows are hidden together; only mOverScrollUp is null-checked, so
                    // the four are set up together.
                    if(mOverScrollUp != null){
                        mOverScrollUp.setShow(false);
                        mOverScrollDown.setShow(false);
                        mOverScrollLeft.setShow(false);
                        mOverScrollRight.setShow(false);
                    }

                    // Releasing while pressed or dragging ends the gesture. If a slide was
                    // running, runSwitchViewByOffset completes it toward mNextMainLayout.
                    if (mTouchMode != 0) {
                        mTouchMode = 0; 

                        if (mCurrMainLayout.getDrawMode() == 1) {
                            mCurrMainLayout.setDrawMode(4);
                            mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mTouchMode != 0) {
                        int screenW = mScrollView.getWidth();
                        // MTRANS_X and MTRANS_Y give the layout's current offset; a negative value
                        // means the content is shifted left or up.
                        float[] mTmpFloats = new float[9];
                        Matrix matrix = mCurrMainLayout.getMatrix();
                        matrix.getValues(mTmpFloats);
                        float curx = mTmpFloats[Matrix.MTRANS_X];
                        float cury = mTmpFloats[Matrix.MTRANS_Y];

                        // 기본 모드일 때만 화면 이동 처리
                        if (mCurrMainLayout.getDrawMode() == 0) {
                            // Uses the scaled size to get the pan range. For example, width 720 at
                            // mTempZoom 1.5 gives 1080 against a 720 px screen, leaving 360 px of
                            // horizontal travel.
                            float compareWidth = mCurrMainLayout.getWidth() * mTempZoom;
                            float compareHeight = mCurrMainLayout.getHeight() * mTempZoom;

                            // Width of Image > Width of ScrollView
                            if(compareWidth > screenW) { 
                                // A drag to the right moves toward the left edge. If curx is
                                // already 0 the edge is reached, so only the left glow shows.
                                if(event.getX() - mPrevPosX > 0) {
                                    if(Float.compare(curx,  0.0F) != 0) { 
                                        // Pans by the delta while the result stays negative.
                                        // Otherwise it subtracts curx to land exactly on 0: with
                                        // curx -50 and a delta of 80, -50+80 is 30, so mTransX
                                        // grows by 50 instead and the left glow appears.
                                        if(event.getX() - mPrevPosX + curx < 0) {
                                            check = true;
                                            mTransX += event.getX() - mPrevPosX; 
                                            mPrevPosX = event.getX();
                                        } else {
                                            mOverScrollLeft.setShow(true);
                                            check = true;
                                            mTransX -= curx;
                                            mPrevPosX = event.getX();
                                        } 
                                    } else {
                                        mOverScrollLeft.setShow(true);
                                    }
                                } else { 
                                    // A drag to the left pans while the new offset stays within
                                    // compareWidth - screenW. With a 360 px range and curx -300, a
                                    // 40 px drag gives 340 and pans, while a 70 px drag gives 370
                                    // and only shows the right glow.
                                    if(Math.abs(curx - (mPrevPosX - event.getX())) < (compareWidth - screenW)) {
                                        check = true;
                                        mTransX += event.getX() - mPrevPosX;
                                        mPrevPosX = event.getX();
                                    } else {
                                        mOverScrollRight.setShow(true);
                                    }                               
                                }
                            }

                            // A swipe is considered only when horizontal panning did not consume
                            // the move, so a zoomed page pans until its edge before a page change
                            // can start.
                            if(!check) { 
                                float distance = mStartPosX - event.getX();
                                if(mCurrMainLayout.getDrawMode() != 4 && mCount > 1) {
                                    // More than 100 px from the press point with at least two
                                    // memos starts a slide. A positive distance (finger moved
                                    // left) targets the next memo, wrapping from the last to 0;
                                    // otherwise it targets the previous one, wrapping from 0 to
                                    // mCount - 1. For example, with 3 memos at position 2 a left
                                    // swipe loads position 0.
                                    if(Math.abs(distance) > 100) {
                                        mTouchMode = 2;
                                        mPreviewImage.setVisibility(View.INVISIBLE);
                                        if(mCurrMainLayout.getDrawMode() == 0) {
                                            if(distance > 0) {
                                                mTempPosition = mPosition + 1;
                                                if (mTempPosition >= mCount) {
                                                    mTempPosition = 0;
                                                }
                                                setImageView(mTempPosition);
                                                // The incoming layout's mode records the direction:
                                                // 2 for the following memo, 3 for the preceding one.
                                                mNextMainLayout.setDrawMode(2);
                                            } else {
                                                mTempPosition = mPosition - 1;
                                                if (mTempPosition < 0) {
                                                    mTempPosition = mCount - 1;
                                                }
                                                setImageView(mTempPosition);
                                                mNextMainLayout.setDrawMode(3);
                                            }
                                            mNextMainLayout.setVisibility(View.VISIBLE);
                                        }
                                        if (mAddVideo != null && mAddVideo.isPlayingNow() ) {
                                            mAddVideo.stopPlaying();
                                        }
                                        // Both layouts get the screen width, their own base
                                        // translation and the same -distance offset, so they move
                                        // together under the finger.
                                        mCurrMainLayout.setDrawMode(1);
                                        mNextMainLayout.setWidth(screenW);
                                        mNextMainLayout.setTransX(mNextTransX);
                                        mNextMainLayout.setTransOffset(-distance);
                                        mCurrMainLayout.setWidth(screenW);
                                        mCurrMainLayout.setTransX(mTransX);
                                        mCurrMainLayout.setTransOffset(-distance);
                                    }
                                }
                            } 

                            //Height of Image > Height of ScrollView
                            if(compareHeight > mScrollView.getHeight()) {
                                if(event.getY() - mPrevPosY > 0) {
                                    // cury below 0 means the content is scrolled down. A downward
                                    // drag pans until cury would reach 0, then subtracts cury to
                                    // land on 0 and shows the top glow.
                                    if(cury < 0) {
                                        if(event.getY() - mPrevPosY + cury < 0) {
                                            check = true;
                                            mTransY += event.getY() - mPrevPosY;
                                            mPrevPosY = event.getY();
                                        } else {
                                            mOverScrollUp.setShow(true);
                                            check = true;
                                            mTransY -= cury;
                                            mPrevPosY = event.getY();
                                        }
                                    } else {
                                        mOverScrollUp.setShow(true);
                                    }
                                } else {
                                    // An upward drag pans only while the offset plus the visible
                                    // height stays below the scaled height. For example, a height
                                    // of 1000 in a 600 px view allows 400 px of travel.
                                    if(Math.abs(cury - (mPrevPosY - event.getY())) + mScrollView.getHeight() < compareHeight){
                                        check = true;
                                        mTransY -= (mPrevPosY - event.getY());
                                        mPrevPosY = event.getY();
                                    } else {
                                        mOverScrollDown.setShow(true);
                                    }
                                }
                            }
                        }

                        // A consumed pan stops video playback, marks touch mode 2 and calls
                        // setTransData with the updated mTransX and mTransY.
                        if(check) {
                            if (mAddVideo != null && mAddVideo.isPlayingNow() ) {
                                mAddVideo.stopPlaying();
                            }
                            mTouchMode = 2;
                            setTransData(false);
                        } else {
                            // getDrawingRect gives the layout's visible area in its own
                            // coordinates. Leaving that area while sliding finishes the switch.
                            Rect rect = new Rect();
                            mCurrMainLayout.getDrawingRect(rect);
                            if(!rect.contains((int)event.getX(), (int)event.getY()) && mCurrMainLayout.getDrawMode() == 1) {
                                mCurrMainLayout.setDrawMode(4);
                                mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                            } else {
                                if(mCurrMainLayout.getDrawMode() == 1 && mCount > 1){
                                    float distance = mStartPosX - event.getX();
                                    if(mCurrMainLayout.getDrawMode() == 0) {
                                        if(distance > 0) {
                                            mTempPosition = mPosition + 1;
                                            if (mTempPosition >= mCount) {
                                                mTempPosition = 0;
                                            }
                                            setImageView(mTempPosition);
                                            mNextMainLayout.setDrawMode(2);
                                        } else {
                                            mTempPosition = mPosition - 1;
                                            if (mTempPosition < 0) {
                                                mTempPosition = mCount - 1;
                                            }
                                            setImageView(mTempPosition);
                                            mNextMainLayout.setDrawMode(3);
                                        }
                                        mNextMainLayout.setVisibility(View.VISIBLE);
                                    } else if(distance >= 0 && mNextMainLayout.getDrawMode() == 3) {
                                        // When the drag direction no longer matches the incoming
                                        // layout's mode, the memo on the other side is loaded. Zoomed
                                        // content wider than the layout finishes the switch
                                        // instead.
                                        if(mImgW * mZoom > mCurrMainLayout.getWidth()){
                                            mCurrMainLayout.setDrawMode(4);
                                            mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                                            return true;
                                        }
                                        mTempPosition = mPosition + 1;
                                        if (mTempPosition >= mCount) {
                                            mTempPosition = 0;
                                        }
                                        setImageView(mTempPosition);
                                        mNextMainLayout.setDrawMode(2);
                                    } else if(distance <= 0 && mNextMainLayout.getDrawMode() == 2) {
                                        // Likewise the memo on the other side is loaded, or zoomed
                                        // content wider than the layout finishes the switch.
                                        if(mImgW * mZoom > mCurrMainLayout.getWidth()){
                                            mCurrMainLayout.setDrawMode(4);
                                            mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                                            return true;
                                        }
                                        mTempPosition = mPosition - 1;
                                        if (mTempPosition < 0) {
                                            mTempPosition = mCount - 1;
                                        }
                                        setImageView(mTempPosition);
                                        mNextMainLayout.setDrawMode(3);
                                    }

                                    if (mAddVideo != null && mAddVideo.isPlayingNow() ) {
                                        mAddVideo.stopPlaying();
                                    }
                                    // Reapplies the width, translation and offset on every move,
                                    // so both layouts keep following the finger until release.
                                    mCurrMainLayout.setDrawMode(1);
                                    mNextMainLayout.setWidth(screenW);
                                    mNextMainLayout.setTransX(mNextTransX);
                                    mNextMainLayout.setTransOffset(-distance);
                                    mCurrMainLayout.setWidth(screenW);
                                    mCurrMainLayout.setTransX(mTransX);
                                    mCurrMainLayout.setTransOffset(-distance);
                                }
                            }
                        } 
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return true;
    }

    /**
     * These video template callbacks are empty, so this fragment takes no action on them.
     */
    @Override
    public void videoTemplateDelete(RelativeLayout rLayout) {
    }

    @Override
    public void videoTemplateSelect(RelativeLayout rLayout) {
    }

    @Override
    public void videoTemplateClickCheck(RelativeLayout rLayout,
            boolean isVideoTemplateClicking) {
    }

	/*
	 * Shows one memo page at a time in a zoomable, pannable view and exports it as an image, text, PDF
	 * or zipped memo folder. Two page layouts alternate: the current page is shown while the next one
	 * is prepared in the "next"/"temp" fields, and onSwitchFinish swaps the two sets so the prepared
	 * page becomes current. Zoom and pan live in shared float fields; setZoomInit computes them, and
	 * setZoomData/setNextZoomData/setTransData apply them to the layouts and the preview thumbnail.
	 * The host activity is told about memo changes, deletions and menu state through the Callback
	 * interface.
	 */

	/**
	 * Runs a capture of the current page; it is posted to the page layout so it executes on the UI
	 * thread after pending layout work.
	 */
	class MemoCaptureRunable implements Runnable {

		/**
		 * Only state 2 (save as image) does anything; any other value leaves msg at -1, so no
		 * toast is shown.
		 */
		int captureState = -1;

		public MemoCaptureRunable(int state){
			
			captureState = state;
		}
		
        @Override
        public void run() {
            // A page layout with no child has nothing to capture, so the run ends silently.
            View View = mCurrMainLayout.getChildAt(0);
			Uri uri = null;
            int msg = -1;
            if(View != null){
				// 2: save the current page as an image
				if(captureState == 2){
					uri = shareFileSave();
                    if(uri != null){
                        msg = R.string.file_save;
					    getActivity().sendBroadcast(new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
                        showOpenFolderPopup();
    				}else{
                        msg = R.string.file_savefail;
    				}
				}
            }
            // Success is reported by the open-folder popup instead of a toast, so only the failure
            // message reaches Util.callToast.
            if((msg !=-1) && (msg != R.string.file_save)){
                Util.callToast(mToast, msg);
            }
        }
	}

	/**
	 * Returns 0 when nothing plays, 1 or 2 depending on the first record found in state 1, 3 or 4,
	 * and 3 when the video is playing, which overrides any record result. For a record in state 4
	 * with Id other than 1, state becomes 2 only if that record is not the Record passed in;
	 * either way the scan stops there.
	 */
	@Override
	public int mediaPlayingCheck(int Id, RelativeLayout Record){
		int state = 0;
		AddRecord Rec;
		if(mRecord != null && !mRecord.isEmpty()){
			for (int i = 0; i < mRecord.size(); i++) {
				Rec = mRecord.get(i);
				if(Rec.getRecordState() == 3){
					state = 2;
					break;
				}else if(Rec.getRecordState() == 1){
					state = 1;
					break;
				}else if(Rec.getRecordState() == 4){
					if(Id == 1){
						state = 2;
						break;
					}else{
						if(!Rec.equals(Record))
							state = 2;
						break;
					}
				}
			}
		}
		
		if(mAddVideo != null &&  mAddVideo.isPlayingNow()){
			state = 3;
		}

		return state;                                                                                                                                 
	}

	/**
	 * Cancelling the running animation first keeps an earlier scale or pan animation from
	 * finishing on top of the new target. With isAni the change runs over 200 ms and
	 * setMotionLock(true) is called; otherwise the values are applied at once.
	 */
	public void setZoomData(boolean isTrans, boolean isAni){
		
		
		mCurrMainLayout.animate().cancel();
		if(isAni){
			if(isTrans){
				mCurrMainLayout.animate().scaleX(mTempZoom).scaleY(mTempZoom)
											.translationX(mTransX).translationY(mTransY)
											.setInterpolator(new DecelerateInterpolator()).setDuration(200);
				
			}else{
				mCurrMainLayout.animate().scaleX(mTempZoom).scaleY(mTempZoom)
						.setInterpolator(new DecelerateInterpolator()).setDuration(200);
			}
			setMotionLock(true);
		}else{
			if(isTrans){
				mCurrMainLayout.setTranslationX(mTransX);
				mCurrMainLayout.setTranslationY(mTransY);
			}
			mCurrMainLayout.setScaleX(mTempZoom);
			mCurrMainLayout.setScaleY(mTempZoom);
		}
		// The preview thumbnail is shown only when the fit-to-width scale is at least 1, that is
		// when the page is not being shrunk to fit.
		if(mMinZoom >= 1.0f){
			mPreviewImage.invalidate();
			mPreviewImage.setVisibility(View.VISIBLE);
		}else{
			mPreviewImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Gives the hidden next page the same scale and, optionally, translation as the current one,
	 * so a page switch does not jump in zoom.
	 */
	public void setNextZoomData(boolean isTrans){
		mNextMainLayout.setScaleX(mTempZoom);
		mNextMainLayout.setScaleY(mTempZoom);
		if(isTrans){
			mNextMainLayout.setTranslationX(mTransX);
			mNextMainLayout.setTranslationY(mTransY);
		}
	}

	/**
	 * Same as the animated pan in setZoomData but with a 500 ms duration and without touching the
	 * scale.
	 */
	public void setTransData(boolean isAni){

		mCurrMainLayout.animate().cancel();
		if(isAni){
			mCurrMainLayout.animate().translationX(mTransX).translationY(mTransY)
											.setInterpolator(new DecelerateInterpolator()).setDuration(500);
			setMotionLock(true);
		}else{
			mCurrMainLayout.setTranslationX(mTransX);
			mCurrMainLayout.setTranslationY(mTransY);
		}

		// The preview is refreshed only while the layout's draw mode is 0.
		if(mCurrMainLayout.getDrawMode() == 0){
			mPreviewImage.invalidate();
			if(mMinZoom >= 1.0f){
				mPreviewImage.setVisibility(View.VISIBLE);
			}else{
				mPreviewImage.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Recomputes the fit zoom and start translation from the window size, resets mZoom and
	 * mTempZoom to it, and applies the result to both page layouts. Example in portrait: w = 1080
	 * and mImgW = 720 give mMinZoom = 1.5.
	 */
	public void setZoomInit(){
		Window win = getActivity().getWindow();
		if(win != null){
			int h = win.getWindowManager().getDefaultDisplay().getHeight();
			int w = win.getWindowManager().getDefaultDisplay().getWidth();
			
			// Without a navigation bar the width from getSize replaces the older getWidth value.
			if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW){
				if(!Util.hasNavigationBar()){
					Point size = new Point();
					win.getWindowManager().getDefaultDisplay().getSize(size);
					w  = size.x;
				}
			}
			
			if(w > h){
				if(SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet && !mWideDisplay){
					mNaviHideBtn.setImageResource(R.drawable.btn_navi_land);
					mNaviBackBtn.setImageResource(R.drawable.btn_navi_land_back);
					mNaviMenu.setImageResource(R.drawable.btn_navi_land_menu);
				}
				// On a wide display in landscape the page area is 53% of the width (w - 0.47w);
				// for w = 2000 that is 1060 px. The fit zoom then uses height for portrait-shaped
				// pages and that width for landscape-shaped ones.
				if(mWideDisplay){
					Rect rect = new Rect();
		            Window window = getActivity().getWindow();
		            window.getDecorView().getWindowVisibleDisplayFrame(rect);
					
					mPreviewImage.setViewData((int) (w-(w*0.47f)), h-getActivity().getActionBar().getHeight()-rect.top);
					if(mImgH > mImgW){
						mMinZoom = (float)(h-getActivity().getActionBar().getHeight()-rect.top)/mImgH;
					}else{
						mMinZoom = (float)(w-(w*0.47f))/mImgW;
					}
				}else{
					mPreviewImage.setViewData(w, h);
					mMinZoom = (float)w/mImgW;				
				}
			}else{
				if(SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet){
					mNaviHideBtn.setImageResource(R.drawable.btn_navi);
					mNaviBackBtn.setImageResource(R.drawable.btn_navi_back);
					mNaviMenu.setImageResource(R.drawable.btn_navi_menu);
				}
				mPreviewImage.setViewData(w, h);
				mMinZoom = (float)w/mImgW;
			}
			
			mZoom = mMinZoom;
			mTempZoom = mZoom;
			
			// Extra width and height the page gains at the current scale; half of it is the shift
			// that moves a centre-pivoted layout's scaled edge back to the origin. Example: mImgW
			// = 720 at zoom 1.5 gives 360, so mTransX = 180.
			float transLimitX = (mTempZoom*mImgW)-mImgW;
			float transLimitY = (mTempZoom*mImgH)-mImgH;

			if(mMinZoom >= 1.0f || w < mImgW){
				mTransX = transLimitX / 2.0f;
				mTransY = transLimitY / 2.0f;
			}else{
				if(mImgH > mImgW){
					mTransY = transLimitY / 2.0f;
					mTransYOffset = 0f;
					mTransX = transLimitX / 2.0f;
					// Adds half the space left over in the 53% page area so a tall page is centred
					// horizontally there.
					mTransX += ((w-(w*0.47f))-(mImgW*mTempZoom))/2.0f;
					mTransXOffset = 0f;
				}else{
					mTransX = transLimitX / 2.0f;
					// A wide page on a wide display is shifted by only a quarter of the extra
					// height; mTransYOffset stores the opposite amount.
					mTransY = transLimitY / 4.0f;
					mTransYOffset = -mTransY;
					mTransXOffset = 0f;
				}
			}
			
            // The next page starts from the same horizontal pan as the current one.
            mNextTransX = mTransX;
            // Portrait never keeps a horizontal offset, whatever branch set it above.
            if(w < h){
                mTransXOffset = 0;
            }
			setZoomData(true, false);
			setNextZoomData(true);
		}
	}

	/**
	 * Returns both layouts to scale 1 with no translation.
	 */
	public void setZoomReset(){
		
		mTransX = 0.0f;
		mTransY = 0.0f;
		mMinZoom = 1.0f;
		mZoom = mMinZoom;
		mTempZoom = mZoom;
		mNextTransX = 0.0f;
		
		setZoomData(true, false);
		setNextZoomData(true);
	}

	/**
	 * Runs the closing animation only when the share popup is in state 5.
	 */
	public void closeSharePopup(){

		if(mTransPopup.getPopupState() == 5){
			aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
		}
	}

	/**
	 * Takes the fit zoom first, then swaps every current/next pair so the prepared page becomes
	 * current and the old one is kept for reuse as the next page. The steps after the swap read
	 * mPosition and mCurrMainLayout, so they must stay after it.
	 */
	public void onSwitchFinish() {
		setZoomInit();

		ViewGroup SubLayout = mNextSubLayout;
		ViewGroup ImageView = mNextImageView;
		SkyPenViewLayout MainLayout = mNextMainLayout;
		AddVideo AddVideo = mTempAddVideo;
		List<AddRecord> Record = mTempRecord;
		List<AddItemParent> Items = mTempAddItems;
		mNextSubLayout = mCurrSubLayout;
		mNextImageView = mCurrImageView;
		mNextMainLayout = mCurrMainLayout;
		mTempAddVideo = mAddVideo;
		mTempRecord = mRecord;
		mTempAddItems = mAddItems;
		mCurrSubLayout = SubLayout;
		mCurrImageView = ImageView;
		mCurrMainLayout = MainLayout;
		mAddVideo = AddVideo;
		mRecord = Record;
		mAddItems = Items;
		mDir = mTempDir;
		mPosition = mTempPosition;
		
		// The host hears about the new memo before mMemoData is replaced.
		mCurrIndex = getIdByPosition(mPosition);
		mCallBack.onMemoViewMemoChange(mCurrIndex);
        mMemoData = mTempMemoData;
        mTempMemoData = null;
        
        if(mMemoData != null){
            // An alarm time already in the past leaves mCheckAlarm and the alarm button unchanged.
            if (mMemoData.getAlarmTimeData() > Calendar.getInstance().getTimeInMillis()) {
                mCheckAlarm = mMemoData.getAlarm();
                changeAlarmBtn(mCheckAlarm);
            }
        }
		setPageInfo();
		String path = getFilePath(mPosition);
		// The preview thumbnail is rebuilt from the page image file of the new position.
		mPreviewImage.setImageDrawable(Drawable.createFromPath(path));
		mPreviewImage.setTransData(mCurrMainLayout);
		setAddFavorite();
		setTempAddedComponent(false);
		// Hiding the old page after the swap leaves only the new current layout visible.
		mNextMainLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Nothing is swapped; the prepared page is hidden and the preview goes back to tracking the
	 * current layout.
	 */
	public void onSwitchCancel() {
		setTempAddedComponent(false);
		mNextMainLayout.setVisibility(View.INVISIBLE);
		mPreviewImage.setTransData(mCurrMainLayout);
	}

	//Add Record
	@Override
	public void addItemLongClick(RelativeLayout item, int longClickCondition, int x, int y) {
	}

	/**
	 * Record editing is not handled in this view, so these listener calls do nothing.
	 */
	@Override
	public void addRecordDelete(RelativeLayout view) {
		
	}

	@Override
	public void callRerecordPopup(RelativeLayout addrecord) {
	}

	@Override
	public void recordClickCheck(RelativeLayout item, boolean set) {

	}

	/**
	 * Reuses the single mToast so a new message replaces the previous one.
	 */
	public void callToast(int resIdStr) {
		Util.callToast(mToast, resIdStr);
	}

	/**
	 * Returns true only when an external video player was started with request code 22; returning
	 * false leaves playback to the caller. If starting the player throws, a toast is shown and
	 * false is returned.
	 */
	@Override
	public boolean checkFullSizePlay(String path) {
		int rotate = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
		// When zoomed past the fit scale or on a wide display, playback always goes to an external
		// player.
		if (mMinZoom < mZoom || mWideDisplay) {
			try {
				Intent video = new Intent(Intent.ACTION_VIEW);
				
				Uri videoUri = Uri.fromFile(new File(path)); 
				video.setDataAndType(videoUri, "video/*");
				startActivityForResult(video, 22);
				return true;
			} catch (Exception e) {
				callToast(R.string.not_excute_app);
				return false;
			}
		// rotation values: 0 = 0, 1 = 90, 3 = 270 degrees
		}else if((!mTablet && rotate != 0) 
				|| (mTablet && rotate != 1 && rotate != 3 && !mWideDisplay)){

			try {
				Intent video = new Intent(Intent.ACTION_VIEW);
				
				Uri videoUri = Uri.fromFile(new File(path)); 
				video.setDataAndType(videoUri, "video/*");
				startActivityForResult(video, 22);
				return true;
			} catch (Exception e) {
				callToast(R.string.not_excute_app);
				return false;
			}
		}
		// Portrait on a phone, or landscape on a tablet outside wide display, reaches here and
		// plays in place.
		return false;
	}

	/**
	 * The view mode has no settings popup, so this is always false.
	 */
	public boolean getSettingPopupState() {
		return false;
	}

	public float getScreenZoomRate() {
		return mZoom;
	}

	/**
	 * Any mode other than 2 or 0 is ignored.
	 */
	public void slidePauseClick(int mode){
		// 2: pause, 0: stop
		if(mode == 2){
			pauseSlideShow();
		}else if(mode == 0){
			endSlideShow();
		}
	}

    /**
     * Builds the export list; the click handler depends on item order 0 = JPG, 1 = TXT, 2 = PDF, 3
     * = PSF, and the PSF entry exists only when USE_PSF_FILE is on.
     */
    private void showExportMenuPopup(){
        SimpleAdapter listAdapter = null;
        String[] itemArray;
        boolean[] selector ;
        if(SkyPenFeature.USE_PSF_FILE){
            itemArray = new String[]{
    				getResources().getText(R.string.jpg_file).toString(),
    				getResources().getText(R.string.txt_file).toString(),
    				getResources().getText(R.string.pdf_file).toString(),
    				getResources().getText(R.string.psf_file).toString()
    				};
            selector = new boolean[]{true, true, true, true};
       }else{
            itemArray = new String[]{
    				getResources().getText(R.string.jpg_file).toString(),
    				getResources().getText(R.string.txt_file).toString(),
    				getResources().getText(R.string.pdf_file).toString(),
    			};
            selector = new boolean[]{true, true, true};
        }
        listAdapter = new SimpleAdapter(getActivity(), itemArray, selector);
        final AlertDialog popup = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.note_export))
        .setAdapter(listAdapter,new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface arg0, int arg1) {
                 int value = arg1;
                 if(value == 0){
                     // The JPG capture is posted to the page layout instead of run inline, so it
                     // happens after the dialog click returns.
                     mCurrMainLayout.post(new MemoCaptureRunable(2));
                 }else if(value == 1){
                     // File.mkdir creates only the last directory level; it fails if the parent is
                     // missing.
                     File fp = new File(SkyPenConst.SKYPEN_PATH);
                     if(!fp.isDirectory()){
                         fp.mkdir();
                     }
                     StringBuilder textData = new StringBuilder();
                     
                     // The memo data is loaded from mDir only if the switch has not already
                     // supplied it.
                     if(mMemoData == null){
                         mMemoData = (SkyPenDataNormalByte) Util.loadData(getActivity(),
                             mDir, 0);
                     }
                     textData.append("");
                     if (mMemoData != null) {
                         List<AddItemInfoByte> item = mMemoData.getAddItemInfo();
                         if(item != null){
                             for (int i = 0; i < item.size(); i++) {
                                 AddItemInfoByte memoItem = item.get(i);
                                 // type 3: text item
                                 if (memoItem.mType == 3) {
                                     textData.append(memoItem.mTextString);
                                     textData.append("\n\n");
                                 }
                             }
                         }
                     }
                     if(textData.toString().length() > 0){
                         String path;
                         path = Util.exportSaveText(textData.toString());
                         if(path != null){
                              showOpenFolderPopup();
                             getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                         }else{
                             Util.callToast(mToast, R.string.file_savefail);
                         }
                     }else{
                         Util.callToast(mToast, R.string.not_text);
                     }
                 }else if(value == 2){
                     try{
                        File fp = new File(SkyPenConst.SKYPEN_PATH);
                        if(!fp.isDirectory()){
                            fp.mkdir();
                        }
                         
                         // Only the current page is exported; the file list is passed through
                         // copyMemoViewForPDF before going to the external converter.
                         String inputFile[] = new String[1];
                         inputFile[0] = getFilePath(mPosition);
                         inputFile = Util.copyMemoViewForPDF(inputFile);
                         
                         // Kept in a field because the converter's result arrives later under
                         // request code 13.
                         mPdfFilePath = Util.getExportFilePath(2);
                         Intent intent = new Intent("com.tf.intent.action.IMG2PDF");
                         intent.putExtra("input", inputFile);
                         intent.putExtra("output", mPdfFilePath);
                         startActivityForResult(intent, 13);
                     }catch(Exception e){
                         // Removes the temporary copies when the converter cannot be started.
                         Util.removeFolder(SkyPenConst.SKYPEN_PATH+"/"+"/temp");
                         Util.callToast(mToast, R.string.not_excute_app);
                     }
                 }
                 else if(value == 3){
                    File fp = null;
                    // The PSF export zips the whole folder of the current memo.
                    String path = getDirByPosition(mPosition);
                    String zip = null;
                    try{
                        fp = new File(SkyPenConst.SKYPEN_PATH);
                        if(!fp.isDirectory()){
                            fp.mkdir();
                        }
                         zip = Util.getExportFilePath(3);
                         if(zip != null){
                             if(Util.saveZipInit(zip)){
                                if(Util.saveZipProcess(path)){
                                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + zip)));
                                    showOpenFolderPopup();
                                }
                             }
                         }
                     }catch(Exception e){
                         Util.callToast(mToast, R.string.file_savefail);
                         e.printStackTrace();
                     }
                    // Runs after both success and failure so the zip writer opened by saveZipInit
                    // is always closed.
                    Util.saveZipClose();
                 }
             }
         }).create();
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        }); 
        popup.show();
     }

    /**
     * Dismisses a popup already on screen so two export-completed dialogs never stack.
     */
    private void showOpenFolderPopup(){
        if(mOpenFolderPopup != null && mOpenFolderPopup.isShowing()){
            mOpenFolderPopup.dismiss();
        }
        AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
        popup.setMessage(R.string.note_export_completed_comment)
        .setPositiveButton(R.string.open_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    Util.callFileManagerToFolder(getActivity(), SkyPenConst.SKYPEN_PATH);
                }catch(Exception e){
                    Util.callToast(mToast, R.string.not_excute_app);
                }
            }
        })
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
            }
        });
        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT){
            popup.setIcon(-2);
        }
        mOpenFolderPopup = popup.create();
        mOpenFolderPopup.setTitle(R.string.note_export_completed);
        mOpenFolderPopup.show();
    }

    /**
     * Returns false when USE_HIDE_NAVIBAR is off. After API 15 the answer comes from the window's
     * oemFlags; on older versions any system UI visibility other than SYSTEM_UI_FLAG_VISIBLE
     * counts as hidden.
     */
    private boolean checkHideNavi(){
        boolean navi = true;
        if(SkyPenFeature.USE_HIDE_NAVIBAR){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                Window win = getActivity().getWindow();
                if(win != null){
                    android.view.WindowManager.LayoutParams param = win.getAttributes();
                    // 0x10: device-specific navigation flag in oemFlags
                    if((OemFramework.of(param).oemFlags & 0x10) != 0){
                        navi = false;
                    }
                }
            }else{
                int oldFlags = mMainLayout.getSystemUiVisibility();
                if(oldFlags != View.SYSTEM_UI_FLAG_VISIBLE){
                    navi = false;
                }
            }
        }else{
            navi = false;
        }
        return navi;
    }

	/*
	 * Shows one memo page full-screen and handles interaction around it: the navigation overlay,
	 * rear-pad gestures, audio and video playback, and switching to the neighbouring memo. Rear-pad
	 * flings call setPrevNote or setNextNote. Rear-pad drags pan the zoomed page by adjusting mTransX
	 * and mTransY, then call setTransData. Page switching goes through two SkyPenViewLayout instances:
	 * mCurrMainLayout holds the shown page and mNextMainLayout holds the target page. Checking a text
	 * item updates that item's AddItemInfoByte, saves the memo and its captures under mDir, and
	 * updates the database row for mCurrIndex. Cover and battery events stop playback and later resume
	 * it.
	 */

    /**
     * Switches between the plain page and the page with navigation controls. When visible is true,
     * the system navigation shows and the overlay back and menu buttons are hidden. When it is
     * false, the system navigation is hidden and those overlay buttons appear.
     */
    private void showHideNavi(boolean visible) {
        // Without a navigation bar, all three overlay buttons stay gone whatever visible is, and
        // the window is never touched.
        if (!Util.hasNavigationBar()) {
            mNaviBackBtn.setVisibility(View.GONE);
            mNaviMenu.setVisibility(View.GONE);
            mNaviHideBtn.setVisibility(View.GONE);
        } else if (SkyPenFeature.USE_HIDE_NAVIBAR) {
            Window win = getActivity().getWindow();
            if (win != null) {
                WindowManager.LayoutParams attrs = win.getAttributes();
                if (visible) {
                    // The OEM flag is cleared only above API 15; older levels just reset the
                    // system UI visibility.
                    if (Build.VERSION.SDK_INT > 15){
                        // OEM flag that hides the navigation bar
                        OemFramework.of(attrs).oemFlags &= ~0x10;
                    }
                    mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mNaviBackBtn.setVisibility(View.GONE);
                    mNaviMenu.setVisibility(View.GONE);
                    mNaviHideBtn.setVisibility(View.VISIBLE);
                    // The hide button stays visible in both states, and its activated state is
                    // false when the navigation shows and true when it is hidden.
                    mNaviHideBtn.setActivated(false);             
                } else {
                    if (Build.VERSION.SDK_INT > 15) {
                        OemFramework.of(attrs).oemFlags |= 0x10;
                        mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else {
                        // On API 15 and below, the raw value 8 is passed and oemFlags is left
                        // unchanged.
                        mMainLayout.setSystemUiVisibility(8);
                    }
                    mNaviBackBtn.setVisibility(View.VISIBLE);
                    mNaviHideBtn.setVisibility(View.VISIBLE);
                    mNaviHideBtn.setActivated(true);              
                    // The menu button appears only outside pick mode; the back and hide buttons
                    // appear in both modes.
                    if (!mIsPickMode) {
                        mNaviMenu.setVisibility(View.VISIBLE);
                    }
                }
                // The changed attributes take effect only once they are written back to the
                // window, so this call must follow the oemFlags edits.
                win.setAttributes(attrs);
                // Passes the same visible flag, so the page info background follows the navigation
                // state.
                setPageInfoBg(visible);             
            }           
        }
    }

    /**
     * Does nothing unless USE_REARBACK is on. The flag is always stored, but a callback is
     * installed only when onoff is true and the fragment is attached with a window. A false value
     * installs nothing here.
     */
    public void setRearCallback(boolean onoff) {
        if (SkyPenFeature.USE_REARBACK) {
            mRearCallBack = onoff;
            // getActivity returns null while the fragment is detached, so the window step is
            // skipped then.
            if (getActivity() != null) {
                Window win = getActivity().getWindow();
                if (win != null) {
                    if (mRearCallBack) {
                        OemFramework.setRearCallback(win, new OemFramework.RearCallback(){
                            @Override
                            public boolean onTouchDown(MotionEvent arg0) {
                                return false;
                            }
                            @Override
                            public boolean onTouchUp(MotionEvent arg0) {
                                return false;
                            }
                            @Override
                            public void onLongPress(MotionEvent mEvent) {}
                            @Override
                            public void onLongPressWithGyroscope(
                                    MotionEvent mEvent) {}
                            @Override
                            public boolean onFlingUp(MotionEvent mEvent1,
                                    MotionEvent mEvent2, float velocityX) {
                                return false;
                            }

                            // A right fling goes to the previous note and a left fling goes to the
                            // next one. The value 1 picks the backtrack toasts in the switch
                            // methods.
                            @Override
                            public boolean onFlingRight(MotionEvent mEvent1,
                                    MotionEvent mEvent2, float velocityX) {
                                setPrevNote(1);
                                return true;
                            }

                            @Override
                            public boolean onFlingLeft(MotionEvent mEvent1,
                                    MotionEvent mEvent2, float velocityX) {
                                setNextNote(1);
                                return true;
                            }

                            public boolean onFlingDown(MotionEvent mEvent1,
                                    MotionEvent mEvent2, float velocityX) {
                                return false;
                            }
                            public boolean onScratchEvent(MotionEvent mEvent1,
                                    MotionEvent mEvent2) {
                                return false;
                            } 
                            // Pans the zoomed page with the rear pad. It acts only when the zoom
                            // differs from the minimum and no slide is running (mSlideStatus 0);
                            // otherwise it returns false and ignores the event.
                            public boolean onRearTouchEvent(MotionEvent mEvent) {    
                                boolean isAction = false;
                                boolean isTrans = false;
                                if (Float.compare(mZoom, mMinZoom) != 0 && 
                                        mSlideStatus == 0) {
                                    isAction = true;    
                                    switch (mEvent.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Mode 1 marks a drag in progress; MOVE events are
                                            // processed only while the mode is non-zero.
                                            mTouchMode = 1;
                                            // Rear-pad coordinates are multiplied by 4 here and in
                                            // MOVE, so the previous and current positions are
                                            // always compared on the same scale.
                                            mPrevPosX = mEvent.getX() * 4.0f;
                                            mPrevPosY = mEvent.getY() * 4.0f;
                                            break;
                                        // Lifting clears all four edge glows and ends the drag.
                                        case MotionEvent.ACTION_UP:
                                            mOverScrollUp.setShow(false);
                                            mOverScrollDown.setShow(false);
                                            mOverScrollLeft.setShow(false);
                                            mOverScrollRight.setShow(false);
                                            if (mTouchMode != 0) {
                                                mTouchMode = 0;
                                            }
                                            break;
                                        case MotionEvent.ACTION_MOVE:       
                                            if (mTouchMode != 0) {
                                                float layoutWidth = mScrollView.getWidth();
                                                float transWidth;
                                                float transHeight;
                    
                                                // Reads the layout's current translation from its
                                                // matrix. The checks below compare this on-screen
                                                // offset, not the stored mTransX and mTransY,
                                                // against the page edges.
                                                float[] mTmpFloats = new float[9];
                                                Matrix mTransMatrix = mCurrMainLayout.getMatrix();
                                                mTransMatrix.getValues(mTmpFloats);
                                                float currTransX = mTmpFloats[Matrix.MTRANS_X];
                                                float currTransY = mTmpFloats[Matrix.MTRANS_Y];
                                                float currPosX = mEvent.getX() * 4.0f;
                                                float currPosY = mEvent.getY() * 4.0f;
                    
                                                // Panning is applied only in draw mode 0; in other
                                                // modes MOVE changes nothing and isTrans stays
                                                // false.
                                                if (mCurrMainLayout.getDrawMode() == 0) {
                                                    transWidth = mCurrMainLayout.getWidth() * mTempZoom;
                                                    transHeight = mCurrMainLayout.getHeight() * mTempZoom;
                    
                                                    // Horizontal panning needs the zoomed page, width
                                                    // times mTempZoom, to be wider than the scroll view.
                                                    if (transWidth > layoutWidth) {
                                                        // A rightward drag moves toward the left edge, where
                                                        // the translation is 0. For example, with currTransX
                                                        // -50, a 20 drag gives -30, so mTransX grows by 20.
                                                        // An 80 drag would give +30, so mTransX is reduced
                                                        // by currTransX (-50), which lands exactly on the
                                                        // edge, and the left glow shows.
                                                        if (currPosX - mPrevPosX > 0) {
                                                            if (Float.compare(currTransX, 0) != 0) {
                                                                if ((currPosX - mPrevPosX) + currTransX < 0) {
                                                                    mTransX += (currPosX - mPrevPosX);
                                                                    mPrevPosX = currPosX;
                                                                    isTrans = true;
                                                                } else {
                                                                    mOverScrollLeft.setShow(true);
                                                                    mTransX -= currTransX;
                                                                    mPrevPosX = currPosX;
                                                                    isTrans = true;
                                                                }
                                                            } else {
                                                                mOverScrollLeft.setShow(true);
                                                            }   
                                                        } else {
                                                            // A leftward drag is allowed while the new offset
                                                            // stays within the spare width. For example, with
                                                            // transWidth 1440 and layoutWidth 720 the limit is
                                                            // 720; at currTransX -700 a 30 drag gives 730, so
                                                            // the pan is refused and the right glow shows.
                                                            // mPrevPosX is not advanced on refusal.
                                                            if (Math.abs(currTransX - (mPrevPosX - currPosX)) < (transWidth - layoutWidth)) {
                                                                mTransX += (currPosX - mPrevPosX);
                                                                mPrevPosX = currPosX;
                                                                isTrans = true;
                                                            } else {
                                                                mOverScrollRight.setShow(true);
                                                            }
                                                        }
                                                    }
                                 
                                                    // Vertical panning mirrors the horizontal rules,
                                                    // using the scroll view height, with the up glow at
                                                    // the top edge and the down glow at the bottom.
                                                    if (transHeight > (mScrollView.getHeight())) {
                                                        if (currPosY - mPrevPosY > 0) {
                                                            if (currTransY < 0) {
                                                                if ((currPosY - mPrevPosY) + currTransY < 0) {
                                                                    mTransY += (currPosY - mPrevPosY);
                                                                    mPrevPosY = currPosY;
                                                                    isTrans = true;
                                                                } else {
                                                                    mOverScrollUp.setShow(true);
                                                                    mTransY -= currTransY;
                                                                    mPrevPosY = currPosY;
                                                                    isTrans = true;
                                                                }
                                                            } else {
                                                                mOverScrollUp.setShow(true);
                                                            }
                                                        } else {
                                                            // A downward pan is accepted only while the new
                                                            // offset plus the view height stays below the zoomed
                                                            // height, so the bottom of the page never rises
                                                            // above the view's bottom edge.
                                                            if ((Math.abs(currTransY - (mPrevPosY - currPosY)) + mScrollView.getHeight()) < transHeight) {
                                                                mTransY -= (mPrevPosY - currPosY);
                                                                mPrevPosY = currPosY;
                                                                isTrans = true;
                                                            } else {
                                                                mOverScrollDown.setShow(true);
                                                            }
                                                        }
                                                    }
                                                }                       
                                                // Any accepted pan stops a playing video, marks the
                                                // touch mode 2 and applies the new translation with
                                                // setTransData(false).
                                                if (isTrans) {
                                                    if (mAddVideo != null && mAddVideo.isPlayingNow()) {
                                                        mAddVideo.stopPlaying();
                                                   }
                                                    mTouchMode = 2; 
                                                    setTransData(false);
                                                }
                                            }
                                            break;
                                    }
                                }
                                // Returns true whenever the zoom and slide checks passed, even if
                                // nothing moved, so the rear event counts as consumed.
                                return isAction;
                            }                        
                        });
                    }
                }
            }           
        }
    }

    /**
     * Finds the AddText that raised the event, stores its checked state in the memo data, saves
     * the memo, refreshes the page and thumbnail captures, records the thumbnail path in the
     * database, and asks the host to refresh its list. It does nothing if there is no memo data or
     * no matching item.
     */
    @Override
    public void onTextCheckChanged(RelativeLayout childview, boolean checked) {
        if (mMemoData != null) {
            int index = -1;
            int textCount = 0;
            if (mAddItems != null && !mAddItems.isEmpty()) {
                for (int i = 0; i < mAddItems.size(); i++) {
                    // Only items of type 3 are cast to AddText, so other item kinds never reach
                    // the cast.
                    if (mAddItems.get(i).getItemType() == 3) {
                        AddText addtext = castAddTextItem(mAddItems.get(i));
                        if (addtext.equals(childview)) {
                            index = textCount;
                            break;
                        }
                        textCount++;
                    }
                }
            }
            // The index counts text items only, so it is matched against the text entries of the
            // item info list.
            if (index != -1) {
                List<AddItemInfoByte> itemInfo = mMemoData.getAddItemInfo();
                if (itemInfo == null || itemInfo.isEmpty()) {
                    return;
                } else {
                    AddItemInfoByte pageInfo = null;
                    for (int i = 0, t = 0; i < itemInfo.size(); i++) {
                        if (itemInfo.get(i).mType == 3 && t++ == index) {
                            pageInfo = itemInfo.get(i);
                            break;
                        }
                    }
                    if (pageInfo == null) {
                        return;
                    } else {
                        // The item is changed in place, and the same list is then set back on the
                        // memo before saving.
                        pageInfo.mChecked = checked;
                        mMemoData.setAddItemInfo(itemInfo);
                        // A failed save only shows a toast; the captures and database update still
                        // run.
                        boolean res = Util.saveData(getActivity(), mDir, mMemoData, true, 0);
                        if (!res) {
                            Util.callToast(mToast, R.string.savefailed);                     
                        }
                        // Captures the whole current page at its laid-out size as the full view
                        // image.
                        Bitmap capture = Util.getLayoutBitmap(mCurrMainLayout, mCurrMainLayout.getWidth(), mCurrMainLayout.getHeight());
                        if (capture != null) {
                            String fileName = "MemoView.jpg";
                            Util.saveCapture(getActivity(), mDir, capture, fileName, 0);
                            // The thumbnail is 30% of the capture in each dimension, truncated;
                            // for example, 1080x1920 becomes 324x576.
                            Bitmap mRsbm = Util.bitmapResize(capture, (int) (capture.getWidth() * 0.3), (int) (capture.getHeight() * 0.3));
                            if (mRsbm != null) {
                                Util.saveCapture(getActivity(), mDir, mRsbm, "thumbnail.jpg", 0);
                                // Both bitmaps are recycled once saved, so they must not be used
                                // after this point.
                                mRsbm.recycle();
                            }
                            capture.recycle();
                        }
                        // The stored path is always mDir plus /thumbnail.jpg, even when the
                        // capture failed and no new thumbnail was written.
                        ContentValues values = new ContentValues();
                        values.put("path", mDir + "/" + "thumbnail.jpg");
                        Util.setDbUpdate(getActivity(), mCurrIndex, values);
                        values.clear();
                        if (mCallBack != null) {
                            mCallBack.onMemoRefreshList();
                        }           
                    }               
                }           
            }
        }
    }

    /**
     * Unchecked cast; callers must pass only items whose getItemType is 3, or a ClassCastException
     * follows.
     */
    private AddText castAddTextItem(AddItemParent addItemParent) {
        return (AddText) addItemParent;
    }

    /**
     * Low battery stops only a playing video and tells the user; audio records keep their state.
     */
    public void onBatteryLowStatus() {
        if (mAddVideo != null && mAddVideo.isPlayingNow()) {
            mAddVideo.stopPlaying();
            Util.callToast(mToast, R.string.low_bat_stop_video);
        }
    }

    /**
     * On closing, it saves the first record in state 3 or 4 and the video state with their
     * positions, and stops playback. On opening, it resumes what was saved and clears the restore
     * fields.
     */
    public void onCoverStatus(boolean isOpen) {
        if (!isOpen) {
            if (mRecord != null && !mRecord.isEmpty()) {
                for (int i = 0; i < mRecord.size(); i++) {
                    AddRecord record = mRecord.get(i);
                    int state = record.getRecordState();
                    // Only the first record in state 3 or 4 is remembered. Only state 3 is
                    // stopped; a state 4 record keeps its state but still gets a restore entry.
                    if (state == 3
                            || state == 4) {
                        mRecordRestore = true;
                        mRecordIndex = i;
                        mRecordPosition = record.getNowPosition();
                        if (state == 3) {
                            record.stopPlaying();                   
                        }
                        break;
                    }
                }
            }
            if (mAddVideo != null) {
                // Video position is saved only in states 2 or 3, but any playing video is stopped
                // whatever its state.
                if (mAddVideo.getVideoState() == 2 
                        || mAddVideo.getVideoState() == 3) {
                    mVideoRestore = true;
                    mVideoPosition = mAddVideo.getNowPosition();
                }
                if (mAddVideo.isPlayingNow()) {
                    mAddVideo.stopPlaying();
                }          
            }
        } else {
            // Each guard protects the saved index, which may no longer fit the list if it changed
            // while the cover was closed.
            if (mRecord != null && !mRecord.isEmpty() && mRecordRestore 
                    && mRecordIndex != -1 && mRecord.size() > mRecordIndex
                    && mRecord.get(mRecordIndex) != null) {
                mRecord.get(mRecordIndex).resumePlaying(mRecordPosition);            
                mRecordRestore = false;
                mRecordPosition = 0;
                mRecordIndex = -1;
            }
            if (mAddVideo != null && mVideoRestore) {
                // The video resumes only in portrait. The restore flag and position are cleared
                // either way, so a landscape opening drops the resume.
                int orien = getResources().getConfiguration().orientation;      
                if (orien == Configuration.ORIENTATION_PORTRAIT) {
                    mAddVideo.resumePlaying(mVideoPosition);
                }
                mVideoRestore = false;
                mVideoPosition = 0;
            }
        }
    }

    /**
     * Position changes of record items are deliberately ignored here.
     */
    @Override
    public void recordPosChanged() { }

    /**
     * Ends every record's activity, not just the first one: records in state 3 are stopped and
     * records in state 1 finish recording.
     */
    private void haltAddRecord() {
        if (mRecord != null && !mRecord.isEmpty()) {
            for (int i = 0; i < mRecord.size(); i++) {
                AddRecord record = mRecord.get(i);
                if (record.getRecordState() == 3) {                
                    record.stopPlaying();
                } else if (record.getRecordState() == 1) {             
                    record.finishRecording();
                }
            }
        }   
    }

    /**
     * Starts the animated switch to a neighbouring memo. index picks the toast text: 1 gives the
     * backtrack strings and 3 gives the motion strings; any other value shows no toast. It does
     * nothing while a slide is running.
     */
    private void setNextNote(int index) {
        if (mSlideStatus == 0) {
            float layoutWidth = mScrollView.getWidth();
            // The switch offset is half the view width. For example, a 720 px view gives 360,
            // which passes the check above 100 and takes the forward branch below.
            float finalXPosition = layoutWidth / 2;
            // Draw mode 4 means a switch is already running, so another one cannot start. A single
            // memo has nowhere to go.
            if (mCurrMainLayout.getDrawMode() != 4
                    && mCount > 1 && Math.abs(finalXPosition) > 100) {
                mTouchMode = 2;
                mPreviewImage.setVisibility(View.INVISIBLE);
                if (mCurrMainLayout.getDrawMode() == 0) {
                    if (finalXPosition > 0) {
                        // Forward wraps around: with mCount 5 and mPosition 4 the target 5 becomes
                        // 0, and the first-note toast shows instead of next.
                        mTempPosition = mPosition + 1;
                        if (mTempPosition >= mCount) {
                            mTempPosition = 0;
                            switch (index) {
                               case 1:
                                    Util.callToast(mToast, R.string.backtrack_first);
                                    break;
                               case 3:
                                    Util.callToast(mToast, R.string.motion_first);
                                    break;
                            }
                        } else if (mTempPosition == mCount - 1) {
                            switch (index) {
                                case 1:
                                    Util.callToast(mToast, R.string.backtrack_last);
                                    break;
                                case 3:
                                    Util.callToast(mToast, R.string.motion_last);
                                    break;
                            }                        
                        } else {
                            switch (index) {
                                case 1:
                                    Util.callToast(mToast, R.string.backtrack_next);
                                    break;
                                case 3:
                                    Util.callToast(mToast, R.string.motion_next);
                                    break;
                            }
                        }
                        // The target page is loaded into the next layout, and draw mode 2 marks it
                        // as coming from the forward side.
                        setImageView(mTempPosition);
                        mNextMainLayout.setDrawMode(2);
                    } else {
                        // Backward wraps the other way: from position 0 the target becomes mCount
                        // - 1, and draw mode 3 marks the backward side.
                        mTempPosition = mPosition - 1;
                        if (mTempPosition < 0) {
                            mTempPosition = mCount - 1;
                            switch (index) {
                                case 1:
                                    Util.callToast(mToast, R.string.backtrack_last);
                                    break;
                                case 3:
                                    Util.callToast(mToast, R.string.motion_last);
                                    break;
                            }
                        } else if (mTempPosition == 0) {
                            switch (index) {
                                case 1:
                                    Util.callToast(mToast, R.string.backtrack_first);
                                    break;
                                case 3:
                                    Util.callToast(mToast, R.string.motion_first);
                                    break;
                            }                          
                        } else {
                            switch (index) {
                                case 1:
                                    Util.callToast(mToast, R.string.backtrack_previous);
                                    break;
                                case 3:
                                    Util.callToast(mToast, R.string.motion_prev);
                                    break;
                            }                          
                        }
                        setImageView(mTempPosition);
                        mNextMainLayout.setDrawMode(3);
                    }

                    // The next layout is made visible only in draw mode 0; other modes skip
                    // loading the target page.
                    mNextMainLayout.setVisibility(View.VISIBLE);
                }
                if (mAddVideo != null && mAddVideo.isPlayingNow()) {
                    mAddVideo.stopPlaying(); 
                }
                // Both layouts get the same width and the negative half-width offset, so they
                // slide together. The current layout goes to mode 1, which starts the run below.
                mCurrMainLayout.setDrawMode(1);
                mNextMainLayout.setWidth((int)layoutWidth);
                mNextMainLayout.setTransX(mNextTransX);
                mNextMainLayout.setTransOffset(-finalXPosition);
                mCurrMainLayout.setWidth((int)layoutWidth);
                mCurrMainLayout.setTransX(mTransX);
                mCurrMainLayout.setTransOffset(-finalXPosition);
            } else if (mCount == 1) {
                switch (index) {
                    case 1:
                        Util.callToast(mToast, R.string.backtrack_onenote);
                        break;
                    case 3:
                        Util.callToast(mToast, R.string.motion_one_note);
                        break;
                }
            }
            // Mode 1 means the offsets above were just set; switching to mode 4 before the run
            // blocks re-entry until the switch completes.
            if (mCurrMainLayout.getDrawMode() == 1) {
                mCurrMainLayout.setDrawMode(4);
                mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
            }
        }
    }

	/*
	 * Shows one memo page in a SkyPenViewLayout inside a scroll view and handles moving to
	 * neighbouring notes, pinch or motion zoom, the navigation bar, the page-info strip, and saving a
	 * capture of the page. setPrevNote and setZoomInOut share the position, count, translation and
	 * zoom fields, and they drive two layouts: mCurrMainLayout holds the visible note and
	 * mNextMainLayout receives the target note while a page switch runs. Draw modes on those layouts
	 * order a switch: mode 0 is idle, 2 or 3 loads the next page, 1 starts the slide and 4 runs it.
	 * Host-level events go out through the Callback interface.
	 */

    /**
     * prev animation .
     */
    private void setPrevNote(final int type) {
        // No page switch is started while a slide status is active.
        if (mSlideStatus != 0) {
            return;
        }
        float layoutWidth = mScrollView.getWidth();
        // The offset is always minus half the scroll view width; a width of 1080 gives -540, which
        // passes the 100 px threshold below.
        float transOffset = -layoutWidth / 2;
        // A switch needs the current layout not already running one (mode 4), at least two notes,
        // and an offset of more than 100 px, so a view narrower than 200 px never switches.
        if ((mCurrMainLayout.getDrawMode() != 4)
                && (mCount > 1)
                && (Math.abs(transOffset) > 100f)) {
            mTouchMode = 2;
            mPreviewImage.setVisibility(View.INVISIBLE);
            // The target note is loaded only when the current layout is idle in mode 0.
            if (mCurrMainLayout.getDrawMode() == 0) {
                if (transOffset > 0) {
                    mTempPosition = (mPosition + 1);
                    // Moving past the last note wraps to the first: with mCount 5 and mPosition 4,
                    // mTempPosition becomes 5 and then 0.
                    if (mTempPosition >= mCount) {
                        mTempPosition = 0;
                        // Type 1 selects the backtrack messages and type 3 the motion messages;
                        // other types switch pages without a toast.
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_first);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_first);
                                break;
                            default:
                                break;
                        }
                        
                    } else if (mTempPosition == (mCount - 1)) {
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_last);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_last);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_next);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_next);
                                break;
                            default:
                                break;
                        }
                    }
                    // The forward direction loads the target into the next layout with draw mode
                    // 2.
                    setImageView(mTempPosition);
                    mNextMainLayout.setDrawMode(2);
                } else {
                    mTempPosition = (mPosition - 1);
                    // Moving before the first note wraps to the last: with mCount 5 and mPosition
                    // 0, -1 becomes 4.
                    if (mTempPosition < 0) {
                        mTempPosition = (mCount - 1);
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_last);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_last);
                                break;
                            default:
                                break;
                        }
                    } else if (mTempPosition == 0) {
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_first);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_first);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (type) {
                            case 1:
                                Util.callToast(mToast, R.string.backtrack_previous);
                                break;
                            case 3:
                                Util.callToast(mToast, R.string.motion_prev);
                                break;
                            default:
                                break;
                        }
                    }
                    setImageView(mTempPosition);
                    // The backward direction uses draw mode 3 so the next layout can tell the two
                    // directions apart.
                    mNextMainLayout.setDrawMode(3);
                }
                mNextMainLayout.setVisibility(View.VISIBLE);
            }
            // A playing video is stopped before the page slides away.
            if (mAddVideo != null && mAddVideo.isPlayingNow()) {
                mAddVideo.stopPlaying();
            }
                        
            // Both layouts get the same width and the negated offset (+540 in the example above),
            // so they move as a pair; mode 1 marks the current layout as ready to run.
            mCurrMainLayout.setDrawMode(1);
            mNextMainLayout.setWidth((int) layoutWidth);
            mNextMainLayout.setTransX(mNextTransX);
            mNextMainLayout.setTransOffset(-transOffset);

            mCurrMainLayout.setWidth((int) layoutWidth);
            mCurrMainLayout.setTransX(mTransX);
            mCurrMainLayout.setTransOffset(-transOffset);
        } else {
            // With one note only a message is shown; with zero notes nothing happens.
            if (mCount == 1) {
                switch (type) {
                    case 1:
                        Util.callToast(mToast, R.string.backtrack_onenote);
                        break;
                    case 3:
                        Util.callToast(mToast, R.string.motion_one_note);
                        break;
                    default:
                        break;
                }
            }
        }
        // Mode 1 is reached only through the branch above. Setting mode 4 before running the
        // switch also makes the guard at the top reject new requests until the mode changes.
        if (mCurrMainLayout.getDrawMode() == 1) {
            mCurrMainLayout.setDrawMode(4); 
            mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
        }
    }

    /**
     * Returns false while any record is in state 1 or 3 or the video is playing; a null or empty
     * record list and a null video count as idle, so the result is true.
     */
    private boolean checkValidMediaState() {
        if (mRecord != null) {
            if (!mRecord.isEmpty()) {
                for (int i = 0; i < mRecord.size(); i++) {
                    if (mRecord.get(i).getRecordState() == 1
                            || mRecord.get(i).getRecordState() == 3) {
                        return false;
                    }
                }
            }
        }
        if (mAddVideo != null) {
            if (mAddVideo.isPlayingNow()) {
                return false;
            }
        }
        return true;
    }

    /**
     * scale is an absolute zoom factor, not a step. It is clamped to [mMinZoom, 6], the page is
     * shifted so the zoom stays centred, the shift is corrected so the page does not drift past
     * the view edges, and then the result is applied and shown as a percentage.
     */
    private void setZoomInOut(float scale, final int type) {
        float layoutWidth = mScrollView.getWidth();
        float layoutHeight = mScrollView.getHeight();
        float mImgScaleW = 0;
        float mImgScaleH = 0;
        boolean moveFlag = false;

        if (Float.compare(mTempZoom, 0) == 0) {
            mTempZoom = mZoom;
        }
        // The old scaled size must be computed before mTempZoom is overwritten on the next line.
        mImgScaleW = mImgW * mTempZoom;
        mImgScaleH = mImgH * mTempZoom;
        mTempZoom = scale;
        // Example: a scale of 8 becomes 6, and a scale below mMinZoom becomes mMinZoom.
        if (mTempZoom < mMinZoom) {
            mTempZoom = mMinZoom;
        } else if (mTempZoom > 6.0f) {
            mTempZoom = 6.0f;
        }

        // These locals shadow the fields, so the fields keep the unscaled page size used by the
        // next call.
        float mImgW = this.mImgW * mTempZoom;
        float mImgH = this.mImgH * mTempZoom;

        float mTmpFloats[] = new float[9];
        Matrix matrix = mCurrMainLayout.getMatrix();
        matrix.getValues(mTmpFloats);

        // In an android.graphics.Matrix value array, index 2 is the X translation and index 5 is
        // the Y translation.
        float transLeft = mTmpFloats[2];
        float transTop = mTmpFloats[5];

        // Half the size change moves the edge so the centre stays put: a width of 1000 going from
        // zoom 1 to 2 grows by 1000, so transLeft moves by -500.
        if (mImgW > mImgScaleW) {
            // Zoom In
            transLeft -= (mImgW - mImgScaleW) / 2;
        } else {
            // Zoom Out
            transLeft += (mImgScaleW - mImgW) / 2;
        }
        if (mImgH > mImgScaleH) {
            // Zoom In
            transTop -= (mImgH - mImgScaleH) / 2;
        } else {
            // Zoom Out
            transTop += (mImgScaleH - mImgH) / 2;
        }

        // First case: the left edge has moved right of the allowed offset, so it is pulled back to
        // the centred position. Second case: a page wider than the view leaves a gap at the right,
        // and the gap is added back. Third case: a narrower page is moved by half the free space,
        // capped at mTransXOffset.
        if (transLeft > mTransXOffset) {
            mTransX -= (transLeft - (layoutWidth - mImgW) / 2);
            moveFlag = true;
        } else if (layoutWidth <= mImgW && Math.abs(transLeft - layoutWidth) > mImgW) {
            mTransX += Math.abs(transLeft - layoutWidth + mImgW);
            moveFlag = true;
        } else if (mTransXOffset > 0
                && (layoutWidth - mTransXOffset) > (mImgW + transLeft) && transLeft > 0) {
            mTransX += ((layoutWidth - mTransXOffset - mImgW - transLeft) / 2);
            if (mTransX > mTransXOffset) {
                mTransX = mTransXOffset;
            }
            moveFlag = true;
        }
        // Same idea vertically: the top is pulled back to mTransYOffset, a bottom gap is closed,
        // or a shorter page is moved by half the free height with -mTransYOffset as the floor.
        if (transTop > mTransYOffset) {
            mTransY -= (transTop - mTransYOffset);
            moveFlag = true;
        } else if (layoutHeight <= mImgH && Math.abs(transTop - layoutHeight) > mImgH) {
            mTransY += Math.abs(transTop - layoutHeight + mImgH);
            moveFlag = true;
        } else if (mTransYOffset > 0 && (layoutHeight > mImgH)
                && Float.compare(mTransY, -mTransYOffset) != 0) {
            mTransY += (layoutHeight - mImgH) / 2;
            if (mTransY < -mTransYOffset) {
                mTransY = -mTransYOffset;
            }
            moveFlag = true;
        }

        // The direction message compares the clamped target with the committed zoom. When they are
        // equal, only type 3 announces reaching the minimum zoom or 6.
        if (mZoom > mTempZoom) {
            switch (type) {
                case 2:
                    Util.callToast(mToast, R.string.zoom_out);
                    break;
                case 3:
                    Util.callToast(mToast, R.string.motion_zoom_out);
                    break;
                default:
                    break;
            }
        } else if (mZoom < mTempZoom) {
            switch (type) {
                case 2:
                    Util.callToast(mToast, R.string.zoom_in);
                    break;
                case 3:
                    Util.callToast(mToast, R.string.motion_zoom_in);
                    break;
                default:
                    break;
            }
        } else {
            if (Float.compare(mTempZoom, mMinZoom) == 0) {
                switch (type) {
                    case 3:
                        Util.callToast(mToast, R.string.motion_min);
                        break;
                    default:
                        break;
                }
            } else if (6.0f == mTempZoom) {
                switch (type) {
                    case 3:
                        Util.callToast(mToast, R.string.motion_max);
                        break;
                    default:
                        break;
                }
            }
        }
        // setZoomData receives whether any translation was corrected and whether the request came
        // from type 2 or 3.
        if (type == 2 || type == 3) {
            setZoomData(moveFlag, true);
        } else {
            setZoomData(moveFlag, false);
        }
        
        // The preview image is shown only when the minimum zoom is at least 1.
        if (mMinZoom >= 1.0f) {
            mPreviewImage.setVisibility(View.VISIBLE);
        } else {
            mPreviewImage.setVisibility(View.INVISIBLE);
        }
        // The percentage is relative to mMinZoom, not to 1: mTempZoom 1.5 with mMinZoom 0.75 shows
        // 200%.
        mZoomInfo.setText(new StringBuilder().append(
                (int) ((mTempZoom / mMinZoom) * 100)).append("%").toString());
    }

    /**
     * Each view is null-checked because this can be called before the views exist.
     */
    public void setNaveBarFocusable(boolean isFocus) {
        if (mNaviBackBtn != null) {
            mNaviBackBtn.setFocusable(isFocus);
        }
        if (mNaviHideBtn != null) {
            mNaviHideBtn.setFocusable(isFocus);
        }
        if (mNaviMenu != null) {
            mNaviMenu.setFocusable(isFocus);
        }
        if (mPageInfoView != null) {
            mPageInfoView.setFocusable(isFocus);
        }

    }

    /**
     * Types other than 0 and 1 hide all navigation buttons, restore a visible system UI and lay
     * out the page info for a hidden bar; types 0 and 1 go through showHideNavi(true).
     */
    private void setNaviBar(int type) {
        if (type != 0 && type != 1) {
            mNaviBackBtn.setVisibility(View.GONE);
            mNaviMenu.setVisibility(View.GONE);
            mNaviHideBtn.setVisibility(View.GONE);
            Window window = getActivity().getWindow();
            if (window != null) {
                WindowManager.LayoutParams flag = window.getAttributes();

                // The 0x10 bit of oemFlags is cleared only on SDK levels above 15.
                if (Build.VERSION.SDK_INT > 15) {
                    OemFramework.of(flag).oemFlags &= ~0x10;
                }
                mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // Changes made to the attributes object take effect only once they are written
                // back with setAttributes.
                window.setAttributes(flag);
            }
            setPageInfoBg(false);
        } else {
            showHideNavi(true);
        }
    }

    private void setPageInfoBg(boolean isNavishow) {
        // getOrientation returns the display rotation, which is compared with Surface.ROTATION_0
        // below.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        if (mPageInfoSubLayout != null && mPageInfoView != null) {
            // The thin background and negative margins are used only when the bar is shown, the
            // display is at rotation 0 and the navigation type is 1.
            if (isNavishow && rotation == Surface.ROTATION_0
                    && Util.getNavigationType(getActivity()) == 1) {
                mPageInfoSubLayout.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.bg_btm_menu_thin));
                ((RelativeLayout.LayoutParams) mPageInfoSubLayout.getLayoutParams()).setMargins(0,
                        0, 0, Util.getPxFromDip(getActivity(), -5));
                ((LinearLayout.LayoutParams) mPageInfoView.getLayoutParams()).setMargins(0,
                        Util.getPxFromDip(getActivity(), -2), 0, 0);
            } else {
                mPageInfoSubLayout.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.bg_btm_menu));
                ((RelativeLayout.LayoutParams) mPageInfoSubLayout.getLayoutParams()).setMargins(0,
                        0, 0, 0);
                // With the normal background, the page info button's margins depend on whether the
                // bar is shown.
                if (isNavishow) {
                    ((LinearLayout.LayoutParams) mPageInfoView.getLayoutParams()).setMargins(0, 0,
                            0, Util.getPxFromDip(getActivity(), -5));
                } else {
                    ((LinearLayout.LayoutParams) mPageInfoView.getLayoutParams()).setMargins(0,
                            Util.getPxFromDip(getActivity(), 6), 0, Util.getPxFromDip(
                                    getActivity(), 2));
                }
            }
        }
        // While the slideshow layout is visible, the hide button is removed and the page-info
        // layout depends on rotation and the selectable navi-bar feature.
        if (mSlideShowLayout != null) {
            if (mSlideShowLayout.getVisibility() == View.VISIBLE) {
                if (mPageInfoView != null && mPageInfoLayout != null) {
                    if (mNaviHideBtn != null) {
                        mNaviHideBtn.setVisibility(View.GONE);
                    }
                    if (rotation == Surface.ROTATION_0) {
                        // At rotation 0 the layout is first made visible; then either the page
                        // info button is hidden (feature on, no navigation bar) or the layout is
                        // hidden again.
                        mPageInfoLayout.setVisibility(View.VISIBLE);
                        if (SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW && !Util.hasNavigationBar()) {
                            mPageInfoView.setVisibility(View.GONE);
                        } else {
                            mPageInfoLayout.setVisibility(View.GONE);
                        }
                    } else {
                        mPageInfoLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean getTextInsertMode() {
        return false;
    }

    public void updateAlarmState() {
        // Reloads the memo from mDir at index 0; a null result leaves mCheckAlarm and the menu
        // unchanged.
        mMemoData = (SkyPenDataNormalByte) Util.loadData(getActivity(), mDir, 0);
        if (mMemoData != null) {
            mCallBack.onMemoMenuInitCallBack(mMemoData.getAlarm());
            mCheckAlarm = mMemoData.getAlarm();
        }
    }

    /**
     * Alpha 50 gives disabled buttons a faded look and 255 restores them; requestLayout makes the
     * change show.
     */
    private void setBtnEnable(ImageButton Btn, boolean Enable) {
        Btn.setEnabled(Enable);
        if (Enable) {
            Btn.setAlpha(255);
        } else {
            Btn.setAlpha(50);
        }
        Btn.requestLayout();
    }
}
