/*
 * Saves, changes, removes and loads Session records in the sessions table, mapping each Session
 * field to one column. Each method takes the shared database from the helper's singleton, runs one
 * statement and closes its own reference. insert also records the new row id and the current time
 * in UserManager, and both lookups get media files from UserManager. Latitude and longitude are
 * written as text and parsed back to doubles, with null or empty text read as 0.
 */
package com.pellarel.eco_popper.framework.db.sessions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;

import java.util.Date;
import java.util.LinkedHashSet;

public class SessionsDbHandler {

    /**
     * The process-wide helper. Its getters add a reference, so the close() calls here do not shut
     * the database for other users.
     */
    private DbOpenHelper dbOpenHelper;
    public static String TAG = "SessonDbHandler ";

    public SessionsDbHandler(Context context) {
        // Every handler shares the one helper. The close() calls below release only this call's
        // reference to the database that other callers also get from it.
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * The session's createdAt and latLngAddress must be non-null, because both are dereferenced
     * before the insert.
     */
    public void insert(Session session) {
        Log.d(TAG + " insert", "insert start");
        // open and write into db
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getWritableDatabase();
        // request to insert
        ContentValues contentValues = new ContentValues();
        // fill values
        contentValues.put(DbConstants.NAME_COL, session.getName());
        // The AppId column is declared REAL, and the lookups read it back with getLong.
        contentValues.put(DbConstants.APP_ID_COL, session.getAppId());
        Log.d(TAG + " insert", "Insert session: " + session.getName());
        // Stored as epoch milliseconds. The lookups rebuild the Date with new Date(long).
        contentValues.put(DbConstants.CREATED_AT_COL, session.getCreatedAt().getTime());
        // String.valueOf(double) gives text such as "31.77", which the lookups parse back with
        // Double.valueOf.
        contentValues.put(DbConstants.LATITUDE_COL, String.valueOf(session.getLatLngAddress().getLat()));
        contentValues.put(DbConstants.LONGITUDE_COL, String.valueOf(session.getLatLngAddress().getLng()));
        contentValues.put(DbConstants.ADDRESS_COL, session.getLatLngAddress().getAddress());
        contentValues.put(DbConstants.COVER_PHOTO_COL, session.getCoverPhoto());
        // Stored as 1 or 0, and the lookups treat only 1 as true.
        contentValues.put(DbConstants.SHOULD_SHOW_LOCATION_COL, session.isShouldShowLocation() ? 1 : 0);
        contentValues.put(DbConstants.AVR_TEMP_COL, session.getAvrTemp());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
        // the session's id as it is.
        long id = sqLiteDatabase.insert(DbConstants.SESSIONS_TABLE, null, contentValues);
        session.setId(id); // update the new created id
        sqLiteDatabase.close(); // close current oppened db
        // put last session id and date
        UserManager.getInstance().setLastUpdatedSessionId(session.getId());
        UserManager.getInstance().setLastUpdateSessionDate(new Date().getTime());
        Log.d(TAG + " insert", "insert done");
    }

    /**
     * Matches the row by session.getId(). If no row has that id, nothing is changed and nothing is
     * inserted.
     */
    public void update(Session session) {
        Log.d(TAG + "update", "update start");
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbConstants.NAME_COL, session.getName());
        contentValues.put(DbConstants.APP_ID_COL, session.getAppId());
        Log.d(TAG + "update", "movie title: " + session.getName());
        contentValues.put(DbConstants.CREATED_AT_COL, session.getCreatedAt().getTime());
        contentValues.put(DbConstants.LATITUDE_COL, String.valueOf(session.getLatLngAddress().getLat()));
        Log.d("testtt", "lat= " + String.valueOf(session.getLatLngAddress().getLat()));
        Log.d("testtt", "lng= " + String.valueOf(session.getLatLngAddress().getLng()));
        contentValues.put(DbConstants.LONGITUDE_COL, String.valueOf(session.getLatLngAddress().getLng()));
        contentValues.put(DbConstants.ADDRESS_COL, session.getLatLngAddress().getAddress());
        contentValues.put(DbConstants.COVER_PHOTO_COL, session.getCoverPhoto());
        // Passes the boolean itself. Android binds a Boolean as 1 or 0, which matches the 1 or 0
        // that insert writes.
        contentValues.put(DbConstants.SHOULD_SHOW_LOCATION_COL, session.isShouldShowLocation());
        contentValues.put(DbConstants.AVR_TEMP_COL, session.getAvrTemp());
        // replace on conflict
        sqLiteDatabase.updateWithOnConflict(DbConstants.SESSIONS_TABLE, contentValues,
                DbConstants.ID_COL + "=?", new String[]{String.valueOf(session.getId())}, SQLiteDatabase.CONFLICT_REPLACE);
        // Runs after the update returns, without checking how many rows changed.
        sqLiteDatabase.close(); // closing the current db
        Log.d(TAG + "update", "update done");
    }

