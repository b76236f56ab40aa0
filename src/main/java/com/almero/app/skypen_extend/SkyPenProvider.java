/*
 * Exposes a SQLite database of sketches, folders, search suggestions, passwords, settings,
 * templates, tutorial flags and flash icon paths, with one content URI per table plus a numeric-ID
 * form for single rows. Each entry point maps the URI to a code through the static UriMatcher and
 * picks the table by that code. It then reads or writes through the nested DatabaseHelper, which
 * builds the schema and steps it between versions. Many writes then notify observers and call
 * Util.backupDataBase; callers can skip this through NOT_SEND_UPDATE_NOTI or, for deletes,
 * non-null whereArgs. Single-row URIs can also be read as a text/plain stream, which
 * openTypedAssetFile feeds to writeDataToPipe through a pipe.
 */
package com.almero.app.skypen_extend;

import android.app.SearchManager;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.almero.app.skypen_extend.common.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Skypen content Provider 구현
 */
public class SkyPenProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor> {
    /**
     * Name of the SQLite file handed to SQLiteOpenHelper. The table names below appear both in the
     * schema SQL of DatabaseHelper and in every query, delete and update. Renaming one changes the
     * on-disk table, so it needs a matching migration step in onUpgrade and onDowngrade.
     */
    public static final String DATABASE_NAME = "sketch_pad.db";
    public static final String TABLE_NAME = "sketch";
    public static final String TABLE_NAME_FOLDER = "sketch_folder";
    public static final String TABLE_NAME_SEARCH = "search";
    public static final String TABLE_PASSWORD = "password";
    public static final String TABLE_SETTING = "setting";
    public static final String TABLE_TEMPLATE = "template";
    public static final String TABLE_TUTORIAL = "tutorial";
    public static final String TABLE_FLASHICON = "flashicon";

    /**
     * Row key column of every table, taken from BaseColumns. Each CREATE TABLE declares it INTEGER
     * PRIMARY KEY, so SQLite assigns it on insert, and the ID URIs filter on it.
     */
    public static final String _ID = BaseColumns._ID;
    /**
     * These column names are shared by several tables. The sketch and template tables both use the
     * directory, thumbnail path, name, date, location, folder and page columns. The folder table
     * reuses name, folder id, lock, cover and date.
     */
    public static final String TAG_DIR_NAME = "dir";
    public static final String TAG_THUMB_PATH = "path";
    public static final String TAG_NAME = "name";
    /**
     * Modification time column, stored as milliseconds from System.currentTimeMillis when insert
     * fills it in; the date sort orders below sort on this value.
     */
    public static final String TAG_MODI_DATE = "date";
    public static final String TAG_SAVE_LOCATION = "locate";
    public static final String TAG_FOLDER_ID = "folder_id";
    public static final String TAG_FIRSTPAGE_ID = "firstpage_id";
    public static final String TAG_PAGE_NUMBER = "page_number";
    public static final String TAG_LOCK = "lock";
    /**
     * Favorite and Favorite_Tag are separate sketch columns. Insert defaults both to false, and
     * the FAVORITE sort orders use only Favorite_Tag.
     */
    public static final String TAG_FAVORITE = "Favorite";
    public static final String TAG_FAVORITE_TAG = "Favorite_Tag";
    public static final String TAG_MEMO_TEMPLET = "templet";
    public static final String TAG_COVER = "cover";
    /**
     * Sketch queries leave out rows with a value other than 0 here, unless the caller opts out
     * through selectionArgs. Insert writes 0 when the caller gives no value. The column exists
     * only from schema version 4 on.
     */
    public static final String TAG_DISABLE_LIST = "disable_list";

    /**
     * Folder-only flag column, declared BOOLEAN DEFAULT 0 in the folder table.
     */
    public static final String TAG_FOLDER_CALL = "call_folder";

    /**
     * Columns of the password table. Inserts and updates on this table never notify observers, but
     * both still call Util.backupDataBase.
     */
    public static final String TAG_PASSWORD = "password";
    public static final String TAG_PASSWORD_OFF = "password_off";

    /**
     * Single flag column of the setting table, declared BOOLEAN DEFAULT 0.
     */
    public static final String TAG_SHAKE = "shake";

    /**
     * One flag per tutorial column, each BOOLEAN DEFAULT 0, so a freshly inserted row with no
     * values has every flag at 0.
     */
    public static final String TAG_TUTORIAL_EDIT = "tutorial_edit";
    public static final String TAG_TUTORIAL_MASTER = "tutorial_master";
    public static final String TAG_TUTORIAL_HANDWRITE = "tutorial_handwrite";
    public static final String TAG_TUTORIAL_OBJECT = "tutorial_object";
    public static final String TAG_TUTORIAL_MOVE = "tutorial_move";

    /**
     * Only data column of the flashicon table, stored as TEXT.
     */
    public static final String TAG_FLASHICON_PATH = "flash_icon_path";

    /**
     * Index into Uri.getPathSegments() of the numeric row id. Every table's ID URI uses it, not
     * only sketch: for the path sketch_folder/9 the segments are sketch_folder and 9, and index 1
     * gives 9.
     */
    public static final int SKETCH_ID_PATH_POSITION = 1;

    /**
     * Every URI below and every UriMatcher pattern is built on this authority. Android routes a
     * content URI to this provider only when its authority equals the one the provider is
     * registered under.
     */
    public static final String AUTHORITY = "com.almero.app.skypen_extend";

    /**
     * Collection URIs, one per table. Their single path segment matches a pattern registered in
     * the static block; for example, CONTENT_FOLDER_URI matches sketch_folder and gives the FOLDER
     * code.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sketch");
    public static final Uri CONTENT_FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/sketch_folder");
    public static final Uri CONTENT_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri CONTENT_PASSWORD_URI = Uri.parse("content://" + AUTHORITY + "/password");
    public static final Uri CONTENT_SETTING_URI = Uri.parse("content://" + AUTHORITY + "/setting");
    public static final Uri CONTENT_TEMPLATE_URI = Uri.parse("content://" + AUTHORITY + "/template");
    public static final Uri CONTENT_TUTORIAL_URI = Uri.parse("content://" + AUTHORITY + "/tutorial");
    public static final Uri CONTENT_FLASHICON_URI = Uri.parse("content://" + AUTHORITY + "/flashicon");
    /**
     * Insert passes these bases to ContentUris.withAppendedId to build the URI of a new row. For a
     * sketch stored as row 12, the result ends in the segments sketch and 12, which matches
     * SKETCH_ID.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/sketch/");
    public static final Uri CONTENT_FOLDER_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/sketch_folder/");
    public static final Uri CONTENT_SEARCH_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/search/");
    public static final Uri CONTENT_PASSWORD_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/password/");
    public static final Uri CONTENT_SETTING_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/setting/");
    public static final Uri CONTENT_TEMPLATE_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/template/");
    public static final Uri CONTENT_TUTORIAL_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/tutorial/");
    public static final Uri CONTENT_FLASHICON_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/flashicon/");
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/sketch/" + "/#");
    public static final Uri CONTENT_FOLDER_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/sketch_folder/" + "/#");
    public static final Uri CONTENT_SEARCH_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/search/" + "/#");
    public static final Uri CONTENT_PASSWORD_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/password/" + "/#");
    public static final Uri CONTENT_SETTING_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/setting/" + "/#");
    public static final Uri CONTENT_TEMPLATE_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/template/" + "/#");
    public static final Uri CONTENT_TUTORIAL_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/tutorial/" + "/#");
    public static final Uri CONTENT_FLASHICON_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/flashicon/" + "/#");

    /**
     * Ready-made sortOrder strings for callers. Query passes a non-empty sortOrder through only
     * for the sketch, folder and template URIs, and ignores it for the other tables.
     */
    public static final String DATE_ASC_SORT_ORDER = TAG_MODI_DATE + " ASC";
    public static final String DATE_DES_SORT_ORDER = TAG_MODI_DATE + " DESC";
    /**
     * Name order with localized collation. Sketches with equal names fall back to newest
     * modification date first, so of two notes both called A, the most recently saved one comes
     * first.
     */
    public static final String TITLE_ASC_SORT_ORDER = TAG_NAME
            + " COLLATE LOCALIZED ASC, " + TAG_MODI_DATE + " DESC";
    public static final String TITLE_DES_SORT_ORDER = TAG_NAME
            + " COLLATE LOCALIZED DESC, " + TAG_MODI_DATE + " DESC";
    public static final String FAVORITE_ASC_SORT_ORDER = TAG_FAVORITE_TAG + " ASC";
    public static final String FAVORITE_DES_SORT_ORDER = TAG_FAVORITE_TAG + " DESC";
    /**
     * Orders search suggestions by their text column, ascending.
     */
    public static final String DEFAULT_SEARCH_SORT_ORDER = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";
    /**
     * Pseudo-key a caller puts into ContentValues to ask insert or update to skip the change
     * notification and backup. It is not a table column, so each branch that honours it removes it
     * before the values reach the database.
     */
    public static final String NOT_SEND_UPDATE_NOTI = "not_send_update_noti";

