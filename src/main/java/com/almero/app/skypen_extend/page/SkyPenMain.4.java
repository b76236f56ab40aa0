package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.component.listener.TemplateDialogListener;
import com.almero.app.skypen_extend.fragment.FolderGridFragment;
import com.almero.app.skypen_extend.fragment.FolderListFragment;
import com.almero.app.skypen_extend.fragment.GalleryFragment;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;
import com.almero.app.skypen_extend.page.customview.SkyPenMainLayout;

public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SdCardListener,
		TemplateDialogListener, FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback,
		LockInputFragment.Callback, SkyPenViewFragment.Callback {

	private Toast mToast;
    
    private SkyPenMainLayout mMainLayout;
    
    private GalleryFragment	mThumbGallery;
    private RelativeLayout 	mViewLayout;
    private RelativeLayout 	mLockLayout;
    private RelativeLayout 	mEmptyLayout;
    
    private FolderGridFragment	mFolderThumbList;
    private FolderListFragment	mFolderList;
    
    private FolderGridFragment	mSubFolderThumbList;
    private FolderListFragment	mSubFolderList;
    
    /**
     * -1 until a state is set; updateActionBar changes nothing for it.
     */
    private int mViewState = -1;
    private boolean mFolderThumb;
    
    private boolean mDeleteMode = false;
    private boolean mSearching = false; // 검색 중에는 콜백의 동작 방지.
    
    private int mFolderId;        // 화면에 보여지고 있는 폴더 ID.    
    private int mProcessFolderId; // 동작을 처리할 폴더 ID.

    private Menu mMenu;
    private MenuItem mSearchMenu;
    private ActionBar mActionBar;
    
    private ActionMode mSelectionMode;
    private SelectionModeCallback mLastSelectionModeCallback;
    
    private Dialog mSelectMenuPopup;
    private ImageButton mFullView;
    
	private int mFirstPageId;		//add canvas 할때 페이지 추가할 base 페이지.
    
	private void updateActionBar() {
		// Nothing changes before the options menu exists or while a search runs; a later call has
		// to bring the bar up to date.
		if (mMenu == null || mSearching) return;
		
		switch (mViewState)
		{			
		case 0 :
		{
			// Inside a folder (id above 0), Up is enabled and the folder name is the title; at the
			// root the app name is shown.
			if (mFolderId > 0) {
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				setTitle(Util.getFolderName(this, mFolderId));
			} else {
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mActionBar.setHomeButtonEnabled(false);
				setTitle(R.string.app_name);
			}
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true);
			
			mMenu.findItem(R.id.action_add).setVisible(true);
			mMenu.findItem(R.id.action_addtemplate).setVisible(true);
			// In this state delete is only in the overflow menu; it is shown further down only
			// when the list has entries.
			mMenu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mMenu.findItem(R.id.action_list_view).setVisible(false);
			mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_setting).setVisible(true);
			mMenu.findItem(R.id.action_import).setVisible(true);
			
			// Cover editing is offered only inside a folder, and adding a folder only at the root.
			if (mFolderId > 0) {
				mMenu.findItem(R.id.action_add_folder).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(true);
			} else {
				mMenu.findItem(R.id.action_add_folder).setVisible(true);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			}				
												
			int listCount = 0, folderCount = 0;
			
			if (mFolderThumb)
				listCount = mFolderThumbList.getCount();
			else				
				listCount = mFolderList.getCount();			
			
			// An empty list hides every item that needs an entry and stops here, so the list and
			// thumbnail toggles keep the hidden state set above.
			if (listCount == 0){
				mMenu.findItem(R.id.action_search).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_sort).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				if (SkyPenFeature.USE_SECRET_BOX)	mMenu.findItem(R.id.action_move_secret).setVisible(false);
				
				break;
			}
			
			if (mFolderThumb)
				folderCount = mFolderThumbList.getFolderCount();
			else				
				folderCount = mFolderList.getFolderCount();

			// Moving into a folder needs a target. At the root with no folders it is hidden, but
			// inside a folder it stays available.
			if (folderCount == 0 && mFolderId == 0)
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
			else
				mMenu.findItem(R.id.action_move_folder).setVisible(true);
			
			// listCount counts folders and notes together, so the difference is the number of
			// notes. With 5 entries and 5 folders it is 0, and search, sort and move-to-folder are
			// hidden because there is no note to act on.
			if ((listCount - folderCount)== 0 ){	// folder 만 존재할 경우.						
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				mMenu.findItem(R.id.action_search).setVisible(false);				
				mMenu.findItem(R.id.action_sort).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX) {
					// With only folders listed, move-to-secret still depends on notes anywhere,
					// counted by Util.getNoteCount rather than by this list.
					if (Util.getNoteCount(this) > 0) 
						mMenu.findItem(R.id.action_move_secret).setVisible(true);
					else
						mMenu.findItem(R.id.action_move_secret).setVisible(false);
				}
				
			} else {
				mMenu.findItem(R.id.action_search).setVisible(true);
				
				mMenu.findItem(R.id.action_sort).setVisible(true);
				
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(true);
			}
			
			if (mFolderThumb){
				mMenu.findItem(R.id.action_list_view).setVisible(true);
				mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			} else {				
				mMenu.findItem(R.id.action_list_view).setVisible(false);
				mMenu.findItem(R.id.action_thumb_view).setVisible(true);
			}
			
			mMenu.findItem(R.id.action_delete).setVisible(true);					

			break;
		}
		case 1 :
		{
			if (mFolderId > 0) {
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				setTitle(Util.getFolderName(this, mFolderId));
			} else {
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mActionBar.setHomeButtonEnabled(false);
				setTitle(R.string.app_name);
			}
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true);

			
			mMenu.findItem(R.id.action_search).setVisible(true);
			
			mMenu.findItem(R.id.action_add).setVisible(true);
			mMenu.findItem(R.id.action_addtemplate).setVisible(true);
			mMenu.findItem(R.id.action_delete).setVisible(true);
			// Unlike state 0, delete is pinned to the action bar in this state.
			mMenu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_import).setVisible(true);
			mMenu.findItem(R.id.action_list_view).setVisible(false);
			mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			
			if (mFolderId > 0) {
				mMenu.findItem(R.id.action_add_folder).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(true);
			} else {
				mMenu.findItem(R.id.action_add_folder).setVisible(true);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			}			
			
			mMenu.findItem(R.id.action_sort).setVisible(true);			
			mMenu.findItem(R.id.action_setting).setVisible(true);			

								
			int listCount = 0, folderCount = 0;
			
			if (mFolderThumb)
				listCount = mFolderThumbList.getCount();
			else				
				listCount = mFolderList.getCount();
			
			if (listCount == 0){
				mMenu.findItem(R.id.action_search).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_sort).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX)	mMenu.findItem(R.id.action_move_secret).setVisible(false);
				
				break;
			}
			
			if (mFolderThumb)
				folderCount = mFolderThumbList.getFolderCount();
			else				
				folderCount = mFolderList.getFolderCount();
			
			if (folderCount == 0 && mFolderId == 0)
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
			else
				mMenu.findItem(R.id.action_move_folder).setVisible(true);

			// Same rule as state 0: with only folders listed, search, sort and move-to-folder are
			// hidden.
			if ((listCount - folderCount) == 0) {	// folder 만 존재할 경우.							
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				mMenu.findItem(R.id.action_search).setVisible(false);				
				mMenu.findItem(R.id.action_sort).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX) {
					if (Util.getNoteCount(this) > 0) 
						mMenu.findItem(R.id.action_move_secret).setVisible(true);
					else
						mMenu.findItem(R.id.action_move_secret).setVisible(false);
				}
			} else {
				mMenu.findItem(R.id.action_search).setVisible(true);
				mMenu.findItem(R.id.action_sort).setVisible(true);
				
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(true);
			}
			
			if (mFolderThumb){
				mMenu.findItem(R.id.action_list_view).setVisible(true);
				mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			} else {				
				mMenu.findItem(R.id.action_list_view).setVisible(false);
				mMenu.findItem(R.id.action_thumb_view).setVisible(true);
			}			
			break;
		}		
		default :
			break;
		}
	}
	
    /**
     * finish ends the action mode. Otherwise an existing mode is redrawn, and a new one starts
     * only when none exists, so repeated calls do not stack modes.
     */
    public void updateSelectionMode(boolean finish, boolean isAllChecked) {
        if (finish) {
        	finishSelectionMode();
        } else {
        	if (isInSelectionMode()) {
                updateSelectionModeView();
            } else {
                mLastSelectionModeCallback = new SelectionModeCallback();
                startActionMode(mLastSelectionModeCallback);
            }        	
        }
	}
    
    private void finishSelectionMode() {
    	if (isInSelectionMode()) {
    		mSelectionMode.finish();
    	}
    }

    public void onDeselectAll() {
    	if (isInSelectionMode()) {
    		finishSelectionMode();
    	}
    	// Only the list on screen is refreshed: the folder grid or list in states 0 and 1, the
    	// gallery otherwise.
    	if (mViewState == 0 || mViewState == 1){
        	if (mFolderThumb){
        		if (mFolderThumbList != null)
        			mFolderThumbList.listAdapterRefresh();
        	} else {
        		if (mFolderList != null)
        			mFolderList.listAdapterRefresh();        		
        	}
    	} else {
    		if (mThumbGallery != null)
    			mThumbGallery.listAdapterRefresh();
    	}
    }

	public boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	private void updateSelectionModeView() {
        mSelectionMode.invalidate();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		
		// Key events are consumed until the main layout has been drawn.
		if (mMainLayout == null || !mMainLayout.isDraw()){
			return true;
		}	
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:				
				// In pane state 3 with thumbnails, left at the sub-folder grid's edge hands focus
				// back to the main folder grid.
				if (mMainLayout.getPaneState() == 3 && mFolderThumb && 
						mSubFolderThumbList != null) {	
					if (mSubFolderThumbList.getLeftFocusMove()){
						mFolderThumbList.requestFocus(View.FOCUS_LEFT);
						return true;							
					}
				} else if (mMainLayout.getPaneState() == 2 && 
						mFullView != null && mFullView.isFocused() == true){
					// From the focused full-view button, left returns focus to whichever folder
					// grid or list is shown.
					if (mFolderThumb && mFolderThumbList != null) {
						mFullView.clearFocus();
						mFolderThumbList.requestFocus(View.FOCUS_LEFT);
						return true;
						
					} else if (mFolderList != null) {
						mFolderList.requestFocus(View.FOCUS_LEFT);
						return true;						
					}
					
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// In pane state 2 with the view layout shown, right at the list's edge moves focus
				// to the full-view button. The grid reports this with getRightFocusMove, the list
				// with isFocus.
				if (mMainLayout.getPaneState() == 2 &&
						mViewLayout != null && mViewLayout.getVisibility() == View.VISIBLE){
					
					if (mFolderThumb){
						if (mFolderThumbList != null && mFolderThumbList.getRightFocusMove() &&
								mFullView != null){
							mFullView.requestFocus(View.FOCUS_RIGHT);
							// The key is consumed here, so the focus sound is played explicitly.
							mFullView.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(View.FOCUS_RIGHT));
				    		return true;							
						}
					} else {						
						if (mFolderList != null && mFolderList.isFocus() && mFullView != null){
							mFullView.requestFocus(View.FOCUS_RIGHT);
							mFullView.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(View.FOCUS_RIGHT));
				    		return true;
						}
					}

				} else if (mMainLayout.getPaneState() == 3 &&
						mFolderThumb && mFolderThumbList != null){
					// In pane state 3, right at the main grid's edge moves focus to the sub-folder
					// grid.
					if (mFolderThumbList.getRightFocusMove()){
						mSubFolderThumbList.requestFocus(View.FOCUS_RIGHT);
						return true;						
					}
				}					
			}
		}
		 
		ret = super.dispatchKeyEvent(event);
		
		 return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK :
		case KeyEvent.KEYCODE_DEL :
		{
			// Both keys leave delete mode first and stop there.
			if (mDeleteMode) {
				gotoNormalMode();
				
				return true;
			}
			
			// While the search view is expanded, DEL goes to the default handling and does not
			// close the folder.
			if (keyCode == KeyEvent.KEYCODE_DEL &&
					mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
				break;
			}
			
			switch (mViewState)
			{
			case 0 :
			case 1 :				
			{					
				if (mFolderId > 0) {					
					if (mSearchMenu != null) {
						mSearchMenu.collapseActionView();
					}
					
					// The folder close animation runs only in state 0.
					if (mViewState == 0)
						mMainLayout.showFolderCloseAni();
					
					// Returning to the root shows folder id 0 and restores the fragment's scroll
					// position. true is returned only when the visible fragment exists; otherwise
					// the key goes to the default handling.
					mFolderId = 0;
					
					if (mFolderThumb){
						if (mFolderThumbList != null) {
							mFolderThumbList.setFolderId(0);
							mFolderThumbList.listAdapterRefresh();
							mFolderThumbList.setRestoreScrollX();
							
							return true;
						}						
					} else {
						if (mFolderList != null){
							mFolderList.setFolderId(0);
							mFolderList.listAdapterRefresh();
							mFolderList.setRestoreScrollX();
							return true;
						}
					}				
				} else {
					// At the root the key closes the activity.
					finish();
				}
				return super.onKeyUp(keyCode, event);
			}
			default :
				return super.onKeyUp(keyCode, event);			
			}	
		}
		default :
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
    	// Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
        	case android.R.id.home:            
                switch (mViewState) {
                case 0 :
                case 1 :
                	if (mFolderId > 0) {
                        mMainLayout.showFolderCloseAni();
            			mFolderId = 0;
            			
            			if (mFolderThumb){
            				if (mFolderThumbList != null){
            					mFolderThumbList.setFolderId(0);
            					mFolderThumbList.listAdapterRefresh();
            					mFolderThumbList.setRestoreScrollX();
            				} else {
            					// Without the visible fragment the item is reported as not
            					// handled.
            					return ret;
            				}
            			} else {
            				if (mFolderList != null){
            					mFolderList.setFolderId(0);
            					mFolderList.listAdapterRefresh();
            					mFolderList.setRestoreScrollX();
            				} else {
            					return ret;
            				}            				
            			}
                	}
                	break;
				default:
					break;
				}
                ret = true;
                
                break;
            case R.id.action_add :
            case R.id.action_addtemplate :
            {
            	boolean bAddTemplate = false;
            	if (item.getItemId() == R.id.action_addtemplate) {
            		bAddTemplate = true;
				}
            	// In states 0 and 1 a note is created from base page 0; other states add to the
            	// page in mFirstPageId.
            	if (mViewState == 0 || mViewState == 1) {
            		gotoCreate(0, bAddTemplate);
            	} else {
            		gotoCreate(mFirstPageId, bAddTemplate);
            	}            	
            }
                ret = true;
                break;
			case R.id.action_import:
			{
				showImportMenuPopup();
                ret = true;
				break;
			}
			case R.id.action_list_view :
			case R.id.action_thumb_view :
			{
				changeViewMode();
                ret = true;
				break;
			}
            case R.id.action_delete :
            {
            	if (mViewState == 0) {
            		gotoDeleteMode();
    			} else if (mViewState == 1 && (mLockLayout.getVisibility() == View.VISIBLE
    					|| mEmptyLayout.getVisibility() == View.VISIBLE)) {
    				gotoDeleteMode();
    			} else {
    				showDeleteMenu();
    			}
                ret = true;
                break;
            }  
            case R.id.action_sort:
            	showSortListDialog();
                ret = true;
                break;
            case R.id.action_arrange:
            	gotoRearrenge(mFirstPageId);
                ret = true;
            	break;
           case R.id.action_cover_edit:
            	gotoFolderCoverEdit(false);
				ret = true;
				break;
			case R.id.action_add_folder:
				gotoFolderCoverEdit(true);
				ret = true;
				break;
			case R.id.action_move_folder:
				procMoveToFolder();
				ret = true;
				break;
            case R.id.action_move_secret:
            	try {
					Intent intent = new Intent();
					intent.setAction("com.almero.app.safebox.lockscreen");
					// Request codes 26 for moving and 24 for viewing tell the two launches apart
					// when a result returns. A failed launch, such as no activity for the action,
					// shows a toast instead.
					startActivityForResult(intent, 26);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
                ret = true;
                break;
            case R.id.action_view_secret:
            	try {
					Intent intent = new Intent();
					intent.setAction("com.almero.app.safebox.lockscreen");
					startActivityForResult(intent, 24);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
                ret = true;
				break;
            case R.id.action_setting:
            	gotoPWSetting(); 
                ret = true;
				break;
            default:
            	ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }

	private void gotoDeleteSubFolder() {
		Intent intent = new Intent(this, SkyPenDeleteSubFolder.class);
		// The folder passed on is mProcessFolderId, the one being acted on, which may differ from
		// the folder on screen.
		intent.putExtra("FOLDER_INDEX", mProcessFolderId);		
		startActivity(intent);
	}
	
	private void showDeleteMenu() {
		String text1 = ""; 
		final String text2;
		
		String[] text = new String[2];		
		boolean[] enable = {true, true};
		
		// Inside a folder, or at the root without folders, the first entry uses the list wording;
		// at the root with folders it uses the main-list wording.
		if (mFolderId > 0){
			text1 = getString(R.string.delete_menu_list);			
		} else {
			if (mFolderThumb){
				if (mFolderThumbList.getFolderCount() > 0) {
	        		text1 = getString(R.string.delete_menu_main_list);
	        	} else {
	        		text1 = getString(R.string.delete_menu_list);
	        	}     		
        	} else {
        		if (mFolderList.getFolderCount() > 0) {
	        		text1 = getString(R.string.delete_menu_main_list);
	        	} else {
	        		text1 = getString(R.string.delete_menu_list);
	        	}
        	}
		}
		
		text[0] = text1;

		if (mFolderThumb){
			// A current position below the folder count is treated as a selected folder.
			if (mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()) {
				
				// A selected folder with no notes leaves the second entry nothing to delete, so
				// the popup is skipped and delete mode starts directly.
				if (mSubFolderThumbList != null && mSubFolderThumbList.getCount() > 0) {
					text2 = getString(R.string.delete_menu_list);
				} else {
					gotoDeleteMode();
					return;
				}
			} else {
				text2 = getString(R.string.delete_menu_note);
			}
		} else {
			if (mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
				if (mSubFolderList != null && mSubFolderList.getCount() > 0) {
					text2 = getString(R.string.delete_menu_list);
				} else {
					gotoDeleteMode();
					return;
				}
			} else {
				text2 = getString(R.string.delete_menu_note);
			}
		}
		
		text[1] = text2;
		
		SimpleAdapter adapter = new SimpleAdapter(this, text, enable);
		mSelectMenuPopup = new AlertDialog.Builder(this)
        .setTitle(R.string.delete)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
         @Override
		public void onClick(DialogInterface dialog, int which) {
         	switch(which) {
         		case 0:
         			gotoDeleteMode();
         			break;
         		case 1:         			
         			if (mFolderThumb){
	         			if (mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()){
	         				//폴더목록  삭제때 
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, 9);
	         				} else {
	         					gotoDeleteSubFolder();
	         				}
	         			} else {
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, 10);
	         				} else {
	         					deleteFirstPage();
	         				}
	         			}	         			
         			} else {
         				if (mFolderList.getCurrentPos() < mFolderList.getFolderCount()){
	         				//폴더목록  삭제때 
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, 9);
	         				} else {
	         					gotoDeleteSubFolder();
	         				}
	         			} else {
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, 10);
	         				} else {
	         					deleteFirstPage();
	         				}
	         			}
         			}
            		break;
         	}
         }
        })
		.create();
		mSelectMenuPopup.show();
		// Dismissal clears the field, so a closed popup is not kept.
		mSelectMenuPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSelectMenuPopup = null;
			}
		});
	}
}
