/*
 * Keeps the sketch app's settings in static fields plus a 23-by-4 table of per-pen-kind values
 * (thickness, color, color type, transparency), and persists them in the private "APP_DATA"
 * SharedPreferences file. load_dat fills the fields and table from stored keys, falling back to
 * per-kind defaults, and also restores four color-history slots and four pen-history entries held
 * in AppColorTable; save_dat writes the same keys back. The thickness cap mPenMaxSize is shared
 * state: getCanvasSize rescales it by display density, load_dat uses it for several defaults, and
 * every pen getter clamps thickness to it, so the order of these calls changes the values stored.
 * Background patterns are looked up by position in two parallel arrays.
 */
package com.almero.app.skypen_extend.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AppColorTable;

/**
 * All state is static, so every caller in the process shares one copy; nothing here synchronizes
 * access.
 */
public class SettingInfo {

	/**
	 * Display modes for the sketch list; they are never read or stored in this class.
	 */
	public static final int SKETCH_LIST_MODE_THUMB = 0;
	public static final int SKETCH_LIST_MODE_LIST = 1;
	
	/**
	 * Tool-space positions; load_dat defaults mToolSpace to SKETCH_TOOL_SPACE_RIGHT.
	 */
	public static final int SKETCH_TOOL_SPACE_UP = 0;
	public static final int SKETCH_TOOL_SPACE_RIGHT = 1;
	
	/**
	 * Save-location codes stored in mLocation; load_dat resets any nonzero value to
	 * LOCATION_SDCARD when the external mount check fails.
	 */
	public static final int LOCATION_SDCARD = 0;
	public static final int LOCATION_EXTERAL_SDCARD = 1;
	
	/**
	 * Sort codes come in pairs where the descending code is the ascending code plus one, e.g. date
	 * 16 and 17; load_dat defaults to MEMO_DATE_SORT_DESC.
	 */
	public static final int MEMO_TITLE_SORT_ASC = 0;
	public static final int MEMO_TITLE_SORT_DESC = 1;
	
	public static final int MEMO_DATE_SORT_ASC = 16;
	public static final int MEMO_DATE_SORT_DESC = 17;
	
	public static final int MEMO_FAVORITE_SORT_ASC = 32;
	public static final int MEMO_FAVORITE_SORT_DESC = 33;

	/**
	 * These four fields are loaded by load_dat and written by save_dat under the SKETCH_CONFIG_*
	 * keys.
	 */
	public static int mSort;    
    public static int mToolSpace;
    public static int mLocation;
    public static int mFolderMode;	
    /**
     * Same value as load_dat's default for PEN_KIND, so the selected kind is 1 both before and
     * after a first load.
     */
    public static int mPenKind = 1;
    /**
     * Upper bound on thickness, applied by the pen getters; it is 29 until getCanvasSize replaces
     * it with 29 times display density, e.g. 58 at density 2.0.
     */
    public static int mPenMaxSize = 29;
    // [pen kind][thick, color, color type, trans]
    private static int penSet[][] = new int[23][4];
    /**
     * Held only in memory here; save_dat stores it under the literal key "SHAKE_CLEAR".
     */
    private static boolean mShakeMode = false;
    /**
     * Width then height; getCanvasSize returns this same array, so earlier results change when it
     * is called again.
     */
    public static int[] mSize = new int[2];
    
    public static boolean mCropHelpMsg = true;
    /**
     * mPassword and mPassword_off come from Util in load_dat and are not written by save_dat.
     */
    public static boolean mPassword_off = false;
    public static String mPassword = "";
    public static boolean mScreenAlwaysOn = false;
    public static boolean mPenOnlyOn = false;
    /**
     * Only read from storage when USE_HARDKEY_LOCK is on; otherwise load_dat forces it to true.
     */
    public static boolean mBottomTouch = false;
    
	/**
	 * Preference keys; renaming one orphans values already stored under the old key.
	 */
	public static final String	SKETCH_CONFIG_THEME_VERSION = "config_theme_version";
	public static final String	SKETCH_CONFIG_FOLDER = "config_folder";
	public static final String	SKETCH_CONFIG_SORT = "config_sort";
	public static final String	SKETCH_CONFIG_TOOL_SPACE = "config_tool_space";
	public static final String	SKETCH_CONFIG_SAVE_LOCATION = "config_save_location";
	public static final String	SKETCH_CONFIG_PASSWORD = "config_password";
	public static final String	SKETCH_CONFIG_PASSWORD_OFF = "config_password_off";	
	
	public static final String	CROP_HELP_MSG = "crop_help";
	public static final String	SCREEN_ALWAYS_ON = "screen_on";
	public static final String	PEN_ONLY_ON = "pen_only_on";
	public static final String	CANVAS_WIDTH = "canvas_width";
	public static final String	CANVAS_HEIGHT = "canvas_height";
	public static final String	PEN_KIND = "PenKind";
	
