/*
 * Holds the state of one drawing document and converts it to and from a line-based text format.
 * The state covers view offset, background index, pen layers kept as encoded byte arrays with one
 * visibility flag per layer, items, recordings, a video entry, save points, item tags, alarm
 * fields, template data and canvas size. saveFileDataToTextData_1 writes each field as a numeric
 * key followed by a value or a count, and puts pen layers and save points into side files under
 * the given directory. saveTextData_1ToFileData walks the lines back with one shared index and
 * dispatches on the key. setOldData converts a SkyPenDataNormal object into this form, and the
 * list setters and clearAll empty the lists they drop.
 */
package com.almero.app.skypen_extend.data.fileinfo;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddSavePointinfo;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.WriteEditSrc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Serializable with a fixed serialVersionUID, so the fields below also make up a binary
 * serialization format alongside the text format.
 */
public class SkyPenDataNormalByte implements Serializable
{
	public void setFavorite(boolean fa){this.mFavorite = fa;}
	public boolean getFavorite(){return this.mFavorite;}
	
	/**
	 * The held list is emptied, and each of its items cleared, only when it is not equal to the
	 * new list; an equal list is just reassigned. item must be non-null while a list is held,
	 * because equals is called on it.
	 */
	public void setAddItemInfo(List<AddItemInfoByte> item)
	{
		if(mItemInfo != null && item.equals(mItemInfo) != true)
		{
			for (int i = 0; i < mItemInfo.size(); i++) 
				mItemInfo.get(i).clear();
			mItemInfo.clear();
			this.mItemInfo = null;
		}
		this.mItemInfo = item;
	}
	
	public List<AddItemInfoByte> getAddItemInfo(){return this.mItemInfo;}
	
	/**
	 * Unlike setAddItemInfo, this compares by reference: the held list is emptied only when a
	 * different list object is passed, and that also empties it for any caller still holding it.
	 * Null is accepted and leaves the field null.
	 */
	public void setSavePoint(List<AddSavePointinfo> save)
	{
		if(this.mSavePoint != null && this.mSavePoint != save)
			this.mSavePoint.clear();
		this.mSavePoint = null;

		this.mSavePoint = save;
	}
	
	public List<AddSavePointinfo> getSavePoin(){return this.mSavePoint;}
	
	/**
	 * Same reference rule as setSavePoint: a different list replaces the old one only after the
	 * old one has been emptied.
	 */
	public void setItemTag(List<Integer> item)
	{
		if(this.mItemTag != null && this.mItemTag != item)
			this.mItemTag.clear();
		this.mItemTag = null;

		this.mItemTag = item;
	}
	
	public List<Integer> getItemTag(){return this.mItemTag;}
	
	/**
	 * The held video entry is cleared only when it is not equal to the new one. video must be
	 * non-null while an entry is held, because equals is called on it.
	 */
	public void setAddVideoInfo(AddVideoInfo video)
	{
		if(this.mVideoInfo != null && video.equals(mVideoInfo) != true)
		{
			this.mVideoInfo.clear();
			this.mVideoInfo = null;
		}
		this.mVideoInfo = video;
	}
	
	public AddVideoInfo getAddVideoInfo(){return this.mVideoInfo;}
	
	/**
	 * Each old record is cleared and the list emptied only when it differs by equals from rec. rec
	 * must be non-null while a list is held.
	 */
	public void setAddRecordInfo(List<AddRecordInfoByte> rec)
	{
		if(this.mRecordInfo != null && rec.equals(mRecordInfo) != true)
		{
			for (int i = 0; i < mRecordInfo.size(); i++) 
				mRecordInfo.get(i).clear();
			mRecordInfo.clear();
			this.mRecordInfo = null;
		}
		this.mRecordInfo = rec;
	}
	
	public List<AddRecordInfoByte> getAddRecordInfo(){return this.mRecordInfo;}
	
	public void setLocationX(int x){this.mViewX = x; }
	public void setLocationY(int y){this.mViewY = y;}
	public int getLocationX(){return this.mViewX;}
	public int getLocationY(){return this.mViewY;}
	
