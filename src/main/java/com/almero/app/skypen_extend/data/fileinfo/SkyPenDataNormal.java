/*
 * Serializable record of one pen page: the background image index, pen stroke data as byte arrays,
 * added items, video and audio records, view offsets, a favorite flag, a template type and alarm
 * settings. All fields are public and set directly by callers.
 */
package com.almero.app.skypen_extend.data.fileinfo;

import com.almero.app.skypen_extend.component.AddItemInfo;
import com.almero.app.skypen_extend.component.AddRecordInfo;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.WriteEditSrc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SkyPenDataNormal implements Serializable{
	/**
	 * The fixed serial UID keeps previously serialized pages readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = -841815992110316775L;
	public int mBackImgIdx = 0;
	public String mWriteHandPosBuffer = "";
	public WriteEditSrc mWriteEditSrc = new WriteEditSrc();
	public List<byte[]> mPenDataByte = new ArrayList<byte[]>();
	public List<AddItemInfo> mItemInfo = new ArrayList<AddItemInfo>();
	public AddVideoInfo mVideoInfo = new AddVideoInfo();
	public AddRecordInfo mRecordInfo = new AddRecordInfo();
	public int mViewX;
	public int mViewY; 
	public boolean mFavorite = false;
	public int mTemplateType;
	// alarm set 값은 여기에 시간과 함게  set 한다.
	public boolean mAlarmSetting = false;
	public int mAlarmModeData;
	public long mAlarmTimeData;
	public int mAlarmSetIndex;
}
