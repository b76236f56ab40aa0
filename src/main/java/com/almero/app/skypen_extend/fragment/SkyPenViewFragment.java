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

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.SlideShowInfo;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.ArrayList;
import java.util.List;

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

	private Callback mCallBack;
	private ContentResolver mContentResolver;
	private Cursor mCursor;
	/**
	 * When this is zero and mCurrFolderIndex is positive, onActivityCreated shows a toast and
	 * reports that there are no memos.
	 */
	private int mCount;
	private int mCurrFolderIndex;
	private int mCurrIndex;
	private int mPosition;
	private boolean mWideDisplay;
	private boolean mIsPickMode;
	// Motion recognition sensor
	private SensorManager mSensorManager;
	private Sensor mSensorMotionRecog;
	/**
	 * Cleared by handler message 18.
	 */
	private boolean mMotionLock;
	private MotionRecogObserver mMotionRecogObserver;

	private SkyPenViewLayout mCurrMainLayout;
	private SkyPenViewLayout mNextMainLayout;

	//Main Layout
	private ViewGroup mMainLayout;
	private View mMainView;

	//sub Layout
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
	private List<AddItemParent> mAddItems = new ArrayList<>();
	private SkyPenDataNormalByte mMemoData;
	private AddVideo mAddVideo;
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
	private AlertDialog mAlarmPopup = null;
	private AlertDialog mDeletePopup = null;
	private AlertDialog mOpenFolderPopup = null;
	private AlertDialog mAniPopup;
	private Dialog mSharePopup;
	private int mSlideStatus = 0;
	private String mDir;
	private ImageButton mFavoritBtn;

	private int mSelectedEffect = 2;
	/**
	 * Passed to showSlide each time message 9 fires.
	 */
	private int mAniDelayTime = 1;
	private boolean mAniRepeat = false;
	public boolean mCheckAlarm = false;
	private boolean mCheckFavorite = false;
	private ImageButton mAlarmBtn;
	private AniPopup mTransPopup = new AniPopup();
	private int mAniDuration;

	private boolean mVideoRestore = false;
	private int mVideoPosition = 0;
	private AddVideo mTempAddVideo;
	private MediaPlayer mMediaPlayer;

	private List<AddRecord> mTempRecord = new ArrayList<>();
	private boolean mRecordRestore = false;
	private int mRecordPosition = 0;
	/**
	 * -1 means no record is marked for restore; message 20 sets it to the index of the record it
	 * stopped.
	 */
	private int mRecordIndex = -1;

	private List<AddItemParent> mTempAddItems = new ArrayList<>();

	private SkyPenDataNormalByte mTempMemoData;
	private int mTempPosition;
	private String mTempDir;

	private ImageView mDummyView;
	private ImageView mAnimationView;
	private ViewGroup mCurrImageView;
	private ViewGroup mNextImageView;

	private SkyPenViewLayout mViewMainLayout1;
	private SkyPenViewLayout mViewMainLayout2;

	private ViewGroup mViewSubLayout1;
	private ViewGroup mViewSubLayout2;

	private ViewGroup mViewImageView1;
	private ViewGroup mViewImageView2;

	private AnimationSet mAnimSet;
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
	private int mTemplateType;
	private int mTemplateUserId;

	private boolean mRearCallBack;
	private boolean mTablet;
	float width_Ratio;
	private float mTransX = 0.0f;
	private float mTransY = 0.0f;
	private float mPrevPosX;
	private float mPrevPosY;
	private float mStartPosX;
	private float mNextTransX = 0.0f;
	private float mTransYOffset = 0.0f;
	private float mTransXOffset = 0.0f;
	private float mZoom = 1.0f;
	private float mTempZoom = 1.0f;
	/**
	 * Baseline for the zoom percentage shown in mZoomInfo.
	 */
	private float mMinZoom = 1.0f;
	private float mImgW;
	private float mImgH;
	private int mFolderId;
	private int mNaviType = 0;
	private boolean mSlideResume = false;
	private boolean mMediaStop = false;
	private SlideShowInfo mSlideInfo = new SlideShowInfo();
	private int mSlideIndex;

	private String mPdfFilePath = "";

	//scroll bar
	private SkyPenOverScroll mOverScrollUp;
	private SkyPenOverScroll mOverScrollDown;
	private SkyPenOverScroll mOverScrollLeft;
	private SkyPenOverScroll mOverScrollRight;

	//zoom in out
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
			mHandler.removeMessages(8);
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
			mHandler.sendEmptyMessageDelayed(8, 1000);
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
					case 8: // hide zoom info
						if(mZoomInfo != null)
							mZoomInfo.setVisibility(View.GONE);
						break;

					// A slide advances only while the slide-show layout is visible. Otherwise the
					// message is dropped, which ends the chain of delayed slides.
					case 9: // next slide
						if(mSlideShowLayout != null
								&& mSlideShowLayout.getVisibility() == View.VISIBLE) {
							
							showSlide(mAniDelayTime);
						}
						break;
						
					case 11: // hide over scroll indicators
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
					case 17: // broadcast motion recognition status
						Intent iconIntent	= new Intent();
						iconIntent.putExtra("package", getActivity().getPackageName());
						iconIntent.putExtra("motion", msg.arg1);
						iconIntent.setAction("com.almero.action.motionstatus");
						getActivity().sendBroadcast(iconIntent);
						break;

					case 18: // motion recognition send delay elapsed
						mMotionLock = false;
						break;
						
					// Pauses media and records the playback position so it can be restored later.
					case 20: { // stop playing record / video and remember position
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
}
