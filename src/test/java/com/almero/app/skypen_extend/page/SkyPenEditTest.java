/*
 * Drives the page editor SkyPenEdit end to end under Robolectric, opening it with intents built as
 * the app's other screens build them. Each test acts through clicks, touch events and activity
 * results. It then checks what saving left behind: provider rows, files in the page folder, page
 * data read back with Util.loadData, and the ACTION_DRAW_RESULT broadcast. setUp puts the data
 * paths on a mounted external storage with free space, fixes the canvas at 300 x 300 and marks the
 * three editor tutorials seen, so no tutorial interrupts a test unless it clears them. The helpers
 * build intents, send strokes and long presses, add items and find the last layer or the last draw
 * result.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.ImageEffectUtil;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddImage;
import com.almero.app.skypen_extend.page.customview.AddObject;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;
import com.almero.app.skypen_extend.page.customview.DrawPen;
import com.almero.app.skypen_extend.page.customview.HandWriteEdit;
import com.almero.app.skypen_extend.page.customview.HandWriteEditLayout;
import com.almero.app.skypen_extend.page.customview.HandWriteFrame;
import com.almero.app.skypen_extend.page.customview.SkyPenColorPicker;
import com.almero.app.skypen_extend.page.customview.SkyPenColorSpoid;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkyPenEditTest {

	/**
	 * The tutorial modes the editor checks; setUp marks them seen and the tutorial test clears
	 * them again.
	 */
	private static final String[] TUTORIALS = { "tutorial_edit", "tutorial_handwrite", "tutorial_object" };

	private Application mApp;

	@Before
	public void setUp() {
		// Shared by the tests and helpers for queries, broadcasts and file paths.
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks with 50000 free and available give external storage room for the page
		// files.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// The launcher's start-up: model features and the data paths on external storage.
		SkyPenFeature.setModelFeature();
		// SDCARD_PATH and DEFAULT_PATH are static and reset here for every test; each new note's
		// folder is expected to start with their concatenation.
		SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
		SkyPenConst.DEFAULT_PATH = "/.almero.sketchpad";
		SkyPenConst.setDataPathForMarket();
		// What SkyPenSetCanvasSize stores on the first start.
		SettingInfo.setCanvasSize(mApp, 300, 300);
		// The editor's tutorials were seen, as SkyPenTutorial marks them.
		Util.getTutorialDbCreate(mApp);
		// Each mode gets a tutorial row marked seen.
		for (String mode : TUTORIALS) {
			Util.setTutorialDbUpdate(mApp, mode, true);
		}
	}

	@Test
	public void newNoteDrawnAndSavedOnBackBecomesARowWithItsPageFolderAndIsBroadcast() {
		SkyPenEdit edit = start(newNoteIntent());
		// A horizontal stroke across the middle row, y 150, from x 50 to 250.
		stroke(topLayer(edit), 50, 150, 250, 150);
		// Back with unsaved drawing asks whether to save; the positive button saves and closes.
		edit.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(edit.getString(R.string.cancel_save), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the save work posted after the dialog.
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());

		Cursor c = mApp.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "_id", "dir", "path", "firstpage_id" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		int id = c.getInt(0);
		String dir = c.getString(1);
		assertEquals(dir + "/thumbnail.jpg", c.getString(2));
		// A new note's page is its own head, so firstpage_id is 0.
		assertEquals(0, c.getInt(3));
		c.close();
		assertTrue(dir.startsWith(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/"));
		// One of the page's data files must exist next to the thumbnail.
		assertTrue(new File(dir, SkyPenConst.mDataFileName[1]).exists());
		assertTrue(new File(dir, "thumbnail.jpg").exists());
		// The page capture shows the stroke on the white page.
		Bitmap memoView = Util.getBitmapFile(dir + "/MemoView.jpg");
		// The capture is as wide as the 300 x 300 canvas set in setUp.
		assertEquals(300, memoView.getWidth());
		// (150, 150) lies on the stroke and is dark, while (150, 50) is far from it and stays
		// white paper with a high red value.
		assertTrue(Color.red(memoView.getPixel(150, 150)) < 80);
		assertTrue(Color.red(memoView.getPixel(150, 50)) > 200);

		Intent result = lastDrawResult();
		// For a single new page, the note id and the page id are the same row.
		assertEquals(id, result.getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(id, result.getIntExtra("INDEX", 0));
	}

	@Test
	public void pageOpenedByIndexShowsItsStrokesAndSavingUpdatesItsRow() {
		// Saves a page that has a stroke at y 150 and returns its id.
		int id = saveNewNote();
		String dir = Util.getDirNameById(mApp, id);

		// The viewer's Edit button.
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("PAGE_STATE", 5);
		intent.putExtra("FOLDER_INDEX", 0);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		SkyPenEdit edit = start(intent);
		DrawPen layer = topLayer(edit);
		// The saved stroke at y 150 is loaded back into the layer, and (150, 60) stays empty.
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(150, 150)) > 0);
		assertEquals(0, Color.alpha(layer.getBitmapDat().getPixel(150, 60)));

		// A vertical stroke down x 150, crossing the saved one.
		stroke(layer, 150, 50, 150, 250);
		// Saving from the menu writes the page without the back-press dialog.
		shadowOf(edit).clickMenuItem(R.id.action_save);

		Cursor c = mApp.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "_id", "dir" }, null, null, null);
		// Still one row with the same id and folder, so saving an opened page updates it instead
		// of inserting a new one.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getInt(0));
		assertEquals(dir, c.getString(1));
		c.close();
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, dir, 0);
		// Both strokes are in the single saved layer: (150, 60) from the vertical one and (60,
		// 150) from the first.
		assertEquals(1, data.penArraySize());
		assertTrue(Color.alpha(data.getPenDat(0).getPixel(150, 60)) > 0);
		assertTrue(Color.alpha(data.getPenDat(0).getPixel(60, 150)) > 0);
		// Each save sends a fresh draw-result broadcast for the page.
		assertEquals(id, lastDrawResult().getIntExtra("INDEX", 0));

		// A layer file that cannot be written fails the save, and the editor stays open.
		edit = start(intent);
		File layerFile = new File(dir, "pandata0.data");
		// Replacing the layer file with a directory of the same name makes the next write of it
		// fail.
		layerFile.delete();
		layerFile.mkdir();
		stroke(topLayer(edit), 60, 60, 250, 60);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// A failed save shows savefailed and leaves the editor open with its drawing.
		assertEquals(edit.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void undoRemovesTheLastStrokeAndRedoBringsItBack() {
		SkyPenEdit edit = start(newNoteIntent());
		DrawPen layer = topLayer(edit);
		View undo = edit.findViewById(R.id.ImgBtn_Undo);
		View redo = edit.findViewById(R.id.ImgBtn_Redo);
		// A fresh page has nothing to undo.
		assertFalse(undo.isEnabled());

		stroke(layer, 50, 100, 250, 100);
		stroke(layer, 50, 200, 250, 200);
		assertTrue(undo.isEnabled());
		// A new stroke clears the redo history.
		assertFalse(redo.isEnabled());

		// Undo removes only the latest stroke, the one at y 200.
		undo.performClick();
		assertEquals(0, Color.alpha(layer.getBitmapDat().getPixel(150, 200)));
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(150, 100)) > 0);
		assertTrue(redo.isEnabled());

		redo.performClick();
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(150, 200)) > 0);
		// Redo restores it, and with nothing left to redo its button turns off again.
		assertFalse(redo.isEnabled());
		assertTrue(undo.isEnabled());
	}

	@Test
	public void fillPenFillsAClosedShape() {
		// Brush slot 5 set to the fill pen, as the brush style screen stores it.
		SettingInfo.setBrushStyle(4, SkyPenConst.PenKind.PAINT);
		// saveConfig stores the slot setting so the editor started next reads it.
		Util.saveConfig(mApp);
		SkyPenEdit edit = start(newNoteIntent());
		DrawPen layer = topLayer(edit);
		// The outline of the square 100..200 on both axes, closed back at its start.
		stroke(layer, 100, 100, 200, 100, 200, 200, 100, 200, 100, 100);

		// Opens the pen popup whose slot views show each slot's pen.
		edit.findViewById(R.id.ImgBtn_Draw).performClick();
		TextView slot = (TextView) edit.findViewById(R.id.ImageView4);
		assertEquals("Fill", slot.getText().toString());
		slot.performClick();
		assertEquals(SkyPenConst.PenKind.PAINT, SettingInfo.mPenKind);

		// A single point, a tap at the square's centre.
		stroke(layer, 150, 150);
		// Points inside the square, (150, 150) and (110, 190), take the pen's colour; points
		// outside, (50, 50) and (250, 150), stay transparent.
		assertEquals(0xff1F62D1, layer.getBitmapDat().getPixel(150, 150));
		assertEquals(0xff1F62D1, layer.getBitmapDat().getPixel(110, 190));
		assertEquals(0, layer.getBitmapDat().getPixel(50, 50));
		assertEquals(0, layer.getBitmapDat().getPixel(250, 150));
	}

	@Test
	public void textCheckAndDateItemsAreSavedWithThePageAndShownByTheViewer() {
		SkyPenEdit edit = start(newNoteIntent());
		stroke(topLayer(edit), 50, 250, 250, 250);
		// Kinds follow addText's dialog order, and each call returns the newest text item.
		addText(edit, 0).getEditText().setText("Hello");
		addText(edit, 1).getEditText().setText("Milk");
		AddText date = addText(edit, 2);
		// A date item comes with its text already filled in.
		assertFalse(date.getTextString().isEmpty());
		// The text tool keeps the pen from drawing; an empty text is dropped on save.
		stroke(edit.findViewById(R.id.EditSubLayout), 50, 50, 250, 50);
		// This fourth item is left empty, so saving must drop it.
		addText(edit, 0);
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0);
		// Nothing was drawn at (150, 50), where the stroke went while the text tool was active.
		assertEquals(0, Color.alpha(data.getPenDat(0).getPixel(150, 50)));
		// The saved tag list is compared whole, in saved order.
		assertEquals(Arrays.asList(30, 3, 3, 3), data.getItemTag());
		List<AddItemInfoByte> items = data.getAddItemInfo();
		// The kept items keep their order: text, check list, date.
		assertEquals("Hello", items.get(0).mTextString);
		assertEquals(SkyPenConst.ItemTag.CHECK_TEXT, items.get(1).mItemTag);
		assertEquals("Milk", items.get(1).mTextString);
		assertEquals(SkyPenConst.ItemTag.DATE, items.get(2).mItemTag);
		// The date text is saved exactly as it was shown.
		assertEquals(date.getTextString(), items.get(2).mTextString);

		// The viewer's Edit_ScrollView page shows them.
		Intent view = new Intent(mApp, SkyPenView.class);
		view.putExtra("FIRST_PGAE_INDEX", id);
		view.putExtra("INDEX", id);
		SkyPenView viewer = Robolectric.buildActivity(SkyPenView.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		List<AddText> shown = Views.find(viewer.findViewById(R.id.Edit_ScrollView), AddText.class);
		// The viewer shows the three kept items, in saved order.
		assertEquals(3, shown.size());
		assertEquals("Hello", shown.get(0).getTextString());
		assertEquals("Milk", shown.get(1).getTextString());
	}

	@Test
	public void albumImageAndClipArtAreReorderedAndFadedByTheirPopupAndComeBackWithThePage() throws Exception {
		SkyPenEdit edit = start(newNoteIntent());
		stroke(topLayer(edit), 50, 150, 250, 150);
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_ImgAlbum).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A 400 x 200 picture, so the item's scaled size shows the aspect is kept.
		Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		File file = new File(Environment.getExternalStorageDirectory(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Returns the file as the album's result, which adds an image item.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
		AddImage image = Views.find(edit.findViewById(R.id.EditSubLayout), AddImage.class).get(0);
		// The image is scaled to 150 px wide, and so 75 high.
		assertEquals(150, image.getImgAdd().getWidth());

		// A tap on the page ends its editing; a long press opens its popup.
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		// A one-point tap in the page's bottom-left corner, away from the image, ends its editing
		// mode.
		stroke(page, 10, 290);
		// A long press 60 px inside the image's top-left corner, using its translation as its page
		// position.
		longPress(page, image.getTranslationX() + 60, image.getTranslationY() + 60);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.MenuItemView).getVisibility());
		// The popup shows the menu, not the editing bar.
		assertEquals(View.GONE, edit.findViewById(R.id.item_edit_layout).getVisibility());
		// ondown sends the item to the back, to child index 0.
		edit.findViewById(R.id.item_ondown_layout).performClick();
		assertEquals(0, page.indexOfChild(image));
		longPress(page, image.getTranslationX() + 60, image.getTranslationY() + 60);
		edit.findViewById(R.id.item_trans_layout).performClick();
		AlertDialog trans = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		SeekBar bar = Views.find(trans.getWindow().getDecorView(), SeekBar.class).get(0);
		// Full progress on the dialog's seek bar sets the item's transparency to 100.
		bar.setProgress(100);
		assertEquals(100, image.getTransparency());

		// The picker's first clip art, as SkyPenClipartSet returns it.
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_SetClipArt).performClick();
		pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The clip-art button starts the picker screen for a result.
		assertEquals(SkyPenClipartSet.class.getName(), pick.getComponent().getClassName());
		// Returns clip art 0 as the picker's result.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("CLIPART_SET", 0));
		// The clip becomes the second image item, tagged CLIP.
		AddImage clip = Views.find(page, AddImage.class).get(1);
		assertEquals(SkyPenConst.ItemTag.CLIP, clip.getItemTag());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		String dir = Util.getDirNameById(mApp, id);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, dir, 0);
		// Three entries, one for each child of the page; the reloaded page below has image, layer
		// and clip in that order.
		assertEquals(Arrays.asList(0, 30, 0), data.getItemTag());
		assertEquals(SkyPenConst.ItemTag.CLIP, data.getAddItemInfo().get(1).mItemTag);
		// The picked picture is copied into the page's image folder under the saved name.
		assertTrue(new File(dir + "/image/" + data.getAddItemInfo().get(0).mImagePath).exists());
		// The capture shows the stroke over the image.
		Bitmap memoView = Util.getBitmapFile(dir + "/MemoView.jpg");
		assertTrue(Color.red(memoView.getPixel(150, 150)) < 80);
		// Green below 200 at the image's position means the capture shows the red image there, not
		// white paper, which has green 255.
		assertTrue(Color.green(memoView.getPixel((int) image.getTranslationX() + 60, (int) image.getTranslationY() + 60)) < 200);

		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		AddImage loaded = (AddImage) page.getChildAt(0);
		// The sent-back image stays under the layer after reloading.
		assertTrue(page.getChildAt(1) instanceof DrawPen);
		assertEquals(SkyPenConst.ItemTag.CLIP, ((AddImage) page.getChildAt(2)).getItemTag());
		// The position survives the save within half a pixel.
		assertEquals(image.getTranslationX(), loaded.getTranslationX(), 0.5f);
		assertEquals(100, loaded.getTransparency());
		// Pixel (10, 10) is fully red, showing that the image itself was saved.
		assertEquals(Color.RED, loaded.getImgAdd().getPixel(10, 10));
	}

	@Test
	public void voiceRecordIsRecordedPlayedAndSavedForTheViewer() throws Exception {
		// AsyncTasks run inline, so recording and playback start synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 3000 ms duration, so the player can prepare the take.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		SkyPenEdit edit = start(newNoteIntent());
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		AddRecord record = addRecord(edit);
		record.findViewById(R.id.rec_btn).performClick();
		ShadowLooper.idleMainLooper();
		// State 1 after the first press of the record button.
		assertEquals(1, record.getRecordState());
		// The microphone's take, which the recorder stand-in does not write.
		File take = new File(new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH).listFiles()[0], "rec/" + record.getRecordFilePath());
		// The take is written as an empty file at the item's record path, under rec in the only
		// page folder on the data path.
		new FileOutputStream(take).close();
		// The second press stops recording; play then starts playback, state 3.
		record.findViewById(R.id.rec_btn).performClick();
		record.findViewById(R.id.play_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, record.getRecordState());

		// No second recording while the first one plays.
		AddRecord second = addRecord(edit);
		second.findViewById(R.id.rec_btn).performClick();
		assertEquals(edit.getString(R.string.playing_record), ShadowToast.getTextOfLatestToast());
		// The refused item stays in state 0.
		assertEquals(0, second.getRecordState());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		// The take's grandparent is the saved page's folder, so the recording is saved where it
		// was made.
		assertEquals(take.getParentFile().getParent(), Util.getDirNameById(mApp, id));
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0);
		// Both record items are saved, the unrecorded one included.
		assertEquals(2, data.getAddRecordInfo().size());
		assertEquals(2, data.getAddRecordInfo().get(0).mRecordState);
		// The record path is kept as a bare file name.
		assertEquals(take.getName(), data.getAddRecordInfo().get(0).mRecordPath);
		Intent view = new Intent(mApp, SkyPenView.class);
		view.putExtra("FIRST_PGAE_INDEX", id);
		view.putExtra("INDEX", id);
		SkyPenView viewer = Robolectric.buildActivity(SkyPenView.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		// The viewer rebuilds both record items.
		assertEquals(2, Views.find(viewer.getWindow().getDecorView(), AddRecord.class).size());
	}

	@Test
	public void videoFromTheAlbumIsSavedWithThePageAndComesBack() {
		// Answers media queries through GalleryVideos, so the picked content Uri resolves.
		Robolectric.setupContentProvider(GalleryVideos.class, MediaStore.AUTHORITY);
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_VideoAlbum).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The video button asks for video types only.
		assertEquals("video/*", pick.getType());
		Uri picked = Uri.parse("content://media/external/video/media/7");
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		// The file path comes from the _data column of the provider row.
		assertEquals("/sdcard/DCIM/clip.mp4", Views.find(page, AddVideo.class).get(0).getVideoFilePath());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0);
		assertTrue(data.getAddVideoInfo().mVideoAdded);
		// The saved duration is the provider's duration column, 65000.
		assertEquals(65000, data.getAddVideoInfo().mDuration);
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		AddVideo video = Views.find(edit.findViewById(R.id.EditSubLayout), AddVideo.class).get(0);
		assertEquals("/sdcard/DCIM/clip.mp4", video.getVideoFilePath());
		// The displayed name is the path's last part.
		assertEquals("clip.mp4", video.getVideoFileName());
	}

	@Test
	public void writingOnThePadLandsAtTheFrameWhichSpaceMovesOn() {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_Hand).performClick();
		// Opens the handwriting pad; the idle lets its frame and pad lay out.
		edit.findViewById(R.id.Btn_Hand).performClick();
		ShadowLooper.idleMainLooper();
		View decor = edit.getWindow().getDecorView();
		HandWriteFrame frame = Views.find(decor, HandWriteFrame.class).get(0);
		View pad = Views.find(decor, HandWriteEdit.class).get(0).getChildAt(0);
		DrawPen layer = topLayer(edit);
		int left = frame.getFrameLeft();
		int width = frame.getFrameWidth();
		// Pad pixels map onto the frame by width ratio: a 600 px pad under a 300 px frame gives
		// 0.5, so pad y 80 lands 40 px below the frame top.
		float scale = (float) width / pad.getWidth();
		int row = frame.getFrameTop() + (int) (80 * scale);

		stroke(pad, 20, 80, pad.getWidth() - 20, 80);
		// The middle of the frame is inked, while 5 px past its right edge stays clear.
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(left + width / 2, row)) > 0);
		assertEquals(0, Color.alpha(layer.getBitmapDat().getPixel(left + width + 5, row)));
		edit.findViewById(R.id.ImgBtn_Hand_Space).performClick();
		// Space moves the frame by 70% of its width: with width 200 the frame's left grows by 140.
		assertEquals(left + (int) (width * 0.7), frame.getFrameLeft());
		stroke(pad, 20, 80, pad.getWidth() - 20, 80);
		// The same writing now reaches past the old right edge.
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(left + width + 5, row)) > 0);
		// Writing on the pad can be undone like a stroke.
		assertTrue(edit.findViewById(R.id.ImgBtn_Undo).isEnabled());

		// Closing the pad gives the page back to the pen.
		edit.findViewById(R.id.handToolbar_close).performClick();
		// The pad's frame view is removed.
		assertEquals(0, Views.find(decor, HandWriteFrame.class).size());
		stroke(edit.findViewById(R.id.EditSubLayout), 50, 250, 250, 250);
		assertTrue(Color.alpha(layer.getBitmapDat().getPixel(150, 250)) > 0);
	}

	@Test
	public void thePadsFrameIsVisibleAboveThePad() {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_Hand).performClick();
		edit.findViewById(R.id.Btn_Hand).performClick();
		ShadowLooper.idleMainLooper();
		View decor = edit.getWindow().getDecorView();
		View frame = Views.find(decor, HandWriteFrame.class).get(0).getChildAt(0);
		int[] frameAt = new int[2];
		int[] padAt = new int[2];
		frame.getLocationOnScreen(frameAt);
		Views.find(decor, HandWriteEditLayout.class).get(0).getLocationOnScreen(padAt);
		// The frame's bottom on screen is at or above the pad's top, so the pad never covers it.
		assertTrue(frameAt[1] + frame.getHeight() <= padAt[1]);
	}

	@Test
	public void handwritingToTextBecomesATextItemWhereTheWritingStarted() {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_Hand).performClick();
		edit.findViewById(R.id.Btn_DrawingText).performClick();
		// The handwriting-to-text view the button added.
		AddObject object = Views.find(edit.getWindow().getDecorView(), AddObject.class).get(0);
		// A bar, which the engine stand-in reads as "1".
		stroke(object.getChildAt(0), 100, 150, 100, 230);
		// 600 ms lets the recognition delay run out before the item is looked up.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		AddText text = Views.find(edit.findViewById(R.id.EditSubLayout), AddText.class).get(0);
		assertEquals("1", text.getTextString());
		// The text is placed at x 100, where the bar began, within 1 px.
		assertEquals(100, text.getTranslationX(), 1);
		edit.findViewById(R.id.btn_object_Close).performClick();
		// Close removes the handwriting-to-text view.
		assertEquals(0, Views.find(edit.getWindow().getDecorView(), AddObject.class).size());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0);
		// The recognised text is saved as an ordinary text item.
		assertEquals("1", data.getAddItemInfo().get(0).mTextString);
	}

	@Test
	public void backgroundColourAndPatternFromTheirPickersAreSavedWithThePage() {
		SkyPenEdit edit = start(newNoteIntent());
		// Kind 0 opens the colour picker screen.
		Intent pick = background(edit, 0);
		assertEquals(SkyPenBackColorSet.class.getName(), pick.getComponent().getClassName());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("COLOR_DATA", 0xFF336699));
		stroke(topLayer(edit), 50, 150, 250, 150);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		int id = lastDrawResult().getIntExtra("INDEX", 0);
		String dir = Util.getDirNameById(mApp, id);
		// The colour itself is stored in the background index.
		assertEquals(0xFF336699, ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getBackImgIdx());
		// Red channel 0x33 at (150, 50), off the stroke, with 8 of slack for JPEG.
		assertEquals(0x33, Color.red(Util.getBitmapFile(dir + "/MemoView.jpg").getPixel(150, 50)), 8);

		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		pick = background(edit, 1);
		assertEquals(SkyPenBackimgSet.class.getName(), pick.getComponent().getClassName());
		// For this coloured page the pattern picker is handed index 0.
		assertEquals(0, pick.getIntExtra("IMG_DATA", -1));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("IMG_DATA", 15));
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// Saving the reopened page replaces the colour with pattern 15.
		assertEquals(15, ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getBackImgIdx());
	}

	@Test
	public void mapSnapshotAndCroppedImageBecomeImageItems() throws Exception {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_Map).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenGetMap.class.getName(), pick.getComponent().getClassName());
		Bitmap snapshot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		snapshot.eraseColor(Color.GREEN);
		// The map screen returns a bitmap's bytes and a two-value location.
		Intent map = new Intent().putExtra("MAP_DATA", Util.bitmap2Byte(snapshot)).putExtra("LOCATION_DATA", new double[] { 37.5, 127.0 });
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, map);

		// The crop app gets the picked image and leaves its crop in the cache.
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_Crop).performClick();
		pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/3");
		// The picked image leads straight to a SkyPenCrop request for that Uri.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenCrop.class.getName(), crop.getComponent().getClassName());
		assertEquals(picked, crop.getData());
		// ImageCrop.png in the cache dir is where SkyPenCrop leaves its result.
		File cropped = new File(edit.getCacheDir(), "ImageCrop.png");
		FileOutputStream out = new FileOutputStream(cropped);
		snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// IS_CROP true makes the editor read the cache file.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("IS_CROP", true));
		assertEquals(2, Views.find(edit.findViewById(R.id.EditSubLayout), AddImage.class).size());
		// The editor deletes the cache file once it has read it.
		assertFalse(cropped.exists());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		List<AddItemInfoByte> items = ((SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0)).getAddItemInfo();
		assertEquals(SkyPenConst.ItemTag.MAP, items.get(0).mItemTag);
		// The second location value is saved as given.
		assertEquals(127.0, items.get(0).mLocation[1], 0);
		// The cropped picture becomes a plain image item, not a map.
		assertEquals(SkyPenConst.ItemTag.NORMAL, items.get(1).mItemTag);
	}

	@Test
	public void layersAreAddedMovedHiddenAndMergedFromTheirPopup() {
		SkyPenEdit edit = start(newNoteIntent());
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		DrawPen bottom = topLayer(edit);
		// The stroke goes through the page into its only layer.
		stroke(page, 50, 100, 250, 100);
		edit.findViewById(R.id.ImgBtn_DrawLayer).performClick();
		// Adds a layer, which becomes the last DrawPen and so the one drawn on.
		edit.findViewById(R.id.ImgBtn_AddDrawLayer).performClick();
		ShadowLooper.idleMainLooper();
		DrawPen top = topLayer(edit);
		// The layer popup lists one row per layer.
		assertEquals(2, ((ViewGroup) edit.findViewById(R.id.AddDrawLayer)).getChildCount());
		stroke(page, 50, 200, 250, 200);
		assertTrue(Color.alpha(top.getBitmapDat().getPixel(150, 200)) > 0);
		// The new stroke only reaches the new layer.
		assertEquals(0, Color.alpha(bottom.getBitmapDat().getPixel(150, 200)));

		// Down swaps the layer drawn on under the other; the first row is now the bottom layer.
		edit.findViewById(R.id.ImgBtn_LayerDown).performClick();
		// The drawn-on layer now sits before the other among the page's children.
		assertTrue(page.indexOfChild(top) < page.indexOfChild(bottom));
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.AddDrawLayer);
		// Row 0's eye button hides the old bottom layer.
		rows.getChildAt(0).findViewById(R.id.ImgBtn_OnLayer).performClick();
		assertEquals(View.INVISIBLE, bottom.getVisibility());
		shadowOf(edit).clickMenuItem(R.id.action_save);
		int id = lastDrawResult().getIntExtra("INDEX", 0);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0);
		assertEquals(2, data.penArraySize());
		// The hidden state is saved with the layer.
		assertFalse(data.getDrawLayerViewState(0));
		assertTrue(Color.alpha(data.getPenDat(1).getPixel(150, 200)) > 0);

		// Merge puts the layer drawn on into the one below.
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		edit.findViewById(R.id.ImgBtn_DrawLayer).performClick();
		// Merge leaves one layer holding both strokes.
		edit.findViewById(R.id.ImgBtn_LayerMerge).performClick();
		List<DrawPen> layers = Views.find(edit.findViewById(R.id.EditSubLayout), DrawPen.class);
		assertEquals(1, layers.size());
		assertTrue(Color.alpha(layers.get(0).getBitmapDat().getPixel(150, 100)) > 0);
		assertTrue(Color.alpha(layers.get(0).getBitmapDat().getPixel(150, 200)) > 0);
	}

	@Test
	public void penPopupSetsBrushSlotsAndTakesColoursFromThePickerAndThePage() {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_Draw).performClick();
		edit.findViewById(R.id.ImgBtn_BrushSetting).performClick();
		ShadowLooper.idleMainLooper();
		// selected_view2 edits brush slot 1.
		edit.findViewById(R.id.selected_view2).performClick();
		GridView brushes = (GridView) edit.findViewById(R.id.brush_thumb_gridview);
		// getView builds the cell for PAINT's position so the click has a view; the position
		// equals the pen kind.
		brushes.performItemClick(brushes.getAdapter().getView(SkyPenConst.PenKind.PAINT, null, brushes), SkyPenConst.PenKind.PAINT, 0);
		assertEquals(SkyPenConst.PenKind.PAINT, SettingInfo.mBrushStyle[1]);
		// Back closes the brush style layout before leaving the editor.
		edit.onBackPressed();
		assertEquals(View.GONE, edit.findViewById(R.id.SetBrushStyleLayout).getVisibility());
		// The page keeps its white paper.
		assertNotNull(edit.findViewById(R.id.EditSubLayout).getBackground());

		edit.findViewById(R.id.ImgBtn_Draw).performClick();
		// Slot 1 now shows the fill pen.
		assertEquals("Fill", ((TextView) edit.findViewById(R.id.ImageView1)).getText().toString());
		edit.findViewById(R.id.ImgBtn_ColorPicker).performClick();
		ShadowLooper.idleMainLooper();
		View picker = Views.find(edit.findViewById(R.id.ColorPickerLayout), SkyPenColorPicker.ColorMainPicker.class).get(0);
		// The picker builds its colour map on its first draw.
		picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
		// A tap at (10, 30) in the picker sets the pen's colour type to PICKER.
		stroke(picker, 10, 30);
		int[] pen = SettingInfo.getPenSetting(SettingInfo.mPenKind);
		assertEquals(SkyPenConst.PenColorType.PICKER, pen[SkyPenConst.PenInfo.COLOR_TYPE]);
		// Kept to show that the eyedropper's colour below differs from it.
		int picked = pen[SkyPenConst.PenInfo.COLOR];

		// The eyedropper samples 40 dp above the finger.
		shadowOf(edit).receiveResult(background(edit, 0), Activity.RESULT_OK, new Intent().putExtra("COLOR_DATA", 0xFF336699));
		// Reopens the pen popup to reach the eyedropper, after the page was set to 0xFF336699.
		edit.findViewById(R.id.ImgBtn_Draw).performClick();
		edit.findViewById(R.id.ImgBtn_ColorSpoid).performClick();
		SkyPenColorSpoid spoid = Views.find(edit.getWindow().getDecorView(), SkyPenColorSpoid.class).get(0);
		// The sampled point falls on the page background, which now has the set colour.
		stroke(spoid, 150, 190);
		assertEquals(0xFF336699, SettingInfo.getPenSetting(SettingInfo.mPenKind)[SkyPenConst.PenInfo.COLOR]);
		assertTrue(picked != 0xFF336699);
		// The eyedropper removes itself after one pick.
		assertEquals(0, Views.find(edit.getWindow().getDecorView(), SkyPenColorSpoid.class).size());
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void everyPenKindFromTheBrushesScreenDrawsInTheChosenColour() {
		Phone phone = new Phone(null);
		// Starts the app on a phone configuration.
		phone.launch();
		// The tutorials were seen: with no note yet the main screen opens the editor.
		SkyPenEdit edit = (SkyPenEdit) phone.top();
		// Every pen kind below ERASER, each tested in turn on the same page.
		for (int kind = 0; kind < SkyPenConst.PenKind.ERASER; kind++) {
			edit.findViewById(R.id.ImgBtn_Draw).performClick();
			edit.findViewById(R.id.ImgBtn_BrushSetting).performClick();
			ShadowLooper.idleMainLooper();
			edit.findViewById(R.id.selected_view2).performClick();
			GridView brushes = (GridView) edit.findViewById(R.id.brush_thumb_gridview);
			// Picks this kind for slot 1, shown as ImageView1.
			brushes.performItemClick(brushes.getAdapter().getView(kind, null, brushes), kind, 0);
			edit.onBackPressed();
			edit.findViewById(R.id.ImgBtn_Draw).performClick();
			// Selects slot 1 and opens its colours.
			edit.findViewById(R.id.ImageView1).performClick();
			// Red, the second swatch; the rainbow pen starts from red whatever is chosen.
			edit.findViewById(R.id.ImageColorView02).performClick();
			edit.findViewById(R.id.ImgBtn_AniPopupClose).performClick();
			DrawPen layer = topLayer(edit);
			// The same horizontal stroke for every kind.
			stroke(layer, 50, 150, 250, 150);

			boolean red = false;
			float[] hsv = new float[3];
			// Searches the band 50..250 by 120..180 around the stroke for one opaque pixel whose
			// hue is within 15° of red, with saturation and value above a half.
			for (int x = 50; x <= 250 && !red; x++) {
				for (int y = 120; y <= 180 && !red; y++) {
					int pixel = layer.getBitmapDat().getPixel(x, y);
					Color.colorToHSV(pixel, hsv);
					red = Color.alpha(pixel) > 0 && (hsv[0] < 15 || hsv[0] > 345) && hsv[1] > 0.5f && hsv[2] > 0.5f;
				}
			}
			assertTrue("pen kind " + kind, red);
			// Undo clears the stroke so the next kind starts on a clean layer.
			edit.findViewById(R.id.ImgBtn_Undo).performClick();
		}
	}

	@Test
	public void flashIconMadeFromThePickerIsAnItemKeepingItsFramesWithThePage() throws Exception {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_SetFlashIcon).performClick();
		// Without the preloaded set the user's own show, after the cell that makes one.
		GridView icons = Views.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		// Only the cell that makes a new icon is shown.
		assertEquals(1, icons.getAdapter().getCount());
		icons.performItemClick(null, 0, 0);
		// That cell starts SkyPenFlashIcon for a result.
		Intent make = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenFlashIcon.class.getName(), make.getComponent().getClassName());
		// What the maker's Done keeps: the masked frames and a provider row naming them.
		String folder = SkyPenConst.DEFAULT_PATH.substring(1) + SkyPenConst.USER_FLASHICON_PATH;
		// The folder is relative to external storage; substring(1) drops the leading "/" of
		// DEFAULT_PATH.
		new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
		png(folder + "/11.png", Color.RED);
		png(folder + "/12.png", Color.BLUE);
		ContentValues row = new ContentValues();
		// The row lists its frame files, joined by ";".
		row.put("flash_icon_path", "11.png;12.png");
		mApp.getContentResolver().insert(SkyPenProvider.CONTENT_FLASHICON_URI, row);
		// Even when cancelled, the picker is rebuilt from the provider and now has 2 cells.
		shadowOf(edit).receiveResult(make, Activity.RESULT_CANCELED, null);

		icons = Views.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		assertEquals(2, icons.getAdapter().getCount());
		// Position 1 is the icon made above.
		icons.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		AddImage icon = Views.find(page, AddImage.class).get(0);
		assertEquals(SkyPenConst.ItemTag.FLASH_ICON, icon.getItemTag());
		int x = (int) icon.getTranslationX() + icon.getWidth() / 2;
		int y = (int) icon.getTranslationY() + icon.getHeight() / 2;
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		String dir = Util.getDirNameById(mApp, id);
		AddItemInfoByte item = ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getAddItemInfo().get(0);
		assertEquals(SkyPenConst.ItemTag.FLASH_ICON, item.mItemTag);
		// Frames are copied into the page's image folder and still listed with ";".
		String[] frames = item.mImagePath.split(";");
		assertEquals(Color.RED, Util.getBitmapFile(dir + "/image/" + frames[0]).getPixel(100, 100));
		assertEquals(Color.BLUE, Util.getBitmapFile(dir + "/image/" + frames[1]).getPixel(100, 100));
		int shown = Util.getBitmapFile(dir + "/MemoView.jpg").getPixel(x, y);
		// The capture shows one of the frames there: red or blue above 200, with little green.
		assertTrue(Color.red(shown) > 200 || Color.blue(shown) > 200);
		assertTrue(Color.green(shown) < 60);

		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		assertEquals(SkyPenConst.ItemTag.FLASH_ICON, Views.find(edit.findViewById(R.id.EditSubLayout), AddImage.class).get(0).getItemTag());
	}

	@Test
	public void effectPickedInTheItemPopupReplacesTheImageWhichIsSavedAnew() throws Exception {
		SkyPenEdit edit = start(newNoteIntent());
		// A 400 x 200 red picture from the album, added as a 150 x 75 image item.
		AddImage image = albumImage(edit, Color.RED);
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		// A tap away from the image ends its editing mode before the long press.
		stroke(page, 10, 290);
		longPress(page, image.getTranslationX() + 60, image.getTranslationY() + 60);
		edit.findViewById(R.id.item_effect_layout).performClick();
		GridView effects = Views.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		// The effect dialog offers 9 effects.
		assertEquals(9, effects.getAdapter().getCount());
		effects.performItemClick(null, ImageEffectUtil.NAGATIVE, 0);
		// The negative of red (255, 0, 0) is (0, 255, 255), cyan, and it replaces the item's
		// bitmap at once.
		assertEquals(Color.CYAN, image.getImgAdd().getPixel(10, 10));
		ShadowLooper.idleMainLooper();
		int x = (int) image.getTranslationX() + image.getWidth() / 2;
		int y = (int) image.getTranslationY() + image.getHeight() / 2;
		shadowOf(edit).clickMenuItem(R.id.action_save);

		String dir = Util.getDirNameById(mApp, lastDrawResult().getIntExtra("INDEX", 0));
		AddItemInfoByte item = ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getAddItemInfo().get(0);
		// The saved image file holds the changed pixels, not the original picture.
		assertEquals(Color.CYAN, Util.getBitmapFile(dir + "/image/" + item.mImagePath).getPixel(10, 10));
		int shown = Util.getBitmapFile(dir + "/MemoView.jpg").getPixel(x, y);
		// The capture shows cyan at the image's centre.
		assertTrue(Color.red(shown) < 60 && Color.green(shown) > 200 && Color.blue(shown) > 200);
	}

	@Test
	public void imageCopiedInTheItemPopupIsPastedIntoAnotherNote() throws Exception {
		SkyPenEdit edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		// Before any copy, the clipboard button is disabled.
		assertFalse(edit.findViewById(R.id.Btn_SetClipBoard).isEnabled());
		AddImage image = albumImage(edit, Color.RED);
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		stroke(page, 10, 290);
		longPress(page, image.getTranslationX() + 60, image.getTranslationY() + 60);
		// Copy stores the image for pasting elsewhere.
		edit.findViewById(R.id.item_copy_layout).performClick();

		// A new editor, so the copied image must outlive the first one.
		edit = start(newNoteIntent());
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_SetClipBoard).performClick();
		AddImage pasted = Views.find(edit.findViewById(R.id.EditSubLayout), AddImage.class).get(0);
		// The pasted image keeps the copy's 150 px width.
		assertEquals(150, pasted.getImgAdd().getWidth());
		shadowOf(edit).clickMenuItem(R.id.action_save);
		String dir = Util.getDirNameById(mApp, lastDrawResult().getIntExtra("INDEX", 0));
		List<AddItemInfoByte> items = ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getAddItemInfo();
		// The paste is the note's only item, and its file holds the red picture.
		assertEquals(1, items.size());
		assertEquals(Color.RED, Util.getBitmapFile(dir + "/image/" + items.get(0).mImagePath).getPixel(10, 10));
	}

	@Test
	public void fontAndBoldPickedInATextItemsStylePopupAreSavedWithIt() {
		SkyPenEdit edit = start(newNoteIntent());
		AddText text = addText(edit, 0);
		text.getEditText().setText("Hello");
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		stroke(page, 10, 290);
		longPress(page, text.getTranslationX() + 40, text.getTranslationY() + 40);
		edit.findViewById(R.id.item_setting_layout).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.text_style_layout).getVisibility());
		// A text item's settings open the font list, not the colours.
		assertEquals(View.GONE, edit.findViewById(R.id.ColorLayout).getVisibility());
		ListView fonts = (ListView) edit.findViewById(R.id.text_style_listview);
		assertEquals(6, fonts.getAdapter().getCount());
		// The six-entry font list starts on the item's font, position 0.
		assertEquals(0, fonts.getCheckedItemPosition());
		// Picks font 2 and turns bold on, leaving italic off.
		fonts.performItemClick(null, 2, 0);
		edit.findViewById(R.id.font_bold_view).performClick();
		assertTrue(edit.findViewById(R.id.font_bold_view).isActivated());
		assertFalse(edit.findViewById(R.id.font_italic_view).isActivated());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		int id = lastDrawResult().getIntExtra("INDEX", 0);
		AddItemInfoByte item = ((SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0)).getAddItemInfo().get(0);
		assertEquals("Hello", item.mTextString);
		// The font's list position is saved as mStyle.
		assertEquals(2, item.mFontInfo.mStyle);
		assertTrue(item.mFontInfo.mBold);
		assertFalse(item.mFontInfo.mItalic);
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		edit = start(intent);
		// The reloaded text item keeps the font.
		assertEquals(2, Views.find(edit.findViewById(R.id.EditSubLayout), AddText.class).get(0).getFontInfo().mStyle);
	}

	@Test
	public void tutorialsShowTheFirstTimeTheEditorThePadAndHandwritingToTextOpen() {
		for (String mode : TUTORIALS) {
			// Clears all three tutorials so each shows on first use.
			Util.setTutorialDbUpdate(mApp, mode, false);
		}
		SkyPenEdit edit = start(newNoteIntent());
		Intent tutorial = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenTutorial.class.getName(), tutorial.getComponent().getClassName());
		assertEquals("tutorial_edit", tutorial.getStringExtra("TUTORIAL MODE"));
		// One range per line, each "x y w h" of a control to highlight.
		String[] ranges = tutorial.getStringExtra("TUTORIAL RANGE").split("\n");
		assertEquals(3, ranges.length);
		View pen = edit.findViewById(R.id.ImgBtn_Draw);
		int[] at = new int[2];
		pen.getLocationOnScreen(at);
		// The first range is the pen button's screen position and size.
		assertEquals(at[0] + " " + at[1] + " " + pen.getWidth() + " " + pen.getHeight(), ranges[0]);

		// Paged through to its end, the tutorial is marked seen.
		ActivityController<SkyPenTutorial> shown = Robolectric.buildActivity(SkyPenTutorial.class, tutorial).setup();
		// The tutorial places its first highlight at that x.
		assertEquals(at[0], ((ViewGroup.MarginLayoutParams) shown.get().findViewById(R.id.RangeImage1).getLayoutParams()).leftMargin);
		// Four taps on the right button page through to the end.
		for (int i = 0; i < 4; i++) {
			shown.get().findViewById(R.id.TutorialRButton).performClick();
		}
		assertTrue(shown.get().isFinishing());
		// Destroys the finished tutorial; the next editor starts none.
		shown.pause().stop().destroy();
		edit = start(newNoteIntent());
		assertNull(shadowOf(edit).getNextStartedActivityForResult());

		edit.findViewById(R.id.ImgBtn_Hand).performClick();
		edit.findViewById(R.id.Btn_Hand).performClick();
		ShadowLooper.idleMainLooper();
		tutorial = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("tutorial_handwrite", tutorial.getStringExtra("TUTORIAL MODE"));
		// The pad's tutorial has three ranges.
		assertEquals(3, tutorial.getStringExtra("TUTORIAL RANGE").split("\n").length);
		edit.findViewById(R.id.handToolbar_close).performClick();
		edit.findViewById(R.id.ImgBtn_Hand).performClick();
		edit.findViewById(R.id.Btn_DrawingText).performClick();
		ShadowLooper.idleMainLooper();
		tutorial = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("tutorial_object", tutorial.getStringExtra("TUTORIAL MODE"));
		// The handwriting-to-text tutorial has one range.
		assertEquals(1, tutorial.getStringExtra("TUTORIAL RANGE").split("\n").length);
	}

	@Test
	public void twoFingersZoomThePageAboutThemAndAStrokeThenLandsUnderTheFinger() {
		SkyPenEdit edit = start(newNoteIntent());
		int[] page = new int[2];
		edit.findViewById(R.id.EditSubLayout).getLocationInWindow(page);
		// Two fingers 140 px apart about the page point (150, 150) spread to 280 px.
		float cx = page[0] + 150;
		float cy = page[1] + 150;
		long t = 1000;
		edit.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, t, cx - 70, cy));
		// The second pointer goes down at index 1, shifted into the action's pointer-index bits.
		edit.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, cx - 70, cy, cx + 70, cy));
		// The half-gap grows from 75 to 140 px in 5 px steps, 14 moves in all.
		for (int d = 75; d <= 140; d += 5) {
			edit.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, t += 10, cx - d, cy, cx + d, cy));
		}
		edit.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 10, cx - 140, cy, cx + 140, cy));
		edit.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, t + 10, cx - 140, cy));
		View zoomed = edit.findViewById(R.id.Edit_Layout);
		// The full spread doubles the gap, 140 to 280 px; the test only requires zoom above 1.4.
		float zoom = zoomed.getScaleX();
		assertTrue(zoom > 1.4f);
		TextView rate = (TextView) edit.findViewById(R.id.ZoomInfo);
		// The rate is the truncated percentage: zoom 1.87 shows "187%".
		assertEquals((int) (zoom * 100) + "%", rate.getText().toString());
		// The page point under the fingers' centre stays at 150: for zoom 2 the translation is
		// -150, and (150 + 150) / 2 = 150.
		assertEquals(150, (150 - zoomed.getTranslationX()) / zoom, 1);
		// The rate label hides again within a second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, rate.getVisibility());

		// A stroke 60 px below the fingers' centre lands 60 / zoom below the page point.
		stroke(edit.getWindow().getDecorView(), cx - 40, cy + 60, cx + 40, cy + 60);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		int id = lastDrawResult().getIntExtra("INDEX", 0);
		Bitmap layer = ((SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0)).getPenDat(0);
		// 60 screen px below the centre is 60 / zoom page px: for zoom 2, y 180.
		assertTrue(Color.alpha(layer.getPixel(150, 150 + (int) (60 / zoom))) > 0);
		// The unscaled spot, 60 px below, stays empty.
		assertEquals(0, Color.alpha(layer.getPixel(150, 210)));
	}

	@Test
	public void sharedPictureAndTextBecomeItemsOfANewNote() throws Exception {
		// As SkyPenLauncher hands on ACTION_SEND.
		Intent intent = launcherIntent(Intent.ACTION_SEND);
		// The shared picture and text become an image item and a text item.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png("shared.png", Color.RED)));
		intent.putExtra("TEXT_DATA", "From mail");
		SkyPenEdit edit = start(intent);
		ViewGroup page = (ViewGroup) edit.findViewById(R.id.EditSubLayout);
		assertEquals(Color.RED, Views.find(page, AddImage.class).get(0).getImgAdd().getPixel(5, 5));
		assertEquals("From mail", Views.find(page, AddText.class).get(0).getTextString());
		shadowOf(edit).clickMenuItem(R.id.action_save);
		int id = lastDrawResult().getIntExtra("INDEX", 0);
		// Both items are saved with the page.
		assertEquals(2, ((SkyPenDataNormalByte) Util.loadData(mApp, Util.getDirNameById(mApp, id), 0)).getAddItemInfo().size());
	}

	@Test
	public void drawingHandedOverIsTheLayerAndItsColourThePen() throws Exception {
		Intent intent = launcherIntent(SkyPenConst.ACTION_EDIT_DRAW);
		// The handed-over drawing becomes the layer's content.
		intent.setData(Uri.fromFile(png("AOT_Draw.png", Color.RED)));
		// The handed-over colour becomes the current pen's colour.
		intent.putExtra("SEND_AOT_COLOR", Color.BLUE);
		SkyPenEdit edit = start(intent);
		assertEquals(Color.RED, topLayer(edit).getBitmapDat().getPixel(150, 150));
		assertEquals(Color.BLUE, SettingInfo.getPenSetting(SettingInfo.mPenKind)[SkyPenConst.PenInfo.COLOR]);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// Saving gives a nonzero page id.
		assertTrue(lastDrawResult().getIntExtra("INDEX", 0) != 0);
	}

	@Test
	public void callMemoIsSavedInTheCallFolder() {
		// As SkyPenLauncher hands on EDIT_CALL_DRAW.
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.setAction(SkyPenConst.ACTION_EDIT_CALL_DRAW);
		intent.putExtra("FIRST_PGAE_INDEX", 0);
		intent.putExtra("INDEX", 0);
		intent.putExtra("CALL_NAME", "Kim");
		intent.putExtra("CALL_NUM", "0101234567");
		SkyPenEdit edit = start(intent);
		// The caller's name and number, joined by a newline, become the memo's first text item.
		assertEquals("Kim\n0101234567", Views.find(edit.findViewById(R.id.EditSubLayout), AddText.class).get(0).getTextString());
		shadowOf(edit).clickMenuItem(R.id.action_save);

		// A folder flagged call_folder = 1 must exist, and the saved note's folder_id must point
		// to it.
		Cursor folder = mApp.getContentResolver().query(SkyPenProvider.CONTENT_FOLDER_URI, new String[] { "_id" }, "call_folder = 1", null, null);
		assertTrue(folder.moveToFirst());
		Cursor note = mApp.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "folder_id" }, null, null, null);
		assertTrue(note.moveToFirst());
		assertEquals(folder.getInt(0), note.getInt(0));
		folder.close();
		note.close();
	}

	@Test
	public void newPageStartsFromTheUserTemplateOrTheImportedPicture() throws Exception {
		// A blue page saved as a template folder; its path goes into a template row.
		String templateDir = SavedPages.save(mApp, SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/template1", Color.BLUE);
		ContentValues row = new ContentValues();
		row.put("dir", templateDir);
		row.put("name", "Mine");
		int templateId = (int) ContentUris.parseId(mApp.getContentResolver().insert(SkyPenProvider.CONTENT_TEMPLATE_URI, row));
		// SkyPenMain's createTemplate for a user template.
		Intent intent = newNoteIntent();
		// TEMPLATE_SET 15 with EDIT_MODE 1 and the row id start the page from the user's template.
		intent.putExtra("TEMPLATE_SET", 15);
		intent.putExtra("EDIT_MODE", 1);
		intent.putExtra("USER_TEMPLATE_ID", templateId);
		SkyPenEdit edit = start(intent);
		// The page opens with the template's blue content.
		assertEquals(Color.BLUE, topLayer(edit).getBitmapDat().getPixel(150, 150));
		stroke(topLayer(edit), 50, 150, 250, 150);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		String dir = Util.getDirNameById(mApp, lastDrawResult().getIntExtra("INDEX", 0));
		// The new page gets its own folder, leaving the template untouched.
		assertFalse(templateDir.equals(dir));
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mApp, dir, 0);
		assertEquals(15, data.getTemplateType());
		// Both the template type and the user template id are saved with the page.
		assertEquals(templateId, data.getTemplateUserId());

		// SkyPenMain's image import: the picture is the page's background.
		intent = newNoteIntent();
		// The imported picture's path becomes the new page's background.
		intent.putExtra("BG_JPG_PATH", png("import.jpg", Color.GREEN).getPath());
		edit = start(intent);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		dir = Util.getDirNameById(mApp, lastDrawResult().getIntExtra("INDEX", 0));
		// The page records that it uses a user background.
		assertEquals(SkyPenConst.BG_USER_INDEX, ((SkyPenDataNormalByte) Util.loadData(mApp, dir, 0)).getBackImgIdx());
		assertEquals(Color.GREEN, Util.getBitmapFile(dir + "/User_BG.jpg").getPixel(150, 150), 0x040404);
	}

	@Test
	public void pageBarGoesToTheNextPageAndAddsOneAtTheEnd() {
		int first = SavedPages.note(mApp, Color.RED, Color.GREEN);
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FIRST_PGAE_INDEX", first);
		intent.putExtra("INDEX", first);
		SkyPenEdit edit = start(intent);
		// Opened on page 1 of 2; previous is off on the first page.
		assertEquals("1 / 2", ((TextView) edit.findViewById(R.id.PageInfoView)).getText().toString());
		assertFalse(edit.findViewById(R.id.ImgBtn_PrevEdit).isEnabled());
		edit.findViewById(R.id.ImgBtn_NextEdit).performClick();
		// Next finishes this editor and starts the next page's.
		assertTrue(edit.isFinishing());
		Intent next = shadowOf(edit).getNextStartedActivity();
		// FORWARD_RESULT hands this editor's caller to the next page's editor.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertEquals(first, next.getIntExtra("FIRST_PGAE_INDEX", 0));

		edit = start(next);
		assertEquals("2 / 2", ((TextView) edit.findViewById(R.id.PageInfoView)).getText().toString());
		assertEquals(Color.GREEN, topLayer(edit).getBitmapDat().getPixel(150, 150));
		// On the last page, adding a page starts an editor for a new page 3.
		edit.findViewById(R.id.ImgBtn_AddNextEdit).performClick();
		edit = start(shadowOf(edit).getNextStartedActivity());
		assertEquals("3 / 3", ((TextView) edit.findViewById(R.id.PageInfoView)).getText().toString());
		stroke(topLayer(edit), 50, 150, 250, 150);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// The new page belongs to the same note.
		assertEquals(first, lastDrawResult().getIntExtra("FIRST_PGAE_INDEX", 0));
		Cursor c = mApp.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "_id" }, "firstpage_id = " + first, null, null);
		// Two pages hang off the head: the old second one and the new third.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void theEditorKeepsTheScreenOnOnlyWhileTheSettingIsOn() {
		// The switch in the settings turns it on, and again off.
		SkyPenSettingTest.click(Robolectric.buildActivity(SkyPenSetting.class).setup().get(), "screen_always_on");
		// The flag follows the setting that was read when the editor started.
		assertTrue((start(newNoteIntent()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		SkyPenSettingTest.click(Robolectric.buildActivity(SkyPenSetting.class).setup().get(), "screen_always_on");
		assertEquals(0, start(newNoteIntent()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void sdCardScreenExitingTheAppIsPassedUp() {
		SkyPenEdit edit = start(newNoteIntent());
		// An unmount broadcast makes the editor start SkyPenSdCard for a result.
		mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult sdCard = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(SkyPenSdCard.class.getName(), sdCard.intent.getComponent().getClassName());
		// "result_exit" from that screen finishes the editor with the same value, so its caller
		// can exit too.
		shadowOf(edit).receiveResult(sdCard.intent, Activity.RESULT_OK, new Intent().putExtra("result_proc", "result_exit"));
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("result_exit", shadowOf(edit).getResultIntent().getStringExtra("result_proc"));
	}

	/** As SkyPenLauncher hands on SEND, EDIT_DRAW and the like to a new note. */
	private Intent launcherIntent(String action) {
		// An intent for a new note, as the launcher forwards other apps' content.
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.setAction(action);
		intent.putExtra("FIRST_PGAE_INDEX", 0);
		intent.putExtra("INDEX", 0);
		intent.putExtra("TEMPLATE_SET", 1);
		// setFlags replaces any earlier flags, leaving only EXCLUDE_FROM_RECENTS.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return intent;
	}

	/** A 300 x 300 picture of one colour on external storage. */
	private File png(String name, int color) throws Exception {
		// A one-colour 300 x 300 picture on external storage, filling the whole canvas.
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A .jpg name gets JPEG and any other name PNG, so the file's bytes match its extension.
		picture.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The background menu's kinds: 0 colour, 1 pattern; returns the picker's intent. */
	private Intent background(SkyPenEdit edit, int kind) {
		// Opens the background menu; kind 0 is colour and 1 is pattern.
		shadowOf(edit).clickMenuItem(R.id.action_background);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		// Returns the picker's intent so the caller can answer it with receiveResult.
		return shadowOf(edit).getNextStartedActivityForResult().intent;
	}

	/** The gallery's MediaStore row of the picked video. */
	public static class GalleryVideos extends ContentProvider {
		/**
		 * Answers every query with the same single row, whatever Uri or selection is given; the
		 * other operations do nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "resolution", "duration", "_size", "_display_name" });
			// The duration and size are strings, as they are often read through a Cursor.
			c.addRow(new Object[] { 7, "/sdcard/DCIM/clip.mp4", "640x480", "65000", "1234567", "clip.mp4" });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static AddRecord addRecord(SkyPenEdit edit) {
		// Opens the add menu and adds a voice record item.
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_VoiceTake).performClick();
		List<AddRecord> records = Views.find(edit.findViewById(R.id.EditSubLayout), AddRecord.class);
		// The newest record item is the last one found on the page.
		return records.get(records.size() - 1);
	}

	/** The text button's kinds: 0 text, 1 check list, 2 date. */
	private AddText addText(SkyPenEdit edit, int kind) {
		// Picks the kind in the text dialog; the idle lets the item be added.
		edit.findViewById(R.id.ImgBtn_Text).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		ShadowLooper.idleMainLooper();
		List<AddText> texts = Views.find(edit.findViewById(R.id.EditSubLayout), AddText.class);
		return texts.get(texts.size() - 1);
	}

	/** As SkyPenMain's createTemplate starts a new note. */
	private Intent newNoteIntent() {
		// FIRST_PGAE_INDEX 0 means there is no note yet, so saving inserts a new head row.
		Intent intent = new Intent(mApp, SkyPenEdit.class);
		intent.putExtra("FOLDER_INDEX", 0);
		intent.putExtra("FIRST_PGAE_INDEX", 0);
		intent.putExtra("PAGE_STATE", 1);
		intent.putExtra("TEMPLATE_SET", 1);
		return intent;
	}

	private SkyPenEdit start(Intent intent) {
		// setup() runs create, start and resume, so the page is laid out before any touches.
		return Robolectric.buildActivity(SkyPenEdit.class, intent).setup().get();
	}

	/**
	 * Saves a page with a stroke at y 150 and returns its id from the broadcast.
	 */
	private int saveNewNote() {
		SkyPenEdit edit = start(newNoteIntent());
		stroke(topLayer(edit), 50, 150, 250, 150);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		return lastDrawResult().getIntExtra("INDEX", 0);
	}

	/** The layer drawn on: the last layer of the page. */
	static DrawPen topLayer(SkyPenEdit edit) {
		// The last DrawPen among the page's children is the layer drawn on.
		List<DrawPen> layers = Views.find(edit.findViewById(R.id.EditSubLayout), DrawPen.class);
		return layers.get(layers.size() - 1);
	}

	/** A 400 x 200 picture of one colour picked in the album: an image item of 150 x 75. */
	private AddImage albumImage(SkyPenEdit edit, int color) throws Exception {
		// A 400 x 200 picture picked in the album; the editor scales it to 150 x 75.
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_ImgAlbum).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), "album.png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
		List<AddImage> images = Views.find(edit.findViewById(R.id.EditSubLayout), AddImage.class);
		// The newest image item is the last one on the page.
		return images.get(images.size() - 1);
	}

	/** A touch event of one finger per x, y pair, as the screen sends it to the window. */
	private static MotionEvent fingers(int action, long time, float... xy) {
		// One finger per x, y pair, with ids 0, 1, … in pair order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].pressure = 1;
			at[i].size = 1;
		}
		// The down time is fixed at 1000, with precision 1 and no meta state, device or flags.
		return MotionEvent.obtain(1000, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Holds a finger down past the items' long-press delay. */
	private void longPress(View view, float x, float y) {
		// Holds the finger 300 ms, from 1000 to 1400 ms, past the long-press delay of the items.
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1400, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Intent lastDrawResult() {
		Intent found = null;
		// Keeps the last matching broadcast, so after several saves the latest is returned; the
		// assert fails if none was sent.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (SkyPenConst.ACTION_DRAW_RESULT.equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(found);
		return found;
	}

	/** A finger stroke through the given points, moving in 5 px steps. */
	static void stroke(View view, float... xy) {
		// Each segment becomes moves of at most 5 px along its longer axis: from (50, 150) to
		// (250, 150) that is 40 moves. A segment under 5 px adds none, and a single point is a
		// tap, DOWN then UP in the same place.
		long t = 1000;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			float dx = xy[i] - xy[i - 2];
			float dy = xy[i + 1] - xy[i - 1];
			int steps = (int) (Math.max(Math.abs(dx), Math.abs(dy)) / 5);
			for (int s = 1; s <= steps; s++) {
				t += 10;
				view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_MOVE, xy[i - 2] + dx * s / steps, xy[i - 1] + dy * s / steps, 0));
			}
		}
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t + 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// Runs the work that the stroke posted, so the layer holds the result by the time the
		// caller reads it.
		ShadowLooper.idleMainLooper();
	}
}
