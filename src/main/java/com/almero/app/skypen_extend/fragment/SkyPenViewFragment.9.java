/*
 * Shows one memo page at a time in a zoomable, pannable view and exports it as an image, text, PDF
 * or zipped memo folder. Two page layouts alternate: the current page is shown while the next one
 * is prepared in the "next"/"temp" fields, and onSwitchFinish swaps the two sets so the prepared
 * page becomes current. Zoom and pan live in shared float fields; setZoomInit computes them, and
 * setZoomData/setNextZoomData/setTransData apply them to the layouts and the preview thumbnail.
 * The host activity is told about memo changes, deletions and menu state through the Callback
 * interface.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AniPopup;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;

import java.io.File;
import java.util.Calendar;
import java.util.List;

// Fragment that displays a memo's pages and exports them.
public class SkyPenViewFragment extends Fragment
		implements SensorEventListener, View.OnClickListener, View.OnTouchListener, AddRecordListener,
					AddVideoListener, AddText.ViewListener, 
					SkyPenViewLayout.Callback{

    /**
     * Folder and list position of the memo now on screen; onSwitchFinish overwrites both from
     * mTempDir and mTempPosition.
     */
    private String mDir;
    private int mPosition;

	private String mPdfFilePath;
	private Toast mToast;
	private AlertDialog mOpenFolderPopup;
    /**
     * Alarm flag for the current memo; onSwitchFinish refreshes it only when the memo's alarm time
     * is still in the future.
     */
    public boolean mCheckAlarm;

    // Preview
	private AniPopup mTransPopup;
	private AnimationSet mTransAniset;
	/**
	 * mMinZoom is the scale that fits the page to the available width, mZoom the committed scale,
	 * and mTempZoom the scale actually applied to the layouts; mTransX/mTransY are the
	 * translations applied with it.
	 */
	private float mImgW, mImgH, mMinZoom, mZoom, mTempZoom, mTransX, mTransY, mNextTransX, mTransYOffset, mTransXOffset;
    private boolean mTablet, mWideDisplay;
	
	//Record
	private List<AddRecord> mRecord;
	
	// Video Player
	private AddVideo mAddVideo;
	/**
	 * Id of the current memo, derived from mPosition in onSwitchFinish and reported through
	 * onMemoViewMemoChange.
	 */
	private int mCurrIndex;
	
	// ViewPager
	private ViewGroup mMainLayout, mCurrSubLayout, mNextSubLayout, mCurrImageView, mNextImageView;
	/**
	 * The two layouts trade roles on every finished switch, so neither field permanently owns a
	 * particular view instance.
	 */
	private SkyPenViewLayout mCurrMainLayout, mNextMainLayout;
	private SkyPenPreviewImage mPreviewImage;
	
	//Temp Data
	private SkyPenDataNormalByte mTempMemoData, mMemoData;
	/**
	 * Position and folder of the page being prepared; they become mDir/mPosition only once a
	 * switch finishes.
	 */
	private String mTempDir;
	private int mTempPosition;
	private AddVideo mTempAddVideo;
	private List<AddRecord> mTempRecord;
	/**
	 * mAddItems belongs to the current page and mTempAddItems to the prepared one; they are
	 * swapped together with the layouts.
	 */
	private List<AddItemParent> mAddItems, mTempAddItems;
	
	// Interface
	private Callback mCallBack;
	
	// Navigation
	private ImageButton mNaviHideBtn, mNaviBackBtn, mNaviMenu;
	
	/**
	 * Implemented by the host so this fragment can report memo changes, deletions, animation state
	 * and menu clicks without knowing the host's type.
	 */
	public interface Callback{
        public abstract void onMemoMenuInitCallBack(boolean set);
        public abstract void onMemoDelete();
        public abstract void onMemoRefreshList();
        public abstract void onMemoViewInitCallBack();
        public abstract void onMemoViewPageClick();
        public abstract void onMemoViewAniStop();
        public abstract void onMemoViewAniSet(int addTab);
        public abstract int getActionbarButtonWidth();
        public abstract void onMemoViewNoMemo();
        public abstract void onMemoViewMoveVnote(int dir);
        public abstract void onMemoViewDeleteMemo(int id);
        public abstract void onMemoViewUpdateFolderId(int dir, int id);
        public abstract void onMemoViewMemoChange(int id);
        public abstract void onMemoMenuClick();
	};

	/**
	 * Runs a capture of the current page; it is posted to the page layout so it executes on the UI
	 * thread after pending layout work.
	 */
	class MemoCaptureRunable implements Runnable {

		/**
		 * Only state 2 (save as image) does anything; any other value leaves msg at -1, so no
		 * toast is shown.
		 */
		int captureState = -1;

		public MemoCaptureRunable(int state){
			
			captureState = state;
		}
		
        @Override
        public void run() {
            // A page layout with no child has nothing to capture, so the run ends silently.
            View View = mCurrMainLayout.getChildAt(0);
			Uri uri = null;
            int msg = -1;
            if(View != null){
				// 2: save the current page as an image
				if(captureState == 2){
					uri = shareFileSave();
                    if(uri != null){
                        msg = R.string.file_save;
					    getActivity().sendBroadcast(new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
                        showOpenFolderPopup();
    				}else{
                        msg = R.string.file_savefail;
    				}
				}
            }
            // Success is reported by the open-folder popup instead of a toast, so only the failure
            // message reaches Util.callToast.
            if((msg !=-1) && (msg != R.string.file_save)){
                Util.callToast(mToast, msg);
            }
        }
	}
	
	/**
	 * Returns 0 when nothing plays, 1 or 2 depending on the first record found in state 1, 3 or 4,
	 * and 3 when the video is playing, which overrides any record result. For a record in state 4
	 * with Id other than 1, state becomes 2 only if that record is not the Record passed in;
	 * either way the scan stops there.
	 */
	@Override
	public int mediaPlayingCheck(int Id, RelativeLayout Record){
		int state = 0;
		AddRecord Rec;
		if(mRecord != null && !mRecord.isEmpty()){
			for (int i = 0; i < mRecord.size(); i++) {
				Rec = mRecord.get(i);
				if(Rec.getRecordState() == 3){
					state = 2;
					break;
				}else if(Rec.getRecordState() == 1){
					state = 1;
					break;
				}else if(Rec.getRecordState() == 4){
					if(Id == 1){
						state = 2;
						break;
					}else{
						if(!Rec.equals(Record))
							state = 2;
						break;
					}
				}
			}
		}
		
		if(mAddVideo != null &&  mAddVideo.isPlayingNow()){
			state = 3;
		}

		return state;                                                                                                                                 
	}

	/**
	 * Cancelling the running animation first keeps an earlier scale or pan animation from
	 * finishing on top of the new target. With isAni the change runs over 200 ms and
	 * setMotionLock(true) is called; otherwise the values are applied at once.
	 */
	public void setZoomData(boolean isTrans, boolean isAni){
		
		
		mCurrMainLayout.animate().cancel();
		if(isAni){
			if(isTrans){
				mCurrMainLayout.animate().scaleX(mTempZoom).scaleY(mTempZoom)
											.translationX(mTransX).translationY(mTransY)
											.setInterpolator(new DecelerateInterpolator()).setDuration(200);
				
			}else{
				mCurrMainLayout.animate().scaleX(mTempZoom).scaleY(mTempZoom)
						.setInterpolator(new DecelerateInterpolator()).setDuration(200);
			}
			setMotionLock(true);
		}else{
			if(isTrans){
				mCurrMainLayout.setTranslationX(mTransX);
				mCurrMainLayout.setTranslationY(mTransY);
			}
			mCurrMainLayout.setScaleX(mTempZoom);
			mCurrMainLayout.setScaleY(mTempZoom);
		}
		// The preview thumbnail is shown only when the fit-to-width scale is at least 1, that is
		// when the page is not being shrunk to fit.
		if(mMinZoom >= 1.0f){
			mPreviewImage.invalidate();
			mPreviewImage.setVisibility(View.VISIBLE);
		}else{
			mPreviewImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Gives the hidden next page the same scale and, optionally, translation as the current one,
	 * so a page switch does not jump in zoom.
	 */
	public void setNextZoomData(boolean isTrans){
		mNextMainLayout.setScaleX(mTempZoom);
		mNextMainLayout.setScaleY(mTempZoom);
		if(isTrans){
			mNextMainLayout.setTranslationX(mTransX);
			mNextMainLayout.setTranslationY(mTransY);
		}
	}
	
	/**
	 * Same as the animated pan in setZoomData but with a 500 ms duration and without touching the
	 * scale.
	 */
	public void setTransData(boolean isAni){

		mCurrMainLayout.animate().cancel();
		if(isAni){
			mCurrMainLayout.animate().translationX(mTransX).translationY(mTransY)
											.setInterpolator(new DecelerateInterpolator()).setDuration(500);
			setMotionLock(true);
		}else{
			mCurrMainLayout.setTranslationX(mTransX);
			mCurrMainLayout.setTranslationY(mTransY);
		}

		// The preview is refreshed only while the layout's draw mode is 0.
		if(mCurrMainLayout.getDrawMode() == 0){
			mPreviewImage.invalidate();
			if(mMinZoom >= 1.0f){
				mPreviewImage.setVisibility(View.VISIBLE);
			}else{
				mPreviewImage.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Recomputes the fit zoom and start translation from the window size, resets mZoom and
	 * mTempZoom to it, and applies the result to both page layouts. Example in portrait: w = 1080
	 * and mImgW = 720 give mMinZoom = 1.5.
	 */
	public void setZoomInit(){
		Window win = getActivity().getWindow();
		if(win != null){
			int h = win.getWindowManager().getDefaultDisplay().getHeight();
			int w = win.getWindowManager().getDefaultDisplay().getWidth();
			
			// Without a navigation bar the width from getSize replaces the older getWidth value.
			if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW){
				if(!Util.hasNavigationBar()){
					Point size = new Point();
					win.getWindowManager().getDefaultDisplay().getSize(size);
					w  = size.x;
				}
			}
			
			if(w > h){
				if(SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet && !mWideDisplay){
					mNaviHideBtn.setImageResource(R.drawable.btn_navi_land);
					mNaviBackBtn.setImageResource(R.drawable.btn_navi_land_back);
					mNaviMenu.setImageResource(R.drawable.btn_navi_land_menu);
				}
				// On a wide display in landscape the page area is 53% of the width (w - 0.47w);
				// for w = 2000 that is 1060 px. The fit zoom then uses height for portrait-shaped
				// pages and that width for landscape-shaped ones.
				if(mWideDisplay){
					Rect rect = new Rect();
		            Window window = getActivity().getWindow();
		            window.getDecorView().getWindowVisibleDisplayFrame(rect);
					
					mPreviewImage.setViewData((int) (w-(w*0.47f)), h-getActivity().getActionBar().getHeight()-rect.top);
					if(mImgH > mImgW){
						mMinZoom = (float)(h-getActivity().getActionBar().getHeight()-rect.top)/mImgH;
					}else{
						mMinZoom = (float)(w-(w*0.47f))/mImgW;
					}
				}else{
					mPreviewImage.setViewData(w, h);
					mMinZoom = (float)w/mImgW;				
				}
			}else{
				if(SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet){
					mNaviHideBtn.setImageResource(R.drawable.btn_navi);
					mNaviBackBtn.setImageResource(R.drawable.btn_navi_back);
					mNaviMenu.setImageResource(R.drawable.btn_navi_menu);
				}
				mPreviewImage.setViewData(w, h);
				mMinZoom = (float)w/mImgW;
			}
			
			mZoom = mMinZoom;
			mTempZoom = mZoom;
			
			// Extra width and height the page gains at the current scale; half of it is the shift
			// that moves a centre-pivoted layout's scaled edge back to the origin. Example: mImgW
			// = 720 at zoom 1.5 gives 360, so mTransX = 180.
			float transLimitX = (mTempZoom*mImgW)-mImgW;
			float transLimitY = (mTempZoom*mImgH)-mImgH;

			if(mMinZoom >= 1.0f || w < mImgW){
				mTransX = transLimitX / 2.0f;
				mTransY = transLimitY / 2.0f;
			}else{
				if(mImgH > mImgW){
					mTransY = transLimitY / 2.0f;
					mTransYOffset = 0f;
					mTransX = transLimitX / 2.0f;
					// Adds half the space left over in the 53% page area so a tall page is centred
					// horizontally there.
					mTransX += ((w-(w*0.47f))-(mImgW*mTempZoom))/2.0f;
					mTransXOffset = 0f;
				}else{
					mTransX = transLimitX / 2.0f;
					// A wide page on a wide display is shifted by only a quarter of the extra
					// height; mTransYOffset stores the opposite amount.
					mTransY = transLimitY / 4.0f;
					mTransYOffset = -mTransY;
					mTransXOffset = 0f;
				}
			}
			
            // The next page starts from the same horizontal pan as the current one.
            mNextTransX = mTransX;
            // Portrait never keeps a horizontal offset, whatever branch set it above.
            if(w < h){
                mTransXOffset = 0;
            }
			setZoomData(true, false);
			setNextZoomData(true);
		}
	}
	
	/**
	 * Returns both layouts to scale 1 with no translation.
	 */
	public void setZoomReset(){
		
		mTransX = 0.0f;
		mTransY = 0.0f;
		mMinZoom = 1.0f;
		mZoom = mMinZoom;
		mTempZoom = mZoom;
		mNextTransX = 0.0f;
		
		setZoomData(true, false);
		setNextZoomData(true);
	}

	
	/**
	 * Runs the closing animation only when the share popup is in state 5.
	 */
	public void closeSharePopup(){

		if(mTransPopup.getPopupState() == 5){
			aniSelectmodeCall(mTransAniset, mTransPopup, 0, false);
		}
	}
	
	/**
	 * Takes the fit zoom first, then swaps every current/next pair so the prepared page becomes
	 * current and the old one is kept for reuse as the next page. The steps after the swap read
	 * mPosition and mCurrMainLayout, so they must stay after it.
	 */
	public void onSwitchFinish() {
		setZoomInit();

		ViewGroup SubLayout = mNextSubLayout;
		ViewGroup ImageView = mNextImageView;
		SkyPenViewLayout MainLayout = mNextMainLayout;
		AddVideo AddVideo = mTempAddVideo;
		List<AddRecord> Record = mTempRecord;
		List<AddItemParent> Items = mTempAddItems;
		mNextSubLayout = mCurrSubLayout;
		mNextImageView = mCurrImageView;
		mNextMainLayout = mCurrMainLayout;
		mTempAddVideo = mAddVideo;
		mTempRecord = mRecord;
		mTempAddItems = mAddItems;
		mCurrSubLayout = SubLayout;
		mCurrImageView = ImageView;
		mCurrMainLayout = MainLayout;
		mAddVideo = AddVideo;
		mRecord = Record;
		mAddItems = Items;
		mDir = mTempDir;
		mPosition = mTempPosition;
		
		// The host hears about the new memo before mMemoData is replaced.
		mCurrIndex = getIdByPosition(mPosition);
		mCallBack.onMemoViewMemoChange(mCurrIndex);
        mMemoData = mTempMemoData;
        
        if(mMemoData != null){
            // An alarm time already in the past leaves mCheckAlarm and the alarm button unchanged.
            if (mMemoData.getAlarmTimeData() > Calendar.getInstance().getTimeInMillis()) {
                mCheckAlarm = mMemoData.getAlarm();
                changeAlarmBtn(mCheckAlarm);
            }
        }
		setPageInfo();
		String path = getFilePath(mPosition);
		// The preview thumbnail is rebuilt from the page image file of the new position.
		mPreviewImage.setImageDrawable(Drawable.createFromPath(path));
		mPreviewImage.setTransData(mCurrMainLayout);
		setAddFavorite();
		setTempAddedComponent(false);
		// Hiding the old page after the swap leaves only the new current layout visible.
		mNextMainLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Nothing is swapped; the prepared page is hidden and the preview goes back to tracking the
	 * current layout.
	 */
	public void onSwitchCancel() {
		setTempAddedComponent(false);
		mNextMainLayout.setVisibility(View.INVISIBLE);
		mPreviewImage.setTransData(mCurrMainLayout);
	}
	
	//Add Record
	@Override
	public void addItemLongClick(RelativeLayout item, int longClickCondition, int x, int y) {
	}

	/**
	 * Record editing is not handled in this view, so these listener calls do nothing.
	 */
	@Override
	public void addRecordDelete(RelativeLayout view) {
		
	}

	@Override
	public void callRerecordPopup(RelativeLayout addrecord) {
	}

	@Override
	public void recordClickCheck(RelativeLayout item, boolean set) {

	}

	/**
	 * Reuses the single mToast so a new message replaces the previous one.
	 */
	public void callToast(int resIdStr) {
		Util.callToast(mToast, resIdStr);
	}

	/**
	 * Returns true only when an external video player was started with request code 22; returning
	 * false leaves playback to the caller. If starting the player throws, a toast is shown and
	 * false is returned.
	 */
	@Override
	public boolean checkFullSizePlay(String path) {
		int rotate = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
		// When zoomed past the fit scale or on a wide display, playback always goes to an external
		// player.
		if (mMinZoom < mZoom || mWideDisplay) {
			try {
				Intent video = new Intent(Intent.ACTION_VIEW);
				
				Uri videoUri = Uri.fromFile(new File(path)); 
				video.setDataAndType(videoUri, "video/*");
				startActivityForResult(video, 22);
				return true;
			} catch (Exception e) {
				callToast(R.string.not_excute_app);
				return false;
			}
		// rotation values: 0 = 0, 1 = 90, 3 = 270 degrees
		}else if((!mTablet && rotate != 0) 
				|| (mTablet && rotate != 1 && rotate != 3 && !mWideDisplay)){

			try {
				Intent video = new Intent(Intent.ACTION_VIEW);
				
				Uri videoUri = Uri.fromFile(new File(path)); 
				video.setDataAndType(videoUri, "video/*");
				startActivityForResult(video, 22);
				return true;
			} catch (Exception e) {
				callToast(R.string.not_excute_app);
				return false;
			}
		}
		// Portrait on a phone, or landscape on a tablet outside wide display, reaches here and
		// plays in place.
		return false;
	}

	/**
	 * The view mode has no settings popup, so this is always false.
	 */
	public boolean getSettingPopupState() {
		return false;
	}

	public float getScreenZoomRate() {
		return mZoom;
	}
	
	/**
	 * Any mode other than 2 or 0 is ignored.
	 */
	public void slidePauseClick(int mode){
		// 2: pause, 0: stop
		if(mode == 2){
			pauseSlideShow();
		}else if(mode == 0){
			endSlideShow();
		}
	}
	
    /**
     * Builds the export list; the click handler depends on item order 0 = JPG, 1 = TXT, 2 = PDF, 3
     * = PSF, and the PSF entry exists only when USE_PSF_FILE is on.
     */
    private void showExportMenuPopup(){
        SimpleAdapter listAdapter = null;
        String[] itemArray;
        boolean[] selector ;
        if(SkyPenFeature.USE_PSF_FILE){
            itemArray = new String[]{
    				getResources().getText(R.string.jpg_file).toString(),
    				getResources().getText(R.string.txt_file).toString(),
    				getResources().getText(R.string.pdf_file).toString(),
    				getResources().getText(R.string.psf_file).toString()
    				};
            selector = new boolean[]{true, true, true, true};
       }else{
            itemArray = new String[]{
    				getResources().getText(R.string.jpg_file).toString(),
    				getResources().getText(R.string.txt_file).toString(),
    				getResources().getText(R.string.pdf_file).toString(),
    			};
            selector = new boolean[]{true, true, true};
        }
        listAdapter = new SimpleAdapter(getActivity(), itemArray, selector);
        final AlertDialog popup = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.note_export))
        .setAdapter(listAdapter,new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface arg0, int arg1) {
                 int value = arg1;
                 if(value == 0){
                     // The JPG capture is posted to the page layout instead of run inline, so it
                     // happens after the dialog click returns.
                     mCurrMainLayout.post(new MemoCaptureRunable(2));
                 }else if(value == 1){
                     // File.mkdir creates only the last directory level; it fails if the parent is
                     // missing.
                     File fp = new File(SkyPenConst.SKYPEN_PATH);
                     if(!fp.isDirectory()){
                         fp.mkdir();
                     }
                     StringBuilder textData = new StringBuilder();
                     
                     // The memo data is loaded from mDir only if the switch has not already
                     // supplied it.
                     if(mMemoData == null){
                         mMemoData = (SkyPenDataNormalByte) Util.loadData(getActivity(),
                             mDir, 0);
                     }
                     textData.append("");
                     if (mMemoData != null) {
                         List<AddItemInfoByte> item = mMemoData.getAddItemInfo();
                         if(item != null){
                             for (int i = 0; i < item.size(); i++) {
                                 AddItemInfoByte memoItem = item.get(i);
                                 // type 3: text item
                                 if (memoItem.mType == 3) {
                                     textData.append(memoItem.mTextString);
                                     textData.append("\n\n");
                                 }
                             }
                         }
                     }
                     if(textData.toString().length() > 0){
                         String path;
                         path = Util.exportSaveText(textData.toString());
                         if(path != null){
                              showOpenFolderPopup();
                             getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                         }else{
                             Util.callToast(mToast, R.string.file_savefail);
                         }
                     }else{
                         Util.callToast(mToast, R.string.not_text);
                     }
                 }else if(value == 2){
                     try{
                        File fp = new File(SkyPenConst.SKYPEN_PATH);
                        if(!fp.isDirectory()){
                            fp.mkdir();
                        }
                         
                         // Only the current page is exported; the file list is passed through
                         // copyMemoViewForPDF before going to the external converter.
                         String inputFile[] = new String[1];
                         inputFile[0] = getFilePath(mPosition);
                         inputFile = Util.copyMemoViewForPDF(inputFile);
                         
                         // Kept in a field because the converter's result arrives later under
                         // request code 13.
                         mPdfFilePath = Util.getExportFilePath(2);
                         Intent intent = new Intent("com.tf.intent.action.IMG2PDF");
                         intent.putExtra("input", inputFile);
                         intent.putExtra("output", mPdfFilePath);
                         startActivityForResult(intent, 13);
                     }catch(Exception e){
                         // Removes the temporary copies when the converter cannot be started.
                         Util.removeFolder(SkyPenConst.SKYPEN_PATH+"/"+"/temp");
                         Util.callToast(mToast, R.string.not_excute_app);
                     }
                 }
                 else if(value == 3){
                    File fp = null;
                    // The PSF export zips the whole folder of the current memo.
                    String path = getDirByPosition(mPosition);
                    String zip = null;
                    try{
                        fp = new File(SkyPenConst.SKYPEN_PATH);
                        if(!fp.isDirectory()){
                            fp.mkdir();
                        }
                         zip = Util.getExportFilePath(3);
                         if(zip != null){
                             if(Util.saveZipInit(zip)){
                                if(Util.saveZipProcess(path)){
                                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + zip)));
                                    showOpenFolderPopup();
                                }
                             }
                         }
                     }catch(Exception e){
                         Util.callToast(mToast, R.string.file_savefail);
                         e.printStackTrace();
                     }
                    // Runs after both success and failure so the zip writer opened by saveZipInit
                    // is always closed.
                    Util.saveZipClose();
                 }
             }
         }).create();
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        }); 
        popup.show();
     }
    
    /**
     * Dismisses a popup already on screen so two export-completed dialogs never stack.
     */
    private void showOpenFolderPopup(){
        if(mOpenFolderPopup != null && mOpenFolderPopup.isShowing()){
            mOpenFolderPopup.dismiss();
        }
        AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
        popup.setMessage(R.string.note_export_completed_comment)
        .setPositiveButton(R.string.open_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    Util.callFileManagerToFolder(getActivity(), SkyPenConst.SKYPEN_PATH);
                }catch(Exception e){
                    Util.callToast(mToast, R.string.not_excute_app);
                }
            }
        })
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
            }
        });
        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT){
            popup.setIcon(-2);
        }
        mOpenFolderPopup = popup.create();
        mOpenFolderPopup.setTitle(R.string.note_export_completed);
        mOpenFolderPopup.show();
    }
    
    /**
     * Returns false when USE_HIDE_NAVIBAR is off. After API 15 the answer comes from the window's
     * oemFlags; on older versions any system UI visibility other than SYSTEM_UI_FLAG_VISIBLE
     * counts as hidden.
     */
    private boolean checkHideNavi(){
        boolean navi = true;
        if(SkyPenFeature.USE_HIDE_NAVIBAR){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                Window win = getActivity().getWindow();
                if(win != null){
                    android.view.WindowManager.LayoutParams param = win.getAttributes();
                    // 0x10: device-specific navigation flag in oemFlags
                    if((param.oemFlags & 0x10) != 0){
                        navi = false;
                    }
                }
            }else{
                int oldFlags = mMainLayout.getSystemUiVisibility();
                if(oldFlags != View.SYSTEM_UI_FLAG_VISIBLE){
                    navi = false;
                }
            }
        }else{
            navi = false;
        }
        return navi;
    }
}
