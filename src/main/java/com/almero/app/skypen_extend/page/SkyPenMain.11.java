package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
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

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SdCardListener, TemplateDialogListener, FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback, LockInputFragment.Callback, SkyPenViewFragment.Callback {

    private SkyPenMainLayout mMainLayout;

    private boolean mFolderThumb;
    // 0: folder mode, 1: memo mode
    private int mViewState = -1;
    /**
     * The value -1 means no first page is set. Export and move then fall back to mSubFirstPageId.
     */
    private int mFirstPageId;
    private int mSubFirstPageId;
    private int mSketchId;
    private boolean mRunning;

    /**
     * Holds at most one export chain. Each new PDF export replaces it.
     */
    private Handler mExportFilehandler;
    
    private FolderGridFragment mFolderThumbList;
    private FolderListFragment mFolderList;
    private GalleryFragment mThumbGallery;
    private ProgressDialog mProgressDialog;
    private Toast mToast;
    private ActionMode mSelectionMode;

    public void onSketchpadGalleryFragmentRearrangeButtonClick() {
        mMainLayout.showWidePane();
        gotoRearrenge(mFirstPageId);
    }

    public void onMemoViewPageClick() {
        // The wide list pane is shown only when the gallery holds more than one page.
        if (mThumbGallery.getCount() > 1) {
            mMainLayout.showWideListPane();
        }
    }
    
    private void showExportMenuPopup() {
    	// The popup opens only when checkEmptySdcardSpace returns false. Otherwise a storage-full
    	// toast is shown.
    	if (!Util.checkEmptySdcardSpace()) {
            ArrayList<String> menuList = new ArrayList<String>();
            menuList.add(getResources().getText(R.string.jpg_file).toString());
            menuList.add(getResources().getText(R.string.pdf_file).toString());
            if (SkyPenFeature.USE_PSF_FILE) {
                menuList.add(getResources().getText(R.string.psf_file).toString());
            }

            String[] list = new String[menuList.size()];
            boolean[] sets = new boolean[menuList.size()];

            for (int index = 0;index < menuList.size();index++) {
                list[index] = menuList.get(index);
                sets[index] = true;
            }

            SimpleAdapter adapter = new SimpleAdapter(this, list, sets);
            
            Dialog popup = new AlertDialog.Builder(this)
            .setTitle(R.string.note_export)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which follows the order of menuList. If entries are added or reordered, both
                    // places must change together. Index 2 exists only when USE_PSF_FILE is set.
                    if (which == 0) {
                        exportJpgFile();
                    } else if (which == 1) {
                    	exportPdfFileInit();
                    } else if (which == 2) {
                        exportPsfFile();
                    }
                }
            })
            .create();

            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            
            popup.show();
            
        } else {
            Util.callToast(mToast, R.string.internal_full);
        }
    }

    public static class SearchListAdapter extends CursorAdapter implements Filterable {
        public static final String[] PROJECTION_DETAIL = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
        };

        /**
         * This indexes PROJECTION_DETAIL, so column 1 is SUGGEST_COLUMN_TEXT_1. _ID must stay in
         * column 0 because CursorAdapter requires an _id column.
         */
        private static final int COLUMN_DISPLAY_NAME = 1;

        private ContentResolver mContent;

        public SearchListAdapter(Context context, Cursor c) {
            super(context, c);
            mContent = context.getContentResolver();
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line,
                    parent, false);
            view.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            return view;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            final TextView text = (TextView) view;

            text.setText(cursor.getString(COLUMN_DISPLAY_NAME));
        }

        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(COLUMN_DISPLAY_NAME);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            final FilterQueryProvider filter = getFilterQueryProvider();
            final Cursor cursor;
            // A filter provider, when set, overrides the built-in query.
            if (filter != null) {
                cursor = filter.runQuery(constraint);
            } else if (constraint != null) {
                // This is a prefix match. The constraint "ab" becomes "ab%", and names starting
                // with ab are returned in ascending order.
                final String where = SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?";
                final String[] whereArgs = new String[] {
                        constraint.toString() + '%'
                };
                final String order = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";

                cursor = mContent.query(SkyPenProvider.CONTENT_SEARCH_URI,
                        PROJECTION_DETAIL, where, whereArgs, order);
            } else {
                // A null constraint with no filter provider falls back to CursorAdapter's default,
                // which returns the current cursor.
                cursor = super.runQueryOnBackgroundThread(constraint);
            }
            return cursor;
        }
    }
    
    private void exportPdfFileInit() {
		int id;
		if (mFirstPageId != -1) {
			id = mFirstPageId;
		} else {
			id = mSubFirstPageId;
		}
		ArrayList<String> imagePath = Util.getFirstPageData(this, id);
		final int count = imagePath.size();
		final String[] inputArray = new String[count];
		for (int i = 0; i < count; i++) {
			String getFileName = imagePath.get(i);
			inputArray[i] = getFileName + "/" + "MemoView" + ".jpg";
		}
		String filePath = SkyPenConst.SKYPEN_PATH + "/" + "/temp";
		// The temp folder is emptied before copying, so NoteN.jpg files left from an earlier
		// export are not mixed into this one.
		Util.removeFolder(filePath);
		File file = new File(filePath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		mRunning = true;
		// The handler counts progress on mProgressDialog. If the dialog is null when the first
		// message arrives, the export only deletes the temp folder.
		popupRunExportJpg(inputArray.length);

		// Pending messages of an earlier export are dropped first. Otherwise two chains would copy
		// into the same temp folder and advance the same dialog.
		if (mExportFilehandler != null) {
			mExportFilehandler.removeMessages(0);
			mExportFilehandler = null;
		}
		// copies one page per message, from the last page to the first, then builds the PDF
		mExportFilehandler = new Handler() {
			public void handleMessage(Message msg) {
				// The chain stops, and the temp folder is deleted, when mRunning is false or the
				// progress dialog is gone. Nothing else sends the next message.
				if (mRunning) {
					if (mProgressDialog != null) {
						String filePath = SkyPenConst.SKYPEN_PATH + "/"
								+ "/temp";
						// Pages are copied from last to first. The current page index comes from
						// the progress count. With 3 pages, progress 0, 1 and 2 give indexes 2, 1
						// and 0. Progress 3 gives -1, which ends the copying and starts the PDF
						// build. With 0 pages, the first message already gives -1, so
						// exportPdfFile gets an empty array.
						int index = inputArray.length - mProgressDialog.getProgress() - 1;
						if (index >= 0) {
							String destFilePath = filePath + "/" + "Note" + index + ".jpg";
							File srcFile = new File(inputArray[index]);
							File destFile = new File(destFilePath);
							// The entry is replaced with the temp path before the copy runs. After
							// the last page, inputArray holds only the NoteN.jpg copies, and these
							// are what exportPdfFile receives.
							inputArray[index] = destFilePath;

							if (Util.copyFile(srcFile, destFile)) {
								mProgressDialog.incrementProgressBy(1);
								mExportFilehandler.sendEmptyMessage(0);
							} else {
								mProgressDialog.dismiss();
								mProgressDialog = null;
								Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/"
										+ "/temp");
								Util.callToast(mToast, R.string.file_savefail);
							}
						} else {
							mProgressDialog.dismiss();
							mProgressDialog = null;
							exportPdfFile(inputArray);
						}
					} else {
						Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
					}
				} else {
					Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
				}
			};
		};
		mExportFilehandler.sendEmptyMessage(0);
	}

    private void exportSecretBox() {
        if (Util.getMoveServiceExsit(this)) {
            Util.callToast(mToast, R.string.not_use_service);
        } else {
            // The move service takes an array. Here it gets just the current note, and only when
            // no move service is already running.
            int[] noteId = new int[1];
            if (mFirstPageId != -1) {
                noteId[0] = mFirstPageId;
            } else {
                noteId[0] = mSubFirstPageId;
            }

            Util.callMoveService(this, noteId);
        }
    }
    
    @Override
    public void onMemoViewMoveVnote( int folderId ) {
    }

    @Override
    public void onMemoViewUpdateFolderId(int folderId, int sketchId) {
    }

    @Override
    public void onMemoMenuClick() {

    }
    
    @Override
    public void onMemoRefreshList() {
        // mFolderThumb selects the grid or the list, matching whichever one is in use. The null
        // check skips refreshing before that fragment exists.
        if (mFolderThumb) {
           if (mFolderThumbList != null) mFolderThumbList.refreshList();
        } else {
	       if (mFolderList != null) mFolderList.refreshList();
        }
    }

    @Override
    public void onMemoDelete() {
    }

    /**
     * Precondition: pageDir holds at least one directory, because pageDir[0] becomes the
     * first-page row. Every other directory is inserted as a sub-page that points back to it
     * through firstpage_id.
     */
    private void insertDbPsfPageNote(String[] pageDir, String makeNoteName, int folderId) {

        File coverFile = new File(pageDir[0] + "/" + "cover.png");

        ContentValues values = new ContentValues();

        String path = Util.getFilePath(pageDir[0], 0);

        values.put("dir", pageDir[0]);
        values.put("path", path);
        values.put("name", makeNoteName);
        values.put("folder_id", folderId);

        if (coverFile.exists()) {
            values.put("cover", coverFile.getPath());
        }

        // Only the last inserted row may send an update notification. With 3 directories, rows 0
        // and 1 get not_send_update_noti and row 2 does not. With a single directory, the first
        // row is not flagged.
        if (pageDir.length > 1) {
            values.put("not_send_update_noti", true);
        }

        Uri uri = Util.setDbInsert(this, values);

        // The id of the first-page row is read from the insert URI. Every sub-page row stores it
        // as firstpage_id.
        int pageFirstID = (int)ContentUris.parseId(uri);
        Util.changeFolderPermission(pageDir[0]);

        // The name is fetched once, so every sub-page gets the same default name. Only the first
        // page keeps makeNoteName and the cover.
        String subName = Util.getDefaultNoteName();

        for (int index = 1;index < pageDir.length;index++) {
            values = new ContentValues();
            // Sub-pages are numbered from 1. The first-page row gets no page_number.
            values.put("page_number", index);
            values.put("firstpage_id", pageFirstID);
            values.put("folder_id", folderId);

            path = Util.getFilePath(pageDir[index], 0);

            values.put("dir", pageDir[index]);
            values.put("name", subName);
            values.put("path", path);

            if (pageDir.length > index + 1) {
                values.put("not_send_update_noti", true);
            }

            Util.setDbInsert(this, values);
            Util.changeFolderPermission(pageDir[index]);
        }
    }
    
    public class DrawResultEvent extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, and 0 means the value was not sent. The key names must
            // match the sender exactly as spelled.
            int folderId = intent.getIntExtra("FIRST_PGAE_INDEX" , 0);
            int sketchId = intent.getIntExtra("INDEX" , 0);
            
            if (folderId != 0) {
            	mFirstPageId = folderId;
                // Clearing the sub id makes later exports and moves use mFirstPageId.
                mSubFirstPageId = -1;
                
                if (mFolderThumb) {
                    mFolderThumbList.setCurrentPosBySketchId(mFirstPageId);
                } else {
                    mFolderList.setCurrentPosBySketchId(mFirstPageId);
                }
                
                if (mThumbGallery != null) {
                    mThumbGallery.setFolderId(mFirstPageId);
                    mThumbGallery.listAdapterRefresh();
                }
            }
            // If no sketch id is sent, mSketchId keeps its previous value.
            if (sketchId != 0) {
                mSketchId = sketchId;
            }
            // In memo mode the gallery jumps to the sketch. In any other state the view returns to
            // folder mode.
            if (mViewState == 1) {
                if (mThumbGallery != null) {
                    mThumbGallery.setCurrentPosBySketchId(mSketchId, true);
                }
            } else {
                gotoFolderMode(false);
            }
        }
    }
    
    /**
     * Accepts the per-page image name, for example MemoView.jpg, which is the same name
     * exportPdfFileInit reads from each page directory.
     */
    private class fileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return (name.startsWith("MemoView") && name.endsWith(".jpg"));
        }
    }
    
    private class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener {
        private PopupMenu mPopupMenu;
        private Button mButton;
        /**
         * When true, destroying the action mode also clears every check.
         */
        boolean mClosedByUser = true;
        private Menu mMenu;
        private Menu mDrowDownMenu;

        public void setTitleUpdate(String title) {
            if (mButton != null) {
                mButton.setText(title);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // This stays set while the selection mode is open and is cleared in
            // onDestroyActionMode.
            mSelectionMode = mode;
            getMenuInflater().inflate(R.menu.select_action, menu);
            mMenu = menu;
            LayoutInflater inflater = LayoutInflater.from(SkyPenMain.this);
            View customView = inflater.inflate(R.layout.selectmode_drowdown_view, null);
            mButton = (Button)customView.findViewById(R.id.selection_menu);
            mPopupMenu = new PopupMenu(SkyPenMain.this, mButton);
            mDrowDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu);
            mPopupMenu.setOnMenuItemClickListener(this);
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int count = 0;
                    int checkCount = 0;
                    if (mViewState == 0) {
                        if (mFolderThumb) {
                            count = mFolderThumbList.getCount();
                            checkCount = mFolderThumbList.getCheckItemCount();
                        } else {
                            count = mFolderList.getCount();
                            checkCount = mFolderList.getCheckItemCount();
                        }
                        
                        // Exactly one of select all and deselect all is visible. Deselect all
                        // appears only when every item is checked. An empty list gives count 0 and
                        // checkCount 0, so select all is shown.
                        if (checkCount > 0) {
                            if (checkCount == count) {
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
                    } else {
                        if (mFolderThumb) {
                            count = mFolderThumbList.getCount();
                            checkCount = mFolderThumbList.getCheckItemCount();
                        } else {
                            count = mFolderList.getCount();
                            checkCount = mFolderList.getCheckItemCount();
                        }
                        
                        if (checkCount > 0) {
                            if (checkCount == count) {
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
                    }
                    mPopupMenu.show();
                }
            });

            mode.setCustomView(customView);
            // The mode always opens with a title of 0 selected, whatever is already checked.
            int count = 0;

            String title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, count),
                        Integer.valueOf(count));

            setTitleUpdate(title);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.select_action_delete:
                    // Delete is ignored while mRunning is set.
                    if (!mRunning) {
                        deleteFolderProcess();
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mPopupMenu.dismiss();
            mButton.setOnClickListener(null);
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
            gotoNormalMode();
        }

        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            int count = 0;
            String title = "";
            switch(item.getItemId()) {
            case R.id.action_select_all:
                // update selected item
                if (mViewState == 0) {
                    if (mFolderThumb) {
                        mFolderThumbList.selectAll();
                        count = mFolderThumbList.getCount();
                    } else {
                        mFolderList.selectAll();
                        count = mFolderList.getCount();
                    }
                } else {
                    if (mFolderThumb) {
                        mFolderThumbList.selectAll();
                        count = mFolderThumbList.getCount();
                    } else {
                        mFolderList.selectAll();
                        count = mFolderList.getCount();
                    }
                }
                
                title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, count),
                        Integer.valueOf(count));
                setTitleUpdate(title);

                updateActionMode();
                break;

            case R.id.action_deselect_all:
                // Items are unchecked only in folder or memo mode. The title is reset to 0 in
                // every case.
                if (mViewState == 0 || mViewState == 1) {
                    if (mFolderThumb) {
                        mFolderThumbList.deselectAll();
                    } else {
                        mFolderList.deselectAll();
                    }
                }
                title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, 0),
                        Integer.valueOf(0));
                setTitleUpdate(title);
                updateActionMode();
                break;

            default:
                result = false;
                break;
            }
            return result;
        }

        /**
         * The delete action is visible only while at least one item is checked.
         */
        public void updateActionMode() {
            if (mViewState == 0) {
                if (mFolderThumb) {
                    if (mFolderThumbList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                } else {
                    if (mFolderList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                }
            } else {
                if (mFolderThumb) {
                    if (mFolderThumbList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                } else {
                    if (mFolderList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                }
            }
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionMode();
            // Visibility is changed directly on the stored menu, so this reports that no further
            // update is needed.
            return false;
        }
    }

}
