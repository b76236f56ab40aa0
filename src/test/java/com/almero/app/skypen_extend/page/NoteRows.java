package com.almero.app.skypen_extend.page;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.almero.app.skypen_extend.SkyPenProvider;

/** Reads one column of a row back through SkyPenProvider, as the list screens' callers do. */
final class NoteRows {

	/** The value, or null when the row is gone. */
	static String get(Context context, int id, String column) {
		return get(context, SkyPenProvider.CONTENT_URI, id, column);
	}

	static String get(Context context, Uri table, int id, String column) {
		Cursor c = context.getContentResolver().query(table, new String[] { column }, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