	/**
	 * Per-pen keys are a kind prefix joined with a field name, e.g. PEN + THICK gives "Pen_Thick".
	 */
	public static final String PEN = "Pen_";
	public static final String THICK = "Thick";
	public static final String COLOR = "Color";
	public static final String COLOR_TYPE = "ColorType";
	public static final String TRANS = "Trans";
	public static final String PENCIL = "Pencil_";
	public static final String ERASER = "Eraser_";
	public static final String LIGHT = "Light_";
	public static final String CHALK = "Chalk";
	public static final String NEON_DOT = "Neon_dot_";
	public static final String BRUSH = "Brush_";
	public static final String NEON_STAR = "Neon_star_";
	public static final String COLOR_PEN = "ColorPen_";
	public static final String AIR_BRUSH = "AirBrush_";
	public static final String ROUGH = "Rough_";
	public static final String NEON_BUBBLE = "Neon_bubble_";
	public static final String MUSIC = "Music_";
	public static final String SPACE = "Space_";
	public static final String MUSTACHE = "Mustache_";
	public static final String VERY_GOOD = "Very_good_";
	public static final String PAINT = "Paint_";
	public static final String CROSS = "Cross_";
	public static final String ART_PAINT = "Art_paint_";
	public static final String SCRATCH = "Scratch_";
	public static final String FLAT = "Flat_";
	public static final String WATER = "Water_";
	public static final String OIL = "Oil_";
	public static final String PASTEL = "Pastel_";
	public static final String PATTERN = "Pattern_";
	public static final String DOT_LINE = "Dot_line_";
	
	/**
	 * Five entries, so setBrushStyle and both persistence loops need indexes 0 to 4; load_dat
	 * replaces these initial values, defaulting entry i to i.
	 */
	public static int[] mBrushStyle = {0, 1, 6, 3, 2};	
	
	public static final String  BRUSH_STYLE_LIST = "brush_style_list";
	public static final String  HAND_UNLOCK = "hand_unlock";
	public static final String HISTORY_COLOR = "history_color_";
	public static final String HISTORY_PEN_KIND = "history_pen_kind";
	public static final String HISTORY_PEN_SIZE = "history_pen_size";
	
    /**
     * Parallel arrays: the same index selects a drawable resource and its file path under
     * THEME_PATH, fifteen entries each.
     */
    private static int[] bgResList;
    private static String[] bgPathList;
	
    static
    {        			
		// Order matters: index 0 is pattern01 and indexes 1 to 14 are pattern14 to pattern27,
		// matched one for one by bgPathList.
		bgResList = new int[]	
    	 {	    		 
    		R.drawable.pattern01,		
    		R.drawable.pattern14,	
    		R.drawable.pattern15,	
    		R.drawable.pattern16,	
    		R.drawable.pattern17,	
    		R.drawable.pattern18,	
    		R.drawable.pattern19,	
    		R.drawable.pattern20,	
    		R.drawable.pattern21,	
    		R.drawable.pattern22,	
    		R.drawable.pattern23,	
    		R.drawable.pattern24,	
    		R.drawable.pattern25,	
    		R.drawable.pattern26,	
    		R.drawable.pattern27,              
        };
		
		// Must keep the same order and length as bgResList, since both are indexed with the same
		// adjusted position.
		bgPathList = new String[]	
    	 {	    		 
    		SkyPenConst.THEME_PATH + "/pattern01.png",		
    		SkyPenConst.THEME_PATH + "/pattern14.png",
    		SkyPenConst.THEME_PATH + "/pattern15.png",
    		SkyPenConst.THEME_PATH + "/pattern16.png",
    		SkyPenConst.THEME_PATH + "/pattern17.png",
    		SkyPenConst.THEME_PATH + "/pattern18.png",
    		SkyPenConst.THEME_PATH + "/pattern19.png",
    		SkyPenConst.THEME_PATH + "/pattern20.png",
    		SkyPenConst.THEME_PATH + "/pattern21.png",
    		SkyPenConst.THEME_PATH + "/pattern22.png",
    		SkyPenConst.THEME_PATH + "/pattern23.png",
    		SkyPenConst.THEME_PATH + "/pattern24.png",
    		SkyPenConst.THEME_PATH + "/pattern25.png",
    		SkyPenConst.THEME_PATH + "/pattern26.png",
    		SkyPenConst.THEME_PATH + "/pattern27.png",             
        };
    }
    
    /**
     * Returns the live array, so callers that write to it change the stored styles directly.
     */
    public static int[] getBrushStyle() {
        return mBrushStyle;
    }
    
