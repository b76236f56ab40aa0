/*
 * Rebuilds the memo view from the loaded SkyPenDataNormalByte: initLoadData clears the old child
 * views of mCurrImageView, sets the background, rescales stored item geometry to the current
 * screen, and creates image and text item views plus one ImageView per visible pen layer. It then
 * re-adds those views in the order given by the memo's item tag list, with tag 30 taking the next
 * pen layer and any other tag taking the next item. mMemoData, mDir and mCurrImageView must be set
 * and mAddItems created before initLoadData runs, and rescaled data is saved back to mDir.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.WriteEditSrc;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddImage;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/********************************************************************
fileName : SkyPenViewFragment.java
function : memo view form
*********************************************************************/
public class SkyPenViewFragment extends Fragment implements SensorEventListener, View.OnClickListener, View.OnTouchListener,
																  AddRecordListener, AddVideoListener, AddText.ViewListener, SkyPenViewLayout.Callback {

	/**
	 * Container that receives the background, item views and pen-layer ImageViews; all its
	 * children are removed at the start of each load.
	 */
	private ViewGroup mCurrImageView;

	/**
	 * Item views in the order they were created from the item info list; the tag-ordering pass
	 * consumes them in that same order.
	 */
	private List<AddItemParent> mAddItems;

	private SkyPenDataNormalByte mMemoData;

	/**
	 * Memo directory; images are read from its "image" subfolder and the memo data is saved back
	 * here.
	 */
	private String mDir;
	private int mTemplateType;
	private int mTemplateUserId;

	/**
	 * Contract for the hosting component; getActionbarButtonWidth is the only member that returns
	 * a value.
	 */
	public interface Callback {
		public void onMemoViewMoveVnote(int noteId);
		public void onMemoViewUpdateFolderId(int id,int noteId);
		public void onMemoViewAniSet(int idx);
		public void onMemoViewAniStop();
		public int getActionbarButtonWidth();

		public void onMemoViewPageClick();
		public void onMemoViewInitCallBack();
		public void onMemoViewNoMemo();
		public void onMemoMenuClick();
		public void onMemoMenuInitCallBack(boolean bViewMode);
		public void onMemoRefreshList();
		public void onMemoDelete();
		public void onMemoViewDeleteMemo(int idx);
		public void onMemoViewMemoChange(int idx);
       }

/**
 * Does nothing when mMemoData is null.
 */
private void initLoadData() {

		if (mMemoData != null) {

			int mBgIndex = mMemoData.getBackImgIdx();

			// Releases resources held by image and text children before they are detached, so
			// views from the previous load are not left holding them.
			for (int i=0; i< mCurrImageView.getChildCount();i++) {
				View v = mCurrImageView.getChildAt(i);
				if(v instanceof AddImage) {
					((AddImage)v).clearResource();
				} else if(v instanceof AddText) {
					((AddText)v).clearResource();
				}
			}
			mCurrImageView.removeAllViews();

            // -1 selects a user background image; if it is missing or can't be loaded, built-in
            // index 13 is used instead.
            if (mBgIndex == -1) {
            	Bitmap mBgBitmap=null;


            	if (Util.checkFile(getActivity(), mDir, "User_BG.jpg", 0)) {

            		mBgBitmap = Util.loadBitmapToJpg(getActivity(), mDir, "User_BG.jpg", 0);
				}

	            if (mBgBitmap != null) {
	            	Drawable bgDrawable = new BitmapDrawable(mBgBitmap);
	    			mCurrImageView.setBackgroundDrawable(bgDrawable);
	            }
	            else {
	            	mBgIndex = 13;
				if (SkyPenFeature.USE_RES_THEME) {
					mCurrImageView.setBackgroundResource(SettingInfo.getBackImgListIdx(mBgIndex));
				}
				else
				{
					Drawable mCtestDrawable = Drawable.createFromPath(SettingInfo.getBackImgListPath(mBgIndex));
			    	mCurrImageView.setBackgroundDrawable(mCtestDrawable);
				}
	            }
            }
            else if (mBgIndex>=0&&mBgIndex<27) {

    			if (SkyPenFeature.USE_RES_THEME) {
    				mCurrImageView.setBackgroundResource(SettingInfo.getBackImgListIdx(mBgIndex));
    			}
    			else
    			{
    				Drawable mCtestDrawable = Drawable.createFromPath(SettingInfo.getBackImgListPath(mBgIndex));
    		    	mCurrImageView.setBackgroundDrawable(mCtestDrawable);
    			}
    		}
    		else {
    			// Any other value, including negatives other than -1, is applied as a colour.
    			mCurrImageView.setBackgroundColor(mBgIndex);
    		}

			// Empties mAddItems so that only items from this load are kept.
			if(mAddItems != null && !mAddItems.isEmpty()) {
	    		for (int i=0;i < mAddItems.size();i++) {
	    			mAddItems.clear();
	    		}
			}

			/**
			 * reset the image size according to the actual screen when load a note.
			 */
			int[] size = mMemoData.getCanvasSize();
			float rW = 1.0f;
			float rH = 1.0f;

			// Ratios map the saved canvas to the current one: saved width 720 and current width
			// 1080 give rW 1.5, so an item 200 wide becomes 300.
			if(size[0] != SettingInfo.mSize[0])
			    rW = (float) SettingInfo.mSize[0] / size[0];
			if(size[1] != SettingInfo.mSize[1])
			    rH = (float) SettingInfo.mSize[1] / size[1];

			// The canvas size is updated to the current screen, so after the next save a reload
			// finds both ratios equal to 1.0.
			mMemoData.setCanvasSize(SettingInfo.mSize[0], SettingInfo.mSize[1]);

			List<AddItemInfoByte> mAddItemInfo = mMemoData.getAddItemInfo();
			AddItemInfoByte tempInfo;
			List<ImageView> draws = new ArrayList<ImageView>();

			if(mAddItemInfo!=null&&!mAddItemInfo.isEmpty()){
			for(int i=0;i<mAddItemInfo.size();i++){
				tempInfo = mAddItemInfo.get(i);

				tempInfo.mWidth = (int)(tempInfo.mWidth * rW);
				tempInfo.mHeight = (int)(tempInfo.mHeight * rH);
				tempInfo.mCurrX = (int)(tempInfo.mCurrX * rW);
				tempInfo.mCurrY = (int)(tempInfo.mCurrY * rH);

				// type 0: image item
				if (tempInfo.mType == 0) {
					AddImage template = getNewImage(tempInfo.mWidth,tempInfo.mHeight, tempInfo.mDegree,
													false, tempInfo.mItemAttr, tempInfo.mTrans);
					template.setItemTag(tempInfo.mItemTag);
					template.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
					template.setLocation(tempInfo.mLocation);

					//setting image (tag 6: flash images separated by ';')
					if(tempInfo.mItemTag == 6) {
						String path = tempInfo.mImagePath;
						String paths[] = path.split(";");
						List<Bitmap> flash = new ArrayList<Bitmap>();

						for(int t=0; t<paths.length; t++) {
							// Each frame is loaded from mDir/image/<name>; an unreadable frame is
							// replaced by the edit_close_nor drawable, so "a.png;b.png" always
							// gives two frames.
							Bitmap image = BitmapFactory.decodeFile(mDir +"/"+"image"+"/"+paths[t]);
							if(image != null) {
								flash.add(image);
							} else {
								flash.add(BitmapFactory.decodeResource(getResources(), R.drawable.edit_close_nor));
							}
						}

						if(mAddItems!=null && flash!=null) {
			    			template.setImagePath(path);
			    			template.setFlashImgAdd(flash);

			    			mAddItems.add(template);
			    			mCurrImageView.addView(template);

			    		}
					} else {

						Bitmap tempImage = null;

						String path = tempInfo.mImagePath;

						// Strips a leading "/image/" from the stored path: "/image/a.jpg" becomes
						// "a.jpg" because the substring starts at index 7.
						if ( path.indexOf("/image") >= 0)   path = path.substring("/image".length()+1, path.length());

						 String imgPath = mDir + "/image" + "/" +path;

						tempImage = BitmapFactory.decodeFile(imgPath);
						if(Util.checkExistFile(imgPath)) {

							template.setImagePath(path);
							tempImage = BitmapFactory.decodeFile(imgPath);
						}

						// An image item is added only when its bitmap decoded; otherwise the item
						// is dropped from the view.
						if(mAddItems!=null&&tempImage!=null) {
							template.setImgAdd(tempImage, false);

			    			mAddItems.add(template);

							mCurrImageView.addView(template);
						}
					}
				// type 3: text item
				} else if (tempInfo.mType == 3) {
					FontInfoByte fontinfo = tempInfo.mFontInfo;
					AddText edittext = getNewText(false, tempInfo.mTextString, fontinfo, tempInfo.mWidth, tempInfo.mHeight,
								  tempInfo.mDegree,tempInfo.mItemAttr,tempInfo.mItemTag);
					edittext.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
					edittext.setViewListener(this);

					//setting text item (tag 1: check, tag 4: date)
					if(tempInfo.mItemTag == 1) {
						edittext.setChecked(tempInfo.mChecked);
					} else if(tempInfo.mItemTag == 4) {
						edittext.setDateInfo(tempInfo.mDateInfo, tempInfo.mTextString);
					}

					if(mAddItems != null) {
						mAddItems.add(edittext);
						mCurrImageView.addView(edittext);
					}
				}

			}
			}
			// The scaled item info is written back only when a ratio differs from 1.0.
			if (Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0) {
                if (mAddItemInfo != null){
                	mMemoData.setAddItemInfo(mAddItemInfo);
                }
			}

			//draw hand memo
			Bitmap handBitmap = null;
			WriteEditSrc handWriteInfo = mMemoData.getHandDat();

			if(handWriteInfo != null && handWriteInfo.mImgByte != null) {
				handBitmap = Util.byte2Bitmap(handWriteInfo.mImgByte);
				// Handwriting is stretched to the full current canvas size rather than scaled by
				// rW and rH separately.
				if(Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0 ) {
					if (handBitmap != null) {
					    Bitmap temp = Bitmap.createScaledBitmap(handBitmap, SettingInfo.mSize[0], SettingInfo.mSize[1], false);
					    handBitmap.recycle();
                        handBitmap = temp;
					}
				}
			}

  			// Pen layers fill the container and are stretched with FIT_XY.
  			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT);

  			// Layers are walked from the highest index down; with three layers, i = 0, 1, 2 visit
  			// indices 2, 1, 0, and inserting at position 0 leaves draws ordered index 0, 1, 2.
  			if (mMemoData.penArraySize() > 0) {
				for (int i = 0; i < mMemoData.penArraySize(); i++) {
					//check draw layer state
					if (mMemoData.getDrawLayerViewState(mMemoData.penArraySize() -1 -i) )
					{
						Bitmap tempBitmap = mMemoData.getPenDat(mMemoData.penArraySize() -1 -i);
						if (tempBitmap != null)
						{
		    				// Works on a mutable ARGB_8888 copy of the stored layer bitmap.
		    				Bitmap penBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

		    				if (penBitmap !=null)
		    				{
		    					if (Float.compare(rW, 1.0f) != 0 || Float.compare(rH, 1.0f) != 0 ) {
								   Bitmap temp = Bitmap.createScaledBitmap(penBitmap, SettingInfo.mSize[0], SettingInfo.mSize[1], false);
								   penBitmap.recycle();
								   penBitmap = temp;
								   // The scaled layer replaces the stored one, so the later save
								   // keeps the new size.
								   mMemoData.setPenDat(mMemoData.penArraySize()-1-i, penBitmap);
		    					}

							    // merge the hand memo into the first pen layer
							    if(i==0&&handBitmap!=null) {

							    	Bitmap mergeBitmap = Bitmap.createBitmap(penBitmap.getWidth(), penBitmap.getHeight(),
							    		      								 Bitmap.Config.ARGB_8888);
							    	Canvas canvas = new Canvas(mergeBitmap);
							    	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
							    	// Handwriting is drawn first at 15 px across and 48 dp down,
							    	// then the pen layer is drawn over it.
							    	canvas.drawBitmap(handBitmap,15.0f,
													     Util.getPxFromDip(getActivity(),48), paint);
							    	canvas.drawBitmap(penBitmap, 0, 0, paint);

							    	mMemoData.setPenDat(mMemoData.penArraySize()-1-i, mergeBitmap);

							    	// The memo is saved right after the merged layer is stored.
							    	Util.saveData(getActivity(),mDir, mMemoData, true, 0);

							    	penBitmap.recycle();
							    	penBitmap = Bitmap.createBitmap(mergeBitmap);
							    	mergeBitmap.recycle();
							    	handBitmap.recycle();
							    	handBitmap = null;
							    }

								ImageView mDrawPen = new ImageView(getActivity());
								mDrawPen.setImageBitmap(penBitmap);
								mDrawPen.setScaleType(ImageView.ScaleType.FIT_XY);
								draws.add(0, mDrawPen);
					    		mCurrImageView.addView(mDrawPen, parm);
		    				}
						}
					}
				}
  			}

  			// add memo ordered list image draw
  			List<Integer> tag = mMemoData.getItemTag();
  			ImageView view = null;
  			// The first tag-30 entry takes the last element of draws, which is the highest-index
  			// visible layer, and later tag-30 entries step backwards through the list.
  			int count = draws.size() - 1;

  			if (mAddItems != null && tag != null) {
				// All children are removed again and re-added in tag order; if the tag list is
				// null, the views keep the order in which they were added.
				mCurrImageView.removeAllViews();

	  			Iterator<AddItemParent> item = mAddItems.iterator();

	  			for (int i = 0; i < tag.size(); i++) {
	  				int tagValue = tag.get(i);

	  				// tag 30: pen layer
	  				if(tagValue == 30) {
	  					if (count >= 0 ) {
	  						view = draws.get(count);

	  						mCurrImageView.addView(view, parm);

	  						count--;
	  					}
	  				} else {
	  					// Non-pen tags take items in creation order; a tag with no item left, or a
	  					// tag 30 with no layer left, adds nothing.
	  					if(item.hasNext())
	  						mCurrImageView.addView(item.next());
	  				}
	  			}
  			}


  			// The template values are copied whether or not any scaling took place.
  			mTemplateType = mMemoData.getTemplateType();
  			mTemplateUserId = mMemoData.getTemplateUserId();

  			draws.clear();

  			// When neither ratio changed, video and record positions are left as they are and
  			// nothing more is saved.
  			if (Float.compare(rW, 1.0f) == 0 && Float.compare(rH, 1.0f) == 0 ) return;

  			AddVideoInfo mAddVideoInfo = mMemoData.getAddVideoInfo();

  			if (mAddVideoInfo != null && mAddVideoInfo.mVideoAdded) {
  				// Video position and size are scaled with the same ratios as the items.
  				mAddVideoInfo.mCurrX = (int)(mAddVideoInfo.mCurrX * rW);
  				mAddVideoInfo.mCurrY = (int)(mAddVideoInfo.mCurrY * rH);
  				mAddVideoInfo.mWidth = (int)(mAddVideoInfo.mWidth * rW);
  				mAddVideoInfo.mHeight = (int)(mAddVideoInfo.mHeight * rH);
  			}

  			List<AddRecordInfoByte> recordInfo = mMemoData.getAddRecordInfo();
  			if(recordInfo!=null&&!recordInfo.isEmpty()){
  			for (int i = 0; i < recordInfo .size();i++) {
  				// Only record positions are scaled, not sizes.
  				recordInfo.get(i).mRecordX = (int)(recordInfo.get(i).mRecordX * rW);
  				recordInfo.get(i).mRecordY = (int)(recordInfo.get(i).mRecordY * rH);
    		}
  			}
  			// Persists the scaled video, record, item and canvas values, so the next load on this
  			// screen skips this step.
  			Util.saveData(getActivity(),mDir, mMemoData, true, 0);
		}
	}

}