	public void setBackImgDat(int backImg){this.mBackImgIdx = backImg;}
	public int getBackImgIdx(){return this.mBackImgIdx;}
	
	/**
	 * Returns 0 after clearPenDat or clearAll, because those set the list to null rather than
	 * leaving it empty.
	 */
	public int penArraySize(){return (mPenDataByte == null) ? 0 : mPenDataByte.size();}
	
	/**
	 * Removing and then inserting at the same index swaps one layer in place, so the other layers
	 * keep their positions. layer must be in 0..size-1 or the list throws. If the list has been
	 * nulled, the bitmap is encoded and then dropped.
	 */
	public void setPenDat(int layer, Bitmap bmp)
	{
		byte[] penData = Util.bitmap2Byte(bmp);
		if(mPenDataByte != null)
		{
			this.mPenDataByte.remove(layer);
			this.mPenDataByte.add(layer, penData);
		}
	}
	
	/**
	 * Appends a new top layer and recreates the list if it was nulled. For example, two calls
	 * after clearPenDat give layers 0 and 1.
	 */
	public void setPenDat(Bitmap bmp)
	{
		byte[] penData = Util.bitmap2Byte(bmp);
		if(mPenDataByte == null)
			mPenDataByte = new ArrayList<byte[]>();
		this.mPenDataByte.add(penData);
	}
	
	/**
	 * Returns null for an index at or past the end, for a nulled list or for a null entry, and
	 * decodes the stored bytes on each call. A negative layer passes the size check and then
	 * throws from get.
	 */
	public Bitmap getPenDat(int layer)
	{
		if(mPenDataByte != null && layer < mPenDataByte.size() && mPenDataByte.get(layer) != null)
			return Util.byte2Bitmap(mPenDataByte.get(layer));
		return null;
	}
	
	/**
	 * Appends one flag per call, so the flag read back by getDrawLayerViewState(i) is the i-th one
	 * added.
	 */
	public void setDrawLayerViewState(boolean state)
	{
		if(mDrawLayerViewState == null)
			mDrawLayerViewState = new ArrayList<Boolean>();
		mDrawLayerViewState.add(state);
	}
	
	/**
	 * Any index with no stored flag reads as true. For example, with 3 flags stored, index 5
	 * returns true.
	 */
	public boolean getDrawLayerViewState(int vs)
	{
		if(mDrawLayerViewState != null && vs < mDrawLayerViewState.size())
			return mDrawLayerViewState.get(vs);
		return true;
	}
	
	/**
	 * Both lists become null, not empty: setPenDat(int, Bitmap) then has no effect until
	 * setPenDat(Bitmap) recreates the layer list.
	 */
	public void clearPenDat()
	{
		if(this.mPenDataByte != null  ) 
		{
			mPenDataByte.clear();
			mPenDataByte = null;
		}
		
		if(mDrawLayerViewState != null)
		{
			mDrawLayerViewState.clear();
			mDrawLayerViewState = null;
		}	
	}
	
	/**
	 * Nulls every list field and clears item, record and video objects first. mWriteEditSrc,
	 * mCanvasSize and the scalar fields keep their values.
	 */
	public void clearAll()
	{
		if(this.mPenDataByte != null  ) 
		{
			mPenDataByte.clear();
			mPenDataByte = null;
		}
		
		if(mDrawLayerViewState != null)
		{
			mDrawLayerViewState.clear();
			mDrawLayerViewState = null;
		}
		
		if(this.mItemInfo != null) 
		{
			for(int i = 0; i < mItemInfo.size(); i++)
				mItemInfo.get(i).clear();
			mItemInfo.clear();
			mItemInfo = null;
		}
		
		if(this.mSavePoint != null) 
		{
			mSavePoint.clear();
			mSavePoint = null;
		}
		
		if(this.mItemTag != null) 
		{
			mItemTag.clear();
			mItemTag = null;
		}		
		
		if(this.mRecordInfo != null) 
		{
			for(int i = 0; i < mRecordInfo.size(); i++)
				mRecordInfo.get(i).clear();
			mRecordInfo.clear();
			mRecordInfo = null;
		}
		
		if(mVideoInfo != null)
		{
			mVideoInfo.clear();
			mVideoInfo = null;
		}
	}	
	
