/*
 * Central store of the app's shared constants: storage paths, size and count limits, handler
 * message and request codes, intent action and extra-key strings, resource-ID tables, and nested
 * interfaces that group related int codes. Most members are compile-time constants. The path
 * fields near the top are mutable statics instead: they get their first values once, when the
 * class is initialized, partly from PACKAGE_NAME and Environment.getExternalStorageDirectory().
 * setDataPathForMarket later overwrites them with a second set of values, and a String read before
 * that call keeps the old text wherever it was copied. Several int arrays have the same length and
 * order as a nested code interface, so that interface's constants line up with array positions.
 */
package com.almero.app.skypen_extend;

import android.os.Environment;

/**
 * Final, so it can't be subclassed. It holds no instance state, and every member is reached
 * through the class name.
 */
public final class SkyPenConst 
{
	public static final String TAG = "Vnote";
	/**
	 * Not final, because setDataPathForMarket replaces it. The THEME_PATH through
	 * DEFAULT_FLASHICON_PATH initializers below read this field only once, during class
	 * initialization, so changing it alone moves none of them. setDataPathForMarket reassigns each
	 * of them after setting the new package.
	 */
	public static  String PACKAGE_NAME = "com.almero.app.skypen";
	/**
	 * Starts as a fixed absolute path, while setDataPathForMarket sets it to the external storage
	 * root. SEND_APP_SAVE_PATH repeats this starting text as a literal, so that field does not
	 * follow any reassignment of this one.
	 */
	public static  String SDCARD_PATH = "/data/safe_contents/V_Note";
	public static  String DEFAULT_PATH = "/Vnote";
	/**
	 * Evaluated once, when the class is initialized. setDataPathForMarket never reassigns it, so
	 * it keeps this value in both path configurations. The folder name starts with a dot, which
	 * Unix-style listings treat as hidden.
	 */
	public static  String AOT_SAVE_PATH = Environment.getExternalStorageDirectory().toString() + "/.almero.sketchpad";
	/**
	 * Read by SKYPEN_PATH on the next line; setDataPathForMarket changes it to "/Vnote_beta"
	 * before rebuilding SKYPEN_PATH.
	 */
	public static  String SAVE_FOLDER_PATH = "/Vnote";
	/**
	 * This line must stay after SAVE_FOLDER_PATH. Static initializers run in textual order, and
	 * the qualified name SkyPenConst.SAVE_FOLDER_PATH compiles even as a forward reference.
	 * Declared later, that field would still be null here, and the result would end in the text
	 * "null" instead of "/Vnote".
	 */
	public static  String SKYPEN_PATH = Environment.getExternalStorageDirectory().toString() + SkyPenConst.SAVE_FOLDER_PATH;
	/**
	 * setDataPathForMarket leaves this field unchanged, so it keeps its initial package string in
	 * both configurations.
	 */
	public static  String SERVICE_PACKAGE_NAME = "com.almero.app.skypenservice";
	/**
	 * This line and the DATABASE_*, CACHE_PATH and DEFAULT_FLASHICON_PATH lines all sit under
	 * "/data/data/" + PACKAGE_NAME. They follow a change of package only when recomputed, and
	 * setDataPathForMarket repeats these same expressions.
	 */
	public static  String THEME_PATH = "/data/data/" + PACKAGE_NAME + "/themebg";
	public static  String DATABASE_PATH = "/data/data/" + PACKAGE_NAME + "/databases";
	/**
	 * Equals DATABASE_PATH plus "/sketch_pad.db", but it is written out rather than built from
	 * DATABASE_PATH. The two strings therefore have to be edited together, here and in
	 * setDataPathForMarket.
	 */
	public static  String DATABASE_FULL_PATH = "/data/data/" + PACKAGE_NAME + "/databases/sketch_pad.db";
	public static  String CACHE_PATH = "/data/data/" + PACKAGE_NAME + "/cache_data";
	/**
	 * Built from CACHE_PATH, so it must come after CACHE_PATH both here and in
	 * setDataPathForMarket. Moved earlier, it would read null and start with "null".
	 */
	public static  String TEMP_SAVE_PATH = CACHE_PATH + "/TempData";
	public static  String DEFAULT_FLASHICON_PATH = "/data/data/" + PACKAGE_NAME + "/flashcon";
	/**
	 * Only the database file name with a leading slash, the same as the last segment of
	 * DATABASE_FULL_PATH. It has no directory part, so a base directory must be prepended to it.
	 */
	public static final String BACKUP_DATABASE_FULL_PATH = "/sketch_pad.db";

	public static final String THEME_VERSION = "1.1.1";

	/**
	 * These path segments each start with "/" and have no base directory. Appended to a base with
	 * no trailing slash they form a valid path, for example CACHE_PATH + VIEW_CACHE_PATH gives
	 * "/data/data/" + PACKAGE_NAME + "/cache_data/view".
	 */
	public static final String VIEW_CACHE_PATH = "/view";
	public static final String EDIT_ICON_CACHE_PATH = "/edit_icon";
	public static final String VIDEO_TEMP_PATH = "/temp_video";
	public static final String RECORD_PATH = "/rec";
	public static final String VIDEO_PATH = "/video";
	/**
	 * 20971520 is 20 × 1024 × 1024.
	 */
	public static final int VIDEO_SAVE_MAX_BYTE = 20971520;
	public static final String IMAGE_PATH = "/image";
	public static final String ZIP_TEMP_PATH = "/ziptemp";
	public static final String SECRET_EDIT_DRAW_CACHE_PATH = "/secret_edit_draw";
	public static final String CALL_DRAW_CACHE_PATH = "/call_draw";
	public static final String EDIT_DRAW_CACHE_PATH = "/edit_draw";
	public static final String SEND_CACHE_PATH = "/edit_send";
	public static final int SEND_LIST_MAX_CNT = 7;
	public static final String NORMAL_CACHE_PATH = "/normal";
	public static final int DRAW_LAYER_MAX = 3;
	public static final String TEMP_PATH = "/temp";
	/**
	 * Ends in an underscore, so on its own it is a name prefix rather than a complete folder name.
	 */
	public static final String UNDO_DATA_PATH = "/undo_";
	public static final int UNDO_MAX_CNT = 10;
	public static final String CLIPBOARD_PATH = "/clipboard";
	public static final String EDIT_SKYPEN_CACHE_PATH = "/edit_skypen";
	public static final String TEMPLATE_CACHE_PATH = "/edit_template";
	public static final String ADD_TEMPLATE_PATH = "/.template";
	public static final String FOLDER_COVER_PATH = "/.folder_cover";
	public static final String USER_FLASHICON_PATH = "/.flashicon";
	
	public static final int SDCARD_STORAGE_MAX = 10;

	public static final int CANVAS_DEFAULT_WIDTH = 480;
	public static final int CANVAS_DEFAULT_HEIGHT = 690;
	public static final int CANVAS_MAX_WIDTH = 800;
	public static final int CANVAS_MAX_HEIGHT = 1054;
	
	public static final float CANVAS_MIN_RATE = 0.7f;
	public static final float CANVAS_DEFAULT_MIN_ZOOM = 1.0f;
	public static final int MAX_ZOOM_SCALE = 6;
	public static final int OLD_ACTION_BAR_HEIGHT = 48;
	public static final int BOTTOM_SUBBAR_TOP_PADDING = 10;
	
	/**
	 * length is 8, matching the eight state codes 0 through 7, so it can size an array indexed by
	 * these codes.
	 */
	public interface PageState
	{
		public static final int length = 8;
		public static final int NONE = 0;
		public static final int LIST = 1;
		public static final int DRAG = 2;
		public static final int TEXT = 3;
		public static final int EDIT = 4;
		public static final int VIEW = 5;
		public static final int CROP = 6;
		public static final int BGSET = 7;
	}
	
	/**
	 * Has no length field, unlike most of the state interfaces here.
	 */
	public interface Slide
	{
		public static final int STOP = 0;
		public static final int PLAY = 1;
		public static final int PAUSE = 2;
	}

	public interface SlideSpeed
	{
		public static final int length = 5;
		public static final int SPEED_100 = 0;
		public static final int SPEED_300 = 1;
		public static final int SPEED_500 = 2;
		public static final int SPEED_800 = 3;
		public static final int SPEED_1000 = 4;
	}
	
