/*
 * Wraps a static handwriting recognition engine. The constructor starts it; callers then feed
 * strokes point by point into a current ink, configure languages and writing area into a setting,
 * push that setting to the engine, and ask for text or a gesture. A second ink mirrors the first
 * and survives clearInk until the next point arrives, so the last cleared writing can still be
 * recognized. Expected order: setMode, optionally setWritingArea, then setAttribute, then strokes
 * and recognize.
 */
package com.cylazo.dhwr;

import android.graphics.Rect;

import java.util.ArrayList;

// DHWR 엔진 서비스 프록시입니다.
public class DHWRService {
	private static final String TAG = "DhwrService";
	private static final boolean DEBUG = false;
	
	private DHWR.Ink mInk = new DHWR.Ink();
	private DHWR.Ink beforeInk = new DHWR.Ink();
	private DHWR.Setting mSetting = new DHWR.Setting();

	/**
	 * When true, recognized lines are joined with newlines instead of spaces in both recognize
	 * methods.
	 */
	private boolean mConvetText;

	/**
	 * Set by clearInk so that beforeInk is emptied lazily at the next addPoint rather than
	 * immediately.
	 */
	private boolean resetInk = false;
	
	public DHWRService(boolean converText) {
		mConvetText = converText;
		create();
	}
	
	public void create() {
		byte[] key = new byte[8];
		
		key[0] = 0;
		
		DHWR.SetExternalResourcePath("/system/usr/hdic".toCharArray());
		DHWR.SetExternalLibraryPath("/system/lib/".toCharArray());

		DHWR.Create();
		
		DHWR.SetExternalResourcePath("/system/usr/hdic".toCharArray());
		DHWR.SetExternalLibraryPath("/system/lib/".toCharArray());
	}

	public void close() {
		DHWR.Close();
	}
	
	public void clearInk() {
		mInk.Clear();
		
		resetInk = true;
	}
	
	public void addPoint(short x, short y) {
		
		if(resetInk) 
		{
			beforeInk.Clear();
			resetInk = false;
		}
		// Only points the current ink accepts are mirrored, which keeps both inks identical while
		// writing.
		if(mInk.AddPoint(x, y))
		{
			beforeInk.AddPoint(x, y);
		}
	}
	
	public void endStroke() {
		if(mInk.EndStroke())
		{
			beforeInk.EndStroke();
		}
		
	}
	
	public void SetType(int type) {
		mInk.SetType(type);
		
	}
	
	public void SetEraseThick(int width) {
		
		mInk.SetEraseThick(width);
		
	}
	
	public void setMode(ArrayList<Language> languageList) {
		
		mSetting.ClearLanguage();
		
		boolean isSymbol = false;
		mSetting.SetUserCharSet("".toCharArray());
		
		// An entry whose text is exactly Symbol selects the wider punctuation set; otherwise the
		// smaller set is used.
		for(int i=0; i<languageList.size(); i++) {
			if(languageList.get(i).text.equals("Symbol")) {
				isSymbol = true;
			}
		}
		
		if(!isSymbol) {
			//?!^+-*/'=.#@>
			mSetting.SetUserCharSet("?!^+-*/'=.#@>".toCharArray());
		} else {
			mSetting.SetUserCharSet("!#$%&()*+,-./:;<=>?@[]^_`|''~{}".toCharArray());
		}
		
		
		// Every language gets the auto-space and multi-line flags OR'ed onto its own type. An
		// empty list leaves no languages, which makes setAttribute return false.
		for(int i=0; i<languageList.size(); i++) {
			mSetting.AddLanguage(languageList.get(i).lang, languageList.get(i).type | DHWR.DTYPE_AUTO_SPACE | DHWR.DTYPE_MULTI_LINE);
		}
	}
	
	
	/** Attribute 수정 */
	public Boolean setAttribute(int mode) {
		
		// Set the recognition engine's attribute
		
		if (mSetting.GetLanguageSize() != 0) {
			
			// Set mode : recognition mode
			mSetting.SetMode(mode);
			// Set candidate size : The candidate recognition result
			// is limited
			int sizeCand = (int) 10;
					
			// Ten candidates, matching the ten candidate rows that recognize and
			// recognizeBeforeInk read.
			mSetting.SetCandidateSize(sizeCand);
			      		        
			// Set continuity : if this is set true, the engine can
			// deal with the characters that are too close or overlapped
			mSetting.SetContinuity(true);
			
			DHWR.SetAttribute(mSetting);
			
			return true;
		}
		
		return false;
	}
	
	
	public String gestureRecognize() {
		String output = "";
		
		// Replaces the engine attributes with a one-candidate setting. mSetting is not reapplied
		// here or in recognize; only setAttribute passes it to the engine.
		DHWR.Setting settingClear = new DHWR.Setting();
		settingClear.SetMode(0);
		settingClear.SetCandidateSize(1);
		settingClear.SetContinuity(true);
		settingClear.AddLanguage(128, DHWR.DTYPE_NONE);
		DHWR.SetAttribute(settingClear);
		
		DHWR.Result result = new DHWR.Result();
		short ret = (short) DHWR.Recognize(mInk, result);
		
		if(ret == 0){
            // Get the final result
			DHWR.Line line = result.get(0);
			// Only the first character of the first candidate is used. Its byte value picks the
			// gesture name, and an unmatched value gives an empty string.
			char gestureResult = line.get(0).candidates.get(0).charAt(0);
			output = convertGesture((byte)gestureResult);
		}
		
		return output;
	}
	
