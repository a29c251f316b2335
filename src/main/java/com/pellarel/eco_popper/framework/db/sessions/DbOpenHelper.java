/*
 * Creates and upgrades the app's SQLite database and hands out one shared helper through
 * getInstance. onCreate builds the sessions, media, fishing area and poppers tables on a fresh
 * install. onUpgrade runs when the stored version is below DB_VERSION and adds the poppers table
 * and the media CreatedAt column only where they are missing, so it works on schemas of different
 * ages. Both database getters add a reference before returning, which lets each caller close what
 * it received while other callers keep using the database.
 */
package com.pellarel.eco_popper.framework.db.sessions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

    public static String TAG = "DbOpenHelper";

    public static String MY_DB_NAME = "pellarel.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
     * existing installs. New installs get onCreate only.
     */
    public static int DB_VERSION = 3;

    // my poppers table version
    private static final int MY_POPPERS_TABLE_VERSION = 3;

    /**
     * Created by the first getInstance call and returned from then on. The context passed to later
     * calls is ignored.
     */
    public static DbOpenHelper instance;

    public static DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbOpenHelper(context);
        }
        return instance;
    }

    /**
     * Each direct call builds a separate helper. getInstance is the shared path that the handler
     * uses.
     */
    public DbOpenHelper(Context context) {
        super(context, MY_DB_NAME, null, DB_VERSION);
    }

    /**
     * Every caller gets the one shared database and closes it when done, so each one takes its own
     * reference first: its close() then releases only that reference and the database stays open
     * for the others.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    //method is called when a database is created - creating Sessions, Media, Fishing Area and MyPoppers tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CreatedAt is REAL and holds epoch milliseconds from the handler. Lat and Lng are TEXT,
        // and ShouldShowLocation holds 0 or 1.
        String createTable = "CREATE TABLE " + DbConstants.SESSIONS_TABLE + "(" +
                DbConstants.ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DbConstants.APP_ID_COL + " REAL," +
                DbConstants.NAME_COL + " TEXT," +
                DbConstants.CREATED_AT_COL + " REAL," +
                DbConstants.LATITUDE_COL + " TEXT," +
                DbConstants.LONGITUDE_COL + " TEXT," +
                DbConstants.ADDRESS_COL + " TEXT," +
                DbConstants.COVER_PHOTO_COL + " TEXT," +
                DbConstants.SHOULD_SHOW_LOCATION_COL + " REAL," +
                DbConstants.AVR_TEMP_COL + " INTEGER" +
                ")";

        db.execSQL(createTable);

        // The media CreatedAt column is created here for new databases, and onUpgrade adds it to
        // older ones.
        String createMediaTable = "CREATE TABLE " + DbConstants.MEDIA_TABLE + "(" +
                DbConstants.MEDIA_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DbConstants.PATH_COL + " TEXT," +
                DbConstants.SESSION_ID_COL + " REAL," +
                DbConstants.TYPE_COL + " REAL," +
                DbConstants.CREATED_AT_COL + " REAL," +
                DbConstants.IS_FROM_APP_COL + " INTEGER" +
                ")";

        db.execSQL(createMediaTable);

        String createSpotTable = "CREATE TABLE " + DbConstants.FISHING_AREA_TABLE + "(" +
                DbConstants.SPOT_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DbConstants.FISHING_AREA_NAME_COL + " TEXT," +
                DbConstants.FISHING_AREA_DESC_COL + " TEXT," +
                DbConstants.FISHING_AREA_LAT_COL + " TEXT," +
                DbConstants.FISHING_AREA_LNG_COL + " TEXT," +
                DbConstants.FISHING_AREA_PHOTO_COL + " TEXT," +
                DbConstants.FISHING_AREA_FISH_COL + " TEXT," +
                DbConstants.FISHING_AREA_ADDRESS + " TEXT," +
                DbConstants.FISHING_AREA_IS_SALTY_COL + " INTEGER" +
                ")";

        db.execSQL(createSpotTable);

        // onUpgrade calls the same method, and its IF NOT EXISTS makes a repeat call harmless.
        createMyPoppersTable(db);
    }

    // method is called when database upgrade required
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // update poppers table
        if (newVersion >= MY_POPPERS_TABLE_VERSION && oldVersion < MY_POPPERS_TABLE_VERSION) {
            // Example: an upgrade from 2 to 3 meets both tests and creates the table. A later
            // upgrade from 3 to 4 fails oldVersion < 3 and skips it.
            createMyPoppersTable(db);
        }

        // check media "CreatedAt" column exists
        if (!existsColumnInTable(db, DbConstants.MEDIA_TABLE, DbConstants.CREATED_AT_COL)) {
            // ALTER TABLE ADD COLUMN leaves CreatedAt null in existing media rows. Only new writes
            // fill it.
            addColumnToTable(db, DbConstants.MEDIA_TABLE, DbConstants.CREATED_AT_COL, "REAL");
        }
    }

    //  createMyPoppersTable - create database table for known devices
    protected void createMyPoppersTable(SQLiteDatabase db) {
        // The trailing "unique (MAC address)" is a table-level constraint, so inserting a second
        // row with the same MAC address violates it.
        String createMyPoppersTable = "CREATE TABLE IF NOT EXISTS " + DbConstants.MY_POPPERS_TABLE + "(" +
                DbConstants.ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DbConstants.MY_POPPERS_COLOR_COL + " TEXT," +
                DbConstants.MY_POPPERS_NAME_COL + " TEXT," +
                DbConstants.MY_POPPERS_CREATED_COL + " TEXT," +
                DbConstants.MY_POPPERS_EXTERNAL_SERIAL_NUMBER_COL + " TEXT," +
                DbConstants.MY_POPPERS_FIRMWARE_VERSION + " TEXT," +
                DbConstants.MY_POPPERS_MAC_ADDRESS_COL + " TEXT," +
                DbConstants.MY_POPPERS_MCU_VERSION_COL + " TEXT," +
                DbConstants.MY_POPPERS_PCB_SERIAL_NUMBER_COL + " TEXT," +
                DbConstants.MY_POPPERS_UNIQUE + " (" + DbConstants.MY_POPPERS_MAC_ADDRESS_COL + ")" +
                ")";

        db.execSQL(createMyPoppersTable);
    }

    private void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String columnDataType) {
        // Table, column and type are spliced into the SQL text unescaped, and this class only
        // passes constants.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDataType);
    }

    private boolean existsColumnInTable(SQLiteDatabase sqLiteDatabase, String tableName, String columnToCheck) {
        Cursor cursor = null;
        try {
            //Trying to query the new column
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int columnIndex = cursor.getColumnIndex(columnToCheck);
            // getColumnIndex returns -1 for an unknown name.
            if (columnIndex != -1) return true;

        } catch (Exception e) {
            //If the query fails, then column doesn't exist
            Log.d("", "... - existsColumnInTable");
        } finally {
            // Runs on both return paths, including the early return true inside the try.
            if (cursor != null) cursor.close();
        }
        // A failed query, for example on a missing table, is treated as "column absent".
        return false;
    }
}
