/*
 * Writes a video entry's fields to line-based text and reads them back, keeping the thumbnail
 * bytes in a separate file whose path is recorded in the text. Path and name use a key line
 * followed by a value line, and the thumbnail uses a "3 1" line followed by the file path. The
 * remaining fields are "key value" lines. The reader walks the lines, switching on the leading
 * integer and advancing past any value lines it consumes.
 */
package com.almero.app.skypen_extend.component;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class AddVideoInfo implements Serializable
{
	private static final long serialVersionUID = 6361463297252350723L;

	private static final int VIDEO_INFO_mVideoPath = 1;
	private static final int VIDEO_INFO_mVideoName = 2;
	private static final int VIDEO_INFO_mThumbByte= 3;
	private static final int VIDEO_INFO_mDuration = 4;
	private static final int VIDEO_INFO_mSize = 5;
	private static final int VIDEO_INFO_mCurrX = 6;
	private static final int VIDEO_INFO_mCurrY = 7;
	private static final int VIDEO_INFO_mWidth = 8;
	private static final int VIDEO_INFO_mHeight = 9;
	private static final int VIDEO_INFO_mTag = 10;
	private static final int VIDEO_INFO_mVideoAdded = 11;
	
	public String mVideoPath;
	
	public String mVideoName;
	
	public byte[] mThumbByte;
	
	public int mDuration;
	
	public long mSize;
	
	public int mCurrX;

	public int mCurrY;

	public int mWidth;

	public int mHeight;
	
	public int mTag;

	public boolean mVideoAdded;
	
	public AddVideoInfo()
	{
		mVideoAdded = false;
	}
	
	/**
	 * Clears only the path, name and thumbnail; the numeric fields and the added flag keep their
	 * values.
	 */
	public void clear()
	{
		mVideoPath = null;
		mVideoName = null;
		mThumbByte= null;
	}
	
	public String saveFileDataToTextData_1(String path)
	{
		String fileData = "";
		
		if(mVideoPath != null)
		{
			// The key stands alone on its line and the value follows, so a value holding spaces or
			// starting with digits is read whole.
			fileData += VIDEO_INFO_mVideoPath + "\n";
			fileData += mVideoPath + "\n";
		}
		
		if(mVideoName != null)
		{
			fileData += VIDEO_INFO_mVideoName + "\n";
			fileData += mVideoName + "\n";
		}
		
		if(mThumbByte != null)
		{
			// TEXT Thumb Byte
			fileData += VIDEO_INFO_mThumbByte + " " + "1" + "\n";
			
			// byte to file.
			path += "AddVideoInfo.data";
			
			// The fixed file name is appended to path with no separator in between, and each call
			// with the same path overwrites the same file.
			File saveFile = new File(path);
			FileOutputStream fios = null;
			
			try 
			{
				// FileOutputStream truncates an existing file, so the new bytes replace any
				// earlier thumbnail.
				if(saveFile.exists() == false)
				{
					saveFile.createNewFile();
				}
				fios = new FileOutputStream(saveFile);
				
				fios.write(mThumbByte);
				fios.flush();
			}
			catch (Exception e) 
			{
				// Errors are only printed, and the file path line is still added after the finally
				// block.
				e.printStackTrace();
			}
			finally 
			{
				if(fios != null)
				{
					try 
					{
						fios.close();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
			fileData += path + "\n";
		}
		
		fileData += VIDEO_INFO_mDuration + " " + mDuration + "\n";
		fileData += VIDEO_INFO_mSize + " " + mSize+ "\n";
		fileData += VIDEO_INFO_mCurrX + " " + mCurrX + "\n";
		fileData += VIDEO_INFO_mCurrY + " " + mCurrY + "\n";
		fileData += VIDEO_INFO_mWidth + " " + mWidth + "\n";
		fileData += VIDEO_INFO_mHeight + " " + mHeight + "\n";
		fileData += VIDEO_INFO_mTag + " " + mTag + "\n";
		fileData += VIDEO_INFO_mVideoAdded + " " + mVideoAdded + "\n";
		
		return fileData;
	}
	
	public void saveTextData_1ToFileData(String path, Object[] textData)
	{
		for(int i=0;i<textData.length;i++)
		{
			String tempString = (String)textData[i];
			String[] tempArray = tempString.split(" ");
			
			switch(Integer.parseInt(tempArray[0]))
			{
				case VIDEO_INFO_mVideoPath:
					{
						i++;
						// The value is the next line, consumed by advancing i.
						mVideoPath = (String)textData[i];
					}
					break;
					
				case VIDEO_INFO_mVideoName:
					{
						i++;
						mVideoName = (String)textData[i];
					}
					break;
				case VIDEO_INFO_mThumbByte:
					{
						i++;
						
						// Reads from the path stored in the text; the buffer is sized by
						// available(), and a zero result leaves mThumbByte unchanged.
						String videoThumbPath = (String)textData[i];
						File file = new File(videoThumbPath);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						FileInputStream bis = null;
						try 
						{
							bis = new FileInputStream(file);
							
							int readSize = 0;
							
							if((readSize = bis.available()) != 0)
							{
								mThumbByte = new byte[readSize];
								if(bis.read(mThumbByte) > 0)
									stream.write(mThumbByte, 0, readSize);
							}
							
						}
						catch (Exception e) 
						{
							// Read errors such as a missing file are printed, and parsing
							// continues with the next line.
							e.printStackTrace();
						}
						finally
						{
							try
							{
								if(bis != null)
									bis.close();
									
								if(stream != null)
									stream.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					break;
				case VIDEO_INFO_mDuration:
					mDuration = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mSize:
					mSize = Long.parseLong(tempArray[1]);
					break;
				case VIDEO_INFO_mCurrX:
					mCurrX = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mCurrY:
					mCurrY = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mWidth:
					mWidth = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mHeight:
					mHeight = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mTag:
					mTag = Integer.parseInt(tempArray[1]);
					break;
				case VIDEO_INFO_mVideoAdded:
					// Any value other than "true" in any letter case gives false.
					mVideoAdded  = Boolean.parseBoolean(tempArray[1]);
					break;
			}
		}
	}
}
