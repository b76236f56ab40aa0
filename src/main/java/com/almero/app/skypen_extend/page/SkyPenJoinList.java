/*
 * Lets the user pick several sketches from one folder's grid and join them into pages. The folder
 * id and first page id come from the launching intent and configure a FolderGridAdapter in join
 * mode. A touch listener collects the grid positions under each finger-down, and an item click
 * selects those together with the clicked cell. Done is enabled only while at least one item is
 * checked; it runs Util.setSketchToPages on a background task behind a modal progress dialog, then
 * returns RESULT_OK and finishes, while Cancel returns RESULT_CANCELED. The chosen sketch ids are
 * kept in the saved-state bundle so the selection survives recreation.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class SkyPenJoinList extends Activity implements AdapterView.OnItemClickListener, FolderGridAdapter.Callback{

    private AutoScrollGridView mGrid;    
    private FolderGridAdapter mAdapter;
    
    private Button mDone;
    private Button mCancel;
    
    private ProgressDialog mDialog;
    
    /**
     * True only when the second external storage reports MEDIA_MOUNTED; handed to the adapter so
     * it knows whether to load from it.
     */
    private boolean mLoadSd;
    
    /**
     * Page id where joined sketches start, read from the intent extra "FIRST_PGAE_INDEX" (default
     * 0) and passed to both the adapter and setSketchToPages.
     */
    private int mFirstPageId;
    private boolean mWideDisplay;
    /**
     * Set by the join task before it dismisses the dialog, so the dismiss listener shows the
     * completion toast; stays false otherwise.
     */
    private boolean mToast;
    private ActionBar mActionBar;
    private int mFolderId;
    
    /**
     * Compared against ACTION_MOVE coordinates to tell a tap from a drag.
     */
    private int mPreX ; 			// touch에 따른 이전 좌표 
    private int mPreY ;
    /**
     * Holds each distinct position touched down since the last item click; it may include
     * AdapterView.INVALID_POSITION when a touch misses every cell.
     */
    private List<Integer> mClickedPos ;// itemclick & touch 좌표에 따른 인덱스 
    private AsyncTask mAsyncTask;
    
    /**
     * Saved-state keys for the first page id, folder id and the list of selected sketch ids.
     */
    private static final String BUNDLE_KEY_JOIN_ITEMS = "SkyPenJoinList.JoinItems";
    private static final String BUNDLE_KEY_FIRSTPAGE_ID = "SkyPenJoinList.mFirstPageId";
    private static final String BUNDLE_KEY_FOLDER_ID = "SkyPenJoinList.FolderId";
    
    /**
     * Mirrors whether Done is enabled: true exactly when the adapter reports at least one checked
     * item.
     */
    private Boolean mDone_state = false;
    @Override
    protected void onDestroy() {
    	
    	mGrid =null;
    	if(mAdapter != null)
    	{
    		mAdapter.close();
    		mAdapter = null;
    	}
    	if(mDialog!=null)
    	{
	    	mDialog.dismiss();
	    	mDialog = null;
    	}
    	mDone = null;
    	mCancel = null;
    	mActionBar = null;
    	if(mClickedPos!=null)
    	{
    		mClickedPos.clear();
    		mClickedPos = null;
    	}
    	
    	if(mAsyncTask!=null)
    	{
    		// cancel(true) interrupts a join task that is still running when the activity is
    		// destroyed.
    		mAsyncTask.cancel(true);
    		mAsyncTask = null;
    	}
    	
    	Window window = getWindow();
        if(window != null){
            RecycleUtils.recursiveRecycle(window.getDecorView());
        }
    	System.gc();
    	super.onDestroy();
    }
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            
            // With no checked item nothing happens, matching the disabled Done button.
            if(mAdapter.getCheckCount()>0)
            {
            popup();
            mAsyncTask=new AsyncTask<Void, Void, Void> (){
            	@Override
            	protected Void doInBackground(Void... param){ 
                	// Runs off the main thread: writes the selected sketches into pages from
                	// mFirstPageId, then sets the result and raises mToast before the dismiss so
                	// the listener sees it.
                	Util.setSketchToPages(SkyPenJoinList.this, mAdapter.getSelectedSet(), mFirstPageId);
                	setResult(RESULT_OK, null);
                	mToast = true;
                	if(mDialog!=null)
            		{
                    	mDialog.dismiss();
                    	mDialog = null;
            		}
                	finish();
                	return null;
            	}
        	}.execute();
            }
        }
    };
    
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {            
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    
    protected void popup() {
        mDialog = new ProgressDialog(SkyPenJoinList.this);
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the user waits until the join task dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();
        // The listener fires on every dismiss, but shows the toast only after a completed join.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if(mToast){
                    Toast.makeText(SkyPenJoinList.this, R.string.join_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       setContentView(R.layout.done_cancel_grid_layout);
       mActionBar = getActionBar();
       mActionBar.setDisplayHomeAsUpEnabled(true);
       mActionBar.setHomeButtonEnabled(true);
       
       View child = LayoutInflater.from(this).inflate(R.layout.done_cancel, null);
       mDone = (Button) child.findViewById(R.id.action_button_done);
       mCancel = (Button)child.findViewById(R.id.action_button_cancel);
       mDone.setOnClickListener(doneClickListener);
       mCancel.setOnClickListener(cancelClickListener);
       
       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
       // -1 is RelativeLayout.TRUE, pinning the done/cancel bar to the bottom of the main layout.
       params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
       RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
       main.addView(child,params);
       
        /*
         * mLoadSd 
         */
        if(Util.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // The storage state is read once here, before initList builds the adapter from it.
            mLoadSd = true;
        }
        else {
            mLoadSd = false;
        }
        
        Intent intent = getIntent();
        if(intent!= null)
        {
        	// Missing extras leave both ids at 0.
        	mFirstPageId = intent.getIntExtra("FIRST_PGAE_INDEX", 0);
        	mFolderId = intent.getIntExtra("FOLDER_INDEX", 0);
        }
        
        /*
         * mWideDisplay
         */
        Window win = getWindow();
        if(win != null)
        {        	
        	int screenHeight = win.getWindowManager().getDefaultDisplay().getHeight();
            int screenWidth = win.getWindowManager().getDefaultDisplay().getWidth();        
            
            // mWideDisplay is only ever set true here, so a portrait or square window keeps the
            // default false.
            if(screenWidth > screenHeight ){
                mWideDisplay = true;
            }
        }
        
        // initList needs the ids, mLoadSd and mWideDisplay already set because the adapter is
        // constructed from them; restoring comes after it because the restore selects through the
        // adapter.
        initList();
        
        if(savedInstanceState!=null){
			restoreInstanceState(savedInstanceState);
		} 
        
        // Recomputed after the restore so that a restored selection enables Done.
        if(mAdapter.getCheckCount() > 0){
        	mDone_state = true;
        }
        else {
        	mDone_state = false;
        }
        
        mDone.setEnabled(mDone_state);
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_KEY_FIRSTPAGE_ID, mFirstPageId);
		outState.putInt(BUNDLE_KEY_FOLDER_ID, mFolderId);
		ArrayList<Integer> arr = new ArrayList<Integer>();
		// The adapter's selected set is copied into an ArrayList because the bundle stores integer
		// ArrayLists.
		arr.addAll(mAdapter.getSelectedSet());
		outState.putIntegerArrayList(BUNDLE_KEY_JOIN_ITEMS, arr);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		mFirstPageId = savedInstanceState.getInt(BUNDLE_KEY_FIRSTPAGE_ID);
		mFolderId = savedInstanceState.getInt(BUNDLE_KEY_FOLDER_ID);
		ArrayList<Integer> arr = savedInstanceState.getIntegerArrayList(BUNDLE_KEY_JOIN_ITEMS);

		if(arr != null)
		{
			for(int i = 0; i < arr.size(); i++)
			{
				// Saved values are sketch ids; each is turned back into a grid position before
				// being selected, one call per id.
				int id = arr.get(i).intValue();
				// grid set base position
				mAdapter.setSelectPosion(mAdapter.getPositonBySketchid(id));
			}
		}
	}
	
    private void initList() {
        mGrid = (AutoScrollGridView) findViewById(R.id.sketch_list_grid);

        mAdapter = new FolderGridAdapter(this, mFolderId, mLoadSd, mFirstPageId, this);
        mAdapter.setJoinView(true);
        mAdapter.setWideDisplay(mWideDisplay);
        mGrid.setAdapter(mAdapter);
        mGrid.setSelector(R.drawable.transparent_bg);
        mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        mGrid.setOnItemClickListener(this);
        mClickedPos = new ArrayList<Integer>();
        mGrid.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are relative to the grid, as pointToPosition expects.
				int x= (int)event.getX();
				int y= (int)event.getY();
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mPreX = x;
					mPreY = y;
					int pos = mGrid.pointToPosition(x, y);					
					if(!mClickedPos.contains(pos))
					{
						mClickedPos.add(pos);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving more than 30 px on either axis from the down point drops the
					// collected positions, so a drag or scroll selects nothing extra.
					if(Math.abs(mPreX - x)>30 || Math.abs(mPreY - y)>30)
					{
						mClickedPos.clear();
					}
					break;
				}
				/*
				 * if return true, itemclick will not be called. 
				 */
				return false;
			}
		});
        // Column count here is always FOLDER_GRID_FULL; onConfigurationChanged chooses between two
        // counts by the tablet flag.
        mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
        mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
        mGrid.setEmptyView(findViewById(R.id.grid_empty_layout));
    }    

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {            
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onMenuItemSelected(featureId, item);
                break;
        }
        return retValue;
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        
    	if(mClickedPos !=null)
        {    	
	        // Every collected position except the clicked one is passed to setSelectPosion first,
	        // e.g. downs on 3 and 5 with a click on 5 give setSelectPosion(3) then
	        // setSelectPosion(5); skipping the match keeps the clicked cell from being applied
	        // twice.
	        for (int i = 0; i < mClickedPos.size(); i++) {
	        	int index = mClickedPos.get(i);
	        	if (index == position) {
					continue;
				}
	        	mAdapter.setSelectPosion(index);
	        }
        }
    	
    	// mCliked position에 상관없이 항상 동작해야 한다. 
        mAdapter.setSelectPosion(position);
        
        // Done is enabled only when at least one item is checked after this click.
        if(mAdapter.getCheckCount() > 0){
        	mDone_state = true;
        }
        else {
        	mDone_state = false;
        }
        
        mDone.setEnabled(mDone_state);
        // Cleared so the next click starts with only its own touch positions.
        if(mClickedPos !=null)
        	mClickedPos.clear();
    }
    
    @Override
    public void sketchpadFolderGridAdapterGetView(int position, boolean checked) { 
        // Called back by the adapter while building a cell, keeping the grid's checked state equal
        // to the adapter's for that position.
        mGrid.setItemChecked(position, checked);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Any orientation other than portrait counts as wide.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mWideDisplay = false;
        }else {
            mWideDisplay = true;
        }
        mAdapter.setWideDisplay(mWideDisplay);
        
        // Tablets use the LIST_GRID_FULL column count, other devices FOLDER_GRID_FULL.
        boolean tablet = getResources().getBoolean(R.bool.tablet);
        if(!tablet) {
        mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
        }
        else {
        mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
        }
        mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DEL:
            // Back or Del finishes without setting a result, and super still receives every key.
            finish();
            break;

        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }    
    
}
