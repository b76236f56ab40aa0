/*
 * Bridges Java to the native "dhwr" handwriting-recognition library: it loads the library,
 * publishes the integer tables the engine expects (error codes, recognition-type bit flags,
 * language codes, parameter keys), and wraps native handles in small Java classes. Ink and Setting
 * each own one native handle, and Recognize(Ink, Result) copies the engine's line/block/candidate
 * tree into plain Java lists before freeing the native result. A second, static layer drives one
 * shared Setting, Ink and Result and returns int error codes. Its order is: configure with
 * SetAttribute (after any SetUserCharSet), feed AddPoint/EndStroke, call Recognize(boolean), then
 * read candidatelist_.
 */
package com.cylazo.dhwr;

import java.util.ArrayList;

public class DHWR {
	public static final String VERSION = "4.12.0";
	/**
	 * Shifts 1 left by the given bit position, so BIT_FLAG(5) is 32; the DTYPE_ values below are
	 * built from it and can be OR-ed together.
	 */
	private static final int BIT_FLAG(int shift) {
		return (1 << shift);
	}
	
	public static final String TAG = "CYLAZO";
	static {
		// Must run before any native call, including the static field initializers further down
		// that create the shared Setting and Ink through native constructors; static initializers
		// run in textual order, so this block comes first.
		System.loadLibrary("dhwr");
	}
	
	//////////////////////////////////////////////////////////////////////
	// Error code	
	public static final int ERR_SUCCESS				= 0;
	/**
	 * Besides coming from the engine, this code is produced in Java by Recognize(boolean) when the
	 * result holds no line, replacing whatever the engine returned.
	 */
	public static final int ERR_NORESULT			= 1;
	public static final int ERR_NULL_POINTER		= 2;
	public static final int ERR_OUTOFMEMORY			= 3;
	public static final int ERR_OUTOFRANGE			= 4;
	public static final int ERR_EMPTY_INK			= 5;
	public static final int ERR_INVALID_ARGUMENTS	= 6;
	public static final int ERR_INVALID_MODEL		= 7;
	public static final int ERR_INVALID_DICTIONARY	= 8;
	public static final int ERR_INVALID_INSTANCE	= 9;
	public static final int ERR_EXPIRE_DEMO			= 10;
	public static final int ERR_UNSUPPORTED_MODE	= 11;
	public static final int ERR_ENGINE_BUSY			= 12;
	
	public static final int SINGLECHAR = 0;
	public static final int MULTICHAR = 1;	
	// recogtype
	public static final int DTYPE_NONE				= BIT_FLAG(0);	
	/**
	 * Each flag occupies its own bit, so a recognition mode is a sum of flags passed to
	 * Setting.SetMode; for example DTYPE_MULTI_CHARS | DTYPE_UPPERCASE is 2 | 4 = 6.
	 */
	public static final int DTYPE_MULTI_CHARS		= BIT_FLAG(1);
	public static final int DTYPE_UPPERCASE			= BIT_FLAG(2);
	public static final int DTYPE_LOWERCASE			= BIT_FLAG(3);
	/**
	 * Aliased to DTYPE_NONE, so selecting it sets the same bit, 1, as DTYPE_NONE.
	 */
	public static final int DTYPE_AUTO_SPACE		= DTYPE_NONE;
	public static final int DTYPE_MULTI_LINE		= BIT_FLAG(5);
	public static final int DTYPE_UNISTROKE			= BIT_FLAG(6);
	public static final int DTYPE_CURSIVE			= BIT_FLAG(7);
	public static final int DTYPE_WANSUNG			= BIT_FLAG(8);
	public static final int DTYPE_JOHAP				= BIT_FLAG(9);
	public static final int DTYPE_CONSONANT			= BIT_FLAG(10);
	public static final int DTYPE_CONS_RECOMMEND	= BIT_FLAG(11);
	public static final int DTYPE_VOWEL				= BIT_FLAG(12);
	public static final int DTYPE_VOWEL_DEPENDENT	= BIT_FLAG(13);
	public static final int DTYPE_TONE				= BIT_FLAG(14);
	public static final int DTYPE_CURRENCY			= BIT_FLAG(15);
	public static final int DTYPE_SIMP_TO_TRAD		= BIT_FLAG(16);	
	public static final int DTYPE_TRAD_TO_SIMP		= BIT_FLAG(17);	
	/**
	 * These three reuse bits already assigned above (4, 8 and 256), so a mode value cannot tell
	 * DTYPE_ONLY_TRAD from DTYPE_UPPERCASE on its own; the meaning depends on which language the
	 * engine applies it to.
	 */
	public static final int DTYPE_ONLY_TRAD			= BIT_FLAG(2);
	public static final int DTYPE_ONLY_SIMP			= BIT_FLAG(3);
	public static final int DTYPE_BOTH_SIMP_TRAD	= BIT_FLAG(8);
	public static final int DTYPE_ENDPUNC			= BIT_FLAG(18);	
	public static final int DTYPE_WANSUNG_EX		= BIT_FLAG(19);
	public static final int DTYPE_NUMERIC			= BIT_FLAG(20);
	public static final int DTYPE_SIGN				= BIT_FLAG(21);
	
