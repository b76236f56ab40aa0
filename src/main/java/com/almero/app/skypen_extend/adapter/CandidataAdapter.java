package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Handwriting candidates shown in AddObject's gallery, one text per cell. The list is shared with
 * AddObject, which refills it and calls notifyDataSetChanged.
 */
public class CandidataAdapter extends ArrayAdapter<String> {

	public CandidataAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
