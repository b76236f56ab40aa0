/*
 * Converts one item's fields to and from a line-based text form. saveFileDataToTextData_1 writes
 * one "key value" line per field, and saveTextData_1ToFileData reads an array of such lines back,
 * switching on the leading integer key. Location, text and font span several lines, and the reader
 * consumes those following lines itself, so the outer loop resumes at the next key line. Font
 * lines come from FontInfoByte's own pair of methods, so the two formats nest inside each other.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddItemInfoByte implements Serializable
{
	private static final long serialVersionUID = -1275260005516500343L;

	private static final int ITEM_INFO_mType = 1;
	private static final int ITEM_INFO_mCurrX = 2;
	private static final int ITEM_INFO_mCurrY = 3;
	private static final int ITEM_INFO_mWidth = 4;
	private static final int ITEM_INFO_mHeight = 5;
	private static final int ITEM_INFO_mDegree = 6;
	private static final int ITEM_INFO_mItemAttr = 7;
	private static final int ITEM_INFO_mImagePath = 8;
	private static final int ITEM_INFO_mLocation = 9;
	private static final int ITEM_INFO_mTextString = 10;
	private static final int ITEM_INFO_mFontInfo = 11;
	private static final int ITEM_INFO_mTrans = 12;
	private static final int ITEM_INFO_mItemTag = 13;
	private static final int ITEM_INFO_mChecked = 14;
	private static final int ITEM_INFO_mDateInfo = 15;
	private static final int ITEM_INFO_mFlashIndex = 16;
	
	public int mType;

	public int mWidth;

	public int mHeight;

	public int mCurrX;

	public int mCurrY;

	public float mDegree;

	public int mItemAttr;

	public String mImagePath;

	public double[] mLocation;
	
	public String mTextString;
	
	public FontInfoByte mFontInfo;
	
	public int mTrans;
	
	public int mItemTag;
	
	public boolean mChecked;
	
	public long mDateInfo; // 시간정보를 보유한다.
	
	/**
	 * Drops only the location, text and font references; the numeric fields and the image path
	 * keep their values.
	 */
	public void clear()
	{
		mLocation = null;
		mTextString = null;
		mFontInfo = null;
	}
	
	public String saveFileDataToTextData_1()
	{
		String fileData = "";
		
		fileData += ITEM_INFO_mType + " " + mType + "\n";
		fileData += ITEM_INFO_mCurrX + " " + mCurrX + "\n";
		fileData += ITEM_INFO_mCurrY + " " + mCurrY + "\n";
		fileData += ITEM_INFO_mWidth + " " + mWidth + "\n";
		fileData += ITEM_INFO_mHeight + " " + mHeight + "\n";
		// The float is written by string concatenation, for example "6 45.0", and read back with
		// Float.parseFloat.
		fileData += ITEM_INFO_mDegree + " " + mDegree + "\n";
		fileData += ITEM_INFO_mItemAttr + " " + mItemAttr + "\n";
		// A null path is written as "null" and read back as that string; reading keeps everything
		// after the key and its space.
		fileData += ITEM_INFO_mImagePath + " " + mImagePath + "\n";
		
		// Location is written as its key and element count, then one double per line: {1.5, 2.0}
		// gives "9 2", "1.5", "2.0". A null array writes nothing, so reading leaves mLocation as
		// it was.
		if(mLocation != null)
		{
			fileData += ITEM_INFO_mLocation + " " + mLocation.length + "\n";
			for(int i=0;i<mLocation.length;i++)
				fileData += Double.toString(mLocation[i]) + "\n";
		}
		
		// TEXT
		fileData += ITEM_INFO_mTextString + " " + "1" + "\n";
		// The text sits between two marker lines so it may hold line breaks: "ab\ncd" is written
		// as the lines "ab" and "cd", and the reader joins them again with "\n". A null text is
		// written as the word null.
		fileData += "mTextString" + "\n";
		fileData += mTextString + "\n";
		fileData += "mTextString" + "\n";
		
		// FONT
		if(mFontInfo != null)
		{
			// Font lines go between two "mFontInfo" markers; none of the nested lines may equal
			// the marker, because the reader stops at the first match.
			fileData += ITEM_INFO_mFontInfo + " " + "1" + "\n";
			fileData += "mFontInfo" + "\n";
			fileData += mFontInfo.saveFileDataToTextData_1();
			fileData += "mFontInfo" + "\n";
		}
		fileData += ITEM_INFO_mTrans + " " + mTrans + "\n";
		fileData += ITEM_INFO_mItemTag + " " + mItemTag + "\n";
		fileData += ITEM_INFO_mChecked + " " + mChecked + "\n";
		fileData += ITEM_INFO_mDateInfo + " " + mDateInfo + "\n";
		
		return fileData;
	}
	
	public void saveTextData_1ToFileData(Object[] textData)
	{
		for(int i=0;i<textData.length;i++)
		{
			String tempString = (String)textData[i];
			// The first token is parsed as the key, so every line that reaches here must start
			// with an integer or parseInt throws.
			String[] tempArray = tempString.split(" ");
			
			switch (Integer.parseInt(tempArray[0]))
			{
				case ITEM_INFO_mType:
					mType = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mCurrX:
					mCurrX = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mCurrY:
					mCurrY = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mWidth:
					mWidth = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mHeight:
					mHeight = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mDegree:
					mDegree = Float.parseFloat(tempArray[1]);
					break;
				
				case ITEM_INFO_mItemAttr:
					mItemAttr = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mImagePath:
					mImagePath = tempString.substring(tempString.indexOf(' ') + 1);
					break;
				
				case ITEM_INFO_mLocation:
					int locationSize = Integer.parseInt(tempArray[1]);
					mLocation= new double[locationSize];
					
					// Each advance of i consumes one value line, so the outer loop never treats it
					// as a key.
					for(int j=0;j<locationSize;j++)
					{
						i++;
						tempString = (String)textData[i];
						mLocation[j] = Double.parseDouble(tempString);
					}
					break;
					
				case ITEM_INFO_mTextString:
					{
						boolean isFinish = false;
						i++;
						tempString = (String)textData[i];
						// Reset to empty first; if the line after the key is not the marker, that
						// line is still consumed and the text stays empty.
						mTextString = "";
						
						if(tempString.equals("mTextString") == true)
						{
							boolean isFirst = true;
							
							do
							{
								i++;
								String textString = (String)textData[i];
								
								if(textString.equals("mTextString") == true)
								{
									isFinish = true;
								}
								else
								{
									// A break goes only between lines, never before the first, so
									// one-line text gets no newline.
									if(isFirst == false)
										mTextString += "\n";
									
									isFirst = false;
									
									mTextString += textString;
								}
							}while(isFinish == false);
						}
					}
					break;
					
				case ITEM_INFO_mFontInfo:
					{
						boolean isFinish = false;
						i++;
						tempString = (String)textData[i];
						List<String> realDataList = new ArrayList<String>();
						
						if(tempString.equals("mFontInfo") == true)
						{
							do
							{
								i++;
								String fontString = (String)textData[i];
								
								if(fontString.equals("mFontInfo") == true)
								{
									isFinish = true;
								}
								else
								{
									realDataList.add(fontString);
								}
							}while(isFinish == false);
							
							if(isFinish == true)
							{
								// Created on demand; an existing instance is reused and handed the
								// collected lines.
								if(mFontInfo == null)
									mFontInfo = new FontInfoByte();
									
								mFontInfo.saveTextData_1ToFileData(realDataList.toArray());
								realDataList.clear();
							}
						}
					}
					break;
				
				case ITEM_INFO_mTrans:
					mTrans = Integer.parseInt(tempArray[1]);
					break;
				
				case ITEM_INFO_mItemTag:
					mItemTag = Integer.parseInt(tempArray[1]);
					break;
					
				case ITEM_INFO_mChecked:
					// Boolean.parseBoolean gives true only for "true" in any letter case, so every
					// other value reads as false.
					mChecked = Boolean.parseBoolean(tempArray[1]);
					break;
					
				case ITEM_INFO_mDateInfo:
					mDateInfo = Long.parseLong(tempArray[1]);
					break;
					
				// Unrecognized keys are ignored.
				default:
					break;
			}
		}
	}
}