	public String convertGesture(byte gesture) {
		String convertedGesture = "";
		
		if (gesture == 0x20)
            convertedGesture = "Gesture Space";
        else if (gesture == 0x08)
        	convertedGesture = "Gesture BackSpace";
        else if (gesture == 0x0C)
        	convertedGesture = "Gesture Delete";
        else if (gesture == 0x0D)
        	convertedGesture = "Gesture Return";
        else if (gesture == 0x03)
        	convertedGesture = "Gesture GReturn"; //G return in korean
        else if (gesture == 0x10)
        	convertedGesture = "Gesture Shift";
        else if (gesture == 0x02)
        	convertedGesture = "Gesture Merge";  //jamo merge gesture
        else if (gesture == 0x05)
        	convertedGesture = "Gesture Away";
		
		return convertedGesture;
	}
	
	public String recognize() {
		boolean is_exit = false; 
		String output = "";
		
		DHWR.Result result = new DHWR.Result();
		
		int ret = DHWR.Recognize(mInk, result);
		
		// Builds one text row per candidate index: blocks of a line are joined by spaces, lines
		// are joined per mConvetText, and each row is followed by a comma. The whole build stops
		// at the first block lacking that candidate index. Example: one line whose blocks have
		// candidates a,b and c gives "a c, " for row 0, then appends b and stops, returning "a c,
		// b".
		if((short)ret == 0)
		{
			/** Candidate size(the row of the result structure) */
			for(int a = 0 ; a < 10 ;a++)		
			{
				{
					/** Line size(the column of the result structure) */
					for(int b = 0 ; b < result.size() ; b++)
					{
						DHWR.Line line = result.get(b);			
						/** Block size(the number of letter) */
						for(int c = 0 ; c < line.size() ; c++)
						{
							DHWR.Block block = line.get(c);
							if(block.candidates.size() <= a)
							{    
								is_exit = true;
								break;
							}
							output += block.candidates.get(a);
							
							if(c != line.size()-1)     
								output += " ";
						}  

						if(b+1 < result.size()) { 
							if(mConvetText) {
								output += "\n";
							} else {
								output += " ";
							}
						}

						if(is_exit) break;
					}
					
					if(is_exit) break;

				output += ", ";
				}
			}
		}

		return output;
	}
	
	
	public void setWritingArea(Rect area, int nSizeRate) {
		// Zero selects the default size rate of 40. The area is stored only in mSetting and
		// reaches the engine at setAttribute.
		if (nSizeRate == 0)
			nSizeRate = 40;
		mSetting.SetWritingArea(area.left, area.top, area.right, area.bottom, nSizeRate);
	}
	
	public int getInkCounter() {
		return mInk.GetSize();
	}
	
	public String recognizeBeforeInk() {
		boolean is_exit = false; 
		String output = "";
		
		DHWR.Result result = new DHWR.Result();
		
		int ret = DHWR.Recognize(beforeInk, result);
		
		// Same candidate walk as recognize but on beforeInk, with blocks concatenated without
		// spaces and rows separated by a single space.
		if((short)ret == 0)
		{
			/** Candidate size(the row of the result structure) */
			for(int a = 0 ; a < 10 ;a++)		
			{
				{
					/** Line size(the column of the result structure) */
					for(int b = 0 ; b < result.size() ; b++)
					{
						DHWR.Line line = result.get(b);			
						/** Block size(the number of letter) */
						for(int c = 0 ; c < line.size() ; c++)
						{
							DHWR.Block block = line.get(c);
							if(block.candidates.size() <= a)
							{    
								is_exit = true;
								break;
							}
							output += block.candidates.get(a);
						}  

						if(b+1 < result.size()) { 
							if(mConvetText) {
								output += "\n";
							} else {
								output += " ";
							}
						}

						if(is_exit) break;
					}
					
					if(is_exit) break;

				output += " ";
				}
			}
		}
		
		return output;
	}
}
