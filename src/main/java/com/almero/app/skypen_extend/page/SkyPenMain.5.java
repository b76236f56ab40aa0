package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.adapter.SimpleFolderTitleAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.component.listener.TemplateDialogListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.FolderGridFragment;
import com.almero.app.skypen_extend.fragment.FolderListFragment;
import com.almero.app.skypen_extend.fragment.GalleryFragment;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;
import com.almero.app.skypen_extend.page.customview.SkyPenMainLayout;
import com.almero.app.skypen_extend.page.customview.lFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class SkyPenMain extends Activity implements
    SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SdCardListener,
    TemplateDialogListener,
    FolderGridFragment.Callback, FolderListFragment.Callback,
    GalleryFragment.Callback,
    LockInputFragment.Callback, SkyPenViewFragment.Callback
{

    private String mSearch;
    private FolderGridFragment mFolderThumbList;
    private FolderGridFragment mSubFolderThumbList;
    private FolderListFragment mFolderList;
    private FolderListFragment mSubFolderList;
    private GalleryFragment mThumbGallery;
    private SkyPenViewFragment mView;
    private SkyPenMainLayout mMainLayout;
    private Dialog mLongPopup;
    private EditText mInputNameView;
    private SimpleFolderTitleAdapter mFolderTitleAdapter;
    private SearchView mSearchView;
    private AlertDialog mPasswordDialog;
    private Menu mMenu;
    private int mFolderId;
    private int mFirstPageId;
    private int mSubFirstPageId;
    private int mProcessFolderId;
    private int mLockMode = -1;
    private int mMoveFolderId;
    private int mSketchId;
    private Handler mHandler;
    private boolean mAttachMode;
    private boolean mFolderThumb;
    private Toast mToast;

    /**
     * Accepts only files whose names start with "MemoView" and end in ".jpg". The send methods use
     * it to pick a note's image out of its directory and take the first match only.
     */
    private class fileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if(name.startsWith("MemoView") && name.endsWith(".jpg")) {
                return true;
            }
        return false;
        }
    }

    /**
     * A first page id other than -1 means the selection is in the top-level list; otherwise the
     * sub-folder selection is renamed. Callers pass an already trimmed, non-empty name.
     */
    private void procReNameSave(String name) {
        int id;
        if(mFirstPageId != -1) {
            id = mFirstPageId;
        } else {
            id = mSubFirstPageId;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        Util.setDbUpdate(this, id, values);
        Util.callToast(mToast, R.string.saved);
    }

    /**
     * With initName true, the field is prefilled with the selected item's current name and the
     * rename title is used. Otherwise the field starts empty and the create title is shown.
     */
    private void callRenamePopup(boolean initName) {
        mInputNameView = new EditText(new ContextThemeWrapper(this, R.style.main_theme));
        String name = null;
        if(initName) {
            if(mFirstPageId != -1) {
                if(mFolderThumb) {
                    name = mFolderThumbList.getSketchFileName(mFolderThumbList.getCurrentPos());
                } else {
                    name = mFolderList.getSketchFileName(mFolderList.getCurrentPos());
                }
            } else {
                if(mFolderThumb) {
                    name = mSubFolderThumbList.getSketchFileName(mSubFolderThumbList.getCurrentPos());
                } else {
                    name = mSubFolderList.getSketchFileName(mSubFolderList.getCurrentPos());
                }
            }
            mInputNameView.setText(name);
        }
        // Caps input at 200 characters and shows a toast when the limit is hit.
        mInputNameView.setFilters(new InputFilter[] {new lFilter(200, new lFilter.Callback(){
            public void lFilterMaxLenght() {
                Util.callToast(mToast, R.string.input_limit);
            }})});
        mInputNameView.setSingleLine();
        // Selects the whole prefilled name so the first keystroke replaces it.
        mInputNameView.setSelection(0, mInputNameView.length());
        // A final copy for the text watcher, which keeps OK disabled while the text equals the
        // starting name.
        final String initialName = name;
        final AlertDialog popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme))
        .setView(mInputNameView)
        .setCancelable(true)
        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Whitespace-only input is dropped without saving. The positive button still
                // closes the dialog.
                String folderName = mInputNameView.getText().toString().trim();
                if(folderName.length() == 0) {
                    return;
                }
                procReNameSave(folderName);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        })
        .create();

        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Cleared on dismiss so later callbacks can tell the dialog is gone; the show
                // listener checks for null.
                mInputNameView = null;
            }
        });

        popup.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // BUTTON1 is the positive button. It starts disabled and is enabled only by the
                // text watcher after a real edit.
                Button okButton = popup.getButton(AlertDialog.BUTTON1);
                if(okButton != null) {
                    okButton.setEnabled(false);
                }
                if(mInputNameView != null) {
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    param.setMargins(Util.getPxFromDip(SkyPenMain.this, 14), Util.getPxFromDip(SkyPenMain.this, 12), Util.getPxFromDip(SkyPenMain.this, 14), Util.getPxFromDip(SkyPenMain.this, 13));
                    mInputNameView.setLayoutParams(param);
                }
                mHandler.sendEmptyMessageDelayed(2, 200L);
            }
        });

        this.mInputNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = popup.getButton(AlertDialog.BUTTON1);
                if(okButton != null) {
                    String str = mInputNameView.getText().toString().trim();
                    if(TextUtils.isEmpty(str)) {
                        okButton.setEnabled(false);
                    } else if((initialName != null) && str.equals(initialName)) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                }
            }
        });

        if(initName) {
            popup.setTitle(R.string.change_foldername);
        } else {
            popup.setTitle(R.string.create_foldername);
        }
        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
            popup.setIcon(-2);
        }
        popup.show();
    }

    /**
     * Sends the image of every page under the selected first page. More than one page uses
     * ACTION_SEND_MULTIPLE and exactly one uses ACTION_SEND. Zero pages, or a full storage check,
     * sends nothing.
     */
    private void sendMultiItem() {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            int id;
            if(mFirstPageId != -1) {
                id = mFirstPageId;
            } else {
                id = mSubFirstPageId;
            }
            ArrayList<String> imagePath = Util.getFirstPageData(this, id);
            final int count = imagePath.size();
            if(count > 1) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i = 0; i < count; i++) {
                    String getFileName = imagePath.get(i);
                    File dir = new File(getFileName);
                    // listFiles returns null when the path is not a readable directory. Such pages
                    // are skipped, so the URI list can be shorter than count.
                    File [] files = dir.listFiles(new fileFilter());
                    if(files != null && files.length > 0) {
                        Uri filePathUri = Uri.fromFile(files[0]);
                        uris.add(filePathUri);
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("image/jpeg");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                onCreateChooseMemu(sendIntent, false);
            } else {
                if(count == 1) {
                    String getFileName = imagePath.get(0);
                    File dir = new File(getFileName);
                    File [] files = dir.listFiles(new fileFilter());
                    if(files != null && files.length > 0) {
                        Uri filePathUri = Uri.fromFile(files[0]);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, filePathUri);
                        onCreateChooseMemu(intent, true);
                }
            }
        }
    }
}

    /**
     * Shares the first MemoView jpg of the gallery's current sketch. Nothing happens if no such
     * file exists.
     */
    private void sendItem() {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            String getFileName = mThumbGallery.getSketchName(mThumbGallery.getCurrentPos());
            File dir = new File(getFileName);
            File [] files = dir.listFiles(new fileFilter());
            if(files != null && files.length > 0) {
                Uri filePathUri = Uri.fromFile(files[0]);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, filePathUri);
                onCreateChooseMemu(intent, true);
            }
        }
    }

    /**
     * Cancels any notification posted under the note's id. The directory name is fetched by id
     * before setDbDelete removes the row for that id.
     */
    private void deleteNoteById(int id) {
        NotificationManager mNotimanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotimanager.cancel(id);
        String dir = Util.getDirNameById(this, id);
        Util.deleteDir(dir);
        Util.setDbDelete(this,  id);
    }

    /**
     * Mode 1 is list view and 0 is thumbnail view. Both the top-level and sub-folder views switch
     * together, the menu then offers the other mode, and the choice is saved to config.
     */
    private void changeViewMode() {
        if(SettingInfo.mFolderMode == 1) {
            SettingInfo.mFolderMode = 0;
            changeToFolderThumb();
            changeToSubFolderThumb();
            mFolderThumb = true;
            mMenu.findItem(R.id.action_list_view).setVisible(true);
            mMenu.findItem(R.id.action_thumb_view).setVisible(false);
        } else {
            SettingInfo.mFolderMode = 1;
            changeToFolderList();
            changeToSubFolderList();
            mFolderThumb = false;
            mMenu.findItem(R.id.action_list_view).setVisible(false);
            mMenu.findItem(R.id.action_thumb_view).setVisible(true);
        }
        Util.saveConfig(SkyPenMain.this);
        mMainLayout.setThumbMode(mFolderThumb);
    }

    /**
     * Template mode opens the theme picker under request code 21. Otherwise the template is
     * created directly with the value 1.
     */
    private void gotoCreate(int sketchId, boolean template) {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            if(template) {
                Intent intent = new Intent(this, SkyPenSetTheme.class);
                intent.putExtra("EDIT_ID", sketchId);
                startActivityForResult(intent, 21);
            } else {
                createTemplate(sketchId, 1);
            }
        }
    }

    private void gotoRearrenge(int folderId) {
        Intent intent = new Intent(this, SkyPenDragList.class);
        intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
        startActivityForResult(intent, 6);
    }

    /**
     * Drops the submitted search as soon as the typed text differs from it. Returning false keeps
     * the SearchView's default handling.
     */
    @Override // OnQueryTextListener
    public boolean onQueryTextChange(String newText) {
        if(mSearch != null && !mSearch.equals(newText)) {
            mSearch = null;
        }
        return false;
    }

    /**
     * Stores the query as a suggestion only when no row matches it. With no wildcards, LIKE acts
     * as an equality test, so an existing suggestion is not duplicated. A query containing % or _
     * is still matched as a pattern. A null cursor means no insert.
     */
    @Override // OnQueryTextListener
    public boolean onQueryTextSubmit(String query) {
        boolean insert = false;
        final String[] PROJECTION_DETAIL = new String[] {
                    "_id",
                    "suggest_text_1" };
        final ContentResolver resolver = getContentResolver();
        final String[] args = new String[]{query};
        Cursor cursor = resolver.query(SkyPenProvider.CONTENT_SEARCH_URI, PROJECTION_DETAIL,
                "suggest_text_1 LIKE ?", args, null);
        if(cursor != null ) {
            if(cursor.getCount() == 0) {
                insert = true;
            }
            cursor.close();
        }
        if(insert) {
            final ContentValues values = new ContentValues();
            values.put("suggest_text_1", query);
            Util.searchDbInsert(this, values);
        }
        mSearch = query;
        // The search is applied only to the top-level view matching the current mode, not to the
        // sub-folder lists.
        if(mFolderThumb) {
            mFolderThumbList.setSearch(mSearch);
            mFolderThumbList.listAdapterRefresh();
        } else {
            mFolderList.setSearch(mSearch);
            mFolderList.listAdapterRefresh();
        }
        // Clearing focus hides the soft keyboard after submit.
        mSearchView.clearFocus();
        return false;
    }

    private void updateView() {
        // A sketch id of 0 means no sketch is open, so the view is left alone.
        if(mSketchId != 0) {
            mView.setFolderId(mFirstPageId);
            mView.setSketchId(mSketchId);
            mView.reFresh();
        }
    }

    private void showSubFolderLongClickPopup() {
        // Long-press menus are suppressed in attach mode. The lock state is read from the fragment
        // for the current view mode.
        if(!mAttachMode) {
            int lock;
            if(mFolderThumb) {
                lock = mSubFolderThumbList.getSketchLock(mSubFolderThumbList.getCurrentPos());
            } else {
                lock = mSubFolderList.getSketchLock(mSubFolderList.getCurrentPos());
            }
            showFirstPageMenuPopup(lock);
        }
    }

    private void showFolderLongClickPopup() {
        if(!mAttachMode) {
            int lock;
            if(mFolderThumb) {
                lock = mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos());
            } else {
                lock = mFolderList.getSketchLock(mFolderList.getCurrentPos());
            }
            showFirstPageMenuPopup(lock);
        }
    }

    /**
     * Builds the long-press menu from the selection's state. The click handler matches entries by
     * label text rather than by position, because the set of entries varies.
     */
    private void showFirstPageMenuPopup(int folderlock) {
        int id, pageCount;
        boolean folderMove;
        if(mFirstPageId != -1) {
            id = mFirstPageId;
            // At top level, moving is offered inside a folder (id > 0) or when at least one folder
            // exists to move into. Inside a sub-folder it is always offered.
            pageCount = Util.getNoteCountByFolderId(this, mFolderId);
            if(mFolderId > 0) {
                folderMove = true;
            } else {
                if(mFolderThumb) {
                    if(mFolderThumbList.getFolderCount() > 0) {
                        folderMove = true;
                    } else {
                        folderMove = false;
                    }
                } else {
                    if(mFolderList.getFolderCount() > 0) {
                        folderMove = true;
                    } else {
                        folderMove = false;
                    }
                }
            }
        } else {
            pageCount = Util.getNoteCountByFolderId(this, mProcessFolderId);
            id = mSubFirstPageId;
            folderMove = true;
        }

        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add(getString(R.string.note_export));
        menuList.add(getString(R.string.change_foldername));
        menuList.add(getString(R.string.cover_edit_title));
        if(SkyPenFeature.USE_SDCARD_STORAGE) {
            menuList.add(getString(R.string.sendtitle));
        }
        menuList.add(getString(R.string.delete));
        // Lock entries appear only while passwords are enabled. A lock value of 0 offers "lock"
        // and anything else offers "unlock", so exactly one of them is shown.
        if(!SettingInfo.mPassword_off) {
            if(folderlock == 0) {
                menuList.add(getString(R.string.lock));
            } else {
                menuList.add(getString(R.string.unlock));
            }
        }
        if(folderMove) {
            menuList.add(getString(R.string.move_folder));
        }
        // Separation needs the first page to have further pages. Join needs more than one note in
        // the folder. For example, with 3 notes and extra pages, both entries are added.
        if(Util.getCountByFirstPageId(this, id) > 0 ) {
            if(pageCount > 1) {
                menuList.add(getString(R.string.join));
                menuList.add(getString(R.string.separation));
            } else {
                menuList.add(getString(R.string.separation));
            }
        } else {
            if(pageCount > 1) {
                menuList.add(getString(R.string.join));
            }
        }
        if(SkyPenFeature.USE_SECRET_BOX) {
            menuList.add(getString(R.string.secret_move));
        }
        final String [] list = new String [menuList.size()];
        final boolean [] sets = new boolean [menuList.size()];
        for (int index = 0; index < menuList.size(); index ++) {
            list[index] = menuList.get(index);
            sets[index] = true;
        }

        final SimpleAdapter adapter =  new SimpleAdapter(this, list, sets);
        mLongPopup = new AlertDialog.Builder(SkyPenMain.this)
            .setTitle(R.string.menu)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String selectItem = list[which];
                if(selectItem.equals(getString(R.string.note_export))) {
                    showExportMenuPopup();
                } else if(selectItem.equals(getString(R.string.change_foldername))) {
                    callRenamePopup(true);
                } else if(selectItem.equals(getString(R.string.cover_edit_title))) {
                    // When neither a top-level nor a sub-folder first page is selected, the
                    // folder's own cover is edited instead.
                    if(mFirstPageId == -1 && mSubFirstPageId == -1) {
                        gotoFolderCoverEdit(false);
                    } else {
                        gotoCoverEdit();
                    }
                } else if(selectItem.equals(getString(R.string.sendtitle))) {
                    sendMultiItem();
                } else if(selectItem.equals(getString(R.string.delete))) {
                    deleteFirstPage();
                } else if(selectItem.equals(getString(R.string.lock))) {
                    // With a password set, it is asked for under mode 3. Otherwise the user is
                    // sent to set one (request 18), and mode 3 is remembered so the result can
                    // finish the lock.
                    if(SettingInfo.mPassword != null && SettingInfo.mPassword.length()> 0) {
                        showPasswordInput(R.string.lock, 3);
                    } else {
                        mPasswordDialog = new AlertDialog.Builder(SkyPenMain.this)
                        .setTitle(R.string.lock)
                        .setMessage(R.string.password_setting_messsage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
                                startActivityForResult(intent, 18);
                                mLockMode = 3;
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                          mPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                mPasswordDialog = null;
                            }
                        });
                        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
                            mPasswordDialog.setIcon(-2);
                        }
                        mPasswordDialog.show();
                    }
                } else if(selectItem.equals(getString(R.string.unlock))) {
                    procFirstPageLock(false);
                    Util.callToast(mToast, R.string.do_unlock);
                } else if(selectItem.equals(getString(R.string.move_folder))) {
                    showFolderMoveMenuPopup();
                } else if(selectItem.equals(getString(R.string.join))) {
                    procSketchToPages();
                } else if(selectItem.equals(getString(R.string.separation))) {
                    AlertDialog popup = new AlertDialog.Builder(SkyPenMain.this)
                    .setTitle(R.string.separation)
                    .setMessage(R.string.separation_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            procPagesToSketch();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
                    if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
                        popup.setIcon(-2);
                    }
                    popup.show();
                } else if(selectItem.equals(getString(R.string.secret_move))) {
                    // startActivityForResult throws when nothing handles this action. A toast is
                    // shown instead of crashing.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.almero.app.safebox.lockscreen");
                        startActivityForResult(intent, 25);
                    } catch(Exception e) {
                        Util.callToast(mToast, R.string.not_excute_app);
                    }
                }
            }
        }).create();
        mLongPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mLongPopup = null;
            }
        });
        mLongPopup.show();
    }

    private void showFolderMoveMenuPopup() {
        // Any adapter from an earlier move popup is closed before a new one is built for the
        // current folder.
        if(mFolderTitleAdapter != null) {
            mFolderTitleAdapter.close();
            mFolderTitleAdapter = null;
        }

        int folderid;
        if(mFirstPageId != -1) {
            folderid = mFolderId;
        } else {
            folderid = mProcessFolderId;
        }
        mFolderTitleAdapter = new SimpleFolderTitleAdapter(this, folderid);
        Dialog popup = new AlertDialog.Builder(SkyPenMain.this)
        .setTitle(getString(R.string.move_folder))
        .setAdapter(mFolderTitleAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A locked target folder needs its password first. Its id is kept in mMoveFolderId
                // for the password step (mode 12), and the move does not happen here.
                if(mFolderTitleAdapter.getLock(which)) {
                    mMoveFolderId = (int)mFolderTitleAdapter.getItemId(which);
                    showPasswordInput(R.string.folder_lock, 12);
                } else {
                    int id;
                    if(mFirstPageId != -1) {
                        id = mFirstPageId;
                    } else {
                        id = mSubFirstPageId;
                    }
                    // An unlocked target is moved into immediately, using the same top-level or
                    // sub-folder rule as rename.
                    Util.setMoveFolder(SkyPenMain.this, id, (int)mFolderTitleAdapter.getItemId(which));
                    Util.callToast(mToast, R.string.move_folder_complete);
                }
            }
        }).create();
        popup.show();
    }
}
