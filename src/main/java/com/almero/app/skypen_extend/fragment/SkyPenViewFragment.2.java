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
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnVoiceListListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.SlideShowInfo;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.ArrayList;
import java.util.List;

public class SkyPenViewFragment extends Fragment implements SensorEventListener,
                                                            View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener, AddText.ViewListener, SkyPenViewLayout.Callback {

    /**
     * Video component of the shown page; setImageView stops it when it is still playing.
     */
    private AddVideo mAddVideo;
    /**
     * Record components of the shown page; setImageView stops the first one that is playing, and
     * onSaveInstanceState writes the media flags only while this list exists.
     */
    private List<AddRecord> mRecord;
    private boolean mIsPickMode;

    private Callback mCallBack;
    /**
     * _id of the page being shown, matched against the "_id" column by getPositionById and saved
     * under "NowPosition".
     */
    private int mCurrIndex;
    /**
     * Zero-based row of the shown page inside mCursor, displayed one-based by setPageInfo.
     */
    private int mPosition;
    private int mFolderId;
    /**
     * _id of the note's first page; the cursor query selects this row plus all rows whose
     * firstpage_id equals it, and reFresh does nothing while it is 0.
     */
    private int mCurrFolderIndex;

    private ContentResolver mContentResolver;
    private Cursor mCursor;

    private TextView mZoomInfo;
    private ImageButton mNextBtn;
    private ImageButton mPrevBtn;
    private ImageButton mNaviMenu;
    private ImageButton mNaviHideBtn;
    private ImageButton mNaviBackBtn;
    private Button mPageInfoView;
    private ImageButton mFavoritBtn;

    /**
     * The curr and next field sets alias the two physical layout sets; onCreateView makes set 1
     * current and set 2 next.
     */
    private SkyPenViewLayout mCurrMainLayout;
    private ViewGroup mCurrSubLayout;
    private ViewGroup mCurrImageView;

    private SkyPenViewLayout mNextMainLayout;
    private ViewGroup mNextSubLayout;
    private ViewGroup mNextImageView;

    private SkyPenViewLayout mViewMainLayout1;
    private ViewGroup mViewSubLayout1;
    private ViewGroup mViewImageView1;

    private SkyPenViewLayout mViewMainLayout2;
    private ViewGroup mViewSubLayout2;
    private ViewGroup mViewImageView2;

    private SkyPenPreviewImage mPreviewImage;

    private ViewGroup mPageInfoLayout;
    private ViewGroup mPageInfoSubLayout;
    private ViewGroup mMainLayout = null;
    private ScrollView mScrollView;

    private SkyPenOverScroll mOverScrollUp;
    private SkyPenOverScroll mOverScrollDown;
    private SkyPenOverScroll mOverScrollLeft;
    private SkyPenOverScroll mOverScrollRight;

    /**
     * Number of rows in mCursor, written by reFreshCursor and used as the page total.
     */
    private int mCount;
    private Handler mHandler;
    private SensorManager mSensorManager;
    /**
     * Current zoom factor; the voice handler caps zoom-in at 6.0 and clamps zoom-out to mMinZoom,
     * and percentages are shown relative to mMinZoom.
     */
    private float mZoom;
    private float mTempZoom;
    private float mMinZoom;
    private float mImgW;
    private float mImgH;
    private String mDir;
    private String mTempDir;
    private int mNaviType;

    private ImageView mAnimationView;

    private int mSlideIndex;
    private int mSlideStatus;
    private int mSelectedEffect;
    private boolean mAniRepeat;
    private int mAniDelayTime;
    private ImageView mDummyView;
    private int mAniDuration;
    private AniPopup mTransPopup;
    private ViewGroup mSlideShowLayout;

    private View mMainView;
    private Toast mToast;

    private boolean mVideoRestore;
    private boolean mRecordRestore;
    private boolean mSlideResume;
    private SlideShowInfo mSlideInfo;
    private boolean mRearCallBack;
    private boolean mTablet;
    private boolean mWideDisplay;

    /**
     * Columns read from SkyPenProvider; all reads look columns up by name, so the order here only
     * needs to contain the names used.
     */
    private static final String[] PROJECTION_DETAIL = new String[] {
        "_id",       "dir",          "path",
        "name",      "date",         "locate",
        "folder_id", "firstpage_id", "page_number",
        "lock",      "Favorite",     "Favorite_Tag",
        "templet"
    };

    /**
     * Implemented by the host; the fragment reports page clicks, refreshes and memo changes
     * through it.
     */
    public interface Callback {
        int getActionbarButtonWidth();

        void onMemoDelete();

        void onMemoMenuClick();

        void onMemoMenuInitCallBack(boolean enable);

        void onMemoRefreshList();

        void onMemoViewAniSet(int type);

        void onMemoViewAniStop();

        void onMemoViewDeleteMemo(int id);

        void onMemoViewInitCallBack();

        void onMemoViewMemoChange(int position);

        void onMemoViewMoveVnote(int id);

        void onMemoViewNoMemo();

        void onMemoViewPageClick();

        void onMemoViewUpdateFolderId(int folderId, int index);
    }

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
                Util.callToast(mToast, R.string.media_stopped);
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
                mMainLayout.setOnVoiceListListener(new OnVoiceListListener() {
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
                                    mHandler.removeMessages(8);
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
                                    mHandler.sendEmptyMessageDelayed(8, 1000);
                                } else if (rString.equals(getString(R.string.voice_zoom_out))) {
                                    float temp = mZoom - 1.0f;
                                    // Zoom-out is clamped at the minimum: mZoom 1.2 with mMinZoom
                                    // 0.5 gives 0.5, not 0.2.
                                    temp = (temp < mMinZoom) ? mMinZoom : temp;

                                    mTempZoom = 0;

                                    mZoomInfo.setVisibility(View.VISIBLE);
                                    int percent = (int) ((mZoom / mMinZoom) * 100);
                                    mZoomInfo.setText(percent + "%");

                                    mHandler.removeMessages(8);
                                    setZoomInOut(temp, 2);

                                    if (Float.compare(mTempZoom, 0) == 0) {
                                        mTempZoom = mZoom;
                                    } else {
                                        mZoom = mTempZoom;
                                    }

                                    result = true;
                                    mHandler.sendEmptyMessageDelayed(8, 1000);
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
            // mFolderId is taken from the first row only when the note has more than one page; for
            // a single page it keeps its old value.
            if (mCount > 1) {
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
}