	//////////////////////////////////////////////////////////////////////
	// Language code
	public static final int DLANG_ENGLISH			=   0;
	public static final int DLANG_ENGLISH_UK		=   1;
	public static final int DLANG_ALBANIAN			=   2;
	public static final int DLANG_AUSTRIA			=   3;
	/**
	 * Shares value 3 with DLANG_AUSTRIA, so the two names select the same language entry.
	 */
	public static final int DLANG_GERMANY			=   3;
	public static final int DLANG_BASQUE			=   4;
	public static final int DLANG_CATALAN			=   5;
	public static final int DLANG_CROATIAN			=   6;	
	public static final int DLANG_CZECH				=   7;
	public static final int DLANG_DANISH			=   8;
	public static final int DLANG_DUTCH				=   9;	
	public static final int DLANG_ESTONIAN			=  10;	
	public static final int DLANG_FINNISH			=  11;	
	public static final int DLANG_FRENCH			=  12;
	public static final int DLANG_IRISH				=  13;
	/**
	 * Same value as DLANG_IRISH; either name selects language 13.
	 */
	public static final int DLANG_GAELIC			=  13;	
	public static final int DLANG_SPANISH			=  14;
	public static final int DLANG_HUNGARIAN			=  15;	
	public static final int DLANG_ICELANDIC			=  16;	
	public static final int DLANG_ITALIAN			=  17;
	public static final int DLANG_LATVIAN			=  18;	
	public static final int DLANG_LITHUANIAN		=  19;	
	public static final int DLANG_NORWEGIAN			=  20;	
	public static final int DLANG_POLISH			=  21;
	public static final int DLANG_PORTUGUESE		=  22;	
	public static final int DLANG_PORTUGUESEB		=  23;	
	public static final int DLANG_ROMANIAN			=  24;
	public static final int DLANG_SERBIAN_L			=  25;
	public static final int DLANG_SLOVAK			=  26;
	public static final int DLANG_SLOVENIAN			=  27;	
	public static final int DLANG_SWEDISH			=  28;	
	public static final int DLANG_TURKISH			=  29;	
	public static final int DLANG_VIETNAMESE		=  30;
	public static final int DLANG_TATAR_L			=  31;
	public static final int DLANG_REGION1_ALL		=  32;
	public static final int DLANG_BELARUSIAN		=  33;
	public static final int DLANG_BULGARIAN			=  34;
	public static final int DLANG_GREEK				=  35;	
	public static final int DLANG_KAZAKH			=  36;	
	public static final int DLANG_MACEDONIAN		=  37;	
	public static final int DLANG_MONGOLIAN			=  38;	
	public static final int DLANG_RUSSIAN			=  39;
	public static final int DLANG_SERBIAN_C			=  40;
	public static final int DLANG_UKRAINIAN			=  41;
	public static final int DLANG_TATAR_C			=  42;
	public static final int DLANG_FIJIAN			=  43;
	public static final int DLANG_MAORI				=  44;	
	public static final int DLANG_SAMOAN			=  45;
	public static final int DLANG_TAITIAN			=  46;	
	public static final int DLANG_TONGAN			=  47;	
	public static final int DLANG_OROMO				=  48;	
	public static final int DLANG_SOTHO_S			=  49;	
	public static final int DLANG_SOTHO_N			=  50;	
	public static final int DLANG_SWAHILI			=  51;	
	public static final int DLANG_SWATI				=  52;
	public static final int DLANG_XHOSA				=  53;
	public static final int DLANG_ZULU				=  54;	
	public static final int DLANG_REGION2_ALL		=  55;	
	public static final int DLANG_INDONESIAN		=  56;	
	public static final int DLANG_MALAY				=  57;	
	public static final int DLANG_GALICIAN			=  58;	

