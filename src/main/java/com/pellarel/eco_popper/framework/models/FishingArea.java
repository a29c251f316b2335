/*
 * Models a fishing spot (name, texts, photo, address, coordinates, water data, fish types and
 * ownership fields) and reads and writes it through FishingAreaDbHandler, creating a fresh handler
 * on every database call. Identity rests on the id from BaseModel: equals and hashCode compare
 * only ids, and isMine relies on that to find the area in the current user's list.
 * getFishingAreaFromDb rebuilds areas from every stored row but fills only some fields, so water
 * temperature, salinity, scope, creator, timestamps and the fish-type list keep their defaults on
 * loaded areas.
 */
package com.pellarel.eco_popper.framework.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.caches.FishingAreaCache;
import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.db.fishingArea.FishingAreaDbHandler;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.abs.BaseModel;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FishingArea extends BaseModel<FishingArea>
{
    /**
     * Every instance returns the same FishingAreaCache singleton.
     */
    @Override
    public BaseCache getInstanceOfCache() { return FishingAreaCache.getInstance();
    }

    /**
     * Parsed fish types, kept apart from fishTypesCsv; areas loaded by getFishingAreaFromDb get
     * only the CSV text, so this list stays null on them.
     */
    private List<FishType> fishTypes;
    private String name;
    private String description;
    private String photo;
    private String address;
    private boolean isSaltyWater;
    private LatLng latLng;
    private String creatorUserId;
    private String type;
    private String fishTypesCsv;
    private String scope;
    /**
     * Both start at 0 and change only through their setters; the database loader never sets them.
     */
    private double waterTempCelsius = 0,waterSalinity = 0;
    private String createdAt;

    public String getName() {
        return name;
    }

    private String updatedAt;
    public void setName(String name) {
        this.name = name;
    }
    public LatLng getLatLng() {
        return latLng;
    }
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
    /**
     * Wraps the two numbers in a new LatLng, replacing any earlier object rather than changing it.
     */
    public void setLatLng(double lat,double longitude) {
        this.latLng = new LatLng(lat,longitude);
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getPhoto() {
        return photo;
    }
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isSaltyWater()
    {
        return isSaltyWater;
    }

    public void setSaltyWater(boolean saltyWater)
    {
        isSaltyWater = saltyWater;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public void setAreaType(String type) {
        this.type = type;
    }

    public String getAreaType() {
        return type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public double getWaterTempCelsius() {
        return waterTempCelsius;
    }

    public void setWaterTempCelsius(double waterTempCelsius) {
        this.waterTempCelsius = waterTempCelsius;
    }

    public double getWaterSalinity() {
        return waterSalinity;
    }

    /**
     * Formats with at most one decimal place, e.g. 12.34 becomes "12.3"; DecimalFormat rounds
     * half-even by default.
     */
    public String getParsedWaterSalinity()
    {
        return new DecimalFormat("##.#").format(waterSalinity);
    }

    public void setWaterSalinity(double waterSalinity) {
        this.waterSalinity = waterSalinity;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Kept in step with equals: areas without an id all hash to 0, and the rest use the id's hash,
     * so equal ids give equal hashes.
     */
    @Override
    public int hashCode()
    {
        if(getId() == null) {
            return 0;
        }
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares exact runtime classes, so null, other types and subclasses are all unequal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        // An area with a null id never equals another area, whatever its other fields hold, so
        // only areas carrying ids can be matched.
        if (this.getId() == null || ((FishingArea)obj).getId() == null)
            return false;
        return this.getId().equals(((FishingArea)obj).getId());
    }

    /**
     * True only when UserManager holds a user whose fishing-area list contains an area with the
     * same id; a missing user or a null list gives false.
     */
    public boolean isMine()
    {
        if(UserManager.getInstance().getUser() != null &&
                UserManager.getInstance().getUser().getMyFishingAreas() != null)
        {
            if(UserManager.getInstance().getUser().getMyFishingAreas().contains(this))
                return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring search over name, then address, then description, stopping at the
     * first hit; null fields are skipped, text must not be null, and empty text matches any area
     * with at least one non-null field. For example "lake" matches a name of "Blue Lake".
     */
    public boolean contains(String text)
    {
        if(name != null && name.toLowerCase().contains(text.toLowerCase()))
            return true;
        if(address != null && address.toLowerCase().contains(text.toLowerCase()))
            return true;
        if(description != null && description.toLowerCase().contains(text.toLowerCase()))
            return true;
        return false;
    }

    public FishingArea()
    {

    }

    public void setFishTypes(List<FishType> fishTypes)

    {
        this.fishTypes = fishTypes;
    }
    public List<FishType> getFishTypes()
    {
        return this.fishTypes;
    }
    /**
     * Joins fish type names with ", " and puts no separator before the first: [Carp, Pike] gives
     * "Carp, Pike", an empty list gives "", and a null list throws NullPointerException.
     */
    public String getFishTypesString()
    {
        String result = "";

        for(FishType fishType:fishTypes)
        {
            result += (result.isEmpty() ? "" : ", ") + fishType.getName();
        }
        return result;
    }
    /***************DATABASE***********/

    public void addFishingAreaToDb()
    {

        // Builds a handler from the application context and hands it this area to insert; which
        // fields are stored is up to that handler.
        FishingAreaDbHandler fishingAreaTableHelper = new FishingAreaDbHandler(EcoApplication.getContext());
        fishingAreaTableHelper.insert(this);
    }

    @Override
    protected Class getType()
    {
        return FishingArea.class;
    }

    public void updateFishingAreaInDb() {
        // Same pattern as the insert, but asks the handler to update the stored row for this area.
        FishingAreaDbHandler fishingAreaTableHelper = new FishingAreaDbHandler(EcoApplication.getContext());
        fishingAreaTableHelper.update(this);
    }

    /**
     * Walks the handler's queryAll cursor and builds a new FishingArea for each row, adding them
     * in cursor order to a new list; an empty table gives an empty list.
     */
    public static List<FishingArea> getFishingAreaFromDb()
    {

        FishingAreaDbHandler fishingAreaTableHelper = new FishingAreaDbHandler(EcoApplication.getContext());
        SQLiteDatabase db = DbOpenHelper.getInstance(EcoApplication.getContext()).getWritableDatabase();
        Cursor cursor = fishingAreaTableHelper.queryAll();
        List<FishingArea> arr = new ArrayList<>();
        while (cursor.moveToNext())
        {
            FishingArea fishingArea = new FishingArea();
            // The row id comes from the _id column and is set before the other fields.
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            fishingArea.setId(id);
            String name = cursor.getString(cursor.getColumnIndex("Name"));
            fishingArea.setName(name);
            String description = cursor.getString(cursor.getColumnIndex("Description"));
            fishingArea.setDescription(description);
            // A null or empty Lat value falls back to "0", so a row with no stored latitude loads
            // as 0; text that is not a number throws NumberFormatException from Double.valueOf.
            String latStr = cursor.getString(cursor.getColumnIndex("Lat"));
            if(latStr == null)
            {
                latStr = "0";
            }
            if(latStr.isEmpty())
            {
                latStr = "0";
            }
            Double lat = Double.valueOf(latStr);
            // Longitude uses the same fallback to "0" as latitude, so a row missing both loads at
            // 0,0.
            String lngStr =cursor.getString(cursor.getColumnIndex("Lng"));
            if(lngStr == null)
            {
                lngStr = "0";
            }
            if(lngStr.isEmpty())
            {
                lngStr = "0";
            }
            Double lng = Double.valueOf(lngStr);
            fishingArea.setLatLng(lat,lng);
            String photo = cursor.getString(cursor.getColumnIndex("Photo"));
            fishingArea.setPhoto(photo);
            // A stored flag of exactly 1 gives true; 0 or any other number gives false.
            int saltyFlag = cursor.getInt(cursor.getColumnIndex("IsFreshWater"));
            boolean isSaltyWater;
            if(saltyFlag == 1)
                isSaltyWater = true;
            else
                isSaltyWater = false;
            fishingArea.setSaltyWater(isSaltyWater);

            // Keeps the Fish column as raw CSV text; no FishType objects are built here.
            String fishTypeCsv = cursor.getString(cursor.getColumnIndex("Fish"));

            fishingArea.setFishTypesCsv(fishTypeCsv);

            String address = cursor.getString(cursor.getColumnIndex("Address"));
            fishingArea.setAddress(address);

            arr.add(fishingArea);
        }
        Log.d("wow", "woooow" + arr.size());
        // Closes the cursor once every row has been copied into the list.
        if(cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        // Releases the reference taken on the shared helper's database after reading; it stays
        // open for the other users of the same instance.
        db.close();
        return arr;
    }

    public void setFishTypesCsv(String fishTypeCsv) {
        this.fishTypesCsv = fishTypeCsv;
    }
    public String getFishTypesCsv() {
        return fishTypesCsv;
    }
    /**
     * Looks up one area by its row id through the handler's query; what comes back for an unknown
     * id depends on that handler.
     */
    public static FishingArea getFishingAreaById(long id)
    {
        FishingAreaDbHandler fishingAreaTableHelper = new FishingAreaDbHandler(EcoApplication.getContext());
        SQLiteDatabase db = DbOpenHelper.getInstance(EcoApplication.getContext()).getWritableDatabase();
        return fishingAreaTableHelper.query(id);
    }



}
