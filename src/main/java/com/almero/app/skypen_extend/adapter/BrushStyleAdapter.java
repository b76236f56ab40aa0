/*
 * Feeds a grid or list of brush choices in which each position shows a brush image from the
 * caller's array, a preview image from SkyPenConst.mBrushPreviewImage, a name from the brush_name
 * string array and, when given, an integer tag on the row view. The count comes from the brush
 * image array alone, and the preview, name and tag arrays are all read at that same index.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;

public class BrushStyleAdapter extends BaseAdapter {
	private Context mContext;
	private int mLayout;
	private int[] mBrushRes;
	private int[] mPreviewRes;
	private String[] mBrushName;
	private int[] mViewTag;
	
	/**
	 * The values in tag are stored on each row view with setTag, so a click handler can read an id
	 * back from the row. If the array is null or shorter than the position, the tag is left unset.
	 */
	public BrushStyleAdapter(Context context, int[] image, int layout, int[] tag) {
		mContext = context;
		mBrushRes = image;
		mLayout = layout;
		mViewTag = tag;
		
		mBrushName = context.getResources().getStringArray(R.array.brush_name);
		
		// 브러쉬 미리보기 이미지 복사
		mPreviewRes = new int[22];
		for(int i=0; i < SkyPenConst.mBrushPreviewImage.length; i++) {
			  mPreviewRes[i] = SkyPenConst.mBrushPreviewImage[i];
			}
	}
	
	@Override
	public int getCount() {
		return  (mBrushRes != null) ? mBrushRes.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return  null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if( convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mLayout, parent, false);
		}
		
		ImageView brush = (ImageView) convertView.findViewById(R.id.brush_image);
		brush.setImageResource(mBrushRes[position]);
		
		ImageView preview = (ImageView) convertView.findViewById(R.id.brush_preview);		
		preview.setImageResource(mPreviewRes[position]);
		if( mBrushName != null ) {
			if( mBrushName.length > position ) {
				TextView text = (TextView) convertView.findViewById(R.id.brush_name);
				text.setText(mBrushName[position]);
			}
		}
		
		if(mViewTag != null) {
			if( mViewTag.length > position ) {
				convertView.setTag(mViewTag[position]);
			}
		}
				
		return convertView;
	}
	
}
