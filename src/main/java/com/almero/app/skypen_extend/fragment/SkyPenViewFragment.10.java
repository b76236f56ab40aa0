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
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.List;

/**
 * Acts as the listener for touch, clicks, sensors, audio record items, video items, text items and
 * layout callbacks, so all of these events arrive on this one instance and share its fields.
 */
public class SkyPenViewFragment  extends Fragment implements SensorEventListener, View.OnClickListener, View.OnTouchListener, AddRecordListener,
                                                             AddVideoListener, AddText.ViewListener, SkyPenViewLayout.Callback {
    
    /**
     * Host-side hooks. Among the methods shown, only onMemoRefreshList is called, after a text
     * item's checked state is saved; mCallBack may be null, so every call is guarded.
     */
    public interface Callback {
        void onMemoViewPageClick();
        void onMemoViewAniSet(int value);
        void onMemoViewAniStop();
        void onMemoViewNoMemo();
        void onMemoViewDeleteMemo(int position);
        void onMemoViewUpdateFolderId(int folder, int position);
        int getActionbarButtonWidth();
        void onMemoViewInitCallBack();
        void onMemoDelete();
        void onMemoMenuClick();
        void onMemoMenuInitCallBack(boolean isPickMode);
        void onMemoRefreshList();
        void onMemoViewMemoChange(int position);
        void onMemoViewMoveVnote(int vnoteId);
    }
    
    /**
     * The layout that holds the memo page currently on screen. Its matrix gives the pan offsets,
     * and its getDrawMode value decides which panning and page-switching paths run.
     */
    private SkyPenViewLayout mCurrMainLayout;
    private ImageButton mNaviBackBtn;
    private ImageButton mNaviHideBtn;
    private ImageButton mNaviMenu;
    /**
     * Used as the key for the database update that stores the thumbnail path.
     */
    private int mCurrIndex;
    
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
                        attrs.oemFlags &= ~0x10;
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
                        attrs.oemFlags |= 0x10;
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
    
    private ViewGroup mMainLayout;
    /**
     * Pick mode keeps the overlay menu button hidden when the navigation bar is hidden.
     */
    private boolean mIsPickMode;
    private Toast mToast;
    private Callback mCallBack;
    /**
     * Last value passed to setRearCallback; it is stored even when the activity is unavailable.
     */
    private boolean mRearCallBack;
    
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
                        win.setRearCallback(new Window.RearCallback(){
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
     * Number of memos to page through; it decides wrap-around and the single-note toast in
     * setNextNote.
     */
    private int mCount;
    private AddVideo mAddVideo;
    /**
     * Audio record items on the page; onCoverStatus and haltAddRecord walk this list in order.
     */
    private List<AddRecord> mRecord;
    /**
     * The restore fields hold playback that cover closing interrupted, so that opening the cover
     * can resume it. mRecordIndex is -1 when nothing is pending.
     */
    private boolean mRecordRestore;
    private boolean mVideoRestore;
    private int mRecordPosition;
    private int mRecordIndex;
    private int mVideoPosition;
    private String mDir;
    private SkyPenDataNormalByte mMemoData;
    private List<AddItemParent> mAddItems;
    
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
            if (mAddItems != null && !mAddItems.isEmpty()) {
                for (int i = 0; i < mAddItems.size(); i++) {
                    // Only items of type 3 are cast to AddText, so other item kinds never reach
                    // the cast.
                    if (mAddItems.get(i).getItemType() == 3) {
                        AddText addtext = castAddTextItem(mAddItems.get(i));
                        if (addtext.equals(childview)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            // The index found in mAddItems is used directly in the item info list, so the two
            // lists must share order and length.
            if (index != -1) {
                List<AddItemInfoByte> itemInfo = mMemoData.getAddItemInfo();
                if (itemInfo == null || itemInfo.isEmpty()) {
                    return;
                } else {
                    AddItemInfoByte pageInfo = itemInfo.get(index);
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
        AddText addTextItem = (AddText) addItemParent;
        return addTextItem;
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
     * Edge glows shown while rear-pad panning hits a page edge and hidden when the finger lifts.
     */
    private SkyPenOverScroll mOverScrollUp;
    private SkyPenOverScroll mOverScrollLeft;
    private SkyPenOverScroll mOverScrollDown;
    private SkyPenOverScroll mOverScrollRight;
    private ScrollView mScrollView;
    /**
     * Zero means no slide is running; both page switching and rear panning run only then.
     */
    private int mSlideStatus;
    /**
     * Index of the memo shown now, out of mCount.
     */
    private int mPosition;
    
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
    
    /**
     * Last rear-pad position, already multiplied by 4; it advances only when a pan is accepted.
     */
    private float mPrevPosX;
    private float mPrevPosY;
    /**
     * Target memo index computed by setNextNote before the layouts switch.
     */
    private int mTempPosition;
    /**
     * 0 means idle, 1 means a rear drag is in progress, and 2 means a pan or page switch has moved
     * the page.
     */
    private int mTouchMode;
    /**
     * Accumulated pan offsets, changed by the rear-pad drag and applied through setTransData.
     */
    private float mTransX;
    private float mTransY;
    /**
     * Horizontal translation handed to the next layout at the start of a switch.
     */
    private float mNextTransX;
    /**
     * Rear panning runs only while mZoom differs from mMinZoom; the page size used for the edge
     * checks is scaled by mTempZoom.
     */
    private float mZoom;
    private float mTempZoom;
    private float mMinZoom;
    
    /**
     * Holds the neighbouring memo during a switch; it is given draw mode 2 or 3 and slides in
     * alongside the current layout.
     */
    private SkyPenViewLayout mNextMainLayout;
    /**
     * Hidden whenever a page switch starts.
     */
    private SkyPenPreviewImage mPreviewImage;
}
