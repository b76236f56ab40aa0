/*
 * Runs as a started service that turns each image path in the PDF_BG_LIST extra of a BG_SAVE
 * intent into one note page, on a worker thread. For each image that loads, noteSave first checks
 * storage and writes the note data into a fresh folder held in mDir, then save() draws the image
 * on a white canvas and writes the page images. The fields mBgBitmap, mDir and mMemoData are
 * shared between these steps, so the calls must stay in this order. After the loop, the first
 * saved page is inserted into the database and every later page is linked to its id. The worker
 * then posts to a Handler, which stops the service; onDestroy clears the temp folder and
 * broadcasts completion with addNext false.
 */
package com.almero.app.skypen_extend.page;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddDrawLayerInfo;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.DrawPen;

import java.util.ArrayList;
import java.util.List;

public class SkyPenOutSideBGSave extends Service{
	private int mBgIndex;
	private SkyPenDataNormalByte mMemoData;
	private Bitmap mBgBitmap;
	private String mDir;
	private Toast mToast;
	private List<AddDrawLayerInfo> mAddDrawLayerInfo = new ArrayList<AddDrawLayerInfo>();	
	private String mIntentAction;
	private int[] mPageIdList;
	private String[] mPageDir;
	private final Object mSaveLock = new Object();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent == null) {
			stopSelf(startId);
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
			// Captured so that the worker thread stops only this start request, through the
			// Handler created here on the service's thread.
			final int saveStartId = startId;
			if(mIntentAction != null && mIntentAction.contentEquals("com.almero.app.skypen_extend.action.BG_SAVE")) {
				final String[] bgFilePath = intent.getStringArrayExtra("PDF_BG_LIST");
				final String makeNoteName = intent.getStringExtra("PDF_BG_NAME");
				final int folderId = intent.getIntExtra("FOLDER_INDEX", 0);
				
				if(mAddDrawLayerInfo != null){
					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							stopSelf(saveStartId);
						}
					};
					Thread threadSave = new Thread() {
						public void run(){
							synchronized(mSaveLock) {
							if(mMemoData != null) {
								mMemoData.clearAll();
								mMemoData = null;
							}
							mMemoData = new SkyPenDataNormalByte();
							mPageIdList = new int[bgFilePath.length];
							mPageDir = new String[bgFilePath.length];
							// With -1, setBackImgDat records a user image background, and save()
							// also writes User_BG.jpg.
							mBgIndex = -1;// user image background
							int successCnt = 0;
							for(int i=0; i<bgFilePath.length; i++) {
								mBgBitmap = Util.getBitmapFile(bgFilePath[i]);
								if(mBgBitmap != null){
									// A failed storage check or write ends the whole loop before
									// this index's progress broadcast, but the pages already saved
									// are still inserted below.
									if(noteSave(0, false) == false){
										mDir = null;
										break;
									}
									// Indexed by successCnt, so unreadable images leave no gaps:
									// for paths [a, b (fails to load), c], mPageDir[0] is a's
									// folder, mPageDir[1] is c's, and successCnt is 2.
									mPageDir[successCnt] = mDir;
									successCnt++;
									// Cleared so the next saveValidCheck creates a new folder
									// instead of overwriting this page.
									mDir = null;
								}
								
								// Sent for every index whose loop runs to the end, including
								// images that failed to load.
								Intent intent = new Intent("com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE");
								intent.putExtra("addIndex", i);
								intent.putExtra("addNext", true);
								sendBroadcast(intent);
							}
							if(successCnt > 0) {
								ContentValues values = new ContentValues();
								String path = Util.getFilePath(mPageDir[0], 0);
								values.put("dir", mPageDir[0]);
								values.put("path", path);
								values.put("name", makeNoteName);
								values.put("folder_id", folderId);
								// Every insert carries not_send_update_noti except the last one;
								// with successCnt 3, the first page and sub-page 1 are flagged and
								// sub-page 2 is not. A single page is never flagged.
								if(successCnt > 1) {
									values.put("not_send_update_noti", true);
								}
								Uri uri = Util.setDbInsert(SkyPenOutSideBGSave.this, values);
								// The row id of the first page becomes firstpage_id for each later
								// page.
								int pageFirstID = (int)ContentUris.parseId(uri);
								String subName = Util.getDefaultNoteName();
								for(int i=1;i<successCnt;i++){
									ContentValues subValues = new ContentValues();
									subValues.put("page_number", i);
									subValues.put("firstpage_id", pageFirstID);
									subValues.put("folder_id", folderId);
									String path1 = Util.getFilePath(mPageDir[i], 0);
									subValues.put("dir", (mPageDir[i]));
									subValues.put("name", subName);
									subValues.put("path", path1);
									if(i<successCnt-1) {
										subValues.put("not_send_update_noti", true);
									}
									Util.setDbInsert(SkyPenOutSideBGSave.this, subValues);
								}
							}
							}
							// Posted even when no page was saved, so the service always stops once
							// the worker finishes.
							Message msg = handler.obtainMessage();
							handler.sendMessage(msg);
						}
					};
					threadSave.start();
				}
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
		// Only a BG_SAVE run removes the temp folder and sends the final broadcast with addNext
		// false.
		if(mIntentAction != null && mIntentAction.contentEquals("com.almero.app.skypen_extend.action.BG_SAVE")) {
			String filePath = SkyPenConst.SKYPEN_PATH + "/" + "/temp";
			Util.removeFolder(filePath);
			Intent intent = new Intent("com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE");
			intent.putExtra("addNext", false);
			sendBroadcast(intent);
		}
		
		mDir = null;
		mToast = null;
		mIntentAction = null;
		mPageIdList = null;
		mPageDir = null;
		
		System.gc();
		super.onDestroy();
	}
	
	private DrawPen getNewMemoPen(int width, int height) {
		DrawPen memoPen = new DrawPen(this, width, height, SettingInfo.mPenKind);
		memoPen.setFocusable(false);
		return memoPen;
	}

	/**
	 * Returns only whether the check-and-write step passed; save() returns 0 in every path, and
	 * with newNote false no toast follows a successful save.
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
	
	/**
	 * Maps the state code to a message through Util.getMsgToSaveState and shows it on the single
	 * toast created in onStart.
	 */
	private void toastPopupNoti(int state, boolean dialog, int type) {	
		int msg = Util.getMsgToSaveState(state);
		Util.callToast(mToast, msg);
	}
		
	/**
	 * Returns false with state 1 when Util.isSdcard fails, and state 2 when the storage for the
	 * current location (0 or 1) reports 10 or less in "mega" units. Otherwise it rebuilds the pen
	 * data from each layer that has a pen and writes the note data, giving state 4 if that write
	 * fails. With type 0 every failure state is shown as a toast.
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
				// A folder name is generated only when mDir is null, which is why callers reset
				// mDir after each page.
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
		if(mBgBitmap != null){
			int[] size = SettingInfo.getCanvasSize(this);
			int editWidth = size[0];
			int editHeight = size[1];
			Bitmap bitmap = Bitmap.createBitmap(editWidth, editHeight, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);
			cv.drawColor(0xffffffff);
			Paint paint = new Paint(Paint.DITHER_FLAG);
			
			// Centers the image. A 600x1000 image on an 800x1280 canvas is drawn at (100, 140); an
			// image larger than the canvas gets negative offsets and is cropped evenly.
			int width = (editWidth - mBgBitmap.getWidth())/2;
			int height = (editHeight - mBgBitmap.getHeight())/2;
						
			cv.drawBitmap(mBgBitmap, width, height, paint);
			
			// User Image 신규 저장
			if(mBgIndex == -1){
				Util.saveBitmapToFile(this, bitmap, mDir, "User_BG.jpg", 0, Bitmap.CompressFormat.JPEG);						
			}
			
			if(bitmap != null) {
				String fileName = null;
					
				fileName = "MemoView.jpg";
				Util.saveCapture(this, mDir, bitmap, fileName, 0);
				
				// The thumbnail is 30% of the canvas in each dimension, truncated, for example
				// 240x384 for 800x1280.
				Bitmap thumnail = Util.bitmapResize(bitmap, (int)(bitmap.getWidth()*0.3), (int)(bitmap.getHeight()*0.3));
				if(thumnail != null){
					Util.saveCapture(this, mDir, thumnail, "thumbnail.jpg", 0);
					thumnail.recycle();
				}
				bitmap.recycle();
			}
			mBgBitmap.recycle();
		}
		// Cleared in every path, so onDestroy finds nothing left to recycle after a page is saved.
		mBgBitmap = null;
		Util.changeFolderPermission(mDir);
		return state;
	}
	
	private void savePopupNoti(int state, int type) {
		toastPopupNoti(state, true, type);
	}
}
