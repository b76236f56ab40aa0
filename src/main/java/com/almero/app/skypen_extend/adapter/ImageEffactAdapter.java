/*
 * Shows effect preview bitmaps, one grid cell per list entry in list order, and labels cells at
 * positions 0 to 8 with a string from ImageEffectUtil.getImageEffectTextId for that position.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.ImageEffectUtil;

import java.util.List;

public class ImageEffactAdapter extends BaseAdapter{
	private Context mContext;
	private List<Bitmap> mEffectBitmap;
	
	public ImageEffactAdapter(Context context, List<Bitmap> list){
		mContext = context;
		mEffectBitmap = list;
	}

	@Override
	public int getCount() {
		return (mEffectBitmap == null) ? 0 : mEffectBitmap.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mEffectBitmap != null){
			if(convertView == null){
				android.view.LayoutInflater factory = LayoutInflater.from(mContext);
				convertView = factory.inflate(R.layout.template_grid_item, parent, false);

				ImageView image = (ImageView)convertView.findViewById(R.id.ImageItem);
				// The 0.95 scale is set once at inflation; recycled cells keep it.
				image.setScaleX(0.95f);
				image.setScaleY(0.95f);
			}

			ImageView image = (ImageView)convertView.findViewById(R.id.ImageItem);
			// Clearing first drops the recycled cell's old bitmap before the new one is set.
			image.setImageBitmap(null);
			image.setImageBitmap(mEffectBitmap.get(position));
			
			// Only positions below 9 get a label; a cell at 9 or above keeps any text left from
			// its reuse.
			if(9 > position){
				TextView text = (TextView)convertView.findViewById(R.id.TextItem);
				text.setText(ImageEffectUtil.getImageEffectTextId(position));
			}
			return convertView;
		}
		// With no bitmap list the count is 0, so this branch only runs if the adapter is asked for
		// a view anyway.
		return null;
	}

}
