/*
 * Keeps a SQLite ledger of data files, one row per filename, with upload status, retry count and
 * the filename and URL a backend returns. insertNewFile adds a row as not uploaded with zero
 * retries, updateFile overwrites a row, wasFileUploaded reads its status, getAllFileEntries lists
 * every row and deleteFile removes one. Every lookup matches on the filename column, and nothing
 * keeps that column unique. If one name has several rows, update and delete act on all of them,
 * while wasFileUploaded reads only the first.
 */
package com.pellarel.popperapilib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PopperDB extends SQLiteOpenHelper {


    public static final String DATA_FILES_FOLDER    = "/pellarel";
    public static final String DATA_FILES_PREFIX    = "popper";
    public static final String DATA_FILES_EXTENSION = ".json";




    private static final String DATABASE_NAME = "popper.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FILES = "files";

    private static final String COLUMN_FILE_ID          = "_id";
    private static final String COLUMN_FILE_FILENAME    = "filename";
    private static final String COLUMN_FILE_UPLOADED    = "uploaded";
    private static final String COLUMN_FILE_RETRIES     = "retries";
    private static final String COLUMN_FILE_BACKEND_PROVIDED_FILENAME   = "befilename";
    private static final String COLUMN_FILE_BACKEND_SIGNATURE_URL       = "beurl";



    /**
     * Filename is required but not unique; the autoincrement _id is never read by the methods
     * here.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_FILES
            + "( "
            + COLUMN_FILE_ID         + " integer primary key autoincrement, "
            + COLUMN_FILE_FILENAME + " text not null, "
            + COLUMN_FILE_UPLOADED   + " integer, "
            + COLUMN_FILE_RETRIES   + " integer, "
            + COLUMN_FILE_BACKEND_PROVIDED_FILENAME   + " text, "
            + COLUMN_FILE_BACKEND_SIGNATURE_URL   + " text);" ;



    public PopperDB(Context context) {
        // No cursor factory is given, so default cursors are used; onUpgrade runs only when a
        // version above the stored one is passed here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all tracked upload state
        // is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        onCreate(db);
    }





    /**
     * The new row starts at status 0 and 0 retries, with empty backend strings; the method returns
     * true whatever insert returns.
     */
    public boolean insertNewFile(String filename) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_FILE_FILENAME, filename);
        contentValues.put(COLUMN_FILE_UPLOADED, 0);
        contentValues.put(COLUMN_FILE_RETRIES, 0);
        contentValues.put(COLUMN_FILE_BACKEND_PROVIDED_FILENAME, "");
        contentValues.put(COLUMN_FILE_BACKEND_SIGNATURE_URL, "");
        db.insert(TABLE_FILES, null, contentValues);
        return true;
    }


    /**
     * Removes every row whose filename equals the argument exactly.
     */
    public void deleteFile(String filename) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FILES,
                COLUMN_FILE_FILENAME + "=?", new String[]{String.valueOf(filename)});
    }

    /**
     * Rewrites all five columns of every row with this filename, the filename itself unchanged; it
     * creates no row when none matches and still returns true.
     */
    public boolean updateFile(String filename, int status, int retries, String befilename, String beurl) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_FILE_FILENAME, filename);
        contentValues.put(COLUMN_FILE_UPLOADED, status);
        contentValues.put(COLUMN_FILE_RETRIES, retries);
        contentValues.put(COLUMN_FILE_BACKEND_PROVIDED_FILENAME, befilename);
        contentValues.put(COLUMN_FILE_BACKEND_SIGNATURE_URL, beurl);
        db.update(TABLE_FILES, contentValues,
                COLUMN_FILE_FILENAME + "=?", new String[]{String.valueOf(filename)});
        return true;
    }




    /**
     * Given the filename, this method will query the DB and will return whether this file was uploaded already or not.
     * @return -1 = file not found in database, otherwise the stored upload status
     */
    public int wasFileUploaded(String filename) {
        // Stays -1 when the query returns no rows.
        int ret = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_FILES +
                        " where " + COLUMN_FILE_FILENAME + "=?",
                new String[]{String.valueOf(filename)});
        // On an empty result moveToFirst fails and isAfterLast is true, so the empty case skips
        // the read below.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            ret = cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_UPLOADED));
        }
        cursor.close();
        return ret;
    }

    /**
     * Columns are looked up by name, so the order in the schema does not matter; the cursor must
     * already be on a row.
     */
    private DataFileEntry cursorToDataFileEntry(Cursor cursor) {
        DataFileEntry fileEntry = new DataFileEntry();
        fileEntry.setFilename( cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FILENAME)) );
        fileEntry.setUploadStatus( cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_UPLOADED)) );
        fileEntry.setRetries( cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_RETRIES)) );
        fileEntry.setBeFilename( cursor.getString(cursor.getColumnIndex(COLUMN_FILE_BACKEND_PROVIDED_FILENAME)) );
        fileEntry.setBeURL( cursor.getString(cursor.getColumnIndex(COLUMN_FILE_BACKEND_SIGNATURE_URL)) );
        return fileEntry;
    }

    public List<DataFileEntry> getAllFileEntries() {
        List<DataFileEntry> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_FILES, null);

        cursor.moveToFirst();
        // Walks every row in cursor order; an empty table yields an empty list.
        while (!cursor.isAfterLast()) {
            list.add(cursorToDataFileEntry(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

}
