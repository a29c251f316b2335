package com.pellarel.eco_popper.framework.db.mediaFiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pellarel.eco_popper.framework.db.sessions.DbConstants;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.models.MediaModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles rows in the media table, where Path is the key used by update, delete and single-row
 * lookup.
 */
public class MediaDbHandler {

    public static String TAG = "PoppersDbHandler ";
    private DbOpenHelper dbOpenHelper;


    public MediaDbHandler(Context context){
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    // Insert new row on the media table
    public void insert(MediaModel mediaModel){
        Log.d(TAG + " insert", "insert start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("Path", mediaModel.getPath());
        values.put("Type", mediaModel.getType());
        values.put("IsFromApp", (mediaModel.isFromApp() ? 1 : 0));
        values.put("SessionId", mediaModel.getSessionId());
        // CreatedAt is stored as epoch milliseconds from Date.getTime(); a null creation date
        // throws here before anything is written.
        values.put("CreatedAt", mediaModel.getCreatedAt().getTime());
        // Unlike insert(), insertOrThrow raises SQLException on a constraint failure instead of
        // returning -1.
        db.insertOrThrow(DbConstants.MEDIA_TABLE, null, values);
        db.close();
        Log.d(TAG + " insert", "insert done");
    }

    // Update row on the media table
    public void update(MediaModel mediaModel){
        Log.d(TAG + "update", "update start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        // The path is read before the values are built and is used both as the new Path value and
        // as the WHERE key, so this call cannot change a row's path.
        String mediaPath = mediaModel.getPath();
        ContentValues values= new ContentValues();
        values.put("Path", mediaModel.getPath());
        values.put("Type", mediaModel.getType());
        values.put("IsFromApp", (mediaModel.isFromApp() ? 1 : 0));
        values.put("SessionId", mediaModel.getSessionId());
        values.put("CreatedAt", mediaModel.getCreatedAt().getTime());
        db.updateWithOnConflict(DbConstants.MEDIA_TABLE,
                values,
                "Path=?",
                new String[]{String.valueOf(mediaPath)},
                SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        Log.d(TAG + "update", "update done");
    }

    // Deleting single row
    public void delete(String path) {
        Log.d(TAG + "delete", "delete start");
        Log.d(TAG + "delete", "selected id :" + path);
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.delete(DbConstants.MEDIA_TABLE,
                "Path=?",
                new String[]{String.valueOf(path)});
        db.close();
    }

    // Deleting all rows
    public void deleteAll(){
        Log.d(TAG + "deleteAll", "deleteAll start");
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.delete(DbConstants.MEDIA_TABLE, null, null);
        db.close();
        Log.d(TAG + "deleteAll", "deleteAll done");
    }

    // Querry all media files - return Cursor
    public Cursor QueryAll(){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query(DbConstants.MEDIA_TABLE,   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                null,              //The columns for the WHERE clause
                null,          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                "Path COLLATE LOCALIZED ASC");               //The sort order
    }

    /**
     * Returns every media row of one session in no defined order; the caller closes the cursor.
     */
    public Cursor QueryAllById(long id){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query(DbConstants.MEDIA_TABLE,   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                "SessionId=?",              //The columns for the WHERE clause
                new String[]{String.valueOf(id)},          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                null);               //The sort order
    }

    /**
     * Same filter as QueryAllById but ordered by _id, which puts rows in insertion order when ids
     * come from SQLite's automatic row id.
     */
    public Cursor QueryAllByIdASC(long id){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query(DbConstants.MEDIA_TABLE,   //The table to query
                null,                     //The array of columns to return (pass null to get all)
                "SessionId=?",              //The columns for the WHERE clause
                new String[]{String.valueOf(id)},          //The values for the WHERE clause
                null,                   //don't group the rows
                null,                   //don't filter by row groups
                "_id ASC");               //The sort order
    }

    // Query for media file by path
    public MediaModel query(String path){
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested id: " + String.valueOf(path));
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        MediaModel mediaModel;
        Cursor cursor = db.query(DbConstants.MEDIA_TABLE,
                null,
                "Path=?",
                new String[]{String.valueOf(path)},
                null,
                null,
                null);

        // Only the first row with this path is read.
        if (cursor.moveToNext()){
            Log.d(TAG + "querry", "cursorMoveToNext");
            String storedPath = cursor.getString(cursor.getColumnIndex("Path"));
            int type = cursor.getInt(cursor.getColumnIndex("Type"));
            int isFromAppFlag = cursor.getInt(cursor.getColumnIndex("IsFromApp"));
            Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("CreatedAt")));
            mediaModel = new MediaModel(storedPath, type, (isFromAppFlag == 1));
            mediaModel.setCreatedAt(createdAt);
            // The session link is read back too, so that update() keeps it.
            mediaModel.setSessionId(cursor.getLong(cursor.getColumnIndex("SessionId")));
        }else{
            // Callers get null when no row has this path.
            mediaModel = null;
        }
        cursor.close();
        db.close();
        return mediaModel;
    }

    private ArrayList<MediaModel> getMediaFiles() {
        return new ArrayList<>();
    }

}