    /**
     * idx must lie within mBrushStyle's five entries.
     */
    public static void setBrushStyle(int idx, int style) {    	
    	mBrushStyle[idx] = style;
    }
	/**
	 * No range check: penKind must be 0 to 22 and idx 0 to 3 (thickness, color, color type,
	 * transparency).
	 */
	public static void setPenSetting(int penKind, int idx, int val)
	{
		penSet[penKind][idx] = val;
	}
	
	/**
	 * Returns the live row, so writes by the caller go straight into the table.
	 */
	public static int[] getPenSetting(int penKind)
	{		
		// Clamps the stored thickness in place before returning, e.g. 72 becomes 29 while the cap
		// is 29; the lowered value stays in the table.
		if(penSet[penKind][0] > mPenMaxSize)
			penSet[penKind][0] = mPenMaxSize;
		return penSet[penKind];
	}
	
	/**
	 * Applies the same in-place thickness clamp as getPenSetting, whichever idx is asked for, so
	 * reading a color can still lower the stored thickness.
	 */
	public static int getPenSettingIdx(int penKind, int idx)
	{
		if(penSet[penKind][0] > mPenMaxSize)
			penSet[penKind][0] = mPenMaxSize;
		return penSet[penKind][idx];
	}
	
	/**
	 * Maps a list position to a drawable; when the default theme is off, positions above 12 drop
	 * by 12, e.g. 13 maps to 1 and 14 to 2, and the result must stay within 0 to 14.
	 */
	public static int getBackImgListIdx(int position) 
	{
		if(!SkyPenFeature.USE_DEFAULT_THEME && position > 12)
    		position = position - 12;
		return bgResList[position];
	}
	/**
	 * Same position mapping as getBackImgListIdx, so a given position yields the matching drawable
	 * and path pair.
	 */
	public static String getBackImgListPath(int position) 
	{
		if(!SkyPenFeature.USE_DEFAULT_THEME && position > 12)
    		position = position - 12;
		return bgPathList[position];
	}
	
    public static void setShakeClear(boolean ck) 
    {		
		mShakeMode = ck;
	}
	
	public static boolean getShakeClear()
	{
		return mShakeMode;
	}
	
	/**
	 * Writes width and height to storage and mirrors them in mSize so later readers see them
	 * without reloading.
	 */
	public static void setCanvasSize(Context context, int w, int h)
	{
		// Mode 0 is Context.MODE_PRIVATE, the same file and mode every method here uses.
		SharedPreferences mySharedPreferences = context.getSharedPreferences("APP_DATA", 0);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt(CANVAS_WIDTH, w);
        editor.putInt(CANVAS_HEIGHT, h);
        mSize[0] = w;
        mSize[1] = h;
        // commit writes synchronously before returning, so a following getCanvasSize reads the new
        // values.
        editor.commit();
	}
	/**
	 * Reloads the size from storage each call, giving 0 for any dimension never saved, and as a
	 * side effect rescales the thickness cap.
	 */
	public static int[] getCanvasSize(Context context)
	{
		SharedPreferences mySharedPreferences = context.getSharedPreferences("APP_DATA", 0);
        mSize[0] = mySharedPreferences.getInt(CANVAS_WIDTH, 0);
        mSize[1] = mySharedPreferences.getInt(CANVAS_HEIGHT, 0);
        // The cast truncates: density 1.5 gives 43.5, stored as 43, and every later pen read
        // clamps thickness to this.
        mPenMaxSize = (int)(29*context.getResources().getDisplayMetrics().density);
		return mSize;
	}
	
	/**
	 * Returns null when save_dat has never run, since that is the only shown writer of this key.
	 */
	public static String getThemeVersion(Context context)
	{
		SharedPreferences mySharedPreferences = context.getSharedPreferences("APP_DATA", 0);
		String version = mySharedPreferences.getString(SKETCH_CONFIG_THEME_VERSION, null);
		return version;
	}
	
