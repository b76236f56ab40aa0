/*
 * Shows one memo page together with a second temporary page and manages the confirmation and
 * slideshow dialogs around them. Each page's data is loaded from a directory through
 * Util.loadData, and its voice recordings and video are rebuilt as views. The two sets of methods
 * mirror each other. The current page uses mDir, mMemoData, mRecord, mAddVideo and mCurrSubLayout.
 * The temporary page uses mTempDir, mTempMemoData, mTempRecord, mTempAddVideo and mNextSubLayout.
 * Every add method first removes that page's earlier views, so calling it twice does not stack
 * duplicates.
 */
package com.almero.app.skypen_extend.fragment;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.CustomArrayAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.List;

public class SkyPenViewFragment extends Fragment implements SensorEventListener, View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener, AddText.ViewListener, SkyPenViewLayout.Callback
{ 	
	/**
	 * Parsed data of the shown page; whenever it is replaced, clearAll is called on the old object
	 * first.
	 */
	private SkyPenDataNormalByte   mMemoData;
	private SkyPenDataNormalByte   mTempMemoData;
	private String  mDir;
	private String  mTempDir;
	/**
	 * mCount is the number of pages and mPosition the shown page's position among them, kept below
	 * mCount; mCurrIndex is the id found for that position through getIdByPosition.
	 */
	private int     mCount;
	private int     mPosition;
	private int     mCurrIndex;
	/**
	 * Id of the folder's first page; when it equals mCurrIndex, the shown page is the first page.
	 */
	private int     mCurrFolderIndex;
	private boolean mCheckFavorite;
	private boolean mIsPickMode;
	public  boolean mCheckAlarm;
	
	private Callback mCallBack;
	private Toast  mToast;
	
	/**
	 * Record views currently attached to mCurrSubLayout (mTempRecord to mNextSubLayout); the
	 * remove methods walk these lists to detach and release them.
	 */
	private List<AddRecord> mRecord;
	private List<AddRecord> mTempRecord;
	private AddVideo mAddVideo;
	private AddVideo mTempAddVideo;
	
	/**
	 * Set by the slideshow dialog's spinners and read when its Done button is pressed.
	 */
	private int      mSelectedEffect;
	private int      mAniDelayTime;
	private int      mAniDuration;
	private boolean  mAniRepeat;
	private AlertDialog mAniPopup;
	private AlertDialog mDeletePopup;
	private AnimationSet mAnimSet;
		
	private ImageButton mFavoritBtn;
	
	/**
	 * Passed, truncated to int, as the first two size arguments of every AddRecord and AddVideo
	 * built here.
	 */
	private float    mImgW;        
	private float    mImgH;  
	
	private boolean mTablet;
	private boolean mWideDisplay;
	
	/**
	 * Parent layouts: components of the current page go into mCurrSubLayout, those of the
	 * temporary page into mNextSubLayout.
	 */
	private ViewGroup mCurrSubLayout;
	private ViewGroup mNextSubLayout;
	
	/**
	 * Implemented by the host; the delete dialog calls onMemoViewDeleteMemo,
	 * onMemoViewUpdateFolderId, onMemoViewNoMemo and onMemoDelete.
	 */
	public interface Callback {
		public abstract void onMemoViewInitCallBack();		
        public abstract void onMemoViewAniSet(int time);
		public abstract void onMemoViewAniStop();
        public abstract void onMemoViewMemoChange(int time);        
        public abstract void onMemoViewUpdateFolderId(int folderId, int pageId);
        public abstract void onMemoViewPageClick();
        public abstract void onMemoViewNoMemo();
        public abstract void onMemoViewDeleteMemo(int index);
        public abstract void onMemoViewMoveVnote(int savetype);
        public abstract int getActionbarButtonWidth();

        public abstract void onMemoMenuInitCallBack(boolean refreshflag);
        public abstract void onMemoRefreshList();
        public abstract void onMemoMenuClick();
        public abstract void onMemoDelete();        
	}	
	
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
				// are stopped and detached first.
				setAddedComponent(false);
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
                // first-page favorite is refreshed, the alarm is reset and a toast is shown.
                mCallBack.onMemoDelete();

				Util.updateFirstPageFavorite(getActivity(), mCurrFolderIndex);
				resetAlarm();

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
}
