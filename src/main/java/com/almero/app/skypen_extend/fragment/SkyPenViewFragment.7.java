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
package com.almero.app.skypen_extend.fragment;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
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
import com.almero.app.skypen_extend.page.SkyPenAlarm;
import com.almero.app.skypen_extend.page.SkyPenEdit;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenOverScroll;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;

public class SkyPenViewFragment extends Fragment implements SensorEventListener,
View.OnClickListener, View.OnTouchListener, AddRecordListener,AddVideoListener, AddText.ViewListener ,SkyPenViewLayout.Callback{

    
    /**
     * Handler message codes. The zoom, feedback and motion-button messages are removed before they
     * are sent again, so only the latest of each stays pending. A scroll refresh is queued after
     * every pan gesture.
     */
    private final static int MSG_SCROLL_REFRESH = 11;
    
    private final static int MSG_ZOOM_REFRESH = 8;
    
    private final static int MSG_FEEDBACK_INIT = 18;
    
    private final static int MSG_MOTION_BTN = 17;
    
    
    private Callback mCallBack;
    
    /**
     * Requeried right after a favorite update, so that searchFavoriteCount reads the new value.
     */
    private Cursor mCursor;
    
    
    private SensorManager mSensorManager;
    
    /**
     * When this is null, both gesture handling and listener registration are skipped entirely.
     */
    private Sensor mSensorMotionRecog;
    
    /**
     * Non-null exactly while registered; controlMotionRecogObserver checks it so the observer is
     * never registered twice.
     */
    private MotionRecogObserver mMotionRecogObserver;
    
    /**
     * Created lazily by playFeedbackSound; stopFeedbackSound releases it and sets it back to null
     * when playback completes.
     */
    private MediaPlayer mMediaPlayer;
    
    /**
     * While true, onSensorChanged ignores every gesture; it is set through setMotionLock.
     */
    private boolean mMotionLock;
    
    /**
     * When true, gestures are ignored, and favorite updates also put the not_send_update_noti
     * column into each update.
     */
    private boolean mWideDisplay;
    
    private boolean mTablet;
    
    private int mPosition;
    
    private Handler mHandler;
    
    private SkyPenViewLayout mCurrMainLayout;
    
    private int mCurrIndex;
    
    private int mFolderId;
    
    /**
     * Current zoom scale; mMinZoom is both its lower bound and the 100% baseline for the zoom
     * text.
     */
    private float mZoom;
    
    private TextView mZoomInfo;
    
    private Toast mToast;
    
    private int mCurrFolderIndex;
    
    private int mTemplateType;
    
    private int mTemplateUserId;
    
    private AddVideo mAddVideo;
    
    private ImageButton mFavoritBtn;
    
    /**
     * Zoom scale used to get the page's scaled width and height while panning. It is set to 0
     * before each zoom step and then either copied from mZoom or copied into it.
     */
    private float mTempZoom;
    
    private float mMinZoom;
    
    private boolean mCheckFavorite;
    
    private String mDir;
    
    private SkyPenDataNormalByte mMemoData;
    
    private SkyPenOverScroll mOverScrollDown;
    
    private SkyPenOverScroll mOverScrollLeft;
    
    private SkyPenOverScroll mOverScrollRight;
    
    private SkyPenOverScroll mOverScrollUp;
    
    private ScrollView mScrollView;
    
    private ViewGroup mSlideShowLayout;
    
    private AnimationSet mTransAniset;
    
    /**
     * Decides whether the alarm button opens the alarm screen or the cancel dialog, and is written
     * into the memo data on save.
     */
    public boolean mCheckAlarm;
    
    private AniPopup mTransPopup;
    
    /**
     * Running translation offsets that pan gestures add to or subtract from before setTransData is
     * called.
     */
    private float mTransX;
    
    private float mTransY;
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

/**
 * Runs setMotionRecogSensor again each time the observed setting changes.
 */
private class MotionRecogObserver extends ContentObserver {
    public MotionRecogObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        setMotionRecogSensor();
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
            
            startActivityForResult(intent, 8);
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
            getActivity().startActivityForResult(intent,2);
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
            
            // With no stored file for this position, a MemoCaptureRunable with state 1 is posted
            // to the layout. Otherwise the file is sent as a JPEG file URI through
            // onCreateChooseMemu.
            if (filePath == null){
                mCurrMainLayout.post(new MemoCaptureRunable(1));
            }else{
                Uri uri = Uri.parse("file://" + filePath);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
    			onCreateChooseMemu(intent);
            }	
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
/**
 * Kept so that dismissPopup can close it, including before a new one is built.
 */
private AlertDialog mAlarmPopup;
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

/**
 * Runs from the layout's message queue, after it was posted. For state 2 with a first child
 * present, a successful save broadcasts the PIC_SAVE action with the uri and shows the open-folder
 * popup, and a failure sets file_savefail.
 */
class MemoCaptureRunable implements Runnable{
    
    int captureState = -1;
    
    public MemoCaptureRunable(int state) {
        this.captureState = state;
    }
    
    @Override
    public void run() {
        int msg = -1;
        if(mCurrMainLayout.getChildAt(0) != null){
            if(captureState == 2){
                Uri uri = shareFileSave();
                if (uri != null){
                    msg = R.string.file_save;

                    getActivity().sendBroadcast(new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
                    showOpenFolderPopup();
                }else{
                    msg = R.string.file_savefail;
                }
            }
        }
        // Neither -1 nor the success message makes a toast; only the failure message is shown.
        if(msg != -1 && msg != R.string.file_save){
            Util.callToast(mToast, msg);
        }
    }
}

/**
 * Implemented by the host to react to memo view events; for example, the hide menu button calls
 * onMemoMenuClick on mCallBack.
 */
public interface Callback{
    void onMemoRefreshList();
    void onMemoMenuClick();
    void onMemoDelete();
    void onMemoViewAniSet(int pageState);
    void onMemoViewAniStop();
    void onMemoViewInitCallBack();
    void onMemoViewMemoChange(int position);
    void onMemoViewMoveVnote(int index);
    void onMemoViewNoMemo();
    void onMemoViewUpdateFolderId(int forderId, int currIndex);
    void onMemoViewDeleteMemo(int preIndex);
    void onMemoViewPageClick();
    void onMemoMenuInitCallBack(boolean isInit);
    int getActionbarButtonWidth();
}
}