	public interface SlideEffect
	{
		public static final int length = 5;
		public static final int NO_EFFECT = 0;
		public static final int LEFT_RIGHT = 1;
		public static final int RIGHT_LEFT = 2;
		public static final int BOTTOM_TOP = 3;
		public static final int TOP_BOTTOM = 4;
	}
	
	/**
	 * R is used without an import, so by Java name resolution it is the R class of this same
	 * package. These two fields are final ints copied from its drawable IDs.
	 */
	public static final int mResChlak = R.drawable.chalk;
	public static final int mResCircle = R.drawable.penimg;
	
	/**
	 * These three paths have no leading slash, unlike the other absolute paths in this class.
	 */
	public static final String DEFAULTNOTE_ZIP_PATH = "system/media/default_note.zip";
	public static final String FLASHCON_ZIP_PATH = "system/media/flashcon.zip";
	public static final String THEME_ZIP_PATH = "system/media/themebg.zip";
	
	/**
	 * The *_HANDLER_MSG codes, together with HANDWRITE_REDO_UNDO_MSG, MOTION_ICON_UPDATE_MSG,
	 * MOTION_LOCK_MSG and ONPAUSE_MEDIA_STOP_MSG, use each value from 0 through 20 exactly once.
	 * That includes ACTION_ICON_HANDLER_MSG (10) and OVER_SCROLL_HANDLER_MSG (11), which are
	 * declared further down. A new message code with a value from 0 to 20 would equal one of
	 * these.
	 */
	public static final int LONG_CLICK_HANDLER_MSG = 0;
	/**
	 * Each *_TIME_OUT or *_DELAY_TIME constant is declared next to the message code whose name it
	 * shares.
	 */
	public static final int LONG_CLICK_TIME_OUT = 250;
	/**
	 * REQUEST_RESULT starts a separate series from the message codes, and its value 1 is the same
	 * as ICON_VIEW_HANDLER_MSG.
	 */
	public static final int REQUEST_RESULT = 1;

	public static final int ICON_VIEW_HANDLER_MSG = 1;
	public static final int ICON_VIEW_TIME_OUT = 500;
	
	public static final int ADD_HAND_HANDLER_MSG = 2;
	public static final int ADD_HAND_TIME_OUT = 400;
	
	public static final int CLEAR_UNLOCK_HANDLER_MSG = 3;
	public static final int CLEAR_UNLOCK_TIME_OUT = 500;
	
	public static final int SAVE_FAIL_HANDLER_MSG = 4;
	public static final int CALL_IME_HANDLER_MSG = 5;
	public static final int NAVI_KEY_ENABLE_HANDLER_MSG = 6;
	public static final int NAVI_KEY_ENABLE_TIME_OUT = 800;
	public static final int HOVER_END_HANDLER_MSG = 7;
	public static final int HOVER_END_TIME_OUT = 400;
	public static final int ZOOMRATE_VIEW_HANDLER_MSG = 8;
	public static final int ZOOMRATE_VIEW_TIME_OUT = 1000;
	public static final int SLIDE_HANDLER_MSG = 9;
	/**
	 * The REQUEST_* codes, including those declared further down, together with PWSYNC_SETTING
	 * (4), PASSWORD_ERROR (5) and PASSWORD_INPUT (18), use each value from 1 through 27 once. The
	 * jump from REQUEST_FILEMANGER_JPG (17) to REQUEST_FOLDER_EDIT (19) leaves 18 for
	 * PASSWORD_INPUT.
	 */
	public static final int REQUEST_SETSIZE = 10;
	public static final int REQUEST_BELL = 11;
	public static final int REQUEST_INFOMATION = 12;
	public static final int REQUEST_JPG_TO_PDF = 13;
	public static final int REQUEST_PDF_TO_JPG = 14;
	public static final int REQUEST_FILEMANGER_PDF = 15;
	public static final int REQUEST_FILEMANGER_PSF = 16;
	public static final int REQUEST_FILEMANGER_JPG = 17;
	public static final int REQUEST_FOLDER_EDIT = 19;
	public static final int REQUEST_DELETE = 20;
	public static final int REQUEST_TEMPLATE = 21;
	public static final int REQUEST_VIDEO_PLAYER = 22;
	public static final int REQUEST_TUTORIAL = 23;
	public static final int REQUEST_FINGERSCAN_VIEW = 24;
	public static final int REQUEST_FINGERSCAN_MOVE = 25;
	public static final int REQUEST_FINGERSCAN_LIST = 26;
	public static final int REQUEST_FINGERSCAN_RESTART = 27;

	/**
	 * These result codes lie at 31–33 and 100–102, outside the 1–27 range of the request codes, so
	 * no result code equals a request code.
	 */
	public static final int RESULT_VERIFY_OK = 31;
	public static final int RESULT_ENROL_OK = 32;
	public static final int RESULT_ADD_ENROL_OK = 33;
	public static final int RESULT_CANCEL_FROM_LOCK = 100;
	public static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
	public static final int RESULT_NOTI_START = 102;

	/**
	 * These three fill the slots 4, 5 and 18 in the request-code series. Their values also equal
	 * SAVE_FAIL_HANDLER_MSG, CALL_IME_HANDLER_MSG and MOTION_LOCK_MSG.
	 */
	public static final int PWSYNC_SETTING = 4;
	public static final int PASSWORD_ERROR = 5;
	public static final int PASSWORD_INPUT = 18;

	/**
	 * Belongs to the 0–20 message-code series above, although it is declared apart from it.
	 */
	public static final int OVER_SCROLL_HANDLER_MSG = 11;
	public static final int OVER_SCROLL_DELAY_TIME = 500;

	public static final int ADD_TEXT_INIT_WIDTH = 200;
	public static final int ADD_TEXT_MIN_WIDTH = 70;
	public static final int ADD_VIDEO_MIN_WIDTH = 200;
	public static final String ADD_TEXT_INIT_STRING = "";
	
	public static final int HAND_WRITE_PADDING_WIDTH = 15;
	public static final int HAND_WRITE_SPACE_SIZE = 100;
	
	public static final int TRANS_MAX_SIZE = 254;				 
	public static final int TRANS_MAKER_MAX_SIZE = 154;
	public static final int ADD_IMAGE_GUIDE_TEXT_SIZE = 14;
	public static final int ADD_IMAGE_MIN_SIZE = 50;

	public static final int ADD_IMAGE_TRUE_HANDLER_MSG = 12;
	public static final int ADD_IMAGE_FALSE_HANDLER_MSG = 13;
	public static final int ADD_IMAGE_FAIL_HANDLER_MSG = 14;
	public static final int ADD_IMAGE_EFFECT_HANDLER_MSG = 15;
	public static final int HANDWRITE_REDO_UNDO_MSG = 19;
	public static final int HANDWRITE_REDO_UNDO_DELAY_TIME = 100;
	public static final int UNLOCK_HANDLER_MSG = 16;
	public static final int UNLOCK_DELAY_TIME = 500;
	public static final int MOTION_ICON_UPDATE_MSG = 17;
	public static final int MOTION_ICON_UPDATE_DELAY_TIME = 500;
	public static final int MOTION_LOCK_MSG = 18;
	public static final int MOTION_LOCK_MSG_DELAY_TIME = 500;
	public static final int ONPAUSE_MEDIA_STOP_MSG = 20;
	public static final int ONPAUSE_MEDIA_STOP_DELAY_TIME = 1000;

	public static final float MULTI_LAYOUT_RATIO = 0.47f;

	public static final int LOW_BATTERY_LEVEL = 5;
	public static final int HAND_WRITE_VIEW_BG_MARGIN = 4;
	public static final int HAND_LAYOUT_PANNEL_MARGIN = 2;

	/**
	 * Several other sentinels here also equal -1: BG_USER_INDEX, TEMPLET_NONE, TOUCH_MODE_OFF,
	 * THREAD_INTERRUPTED, ReturnValue.INVALID and ItemAttribute.DUMMY. A comparison against any
	 * one of them also matches the others.
	 */
	public static final int INVALID_VALUE = -1;
	/**
	 * EMPTY_TEXT/FILLED_TEXT and TEXT_INPUT_MODE/TEXT_EDIT_MODE both use 0 and 1, so the value
	 * alone doesn't tell which pair it came from.
	 */
	public static final int EMPTY_TEXT = 0;
	public static final int FILLED_TEXT = 1;
	public static final int TEXT_INPUT_MODE = 0;
	public static final int TEXT_EDIT_MODE = 1;

