/*
 * Loads one image from the launching intent, lets the user cut a region out of it with a CropPen
 * overlay, and returns the outcome through setResult. onCreate shows a loading dialog and decodes
 * the image with getBitBitmap on an AsyncTask. Once decoding succeeds, a handler message clears
 * mLoading after 500 ms. Until then dispatchTouchEvent drops every touch. The first window-focus
 * change builds the page once: crop-mode buttons, effect popup menu, mask strip and help dialog.
 * mTransX, mTransY, mZoom and mTempZoom are shared by the drag handling in dispatchTouchEvent and
 * the pinch listener, and both apply them to mEditSubLayout. The done menu item writes the result
 * into the cache directory.
 */
package com.almero.app.skypen_extend.page;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.CropPen;

import java.io.InputStream;

public class SkyPenCrop extends Activity {
	private ViewGroup mMainLayout;

	private ViewGroup mEditLayout;
	private RelativeLayout mEditSubLayout;

	private TextView mTitle;
	private ImageButton mCropBt;
	private ImageButton mCropSpBt;

	private ViewGroup mErasePopup;
	private ImageButton mErasePopupClose;
	private SeekBar mEraseSize;
	private Button mClearAll;

	/**
	 * File name under getCacheDir() used by the done action, both for the CropPen output and for
	 * the 200x200 fallback written when IS_CROP was requested.
	 */
	private final String CROP_FILENAME = "ImageCrop.png";

	private CropPen mMemoCropPen;

	private Bitmap mPenBitmap = null;
	private Bitmap mBgBitmap = null;

	/**
	 * Crop mode given to initView from initPage. This class only reads it, so initView activates
	 * the buttons by this value and not by its own argument.
	 */
	private int mCurrentMode = 1;

	/**
	 * Translation in pixels applied to mEditSubLayout by setTransData and setZoomData. Pan and
	 * pinch code add to or subtract from it to keep the scaled content against the layout edges.
	 */
	private float mTransX = 0.0f;
	private float mTransY = 0.0f;
	/**
	 * mZoom is the scale committed when a pinch ends. mTempZoom is the live scale applied during a
	 * pinch, and it is set to 0 by onScaleBegin to mark that no onScale has run yet. mMinZoom is
	 * the lower clamp.
	 */
	private float mZoom = 1.0f;
	private float mTempZoom = 1.0f;
	private float mMinZoom = 1.0f;
	/**
	 * Last touch position in view coordinates. Drag deltas are measured from it, and it only
	 * advances when a move was applied.
	 */
	private float mPrevPosX;
	private float mPrevPosY;
	/**
	 * Set from the intent URI before decoding. It is returned as ORIGINAL_IMAGE_URI when the done
	 * action falls back without IS_CROP.
	 */
	private String mUriString = null;

	private ImageButton mDragBtn;
	private boolean mDragMode = false;
	/**
	 * Set once the done action commits a result. Every button, menu and effect handler returns
	 * early while it is true, so nothing changes while the activity finishes.
	 */
	private boolean mSave = false;
	private ProgressDialog mDialog;
	private AsyncTask mAsyncTask;
	private ScaleGestureDetector mScaleDetector;
	private Menu mMenu;
	private Toast mToast;
	private AlertDialog mHelpPopup;

	private PopupMenu mPopupMenu;
	private Button mButton;
	/**
	 * Current effect, as set by the setMode methods: 0 cut, 1 rive, 2 pinking, 3 blur, 4 mask, 5
	 * detect. It starts at 0 as an int field default.
	 */
	private int mEffect;

	private HorizontalScrollView mMaskListLayout;
	private LinearLayout mMaskList;
	/**
	 * Vertical offset of the mask strip when it is hidden. showHidePreview animates between this
	 * value and 0.
	 */
	private int mPreviewHeight;

	/**
	 * Parallel to mMaskMaskImg: index i of one array pairs with index i of the other. initGallery
	 * loops over this array's length and indexes both, so the two arrays must have the same length
	 * (11 each).
	 */
	public static final int[] mMaskImg = { R.drawable.crop_effect_01, R.drawable.crop_effect_02, R.drawable.crop_effect_03,
		R.drawable.crop_effect_04, R.drawable.crop_effect_05, R.drawable.crop_effect_06, R.drawable.crop_effect_07,
		R.drawable.crop_effect_08, R.drawable.crop_effect_09, R.drawable.crop_effect_10, R.drawable.crop_effect_11,
		};

	public static final int[] mMaskMaskImg = { R.drawable.crop_effect_mask_01, R.drawable.crop_effect_mask_02,
		R.drawable.crop_effect_mask_03, R.drawable.crop_effect_mask_04, R.drawable.crop_effect_mask_05,
		R.drawable.crop_effect_mask_06, R.drawable.crop_effect_mask_07, R.drawable.crop_effect_mask_08,
		R.drawable.crop_effect_mask_09, R.drawable.crop_effect_mask_10, R.drawable.crop_effect_mask_11
		};
	
	private boolean mIsCrop;
	/**
	 * Set on the background task when the OpenCV feature flag is on. initPage reads it to decide
	 * whether the detect effect appears in the menu.
	 */
	private boolean mInitOpenCv = false;

	/**
	 * Starts true, so every touch is swallowed while the image loads. It is cleared only by
	 * mHandler, which receives a message only after a successful decode.
	 */
	private boolean mLoading = true;