	/**
	 * Codes from 101 upward form a separate block from the 0–58 range above; the gap between 58
	 * and 101 is unassigned here.
	 */
	public static final int DLANG_KOREAN			= 101; 
	public static final int DLANG_HANJA				= 102;  
	public static final int DLANG_SIMP_CHN			= 103; 
	public static final int DLANG_SIMP_CHN_COMMON	= 104;
	public static final int DLANG_SIMP_CHN_RARE		= 105;
	public static final int DLANG_SIMP_RADICAL		= 106;	
	public static final int DLANG_TRAD_CHN			= 107; 
	public static final int DLANG_TRAD_CHN_COMMON	= 108;
	public static final int DLANG_TRAD_CHN_RARE		= 109;
	public static final int DLANG_EXTRA_CHN			= 110;
	public static final int DLANG_HONGKONG			= 111;
	public static final int DLANG_HIRAGANA			= 112; 
	public static final int DLANG_KATAKANA			= 113; 
	public static final int DLANG_KANJI				= 114; 
	public static final int DLANG_BPMF				= 115;

	public static final int DLANG_ARABIC			= 116;
	public static final int DLANG_FARSI				= 117;
	public static final int DLANG_URDU				= 118;
	public static final int DLANG_ARABIC_SYM		= 119;
	public static final int DLANG_ARABIC_NUM		= 120;
	public static final int DLANG_HINDI				= 121;	
	public static final int DLANG_BENGALI			= 122;	
	public static final int DLANG_HEBREW			= 123;
	public static final int DLANG_THAI				= 124;	
	public static final int DLANG_THAI_SIGN			= 125;
	public static final int DLANG_THAI_DIGIT		= 126;
	public static final int DLANG_GESTURE			= 127;
	public static final int DLANG_GESTURE_EDITING	= 128;
	public static final int DLANG_USER_SHAPE		= 129;
	public static final int DLANG_FLICK				= 130;
	public static final int DLANG_NUMERIC			= 131;
	public static final int DLANG_PUNC				= 132;
	public static final int DLANG_SYMBOL			= 133;	
	public static final int DLANG_EQUALITY			= 134;	
	public static final int DLANG_EMOTICON			= 135;	
	public static final int DLANG_USER_SET			= 136;
	public static final int DLANG_CALCULATOR		= 137;
	public static final int DLANG_DIALDIGIT			= 138;
	public static final int DLANG_DIALDIGIT_PW		= 139;

	public static final int DLANG_CHARACTER_COMPONENTS = 150;
	public static final int DLANG_TRAD_RADICAL	= 151;

	//////////////////////////////////////////////////////////////////////
	// recognition mode - shift down state
	public static final byte DHWR_SHIFT_INIT		= (byte) (0);
	public static final byte DHWR_SHIFT_ENG_ON		= (byte) (1);
	public static final byte DHWR_SHIFT_NUM_ON		= (byte) (2);
	public static final byte DHWR_SHIFT_HAN_ON		= (byte) (4);
	
	//////////////////////////////////////////////////////////////////////
	// uniStroke char direction type
	public static final byte DHWR_SHIFT_DIRECT_NONE		= 0;
	/**
	 * Directions are distinct powers of two, so a combined direction such as left plus top is 1 |
	 * 4 = 5.
	 */
	public static final byte DHWR_SHIFT_DIRECT_LEFT		= (byte) (1);
	public static final byte DHWR_SHIFT_DIRECT_RIGHT	= (byte) (2);
	public static final byte DHWR_SHIFT_DIRECT_TOP		= (byte) (4);
	public static final byte DHWR_SHIFT_DIRECT_BOTTOM	= (byte) (8);
	
	//////////////////////////////////////////////////////////////////////
	// uniStroke char recognition state
	public static final byte DHWR_UNISTROKE_STATE_FAIL		= 0;
	public static final byte DHWR_UNISTROKE_STATE_NEW		= 1;
	public static final byte DHWR_UNISTROKE_STATE_UPDATE	= 2;

	//////////////////////////////////////////////////////////////////////
	// Complete type
	public static final int DHWR_COMPLETE_NONE	=		0;
	public static final int DHWR_COMPLETE_CHAR =		1;
	public static final int DHWR_COMPLETE_WORD =		2;