	public static final int FONT_MAX_SIZE = 58;
	public static final int FONT_SIZE_DEFAULT = 14;
	/**
	 * Index 0, the first position in the parallel mFontStylePath and mFontStyleString arrays.
	 */
	public static final int FONT_SANS_SERIF = 0;
	public static final int CONVERT_TEXT_TEMPLATE = 2;
	
	public static final int FONT_SIZE_OFFSET = 8;

	/**
	 * Same value (13) as BG_DEFAULT_INDEX further down. Both are separate literals, so changing
	 * one leaves the other as it is.
	 */
	public static final int BG_AOT_INDEX = 13;

	public interface EditModeType
	{
		public static final int NORMAL = 0;
		public static final int USE_TEMPLATE = 1;
		public static final int EDIT_TEMPLATE = 2;
	}

	public interface SaveDataType
	{
		public static final int length = 2;
		public static final int NORMAL = 0;
		public static final int TEMP = 1;
	}
	
	/**
	 * length is 7 and covers the codes 0 through 6. Code 0 is the closed state, and the other six
	 * each mark one popup as open.
	 */
	public interface AniPopupState
	{
		public static final int length = 7;
		public static final int ANI_POPUP_COLSE = 0;
		public static final int ANI_SET_SELECT_ON = 1;
		public static final int ANI_HAND_SELECT_ON = 2;
		public static final int ANI_IMG_SELECT_ON = 3;
		public static final int ANI_MEDIA_SELECT_ON = 4;
		public static final int ANI_TRANS_SELECT_ON = 5;
		public static final int ANI_LAYER_SELECT_ON = 6;
	}

	/**
	 * length is 8, matching the codes 0 through 7.
	 */
	public interface AniPopupKind
	{
		public static final int length = 8;
		public static final int DRAW = 0;
		public static final int TEXT = 1;
		public static final int ERASER = 2;
		public static final int HAND = 3;
		public static final int IMAGE = 4;
		public static final int FLOTING_DRAW = 5;
		public static final int ETC = 6;
		public static final int TEXT_BG = 7;
	}

	public interface ZoomState
	{
		public static final int length = 6;
		public static final int NOT_SELECTED = 0;
		public static final int NO_ACTION = 1;
		public static final int LEFT = 2;
		public static final int RIGHT = 3;
		public static final int TOP = 4;
		public static final int BOTTOM = 5;
	}

	public interface MediaState
	{
		public static final int NORMAL_STATE = 0;
		public static final int RECORDING_STATE = 1;
		public static final int REC_PLAYING_STATE = 2;
		public static final int VIDEO_PLAYING_STATE = 3;
	}

	/**
	 * Declared out of numeric order, with WAIT (2) listed first. The five codes still cover 0
	 * through 4, which matches length.
	 */
	public interface RecordState
	{
		public static final int length = 5;
		public static final int WAIT = 2;
		public static final int INIT = 0;
		public static final int RECORDING = 1;
		public static final int PLAYING = 3;
		public static final int RESUME = 4;
	}
	
	/**
	 * Uses the names WAIT and RESUME with numbers different from RecordState (here WAIT is 0 and
	 * RESUME is 3). A record state and a video state with the same name are therefore not
	 * interchangeable by value.
	 */
	public interface VideoState
	{
		public static final int length = 5;
		public static final int WAIT = 0;
		public static final int LOADING = 1;
		public static final int PLAYING = 2;
		public static final int RESUME = 3;
		public static final int EMPTY = 4;
	}

	/**
	 * These are string keys, and matching is done on the value, not the field name.
	 * BRUSH_BTN_INDEX, for example, holds "PEN_BTN_INDEX".
	 */
	public static final String BRUSH_STYLE_LIST = "BRUSH_LIST";
	public static final String BRUSH_STYLE_RESPOND = "BRUSH_STYLE";
	public static final String BRUSH_BTN_INDEX = "PEN_BTN_INDEX";
	public static final String BACK_COLOR_RESPOND = "COLOR_DATA";
	public static final String BACK_IMG_RESPOND = "IMG_DATA";
	public static final String CLIPART_RESPOND = "CLIPART_SET";

	public interface FilePathType
	{
		public static final int THUMB = 0;
		public static final int PHOTO = 1;
		public static final int DATA_0 = 2;
		public static final int DATA_1 = 3;
	}

	public static final int ICON_SIZE = 48;

	public static final int FLASHCON_SIZE = 200;
	public static final String FLASHICON_SET_TYPE = "FLASHICON_SET_TYPE";
	public static final String FLASHICON_SET_INDEX = "FLASHICON_SET_INDEX";
	public static final String SKYPEN_INFO = "SKYPEN_INFO";

	public static final int ALERT_DIALOG_ICON_ID_INDUCTION_BUTTON = -2;
	public static final int ALERT_DIALOG_ICON_ID_SUB_TITLE = -3;

	public static final String SEND_APP_AUTHORITY = "com.almero.app.secretbox.skypen";
	/**
	 * Spells out the initial SDCARD_PATH plus "/Vnote_secret" as a literal. It stays this way
	 * after setDataPathForMarket changes SDCARD_PATH.
	 */
	public static final String SEND_APP_SAVE_PATH = "/data/safe_contents/V_Note/Vnote_secret";
	/**
	 * Holds the same text as Android's Intent.ACTION_SEND.
	 */
	public static final String ACTION_SEND = "android.intent.action.SEND";

	public static final String ACTION_ALARM_RECEIVE = "com.almero.app.skypen_extend.alarm_receive";
	public static final String ALARM_CHANGE_VIEW = "com.almero.app.skypen_extend.page.SkyPenView";
	public static final String ALARM_PATH = "content://system/media/audio/alarms";
	public static final String ACTION_NOTI_START = "com.almero.app.skypen_extend.noti_start";

	public static final String CALL_NAME = "CALL_NAME";
	public static final String CALL_NUM = "CALL_NUM";
	public static final String ORIGINAL_IMAGE_URI = "ORIGINAL_IMAGE_URI";
	public static final String IS_CROP = "IS_CROP";

	public static final String ACTION_MODE_CHANGED = "com.almero.intent.action.MODE_CHANGED";
	public static final String EXTRA_RESULT_EXIT = "result_exit";
	public static final String EXTRA_RESULT_MODECHANGE = "result_modeChage";
	public static final String EXTRA_RESULT_TITLE = "result_title";
	public static final String EXTRA_RESULT_PROC = "result_proc";
	public static final String EXTRA_RESULT_SDMOUNT = "result_sdmount";

	public static final String ACTION_DRAW_RESULT = "com.almero.app.skypen_extend.draw_result";
	public static final String ACTION_PIC_SAVE = "com.almero.app.skypen_extend.action.PIC_SAVE";
	public static final String ACTION_SKETCH_PICK= "com.almero.app.skypen_extend.action.SKETCH_PIC";
	public static final String ACTION_EDIT_SKYPEN = "com.almero.app.skypen_extend.action.EDIT_SKYPEN";
	public static final String ACTION_EDIT_ICON = "com.almero.app.skypen_extend.action.EDIT_ICON";
	public static final String ACTION_EDIT_DRAW = "com.almero.app.skypen_extend.action.EDIT_DRAW";
	public static final String ACTION_EDIT_CALL_DRAW = "com.almero.app.skypen_extend.action.EDIT_CALL_DRAW";
	public static final String ACTION_EDIT_CALL_DRAW_END = "com.almero.app.skypen_extend.action.EDIT_CALL_DRAW_END";
	public static final String ACTION_AOT_SAVE= "com.almero.app.skypen_extend.action.AOT_SAVE";
	public static final String ACTION_SECRET_AOT_SAVE = "com.almero.app.skypen_extend.action.SECRET_AOT_SAVE";
	public static final String ACTION_BG_SAVE = "com.almero.app.skypen_extend.action.BG_SAVE";
	public static final String ACTION_BG_SAVE_DONE = "com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE";
	public static final String ACTION_SEKTCH_VIEW = "com.almero.app.skypen_extend.action.SEARCH_VIEW";
	public static final String ACTION_SEARCH_SKETCH = "com.almero.app.skypen_extend.action.SEARCH_LIST";
	/**
	 * Despite the field name, the value is a fully qualified class name, not a URI.
	 */
	public static final String BLUETOOTH_URI = "com.broadcom.bt.app.opp.OppLauncherActivity";

