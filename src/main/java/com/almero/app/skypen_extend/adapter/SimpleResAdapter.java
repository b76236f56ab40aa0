/*
 * Supplies list or grid cells that each show an image and, optionally, a caption. Each constructor
 * fills a different source: plain drawable resource ids, ids with a parallel text array, or
 * ready-made AnimationDrawables. getCount prefers the animation array, then the id array, and
 * otherwise reports 0. getView inflates the given layout or reuses convertView, fills the view
 * with id ImageItem from the active source, and fills TextItem from the text array.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;

public class SimpleResAdapter extends BaseAdapter {
    
    /**
     * Kept only to get a LayoutInflater when a cell has to be inflated.
     */
    private Context mContext;
    private int mLayout;
    private int[] mThumbItems;
    private String[] mTextItems;
    /**
     * When non-null this array decides both the count and the image of each cell, and mThumbItems
     * is ignored.
     */
    private AnimationDrawable[] mDrawableThumbItems;
    private ImageView.ScaleType mScaleType;

    /**
     * With no item array getCount returns 0, so this form only shows cells through a subclass that
     * overrides getCount and getView, as TemplateGridAdapter does.
     */
    public SimpleResAdapter(final Context c, final int layout, final ImageView.ScaleType scaleType) {
        mContext = c;
        mLayout = layout;
        mScaleType = scaleType;
    }

    public SimpleResAdapter(final Context c, final int[] items, final int layout, final ImageView.ScaleType scaleType) {
        mContext = c;
        mThumbItems = items;
        mLayout = layout;
        mScaleType = scaleType;
    }

    public SimpleResAdapter(final Context c, final int[] items, final String[] text, final int layout, final ImageView.ScaleType scaleType) {
        mContext = c;
        mThumbItems = items;
        mTextItems = text;
        mLayout = layout;
        mScaleType = scaleType;
    }

    public SimpleResAdapter(final Context c, final AnimationDrawable[] items, final int layout, final ImageView.ScaleType scaleType) {
        mContext = c;
        mDrawableThumbItems = items;
        mLayout = layout;
        mScaleType = scaleType;
    }

    public int getCount() {
        // Example: 3 animations and 5 resource ids give 3 cells.
        return (mDrawableThumbItems != null ? mDrawableThumbItems.length : (mThumbItems != null ? mThumbItems.length : 0));
    }

    public Object getItem(final int position) {
        return null;
    }

    public long getItemId(final int position) {
        return 0;
    }
    
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(mLayout, parent, false);
        }

        final ImageView itemImgView = (ImageView)view.findViewById(R.id.ImageItem);
        itemImgView.setScaleType(mScaleType);

        // for animation item
        itemImgView.setImageDrawable(null);
        if(mDrawableThumbItems != null){
        	if(!mDrawableThumbItems[position].equals(itemImgView.getDrawable())){
        		if(itemImgView.getDrawable() instanceof AnimationDrawable){
        			((AnimationDrawable)itemImgView.getDrawable()).stop();
        		}
        		// The animation is started only after it is attached to the ImageView.
        		itemImgView.setImageDrawable(mDrawableThumbItems[position]);
        		mDrawableThumbItems[position].start();
        	}
        }
        else{
	        itemImgView.setImageResource(mThumbItems[position]);
        }
        
        // Captions are optional per position: with 2 texts and 5 images, positions 2 to 4 leave
        // TextItem untouched.
        if(mTextItems != null && mTextItems.length >  position){
            final TextView itemTxtView = (TextView)view.findViewById(R.id.TextItem);
            itemTxtView.setText(mTextItems[position]);
        }
        
        return view;
    }
}
