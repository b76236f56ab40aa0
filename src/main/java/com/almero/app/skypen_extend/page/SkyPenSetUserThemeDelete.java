/*
 * Lets the user check user-created templates in a grid and delete them in bulk. initView fills the
 * grid from a TemplateGridAdapter and starts an action mode at once. The action mode's custom
 * title button shows the checked count and opens a select-all or deselect-all popup, and its
 * delete item is visible only while something is checked. Delete asks for confirmation, then a
 * Handler visits one adapter position per message, removing each checked template's notification,
 * directory and database entry behind a cancellable progress dialog. The checked set survives
 * recreation as a ';'-joined string, and ending the action mode finishes the activity.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.TemplateGridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;

import java.util.Iterator;

public class SkyPenSetUserThemeDelete extends Activity {
    private static final String BUNDLE_SELECTED = "SkyPenSetUserThemeDelete.Selected";
    private SelectionModeCallback mLastSelectionModeCallback;
    /**
     * Holds the ';'-joined selection values, either read back from the saved bundle or last
     * written by onSaveInstanceState; null means there is nothing to restore.
     */
    private String mSelected;
    private ActionMode mSelectionMode;
    private TemplateGridAdapter mUserTempAdapter;
    private GridView mUserGridList;
    private AlertDialog mDeletePopup;    
    private ProgressDialog mProgressDialog;
    /**
     * Stays true while a delete run should continue; the progress dialog's cancel button clears
     * it, and the handler checks it before each step.
     */
    private boolean mRunning;
    /**
     * The adapter position the delete handler will examine next; it is reset to 0 at the start of
     * each run.
     */
    private int mDeleteIndex;
    private Handler mDeleteHandler;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skypen_set_theme);
        // Only the saved selection string is restored here; initView turns it back into checked
        // positions once the adapter and action mode exist.
        if(savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        mToast = Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT);
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Writes each value from the adapter's selected set followed by ';'. For example, the
        // values 3 and 7 give "3;7;", and String.split in initView drops the trailing empty piece.
        StringBuilder stringBuilderSaveItem = new StringBuilder();
        stringBuilderSaveItem.insert(0, "");
        Iterator<Integer> saveItem;
        // With nothing checked, no key is written, so mSelected stays null after recreation and no
        // selection is restored.
        if (mUserTempAdapter.getCheckCount() > 0) {
            saveItem = mUserTempAdapter.getSelectedSet().iterator();
            if (saveItem != null && saveItem.hasNext()) {
                do {
                    int index = saveItem.next();
                    stringBuilderSaveItem.append(index + ";");
                } while (saveItem.hasNext());
                mSelected = stringBuilderSaveItem.toString();
                outState.putString(BUNDLE_SELECTED, mSelected);
            }
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
    }

    /**
     * Refreshes the title button text and the delete item's visibility; it does nothing until the
     * action-mode callback has been created.
     */
    public void onSelectDoneUpdate(int count) {
        if (mLastSelectionModeCallback != null) {
            String title = String.format(getResources().getQuantityString(
                    R.plurals.selected_message_count, count), count);
            mLastSelectionModeCallback.setTitleUpdate(title);
            mLastSelectionModeCallback.updateActionMode();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter, dialogs and pending delete messages before the decor view tree is
        // recycled.
        clearResource();
        Window win = getWindow();
        if (win != null) {
            RecycleUtils.recursiveRecycle(win.getDecorView());
        }
        System.gc();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from a resource, so it is read again under the new configuration.
        if(mUserGridList != null) {
            mUserGridList.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
        }
    }

    public void initView() {
        
        // The grid is hidden while the adapter is created and attached, then made visible again
        // below.
        findViewById(R.id.template_thumb_gridview).setVisibility(View.GONE);
        
        // The adapter is created only once, so a repeated initView reuses its current contents and
        // selection.
        if(mUserTempAdapter == null) {
            mUserTempAdapter = new TemplateGridAdapter(SkyPenSetUserThemeDelete.this, 
                    R.layout.template_grid_item, ImageView.ScaleType.FIT_XY, false);
        }
        if(mUserGridList != null) {
            mUserGridList = null;
        }
        mUserGridList = (GridView)findViewById(R.id.template_thumb_gridview);
        mUserGridList.setVisibility(View.VISIBLE);
        mUserGridList.setAdapter(mUserTempAdapter);
        mUserGridList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mUserGridList.setSelector(R.drawable.transparent_bg);
        mUserGridList.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
        mUserGridList.setVisibility(View.VISIBLE);
        mUserGridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position,
                    long id) {
                
                // Passes the clicked position to the adapter, then rebuilds the title from the
                // adapter's check count rather than from the grid's own checked state.
                mUserTempAdapter.setSelectPosition(position);
                if (mLastSelectionModeCallback != null) {
                    final int count = mUserTempAdapter.getCheckCount();
                    String title = String.format(
                            getResources().getQuantityString(R.plurals.selected_message_count,
                                    count), count);
                    mLastSelectionModeCallback.setTitleUpdate(title);
                    mLastSelectionModeCallback.updateActionMode();
                }
            }});
        
        // The action mode is started before the saved selection is restored, so that
        // mLastSelectionModeCallback is set when onSelectDoneUpdate runs.
        gotoDeleteMode();
        
        if(mSelected != null) {
            // Each piece is parsed back as a sketch id and mapped to its current adapter position.
            // A piece that is not an integer makes parseInt throw.
            String[] temp = mSelected.split(";");
            for( int i=0; i<temp.length; i++ ) {
                int sketchid = Integer.parseInt(temp[i]);
                mUserTempAdapter.setSelectPosition(mUserTempAdapter.getPositonBySketchid(sketchid));
            }
            onSelectDoneUpdate(mUserTempAdapter.getCheckCount());
        }
    }

    /**
     * Called from onDestroy. The action-mode callback's onDestroyActionMode calls its own
     * same-named method instead, because the inner method shadows this one.
     */
    private void clearResource() {
        
        if(mUserGridList != null) {
            mUserGridList = null;
        }
        if(mUserTempAdapter != null) {
            mUserTempAdapter.close();
            mUserTempAdapter = null;
        }
        if (mDeletePopup != null) {
            mDeletePopup.dismiss();
            mDeletePopup = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mDeleteHandler != null) {
            // Removing the pending what==0 messages stops the delete loop from running another
            // step after teardown.
            mDeleteHandler.removeMessages(0);
            mDeleteHandler = null;
        }
        mSelectionMode = null;
        mLastSelectionModeCallback = null;
    }

    /**
     * Works on mDeleteIndex, which is the same value the handler passes as position. The adapter's
     * item id for that position serves as the notification id to cancel, as the key for the
     * template directory, and as the id marked deleted in the database.
     */
    private void deleteItem(int position) {

        int currIndex = (int) mUserTempAdapter.getItemId(mDeleteIndex);
        NotificationManager mNotimanager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotimanager.cancel(currIndex);
        String dir = Util.getDirNameByTemplateId(this, currIndex);
        Util.deleteDir(dir);
        Util.setTemplateDbDelete(this, currIndex);
    }
    
    private void showDeletePopup() {
        // Confirming starts deleteProcess, and the negative button simply closes the dialog.
        mDeletePopup = new AlertDialog.Builder(this).setTitle(R.string.delete)
                .setMessage(R.string.memodelete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        deleteProcess();
                    }
                }).setNegativeButton(R.string.cancel, null).create();

        if (SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
            mDeletePopup.setIcon(-2);
        }
        mDeletePopup.show();
        // Clearing the field on dismiss keeps clearResource from dismissing a dialog that is
        // already gone.
        mDeletePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                mDeletePopup = null;
            }
        });
    }
    
    private void deleteProcess() {
        // Set before the handler starts, because the first message checks it.
        mRunning = true;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(SkyPenSetUserThemeDelete.this);
            mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.scrubber_progress_horizontal_holo_light));
            mProgressDialog.setTitle(R.string.delete);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the checked count at the moment the dialog is first built; a reused
            // dialog keeps that value.
            mProgressDialog.setMax(mUserTempAdapter.getCheckCount());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mRunning = false;
                        }
                    });
        }
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
        mDeleteIndex = 0;
        // The position count is captured once, so the loop bound does not change while items are
        // deleted and the list refreshes.
        final int maxSize = mUserTempAdapter.getCount();

        if (mDeleteHandler != null) {
            mDeleteHandler = null;
        }

        // Checks one position per message so the progress dialog can update and be cancelled.
        mDeleteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // For example, with 5 positions and 1 and 3 checked, messages visit indices 0 to
                // 4, progress reaches 2, and the message at index 5 takes the else branch.
                if (mRunning && maxSize > mDeleteIndex) {
                    if (mUserTempAdapter.isSelectedSet(mDeleteIndex)) {
                        deleteItem(mDeleteIndex);
                        mProgressDialog.incrementProgressBy(1);
                    }

                    mDeleteIndex++;
                    // Each step posts the next one instead of looping, which returns control to
                    // the UI thread between deletions.
                    mDeleteHandler.sendEmptyMessage(0);

                } else {
                    mProgressDialog.dismiss();
                    mUserTempAdapter.deselectAll();
                    mUserTempAdapter.refreshList();
                    // Only a run that reached the end ends the action mode, which also finishes
                    // the activity. After a cancel, the activity stays open with the selection
                    // cleared, and the toast is still shown.
                    if (maxSize <= mDeleteIndex) {
                        mLastSelectionModeCallback.onDestroyActionMode(mSelectionMode);
                    }
                    Util.callToast(mToast, R.string.deleted);
                }
            }
        };

        mDeleteHandler.sendEmptyMessage(0);

    }

    /**
     * Needs both the adapter and the grid, which initView creates before calling it. It switches
     * the grid to multiple choice and the adapter to its delete view.
     */
    private void gotoDeleteMode() {

        if (mUserTempAdapter != null && mUserGridList != null) {
            updateSelectionMode(false, true);
            mUserTempAdapter.setDeleteView(true);
            mUserGridList.setLongClickable(false);
            mUserGridList.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            mUserTempAdapter.refreshList();
        }
    }
    
    /**
     * With done set, the current action mode finishes. If an action mode is already active, it is
     * invalidated. Otherwise a new callback is created and the action mode is started.
     */
    public void updateSelectionMode(boolean done, boolean needsUpdate) {

        if (done) {
            finishSelectionMode();
        } else if (isInSelectionMode()) {
            updateSelectionModeView();
        } else {
            mLastSelectionModeCallback = new SelectionModeCallback();
            startActionMode(mLastSelectionModeCallback);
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
        if (mUserTempAdapter != null) {
            mUserTempAdapter.refreshList();
        }
    }
    
    /**
     * mSelectionMode is set in onCreateActionMode and cleared in clearResource and
     * onDestroyActionMode.
     */
    public boolean isInSelectionMode() {
        return mSelectionMode != null;
    }
    
    private void updateSelectionModeView() {
        mSelectionMode.invalidate();
    }
    
    /**
     * Drives the action mode: a title button with a select popup, a delete item, and teardown that
     * finishes the activity.
     */
    private class SelectionModeCallback implements ActionMode.Callback,PopupMenu.OnMenuItemClickListener
        {
        private Button mButton;
        private PopupMenu mPopupMenu;
        private Menu mDrowDownMenu;
        private Menu mMenu;
        public void setTitleUpdate(String count){
            
            if(mButton != null) {
                mButton.setText(count);
            }
        }
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Storing the mode in the activity is what makes isInSelectionMode return true.
            mSelectionMode = mode;
            getMenuInflater().inflate(R.menu.select_action, menu);
            mMenu = menu;
            final View custom = LayoutInflater.from(SkyPenSetUserThemeDelete.this).inflate(
                    R.layout.selectmode_drowdown_view, null);
            mButton = (Button)custom.findViewById(R.id.selection_menu);
            mPopupMenu = new PopupMenu(SkyPenSetUserThemeDelete.this, mButton);
            mDrowDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu);
            mPopupMenu.setOnMenuItemClickListener(this);
            mButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    final int allItems = mUserTempAdapter.getCount();
                    final int count = mUserTempAdapter.getCheckCount();
                    // Shows exactly one of the two popup entries. For example, with 4 items and 4
                    // checked, only deselect-all appears; with 0 to 3 checked, only select-all
                    // appears.
                    if(count > 0){
                        if (count == allItems) 
                        {
                            mDrowDownMenu.findItem(R.id.action_select_all).setVisible(false);
                            mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
                        } 
                        else 
                        {
                            
                            mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
                            mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                        }
                    }
                    else
                    {
                        mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
                        mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                    }
                    
                    mPopupMenu.show();
                }
            });
            mode.setCustomView(custom);
            // A new action mode always starts with a title showing zero; a restored selection
            // updates it afterwards through onSelectDoneUpdate.
            final int count = 0;
            String title = String.format(getResources().getQuantityString(
                    R.plurals.selected_message_count, count), count);
            setTitleUpdate(title);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            
            // Delete is the only action item handled; any other item returns false.
            if ( item.getItemId() == R.id.select_action_delete ) {
                showDeletePopup();
                result = true;       
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This calls the callback's own clearResource, not the activity's. The activity's
            // resources are released later, in onDestroy after finish.
            clearResource();
            mSelectionMode = null;
            finish();
        }
        
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                boolean result = false;
                int allItems;
                switch (arg0.getItemId())
                {
                    case R.id.action_select_all:
                    {
                        // The title count uses the adapter's total item count, because every item
                        // is now checked; without an adapter it shows zero.
                        allItems = 0;
                        if (mUserTempAdapter != null)
                        {

                            mUserTempAdapter.selectAll();
                            final int count = mUserTempAdapter.getCount();
                            allItems = count;
                            for (int i = 0; i < count; i++)
                            {
                                // Grid checked states are set alongside the adapter so the two
                                // stay in agreement.
                                mUserGridList.setItemChecked(i, true);
                            }
                        }
                        String title = String.format(getResources().getQuantityString(
                                R.plurals.selected_message_count, allItems), allItems);
                        setTitleUpdate(title);
                        updateActionMode();
                        result = true;
                    }
                    break;
                    
                    case R.id.action_deselect_all:
                    {
                        // After deselecting, the title always shows zero.
                        allItems = 0;
                        if (mUserTempAdapter != null)
                        {
                            mUserTempAdapter.deselectAll();
                            final int count = mUserTempAdapter.getCount();
                            for (int i = 0; i < count; i++)
                            {
                                mUserGridList.setItemChecked(i, false);
                            }
                        }
                        String title = String.format(getResources().getQuantityString(
                                R.plurals.selected_message_count, allItems), allItems);
                        setTitleUpdate(title);
                        updateActionMode();
                        result = true;
                    }
                    break;
                    
                    default:
                        result = false;
                        break;
                }

                return result;
            }
            
        /**
         * Shows the delete item only while at least one item is checked. mMenu must still be set,
         * so this works only between onCreateActionMode and this callback's clearResource.
         */
        public void updateActionMode()
        {
            final int count;
            if(mUserTempAdapter != null)
            {
                count = mUserTempAdapter.getCheckCount();
                    if(count > 0 )
                    {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    }
                    else
                    {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionMode();
            // The delete item's visibility is adjusted above, yet the method still reports false.
            return false;
        }
        
        /**
         * Drops the button listener and the menu references. Calling setTitleUpdate afterwards is
         * harmless, but updateActionMode would find mMenu null.
         */
        public void clearResource() {
            mButton.setOnClickListener(null);
            mButton = null;
            mPopupMenu = null;
            mDrowDownMenu = null;
            mMenu = null;
        }
    }
}
