/*
 * Shows the items of one folder in a grid that the user reorders by dragging, and saves the new
 * order when the done action is chosen. The activity builds a DragGridAdapter for the folder index
 * from the intent, and the DndGridView reports each move back through drag and drop, which pass it
 * to the adapter and show the done item once something has really moved. Choosing done opens a
 * progress dialog that cannot be cancelled; when it shows, a background task calls the adapter's
 * doRerrange, and when it is dismissed the activity finishes. mRunning blocks menu and key
 * handling once saving or leaving has started. The adapter's position set and the done item's
 * visibility are kept across recreation through the saved-instance bundle.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.DragGridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.DndGridView;

import java.util.ArrayList;
import java.util.Iterator;

import oem.OemFramework;

public class SkyPenDragList extends Activity implements DragGridAdapter.Callback, DndGridView.DragListener,
        DndGridView.DropListener {

    private DndGridView mThumbnail;
    private DragGridAdapter mAdapter;
    /**
     * Set to true when saving starts or home is chosen; while it is true, onMenuItemSelected and
     * onKeyUp return false without acting.
     */
    private boolean mRunning;
    private Menu mOptionMenu;

    private ProgressDialog mProgressDialog;

    private int mCurrFolderIndex;
    /**
     * The adapter's position set as a ';'-separated string, for example "2;5;", carried from the
     * restored bundle into initList.
     */
    private String mPosition;
    private static final String BUNDLE_POTITION = "SkyPenDragList.potision";
    /**
     * Whether the done item is visible; it is saved and restored so that a recreated activity
     * keeps done available after a move, and it is applied when the menu is built.
     */
    private Boolean mDone_state = false;
    private static final String BUNDLE_DONESTATE = "SkyPenDragList.Done_state";
    private boolean mRearCallBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drag_grid_layout);

        setTitle(R.string.rearrange);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mThumbnail = (DndGridView) findViewById(R.id.sketch_list_grid);
        
        // This must run before initList, because initList reads mPosition to refill the adapter's
        // position set.
        if(savedInstanceState != null) {
        	restoreInstanceState(savedInstanceState);
        } 

        Intent intent = this.getIntent();
        if (intent != null) {
            // Falls back to folder index 0 when the extra is missing.
            mCurrFolderIndex = intent.getIntExtra("FIRST_PGAE_INDEX", 0);
            initList();
        }
        
        if(SkyPenFeature.USE_REARBACK) {
        	setRearCallback(true);
        }
        
        mRunning = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // With no menu, for example when Util.isSdcard() was false, the stored mDone_state is
        // saved unchanged.
        if (mOptionMenu != null)
            mDone_state = mOptionMenu.findItem(R.id.action_done).isVisible();
        // selected positions are saved as a ';'-separated list
        StringBuilder DragPage = new StringBuilder();
        DragPage.insert(0,"");
        // An empty set writes nothing under BUNDLE_POTITION, so the restore gets null and initList
        // leaves the set alone; positions [2, 5] produce "2;5;".
        ArrayList<Integer> DragWriteDragPage = mAdapter.getmPositionSet();
        if (DragWriteDragPage.size() > 0 ){
        	Iterator<Integer> saveItem = DragWriteDragPage.iterator();
        	if(saveItem != null && saveItem.hasNext()) {
        		do {
        			int index = saveItem.next();
        			DragPage.append(index+";");
        		} while(saveItem.hasNext());
        		mPosition = DragPage.toString();
        		outState.putString(BUNDLE_POTITION, mPosition);
        	}
        }
        outState.putBoolean(BUNDLE_DONESTATE, mDone_state);
    }
    
    private void restoreInstanceState(Bundle savedInstanceState) {
    	mDone_state = savedInstanceState.getBoolean(BUNDLE_DONESTATE);
    	mPosition = savedInstanceState.getString(BUNDLE_POTITION);        
    }
    
    @SuppressWarnings("deprecation")
    private void initList() {
        if (mThumbnail != null) {
        	mAdapter = new DragGridAdapter(this, mCurrFolderIndex, false, this);
            mThumbnail.setSelector(R.drawable.transparent_bg);
            mThumbnail.setAdapter(mAdapter);
            mThumbnail.setDropListener(this);
            mThumbnail.setDragListener(this);
            // Phones use the FOLDER_GRID_FULL column count and tablets use LIST_GRID_FULL;
            // onConfigurationChanged repeats the same choice.
            if (!getResources().getBoolean(R.bool.tablet))
                mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
            else
                mThumbnail.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));

            mThumbnail.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
            mThumbnail.setChoiceMode(GridView.CHOICE_MODE_NONE);

            View empty = findViewById(R.id.grid_empty_layout);
            mThumbnail.setEmptyView(empty);
            
            Window win = getWindow();
            if (win != null) {
                // A display wider than it is tall, for example 1920 by 1080, marks the adapter
                // wide; this step only ever sets true, while onConfigurationChanged sets both
                // values.
                int height = win.getWindowManager().getDefaultDisplay().getHeight();
                int width = win.getWindowManager().getDefaultDisplay().getWidth();
                if (width > height) {
                	mAdapter.setWideDisplay(true);
                }
            }
            if (mPosition != null) {
            	// String.split drops trailing empty strings, so "2;5;" gives ["2", "5"], which are
            	// parsed back into 2 and 5.
            	String[] str = mPosition.split(";");
            	ArrayList<Integer> DragWriteDragPage =	mAdapter.getmPositionSet();
            	// Clearing first makes the set hold exactly the saved positions rather than adding
            	// to what the adapter built.
            	DragWriteDragPage.clear();
            	for(int i = 0; i < str.length; i++) {
            		int pos = Integer.parseInt(str[i]);
            		DragWriteDragPage.add(pos);
            	}
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown closes the adapter, dismisses any dialog, recycles the view tree from the decor
        // view through RecycleUtils and requests a garbage collection, all before super.onDestroy.
        mThumbnail = null;
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mOptionMenu = null;
        mPosition = null;
        
        Window window = getWindow();
        if (window != null ) {
        	RecycleUtils.recursiveRecycle(window.getDecorView());
        }
        System.gc();
        
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is inflated only when Util.isSdcard() is true; otherwise mOptionMenu stays
        // null, and the null checks in drop and onSaveInstanceState skip the done item.
        if (Util.isSdcard()) {
            getMenuInflater().inflate(R.menu.memo_yn_menu, menu);
            mOptionMenu = menu;
            mOptionMenu.findItem(R.id.action_done).setVisible(mDone_state);
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // While a save or exit is under way, further presses are ignored.
        if (mRunning)
            return false;

        switch(item.getItemId()){
            case R.id.action_done:
                // The listeners are detached first so the grid no longer calls drag or drop on
                // this activity while it saves or finishes.
                mThumbnail.setDropListener(null);
                mThumbnail.setDragListener(null);
                doRerrange();
                break;
            // Home leaves without saving; it sets mRunning itself, while the done path sets it
            // inside doRerrange.
            case android.R.id.home:
            	mRunning = true;
                mThumbnail.setDropListener(null);
                mThumbnail.setDragListener(null);
                finish();
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (!getResources().getBoolean(R.bool.tablet))
          mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
      else
          mThumbnail.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));

      mThumbnail.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
      
      // Landscape marks the adapter wide and any other orientation clears it.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mAdapter.setWideDisplay(true);
        } else {
        	mAdapter.setWideDisplay(false);
        }
    }

    @Override
    public void drop(int from, int to) {
        mAdapter.stopDrag();
        if (from == to){
        	mAdapter.notifyDataSetChanged();
        }
        else {
            if (mOptionMenu != null && !mOptionMenu.findItem(R.id.action_done).isVisible())
                mOptionMenu.findItem(R.id.action_done).setVisible(true);
            
            mAdapter.drop(from, to);
            mAdapter.notifyDataSetChanged();
            setResult(RESULT_OK);
        }
    }

    @Override
    public void drag(int from, int to) {
    	mAdapter.drag(from, to);
        mAdapter.notifyDataSetChanged();
    }

    private void doRerrange() {
        // An existing dialog means a save is already running, so a second call does nothing.
        if (mProgressDialog == null) {
            mRunning = true;
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(R.string.save);
            mProgressDialog.setMessage(getResources().getString(R.string.saving));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);

            // The save starts only once the dialog is on screen, through its show event.
            mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Exceptions are printed and swallowed, so the dialog is still
                                // dismissed and the activity finishes either way.
                                mAdapter.doRerrange();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }

                            return null;
                        }

                    }.execute();
                }
            });

            mProgressDialog.show();

            // The dismiss listener is attached after show(); it clears the field, so the dialog is
            // not dismissed twice in onDestroy, and finishes the activity.
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    mProgressDialog = null;
                    finish();
                }
            });
        }
    }

    @Override
    public void dragGridAdapterChangeFolderId(int currFolderId) {
        Intent intent = new Intent();
        intent.putExtra("FIRST_PGAE_INDEX", currFolderId);
        setResult(RESULT_OK, intent);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mRunning)
            return false;
		
		// DEL and BACK both detach the listeners and finish without saving, and the event still
		// goes on to super.onKeyUp.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DEL:
			mThumbnail.setDropListener(null);
			mThumbnail.setDragListener(null);
			finish();
			break;
		case KeyEvent.KEYCODE_BACK:
			mThumbnail.setDropListener(null);
			mThumbnail.setDragListener(null);
			finish();				
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Does nothing unless SkyPenFeature.USE_REARBACK is set; passing false only stores the flag
	 * and registers no callback.
	 */
	public void setRearCallback(boolean flag) {
		if(SkyPenFeature.USE_REARBACK) {
			mRearCallBack = flag;

			Window window = getWindow();
			if (window != null) {
				if(mRearCallBack) {
					// Every callback method here returns false or does nothing, except
					// onRearTouchEvent.
					OemFramework.setRearCallback(window, new OemFramework.RearCallback() {

						public boolean onDoubleTap(MotionEvent event) {
							return false;
						}

						public void onLongPress(MotionEvent event) {
						}

						public void onLongPressWithGyroscope(MotionEvent event) {
						}

						public boolean onScratchEvent(MotionEvent e1, MotionEvent e2) {
							return false;
						}

						public boolean onFlingUp(MotionEvent e1, MotionEvent e2, float velocityY) {
							return false;
						}

						public boolean onFlingDown(MotionEvent e1, MotionEvent e2, float velocityY) {
							return false;
						}

						public boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
							return false;
						}

						public boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velocityX) {
							return false;
						}

						public boolean onTouchDown(MotionEvent event) {
							return false;
						}

						public boolean onTouchUp(MotionEvent event) {
							return false;
						}

						// rear touch events are passed on to the grid
						public boolean onRearTouchEvent(MotionEvent event) {
							// The grid's onSuperTouchEvent result is returned as the handled
							// result for the event.
							return mThumbnail.onSuperTouchEvent(event);
						}
					});
				}
			}
		}	
	}

}