	public static final String ACTION_MOTION_RECOG_STATUS = "com.almero.action.motionstatus";
	public static final int SENSOR_TYPE_MOTION_RECOG = 24;
	public static final String ACTION_SMART_COVER_STATE = "android.intent.action.LID_STATE";
	public static final String ACTION_CALLSTATE_CHANGE = "com.almero.action.CALLSTATE_CHANGE";
	public static final String ACTION_CALLSTATE_HIDE = "com.almero.action.REQUEST_HIDE_SELF";
	public static final String ACTION_CALLSTATE_DISCONNECTED = "com.almero.action.DISCONNECTED";
	public static final String ACTION_FINGER_SCAN = "com.almero.app.safebox.lockscreen";
	public static final String ACTION_SECRET_NOTE = "com.almero.app.safebox.view.v_note";
	public static final String ACTION_SECRET_EDIT_DRAW = "com.almero.app.skypen_extend.action.SECRET_EDIT_DRAW";
	public static final String ACTION_SECRET_MOVE_LIST = "com.almero.app.skypen_extend.action.SECRET_MOVE_LIST";

	public static final String EXTRA_MOTION_RECOG = "motion";
	public static final String EXTRA_PACKAGE_NAME =  "package";
	public static final String EXTRA_GOTO_CROP = "com.android.camera.action.CROP";
	public static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager.FileManager.GOTO_TARGET_PATH";
	public static final String RECORD_POS = "record_position";
	public static final String VIDEO_POS = "video_position";

	public static final String RECORD_RESTORE = "record_restore";
	public static final String VIDEO_RESTORE = "video_restore";
	/**
	 * Another -1 sentinel, equal in value to INVALID_VALUE.
	 */
	public static final int THREAD_INTERRUPTED = -1;

	public static final String SEND_AOT_COLOR = "SEND_AOT_COLOR";
	public static final String CLIP_BORAD_SRC_PATH = "clipborad_src_path";

	/**
	 * The launcher class name begins with FILEMANAGER_PACKAGE, so the two values together identify
	 * one component by package and class.
	 */
	public static final String FILEMANAGER_LAUNCHER_CLASS = "com.almero.filemanager.MainView";
	public static final String FILEMANAGER_PACKAGE = "com.almero.filemanager";

	/**
	 * The edit code (0) is declared after the view code (1).
	 */
	public static final int VIEW_ACTIVITY = 1;
	public static final int EDIT_ACTIVITY = 0;
	public static final int DEVICE_ID_PEN = 7;

	/**
	 * By value, GALLERY_CLASS is GALLERY_COMPONENT followed by ".Gallery". Both are literals, so a
	 * change to one does not carry over to the other.
	 */
	public static final String GALLERY_CLASS = "com.cooliris.media.Gallery";
	public static final String GALLERY_COMPONENT = "com.cooliris.media";
	public static final int GALLERY_VIEW_MAX_ITEM = 6;

	public static final String MEMO_EDIT = "EDIT_TEXT";
	public static final String MEMO_IMAGE_HEAD = "MemoView";
	public static final String MEMO_TITLE_HEAD = "Note";
	public static final String MEMO_IMAGE_TAIL = ".jpg";
	public static final String MEMO_IMAGE_TEMP = "_TEMP";
	public static final String MEMO_SHORT_DOT = "...";
	public static final String MEMO_ID = "EDIT_ID";
	/**
	 * Date pattern strings, not fixed text. MEMO_IMAGE_TIME starts with an underscore and
	 * separates its time fields with dots, so a name built from MEMO_IMAGE_HEAD, this pattern and
	 * MEMO_IMAGE_TAIL contains no ':' characters.
	 */
	public static final String MEMO_TITLE_TIME = "yyyy-MM-dd";
	public static final String MEMO_IMAGE_TIME = "_yyyy-MM-dd_kk.mm.ss";
	public static final String MEMO_INDEX = "INDEX";
	public static final String MEMO_ALARM_INDEX = "MEMO_ALARM_INDEX";
	public static final String MEMO_FOLDER_INDEX = "FOLDER_INDEX";
	public static final String MEMO_BG_INDEX = "BG_INDEX";
	public static final String MEMO_ALARM_MODE = "ALARM_MODE";
	public static final String MEMO_ALARM = "MEMO_ALARM";
	public static final String MEMO_ALARM_DATE = "ALARM_DATE";
	public static final String MEMO_DIRECT = "DIRECT";
	public static final String MEMO_PAGE_STATE = "PAGE_STATE";
	public static final String MEMO_LOCK_OR_NOT = "MEMO_LOCK_OR_NOT";
	public static final String MEMO_LIST_MODE = "LIST_MODE";
	public static final String MEMO_COPY_FLAG = "MEMO_COPY_FLAG";
	public static final String MEMO_THUMBNAIL = "thumbnail.jpg";
	public static final String MEMO_PICASA_BG = "Picasa.jpg";
	public static final String MEMO_USER_BG = "User_BG.jpg";
	public static final String MEMO_COVER_PNG = "cover.png";
	public static final String MEMO_AOT_DRAWING = "AOT_Draw.png";
	public static final String MEMO_FOLDER_NAME_DAT = "FolderName.dat";
	public static final String MEMO_FOLDER_DAT = "MemoFolder.dat";

	public static final String MEMO_APP_DATA = "APP_DATA";
	public static final String MEMO_VIEW_IMAGE = "VIEW_IMAGE";
	public static final String MEMO_EDIT_MODE = "EDIT_MODE";
	public static final String MEMO_USER_TEMPLATE_ID = "USER_TEMPLATE_ID";
	/**
	 * The key text is "FIRST_PGAE_INDEX", which differs from the field's spelling, and lookups
	 * match on the text.
	 */
	public static final String MEMO_FIRST_PAGE_INDEX = "FIRST_PGAE_INDEX";

	public static final String MEMO_BG_JPG_PATH = "BG_JPG_PATH";
	public static final String MEMO_INIT_ZOOM = "EDIT_INIT_ZOOM";
	public static final String MEMO_INIT_TEMPZOOM = "EDIT_INIT_TEMPZOOM";
	public static final String MEMO_INIT_TRANSX = "EDIT_INIT_TRANSX";
	public static final String MEMO_INIT_TRANSY = "EDIT_INIT_TRANSY";

	public static final String MEMO_FONT_SIZE = "EDIT_SIZE";
	public static final String MEMO_FONT_COLOR = "EDIT_COLOR";
	public static final String MEMO_FONT_STYLE = "EDIT_STYLE";
	public static final String MEMO_EDIT_TYPE = "EDIT_TYPE";

	public static final String MOVE_NOTE_ID_LIST = "MoveNoteId";
	public static final String TO_MOVE_NOTE_TYPE = "ToMoveType";

	public static final String CALL_INFO = "CALL_INFO";
	/**
	 * The key text is "FMODER_MODE", not the field name.
	 */
	public static final String FOLDER_MODE = "FMODER_MODE";

	public static final String MEMO_START_SEARCH_TEXT = "start_search_text";
	public static final String PDF_BG_LIST = "PDF_BG_LIST";
	public static final String PDF_BG_NAME = "PDF_BG_NAME";
	public static final String LOCATION_DATA = "LOCATION_DATA";
	public static final String MAP_DATA = "MAP_DATA";
	public static final String TEXT_DATA = "TEXT_DATA";

	/**
	 * BG_TRANS_INDEX is 0x00FFFFFF (16777215), far above the small non-negative indices and the -1
	 * of BG_USER_INDEX, so it can't equal either.
	 */
	public static final int BG_DEFAULT_INDEX = 13;
	public static final int BG_USER_INDEX = -1;
	public static final int BG_TRANS_INDEX = 0x00FFFFFF;

	public static final String FOLDER_NONAME = "No name";
	public static final int NAME_TEXT_MAX = 200;

	/**
	 * The array reference is not final, so any code can replace the array or its two entries, and
	 * every reader sees the same shared instance.
	 */
	public static  String[] mDataFileName =
	{ "MemoDataNormal.dat" ,
	  "MemoDataNormal_v1.dat" };

	/**
	 * mFontStylePath and mFontStyleString both have six entries in matching order, so index i
	 * pairs a font file path with its label string. For example, index 1 pairs "font/font01.ttf"
	 * with R.string.font_kwangsu. The paths are relative, with no leading slash.
	 */
	public static String[] mFontStylePath = { "font/font00.ttf" , "font/font01.ttf" , "font/font02.ttf" , "font/font03.ttf" , "font/font04.ttf" , "font/font05.ttf" };
	public static int[] mFontStyleString = {
		R.string.font_android , R.string.font_kwangsu , R.string.font_sky_blue ,
		R.string.font_sweet_candy , R.string.font_lovely_princess , R.string.font_love_poem };

