/*
 * Saves and loads FishingArea records in one SQLite table through the DbOpenHelper returned by
 * getInstance. Each write method opens a writable database, fills ContentValues field by field,
 * runs one statement and closes the database before returning. query(long) reads one row the same
 * way and maps its columns onto a new FishingArea, while queryAll hands back an open Cursor sorted
 * by name for the caller to walk and close. insert and update write the same columns and query
 * reads them back, so a column renamed in one must change in all three.
 */
package com.pellarel.eco_popper.framework.db.fishingArea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pellarel.eco_popper.framework.db.sessions.DbConstants;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.MediaModel;

import java.util.LinkedHashSet;

public class FishingAreaDbHandler {

    public static String TAG = "SessonDbHandler ";
    private DbOpenHelper dbOpenHelper;


    public FishingAreaDbHandler(Context context){
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    // Insert new row on the fishing area table
    public void insert(FishingArea fishingArea){
        Log.d(TAG + " insert", "insert start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("Name", fishingArea.getName());
        Log.d(TAG + " insert", "Insert session: " + fishingArea.getName());
        values.put("Description", fishingArea.getDescription());
        // getLatLng() must not return null here or in update(), or these calls throw a
        // NullPointerException. Lat and Lng are stored as numbers, but query() reads them back as
        // strings and parses them.
        values.put("Lat", fishingArea.getLatLng().getLatitude());
        values.put("Lng", fishingArea.getLatLng().getLongitude());
        values.put("Photo", fishingArea.getPhoto());
        values.put("Fish", fishingArea.getFishTypesCsv());
        // The column is named IsFreshWater but holds isSaltyWater(), stored as 1 for true and 0
        // for false; query() reads it back the same way, so both sides must change together.
        values.put("IsFreshWater", fishingArea.isSaltyWater() ? 1 : 0);
        values.put("Address", fishingArea.getAddress());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. That value is
        // copied into the area, so after a failed insert its id is -1 and a later update() or
        // delete() with it matches no row.
        long id = db.insert(DbConstants.FISHING_AREA_TABLE, null, values);
        fishingArea.setId(id);
        // The database is closed at the end of every call, and the next call opens it again
        // through the helper.
        db.close();
        Log.d(TAG + " insert", "insert done");
    }

    // Update row on the fishing area table
    public void update(FishingArea fishingArea){
        Log.d(TAG + "update", "update start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("Name", fishingArea.getName());
        Log.d(TAG + " insert", "Insert session: " + fishingArea.getName());
        values.put("Description", fishingArea.getDescription());
        values.put("Lat", fishingArea.getLatLng().getLatitude());
        values.put("Lng", fishingArea.getLatLng().getLongitude());
        values.put("Photo", fishingArea.getPhoto());
        values.put("Fish", fishingArea.getFishTypesCsv());
        values.put("IsFreshWater", fishingArea.isSaltyWater() ? 1 : 0);
        values.put("Address", fishingArea.getAddress());
        // Matches on _id, so an area whose id was never set by insert() or query() updates no
        // row.
        db.updateWithOnConflict(DbConstants.FISHING_AREA_TABLE,
                values,
                "_id=?",
                new String[]{String.valueOf(fishingArea.getId())},
                SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        Log.d(TAG + "update", "update done");
    }

    // Deleting single row
    public void delete(long id) {
        Log.d(TAG + "delete", "delete start");
        Log.d(TAG + "delete", "selected id :" + id);
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.delete(DbConstants.FISHING_AREA_TABLE,
                "_id=?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    // Deleting all rows
    public void deleteAll(){
        Log.d(TAG + "deleteAll", "deleteAll start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        // A null WHERE clause deletes every row in the table.
        db.delete(DbConstants.FISHING_AREA_TABLE, null, null);
        db.close();
        Log.d(TAG + "deleteAll", "deleteAll done");
    }

    // Querry all fishing areas - return Cursor
    public Cursor queryAll(){
        // The database is left open here because the returned Cursor still reads from it. COLLATE
        // LOCALIZED orders names by the device locale rather than by raw character codes.
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query(DbConstants.FISHING_AREA_TABLE,   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                null,              //The columns for the WHERE clause
                null,          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                "Name COLLATE LOCALIZED ASC");               //The sort order
    }

    // Query for fishing area by id
    public FishingArea query(long requestedId){
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested id: " + String.valueOf(requestedId));
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        FishingArea fishingArea;
        Cursor cursor = db.query(DbConstants.FISHING_AREA_TABLE,
                null,
                "_id=?",
                new String[]{String.valueOf(requestedId)},
                null,
                null,
                null);

        // The first moveToNext on a new cursor lands on the first row. If no row has this _id, the
        // method returns null, and only the first match is read.
        if (cursor.moveToNext()){
            Log.d(TAG + "querry", "cursorMoveToNext");
            fishingArea = new FishingArea();
            fishingArea.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            fishingArea.setName(cursor.getString(cursor.getColumnIndex("Name")));
            fishingArea.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
            String latString = cursor.getString(cursor.getColumnIndex("Lat"));
            // A null or empty Lat becomes "0" before parsing, so a row saved without coordinates
            // loads as 0.0. A non-numeric string would throw a NumberFormatException.
            Double lat = Double.valueOf(latString == null || latString.isEmpty() ? "0" : latString);
            String lngString = cursor.getString(cursor.getColumnIndex("Lng"));
            Double lng = Double.valueOf(lngString == null || lngString.isEmpty() ? "0" : lngString);
            fishingArea.setLatLng(lat, lng);
            fishingArea.setPhoto(cursor.getString(cursor.getColumnIndex("Photo")));
            // Only a stored 1 gives true; 0 or any other number gives false, which matches
            // insert() writing 1 or 0.
            fishingArea.setSaltyWater(cursor.getInt(cursor.getColumnIndex("IsFreshWater")) == 1);
            fishingArea.setFishTypesCsv(cursor.getString(cursor.getColumnIndex("Fish")));
            fishingArea.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
            Log.d(TAG + "querry", "Get session to querry by id: " + requestedId + " - " + fishingArea.getName());
        }else{
            fishingArea = null;
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return fishingArea;
    }

    /**
     * Builds a new, empty LinkedHashSet on every call.
     */
    private LinkedHashSet<MediaModel> getMediaFiles() {
        return new LinkedHashSet<>();
    }
}
