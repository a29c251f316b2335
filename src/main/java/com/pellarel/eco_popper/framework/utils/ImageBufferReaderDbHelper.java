package com.pellarel.eco_popper.framework.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The frame buffer that BGRecordThread writes and BGRecordController reads back. BGRecordController
 * numbers the frames from 0 again on each run, so the table is emptied whenever it is opened.
 */
public class ImageBufferReaderDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "ImageBufferReaderDb";
    private static final String DB_NAME = "imagebuffer.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "imageentry";

    public ImageBufferReaderDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, imagedata BLOB, length INTEGER, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            int deleted = db.delete(TABLE, null, null);
            Log.d(TAG, "onOpen: cleared " + deleted + " frames");
        }
    }
}