	/**
	 * Same count (5) and order as SlideEffect, so SlideEffect.LEFT_RIGHT (1) selects
	 * R.string.left_right.
	 */
	public static int[] mEffectItemsId = { R.string.no_effect , R.string.left_right,
		R.string.right_left , R.string.bottom_top , R.string.top_bottom };

	/**
	 * Same count (5) and order as SlideSpeed, so SlideSpeed.SPEED_800 (3) selects
	 * R.string.speed_800.
	 */
	public static int[] mSpeedItemsId = { R.string.speed_100 , R.string.speed_300,
		R.string.speed_500 , R.string.speed_800 , R.string.speed_1000 };

	public static int[] mAddHandItemsId = { R.id.Btn_Hand , R.id.Btn_DrawingObject ,
		R.id.Btn_DrawingText , R.id.Btn_Shape , R.id.Btn_Equcation };

	public static int[] mAddImgItemsId = { R.id.Btn_ImgAlbum , R.id.Btn_VideoAlbum , R.id.Btn_ImgCamera ,
		R.id.Btn_VideoTake , R.id.Btn_Map , R.id.Btn_VoiceTake ,
		R.id.Btn_SetClipArt , R.id.Btn_SetFlashIcon , R.id.Btn_SetClipBoard , R.id.Btn_Crop };

	public static int[] mAddHandItemsString = { R.string.hand , R.string.doc_scan };

	public static int[] mAddImgItemsString = {
		R.string.take_pic , R.string.album , R.string.clip_art ,
		R.string.bgset , R.string.crop , R.string.findlocation };

	public static int[] mAddMediaItemsString = {
		R.string.voice_rec , R.string.voice_take ,
		R.string.video_camera , R.string.video_album };

	public static final int DEFAULT_THEME_CNT = 12;

	public static final int ACTION_ICON_HANDLER_MSG = 10;
	public static final int ACTION_ICON_DELAY_TIME = 400;

	/**
	 * 12 + 15 = 27, the sum of DEFAULT_THEME_CNT and TEMPLATE_THEME_CNT. The sum is written with
	 * literals, not those fields, so all three must be changed together.
	 */
	public static final int THEME_CNT = 12 + 15;
	/**
	 * 15 matches the number of TemplateDataType values before USER (0 through 14).
	 */
	public static final int TEMPLATE_THEME_CNT = 15;

	public static final int TEMPLATE_DEFAULT = 1;

	public static final int TEMPLET_NONE = -1;

	public static final int DELETE_BUTTON_SIZE = 25;
	public static final int ROTATE_BUTTON_SIZE = 23;
	public static final int EDIT_DELETE_BTN_MARGIN = 5;
	public static final int HAND_WRITE_CURSOR_HEIGHT = 10;
	public static final int HAND_WRITE_CURSOR_WIDTH = 1;
	public static final int HAND_WRITE_POS_SAVE_SIZE = 4;
	public static final int HAND_WRITE_SIZE_RATIO = 6;

	public static final int EDIT_MODE_EX_GAP = 20;
	public static final int EDIT_MODE_IN_GAP = 10;
	public static final int EDIT_MODE_TEXT_IN_GAP = 7;

	public static final int FONT_STYLE_TEXT_SIZE = 14;

	public static final int DETECT_LARGE_RECT = 0;
	public static final int DETECT_SMALL_RECT = 1;
	public static final int DETECT_TOLERANCE = 20;
	public static final int CENTER_TOLERANCE = 50;
	public static final int CORNER_TOLERANCE = 70;
	public static final int LONG_CLICK_TOLERANCE = 3;
	public static final String PEN_SET_RESPOND = "PEN_SET";
	public static final String TEMPLATE_SET = "TEMPLATE_SET";

	public static final int ADDED_RECORD_MAX = 3;

	public static final int ADDED_ITEM_MAX = 30;

	/**
	 * The record time has two fields and the video time has three.
	 */
	public static final String INIT_REC_TIME = "00:00";
	public static final String INIT_VIDEO_TIME = "00:00:00";

	/**
	 * Part of the same 1–27 request-code series, although declared apart from it.
	 */
	public static final int REQUEST_REARRENGE = 6;
	public static final int REQUEST_VIEW = 7;
	public static final int REQUEST_ALARM = 8;
	public static final int REQUEST_JOIN = 9;
	public static final int REQUEST_DRAW = 2;
	public static final int REQUEST_CROP = 3;
	public static final int CROP_MIN_PX_SIZE = 30;

	public static final int HOVER_MAX_CNT = 4;

	public static final int HOVER_CHECK_WIDTH = 300;

	public static final int IMAGE_MAX_PIXEL = 1281;

	public static final int PEN_MAX_SIZE = 29;

	public static final int TEXT_BG_LINE_MAX_SIZE = 10;

	public static final int COVER_WIDTH = 220;
	public static final int COVER_HIGHT = 268;

	public static final int HAND_WRITE_BG_COLOR = 0x15000000;
	public static final int HAND_WRITE_CANCEL_WIDTH = 19;
	public static final int HAND_WRITE_CANCEL_HEIGHT = 19;

	public static final int SLIDE_SETTING_TEXT_SIZE = 18;

	public static final int TEXT_MAX_LINE = 18;

	public static final int TOUCH_MODE_OFF = -1;
	public static final int TOUCH_MODE_NORMAL = 0;
	public static final int TOUCH_MODE_HIGH_SENSITIVE = 1;
	public static final int TOUCH_MODE_PEN = 2;

	public static final String NAVI_TYPE_SETTING_NAME = "navigationbar_mode";
	/**
	 * Matches the four NAVI_TYPE_* values 0 through 3.
	 */
	public static final int NAVI_TYPE_COUNT = 4;
	public static final int NAVI_TYPE_DEFAULT = 0;
	public static final int NAVI_TYPE_THIN = 1;
	public static final int NAVI_TYPE_FLOATING_BAR = 2;
	public static final int NAVI_TYPE_FLEXIBLE_FAN = 3;
	public static final int VIEW_SYSTEM_UI_FLAG_ENABLE_TOUCH_HIDE_NAVIGATION = 8;

	public static final int TYPE_FRONT = 0;
	public static final int TYPE_REAR = 1;

	public static final int THUMB_SIZE_X = 132;
	public static final int THUMB_SIZE_Y = 132;

	public static final int CALL_TEXT_MAX = 150;

	public static final String TUTORIAL_MODE = "TUTORIAL MODE";
	public static final String TUTORIAL_RANGE = "TUTORIAL RANGE";

	/**
	 * 7340032 is 7 × 1024 × 1024.
	 */
	public static final int ADD_MAX_SIZE = 7340032;

	public static final int PDF_FILE_NAME_MAX = 80;

	public interface ItemTag
	{
		public static final int NORMAL = 0;
		public static final int CHECK_TEXT = 1;
		public static final int MAP = 2;
		public static final int CLIP = 3;
		public static final int DATE = 4;
		public static final int EQUATION = 5;
		public static final int FLASH_ICON = 6;
	}

	public interface ItemAttribute
	{
		public static final int DUMMY = -1;
		public static final int NORMAL = 0;
		public static final int TEMPLATE = 1;
	}

	/**
	 * The count field is spelled lenth here. Its value 12 covers the codes 0 through 11 and equals
	 * the lengths of mInfoDetailTitleId and mInfoDetailId, which follow the same order.
	 * INFO_OBJECT (4) lines up with the info_hwr string and layout.
	 */
	public interface InfoDetails
	{
		public static final int lenth = 12;
		public static final int INFO_PEN = 0;
		public static final int INFO_TEMPLTE = 1;
		public static final int INFO_TOOLBAR = 2;
		public static final int INFO_HANDWRITE = 3;
		public static final int INFO_OBJECT = 4;
		public static final int INFO_IN_EXPORT = 5;
		public static final int INFO_ZOOM = 6;
		public static final int INFO_FOLDERMOVE = 7;
		public static final int INFO_DRAWLAYER = 8;
		public static final int INFO_PAGEADD = 9;
		public static final int INFO_COVER = 10;
		public static final int INFO_NOTE = 11;
	}
	
