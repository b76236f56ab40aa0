package com.almero.app.skypen_extend.component;

import java.io.File;
import java.io.FilenameFilter;

import android.text.TextUtils;

/**
 * Lets through the note folders (named by Util.createNewFolderName), the undo folders ("undo_"
 * and a time) and the "default_" folders; hidden folders, ziptemp and the database backup stay out.
 */
public class FileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		return TextUtils.isDigitsOnly(filename) || filename.startsWith("undo_") || filename.startsWith("default_");
	}
}
