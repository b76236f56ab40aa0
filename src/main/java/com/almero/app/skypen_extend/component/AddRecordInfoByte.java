/*
 * Writes a recording's path, time, state and position as "key value" lines and reads them back by
 * their integer key. The path and time lines appear only when those fields are set.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class AddRecordInfoByte implements Serializable
{
	private static final long serialVersionUID = -2702908932619342855L;

	private static final int RECORD_INFO_mRecordPath = 1;
	private static final int RECORD_INFO_mRecordTime = 2;
	private static final int RECORD_INFO_mRecordState = 3;
	private static final int RECORD_INFO_mRecordX = 4;
	private static final int RECORD_INFO_mRecordY = 5;

	public int mRecordState;
	
	public String mRecordPath;
	
	public String mRecordTime;
	
	public float mRecordX;
	
	public float mRecordY;
	
	public void clear()
	{
		mRecordPath = null;
		mRecordTime = null;
	}
	
	public String saveFileDataToTextData_1()
	{
		String fileData = "";
		
		if(mRecordPath != null)
		{
			fileData += RECORD_INFO_mRecordPath + " " + mRecordPath + "\n";
		}
		
		if(mRecordTime != null)
		{
			fileData += RECORD_INFO_mRecordTime + " " + mRecordTime + "\n";
		}
		
		fileData += RECORD_INFO_mRecordState + " " + mRecordState + "\n";
		// The position is a float, so x = 12.5 is written as "4 12.5".
		fileData += RECORD_INFO_mRecordX + " " + mRecordX + "\n";
		fileData += RECORD_INFO_mRecordY + " " + mRecordY + "\n";
		
		return fileData;
	}
	
	public void saveTextData_1ToFileData(Object[] textData)
	{
		for(int i=0;i<textData.length;i++)
		{
			String tempString = (String)textData[i];
			String[] tempArray = tempString.split(" ");
			
			// Keys with no matching case are skipped.
			switch(Integer.parseInt(tempArray[0]))
			{
				case RECORD_INFO_mRecordPath:
					// A line like "1 " splits to one token, so the path stays unchanged; substring
					// keeps any spaces inside the value.
					if(tempArray.length > 1)
						mRecordPath = tempString.substring(tempString.indexOf(' ') + 1);
					break;
				case RECORD_INFO_mRecordTime:
					if(tempArray.length > 1)
						mRecordTime = tempString.substring(tempString.indexOf(' ') + 1);
					break;
				case RECORD_INFO_mRecordState:
					mRecordState = Integer.parseInt(tempArray[1]);
					break;
				case RECORD_INFO_mRecordX:
					mRecordX = Float.parseFloat(tempArray[1]);
					break;
				case RECORD_INFO_mRecordY:
					mRecordY = Float.parseFloat(tempArray[1]);
					break;
				
			}
		}
	}
}