	/**
	 * length is 12, but the codes are 0 through 9 plus 11, and no constant is 10. An array sized
	 * by length has an unused slot at 10 and still has room for COVER_EDIT (11).
	 */
	public interface NewPageType
	{
		public static final int length = 12;
		public static final int NONE = 0;
		public static final int SUB_PAGE = 1;
		public static final int SUB_COPY_PAGE = 2;
		public static final int MAIN_PAGE = 3;
		public static final int PREV_PAGE = 4;
		public static final int NEXT_PAGE = 5;
		public static final int EXT_PAGE = 6;
		public static final int TEMP_SAVE = 7;
		public static final int JUMP_PAGE = 8;
		public static final int ICON_PAGE = 9;
		public static final int COVER_EDIT = 11;
	}
	
	/**
	 * Four 90-degree ranges. The first one, DEGREE_315_TO_45, wraps across 0.
	 */
	public interface Rotate
	{
		public static final int length = 4;
		public static final int DEGREE_315_TO_45 = 0;
		public static final int DEGREE_45_TO_135 = 1;
		public static final int DEGREE_135_TO_225 = 2;
		public static final int DEGREE_225_TO_315 = 3;
	}
	
	public interface ExtType
	{
		public static final int JPG = 0;
		public static final int TXT = 1;
		public static final int PDF = 2;
		public static final int PSF = 3;
	}
	
	public interface AddItem
	{
		public static final int IMAGE = 0;
		public static final int VIDEO = 1;
		public static final int RECORD = 2;
		public static final int TEXT = 3;
	}

	public interface PSFImportState
	{
		public static final int INSERT_NOTE = 0;
		public static final int UPDATE_DB = 1;
		public static final int FINISH = 2;
	}

	/**
	 * A three-valued int result: -1 for invalid, 0 for false and 1 for true.
	 */
	public interface ReturnValue
	{
		public static final int INVALID = -1;
		public static final int FALSE = 0;
		public static final int TRUE = 1;
	}

	/**
	 * Sixteen codes, with USER (15) as the last.
	 */
	public interface TemplateDataType
	{
		public static final int SHETCHBOOK1 = 0;
		public static final int SHETCHBOOK2 = 1;
		public static final int MEMO1 = 2;
		public static final int MEMO2 = 3;
		public static final int DIARY = 4;
		public static final int POST1 = 5;
		public static final int POST2 = 6;
		public static final int CALLGRAPHY = 7;
		public static final int GRAPH_PAPER = 8;
		public static final int HAND_LETTER = 9;
		public static final int CALENDAR = 10;
		public static final int TODO = 11;
		public static final int RECIPE = 12;
		public static final int MUSIC = 13;
		public static final int CASHBOOK = 14;
		public static final int USER = 15;
	}

	/**
	 * length is 23 and includes ERASER (22). The pen image arrays further down have 22 entries
	 * each, at indices 0 through 21 (PENCIL through SPACE), so ERASER has no position in them.
	 */
	public interface PenKind
	{
		public static final int length = 23;
		public static final int PENCIL = 0;
		public static final int PEN = 1;
		public static final int BRUSH = 2;
		public static final int HIGHLIGHTER = 3;
		public static final int MARKER = 4;
		public static final int AIR_BRUSH = 5;
		public static final int CRAYON = 6;
		public static final int PASTEL = 7;
		public static final int RANDOM_COLOR = 8;
		public static final int WASH_PAINTING = 9;
		public static final int FLAT = 10;
		public static final int COARSE = 11;
		public static final int OIL = 12;
		public static final int PAINT = 13;
		public static final int SHARPEN_RANDOM = 14;
		public static final int SCRATCH = 15;
		public static final int MUSIC = 16;
		public static final int VERY_GOOD = 17;
		public static final int DOT_LINE = 18;
		public static final int DOT_RIBBON = 19;
		public static final int MUSTACHE = 20;
		public static final int SPACE = 21;
		public static final int ERASER = 22;
	}

	/**
	 * Indices into a four-slot per-pen record, which matches length.
	 */
	public interface PenInfo
	{
		public static final int length = 4;
		public static final int SIZE = 0;
		public static final int COLOR = 1;
		public static final int COLOR_TYPE = 2;
		public static final int TRANS = 3;
	}

	public interface PenColorType
	{
		public static final int length = 2;
		public static final int TABLE = 0;
		public static final int PICKER = 1;
	}

	public interface AlarmMode
	{
		public static final int ALARM_MODE_BELL = 0;
		public static final int ALARM_MODE_VIB = 1;
		public static final int ALARM_MODE_BOTH = 2;
		public static final int ALARM_MODE_NOT = 3;
	}

	public interface TouchMode
	{
		public static final int length = 3;
		public static final int DOWN = 0;
		public static final int MOVE = 1;
		public static final int UP = 2;
	}

	/**
	 * Same 18 entries and order as AddItemPopupMenu. For example, MAPVIEW (7) selects
	 * item_map_view_layout.
	 */
	public static int mAddItemPopupId[] = {
		R.id.item_select_layout ,R.id.item_delete_layout ,
		R.id.item_edit_layout ,R.id.item_image_layout ,
		R.id.item_clip_layout ,R.id.item_flashicon_layout ,
		R.id.item_map_edit_layout ,
		R.id.item_map_view_layout , R.id.item_video_layout ,
		R.id.item_upper_layout ,R.id.item_lower_layout ,
		R.id.item_ontop_layout ,
		R.id.item_ondown_layout , R.id.item_trans_layout ,
		R.id.item_effect_layout , R.id.item_copy_layout ,
		R.id.item_date_layout , R.id.item_setting_layout } ;

	/**
	 * Parallel to mAddItemPopupId, so the same index picks a popup item's layout and its text view
	 * together.
	 */
	public static int mAddItemPopupTextId[] ={
		R.id.item_select ,
		R.id.item_delete ,
		R.id.item_edit ,
		R.id.item_image,
		R.id.item_clip,
		R.id.item_flashicon,
		R.id.item_map_edit ,
		R.id.item_map_view,
		R.id.item_video ,
		R.id.item_upper ,
		R.id.item_lower ,
		R.id.item_ontop,
		R.id.item_ondown ,
		R.id.item_trans ,
		R.id.item_effect ,
		R.id.item_copy,
		R.id.item_date ,
		R.id.item_setting  } ;

	/**
	 * length is 18, equal to the entry count of both popup ID arrays above.
	 */
	public interface AddItemPopupMenu
	{
		public static final int length = 18;
		public static final int SELECT =0;
		public static final int DELETE =1;
		public static final int EDIT =2;
		public static final int IMAGE =3;
		public static final int CLIP =4;
		public static final int FLASHICON =5;
		public static final int MAP =6;
		public static final int MAPVIEW =7;
		public static final int VIDEO =8;
		public static final int UPPER =9;
		public static final int LOWER =10;
		public static final int ONTOP =11;
		public static final int ONDOWN =12;
		public static final int TRANS =13;
		public static final int EFFECT =14;
		public static final int COPY =15;
		public static final int DATE =16;
		public static final int SETTING =17;
	}
	
	/**
	 * mMemoBGViewId has 17 views, and mMemoSetBtnId also has 17 entries. The last entry of
	 * mMemoSetBtnId is the color picker button, not a seventeenth set button.
	 */
	public static int mMemoBGViewId[] = { R.id.ImageColorView01  , R.id.ImageColorView02 , R.id.ImageColorView03 ,
									R.id.ImageColorView04 , R.id.ImageColorView05 , R.id.ImageColorView06 , 
									R.id.ImageColorView07 , R.id.ImageColorView08 , R.id.ImageColorView09 , 
									R.id.ImageColorView10 , R.id.ImageColorView11 , R.id.ImageColorView12 , 
									R.id.ImageColorView13 , R.id.ImageColorView14 , R.id.ImageColorView15 , 
									R.id.ImageColorView16 , R.id.ImageColorView17};
	
	public static int mMemoSetBtnId[] = { R.id.ImageColorSet01 , R.id.ImageColorSet02 , R.id.ImageColorSet03 ,
										R.id.ImageColorSet04 , R.id.ImageColorSet05 , R.id.ImageColorSet06 ,
										R.id.ImageColorSet07 , R.id.ImageColorSet08 , R.id.ImageColorSet09 , 
										R.id.ImageColorSet10 , R.id.ImageColorSet11 , R.id.ImageColorSet12 , 
										R.id.ImageColorSet13 , R.id.ImageColorSet14 , R.id.ImageColorSet15 , 
										R.id.ImageColorSet16 , R.id.ImgBtn_ColorPicker };