    /**
     * Column positions that writeDataToPipe reads from the cursor built by openTypedAssetFile, one
     * per ID URI kind. The sketch index 1 is TAG_DIR_NAME in READ_SKETCH_PROJECTION.
     */
    private static final int READ_SKETCH_INDEX = 1;
    private static final int READ_FOLDER_INDEX = 2;
    private static final int READ_SEARCH_INDEX = 3;
    private static final int READ_PASSWORD_INDEX = 4;
    private static final int READ_SETTING_INDEX = 5;
    private static final int READ_TEMPLATE_INDEX = 6;
    private static final int READ_TUTORIAL_INDEX = 7;
    private static final int READ_FLASHICON_INDEX = 8;

    /**
     * Projection that openTypedAssetFile queries with for every ID URI. Its order fixes the cursor
     * positions: 0 is _id, 1 the directory, 2 the thumbnail path and 3 the name.
     */
    private static final String[] READ_SKETCH_PROJECTION = new String[] { 
                                _ID, TAG_DIR_NAME, TAG_THUMB_PATH, TAG_NAME };

    private static final String SCHEME = "content://";
    private static final String PATH_SKETCH = "/sketch";
    private static final String PATH_SKETCH_ID = "/sketch/";
    private static final String PATH_FOLDER = "/sketch_folder";
    private static final String PATH_FOLDER_ID = "/sketch_folder/";
    private static final String PATH_SEARCH = "/search";
    private static final String PATH_SEARCH_ID = "/search/";
    private static final String PATH_PASSWORD = "/password";
    private static final String PATH_PASSWORD_ID = "/password/";
    private static final String PATH_SETTING = "/setting";
    private static final String PATH_SETTING_ID = "/setting/";
    private static final String PATH_TEMPLATE = "/template";
    private static final String PATH_TEMPLATE_ID = "/template/";
    private static final String PATH_TUTORIAL = "/tutorial";
    private static final String PATH_TUTORIAL_ID = "/tutorial/";
    private static final String PATH_FLASHICON = "/flashicon";
    private static final String PATH_FLASHICON_ID = "/flashicon/";

    /**
     * Schema version handed to SQLiteOpenHelper. A file with a lower stored version goes through
     * onUpgrade, and a higher one triggers onDowngrade. Raising this needs a new step in both
     * methods and a matching change in onCreate.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Maps each incoming URI to one of the match codes below. It is built once in the static block
     * and shared by query, insert, delete, update, getType, getStreamTypes and writeDataToPipe.
     */
    private static final UriMatcher sUriMatcher;
	/**
	 * Per-table projection maps given to SQLiteQueryBuilder in query. Each maps a column name to
	 * itself, so it acts as the list of columns a caller may request, and a null projection
	 * selects all of them.
	 */
	private static HashMap<String, String> sSketchProjectionMap;
	private static HashMap<String, String> sFolderProjectionMap;
	private static HashMap<String, String> sSearchProjectionMap;
	private static HashMap<String, String> sPasswordProjectionMap;
	private static HashMap<String, String> sSettingProjectionMap;
	private static HashMap<String, String> sTemplateProjectionMap;
	private static HashMap<String, String> sTutorialProjectionMap;
	private static HashMap<String, String> sFlashIconProjectionMap;

    /**
     * Match codes come in pairs: the odd value is the whole table and the next even value is one
     * row addressed by a numeric id, e.g. SKETCH is 1 and SKETCH_ID is 2.
     */
    private static final int SKETCH = 1;
    private static final int SKETCH_ID = 2;
    private static final int FOLDER = 3;
    private static final int FOLDER_ID = 4;
    private static final int SEARCH = 5;
    private static final int SEARCH_ID = 6;
    private static final int PASSWORD = 7;
    private static final int PASSWORD_ID = 8;
    private static final int SETTING = 9;
    private static final int SETTING_ID = 10;
    private static final int TEMPLATE = 11;
    private static final int TEMPLATE_ID = 12;
    private static final int TUTORIAL = 13;
    private static final int TUTORIAL_ID = 14;
    private static final int FLASHICON = 15;
    private static final int FLASHICON_ID = 16;

