/*
 * Shows one memo page at a time from a cursor of memos and keeps three pieces of state in step:
 * the row position, the memo id at that row and the id of the folder's first page. Memo data is
 * loaded from the directory of the current row. onPause stops audio, video and the slide-show
 * timer and saves their positions, and onResume reloads the memo and restores that playback.
 * Events go to the hosting activity through Callback. onDestroyView calls clearResource, which
 * releases views, dialogs, media items, handler messages and the cursor, so no other lifecycle
 * method may run on the fragment after it.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.SlideShowInfo;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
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
import java.util.List;
import java.util.Locale;

/**
 * Serves as the sensor, click, touch, media and layout listener for its own views. Page views come
 * in two sets: the Curr and Next layouts take part in a slide between pages, and the numbered View
 * layouts are used at other times.
 */
public class SkyPenViewFragment extends Fragment implements SensorEventListener,
		View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener,
		AddText.ViewListener, SkyPenViewLayout.Callback {

	/**
	 * Id of the memo on screen, always read from the cursor through getIdByPosition(mPosition), so
	 * it changes whenever mPosition or the cursor does.
	 */
	private int mCurrIndex;	
	/**
	 * Id of the folder's first page. When it equals mCurrIndex, the memo on screen is that first
	 * page, and callSendVnote must choose a new one.
	 */
	private int mCurrFolderIndex;
	/**
	 * Cursor row of the memo on screen. After a refresh, callSendVnote clamps it to the range 0 to
	 * mCount-1.
	 */
	private int mPosition;
	
	private Cursor mCursor; 	
		
	private ContentResolver mContentResolver; 
	
	/**
	 * Directory of the current memo. onResume restores nothing while it is null, and getFilePath
	 * lists this kind of directory for the page image.
	 */
	private String mDir; 
	private String mTempDir; 
	
    private SkyPenDataNormalByte mMemoData;
    private SkyPenDataNormalByte mTempMemoData;

	private ScaleGestureDetector mScaleDetector;

	private List<AddRecord> mRecord;
	private List<AddRecord> mTempRecord;
	/**
	 * Set by onPause when a record in state 3 or 4 is stopped, and used once by onResume, which
	 * resets it together with mRecordPosition and mRecordIndex (-1 meaning none).
	 */
	private boolean mRecordRestore;
	private int mRecordPosition;
	private int mRecordIndex;
	
	/**
	 * Set by onPause for video state 2 or 3 and cleared by onResume whether or not playback
	 * actually resumes.
	 */
	private boolean mVideoRestore;
	private int mVideoPosition;
	private AddVideo mAddVideo;
	private AddVideo mTempAddVideo;

	private List<AddItemParent> mAddItems;
	private List<AddItemParent> mTempAddItems;
	
	private SensorManager mSensorManager;
    private Sensor mSensorMotionRecog;
    private MotionRecogObserver mMotionRecogObserver;
    private boolean mMotionLock;
    
	private Handler mHandler;
	private Toast mToast;
	private boolean mWideDisplay;
	private int mNaviType;
	
	// Slide show state
	private ViewGroup mSlideShowLayout;
	private AnimationSet mAnimSet;
	/**
	 * Zero in the checks in this class means no slide show. onResume reschedules message 9 for
	 * status 1, and for status 2 it restarts the show and reports 2 to the host.
	 */
	private int mSlideStatus;
	private int mSelectedEffect;
	private int mAniDelayTime;
	private int mSlideIndex;
	/**
	 * Tells onResume to rebuild the animation and restart the slide show when its layout is not
	 * visible.
	 */
	private boolean mSlideResume;
	private SlideShowInfo mSlideInfo;
	
	// This dialog is used to send data by using share via.
	private Dialog mSharePopup;
		
	// This dialog is used to apply an animation effect.
	private AlertDialog mAniPopup;
	// This dialog is used when setting a memo as alarm.
	private AlertDialog mAlarmPopup;
	// This dialog is used when deleting a memo.
	private AlertDialog mDeletePopup;
	// Open Page manager.
	private AlertDialog mOpenFolderPopup;
	
	// Animation set used for the transition popup.
	private AnimationSet mTransAniset;
	// Popup that is shown and hidden with mTransAniset.
	private AniPopup mTransPopup;

	/**
	 * Reset and then set by onPause when a record or video was stopped. Message 20 is posted only
	 * when it stays false.
	 */
	private boolean mMediaStop;

	// Listener implemented by the hosting activity.
	private Callback mCallBack;
	
    // page layout used when sliding
	private SkyPenViewLayout mNextMainLayout; 
	private SkyPenViewLayout mCurrMainLayout;  
	private ViewGroup mCurrImageView;
	private ViewGroup mNextImageView; 
	private ViewGroup mNextSubLayout; 
	private ViewGroup mCurrSubLayout; 
	// page layout used except for when sliding
	private SkyPenViewLayout mViewMainLayout1;
	private SkyPenViewLayout mViewMainLayout2;
	private ViewGroup mViewImageView1;
	private ViewGroup mViewImageView2;
	private ViewGroup mViewSubLayout1;
	private ViewGroup mViewSubLayout2;
	private ViewGroup mMainLayout;
	private View mMainView;
	
	private ViewGroup mPageInfoSubLayout;
	private ViewGroup mPageInfoLayout;
	private Button mPageInfoView;

	private SkyPenPreviewImage mPreviewImage;
	private TextView mZoomInfo;

	private ImageButton mFavoritBtn;
	private ImageButton mAlarmBtn;
	
	private ImageButton mNaviBackBtn;
	private ImageButton mNaviHideBtn;
	private ImageButton mNaviMenu;
	public boolean mCheckAlarm;

	/**
	 * Number of memo rows, used as the upper bound for positions in getFilePath and callSendVnote.
	 */
	private int mCount;
	
	private SkyPenOverScroll mOverScrollUp;
	private SkyPenOverScroll mOverScrollDown;
	private SkyPenOverScroll mOverScrollLeft;
	private SkyPenOverScroll mOverScrollRight;
	private ScrollView mScrollView;
	
	/**
	 * The fragment employs two images to control animation effect.
	 */
	private ImageView mAnimationView;
	private ImageView mDummyView;
	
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
	 * This interface is implemented by the hosting activity.
	 */
	public interface Callback {
		/**
		 * Called from callSendVnote with the new first-page id first and the current memo id
		 * second.
		 */
		public void onMemoViewUpdateFolderId(int first_index, int index);
		public void onMemoViewAniSet(int aniset);
		public void onMemoViewAniStop();
		public void onMemoViewPageClick();
		public void onMemoViewMemoChange(int index);
		public void onMemoViewDeleteMemo(int folderId);
		public void onMemoViewMoveVnote(int index);
		public void onMemoViewNoMemo();
		public void onMemoViewInitCallBack();
		public void onMemoMenuInitCallBack(boolean state);
		public void onMemoMenuClick();
		public void onMemoRefreshList();
		public void onMemoDelete();
		public int getActionbarButtonWidth();
		
	}
	
	/**
	 * This function moves the current memo to vnote and shows the next one.
	 */
	public void callSendVnote() {
		// Added components are turned off before the host moves the memo, because the page is
		// reloaded straight after.
		setAddedComponent(false);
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
		// Runs on both paths, including when no memo is left, so the host list, favorite state and
		// alarm always reflect the move.
		mCallBack.onMemoDelete();
		Util.updateFirstPageFavorite(getActivity(), mCurrFolderIndex);
		resetAlarm();
		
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
			mHandler.removeMessages(9);
			mHandler.removeMessages(8);
			mHandler.removeMessages(11);
			mHandler.removeMessages(17);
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
						mHandler.sendEmptyMessageDelayed(9, 1000L);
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
				mHandler.removeMessages(9);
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
			mHandler.sendEmptyMessageDelayed(20, 1000L);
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
}
