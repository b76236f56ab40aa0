package com.almero.app.skypen_extend.component;

import java.io.File;
import java.io.FilenameFilter;

public class ImportFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		// The match is case-sensitive, so "a.PNG" is rejected. Only the name is checked, not dir.
		return filename.endsWith(".png");
	}
}