    /**
     * Created in onCreate and used by every data method. It opens the database lazily, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    static {
        // A "#" pattern matches only a numeric segment, so sketch/12 gives SKETCH_ID while
        // sketch/abc gives NO_MATCH, which the data methods reject. The id that later goes into
        // WHERE text is therefore digits only.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "sketch", SKETCH);
        sUriMatcher.addURI(AUTHORITY, "sketch/#", SKETCH_ID);
        sUriMatcher.addURI(AUTHORITY, "sketch_folder", FOLDER);
        sUriMatcher.addURI(AUTHORITY, "sketch_folder/#", FOLDER_ID);
        sUriMatcher.addURI(AUTHORITY, "search", SEARCH);
        sUriMatcher.addURI(AUTHORITY, "search/#", SEARCH_ID);
        sUriMatcher.addURI(AUTHORITY, "password", PASSWORD);
        sUriMatcher.addURI(AUTHORITY, "password/#", PASSWORD_ID);
        sUriMatcher.addURI(AUTHORITY, "setting", SETTING);
        sUriMatcher.addURI(AUTHORITY, "setting/#", SETTING_ID);
        sUriMatcher.addURI(AUTHORITY, "template", TEMPLATE);
        sUriMatcher.addURI(AUTHORITY, "template/#", TEMPLATE_ID);
        sUriMatcher.addURI(AUTHORITY, "tutorial", TUTORIAL);
        sUriMatcher.addURI(AUTHORITY, "tutorial/#", TUTORIAL_ID);
        sUriMatcher.addURI(AUTHORITY, "flashicon", FLASHICON);
        sUriMatcher.addURI(AUTHORITY, "flashicon/#", FLASHICON_ID);

        //** TABLE_SKETCH 
        sSketchProjectionMap = new HashMap<String, String>();
        // Identity mapping of every sketch column. A new sketch column must be added here too, or
        // SQLiteQueryBuilder rejects a projection that names it.
        sSketchProjectionMap.put(_ID, _ID);
        sSketchProjectionMap.put(TAG_DIR_NAME, TAG_DIR_NAME);
        sSketchProjectionMap.put(TAG_THUMB_PATH, TAG_THUMB_PATH);
        sSketchProjectionMap.put(TAG_NAME, TAG_NAME);
        sSketchProjectionMap.put(TAG_MODI_DATE, TAG_MODI_DATE);
        sSketchProjectionMap.put(TAG_SAVE_LOCATION, TAG_SAVE_LOCATION);
        sSketchProjectionMap.put(TAG_FOLDER_ID, TAG_FOLDER_ID);
        sSketchProjectionMap.put(TAG_FIRSTPAGE_ID, TAG_FIRSTPAGE_ID);
        sSketchProjectionMap.put(TAG_PAGE_NUMBER, TAG_PAGE_NUMBER);
        sSketchProjectionMap.put(TAG_LOCK, TAG_LOCK);
        sSketchProjectionMap.put(TAG_FAVORITE, TAG_FAVORITE);
        sSketchProjectionMap.put(TAG_FAVORITE_TAG, TAG_FAVORITE_TAG);
        sSketchProjectionMap.put(TAG_MEMO_TEMPLET, TAG_MEMO_TEMPLET);
        sSketchProjectionMap.put(TAG_COVER, TAG_COVER);
        sSketchProjectionMap.put(TAG_DISABLE_LIST, TAG_DISABLE_LIST);

        //** TABLE_FOLDER
        sFolderProjectionMap = new HashMap<String, String>();
        // Folder columns, including the cover column that exists only from schema version 2.
        sFolderProjectionMap.put(_ID, _ID);
        sFolderProjectionMap.put(TAG_NAME, TAG_NAME);
        sFolderProjectionMap.put(TAG_FOLDER_ID, TAG_FOLDER_ID);
        sFolderProjectionMap.put(TAG_LOCK, TAG_LOCK);
        sFolderProjectionMap.put(TAG_FOLDER_CALL, TAG_FOLDER_CALL);
        sFolderProjectionMap.put(TAG_COVER, TAG_COVER);
        sFolderProjectionMap.put(TAG_MODI_DATE, TAG_MODI_DATE);

        //** TABLE_SEARCH 
        sSearchProjectionMap = new HashMap<String, String>();
        sSearchProjectionMap.put(_ID, _ID);
        // The search table's text column uses the name SearchManager defines for the first line of
        // suggestion text.
        sSearchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);

        //** TABLE_PASSWORD
        sPasswordProjectionMap = new HashMap<String, String>();
        sPasswordProjectionMap.put(_ID, _ID);
        sPasswordProjectionMap.put(TAG_PASSWORD, TAG_PASSWORD);
        sPasswordProjectionMap.put(TAG_PASSWORD_OFF, TAG_PASSWORD_OFF);

        //** TABLE_SETTING
        sSettingProjectionMap = new HashMap<String, String>();
        sSettingProjectionMap.put(_ID, _ID);
        sSettingProjectionMap.put(TAG_SHAKE, TAG_SHAKE);

        //** TABLE_TEMPLATE
        sTemplateProjectionMap = new HashMap<String, String>();
        // Template columns mirror the sketch table without lock, favorite, cover and disable_list,
        // matching the template CREATE TABLE.
        sTemplateProjectionMap.put(_ID, _ID);
        sTemplateProjectionMap.put(TAG_DIR_NAME, TAG_DIR_NAME);
        sTemplateProjectionMap.put(TAG_THUMB_PATH, TAG_THUMB_PATH);
        sTemplateProjectionMap.put(TAG_NAME, TAG_NAME);
        sTemplateProjectionMap.put(TAG_MODI_DATE, TAG_MODI_DATE);
        sTemplateProjectionMap.put(TAG_SAVE_LOCATION, TAG_SAVE_LOCATION);
        sTemplateProjectionMap.put(TAG_FOLDER_ID, TAG_FOLDER_ID);
        sTemplateProjectionMap.put(TAG_FIRSTPAGE_ID, TAG_FIRSTPAGE_ID);
        sTemplateProjectionMap.put(TAG_PAGE_NUMBER, TAG_PAGE_NUMBER);
        sTemplateProjectionMap.put(TAG_MEMO_TEMPLET, TAG_MEMO_TEMPLET);

        //** TABLE_TUTORIAL
        sTutorialProjectionMap = new HashMap<String, String>();
        sTutorialProjectionMap.put(_ID, _ID);
        sTutorialProjectionMap.put(TAG_TUTORIAL_EDIT, TAG_TUTORIAL_EDIT);
        sTutorialProjectionMap.put(TAG_TUTORIAL_MASTER, TAG_TUTORIAL_MASTER);
        sTutorialProjectionMap.put(TAG_TUTORIAL_HANDWRITE, TAG_TUTORIAL_HANDWRITE);
        sTutorialProjectionMap.put(TAG_TUTORIAL_OBJECT, TAG_TUTORIAL_OBJECT);
        sTutorialProjectionMap.put(TAG_TUTORIAL_MOVE, TAG_TUTORIAL_MOVE);

        //** TABLE_FLASHICON
        sFlashIconProjectionMap = new HashMap<String, String>();
        sFlashIconProjectionMap.put(_ID, _ID);
        sFlashIconProjectionMap.put(TAG_FLASHICON_PATH, TAG_FLASHICON_PATH);
    }

    static ClipDescription NOTE_STREAM_TYPES = new ClipDescription(null,
            new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN });

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is not opened or created until a data method
        // first asks for it. Returning true tells the system the provider loaded.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // A new builder per call, because setTables, setProjectionMap and appendWhere leave state
        // on it.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);

        String orderBy = null;
        
        // The first pass picks the table only. An unknown code passes through untouched and is
        // rejected by the default branch of the second switch.
        switch (match) {
            case SKETCH:
            case SKETCH_ID:
                qb.setTables(TABLE_NAME);
                break;
                
            case FOLDER:
            case FOLDER_ID:
                qb.setTables(TABLE_NAME_FOLDER);
                break;
                
            case SEARCH:
            case SEARCH_ID:
                qb.setTables(TABLE_NAME_SEARCH);
                break;
                
            case PASSWORD:
            case PASSWORD_ID:
                qb.setTables(TABLE_PASSWORD);
                break;
                
            case SETTING:
            case SETTING_ID:
                qb.setTables(TABLE_SETTING);
                break;
                
            case TEMPLATE:
            case TEMPLATE_ID:
                qb.setTables(TABLE_TEMPLATE);
                break;
                
            case FLASHICON:
            case FLASHICON_ID:
                qb.setTables(TABLE_FLASHICON);
                break;
                
            case TUTORIAL:
            case TUTORIAL_ID:
                qb.setTables(TABLE_TUTORIAL);
                break;
        }

        // The second pass sets the projection map, the row filter for ID URIs and the sort order.
        // Only the sketch, folder and template cases copy sortOrder, so an order asked for on any
        // other table is dropped.
        switch (match) {
        
            case SKETCH:
                qb.setProjectionMap(sSketchProjectionMap);
                // An empty sortOrder becomes null, which leaves the row order to SQLite instead of
                // passing an empty ORDER BY.
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                
                // Hide disabled sketches unless the first selection argument is null
                if (selectionArgs == null) {
                    // With no arguments, a null selection becomes "disable_list = 0" and "lock =
                    // 0" becomes "disable_list = 0 AND lock = 0".
                    if(null != selection)
                        selection = TAG_DISABLE_LIST + " = 0 AND " + selection;
                    else
                        selection = TAG_DISABLE_LIST + " = 0";
                } else if(selectionArgs.length > 0 && selectionArgs[0] == null) {
                    // Opt-out path: the arguments are discarded and no disabled filter is added,
                    // so the selection runs as given and must not contain ? placeholders, since
                    // nothing will be bound. For example, selection "lock = 0" with args {null}
                    // returns disabled and enabled sketches alike.
                    selectionArgs = null;
                } else {
                    // Any other arguments, including an empty array, keep the filter. "folder_id =
                    // ?" with {"3"} becomes "disable_list = 0 AND folder_id = ?", and 3 still
                    // binds to the only placeholder because the prepended text has none.
                    if(null != selection)
                        selection = TAG_DISABLE_LIST + " = 0 AND " + selection;
                    else
                        selection = TAG_DISABLE_LIST + " = 0";
                }
                break;
    
            case SKETCH_ID:
                qb.setProjectionMap(sSketchProjectionMap);
                // appendWhere puts the id test in the builder's own WHERE part, which
                // SQLiteQueryBuilder joins to the selection with AND. For sketch/12 with no
                // arguments, the query filters on _id=12 and disable_list = 0, so a disabled
                // sketch is not found by its id either.
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                
                if (selectionArgs == null) {
                    if(null != selection)
                        selection = TAG_DISABLE_LIST + " = 0 AND " + selection;
                    else
                        selection = TAG_DISABLE_LIST + " = 0";
                } else if(selectionArgs.length > 0 && selectionArgs[0] == null) {
                    selectionArgs = null;
                } else {
                    if(null != selection)
                        selection = TAG_DISABLE_LIST + " = 0 AND " + selection;
                    else
                        selection = TAG_DISABLE_LIST + " = 0";
                }
                break;

            case FOLDER:
                qb.setProjectionMap(sFolderProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                break;

            case FOLDER_ID:
                qb.setProjectionMap(sFolderProjectionMap);
                // Path position 1 is the id segment here too: sketch_folder/9 filters on _id=9.
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                break;

            // Search, password, setting, tutorial and flash icon queries set no orderBy, so rows
            // come back in SQLite's own order whatever sortOrder says.
            case SEARCH:
                qb.setProjectionMap(sSearchProjectionMap);
                break;

            case SEARCH_ID:
                qb.setProjectionMap(sSearchProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                break;
                
            case PASSWORD:
                qb.setProjectionMap(sPasswordProjectionMap);
                break;

            case PASSWORD_ID:
                qb.setProjectionMap(sPasswordProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                break;
                
            case SETTING:
                qb.setProjectionMap(sSettingProjectionMap);
                break;

            case SETTING_ID:
                qb.setProjectionMap(sSettingProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                break;
                
            case TEMPLATE:
                qb.setProjectionMap(sTemplateProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                break;
                
            case TEMPLATE_ID:
                qb.setProjectionMap(sTemplateProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
                break;
                
            case TUTORIAL:
                qb.setProjectionMap(sTutorialProjectionMap);
                break;
                
            case TUTORIAL_ID:
                qb.setProjectionMap(sTutorialProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                break;
                
            case FLASHICON:
                qb.setProjectionMap(sFlashIconProjectionMap);
                break;
                
            case FLASHICON_ID:
                qb.setProjectionMap(sFlashIconProjectionMap);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(SKETCH_ID_PATH_POSITION));
                break;

            default:
                // Unmatched URIs, including ID URIs with non-numeric ids, fail here before any
                // database access.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The first call opens the file, creating it through onCreate or migrating it through
        // onUpgrade or onDowngrade as DATABASE_VERSION requires.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // No GROUP BY or HAVING is used. The caller owns the returned cursor and must close it.
        return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        switch (sUriMatcher.match(uri)) {
            case SKETCH_ID:
            case FOLDER_ID:
            case SEARCH_ID:
            case PASSWORD_ID:
            case SETTING_ID:
            case TEMPLATE_ID:
            case TUTORIAL_ID:
            case FLASHICON_ID:
                return NOTE_STREAM_TYPES.filterMimeTypes(mimeTypeFilter);
                
            case SKETCH:
            case FOLDER:
            case SEARCH:
            case PASSWORD:
            case SETTING:
            case TEMPLATE:
            case TUTORIAL:
            case FLASHICON:
                // Table URIs are never streamed; null sends openTypedAssetFile to the default
                // ContentProvider behaviour.
                return null;
        }
        
        // Reached only for codes not listed above, which means NO_MATCH.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
    	
        // Reuses getStreamTypes so the same URI rules decide streaming. An unknown URI throws
        // IllegalArgumentException from there.
        String[] mimeTypes = getStreamTypes(uri, mimeTypeFilter);
    
        if (mimeTypes != null) {
            // The query goes through this provider's own query method, so a sketch ID URI also
            // gets the disable_list = 0 filter. Asking for a disabled sketch finds no row and ends
            // in FileNotFoundException.
            Cursor c = query(uri, READ_SKETCH_PROJECTION, null, null, null);
            
            // The cursor is closed on this failure path because no writer will take it over.
            if ((c == null) || !c.moveToFirst()) {
                if (c != null) {
                    c.close();
                }
                
                throw new FileNotFoundException("Unable to query " + uri);
            }
    
            // openPipeHelper creates a pipe, runs writeDataToPipe on a background thread with this
            // cursor and returns the read end at once. The length is unknown because the text is
            // produced while the reader consumes it. mimeTypes[0] can only be text/plain, since
            // getStreamTypes offers nothing else.
            return new AssetFileDescriptor(openPipeHelper(uri, mimeTypes[0], opts, c, this), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        
        // Non-streamable URIs go to the base class, which handles them by its own rules.
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    /**
     * Runs on the pipe helper's background thread and owns the cursor it receives, which is
     * already on a row. It writes the chosen column, an empty line, then the same column again as
     * UTF-8 text, each followed by a line break.
     */
    @Override
    public void writeDataToPipe(final ParcelFileDescriptor output, 
                                final Uri uri,
                                final String mimeType, 
                                final Bundle opts, 
                                final Cursor c) {

        PrintWriter print = null;
        // The stream writes straight into the pipe's file descriptor; closing it in the finally
        // block is what ends the reader's input.
        FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());
        