	/**
	 * mWriteEditSrc is not part of the text format: the save method never writes it, and the
	 * loader skips its W block.
	 */
	public WriteEditSrc getHandDat(){return this.mWriteEditSrc;}
	
	public void setAlarm(boolean alarm){this.mAlarmSetting = alarm;}
	public boolean getAlarm(){return this.mAlarmSetting;}
	public long getAlarmTimeData(){return this.mAlarmTimeData;}
	public void setAlarmTimeData(long ms){this.mAlarmTimeData = ms;}
	public int getAlarmModeData(){return this.mAlarmModeData;}
	public void setAlarmModeData(int mode){this.mAlarmModeData = mode;}
	public int getAlarmSetIndex(){return this.mAlarmSetIndex;}
	public void setAlarmSetIndex(int index){this.mAlarmSetIndex = index;}

	public void setTemplateType(int type){this.mTemplateType = type;}
	public int getTemplateType(){return this.mTemplateType;}
	
	public void setTemplateUserId(int id){this.mTemplateUserId = id;}
	public int getTemplateUserId(){return this.mTemplateUserId;}
	/**
	 * canvas 사이즈 설정, 배열 사이즈 2는 고정
	 */
	public void setCanvasSize(int x, int y) 
	{ 
		// Writes into the existing array. After a text load, the array has whatever length was
		// saved, and this needs indices 0 and 1 to exist.
		if(mCanvasSize != null)
		{
			mCanvasSize[0] = x; 
			mCanvasSize[1] = y; 
		}
	}
	
	public int[] getCanvasSize(){ return this.mCanvasSize; }
	