	//////////////////////////////////////////////////////////////////////
	// Common parameter ID	
	public static final int DHWR_WRITE_INK			= 24;
	public static final int FAST_RECOGNITION        = 32;
	
	//////////////////////////////////////////////////////////////////////
	// Log level
	public static final int LEVEL_NONE			= 0;
	public static final int LEVEL_ERROR			= 1;
	public static final int LEVEL_WARN			= 2;
	public static final int LEVEL_INFO			= 3;
	public static final int LEVEL_DEBUG			= 4;
	
	//////////////////////////////////////////////////////////////////////
	// Log level
	public static final int DHWR_LOG_LEVEL		= 8;
	public static final int DHWR_LOG_CALLBACK	= 9;
	
	//////////////////////////////////////////////////////////////////////
	// Constants
	public static final byte MAX_CANDIDATES		= 10;
	public static final byte MAX_CHARACTERS		= 20;

	//////////////////////////////////////////////////////////////////////
	// Common gestures when writing forwards (as opposed to backwards). 
	//////////////////////////////////////////////////////////////////////
	public static final byte GESTURE_SPACE		= (byte) (32);
	public static final byte GESTURE_GRETURN	= (byte) (3);
	public static final byte GESTURE_RETURN		= (byte) (13);
	public static final byte GESTURE_BACKSPACE	= (byte) (8);
	public static final byte GESTURE_DELETE		= (byte) (12);
	public static final byte GESTURE_MERGE		= (byte) (2);
	public static final byte GESTURE_SHIFT		= (byte) (16);
	public static final byte GESTURE_AWAY		= (byte) (5);

	//////////////////////////////////////////////////////////////////////
	// Shift option
	public static final byte DHWR_SHIFT_ALL_OFF		= DHWR_SHIFT_INIT;
	/**
	 * ORs the three shift-on states, 2 | 1 | 4, giving 7.
	 */
	public static final byte DHWR_SHIFT_ALL_ON		= (byte) (DHWR_SHIFT_NUM_ON | DHWR_SHIFT_ENG_ON | DHWR_SHIFT_HAN_ON);
	
	//////////////////////////////////////////////////////////////////////
	// Additive recognition parameters
	public static final int ADDITIVE_INIT				= 28;
	public static final int ADDITIVE_REMOVELAST			= 29;
	public static final int ADDITIVE_REMOVECAND			= 30;
	public static final int ADDITIVE_DEGRADECAND 		= 31;

	public static int SetLogEnable() {
		// The native parameter call takes a byte buffer; only index 0 carries the level and the
		// remaining bytes stay zero.
		byte level[] = new byte[8];
		
		level[0] = DHWR.LEVEL_DEBUG;
		return SetParam(DHWR_LOG_LEVEL, level);
	}

	public static int SetLogDisable() {
		byte level[] = new byte[8];
		
		level[0] = DHWR.LEVEL_NONE;
		return SetParam(DHWR_LOG_LEVEL, level);
	}
	
	/**
	 * The status returned by GetParam is ignored, so if the call does not write the buffer, the
	 * result is the zero the array started with, which equals LEVEL_NONE.
	 */
	public static final byte GetLogLevel() {
		byte level[] = new byte[8];
		
		GetParam(DHWR_LOG_LEVEL, level);
		return level[0];
	}
	
	public static final void PrintLog(int lv, String tag, String msg) {
		// Each call asks the engine for its level through a native round trip, so inside Recognize
		// this happens once per block and once per candidate.
		if (lv <= GetLogLevel()) {
			switch(lv) {
			case LEVEL_NONE : {
				break;
			}
			case LEVEL_ERROR : {
				break;
			}
			case LEVEL_WARN : {
				break;
			}
			case LEVEL_INFO : {
				break;
			}
			case LEVEL_DEBUG : {
				break;
			}
			}
		}
	}
	
	public static final int Create() {
		// Returns the engine's int status code unchanged.
		return CreateEngine();
	}
	
	/**
	 * DHWR JNI BIND
	 */
	public static class BlockInfo{		
		/**
		 * complete holds a DHWR_COMPLETE_* value and stroke a stroke count as filled by
		 * GetBlockInfo; Recognize later overwrites stroke with a cumulative index.
		 */
		public int complete;
		public int stroke;
		public BlockInfo() {
			complete = DHWR_COMPLETE_NONE;
			stroke = 0;
		}
	}
	
