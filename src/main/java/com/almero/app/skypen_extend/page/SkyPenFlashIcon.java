/*
 * Lets the user build an animated icon from up to three pictures, each cut to one of five frame
 * shapes. Tapping a slot records its index and opens a chooser. The chosen source's result goes to
 * SkyPenCrop, and a successful crop is read back from a cache file, resized to 200 by 200, saved
 * under a timestamped name and bound to that slot. Every change of slot or frame reruns
 * makeAnimationPrivew, which rebuilds the masked bitmaps and the preview and then calls
 * updateDone. Done writes the masked bitmaps and inserts their file names into SkyPenProvider,
 * while slot paths, frame, target slot and last source survive recreation through the saved state
 * bundle.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;

import java.io.File;

public class SkyPenFlashIcon extends Activity{
	/**
	 * Request codes for startActivityForResult. GOTO_CAMERA and GOTO_PIC are also stored in
	 * mBackUpActivity so that a canceled crop can reopen the same source.
	 */
	public final int    GOTO_CAMERA    =     1;
	public final int    GOTO_PIC       =     2;
	public final int    CROP_IMAGE     =     3;
	
	private static final String BUNDLE_KEY_FRAME    = "SkyPenFlashIcon.CurrntFrame";
	private static final String BUNDLE_KEY_PROCESSIMAGE = "SkyPenFlashIcon.ProcessImage";
	private static final String BUNDLE_KEY_IMAGEPATH = "SkyPenFlashIcon.ImagePath";
	private static final String BUNDLE_KEY_BACKUPACTIVITY = 
			"SkyPenFlashIcon.BackUpActivity";
	
	/**
	 * Frame masks indexed by mCurrntFrame. The five mask buttons set the values 0 to 4, so a new
	 * entry here also needs its own button and its own case in initMaskList.
	 */
	public static final int[]   mFrameMaskImg = {
		R.drawable.flashcon_frame01_pressed,
		R.drawable.flashcon_frame02_pressed,
		R.drawable.flashcon_frame03_pressed,
		R.drawable.flashcon_frame04_pressed,
		R.drawable.flashcon_frame05_pressed
	};
	
	private ImageView			mPreview;
	private ImageButton         mImage1;
	private ImageButton         mImage2;
	private ImageButton         mImage3;
	private Button mImage1_delete;
	private Button mImage2_delete;
	private Button mImage3_delete;

	private Button        mMask1;
	private Button        mMask2;
	private Button        mMask3;
	private Button        mMask4;
	private Button        mMask5;
	private LinearLayout mFrameList;
	
	private Button mDone;
	private Button mCancel;
	
	/**
	 * Each slot keeps three parallel states: the saved file path, where null means the slot is
	 * empty; the masked 200 by 200 bitmap built from that file; and a drawable wrapping that
	 * bitmap for the animation.
	 */
	private String mImagePath1;
	private String mImagePath2;
	private String mImagePath3;
	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private Bitmap mBitmap3;
	private Drawable mDrawable1;
	private Drawable mDrawable2;
	private Drawable mDrawable3;
	/**
	 * Last source launched, either GOTO_CAMERA or GOTO_PIC, or 0 before any launch.
	 */
	private int                 mBackUpActivity;
	/**
	 * Index into mFrameMaskImg, from 0 to 4.
	 */
	private int                 mCurrntFrame;
	/**
	 * Slot 0, 1 or 2 that the next successful crop will fill.
	 */
	private int                 mProcessImage;

	private ActionBar           mActionBar;
	private AlertDialog         mPopup;
	
	@Override
	protected void onDestroy() {
		// Views are passed to RecycleUtils before their references are dropped. The popup is
		// dismissed so that no dialog outlives the activity.
		if (mFrameList != null) {
			RecycleUtils.recursiveRecycle(mFrameList);
			mFrameList.removeAllViews();
			mFrameList = null;
		}
		
		mImage1 = null;
		mImage2 = null;
		mImage3 = null;
		
		mImage1_delete = null;
		mImage2_delete = null;
		mImage3_delete = null;

		mMask1 = null;
		mMask2 = null;
		mMask3 = null;
		mMask4 = null;
		mMask5 = null;
		
		mDone = null;
		mCancel = null;
		
		mActionBar = null;
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
		
		Window win = getWindow();
		if (win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		
		System.gc();
		
		super.onDestroy();
	}

	/**
	 * Passes each filled slot's masked bitmap to Util.saveBitmap at the slot's own path. It then
	 * keeps only the file name after the last slash, joined by semicolons, and skips files that do
	 * not exist. For example, slots 1 and 3 at .../.flashicon/100.png and .../.flashicon/300.png
	 * give 100.png;300.png. The separator test means an empty first slot adds no leading
	 * semicolon, and with no slots the empty string is stored.
	 */
	private void save() {
		ContentResolver resolver = getContentResolver();
		ContentValues content = new ContentValues();
		String path = "";
		if (mImagePath1 != null) {
			Util.saveBitmap(mBitmap1, mImagePath1, CompressFormat.PNG);
			File file = new File(mImagePath1);
			if (file.exists()) {
				path += mImagePath1.substring(mImagePath1.lastIndexOf("/")+1, mImagePath1.length());
			}
		}
		
		if (mImagePath2 != null) {
			Util.saveBitmap(mBitmap2, mImagePath2, CompressFormat.PNG);
			File file = new File(mImagePath2);
			if (file.exists()) {
				if (path.length() > 0) {
					path += ";";
				}
				path += mImagePath2.substring(mImagePath2.lastIndexOf("/")+1, mImagePath2.length());
			}
		}
		
		if (mImagePath3 != null) {
			Util.saveBitmap(mBitmap3, mImagePath3, CompressFormat.PNG);
			File file = new File(mImagePath3);
			if (file.exists()) {
				if (path.length() > 0) {
					path += ";";
				}
				
				path += mImagePath3.substring(mImagePath3.lastIndexOf("/")+1, mImagePath3.length());
			}
		}
		// A single row carrying the joined names is inserted on each Done.
		content.put("flash_icon_path", path);
		resolver.insert(SkyPenProvider.CONTENT_FLASHICON_URI, content);
	}
	
	/**
	 * Done saves and then finishes without calling setResult, while Cancel sets RESULT_CANCELED
	 * explicitly.
	 */
	private OnClickListener doneClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			save();
			finish();
		}
		
	};
	
	private OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skypen_flashicon);
		
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		
		// The done/cancel bar is inflated separately and appended to the main layout rather than
		// placed in the action bar.
		View actionbar = LayoutInflater.from(this).inflate(R.layout.done_cancel, null);
		mDone = (Button)actionbar.findViewById(R.id.action_button_done);
		mCancel = (Button)actionbar.findViewById(R.id.action_button_cancel);

		mDone.setOnClickListener(doneClickListener);
		mCancel.setOnClickListener(cancelClickListener);
		
		LinearLayout main = (LinearLayout)findViewById(R.id.main);
		main.addView(actionbar);
		
		mPreview = (ImageView)findViewById(R.id.flashcon_review);
		mFrameList = (LinearLayout)findViewById(R.id.flashcon_frmae);

		mImage1 = (ImageButton)findViewById(R.id.flashcon_image1);
		mImage2 = (ImageButton)findViewById(R.id.flashcon_image2);
		mImage3 = (ImageButton)findViewById(R.id.flashcon_image3);
		
		mImage1_delete = (Button)findViewById(R.id.flashcon_image1_delete);
		mImage2_delete = (Button)findViewById(R.id.flashcon_image2_delete);
		mImage3_delete = (Button)findViewById(R.id.flashcon_image3_delete);

		// Slot buttons only record the target index before the chooser opens. onActivityResult
		// later reads mProcessImage to know which slot to fill.
		mImage1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mProcessImage = 0;
				showPopup();
			}
			
		});
		
		mImage2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mProcessImage = 1;
				showPopup();
			}
			
		});
		
		mImage3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mProcessImage = 2;
				showPopup();
			}
			
		});
		
		// Clearing a slot recycles its bitmap, nulls all three of its fields, restores the
		// add-image background and hides the delete button. makeAnimationPrivew then rebuilds the
		// preview without this slot and updates Done.
		mImage1_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBitmap1 != null) {
					mBitmap1.recycle();
				}
				
				mBitmap1 = null;
				mDrawable1 = null;
				mImagePath1 = null;
				
				mImage1.setBackgroundResource(R.drawable.flashcon_frame_add_image);
				mImage1_delete.setVisibility(View.GONE);
				
				makeAnimationPrivew();
			}
			
		});

		mImage2_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBitmap2 != null) {
					mBitmap2.recycle();
				}
				
				mBitmap2 = null;
				mDrawable2 = null;
				mImagePath2 = null;
				
				mImage2.setBackgroundResource(R.drawable.flashcon_frame_add_image);
				mImage2_delete.setVisibility(View.GONE);
				
				makeAnimationPrivew();
			}
			
		});

		mImage3_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mBitmap3 != null) {
					mBitmap3.recycle();
				}
				
				mBitmap3 = null;
				mDrawable3 = null;
				mImagePath3 = null;
				
				mImage3.setBackgroundResource(R.drawable.flashcon_frame_add_image);
				mImage3_delete.setVisibility(View.GONE);
				
				makeAnimationPrivew();
			}
			
		});

		// State is restored before initMaskList, so its switch activates the restored frame
		// button. It also comes before updateDone, so Done reflects the restored slots.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		
		initMaskList();
		
		updateDone();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(BUNDLE_KEY_FRAME, mCurrntFrame);
		outState.putInt(BUNDLE_KEY_PROCESSIMAGE, mProcessImage);
		// Always stores three entries, nulls included, which restoreInstanceState checks by
		// length.
		String[] path = { mImagePath1, mImagePath2, mImagePath3 };
		outState.putStringArray(BUNDLE_KEY_IMAGEPATH, path);
		outState.putInt(BUNDLE_KEY_BACKUPACTIVITY, mBackUpActivity);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		mCurrntFrame = savedInstanceState.getInt(BUNDLE_KEY_FRAME);
		mProcessImage = savedInstanceState.getInt(BUNDLE_KEY_PROCESSIMAGE);
		mBackUpActivity = savedInstanceState.getInt(BUNDLE_KEY_BACKUPACTIVITY);

		String[] path = savedInstanceState.getStringArray(BUNDLE_KEY_IMAGEPATH);
		// A missing array, or one whose length is not 3, leaves all slots empty and skips the
		// preview rebuild. A path whose file no longer exists is dropped, so that slot reads as
		// empty.
		if ((path != null) && (path.length == 3)) {
			mImagePath1 = path[0];
			mImagePath2 = path[1];
			mImagePath3 = path[2];
			
			if (mImagePath1 != null) {
				File file = new File(mImagePath1);
				if (file.exists()) {
					mImage1.setBackgroundDrawable(Drawable.createFromPath(mImagePath1));
					mImage1_delete.setVisibility(View.VISIBLE);
				} else {
					mImagePath1 = null;
				}
			}
			
			if (mImagePath2 != null) {
				File file = new File(mImagePath2);
				if (file.exists()) {
					mImage2.setBackgroundDrawable(Drawable.createFromPath(mImagePath2));
					mImage2_delete.setVisibility(View.VISIBLE);
				} else {
					mImagePath2 = null;
				}
			}
			
			if (mImagePath3 != null) {
				File file = new File(mImagePath3);
				if (file.exists()) {
					mImage3.setBackgroundDrawable(Drawable.createFromPath(mImagePath3));
					mImage3_delete.setVisibility(View.VISIBLE);
				} else {
					mImagePath3 = null;
				}
			}
			
			// Bitmaps and drawables are not kept in the bundle, so this call rebuilds them from
			// the restored paths.
			makeAnimationPrivew();
		}
	}

	/**
	 * Done is enabled when at least one drawable exists. Drawables are set only by
	 * makeAnimationPrivew and cleared only by the delete buttons.
	 */
	private void updateDone() {
		if ((mDrawable1 == null) && (mDrawable2 == null) && (mDrawable3 == null)) {
			mDone.setEnabled(false);
		} else {
			mDone.setEnabled(true);
		}
	}
	
	private void showPopup() {
		// A new chooser is built only when none is showing, so repeated taps do not stack dialogs.
		// The dismiss listener clears mPopup for the next tap.
		if ((mPopup == null) || (!mPopup.isShowing())) {
			mPopup = new AlertDialog.Builder(SkyPenFlashIcon.this).
					setTitle(R.string.user_cover_menu).
					setItems(R.array.add_flashicon, 
							new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which) {
    							// Item 0 of add_flashicon opens the image picker via
    							// gotoCameraAlbum, and item 1 opens the camera via gotoTakePic.
    							case 0: 
			    						gotoCameraAlbum();
			    						break;
    							case 1:     
			    						gotoTakePic();
			    						break;
			    					default:
			    						break;
    							}
    						}
						}).create();
			
			mPopup.show();
			
			mPopup.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mPopup = null;
				}
				
			});
		}
	}
	
	public void gotoTakePic() {
	    try {
	    	// mBackUpActivity is set before launching so that a canceled crop knows which source
	    	// to reopen. A failed launch is only logged, and the field stays set.
	    	mBackUpActivity = GOTO_PIC;
			// Requests a picture from the camera through a custom action with return-data.
			// onActivityResult reads data.getData() from its result.
			Intent intent = new Intent("almero.SKYCamera.action.ATTACH_CONTENTS_CAMERA");
			intent.putExtra("return-data", true);
			startActivityForResult(intent, GOTO_PIC);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }

	}

	public void gotoCameraAlbum() {
		try {
	    	mBackUpActivity = GOTO_CAMERA;
			// Generic image picker, whose result URI is passed on to the crop screen.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, GOTO_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initMaskList() {
		mMask1 = (Button)findViewById(R.id.flashcon_mask1);
		mMask2 = (Button)findViewById(R.id.flashcon_mask2);
		mMask3 = (Button)findViewById(R.id.flashcon_mask3);
		mMask4 = (Button)findViewById(R.id.flashcon_mask4);
		mMask5 = (Button)findViewById(R.id.flashcon_mask5);
	
		// Each mask button sets its index and activates only itself, so exactly one button shows
		// as selected. It then rebuilds the preview with the new mask.
		mMask1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrntFrame = 0;
				
				mMask1.setActivated(true);
				mMask2.setActivated(false);
				mMask3.setActivated(false);
				mMask4.setActivated(false);
				mMask5.setActivated(false);
				
				makeAnimationPrivew();
			}
		});
		
		mMask2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrntFrame = 1;
				
				mMask1.setActivated(false);
				mMask2.setActivated(true);
				mMask3.setActivated(false);
				mMask4.setActivated(false);
				mMask5.setActivated(false);
				
				makeAnimationPrivew();
			}
		});
		
		mMask3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrntFrame = 2;
				
				mMask1.setActivated(false);
				mMask2.setActivated(false);
				mMask3.setActivated(true);
				mMask4.setActivated(false);
				mMask5.setActivated(false);
				
				makeAnimationPrivew();
			}
		});
		
		mMask4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrntFrame = 3;
				
				mMask1.setActivated(false);
				mMask2.setActivated(false);
				mMask3.setActivated(false);
				mMask4.setActivated(true);
				mMask5.setActivated(false);
				
				makeAnimationPrivew();
			}
		});
		
		mMask5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrntFrame = 4;
				
				mMask1.setActivated(false);
				mMask2.setActivated(false);
				mMask3.setActivated(false);
				mMask4.setActivated(false);
				mMask5.setActivated(true);	
				
				makeAnimationPrivew();
			}
		});
		
		// Applies the saved frame to its button at startup. Values outside 0 to 4 match no case,
		// so no button is activated.
		switch (mCurrntFrame) {
    	case 0:         
    			mMask1.setActivated(true);
    			break;
    	case 1:         
    			mMask2.setActivated(true);
    			break;
    	case 2:         
    			mMask3.setActivated(true);
    			break;
    	case 3:         
    			mMask4.setActivated(true);
    			break;
    	case 4:         
    			mMask5.setActivated(true);
    			break;
		}
    	
	}
	
	/**
	 * Fixed cache file ImageCrop.png. The CROP_IMAGE branch reads the crop result from this path
	 * and deletes the file once it has been used.
	 */
	public String cropDrawFilePath() {
		final String PASTE_CROP_FILENAME = "ImageCrop.png";
		String FilePath = getCacheDir().getPath()+"/"+PASTE_CROP_FILENAME;
		return FilePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case GOTO_CAMERA:
		case GOTO_PIC:
			// Both sources hand their URI to SkyPenCrop with IS_CROP set. A null result intent
			// ends the flow here.
			if (data != null) {
				Intent intent = new Intent(this, SkyPenCrop.class);
				Uri uri = data.getData();
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("IS_CROP", true);
				startActivityForResult(intent, CROP_IMAGE);
			}
			break;
		case CROP_IMAGE:
			// Cancelling the crop reopens whichever source was last launched, so the user returns
			// to picking rather than to this screen.
			if (resultCode==RESULT_CANCELED) {
				if (mBackUpActivity == GOTO_PIC) {
					gotoTakePic();
				} else if (mBackUpActivity == GOTO_CAMERA) {
					gotoCameraAlbum();
				}
			} else if (resultCode == RESULT_OK) {
				try {
					String FilePath = cropDrawFilePath();

					File cropFile = new File(FilePath);
					// Nothing changes when the crop file is absent.
					if (cropFile.exists()) {

						Options options = new Options();
						Bitmap tempBitamp = BitmapFactory.decodeFile(FilePath, options);
						// The decoded crop is requested at 200 by 200, the same size as the mask
						// and composite bitmaps in makeAnimationPrivew.
						Bitmap resBitmap = Util.bitmapResize(tempBitamp, 200, 200);

						// A millisecond timestamp name gives each crop its own file in the
						// .flashicon folder.
						String path = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + 
			    			  "/.flashicon" + "/" + System.currentTimeMillis() + ".png";

						Util.makeDir(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + 
			    			  "/.flashicon" );

						// If resizing yields null, the decoded bitmap and the crop file are
						// discarded and the slot is left unchanged.
						if (resBitmap != null) {
							Util.saveBitmap(resBitmap, path, CompressFormat.PNG);	
						} else {
							if (tempBitamp != null) {
								tempBitamp.recycle();
							}
							cropFile.delete();
							break;
						}

						resBitmap.recycle();
						tempBitamp.recycle();
						
						// The slot's previous file is deleted before its path is replaced, so a
						// refilled slot keeps only its newest crop file.
						switch (mProcessImage) {
						case 0:
							if (mImagePath1 != null) {
								File file = new File(mImagePath1);
								file.delete();
							}
							
							mImagePath1 = path;
							mImage1.setBackgroundDrawable(Drawable.createFromPath(mImagePath1));
							mImage1_delete.setVisibility(View.VISIBLE);
							break;
						case 1:
							if (mImagePath2 != null) {
								File file = new File(mImagePath2);
								file.delete();
							}
						
							mImagePath2 = path;
							mImage2.setBackgroundDrawable(Drawable.createFromPath(mImagePath2));
							mImage2_delete.setVisibility(View.VISIBLE);
							break;
						case 2:
							if (mImagePath3 != null) {
								File file = new File(mImagePath3);
								file.delete();
							}
						
							mImagePath3 = path;
							mImage3.setBackgroundDrawable(Drawable.createFromPath(mImagePath3));
							mImage3_delete.setVisibility(View.VISIBLE);
							break;
						}

						// Removing the crop file means a later result without a new crop finds
						// nothing and changes no slot.
						cropFile.delete();
						
						makeAnimationPrivew();
						
						updateDone();
					} 
				} catch(Exception e) {
					e.printStackTrace();
				}
			} 
			break;
		}
	}

	/**
	 * Rebuilds every filled slot's masked bitmap from its file, so a new mask and a new image both
	 * take effect. Each old bitmap is recycled before it is replaced, and mCurrntFrame must be
	 * between 0 and 4 for the mask lookup.
	 */
	private void makeAnimationPrivew() {
		int count = 0;
		if (mPreview != null) {
			mPreview.setImageBitmap(null);
		}
		
		if ((mImagePath1 != null) || (mImagePath2 != null) ||
				(mImagePath3 != null)) {
			Drawable frame = getResources().getDrawable(mFrameMaskImg[mCurrntFrame]);
    		Paint noXfermodePaint = new Paint();
    		// DST_IN keeps only the parts of the image covered by the frame mask
    		Paint xfermodePaint = new Paint();
    		xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    	
    		// The mask drawable is rendered once into a 200 by 200 bitmap, reused for all slots,
    		// and recycled after them.
    		Bitmap frame_bitmap = Bitmap.createBitmap(200, 200 , Bitmap.Config.ARGB_8888);
    		Canvas frame_canvas = new Canvas(frame_bitmap);
    		frame.setBounds(new Rect(0, 0, 200, 200 ));
    		frame.draw(frame_canvas);
    		
			if (mImagePath1 != null) {
				count++;
				if (mBitmap1 != null) {
					mBitmap1.recycle();
				}
				
				mBitmap1 = Bitmap.createBitmap(200, 200 , Bitmap.Config.ARGB_8888);
	    		Bitmap bitmap_edit = BitmapFactory.decodeFile(mImagePath1);
	    		Canvas canvas_edit = new Canvas(mBitmap1);
	    		// The source is drawn unscaled at the origin, so only its top-left 200 by 200
	    		// pixels reach the result before the mask is applied.
	    		canvas_edit.drawBitmap(bitmap_edit,0,0,noXfermodePaint);
	    		canvas_edit.drawBitmap(frame_bitmap,0,0,xfermodePaint);
	    		mDrawable1 = new BitmapDrawable(getResources(), mBitmap1);
			}
			
			if (mImagePath2 != null) {
				count++;
				if (mBitmap2 != null) {
					mBitmap2.recycle();
				}
				mBitmap2 = Bitmap.createBitmap(200, 200 , Bitmap.Config.ARGB_8888);
	    		Bitmap bitmap_edit = BitmapFactory.decodeFile(mImagePath2);
	    		Canvas canvas_edit = new Canvas(mBitmap2);
	    		canvas_edit.drawBitmap(bitmap_edit,0,0,noXfermodePaint);
	    		canvas_edit.drawBitmap(frame_bitmap,0,0,xfermodePaint);
	    		mDrawable2 = new BitmapDrawable(getResources(), mBitmap2);
				
			}
			
			if (mImagePath3 != null) {
				count++;
				if (mBitmap3 != null) {
					mBitmap3.recycle();
				}
				mBitmap3 = Bitmap.createBitmap(200, 200 , Bitmap.Config.ARGB_8888);
	    		Bitmap bitmap_edit = BitmapFactory.decodeFile(mImagePath3);
	    		Canvas canvas_edit = new Canvas(mBitmap3);
	    		canvas_edit.drawBitmap(bitmap_edit,0,0,noXfermodePaint);
	    		canvas_edit.drawBitmap(frame_bitmap,0,0,xfermodePaint);
	    		mDrawable3 = new BitmapDrawable(getResources(), mBitmap3);
			}
			
			frame_bitmap.recycle();
		} else {
			// With no slots the preview shows the placeholder and count stays 0.
			mPreview.setImageResource(R.drawable.flashcon_make);
		}
		

		// Two or more slots play as a looping animation at 400 ms per frame, so three slots repeat
		// every 1200 ms. With a single slot its still bitmap is shown; only filled slots hold a
		// bitmap, and later checks would override earlier ones.
		if (count > 1) {
			AnimationDrawable ani = new AnimationDrawable();
			if (mDrawable1 != null) {
				ani.addFrame(mDrawable1, 400);
			}
			
			if (mDrawable2 != null) {
				ani.addFrame(mDrawable2, 400);
			}
			
			if (mDrawable3 != null) {
				ani.addFrame(mDrawable3, 400);
			}
			
			ani.setOneShot(false);
			mPreview.setImageDrawable(ani);
			ani.start();
		} else {
			if (mBitmap1 != null) {
				mPreview.setImageBitmap(mBitmap1);
			}
			
			if (mBitmap2 != null) {
				mPreview.setImageBitmap(mBitmap2);
			}
			
			if (mBitmap3 != null) {
				mPreview.setImageBitmap(mBitmap3);
			}
		}
		
		// Runs on every rebuild so Done tracks the drawables just made.
		updateDone();
	}
}
