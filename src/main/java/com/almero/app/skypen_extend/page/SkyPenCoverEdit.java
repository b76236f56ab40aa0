/*
 * Lets the user choose a name and a cover image for a page, an existing folder or a new folder,
 * shows a masked preview, and writes the result back through SkyPenProvider. onCreate picks the
 * mode from the intent ids, loads the row, builds mMaskBitmap and a first preview, then fills the
 * tile strip. Tile clicks call onClick, which composes mCoverBitmap directly. The preview, tile 0
 * and the popup launch a picker, whose result is sent to a crop activity and is composed again in
 * onActivityResult. mClick and mDefaultClick record what was chosen so that save() knows whether
 * to store, delete or keep the cover file, and mMaskBitmap must exist before any composition.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.lFilter;

import java.io.File;
import java.io.IOException;

public class SkyPenCoverEdit extends Activity implements OnClickListener, lFilter.Callback {
    
    /**
     * Bundle keys under which mClick and mDefaultClick survive recreation; the cover pixels go to
     * a cache file instead.
     */
    private static final String BUNDLE_KEY_CLICKED = "SkyPenFolderEdit.Click";
    private static final String BUNDLE_KEY_DEFAULTCLICKED = "SkyPenFolderEdit.DefaultClick";
    /**
     * Full-size covers indexed by tile position; onClick reads only positions 2 and up, since 0
     * opens the popup and 1 is the default cover.
     */
    public static final int[] mCoverImg = { 	
		R.drawable.cover_pop_plusbg,
		R.drawable.bookcover_01,
		R.drawable.bookcover_02,
		R.drawable.bookcover_03,
		R.drawable.bookcover_04,
		R.drawable.bookcover_05,
		R.drawable.bookcover_06,
		R.drawable.bookcover_07,
		R.drawable.bookcover_08,
		R.drawable.bookcover_09,
		R.drawable.bookcover_10,
		R.drawable.bookcover_11
	};
   
    /**
     * Tile thumbnails, parallel to mCoverImg and of the same length, since initGallery indexes
     * both with one loop counter.
     */
    public static final int[] mCoverThumbImg = {
		R.drawable.cover_pop_plusbg,
		R.drawable.bookcover_thumb_01,
		R.drawable.bookcover_thumb_02,
		R.drawable.bookcover_thumb_03,
		R.drawable.bookcover_thumb_04,
		R.drawable.bookcover_thumb_05, 
		R.drawable.bookcover_thumb_06, 
		R.drawable.bookcover_thumb_07,
		R.drawable.bookcover_thumb_08,
		R.drawable.bookcover_thumb_09, 
		R.drawable.bookcover_thumb_10, 
		R.drawable.bookcover_thumb_11
	};
    
    /**
     * Columns read for a page row. onCreate looks them up by name, so the index notes here are
     * only a guide.
     */
    private static final String[] PROJECTION_DETAIL = new String[] {
		"_id", // 0
		"name", // 1
		"dir", // 2
		"cover",// 3
    };
    
    /**
     * Folder rows are read without "dir", so mDir stays null in folder mode.
     */
    private static final String[] PROJECTION_FOLDER_DETAIL = new String[] {
		"_id", // 0
        "name", // 1
        "cover",// 2
    };
	
    private ActionBar mActionBar;
	private EditText mNameEdit;
    private ImageButton mCoverPreview;
    private LinearLayout mCoverList;
    
    /**
     * Name loaded from the row, or null when adding a folder; save() treats null as "insert a new
     * folder" and updateSaveButton compares against it.
     */
    private String mName;
    /**
     * Page directory holding thumbnail.jpg, MemoView.jpg and cover.png; set only in page mode.
     */
    private String mDir;
    /**
     * Current composed cover, 220 by 268. It is recycled before each replacement and also in
     * onDestroy.
     */
    private Bitmap mCoverBitmap;
    /**
     * Mask of the same size, drawn once in onCreate; the width and height of this bitmap also set
     * the crop aspect and the canvas size after a crop.
     */
    private Bitmap mMaskBitmap;
    /**
     * A nonzero page id selects page mode; otherwise a nonzero folder id edits that folder, and
     * with both zero a new folder is created.
     */
    private int mPageId,mFolderId;
    private boolean mFolder;
    /**
     * True once any cover has been chosen this session; it enables Done and makes save() touch the
     * cover column.
     */
    private boolean mClick;
    private AlertDialog mPopup;
    private Toast mToast;
    /**
     * Set by the first Done or Cancel tap so that a second tap before finish() does nothing.
     */
    private boolean mKeyLock;
    private Button mDone, mCancel;
    
    /**
     * Becomes true once the delayed handler message has made the name field focusable again, so
     * later resumes skip the delay.
     */
    private boolean mKeyPadEnable;
    static final int HANDLE_EVENT_UPDATE = 1;
    
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    public final int GOTO_CAMERA = 1;  
    public final int GOTO_PIC = 2;  
    public final int GOTO_SKETCHPAD_IMAGE = 3;
    public final int CROP_IMAGE = 5;  
    /**
     * Remembers which picker was last launched, so a canceled crop can reopen the same one.
     */
    private int mBackUpActivity;
    /**
     * True when the chosen cover is tile 1, the default; save() then deletes the stored cover file
     * and nulls the column instead of writing a file.
     */
    private boolean mDefaultClick = true;
    
    /**
     * Handler for UI Update
     */
    private Handler mHandler = new Handler() {
        // Ignores msg.what; the only sender is onResume, which posts message 0 one second after
        // the field was made unfocusable.
        public void handleMessage(Message msg) {
            if(mNameEdit != null && mNameEdit.isFocusable() == false) {
                mKeyPadEnable = true;
                mNameEdit.setFocusable(true);
                mNameEdit.setFocusableInTouchMode(true);
            }
        }
    };
        
    @Override
    protected void onDestroy() {
		
		if(mNameEdit != null) {
			mNameEdit=null;
		}
		
		if(mCoverPreview != null) {
			mCoverPreview=null;
		}

		// Views are recycled before they are detached, while the list can still reach them.
		if(mCoverList != null) {
            RecycleUtils.recursiveRecycle(mCoverList);
			mCoverList.removeAllViews();
			mCoverList=null;
            
		}

		mName=null;
		// Both bitmaps are owned by this activity alone, so they are recycled here.
		if(mCoverBitmap != null) {
			mCoverBitmap.recycle();
			mCoverBitmap=null;
		}

		if(mMaskBitmap != null) {
			mMaskBitmap.recycle();
			mMaskBitmap=null;
		}

		if(mPopup != null) {
			mPopup.dismiss();
			mPopup=null;
		}

		mDir=null;
		
		if(mDone != null) {
			mDone=null;
		}

		if(mCancel != null) {
			mCancel=null;
		}
		
        mActionBar = null;
		mToast = null;
        
        // Recycles whatever remains in the view tree, including the preview's bitmap and the
        // done/cancel bar.
        Window w = getWindow();
        if (w != null) {
            RecycleUtils.recursiveRecycle(w.getDecorView());
        }
        
        System.gc();
        
        super.onDestroy();
    }    
    
    @Override
    protected void onResume() {
        // Until mKeyPadEnable is set, the name field is made unfocusable on each resume and is
        // restored 1000 ms later by mHandler.
        if(mKeyPadEnable == false) {
            mNameEdit.setFocusable(false);
            if(mHandler != null)
                mHandler.sendEmptyMessageDelayed(0,1000);
        }
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Initialize UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
        
        setContentView(R.layout.cover_edit);
        
        mKeyLock = false;
        
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        LayoutInflater factory = LayoutInflater.from(this);
        // The done/cancel bar is inflated separately and appended to the main layout; its buttons
        // drive save and finish.
        View customView = factory.inflate(R.layout.done_cancel,null);
        
        mDone = (Button)customView.findViewById(R.id.action_button_done);
        mCancel = (Button)customView.findViewById(R.id.action_button_cancel);
        mDone.setOnClickListener(doneClickListener);
        mCancel.setOnClickListener(cancelClickListener);
        
        LinearLayout main = (LinearLayout)findViewById(R.id.main);
        main.addView(customView);
        
        Intent intent = getIntent();
        // Missing extras read as 0, which drops through to the "add folder" case below.
        mFolderId = intent.getIntExtra("FOLDER_INDEX", 0);
        mPageId = intent.getIntExtra("FIRST_PGAE_INDEX", 0);
        mNameEdit = (EditText)findViewById(R.id.cover_name_edit);
        mNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mCoverPreview = (ImageButton)findViewById(R.id.cover_preview);
        mCoverList = (LinearLayout)findViewById(R.id.cover_list);

        Cursor cursor = null;	
        mCoverPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPopup();
            }
        });
        
        // Mode selection: a page id wins over a folder id, and with neither no query runs, so
        // cursor stays null and mName stays null.
        if(mPageId != 0){//User Page 
	        mFolder = false;
	        cursor = getContentResolver().query(SkyPenProvider.CONTENT_URI, 
	                PROJECTION_DETAIL, "_id = "+mPageId, null, null);
        }else{//User Folder/Add Folder
            if(mFolderId != 0){//User Folder
                mFolder = true;
                cursor = getContentResolver().query(SkyPenProvider.CONTENT_FOLDER_URI, 
                        PROJECTION_FOLDER_DETAIL, "_id = "+mFolderId, null, null);
            }else{//Add Folder
                mFolder = true;
                setTitle(R.string.add_folder);
            }
        }	
        
		// Only the first row is used. A stored cover path is decoded as it is, because it was
		// already composed and masked when it was saved.
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			mName = cursor.getString(cursor.getColumnIndex("name"));

			if(!mFolder){
				mDir = cursor.getString(cursor.getColumnIndex("dir"));
			}

			String cover = cursor.getString(cursor.getColumnIndex("cover"));
			if(cover != null && cover.length() > 0){
			    mCoverBitmap = BitmapFactory.decodeFile(cover);
			}
		}

        // Closed on both the empty and the non-empty path; in add-folder mode cursor is null.
        if(cursor != null) cursor.close();

		// The mask is rendered at 220 by 268 from a drawable that depends on the mode; later
		// compositions subtract it pixel by pixel.
		mMaskBitmap = Bitmap.createBitmap(220,268,Config.ARGB_8888);
		Canvas dummy = new Canvas(mMaskBitmap);
        Drawable img;
		
        if(mFolder){
            img = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_mask);	
        }else{
            img = getResources().getDrawable(R.drawable.skypen_thumbnail_group_mask);
        }
		img.setBounds(0, 0, 220, 268);
		img.draw(dummy);

		// With no stored cover, a default preview is composed: for folders the folder thumbnail on
		// the folder background, for pages the page's own thumbnail.jpg.
		if(mCoverBitmap == null){
			if(mFolder){
		        Bitmap temp = Bitmap.createBitmap(220, 268,Config.ARGB_8888);
		        Canvas tempC = new Canvas(temp);
		        mCoverBitmap = Bitmap.createBitmap(220, 268, Config.ARGB_8888);
		        Canvas cc = new Canvas(mCoverBitmap);

				img = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_back);
	        	img.setBounds(0, 0, 220, 268);
	        	img.draw(cc);

        		img = getResources().getDrawable(R.drawable.thumbnail_folder);	                                    
	            img.setBounds(0, 0, 220, 268);
	            img.draw(tempC);

                // Each pixel keeps only the bits the mask pixel lacks. An opaque white mask pixel
                // 0xFFFFFFFF gives 0 (transparent), a transparent one 0x00000000 leaves the pixel
                // unchanged, and 0xFF000000 clears only the alpha.
                for (int x=0; x < mMaskBitmap.getWidth(); x++) {
                    for (int y=0; y < mMaskBitmap.getHeight(); y++) {
                        temp.setPixel(x, y, temp.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
                    }
                }
		        // The masked image is drawn over the already painted folder background, and then
		        // the effect layer goes on top.
		        cc.drawBitmap(temp, 0, 0, new Paint());
		        
		        img = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_effect);	                                    
		        img.setBounds(0, 0, 220, 268);
		        img.draw(cc);
				mCoverPreview.setImageBitmap(mCoverBitmap);
                temp.recycle();
			} else{
                mCoverBitmap = Bitmap.createBitmap(220, 268, Config.ARGB_8888);
                Canvas cc = new Canvas(mCoverBitmap);
                // The page thumbnail is inset by 6 dip, converted to pixels, on the left, top and
                // right, and runs to the bottom edge at 268.
                img = Drawable.createFromPath(mDir + "/thumbnail.jpg");                                    
                img.setBounds(Util.getPxFromDip(this, 6),
                              Util.getPxFromDip(this, 6),
                              220-Util.getPxFromDip(this, 6),
                              268);
                img.draw(cc);
                // In page mode the mask is applied in place to mCoverBitmap itself, before the
                // group overlay is drawn.
                for (int x=0; x < mMaskBitmap.getWidth(); x++) {
                    for (int y=0; y < mMaskBitmap.getHeight(); y++) {
                        mCoverBitmap.setPixel(x, y, mCoverBitmap.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
                    }
                }
                
                Drawable effect = getResources().getDrawable(R.drawable.skypen_thumbnail_group_bg);                                    
                effect.setBounds(0, 0, 220, 268);
                effect.draw(cc);
                
				mCoverPreview.setImageBitmap(mCoverBitmap);
			}
		}else{
		   mCoverPreview.setImageBitmap(mCoverBitmap);
		}
		
		
		// Restoring runs after the default preview is built, so the cached cover replaces it, and
		// before updateSaveButton, so the restored mClick is taken into account.
		if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        
        initEditText();

	   initGallery();
        updateSaveButton();
    }
   
    /**
    * Save UI Temp Data
    */ 
   @Override
   public void onSaveInstanceState(Bundle outState) {
   	   
       super.onSaveInstanceState(outState);
       // Only the choice flags are stored in the bundle; the bitmap goes to a file, shown below.
       outState.putBoolean(BUNDLE_KEY_CLICKED, mClick);
       outState.putBoolean(BUNDLE_KEY_DEFAULTCLICKED, mDefaultClick);
       // A selected range is collapsed to its end before the state is saved.
       int start = mNameEdit.getSelectionStart();
       int end = mNameEdit.getSelectionEnd();
       if(start != end){
           mNameEdit.setSelection(end);
       }

       // The composed cover is written to tempCover.png in the cache dir; restoreInstanceState
       // reads the same path back.
       if(mCoverBitmap!=null){
	   	   String TempImg = getCacheDir().getPath()+"/tempCover.png";
           Util.saveBitmap(mCoverBitmap, TempImg, CompressFormat.PNG);
       }      
   }
   
   /**
    * Restore UI Temp Data
    */ 
   private void restoreInstanceState(Bundle savedInstanceState) {
		   
       // If the file is missing or cannot be decoded, mCoverBitmap ends up null and the preview
       // keeps whatever onCreate set.
       String TempImg = getCacheDir().getPath()+"/tempCover.png";
	   if(mCoverBitmap != null)
		   mCoverBitmap.recycle();
       mCoverBitmap = BitmapFactory.decodeFile(TempImg);
   if(mCoverBitmap != null){
       mCoverPreview.setImageBitmap(mCoverBitmap);
   }
   mClick = savedInstanceState.getBoolean(BUNDLE_KEY_CLICKED);
   mDefaultClick = savedInstanceState.getBoolean(BUNDLE_KEY_DEFAULTCLICKED);
   }
    
   
    private void initEditText() {
        if(mName != null){
            mNameEdit.setText(mName);
            mNameEdit.setSelection(mName.length());
        }
        // Input is filtered with lFilter(200, this); this activity is its callback, and
        // lFilterMaxLenght shows the limit toast.
        mNameEdit.setFilters(new InputFilter[]{new lFilter(200,this)});
        mNameEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Done is re-evaluated on every edit.
                updateSaveButton();
            }
        });
    }
    
    /**
     * Update Save Button
     */
    private void updateSaveButton(){
        // Done is enabled when the trimmed text is non-empty and either a cover was chosen or the
        // text differs from the stored name. For example, with stored name "Trip", typing " Trip "
        // trims to "Trip" and leaves Done disabled unless mClick is set.
        if(mNameEdit != null){
            boolean state = false;
            String temp = mNameEdit.getText().toString().trim();
            if(temp.length() > 0){
                if(mClick){
                    state = true;
                }else{
                    if(mName == null || !mName.equals(temp)){
                        state = true;
                    }
                }
            }
            if(mDone != null){ 
            	mDone.setEnabled(state);
            }
        }
    }
    
    
	private void initGallery() {
		
        LayoutInflater factory = LayoutInflater.from(this);
        // One tile is built per mCoverImg entry; the tag i on the selector is what onClick reads
        // back as pos.
        for(int i=0;i<mCoverImg.length;i++){
            View view = factory.inflate(R.layout.cover_grid_item, null);
            ImageView image = (ImageView)view.findViewById(R.id.ImageItem);
            
            // For pages, tile 1 shows the page's MemoView.jpg scaled to 94% instead of a packaged
            // thumbnail.
            if(!mFolder && i ==1){
			    Drawable img;
	      	    img = Drawable.createFromPath(mDir +"/MemoView.jpg");
      		    image.setImageDrawable(img);
      		    image.setScaleX(.94f);
      		    image.setScaleY(.94f);
            }else{
			    image.setImageResource(mCoverThumbImg[i]);
            }
            
            View selector = view.findViewById(R.id.ImageItem_selector);
            selector.setOnClickListener(this);
            selector.setFocusable(true);
            selector.setTag(i);
            mCoverList.addView(view);
        }
	}
	
	public void showAddPopup() {
        // At most one dialog exists at a time; the dismiss listener clears mPopup so that the next
        // call builds a fresh one.
        if(mPopup == null){
            mPopup = new AlertDialog.Builder(this)
            .setTitle(R.string.user_cover_menu)
            .setItems(R.array.add_folder_cover, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case 0:
                            gotoCameraAlbum();
                            break;
                        case 1:
                            gotoTakePic();
                            break;
                        case 2:
                            gotoSelectSketch();
                            break;
                        default:
                            break;
                    }
                }
            }).create();
            mPopup.show();
            // Choice 0 opens a GET_CONTENT image picker, 1 the camera action and 2 the sketch
            // picker; each one ends in onActivityResult.
            mPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPopup = null;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the tile index set in initGallery. Tile 0 only opens the popup and leaves the
        // flags untouched.
        int pos = (Integer)v.getTag();
        
        if(pos == 0){
            showAddPopup();
        }else{
            // The flag is set before the button update, so Done is enabled as soon as a text is
            // present.
            mClick = true;
            updateSaveButton();
            if(mCoverBitmap != null){
                mCoverBitmap.recycle();
            }
            mCoverBitmap = Bitmap.createBitmap(220, 268, Config.ARGB_8888);
            Canvas cc = new Canvas(mCoverBitmap);


			Drawable img;
            
            // Tile 1 is the default cover: the folder thumbnail for folders or the page's
            // thumbnail.jpg for pages. Other tiles use mCoverImg[pos].
            if(pos == 1){
                if(mFolder){
                    img = getResources().getDrawable(R.drawable.thumbnail_folder); 
                }else{
                    img = Drawable.createFromPath(mDir + "/thumbnail.jpg");                                    
                }
                mDefaultClick = true;
            }else{
                mDefaultClick = false;
                img = getResources().getDrawable(mCoverImg[pos]);
            }

	        // In folder mode the image is masked on a separate bitmap and then layered:
	        // background, masked image, effect.
	        if(mFolder){
		        Bitmap temp = Bitmap.createBitmap(220, 268, Config.ARGB_8888);
		        Canvas tempC = new Canvas(temp);
		        Drawable bg = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_back);
		        bg.setBounds(0, 0, 220, 268);
		        bg.draw(cc);
                img.setBounds(0, 0, 220, 268);
                img.draw(tempC);
                for (int x=0; x < mMaskBitmap.getWidth(); x++) {
                    for (int y=0; y < mMaskBitmap.getHeight(); y++) {
                        temp.setPixel(x, y, temp.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
                    }
                }
		        cc.drawBitmap(temp, 0,0, new Paint());
		        
		        img = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_effect);	                                    
		        img.setBounds(0, 0, 220, 268);
		        img.draw(cc);

				mCoverPreview.setImageBitmap(mCoverBitmap);
                temp.recycle();
	        } else {
                // Only the page's own thumbnail gets the 6 dip inset used in onCreate; packaged
                // covers fill the whole 220 by 268.
                if(pos == 1){
				    img.setBounds(Util.getPxFromDip(this, 6),
                                  Util.getPxFromDip(this, 6),
                                  220-Util.getPxFromDip(this,6),
                                  268);
                }else{
                    img.setBounds(0,0,220, 268);
                }

                img.draw(cc);

                for (int x=0; x < mMaskBitmap.getWidth(); x++) {
                    for (int y=0; y < mMaskBitmap.getHeight(); y++) {
                        mCoverBitmap.setPixel(x, y, mCoverBitmap.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
                    }
                }
                
                Drawable effect = getResources().getDrawable(R.drawable.skypen_thumbnail_group_bg);                                    
                effect.setBounds(0, 0, mMaskBitmap.getWidth(), mMaskBitmap.getHeight());
                effect.draw(cc);
	        }
            mCoverPreview.setImageBitmap(mCoverBitmap);
            
        }
    }

    private void save() {
		// edit stays true unless a folder row is inserted below; it only picks which toast is
		// shown.
		boolean edit = true;

		ContentResolver cr = getContentResolver();
		ContentValues value = new ContentValues();
		String editTemp = mNameEdit.getText().toString().trim();

		if (mFolder) {
			// A null mName means add-folder mode: the row is inserted first, and the new id parsed
			// from the returned URI names the cover file below.
			if (mName == null) {
				value.put("name", editTemp);
				Uri uri = cr.insert(SkyPenProvider.CONTENT_FOLDER_URI, value);
				mFolderId = (int) ContentUris.parseId(uri);
				edit = false;
			}
			// Name and cover are updated together. A folder with id 7, for example, uses
			// ".folder_cover/7.png" under SDCARD_PATH plus DEFAULT_PATH.
			if (mClick && mCoverBitmap != null) {
				// Choosing the default cover deletes any stored file and nulls the column, so the
				// default preview is built again on the next onCreate.
				if (mDefaultClick) {
					File f = new File(SkyPenConst.SDCARD_PATH
							+ SkyPenConst.DEFAULT_PATH + "/.folder_cover" + "/"
							+ Integer.toString(mFolderId) + ".png");
					f.delete();
					value.putNull("cover");
					value.put("name", editTemp);
					cr.update(SkyPenProvider.CONTENT_FOLDER_URI, value,
							"_id = " + mFolderId, null);
				} else {
					// The directory is created before the PNG is written to it.
					String filePath = SkyPenConst.SDCARD_PATH
							+ SkyPenConst.DEFAULT_PATH + "/.folder_cover" + "/"
							+ Integer.toString(mFolderId) + ".png";
					Util.makeDir(SkyPenConst.SDCARD_PATH
							+ SkyPenConst.DEFAULT_PATH + "/.folder_cover");
					Util.saveBitmap(mCoverBitmap, filePath, CompressFormat.PNG);
					value.put("cover", filePath);
					value.put("name", editTemp);
					cr.update(SkyPenProvider.CONTENT_FOLDER_URI, value,
							"_id = " + mFolderId, null);
				}
			} else {
				// No cover was chosen: an existing folder gets only a rename, and a new folder was
				// already inserted with its name.
				if (mName != null) {
					value.put("name", editTemp);
					cr.update(SkyPenProvider.CONTENT_FOLDER_URI, value,
							"_id = " + mFolderId, null);
				}
			}
		} else {
			// The name is always written for pages; the cover column changes only when a cover was
			// chosen.
			value.put("name", editTemp);
			if (mClick && mCoverBitmap != null) {
				
				if (mDefaultClick) {
					File f = new File(mDir + "/cover.png");
					f.delete();
					value.putNull("cover");
				} else {
					String filePath = mDir + "/cover.png";
					Util.saveBitmap(mCoverBitmap, filePath, CompressFormat.PNG);
					value.put("cover", filePath);

				}
			} 
			// Name and cover reach the page row in a single update.
			cr.update(SkyPenProvider.CONTENT_URI, value, "_id = " + mPageId, null);
		}
		
		if (edit){
			Toast.makeText(this, R.string.cover_edit_complete, Toast.LENGTH_SHORT)
					.show();
		}
		else{
			Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		}
	}
    
    private OnClickListener doneClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // The first tap saves and closes; mKeyLock makes any later tap do nothing.
            if(mKeyLock == false){
                mKeyLock = true;
                SkyPenCoverEdit.this.save();
                SkyPenCoverEdit.this.finish();
            }
        }
    };
    
    private OnClickListener cancelClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // Cancel leaves without saving and reports RESULT_CANCELED.
            if(mKeyLock == false) {
                mKeyLock = true;
                SkyPenCoverEdit.this.setResult(RESULT_CANCELED);
                SkyPenCoverEdit.this.finish();
            }
        }
    };
    
    /**
     * ActionBar Event
     */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's home arrow acts like Cancel.
            case android.R.id.home:
				this.setResult(RESULT_CANCELED);
				this.finish();
				handled = true;
				break;
			default:  
                handled = super.onMenuItemSelected(featureId, item);
				break;  
        }
        return handled;
	}
    	
	/**
	 * Handle Key Event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Back closes the screen without saving. Delete is consumed while the name field has
	    // focus. All other keys go to the default handling.
	    boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				break;
			case KeyEvent.KEYCODE_DEL:
			    // delete outside the name field closes the screen like back
			    if(!mNameEdit.isFocused()){
	    	        break;
	    	    }
	    	    return handled;
	    	default:
	    		return super.onKeyUp(keyCode, event);
		}
		this.finish();
		return handled;
	}

    public void gotoTakePic(){
        Intent intent;
        try {
            // The source is recorded before launching, so a canceled crop can reopen it.
            mBackUpActivity = GOTO_PIC;
            String name = "almero.SKYCamera.action.ATTACH_CONTENTS_CAMERA";
            intent = new Intent(name);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, GOTO_PIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void gotoCameraAlbum(){
        Intent intent;
        try {
            mBackUpActivity = GOTO_CAMERA;
            // The GET_CONTENT picker returns the chosen image URI in data.getData(), which is then
            // sent on to cropping.
            intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            startActivityForResult(intent, GOTO_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void gotoSelectSketch(){
        Intent intent;
        try{
            mBackUpActivity = GOTO_SKETCHPAD_IMAGE;
		    // The sketch list is an in-app activity, started with a custom action and an image
		    // type.
		    intent = new Intent(this, SkyPenPickList.class);
			intent.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
			intent.setType("image/*");        
			startActivityForResult(intent, GOTO_SKETCHPAD_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    public void gotoCropImage(int TakeType, Uri SaveUri){
		Intent intent;
	        
	    // An image that cannot be decoded never reaches the crop step, and nothing happens in that
	    // case.
	    if(!checkImageFile(SaveUri))
	        return;
	        
	    // The crop aspect is the mask size, 220:268, so the cropped image fits the cover canvas
	    // without distortion.
	    int outputX = mMaskBitmap.getWidth();
	    int outputY = mMaskBitmap.getHeight();
	    
		try {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(SaveUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", outputX);
			intent.putExtra("aspectY", outputY);       
			intent.putExtra("noFaceDetection",true);       
			intent.putExtra("scale", true);       
			// The crop output goes to the fixed Crop.jpg path, where onActivityResult looks for
			// it.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// The result comes back with requestCode TakeType, which is CROP_IMAGE from
			// onActivityResult.
			startActivityForResult(intent, TakeType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
	public Uri getCropUri(){
		// The target file is created empty first so a file URI can be handed out; a failure here
		// is only printed, and the URI is still returned.
		String FilePath = cropFilePath();
		File mFile2 = new File(FilePath);

        try {
        	 mFile2.createNewFile();
        }
        
        catch (IOException ex) {
        	ex.getStackTrace();
        }

		return Uri.fromFile(mFile2);	
	};
	
	public String cropFilePath(){
		
		String FilePath = "";
		// Only one level is created by mkdir; the path is fixed so that the crop writer and
		// onActivityResult agree on it.
		File file = new File(SkyPenConst.SKYPEN_PATH);
		if(!file.isDirectory()){
			file.mkdir();
		}
		FilePath = SkyPenConst.SKYPEN_PATH + "/Crop.jpg";

		return FilePath;

	};    
	
    public boolean checkImageFile(Uri uri) {
		boolean mError = false;
		BitmapFactory.Options options;
		Bitmap imgBitmap=null;
        String filepath = "";
		// Returns mError, which starts false and becomes true only when a bitmap decodes, so null
		// parts of the URI give false.
		if(uri == null || uri.toString() == null || uri.getPath() == null ){
			return mError;
		} 
			   
		String Token = uri.toString();
		filepath = uri.getPath();

		// Content URIs are turned into a file path through the DATA column; a null cursor, an
		// empty cursor or a missing column gives false.
		if(Token.indexOf("content://") >= 0){

			// URIs from this gallery provider path are accepted without being decoded.
			if(Token.indexOf("//com.android.gallery3d.provider/picasa/item/")>=0)
					return true;
			else {
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				if(c == null)
					return mError;
				int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if(!c.moveToNext() || col < 0){
					c.close();
					return mError;
				}
				filepath = c.getString(col);
				c.close();
			}
		}
   
        options = new BitmapFactory.Options();
        // Decoding at 1/128 scale per side is a cheap probe: a 4096 by 4096 image decodes to 32 by
        // 32.
        options.inSampleSize = 128;
		imgBitmap = BitmapFactory.decodeFile(filepath, options);
		if(imgBitmap != null) mError = true;
 
        return mError;
   }
   
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		String FilePath;
		File mFile2;
		Drawable img;

		// Picker results with non-null data all go to the crop step; a null data intent leaves
		// everything as it was.
		switch(requestCode){
			case GOTO_CAMERA:
			case GOTO_PIC:
			case GOTO_SKETCHPAD_IMAGE:	
				if(data != null){
					uri = data.getData();
					gotoCropImage(CROP_IMAGE, uri);				
				}					
				break;
			case CROP_IMAGE:
			// A canceled crop reopens whichever picker mBackUpActivity names.
			if(resultCode == Activity.RESULT_CANCELED) {
				if(mBackUpActivity == GOTO_PIC) {
	                gotoTakePic();
				} else if(mBackUpActivity == GOTO_CAMERA) {
	                gotoCameraAlbum();
				} else if(mBackUpActivity == GOTO_SKETCHPAD_IMAGE) {
	                gotoSelectSketch();
				}
			}else if(resultCode == RESULT_OK){//cropImg to Cover and preview
			    // The cropped cover counts as a custom choice, so save() will write it to a file.
			    mClick = true;
               mDefaultClick = false;
               updateSaveButton();
				try{
					FilePath = cropFilePath();

					mFile2 = new File(FilePath);				
					// The cropped image is drawn scaled to the mask size and then composed like a
					// tile cover, by mode.
					if(mFile2.exists()){
					    if(mCoverBitmap != null) {
	                	    mCoverBitmap.recycle();
	                	}
	                	mCoverBitmap = Bitmap.createBitmap(mMaskBitmap.getWidth(), mMaskBitmap.getHeight(), Config.ARGB_8888);
	                	Canvas cc = new Canvas(mCoverBitmap);
						img = Drawable.createFromPath(FilePath);

						if(mFolder) {
							Bitmap temp = Bitmap.createBitmap(220, 268, Config.ARGB_8888);
					        Canvas tempC = new Canvas(temp);
							Drawable bg = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_back);
					        bg.setBounds(0, 0, 220, 268);
					        bg.draw(cc);
							img.setBounds(0, 0, mMaskBitmap.getWidth(), mMaskBitmap.getHeight());
							img.draw(tempC);
							for (int x=0; x < mMaskBitmap.getWidth(); x++) {
								for (int y=0; y < mMaskBitmap.getHeight(); y++) {
									temp.setPixel(x, y, temp.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
								}
							}

					        cc.drawBitmap(temp, 0,0, new Paint());
					        
					        img = getResources().getDrawable(R.drawable.skypen_thumbnail_folder_effect);	                                    
					        img.setBounds(0, 0, 220, 268);
					        img.draw(cc);
							mCoverPreview.setImageBitmap(mCoverBitmap);
                            temp.recycle();
						} else {
					        img.setBounds(0,0,mMaskBitmap.getWidth(), mMaskBitmap.getHeight());
					        img.draw(cc);
                            for (int x=0; x < mMaskBitmap.getWidth(); x++) {
                                for (int y=0; y < mMaskBitmap.getHeight(); y++) {
                                    mCoverBitmap.setPixel(x, y, mCoverBitmap.getPixel(x, y) & ~mMaskBitmap.getPixel(x, y));
                                }
                            }
                    
                            Drawable effect = getResources().getDrawable(R.drawable.skypen_thumbnail_group_bg);                                    
                            effect.setBounds(0, 0, mMaskBitmap.getWidth(), mMaskBitmap.getHeight());
                            effect.draw(cc);
						}
						mCoverPreview.setImageBitmap(mCoverBitmap);
			
						// The temporary crop file is deleted once it has been composed.
						mFile2.delete();					
					}					
				}catch(Exception e){
					e.printStackTrace();
				}
								
			}
			
			break;
		}
	};	
    
	private void popupNoti(int mTitle, int mMsg, boolean exit) {
		
		// One Toast is reused, with its text replaced on each call. With exit true the screen
		// closes with RESULT_OK.
		if(mToast == null)
			mToast = Toast.makeText(this, mMsg, Toast.LENGTH_SHORT);
		
		if(mToast != null) {
			mToast.setText(mMsg);
			mToast.show();
		}
    
		if(exit == true) {
			final Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	public void lFilterMaxLenght() {
		popupNoti(R.string.information, R.string.input_limit, false);
		
	}
	
	
}
