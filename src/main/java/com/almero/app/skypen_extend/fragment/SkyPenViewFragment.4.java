/*
 * Shows memo pages and plays them as an animated slide show. initTempLoadData rebuilds
 * mNextImageView from mTempMemoData: it sets the background, adds the image and text items and the
 * visible pen layers, and scales all of them from the stored canvas size to SettingInfo.mSize. It
 * then reorders the children by the memo's tag list and saves the data again if anything was
 * rescaled. The slide show keeps its state in mSlideStatus (1 running, 2 paused, 0 after it ends).
 * startSlideShow posts message 9 on mHandler, showSlide reposts it after each image, and
 * pauseSlideShow and endSlideShow remove it. All of them share mAnimSet, mSlideIndex and the
 * timing fields.
 */
package com.almero.app.skypen_extend.fragment;
import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.SlideShowInfo;
import com.almero.app.skypen_extend.component.WriteEditSrc;
import com.almero.app.skypen_extend.component.listener.AddRecordListener;
import com.almero.app.skypen_extend.component.listener.AddVideoListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddImage;
import com.almero.app.skypen_extend.page.customview.AddItemParent;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.SkyPenPreviewImage;
import com.almero.app.skypen_extend.page.customview.SkyPenViewLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click, touch, sensor, record, video, text-view and layout callback target, and
 * reports slide-show and memo events upward through mCallBack.
 */