	/**
	 * Created on the thread that constructs the activity, so handleMessage runs there even though
	 * the message is sent from doInBackground.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mLoading = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skypen_crop);
		
		setTitle(getString(R.string.crop));
		
		mErasePopup = (LinearLayout)findViewById(R.id.crop_detect_erase_layout);
		mErasePopup.setVisibility(View.GONE);
		mErasePopupClose = (ImageButton)findViewById(R.id.ImgBtn_AniPopupClose);
		mErasePopupClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mErasePopup.setVisibility(View.GONE);
			}
		});
		
		mEraseSize = (SeekBar)findViewById(R.id.PenSizeSeekBar);
		// Slider maximum is SettingInfo.mPenMaxSize minus two density units. For example, a max
		// size of 40 on a density-2 screen gives 36.
		mEraseSize.setMax((int)(SettingInfo.mPenMaxSize - getResources().getDisplayMetrics().density*2));
		mEraseSize.incrementProgressBy(1);
		mEraseSize.setProgress(10);
		mEraseSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
		
			}
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Erase width is the slider value plus 5 density units. At density 2, progress 10
				// gives 20 here, while the erase button handler adds 2 units and gives 14.
				int size = (int)(seekBar.getProgress() + getResources().getDisplayMetrics().density*5);
				// The width is not pushed to CropPen while a detection is running.
				if(mMemoCropPen != null && mMemoCropPen.isDetection() != true)
					mMemoCropPen.setEraseWidth(size);
			}
		});
		
		mClearAll = (Button)findViewById(R.id.Clear_all_Btn);
		mClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Clearing detected regions applies only to the detect effect (5).
				if (mEffect == 5 && mMemoCropPen != null) {
					mMemoCropPen.clearAllDetect();
				}
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The loading dialog is shown before the task starts, so doInBackground can dismiss it
		// when decoding finishes.
		popup();
		
		// Read later by the done action: when the CropPen save fails, true makes it write a
		// resized copy of the whole image instead of returning the original URI.
		mIsCrop = getIntent().getBooleanExtra("IS_CROP", false);

		// Image decoding runs off the UI thread. On failure the activity ends with a toast. On
		// success OpenCV is set up, which later decides whether the detect effect is offered,
		// and then the loading dialog goes away.
		mAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				boolean isSuccess = getBitBitmap(getIntent().getData());

				// On failure no handler message is sent, so mLoading stays true and touches remain
				// swallowed until the activity closes.
				if (isSuccess == false) {
					Util.callToast(mToast, R.string.not_image);
					finish();
				} else {

					if (SkyPenFeature.USE_OPENCV_ENGIN)
					{
						mInitOpenCv = Util.initOpenCV();
					}

					// An image whose size exactly equals SettingInfo.mSize is replaced by an 80%
					// copy. For example, 1280x800 becomes 1024x640. The original is recycled only
					// after the copy exists.
					if (mBgBitmap.getWidth() == SettingInfo.mSize[0] && mBgBitmap.getHeight() == SettingInfo.mSize[1]) {

						Bitmap temp = Bitmap.createScaledBitmap(mBgBitmap, (int) (SettingInfo.mSize[0] * 0.8), (int) (SettingInfo.mSize[1] * 0.8), true);
						mBgBitmap.recycle();
						mBgBitmap = temp;
					}

					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}

					// The delay keeps touches blocked for 500 ms after the dialog closes.
					mHandler.sendEmptyMessageDelayed(0, 500);
				}
				return null;
			}
		}.execute();

		// ScaleCesture is a field initializer, so it already exists when the detector is built
		// here.
		if (mScaleDetector == null)
			mScaleDetector = new ScaleGestureDetector(this, ScaleCesture);

		mToast = Toast.makeText(this, R.string.crop_fail, Toast.LENGTH_SHORT);
	}

	/**
	 * Decodes the image at uri into mBgBitmap and returns true when it has a positive width and
	 * height. Content URIs from the gallery picasa provider are streamed. Other content URIs are
	 * resolved to a file path through the MediaStore DATA column. Any other URI uses uri.getPath()
	 * directly. Any exception leaves the result false.
	 */
	public boolean getBitBitmap(Uri uri) {
		boolean isSuccess = false;

		// Null URIs or URIs without a path return false before mUriString is touched.
		if (uri == null || uri.toString() == null || uri.getPath() == null)
			return isSuccess;

		String uriStr = uri.toString();
		String filePathStr = uri.getPath();
		InputStream input = null;
		Bitmap bitmapTemp = null;
		
		mUriString = uriStr;
		
		try {
			// indexOf >= 0 matches the scheme text anywhere in the string, not only as a prefix.
			if (uriStr.indexOf("content://") >= 0) {
				if (uriStr.indexOf("//com.android.gallery3d.provider/picasa/item/") >= 0) {
					input = getContentResolver().openInputStream(uri);
					bitmapTemp = BitmapFactory.decodeStream(input);
				} else {
					// An empty cursor, a missing DATA column or no first row returns false.
					// Otherwise the first row's DATA path replaces the URI path for decoding.
					Cursor c = getContentResolver().query(uri, null, null, null, null);
					
					if (c.getCount() == 0) {
						c.close();
						return isSuccess;
					}
					
					int col = c.getColumnIndex(MediaStore.Images.Media.DATA);
					if (col < 0 || !c.moveToNext()) {
						c.close();
						return isSuccess;
					}
					filePathStr = c.getString(col);
					c.close();
				}
			}

			int width, height;
			// For file paths the dimensions come from Util before the full decode, so a file that
			// reports zero or negative size is never fully decoded.
			if(bitmapTemp == null) {
				width = Util.getBitmapOfWidth(filePathStr);
				height = Util.getBitmapOfHeight(filePathStr);
			} else {
				width = bitmapTemp.getWidth();
				height = bitmapTemp.getHeight();
			}

			if(width > 0 && height > 0) {
				if(bitmapTemp == null) {
					mBgBitmap = BitmapFactory.decodeFile(filePathStr);
				} else {
					mBgBitmap = bitmapTemp;
				}
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		} catch(Exception e) {
		} finally {
			// Only the picasa branch opens a stream; closing it here covers both success and
			// exception.
			if (input != null) {
				try { input.close(); } catch (Exception e) { }
			}
		}

		return isSuccess;
	}

	/**
	 * Shows a non-cancelable, indeterminate loading dialog. The key listener finishes the activity
	 * on back and returns true for every key, so the dialog consumes all key presses.
	 */
	protected void popup() {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(this.getString(R.string.loading));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) finish();
				return true;
			}
		});
	}

	/**
	 * mMainLayout being null is the guard that makes the page build run once per activity
	 * instance. clearResource sets it back to null, and onResume, onKeyUp, onConfigurationChanged
	 * and dispatchTouchEvent check it before acting.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mMainLayout == null) {
			mMainLayout = (ViewGroup)findViewById(R.id.mainlayout_edit);
			mEditLayout = (ViewGroup)findViewById(R.id.Edit_Layout);
			mEditSubLayout = (RelativeLayout)findViewById(R.id.EditSubLayout);
			mMaskListLayout = (HorizontalScrollView)findViewById(R.id.effect_mask);
			mMaskList = (LinearLayout) findViewById(R.id.effect_mask_list);

			mMaskListLayout.setVisibility(View.GONE);
			
			initPage();

			// initPage may already have filled the strip through setModeMask. initGallery removes
			// all children first, so calling it again does not duplicate items.
			initGallery();

			if(SettingInfo.mCropHelpMsg)
				initHelpMsg();
		}
	}

	/**
	 * Builds the action-bar custom view and wires the two crop buttons, the drag button and the
	 * effect popup menu. It then reapplies mEffect and resets zoom. onConfigurationChanged calls
	 * it again, which is why it first removes any existing CropPen and dismisses the old popup
	 * menu.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initPage() {
		getActionBar().setCustomView(R.layout.action_crop);
		getActionBar().setDisplayShowCustomEnabled(true);

		mTitle = (TextView)getActionBar().getCustomView().findViewById(R.id.crop_title);
		mCropBt = (ImageButton)getActionBar().getCustomView().findViewById(R.id.thumb_default_menu_id_crop_cut);
		mCropSpBt = (ImageButton)getActionBar().getCustomView().findViewById(R.id.thumb_default_menu_id_crop_sq);

		mCropBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				// Same guard as every other control here: no change while a result is being saved
				// or a detection is running.
				if (mSave || (mMemoCropPen != null && mMemoCropPen.isDetection() == true))
					return;

				if (mCropBt.isActivated()) {
					return;
				}
				
				// In detect mode this button only switches the existing CropPen from erasing back
				// to drawing, which keeps the detected state. In other effects it discards the
				// CropPen and builds a fresh one in mode 1.
				if (mEffect == 5) {
					if(!mCropBt.isActivated()) {
						if(mMemoCropPen != null) {
							mMemoCropPen.setEraseMode(false);
						}
						mCropSpBt.setActivated(false);
						mCropBt.setActivated(true);
						mErasePopup.setVisibility(View.GONE);
					}
				} else {
					if (mMemoCropPen != null) {
						mEditSubLayout.removeView(mMemoCropPen);
						mMemoCropPen.clearBitmap();
						mMemoCropPen = null;
					}
					initView(1);

					mCropSpBt.setActivated(false);
					mCropBt.setActivated(true);
				}

			}
		});

		mCropSpBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (mSave || (mMemoCropPen != null && mMemoCropPen.isDetection() == true))
					return;
				
				// In detect mode, tapping the already active erase button reopens the erase popup
				// instead of doing nothing.
				if (mCropSpBt.isActivated()) {
					if (mEffect == 5)
						mErasePopup.setVisibility(View.VISIBLE);
					return;
				}

				if(mEffect == 5) {
					if(!mCropSpBt.isActivated()) {
						if(mMemoCropPen != null) {
							mMemoCropPen.setEraseMode(true);
						}
						mCropSpBt.setActivated(true);
						mCropBt.setActivated(false);
						mErasePopup.setVisibility(View.VISIBLE);
						int size = (int)(mEraseSize.getProgress() + getResources().getDisplayMetrics().density*2);
						if(mMemoCropPen != null && mMemoCropPen.isDetection() != true)
							mMemoCropPen.setEraseWidth(size);
					}
				} else {
					if (mMemoCropPen != null) {
						mEditSubLayout.removeView(mMemoCropPen);
						mMemoCropPen.clearBitmap();
						mMemoCropPen = null;
					}

					// initView activates buttons by mCurrentMode, so the activation below is what
					// leaves the second button active for mode 2.
					initView(2);

					mCropSpBt.setActivated(true);
					mCropBt.setActivated(false);
				}
			}
		});

		// Drops the previous CropPen first, so a rebuild never stacks two overlays in
		// mEditSubLayout.
		if (mMemoCropPen != null) {
			mEditSubLayout.removeView(mMemoCropPen);
			mMemoCropPen.clearBitmap();
			mMemoCropPen = null;
		}

		initView(mCurrentMode);

		mDragBtn = (ImageButton) findViewById(R.id.ImgBtn_Drag);
		mDragBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSave || (mMemoCropPen != null && mMemoCropPen.isDetection() == true))
					return;

				// While drag mode is on, CropPen drawing is turned off, so single-finger moves
				// reach the pan code in dispatchTouchEvent.
				mDragMode = !mDragMode;
				view.setActivated(mDragMode);
				if(mMemoCropPen != null)
					mMemoCropPen.setDrawing(!mDragMode);
			}
		});

		if (mPopupMenu != null) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}

		mButton = (Button)getActionBar().getCustomView().findViewById(R.id.effectmenu);
		mButton.setText(R.string.crop_effect_cut);

		mPopupMenu = new PopupMenu(this, mButton);
		Menu menu = mPopupMenu.getMenu();

		mPopupMenu.getMenuInflater().inflate(R.menu.crop_effect_menu, menu);
		// The detect item is hidden unless the OpenCV feature flag is set and initialization
		// succeeded.
		if (SkyPenFeature.USE_OPENCV_ENGIN && mInitOpenCv) {
			// show
		} else {
			MenuItem item = menu.findItem(R.id.action_effect_detect);
			item.setVisible(false);
		}

		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mSave || (mMemoCropPen != null && mMemoCropPen.isDetection() == true))
					return false;

				// Leaving detect for another effect forces the crop button active and disabled.
				// Every setMode method except setModeMask re-enables it.
				if (mEffect == 5 && item.getItemId() != R.id.action_effect_detect) {
					mCropSpBt.setActivated(false);
					mCropBt.setActivated(true);
					mCropBt.setEnabled(false);
				}

				switch (item.getItemId()) {
				case R.id.action_effect_cut:
					setModeCut();
					break;

				case R.id.action_effect_rive:
					setModeRive();
					break;

				case R.id.action_effect_pinking:
					setModePinking();
					break;

				case R.id.action_effect_blur:
					setModeBlur();
					break;

				case R.id.action_effect_mask:
					setModeMask();
					break;

				case R.id.action_effect_detect:
					setModeDetect();
					break;
				}

				mErasePopup.setVisibility(View.GONE);

				// Each menu choice resets any drawing and hands CropPen the new effect with the
				// first mask pair. This matches initGallery, which selects item 0.
				if(mMemoCropPen != null) {
					mMemoCropPen.resetDrawing();
					mMemoCropPen.setEffect(mEffect, mMaskImg[0], mMaskMaskImg[0]);
				}
			
				return true;
			}
		});

		// Reapplies the stored effect after a rebuild (for example after a configuration change),
		// so the button label, button icons and CropPen mode match mEffect again.
		switch (mEffect) {

		case 0:
			setModeCut();
			break;

		case 1:
			setModeRive();
			break;

		case 2:
			setModePinking();
			break;

		case 3:
			setModeBlur();
			break;

		case 4:
			setModeMask();
			break;

		case 5:
			setModeDetect();
			break;
		}

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSave || (mMemoCropPen != null && mMemoCropPen.isDetection() == true))
					return;

				mPopupMenu.show();
			}
		});

		// Each rebuild starts unzoomed and hides the drag button.
		setZoomReset();
	}

	private void setModeCut() {
		// Each setMode method first slides the mask strip away. Only setModeMask shows it again.
		showHidePreview(false);

		mCropBt.setEnabled(true);
		mEffect = 0;
		mButton.setText(R.string.crop_effect_cut);

		mCropSpBt.setImageResource(R.drawable.btn_cut_sq);
	}

	private void setModeRive() {
		showHidePreview(false);

		mCropBt.setEnabled(true);
		mEffect = 1;
		mButton.setText(R.string.crop_effect_rive);

		mCropSpBt.setImageResource(R.drawable.btn_cut_sq);
	}

	private void setModePinking() {
		showHidePreview(false);

		mCropBt.setEnabled(true);
		mEffect = 2;
		mButton.setText(R.string.crop_effect_pinking);

		mCropSpBt.setImageResource(R.drawable.btn_cut_sq);
	}

	private void setModeBlur() {
		showHidePreview(false);

		mCropBt.setEnabled(true);
		mEffect = 3;
		mButton.setText(R.string.crop_effect_blur);

		mCropSpBt.setImageResource(R.drawable.btn_cut_sq);
	}

	/**
	 * The mask effect works only in crop mode 2. It recreates CropPen in mode 2 if the second
	 * button is not active, and it disables the crop button so mode 1 cannot be chosen. The
	 * gallery is rebuilt so item 0 is selected, matching the mask pair given to CropPen.
	 */
	private void setModeMask() {
		showHidePreview(false);

		mEffect = 4;
		mButton.setText(R.string.crop_effect_mask);

		if (!mCropSpBt.isActivated())  {
			if (mMemoCropPen != null) {
				mEditSubLayout.removeView(mMemoCropPen);
				mMemoCropPen.clearBitmap();
				mMemoCropPen = null;
			}

			initView(2);

			mCropSpBt.setActivated(true);
		}

		mCropBt.setActivated(false);
		mCropBt.setEnabled(false);

		if(mMemoCropPen != null)
			mMemoCropPen.setEffectMask(mMaskImg[0], mMaskMaskImg[0]);

		initGallery();
		showHidePreview(true);

		mCropSpBt.setImageResource(R.drawable.btn_cut_sq);
	}

	/**
	 * Detect runs in crop mode 1. The second button shows the erase icon because in this effect it
	 * toggles erase mode instead of switching crop modes.
	 */
	private void setModeDetect() {
		showHidePreview(false);

		mCropBt.setEnabled(true);
		mEffect = 5;
		mButton.setText(R.string.crop_effect_detect);

		if (!mCropBt.isActivated())  {
			if (mMemoCropPen != null) {
				mEditSubLayout.removeView(mMemoCropPen);
				mMemoCropPen.clearBitmap();
				mMemoCropPen = null;
			}

			initView(1);

			mCropBt.setActivated(true);
			mCropSpBt.setActivated(false);
		}

		mCropSpBt.setImageResource(R.drawable.btn_cut_erase);
	}

	/**
	 * Adds one strip item per mask and stores its index as the selector's tag. A click reads the
	 * tag, applies that mask pair, clears every selector's activated state and then activates the
	 * clicked one, so exactly one item stays selected.
	 */
	private void initGallery() {
		LayoutInflater factory = LayoutInflater.from(this);
		mMaskList.removeAllViews();

		for (int i = 0; i < mMaskImg.length; i++) {
			View view = factory.inflate(R.layout.cover_grid_item, null);
			ImageView image = (ImageView)view.findViewById(R.id.ImageItem);
			image.setImageResource(mMaskMaskImg[i]);
			View selector = view.findViewById(R.id.ImageItem_selector);
			selector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The tag was set from the loop index as a boxed Integer, so this cast and
					// unboxing match.
					int pos = (Integer)v.getTag();
					if(mMemoCropPen != null)
						mMemoCropPen.setEffectMask(mMaskImg[pos], mMaskMaskImg[pos]);
					for(int i=0;i<mMaskList.getChildCount();i++)
						mMaskList.getChildAt(i).findViewById(R.id.ImageItem_selector).setActivated(false);
					v.setActivated(true);
					mMaskList.invalidate();
				}
			});
			selector.setFocusable(true);
			selector.setTag(i);

			mMaskList.addView(view);
			if (i == 0) selector.setActivated(true);
		}
	}

	/**
	 * Creates a CropPen over mBgBitmap, adds it at full size to mEditSubLayout, and sets its crop
	 * mode, drawing state and current effect. Button activation follows mCurrentMode, not
	 * cropMode, so callers that want mode 2 set the buttons themselves afterwards.
	 */
	private void initView(int cropMode) {
		mMemoCropPen = getNewMemoCropPen();

		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mEditSubLayout.addView(mMemoCropPen, parms);
		mMemoCropPen.setUpCrop(cropMode);
		mMemoCropPen.setDrawing(!mDragMode);
		mMemoCropPen.setEffect(mEffect, mMaskImg[0], mMaskMaskImg[0]);

		if (mCurrentMode == 1) {
			mCropSpBt.setActivated(false);
			mCropBt.setActivated(true);
		} else {
			mCropSpBt.setActivated(true);
			mCropBt.setActivated(false);
		}
	}

	/**
	 * Shows the help dialog, replacing any dialog that is already open. Checking the box sets
	 * mCropHelpMsg to false, but the config is saved only when Close is pressed. Dismissing the
	 * dialog by any route clears mHelpPopup.
	 */
	private void initHelpMsg() {
		if (mHelpPopup != null) {
			mHelpPopup.dismiss();
			mHelpPopup = null;
		}

		LinearLayout helpMsgLayout = (LinearLayout) View.inflate(this, R.layout.crop_help_layout, null);
		final CheckBox mMsgAgainCheck = (CheckBox) helpMsgLayout.findViewById(R.id.msg_again_check);
		final TextView mHelpTextView = (TextView) helpMsgLayout.findViewById(R.id.HelpTextView);
		final TextView mAgainTextView = (TextView) helpMsgLayout.findViewById(R.id.AgainTextView);

		mHelpTextView.setText(R.string.crop_help);
		mAgainTextView.setText(R.string.no_msg_again);
		mMsgAgainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingInfo.mCropHelpMsg = !isChecked;
				mMsgAgainCheck.playSoundEffect(0);
			}
		});

		mHelpPopup = new AlertDialog.Builder(this).setTitle(R.string.information)
			.setView(helpMsgLayout)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Util.saveConfig(SkyPenCrop.this);
				}
			}).create();
	
		mHelpPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mHelpPopup = null;
			}
		});

		mHelpPopup.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The done menu is added only when Util.isSdcard() is true. mMenu is kept so
		// onConfigurationChanged can rebuild it.
		if (Util.isSdcard()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.memo_yn_menu, menu);
			mMenu = menu;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Home cancels. Done does nothing when there is no CropPen or saving has started. It returns
	 * false while a detection runs. Otherwise it asks CropPen to save the cut. If that fails and
	 * getRecoding() is false, the result is either a 200x200 copy of the whole image (when IS_CROP
	 * was requested) or the original URI with IS_CROP false.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean isInit = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;

		case R.id.action_done:
			{
				if(mMemoCropPen == null || mSave) {
					break;
				}

				if(mMemoCropPen != null && mMemoCropPen.isDetection() == true) {
					isInit = false;
					break;
				}

				boolean isSaved = mMemoCropPen.saveCropBitmap(getCacheDir().getPath() + "/" + CROP_FILENAME);

				if (isSaved) {
					mSave = true;
					Intent intent = new Intent();
		
					intent.putExtra("IS_CROP", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// When getRecoding() is true, the save failure is reported with a toast and
					// the activity stays open without setting mSave.
					if(mMemoCropPen.getRecoding()) {
						Util.callToast(mToast, R.string.crop_fail);
						break;
					}
					
					mSave = true;
					
					Intent intent = new Intent();
					
					if (mIsCrop) {
						Util.makeTempDir(this);
						Bitmap bitmap = Util.bitmapResize(mBgBitmap, 200, 200);
						Util.saveBitmap(bitmap, getCacheDir().getPath() + "/" + CROP_FILENAME, Bitmap.CompressFormat.PNG);
						
						intent.putExtra("IS_CROP", true);
						
						// mBgBitmap is set to null and CropPen's image is detached, so
						// clearResource in onDestroy will not recycle this bitmap.
						mBgBitmap = null;
						mMemoCropPen.setImageBitmap(null);
						bitmap.recycle();
					} else {
						intent.putExtra("IS_CROP", false);
						intent.putExtra("ORIGINAL_IMAGE_URI", mUriString);
					}
					
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
			break;

		default:
		 	isInit = super.onMenuItemSelected(featureId, item);
		 	break;
		}
		return isInit;
	}

	/**
	 * Assigns the field as well as returning the view, so mMemoCropPen points at the new view even
	 * before the caller stores it.
	 */
	private CropPen getNewMemoCropPen() {
		mMemoCropPen = new CropPen(this);

		mMemoCropPen.setImageBitmap(mBgBitmap);
		mMemoCropPen.setFocusable(false);

		return mMemoCropPen;
	}

	/**
	 * Once the page is built, back and DEL cancel and finish. Before that, the method returns true
	 * and consumes every key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mMainLayout != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BACK:
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			break;
			default:
				return super.onKeyUp(keyCode, event);
			}
		}
		return true;
	}

	/**
	 * Releases everything in onDestroy. It cancels the decode task, dismisses dialogs, recycles
	 * the view tree and the bitmaps, and nulls references. CropPen is cleared before mBgBitmap is
	 * recycled. Nulling mMainLayout also turns off the handling in onResume, onKeyUp and
	 * onConfigurationChanged.
	 */
	private void clearResource() {
		if(mAsyncTask != null) {
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		mMainLayout = null;
		mEditLayout = null;

		if (mEditSubLayout != null) {
			RecycleUtils.recursiveRecycle(mEditSubLayout);
			mEditSubLayout.removeAllViews();
		}

		mTitle = null;
		mCropBt = null;
		mCropSpBt = null;

		if (mMemoCropPen != null) {
			mMemoCropPen.clearBitmap();
			mMemoCropPen = null;
		}

		if (mPenBitmap != null) {
			mPenBitmap.recycle();
			mPenBitmap = null;
		}

		if (mBgBitmap != null) {
			mBgBitmap.recycle();
			mBgBitmap = null;
		}

		if (mHelpPopup != null) {
			mHelpPopup.dismiss();
			mHelpPopup = null;
		}

		mDragBtn = null;
		mMemoCropPen = null;
		mScaleDetector = null;
		mToast = null;
		mPopupMenu = null;
		mButton = null;
		mMaskListLayout = null;
		mMaskList = null;
		mLastAnimator = null;
		mLastAnimatorListener = null;
	}

	private static final int ANIMATION_DURATION = 300;
	private static final String PROP_PREVIEW_TOP = "PreviewTopAnim";
	private static final TimeInterpolator INTERPOLATOR =
		new DecelerateInterpolator(1.5f);
	/**
	 * The last started animator and its listener, kept so a new strip animation can cancel the
	 * previous one.
	 */
	private Animator mLastAnimator;
	private AnimatorListener mLastAnimatorListener;

	/**
	 * Makes one view visible when an animation starts and hides another when it ends. The hide is
	 * skipped once cancel() has marked this listener as superseded.
	 */
	private class AnimatorListener implements Animator.AnimatorListener {
		private final View mViewsVisible;
		private final View mViewsGone;
		private boolean mCancelled;

		public AnimatorListener(View viewsVisible, View viewsGone) {
			mViewsVisible = viewsVisible;
			mViewsGone = viewsGone;
		}

		private void log(String message) {
		}

		public void cancel() {
			log("cancel");
			mCancelled = true;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			if(mViewsVisible != null) {
				mViewsVisible.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if(!mCancelled) {
				if(mViewsGone != null) {
					mViewsGone.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {}

		@Override
		public void onAnimationRepeat(Animator animation) {}

	}

	/**
	 * Animates the mask strip's Y translation. Showing goes from mPreviewHeight to 0 and makes the
	 * strip visible at the start. Hiding goes from 0 to mPreviewHeight and sets it to GONE at the
	 * end.
	 */
	private void showHidePreview(boolean show) {
		AnimatorListener animatorListener;
		int currntTop, expectedTop;

		if(show) {
			currntTop = mPreviewHeight;
			expectedTop = 0;
			animatorListener = new AnimatorListener(
					mMaskListLayout, null);
		}else {
			currntTop = 0;
			expectedTop = mPreviewHeight;
			animatorListener = new AnimatorListener(
					null, mMaskListLayout);
		}

		// ObjectAnimator finds setPreviewTopAnim by reflection from this property name, so the
		// name and that public setter must stay in step.
		PropertyValuesHolder bottemTop = PropertyValuesHolder.ofInt(
				PROP_PREVIEW_TOP, currntTop, expectedTop);

		startLayoutAnimation(ANIMATION_DURATION, animatorListener,
				bottemTop);
	}

	/**
	 * Called by ObjectAnimator on each frame with the interpolated value.
	 */
	public void setPreviewTopAnim(int value) {
		if(mMaskListLayout != null) {
			mMaskListLayout.setTranslationY(value);
		}
	}

	/**
	 * Cancels the previous animator and marks its listener as cancelled, then starts a new
	 * animator on this activity with the given values and listener, and records both for the next
	 * call.
	 */
	private void startLayoutAnimation(int duration,
			AnimatorListener animatorListener,
			PropertyValuesHolder... values) {
		Animator lastAnimator = mLastAnimator;
		if(lastAnimator != null) {
			lastAnimator.cancel();
		}
		AnimatorListener lastAnimatorListener = mLastAnimatorListener;
		if(lastAnimatorListener != null) {
			lastAnimatorListener.cancel();
		}

		Animator animator = ObjectAnimator.ofPropertyValuesHolder(this, values);
		animator.setDuration(duration);
		animator.setInterpolator(INTERPOLATOR);
		if(animatorListener != null) {
			animator.addListener(animatorListener);
		}
		mLastAnimator = animator;
		mLastAnimatorListener = animatorListener;
		animator.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The foreground flag is restored only once the page and CropPen exist.
		if (mMainLayout != null && mMemoCropPen != null) {
			mMemoCropPen.setForeground(true);
		}
	}

	@Override
	protected void onPause() {
		if (mHelpPopup != null && mHelpPopup.isShowing())
			mHelpPopup.dismiss();
		if (mMemoCropPen != null) {
			// Ends any touch in progress on CropPen before the activity pauses.
			mMemoCropPen.touchActionUp(false);
			mMemoCropPen.setForeground(false);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		clearResource();
		Window w = getWindow();
		if(w != null) {
			// Recycles everything still under the window after clearResource has released the
			// fields.
			RecycleUtils.recursiveRecycle(w.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the menu, the visible texts and the whole page in place. The CropPen is
		// discarded and recreated by initPage, so any drawing in progress is lost.
		if(mMainLayout != null) {
			if (mMenu != null) {
				mMenu.clear();
				onCreateOptionsMenu(mMenu);
			}
			mTitle.setText(R.string.crop);
			mErasePopup.setVisibility(View.GONE);
			((TextView)findViewById(R.id.crop_erase_title)).setText(R.string.eraser);
			((Button)findViewById(R.id.Clear_all_Btn)).setText(R.string.clear_all);

			if (mMemoCropPen != null) {
				mEditSubLayout.removeView(mMemoCropPen);
				mMemoCropPen.clearBitmap();
				mMemoCropPen = null;
			}
			initPage();
			initGallery();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checks run in order: all touches are swallowed while loading, and normal dispatch is
		// used until the page exists. Multi-touch goes to the pinch detector unless it lands on
		// the erase popup. Touches on the popup in drag mode go to normal dispatch. After that,
		// down and move handling follows.
		if(mLoading) return true;

		if(mMainLayout == null) return super.dispatchTouchEvent(ev);

		if(ev.getPointerCount() > 1) {
			if(mErasePopup.getVisibility() == View.VISIBLE) {
				// The popup's top is relative to its parent, so the action bar height is added
				// before comparing it with the raw screen coordinates of the event.
				int top = mErasePopup.getTop() + getActionBar().getHeight();
				if(mErasePopup.getLeft() <= ev.getRawX() && ev.getRawX() <= (mErasePopup.getLeft() + mErasePopup.getWidth())
						&& top <= ev.getRawY() && ev.getRawY() <= (top + mErasePopup.getHeight()))
					return true;
			}

			try {
				if(mMemoCropPen != null)
					mMemoCropPen.resetDrawing();
				// Drawing is reset before the pinch is processed, so a second finger never leaves
				// a partial stroke.
				mScaleDetector.onTouchEvent(ev);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if(mDragMode && mErasePopup.getVisibility() == View.VISIBLE) {
			int top = mErasePopup.getTop() + getActionBar().getHeight();
			if(mErasePopup.getLeft() <= ev.getRawX() && ev.getRawX() <= (mErasePopup.getLeft() + mErasePopup.getWidth())
					&& top <= ev.getRawY() && ev.getRawY() <= (top + mErasePopup.getHeight()))
				return super.dispatchTouchEvent(ev);
		}

		boolean isMove = false;

		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPrevPosX = ev.getX();
			mPrevPosY = ev.getY();
			// A down outside the erase popup closes it. A down inside it goes to the popup's own
			// views.
			if(mErasePopup.getVisibility() == View.VISIBLE) {
				int top = mErasePopup.getTop() + getActionBar().getHeight();
				if(mErasePopup.getLeft() <= ev.getRawX() && ev.getRawX() <= (mErasePopup.getLeft() + mErasePopup.getWidth())
						&& top <= ev.getRawY() && ev.getRawY() <= (top + mErasePopup.getHeight()))
					return super.dispatchTouchEvent(ev);
				else
					mErasePopup.setVisibility(View.GONE);
			}
			else
				mErasePopup.setVisibility(View.GONE);
		break;

		case MotionEvent.ACTION_MOVE:
			if(mDragMode || ev.getPointerCount() > 1) {
				float culTransWidth, culTransHeight;
				float transWidth = mEditLayout.getWidth();
				float transHeight = mEditLayout.getHeight();

				// Panning an axis is possible only when the scaled content (layout size times
				// mTempZoom) is larger than the layout. x and y are the translation entries
				// (indices 2 and 5) of the sub-layout's matrix.
				culTransWidth = transWidth * mTempZoom;
				culTransHeight = transHeight * mTempZoom;
				float[] mTmpFloats = new float[9];
				Matrix mSubImageMatrix = mEditSubLayout.getMatrix();
				mSubImageMatrix.getValues(mTmpFloats);
				float x = mTmpFloats[2];
				float y = mTmpFloats[5];

				if(culTransWidth > mEditLayout.getWidth()) {
					if(ev.getX() - mPrevPosX > 0) {
						if(Float.compare(x, 0) != 0) { // 스크롤시 잘못된 좌표값을
							// 보정함

							if(ev.getX() - mPrevPosX + x < 0) {
								isMove = true;
								mTransX += ev.getX() - mPrevPosX;
								mPrevPosX = ev.getX();
							} else {
								isMove = true;
								mTransX -= x;
								mPrevPosX = ev.getX();
							}
						}
					} else {
						//reverse X (mPrevPosX - ev.getX())
						if(Math.abs(x - (mPrevPosX - ev.getX())) < culTransWidth - mEditLayout.getWidth()) {
							isMove = true;
							mTransX += ev.getX() - mPrevPosX;
							mPrevPosX = ev.getX();
						}
					}
				}

				if(culTransHeight > mEditLayout.getHeight()) {
					if(ev.getY() - mPrevPosY > 0) {
						// The vertical case follows the horizontal one, except that moving down
						// requires y to be negative rather than merely non-zero.
						if(y < 0) {
							if(ev.getY() - mPrevPosY + y < 0) {
								isMove = true;
								mTransY += ev.getY() - mPrevPosY;
								mPrevPosY = ev.getY();
							} else {
								isMove = true;
								mTransY -= y;
								mPrevPosY = ev.getY();
							}
						}
					} else {
						//reverse Y (mPrevPosY - ev.getY())
						if(Math.abs(y - (mPrevPosY - ev.getY())) + mEditLayout.getHeight() < culTransHeight) {
							isMove = true;
							mTransY -= mPrevPosY - ev.getY();
							mPrevPosY = ev.getY();
						}
					}
				}
			}

			// An applied pan consumes the event so CropPen never sees it. Otherwise control falls
			// through to default and normal dispatch.
			if(isMove) {
				setTransData();
				return true;
			}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Scale is always applied. Translation is applied only when the pinch handler changed it.
	 */
	public void setZoomData(boolean ischange) {
		mEditSubLayout.setScaleX(mTempZoom);
		mEditSubLayout.setScaleY(mTempZoom);

		if(ischange) {
			mEditSubLayout.setTranslationX(mTransX);
			mEditSubLayout.setTranslationY(mTransY);
		}
	}

	public void setTransData() {
		mEditSubLayout.setTranslationX(mTransX);
		mEditSubLayout.setTranslationY(mTransY);
	}

	/**
	 * Returns to scale 1 with no translation and hides the drag button, since there is nothing to
	 * pan at scale 1.
	 */
	public void setZoomReset() {
		mMinZoom = 1.0f;
		mZoom = 1.0f;
		mTempZoom = 1.0f;
		mTransX = 0.0f;
		mTransY = 0.0f;

		if(mDragBtn != null)
			mDragBtn.setVisibility(View.GONE);

		setZoomData(true);
	}

	/**
	 * Pinch zoom for mEditSubLayout. Begin marks mTempZoom as 0, each scale step computes a
	 * clamped new scale and corrects the translation, and end commits the scale to mZoom.
	 */
	private ScaleGestureDetector.OnScaleGestureListener ScaleCesture =
		new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float culTransWidth, culTransHeight, transWidth, transHeight, x, y;
			boolean ischange = false;

			transWidth = mEditLayout.getWidth();
			transHeight = mEditLayout.getHeight();

			if(Float.compare(mTempZoom, 0) == 0)
				mTempZoom = mZoom;

			// The content size under the previous scale is taken before mTempZoom is replaced, so
			// the change in size can be measured.
			culTransWidth = transWidth * mTempZoom;
			culTransHeight = transHeight * mTempZoom;

			// The new scale is mZoom times the detector factor, clamped to mMinZoom..8. For
			// example, mZoom 2 with factor 1.5 gives 3, factor 5 gives 8, and factor 0.3 gives
			// 0.6, clamped to 1.
			mTempZoom = mZoom * detector.getScaleFactor();

			if(mTempZoom < mMinZoom)
				mTempZoom = mMinZoom;
			else if(mTempZoom > 8.0f)
				mTempZoom = 8.0f;

			transWidth = transWidth * mTempZoom;
			transHeight = transHeight * mTempZoom;

			float[] mTmpFloats = new float[9];
			Matrix mSubImageMatrix = mEditSubLayout.getMatrix();
			mSubImageMatrix.getValues(mTmpFloats);

			x = mTmpFloats[2];
			y = mTmpFloats[5];
            
			// Scaling about the centre moves the edge by half the size change. For example, width
			// 1000 going from zoom 1 to 2 moves x left by 500.
			if(transWidth > culTransWidth)
				x -= (transWidth - culTransWidth) / 2;
			else
				x += (culTransWidth - transWidth) / 2;

			if(transHeight > culTransHeight)
				y -= (transHeight - culTransHeight) / 2;
			else
				y += (culTransHeight - transHeight) / 2;
			
			// A left edge past 0 is shifted back. A right edge that leaves a gap is shifted right
			// by that gap. For example, layout 1000, content 2000, x -1200: the right edge sits at
			// 800, so mTransX grows by 200.
			if(x > 0) {
				mTransX -= x;
				ischange = true;
			} else if((mEditLayout.getWidth() <= transWidth) && (Math.abs(x - mEditLayout.getWidth()) > transWidth)) {
				mTransX += Math.abs(x - mEditLayout.getWidth() + transWidth);
				ischange = true;
			}

			if(y > 0) {
				mTransY -= y;
				ischange = true;
			} else if((mEditLayout.getHeight() <= transHeight) && (Math.abs(y - mEditLayout.getHeight()) > transHeight)) {
				mTransY += Math.abs(y - mEditLayout.getHeight() + transHeight);
				ischange = true;
			}

			// The drag button is offered only while zoomed in beyond 1.
			if(mTempZoom > 1.0f)
				mDragBtn.setVisibility(View.VISIBLE);
			else
				mDragBtn.setVisibility(View.GONE);

			setZoomData(ischange);

			// Returning false keeps the detector accumulating from the gesture start, so its
			// factor is relative to the starting span. That is why it multiplies the committed
			// mZoom.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mTempZoom = 0.0f;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A pinch with no onScale call leaves the 0 marker, so mTempZoom is restored from
			// mZoom instead of committing 0.
			if(Float.compare(mTempZoom, 0) == 0)
				mTempZoom = mZoom;
			else
				mZoom = mTempZoom;

		}
	};
}
