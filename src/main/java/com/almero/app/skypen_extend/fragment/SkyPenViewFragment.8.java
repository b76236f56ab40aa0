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
package com.almero.app.skypen_extend.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.adapter.SharedListAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 화면에 보여지는 실제 각 메모의 형태를 만들어주는 역할
 */
public class SkyPenViewFragment extends Fragment implements
        SensorEventListener, View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener,
        AddText.ViewListener, SkyPenViewLayout.Callback {

    /**
     * UI 콜벡 
     */
    public interface Callback {
        /** 메모 뷰 초기화 */
        void onMemoViewInitCallBack();
        /** 알람 상태에 따른 메뉴 초기화 */
        void onMemoMenuInitCallBack(boolean bAlarm);
        /** Actionbar 버튼 Width 값  */
        int getActionbarButtonWidth();
        /** 폴더 ID 갱신 */
        void onMemoViewUpdateFolderId(int folderId, int pos);
        /** Vnote로 이동 */
        void onMemoViewMoveVnote(int pos);
        /** Sub Menu click*/
        void onMemoMenuClick();
        /** 메모 삭제 */
        void onMemoDelete();
        /** 현재 메모를 삭제 */
        void onMemoViewDeleteMemo(int pos);
        /** 애니메이션 설정  */
        void onMemoViewAniSet(int type);
        /** 애니메이션 중지 */
        void onMemoViewAniStop();
        /** 메모 데이터 변경시 */
        void onMemoViewMemoChange(int type);
        /** 데이터가 없을때 처리 */
        void onMemoViewNoMemo();
        /** 페이지 클릭 */
        void onMemoViewPageClick();
        /** 메모 목록 갱신*/
        void onMemoRefreshList();
    }

    /** 실제 메모를 보여주는 Layout처리 */
    private SkyPenViewLayout mCurrMainLayout, mNextMainLayout;
    /** 슬라이드 상태값 */
    private int mSlideStatus;
    /** 터치 상태 */
    private int mTouchMode;
    /** 메모 개수 */
    private int mCount;
    /** 알람 버튼 */
    private ImageButton mAlarmBtn;
    /** 터치시 스케일값 감지 */
    private ScaleGestureDetector mScaleDetector;
    /** 프리뷰 표시기 */
    private SkyPenPreviewImage mPreviewImage;
    /** 이미지 Zoom값 */
    private float mZoom, mTempZoom;
    /** Trans 이동값 */
    private float mTransX, mTransY;
    /** 스크롤시 사용하는 Trans 변수 값 */
    private float mNextTransX;
    /** overScroll Control */
    private SkyPenOverScroll mOverScrollLeft, mOverScrollRight, mOverScrollUp, mOverScrollDown;
    /** 스크롤 뷰 */
    private ScrollView mScrollView;
    /** trans 변경시의 x좌표, y좌표 */
    private float mStartPosX, mPrevPosX, mPrevPosY;
    /** AddVideo 설정값 */
    private AddVideo mAddVideo;
    /** 현재 위치 */
    private int mPosition;
    /** 임시 위치 */
    private int mTempPosition;
    /** Cursor */
    private Cursor mCursor;
    /** Toast */
    private Toast mToast;
    /** 사용자 Callback */
    private Callback mCallBack;
    /** Animation Set */
    private AnimationSet mTransAniset;
    /** 애니메이션 팝업창 */
    private AniPopup mTransPopup;
    /** 화면에 보여지는 이미지 크기 */
    private float mImgW;
    /** 경로 */
    private String mDir;
    /** 메모 실제 데이터 */
    private SkyPenDataNormalByte mMemoData;
    /** Share Popup */
    private Dialog mSharePopup;
    /** 알람 상태 체크 */
    public boolean mCheckAlarm;
    /** PDF 변환시 경로 */
    private String mPdfFilePath;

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
        PendingIntent mPintent = PendingIntent.getBroadcast(getActivity(), mMemoData.getAlarmSetIndex(), mIntent, mIntent.getFlags());
        return mPintent;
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

        // With no matching activity nothing happens. With exactly one, it is started directly
        // without building a share image.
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
                                        // layout's mode, the incoming memo is loaded again. Zoomed
                                        // content wider than the layout finishes the switch
                                        // instead.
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
                                        mNextMainLayout.setDrawMode(2);
                                    } else if(distance <= 0 && mNextMainLayout.getDrawMode() == 2) {
                                        // A non-zero X translation finishes the switch instead of
                                        // loading the other neighbour.
                                        if(Float.compare(mTmpFloats[Matrix.MTRANS_X], 0.0F) != 0) {
                                            mCurrMainLayout.setDrawMode(4);
                                            mCurrMainLayout.runSwitchViewByOffset(mNextMainLayout);
                                            return true;
                                        }
                                        mTempPosition = mPosition + 1;
                                        if (mTempPosition >= mCount) {
                                            mTempPosition = 0;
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

}