	/**
	 * mBGColorViewId and mBGColorSetBtnId each have eight entries in matching numbered order.
	 */
	public static int mBGColorViewId[] = { R.id.BgColorView01 , R.id.BgColorView02 , R.id.BgColorView03 ,
												R.id.BgColorView04 , R.id.BgColorView05 , R.id.BgColorView06 ,
												R.id.BgColorView07 , R.id.BgColorView08 };
	
	public static int mBGColorSetBtnId[] = { R.id.BgColorSet01 , R.id.BgColorSet02 , R.id.BgColorSet03 , 
										R.id.BgColorSet04 , R.id.BgColorSet05 , R.id.BgColorSet06 ,
										R.id.BgColorSet07 , R.id.BgColorSet08 };

	public static int mSubMenuId[] = { R.id.ImgBtn_PrevEdit , R.id.ImgBtn_NextEdit , R.id.ImgBtn_AddNextEdit , R.id.ImgBtn_BottomEnable ,
												R.id.ImgBtn_ActionHide , R.id.ImgBtn_NaviBack , R.id.ImgBtn_NaviHide, 
												R.id.ImgBtn_HideMenu, R.id.ImgBtn_Drag };

	public static int mEditToolBarId[] = { R.id.ImgBtn_Draw , R.id.ImgBtn_Eraser , R.id.ImgBtn_Undo , R.id.ImgBtn_Redo ,
												R.id.ImgBtn_Text , R.id.ImgBtn_Hand , R.id.ImgBtn_ImgAdd , R.id.ImgBtn_DrawLayer , R.id.ImgBtn_Hand_Space ,
												R.id.ImgBtn_Hand_Enter , R.id.ImgBtn_Hand_Back , R.id.ImgBtn_Make_Date ,
												R.id.ImgBtn_Make_Clipart , R.id.ImgBtn_Make_Pic , R.id.ImgBtn_BtnHide };

	/**
	 * Both arrays follow FontOption's order, so FontOption.ITALIC (1) selects font_italic_view and
	 * font_italic_text.
	 */
	public static int mFontOptionViewId[] = { R.id.font_bold_view , R.id.font_italic_view , R.id.font_underline_view };
	public static int mFontOptionTextId[] = { R.id.font_bold_text , R.id.font_italic_text , R.id.font_underline_text };

	public static int mColorTablePenSizeId[] = { R.id.ColorTablePenSize1 , R.id.ColorTablePenSize2 , 
											R.id.ColorTablePenSize3 , R.id.ColorTablePenSize4 };
	public static int mPenKindBtnId[] = { R.id.ImageView0 , R.id.ImageView1 , R.id.ImageView2 , R.id.ImageView3 ,R.id.ImageView4};

	public static int[] mInfoDetailTitleId = { 
		R.string.info_vPen , R.string.info_template ,
		R.string.info_toolbar , R.string.info_handWrite ,
		R.string.info_hwr , R.string.info_in_export ,
		R.string.info_zoom , R.string.info_folder_move ,
		R.string.info_drawlayer , R.string.info_page_add ,
		R.string.info_cover , R.string.info_noteManager } ;

	public static int[] mInfoDetailId = { 
		R.layout.info_vpen , R.layout.info_template ,
		R.layout.info_toolbar , R.layout.info_handwrite ,
		R.layout.info_hwr , R.layout.info_in_export ,
		R.layout.info_zoom , R.layout.info_folder_move ,
		R.layout.info_drawlayer , R.layout.info_page_add ,
		R.layout.info_cover , R.layout.info_notemanager } ;

	/**
	 * Three groups of three (text, sub-text and image), one group each for hwr, shape and
	 * equation.
	 */
	public static int[] mInfoHwrId = {
		R.id.info_hwr_text , R.id.info_hwr_text_sub , R.id.info_hwr_image ,
		R.id.info_shape_text , R.id.info_shape_text_sub , R.id.info_shape_image ,
		R.id.info_equation_text , R.id.info_equation_text_sub , R.id.info_equation_image } ;

	/**
	 * mPenKindImageRes, mPenKindToolBarImageRes, mPenKindToolBarNormalImage, mPenKindNormalImage
	 * and mBrushPreviewImage each have 22 entries numbered 01 to 22, so index i refers to the same
	 * pen in every one of them.
	 */
	public static int[] mPenKindImageRes = { 
		R.drawable.btn_draw_pen01 ,R.drawable.btn_draw_pen02 ,
		R.drawable.btn_draw_pen03 , R.drawable.btn_draw_pen04 ,
		R.drawable.btn_draw_pen05 ,R.drawable.btn_draw_pen06 ,
		R.drawable.btn_draw_pen07 ,R.drawable.btn_draw_pen08 ,
		R.drawable.btn_draw_pen09 ,R.drawable.btn_draw_pen10 ,
		R.drawable.btn_draw_pen11 , R.drawable.btn_draw_pen12 ,
		R.drawable.btn_draw_pen13 ,R.drawable.btn_draw_pen14 ,
		R.drawable.btn_draw_pen15 ,R.drawable.btn_draw_pen16 ,
		R.drawable.btn_draw_pen17 ,R.drawable.btn_draw_pen18 ,
		R.drawable.btn_draw_pen19 ,R.drawable.btn_draw_pen20 ,
		R.drawable.btn_draw_pen21 ,R.drawable.btn_draw_pen22 } ;
	
	public static int[] mPenKindToolBarImageRes = { 
		R.drawable.btn_action_draw_pen01 ,R.drawable.btn_action_draw_pen02 ,
		R.drawable.btn_action_draw_pen03 , R.drawable.btn_action_draw_pen04 ,
		R.drawable.btn_action_draw_pen05 ,R.drawable.btn_action_draw_pen06 ,
		R.drawable.btn_action_draw_pen07 ,R.drawable.btn_action_draw_pen08 ,
		R.drawable.btn_action_draw_pen09 ,R.drawable.btn_action_draw_pen10 ,
		R.drawable.btn_action_draw_pen11 , R.drawable.btn_action_draw_pen12 ,
		R.drawable.btn_action_draw_pen13 ,R.drawable.btn_action_draw_pen14 ,
		R.drawable.btn_action_draw_pen15 ,R.drawable.btn_action_draw_pen16 ,
		R.drawable.btn_action_draw_pen17 ,R.drawable.btn_action_draw_pen18 ,
		R.drawable.btn_action_draw_pen19 ,R.drawable.btn_action_draw_pen20 ,
		R.drawable.btn_action_draw_pen21 ,R.drawable.btn_action_draw_pen22 } ;

	public static int[] mPenKindToolBarNormalImage = { 
		R.drawable.ic_action_menu_pen01_nor ,R.drawable.ic_action_menu_pen02_nor ,
		R.drawable.ic_action_menu_pen03_nor ,R.drawable.ic_action_menu_pen04_nor ,
		R.drawable.ic_action_menu_pen05_nor ,R.drawable.ic_action_menu_pen06_nor ,
		R.drawable.ic_action_menu_pen07_nor ,R.drawable.ic_action_menu_pen08_nor ,
		R.drawable.ic_action_menu_pen09_nor ,R.drawable.ic_action_menu_pen10_nor ,
		R.drawable.ic_action_menu_pen11_nor , R.drawable.ic_action_menu_pen12_nor ,
		R.drawable.ic_action_menu_pen13_nor ,R.drawable.ic_action_menu_pen14_nor ,
		R.drawable.ic_action_menu_pen15_nor ,R.drawable.ic_action_menu_pen16_nor ,
		R.drawable.ic_action_menu_pen17_nor ,R.drawable.ic_action_menu_pen18_nor ,
		R.drawable.ic_action_menu_pen19_nor ,R.drawable.ic_action_menu_pen20_nor ,
		R.drawable.ic_action_menu_pen21_nor ,R.drawable.ic_action_menu_pen22_nor } ;

	public static int[] mPenKindNormalImage = { 
		R.drawable.ic_menu_pen01_nor ,R.drawable.ic_menu_pen02_nor ,
		R.drawable.ic_menu_pen03_nor ,R.drawable.ic_menu_pen04_nor ,
		R.drawable.ic_menu_pen05_nor ,R.drawable.ic_menu_pen06_nor ,
		R.drawable.ic_menu_pen07_nor ,R.drawable.ic_menu_pen08_nor ,
		R.drawable.ic_menu_pen09_nor ,R.drawable.ic_menu_pen10_nor ,
		R.drawable.ic_menu_pen11_nor , R.drawable.ic_menu_pen12_nor ,
		R.drawable.ic_menu_pen13_nor ,R.drawable.ic_menu_pen14_nor ,
		R.drawable.ic_menu_pen15_nor ,R.drawable.ic_menu_pen16_nor ,
		R.drawable.ic_menu_pen17_nor ,R.drawable.ic_menu_pen18_nor ,
		R.drawable.ic_menu_pen19_nor ,R.drawable.ic_menu_pen20_nor ,
		R.drawable.ic_menu_pen21_nor ,R.drawable.ic_menu_pen22_nor } ;

