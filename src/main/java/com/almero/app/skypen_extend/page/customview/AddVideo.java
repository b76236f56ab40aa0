/*
 * Shows a resizable, movable video box inside a RelativeLayout and plays one video file in it with
 * MediaPlayer on a SurfaceView. A play click runs preparePlaying, which sets the data source and
 * reveals the surface. surfaceCreated then attaches the display and prepares asynchronously, and
 * onPrepared either rejects the file, starts playback, or seeks and pauses for a resume. While
 * playing, ProgressThread posts positions once a second to mProgressHandler, which moves the seek
 * bar and the time label; stopPlaying, completion, calls, audio focus loss and low battery return
 * the box to idle. In edit mode, a drag moves the box through translation and a drag in the frame
 * band resizes mMainLayout, which onMeasure enforces.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AddVideo extends RelativeLayout implements
SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener{

	/**
	 * Inflated from video_control_bar and added at the bottom; it stays hidden until onPrepared
	 * shows it, and a tap during playback fades it in or out.
	 */
	private ViewGroup mControlBar;
	private ImageView mPauseBtn, mStopBtn, mPrevBtn, mNextBtn;
	private TextView mPassedTimeView, mTotalTimeView;
    /**
     * Text form of mDuration made by getPlayTimeString, shown in mTotalTimeView.
     */
    private String mTotalTime = "00:00:00";
	/**
	 * Its max is mDuration in milliseconds, so progress values are playback positions in
	 * milliseconds.
	 */
	private SeekBar mProgressBar;

	/**
	 * Loop switch read by ProgressThread; once it is false the thread posts arg1 -1 to
	 * mProgressHandler and exits.
	 */
	private boolean mThreadFlag;
	private ImageView mFrameView, mPlayBtn, mThumbView;
	/**
	 * Set through setVideoFile, which keeps the previous path when given null; preparePlaying
	 * reads it.
	 */
	private String mVideoFilePath;

	// 축소/확대시 최소 사이즈
	private int mMinSize;
	// 축소/확대시 최대 사이즈
	private int mMaxSize;
	// 터치 가장자리 인식 공차
	private int mEdgeTolerance;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	/**
	 * Created lazily in preparePlaying and reused through reset(); released and nulled while
	 * preparing in stopPlaying, in surfaceDestroyed and in clearResource.
	 */
	private MediaPlayer mVideoPlayer;
	private ProgressThread mProgressThread;
	private TelephonyManager mCallManager;
	private PhoneStateListener mPhoneStateListener;
	private AudioManager mAudioManager;

	// 동영상 재생시 controlBar 위치, Progress 진행위치 결정
	private int mNowPosition = 0;
	/**
	 * Total length in milliseconds; 0 means unknown, and onPrepared then fills it from the player.
	 */
	private int mDuration;

	// play 버튼 크기
	private int mPlayBtnSize;
	// controlBar 높이
	private int mControlBarHeight;
	// focusFrame 안쪽 여백(전체 사이즈와는 무관)
	private int in_gap;
	// focusFrame 전체 여백(전체 사이즈 포함)
	private int ex_gap;

	private ProgressBar mPrepareBar;
	private RelativeLayout.LayoutParams mControlParam;
	private RelativeLayout.LayoutParams mPlayParam;
	/**
	 * The same object this view holds as its LayoutParams, so zoomAction changes the view's size
	 * by editing width and height here, and onMeasure reads them back.
	 */
	private RelativeLayout.LayoutParams mMainLayout;
	private AddVideoListener mListener;
	
	// 터치이벤트 x, y좌표
	private float mStartX, mStartY, mPrevX, mPrevY;	

	// 뷰 전체 사이즈
	private int mViewWidth, mViewHeight;
	/**
	 * Starting box size after the constructor enlarges it to at least mMinSize; the live size is
	 * then kept in mMainLayout.
	 */
	private int mMainWidth, mMainHeight;

	private AnimationSet mAniSet;

	/**
	 * Set when a seek-bar drag pauses running playback, so that releasing the bar starts it again.
	 */
	private boolean mRestartFlag;

	private long mVideoSize;
	private String mVideoFileName;
	// 줌 시작 또는 직전 줌 적용 시점의 터치 좌표
	private float mPrevZoomX = 0, mPrevZoomY = 0;
	// 전체화면 뷰시 확대/축소 체크용
	private float mScreenZoom;

	// 가로,세로 확대/축소 제한값이 되었을때 다시 확대/축소를 할 수 있도록 처리하기 위해서 비율을
	// 저장한다.
	// 항상 mMainLayout의 값이 변화하므로 변화전 비율을 가지고 있기 위해서 필요하다.
	private float mRate;

	/**
	 * isResume is true from resumePlaying until playback starts or stops, and makes onPrepared
	 * seek and pause instead of starting; isZoom marks an active edge drag.
	 */
	private boolean isResume = false, isZoom = false;

	private Context mContext;

	private boolean isEditMode = false;
	
	// 전화수신상태를 체크할 변수
	private int mCallingState = 0;	
	// 롱클릭 핸들러
	private Handler mLongClickHandler;
	/**
	 * Used both as the long-click message code and as the click id checked in onClick.
	 */
	private static final int delete_btn_id = 0;
	/**
	 * Given to mPlayBtn through setId, so onClick can tell it apart from the control-bar buttons
	 * found by resource id.
	 */
	private static final int play_btn_id = 1;
	// AddVideoActivity에서 재생시는 자동으로 컨트롤바가 감춰져야 할 필요가 있음
	private int mActivityState;
	// TextSelectView와 AddVideo view간에 터치 이벤트를 처리할 때 사용한다
	private boolean isEnableMove = true;
	// 비디오 리소스 상태값
	private int mNowState;
	// 줌 시 선택된 가장자리 영역
	private int mRightOrLeft;
	private int mTopOrBottom;

	private Bitmap mVideoThumbnail;
	
	// 동영상 삽입시 템플릿을 생성만하고, 실제 동영상이 선택되지 않을 경우가 있다.
	// 이 경우 해당 템플릿은 저장되지 않게 해야한다.  
	private int mItemAttr;

	// 현재 scrollBar 조작중인지 인식
	private boolean isExplorer = false;
	/**
	 * Ten seconds in milliseconds: the prev/next jump, and also the slack allowed in onPrepared
	 * between the known duration and the player's duration.
	 */
	private static final int EXPLORER_INTERVAL = 10000;
	
	// 다른 앱이 오디오 포커스를 가져가면 재생을 중지한다.
	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
	    // Transient and permanent loss both leave edit mode and stop playback; any other focus
	    // change is ignored.
	    public void onAudioFocusChange(int focusChange)
	    {
	    	switch(focusChange)
	    	{
	    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	    		case AudioManager.AUDIOFOCUS_LOSS:
	    			if(isEditMode)activateEditMode(false);
	    			if(isPlayingNow()){
    	    			stopPlaying();
    	    			if(mListener != null){
    	    				mListener.callToast(R.string.other_play_stop_media);
    	    			}
    	    		}
	    			break;
	    	}

	    }
	};

	/**
	 * Runs on the thread that built this view. arg1 of -1 means the progress thread ended; values
	 * above 1000 are the position plus 1000 posted by ProgressThread; values from 0 to 1000 are
	 * ignored.
	 */
	Handler mProgressHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			// mMainLayout is null after clearResource, so messages that arrive after cleanup
			// change nothing.
			if (mMainLayout != null) {
				if (msg.arg1 == -1) {
					// During a resume the bar must stay visible at the saved point, so the
					// end-of-thread reset is skipped.
					if (!isResume) {
						// Progress 쓰레드가 종료되었을때는 controlBar를 감춘다.
						mControlBar.setVisibility(View.GONE);
						mPassedTimeView.setText("00:00:00");
						mProgressBar.setProgress(0);
						mNowPosition = 0;

						setKeepScreenOn(false);
					}
				} else if (msg.arg1 > 1000) {
					// 재생이 끝났을때 Seekbar 업데이트시 동영상 길이가 이상한 경우가 있다.
					if (mNowState == 2 && mVideoPlayer != null)
						if (msg.arg1 / 1000 > mVideoPlayer.getDuration() / 1000)
							return;
					// The guard above compares whole seconds: with a 60000 ms duration, arg1 61200
					// gives 61 > 60 and is dropped, while 60500 gives 60 and is shown as 00:01:00.
					String passedTime = getPlayTimeString(msg.arg1);
					mPassedTimeView.setText(passedTime);
					// 재생바 조작중에는 Progress thread의 Progress 업데이트를 무시한다.
					if(!isExplorer) 
						mProgressBar.setProgress(msg.arg1);
					// Kept even while the user drags the bar, so getNowPosition reports the real
					// playback point.
					mNowPosition = msg.arg1;
				}
			}
		}
	};
	
	/**
	 * Stores the sizes and state, enlarges the box to the minimum size, builds the children, and
	 * registers the call-state listener; clearResource undoes that registration.
	 */
	public AddVideo(Context context, int viewWidth, int viewHeight,
            int mainWidth, int mainHeight, int duration, boolean editmode,
            float minZoom, int activityState, int nowstate, int item_type,
            long videoSize, String videoFileName) {
        super(context);

        mContext = context;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mMainWidth = mainWidth;
        mMainHeight = mainHeight;
        mActivityState = activityState;

        mNowState = nowstate;
        mItemAttr = item_type;

        mVideoSize = videoSize;
        mVideoFileName = videoFileName;

        mDuration = duration;
        mTotalTime = getPlayTimeString(mDuration);

        mLongClickHandler = new LongClickHandler();

        in_gap = Util.getPxFromDip(mContext, 10);
        ex_gap = Util.getPxFromDip(mContext, 20);
        mMinSize = Util.getPxFromDip(mContext, 200);
        // Neither side of the box may grow beyond the longer side of the host view.
        mMaxSize = Math.max(mViewWidth, mViewHeight);
        // Each short side is raised to mMinSize with the ratio kept. Example at density 2
        // (mMinSize 400): 300×200 becomes 400×266 here, and the height pass then makes it 601×400.
        if (mMainWidth < mMinSize) {
            float rate = (float) mMinSize / mMainWidth;
            mMainWidth = (int) (mMainWidth * rate);
            mMainHeight = (int) (mMainHeight * rate);

        }
        if (mMainHeight < mMinSize) {
            float rate = (float) mMinSize / mMainHeight;
            mMainWidth = (int) (mMainWidth * rate);
            mMainHeight = (int) (mMainHeight * rate);

        }

        mEdgeTolerance = Util.getPxFromDip(mContext, 5);
        mPlayBtnSize = Util.getPxFromDip(mContext, 45);
        mControlBarHeight = Util.getPxFromDip(mContext, 74);

        // The edit frame sits ex_gap inside the box, and the video area sits a further in_gap
        // inside the frame.
        int mEditWidth = mMainWidth - ex_gap;
        int mEditHeight = mMainHeight - ex_gap;
        int surface_width = mEditWidth - in_gap;
        int surface_height = mEditHeight - in_gap;

        // getLayoutParams returns the object just set, so mMainLayout aliases this view's own
        // parameters.
        this.setLayoutParams(new RelativeLayout.LayoutParams(mMainWidth,
                mMainHeight));
        mMainLayout = (RelativeLayout.LayoutParams) this.getLayoutParams();

        // 세로모드 또는 가로모드 영상재생 상태에서 Surface를 생성한다.
        int orien = getResources().getConfiguration().orientation;

        // A surface exists only in portrait or in landscape with mActivityState 0; otherwise
        // mSurfaceView stays null, isPlayingNow returns false and every surface use is
        // null-checked.
        if (orien == Configuration.ORIENTATION_PORTRAIT
                || (orien == Configuration.ORIENTATION_LANDSCAPE && mActivityState == 0)) {
            mSurfaceView = new SurfaceView(mContext);
            mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            ((RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams())
                    .setMargins(ex_gap / 2 + in_gap / 2, ex_gap / 2 + in_gap
                            / 2, ex_gap / 2 + in_gap / 2, ex_gap / 2 + in_gap
                            / 2);
            // Kept hidden until preparePlaying shows it; making it visible is what leads to
            // surfaceCreated, where the player gets its display.
            mSurfaceView.setVisibility(View.GONE);

            mHolder = mSurfaceView.getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        //통화 중 음악 재생이 되지 않도록 하기 위해 phoneStateListener를 추가한다.
        mCallManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // mCallingState is also read by isCallingState, so a ringing or active call both stops
        // current playback here and blocks later starts.
        mCallManager.listen(mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                mCallingState = state;
                if (mCallingState == TelephonyManager.CALL_STATE_OFFHOOK
                        || mCallingState == TelephonyManager.CALL_STATE_RINGING) {
                    if (isPlayingNow()) {
                        stopPlaying();
                    }
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        // The children must exist before addViewAtMainLayout adds them and before setEditMode sets
        // their visibility.
        initEditLayout(mEditWidth, mEditHeight);
        initControllLayout(surface_width, surface_height);
        addViewAtMainLayout();

        setEditMode(editmode);
    }
    
	/**
	 * Truncates to whole seconds and formats as hh:mm:ss; for example 3725000 ms gives 3725 s and
	 * "01:02:05".
	 */
	private String getPlayTimeString(int msec) {
		int inputSec = msec / 1000;
		String hour = String.format("%02d", inputSec / 3600);
		String min = String.format("%02d", (inputSec % 3600 / 60));
		String sec = String.format("%02d", ((inputSec % 3600) % 60) % 60);
		return hour + ":" + min + ":" + sec;
	}

	/**
	 * The frame is inset ex_gap/2 on each side; its activated and selected states are switched by
	 * onTouchEvent during zoom and drag.
	 */
	private void initEditLayout(int editWidth, int editHeight) {

		mFrameView = new ImageView(mContext);
		mFrameView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		((RelativeLayout.LayoutParams) mFrameView.getLayoutParams())
				.setMargins(ex_gap / 2, ex_gap / 2, ex_gap / 2, ex_gap / 2);
		mFrameView.setBackgroundResource(R.drawable.edit_mode_frame);
	}

	/**
	 * The thumbnail, the surface and the control bar share the inset ex_gap/2 + in_gap/2 (30 px at
	 * density 2), so the video draws exactly over the thumbnail.
	 */
	private void initControllLayout(int surface_width, int surface_height) {

		mThumbView = new ImageView(mContext);
		mThumbView.setLayoutParams(new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT));

		((RelativeLayout.LayoutParams) mThumbView.getLayoutParams())
		        .setMargins(ex_gap / 2 + in_gap / 2, ex_gap / 2 + in_gap / 2, ex_gap / 2
		                + in_gap / 2, ex_gap / 2 + in_gap / 2);

		mPlayBtn = new ImageView(mContext);

		mPlayParam = new RelativeLayout.LayoutParams(
				mPlayBtnSize, mPlayBtnSize);
		// mPlayParam is also used for mPrepareBar, so the spinner appears in the centre where the
		// play button was.
		mPlayParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPlayBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.video_main_play_btn));
		mPlayBtn.setId(play_btn_id);
		mPlayBtn.setOnClickListener(this);

		mControlBar = (ViewGroup) ViewGroup.inflate(mContext,
				R.layout.video_control_bar, null);

		mControlParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				mControlBarHeight);

		mControlParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mControlParam.setMargins(ex_gap / 2 + in_gap / 2, ex_gap / 2 + in_gap
				/ 2, ex_gap / 2 + in_gap / 2, ex_gap / 2 + in_gap / 2);

		mControlBar.setVisibility(View.GONE);

		mPrevBtn = (ImageView) mControlBar.findViewById(R.id.prev_btn);
		mNextBtn = (ImageView) mControlBar.findViewById(R.id.next_btn);
		mPauseBtn = (ImageView) mControlBar.findViewById(R.id.pause_btn);

		mStopBtn = (ImageView) mControlBar.findViewById(R.id.stop_btn);

		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mPauseBtn.setOnClickListener(this);
		mStopBtn.setOnClickListener(this);

		mPassedTimeView = (TextView) mControlBar.findViewById(R.id.passed_time);
		mTotalTimeView = (TextView) mControlBar.findViewById(R.id.total_time);
		mPassedTimeView.setText("00:00:00");
		mTotalTimeView.setText(mTotalTime);

		mProgressBar = (SeekBar) mControlBar.findViewById(R.id.play_seekbar);
		// When mDuration is still 0, onPrepared or setDuration sets the real maximum later.
		mProgressBar.setMax(mDuration);
		mProgressBar.setFocusable(false);

        /**
         * 재생 Progress Bar 옵션
         * */
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // isExplorer makes mProgressHandler stop moving the thumb while the user drags it.
                isExplorer = true;
                try{
                    if(mVideoPlayer.isPlaying()){
                        mVideoPlayer.pause();
                        mRestartFlag = true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The thumb value is a position in milliseconds and is applied once, when the drag
                // ends.
                int value = seekBar.getProgress();

                isExplorer = false;
                if(mVideoPlayer != null){
                    mVideoPlayer.seekTo(value);
                    mNowPosition = value;
                    String passedTime = getPlayTimeString(value);
                    mPassedTimeView.setText(passedTime);

                    if(mRestartFlag){
                        try{
                            mVideoPlayer.start();
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        mRestartFlag = false;
                    }
                }
            }
        });

		// 재생 prepare 작업시 보여질 binary progress 스타일을 정의한다 (동영상 prepare Bar)
		mPrepareBar = new ProgressBar(mContext);
		mPrepareBar.setVisibility(View.GONE);

	}

	/**
	 * Add order sets drawing order: thumbnail at the back, then surface, frame, play button,
	 * prepare spinner, and the control bar on top.
	 */
	private void addViewAtMainLayout() {
		addView(mThumbView);
		if (mSurfaceView != null)
			addView(mSurfaceView);
		addView(mFrameView);
		addView(mPlayBtn, mPlayParam);
		addView(mPrepareBar, mPlayParam);
		addView(mControlBar, mControlParam);
	}

	public void setPlayEnable(boolean set) {
		if (mPlayBtn != null)
			mPlayBtn.setEnabled(set);
	}
	
	/**
	 * The frame is shown only in edit mode; the play button is shown only when mNowState is 0, so
	 * it stays hidden while preparing or playing.
	 */
	private void setEditMode(boolean editmode) {
		int set;
		if (editmode) {
			set = View.VISIBLE;
		} else {
			set = View.GONE;
		}
		if (mFrameView != null)
			mFrameView.setVisibility(set);

		isEditMode = editmode;

		if (mPlayBtn != null) {
			if (mNowState != 0) {
				// 재생중이거나 preparing 상태일 경우 플레이 버튼을 안보이게 한다.
				mPlayBtn.setVisibility(View.GONE);
			} else {
				mPlayBtn.setVisibility(View.VISIBLE);
			}
			
		}

	}

	/**
	 * Public entry for edit mode; when turning it on it also passes the current size to
	 * setControllLayout.
	 */
	public void activateEditMode(boolean set){
		setEditMode(set);

		if (set)
			setControllLayout(this.getWidth(), this.getHeight());
	}

    public boolean getEditMode() {
        return isEditMode;
    }

	@Override
	public void onClick(View v) {

	    // setClickEnable can block all button handling here.
	    if(mClickEnable){

	        switch(v.getId()){
	        case delete_btn_id:
	            deleteBtnClick();

	            break;
	        case play_btn_id:
	            // The checks short-circuit, so only the first failing one shows its toast. The
	            // play button is disabled against double taps and is enabled again by
	            // preparePlaying on failure or by onPrepared. When the listener reports full-size
	            // play, preparation is left to it.
	            if (!isCallingState() && !isMediaPlayingNow() && !isLowBatteryLevel()) {
	                setPlayEnable(false);
	                if (mListener != null) {
	                    boolean isFullPlay = false;
	                    if(mListener != null){
	                        isFullPlay = mListener.checkFullSizePlay(mVideoFilePath);
	                    }

	                    // 풀 사이즈 재생이 아닐 때만 여기서 재생을 준비한다
	                    if(!isFullPlay){
	                        preparePlaying();
	                    }
	                }
	            }
	            break;
	        case R.id.prev_btn:
	            // 10초 전으로
	            try {
	                // Jumps back ten seconds, clamped at zero: at 7000 ms the target is -3000,
	                // which becomes 0.
	                int seekVal = mVideoPlayer.getCurrentPosition() - EXPLORER_INTERVAL;

	                if (seekVal < 0)
	                    seekVal = 0;
	                mVideoPlayer.seekTo(seekVal);
	                mNowPosition = seekVal;
	                // While playing, the progress thread moves the bar; when paused the bar and
	                // label are updated here directly.
	                if (mVideoPlayer != null && !mVideoPlayer.isPlaying()) {
	                    mProgressBar.setProgress(seekVal);
	                    mPassedTimeView.setText(getPlayTimeString(seekVal));
	                }

	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            break;
	        case R.id.pause_btn:
	            // 동영상 상태에 따라 일시정지, 스타트, 중단, 프리페어 등일 경우를 구분해서 실행한다
	            if (mVideoPlayer != null) {
	                // In the resumed, paused-at-saved-point state the first press goes through
	                // startPlaying, which also starts the progress thread and sets state 2.
	                if (isResume) {
	                    // play 버튼 클릭시 상태를 해제한다.
                        if (!isCallingState() && !isLowBatteryLevel()) {
                            isResume = false;
                            startPlaying();
                        }
	                    return;
	                }
	                try {
	                    if (mVideoPlayer.isPlaying()) {
	                        mVideoPlayer.pause();
	                        mPauseBtn.setImageResource(R.drawable.video_play_btn);
	                    } else {
	                        if (!isCallingState() && !isLowBatteryLevel()) {
	                            mVideoPlayer.start();
	                            mPauseBtn
	                                    .setImageResource(R.drawable.video_pause_btn);
	                        }
	                    }

	                } catch (IllegalStateException e) {
	                    e.printStackTrace();
	                }
	            }
	            break;
	        case R.id.stop_btn:
	            // 리소스 해제
	            stopPlaying();
	            break;
	        case R.id.next_btn:
	            // 10초 다음으로
	            int seekValue = 0;
	            try {
	                // Jumps forward ten seconds; a target past the end, such as 65000 in a 60000
	                // ms video, shows the end and then stops playback instead of seeking.
	                seekValue = mVideoPlayer.getCurrentPosition() + EXPLORER_INTERVAL;
	                if (seekValue > mVideoPlayer.getDuration()) {
	                    seekValue = mVideoPlayer.getDuration();

	                    // 임의로 시간을 더해서 다음버튼이 void 실행될 경우 타이머 쓰레드 정지 및 현재시간을 넘겨
	                    // 잔상을 없앤다
	                    mProgressBar.setProgress(seekValue);
	                    mPassedTimeView.setText(getPlayTimeString(seekValue));
	                    stopPlaying();
	                    break;
	                }
	                mVideoPlayer.seekTo(seekValue);
	                mNowPosition = seekValue;
	                if (mVideoPlayer != null && !mVideoPlayer.isPlaying()) {
                        mProgressBar.setProgress(seekValue);
                        mPassedTimeView.setText(getPlayTimeString(seekValue));
	                }

	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            break;
	        }
	    }



	}

	/**
	 * Builds a 300 ms fade: 0 to 1 for true, 1 to 0 for false.
	 */
	private AnimationSet aniSetting(boolean TrueIsIntOrFalseIsOut) {

		AnimationSet aniSet;
		AlphaAnimation alphaAni;
		TranslateAnimation transAni;
		aniSet = new AnimationSet(true);

		if (TrueIsIntOrFalseIsOut) {
			// 등장할때
			alphaAni = new AlphaAnimation(0, 1);
			transAni = new TranslateAnimation(0, 0, 50, 0);
		} else {
			// 퇴장할때
			alphaAni = new AlphaAnimation(1, 0);
			transAni = new TranslateAnimation(0, 0, 0, 50);
		}

		alphaAni.setDuration(300);
		transAni.setDuration(300);

		aniSet.addAnimation(alphaAni);

		return aniSet;
	}

	private void deleteBtnClick() {
		mListener.videoTemplateDelete(this);
	}

	public void setListener(AddVideoListener listener) {
		mListener = listener;
	}

    public void setMove(boolean enable) {
        isEnableMove = enable;
    }

    public void setVideoFileName(String filename) {
        mVideoFileName = filename;
    }

    public String getVideoFileName() {
        return mVideoFileName;
    }

    public void setVideoSize(long size) {
        mVideoSize = size;
    }

    public long getVideoSize() {
        return mVideoSize;
    }

    /**
     * State 4 is turned back to 0 once a file is given, revealing the play button.
     */
    public void setVideoFile(String filePath) {
        if(filePath != null)
            mVideoFilePath = filePath;
        if (mNowState == 4) {
            mPlayBtn.setVisibility(View.VISIBLE);
            mNowState = 0;
        }
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * A null thumbnail leaves a black background instead.
     */
    public void setVideoThumbnail(Bitmap thumbnail) {
        if (thumbnail != null) {
            mVideoThumbnail = thumbnail;
            if(mVideoThumbnail != null){
                mThumbView.setBackgroundDrawable(new BitmapDrawable(mVideoThumbnail));
            }

        }else{
            mThumbView.setBackgroundColor(Color.BLACK);
        }
    }

    public Bitmap getVideoThumnail(){
        return mVideoThumbnail;
    }

    /**
     * Based on surface visibility, so it is true from preparePlaying until stop, including the
     * preparing and paused states.
     */
    public Boolean isPlayingNow() {
        return mSurfaceView != null && mSurfaceView.getVisibility() == View.VISIBLE ? true : false;
    }

	public String getVideoFilePath() {
		return mVideoFilePath;
	}

	public int getNowPosition() {
		return mNowPosition;
	}

	public int getVideoState() {
		return mNowState;
	}

    /**
     * Asks the listener about other media with code 1; a reply of 2 or 1 shows the matching toast
     * and blocks playback.
     */
    private boolean isMediaPlayingNow() {

        if (mListener != null) {
            int mediaState = mListener.mediaPlayingCheck(1, this);

            if (mediaState == 2) {
                mListener.callToast(R.string.playing_state);
                return true;
            } else if (mediaState == 1) {
                mListener.callToast(R.string.recording_state);
                return true;
            }

        }
        return false;
    }

    /**
     * 이전 종료 상태로부터 재시작될때 호출된다.
     * */
    public void resumePlaying(int duration) {

        // The saved position is shown on the bar before preparing; onPrepared then sees isResume,
        // seeks there and pauses in state 3 instead of starting.
        if (isMediaPlayingNow())
            return;

        isResume = true;
        mNowPosition = duration;

        // 재생시간 정지지점까지 mProgressBar 진행이 되어야 한다.
        String passedTime = getPlayTimeString(duration);
        mPassedTimeView.setText(passedTime);
        mProgressBar.setProgress(duration);

        preparePlaying();
    }

    /**
     * SurfaceView가 새롭게 인식된 뒤 미디어리소스가 정상적으로 Preparing된 상태일때 호출된다.
     * */
	public void startPlaying() {
		// Does nothing without a player. Audio focus is requested first so that other audio
		// pauses, and the progress thread is started only if it is not already running.
		if (mVideoPlayer != null) {

			// 재생 시작할 때 음원 제어권한 획득
			if(mAudioManager != null){
				mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}

			if (mProgressThread != null && !mProgressThread.isAlive()) {
				mThreadFlag = true;
				mProgressThread.start();
			}
			mVideoPlayer.start();
			mPauseBtn.setImageResource(R.drawable.video_pause_btn);

			mNowState = 2;
		}
	}

	/**
	 * 동영상 플레이를 준비하는 함수
	 * */
	public boolean preparePlaying() {
	    // A fresh player is created on first use; later the existing one is reset to clear its old
	    // source. On a missing file or a data-source error it returns false and re-enables the
	    // play button.
	    boolean result = false;

        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
        } else {
            try {
                mVideoPlayer.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (Util.checkExistFile(mVideoFilePath)) {
            FileInputStream fis = null;
            try {
                File file = new File(mVideoFilePath);
                fis = new FileInputStream(file);
                FileDescriptor fd = fis.getFD();
                mVideoPlayer.setDataSource(fd);
                // The stream is closed right after setDataSource returns; the finally block closes
                // it again, which a FileInputStream tolerates.
                fis.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                setPlayEnable(true);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                setPlayEnable(true);
                return false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Showing the surface triggers surfaceCreated, which continues with prepareAsync.
            if (mSurfaceView != null)
                mSurfaceView.setVisibility(View.VISIBLE);

            mPrepareBar.setVisibility(View.VISIBLE);
            // State 1 marks preparing; mPrepareBar's visibility is what stopPlaying checks to
            // detect this state.
            mNowState = 1;

            // Leaving edit mode hides the frame, and with state now 1 the play button is hidden as
            // well.
            setEditMode(false);
            setKeepScreenOn(true);
            

            result = true;
        } else {
            if(mListener != null){
                mListener.callToast(R.string.not_video);
            }
        }

        if(!result) setPlayEnable(true);

        return result;
	}

	/**
	 * Handles three cases: still preparing, where the player is released; paused at a resumed
	 * point; and normal playback. In the last two the player is kept and reset by the next
	 * preparePlaying.
	 */
	public void stopPlaying() {
		// 재생 종료할 때 음원 제어권한 반납
		if(mAudioManager != null){
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}

		setPlayEnable(true);
		// 동영상 어플 실행부터 실행후 preparing 상태일때는 MediaPlayer 객체를 초기화 한다.
		// 동영상이 정상적으로 play된 후에는 초기화가 필요없어 진다.
		if (mPrepareBar.getVisibility() == View.VISIBLE) {
			if (mVideoPlayer != null) {
				mVideoPlayer.release();
				mVideoPlayer = null;

			}
			if (mSurfaceView != null)
				mSurfaceView.setVisibility(View.GONE);

			mPrepareBar.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.VISIBLE);
			mNowState = 0;
			setKeepScreenOn(false);

			isResume = false;

		} else {

			if (isResume) {
				// 쓰레드 종료 체크용 boolean
				if (mProgressThread != null) {
					// In the resumed state the thread was never started, so dropping the reference
					// is enough.
					mThreadFlag = false;
					mProgressThread = null;
				}
				if (mSurfaceView != null)
					mSurfaceView.setVisibility(View.GONE);
				mControlBar.setVisibility(View.GONE);
				mPassedTimeView.setText("00:00:00");
				mProgressBar.setProgress(0);

				mNowPosition = 0;
				mNowState = 0;
				isResume = false;

				setEditMode(false);
			} else {

				mNowState = 0;
				// 쓰레드 종료 체크용 boolean
				if (mProgressThread != null && mProgressThread.isAlive()) {
					// The interrupt cuts short the thread's one-second sleep; with the flag false
					// the thread then posts -1, which hides the control bar.
					mProgressThread.interrupt();
					mThreadFlag = false;
					mProgressThread = null;
				}
				if (mSurfaceView != null)
					mSurfaceView.setVisibility(View.GONE);
			}

			setKeepScreenOn(false);
			mControlBar.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.VISIBLE);
			mPassedTimeView.setText("00:00:00");
			mProgressBar.setProgress(0);
			mNowPosition = 0;
		}
	}
	
	/**
	 * Releases the player, stops the progress thread, recycles the thumbnail, returns audio focus
	 * and unregisters the call listener; the view cannot be used after this.
	 */
	public void clearResource() {

	    mContext = null;
		mMainLayout = null;

		mControlBar = null;
		mPauseBtn = null;
		mStopBtn = null;
		mPrevBtn = null;
		mNextBtn = null;
		mPassedTimeView = null;
		mTotalTimeView = null;

		mProgressBar = null;
		mFrameView = null;
		mPlayBtn = null;
		mThumbView = null;
		mSurfaceView = null;
		mHolder = null;
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
		mPrepareBar = null;
		if (mProgressThread != null) {
			mThreadFlag = false;
			mProgressThread.interrupt();
			mProgressThread = null;
		}

		mListener = null;

		mTotalTime = null;
		mVideoFilePath = null;

		if(mVideoThumbnail != null){
            mVideoThumbnail.recycle();
            mVideoThumbnail = null;
        }

		mAniSet = null;

		mVideoFileName = null;

		if (mAudioManager != null)
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		mAudioManager = null;
		if (mCallManager != null && mPhoneStateListener != null)
			mCallManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mPhoneStateListener = null;
		mCallManager = null;

		mLongClickHandler = null;
		mProgressHandler = null;

		mPlayParam = null;
		mControlParam = null;

        // Children are recycled through RecycleUtils and then detached.
        RecycleUtils.recursiveRecycle(this);
        this.removeAllViews();

        System.gc();

	}

	/**
	 * Clamps the starting translation so the box centre stays inside the view. Example: view 1080
	 * wide, box 600, tolerance 10, x 900 gives 300 + 900 = 1200 > 1080, so x becomes 1080 - 300 -
	 * 10 = 770.
	 */
	public void setStartPos(int x, int y){

        if (mMainWidth / 2 + x > mViewWidth) {
            x = mViewWidth - mMainWidth / 2 - mEdgeTolerance;
        } else if (mMainWidth / 2 + x < 0) {
            x = 0;
        }

        if (mMainHeight / 2 + y > mViewHeight) {
            y = mViewHeight - mMainHeight / 2 - mEdgeTolerance;
        } else if (mMainHeight / 2 + y < 0) {
            y = 0;
        }

        super.setTranslationX(x);
        super.setTranslationY(y);
    }

    /**
     * Moves by a drag offset scaled down by mScreenZoom. If the centre would cross the view edge
     * minus the tolerance, the centre is parked on the edge and the offset dropped. Example: width
     * 600, translation 700, view 1080, offset 100 gives 1100 > 1070, so the translation becomes
     * 780.
     */
    public void setPos(int x, int y) {

        int zoomX = (int) (x / mScreenZoom);
        int zoomY = (int) (y / mScreenZoom);

        float translationX = getTranslationX();
        float translationY = getTranslationY();

        if (zoomX + translationX + getLayoutParams().width / 2 > mViewWidth - mEdgeTolerance) {
            translationX = mViewWidth - getLayoutParams().width / 2;
            zoomX = 0;
        } else if (zoomX + translationX + getLayoutParams().width / 2 < mEdgeTolerance) {
            translationX = getLayoutParams().width / 2 * -1;
            zoomX = 0;
        }

        if (zoomY + translationY + getLayoutParams().height / 2 > mViewHeight - mEdgeTolerance) {
            translationY = mViewHeight - getLayoutParams().height / 2;
            zoomY = 0;
        } else if (zoomY + translationY + getLayoutParams().height / 2 < mEdgeTolerance) {
            translationY = getLayoutParams().height / 2 * -1;
            zoomY = 0;
        }

        super.setTranslationX(zoomX + translationX);
        super.setTranslationY(zoomY + translationY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        // With moving disabled or the settings popup open, the whole event is swallowed and no
        // child sees it.
        if (isEnableMove
                && (mListener == null || !mListener.getSettingPopupState())) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null && mListener.getTextInsertMode())
                    mListener.videoTemplateClickCheck(AddVideo.this, true);
                break;
            case MotionEvent.ACTION_UP:
                if (mListener != null && mListener.getTextInsertMode())
                    mListener.videoTemplateClickCheck(AddVideo.this, false);
                break;
            }
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mListener != null && mListener.getTextInsertMode())
                mListener.videoTemplateClickCheck(AddVideo.this, true);
            break;
        case MotionEvent.ACTION_UP:
            if (mListener != null && mListener.getTextInsertMode())
                mListener.videoTemplateClickCheck(AddVideo.this, false);
            break;
        }
        // Returns false so the touch continues to other handlers after the listener is notified.
        return false;
    }

	@Override
	public boolean onTouchEvent(MotionEvent e) {
        // With mActivityState 1, touches do nothing unless the video is playing.
        if (mActivityState == 1) {
            try {
                if (mVideoPlayer == null)
                    return false;
                else if (!mVideoPlayer.isPlaying())
                    return false;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        // A second finger cancels any pending long click.
        if (e.getPointerCount() > 1 && mLongClickHandler != null){
        	mLongClickHandler.removeMessages(delete_btn_id);
        }

        // Raw screen coordinates are used so that moving the view during a drag does not shift the
        // reference point.
        float nowX = e.getRawX();
        float nowY = e.getRawY();

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:

            if (mListener != null) {
                mListener.videoTemplateClickCheck(AddVideo.this, true);
            }

            if (mLongClickHandler != null) {

                mLongClickHandler.removeMessages(delete_btn_id);

                // 재생중에는 롱클릭을 비활성화 한다.
                if ((mVideoPlayer == null || !isPlayingNow()) && !isEditMode) {
                    // The raw x and y travel as arg1 and arg2 and fire after LONG_CLICK_TIME_OUT
                    // unless an up, a move or a second finger removes the message first.
                    Message msg = Message.obtain(mLongClickHandler, delete_btn_id,
                            (int) nowX, (int) nowY);
                    mLongClickHandler.sendMessageDelayed(msg, SkyPenConst.LONG_CLICK_TIME_OUT);
                }
            }

            mStartX = nowX;
            mStartY = nowY;
            mPrevX = nowX;
            mPrevY = nowY;

            // In edit mode a touch in the frame band starts a resize, and a touch elsewhere
            // selects the frame for dragging.
            if (isEditMode) {
                if (detectTouch(e.getX(), e.getY())) {

                    isZoom = true;
                    mFrameView.setActivated(true);
                    mPrevZoomX = nowX;
                    mPrevZoomY = nowY;
                    
                    // mRate is the long side over the short side, at least 1; 800×400 gives 2.0.
                    if(mMainLayout.height > mMainLayout.width){
                        mRate = (float) mMainLayout.height / (float) mMainLayout.width;
                    }else{
                        mRate = (float) mMainLayout.width / (float) mMainLayout.height;
                    }
                }else{
                    mFrameView.setSelected(true);
                }

                return true;
            }

            return true;
        case MotionEvent.ACTION_UP:

            if (mLongClickHandler != null){
                mLongClickHandler.removeMessages(delete_btn_id);
            }

            if (mListener != null) {
                mListener.videoTemplateClickCheck(AddVideo.this, false);
            }

            long diff = e.getEventTime() - e.getDownTime();

            // A tap is under 300 ms and under 20 px on each axis. During playback it toggles the
            // control bar with a fade; otherwise the listener selects this template.
            if (diff < 300 && Math.abs(mStartX - e.getRawX()) < 20 && Math.abs(mStartY - e.getRawY()) < 20) {

                try {
                    if (mVideoPlayer != null && mVideoPlayer.isPlaying())
                        if (mControlBar.getVisibility() == View.GONE) {
                            mAniSet = aniSetting(true);
                            mControlBar.startAnimation(mAniSet);
                            mControlBar.setVisibility(View.VISIBLE);

                        } else {

                            mAniSet = aniSetting(false);
                            mControlBar.startAnimation(mAniSet);
                            mControlBar.setVisibility(View.GONE);
                        }
                    else
                        if (mListener != null) {
                            mListener.videoTemplateSelect(AddVideo.this);

                        }
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }

            }

            // Clears the zoom and drag highlights at the end of every gesture.
            if (isZoom) {
                isZoom = false;
                mFrameView.setActivated(false);
            }
            
            if (mFrameView.isSelected()) {
                mFrameView.setSelected(false);
            }

            return true;
        case MotionEvent.ACTION_MOVE:

            // 터치 좌표가 일정 거리 이상 변경되었을 경우 롱클릭을 취소한다
            if (Math.abs(mStartX - e.getRawX()) < Util.getPxFromDip(mContext, 3) && Math.abs(mStartY
                    - e.getRawY()) < Util.getPxFromDip(mContext, 3)) {

            } else{
                if (mLongClickHandler != null){

                    mLongClickHandler.removeMessages(delete_btn_id);

                }

            }

            // Moving and resizing happen only in edit mode with mActivityState 0 and a created but
            // hidden surface, so not during playback.
            if (mSurfaceView != null && mSurfaceView.getVisibility() != View.VISIBLE)
                if (mActivityState == 0) {
                    if (isEditMode) {

                        if (isZoom) {

                            // break falls through to the final return true.
                            zoomAction(nowX, nowY);
                            break;

                        } else {
                            // Each move is relative to the previous point, which is advanced
                            // afterwards so offsets never accumulate twice.
                            PointF pos = Util.getItemMoveDistance(nowX, nowY, mPrevX, mPrevY);
                            setPos((int) pos.x, (int) pos.y);
                            requestLayout();

                            mPrevX = nowX;
                            mPrevY = nowY;
                        }

                    }
                }

            return true;

        }
        return true;
    }

	/**
	 * Case 0 is the whole box; case 1 is the inside, inset by ex_gap/2 + in_gap/2 + 20 on each
	 * side (50 px at density 2). A touch in the first but not the second lies on the frame band.
	 */
	private boolean isValidTouch(int whichWindow, int x, int y) {

		Rect selectArea = new Rect();

		switch (whichWindow) {

		case 0:
			selectArea.set(0, 0, mMainLayout.width, mMainLayout.height);
			break;
		case 1:
			selectArea.set(ex_gap / 2 + 20 + in_gap / 2, ex_gap / 2 + 20
					+ in_gap / 2, mMainLayout.width - 20 - ex_gap / 2 - in_gap
					/ 2, mMainLayout.height - 20 - ex_gap / 2 - in_gap / 2);
			break;

		}

		return selectArea.contains(x, y);
	}

	/**
	 * Classifies a frame-band touch: mRightOrLeft 1 for the middle, 2 for the left and 3 for the
	 * right; mTopOrBottom 1 for the middle, 4 for the top and 5 for the bottom. Example: in a 600
	 * px box, x = 30 is outside 70..530, and right 570 ≥ left 30 gives 2.
	 */
	private boolean detectTouch(float getX, float getY) {

		int x = (int) getX, y = (int) getY;
		mRightOrLeft = 0;
		mTopOrBottom = 0;

			if (isValidTouch(0, x, y) && !isValidTouch(1, x, y)) {

				int left = x;
				int right = mMainLayout.width - x;
				int top = y;
				int bottom = mMainLayout.height - y;

				// 3&4등분된 뷰의 가운데 두영역을 클릭했을때
				if (x >= 70 && x <= this.getWidth() - 70)
					mRightOrLeft = 1;
				if (y >= 70 && y <= this.getHeight() - 70)
					mTopOrBottom = 1;

				if (mRightOrLeft != 1) {
					if (right >= left) {
						mRightOrLeft = 2;
					} else {
						mRightOrLeft = 3;
					}
				}
				if (mTopOrBottom != 1) {
					if (bottom >= top) {
						mTopOrBottom = 4;
					} else {
						mTopOrBottom = 5;
					}
				}

				return true;
			}

		return false;
	}
	
	/**
	 * Resizes from the grabbed edge. For the left or top edge, a drag outward grows the box and
	 * the translation shifts by the growth, so the opposite side stays put. Example: left edge
	 * dragged from 100 to 60 gives widthGap 40, so width 600 becomes 640 and the box moves 40 px
	 * left.
	 */
	private void zoomAction(float nowX, float nowY) {

        int widthGap = 0, heightGap = 0;
        int leftMargin = (int) getTranslationX();
        int topMargin = (int) getTranslationY();
        // 축소 후 가운데 사각형 좌표
        int afterLeftMargin = leftMargin;
        int afterTopMargin = topMargin;

        // 이전 가운데 사각형 좌표
        int beforeCenterX = leftMargin + mMainLayout.width / 2;
        int beforeCenterY = topMargin + mMainLayout.height / 2;

        if (mRightOrLeft == 3) {
            widthGap = (int) (nowX - mPrevZoomX);
        } else if (mRightOrLeft == 2) {
            widthGap = (int) (mPrevZoomX - nowX);
        }

        if (mTopOrBottom == 4) {
            heightGap = (int) (mPrevZoomY - nowY);
        } else if (mTopOrBottom == 5) {
            heightGap = (int) (nowY - mPrevZoomY);
        }

        // Finger distance is scaled back by the screen zoom before it is applied to layout pixels.
        widthGap = (int) (widthGap / mScreenZoom);
        heightGap = (int) (heightGap / mScreenZoom);

        // Shrinking below the minimum snaps to exactly mMinSize; growing past mMaxSize discards
        // the change for that axis.
        if (mMainLayout.width + widthGap < mMinSize) {
            widthGap = mMinSize - mMainLayout.width;
        } else if (mMainLayout.width + widthGap > mMaxSize) {
            widthGap = 0;
        }

        if (mMainLayout.height + heightGap < mMinSize) {
            heightGap = mMinSize - mMainLayout.height;
        } else if (mMainLayout.height + heightGap > mMaxSize) {
            heightGap = 0;
        }

        // 모서리 영역이면 비율을 유지한 채 4각 줌
        if (mRightOrLeft != 1 && mTopOrBottom != 1) {

            if (mMainLayout.width > mMainLayout.height) {

                if (Math.abs(widthGap) < Math.abs(heightGap)) {
                    widthGap = (int) ((mMainLayout.height + heightGap) * mRate - mMainLayout.width);
                } else {
                    heightGap = (int) ((mMainLayout.width + widthGap) / mRate - mMainLayout.height);
                }

            } else {

                if (Math.abs(widthGap) < Math.abs(heightGap)) {
                    widthGap = (int) ((mMainLayout.height + heightGap) / mRate - mMainLayout.width);
                } else {
                    heightGap = (int) ((mMainLayout.width + widthGap) * mRate - mMainLayout.height);
                }
            }

            // 제한값을 넘어서면 줌이 일어나지 않도록 처리한다.
            if (mMainLayout.height + heightGap < mMinSize || mMainLayout.height + heightGap > mMaxSize
                    || mMainLayout.width + widthGap < mMinSize || mMainLayout.width + widthGap > mMaxSize) {

                widthGap = 0;
                heightGap = 0;
                afterLeftMargin = leftMargin;
                afterTopMargin = topMargin;

            } else {
                if (mRightOrLeft == 2)
                    afterLeftMargin = leftMargin - widthGap;

                if (mTopOrBottom == 4)
                    afterTopMargin = topMargin - heightGap;
            }

            // If either gap rounds to 0, both are dropped, so a corner resize cannot change just
            // one side and drift from the ratio.
            if (widthGap == 0 || heightGap == 0) {
                widthGap = 0;
                heightGap = 0;
                afterLeftMargin = leftMargin;
                afterTopMargin = topMargin;
            }
        }
        // 가장자리 가운데 영역을 선택했을 때는 한 방향으로만 줌
        else {
            // On a middle segment the other axis's gap is already 0, so only one dimension
            // changes.
            if (mRightOrLeft == 2)
                afterLeftMargin = leftMargin - widthGap;

            if (mTopOrBottom == 4)
                afterTopMargin = topMargin - heightGap;
        }

        // 줌 처리후 결과적으로 나오는 사각형의 가로, 세로 길이값을 담는다.
        int afterZoomWidth = mMainLayout.width + widthGap;
        int afterZoomHeight = mMainLayout.height + heightGap;
        
        // 축소 후 가운데 사각형 좌표
        int afterCenterX = afterLeftMargin + afterZoomWidth / 2;
        int afterCenterY = afterTopMargin + afterZoomHeight / 2;

        boolean onEdge = false;
        // If the new centre would cross the view edge, the translation is corrected so the centre
        // stays where it was before, making the box grow or shrink evenly about it.
        if (checkOnEdgeX(afterCenterX) || checkOnEdgeY(afterCenterY)) {
            onEdge = true;
        }
        
        mMainLayout.width += widthGap;
        mMainLayout.height += heightGap;

        // 축소된 길이를 왼쪽과 위로 적용시키기 위해
        setTranslationX(afterLeftMargin);
        setTranslationY(afterTopMargin);

        if (onEdge) {

            if (checkOnEdgeX(afterCenterX)) {

                int gapX = (mMainLayout.width / 2 + afterLeftMargin - beforeCenterX);

                setTranslationX((afterLeftMargin - gapX));

            }

            if (checkOnEdgeY(afterCenterY)) {

                int gapY = (mMainLayout.height / 2 + afterTopMargin - beforeCenterY);

                setTranslationY((afterTopMargin - gapY));

            }
        }

        // The reference point advances only on axes that actually changed, so a blocked drag is
        // measured from where it was last applied.
        if (widthGap != 0)
            mPrevZoomX = nowX;

        if (heightGap != 0)
            mPrevZoomY = nowY;

        setControllLayout(mMainLayout.width, mMainLayout.height);

        requestLayout();
    }

    private void setControllLayout(int width, int height) {
    }

    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 사용할 사이즈의 Holder를 설정한다. 안하면 검은색만 표시될 수 있다.

		try {
			// Relies on preparePlaying having created the player and set its source before the
			// surface was shown; any failure here is only logged.
			mVideoPlayer.setDisplay(holder);
			mVideoPlayer.prepareAsync();

			mVideoPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Rejects a file the player reports as 0 ms long, or one over 10 s
							// longer than a known duration: with 60000 known, 71000 > 70000 is
							// rejected and the box returns to state 0.
							if (mVideoPlayer.getDuration() == 0
									|| (mDuration != 0 
									&& mVideoPlayer.getDuration() > mDuration + EXPLORER_INTERVAL)) {
								if (mSurfaceView != null)
									mSurfaceView.setVisibility(View.GONE);
								mControlBar.setVisibility(View.GONE);
								mPrepareBar.setVisibility(View.GONE);
								mPassedTimeView.setText("00:00:00");
								mProgressBar.setProgress(0);
								mNowState = 0;
								setEditMode(false);
								if (mListener != null)
									mListener.callToast(R.string.not_video);
							} else {
								if (mDuration == 0) {
									// 재생 시간을 모를 때는 처음 준비된 시점에 플레이어에서 가져온다
									mDuration = mVideoPlayer.getDuration();
	                                mProgressBar.setMax(mDuration);
	                                mTotalTime = getPlayTimeString(mDuration);
	                                mTotalTimeView.setText(mTotalTime);
								}
								// With mActivityState 1 the bar stays hidden until a tap shows it.
								if (mActivityState != 1)
									mControlBar.setVisibility(View.VISIBLE);
								mPrepareBar.setVisibility(View.GONE);
								// The thread keeps the player it was given, and is created only
								// when none exists.
								if (mProgressThread == null)
									mProgressThread = new ProgressThread(
											mVideoPlayer, mProgressHandler);
								if (isResume) {
								    String fileExt = Util.getVideoFileExtension(mVideoFileName);

									// .3gp and .mp4 files are only seeked; other extensions are
									// seeked, started for 300 ms and paused again, which blocks
									// the callback's thread for that time.
									if(fileExt.equals(".3gp") || fileExt.equals(".mp4")){
									    mVideoPlayer.seekTo(mNowPosition);
									}else{
									    mVideoPlayer.seekTo(mNowPosition);
									    mVideoPlayer.start();
									    try {
									        Thread.sleep(300);
									    } catch (InterruptedException e) {
									        e.printStackTrace();
									    }
										mVideoPlayer.pause();
									}
									mPauseBtn.setImageResource(R.drawable.video_play_btn);
									// State 3 marks a prepared player paused at the resume point;
									// the pause button then starts it.
									mNowState = 3;
									mControlBar.setVisibility(View.VISIBLE);
								} else {
									startPlaying();
								}
							}

							// Runs for both outcomes, undoing the disable from the play click.
							setPlayEnable(true);
						}
					});

			mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				// Completion goes through the normal stop path, resetting the bar and showing the
				// play button.
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 재생이 완료되면 정지 기능을 사용한다

					stopPlaying();
				}
			});

			mVideoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
				}

				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// The player is dropped with its surface; the next play creates a new one.
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
	}

	/**
	 * Updates the seek-bar range and the total-time label together with the stored value.
	 */
	public void setDuration(int duration) {
	    mDuration = duration;
        mProgressBar.setMax(mDuration);
        mTotalTime = getPlayTimeString(mDuration);
        mTotalTimeView.setText(mTotalTime);
    }

    public void setItemAttr(int attr) {
        mItemAttr = attr;
    }

    public int getItemAttr() {
        return mItemAttr;
    }

    public void setScreenZoomRate(float rate) {
        // Values below 1 are raised to 1, so 0.5 becomes 1 and offsets are never enlarged.
        mScreenZoom = (rate < 1) ? 1 : rate;
    }

    private boolean isCallingState() {

        // Ringing and off-hook both block playback and show the cannot-play toast.
        if (mCallingState == TelephonyManager.CALL_STATE_OFFHOOK
                || mCallingState == TelephonyManager.CALL_STATE_RINGING) {

            if (mListener != null)
                mListener.callToast(R.string.cannot_play);

            return true;
        }

        return false;
    }

    private boolean isLowBatteryLevel() {

        boolean result = false;
        // A level at or below 5 from Util blocks playback with a toast.
        if (Util.getBatteryLevel() <= 5) {
            if (mListener != null)
                mListener.callToast(R.string.low_bat_cannot_run);

            result = true;
        }

        return result;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The parent's constraints are ignored; the box is always measured exactly at
		// mMainLayout's size, which is how zoomAction's edits take effect after requestLayout.
		int widthSize = mMainLayout.width;
		int heightSize = mMainLayout.height;

		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
				MeasureSpec.EXACTLY);

		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
				MeasureSpec.EXACTLY);

		super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

    // 가로 방향 선 인식
    private boolean checkOnEdgeX(int x) {
        // True when the x coordinate lies within mEdgeTolerance of the left or right bound of the
        // host view.
        return x < mEdgeTolerance || x > mViewWidth - mEdgeTolerance;
    }

    // 세로 방향 선 인식
    private boolean checkOnEdgeY(int y) {
        // Same check as checkOnEdgeX, but against the top and bottom bounds.
        return y < mEdgeTolerance || y > mViewHeight - mEdgeTolerance;
    }

    /**
     * Read by onClick; false ignores every button press.
     */
    private boolean mClickEnable = true;

    public void setClickEnable(boolean click_enable){

        mClickEnable = click_enable;

    }

	/**
	 * Reports the long click with type 1 and the raw touch point, unless the frame is activated by
	 * a resize in progress.
	 */
	private class LongClickHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case delete_btn_id:
				if (mListener != null) {
					if (!mFrameView.isActivated()) {
						mListener.addItemLongClick(AddVideo.this, 1, msg.arg1,
								msg.arg2);
					}
				}
				break;
			}

		}
	}
	
	/**
	 * Polls once a second. It posts a position only while mNowState is 2 and the player is
	 * playing, and exits after posting -1 once mThreadFlag is cleared.
	 */
	class ProgressThread extends Thread {
		MediaPlayer mVideo;
		Handler mHandler;

		public ProgressThread(MediaPlayer videoView, Handler handler) {
			mVideo = videoView;
			mHandler = handler;
		}

		@Override
		public void run() {

			while (mHandler != null) {
				if (mThreadFlag) {
				    // 동영상의 재생상태가 확실하게 판단될 때
					if (mNowState == 2) {
						try {
								if (mVideo != null && mVideo.isPlaying()) {
									// The posted value is the current position plus 1000; 4500 ms
									// is sent as 5500, shown as "00:00:05", and clears the
									// handler's over-1000 test.
									Message msg = Message.obtain(mHandler, 0,
											mVideo.getCurrentPosition() + 1000,
											0);
									mHandler.sendMessage(msg);
								}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}

					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// arg1 -1 tells mProgressHandler that the thread is ending.
					Message msg = Message.obtain(mHandler, 0, -1, 0);
					mHandler.sendMessage(msg);
					break;
				}
			}

		}
	}

}
