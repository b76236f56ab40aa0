/*
 * Shows one memo page in a SkyPenViewLayout inside a scroll view and handles moving to
 * neighbouring notes, pinch or motion zoom, the navigation bar, the page-info strip, and saving a
 * capture of the page. setPrevNote and setZoomInOut share the position, count, translation and
 * zoom fields, and they drive two layouts: mCurrMainLayout holds the visible note and
 * mNextMainLayout receives the target note while a page switch runs. Draw modes on those layouts
 * order a switch: mode 0 is idle, 2 or 3 loads the next page, 1 starts the slide and 4 runs it.
 * Host-level events go out through the Callback interface.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class SkyPenViewFragment extends Fragment implements SensorEventListener,
        View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener,
        AddText.ViewListener, SkyPenViewLayout.Callback {

    private ViewGroup mMainLayout;
    private ViewGroup mSlideShowLayout;
    private ViewGroup mPageInfoSubLayout;
    private ViewGroup mPageInfoLayout;
    /**
     * Copied from the loaded memo's alarm flag in updateAlarmState, and public so that code
     * outside this fragment can read it.
     */
    public boolean mCheckAlarm = false;

    private ScrollView mScrollView;
    private Button mPageInfoView;
    private ImageButton mNaviMenu;
    private ImageButton mNaviBackBtn;
    private ImageButton mNaviHideBtn;
    /**
     * Holds the note on screen; setPrevNote sets draw mode 1 and then 4 on it while it slides out.
     */
    private SkyPenViewLayout mCurrMainLayout;
    /**
     * Receives the target note via setImageView and slides with mCurrMainLayout, using the same
     * width and offset.
     */
    private SkyPenViewLayout mNextMainLayout;
    private SkyPenPreviewImage mPreviewImage;

    private Callback mCallBack;
    private Toast mToast;
    private AnimationSet mTransAniset;
    private AniPopup mTransPopup;
    private String mDir;
    /**
     * Number of notes; index arithmetic in setPrevNote wraps within 0..mCount-1.
     */
    private int mCount;
    /**
     * Target index chosen by setPrevNote before the switch animation runs; mPosition stays as the
     * current index.
     */
    private int mTempPosition;
    private int mPosition;
    private float mTransX;
    private float mNextTransX;
    private float mTransY;
    private float mTransXOffset;
    private float mTransYOffset;
    private float mImgW;
    private float mImgH;
    /**
     * Committed zoom, compared with mTempZoom to decide whether a zoom-in or zoom-out message is
     * shown.
     */
    private float mZoom;
    /**
     * Pending zoom; the value 0 means no pending zoom, and setZoomInOut then starts from mZoom.
     */
    private float mTempZoom;
    /**
     * Lower clamp for zoom, and the base of the percentage shown in mZoomInfo.
     */
    private float mMinZoom;

    private AddVideo mAddVideo;
    private List<AddRecord> mRecord;
    private TextView mZoomInfo;
    private SkyPenDataNormalByte mMemoData;
    /**
     * Set to 2 when setPrevNote begins a page switch.
     */
    private int mTouchMode;
    /**
     * Any nonzero value makes setPrevNote return at once.
     */
    private int mSlideStatus;
    
    /**
     * Host-side actions; for example, updateAlarmState passes the memo's alarm flag through
     * onMemoMenuInitCallBack.
     */
    public interface Callback {
        public void onMemoRefreshList();

        public void onMemoViewMemoChange(int position);

        public void onMemoViewMoveVnote(int folderId);

        public void onMemoViewDeleteMemo(int position);

        public void onMemoViewAniSet(int type);

        public void onMemoViewAniStop();

        public void onMemoViewUpdateFolderId(int memo_id, int folder_id);

        public void onMemoViewInitCallBack();

        public void onMemoMenuClick();

        public void onMemoViewNoMemo();

        public void onMemoDelete();

        public int getActionbarButtonWidth();
        
        public void onMemoMenuInitCallBack(boolean alarm_on);

        public void onMemoViewPageClick();
    }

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
        // equal, only type 3 announces reaching zoom 1 or 6.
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
            if (1 == mTempZoom) {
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
                    flag.oemFlags &= ~0x10;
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
     * On any change to the observed content, the motion sensor setup runs again.
     */
    private class MotionRecogObserver extends ContentObserver{

        public MotionRecogObserver(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            setMotionRecogSensor(); 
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

	/**
	 * On end, state 0 drops the animation set and hides the popup's view layout, state 5 only
	 * drops the set, and other states only clear the view's animation.
	 */
	class AnimationListener implements Animation.AnimationListener {
		final int aniState;
		View nowAniView;
		private AnimationListener(int state, View view) {
			this.aniState = state;
			this.nowAniView = view;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			nowAniView.clearAnimation();
			switch (aniState) {
			case 0:
				mTransAniset = null;
				mTransPopup.mViewLayout.setVisibility(View.GONE);
				break;
			case 5:
				mTransAniset = null;
				break;
			}
		}
	}
    
    /**
     * Only capture state 2 does any work, and only when the current layout has a first child to
     * capture.
     */
    class MemoCaptureRunable implements Runnable {

        int captureState = -1;

        public MemoCaptureRunable(int state) {
            captureState = state;
        }

        @Override
        public void run() {
            int msg = -1;
            if (mCurrMainLayout.getChildAt(0) != null) {
                if (captureState == 2) {
                    Uri uri = null;
                    uri = shareFileSave();
                    // On a successful save, the file Uri is broadcast with the app's save action
                    // and the open-folder popup is shown.
                    if (uri != null) {
                        msg = R.string.file_save;
                        getActivity().sendBroadcast(
                                new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
                        showOpenFolderPopup();
                    } else {
                        msg = R.string.file_savefail;
                    }
                }

                // The success message is excluded here, so only a failed save produces a toast.
                if (msg != -1 && msg != R.string.file_save) {
                    Util.callToast(mToast, msg);
                }
            }
        }
    }

    /**
     * Accepts names such as "MemoView1.jpg" and rejects "MemoView1_TEMP.jpg" and files with other
     * prefixes or extensions.
     */
    private class fileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.startsWith("MemoView") && name.endsWith(".jpg") && !name.endsWith("_TEMP.jpg"));
        }
    }

}
