package com.pellarel.eco_popper.framework.db.myPoppers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.models.Popper;

/**
 * Handles the myPoppers table. Rows are keyed both by _id and by macAddress, and several methods
 * look them up by the MAC alone.
 */
public class PoppersDbHandler {

    public static String TAG = "PoppersDbHandler ";
    private DbOpenHelper dbOpenHelper;


    public PoppersDbHandler(Context context){
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    // Insert new row on the Poppers MY Table
    public void insert(Popper popper){
        Log.d(TAG + " insert", "insert start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("macAddress", popper.getMacAddress());
        values.put("color", popper.getColor());
        values.put("name", popper.getName());
        values.put("created", popper.getCreatedAt());
        values.put("exSerialNum", popper.getExSerialNumber());
        values.put("firmwareVersion", popper.getFirmwareVersion());
        values.put("mcuVersion", popper.getMcuVersion());
        values.put("pcbSerialNum", popper.getPcbSerialNumber());

        // CONFLICT_REPLACE means that if a row already breaks a uniqueness rule on these values,
        // it is deleted and a new row takes its place, so the old _id is not kept. The return
        // value is ignored, so the caller never learns the new id.
        db.insertWithOnConflict("myPoppers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        Log.d(TAG + " insert", "insert done");
    }

    // Update row on the Poppers MY Table
    public void updateByMacId(Popper popper){
        Log.d(TAG + "update", "update start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("macAddress", popper.getMacAddress());
        values.put("color", popper.getColor());
        values.put("name", popper.getName());
        values.put("created", popper.getCreatedAt());
        values.put("exSerialNum", popper.getExSerialNumber());
        values.put("firmwareVersion", popper.getFirmwareVersion());
        values.put("mcuVersion", popper.getMcuVersion());
        values.put("pcbSerialNum", popper.getPcbSerialNumber());

        // Selects rows by the MAC that is also written in the values, so a popper's MAC cannot be
        // changed through this method. With CONFLICT_REPLACE, any other row that clashes on a
        // unique column is removed.
        db.updateWithOnConflict("myPoppers",
                values,
                "macAddress=?",
                new String[]{popper.getMacAddress()},
                SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        Log.d(TAG + "update", "update done");
    }

    // Deleting single row
    public void delete(long id) {
        Log.d(TAG + "delete", "delete start");
        Log.d(TAG + "delete", "selected id :" + id);

        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();

        db.delete("myPoppers",
                "_id=?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    // Deleting single row
    public void deleteByMac(String macId) {
        Log.d(TAG + "delete", "delete start");
        Log.d(TAG + "delete", "selected macId :" + macId);

        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();

        db.delete("myPoppers",
                "macAddress=?",
                new String[]{String.valueOf(macId)});
        db.close();
    }

    // Deleting all rows
    public void deleteAll(){
        Log.d(TAG + "deleteAll", "deleteAll start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.delete("myPoppers", null, null);
        db.close();
        Log.d(TAG + "deleteAll", "deleteAll done");
    }

    // Querry All poppers - return Cursor
    public Cursor queryAll(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query("myPoppers",   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                null,              //The columns for the WHERE clause
                null,          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                "_id COLLATE LOCALIZED ASC");               //The sort order
    }

    /**
     * Returns at most the row with this _id as a cursor that the caller must close.
     */
    public Cursor QueryAllById(long id){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query("myPoppers",   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                "_id=?",              //The columns for the WHERE clause
                new String[]{String.valueOf(id)},          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                null);               //The sort order
    }

    /**
     * The same query with an ASC order; because the _id filter leaves at most one row, the order
     * has no effect.
     */
    public Cursor QueryAllByIdASC(long id){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query("myPoppers",   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                "_id=?",              //The columns for the WHERE clause
                new String[]{String.valueOf(id)},          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                "_id ASC");               //The sort order
    }

    // Querry for popper by id
    public Popper query(long requestedId){
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested id: " + String.valueOf(requestedId));
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Popper popper;
        Cursor cursor = db.query("myPoppers",
                null,
                "_id=?",
                new String[]{String.valueOf(requestedId)},
                null,
                null,
                null);

        // The _id filter matches at most one row.
        if (cursor.moveToNext()){
            Log.d(TAG + "querry", "cursorMoveToNext");
            popper  = new Popper();
            popper.setMacAddress(cursor.getString(cursor.getColumnIndex("macAddress")));
            popper.setName(cursor.getString(cursor.getColumnIndex("name")));
            // Unlike insert(), the id is set from the row, so the returned popper can be passed to
            // delete(long).
            popper.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            popper.setColor(cursor.getString(cursor.getColumnIndex("color")));
            popper.setExSerialNumber(cursor.getString(cursor.getColumnIndex("exSerialNum")));
            popper.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmwareVersion")));
            popper.setMcuVersion(cursor.getString(cursor.getColumnIndex("mcuVersion")));
            popper.setPcbSerialNumber(cursor.getString(cursor.getColumnIndex("pcbSerialNum")));
            Log.d(TAG + "querry", "Get session to querry by id: " + requestedId + " - " + popper.getId());
        }else{
            // Callers get null when no row has this id.
            popper = null;
        }
        cursor.close();
        db.close();
        return popper;
    }

    // Querry for popper by mac (no actual Long Id)
    public Popper queryByMac(String macId){
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested macId: " + macId);
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Popper popper;
        Cursor cursor = db.query("myPoppers",
                null,
                "macAddress=?",
                new String[]{String.valueOf(macId)},
                null,
                null,
                null);

        // Only the first match is read if several rows share the MAC.
        if (cursor.moveToNext()){
            Log.d(TAG + "querry", "cursorMoveToNext");
            popper = new Popper();
            popper.setMacAddress(cursor.getString(cursor.getColumnIndex("macAddress")));
            popper.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            popper.setName(cursor.getString(cursor.getColumnIndex("name")));
            popper.setColor(cursor.getString(cursor.getColumnIndex("color")));
            popper.setExSerialNumber(cursor.getString(cursor.getColumnIndex("exSerialNum")));
            popper.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmwareVersion")));
            popper.setMcuVersion(cursor.getString(cursor.getColumnIndex("mcuVersion")));
            popper.setPcbSerialNumber(cursor.getString(cursor.getColumnIndex("pcbSerialNum")));
            Log.d(TAG + "querry", "Get session to querry by macId: " + macId + " - " + popper.getId());
        }else{
            // Callers get null when no popper has this MAC.
            popper = null;
        }
        cursor.close();
        db.close();
        return popper;
    }
}