	public static int[] mBrushPreviewImage = {
		R.drawable.brush_preview1 ,R.drawable.brush_preview2 ,
		R.drawable.brush_preview3 ,R.drawable.brush_preview4 ,
		R.drawable.brush_preview5 ,R.drawable.brush_preview6 ,
		R.drawable.brush_preview7 ,R.drawable.brush_preview8 ,
		R.drawable.brush_preview9 ,R.drawable.brush_preview10 ,
		R.drawable.brush_preview11 , R.drawable.brush_preview12 ,
		R.drawable.brush_preview13 ,R.drawable.brush_preview14 ,
		R.drawable.brush_preview15 ,R.drawable.brush_preview16 ,
		R.drawable.brush_preview17 ,R.drawable.brush_preview18 ,
		R.drawable.brush_preview19 ,R.drawable.brush_preview20 ,
		R.drawable.brush_preview21 ,R.drawable.brush_preview22  };

	/**
	 * The three icon-frame arrays each have five entries numbered 01 to 05, so one index selects a
	 * matching theme, thumbnail shape and mask.
	 */
	public static int[] mIconFrameThemeRes = { 
		R.drawable.ic_mask_theme01 , R.drawable.ic_mask_theme02 ,
		R.drawable.ic_mask_theme03 , R.drawable.ic_mask_theme04 ,
		R.drawable.ic_mask_theme05 } ;

	public static int[] mIconFrameThumbRes = { 
		R.drawable.ic_template_shape01 , R.drawable.ic_template_shape02 ,
		R.drawable.ic_template_shape03 , R.drawable.ic_template_shape04 ,
		R.drawable.ic_template_shape05 } ;

	public static int[] mIconFrameMaskRes = { 
		R.drawable.ic_template_mask_theme01 , R.drawable.ic_template_mask_theme02 ,
		R.drawable.ic_template_mask_theme03 , R.drawable.ic_template_mask_theme04 ,
		R.drawable.ic_template_mask_theme05 } ;

	public interface MemoDbTemplate
	{
		public static final int NORMAL = 0;
		public static final int DEFAULT_MEMO = 1;
		public static final int TEMPLATE_BASIC = 2;
		public static final int TEMPLATE_THEME = 3;
		public static final int TEMPLATE_USER = 4;
	}

	/**
	 * The main types (0–2) and sub types (0–1) share the values 0 and 1, so the value alone can't
	 * tell them apart.
	 */
	public interface SortingDialog
	{
		public static final int TYPE_MAIN_TITLE = 0;
		public static final int TYPE_MAIN_DATE = 1;
		public static final int TYPE_MAIN_FAVORITE = 2;
		public static final int TYPE_SUB_ASC = 0;
		public static final int TYPE_SUB_DESC = 1;
	}

	public interface AddBitmapType
	{
		public static final int NORMAL = 0;
		public static final int VIEW = 1;
		public static final int SEND = 2;
		public static final int ORIGINAL = 3;
	}

	public interface ActionType
	{
		public static final int NORMAL = 0;
		public static final int BACK_TOUCH = 1;
		public static final int VOICE_RECOG = 2;
		public static final int HAND_GESTURE = 3;
	}

	public interface HandTransResult
	{
		public static final int NOT_TRANS = 0;
		public static final int OFFSETX = 1;
		public static final int NOT_OFFSETX = 2;
		public static final int OFFSETY = 3;
		public static final int NOT_OFFSETY = 4;
	}

	public interface HandModeScrollY
	{
		public static final int TOP = 0;
		public static final int MIDDLE = 1;
		public static final int BOTTOM = 2;
	}

	public interface HandWriteState
	{
		public static final int length = 9;
		public static final int INIT = 0;
		public static final int ADD = 1;
		public static final int SPACE = 2;
		public static final int SPACE_ENTER = 3;
		public static final int BACK = 4;
		public static final int BACK_ENTER = 5;
		public static final int SPACE_RTL = 6;
		public static final int BACK_RTL = 7;
		public static final int ENTER = 8;
	}
	
	public interface CropMode {
		public static final int length = 3;
		public static final int NONE = 0;
		public static final int CURVE = 1;
		public static final int SQUARE = 2;
	}	
	
	/**
	 * Most codes run from 0 to 10, and RELEASE is 255. 0xFFFFFF01 fits the int type as a negative
	 * number (-255), so it is the only negative value here.
	 */
	public interface HandGestureType {
		public static final int SENSOR_VALUE_NOGESTURE = 0x0;
		public static final int SENSOR_VALUE_UNKNOWN = 0x1;
		public static final int SENSOR_VALUE_RIGHT = 0x2;
		public static final int SENSOR_VALUE_LEFT = 0x3;
		public static final int SENSOR_VALUE_UP = 0x4;
		public static final int SENSOR_VALUE_DOWN = 0x5;
		public static final int SENSOR_VALUE_FORWARD = 0x6;
		public static final int SENSOR_VALUE_BACKWARD = 0x7;
		public static final int SENSOR_VALUE_CW = 0x8;
		public static final int SENSOR_VALUE_CCW = 0x9;
		public static final int SENSOR_VALUE_WAVE = 0xA;
		public static final int SENSOR_VALUE_RELEASE = 0xFF;
		public static final int SENSOR_VALUE_PROXIMITY_MODE = 0xFFFFFF01;
	}
	
	public interface HandGestureIconType {
		public static final int MOTION_SET_ICON_UNKNOWN = -1;
		public static final int MOTION_SET_ICON_OFF = 0;
		public static final int MOTION_SET_ICON_ON = 1;
	}

	public interface CoverFlowPage {
		public static final int length = 2;
		public static final int PREV_PAGE = 0;
		public static final int NEXT_PAGE = 1;
	}
	
	public interface FontOption
	{
		public static final int length = 3;
		public static final int BOLD = 0;
		public static final int ITALIC = 1;
		public static final int UNDER_LINE = 2;
	}

	/**
	 * Switches the mutable path fields to a second set of values. Each assignment uses only
	 * literals, Environment, or fields set earlier in this method, so a second call gives the same
	 * result as the first. AOT_SAVE_PATH, SERVICE_PACKAGE_NAME and SEND_APP_SAVE_PATH are not
	 * touched. Strings copied from these fields before the call keep their old values.
	 */
	public static void setDataPathForMarket()
	{
		// Must be set first, because every "/data/data/" path below reads it.
		PACKAGE_NAME = "com.almero.app.skypen_extend";

		// Now the external storage root itself, not a folder under it.
		SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
		DEFAULT_PATH = "/.almero.sketchpad_beta";
		SAVE_FOLDER_PATH = "/Vnote_beta";
		// Same expression as the SKYPEN_PATH initializer, so it must follow the new
		// SAVE_FOLDER_PATH on the line before it.
		SKYPEN_PATH = Environment.getExternalStorageDirectory().toString() + SkyPenConst.SAVE_FOLDER_PATH;
		THEME_PATH = "/data/data/" + PACKAGE_NAME + "/themebg";
		DATABASE_PATH = "/data/data/" + PACKAGE_NAME + "/databases";
		DATABASE_FULL_PATH = "/data/data/" + PACKAGE_NAME + "/databases/sketch_pad.db";
		CACHE_PATH = "/data/data/" + PACKAGE_NAME + "/cache_data";
		// Must come after CACHE_PATH is reassigned. Otherwise it would be rebuilt from the old
		// cache path.
		TEMP_SAVE_PATH = CACHE_PATH + "/TempData";
		DEFAULT_FLASHICON_PATH = "/data/data/" + PACKAGE_NAME + "/flashcon";
	}

	/**
	 * length is 5, matching the codes 0 through 4.
	 */
	public interface SaveState
	{
		public static final int length = 5;
		public static final int SAVE = 0;
		public static final int NOT_SDCARD = 1;
		public static final int NO_STORAGE = 2;
		public static final int EMPTY_MEMO = 3;
		public static final int ETC = 4;
	}
}
