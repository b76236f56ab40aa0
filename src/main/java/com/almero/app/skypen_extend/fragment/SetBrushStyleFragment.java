/*
 * Lets the user choose which of the brush styles fill five quick-select slots. The grid lists
 * every style image from SkyPenConst.mPenKindNormalImage, and the five slots show the styles
 * stored in SettingInfo.mBrushStyle. Tapping a slot makes it the active one (mSelectedBtnIndex).
 * Tapping a grid item writes that style into the active slot; if another slot already held it, the
 * two slots swap styles. Grid column count, padding and label texts are re-applied when the
 * orientation or language changes.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.adapter.BrushStyleAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

public class SetBrushStyleFragment extends Fragment implements OnItemClickListener{
    
    /**
     * Five entries each, matching TOTAL_SELECTED_BRUSH; position i pairs the slot's image view
     * with its clickable view.
     */
    private static final int[] mSelectedBrushId = new int[]{R.id.selected_brush1, R.id.selected_brush2,
                                                            R.id.selected_brush3, R.id.selected_brush4,
                                                            R.id.selected_brush5,
    };
    private static final int[] mSelectedViewId = new int[]{R.id.selected_view1, R.id.selected_view2,
                                                           R.id.selected_view3, R.id.selected_view4,
                                                           R.id.selected_view5,
    };
    private GridView mThumbnail;
    private BrushStyleAdapter mAdapter;
    private View[] mSelectedView;
    private ImageView[] mSelectedBrush;
    private ViewGroup mUpperLayout;
    private ViewGroup mMainLayout;
    private ViewGroup mSelectedBrushLayout; //padding value change
    private ViewGroup mBrushThumbLayout;
    private int mSelectedBtnIndex;
    private int mBrushBtnIndex;
    /**
     * Sized for 22 styles; the copy loop in onCreateView runs over mPenKindNormalImage.length,
     * which must not exceed 22. Unfilled entries stay 0.
     */
    private int[] mBrushImageRes = new int[22];
    private int[] mBrushTag = new int[22];
    private static final int TOTAL_SELECTED_BRUSH = 5;
    private static final int THUMB_LAYOUT_PADDING = 27;
    private static final int SELECTED_LAYOUT_PADDING = 30;
    
    /**
     * Language code seen when the view was built, compared in onConfigurationChanged to detect a
     * language change.
     */
    private String mLocale;
    private Callback mCallback;
    
    public static interface Callback{
    	void onBrushItemSelected(int index, int style);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is created.
        if (container == null) return null;
        View view = inflater.inflate(R.layout.skypen_brush_style, container, false);

        mMainLayout = (ViewGroup) view.findViewById(R.id.brushstyle_layout);
        mBrushThumbLayout = (ViewGroup) view.findViewById(R.id.brush_thumb_layout);
        for(int i=0;i<SkyPenConst.mPenKindNormalImage.length;i++) {
            mBrushImageRes[i] = SkyPenConst.mPenKindNormalImage[i];
            // Each grid position's tag is its style index, 0 to n-1.
            mBrushTag[i] = i;
        }
        
        Configuration config = Resources.getSystem().getConfiguration();
        // Taken from the system configuration so onConfigurationChanged can compare it with the
        // new language.
        mLocale = config.locale.getLanguage();
        initThumbnail(mMainLayout);
        mUpperLayout = (ViewGroup) view.findViewById(R.id.upper_layout);
        mUpperLayout.setVisibility(View.VISIBLE);
        
        mSelectedBrushLayout = (ViewGroup) view.findViewById(R.id.selected_brush_layout);
        int ori = getResources().getConfiguration().orientation;
        // Landscape configuration orientation gets the side padding. onConfigurationChanged applies
        // the same values by configuration orientation.
        if(ori == Configuration.ORIENTATION_LANDSCAPE) {
            mSelectedBrushLayout.setPadding(Util.getPxFromDip(getActivity(), SELECTED_LAYOUT_PADDING), 0,
                                            Util.getPxFromDip(getActivity(), SELECTED_LAYOUT_PADDING), 0);
        } else {
            mSelectedBrushLayout.setPadding(0, 0, 0, 0);
        }
        
        mSelectedBrush = new ImageView[TOTAL_SELECTED_BRUSH];
        mSelectedView = new View[TOTAL_SELECTED_BRUSH];
        for(int index=0; index<TOTAL_SELECTED_BRUSH; index++){
        	mSelectedBrush[index] = (ImageView)view.findViewById(mSelectedBrushId[index]);
        	// SettingInfo.mBrushStyle[index] is a style index into mPenKindNormalImage, so each
        	// stored value must be below that array's length.
        	mSelectedBrush[index].setImageResource(SkyPenConst.mPenKindNormalImage[SettingInfo.mBrushStyle[index]]);
            mSelectedView[index] = view.findViewById(mSelectedViewId[index]);
            mSelectedView[index].setFocusable(true);
            final int inx = index;
            mSelectedView[index].setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // The activated state and mSelectedBtnIndex are updated together, so the
                    // highlighted slot is the one that onItemClick writes into.
                    selectedViewActivated(inx);
                    mSelectedBtnIndex = inx;
                }
            });
        }
        
        return view;
    }
    
    private void initThumbnail(View view){
        // The old grid and adapter are dropped and rebuilt, which reloads resources after a
        // language change.
        if(mThumbnail!=null) mThumbnail = null;
        if(mAdapter!=null) mAdapter = null;	
        
        mThumbnail = (GridView)view.findViewById(R.id.brush_thumb_gridview);
        mAdapter = new BrushStyleAdapter(getActivity(), mBrushImageRes, R.layout.brush_grid_item, mBrushTag);
        mThumbnail.setAdapter(mAdapter);
        mThumbnail.setOnItemClickListener(this);
        mThumbnail.setSelector(R.drawable.transparent_bg);
        mThumbnail.setNumColumns(getResources().getInteger(R.integer.BRUSH_STYLE_GRID));
        int ori = getResources().getConfiguration().orientation;
        if(ori == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gets only a left inset, while the selected-slot row gets both sides.
            mBrushThumbLayout.setPadding(Util.getPxFromDip(getActivity(), THUMB_LAYOUT_PADDING), 0, 0, 0);
        } else {
            mBrushThumbLayout.setPadding(0, 0, 0, 0);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    public void onDestroyView() {
        // These references are dropped, and the views recycled, before super.onDestroyView.
        mThumbnail = null;
        mAdapter = null;
        mLocale = null;
        mMainLayout = null;
        // Only this fragment's views: the activity hosting it goes on showing its own.
        RecycleUtils.recursiveRecycle(getView());
        System.gc();
        super.onDestroyView();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped view must carry an Integer tag; it is taken as the chosen style index.
        int newIndex = (Integer) view.getTag();
        int []list = SettingInfo.getBrushStyle();
        for(int i=0;i<TOTAL_SELECTED_BRUSH;i++){
            if(list[i] == newIndex){
                // Read before any write, so the active slot's old style is captured. Example:
                // slots [0,3,5,7,9], active slot 1, tap style 7: it is found at i=3, slot 3 gets
                // 3, then slot 1 gets 7, giving [0,7,5,3,9].
                int nowIndex = list[mSelectedBtnIndex];
                SettingInfo.setBrushStyle(i, nowIndex);
                mSelectedBrush[i].setImageResource(SkyPenConst.mPenKindNormalImage[nowIndex]);
                break;
            }
        }
        // Runs whether or not a match was found, so the active slot always ends up with the tapped
        // style.
        SettingInfo.setBrushStyle(mSelectedBtnIndex, newIndex);
        mSelectedBrush[mSelectedBtnIndex].setImageResource(SkyPenConst.mPenKindNormalImage[newIndex]);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a language change rebuilds the grid and resets the three labels from resources in
        // the new language.
        if (!newConfig.locale.getLanguage().equals(mLocale)) {
            if(mMainLayout != null){
                initThumbnail(mMainLayout);
                TextView infotext = (TextView) mMainLayout.findViewById(R.id.info_text);
                TextView basictext = (TextView) mMainLayout.findViewById(R.id.basic_brush_text);
                TextView styletext = (TextView) mMainLayout.findViewById(R.id.brush_style_text);
                
                infotext.setText(R.string.brush_style_info);
                basictext.setText(R.string.basic_brush);
                styletext.setText(R.string.brush_style);
            }
            mLocale = newConfig.locale.getLanguage();
        }
        if (mThumbnail != null){
            // Column count comes from a resource that can vary with configuration, so it is
            // re-read on every change.
            mThumbnail.setNumColumns(getResources().getInteger(R.integer.BRUSH_STYLE_GRID));
        }
        // Same padding rules as onCreateView and initThumbnail. This needs the views from
        // onCreateView, since both layouts are used without a null check.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBrushThumbLayout.setPadding(Util.getPxFromDip(getActivity(), THUMB_LAYOUT_PADDING), 0, 0, 0);
            mSelectedBrushLayout.setPadding(Util.getPxFromDip(getActivity(), SELECTED_LAYOUT_PADDING), 0,
                                            Util.getPxFromDip(getActivity(), SELECTED_LAYOUT_PADDING), 0);
        } else {
            mBrushThumbLayout.setPadding(0, 0, 0, 0);
            mSelectedBrushLayout.setPadding(0, 0, 0, 0);
        }
    }

	    /**
	     * Needs onCreateView to have run, since it uses the slot views. index must be 0 to 4. All
	     * five images are refreshed from SettingInfo so that stored changes show.
	     */
	    public void setBrushIndex(int index) {
			mBrushBtnIndex = index;
	        selectedViewActivated(index);
	        mSelectedBtnIndex = index;
	        for(int i=0;i<TOTAL_SELECTED_BRUSH;i++){
	            mSelectedBrush[i].setImageResource(SkyPenConst.mPenKindNormalImage[SettingInfo.mBrushStyle[i]]);
	        }
	    }	
    public void setCallback(Callback callback) {
    	mCallback = callback;
    }
    
    public void setTopPosition(){
    	if(mThumbnail != null){
    		// Scrolls the grid back to its first style.
    		mThumbnail.setSelection(0);
    	}
    }
    private void selectedViewActivated(int index){
        // At most one slot is activated at a time: the loop clears the first activated slot found,
        // then activates index, which must be 0 to 4.
        if(mSelectedView != null && mSelectedView.length > 0){
            for(int i=0;i<TOTAL_SELECTED_BRUSH;i++){
                if(mSelectedView[i].isActivated()){
                    mSelectedView[i].setActivated(false);
                    break;
                }
            }
            this.mSelectedView[index].setActivated(true);
        }
    }     
    public int getSelectedBtnIndex(){
    	return mSelectedBtnIndex;
    }
}