    public void delete(long id) {
        Log.d(TAG + "delete", "delete start");
        Log.d(TAG + "delete", "selected id :" + id);
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getWritableDatabase();
        // Removes only the sessions row. No statement here touches media rows whose SessionId
        // equals this id.
        sqLiteDatabase.delete(DbConstants.SESSIONS_TABLE, DbConstants.ID_COL + "=?", new String[]{String.valueOf(id)});
        sqLiteDatabase.close(); // closing the current db
    }

    public void deleteAll() {
        Log.d(TAG + "deleteAll", "deleteAll start");
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getWritableDatabase();
        // A null where clause deletes every row. Because of AUTOINCREMENT, sqlite keeps the
        // counter, so new ids continue from the old maximum instead of starting again at 1.
        sqLiteDatabase.delete(DbConstants.SESSIONS_TABLE, null, null);
        sqLiteDatabase.close(); // closing the current db
        Log.d(TAG + "deleteAll", "deleteAll done");
    }

    /**
     * The caller supplies the database and must close both it and the returned cursor. LOCALIZED
     * collation sorts names by the device locale.
     */
    public Cursor QueryAll(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase.query(DbConstants.SESSIONS_TABLE, null, null,
                null, null, null, DbConstants.NAME_COL + " COLLATE LOCALIZED ASC");
    }