	/**
	 * Filled in place by GetInkPoint / Ink.GetPoint rather than returned, so one Point can be
	 * reused across reads.
	 */
	public static class Point{
		public int x;
		public int y;
		public Point() {
			x = 0;
			y = 0;
		}
	}
	
	/**
	 * One recognized segment with its ranked candidate strings; Recognize keeps only blocks whose
	 * candidate list is non-empty.
	 */
	public static class Block{
		public BlockInfo info;
		public ArrayList<String> candidates = new ArrayList<String>();
	}
	
	/**
	 * A Result is a list of Lines, and a Line is a list of Blocks, mirroring the native result
	 * tree that Recognize walks.
	 */
	public static class Line extends ArrayList<Block>{
		private static final long serialVersionUID = -3254237493961808528L;
	}
	
	public static class Result extends ArrayList<Line>{
		private static final long serialVersionUID = -318179353348774962L;
	}
	
	/**
	 * Holds one native ink handle in mId; every method forwards that handle to the matching static
	 * native function.
	 */
	public static class Ink {
		public static final int TYPE_PEN = 0;
		public static final int TYPE_ERASE = 1;
		private long mId = 0;
		public Ink() {
			mId = CreateInkObject();
		}
		/**
		 * Adopts an existing native handle, such as one returned by CopyInk; because finalize
		 * destroys mId, the new object then owns that handle.
		 */
		public Ink(long id){
			mId = id;
		}
		/**
		 * Releases the native ink when the Java object is collected, so a handle shared by two Ink
		 * objects would be destroyed twice.
		 */
		protected void finalize() throws Throwable {
			DestroyInkObject(mId);
			super.finalize();
		}
		
		/**
		 * The type (TYPE_PEN or TYPE_ERASE) is stored on the native ink and applies to the points
		 * and stroke ends that follow.
		 */
		public void SetType(int type) {
			SetInkType(mId, type);
		}
		
		public void SetEraseThick(int thick){
			DHWR.SetEraseThick(mId , thick);
		}
		public boolean AddPoint(int x, int y) {
			return DHWR.AddPoint(mId, x,y);
		}
		
		public boolean EndStroke() {
			return DHWR.EndStroke(mId);
		}
		
		public void Clear() {
			InkClear(mId);			
		}
		
		/**
		 * Returns the native success flag; point is written only through the native call.
		 */
		public boolean GetPoint(int index, Point point) {
			return GetInkPoint(mId, index, point);
		}
		
		public int GetSize() {
			return GetInkCount(mId);
		}
		
		public long GetHandle() {
			return mId;
		}
		
		/**
		 * The native copy returns 0 on failure, which this maps to null; otherwise the copy gets
		 * its own owning Ink wrapper.
		 */
		public Ink CopyInk(int start, int end, int line) {
			long inkHandle = DHWR.CopyInk(mId, start, end, line);
			return inkHandle == 0 ? null : new Ink(inkHandle);
		}
	}
	
	/**
	 * Owns one native setting handle, released in finalize; the setters return engine status codes
	 * and only take effect for recognition after the setting is applied through DHWR.SetAttribute.
	 */
	public static class Setting {
		private long mId = 0;
		public Setting() {
			mId = CreateSettingObject();
		}
		
		protected void finalize() throws Throwable {
			DestroySettingObject(mId);
			super.finalize();
		}
		/**
		 * Edges are passed through in left, top, right, bottom order along with rate; the engine's
		 * status code is returned as is.
		 */
		public int SetWritingArea(int left, int top, int right, int bottom, int rate) {
			return DHWR.SetWritingArea(mId, left, top, right, bottom, rate);
		}
		
		public int SetMode(int mode) { 
			return SetRecognitionMode(mId, mode);
		}
		
		public int SetCandidateSize(int size) { 
			return DHWR.SetCandidateSize(mId, size);
		}
		
		/**
		 * Each call appends one language/model pair; ClearLanguage empties the list, and the
		 * static SetAttribute calls it first so pairs do not pile up across calls.
		 */
		public int AddLanguage(int lang_code,int model_code) {
			return DHWR.AddLanguage(mId, lang_code , model_code);
		}
		
		public int GetLanguageSize() {
			return DHWR.GetLanguageSize(mId);
		}
		
		public int ClearLanguage() {
			return DHWR.ClearLanguage(mId);
		}
		