        try {
            // The URI is matched again because only the URI, not the match code, reaches this
            // method. A code with no branch writes nothing, and the reader sees an empty stream.
            if (sUriMatcher.match(uri) == SKETCH_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                // Index READ_SKETCH_INDEX of READ_SKETCH_PROJECTION is the directory name, so a
                // row with dir n1 gives the reader the lines n1, empty, n1.
                print.println(c.getString(READ_SKETCH_INDEX));
                print.println("");
                print.println(c.getString(READ_SKETCH_INDEX));
    
            } else if (sUriMatcher.match(uri) == FOLDER_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_FOLDER_INDEX));
                print.println("");
                print.println(c.getString(READ_FOLDER_INDEX));
    
            } else if (sUriMatcher.match(uri) == SEARCH_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_SEARCH_INDEX));
                print.println("");
                print.println(c.getString(READ_SEARCH_INDEX));
    
            } else if (sUriMatcher.match(uri) == PASSWORD_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_PASSWORD_INDEX));
                print.println("");
                print.println(c.getString(READ_PASSWORD_INDEX));
    
            } else if (sUriMatcher.match(uri) == SETTING_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_SETTING_INDEX));
                print.println("");
                print.println(c.getString(READ_SETTING_INDEX));
    
            } else if (sUriMatcher.match(uri) == TEMPLATE_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_TEMPLATE_INDEX));
                print.println("");
                print.println(c.getString(READ_TEMPLATE_INDEX));
    
            } else if (sUriMatcher.match(uri) == TUTORIAL_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_TUTORIAL_INDEX));
                print.println("");
                print.println(c.getString(READ_TUTORIAL_INDEX));
    
            } else if (sUriMatcher.match(uri) == FLASHICON_ID) {
                print = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                print.println(c.getString(READ_FLASHICON_INDEX));
                print.println("");
                print.println(c.getString(READ_FLASHICON_INDEX));
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; if this is hit anyway, the
            // error is logged and the stream closes empty.
            Log.w("Vnote", "Ooops", e);
        } finally {
            // Closing the cursor here, whatever happened above, is the writer's half of the
            // ownership hand-off made in openTypedAssetFile.
            c.close();
            
            if (null != print) {
                // PrintWriter buffers its text, so it must be flushed before fout is closed below,
                // or the buffered lines never reach the pipe.
                print.flush();
            }

            try
            {
                // A failure to close is only printed, because this method has no way to report
                // errors to the reading side.
                fout.close();
            }
            catch(IOException ie)
            {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Dispatches by match code to one table and accepts only table URIs. An ID URI or unknown URI
     * falls to the SQLException at the end, as does any insert whose helper returns a row id of 0
     * or less.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sUriMatcher.match(uri);

        if (match == SKETCH) {
            boolean update_noti = true;
      
            ContentValues values;
            if (initialValues != null) {
                // A copy is filled with defaults, so the caller's ContentValues stays unchanged; a
                // null argument becomes an empty set.
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            
            // Unset sketch columns get explicit defaults because the sketch table declares most of
            // them without DEFAULT. Folder id, first page id, page number and location become 0,
            // and the flags below become false.
            if (values.containsKey(TAG_FOLDER_ID) == false) {
                values.put(TAG_FOLDER_ID, 0);
            }
    
            if (values.containsKey(TAG_FIRSTPAGE_ID) == false) {
                values.put(TAG_FIRSTPAGE_ID, 0);
            }
    
            if (values.containsKey(TAG_PAGE_NUMBER) == false) {
                values.put(TAG_PAGE_NUMBER, 0);
            }
    
            if (values.containsKey(TAG_LOCK) == false) {
                // A false flag is stored as 0 in the BOOLEAN column.
                values.put(TAG_LOCK, false);
            }
            
            if (values.containsKey(TAG_FAVORITE_TAG) == false) {
                values.put(TAG_FAVORITE_TAG, false);
            }
    
            if (values.containsKey(TAG_FAVORITE) == false) {
                values.put(TAG_FAVORITE, false);
            }
    
            if (values.containsKey(TAG_MODI_DATE) == false) {
                // A missing date takes the current time in milliseconds, so a new sketch sorts as
                // newest under DATE_DES_SORT_ORDER.
                Long now = Long.valueOf(System.currentTimeMillis());
                values.put(TAG_MODI_DATE, now);
            }
    
            if (values.containsKey(TAG_SAVE_LOCATION) == false) {
                values.put(TAG_SAVE_LOCATION, 0);
            }
      
            // The pseudo-key is stripped before the insert because the sketch table has no such
            // column. Its presence, whatever its value, turns off the notification and backup
            // below.
            if (values.containsKey(NOT_SEND_UPDATE_NOTI) == true) {
                values.remove(NOT_SEND_UPDATE_NOTI);
                update_noti = false;
            }

            // A disable_list of 0 keeps the new sketch visible to queries that apply the default
            // filter.
            if (values.containsKey(TAG_DISABLE_LIST) == false) {
                values.put(TAG_DISABLE_LIST, 0);
            }

            // Inserts through the helper's cached InsertHelper for the sketch table, which returns
            // -1 on failure.
            long rowId = mOpenHelper.setInsert(values);
            
            if (rowId > 0) {
                // For row 12, the URI is the sketch base with 12 appended; it matches SKETCH_ID
                // and can be passed straight back to query, update or delete.
                Uri sketchUri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowId);
                
                // Observers are told about the new row's own URI, then Util.backupDataBase runs.
                // With NOT_SEND_UPDATE_NOTI set, both are skipped, but the row is still stored and
                // its URI returned.
                if(update_noti){
                    getContext().getContentResolver().notifyChange(sketchUri, null);
                    
                    Util.backupDataBase();
                }
                
                return sketchUri;
            }

        } else if(match == FOLDER) {
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Folder defaults are parent folder id 0, unlocked, and the current time. The other
            // folder columns have table defaults or stay NULL.
            if (values.containsKey(TAG_FOLDER_ID) == false) {
                values.put(TAG_FOLDER_ID, 0);
            }

            if (values.containsKey(TAG_LOCK) == false) {
                values.put(TAG_LOCK, false);
            }

            if (values.containsKey(TAG_MODI_DATE) == false) {
                Long now = Long.valueOf(System.currentTimeMillis());
                values.put(TAG_MODI_DATE, now);
            }

            long rowId = mOpenHelper.setFolderInsert(values);
      
            if (rowId > 0) {
                Uri folderUri = ContentUris.withAppendedId(CONTENT_FOLDER_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(folderUri, null);
                Util.backupDataBase();
                
                return folderUri;
            }
      
        } else if (match == SEARCH) {
            // Search rows get no defaults and no pseudo-key handling. Whatever the caller passes
            // is inserted, and a successful insert always notifies and backs up.
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
        
            long rowId = mOpenHelper.setSearchInsert(values);
            
            if (rowId > 0) {
                Uri searchUri = ContentUris.withAppendedId(CONTENT_SEARCH_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(searchUri, null);
                Util.backupDataBase();
                
                return searchUri;
            }
            
        } else if(match == PASSWORD){
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Password rows are inserted and Util.backupDataBase is called, but observers are not
            // notified.
            long rowId = mOpenHelper.setPasswordInsert(values);
      
            if (rowId > 0) {
                Uri passwordUri = ContentUris.withAppendedId(CONTENT_PASSWORD_ID_URI_BASE, rowId);
                Util.backupDataBase();
                
                return passwordUri;
            }
               
        } else if(match == SETTING){
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // A successful setting insert notifies observers and backs up, with no pseudo-key
            // check.
            long rowId = mOpenHelper.setSettingInsert(values);
      
            if (rowId > 0) {
                Uri settingUri = ContentUris.withAppendedId(CONTENT_SETTING_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(settingUri, null);
                Util.backupDataBase();

                return settingUri;
            }
            
        } else if (match == TEMPLATE) {
            // Templates follow the sketch path without the lock, favorite and disable_list
            // defaults, because the template table has none of those columns.
            boolean update_noti = true;
            ContentValues values;
            
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            
            // Folder id, first page id, page number and location default to 0, since the template
            // table declares them without DEFAULT.
            if (values.containsKey(TAG_FOLDER_ID) == false) {
                values.put(TAG_FOLDER_ID, 0);
            }
    
            if (values.containsKey(TAG_FIRSTPAGE_ID) == false) {
                values.put(TAG_FIRSTPAGE_ID, 0);
            }
    
            if (values.containsKey(TAG_PAGE_NUMBER) == false) {
                values.put(TAG_PAGE_NUMBER, 0);
            }

            if (values.containsKey(TAG_MODI_DATE) == false) {
                Long now = Long.valueOf(System.currentTimeMillis());
                values.put(TAG_MODI_DATE, now);
            }
    
            if (values.containsKey(TAG_SAVE_LOCATION) == false) {
                values.put(TAG_SAVE_LOCATION, 0);
            }
      
            if (values.containsKey(NOT_SEND_UPDATE_NOTI) == true) {
                values.remove(NOT_SEND_UPDATE_NOTI);
                update_noti = false;
            }
            
            // The returned URI is built on the template base and matches TEMPLATE_ID. The
            // pseudo-key suppresses notification and backup as it does for sketches.
            long rowId = mOpenHelper.setTemplateInsert(values);
            if (rowId > 0) {
                Uri sketchUri = ContentUris.withAppendedId(CONTENT_TEMPLATE_ID_URI_BASE, rowId);
                
                if(update_noti){
                    getContext().getContentResolver().notifyChange(sketchUri, null);
                    Util.backupDataBase();
                }
                
                return sketchUri;
            }
            
        } else if(match == TUTORIAL){
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Tutorial rows take no defaults here; flag columns left out get their table DEFAULT
            // 0.
            long rowId = mOpenHelper.setTutorialInsert(values);
      
            if (rowId > 0) {
                Uri tutorialUri = ContentUris.withAppendedId(CONTENT_TUTORIAL_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(tutorialUri, null);
                Util.backupDataBase();
                
                return tutorialUri;
            }
            
        } else if(match == FLASHICON){
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Flash icon rows are inserted as given; the result URI is built on the flash icon
            // base and matches FLASHICON_ID.
            long rowId = mOpenHelper.setFlashIconInsert(values);
      
            if (rowId > 0) {
                Uri tutorialUri = ContentUris.withAppendedId(CONTENT_FLASHICON_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(tutorialUri, null);
                Util.backupDataBase();
                
                return tutorialUri;
            }
        }
        // Every failure ends here: an unmatched URI, an ID URI, or a helper returning a row id of
        // 0 or less.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes from the sketch, folder, template, tutorial and flash icon tables and returns the
     * row count from SQLiteDatabase.delete. Search, password and setting URIs are rejected by the
     * default branch.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        int match = sUriMatcher.match(uri);
        
        // Non-null whereArgs only suppress the change notification
        boolean update_noti = true;
        // The arguments are replaced by null before the delete, so the where text runs with
        // nothing bound. Any value it tests has to be written into the text itself rather than
        // passed as a ? placeholder.
        if (whereArgs != null) {
            update_noti = false;
            whereArgs = null;
        }

        switch (match) {
            case SKETCH:
                // A null where deletes every row in the table, as SQLiteDatabase.delete does with
                // a null clause.
                count = db.delete(TABLE_NAME, where, whereArgs);
                break;

            case SKETCH_ID: {
                // The # pattern makes the id segment digits only, so it can be joined into the SQL
                // text. For example, sketch/7 with where "lock = 0" deletes with "_id = 7 AND lock
                // = 0", and removes nothing if that sketch is locked.
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                
                count = db.delete(TABLE_NAME, finalWhere, whereArgs);
                break;
            }

            case FOLDER:
                count = db.delete(TABLE_NAME_FOLDER, where, whereArgs);
                break;

            case FOLDER_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                
                count = db.delete(TABLE_NAME_FOLDER, finalWhere, whereArgs);
                break;
            }

            case TEMPLATE:
                count = db.delete(TABLE_TEMPLATE, where, whereArgs);
                break;

            case TEMPLATE_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;

                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                count = db.delete(TABLE_TEMPLATE, finalWhere, whereArgs);
                break;
            }
            
            case TUTORIAL:
                count = db.delete(TABLE_TUTORIAL, where, whereArgs);
                break;

            case TUTORIAL_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;

                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                count = db.delete(TABLE_TUTORIAL, finalWhere, whereArgs);
                break;
            }
            
            case FLASHICON:
                count = db.delete(TABLE_FLASHICON, where, whereArgs);
                break;

            case FLASHICON_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;

                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                count = db.delete(TABLE_FLASHICON, finalWhere, whereArgs);
                break;
            }

            // Search, password and setting rows, and unknown URIs, cannot be deleted through this
            // method.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification goes to the URI as given, table or row, and is followed by
        // Util.backupDataBase; both run even when count is 0.
        if(update_noti){
            getContext().getContentResolver().notifyChange(uri, null);
            Util.backupDataBase();
        }

        return count;
    }

    /**
     * Updates rows in every table except search, which falls to the default branch, and returns
     * the number of rows changed. values must hold at least one column, and several branches call
     * containsKey on it directly.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        boolean update_noti = true;
        
        switch (sUriMatcher.match(uri)) {
        
            case SKETCH:
                // The pseudo-key is removed from the caller's own ContentValues, not a copy, so
                // the caller's object no longer holds it after the call. Its presence turns off
                // notification and backup.
                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }
    
                // Unlike in delete, where and whereArgs pass through unchanged here, so ?
                // placeholders bind normally.
                count = db.update(TABLE_NAME, values, where, whereArgs);
                break;
    
            case SKETCH_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                // sketch/5 with where "lock = 0" updates with "_id = 5 AND lock = 0". whereArgs
                // bind only to placeholders in the caller's part, since the id part has none.
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }
                
                count = db.update(TABLE_NAME, values, finalWhere, whereArgs);
                break;
            }
    
            case FOLDER: {
                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }
                
                count = db.update(TABLE_NAME_FOLDER, values, where, whereArgs);
                break;
            }
    
            case FOLDER_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                
                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }
                
                count = db.update(TABLE_NAME_FOLDER, values, finalWhere, whereArgs);
                break;
            }
    
            case PASSWORD:
                // Password updates never notify observers; Util.backupDataBase is called directly
                // in the branch instead of in the shared tail.
                update_noti = false;
                count = db.update(TABLE_PASSWORD, values, where, whereArgs);
                Util.backupDataBase();
                break;
    
            case PASSWORD_ID: {
                update_noti = false;
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.update(TABLE_PASSWORD, values, finalWhere, whereArgs);
                Util.backupDataBase();
                break;
            }
    
            case SETTING:
                // update_noti stays true, so after this branch's own Util.backupDataBase call, the
                // shared tail also notifies observers and calls it again.
                update_noti = true;
                count = db.update(TABLE_SETTING, values, where, whereArgs);
                Util.backupDataBase();
                break;
    
            case SETTING_ID: {
                update_noti = true;
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.update(TABLE_SETTING, values, finalWhere, whereArgs);
                Util.backupDataBase();
                break;
            }
            
            case TEMPLATE:
                // Templates honour the pseudo-key exactly as sketches do.
                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }
    
                count = db.update(TABLE_TEMPLATE, values, where, whereArgs);
                break;
    
            case TEMPLATE_ID: {
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;

                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                if(values.containsKey(NOT_SEND_UPDATE_NOTI) == true){
                    values.remove(NOT_SEND_UPDATE_NOTI);
                    update_noti = false;
                }

                count = db.update(TABLE_TEMPLATE, values, finalWhere, whereArgs);
                break;
            }
            
            // Tutorial and flash icon updates follow the password pattern: no notification, only
            // the direct backup call.
            case TUTORIAL:
                update_noti = false;
                count = db.update(TABLE_TUTORIAL, values, where, whereArgs);
                Util.backupDataBase();
                break;
    
            case TUTORIAL_ID: {
                update_noti = false;
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.update(TABLE_TUTORIAL, values, finalWhere, whereArgs);
                Util.backupDataBase();
                break;
            }

            case FLASHICON:
                update_noti = false;
                count = db.update(TABLE_FLASHICON, values, where, whereArgs);
                Util.backupDataBase();
                break;

            case FLASHICON_ID: {
                update_noti = false;
                String segment = uri.getPathSegments().get(SKETCH_ID_PATH_POSITION);
                String finalWhere = _ID + " = " + segment;
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.update(TABLE_FLASHICON, values, finalWhere, whereArgs);
                Util.backupDataBase();
                break;
            }
    
            // Search URIs, single-row or not, and unknown URIs end here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Shared tail for the sketch, folder, setting and template cases when the pseudo-key was
        // absent.
        if(update_noti){
            getContext().getContentResolver().notifyChange(uri, null);
            
            Util.backupDataBase();
        }

        return count;
    }

    /* package */ DatabaseHelper getOpenHelperForTest() {
        // Package-private access to the helper, so code in the same package can reach the database
        // directly.
        return mOpenHelper;
    }

    /**
     * Owns the SQLite file. It creates all eight tables on first use, migrates between schema
     * versions, and keeps one InsertHelper per table for the provider's insert.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
    
        /**
         * Cached insert helpers, one per table, tied to the open database; onOpen rebuilds all of
         * them each time the file is opened.
         */
        private InsertHelper mInserter;
        private InsertHelper mFolderInserter;
        private InsertHelper mSearchInserter;
        private InsertHelper mPasswordInserter;
        private InsertHelper mSettingInserter;
        private InsertHelper mTemplateInserter;
        private InsertHelper mTutorialInserter;
        private InsertHelper mFlashIconInserter;
        
        /**
         * Inserts one sketch row and returns its row id, or -1 on failure. The helper is created
         * on demand when no open has set it yet.
         */
        public long setInsert(final ContentValues values){
            if(mInserter == null){
                // Getting the database opens it if needed, which runs onOpen and fills every
                // inserter; this branch then replaces the sketch inserter with one on the same
                // database. getReadableDatabase normally returns a writable database, which the
                // insert needs.
                SQLiteDatabase db = getReadableDatabase();
                mInserter = new InsertHelper(db, TABLE_NAME);
            }
            
            return mInserter.insert(values);
        }
        
        public long setFolderInsert(final ContentValues values){
            if(mFolderInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mFolderInserter = new InsertHelper(db, TABLE_NAME_FOLDER);
            }
            
            return mFolderInserter.insert(values);
        }

        /**
         * The search, password, setting, template, tutorial and flash icon variants repeat the
         * lazy pattern of setInsert, each with its own table and field.
         */
        public long setSearchInsert(final ContentValues values){
            if(mSearchInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mSearchInserter = new InsertHelper(db, TABLE_NAME_SEARCH);
            }
            
            return mSearchInserter.insert(values);
        }
        public long setPasswordInsert(final ContentValues values){
            if(mPasswordInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mPasswordInserter = new InsertHelper(db, TABLE_PASSWORD);
            }
            
            return mPasswordInserter.insert(values);
        }
        public long setSettingInsert(final ContentValues values){
            if(mSettingInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mSettingInserter = new InsertHelper(db, TABLE_SETTING);
            }
            
            return mSettingInserter.insert(values);
        }
        
        public long setTemplateInsert(final ContentValues values){
            if(mTemplateInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mTemplateInserter = new InsertHelper(db, TABLE_TEMPLATE);
            }

            return mTemplateInserter.insert(values);
        }
        
        public long setTutorialInsert(final ContentValues values){
            if(mTutorialInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mTutorialInserter = new InsertHelper(db, TABLE_TUTORIAL);
            }

            return mTutorialInserter.insert(values);
        }
        
        public long setFlashIconInsert(final ContentValues values){
            if(mFlashIconInserter == null){
                SQLiteDatabase db = getReadableDatabase();
                mFlashIconInserter = new InsertHelper(db, TABLE_FLASHICON);
            }

            return mFlashIconInserter.insert(values);
        }


        /**
         * Passes the file name and DATABASE_VERSION; the null cursor factory means default cursors
         * are used.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // onOpen runs after onCreate, onUpgrade or onDowngrade have finished, so each inserter
            // is built against the current shape of its table.
            mInserter = new InsertHelper(db, TABLE_NAME);
            mFolderInserter = new InsertHelper(db, TABLE_NAME_FOLDER);
            mSearchInserter = new InsertHelper(db, TABLE_NAME_SEARCH);
            mPasswordInserter = new InsertHelper(db, TABLE_PASSWORD);
            mSettingInserter = new InsertHelper(db, TABLE_SETTING);
            mTemplateInserter = new InsertHelper(db, TABLE_TEMPLATE);
            mTutorialInserter = new InsertHelper(db, TABLE_TUTORIAL);
            mFlashIconInserter = new InsertHelper(db, TABLE_FLASHICON);
        }

        /**
         * Creates the version 5 schema directly, so a new install never runs onUpgrade. Any column
         * change here must be mirrored by a step in onUpgrade, so that existing files end with the
         * same tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // In the sketch table, templet and disable_list default to 0; the other columns have
            // no default and are filled by insert.
            db.execSQL("CREATE TABLE "
                    + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_DIR_NAME + " TEXT,"
                    + TAG_THUMB_PATH + " TEXT,"
                    + TAG_NAME + " TEXT,"
                    + TAG_MODI_DATE + " LONG,"
                    + TAG_SAVE_LOCATION + " INTEGER,"
                    + TAG_FOLDER_ID + " INTEGER,"
                    + TAG_FIRSTPAGE_ID + " INTEGER,"
                    + TAG_PAGE_NUMBER + " INTEGER,"
                    + TAG_LOCK + " BOOLEAN,"
                    + TAG_FAVORITE + " BOOLEAN,"
                    + TAG_FAVORITE_TAG + " BOOLEAN,"
                    + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0,"
                    + TAG_COVER + " TEXT,"
                    + TAG_DISABLE_LIST + " INTEGER DEFAULT 0"
                    + ");");

            // DEFAULT 0 on folder_id, lock and call_folder means a folder row inserted without
            // them still reads 0 for each.
            db.execSQL("CREATE TABLE "
                    + TABLE_NAME_FOLDER + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_NAME + " TEXT,"
                    + TAG_FOLDER_ID + " INTEGER DEFAULT 0,"
                    + TAG_LOCK + " BOOLEAN DEFAULT 0,"
                    + TAG_FOLDER_CALL + " BOOLEAN DEFAULT 0,"
                    + TAG_COVER + " TEXT,"
                    + TAG_MODI_DATE + " LONG"
                    + ");");

            // The search and flash icon tables each hold a single text column besides _id.
            db.execSQL("CREATE TABLE "
                    + TABLE_NAME_SEARCH + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT"
                    + ");");

            // password_off defaults to 0, so a password row inserted with only the password reads
            // 0 there.
            db.execSQL("CREATE TABLE "
                    + TABLE_PASSWORD + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_PASSWORD + " TEXT,"
                    + TAG_PASSWORD_OFF + " BOOLEAN DEFAULT 0"
                    + ");");

            db.execSQL("CREATE TABLE "
                    + TABLE_SETTING + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_SHAKE + " BOOLEAN DEFAULT 0"
                    + ");");

            db.execSQL("CREATE TABLE "
                    + TABLE_TEMPLATE + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_DIR_NAME + " TEXT,"
                    + TAG_THUMB_PATH + " TEXT,"
                    + TAG_NAME + " TEXT,"
                    + TAG_MODI_DATE + " LONG,"
                    + TAG_SAVE_LOCATION + " INTEGER,"
                    + TAG_FOLDER_ID + " INTEGER,"
                    + TAG_FIRSTPAGE_ID + " INTEGER,"
                    + TAG_PAGE_NUMBER + " INTEGER,"
                    + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0"
                    + ");");

            // Every tutorial flag defaults to 0, matching the tutorial projection map in the
            // static block.
            db.execSQL("CREATE TABLE "
                    + TABLE_TUTORIAL + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_TUTORIAL_EDIT + " BOOLEAN DEFAULT 0,"
                    + TAG_TUTORIAL_MASTER + " BOOLEAN DEFAULT 0,"
                    + TAG_TUTORIAL_HANDWRITE + " BOOLEAN DEFAULT 0,"
                    + TAG_TUTORIAL_OBJECT + " BOOLEAN DEFAULT 0,"
                    + TAG_TUTORIAL_MOVE + " BOOLEAN DEFAULT 0"
                    + ");");

            db.execSQL("CREATE TABLE "
                    + TABLE_FLASHICON + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + TAG_FLASHICON_PATH + " TEXT"
                    + ");");
        }

        /**
         * Migrates one version at a time: each block converts from the version held in oldVersion
         * and bumps it, so a file at version 1 runs every block in order. Rows are copied into
         * rebuilt tables; only the SQLiteException path throws data away.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Vnote",
                    "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            
            try {
                if (oldVersion == 1) {
                    // Columns present in a version 1 sketch table. The trailing space matters
                    // because the list is joined directly to FROM in the copy statement, giving
                    // "... Favorite_Tag FROM sketch_Backup".
                    final String SKETCH_FIELD_LIST =
                            _ID + ", " + TAG_DIR_NAME + ", "
                            + TAG_THUMB_PATH + ", " + TAG_NAME + ", "
                            + TAG_MODI_DATE + ", " + TAG_SAVE_LOCATION + ", "
                            + TAG_FOLDER_ID + ", " + TAG_FIRSTPAGE_ID + ", "
                            + TAG_PAGE_NUMBER + ", " + TAG_LOCK + ", "
                            + TAG_FAVORITE + ", " + TAG_FAVORITE_TAG + " ";
                    // The table is rebuilt by rename, create, copy and drop; the old table stays
                    // under a _Backup name until its rows are copied into the new shape. _id is in
                    // the list, so row ids, and any URIs built from them, survive.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + TABLE_NAME + "_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_DIR_NAME + " TEXT,"
                            + TAG_THUMB_PATH + " TEXT,"
                            + TAG_NAME + " TEXT,"
                            + TAG_MODI_DATE + " LONG,"
                            + TAG_SAVE_LOCATION + " INTEGER,"
                            + TAG_FOLDER_ID + " INTEGER,"
                            + TAG_FIRSTPAGE_ID + " INTEGER,"
                            + TAG_PAGE_NUMBER + " INTEGER,"
                            + TAG_LOCK + " BOOLEAN," 
                            + TAG_FAVORITE + " BOOLEAN,"
                            + TAG_FAVORITE_TAG + " BOOLEAN,"
                            + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0,"
                            + TAG_COVER + " TEXT"
                            + ");");
                    // Columns not in the list take their defaults in the new table: templet
                    // becomes 0 and cover NULL.
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME + " (" + SKETCH_FIELD_LIST + ") SELECT " + SKETCH_FIELD_LIST + "FROM " + TABLE_NAME + "_Backup;");
                    db.execSQL("DROP TABLE "
                            + TABLE_NAME + "_Backup;");

                    // Version 1 folders lack the cover column, which stays NULL after the copy.
                    final String FOLDER_FIELD_LIST = 
                                    _ID + ", " + TAG_NAME + ", "
                                    + TAG_FOLDER_ID + ", " + TAG_LOCK + ", "
                                    + TAG_FOLDER_CALL + ", " + TAG_MODI_DATE + " ";
                    db.execSQL("ALTER TABLE "
                            + TABLE_NAME_FOLDER + " RENAME TO "
                            + TABLE_NAME_FOLDER + "_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME_FOLDER + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_NAME + " TEXT,"
                            + TAG_FOLDER_ID + " INTEGER DEFAULT 0,"
                            + TAG_LOCK + " BOOLEAN DEFAULT 0,"
                            + TAG_FOLDER_CALL + " BOOLEAN DEFAULT 0,"
                            + TAG_COVER + " TEXT,"
                            + TAG_MODI_DATE + " LONG"
                            + ");");
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME_FOLDER + " (" + FOLDER_FIELD_LIST + ") SELECT " + FOLDER_FIELD_LIST + "FROM " + TABLE_NAME_FOLDER + "_Backup;");
                    db.execSQL("DROP TABLE " + TABLE_NAME_FOLDER + "_Backup;");

                    // The bump lets the next block run in the same call.
                    ++oldVersion;
                    
                    // Util.backupDataBase is called after each completed step.
                    Util.backupDataBase();
                }

                // Version 2 to 3 only adds the setting table; no rows are moved.
                if (oldVersion == 2) {
                    db.execSQL("CREATE TABLE "
                            + TABLE_SETTING + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_SHAKE + " BOOLEAN DEFAULT 0"
                            + ");");
                    
                    ++oldVersion;
                    
                    Util.backupDataBase();
                }

                // Version 3 to 4 rebuilds the sketch table to add disable_list, then adds the
                // template and tutorial tables. The copy leaves disable_list at its DEFAULT 0, so
                // every existing sketch stays visible.
                if (oldVersion == 3) {
                    final String SKETCH_FIELD_LIST =
                            _ID + ", " + TAG_DIR_NAME + ", "
                            + TAG_THUMB_PATH + ", " + TAG_NAME + ", "
                            + TAG_MODI_DATE + ", " + TAG_SAVE_LOCATION + ", "
                            + TAG_FOLDER_ID + ", " + TAG_FIRSTPAGE_ID + ", "
                            + TAG_PAGE_NUMBER + ", " + TAG_LOCK + ", "
                            + TAG_FAVORITE + ", " + TAG_FAVORITE_TAG + ", "
                            + TAG_MEMO_TEMPLET + ", " + TAG_COVER + " ";
                    
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + TABLE_NAME + "_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_DIR_NAME + " TEXT,"
                            + TAG_THUMB_PATH + " TEXT,"
                            + TAG_NAME + " TEXT,"
                            + TAG_MODI_DATE + " LONG,"
                            + TAG_SAVE_LOCATION + " INTEGER,"
                            + TAG_FOLDER_ID + " INTEGER,"
                            + TAG_FIRSTPAGE_ID + " INTEGER,"
                            + TAG_PAGE_NUMBER + " INTEGER,"
                            + TAG_LOCK + " BOOLEAN," 
                            + TAG_FAVORITE + " BOOLEAN,"
                            + TAG_FAVORITE_TAG + " BOOLEAN,"
                            + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0,"
                            + TAG_COVER + " TEXT,"
                            + TAG_DISABLE_LIST + " INTEGER DEFAULT 0"
                            + ");");
                    // The copy list again omits the new column, so disable_list is filled from its
                    // default rather than from the backup.
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME + " (" + SKETCH_FIELD_LIST + ") SELECT " + SKETCH_FIELD_LIST + "FROM " + TABLE_NAME + "_Backup;");
                    db.execSQL("DROP TABLE "
                            + TABLE_NAME + "_Backup;");

                    db.execSQL("CREATE TABLE "
                            + TABLE_TEMPLATE + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_DIR_NAME + " TEXT,"
                            + TAG_THUMB_PATH + " TEXT,"
                            + TAG_NAME + " TEXT,"
                            + TAG_MODI_DATE + " LONG,"
                            + TAG_SAVE_LOCATION + " INTEGER,"
                            + TAG_FOLDER_ID + " INTEGER,"
                            + TAG_FIRSTPAGE_ID + " INTEGER,"
                            + TAG_PAGE_NUMBER + " INTEGER,"
                            + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0"
                            + ");");

                    db.execSQL("CREATE TABLE "
                            + TABLE_TUTORIAL + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_TUTORIAL_EDIT + " BOOLEAN DEFAULT 0,"
                            + TAG_TUTORIAL_MASTER + " BOOLEAN DEFAULT 0,"
                            + TAG_TUTORIAL_HANDWRITE + " BOOLEAN DEFAULT 0,"
                            + TAG_TUTORIAL_OBJECT + " BOOLEAN DEFAULT 0,"
                            + TAG_TUTORIAL_MOVE + " BOOLEAN DEFAULT 0"
                            + ");");

                    ++oldVersion;
                    
                    Util.backupDataBase();
                }

                // Version 4 to 5 adds the flash icon table.
                if(oldVersion == 4) {
                    db.execSQL("CREATE TABLE "
                            + TABLE_FLASHICON + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_FLASHICON_PATH + " TEXT"
                            + ");");

                    Util.backupDataBase();
                }

            } catch (SQLiteException e) {
                // A SQLite failure in any step ends here: all tables are dropped and rebuilt empty
                // at version 5, so stored sketches, folders and settings are lost. The logged
                // oldVersion shows which step had been reached.
                Log.e("Vnote", "onUpgrade: SQLiteException, recreating db. ", e);
                Log.e("Vnote", "(oldVersion was " + oldVersion + ")");
                dropTables(db);
                onCreate(db);

                Util.backupDataBase();
            }
        }

        /**
         * Reverses the upgrade steps one version at a time, starting from 5. Each block runs only
         * when oldVersion equals its version and is still above newVersion, so the chain stops at
         * the target.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
            try {
                // Example, going from 5 to 3: this block drops flashicon and moves to 4. The next
                // block rebuilds sketch without disable_list, drops template and tutorial, and
                // moves to 3. The version 3 block then finds 3 > 3 false and stops, leaving the
                // setting table in place.
                if (oldVersion == 5 && oldVersion > newVersion) {
                    db.execSQL("DROP TABLE "
                                    + TABLE_FLASHICON);
                    --oldVersion;

                    Util.backupDataBase();
                }
                
                // Copies back only the columns version 3 had, so disable_list values are discarded
                // along with the backup table.
                if (oldVersion == 4 && oldVersion > newVersion) {
                    final String SKETCH_FIELD_LIST =
                            _ID + ", " + TAG_DIR_NAME + ", "
                            + TAG_THUMB_PATH + ", " + TAG_NAME + ", "
                            + TAG_MODI_DATE + ", " + TAG_SAVE_LOCATION + ", "
                            + TAG_FOLDER_ID + ", " + TAG_FIRSTPAGE_ID + ", "
                            + TAG_PAGE_NUMBER + ", " + TAG_LOCK + ", "
                            + TAG_FAVORITE + ", " + TAG_FAVORITE_TAG + ", "
                            + TAG_MEMO_TEMPLET + ", " + TAG_COVER + " ";
                    
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO "+TABLE_NAME+"_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_DIR_NAME + " TEXT,"
                            + TAG_THUMB_PATH + " TEXT,"
                            + TAG_NAME + " TEXT,"
                            + TAG_MODI_DATE + " LONG,"
                            + TAG_SAVE_LOCATION + " INTEGER,"
                            + TAG_FOLDER_ID + " INTEGER,"
                            + TAG_FIRSTPAGE_ID + " INTEGER,"
                            + TAG_PAGE_NUMBER + " INTEGER,"
                            + TAG_LOCK + " BOOLEAN," 
                            + TAG_FAVORITE + " BOOLEAN,"
                            + TAG_FAVORITE_TAG + " BOOLEAN,"
                            + TAG_MEMO_TEMPLET + " INTEGER DEFAULT 0,"
                            + TAG_COVER + " TEXT"
                            + ");");
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME + " (" + SKETCH_FIELD_LIST + ") SELECT " + SKETCH_FIELD_LIST + "FROM " + TABLE_NAME + "_Backup;");
                    db.execSQL("DROP TABLE "
                            + TABLE_NAME + "_Backup;");

                    db.execSQL("DROP TABLE "
                            + TABLE_TEMPLATE);

                    db.execSQL("DROP TABLE "
                            + TABLE_TUTORIAL);

                    --oldVersion;

                    Util.backupDataBase();
                }
                
                // Version 3 to 2 drops the setting table and its rows.
                if (oldVersion == 3 && oldVersion > newVersion) {
                    db.execSQL("DROP TABLE "
                                + TABLE_SETTING);
                    --oldVersion;
                    
                    Util.backupDataBase();
                }
                
                // Version 2 to 1 rebuilds sketch and folder without cover. The sketch table keeps
                // templet, now as a plain INTEGER without a default.
                if (oldVersion == 2 && oldVersion > newVersion) {
                    final String SKETCH_FIELD_LIST =
                            _ID + ", " + TAG_DIR_NAME + ", "
                            + TAG_THUMB_PATH + ", " + TAG_NAME + ", "
                            + TAG_MODI_DATE + ", " + TAG_SAVE_LOCATION + ", "
                            + TAG_FOLDER_ID + ", " + TAG_FIRSTPAGE_ID + ", "
                            + TAG_PAGE_NUMBER + ", " + TAG_LOCK + ", "
                            + TAG_FAVORITE + ", " + TAG_FAVORITE_TAG + ", "
                            + TAG_MEMO_TEMPLET + " ";
                    
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + TABLE_NAME + "_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_DIR_NAME + " TEXT,"
                            + TAG_THUMB_PATH + " TEXT,"
                            + TAG_NAME + " TEXT,"
                            + TAG_MODI_DATE + " LONG,"
                            + TAG_SAVE_LOCATION + " INTEGER,"
                            + TAG_FOLDER_ID + " INTEGER,"
                            + TAG_FIRSTPAGE_ID + " INTEGER,"
                            + TAG_PAGE_NUMBER + " INTEGER,"
                            + TAG_LOCK + " BOOLEAN," 
                            + TAG_FAVORITE + " BOOLEAN,"
                            + TAG_FAVORITE_TAG + " BOOLEAN,"
                            + TAG_MEMO_TEMPLET + " INTEGER"
                            + ");");
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME + " (" + SKETCH_FIELD_LIST + ") SELECT " + SKETCH_FIELD_LIST + "FROM " + TABLE_NAME + "_Backup;");
                    db.execSQL("DROP TABLE "
                            + TABLE_NAME + "_Backup;");

                    final String FOLDER_FIELD_LIST = 
                                _ID + ", " + TAG_NAME + ", "
                                + TAG_FOLDER_ID + ", " + TAG_LOCK + ", "
                                + TAG_FOLDER_CALL + ", " + TAG_MODI_DATE + " ";
                    db.execSQL("ALTER TABLE " + TABLE_NAME_FOLDER + " RENAME TO " + TABLE_NAME_FOLDER + "_Backup;");
                    db.execSQL("CREATE TABLE "
                            + TABLE_NAME_FOLDER + " ("
                            + _ID + " INTEGER PRIMARY KEY,"
                            + TAG_NAME + " TEXT,"
                            + TAG_FOLDER_ID + " INTEGER DEFAULT 0,"
                            + TAG_LOCK + " BOOLEAN DEFAULT 0,"
                            + TAG_FOLDER_CALL + " BOOLEAN DEFAULT 0,"
                            + TAG_MODI_DATE + " LONG"
                            + ");");
                    db.execSQL("INSERT INTO "
                            + TABLE_NAME_FOLDER + " (" + FOLDER_FIELD_LIST + ") SELECT " + FOLDER_FIELD_LIST + "FROM " + TABLE_NAME_FOLDER + "_Backup;");
                    db.execSQL("DROP TABLE "
                            + TABLE_NAME_FOLDER + "_Backup;");

                    --oldVersion;

                    Util.backupDataBase();
                }
                
            } catch (SQLiteException e) {
                // As in onUpgrade, a failing step drops every table and recreates the version 5
                // schema, empty.
                Log.e("Vnote", "onDowngrade: SQLiteException, recreating db. ", e);
                Log.e("Vnote", "(oldVersion was " + oldVersion + ")");
                dropTables(db);
                onCreate(db);
                
                Util.backupDataBase();
            }
        }

        /**
         * IF EXISTS lets this run on a half-migrated file where some tables, such as setting or
         * flashicon, were never created.
         */
        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FOLDER + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SEARCH + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PASSWORD + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPLATE + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TUTORIAL + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLASHICON + ";");
        }
    }

    /**
     * Reports the MIME type of a URI. Every table URI shares one directory type and every row URI
     * shares one item type, so callers cannot tell tables apart by type.
     */
    @Override
    public String getType(Uri uri) {
        
        final int match = sUriMatcher.match(uri);
        String returnString = "";
        
        switch (match){
        
            case SKETCH:
            case PASSWORD:
            case SEARCH:
            case FOLDER:
            case SETTING:
            case TEMPLATE:
            case TUTORIAL:
            case FLASHICON:
                returnString = "vnd.android.cursor.dir/com.almero.app.skypen_extend";
                break;
                
            case SKETCH_ID:
            case FOLDER_ID:
            case SEARCH_ID:
            case PASSWORD_ID:
            case SETTING_ID:
            case TEMPLATE_ID:
            case TUTORIAL_ID:
            case FLASHICON_ID:
                returnString = "vnd.android.cursor.item/com.almero.app.skypen_extend";
                break;
                
            default:
                // Unknown URIs throw instead of returning null, so the empty starting value of
                // returnString is never returned.
                throw new IllegalArgumentException("Unknown URL");
        }
        
        return returnString;
    }
}
