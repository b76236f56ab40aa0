/*
 * A floating voice-memo widget that records microphone audio into a .3gp file under the cache
 * directory's rec folder, then plays it back with a seek bar and an elapsed/total time readout.
 * The integer mNowState drives everything: 0 nothing recorded, 1 recording, 2 idle with a
 * recording, 3 playing, 4 resume playing; onClick hands each button to a handler that switches on
 * that state. The recorder is built in an AsyncTask while mProgressHandler counts down a watchdog,
 * and a ProgressThread posts one-second ticks that the handler turns into time text and seek-bar
 * moves on the UI thread. Losing audio focus or a phone call stops playback or recording, and
 * clearResource releases the media objects, listeners and views.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AddRecord extends RelativeLayout implements View.OnClickListener, 
		View.OnTouchListener{
	/**
	 * Message code for the recorder-setup watchdog, kept apart from the state codes 1 and 3 that
	 * ProgressThread sends as what.
	 */
	private final static int INIT_RECORDER_MSG = 10;
	/**
	 * Watchdog ticks allowed before setup is abandoned: the first message arrives at once and
	 * raises the count 0→1, then one per second 1→2→3, and the tick at about three seconds gives
	 * up.
	 */
	private final static int INIT_RECORDER_WAIT_TIME = 3;
	
	private Context mContext;
	
	private ViewGroup mRecordingBtnLayout;
	private ViewGroup mPlayingBtnLayout;
	private ViewGroup mDeleteBtnLayout;
	private ViewGroup mProgressLayout;
	private ViewGroup mRerecordBtnLayout;
	private ImageView mRecordBtn;
	private ImageView mPlayBtn;
	private ImageView mStopBtn;
	private ImageView mDeleteBtn;
	private TextView mRecTimeView; 
	private SeekBar mProgressBar;
	private Button mRerecordBtn;

	private ViewGroup mRecMainLayout;
	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;
	private AddRecordListener mListener = null;
	/**
	 * State code read by the handler, the progress thread and every button handler; state 4 means
	 * the player is prepared and positioned at mNowPosition but not yet started.
	 */
	private int mNowState;
	/**
	 * 0 lets the widget be dragged and shows the re-record button; any other value disables
	 * dragging and hides it in playback.
	 */
	private int mActivityState;
	/**
	 * Absolute file path used for all file access, while mRecordFilePath holds only the file name
	 * returned by getRecordFilePath.
	 */
	private String mRecordFullPath;
	private String mRecordFilePath;
	/**
	 * Set one second before the real start in startRecording, so the first tick, sent right away,
	 * already reads 00:01.
	 */
	private long mRecordStartTime;
	private ProgressThread mProgressThread;
	/**
	 * Run flag for the progress thread; it is cleared whenever mProgressThread is nulled, so the
	 * thread leaves its loop on its next check.
	 */
	private boolean mThreadFlag;
	/**
	 * Length as mm:ss; each recording tick rewrites it, and playback shows it as the right half of
	 * "elapsed / total".
	 */
	private String mTotalTime = "00:00";
	/**
	 * Last known playback position in milliseconds; resumePlaying and playBtnClick state 4 start
	 * from it.
	 */
	private int mNowPosition = 0;
	private String mCacheDir;
	/**
	 * Raw screen coordinates of the previous touch, used to turn each move event into a drag
	 * delta.
	 */
	private float mPrevX;
	private float mPrevY;
	/**
	 * Container size; with mMainWidth/mMainHeight (the widget size) it bounds setStartPos and
	 * setPos.
	 */
	private int mViewWidth;
	private int mViewHeight;
	private int mMainWidth;
	private int mMainHeight;
	private boolean isEnableMove = true;
	/**
	 * Set when a seek-bar drag paused a running player, so onStopTrackingTouch knows to start it
	 * again.
	 */
	private boolean mRestartFlag;
	/**
	 * True while the user drags the seek bar; the handler then skips setting progress so the thumb
	 * is not pulled away under the finger.
	 */
	private boolean isExplorer = false;
	/**
	 * Divisor for drag offsets in setPos; setScreenZoomRate keeps it at 1 or more.
	 */
	private float mScreenZoom;
	
	private TelephonyManager mCallManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Last state reported by the call listener; OFFHOOK or RINGING blocks recording and playback
	 * in checkValidState and playBtnClick.
	 */
	private int mCallingState = 0;
	private AudioManager mAudioManager;
	private int mDeleteBtnSize;
	/**
	 * Watchdog counter, reset when the background setup starts and again when it completes.
	 */
	private int mTimeCount = 0;
	
	/**
	 * Gate for onClick and button touch-downs; recordBtnClick clears it while a recorder is being
	 * set up, so repeated taps cannot start a second setup.
	 */
	private boolean mClickEnable = true;
	private AsyncTask<Void, Void, Void> mAsyncTask;
	
	/**
	 * Receives ProgressThread ticks (what is the state, arg1 a position or -1 for reset) and the
	 * watchdog message, and updates the views on the thread that created the widget.
	 */
	Handler mProgressHandler = new Handler()
	{
		public synchronized void handleMessage(Message msg)
		{	
			// After clearResource the views are gone, so late messages are dropped here.
			if(mRecMainLayout == null) return;
			
			// arg1 -1 is ProgressThread's exit message, checked before what because what then
			// holds whatever state was current.
			if(msg.arg1 == -1)
			{
				mProgressBar.setProgress(0);
			}
			else if(msg.what == 1) // recording
			{
				long currentTime = System.currentTimeMillis();
				// Example: the start time lies 1000 ms before the real start, so after 59.2 s of
				// recording recTime is 60200 and the text becomes "01:00".
				long recTime = currentTime - mRecordStartTime;
				
				mTotalTime = getPlayTimeString(recTime);
				setTimeViewText(mTotalTime);
			}
			else if(msg.what == 3) // playing
			{
				// arg1 is position plus 1000 ms; ticks pass only while within the duration rounded
				// up a second, e.g. duration 4500 gives limit 5, and position 3900 (arg1 4900 → 4)
				// passes.
				if(mMediaPlayer != null && 
						(msg.arg1 / 1000) <= ((mMediaPlayer.getDuration() + 1000) / 1000)) 
				{
					try
					{
						if(mMediaPlayer.isPlaying())
						{
							String playTime = getPlayTimeString(msg.arg1);
							
							// A reading of 00:00 leaves the text and bar as they are.
							if(playTime.equals("00:00") == false)
							{
								setTimeViewText(playTime + " /" + " " + mTotalTime);
								if(isExplorer == false)
								{
									// The seek bar counts whole seconds, matching the max that
									// onPrepared sets.
									mProgressBar.setProgress(msg.arg1 / 1000);
								}
							}
							
							mNowPosition = msg.arg1;
						}
					}
					catch(IllegalStateException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if(msg.what == INIT_RECORDER_MSG)
			{
				// Give up if the recorder could not be created within the wait time
				if(mTimeCount >= INIT_RECORDER_WAIT_TIME)
				{
					// Stops further ticks, cancels the background setup, releases any half-built
					// recorder and re-enables the clicks that recordBtnClick disabled.
					mProgressHandler.removeMessages(INIT_RECORDER_MSG);
					if(mAsyncTask != null)
					{
						mAsyncTask.cancel(true);
						mAsyncTask = null;
					}
					if(mMediaRecorder != null)
					{
						mMediaRecorder.release();
						mMediaRecorder = null ;
					}
					if(mListener != null)
					{
						mListener.callToast(R.string.cannot_init_recorder);
					}
					setClickEnable(true);
				}
				else
				{
					// Counts this second and checks again in one second; onProgressUpdate removes
					// the pending message once the recorder is ready.
					mTimeCount++;
					mProgressHandler.sendEmptyMessageDelayed(INIT_RECORDER_MSG, 1000);
				}
			}
		}
	};
	
	/**
	 * When another app takes audio focus, playback stops with a toast, and a recording is finished
	 * and kept (not deleted) with a toast; focus gain is ignored.
	 */
	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
		public void onAudioFocusChange(int focusChange)
		{
			switch(focusChange)
			{
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if(mNowState == 3) // playing
				{
					stopPlaying();
					if(mListener != null)
					{
						mListener.callToast(R.string.other_play_stop_media);
					}
				}
				else if(mNowState == 1) // recording
				{
					finishRecording();
					if(mListener != null)
					{
						mListener.callToast(R.string.other_play_stop_rec);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * viewWidth/viewHeight bound the movement area, width/height size the widget; a nonzero status
	 * marks an existing recording whose length is time, shown in the playback layout.
	 */
	public AddRecord(Context context, int viewWidth, int viewHeight, 
			int width, int height, int status, String time, String cacheDir, int activityState)
	{
		super(context);
		
		mContext = context;

		mNowState = status;
		mTotalTime = time;
		mCacheDir = cacheDir;
		mActivityState = activityState;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mMainWidth = width;
		mMainHeight = height;
		
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(mMainWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		// 30 dp converted to pixels; initView applies it to the delete button, so it is computed
		// before initView runs.
		mDeleteBtnSize = Util.getPxFromDip(mContext, 30);
		
		initView();
		
		// Registers for call-state changes; clearResource unregisters the same listener with
		// LISTEN_NONE.
		mCallManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	mPhoneStateListener = new PhoneStateListener()
    	{
			@Override
			public void onCallStateChanged(int state, String incomingNumber) 
			{
				mCallingState = state;
				
				// Stop playback when a call comes in or is active
				if((mCallingState == TelephonyManager.CALL_STATE_OFFHOOK ||
						mCallingState == TelephonyManager.CALL_STATE_RINGING) && 
						(mNowState == 3 ||
						mNowState == 4) )
				{
					// In state 4 stopPlaying only resets the state to 2 and the layout, because no
					// playback thread is running for it.
					stopPlaying();
				}
			  }
    	};
    	mCallManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	
    	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
 	}

	/**
	 * Inflates the layout, looks up each control, makes this object the click and touch listener
	 * of all five buttons, and picks the initial layout from mNowState before adding the inflated
	 * view as the only child.
	 */
	private void initView()
	{
		// Layout inflater
		mRecMainLayout = (ViewGroup)View.inflate(mContext, R.layout.voice_rec_layout, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mMainWidth, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRecMainLayout.setLayoutParams(layoutParams);
				
		mRecordingBtnLayout = (ViewGroup)mRecMainLayout.findViewById(R.id.rec_btn_layout);
		mPlayingBtnLayout = (ViewGroup)mRecMainLayout.findViewById(R.id.play_btn_layout);
		mDeleteBtnLayout = (ViewGroup)mRecMainLayout.findViewById(R.id.rec_delete_btn_layout);
		mProgressLayout = (ViewGroup)mRecMainLayout.findViewById(R.id.rec_progress_layout);
		mRerecordBtnLayout = (ViewGroup)mRecMainLayout.findViewById(R.id.rerecord_btn_layout);
		mRerecordBtn = (Button)mRerecordBtnLayout.findViewById(R.id.rerec_btn);
		mRerecordBtn.setFocusable(false);
		mRecordBtn = (ImageView)mRecordingBtnLayout.findViewById(R.id.rec_btn);
		mPlayBtn = (ImageView)mPlayingBtnLayout.findViewById(R.id.play_btn);
		mStopBtn = (ImageView)mPlayingBtnLayout.findViewById(R.id.stop_btn);
		mDeleteBtn = (ImageView)mRecMainLayout.findViewById(R.id.rec_delete_btn);
		mRecTimeView = (TextView)mRecMainLayout.findViewById(R.id.rec_time_view);
		mProgressBar = (SeekBar)mProgressLayout.findViewById(R.id.rec_seekbar);
		mProgressBar.incrementProgressBy(1);
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
			}

        	// Grabbing the thumb pauses a running player and remembers to resume; the broad catch
        	// also covers a null or released player.
        	public void onStartTrackingTouch(SeekBar arg0) 
			{
        		isExplorer = true;
        		try
				{
					if(mMediaPlayer.isPlaying())
					{
						mMediaPlayer.pause();
						mRestartFlag = true;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(mListener != null)
				{
					mListener.recordClickCheck(AddRecord.this, true);
				}
        	}

        	public void onStopTrackingTouch(SeekBar seekBar) 
			{
        		// Progress is in seconds, so a drop at 12 seeks to 12000 ms and shows "00:12 /
        		// total".
        		int seekBarMoveTotalTime = (seekBar.getProgress() * 1000);
        		isExplorer = false;
        		if(mMediaPlayer != null)
        		{
        			mMediaPlayer.seekTo(seekBarMoveTotalTime);
        			mNowPosition = seekBarMoveTotalTime;
    				String seekTime =getPlayTimeString(seekBarMoveTotalTime);
    				setTimeViewText(seekTime + " /" + " " + mTotalTime);
    				// Restarts only when the drag itself paused playback, so a player paused by
    				// the play button stays paused.
    				if(mRestartFlag)
    				{
    					try
						{
    						mMediaPlayer.start();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
    					mRestartFlag = false;
    				}
        		}
        		if(mListener != null)
        		{
        			mListener.recordClickCheck(AddRecord.this, false);
        		}
        	}

    	});
		
		// Set mDeleteBtn size.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				mDeleteBtnSize,
				mDeleteBtnSize);
		mDeleteBtn.setLayoutParams(buttonParams);
		
		mRecordBtn.setOnClickListener(this);
		mPlayBtn.setOnClickListener(this);
		mStopBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mRerecordBtn.setOnClickListener(this);
		
		mRecordBtn.setOnTouchListener(this);
		mPlayBtn.setOnTouchListener(this);
		mStopBtn.setOnTouchListener(this);
		mDeleteBtn.setOnTouchListener(this);
		mRerecordBtn.setOnTouchListener(this);
		
		// An existing recording starts in the playback layout
		if(mNowState != 0)
		{
			mRecordingBtnLayout.setVisibility(View.GONE);
			mPlayingBtnLayout.setVisibility(View.VISIBLE);
			
			if(mActivityState == 0)
				mRerecordBtnLayout.setVisibility(View.VISIBLE);
			
			// Any nonzero status becomes 2, so the first play tap goes through preparePlaying.
			mNowState = 2;
		}
		
		setTimeViewText(mTotalTime);
		
		addView(mRecMainLayout);
	}

	/**
	 * Drops any pending setup and recorder, then builds a new MediaRecorder on a background thread
	 * while the watchdog runs; when the task finishes, startRecording runs on the UI thread with
	 * reRecord passed through.
	 */
	private void initMediaRecorder(final boolean reRecord)
	{
		if(mAsyncTask != null)
		{
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		if(mMediaRecorder != null)
		{
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null ;
		}
		
		if(mMediaRecorder == null)
		{
			mAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onProgressUpdate(Void... values) {
					mTimeCount = 0;
					mProgressHandler.removeMessages(INIT_RECORDER_MSG);
					startRecording(reRecord);
				}
				
				@Override
				protected void onPostExecute(Void result) {
					publishProgress(result);
				}

				@Override
				protected Void doInBackground(Void... params) {
					mTimeCount = 0;
					// The watchdog starts before the MediaRecorder constructor, so slow creation
					// that outlasts three ticks is abandoned by the handler.
					mProgressHandler.sendEmptyMessage(INIT_RECORDER_MSG);
					
					mMediaRecorder = new MediaRecorder();
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// 3599000 ms is 59 min 59 s; reaching it finishes the recording and keeps the
					// file through the info listener below.
					mMediaRecorder.setMaxDuration(3599000);
					
					mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						public void onInfo(MediaRecorder mr, int what, int extra) {
							if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
								finishRecording();
						}
					});
					
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Creates the player if needed and hands it the file descriptor; preparePlaying then calls
	 * prepare. The prepared listener seeks to mNowPosition in state 4, otherwise starts from 0,
	 * and sets the seek-bar max in whole seconds rounded up.
	 */
	private void initMediaPlayer()
	{
		FileInputStream is = null;
		// A missing file only shows a toast and leaves mMediaPlayer unchanged.
		if(Util.checkExistFile(mRecordFullPath) == false)
		{
			if(mListener != null)
			{
				mListener.callToast(R.string.not_record);
			}
		}
		else
		{
			if(mMediaPlayer == null)
			{
				mMediaPlayer = new MediaPlayer();
			}
			try
			{
				is = new FileInputStream(new File(mRecordFullPath));
				FileDescriptor fd = is.getFD();
				mMediaPlayer.setDataSource(fd);
				// The finally block closes the stream again; a second close of a FileInputStream
				// has no effect.
				is.close();
			} 
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return;
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					if(mNowState == 4) // resume playing
					{
						mMediaPlayer.seekTo(mNowPosition);
					}
					else
					{
						startPlaying(0);
					}
					// Example: a 4500 ms duration gives (4500 + 1000) / 1000 = 5 steps.
					mProgressBar.setMax((mMediaPlayer.getDuration() + 1000) / 1000);
				}
			});
			// The end of playback releases the player and returns to state 2 via stopPlaying.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}	
			});
		}
	}
	
	/**
	 * Milliseconds to "mm:ss", with hours folded into minutes and fractions dropped: 3725000 ms →
	 * 3725 s → 1 h, 2 min, 5 s → "62:05".
	 */
	private String getPlayTimeString(long nowMilliSec)
	{	
		long recMilliSec = nowMilliSec / 1000;
		long hour = recMilliSec / 3600;
		long min = (recMilliSec % 3600) / 60;
		long sec = (recMilliSec % 3600) % 60 % 60;
		min += (hour * 60);
		String minStr = String.format("%02d", min);
		String secStr = String.format("%02d", sec);
		String playTimeString = minStr + ":" + secStr;
		
		return playTimeString;
	}
	
	/**
	 * Only the delete button is also dimmed to 30% alpha; the other controls just change their
	 * enabled state.
	 */
	public void setButtonEnable(boolean enable)
	{
		mRecordBtn.setEnabled(enable);
		mPlayBtn.setEnabled(enable);
		mStopBtn.setEnabled(enable);
		mDeleteBtn.setEnabled(enable);
		mProgressBar.setEnabled(enable);
		mRerecordBtn.setEnabled(enable);
		
		// alpha value for the dimmed state
		if(enable)
		{
			mDeleteBtn.setAlpha(1.0f);
		}
		else
		{
			mDeleteBtn.setAlpha(0.3f);
		}
	}
		
	/**
	 * State 0 resets the record button and time; states 2 and 4 show the playback layout with stop
	 * hidden and re-record shown only for activity state 0; other values change nothing.
	 */
	public void setRecordLayout(int nowState)
	{
		if(nowState == 0)
		{
			mRecordBtn.setImageResource(R.drawable.record_rec_btn);
			setTimeViewText("00:00");
		}
		else if(nowState == 2 || 
				nowState == 4)
		{
			mRecordingBtnLayout.setVisibility(View.GONE);
			mPlayingBtnLayout.setVisibility(View.VISIBLE);
			
			mPlayBtn.setImageResource(R.drawable.record_play_btn);
			if(mActivityState == 0)
			{
				mStopBtn.setVisibility(View.INVISIBLE);
				mRerecordBtnLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mStopBtn.setVisibility(View.INVISIBLE);
				mRerecordBtnLayout.setVisibility(View.GONE);
			}
			setTimeViewText(mTotalTime);
		}
	}
	
	/**
	 * Hiding also hides the stop button, while showing leaves it as it was.
	 */
	public void setButtonVisible(boolean visibility)
	{
		if(visibility)
		{
			mDeleteBtnLayout.setVisibility(View.VISIBLE);
			mRerecordBtnLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mStopBtn.setVisibility(View.INVISIBLE);
			
			mDeleteBtnLayout.setVisibility(View.GONE);
			mRerecordBtnLayout.setVisibility(View.GONE);
		}
	}
	
	public void setMove(boolean enableMove)
	{
		isEnableMove = enableMove;
	}
	
	public void setListener(AddRecordListener listener)
	{
		mListener = listener;		
	}
	
	/**
	 * Clamps so the widget stays inside the container, e.g. view width 1000, widget 300, x 800 →
	 * 700; negative values become 0.
	 */
	public void setStartPos(float x, float y)
	{
		if((x + mMainWidth) > mViewWidth)
		{
			x = mViewWidth - mMainWidth;
		}
		else if(x < 0.0)
		{
			x = 0.0f;
		}
		
		if((y + mMainHeight) > mViewHeight)
		{
			y = mViewHeight - mMainHeight;
		}
		else if(y < 0.0)
		{
			y = 0.0f;
		}

		setTranslationX(x);
		setTranslationY(y);
	}
	
	/**
	 * Moves by a drag delta divided by the zoom (zoom 2, delta 40 → 20). A move that would cross
	 * an edge loses its delta and snaps to that edge, so the listener hears of it only while the
	 * widget actually moves.
	 */
	public void setPos(float offsetX, float offsetY)
	{
		offsetX = offsetX / mScreenZoom;
		offsetY = offsetY / mScreenZoom;
		float nowx = getTranslationX();
		float nowy = getTranslationY();

		if((nowx + offsetX) < 0.0f)
		{
			offsetX = 0.0f;
			nowx = 0.0f;
		}
		else if((nowx + offsetX + getWidth()) > (mViewWidth))
		{
			offsetX = 0.0f;
			nowx = mViewWidth - getWidth();
		}
		
		if((nowy + offsetY) < 0.0f)
		{
			offsetY = 0.0f;
			nowy = 0.0f;
		}
		else if((nowy + offsetY + mRecMainLayout.getHeight()) > (mViewHeight))
		{
			offsetY = 0.0f;
			nowy = mViewHeight - mRecMainLayout.getHeight();
		}
		
		if(Float.compare(offsetX, 0.0f) != 0 || Float.compare(offsetY, 0.0f) != 0)
		{
			if(mListener != null)
			{
				mListener.recordPosChanged();
			}
		}
	
		float posX = nowx + offsetX;
		float posY = nowy + offsetY;
		
		// When the widget is scaled, the translation is multiplied by the scale factors.
		if(Float.compare(getScaleX(), 1.0f) != 0)
		{
			posX *= getScaleX();
			posY *= getScaleY();
		}

		setTranslationX(posX);
		setTranslationY(posY);
	}

	/**
	 * Sets only the full path; the file name from setRecordFilePath is left as it was.
	 */
	public void setPathOnlyForView(String fullPath)
	{
		mRecordFullPath = fullPath;
	}

	public void setRecordFilePath(String path)
	{
		mRecordFilePath = path;
		// Example: "123.3gp" becomes cacheDir + "/rec/123.3gp", the same folder startRecording
		// writes to.
		mRecordFullPath = mCacheDir + "/rec" + "/" + path;
	}
	public String getRecordFilePath()
	{
		return mRecordFilePath;
	}
	
	public int getRecordState()
	{
		return mNowState;
	}
	
	public String getRecordTime()
	{
		return mTotalTime;
	}
	
	public int getNowPosition()
	{
		return mNowPosition;
	}
	
	private void deleteBtnClick()
	{
		if(mListener != null)
		{
			mListener.addRecordDelete(AddRecord.this);
		}
	}
	
	/**
	 * In state 2 the stop control asks the listener for a re-record confirmation after the call,
	 * media, storage and battery checks; in any other state it stops playback.
	 */
	private void stopBtnClick(int state)
	{
		if(state == 2)
		{
			if(mListener != null)
			{
				if(checkValidState(true)) {
					mListener.callRerecordPopup(this);
				}
			}
		}
		else 
		{
			stopPlaying(); 
		}
	}

	// Playback can start from both the resume state and the resume playing state.
	private void playBtnClick(int state)
	{
		// State 2 prepares from the start and the prepared listener starts it; state 3 toggles
		// pause and resume on the same player and refuses to resume during a call; state 4 starts
		// the player that resumePlaying already prepared and positioned.
		switch(state)
		{
		case 2: // resume
		{
			if(checkValidState(false))
			{
				// preparePlaying returns false when the file is missing or prepare throws.
				if(!preparePlaying(0))
				{
					if(mListener != null) 
					{
						mListener.callToast(R.string.not_record);
					}
				}
			}
		}
		break;
		
		case 3: // playing
		{
			if(mMediaPlayer != null) 
			{
				try
				{
					if(mMediaPlayer.isPlaying())
					{
						mMediaPlayer.pause();
						mPlayBtn.setImageResource(R.drawable.record_play_btn);
					}
					else
					{
						if(mCallingState != TelephonyManager.CALL_STATE_OFFHOOK &&
								mCallingState != TelephonyManager.CALL_STATE_RINGING)
						{
							mMediaPlayer.start();
							mPlayBtn.setImageResource(R.drawable.record_pause_btn);
						}
						else
						{
							if(mListener != null) 
							{
								mListener.callToast(R.string.cannot_play);
							}
						}
					}
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
		break;
		
		case 4: // resume playing
		{
			if(checkValidState(false))
			{
				startPlaying(mNowPosition);
			}
		}
		break;
		}
	}
	
	private void recordBtnClick(int state)
	{
		switch(state)
		{
		case 0: // none
		{
			// Clicks stay off until startRecording or the watchdog turns them back on, or at once
			// if the checks fail.
			setClickEnable(false);
			if(checkValidState(true))
			{
				initMediaRecorder(false);
			}
			else
			{
				setClickEnable(true);
			}
		}
		break;
		
		case 1: // recording
		{
			finishRecording();
		}
		break;
		}
	}
	
	/**
	 * Enters state 4: shows the saved position and prepares the player, which onPrepared seeks but
	 * does not start; e.g. 12500 ms gives bar 12 and "00:12 / total".
	 */
	public void resumePlaying(int seekPosition)
	{
		mPlayBtn.setImageResource(R.drawable.record_play_btn);
		mStopBtn.setImageResource(R.drawable.record_stop_btn);
		mStopBtn.setVisibility(View.VISIBLE);
		mRerecordBtnLayout.setVisibility(View.GONE);
		mNowPosition = seekPosition;
		
		mProgressLayout.setVisibility(View.VISIBLE);     
		mProgressBar.setProgress(seekPosition / 1000);
		
		String currentTime = getPlayTimeString(mNowPosition);
		setTimeViewText(currentTime + " /" + " " + mTotalTime);
		
		mNowState = 4;
		
		setKeepScreenOn(true);
		
		preparePlaying(mNowPosition);
	}
	
	/**
	 * Returns true only when prepare succeeded; playback itself is started or positioned by the
	 * prepared listener set in initMediaPlayer.
	 */
	private boolean preparePlaying(int nowPosition)
	{
		boolean ret = false;
		
		if(Util.checkExistFile(mRecordFullPath))
		{
			if(mMediaPlayer == null)
			{
				initMediaPlayer();
			}
			
			try
			{
				mMediaPlayer.prepare();
				ret = true;
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Takes audio focus, gives the current player a fresh progress thread, starts playback from
	 * wherever the player stands, updates the controls, and starts the thread; seekPosition only
	 * sets mNowPosition and the shown time.
	 */
	private void startPlaying(int seekPosition)
	{
		if(mMediaPlayer != null)
		{
			if(mAudioManager != null)
			{
				mAudioManager.requestAudioFocus(
						mAudioFocusChangeListener,
						AudioManager.STREAM_MUSIC, 
						AudioManager.AUDIOFOCUS_GAIN);
			}
			
			// Replace a running progress thread with a new one for this player
			if(mProgressThread != null && mProgressThread.isAlive())
			{
				// A thread holds the player it was created with, and a Thread can be started only
				// once, so a new one is made for each playback. Replacing mProgressThread makes the
				// old one send its reset message and exit.
				mProgressThread.interrupt();
				mThreadFlag = false;
				mProgressThread = null;
			}
			
			if(mProgressThread == null)
			{
				mProgressThread = new ProgressThread(mMediaPlayer,
						mProgressHandler);
			}
			
			// The player is started before the thread, so the thread's first tick finds it
			// playing.
			mMediaPlayer.start();
			
			mNowPosition = seekPosition;
			mNowState = 3;
			mPlayBtn.setImageResource(R.drawable.record_pause_btn);
			mStopBtn.setImageResource(R.drawable.record_stop_btn);
			mStopBtn.setVisibility(View.VISIBLE);
			mProgressLayout.setVisibility(View.VISIBLE);
			mRerecordBtnLayout.setVisibility(View.GONE);
			
			String currentTime = getPlayTimeString(mNowPosition);
			setTimeViewText(currentTime + " /" + " " + mTotalTime);
				
			if(mProgressThread != null)
			{
				if(mProgressThread.isAlive() == false)
				{
					try
					{
						mThreadFlag = true;
						mProgressThread.start();
					}
					catch(IllegalThreadStateException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			setKeepScreenOn(true);
		}
	}
	
	/**
	 * Releases the player and returns to state 2; from state 4 no thread is stopped, from other
	 * states the progress thread is stopped, which also resets the bar through its exit message.
	 */
	public void stopPlaying()
	{
		if(mAudioManager != null)
		{
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}
		if(mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if((mNowState == 4))
		{
			mNowState = 2;
		}
		else
		{
			mNowState = 2;
			if(mProgressThread != null && mProgressThread.isAlive())
			{
				mProgressThread.interrupt();
				mThreadFlag = false;
				mProgressThread = null;
			}				
		}
		
		mProgressBar.setProgress(0);
		mProgressLayout.setVisibility(View.GONE);
		
		setKeepScreenOn(false);
		setRecordLayout(mNowState);
	}

	/**
	 * Stops and releases the recorder and deletes the file at mRecordFullPath, which
	 * startRecording pointed at the new recording. stop throws a RuntimeException when nothing
	 * valid was recorded; catching it lets release still run. Time and state reset only when a
	 * recorder existed.
	 */
	public void cancelRecording()
	{
		if(mAudioManager != null)
		{
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}
		if(mMediaRecorder != null)
		{
			try
			{
				mMediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
			
			mTotalTime = "00:00";
			mNowState = 0;
		}
		
		if(mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mThreadFlag = false;
			mProgressThread = null;
		}
		setKeepScreenOn(false);
		
		Util.removeFile(mRecordFullPath);
	}
	
	/**
	 * Keeps the recorded file: stops and releases the recorder, ends the ticks, and shows the
	 * playback layout in state 2.
	 */
	public void finishRecording()
	{
		if(mAudioManager != null)
		{
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}
		if(mMediaRecorder != null)
		{
			try
			{
				mMediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		mNowState = 2;
		if(mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();          
			mThreadFlag = false;
			mProgressThread = null;
		}
		
		setKeepScreenOn(false);
	
		setRecordLayout(mNowState);
	}
	
	private void startRecording(final boolean reRecord)
	{
		long currentTime = System.currentTimeMillis(); 
		String tempFilePath = mCacheDir + "/rec";
		// Files are named by the current time in milliseconds, so each recording gets a new name
		// in the rec folder.
		final String fileName = String.valueOf(currentTime) + ".3gp"; 
		final String fullName = tempFilePath + "/" + fileName;
		Util.makeDir(tempFilePath);
		 
		// -1 means success; otherwise it holds the toast string id: audio_init_fail for state or
		// I/O errors, audio_try_again for other runtime errors.
		int result = -1;

		if(mMediaRecorder != null)
		{
			if(mAudioManager != null)
			{
				mAudioManager.requestAudioFocus(
						mAudioFocusChangeListener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			}
			mMediaRecorder.setOutputFile(fullName);
			// IllegalStateException is a RuntimeException, so its catch must come before the
			// RuntimeException one to get its own message.
			try
			{
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				mRecordStartTime = System.currentTimeMillis() - 1000;
			} 
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				result = R.string.audio_init_fail;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				result = R.string.audio_init_fail;
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
				result = R.string.audio_try_again;
			}
			
			if(result != -1)
			{
				// A failed start deletes the partial file and leaves the previous recording and
				// paths untouched.
				Util.removeFile(fullName);
				mListener.callToast(result);
				setClickEnable(true);
			}
			else
			{	
				if(reRecord)
				{
					// The old file is deleted only after the new recording has started, so a
					// failed re-record keeps it.
					Util.removeFile(mRecordFullPath);
					mRerecordBtnLayout.setVisibility(View.GONE);
				}
				mRecordFullPath = fullName;
				mRecordFilePath = fileName;
				mNowState = 1; // recording
				if(mProgressThread == null)
				{
					// Recording ticks read only the clock, so this thread needs no player.
					mProgressThread = new ProgressThread(null, mProgressHandler);
				}
				
				if(mPlayingBtnLayout.getVisibility() == View.VISIBLE)
				{
					mPlayingBtnLayout.setVisibility(View.GONE);
					mRecordingBtnLayout.setVisibility(View.VISIBLE);
				}
				
				mRecordBtn.setImageResource(R.drawable.record_stop_btn);
				mStopBtn.setVisibility(View.INVISIBLE);
				if(mProgressThread != null)
				{
					if(mProgressThread.isAlive() == false)
					{
						try
						{
							mThreadFlag = true;
							mProgressThread.start();
						}
						catch(IllegalThreadStateException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				setKeepScreenOn(true);
				setClickEnable(true);
			}
		}
		else {
			mListener.callToast(R.string.cannot_init_recorder);
			setClickEnable(true);
		}
	}	
	
	/**
	 * Nulls the views first so late handler messages are dropped, then releases the recorder and
	 * player, stops the thread, cancels setup, gives up audio focus, unregisters the call listener
	 * and recycles the child views.
	 */
	public void clearResource()
	{
		mContext = null;
		mRecMainLayout = null;
		mRecordingBtnLayout = null;
		mPlayingBtnLayout = null;
		mProgressLayout = null;
		mRerecordBtnLayout = null;
		mRecordBtn = null;
		mPlayBtn = null;
		mStopBtn = null;
		mDeleteBtn = null;
		mRecTimeView = null;
		mProgressBar = null;
		mRerecordBtn = null;

		if(mMediaRecorder != null)
		{
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if(mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		mListener = null;
			
		if(mProgressThread != null)
		{
			// The flag is cleared before the interrupt, so the woken thread sees it and leaves its
			// loop.
			mThreadFlag = false;
			mProgressThread.interrupt();
			mProgressThread = null;
		}
		
		if(mAsyncTask != null)
		{
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		
		mRecordFullPath = null;
		mRecordFilePath = null;
		mTotalTime = null;
		if(mAudioManager != null)
		{
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}
		mAudioManager = null;
		if(mCallManager != null)
		{
			mCallManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		mCallManager = null;
		mCacheDir = null;
		mProgressHandler = null;
		RecycleUtils.recursiveRecycle(this);
		removeAllViews();
		System.gc();
	}

	/**
	 * While moving is disabled or the listener reports its settings popup open, the widget and its
	 * buttons ignore every touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		if(isEnableMove == false || 
				(mListener != null && mListener.getSettingPopupState()))
		{
			return false;
		}
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Raw coordinates are used so deltas stay correct while the widget itself moves; returning
	 * true keeps the move and up events coming after a down.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		float curX = event.getRawX();
		float curY = event.getRawY();

		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			if(mListener != null)
			{
				mListener.recordClickCheck(AddRecord.this, true);
			}
			mPrevX = curX;
			mPrevY = curY;
		}
		break;
		
		case MotionEvent.ACTION_MOVE:
		{
			if(mActivityState == 0)
			{
				PointF distance = Util.getItemMoveDistance(curX, curY, mPrevX, mPrevY);
				// Deltas are cut to whole pixels before setPos scales them by the zoom.
				setPos((int)distance.x, (int)distance.y);
				requestLayout();
				mPrevX = curX;
				mPrevY = curY;
			}
		}
		break;
		
		case MotionEvent.ACTION_UP:
		{
			if(mListener != null)
			{
				mListener.recordClickCheck(AddRecord.this, false);
			}
		}
		break;
		}
		
		return true;
	}
	
	/**
	 * Routes each button to its handler with the current state; taps are ignored while a recorder
	 * is being set up.
	 */
	public void onClick(View v) 
	{
		if(mClickEnable == false) {
			return;
		}
		
		switch(v.getId())
		{	
		case R.id.stop_btn:
		{
			stopBtnClick(mNowState);
		}
		break;

		case R.id.rec_btn:
		{
			recordBtnClick(mNowState);				
		}
		break;
		
		case R.id.play_btn:
		{
			playBtnClick(mNowState);
		}
		break;
		
		case R.id.rec_delete_btn:
		{
			deleteBtnClick();
		}
		break;
		
		case R.id.rerec_btn:
		{
			if(mListener != null)
			{
				if(checkValidState(true)) {
					mListener.callRerecordPopup(this);
				}
			}
		}
		break;
		}
	}
	
	/**
	 * Reports button press and release to the listener; while clicks are disabled the down is
	 * consumed so no click follows, otherwise false lets the button's own click handling run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(mClickEnable) {
				if(mListener != null)
				{
					mListener.recordClickCheck(AddRecord.this, true);
				}
			} else {
				return true;
			}
			break;
		
		case MotionEvent.ACTION_UP:
			if(mListener != null)
			{
				mListener.recordClickCheck(AddRecord.this, false);
			}
			break;
		}
		
		return false;
	}
	
	/**
	 * Ticks once a second while mThreadFlag is set, sending the current state as what. For
	 * playback, arg1 is the position plus one second. interrupt only cuts the sleep short, and the
	 * loop ends on the flag or once this thread is no longer mProgressThread.
	 */
	class ProgressThread extends Thread
	{
		MediaPlayer mPlayer;
		Handler mHandler;
		
		public ProgressThread(MediaPlayer player, Handler handler)
		{
			mPlayer = player;
			mHandler = handler;
		}
		public synchronized void run()
		{
			while(mHandler != null)
			{
				// Comparing with mProgressThread lets a replaced thread exit even though the flag
				// has been set again for its successor.
				if(mThreadFlag && mProgressThread == this) 
				{
					if(mNowState == 1) // recording
					{
						mHandler.sendEmptyMessage(mNowState);
					}
					else if(mNowState == 3) // playing
					{
						try
						{
							if(mPlayer != null && mPlayer.isPlaying())
							{
								Message msg = Message.obtain(mHandler,
										mNowState, mPlayer.getCurrentPosition() + 1000, 0);
								mHandler.sendMessage(msg);
							}
						}
						catch(IllegalStateException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Reset the progress bar and end the thread
					Message msg = Message.obtain(mHandler,
							mNowState, -1, 0);
					mHandler.sendMessage(msg);

					break;
				}
				
				try
				{
					sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// Zoom rates below 1 are treated as 1.
	public void setScreenZoomRate(float zoomRate)
	{
		if(zoomRate < 1.0f)
		{
			mScreenZoom = 1.0f;
		}
		else
		{
			mScreenZoom = zoomRate;
		}
	}
	
	/**
	 * A trailing space is added and the whole text is bolded; after clearResource nothing happens.
	 */
	private void setTimeViewText(String time)
	{
		if(mRecTimeView != null)
		{
			SpannableString styledText = new SpannableString(time + " ");
			styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, styledText.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			mRecTimeView.setText(styledText);
		}		
	}

	/**
	 * Waits 500 ms on the calling thread, releases the player, then sets up a recorder with
	 * reRecord true, so the old file goes only once the new recording starts.
	 */
	public void reRecording()
	{
		try
		{
			 Thread.sleep(500);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		if(mMediaPlayer != null) 
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if(checkValidState(true))        // Recording 가능한 상태인지 체크한다.
		{
			initMediaRecorder(true);
		}
	}

	/**
	 * Asks the listener about other media activity: 2 playing audio, 1 recording, 3 playing video
	 * each block with a toast chosen by rec; any other answer, or no listener, returns false.
	 */
	private boolean isMediaPlayingNow(boolean rec) {
		boolean result = false;
		if(mListener != null) 
		{
			int playState = mListener.mediaPlayingCheck(2, AddRecord.this);
			if(playState == 2) { // playing audio
				result = true;
				if (rec) {
					mListener.callToast(R.string.playing_record);
				} else {
					mListener.callToast(R.string.playing_state);
				}
			} else if(playState == 1) { // recording
				result = true;
				mListener.callToast(R.string.recording_state);
			} else if(playState == 3) { // playing video
				result = true;
				if (rec) {
					mListener.callToast(R.string.playing_video);
				} else {
					mListener.callToast(R.string.playing_state);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks run in order and the first failure shows a toast and returns false: call state, other
	 * media, then for recording only storage space and a battery level of 5% or less.
	 */
	private boolean checkValidState(boolean rec) {
		boolean result = true;
		
		if(mCallingState == TelephonyManager.CALL_STATE_OFFHOOK ||
				mCallingState == TelephonyManager.CALL_STATE_RINGING)
		{
			result = false;
			if(mListener != null)
			{
				if (rec) {
					mListener.callToast(R.string.cannot_record);
				} else {
					mListener.callToast(R.string.cannot_play);
				}
			}
		}
		else if(isMediaPlayingNow(rec)) {
			result = false;
		} else {
			if (rec) {
				if(Util.checkEmptySdcardSpace())     // 저장공간이 부족한지 체크한다. True 이면 부족한 상태
				{
					result = false;
					if(mListener != null)
					{
						mListener.callToast(R.string.internal_full);
					}
				} else {
					if(Util.getBatteryLevel() <= 5)    // 배터리가 부족한 상태인지 체크한다. True 이면 부족한 상태(5%)
					{
						result = false;
						if(mListener != null)
						{
							mListener.callToast(R.string.low_bat_cannot_run);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Ignored after clearResource, when the button is gone.
	 */
	public void setRerecBtnText(int resId) {
		if(mRerecordBtn != null) {
			mRerecordBtn.setText(resId);
		}
	}
	
	/**
	 * Called by the listener as well as internally; false makes onClick and button touch-downs do
	 * nothing.
	 */
	public void setClickEnable(boolean enable) {
		mClickEnable = enable;
	}
}