    /**
     * Returns null when no row has the id, or when that row's CreatedAt is null.
     */
    public Session query(long id) {
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested id: " + String.valueOf(id));
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getReadableDatabase();
        String selection = DbConstants.ID_COL + "=?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = sqLiteDatabase.query(DbConstants.SESSIONS_TABLE, null, selection, selectionArgs, null, null, null);
        Session session = null;
        // moveToFirst is false on an empty result, so the isNull check only runs when a row
        // exists.
        if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex(DbConstants.CREATED_AT_COL))) {
            Log.d(TAG + "querry", "cursorMoveToNext");
            long appId = cursor.getLong(cursor.getColumnIndex(DbConstants.APP_ID_COL));
            String name = cursor.getString(cursor.getColumnIndex(DbConstants.NAME_COL));
            long createdAtLong = cursor.getLong(cursor.getColumnIndex(DbConstants.CREATED_AT_COL));
            String latStr = cursor.getString(cursor.getColumnIndex(DbConstants.LATITUDE_COL));
            // Example: null or "" becomes "0" and gives 0.0, while "31.77" gives 31.77. Text that
            // is not a number throws NumberFormatException.
            double lat = Double.valueOf(latStr == null || latStr.isEmpty() ? "0" : latStr);
            String lngStr = cursor.getString(cursor.getColumnIndex(DbConstants.LONGITUDE_COL));
            double lng = Double.valueOf(lngStr == null || lngStr.isEmpty() ? "0" : lngStr);
            String address = cursor.getString(cursor.getColumnIndex(DbConstants.ADDRESS_COL));
            String coverPhoto = cursor.getString(cursor.getColumnIndex(DbConstants.COVER_PHOTO_COL));
            // getInt on a null cell gives 0, which becomes false below.
            int showLoc = cursor.getInt(cursor.getColumnIndex(DbConstants.SHOULD_SHOW_LOCATION_COL));
            int avrTemp = cursor.getInt(cursor.getColumnIndex(DbConstants.AVR_TEMP_COL));
            session = new Session();
            session.setId(id);
            session.setAppId(appId);
            session.setName(name);
            Date createdAt = new Date(createdAtLong);
            session.setCreatedAt(createdAt);
            session.setLatLngAddress(new LatLngAddress(lat, lng, address));
            session.setCoverPhoto(coverPhoto);
            session.setShouldShowLocation(showLoc == 1);
            session.setAvrTemp(avrTemp);
            // The media set comes from UserManager, not from a query on the media table here.
            session.setMediaFiles(getMediaFiles(session.getId()));
            Log.d(TAG + "querry", "Get session to querry by id: " + id + " - " + name);
        }
        cursor.close(); // close the used cursor
        // Releases the shared database even when no row was found.
        sqLiteDatabase.close(); // closing the current db
        return session;
    }

    /**
     * Same mapping as query, with two differences. A null CreatedAt is read as 0, giving the
     * epoch date. It also returns null early if the database is not open, and that early return
     * leaves the database unclosed.
     */
    public Session queryById(long id) {
        Log.d(TAG + "querry", "querry start");
        Log.d(TAG + "querry", "Start for requested id: " + String.valueOf(id));
        SQLiteDatabase sqLiteDatabase = dbOpenHelper.getReadableDatabase();
        if (!sqLiteDatabase.isOpen()) {
            return null;
        }
        String selection = DbConstants.ID_COL + "=?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = sqLiteDatabase.query(DbConstants.SESSIONS_TABLE, null, selection, selectionArgs, null, null, null);
        Session session = null;
        // The cursor starts before the first row, so moveToNext here works like moveToFirst.
        if (cursor.moveToNext()) {
            Log.d(TAG + "querry", "cursorMoveToNext");
            long appId = cursor.getLong(cursor.getColumnIndex(DbConstants.APP_ID_COL));
            String name = cursor.getString(cursor.getColumnIndex(DbConstants.NAME_COL));
            long createdAtLong = cursor.getLong(cursor.getColumnIndex(DbConstants.CREATED_AT_COL));
            String latStr = cursor.getString(cursor.getColumnIndex(DbConstants.LATITUDE_COL));
            double lat = Double.valueOf(latStr == null || latStr.isEmpty() ? "0" : latStr);
            String lngStr = cursor.getString(cursor.getColumnIndex(DbConstants.LONGITUDE_COL));
            double lng = Double.valueOf(lngStr == null || lngStr.isEmpty() ? "0" : lngStr);
            String address = cursor.getString(cursor.getColumnIndex(DbConstants.ADDRESS_COL));
            String coverPhoto = cursor.getString(cursor.getColumnIndex(DbConstants.COVER_PHOTO_COL));
            int showLoc = cursor.getInt(cursor.getColumnIndex(DbConstants.SHOULD_SHOW_LOCATION_COL));
            int avrTemp = cursor.getInt(cursor.getColumnIndex(DbConstants.AVR_TEMP_COL));
            session = new Session();
            session.setId(id);
            session.setAppId(appId);
            session.setName(name);
            Date createdAt = new Date(createdAtLong);
            session.setCreatedAt(createdAt);
            session.setLatLngAddress(new LatLngAddress(lat, lng, address));
            session.setCoverPhoto(coverPhoto);
            session.setShouldShowLocation(showLoc == 1);
            session.setAvrTemp(avrTemp);
            session.setMediaFiles(getMediaFiles(session.getId()));
            Log.d(TAG + "querry", "Get session to querry by id: " + id + " - " + name);
        }
        cursor.close(); // close the used cursor
        sqLiteDatabase.close(); // closing the current db
        return session;
    }

    /**
     * Delegates to UserManager for the set, and nothing in this class queries the media table.
     */
    private LinkedHashSet<MediaModel> getMediaFiles(long sessionId) {
        return UserManager.getInstance().getMediaFiles(sessionId);
    }
}