		/**
		 * Recognize(boolean) calls this on the shared setting before each recognition.
		 */
		public int SetContinuity(boolean islooping) {
			return DHWR.SetContinuity(mId, islooping);
		}
		
		public int SetUserCharSet(char[] symbols) {
			return DHWR.SetUserCharSet(mId,symbols);
		}
		public long GetHandle() {
			return mId;
		}
	}
	
	/**
	 * Clears ret, runs recognition on a fresh native result object, copies every non-empty line
	 * and block into ret, then frees the native result. The engine's status is returned, but the
	 * copy loop still runs on whatever the result holds.
	 */
	public static final int Recognize(Ink ink, Result ret) {
		int error = ERR_SUCCESS;
		// Clearing first means ret never mixes lines from a previous call.
		ret.clear();
		long result_handle = CreateResultObject();		
		error = RecognizeWithContext(ink.GetHandle(), result_handle);
		// Line, block and candidate handles come from the result object and are not freed one by
		// one here; only the result itself is destroyed at the end.
		long lines = GetLineSize(result_handle);
		for(int i = 0; i < lines; ++i) {
			Line c_line = new Line();
			long result_line = GetLine(result_handle, i); 
			int blocks = GetBlockSize(result_line);
			int stroke = 0;
			
			for(int j = 0; j < blocks; ++j) {
				Block c_block = new Block();
				long result_block = GetBlock(result_line, j);
				
				BlockInfo c_info = new BlockInfo();
				
				GetBlockInfo(result_block, c_info);
				// convert per-block stroke counts into the cumulative index of the block's last stroke
				stroke += c_info.stroke;
				// With per-block counts 2 then 3, stroke becomes 2 and info.stroke is 1, then 5
				// and info.stroke is 4. While the running total is still 0, the value stays 0
				// instead of becoming -1.
				if (stroke != 0) {
					c_info.stroke = stroke - 1;
				}
				
				c_block.info = c_info;
				int cands = GetCandidateSize(result_block);
				PrintLog(LEVEL_DEBUG, TAG, "DHWR.java Complete: " + c_info.complete + " Stroke: " + c_info.stroke);
				for(int k = 0; k< cands; ++k) {
					String s_candidate = GetCandidate(result_block, k);
					PrintLog(LEVEL_DEBUG, TAG, "DHWR.java [" + i +"," + j + "," + k+ "]: \"" + s_candidate +"\"");
					c_block.candidates.add(s_candidate);
				}
				// A block with no candidates is dropped, but its strokes were already added to the
				// running total, so later blocks keep correct indices.
				if (c_block.candidates.isEmpty() == false)
					c_line.add(c_block);
			}
			// Lines whose blocks were all dropped are not added, so every line in ret has at least
			// one block.
			if(c_line.isEmpty() == false)
				ret.add(c_line);
		}
		// Runs after all strings have been copied out, since the block and candidate handles come
		// from this result object.
		DestroyResultObject(result_handle);		
		return error;
	}
	
	
	/**
	 * DHWR JNI BIND END
	 */
	
	/**
	 * DHWR native methods
	 */
	static public final native long GetLine(long result, int index);	
	
	/**
	 * Pending user character set: SetUserCharSet(char[], int) stores it, and the next
	 * SetAttribute(Setting) pushes it into the setting and resets it to null.
	 */
	public static char[] mInnerCodeSet = null;
	
	static public final native void InkClear(long ink);	
	
	static public final native int GetInkCount(long ink);	
	
	static public final native int Close();
	
	static public final native int CreateEngine();
	
	/**
	 * Returns 0 when no copy is made; Ink.CopyInk relies on that value.
	 */
	static public final native long CopyInk(long ink, int start, int end, int line);
	
	static public final native int SetUserCharSet(long setting , char[] symbols);
	
	static public final native long GetBlock(long result_line, int index);
	
	static public final native String GetCandidate(long result,int index);
	
	static public final native int GetBlockSize(long result);
		
	static public final native int GetCandidateSize(long result);
	
	/**
	 * Writes complete and stroke into the passed BlockInfo rather than returning a new object.
	 */
	static public final native boolean GetBlockInfo(long result, BlockInfo ninfo);
	
	static public final native int GetLineSize(long result);	
	
	static public final native boolean GetInkPoint(long result, int index, Point pt);
	
	static public final native int RecognizeWithContext(long ink,long result);
	
	static public final native int GetParam(int key , byte[] value);
	
