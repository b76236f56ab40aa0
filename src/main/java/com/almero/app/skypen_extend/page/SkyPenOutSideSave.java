/*
 * Handles AOT_SAVE and SECRET_AOT_SAVE start requests synchronously in onStart and then stops the
 * service. A drawing PNG named by the intent's data path is loaded into the first layer's DrawPen,
 * and a pattern background of the same size is built with index 13. noteSave writes the note data,
 * then save() draws the drawing over the background into MemoView.jpg and a thumbnail. A
 * successful save gets a database row found by its folder; for the secret action that note is
 * moved through editMoveVnote. The source file is then deleted, except for the fixed AOT_Draw.png
 * path.
 */
package com.almero.app.skypen_extend.page;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddDrawLayerInfo;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.DrawPen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkyPenOutSideSave extends Service{
	private int mBgIndex;
	private SkyPenDataNormalByte mMemoData;
	private Bitmap mBgBitmap;
	private String mDir;
	private Toast mToast;
	private List<AddDrawLayerInfo> mAddDrawLayerInfo = new ArrayList<AddDrawLayerInfo>();	
	private String mIntentAction;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent == null) {
			stopSelf();
		}else {
			System.gc();
			SkyPenFeature.setModelFeature();
			if(SkyPenFeature.USE_SDCARD_STORAGE){
				SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
				SkyPenConst.DEFAULT_PATH = "/.almero.sketchpad";
			}
			if(SkyPenFeature.USE_MARKET){
				Build.MODEL.substring(0,2).equals("IM");
				SkyPenConst.setDataPathForMarket();
			}
			mToast = Toast.makeText(this, R.string.inputcontent, Toast.LENGTH_SHORT);
			mAddDrawLayerInfo.add(new AddDrawLayerInfo());
			mIntentAction = intent.getAction();
			// Any earlier note data is cleared so each start request begins with empty data.
			if(mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
			
			mMemoData = new SkyPenDataNormalByte();
			if(mIntentAction != null && (mIntentAction.contentEquals("com.almero.app.skypen_extend.action.AOT_SAVE") || mIntentAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_AOT_SAVE"))) {
				// Both actions require the intent to carry a data Uri.
				final String filePath = intent.getData().getPath();
				File file = new File(filePath);
				if(file.exists()) {
					Bitmap penBmp = Util.getBitmapFile(filePath);
					if(penBmp != null && mAddDrawLayerInfo != null){
						// The pen is sized from the loaded PNG, so the drawing and the background
						// built next have the same dimensions, and save() can draw at (0, 0).
						mAddDrawLayerInfo.get(0).mDrawPen = getNewMemoPen(penBmp.getWidth(), penBmp.getHeight()); 
						if(mAddDrawLayerInfo.get(0).mDrawPen != null){
							mBgIndex = 13;
							mBgBitmap = Util.setDrawBitmap(getResources(), R.drawable.pattern01, penBmp.getWidth(), penBmp.getHeight(), 1, false);
							mAddDrawLayerInfo.get(0).mDrawPen.setReadDat(penBmp);
							// With newNote true, a successful save also shows the save-state
							// toast.
							if(noteSave(0, true)){
								// The row is looked up by mDir, so this must run before mDir is
								// cleared.
								int id = Util.setDbInsertByDir(this, mDir); 
								if(mIntentAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_AOT_SAVE"))
									editMoveVnote(id);
							}
						}
						// Reset whether or not the save succeeded, so the next request gets a new
						// folder.
						mDir = null;
					}
					// The input file is removed after use unless it is the fixed AOT_Draw.png
					// under AOT_SAVE_PATH.
					if(!filePath.equals(SkyPenConst.AOT_SAVE_PATH+"/"+"AOT_Draw.png")) {
						Util.removeFile(filePath);
					}
				}
				// Called only after one of the two handled actions; the file-existence check does
				// not affect it.
				stopSelf();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(mBgBitmap != null){
			mBgBitmap.recycle();
			mBgBitmap = null;
		}
		if(mMemoData != null) {
			mMemoData.clearAll();
			mMemoData= null;
		}
		mDir = null;
		mToast = null;
		mIntentAction = null;
		System.gc();
		super.onDestroy();
	}
	
	private DrawPen getNewMemoPen(int width, int height) {
		DrawPen memoPen = new DrawPen(this, width, height, SettingInfo.mPenKind);
		memoPen.setFocusable(false);
		return memoPen;
	}

	/**
	 * Returns only whether the check-and-write step passed; the save() result is used only for the
	 * toast.
	 */
	private boolean noteSave(int type, boolean newNote) {
		boolean checkResult = false;
		checkResult = saveValidCheck(0);
		if(checkResult) {
			int result = save();
			if(newNote)
				savePopupNoti(result, type);
		}
		return checkResult;
	}
	
	private void toastPopupNoti(int state, boolean dialog, int type) {	
		int msg = Util.getMsgToSaveState(state);
		Util.callToast(mToast, msg);
	}
		
	/**
	 * Uses the same state codes as the background save: 1 when Util.isSdcard fails, 2 when the
	 * storage for the current location reports 10 or less in "mega" units, and 4 when writing the
	 * note data fails. A failure is shown as a toast when type is 0.
	 */
	private boolean saveValidCheck(int type) {
		int state = 0;
		
		if(!Util.isSdcard()) {
			state = 1;
		}else if(Util.isSdcardStorageCheck("mega") <= 10 && SettingInfo.mLocation == 0){
			state = 2;
		}else if(Util.is2ndSdcardStorageCheck("mega") <= 10 && SettingInfo.mLocation == 1) {
			state = 2;
		}else{
			mMemoData.clearPenDat();
			if(mAddDrawLayerInfo != null && mAddDrawLayerInfo.size() > 0){
				for(int i=0; i<mAddDrawLayerInfo.size(); i++){
					if(mAddDrawLayerInfo.get(i).mDrawPen != null){
						mMemoData.setPenDat(mAddDrawLayerInfo.get(i).mDrawPen.getBitmapDat());
					}
				}
			}
			
			mMemoData.setBackImgDat(mBgIndex);
			if(mDir == null){
				mDir = SkyPenConst.SDCARD_PATH+SkyPenConst.DEFAULT_PATH+"/"+ Util.createNewFolderName();
			}
			boolean defaultResSave = Util.saveData(this, mDir, mMemoData, false, type);
			if(defaultResSave == false) {
				state = 4;
			}
		}
		boolean valid = false;
		if(state == 0){
			valid = true;
		}else{
			if(type == 0)
				savePopupNoti(state, 0);
			valid = false;
		}
		return valid;
	}
	
	private int save(){
		int state = 0;
		// Relies on onStart having set the first layer's pen before calling noteSave.
		Bitmap drawBitmap = mAddDrawLayerInfo.get(0).mDrawPen.getBitmapDat();
		
		if(mBgBitmap != null){
			if(mIntentAction.contentEquals("com.almero.app.skypen_extend.action.AOT_SAVE") || mIntentAction.contentEquals("com.almero.app.skypen_extend.action.SECRET_AOT_SAVE")){
				Bitmap bitmap = Bitmap.createBitmap(mBgBitmap); 
				Canvas cv = new Canvas(bitmap);
				Paint paint = new Paint(Paint.DITHER_FLAG);
				
				cv.drawBitmap(drawBitmap, 0, 0, paint);
				
				if(bitmap != null) {
					String fileName = null;
					
					fileName = "MemoView.jpg";
					Util.saveCapture(this, mDir, bitmap, fileName, 0);
					
					// The thumbnail is 30% of the composite in each dimension, truncated.
					Bitmap thumnail = Util.bitmapResize(bitmap, (int)(bitmap.getWidth()*0.3), (int)(bitmap.getHeight()*0.3));
					if(thumnail != null){
						Util.saveCapture(this, mDir, thumnail, "thumbnail.jpg", 0);
						thumnail.recycle();
					}
					bitmap.recycle();
				}
			}
			// Recycled for both actions, so this service instance keeps no background bitmap after
			// a save.
			mBgBitmap.recycle();
			mBgBitmap = null;
		}	
		
		Util.changeFolderPermission(mDir);
		return state;
	}
	
	private void savePopupNoti(int state, int type) {
		toastPopupNoti(state, true, type);
	}
	
	/**
	 * Finds the note folder by row id, moves it with Util.sendVnote, records the returned path in
	 * the other store under a default name, and then deletes the original row.
	 */
	private void editMoveVnote(int id) {
		String srcPath = Util.getDirNameById(this, id);
		String destPath = Util.sendVnote(srcPath);
		Util.insertVnoteDB(this, destPath, Util.getDefaultNoteName(), 0, 0);
		Util.setDbDelete(this, id);
	}
}
