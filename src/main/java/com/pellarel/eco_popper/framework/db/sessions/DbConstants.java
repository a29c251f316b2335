/*
 * Holds the table and column names of the app's SQLite database as string constants, which the
 * open helper uses to build the schema and the sessions handler uses to read and write rows.
 * Several names reuse others, so changing one value renames that column in every table that shares
 * it.
 */
package com.pellarel.eco_popper.framework.db.sessions;

public class DbConstants {
    //TODO  update all the constants for my popper table
    // main table and fields
    public static String SESSIONS_TABLE = "sessions";

    /**
     * Serves as the autoincrement primary key of all four tables, through the aliases below.
     */
    public static final String ID_COL = "_id";
    public static final String APP_ID_COL = "AppId";
    public static final String NAME_COL = "Name";
    public static final String CREATED_AT_COL = "CreatedAt";
    public static final String LATITUDE_COL = "Lat";
    public static final String LONGITUDE_COL = "Lng";
    public static final String COVER_PHOTO_COL = "CoverPhoto";
    public static final String ADDRESS_COL = "Address";
    public static final String SHOULD_SHOW_LOCATION_COL = "ShouldShowLocation";
    public static final String AVR_TEMP_COL = "AvrTemp";

    // Media table and fields
    public static String MEDIA_TABLE = "media";

    /**
     * Same string as ID_COL, so the media key column has the same name as the sessions key column.
     */
    public static final String MEDIA_ID_COL = ID_COL;
    public static final String PATH_COL = "Path";
    /**
     * Declared REAL in the media table and holds the id of the owning sessions row.
     */
    public static final String SESSION_ID_COL = "SessionId";
    public static final String TYPE_COL = "Type";
    public static final String IS_FROM_APP_COL = "IsFromApp";

    // Fishing Area Table and fields
    public static String FISHING_AREA_TABLE = "fishingArea";

    public static final String SPOT_ID_COL = ID_COL;
    /**
     * Reuses NAME_COL, so fishing areas and sessions share the column name "Name".
     */
    public static final String FISHING_AREA_NAME_COL = NAME_COL;
    public static final String FISHING_AREA_DESC_COL = "Description";
    public static final String FISHING_AREA_LAT_COL = LATITUDE_COL;
    public static final String FISHING_AREA_LNG_COL = LONGITUDE_COL;
    public static final String FISHING_AREA_PHOTO_COL = "Photo";
    public static final String FISHING_AREA_FISH_COL = "Fish";
    public static final String FISHING_AREA_ADDRESS = ADDRESS_COL;
    public static final String FISHING_AREA_IS_SALTY_COL = "IsFreshWater";

    // My poppers Table and fields
    public static final String MY_POPPERS_TABLE = "myPoppers";

    public static final String MY_POPPERS_NAME_COL = "name";
    public static final String MY_POPPERS_CREATED_COL = "created";
    /**
     * Target of the poppers table's UNIQUE constraint, so at most one row can hold a given MAC
     * address.
     */
    public static final String MY_POPPERS_MAC_ADDRESS_COL = "macAddress";
    public static final String MY_POPPERS_PCB_SERIAL_NUMBER_COL = "pcbSerialNum";
    public static final String MY_POPPERS_EXTERNAL_SERIAL_NUMBER_COL = "exSerialNum";
    public static final String MY_POPPERS_COLOR_COL = "color";
    public static final String MY_POPPERS_FIRMWARE_VERSION = "firmwareVersion";
    public static final String MY_POPPERS_MCU_VERSION_COL = "mcuVersion";

    /**
     * Not a column. It is spliced into the poppers CREATE TABLE text as the UNIQUE keyword before
     * the MAC address column.
     */
    public static final String MY_POPPERS_UNIQUE = "unique";
}