	/**
	 * Writes all settings in one editor and one commit; each pen value passes through
	 * getPenSettingIdx, so thicknesses above the current cap are clamped in memory and saved
	 * clamped.
	 */
	public static void save_dat(Context context)
	{    				        
        SharedPreferences mySharedPreferences = context.getSharedPreferences("APP_DATA", 0);     
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // The unlock flag is only written when the hard-key lock feature is on, matching load_dat,
        // which only reads it then.
        if(SkyPenFeature.USE_HARDKEY_LOCK)
        	editor.putBoolean(HAND_UNLOCK, mBottomTouch);
        editor.putInt(SKETCH_CONFIG_FOLDER, mFolderMode);
        editor.putInt(SKETCH_CONFIG_SAVE_LOCATION, mLocation);
        editor.putInt(SKETCH_CONFIG_SORT, mSort);
        editor.putInt(SKETCH_CONFIG_TOOL_SPACE, mToolSpace);
        editor.putBoolean(CROP_HELP_MSG, mCropHelpMsg);
        editor.putBoolean(SCREEN_ALWAYS_ON, mScreenAlwaysOn);
        
        editor.putInt(PEN_KIND, mPenKind);
        // Kind 1 is the default kind; each block below pairs one key prefix with one table row,
        // and the row numbers must match those used in load_dat.
        editor.putInt(PEN+THICK, getPenSettingIdx(1, 0));
        editor.putInt(PEN+COLOR, getPenSettingIdx(1, 1));
        editor.putInt(PEN+COLOR_TYPE, getPenSettingIdx(1, 2));
        editor.putInt(PEN+TRANS, getPenSettingIdx(1, 3));

        editor.putInt(PENCIL+THICK, (int)context.getResources().getDisplayMetrics().density);
        editor.putInt(PENCIL+COLOR, getPenSettingIdx(0, 1));
        editor.putInt(PENCIL+COLOR_TYPE, getPenSettingIdx(0, 2));
        editor.putInt(PENCIL+TRANS, getPenSettingIdx(0, 3));

        // Row 22 is the last table row and holds the ERASER prefix values.
        editor.putInt(ERASER+THICK, getPenSettingIdx(22, 0));
        editor.putInt(ERASER+COLOR, getPenSettingIdx(22, 1));
        editor.putInt(ERASER+COLOR_TYPE, getPenSettingIdx(22, 2));
        editor.putInt(ERASER+TRANS, getPenSettingIdx(22, 3));
        
        editor.putInt(LIGHT+THICK, getPenSettingIdx(3, 0));
        editor.putInt(LIGHT+COLOR, getPenSettingIdx(3, 1));
        editor.putInt(LIGHT+COLOR_TYPE, getPenSettingIdx(3, 2));
        editor.putInt(LIGHT+TRANS, getPenSettingIdx(3, 3));
        
        editor.putInt(CHALK+THICK, getPenSettingIdx(6, 0));
        editor.putInt(CHALK+COLOR, getPenSettingIdx(6, 1));
        editor.putInt(CHALK+COLOR_TYPE, getPenSettingIdx(6, 2));
        editor.putInt(CHALK+TRANS, getPenSettingIdx(6, 3));
        
        editor.putInt(BRUSH+THICK, getPenSettingIdx(2, 0));
        editor.putInt(BRUSH+COLOR, getPenSettingIdx(2, 1));
        editor.putInt(BRUSH+COLOR_TYPE, getPenSettingIdx(2, 2));
        editor.putInt(BRUSH+TRANS, getPenSettingIdx(2, 3));
        
        editor.putInt(COLOR_PEN+THICK, getPenSettingIdx(8, 0));
        editor.putInt(COLOR_PEN+COLOR, getPenSettingIdx(8, 1));
        editor.putInt(COLOR_PEN+COLOR_TYPE, getPenSettingIdx(8, 2));
        editor.putInt(COLOR_PEN+TRANS, getPenSettingIdx(8, 3));
        
        editor.putInt(AIR_BRUSH+THICK, getPenSettingIdx(5, 0));
        editor.putInt(AIR_BRUSH+COLOR, getPenSettingIdx(5, 1));
        editor.putInt(AIR_BRUSH+COLOR_TYPE, getPenSettingIdx(5, 2));
        editor.putInt(AIR_BRUSH+TRANS, getPenSettingIdx(5, 3));
        
        editor.putInt(PAINT+THICK, getPenSettingIdx(13, 0));
        editor.putInt(PAINT+COLOR, getPenSettingIdx(13, 1));
        editor.putInt(PAINT+COLOR_TYPE, getPenSettingIdx(13, 2));
        editor.putInt(PAINT+TRANS, getPenSettingIdx(13, 3));
        
        editor.putInt(ROUGH+THICK, getPenSettingIdx(4, 0));
        editor.putInt(ROUGH+COLOR, getPenSettingIdx(4, 1));
        editor.putInt(ROUGH+COLOR_TYPE, getPenSettingIdx(4, 2));
        editor.putInt(ROUGH+TRANS, getPenSettingIdx(4, 3));
        
        editor.putInt(MUSIC+THICK, getPenSettingIdx(16, 0));
        editor.putInt(MUSIC+COLOR, getPenSettingIdx(16, 1));
        editor.putInt(MUSIC+COLOR_TYPE, getPenSettingIdx(16, 2));
        editor.putInt(MUSIC+TRANS, getPenSettingIdx(16, 3));
        
        editor.putInt(SPACE+THICK, getPenSettingIdx(21, 0));
        editor.putInt(SPACE+COLOR, getPenSettingIdx(21, 1));
        editor.putInt(SPACE+COLOR_TYPE, getPenSettingIdx(21, 2));
        editor.putInt(SPACE+TRANS, getPenSettingIdx(21, 3));
        
        editor.putInt(MUSTACHE+THICK, getPenSettingIdx(20, 0));
        editor.putInt(MUSTACHE+COLOR, getPenSettingIdx(20, 1));
        editor.putInt(MUSTACHE+COLOR_TYPE, getPenSettingIdx(20, 2));
        editor.putInt(MUSTACHE+TRANS, getPenSettingIdx(20, 3));
        
        editor.putInt(VERY_GOOD+THICK, getPenSettingIdx(17, 0));
        editor.putInt(VERY_GOOD+COLOR, getPenSettingIdx(17, 1));
        editor.putInt(VERY_GOOD+COLOR_TYPE, getPenSettingIdx(17, 2));
        editor.putInt(VERY_GOOD+TRANS, getPenSettingIdx(17, 3));
        
        editor.putInt(CROSS+THICK, getPenSettingIdx(14, 0));
        editor.putInt(CROSS+COLOR, getPenSettingIdx(14, 1));
        editor.putInt(CROSS+COLOR_TYPE, getPenSettingIdx(14, 2));
        editor.putInt(CROSS+TRANS, getPenSettingIdx(14, 3));
        
        editor.putInt(ART_PAINT+THICK, getPenSettingIdx(11, 0));
        editor.putInt(ART_PAINT+COLOR, getPenSettingIdx(11, 1));
        editor.putInt(ART_PAINT+COLOR_TYPE, getPenSettingIdx(11, 2));
        editor.putInt(ART_PAINT+TRANS, getPenSettingIdx(11, 3));
        
        editor.putInt(SCRATCH+THICK, getPenSettingIdx(15, 0));
        editor.putInt(SCRATCH+COLOR, getPenSettingIdx(15, 1));
        editor.putInt(SCRATCH+COLOR_TYPE, getPenSettingIdx(15, 2));
        editor.putInt(SCRATCH+TRANS, getPenSettingIdx(15, 3));
        
        editor.putInt(FLAT+THICK, getPenSettingIdx(10, 0));
        editor.putInt(FLAT+COLOR, getPenSettingIdx(10, 1));
        editor.putInt(FLAT+COLOR_TYPE, getPenSettingIdx(10, 2));
        editor.putInt(FLAT+TRANS, getPenSettingIdx(10, 3));
        
        editor.putInt(WATER+THICK, getPenSettingIdx(9, 0));
        editor.putInt(WATER+COLOR, getPenSettingIdx(9, 1));
        editor.putInt(WATER+COLOR_TYPE, getPenSettingIdx(9, 2));
        editor.putInt(WATER+TRANS, getPenSettingIdx(9, 3));
        
        editor.putInt(OIL+THICK, getPenSettingIdx(12, 0));
        editor.putInt(OIL+COLOR, getPenSettingIdx(12, 1));
        editor.putInt(OIL+COLOR_TYPE, getPenSettingIdx(12, 2));
        editor.putInt(OIL+TRANS, getPenSettingIdx(12, 3));
        
        editor.putInt(PASTEL+THICK, getPenSettingIdx(7, 0));
        editor.putInt(PASTEL+COLOR, getPenSettingIdx(7, 1));
        editor.putInt(PASTEL+COLOR_TYPE, getPenSettingIdx(7, 2));
        editor.putInt(PASTEL+TRANS, getPenSettingIdx(7, 3));
        
        editor.putInt(PATTERN+THICK, getPenSettingIdx(19, 0));
        editor.putInt(PATTERN+COLOR, getPenSettingIdx(19, 1));
        editor.putInt(PATTERN+COLOR_TYPE, getPenSettingIdx(19, 2));
        editor.putInt(PATTERN+TRANS, getPenSettingIdx(19, 3));
        
        editor.putInt(DOT_LINE+THICK, getPenSettingIdx(18, 0));
        editor.putInt(DOT_LINE+COLOR, getPenSettingIdx(18, 1));
        editor.putInt(DOT_LINE+COLOR_TYPE, getPenSettingIdx(18, 2));
        editor.putInt(DOT_LINE+TRANS, getPenSettingIdx(18, 3));
        
        // Uses a literal key rather than a constant; load_dat reads the same literal.
        editor.putBoolean("SHAKE_CLEAR", getShakeClear());
        
        // The loop bound comes from SkyPenConst.mPenKindBtnId, so that array's length must not
        // exceed mBrushStyle's five entries.
        for(int i=0; i<SkyPenConst.mPenKindBtnId.length; i++)
			editor.putInt(BRUSH_STYLE_LIST + i, mBrushStyle[i]);
        
        // Slots 8 to 11 of mMemoColorTable hold the four history colors, saved as HISTORY_COLOR0
        // to HISTORY_COLOR3.
        for(int i=0; i<4; i++)
        	editor.putInt(HISTORY_COLOR + i, AppColorTable.mMemoColorTable[i + 8]);
        
        // Each history entry stores a pen kind at [i][0] and a size at [i][1] under numbered keys.
        for(int i=0; i<4; i++)
        {
        	editor.putInt(HISTORY_PEN_KIND + i, AppColorTable.mPenInfo[i][0]);
        	editor.putInt(HISTORY_PEN_SIZE + i, AppColorTable.mPenInfo[i][1]);
        }             
        
        // Stamps a fixed theme version string on every save; getThemeVersion reads it back.
        editor.putString(SKETCH_CONFIG_THEME_VERSION, "1.1.1");
        
        editor.commit();
	}
	
