/*
 * Plain holder pairing a count with a directory string, starting at zero and null.
 */
package com.almero.app.skypen_extend.data;

public class FolderInfo {
	public int mCount;
	public String mDir;
	public FolderInfo() {
		mCount = 0;
		mDir = null;

	}
}
