/*
 * Serializable record of a recording's state, file path, time text, x/y position and an added flag
 * that starts false.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class AddRecordInfo implements Serializable
{
	private static final long serialVersionUID = -2079241343388098673L;

	public int mRecordState;
	
	public boolean mRecordAdded; 
	
	public String mRecordPath;
	
	public String mRecordTime;
	
	public int mRecordX;
	
	public int mRecordY;
	
	public AddRecordInfo()
	{
		mRecordAdded = false;
	}
}