	/**
	 * Scalars are copied. The pen byte list, WriteEditSrc and video object are shared by reference
	 * with oldData, so later changes through either object are seen by both. Records and items are
	 * appended to the current lists, not put in their place.
	 */
	public void setOldData(SkyPenDataNormal oldData)
	{
		this.mViewX = oldData.mViewX;
		this.mViewY = oldData.mViewY;
		this.mBackImgIdx = oldData.mBackImgIdx;
		this.mWriteEditSrc = oldData.mWriteEditSrc;
		
		this.mPenDataByte = oldData.mPenDataByte;

		this.mVideoInfo = oldData.mVideoInfo;
		
		this.mFavorite = oldData.mFavorite;
		this.mAlarmSetting = oldData.mAlarmSetting;
		this.mAlarmTimeData = oldData.mAlarmTimeData;
		this.mAlarmModeData = oldData.mAlarmModeData;
		this.mAlarmSetIndex = oldData.mAlarmSetIndex;
		
		this.mTemplateType = oldData.mTemplateType;

		// The single old record becomes one AddRecordInfoByte only when its mRecordAdded flag is
		// set.
		if(oldData.mRecordInfo != null && oldData.mRecordInfo.mRecordAdded == true)
		{
			AddRecordInfoByte rec = new AddRecordInfoByte();
			rec.mRecordPath = oldData.mRecordInfo.mRecordPath;
			rec.mRecordState = oldData.mRecordInfo.mRecordState;
			rec.mRecordTime = oldData.mRecordInfo.mRecordTime;
			rec.mRecordX = oldData.mRecordInfo.mRecordX;
			rec.mRecordY = oldData.mRecordInfo.mRecordY;
			mRecordInfo.add(rec);
		}
		
		for(int i = 0; i < oldData.mItemInfo.size(); i++)
		{
			AddItemInfoByte item = new AddItemInfoByte();
			item.mType = oldData.mItemInfo.get(i).mType;
			item.mCurrX = oldData.mItemInfo.get(i).mCurrX;
			item.mCurrY = oldData.mItemInfo.get(i).mCurrY;
			item.mWidth = oldData.mItemInfo.get(i).mWidth;
			item.mHeight = oldData.mItemInfo.get(i).mHeight;
			item.mDegree = oldData.mItemInfo.get(i).mDegree;
			// An old tag of 2 stays a tag with attribute 0. Any other old tag value moves into
			// mItemAttr and the tag becomes 0: for example, old tag 1 gives attr 1 and tag 0.
			if(oldData.mItemInfo.get(i).mItemTag == 2)
			{
				item.mItemAttr = 0;
				item.mItemTag = 2;
			}
			else
			{
				item.mItemAttr = oldData.mItemInfo.get(i).mItemTag;
				item.mItemTag = 0;
			}
			
			item.mImagePath = oldData.mItemInfo.get(i).mImagePath;
			item.mLocation = oldData.mItemInfo.get(i).mLocation;
			// The fixed value 0xfe is written for both the item and its font transparency,
			// whatever the old item held.
			item.mTrans = 0xfe;
			// A new FontInfoByte is always attached; when the old item had no font info, it keeps
			// its defaults.
			item.mFontInfo = new FontInfoByte();
			item.mTextString = oldData.mItemInfo.get(i).mTextString;
			item.mChecked = false;
			item.mDateInfo = 0;
			if(oldData.mItemInfo.get(i).mFontInfo != null)
			{
				item.mFontInfo.mStyle = oldData.mItemInfo.get(i).mFontInfo.mStyle;
				item.mFontInfo.mSize = oldData.mItemInfo.get(i).mFontInfo.mSize;
				item.mFontInfo.mColor = oldData.mItemInfo.get(i).mFontInfo.mColor;
				item.mFontInfo.mColorType = oldData.mItemInfo.get(i).mFontInfo.mColorType;
				item.mFontInfo.mBold = oldData.mItemInfo.get(i).mFontInfo.mBold;
				item.mFontInfo.mItalic = oldData.mItemInfo.get(i).mFontInfo.mItalic;
				item.mFontInfo.mUnderline = oldData.mItemInfo.get(i).mFontInfo.mUnderline;
				item.mFontInfo.mTrans = 0xfe;
				item.mFontInfo.mBackFillColor = 0;
				item.mFontInfo.mBackLineSize = 0;
				item.mFontInfo.mBackLineColor = Color.BLACK;
			}
			mItemInfo.add(item);
		}
	}
	
	
	//텍스트 1.0 세이브버전에 대한 구현 
	public String saveFileDataToTextData_1(String path)
	{
		// Each line is "key value", with key a NORMAL_DATA_ constant. List fields write "key
		// count" and then count further lines. For example, two layers give "6 2",
		// "pandata0.data", "pandata1.data". path is joined to file names directly, so it needs its
		// trailing separator.
		String text = "";
		
		text += (NORMAL_DATA_mViewX+" "+mViewX+"\n");
		text += (NORMAL_DATA_mViewY+" "+mViewY+"\n");
		text += (NORMAL_DATA_mBackImgIdx+" "+mBackImgIdx+"\n");
		
		// Each layer goes to pandata<i>.data under path, and only its relative name is recorded.
		// If writing fails, the save fails: the exception reaches Util.saveData.
		if(mPenDataByte != null)
		{
			//레이어 데이터는 각각 파일로 저장
			text += (NORMAL_DATA_mPenDataByte+" "+mPenDataByte.size()+"\n");
			for(int i = 0; i < mPenDataByte.size(); i++)
			{
				String pathName = path+"pandata"+i+".data";
				File file = new File(pathName);
				FileOutputStream fos = null;
				try 
				{
					// FileOutputStream truncates an existing file, so a layer from an earlier save
					// with the same index is overwritten.
					if(!file.exists())
						file.createNewFile();
					fos = new FileOutputStream(file);
					fos.write(mPenDataByte.get(i));
					fos.flush();
				} 
				catch (Exception e) 
				{
					throw new IllegalStateException("Unable to write " + pathName, e);
				}
				finally
				{
					if(fos != null)
					{
						try { fos.close();} 
						catch (IOException e) { e.printStackTrace(); }	
					}
				            			
				}
				
				// Only the relative name is written here; the loader joins it to the path it is
				// given.
				text += ("pandata"+i+".data\n");
			}
		}
		
		// Each item's text is framed by lines holding just "I", and the loader collects everything
		// between a pair. An item's own text must not contain a line equal to "I".
		if(mItemInfo != null)
		{
			text += (NORMAL_DATA_mItemInfo+" "+mItemInfo.size()+"\n");
			for(int i = 0; i < mItemInfo.size(); i++)
			{
				AddItemInfoByte item = mItemInfo.get(i);
				text += ("I\n");
				text += (item.saveFileDataToTextData_1());//단일개체로 저장
				text += ("I\n");
			}
		}
		
		if(mItemTag != null)
		{
			text += (NORMAL_DATA_mItemTag+" "+mItemTag.size()+"\n");
			for(int i = 0; i < mItemTag.size(); i++)
			{
				text += (mItemTag.get(i)+"\n");
			}
		}
		
		// Save points are written with Java serialization into savePoint.data. The count written
		// on the key line is not used by the loader.
		if(mSavePoint != null)
		{
			text += (NORMAL_DATA_mSavePoint+" "+mSavePoint.size()+"\n");
			String pathName = path +"savePoint.data";
			File file = new File(pathName);
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try 
			{
				if(!file.exists())
					file.createNewFile();
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(mSavePoint);
				oos.flush();
				fos.flush();
			} 
			catch (Exception e) 
			{
				throw new IllegalStateException("Unable to write " + pathName, e);
			}
			finally
			{
				try 
				{
					if(fos != null)
						fos.close();
					if(oos != null)
						oos.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			// Unlike pen layer names, the full path is recorded here, and the loader opens this
			// line as it stands without adding the path.
			text += (pathName+"\n");
			
		}

		
		if(mVideoInfo != null)
		{
			// The count is always 1. mVideoInfo starts non-null, so this block is written unless
			// the entry was cleared or set to null.
			text += (NORMAL_DATA_mVideoInfo+" 1\n");
			text += ("V\n");
			text += (mVideoInfo.saveFileDataToTextData_1(path));//단일개체로 저장
			text += ("V\n");
		}
		
		if(mRecordInfo != null)
		{
			text += (NORMAL_DATA_mRecordInfo+" "+mRecordInfo.size()+"\n");
			for(int i = 0; i < mRecordInfo.size(); i++)
			{
				AddRecordInfoByte rec = mRecordInfo.get(i);
				text += ("R\n");
				text += (rec.saveFileDataToTextData_1());//단일개체로 저장
				text += ("R\n");
			}
		}

		if(mDrawLayerViewState != null)
		{
			// Flags are written as "true" or "false", one per line, in layer order.
			text += (NORMAL_DATA_mDrawLayerViewState+" "+mDrawLayerViewState.size()+"\n");
			for(int i = 0; i < mDrawLayerViewState.size(); i++)
				text += (mDrawLayerViewState.get(i)+"\n");
		}
		
		text += (NORMAL_DATA_mFavorite+" "+mFavorite+"\n");
		text += (NORMAL_DATA_mAlarmSetting+" "+mAlarmSetting+"\n");
		text += (NORMAL_DATA_mAlarmTimeData+" "+mAlarmTimeData+"\n");
		text += (NORMAL_DATA_mAlarmModeData+" "+mAlarmModeData+"\n");
		text += (NORMAL_DATA_mAlarmSetIndex+" "+mAlarmSetIndex+"\n");
		text += (NORMAL_DATA_mTemplateType+" "+mTemplateType+"\n");
		
		if(mCanvasSize != null)
		{
			// The array length is written before the values, so the loader rebuilds an array of
			// the same size.
			text += (NORMAL_DATA_mCanvasSize + " "+mCanvasSize.length+"\n");
			for(int i = 0; i < mCanvasSize.length; i++)
			{
				String sg = Integer.toString(mCanvasSize[i]);
				text += (sg+"\n");
			}
		}
		
		text += (NORMAL_DATA_mTemplateUserId+" "+mTemplateUserId+"\n");
		
		return text;
	}
	
	/**
	 * Multi-line entries advance the shared index i, so the outer loop resumes after them. split
	 * drops trailing empty strings, but an empty line or any line whose first token is not an
	 * integer ends parsing, keeping the fields read so far. Keys with no case are treated as
	 * single lines. Pen layers, items and records are appended to the current lists, while tags,
	 * layer flags, canvas size and save points are replaced.
	 */
	public void saveTextData_1ToFileData(String path, String data)
	{
		String[] onData = data.split("\n");
		for(int i = 0; i < onData.length; i++)
		{
			String sData = onData[i];
			String[] realData = sData.split(" ");
			int dataNum = 0;
			try 
			{
				dataNum = Integer.parseInt(realData[0]);
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
				return;
			}
			
			switch(dataNum)
			{
			case NORMAL_DATA_mViewX:
				this.mViewX = Integer.parseInt(realData[1]);
				break;
			case NORMAL_DATA_mViewY:
				this.mViewY = Integer.parseInt(realData[1]);
				break;
			case NORMAL_DATA_mBackImgIdx:
				this.mBackImgIdx = Integer.parseInt(realData[1]);
				break;
			case NORMAL_DATA_mWriteEditSrc:
				//W 블록은 읽고 건너뜀
				i++;
				sData = onData[i];
				boolean findWriteSrc = false;
				if(sData.equals("W"))
				{
					do
					{
						i++;
						sData = onData[i];
						if(sData.equals("W"))
						{
							findWriteSrc = true;
						}
					}while(findWriteSrc != true);
				}
				break;
			case NORMAL_DATA_mPenDataByte:
				// Each file is read in one call sized by available(). An empty file or a failed
				// open is logged, and that layer is skipped, so later layers shift down: if
				// pandata1.data of three is missing, pandata2's bytes become layer 1.
				int penDataSize = Integer.parseInt(realData[1]);
				for(int j = 0; j < penDataSize; j++)
				{	
					i++;
					sData = onData[i];
					FileInputStream input = null;
					byte[] pData = null;
					File file = new File(path+sData);
					int size = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try 
					{
						input = new FileInputStream(file);
						int av = input.available();
						if(av != 0)
						{
							pData = new byte[av];
							size = input.read(pData);
							bos.write(pData, 0, av);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally
					{
						try 
						{
							if(input != null)
								input.close();
							if(bos != null)
								bos.close();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					
					if(pData != null && size != -1)
						mPenDataByte.add(pData);
				}
				break;
			case NORMAL_DATA_mItemInfo:
				// For each counted item the next line must be "I". If it is not, that line is
				// consumed and the item is skipped. The collected lines are handed over as an
				// Object array.
				int itemSize = Integer.parseInt(realData[1]);
				for(int j = 0; j < itemSize; j++)
				{
					i++;
					sData = onData[i];
					boolean findItemInfo = false;
					List<String> itemList = new ArrayList<String>();
					if(sData.equals("I"))
					{
						boolean checkIFinish = false;
						do
						{
							i++;
							sData = onData[i];
							if(sData.equals("I"))
							{
								findItemInfo = true;
								checkIFinish = true;
							}
							else
							{
								itemList.add(sData);
								checkIFinish = false;
							}
						}while(checkIFinish != true);
						
						if(findItemInfo)
						{
							AddItemInfoByte item = new AddItemInfoByte();
							if(item != null)
							{
								item.saveTextData_1ToFileData(itemList.toArray());//단일개체로 저장
								mItemInfo.add(item);
								itemList.clear();
								itemList = null;
							}
						}
					}
				}
				break;
				
			case NORMAL_DATA_mItemTag:
				int itemTagSize = Integer.parseInt(realData[1]);
				mItemTag = new ArrayList<Integer>();
				for(int j = 0; j < itemTagSize; j++)
				{
					i++;
					sData = onData[i];
					// The line was already split on newlines, so this split returns the line
					// unchanged.
					String[] tagString = sData.split("\n");
					int tag = Integer.parseInt(tagString[0]);
					mItemTag.add(tag);
				}
				break;
				
			case NORMAL_DATA_mSavePoint:
				// The next line is the full save point path written by the save method. Any
				// failure is logged and leaves mSavePoint as it was.
				i++;
				sData = onData[i];
				FileInputStream fos = null;
				ObjectInputStream oos = null;
				try 
				{
					fos = new FileInputStream(sData);
					// The restricted stream below is used, so the stored list can only load
					// classes from the allowed packages.
					oos = openSavePointStream(fos);
					mSavePoint = (List<AddSavePointinfo>) oos.readObject();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					try 
					{
						if(fos != null)
							fos.close();
						if(oos != null)
							oos.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				break;
			// The lines between the V pair are parsed into the existing mVideoInfo object rather
			// than a new one.
			case NORMAL_DATA_mVideoInfo:
				i++;
				sData = onData[i];
				boolean findVideoInfo = false;
				List<String> vList = new ArrayList<String>();
				if(sData.equals("V"))
				{
					boolean checkVFinish = false;
					do
					{
						i++;
						sData = onData[i];
						if(sData.equals("V"))
						{
							findVideoInfo = true;
							checkVFinish = true;
						}
						else
						{
							vList.add(sData);
							checkVFinish = false;
						}
					}while(checkVFinish != true);
					if(findVideoInfo)
					{
						mVideoInfo.saveTextData_1ToFileData(path,vList.toArray());
						vList.clear();
						vList = null;
					}
				}
				break;
			case NORMAL_DATA_mRecordInfo:
				// Records use the same framing as items, with R lines, and each parsed record is
				// appended to mRecordInfo.
				int recordSize = Integer.parseInt(realData[1]);
				for(int j = 0; j < recordSize; j++)
				{
					i++;
					sData = onData[i];
					boolean findRecordInfo = false;
					List<String> recordList = new ArrayList<String>();
					if(sData.equals("R"))
					{
						boolean checkRFinish = false;
						do
						{
							i++;
							sData = onData[i];
							if(sData.equals("R"))
							{
								findRecordInfo = true;
								checkRFinish = true;
							}
							else
							{
								recordList.add(sData);
								checkRFinish = false;
							}
						}while(checkRFinish != true);
						
						if(findRecordInfo)
						{
							AddRecordInfoByte rec = new AddRecordInfoByte();
							if(rec != null)
							{
								rec.saveTextData_1ToFileData(recordList.toArray());//단일개체로 저장
								mRecordInfo.add(rec);
								recordList.clear();
								recordList = null;
							}
						}
					}
				}
				break;

			case NORMAL_DATA_mFavorite:
				// Boolean.parseBoolean returns true only for "true", ignoring case, and false for
				// any other text.
				this.mFavorite = Boolean.parseBoolean(realData[1]);
				break;
			case NORMAL_DATA_mAlarmSetting:
				this.mAlarmSetting = Boolean.parseBoolean(realData[1]);
				break;
			case NORMAL_DATA_mAlarmTimeData:
				this.mAlarmTimeData = Long.parseLong(realData[1]);
				break;
			case NORMAL_DATA_mAlarmModeData:
				this.mAlarmModeData = Integer.parseInt(realData[1]);
				break;
			case NORMAL_DATA_mAlarmSetIndex:
				this.mAlarmSetIndex = Integer.parseInt(realData[1]);
				break;
			case NORMAL_DATA_mTemplateType:
				this.mTemplateType = Integer.parseInt(realData[1]);
				break;	
				
			case NORMAL_DATA_mDrawLayerViewState:
				int drawLayerStateSize = Integer.parseInt(realData[1]);
				mDrawLayerViewState = new ArrayList<Boolean>();
				for(int j = 0; j < drawLayerStateSize; j++)
				{
					i++;
					sData = onData[i];
					String[] tagString = sData.split("\n");
					boolean stateData = Boolean.parseBoolean(tagString[0]);
					mDrawLayerViewState.add(stateData);
				}
				break;
			
			case NORMAL_DATA_mCanvasSize:
				int canvasSizeLength = Integer.parseInt(realData[1]);
				// The canvas array is rebuilt with the saved length, which can differ from the
				// default of 2.
				mCanvasSize = new int[canvasSizeLength];
				for(int j = 0; j < canvasSizeLength; j++)
				{
					i++;
					sData = onData[i];
					mCanvasSize[j] = Integer.parseInt(sData);
				}
				break;
				
			case NORMAL_DATA_mTemplateUserId:
				this.mTemplateUserId = Integer.parseInt(realData[1]);
				break;
			default :break;	
			}
		}
	}

	
	/**
	 * Only primitives and classes under java.lang, java.util and the app's own package can be
	 * resolved; anything else throws InvalidClassException. Array names are reduced to their
	 * element type first: "[Ljava.lang.Integer;" loses "[" and then "L" and ";" to become
	 * "java.lang.Integer", which is allowed, and "[I" reduces to "I", whose single character marks
	 * a primitive.
	 */
	private static ObjectInputStream openSavePointStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				while(name.startsWith("["))
					name = name.substring(1);
				if(name.length() == 1)
					return super.resolveClass(desc);
				if(name.startsWith("L") && name.endsWith(";"))
					name = name.substring(1, name.length() - 1);
				if(name.startsWith("java.lang.") || name.startsWith("java.util.")
						|| name.startsWith("com.almero.app.skypen_extend."))
					return super.resolveClass(desc);
				throw new InvalidClassException(desc.getName(), "Unexpected class in save point data");
			}
		};
	}
	
	private static final long serialVersionUID = -841815992110316775L;
	/**
	 * These numbers are the keys written at the start of each text line, so changing one stops
	 * earlier saves from loading into that field.
	 */
	private static final int NORMAL_DATA_mViewX = 1;
	private static final int NORMAL_DATA_mViewY = 2;
	private static final int NORMAL_DATA_mBackImgIdx = 3;
	private static final int NORMAL_DATA_mWriteHandPosBuffer = 4;
	private static final int NORMAL_DATA_mWriteEditSrc = 5;
	private static final int NORMAL_DATA_mPenDataByte = 6;
	private static final int NORMAL_DATA_mItemInfo = 7;
	private static final int NORMAL_DATA_mVideoInfo = 8;
	private static final int NORMAL_DATA_mRecordInfo = 9;
	private static final int NORMAL_DATA_mFavorite = 10;

	private static final int NORMAL_DATA_mAlarmSetting = 11;
	private static final int NORMAL_DATA_mAlarmTimeData = 12;
	private static final int NORMAL_DATA_mAlarmModeData = 13;
	private static final int NORMAL_DATA_mAlarmSetIndex = 14;
	private static final int NORMAL_DATA_mTemplateType = 15;
	private static final int NORMAL_DATA_mSavePoint = 16;
	private static final int NORMAL_DATA_mItemTag = 17;
	private static final int NORMAL_DATA_mDrawLayerViewState = 18;
	private static final int NORMAL_DATA_mCanvasSize = 19;
	private static final int NORMAL_DATA_mTemplateUserId = 20;
	
	private int mViewX;
	private int mViewY;
	private int mBackImgIdx = 13;
	private WriteEditSrc mWriteEditSrc = new WriteEditSrc();
	/**
	 * The lists start out non-null so that the loader's appends work on a freshly built object.
	 */
	private List<byte[]> mPenDataByte = new ArrayList<byte[]>();
	private List<Boolean> mDrawLayerViewState = new ArrayList<Boolean>();
	private List<AddItemInfoByte> mItemInfo = new ArrayList<AddItemInfoByte>();
	private List<AddRecordInfoByte> mRecordInfo = new ArrayList<AddRecordInfoByte>();
	private AddVideoInfo mVideoInfo = new AddVideoInfo();
	private boolean mFavorite = false;
	private boolean mAlarmSetting = false;
	private long mAlarmTimeData;
	private int mAlarmModeData;
	private int mAlarmSetIndex;
	private int mTemplateType;
	/**
	 * Both start null, so their blocks are left out of the text until a setter or the loader fills
	 * them.
	 */
	private List<AddSavePointinfo> mSavePoint;
	private List<Integer> mItemTag;
	private int[] mCanvasSize = new int[2];	
	private int mTemplateUserId;
}