	static public final native int SetParam(int key , byte[] value);
	
	static public final native void DestroySettingObject(long setting);
	
	static public final native long CreateInkObject();
	
	static public final native int SetContinuity(long setting, boolean islooping);
	
	static public final native int ClearLanguage(long setting);
	
	static public final native void DestroyInkObject(long ink);

	static public final native long CreateSettingObject();
	
	static public final native long CreateResultObject();
	
	static public final native boolean EndStroke(long ink);
	
	static public final native boolean AddPoint(long ink, int x, int y);
	
	static public final native void DestroyResultObject(long handle);
	
	static public final native int AddLanguage(long setting,int value_a , int value_b);	
	
	static public final native void SetEraseThick(long ink,int thick);

	static public final native int SetWritingArea(long setting,int left,int top,int right,int bottom, int rate);
	
	static public final native int GetLanguageSize(long context);
	
	static public final native void SetInkType(long ink, int type);
	
	static public final native int SetRecognitionMode(long context,int mode);

	static public final native int SetCandidateSize(long context,int num);

	/**
	 * Applies the given setting handle to the engine; the Java overloads of the same name below
	 * end here.
	 */
	static public final native int SetAttribute(long setting);
	/**
	 * DHWR native methods END
	 */
	
	static public final native int SetExternalResourcePath(char model_resource_path[]);
	
	static public final native int SetExternalLibraryPath(char library_path[]);

	// Get library verison information
	static public final native int GetRevision(char revision[]);

	// Get language resource pack information
	static public final native String GetLanguagePackage(int index);

	// Get current available languages list
	static public final native String AvailableLanguageList(); 	

	/**
	 * Shared state for the static convenience API: every static AddPoint, EndStroke, erase call,
	 * SetWritingArea and Recognize(boolean) acts on these same objects.
	 */
	private static Setting mSetting = new Setting();
	private static Ink mInk = new Ink();
	private static Result mResult = new Result();
	
	/**
	 * The pending set is applied to this setting at most once, because it is cleared right after,
	 * whichever Setting receives it.
	 */
	public static int SetAttribute(Setting ninfo) {
		if(mInnerCodeSet != null){
			ninfo.SetUserCharSet(mInnerCodeSet);		
		}			
		mInnerCodeSet = null;
		return SetAttribute(ninfo.GetHandle());
	}
	
	/**
	 * Rebuilds the shared setting from scratch: languages are cleared, then the mode, candidate
	 * count and _size language pairs are set. codes must have at least _size rows of two entries
	 * (language code, model code), and _cand_num must have at least one element.
	 */
	public static final int SetAttribute(int _recogtype , int[][] codes, int _size , int[] _cand_num)
	{
		int error = mSetting.ClearLanguage();
		
		error = firstError(error, mSetting.SetMode(_recogtype));
		// Only _cand_num[0] is read.
		error = firstError(error, mSetting.SetCandidateSize(_cand_num[0]));
		for(int i = 0;i < _size;++i) {
			error = firstError(error, mSetting.AddLanguage(codes[i][0], codes[i][1]));
		}
		
		error = firstError(error, SetAttribute(mSetting));		
		// Every setter still runs, and the first non-success code is reported.
		return error;
	}

	/**
	 * Keeps the earlier code once one has failed: firstError(ERR_SUCCESS, 7) is 7, while
	 * firstError(4, 7) stays 4.
	 */
	private static int firstError(int prev, int next) {
		return prev != ERR_SUCCESS ? prev : next;
	}
	
	/**
	 * Only stores the array reference; nothing reaches the engine until the next
	 * SetAttribute(Setting), reached also through the five-argument SetAttribute.
	 */
	public static final int SetUserCharSet(char[] pwcUserSet, int nSetSize)
	{		
		mInnerCodeSet = pwcUserSet;		
		return ERR_SUCCESS;
	}

	public static final int FreeUserCharSet()
	{		
		mInnerCodeSet = null;		
		return ERR_SUCCESS;
	}

	/**
	 * The type is forced back to pen on every point, so ink after an erase call returns to pen
	 * mode; a false result from the native add is reported as ERR_OUTOFMEMORY.
	 */
	public static final int AddPoint(short x, short y) {
		mInk.SetType(Ink.TYPE_PEN);
		boolean res = mInk.AddPoint(x,y);
		if (res == false) {
			return ERR_OUTOFMEMORY;
		}
		return ERR_SUCCESS;
	}
	
