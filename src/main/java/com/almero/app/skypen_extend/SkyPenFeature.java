/*
 * Holds app-wide feature switches as mutable static booleans that other code reads directly. Each
 * flag starts at the default written here. setModelFeature then adjusts the flags from the device
 * model string, first through a chain in which only the first matching model applies. After that,
 * the USE_MARKET block overrides several flags whatever the model. Code that reads the flags
 * before setModelFeature runs sees the defaults.
 */
package com.almero.app.skypen_extend;

import android.os.Build;

public class SkyPenFeature {

	/**
	 * Decides whether the market block at the end of setModelFeature runs; since it is true here,
	 * that block's values win over any model branch.
	 */
	public static boolean USE_MARKET				= true; // market
	
	public static boolean USE_REARBACK				= false;
	public static boolean USE_FULL_EDIT				= true;
	public static boolean USE_HIDE_NAVIBAR			= false;
	public static boolean USE_VOICE_RECOG			= false;
	public static boolean USE_HAND_GESTURE			= false;
	public static boolean USE_SELECTABLE_NAVIBAR_SHOW			= false;
	
	// common
	public static boolean USE_SECRET_BOX			= false;
	public static boolean USE_HOVER_PREVIEW			= true;
	public static boolean USE_SDCARD_STORAGE		= true;
	
	// theme
	public static boolean USE_RES_THEME				= false;
	public static boolean USE_DEFAULT_THEME		= true;
	public static boolean USE_BRUSH_EFFECT		= true;
	public static boolean USE_FILL_COLOR				= true;
	public static boolean USE_MAKE_TEMPLATE		= true;
	public static boolean USE_PSF_FILE				= true;
	public static boolean USE_SAVE_THEME_BG		= true;
	
	public static boolean USE_ARABIC_TEST			= false;
	
	public static boolean USE_CANVAS_LIMIT			= false;
	
	public static boolean USE_OPENCV_ENGIN = true; // opencv native engin regiona select function
	public static boolean USE_DRAW_TEXT_ENGIN = false;
	public static boolean USE_FLASH_ICON = false;
	
	public static boolean USE_NEW_DIALOG_COMPONENT = false;
	public static boolean USE_NEW_PICKER_COMPONENT = false;
	
	public static boolean USE_SET_PEN_TOUCH_MODE = false;
	
	public static boolean USE_HARDKEY_LOCK = false;	// A890
	public static boolean USE_VEGASTATION_UPGRADE = false; 
	
	public static boolean USE_PALM_TOUCH_MODE = false;
	
	// model names
	private static String MODEL_EF47 = "IM-A830";
	private static String MODEL_EF48 = "IM-A850";
	private static String MODEL_EF51 = "IM-A860";
	private static String MODEL_EF52 = "IM-A870";	
	private static String MODEL_EF56 = "IM-A880";
	private static String MODEL_EF59 = "IM-A890";
	private static String MODEL_EF60 = "IM-A900";
	
	/****************************************************************************
	 * model name check and setting
	 ****************************************************************************/
	

	public static String setModelFeature() {
		String sModelNameNumber = "";
		// model name 확인 후 해당 기능이 on/off 되도록 구성한다.

		sModelNameNumber = android.os.Build.MODEL;
		
		 // Uses indexOf, so any model string containing one of these names matches. The else-if
		 // chain applies only the first match, and a model matching none keeps every default until
		 // the market block runs.
		 if (Build.MODEL.indexOf(MODEL_EF47) >= 0) {
			USE_OPENCV_ENGIN = false;
			}
		else if (Build.MODEL.indexOf(MODEL_EF48) >= 0) {
			USE_FULL_EDIT = false;
			USE_HIDE_NAVIBAR = true;			
			}
		
		 else if (Build.MODEL.indexOf(MODEL_EF51) >= 0) {
			USE_FULL_EDIT = false;
			USE_REARBACK = true;
			USE_HIDE_NAVIBAR = true;
			
			USE_DRAW_TEXT_ENGIN = true;
			}
		else if (Build.MODEL.indexOf(MODEL_EF52) >= 0) {
			USE_FULL_EDIT = false;
			USE_HIDE_NAVIBAR = true;
			USE_VOICE_RECOG = true;
			USE_SELECTABLE_NAVIBAR_SHOW = true;
			
			USE_DRAW_TEXT_ENGIN = true;}
		else if (Build.MODEL.indexOf(MODEL_EF56) >= 0) {	// A880
			USE_REARBACK = true;
			USE_VOICE_RECOG = true;
			USE_HAND_GESTURE = true;
			// Set false here, but the market block resets it to true while USE_MARKET is on.
			USE_SDCARD_STORAGE = false;
			USE_NEW_PICKER_COMPONENT = true;
			USE_SET_PEN_TOUCH_MODE = true;
		
			USE_DRAW_TEXT_ENGIN = true;
		} else if (Build.MODEL.indexOf(MODEL_EF59) >= 0) {	// A890
			USE_REARBACK = true;
			USE_VOICE_RECOG = true;
			USE_SECRET_BOX = true;
			USE_SDCARD_STORAGE = false;
			USE_NEW_PICKER_COMPONENT = true;
			USE_FLASH_ICON = true;
		
			USE_DRAW_TEXT_ENGIN = true;
			USE_HARDKEY_LOCK = true;
			USE_PALM_TOUCH_MODE = true;
		} else if (Build.MODEL.indexOf(MODEL_EF60) >= 0) {	// A900
			USE_REARBACK = true;
			USE_VOICE_RECOG = true;
			USE_SECRET_BOX = true;
			USE_SDCARD_STORAGE = false;
			USE_NEW_PICKER_COMPONENT = true;
			USE_FLASH_ICON = true;
			
			USE_DRAW_TEXT_ENGIN = true;
		}

		// USE_MARKET 분기하여 구성한다.
		if (USE_MARKET) {
			// Runs after the model chain, so a device matched by the MODEL_EF59 branch ends with
			// USE_SDCARD_STORAGE true, USE_SECRET_BOX false and USE_NEW_PICKER_COMPONENT false,
			// even though that branch set the opposite values.
			USE_RES_THEME					= true;
			USE_DEFAULT_THEME				= false;
						
			USE_SDCARD_STORAGE				= true;
			
			USE_NEW_PICKER_COMPONENT = false;
			USE_SECRET_BOX			= false;
			
			USE_FLASH_ICON = true;
			
		}

		// Returns the raw Build.MODEL read above, not which branch matched.
		return sModelNameNumber;
	}
}
