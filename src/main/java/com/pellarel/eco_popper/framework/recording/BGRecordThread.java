/*
 * Runnable that writes one encoded frame as a row of the imageentry table; BGRecordController
 * queues it on insertExecutor with the next idCounter as the row id.
 */
package com.pellarel.eco_popper.framework.recording;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;

public class BGRecordThread implements Runnable{
    private byte[] bytes;
    private int length;
    private Date date;
    private SQLiteDatabase db;
    private int idCounter;

    public BGRecordThread(byte[] bytes, int length, Date date, SQLiteDatabase db, int idCounter){
        this.bytes = bytes;
        this.length = length;
        this.date = date;
        this.db = db;
        this.idCounter = idCounter;
    }

    @Override
    public void run() {
        saveToDB(bytes,length,date);
    }

    private void saveToDB(byte[] bytes, int length, Date date){
        // Only the first length bytes are stored; a larger length pads with zeros, and a negative
        // one throws.
        byte[] data = Arrays.copyOfRange(bytes, 0, length);
        ContentValues values = new ContentValues();
        values.put("_id", idCounter);
        Log.d("id_check","id = "+idCounter+ ", idCounter = "+this.idCounter);
        values.put("imagedata", data);
        values.put("length", length);
        // Stored as epoch milliseconds in decimal text, which getFromDB parses back with
        // Long.valueOf.
        values.put("timestamp", ""+ date.getTime());
        db.insert("imageentry", "null", values);
        System.gc();
    }



}