	/**
	 * Like AddPoint, it resets the ink type to pen first and maps a false native result to
	 * ERR_OUTOFMEMORY.
	 */
	public static final int EndStroke() {
		mInk.SetType(Ink.TYPE_PEN);
		boolean res = mInk.EndStroke();
		if (res == false) {
			return ERR_OUTOFMEMORY;
		}
		return ERR_SUCCESS;		
	}

	/**
	 * Empties the shared ink only; mResult and candidatelist_ keep their last contents until the
	 * next Recognize(boolean).
	 */
	public static final int InkClear() {
		mInk.Clear();
		return ERR_SUCCESS;
	}

	/**
	 * The ink type set here stays on mInk until AddPoint or EndStroke sets it back to TYPE_PEN. The
	 * point result is not checked.
	 */
	public static final int EraseAddPoint(short x, short y) {
		mInk.SetType(Ink.TYPE_ERASE);
		mInk.AddPoint(x, y);
		return ERR_SUCCESS;
	}

	/**
	 * Returns ERR_SUCCESS whatever the native end-stroke reports.
	 */
	public static final int EraseEndStroke() {
		mInk.SetType(Ink.TYPE_ERASE);
		mInk.EndStroke();
		return ERR_SUCCESS;
	}

	public static final int EraseSetThick(int thick) {
		mInk.SetEraseThick(thick);
		return ERR_SUCCESS;
	}
	
	/**
	 * Writes the count into pn_ink_count[0], so the caller must pass an array of length at least
	 * one.
	 */
	public static final int GetInkCount(int[] pn_ink_count) {
		pn_ink_count[0] = mInk.GetSize();
		return ERR_SUCCESS;
	}
	
	/**
	 * Changes the shared setting only; the engine sees it after the setting is applied through
	 * SetAttribute.
	 */
	public static final int SetWritingArea(int nLeft, int nTop, int nRight, int nBottom, int n_scripting_rate) {
		return mSetting.SetWritingArea(nLeft,nTop,nRight, nBottom, n_scripting_rate);
	}
	
	/**
	 * Flattened copy of one Block for callers of Recognize(boolean): candlist_ holds the
	 * candidates in result order, and stroke_ holds the cumulative last-stroke index computed in
	 * Recognize.
	 */
	public static class Candidate {
		public ArrayList<String> candlist_;
		public int complete_;
		public int stroke_;
		
		public Candidate(int size) {
			candlist_ = new ArrayList<String> (size);
			complete_ = DHWR_COMPLETE_NONE;
			stroke_ = 0;
		}
	}

	/**
	 * Output of Recognize(boolean), cleared at the start of each call and by ClearCandidateList.
	 */
	public static ArrayList<Candidate> candidatelist_ = new ArrayList<Candidate>();

	public static final void ClearCandidateList() {
		candidatelist_.clear();
	}

	public static final int LoadDict(byte[] baTargetLanguage, byte[] baDictFile) {
		return ERR_SUCCESS;
	}

	public static final int CheckWordInDict(char keyword[]) {
		return ERR_SUCCESS;
	}

	/**
	 * Recognizes the shared ink with the given continuity and fills candidatelist_ from the first
	 * result line only; lines after the first are not copied.
	 */
	public static final int Recognize(boolean islooping) {

		int res = ERR_SUCCESS;
		candidatelist_.clear();
		
		// The status of SetContinuity is not checked; only the recognition status can be returned.
		mSetting.SetContinuity(islooping);
		res = DHWR.Recognize(mInk, mResult);

		
		// An empty result yields ERR_NORESULT even if recognition returned another code, and
		// candidatelist_ stays empty.
		if (mResult.size() == 0) res = ERR_NORESULT;
		else {
			Line resultLine = mResult.get(0);
			for (int i = 0; i < resultLine.size(); i++) {
				Block c_block = resultLine.get(i);
				int candNum = c_block.candidates.size();
				Candidate candidate = new Candidate(candNum);

				for (int j = 0; j < candNum; j++) {
					candidate.candlist_.add(c_block.candidates.get(j));
				}

				// Recognize already skipped blocks without candidates, so every Candidate added
				// here has a non-empty candlist_.
				candidate.complete_ = c_block.info.complete;
				candidate.stroke_ = c_block.info.stroke;
				candidatelist_.add(candidate);
			}
		}
		return res;
	}
}
