/*
 * Shows an information menu list and a detail pane as two fragments, laid out side by side on a
 * wide screen and one at a time on a narrow one. onCreate compares window width with height to
 * choose between the two-pane layout and the menu-only layout, then attaches or reuses the
 * fragments. The selected index mInfoMenu is shared between them: a menu click passes it to the
 * detail fragment, and a switch inside the detail fragment moves the menu focus. Back, Del and
 * Home first return from the detail pane to the menu in narrow mode and otherwise finish; optional
 * rear-touch events go to whichever fragment is visible.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.fragment.InfomationDetailFragment;
import com.almero.app.skypen_extend.fragment.InformationFragment;

import oem.OemFramework;

public class SkyPenInfo extends Activity implements InfomationDetailFragment.Callback, InformationFragment.Callback {

    
	/**
	 * True only in the narrow layout while the detail pane replaces the menu; it decides what
	 * back/home do and which title is shown.
	 */
	private boolean mDetailMode;
    private InformationFragment mInformationFragment;
    private InfomationDetailFragment mInformationDetailFragment;
    private ViewGroup mMenuLayout;
    private ViewGroup mDetailLayout;
    /**
     * True when both panes are visible side by side; set from the window aspect in onCreate and
     * from orientation in onConfigurationChanged.
     */
    private boolean mWideDisplay;
    /**
     * Index of the selected information item, 0 until something is chosen; pushed into both
     * fragments and used to pick the detail title.
     */
    private int mInfoMenu;
    /**
     * Divider view, visible only in the wide layout.
     */
    private View mShedow;

    @Override
    protected void onDestroy() {
        mInformationFragment = null;
        mInformationDetailFragment = null;
        mShedow = null;
        mMenuLayout = null;
        mDetailLayout = null;
        Window window = getWindow();
        if(window != null){
            // The decor view tree is walked by RecycleUtils after the fragment and layout fields
            // above have been released.
            RecycleUtils.recursiveRecycle(window.getDecorView());
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    	
    	setContentView(R.layout.skypen_info);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true); 
    	mMenuLayout = (ViewGroup) findViewById(R.id.info_menu_layout);
    	mDetailLayout = (ViewGroup) findViewById(R.id.info_detail_layout);
    	mShedow = findViewById(R.id.layout_shadow);
    	
    	Window win = getWindow();
        if(win != null){
            // Width greater than height selects the two-pane layout, and a square window counts as
            // narrow; if the window is null both flags stay false and the panes keep their
            // layout-file visibility.
            int screenHeight = win.getWindowManager().getDefaultDisplay().getHeight();
            int screenWidth = win.getWindowManager().getDefaultDisplay().getWidth();

            if(screenWidth > screenHeight){
                mMenuLayout.setVisibility(View.VISIBLE);
                mDetailLayout.setVisibility(View.VISIBLE);
                mDetailMode = false;
                mWideDisplay = true;
            }else{
                mMenuLayout.setVisibility(View.VISIBLE);
                mDetailLayout.setVisibility(View.GONE);
                mDetailMode = false;
                mWideDisplay = false;
            }
        }
		
		// Both fragments are set up only after mWideDisplay is known, because each receives it,
		// and setTitle reads the same flags.
		initMenuFragment();
        initDetailFragment();
        setTitle();
        
        if(SkyPenFeature.USE_REARBACK){
            setRearCallback(true);
        }
        
        if(mWideDisplay){
            mShedow.setVisibility(View.VISIBLE);
        }else{
            mShedow.setVisibility(View.GONE);
        }
    }
    
	private void initMenuFragment() {
        // A fragment already attached under this id, e.g. one restored after recreation, is
        // reused; only when none exists is a new one created and committed, and the setters below
        // run in both cases.
        mInformationFragment = (InformationFragment) getFragmentManager().findFragmentById(R.id.info_menu);

        if (mInformationFragment == null) {
        	mInformationFragment = new InformationFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.info_menu, mInformationFragment);
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }

        mInformationFragment.setCallback(this);
        mInformationFragment.setWideDisplay(mWideDisplay);
        // On first creation this focuses item 0, since mInfoMenu starts at 0.
        mInformationFragment.setSwitchFocus(mInfoMenu);
    }
    private void initDetailFragment() {
    	mInformationDetailFragment = (InfomationDetailFragment) getFragmentManager().findFragmentById(R.id.info_detail);

        if (mInformationDetailFragment == null) {
            mInformationDetailFragment = new InfomationDetailFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.info_detail, mInformationDetailFragment);
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }

        if (mInformationDetailFragment != null) {
        	mInformationDetailFragment.setCallback(this);
        	mInformationDetailFragment.setWideDisplay(mWideDisplay);
        	mInformationDetailFragment.setInfoMenu(mInfoMenu);
        }
        
        
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is always consumed here, whether it leaves the detail pane or finishes the
        // activity.
        boolean retValue = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	// In narrow detail mode Home returns to the menu list instead of leaving the screen.
        	if (mDetailMode) {
        		mMenuLayout.setVisibility(View.VISIBLE);
                mDetailLayout.setVisibility(View.GONE);
                mDetailMode = false;
                setTitle();
        	}
        	else {
        		finish();
        	}
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait always switches into the detail pane, even if the menu was showing, and drops
        // the menu focus; landscape shows both panes again and restores focus to mInfoMenu.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mMenuLayout.setVisibility(View.GONE);
            mDetailLayout.setVisibility(View.VISIBLE);
            mDetailMode = true;
            mWideDisplay = false;
            setTitle();
            mInformationFragment.setWideDisplay(mWideDisplay);
            mInformationFragment.clearFocus();
            mInformationDetailFragment.setWideDisplay(mWideDisplay);
        }else{
            mMenuLayout.setVisibility(View.VISIBLE);
            mDetailLayout.setVisibility(View.VISIBLE);
            mDetailMode = false;
            mWideDisplay = true;
            setTitle();
            mInformationFragment.setWideDisplay(mWideDisplay);
            mInformationFragment.setSwitchFocus(mInfoMenu);
            mInformationDetailFragment.setWideDisplay(mWideDisplay);
        }
        
        if(mWideDisplay){
            mShedow.setVisibility(View.VISIBLE);
        }else{
            mShedow.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Del are consumed when they only leave detail mode; when they finish the
        // activity the result comes from super.
        boolean retVal = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DEL:
            if (mDetailMode) {
            	mMenuLayout.setVisibility(View.VISIBLE);
                mDetailLayout.setVisibility(View.GONE);
                mDetailMode = false;
                setTitle();
            }
            else {
                finish();
                retVal = super.onKeyUp(keyCode, event);
            }
            break;

        default:
            retVal = super.onKeyUp(keyCode, event);
        }
        return retVal;
    }
	@Override
	public void onInformationFragmentClick(int position) {
		// The index is stored before the narrow-mode switch so that setTitle shows the newly
		// chosen item's title.
		mInfoMenu = position;
        if (!mWideDisplay) {
        	mMenuLayout.setVisibility(View.GONE);
            mDetailLayout.setVisibility(View.VISIBLE);
            mDetailMode = true;
            setTitle();
        }
		// The detail fragment is updated in both layouts, whether or not the panes switched.
		mInformationDetailFragment.setInfoMenu(mInfoMenu);
		
	}
	/*
	 * Detail Interface
	 */
	@Override
	public void onInfomationDetailFragmentSwhich(int which) {
		// In the wide layout the menu follows the detail pane by moving its focus; in the narrow
		// layout the menu is hidden, so only the title needs to change.
		mInfoMenu = which;
		if(mWideDisplay){
			mInformationFragment.setSwitchFocus(which);
		}
		else {
			setTitle();
		}
	}
    private void setTitle() {
    	if(mWideDisplay){
    		setTitle(R.string.information);
    	}
    	else {
    		if(mDetailMode){
    			// The title index is mInfoMenu, shifted by one when the pen_used resource is
    			// false, e.g. item 2 then shows mInfoDetailTitleId[3].
    			int Index = mInfoMenu;
    			if(!getResources().getBoolean(R.bool.pen_used)){
    				Index++;
    			}
    			setTitle(SkyPenConst.mInfoDetailTitleId[Index]);
    		}
    		else {
    			setTitle(R.string.information);
    		}
    	}
    }
	/**
	 * Registers the rear-touch callback on the window only when the feature flag is on and a
	 * window exists.
	 */
	public void setRearCallback(boolean set) {
		if(SkyPenFeature.USE_REARBACK){
    		Window window = getWindow();
    		if(window != null) {
    			OemFramework.setRearCallback(window, new OemFramework.RearCallback() {
    				
    				@Override
    				public boolean onTouchUp(MotionEvent arg0) {
    					return false;
    				}
    				
    				@Override
    				public boolean onTouchDown(MotionEvent arg0) {
    					return false;
    				}
    				
    				@Override
    				public boolean onScratchEvent(MotionEvent arg0, MotionEvent arg1) {
    					return false;
    				}
    				
    				@Override
    				public boolean onRearTouchEvent(MotionEvent ev) {
    				    // Rear touches go to the menu list in the wide layout or in narrow menu
    				    // mode, and to the detail fragment in narrow detail mode; returning true
    				    // consumes every such event.
    				    if (mWideDisplay) {
        	        		mInformationFragment.onListTouch(ev);
        	        	}
    				    else {
    				    	if(mDetailMode)
    				    	{
    			                // The detail fragment receives the event with a null view
    			                // argument.
    			                mInformationDetailFragment.onTouch(null,ev);
    			            }
    			            else 
    			            {
    			            	mInformationFragment.onListTouch(ev);
    			            }
    				        
    				    }
    					return true;
    				}
    				
    				@Override
    				public boolean onFlingUp(MotionEvent e1, MotionEvent e2, float velocityY) {
    					return false;
    				}
    				
    				@Override
    				public boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velocityX) {
    					// Horizontal flings are consumed, while vertical flings, taps, double taps
    					// and scratches return false.
    					return true;
    				}
    				
    				@Override
    				public boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
    					return true;
    				}
    				
    				@Override
    				public boolean onFlingDown(MotionEvent e1, MotionEvent e2, float velocityY) {
    					return false;
    				}
    				
    				@Override
    				public boolean onDoubleTap(MotionEvent ev) {
    					return false;
    				}
    				
    				@Override
                    public void onLongPressWithGyroscope(MotionEvent ev) {
                        
                    }
                    
                    @Override
                    public void onLongPress(MotionEvent ev) {
                        
                    }
    			});
    		}
    	}
	}
}