public class SkyPenViewFragment extends Fragment implements SensorEventListener,
		View.OnClickListener, View.OnTouchListener, AddRecordListener, AddVideoListener,
		AddText.ViewListener, SkyPenViewLayout.Callback {

	private ViewGroup mMainLayout;
	private ViewGroup mPageInfoLayout;
	private ViewGroup mSlideShowLayout;
	/**
	 * Container that initTempLoadData empties and refills; its children are AddImage and AddText
	 * items plus one ImageView per visible pen layer.
	 */
	private ViewGroup mNextImageView;
	private SkyPenPreviewImage mPreviewImage;
	/**
	 * Shows the current slide and carries mAnimSet; showSlide restarts that animation for every
	 * new image.
	 */
	private ImageView mAnimationView;
	/**
	 * Receives the previous slide's drawable just before mAnimationView switches to the next one.
	 */
	private ImageView mDummyView;
	private Button mPageInfoView;
	private ImageButton mFavoritBtn;
	private ImageButton mNaviHideBtn;

	private Handler mHandler;
	private Toast mToast;

	/**
	 * May be null for startSlideShow and pauseSlideShow, which check it, but endSlideShow calls it
	 * without a check, so it must be set before a show ends.
	 */
	private Callback mCallBack;

	private boolean mTablet;
	/**
	 * Memo rows, each with a "dir" column; showSlide moves it to mSlideIndex to check that memo's
	 * alarm.
	 */
	private Cursor mCursor;

	// Using When Slide Start
	private int mCount;
	/**
	 * Index of the next slide showSlide will display; slides run from 0 up to mCount - 1.
	 */
	private int mSlideIndex;
	/**
	 * Changed by showSlide only when a memo's alarm time has already passed; otherwise it keeps
	 * its previous value.
	 */
	public boolean mCheckAlarm;
	/**
	 * Chooses between the "resume" and "start" toasts in startSlideShow.
	 */
	private boolean mSlideResume = false;

	// Selected slide info
	private int mSlideStatus;
	/**
	 * Copied into mSlideInfo.mEffect on each start.
	 */
	private int mSelectedEffect;
	/**
	 * Copied into mSlideInfo.mDelayTime on each start.
	 */
	private int mAniDelayTime;
	/**
	 * Duration used for both the fade and the slide built by animationSetting, so it must be set
	 * before that method runs.
	 */
	private int mAniDuration;
	/**
	 * When true, showSlide wraps from the last slide back to index 0 instead of ending the show.
	 */
	private boolean mAniRepeat;
	/**
	 * One shared animation set, attached in startSlideShow and restarted by showSlide for each
	 * slide.
	 */
	private AnimationSet mAnimSet;

	// MemoData
	private SkyPenDataNormalByte mMemoData;

	// Temp MemoData Information
	private List<AddItemParent> mTempAddItems;
	/**
	 * Root folder of the memo being loaded; item images are read from its "image" subfolder and
	 * the data is saved back here.
	 */
	private String mTempDir;
	/**
	 * Source of initTempLoadData; its pen layers are replaced in place with scaled or merged
	 * bitmaps before it is saved.
	 */
	private SkyPenDataNormalByte mTempMemoData;
	/**
	 * Snapshot of the effect, duration, delay and repeat settings, rebuilt on every
	 * startSlideShow.
	 */
	private SlideShowInfo mSlideInfo;

	/**
	 * Page that endSlideShow shows again once the slide show is torn down.
	 */
	private int mPosition;

	/**
	 * Passed to every new AddText and AddImage, truncated to int.
	 */
	private float mImgW, mImgH;

	/**
	 * Implemented by the host; the fragment only reports events and asks for the action bar button
	 * width.
	 */
	public interface Callback {

		void onMemoViewMoveVnote(int resId);

		void onMemoViewInitCallBack();

		void onMemoViewMemoChange(int position);

		void onMemoViewAniSet(int status);

		void onMemoViewAniStop();

		void onMemoViewUpdateFolderId(int id, int position);

		void onMemoViewDeleteMemo(int position);

		void onMemoViewNoMemo();

		void onMemoViewPageClick();

		void onMemoMenuClick();

		void onMemoMenuInitCallBack(boolean visibility);

		void onMemoRefreshList();

		void onMemoDelete();

		int getActionbarButtonWidth();

	}

	/**
	 * Does nothing when mTempMemoData is null. Pen layers come back as plain ImageViews, while
	 * items come back as live AddImage or AddText views.
	 */
	private void initTempLoadData() {
		if (mTempMemoData != null) {

			// Read first because the -1 path below may replace it with a fallback index.
			int mBgIndex = mTempMemoData.getBackImgIdx();

			// clear
			for (int i = 0; i < mNextImageView.getChildCount(); i++) {
				View v = mNextImageView.getChildAt(i);
				if (v instanceof AddImage) {
					((AddImage) v).clearResource();
				} else if (v instanceof AddText) {
					((AddText) v).clearResource();
				}
			}

			// Each child's resources were released in the loop above before the views are
			// detached, so no old item keeps its bitmaps.
			mNextImageView.removeAllViews();

			// Scale factors from the stored canvas to the current one; for example, stored width
			// 720 and SettingInfo.mSize[0] 1080 give rW 1.5, and an item 200 wide becomes 300.
			int[] size = mTempMemoData.getCanvasSize();
			float rW = 1f;
			float rH = 1f;
			if (size[0] != SettingInfo.mSize[0])
				rW = (float) SettingInfo.mSize[0] / (float) size[0];
			if (size[1] != SettingInfo.mSize[1])
				rH = (float) SettingInfo.mSize[1] / (float) size[1];
			mMemoData.setCanvasSize(SettingInfo.mSize[0], SettingInfo.mSize[1]);

			// background
			Bitmap mBgBitmap = null;

			// -1 means a user background file; if User_BG.jpg is missing or cannot be decoded,
			// built-in index 13 is used instead.
			if (mBgIndex == -1) {
				if (Util.checkFile(getActivity(), mTempDir,
						"User_BG.jpg", 0)) {
					mBgBitmap = Util.loadBitmapToJpg(getActivity(), mTempDir,
							"User_BG.jpg", 0);
				}
				if (mBgBitmap != null) {
					Drawable bgDrawable = new BitmapDrawable(mBgBitmap);
					mNextImageView.setBackgroundDrawable(bgDrawable);
				} else {
					mBgIndex = 13;
					// The feature flag decides whether the built-in background comes from a
					// resource id or from a file path.
					if (SkyPenFeature.USE_RES_THEME) {
						mNextImageView.setBackgroundResource(SettingInfo
								.getBackImgListIdx(mBgIndex));
					} else {
						mNextImageView.setBackgroundDrawable(Drawable
								.createFromPath(SettingInfo
										.getBackImgListPath(mBgIndex)));
					}
				}
			} else if (mBgIndex >= 0 && mBgIndex < 27) {
				// Indices 0 to 26 select a built-in background in the same two ways.
				if (SkyPenFeature.USE_RES_THEME) {
					mNextImageView.setBackgroundResource(SettingInfo
							.getBackImgListIdx(mBgIndex));
				} else {
					mNextImageView.setBackgroundDrawable(Drawable
							.createFromPath(SettingInfo
									.getBackImgListPath(mBgIndex)));
				}
			} else {
				// Any other value is applied directly as a color int.
				mNextImageView.setBackgroundColor(mBgIndex);
			}

			/*----------------- Additional items (images and text) -------------------*/
			if (mTempAddItems != null && !mTempAddItems.isEmpty()) {
				// Drops items from an earlier load; if mTempAddItems is null, no image or text
				// items are loaded at all.
				mTempAddItems.clear();
			}

			List<AddItemInfoByte> mAddItemInfo = mTempMemoData
					.getAddItemInfo();
			List<ImageView> draws = new ArrayList<ImageView>();

			if (mTempAddItems != null && mAddItemInfo != null
					&& !mAddItemInfo.isEmpty()) {
				for (int i = 0; i < mAddItemInfo.size(); i++) {
					AddItemInfoByte tempInfo = mAddItemInfo.get(i);
					// Type 0 is an image and type 3 is text; other types are ignored here.
					if (tempInfo.mType == 0) {
						// size & location
						tempInfo.mWidth = (int) (tempInfo.mWidth * rW);
						// Size and position are scaled in place on the stored info object,
						// truncating toward zero.
						tempInfo.mHeight = (int) (tempInfo.mHeight * rH);
						tempInfo.mCurrX = (int) (tempInfo.mCurrX * rW);
						tempInfo.mCurrY = (int) (tempInfo.mCurrY * rH);

						AddImage template = getNewImage(tempInfo.mWidth,
								tempInfo.mHeight, tempInfo.mDegree, false,
								tempInfo.mItemAttr, tempInfo.mTrans);
						template.setItemTag(tempInfo.mItemTag);
						template.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
						template.setLocation(tempInfo.mLocation);

						// Check Flash type
						if (tempInfo.mItemTag == 6) {
							// Tag 6 stores several file names separated by ';'; "a.png;b.png"
							// yields two frames, and a frame that fails to decode is replaced by
							// edit_close_nor, so the frame count always matches the name count.
							String imagePath = tempInfo.mImagePath;
							String[] images = imagePath.split(";");
							List<Bitmap> flash = new ArrayList<Bitmap>();

							for (int imgIndex = 0; imgIndex < images.length; imgIndex++) {

								Bitmap image = BitmapFactory
										.decodeFile(mTempDir + "/image"
												+ "/" + images[imgIndex]);
								if (image != null) {
									flash.add(image);
								} else {
									flash.add(BitmapFactory.decodeResource(
											getResources(),
											R.drawable.edit_close_nor));
								}
							}
							if (mTempAddItems != null && flash != null) {
								template.setImagePath(imagePath);
								template.setFlashImgAdd(flash);
								mTempAddItems.add(template);
								mNextImageView.addView(template);
							}
						} else {
							// else images (not flash)
							String imagePath = tempInfo.mImagePath;
							// Strips a leading "/image/" so the name is relative; "/image/x.png"
							// becomes "x.png" after skipping seven characters.
							if (imagePath.indexOf("/image") >= 0) {
								imagePath = imagePath.substring(
										"/image".length() + 1,
										imagePath.length());
							}

							String sourcePath = mTempDir + "/image" + "/"
									+ imagePath;

							Bitmap tempImage = BitmapFactory
									.decodeFile(sourcePath);

							if (Util.checkExistFile(sourcePath)) {
								template.setImagePath(imagePath);
								tempImage = BitmapFactory.decodeFile(sourcePath);
							}

							// An image that failed to decode is left out of both mTempAddItems and
							// the view.
							if (mTempAddItems != null && tempImage != null) {
								template.setImgAdd(tempImage, false);
								mTempAddItems.add(template);
								mNextImageView.addView(template);
							}
						}

					} else if (tempInfo.mType == 3) {
						FontInfoByte fontinfo = tempInfo.mFontInfo;

						// size & location
						tempInfo.mWidth = (int) (tempInfo.mWidth * rW);
						tempInfo.mHeight = (int) (tempInfo.mHeight * rH);
						tempInfo.mCurrX = (int) (tempInfo.mCurrX * rW);
						tempInfo.mCurrY = (int) (tempInfo.mCurrY * rH);

						AddText edittext = getNewText(false,
								tempInfo.mTextString, fontinfo,
								tempInfo.mWidth, tempInfo.mHeight,
								tempInfo.mDegree, tempInfo.mItemAttr,
								tempInfo.mItemTag);
						edittext.setPos(tempInfo.mCurrX, tempInfo.mCurrY);
						edittext.setViewListener(this);

						// Tag 1 restores a checked state and tag 4 restores date info.
						if (tempInfo.mItemTag == 1) {
							edittext.setChecked(tempInfo.mChecked);
						} else if (tempInfo.mItemTag == 4) {
							edittext.setDateInfo(tempInfo.mDateInfo,
									tempInfo.mTextString);
						}
						if (mTempAddItems != null) {
							mTempAddItems.add(edittext);
							mNextImageView.addView(edittext);
						}
					}
				}
			}

			// hand memo load
			Bitmap handBitmap = null;
			// The hand memo is stretched to the full current canvas only when the canvas size
			// changed.
			WriteEditSrc handWriteInfo = mTempMemoData.getHandDat();
			if (handWriteInfo != null && handWriteInfo.mImgByte != null) {
				handBitmap = Util.byte2Bitmap(handWriteInfo.mImgByte);
				if (Float.compare(rW, 1f) != 0 || Float.compare(rH, 1f) != 0) {
					if (handBitmap != null) {
						Bitmap temp = Bitmap.createScaledBitmap(handBitmap,
								SettingInfo.mSize[0], SettingInfo.mSize[1],
								false);
						handBitmap.recycle();
						handBitmap = temp;
					}
				}
			}

			/*----------------- Layer(Handwriting) -------------------*/
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Layers are visited from the last index down to 0, so with three layers i = 0, 1, 2
			// map to indices 2, 1, 0; hidden layers are skipped.
			if (mTempMemoData.penArraySize() > 0) {
				for (int i = 0; i < mTempMemoData.penArraySize(); i++) {
					if (mTempMemoData.getDrawLayerViewState(mTempMemoData
							.penArraySize() - 1 - i)) {
						Bitmap tempBitmap = mTempMemoData
								.getPenDat(mTempMemoData.penArraySize()
										- 1 - i);
						if (tempBitmap != null) {
							// Works on a mutable copy, so recycling penBitmap later never touches
							// the bitmap the memo data returned.
							Bitmap penBitmap = tempBitmap.copy(
									Bitmap.Config.ARGB_8888, true);
							if (penBitmap != null) {
								if (Float.compare(rW, 1f) != 0
										|| Float.compare(rH, 1f) != 0) {
									Bitmap temp = Bitmap.createScaledBitmap(
											penBitmap, SettingInfo.mSize[0],
											SettingInfo.mSize[1], false);
									penBitmap.recycle();
									penBitmap = temp;
									// The scaled layer is stored back so the later save writes it
									// at the new size.
									mTempMemoData
											.setPenDat(mTempMemoData
													.penArraySize() - 1 - i,
													penBitmap);
								}

								// Merging only happens when the last-index layer is visible; if it
								// is hidden, the hand memo is never merged.
								if (i == 0 && handBitmap != null) { // first drawn layer only
									Bitmap mergeBitmap = Bitmap
											.createBitmap(
													penBitmap.getWidth(),
													penBitmap.getHeight(),
													Bitmap.Config.ARGB_8888);

									Canvas canvas = new Canvas(
											mergeBitmap);
									Paint paint = new Paint(
											Paint.FILTER_BITMAP_FLAG);

									// hand memo is drawn with a fixed offset
									canvas.drawBitmap(handBitmap, 15,
											Util.getPxFromDip(
													getActivity(), 48),
											paint);
									// The hand memo is drawn first, at x 15 px and y 48 dp, so the
									// pen strokes end up above it.
									canvas.drawBitmap(penBitmap, 0, 0,
											paint);

									// The merged layer replaces the stored one and is saved at
									// once; handBitmap is then cleared, so the merge happens only
									// once.
									mTempMemoData
											.setPenDat(
													mTempMemoData
															.penArraySize()
															- 1 - i,
													mergeBitmap);
									Util.saveData(getActivity(),
											mTempDir, mTempMemoData, true,
											0);

									penBitmap.recycle();
									penBitmap = Bitmap
											.createBitmap(mergeBitmap);
									mergeBitmap.recycle();
									handBitmap.recycle();
									handBitmap = null;
								}
								ImageView mDrawPen = new ImageView(
										getActivity());
								mDrawPen.setImageBitmap(penBitmap);
								mDrawPen.setScaleType(ImageView.ScaleType.FIT_XY);

								// Inserting at the front leaves draws ordered by layer index; with
								// three layers, draws is [L0, L1, L2].
								draws.add(0, mDrawPen);
								mNextImageView.addView(mDrawPen, parm);
							}
						}
					}
				}
			}

			// load items in tag order
			List<Integer> tag = mTempMemoData.getItemTag();
			// Rebuilds the children in tag order: each tag 30 takes the next pen layer from the
			// end of draws (L2 first in the example), and any other tag takes the next item in
			// load order. Layers or items that no tag reaches stay detached.
			if (mTempAddItems != null && tag != null) {
				mNextImageView.removeAllViews();
				int count = draws.size() - 1;
				Iterator<AddItemParent> item = mTempAddItems.iterator();
				for (int i = 0; i < tag.size(); i++) {
					int itemTag = tag.get(i);
					if (itemTag == 30) {
						if (count >= 0) {
							mNextImageView.addView(draws.get(count), parm);
							count--;
						}
					} else {
						if (item.hasNext()) {
							mNextImageView.addView(item.next());
						}
					}
				}
			}

			draws.clear();

			// With no size change nothing was rescaled, so the video and record positions stay as
			// they are and nothing is saved.
			if (Float.compare(rW, 1f) == 0 && Float.compare(rH, 1f) == 0) {
				return;
			} else {
				/*----------------- Video -------------------*/
				AddVideoInfo mAddVideoInfo = mTempMemoData.getAddVideoInfo();
				if (mAddVideoInfo != null && mAddVideoInfo.mVideoAdded) {
					// Video bounds are scaled with the same factors as the items.
					mAddVideoInfo.mCurrX = (int) (mAddVideoInfo.mCurrX * rW);
					mAddVideoInfo.mCurrY = (int) (mAddVideoInfo.mCurrY * rH);
					mAddVideoInfo.mWidth = (int) (mAddVideoInfo.mWidth * rW);
					mAddVideoInfo.mHeight = (int) (mAddVideoInfo.mHeight * rH);
				}

				/*----------------- Records -------------------*/
				List<AddRecordInfoByte> recordInfo = mTempMemoData
						.getAddRecordInfo();
				if (recordInfo != null && !recordInfo.isEmpty()) {
					for (int i = 0; i < recordInfo.size(); i++) {
						recordInfo.get(i).mRecordX = (int) (recordInfo.get(i).mRecordX * rW);
						recordInfo.get(i).mRecordY = (int) (recordInfo.get(i).mRecordY * rH);
					}
				}

				// Saves the rescaled video, record and pen data so the next load finds the current
				// canvas size.
				Util.saveData(getActivity(), mTempDir, mTempMemoData, true,
						0);
			}
		}
	}

	/**
	 * Builds a text item sized against mImgW and mImgH at zoom 1.0.
	 */
	private AddText getNewText(boolean editmode, String text,
			FontInfoByte fontinfo, int width, int height, float angle,
			int attr, int tag) {
		AddText editText = new AddText(getActivity(), (int) mImgW,
				(int) mImgH, width, height, editmode, text, fontinfo,
				angle, attr, tag, 1, true);
		editText.setScreenZoomRate(1.0f);

		return editText;
	}

	/**
	 * Builds a non-focusable image item at zoom 1.0, sized against mImgW and mImgH.
	 */
	private AddImage getNewImage(int width, int height, float degree,
			boolean editmode, int attr, int trans) {
		AddImage template = new AddImage(getActivity(), (int) mImgW,
				(int) mImgH, width, height, degree, editmode, attr, trans);
		template.setFocusable(false);
		template.setScreenZoomRate(1.0f);

		return template;
	}

	/**
	 * Combines a fade from 0 to 1 with a slide toward the rest position that starts 300 px away:
	 * mode 1 from the left, 2 from the right, 3 from below, 4 from above; 0 and any other value
	 * only fade. The set shares one decelerate interpolator.
	 */
	private AnimationSet animationSetting(int mode) {
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new DecelerateInterpolator());

		Animation alphaAni = new AlphaAnimation(0.0f, 1.0f);
		Animation transAni = null;

		switch (mode) {
		case 0:
			transAni = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 1:
			transAni = new TranslateAnimation(-300.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 2:
			transAni = new TranslateAnimation(300.0f, 0.0f, 0.0f, 0.0f);
			break;
		case 3:
			transAni = new TranslateAnimation(0.0f, 0.0f, 300.0f, 0.0f);
			break;
		case 4:
			transAni = new TranslateAnimation(0.0f, 0.0f, -300.0f, 0.0f);
			break;
		default:
			transAni = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
			break;
		}

		alphaAni.setDuration(mAniDuration);
		transAni.setDuration(mAniDuration);

		animSet.addAnimation(alphaAni);
		animSet.addAnimation(transAni);

		return animSet;
	}

	/**
	 * Status 2 means resuming from a pause: no toast or callback is sent and no message is posted,
	 * and the current slide is shown without animation.
	 */
	private void startSlideShow(int duration, int position) {
		if (mSlideInfo != null) {
			mSlideInfo = null;
		}
		mSlideInfo = new SlideShowInfo();
		mSlideInfo.mDuration = mAniDuration;
		mSlideInfo.mDelayTime = mAniDelayTime;
		mSlideInfo.mEffect = mSelectedEffect;
		mSlideInfo.mRepeat = mAniRepeat;

		setZoomInit();
		setAnimView();

		// On phones the navigation bar is hidden and its hide button removed for the whole show.
		if (SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet) {
			showHideNavi(true);
			mNaviHideBtn.setVisibility(View.GONE);
		}

		if (mSlideStatus != 2) {
			if (!mSlideResume) {
				Util.callToast(mToast, R.string.ani_start);
			} else {
				Util.callToast(mToast, R.string.ani_resume);
			}
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(1);
			}
		}

		// A position of -1 starts from the first slide.
		mSlideIndex = position;
		if (mSlideIndex == -1) {
			mSlideIndex = 0;
		}

		mFavoritBtn.setVisibility(View.GONE);
		mSlideShowLayout.setVisibility(View.VISIBLE);

		int orientation = getActivity().getWindowManager().getDefaultDisplay()
				.getOrientation();
		// Page info is only possible in ROTATION_0; there, the layout stays visible with its
		// button hidden when the flag is set and there is no navigation bar, and otherwise the
		// layout is hidden.
		if (orientation == Surface.ROTATION_0) {
			mPageInfoLayout.setVisibility(View.VISIBLE);
			if (SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW && !Util.hasNavigationBar()) {
				mPageInfoView.setVisibility(View.GONE);
			} else {
				mPageInfoLayout.setVisibility(View.GONE);
			}
		} else {
			mPageInfoLayout.setVisibility(View.GONE);
		}

		mPreviewImage.setVisibility(View.GONE);
		mMainLayout.setVisibility(View.GONE);

		// Keeps the display awake while slides play; pause and end turn this off again.
		mSlideShowLayout.setKeepScreenOn(true);
		mAnimationView.setAnimation(mAnimSet);
		setAddedComponent(false);

		// A fresh start posts the first message 9 after 100 ms and marks the show as running.
		if (mSlideStatus != 2) {
			mHandler.sendEmptyMessageDelayed(9, 100L);
			mSlideStatus = 1;
		} else {
			String drawFilePath = getFilePath(mSlideIndex);
			if (drawFilePath != null) {
				Drawable drawable = new BitmapDrawable(
						BitmapFactory.decodeFile(drawFilePath));
				mAnimationView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Each call shows slide mSlideIndex, posts the next message 9 after delayTime and advances the
	 * index. With mCount 3, calls show 0, 1 and 2, and the fourth call either wraps to 0 with an
	 * immediate message or ends the show.
	 */
	private void showSlide(int delayTime) {

		if (mSlideIndex < mCount) {
			String drawFilePath = getFilePath(mSlideIndex);
			if (drawFilePath != null) {
				Drawable drawable = new BitmapDrawable(
						BitmapFactory.decodeFile(drawFilePath));
				// The animation starts before the drawable is swapped, and the old image moves to
				// mDummyView first.
				mAnimationView.startAnimation(mAnimSet);
				mDummyView.setImageDrawable(mAnimationView.getDrawable());
				mAnimationView.setImageDrawable(drawable);
			}
			mAnimationView.requestLayout();
			// Posted even when there is no file path, so a missing slide keeps the old image until
			// the next message.
			mHandler.sendEmptyMessageDelayed(9, delayTime);

			if (mCursor.moveToPosition(mSlideIndex)) {
				String dir = mCursor.getString(mCursor
						.getColumnIndex("dir"));
				SkyPenDataNormalByte memoData = (SkyPenDataNormalByte) Util
						.loadData(getActivity(), dir, 0);
				if (memoData != null) {
					// An expired alarm is switched off on the loaded copy, mCheckAlarm takes its
					// value, and the copy is cleared; the button then reflects mCheckAlarm.
					if (memoData.getAlarmTimeData() <= Calendar.getInstance()
							.getTimeInMillis()) {
						memoData.setAlarm(false);
						mCheckAlarm = memoData.getAlarm();
						memoData.clearAll();
					}
					changeAlarmBtn(mCheckAlarm);
				}
			}

			mSlideIndex++;
		} else {
			if (mAniRepeat) {
				mSlideIndex = 0;
				mHandler.sendEmptyMessage(9);
			} else {
				endSlideShow();
			}
		}
	}

	/**
	 * Does nothing if the layouts were never set up. Pending message 9 is removed first so no
	 * slide fires during teardown, then the normal page view is restored at mPosition.
	 */
	private void endSlideShow() {
		if (mSlideShowLayout != null) {
			Util.callToast(mToast, R.string.ani_finish);
			mHandler.removeMessages(9);
			mAnimationView.clearAnimation();
			mAnimationView.setImageDrawable(null);
			mSlideShowLayout.setKeepScreenOn(false);
			mDummyView.setImageDrawable(null);
			mFavoritBtn.setVisibility(View.VISIBLE);
			mPageInfoView.setVisibility(View.VISIBLE);
			mPageInfoLayout.setVisibility(View.VISIBLE);

			setAddedComponent(true);
			mCallBack.onMemoViewAniStop();

			mSlideStatus = 0;
			mSlideShowLayout.setVisibility(View.GONE);
			mMainLayout.setVisibility(View.VISIBLE);
			setImageView(mPosition);

			// The navigation bar is shown again only where startSlideShow would have hidden it.
			if (Util.hasNavigationBar() && SkyPenFeature.USE_HIDE_NAVIBAR && !mTablet) {
				if (checkHideNavi()) {
					showHideNavi(false);
				}
			}
		}
	}

	/**
	 * Toggles between running (1) and paused (2); it does nothing when no show is active. Resuming
	 * posts message 9 at once with no delay.
	 */
	private void pauseSlideShow() {
		if (mSlideStatus == 1) {
			mSlideStatus = 2;
			mHandler.removeMessages(9);
			Util.callToast(mToast, R.string.ani_pause);
			mSlideShowLayout.setKeepScreenOn(false);
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(2);
			}
		} else if (mSlideStatus == 2) {
			mSlideStatus = 1;
			mHandler.sendEmptyMessage(9);
			Util.callToast(mToast, R.string.ani_resume);
			mSlideShowLayout.setKeepScreenOn(true);
			if (mCallBack != null) {
				mCallBack.onMemoViewAniSet(1);
			}
		}
	}
}
