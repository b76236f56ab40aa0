package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.SharedListAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.component.listener.TemplateDialogListener;
import com.almero.app.skypen_extend.fragment.FolderGridFragment;
import com.almero.app.skypen_extend.fragment.FolderListFragment;
import com.almero.app.skypen_extend.fragment.GalleryFragment;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;
import java.util.Collections;
import java.util.List;

public class SkyPenMain extends Activity implements
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		SdCardListener, TemplateDialogListener,
		FolderGridFragment.Callback, FolderListFragment.Callback,
		GalleryFragment.Callback, LockInputFragment.Callback,
		SkyPenViewFragment.Callback {

	private Menu mMenu = null;

	private boolean mWideDisplay = false;

	private String mSearch = null; // searchview text
	private Toast mToast;
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	private boolean mSearching = false;

	// fragment variable
	private FolderListFragment mFolderList = null;
	private FolderListFragment mSubFolderList = null;
	private GalleryFragment mThumbGallery = null;
	private FolderGridFragment mFolderThumbList = null;
	private FolderGridFragment mSubFolderThumbList = null;
	private SkyPenViewFragment mView = null;
	private ImageButton mViewFavorit = null;

	private int mFirstPageId;
	private int mFolderId;
	private int mProcessFolderId;
	private boolean mFolderThumb = false;

	private boolean mLoadSd = false;
	private Uri mShared_uri = null;
	private boolean mClick = false;
	private Dialog mSharePopup = null;

	/**
	 * Offers the targets that can handle shareIntent. No targets: the temporary shared file in
	 * mShared_uri is deleted. One target: it is started at once. Several: a chooser dialog is
	 * shown. When single is true, EXTRA_STREAM is swapped for the result of shareFileSave just
	 * before launch.
	 */
	public void onCreateChooseMemu(Intent shareIntent, boolean single) {
		PackageManager mPm = getPackageManager();
		// Reset here and set only by startResolvedActivity, so the dismiss listener can tell
		// whether a target was actually launched.
		mClick = false;
		// The copy gets the chosen component and stream set on it, so shareIntent itself is left
		// unchanged.
		final Intent resolvedIntent = new Intent(shareIntent);
		final List<ResolveInfo> list = mPm.queryIntentActivities(shareIntent, 0);
        if (list.size() > 0) {
        	if (list.size() > 1) {
        		// Sorted before any removal, so the chooser lists the remaining targets
        		// alphabetically by label.
        		Collections.sort(list, new ResolveInfo.DisplayNameComparator(mPm));
        		int pos = 0;
        		// The entry labelled "Picasa" is dropped only for multi-item shares. Only the
        		// first match is removed because of the break.
        		if (!single) {
        			for (pos = 0; pos < list.size(); pos++) {
                		ResolveInfo ri = list.get(pos);
                		if (ri.loadLabel(mPm).subSequence(0, ri.loadLabel(mPm).length()).equals("Picasa")){
		        			list.remove(pos);
		        			break;
        				}
                	}
        		}
        		
        		// The first activity from this package is always hidden from the chooser.
        		for (pos = 0; pos < list.size(); pos++) {
            		ResolveInfo ri = list.get(pos);
            		if (ri.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
	        			list.remove(pos);
	        			break;
    				}
            	}
        		
        		// This app is never offered as a target of its own share. Only its first matching
        		// activity is removed.
        		for (pos = 0; pos < list.size(); pos++) {
            		ResolveInfo ri = list.get(pos);
            		if (ri.activityInfo.packageName.equals(getPackageName())) {
	        			list.remove(pos);
	        			break;
    				}
            	}
        		
        		// items and itemsDrawble stay index-aligned with list, so the "which" passed to
        		// onClick picks list.get(which).
        		CharSequence[] items = new CharSequence[list.size()];
        		Drawable[] itemsDrawble = new Drawable[list.size()];
        		for (pos = 0; pos < list.size(); pos++) {
        			ResolveInfo ri = list.get(pos);
        			items[pos] = ri.loadLabel(mPm).subSequence(0, ri.loadLabel(mPm).length());
        			itemsDrawble[pos] = ri.loadIcon(mPm);
        		}
        		
                final SharedListAdapter adapter = new SharedListAdapter(SkyPenMain.this, items, itemsDrawble); 
                mSharePopup = new AlertDialog.Builder(SkyPenMain.this)
                .setTitle(R.string.sendtitle)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
                        	// For a single share the stream is saved through shareFileSave first,
                        	// and the returned Uri is what the target receives.
                        	if (single) {
                        		Uri temp = (Uri)resolvedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        						Uri share_uri = shareFileSave(temp);
        						resolvedIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
                        	}
                    		startResolvedActivity(resolvedIntent, list.get(which));
                    	} catch (Exception e) {
                			Util.callToast(mToast, R.string.not_excute_app);
                		}
                    }
                })
                .create();
                
                mSharePopup.show();
                // The listener is attached after show(). It runs on every dismiss, whether or not
                // a target was picked, and clears mSharePopup.
                mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// drop the temporary shared file when no target was picked
						if (!mClick) {
							if (mShared_uri != null) {
    							ContentResolver cr = getContentResolver();
    							cr.delete(mShared_uri, null, null);
    						}
    						mShared_uri = null;
						}
						mSharePopup = null;
					}
            		
               	});
        	} else {
        		// With exactly one handler there is no chooser, and for a single share the stream
        		// is passed on without calling shareFileSave.
        		startResolvedActivity(resolvedIntent, list.get(0));
        	}
        } else {
        	// No handler at all: the temporary shared file is deleted straight away.
        	if (mShared_uri != null) {
        		ContentResolver cr = getContentResolver();
				cr.delete(mShared_uri, null, null);
    		}
    		mShared_uri = null;
        }
	}
	
	/**
	 * Marks the share as consumed before launching, so the dismiss listener keeps mShared_uri.
	 */
	private void startResolvedActivity(Intent aIntent, ResolveInfo aInfo) {
		mClick = true;
		ActivityInfo pInfo = aInfo.activityInfo;
		aIntent.setComponent(new ComponentName(
				pInfo.applicationInfo.packageName, pInfo.name));
		startActivity(aIntent);
	}

	private void changeToFolderList() {
		// Reuses a fragment already attached under this tag, for example after the activity is
		// recreated, and creates one only if none exists. The list and grid views share
		// folderFrameLayout, so each replaces the other.
		mFolderList = (FolderListFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadFolderListFragment");
		if (mFolderList == null) {
			mFolderList = new FolderListFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.folderFrameLayout, mFolderList,
					"SketchPadMain.SketchpadFolderListFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		// Always true here. The setters run on every call, so a reused fragment picks up the
		// current folder, search and SD state.
		if (mFolderList != null) {

			// Records that the list view is now showing; the search collapse listener uses this to
			// choose which fragment to refresh.
			mFolderThumb = false;
			mFolderList.setCallback(this);
			mFolderList.setFolderId(mFolderId);
			mFolderList.setSketchId(mFirstPageId);
			mFolderList.setProcessFolderId(mProcessFolderId);
			mFolderList.setSearch(mSearch);
			mFolderList.setLoadSD(mLoadSd);
			mFolderList.setSubFolder(false);
			mFolderList.setWideDisplay(mWideDisplay);
		}
	}

	private void changeToSubFolderList() {
		// Sub views share listFrameLayout and list the contents of mProcessFolderId. They are
		// always wide and are refreshed immediately.
		mSubFolderList = (FolderListFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadSubFolderListFragment");
		if (mSubFolderList == null) {
			mSubFolderList = new FolderListFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.listFrameLayout, mSubFolderList,
					"SketchPadMain.SketchpadSubFolderListFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mSubFolderList != null) {

			// A separate callback object is used so that events from the sub list are kept apart
			// from the main folder list.
			mSubFolderList.setCallback(subFolderListCallback);
			mSubFolderList.setFolderId(mProcessFolderId);
			mSubFolderList.setLoadSD(mLoadSd);
			mSubFolderList.setSubFolder(true);
			mSubFolderList.setWideDisplay(true);
			mSubFolderList.listAdapterRefresh();
		}
	}

	private void changeToFolderThumb() {
		mFolderThumbList = (FolderGridFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadFolderGridFragment");

		if (mFolderThumbList == null) {
			mFolderThumbList = new FolderGridFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.folderFrameLayout, mFolderThumbList,
					"SketchPadMain.SketchpadFolderGridFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mFolderThumbList != null) {

			// Records that the grid view is showing, for the search collapse listener.
			mFolderThumb = true;
			mFolderThumbList.setCallback(this);
			mFolderThumbList.setFolderId(mFolderId);
			mFolderThumbList.setSketchId(mFirstPageId);
			mFolderThumbList.setProcessFolderId(mProcessFolderId);
			mFolderThumbList.setSearch(mSearch);
			mFolderThumbList.setLoadSD(mLoadSd);
			mFolderThumbList.setSubFolder(false);
			mFolderThumbList.setWideDisplay(mWideDisplay);
		}
	}

	private void changeToSubFolderThumb() {
		mSubFolderThumbList = (FolderGridFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadSubFolderGridFragment");

		if (mSubFolderThumbList == null) {
			mSubFolderThumbList = new FolderGridFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.listFrameLayout, mSubFolderThumbList,
					"SketchPadMain.SketchpadSubFolderGridFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mSubFolderThumbList != null) {

			mSubFolderThumbList.setCallback(subFolderGridCallback);
			mSubFolderThumbList.setFolderId(mProcessFolderId);
			mSubFolderThumbList.setSubFolder(true);
			mSubFolderThumbList.setWideDisplay(true);
			mSubFolderThumbList.setLoadSD(mLoadSd);
			mSubFolderThumbList.listAdapterRefresh();
		}
	}

	private void initThumbGallery() {
		
		mThumbGallery = (GalleryFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadGalleryFragment");
		if (mThumbGallery == null) {
			mThumbGallery = new GalleryFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.sublistFrameLayout, mThumbGallery,
					"SketchPadMain.SketchpadGalleryFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mThumbGallery != null) {
			mThumbGallery.setCallback(this);
			// The gallery's folder id is set from mFirstPageId.
			mThumbGallery.setFolderId(mFirstPageId);
			mThumbGallery.setLoadSD(mLoadSd);
		}
	}

	private void initView() {
		mView = (SkyPenViewFragment) getFragmentManager().findFragmentByTag(
				"SketchPadMain.SkyPenViewFragment");
		if (mView == null) {
			mView = new SkyPenViewFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.viewFrameLayout, mView, "SketchPadMain.SkyPenViewFragment");
			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		// mView is always non-null here, because it is either found by tag or has just been
		// created.
		mView.setCallback(this);
		mView.setImageButtons(mViewFavorit, null);
		mView.setWideDisplay(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_action, menu);
		mMenu = menu;
		mSearchMenu = menu.findItem(R.id.action_search);

		// The secret-box actions are hidden whenever the feature is off.
		if (!SkyPenFeature.USE_SECRET_BOX) {
			mMenu.findItem(R.id.action_move_secret).setVisible(false);
			mMenu.findItem(R.id.action_view_secret).setVisible(false);
		}

		// A non-empty saved query means the menu is being rebuilt during a search. Search mode is
		// restored and the editing actions are hidden.
		if (mSearch != null && mSearch.length() > 0) {
			mSearchMenu.expandActionView();
			mSearching = true;
			mMenu.findItem(R.id.action_add).setVisible(false);
			mMenu.findItem(R.id.action_addtemplate).setVisible(false);
			mMenu.findItem(R.id.action_delete).setVisible(false);
			mMenu.findItem(R.id.action_import).setVisible(false);
			mMenu.findItem(R.id.action_move_folder).setVisible(false);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			if (SkyPenFeature.USE_SECRET_BOX)
				mMenu.findItem(R.id.action_move_secret).setVisible(false);
			mSearchMenu.setVisible(false);
		}

		mSearchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				mSearch = null;
				mSearching = false;
				// Clears the search only on the fragment that mFolderThumb says is showing, then
				// refreshes it.
				if (mFolderThumb) {
					mFolderThumbList.setSearch(mSearch);
					mFolderThumbList.listAdapterRefresh();
				} else {
					mFolderList.setSearch(mSearch);
					mFolderList.listAdapterRefresh();
				}
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				updateActionBar();

				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				mSearching = true;
				mMenu.findItem(R.id.action_add).setVisible(false);
				mMenu.findItem(R.id.action_addtemplate).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_import).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				mMenu.findItem(R.id.action_arrange).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(false);
				mSearchMenu.setVisible(false);
				mSearchView.requestFocus();

				return true;
			}
		});

		// release the previous SearchView and its suggestion cursor
		if (mSearchView != null) {
			mSearchView.clearFocus();
			// The menu can be created again, so the suggestion cursor held by the old SearchView
			// is closed before that view is replaced.
			CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
			if (adapter != null) {
				Cursor c = adapter.getCursor();
				if (c != null)
					c.close();
			}
			mSearchView = null;
		}

		mSearchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		if (mSearchView != null) {
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setOnQueryTextListener(this);

			Window win = getWindow();
			if (win != null) {
				// let the SearchView span the full screen width
				int width = win.getWindowManager().getDefaultDisplay().getWidth();
				// Default width is getWidth(). When the navigation bar can be shown or hidden and
				// there is none, the size from getSize() is used instead.
				if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW){
					if(!Util.hasNavigationBar()){
						Point p = new Point();
						win.getWindowManager().getDefaultDisplay().getSize(p);
						width = p.x;
					}
				}
				mSearchView.setMaxWidth(width);
			}

			// Suggestions are read from SkyPenProvider in ascending text order. If the query
			// returns null, no suggestions adapter is set.
			String[] PROJECTION_DETAIL = { "_id", "suggest_text_1" };
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver
					.query(SkyPenProvider.CONTENT_SEARCH_URI,
							PROJECTION_DETAIL, null, null,
							"suggest_text_1 ASC");
			if (cursor != null) {
				SearchListAdapter adapter = new SearchListAdapter(this, cursor);
				mSearchView.setSuggestionsAdapter(adapter);
				mSearchView.setOnSuggestionListener(this);
			}

			// Puts the restored query back without submitting it (false), and removes focus so the
			// keyboard does not open.
			if (mSearch != null && mSearch.length() > 0) {
				mSearchView.setQuery(mSearch, false);
				mSearchView.clearFocus();
			}
		}

		updateActionBar();

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Refreshes the action bar every time the menu is about to be shown.
		updateActionBar();
		return true;
	}

}
