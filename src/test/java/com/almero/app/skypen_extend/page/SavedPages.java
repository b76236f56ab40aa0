package com.almero.app.skypen_extend.page;

import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;

import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

/**
 * Writes pages the way the app's save services do: the data file with one pen layer, the page
 * image and its thumbnail in the page folder, then the rows through Util's insert helpers.
 */
final class SavedPages {
	static final int W = 320;
	static final int H = 400;

	/** The storage paths and canvas size SkyPenMain sets up at start. */
	static void setUp(Context context) {
		SkyPenFeature.setModelFeature();
		SkyPenConst.SDCARD_PATH = android.os.Environment.getExternalStorageDirectory().toString();
		SkyPenConst.setDataPathForMarket();
		SettingInfo.setCanvasSize(context, W, H);
	}

	static String save(Context context, String dir, int color) {
		Bitmap layer = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		layer.eraseColor(color);
		SkyPenDataNormalByte data = new SkyPenDataNormalByte();
		data.setCanvasSize(W, H);
		data.setPenDat(layer);
		Util.saveData(context, dir, data, false, 0);
		Util.saveCapture(context, dir, layer, "MemoView.jpg", 0);
		Util.saveCapture(context, dir, Util.bitmapResize(layer, W * 3 / 10, H * 3 / 10), "thumbnail.jpg", 0);
		return dir;
	}

	/** A note of one page per colour, inserted as SkyPenPsfimport does; returns its first page id. */
	static int note(Context context, int... colors) {
		String root = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/";
		int firstId = 0;
		for (int i = 0; i < colors.length; i++) {
			String dir = save(context, root + "note" + System.nanoTime(), colors[i]);
			ContentValues cv = new ContentValues();
			cv.put("dir", dir);
			cv.put("path", Util.getFilePath(dir, 0));
			cv.put("name", "Note");
			if (i > 0) {
				cv.put("page_number", i);
				cv.put("firstpage_id", firstId);
			}
			int id = (int) ContentUris.parseId(Util.setDbInsert(context, cv));
			if (i == 0) {
				firstId = id;
			}
		}
		return firstId;
	}
}
