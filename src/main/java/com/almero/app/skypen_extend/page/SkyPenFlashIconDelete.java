/*
 * Shows flash icons from SkyPenProvider in a grid that opens straight into a contextual action
 * mode, where the user checks icons and deletes them. Grid clicks update the FlashIconAdapter's
 * selection, and onSelectDoneUpdate then refreshes the action-mode title and the visibility of the
 * delete item. Confirming deletion copies the selected ids and starts mDeleteRunnable on a
 * main-thread Handler, which removes one icon's files and provider row per pass until the list is
 * used up or Cancel is pressed. A content observer refreshes the adapter whenever provider data
 * under the flash icon URI changes, and checked ids survive recreation as a ';'-joined string in
 * the saved state.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FlashIconAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SkyPenFlashIconDelete extends Activity implements FlashIconAdapter.Callback {
    private static final String BUNDLE_KEY_DELETE_MODE = "SkyPenFlashIconList.DeleteMode";
    /**
     * Key under which onSaveInstanceState stores the ';'-joined selected ids and from which
     * restoreInstanceState reads them back.
     */
    private static final String BUNDLE_SELECTED = "SkyPenFlashIconList.Selected";
    /**
     * Set in onCreateActionMode; isInSelectionMode treats any non-null value as being in selection
     * mode.
     */
    private ActionMode mSelectionMode;
    /**
     * Kept so onSelectDoneUpdate and the delete runnable can rewrite the count button and the
     * delete item's visibility of the current action mode.
     */
    private SelectionModeCallback mLastSelectionModeCallback;

    /**
     * Snapshot of the ids to delete, filled by deleteProcess; its size becomes the progress
     * dialog's maximum.
     */
    private List<Integer> mDeleteItem;
    /**
     * Walks mDeleteItem, and each pass of mDeleteRunnable takes one id from it.
     */
    private Iterator<Integer> mDelete;
    private AlertDialog mDeletePopup;
    private Handler mRunner;
    private ProgressDialog mProgressDialog;
    /**
     * Cleared by the progress dialog's Cancel button or when the last id is processed; the
     * runnable checks it before each deletion.
     */
    private boolean mRunning;
    private boolean mPausing;
    private GridView mThumbnail;
    private FlashIconAdapter mUserAdapter;
    /**
     * ';'-joined ids from the saved state, which initView turns back into checked grid items.
     */
    private String mSelected;
    private SketchContentObserver mObserver;

    public interface FlashIconType {
        public static final int DEFAULT_FLASHICON = 0;
        public static final int USER_FLASHICON = 1;
    };

    /**
     * Registered in onCreate on the flash icon URI including descendants, so any change there,
     * including this screen's own deletions, refreshes the adapter. Its Handler is created on the
     * thread that builds it, which is the main thread in onCreate, so onChange runs there.
     */
    private class SketchContentObserver extends ContentObserver {
        public SketchContentObserver() {
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        public void onChange(boolean selfChange) {
            if(mUserAdapter != null) mUserAdapter.refreshList();
        }
    }

    @Override
    protected void onDestroy() {
        mSelectionMode = null;
        mLastSelectionModeCallback = null;
        if(mDeleteItem != null) {
            mDeleteItem.clear();
            mDeleteItem = null;
        }
        mDelete = null;
        if(mDeletePopup != null) {
            mDeletePopup.dismiss();
            mDeletePopup = null;
        }
        mRunner = null;
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mThumbnail = null;
        if(mUserAdapter != null) mUserAdapter.close();
        mUserAdapter = null;
        // Matches the registration in onCreate; without it the resolver would keep a reference to
        // this destroyed activity's observer.
        if(mObserver != null) getContentResolver().unregisterContentObserver(mObserver);
        mObserver = null;
        mSelected = null;

        Window win = getWindow();
        if (win!= null) {
            RecycleUtils.recursiveRecycle(win.getDecorView());
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.skypen_flashicon_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before initView, because initView reads mSelected to re-check the saved items.
        if(savedInstanceState != null) restoreInstanceState(savedInstanceState);

        initView();
        mObserver = new SketchContentObserver();
        getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_FLASHICON_URI, true, mObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selected ids are saved as a ';'-separated list
        StringBuilder selected = new StringBuilder();
        selected.insert(0, "");
        if(mUserAdapter != null && mUserAdapter.getCheckCount() > 0) {
            Iterator<Integer> saveItem = mUserAdapter.getSelectedSet().iterator();
            if(saveItem != null && saveItem.hasNext()) {
                do {
                    int index = saveItem.next();
                    selected.append(index +";");
                } while(saveItem.hasNext());
                mSelected = selected.toString();
                outState.putString(BUNDLE_SELECTED, mSelected);
            }
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
    }

    private void initView() {
        if(mThumbnail != null) mThumbnail = null;
        mThumbnail = (GridView) findViewById(R.id.thumb_gridview);
        mThumbnail.setEmptyView(findViewById(R.id.list_empty_layout));
        // The mode is switched to multiple choice further down, after the action mode starts, so
        // several positions can be checked through setItemChecked.
        mThumbnail.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mThumbnail.setSelector(R.drawable.transparent_bg);
        mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
        mUserAdapter = new FlashIconAdapter(this, true, false , this);
        mThumbnail.setAdapter(mUserAdapter);
        mThumbnail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter records the clicked position, and the title and delete item are then
                // recomputed from its check count.
                mUserAdapter.setSelectPosion(position);
                onSelectDoneUpdate(mUserAdapter.getCheckCount());
            }
        });
        mUserAdapter.setDeleteView(true);
        // No action mode exists yet, so this starts one and the screen opens already in selection
        // mode.
        updateSelectionMode(false);
        mThumbnail.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Ids rather than positions are saved, so each id is mapped back to its current grid
        // position through getPositonByid. The parse cannot meet non-numeric text, because
        // onSaveInstanceState only writes integers.
        if(mSelected != null && mSelected.length() > 0) {
            String[] ids = mSelected.split(";");
            for(int i=0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                mUserAdapter.setSelectPosion(mUserAdapter.getPositonByid(id));
            }
            onSelectDoneUpdate(mUserAdapter.getCheckCount());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The column count is read again from an integer resource, which can take a different
        // value for each configuration, such as orientation.
        if (mThumbnail != null) mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
    }

    private void notSdCardWarnning() {
        Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
        return;
    }

    /**
     * Only ACTION_MEDIA_UNMOUNTED shows the no-SD-card toast; every other action is ignored.
     */
    public void isSdCardAction(String nowAction) {
        if( nowAction.equals( Intent.ACTION_MEDIA_UNMOUNTED) ) {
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mThumbnail.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        switch( item.getItemId() ){
            // The up button leaves with RESULT_CANCELED and deletes nothing.
            case android.R.id.home :
                setResult(RESULT_CANCELED);
                finish();
                break;
            default :
                result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    private void showDeletePopup() {
        // Only the OK button starts deletion, and Cancel just closes the dialog.
        mDeletePopup = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.memodelete).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                deleteProcess();
            }
        }).setNegativeButton(R.string.cancel, null).create();
        if (SkyPenFeature.USE_NEW_DIALOG_COMPONENT)
            mDeletePopup.setIcon(-2);
        mDeletePopup.show();
        // Clearing the field on dismissal stops onDestroy from dismissing a dialog that is already
        // gone.
        mDeletePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                mDeletePopup = null;
            }
        });
    }

    /**
     * Copies the selection into a list of its own, because onDelete calls deselectAll on the
     * adapter before the loop runs. With an empty selection the activity finishes without setting
     * a result. RESULT_OK is set here, before the posted runnable later calls finish.
     */
    private void deleteProcess() {
        if(mDeleteItem == null ) mDeleteItem = new ArrayList<Integer>();
        mDeleteItem.clear();
        Set<Integer> select = mUserAdapter.getSelectedSet();
        if( select.size() > 0 ) {
            for(int noteid : select)
                mDeleteItem.add(noteid);
            onDelete();
            setResult(RESULT_OK);
        } else {
            finish();
        }
    }

    /**
     * Order matters: popupRunDelete reads mDeleteItem's size for the progress maximum, and the
     * flags must be set before the first post. Each pass reposts itself instead of looping, so the
     * UI thread handles input such as the Cancel button between deletions.
     */
    public void onDelete() {
        if (mRunner == null) mRunner = new Handler();
        mDelete = mDeleteItem.iterator();
        mUserAdapter.deselectAll();
        popupRunDelete();
        mRunning = true;
        mPausing = false;
        mRunner.post(mDeleteRunnable);
    }

    private final Runnable mDeleteRunnable = new Runnable() {
        public void run() {
            // Cancelled branch: the leftover ids are dropped, the title goes back to zero, and the
            // list is refreshed, but the activity stays open. Ids already deleted stay deleted.
            if (!mRunning || mPausing) {
                if(mDeleteItem != null) {
                    mDeleteItem.clear();
                    mDeleteItem = null;
                }
                mDelete = null;
                if (mLastSelectionModeCallback != null) {
                    String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, 0), Integer.valueOf(0));
                    mLastSelectionModeCallback.setTitleUpdate(title);
                    mLastSelectionModeCallback.updateActionMode();
                }
                mUserAdapter.refreshList();
                return;
            }
            // Completion branch: for three ids, passes one to three delete and raise the progress
            // to 3 of 3, and the fourth pass finds no next id, shows the toast (duration 0 is
            // LENGTH_SHORT), and finishes.
            if (!mDelete.hasNext()) {
                mRunning = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    Toast.makeText(SkyPenFlashIconDelete.this, R.string.deleted, 0).show();
                }
                finish();
                return;
            }
            int id = mDelete.next();
            deleteById(id);
            // mProgressDialog always exists here, because onDelete creates it before the first
            // post.
            mProgressDialog.incrementProgressBy(1);
            mRunner.post(mDeleteRunnable);
        }
    };

    /**
     * Back and outside taps cannot close the dialog, so the negative button is the only way to
     * stop. It clears mRunning, which takes effect on the runnable's next pass, after the deletion
     * already under way has finished.
     */
    private void popupRunDelete() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.delete);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(mDeleteItem.size());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mRunning = false;
        }});
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
    }

    /**
     * The path column holds ';'-separated file names, each deleted from the user flash icon folder
     * before the row itself is removed by id. If no row matches, no files are touched and the
     * delete of the row matches nothing. File.delete returns false rather than throwing when a
     * file is missing.
     */
    private void deleteById(int id) {
        ContentResolver resolver = getContentResolver();
        // The icon's frame files go with its row.
        Cursor cursor = resolver.query(SkyPenProvider.CONTENT_FLASHICON_URI, new String[] { SkyPenProvider.TAG_FLASHICON_PATH }, "_id = ?", new String[] { String.valueOf(id) }, null);
        if (cursor.moveToFirst()) {
            for (String name : cursor.getString(0).split(";"))
                new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.USER_FLASHICON_PATH, name).delete();
        }
        cursor.close();
        resolver.delete(SkyPenProvider.CONTENT_FLASHICON_URI, "_id = "+id , null);
    }

    /**
     * true ends the action mode; otherwise an active mode is invalidated, which re-runs
     * onPrepareActionMode, or else a new mode is started with a fresh callback.
     */
    public void updateSelectionMode(boolean finish) {
        if (finish) {
            finishSelectionMode();
        } else if (isInSelectionMode()) {
            updateSelectionModeView();
        } else {
            mLastSelectionModeCallback = new SelectionModeCallback();
            startActionMode(mLastSelectionModeCallback);
        }
    }

    private void finishSelectionMode() {
        if ( isInSelectionMode() ) {
            mSelectionMode.finish();
        }
    }

    public boolean isInSelectionMode() {
        return mSelectionMode != null;
    }

    /**
     * Drives the action mode: a custom button shows the checked count and opens a popup with
     * select all and deselect all, and the menu carries the delete action.
     */
    private class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener {
        boolean mClosedByUser = true;
        private Button mButton;
        private Menu mMenu, mDrowDownMenu;
        private PopupMenu mPopupMenu;

        public void setTitleUpdate(String title) {
            if(mButton != null) mButton.setText(title);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSelectionMode = mode;
            getMenuInflater().inflate(R.menu.select_action, menu);
            mMenu = menu;

            View customView = LayoutInflater.from(SkyPenFlashIconDelete.this).inflate(R.layout.selectmode_drowdown_view, null);
            mButton = (Button) customView.findViewById(R.id.selection_menu) ;
            mPopupMenu = new PopupMenu(SkyPenFlashIconDelete.this, mButton);
            mDrowDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu);
            mPopupMenu.setOnMenuItemClickListener(this);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the applicable popup item is shown: for 5 items with 5 checked,
                    // deselect all; with 2 or 0 checked, select all. An empty grid (0 of 0) also
                    // shows select all.
                    int count = mUserAdapter.getCount();
                    int checks = mUserAdapter.getCheckCount();
                    if (checks > 0) {
                        if (checks == count) {
                            mDrowDownMenu.findItem(R.id.action_select_all).setVisible(false);
                            mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
                        } else {
                            mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
                            mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                        }
                    } else {
                        mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
                        mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                    }
                    mPopupMenu.show();
                }
            });
            mode.setCustomView(customView);

            // The title starts at zero; initView's restore later calls onSelectDoneUpdate with the
            // restored count.
            int count = 0;
            String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, count), Integer.valueOf(count));
            setTitleUpdate(title);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            if (item.getItemId() == R.id.select_action_delete) {
                showDeletePopup();
                result = true;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode finishes the whole activity, so this screen never exists
            // outside selection mode.
            finish();
        }

        @Override
        public boolean onMenuItemClick(MenuItem arg0) {
            boolean result = true;
            switch (arg0.getItemId()) {
            case R.id.action_select_all:{
                mUserAdapter.selectAll();
                int count = mUserAdapter.getCount();
                // After select all, the count shown is the adapter's full item count.
                String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, count), Integer.valueOf(count));
                setTitleUpdate(title);
                updateActionMode();
                break;
                }
            case R.id.action_deselect_all:{
                mUserAdapter.deselectAll();
                String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, 0), Integer.valueOf(0));
                setTitleUpdate(title);
                updateActionMode();
                break;
                }
            default:
                result = false;
                break;
            }
            return result;
        }

        public void updateActionMode() {
            if (mMenu != null) {
                // Delete is shown only while at least one item is checked.
                if(mUserAdapter.getCheckCount() > 0)
                    mMenu.findItem(R.id.select_action_delete).setVisible(true);
                else
                    mMenu.findItem(R.id.select_action_delete).setVisible(false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionMode();
            return false;
        }

        /**
         * Ending the selection mode also finishes the activity through onDestroyActionMode; the
         * refresh then reloads the adapter's list.
         */
        public void onDeselectAll() {
            if (isInSelectionMode()) {
                finishSelectionMode();
            }
            if(mUserAdapter != null)mUserAdapter.refreshList();
        }
    }

    private void updateSelectionModeView() {
        mSelectionMode.invalidate();
    }

    /**
     * The plural form is chosen by the count and the same count fills the format, so 1 gets the
     * singular wording and 4 the plural.
     */
    public void onSelectDoneUpdate(int set) {
        if (mLastSelectionModeCallback != null) {
            String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, set), Integer.valueOf(set));
            mLastSelectionModeCallback.setTitleUpdate(title);
            mLastSelectionModeCallback.updateActionMode();
        }
    }

    @Override
    public void flashIconAdapterGetView(int positon, boolean isFlashIconChecked) {
        // Mirrors the adapter's check state for a position onto the GridView's own checked state.
        mThumbnail.setItemChecked(positon, isFlashIconChecked);
    }

}