	/**
	 * Defaults for thickness depend on mPenMaxSize at call time, so calling getCanvasSize first
	 * changes them, e.g. the eraser default is 14 with the initial cap of 29 and 29 at density
	 * 2.0.
	 */
	public static void load_dat(Context context)
	{
		SharedPreferences mySharedPreferences = context.getSharedPreferences("APP_DATA", 0);
		
		// Each setPenSetting call takes a stored value or a per-kind default; transparency
		// defaults such as 254 and 157 go in slot 3.
		setPenSetting(1, 0, mySharedPreferences.getInt(PEN+THICK, 6));		
		setPenSetting(1, 1, mySharedPreferences.getInt(PEN+COLOR, Color.BLACK));		
		setPenSetting(1, 2, mySharedPreferences.getInt(PEN+COLOR_TYPE, 1));
		setPenSetting(1, 3, mySharedPreferences.getInt(PEN+TRANS, 254));
		
		// Pencil thickness defaults to the display density truncated to an int, e.g. 2 at density
		// 2.75.
		setPenSetting(0, 0, mySharedPreferences.getInt(PENCIL+THICK, (int)context.getResources().getDisplayMetrics().density));
		setPenSetting(0, 1, mySharedPreferences.getInt(PENCIL+COLOR, Color.BLACK));
		setPenSetting(0, 2, mySharedPreferences.getInt(PENCIL+COLOR_TYPE, 1));
		setPenSetting(0, 3, mySharedPreferences.getInt(PENCIL+TRANS, 254));
		
		// Integer division halves the cap, e.g. 29 / 2 gives 14.
		setPenSetting(22, 0, mySharedPreferences.getInt(ERASER+THICK, mPenMaxSize/2));		
		setPenSetting(22, 1, mySharedPreferences.getInt(ERASER+COLOR, 0x00000000));		
		setPenSetting(22, 2, mySharedPreferences.getInt(ERASER+COLOR_TYPE, 0));		
		setPenSetting(22, 3, mySharedPreferences.getInt(ERASER+TRANS, 254));
		
		
		setPenSetting(3, 0, mySharedPreferences.getInt(LIGHT+THICK, 44));		
		setPenSetting(3, 1, mySharedPreferences.getInt(LIGHT+COLOR, 0xff8AF09B));		
		setPenSetting(3, 2, mySharedPreferences.getInt(LIGHT+COLOR_TYPE, 1));		
		setPenSetting(3, 3, mySharedPreferences.getInt(LIGHT+TRANS, 157));
		
		setPenSetting(6, 0, mySharedPreferences.getInt(CHALK+THICK, 38));		
		setPenSetting(6, 1, mySharedPreferences.getInt(CHALK+COLOR, 0xffEFB02B));		
		setPenSetting(6, 2, mySharedPreferences.getInt(CHALK+COLOR_TYPE, 1));		
		setPenSetting(6, 3, mySharedPreferences.getInt(CHALK+TRANS, 218));
		
		setPenSetting(2, 0, mySharedPreferences.getInt(BRUSH+THICK, 6));		
		setPenSetting(2, 1, mySharedPreferences.getInt(BRUSH+COLOR, Color.BLACK));		
		setPenSetting(2, 2, mySharedPreferences.getInt(BRUSH+COLOR_TYPE, 1));		
		setPenSetting(2, 3, mySharedPreferences.getInt(BRUSH+TRANS, 254));
		
		setPenSetting(8, 0, mySharedPreferences.getInt(COLOR_PEN+THICK, 30));		
		setPenSetting(8, 1, mySharedPreferences.getInt(COLOR_PEN+COLOR, 0x00000000));		
		setPenSetting(8, 2, mySharedPreferences.getInt(COLOR_PEN+COLOR_TYPE, 0));		
		setPenSetting(8, 3, mySharedPreferences.getInt(COLOR_PEN+TRANS, 254));
		
		setPenSetting(5, 0, mySharedPreferences.getInt(AIR_BRUSH+THICK, 40));		
		setPenSetting(5, 1, mySharedPreferences.getInt(AIR_BRUSH+COLOR, Color.BLACK));		
		setPenSetting(5, 2, mySharedPreferences.getInt(AIR_BRUSH+COLOR_TYPE, 1));		
		setPenSetting(5, 3, mySharedPreferences.getInt(AIR_BRUSH+TRANS, 100));
		
		setPenSetting(13, 0, mySharedPreferences.getInt(PAINT+THICK, 30));		
		setPenSetting(13, 1, mySharedPreferences.getInt(PAINT+COLOR, 0xff1F62D1));		
		setPenSetting(13, 2, mySharedPreferences.getInt(PAINT+COLOR_TYPE, 1));		
		setPenSetting(13, 3, mySharedPreferences.getInt(PAINT+TRANS, 254));
		
		setPenSetting(4, 0, mySharedPreferences.getInt(ROUGH+THICK, 60));		
		setPenSetting(4, 1, mySharedPreferences.getInt(ROUGH+COLOR, Color.BLACK));		
		setPenSetting(4, 2, mySharedPreferences.getInt(ROUGH+COLOR_TYPE, 1));		
		setPenSetting(4, 3, mySharedPreferences.getInt(ROUGH+TRANS, 100));
		
		setPenSetting(16, 0, mySharedPreferences.getInt(MUSIC+THICK, 55));		
		setPenSetting(16, 1, mySharedPreferences.getInt(MUSIC+COLOR, Color.BLACK));		
		setPenSetting(16, 2, mySharedPreferences.getInt(MUSIC+COLOR_TYPE, 1));		
		setPenSetting(16, 3, mySharedPreferences.getInt(MUSIC+TRANS, 254));
		
		setPenSetting(21, 0, mySharedPreferences.getInt(SPACE+THICK, 55));		
		setPenSetting(21, 1, mySharedPreferences.getInt(SPACE+COLOR, 0xff22417A));		
		setPenSetting(21, 2, mySharedPreferences.getInt(SPACE+COLOR_TYPE, 1));		
		setPenSetting(21, 3, mySharedPreferences.getInt(SPACE+TRANS, 254));
		
		setPenSetting(20, 0, mySharedPreferences.getInt(MUSTACHE+THICK, 55));		
		setPenSetting(20, 1, mySharedPreferences.getInt(MUSTACHE+COLOR, Color.BLACK));		
		setPenSetting(20, 2, mySharedPreferences.getInt(MUSTACHE+COLOR_TYPE, 1));		
		setPenSetting(20, 3, mySharedPreferences.getInt(MUSTACHE+TRANS, 254));
		
		setPenSetting(17, 0, mySharedPreferences.getInt(VERY_GOOD+THICK, 55));		
		setPenSetting(17, 1, mySharedPreferences.getInt(VERY_GOOD+COLOR, 0xff504A9F));		
		setPenSetting(17, 2, mySharedPreferences.getInt(VERY_GOOD+COLOR_TYPE, 1));		
		setPenSetting(17, 3, mySharedPreferences.getInt(VERY_GOOD+TRANS, 254));

		setPenSetting(14, 0, mySharedPreferences.getInt(CROSS+THICK, 60));		
		setPenSetting(14, 1, mySharedPreferences.getInt(CROSS+COLOR, Color.BLACK));		
		setPenSetting(14, 2, mySharedPreferences.getInt(CROSS+COLOR_TYPE, 1));		
		setPenSetting(14, 3, mySharedPreferences.getInt(CROSS+TRANS, 254));
		
		setPenSetting(11, 0, mySharedPreferences.getInt(ART_PAINT+THICK, 72));		
		setPenSetting(11, 1, mySharedPreferences.getInt(ART_PAINT+COLOR, Color.BLACK));		
		setPenSetting(11, 2, mySharedPreferences.getInt(ART_PAINT+COLOR_TYPE, 1));		
		setPenSetting(11, 3, mySharedPreferences.getInt(ART_PAINT+TRANS, 214));
		
		setPenSetting(15, 0, mySharedPreferences.getInt(SCRATCH+THICK, 55));		
		setPenSetting(15, 1, mySharedPreferences.getInt(SCRATCH+COLOR, 0xff5D5C5C));		
		setPenSetting(15, 2, mySharedPreferences.getInt(SCRATCH+COLOR_TYPE, 1));		
		setPenSetting(15, 3, mySharedPreferences.getInt(SCRATCH+TRANS, 254));
		
		// Flat and pastel thickness default to the full cap that applies when load_dat runs.
		setPenSetting(10, 0, mySharedPreferences.getInt(FLAT+THICK, mPenMaxSize));		
		setPenSetting(10, 1, mySharedPreferences.getInt(FLAT+COLOR, Color.BLACK));		
		setPenSetting(10, 2, mySharedPreferences.getInt(FLAT+COLOR_TYPE, 1));		
		setPenSetting(10, 3, mySharedPreferences.getInt(FLAT+TRANS, 254));
		
		setPenSetting(9, 0, mySharedPreferences.getInt(WATER+THICK, 70));		
		setPenSetting(9, 1, mySharedPreferences.getInt(WATER+COLOR, 0xff769E17));		
		setPenSetting(9, 2, mySharedPreferences.getInt(WATER+COLOR_TYPE, 1));		
		setPenSetting(9, 3, mySharedPreferences.getInt(WATER+TRANS, 138));
		
		setPenSetting(12, 0, mySharedPreferences.getInt(OIL+THICK, 63));		
		setPenSetting(12, 1, mySharedPreferences.getInt(OIL+COLOR, 0xff67CBF1));		
		setPenSetting(12, 2, mySharedPreferences.getInt(OIL+COLOR_TYPE, 1));		
		setPenSetting(12, 3, mySharedPreferences.getInt(OIL+TRANS, 215));
		
		setPenSetting(7, 0, mySharedPreferences.getInt(PASTEL+THICK, mPenMaxSize));		
		setPenSetting(7, 1, mySharedPreferences.getInt(PASTEL+COLOR, 0xff1F62D1));		
		setPenSetting(7, 2, mySharedPreferences.getInt(PASTEL+COLOR_TYPE, 1));		
		setPenSetting(7, 3, mySharedPreferences.getInt(PASTEL+TRANS, 254));
		
		setPenSetting(19, 0, mySharedPreferences.getInt(PATTERN+THICK, 26));		
		setPenSetting(19, 1, mySharedPreferences.getInt(PATTERN+COLOR, Color.BLACK));		
		setPenSetting(19, 2, mySharedPreferences.getInt(PATTERN+COLOR_TYPE, 1));		
		setPenSetting(19, 3, mySharedPreferences.getInt(PATTERN+TRANS, 254));
		
		setPenSetting(18, 0, mySharedPreferences.getInt(DOT_LINE+THICK, 6));		
		setPenSetting(18, 1, mySharedPreferences.getInt(DOT_LINE+COLOR, 0xff86C0E9));		
		setPenSetting(18, 2, mySharedPreferences.getInt(DOT_LINE+COLOR_TYPE, 1));		
		setPenSetting(18, 3, mySharedPreferences.getInt(DOT_LINE+TRANS, 254));

		// The password values come from Util rather than this preference file.
		mPassword = Util.getPassword(context);
		mPassword_off = Util.getPasswordOff(context);		
				
		// Folder mode defaults to 0, location to internal storage, sort to date descending and
		// tool space to the right.
		mFolderMode = mySharedPreferences.getInt(SKETCH_CONFIG_FOLDER, 0);
		mLocation = mySharedPreferences.getInt(SKETCH_CONFIG_SAVE_LOCATION, LOCATION_SDCARD);
		mSort = mySharedPreferences.getInt(SKETCH_CONFIG_SORT, MEMO_DATE_SORT_DESC);
		mToolSpace = mySharedPreferences.getInt(SKETCH_CONFIG_TOOL_SPACE, SKETCH_TOOL_SPACE_RIGHT);
		mCropHelpMsg = mySharedPreferences.getBoolean(CROP_HELP_MSG, true);
		mScreenAlwaysOn = mySharedPreferences.getBoolean(SCREEN_ALWAYS_ON, false);
		mPenKind = mySharedPreferences.getInt(PEN_KIND, 1);
		
		// With the hard-key lock feature off, mBottomTouch is always true whatever was stored.
		if(SkyPenFeature.USE_HARDKEY_LOCK)
			mBottomTouch = mySharedPreferences.getBoolean(HAND_UNLOCK, false);
		else
			mBottomTouch = true;
		
		// Goes through setShakeClear so the flag lands in the private field.
		setShakeClear(mySharedPreferences.getBoolean("SHAKE_CLEAR", false));
		
		// The stored style for entry i defaults to i, replacing the initial array values on first
		// load.
		for(int i=0; i<SkyPenConst.mPenKindBtnId.length; i++)
			mBrushStyle[i] = mySharedPreferences.getInt(BRUSH_STYLE_LIST + i, i);
		
        // History colors default to white when no key exists.
        for(int i=0; i<4; i++)
        	AppColorTable.mMemoColorTable[i + 8] = mySharedPreferences.getInt(HISTORY_COLOR + i, Color.WHITE);
        
        // History entries default to pen kind 1 with size 0.
        for(int i=0; i<4; i++)
        {
        	AppColorTable.mPenInfo[i][0] = mySharedPreferences.getInt(HISTORY_PEN_KIND + i, 1);
        	AppColorTable.mPenInfo[i][1] = mySharedPreferences.getInt(HISTORY_PEN_SIZE + i, 0);
                	
        }
		
		// fall back to internal storage when the external card is not mounted
		if(!Util.checkExMount())
		{
			// Only rewrites storage when the location actually changes, so an unmounted card with
			// internal storage already selected causes no save.
			if(mLocation != 0)
			{				
				mLocation = 0;
				// save_dat rewrites every key, not just the location, so defaults and clamped
				// thicknesses loaded above become stored values.
				save_dat(context);
			}
		}			
	}
}
