/*
 * An Android activity that shows clip-art sticker thumbnails in a grid, split over four action-bar
 * tabs, and returns the chosen sticker to its caller. Selecting a tab rebuilds the grid adapter
 * from that tab's drawable array. A click turns the tab-local position into an index of the
 * combined static array mClipartImg and returns it with RESULT_OK. Clicks are ignored while
 * mKeyLock is set; a handler message posted 500 ms after a window focus change clears it. Back,
 * delete and the home item finish with RESULT_CANCELED.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.SimpleResAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;

public class SkyPenClipartSet extends Activity implements ActionBar.TabListener {
	/**
	 * Tab positions. These values must match the order the tabs are added in onCreate and the
	 * order the arrays are joined in initClipartImg, or a click returns an index from the wrong
	 * set.
	 */
	public interface ClipatrType {
		public final static int CLIPART_EMOTION = 0;
		public final static int CLIPART_LIFE = 1;
		public final static int CLIPART_ETC = 2;
		public final static int CLIPART_FIGURE = 3;
	};
	
	private GridView mThumbnail;
	private SimpleResAdapter mAdapter;
	
	private ActionBar mActionBar; 
	
	/**
	 * Emotion, life, etc and figure ids joined in that order; callers receive an index into this
	 * array. It is static, so it is shared by every instance and is rebuilt only after onDestroy
	 * nulls it.
	 */
	static public int [] mClipartImg;
	static public final int [] mClipartImg_Emotion = {
		R.drawable.sticker_icon_emotion01,
		R.drawable.sticker_icon_emotion02,
		R.drawable.sticker_icon_emotion03, 
		R.drawable.sticker_icon_emotion04,
		R.drawable.sticker_icon_emotion05,
		R.drawable.sticker_icon_emotion06,
		R.drawable.sticker_icon_emotion07, 
		R.drawable.sticker_icon_emotion08,
		R.drawable.sticker_icon_emotion09,
		R.drawable.sticker_icon_emotion10,
		R.drawable.sticker_icon_emotion11, 
		R.drawable.sticker_icon_emotion12
	};
	static public final int [] mClipartImg_Life = {
		R.drawable.sticker_icon_livecargo01,
		R.drawable.sticker_icon_livecargo02,
		R.drawable.sticker_icon_livecargo03, 
		R.drawable.sticker_icon_livecargo04,
		R.drawable.sticker_icon_livecargo05,
		R.drawable.sticker_icon_livecargo06,
		R.drawable.sticker_icon_livecargo07, 
		R.drawable.sticker_icon_livecargo08,
		R.drawable.sticker_icon_livecargo09,
		R.drawable.sticker_icon_livecargo10,
		R.drawable.sticker_icon_livecargo11, 
		R.drawable.sticker_icon_livecargo12
	};
	static public final int [] mClipartImg_Etc = {
		R.drawable.sticker_icon_object01,
		R.drawable.sticker_icon_object02,
		R.drawable.sticker_icon_object03,
		R.drawable.sticker_icon_object04,
		R.drawable.sticker_icon_object05,
		R.drawable.sticker_icon_object06,
		R.drawable.sticker_icon_object07,
		R.drawable.sticker_icon_object08,
		R.drawable.sticker_icon_object09,
		R.drawable.sticker_icon_object10,
		R.drawable.sticker_icon_object11, 
		R.drawable.sticker_icon_object12,
		R.drawable.sticker_icon_object13,
		R.drawable.sticker_icon_object14,
		R.drawable.sticker_icon_object15
	};
	static public final int [] mClipartImg_Figure = {
		R.drawable.sticker_icon_figure01,
		R.drawable.sticker_icon_figure02,
		R.drawable.sticker_icon_figure03,
		R.drawable.sticker_icon_figure04,
		R.drawable.sticker_icon_figure05,
		R.drawable.sticker_icon_figure06,
		R.drawable.sticker_icon_figure07,
		R.drawable.sticker_icon_figure08,
		R.drawable.sticker_icon_figure09,
		R.drawable.sticker_icon_figure10,
		R.drawable.sticker_icon_figure11, 
		R.drawable.sticker_icon_figure12,
		R.drawable.sticker_icon_figure13,
		R.drawable.sticker_icon_figure14,
		R.drawable.sticker_icon_figure15
	};
	/**
	 * Set in onCreate and cleared only by the handler message, so early clicks (for example, ones
	 * carried over from the launching screen) do not pick a sticker.
	 */
	private boolean mKeyLock;
	private Handler mHandler;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skypen_clipart);
		setTitle(R.string.clip_art);
		
		// Item clicks are ignored until the window has had focus for a moment
		mKeyLock = true;
		initHandler();

		// Indexed 0 to 3 below, so the string array needs at least four entries.
		String[] ClipartTitle = getResources().getStringArray(
				R.array.add_clipart);

        mActionBar = getActionBar(); 
        // Passing 0 clears every display option, such as the title and home display, leaving only
        // the tabs.
        mActionBar.setDisplayOptions(0);       
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_tab_unselected_holo));
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The order of the addTab calls gives positions 0 to 3, which onTabSelected and the click
        // handler read as ClipatrType values.
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.tab_emotion)
            					   				.setText(ClipartTitle[0])
            					   				.setTabListener(this));
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.tab_plants)            	
				        						.setText(ClipartTitle[1])
				        						.setTabListener(this));
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.tab_etc)
								           		.setText(ClipartTitle[2])
								           		.setTabListener(this));
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.tab_bubble)
								           		.setText(ClipartTitle[3])
								           		.setTabListener(this));

        initClipartImg();
        // Starts on the emotion set, which matches tab position 0.
        initView(mClipartImg_Emotion);

	}

	private void initClipartImg(){

		// Builds the array only when it is null, so a second instance reuses the existing one.
		// With the current arrays the size is 12 + 12 + 15 + 15 = 54.
		if(mClipartImg == null)
		{
			int imageCnt = mClipartImg_Emotion.length +
		                	mClipartImg_Life.length +
		        			mClipartImg_Etc.length +
		        			mClipartImg_Figure.length; 
			
			mClipartImg = new int[imageCnt];
			
			// Running write index across the four loops: the first life id lands at 12, the first
			// etc id at 24 and the first figure id at 39.
			int cnt1 = 0;
			for(int i = 0; i < mClipartImg_Emotion.length; i++)
				mClipartImg[cnt1++] = mClipartImg_Emotion[i] ;
			for(int i = 0; i < mClipartImg_Life.length; i++)
				mClipartImg[cnt1++] = mClipartImg_Life[i] ;
			for(int i = 0; i < mClipartImg_Etc.length; i++)
				mClipartImg[cnt1++] = mClipartImg_Etc[i] ;
			for(int i = 0; i < mClipartImg_Figure.length; i++)
				mClipartImg[cnt1++] = mClipartImg_Figure[i] ;
		}
	}
	/**
	 * Called on each tab selection. It finds the same grid again, replaces its adapter with one
	 * over the given array and replaces the click listener.
	 */
	private void initView(int [] imgs) {

		if (mThumbnail == null) {
		}
		else {
			mThumbnail = null;
		}
		mThumbnail = (GridView) findViewById(R.id.clip_thumb_gridview);

		mAdapter = new SimpleResAdapter(this, imgs,
				R.layout.clipart_grid_item, ImageView.ScaleType.FIT_CENTER);
		mThumbnail.setAdapter(mAdapter);

		mThumbnail.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		mThumbnail.setSelector(R.drawable.transparent_bg);
		mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		
		mThumbnail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Unchecks the item at once, so single-choice mode leaves no lasting highlight.
				mThumbnail.setItemChecked(pos, false);
				if(!mKeyLock)
				{
					// Convert the tab-local position into an index of mClipartImg
					int nCurTabIndex = mActionBar.getSelectedTab().getPosition();
					// Example: position 3 on the etc tab becomes 3 + 12 + 12 = 27, which is
					// mClipartImg_Etc[3] inside mClipartImg. Positions on the emotion tab are
					// already global.
					if(nCurTabIndex ==ClipatrType.CLIPART_LIFE )
						pos += mClipartImg_Emotion.length;
					else if(nCurTabIndex ==ClipatrType.CLIPART_ETC)
						pos = pos + mClipartImg_Emotion.length+mClipartImg_Life.length;
					else if ( nCurTabIndex ==ClipatrType.CLIPART_FIGURE)
						pos = pos + mClipartImg_Emotion.length+mClipartImg_Life.length+mClipartImg_Etc.length;
					Intent intent = new Intent();
					// The caller reads this extra as an index into SkyPenClipartSet.mClipartImg.
					intent.putExtra("CLIPART_SET", pos);
					setResult(Activity.RESULT_OK, intent);
					finish();			
				} 
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs on both gaining and losing focus. The column count is read again because the
		// integer resource can differ by configuration.
		if (mThumbnail != null) {
			mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
			// Schedules the unlock; mKeyLock stays true until the message arrives 500 ms later.
			if(mHandler != null)
				mHandler.sendEmptyMessageDelayed(SKYEPEN_IMAGEPEN_HANDLE_TAG, 500);
		}
	}

	private void notSdCardWarnning() {

		Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the no-SD-card toast only when the action string equals ACTION_MEDIA_UNMOUNTED. A null
	 * argument throws from equals.
	 */
	public void isSdCardAction(String nowAction) {
		if (nowAction
				.equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)) {
			notSdCardWarnning();
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Drops references so the grid, adapter and bar can be collected.
		mThumbnail = null;
		mAdapter = null;
		mActionBar = null;
		// Clearing the static array makes the next instance's initClipartImg rebuild it.
		mClipartImg = null;
		Window window = getWindow();
		if (window != null) {
			View rootview = window.getDecorView();
		    // Walks the decor view tree through RecycleUtils before super.onDestroy tears the
		    // window down.
		    RecycleUtils.recursiveRecycle(rootview);
		}
		System.gc();		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
			
		// mThumbnail is set in onCreate, so it is non-null here. This callback runs only for
		// configuration changes the activity handles itself.
		mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));        	  
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Reports the home item as handled; other items go to the superclass.
		boolean returnVal = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			returnVal = super.onMenuItemSelected(featureId, item);
			break;
		}
		return returnVal;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean returnVal = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			// The delete key cancels just like back, with no result data.
			case KeyEvent.KEYCODE_DEL:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			default:
				returnVal = super.onKeyUp(keyCode, event);
				break;
		}
		
		return returnVal;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Any position outside 0 to 3 falls back to the emotion set.
		int tabPostion = tab.getPosition();
		
		switch (tabPostion) {
			case ClipatrType.CLIPART_EMOTION:
				initView(mClipartImg_Emotion);
				break;
			case ClipatrType.CLIPART_LIFE:
				initView(mClipartImg_Life);
				break;
			case ClipatrType.CLIPART_ETC:
				initView(mClipartImg_Etc);
				break;
			case ClipatrType.CLIPART_FIGURE:
				initView(mClipartImg_Figure);
				break;
			default:
				initView(mClipartImg_Emotion);
				break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	/**
	 * The message what value that the handler matches to clear mKeyLock.
	 */
	private final static int SKYEPEN_IMAGEPEN_HANDLE_TAG = 16;	
	
	private void initHandler()
	{
		// Created in onCreate, so the handler is bound to the main thread's looper and changes
		// mKeyLock on the same thread that reads it in onItemClick.
		mHandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SKYEPEN_IMAGEPEN_HANDLE_TAG:
					mKeyLock = false;
					break;
				}
			}
		};
		
	}

}
