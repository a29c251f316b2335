/*
 * Represents one popper device and links it to local storage, a background registration job and a
 * fixed set of display text chosen by color. Each persistence method builds a new PoppersDbHandler
 * from the application context and passes it this object, its id or its MAC address.
 * registerPopper copies the device fields into job extras and schedules RegisterPopperJob through
 * JobScheduler. Most display getters normalise the color the same way: they lower-case it and turn
 * underscores into spaces, then switch on the result. So "RED_HEAD" and "red head" give the same
 * name, text and image.
 */
package com.pellarel.eco_popper.framework.models;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PersistableBundle;
import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.caches.PopperCache;
import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.db.myPoppers.PoppersDbHandler;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.jobs.RegisterPopperJob;
import com.pellarel.eco_popper.framework.managers.RemoteConfigManager;
import com.pellarel.eco_popper.framework.models.abs.BaseModel;
import com.pellarel.eco_popper.framework.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * getInstanceOfCache and getType near the end supply the cache singleton and class object for the
 * BaseModel hooks they override.
 */
public class Popper extends BaseModel<Popper>  {

    private long id;
    private String createdAt;
    private String name;
    private String color;
    /**
     * Starts as "", and getMacAddress also maps a later null or empty value to "", so lookups by
     * MAC never receive null.
     */
    private String macAddress = "";
    private String exSerialNumber;
    private String pcbSerialNumber;
    private String mcuVersion;
    private String firmwareVersion;
    private String popperId;
    private String updatedAt;


    public Popper() {

    }

    public void insert() {
        // Same effect as addPopperToDb: both hand this object to a new handler's insert.
        PoppersDbHandler handler = new PoppersDbHandler(EcoApplication.getContext());
        handler.insert(this);
    }

    //TODO:: question abut the id..what is the id we use to query from the table?
    public Popper load() {
        // Callers must use the returned Popper; this method assigns nothing to this instance's own
        // fields.
        PoppersDbHandler handler = new PoppersDbHandler(EcoApplication.getContext());
        return handler.query(getId());
    }

    public void delete() {
        PoppersDbHandler handler = new PoppersDbHandler(EcoApplication.getContext());
        handler.delete(getId());
    }

    public void deleteAll() {
        PoppersDbHandler handler = new PoppersDbHandler(EcoApplication.getContext());
        handler.deleteAll();
    }

    public void addPopperIfNewToDbElseUpdate() {
        // Looks the popper up by getMacAddress(), which is "" when no MAC is set.
        PoppersDbHandler handler = new PoppersDbHandler(EcoApplication.getContext());
        Popper existingPopper = handler.queryByMac(getMacAddress());
        // No match means this object is inserted. A match whose stored color is empty is also
        // passed to insert so the color gets stored. A match that already has a color is left
        // untouched.
        if (existingPopper != null) {
            //this is already backend cached popper - continue
            if (TextUtil.isEmpty(existingPopper.getColor())) {
                //color - for some reason only the color is update as well
                handler.insert(this);
            }
        } else {
            //this is new popper so store it
            handler.insert(this);
        }
    }

    public void registerPopper(Context context) {

        Log.d("wowRegister" , "registration color : " + getColor());
        Log.d("wowRegister" , "registration mac : " + getMacAddress());

        // Registration is deferred to RegisterPopperJob rather than done here, so this method
        // returns once the job is queued.
        ComponentName serviceName = new ComponentName(context,RegisterPopperJob.class);


        // The values travel to the job under these key names. Name, id and popperId are not
        // included.
        PersistableBundle extras = new PersistableBundle();
        extras.putString( "color" , getColor() );
        extras.putString( "created" , getCreatedAt() );
        extras.putString( "exteralSerialNumber" , getExSerialNumber() );
        extras.putString( "firmwareVersion" , getFirmwareVersion() );
        extras.putString( "macAddress" , getMacAddress() );
        extras.putString( "mcuVersion" , getMcuVersion() );
        extras.putString( "pcbSerialNumber" , getPcbSerialNumber() );


        // Job id 1 is fixed; with JobScheduler, scheduling again replaces any pending job with the
        // same id instead of adding a second one. The job runs only on a network that is not
        // roaming.
        JobInfo jobInfo = new JobInfo.Builder(1,serviceName)
                .setRequiresCharging( false )
                .setRequiredNetworkType( JobInfo.NETWORK_TYPE_NOT_ROAMING )
                .setExtras( extras )
                .build();


        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule returns RESULT_SUCCESS or RESULT_FAILURE. Either way the outcome is only
        // logged; the caller gets no result.
        int result = scheduler.schedule(jobInfo);

        if(result == JobScheduler.RESULT_SUCCESS){
            Log.d("wowRegister","Job scheduled!");
        }else{
            Log.d("wowRegister","Job not scheduled");
        }

    }

    public static List<Popper> getMyPoppersFromDb(){
        // Builds one Popper per row returned by queryAll(), reading columns by name. An empty
        // table gives an empty list. popperId and updatedAt are not read, so they stay null on the
        // returned objects.
        PoppersDbHandler poppersDbHandler = new PoppersDbHandler(EcoApplication.getContext());

        // localDatabase serves only the close() at the end, which runs after the cursor is closed.
        SQLiteDatabase localDatabase = DbOpenHelper.getInstance(EcoApplication.getContext()).getWritableDatabase();
        Cursor data = poppersDbHandler.queryAll();
        List<Popper> myPoppers = new ArrayList<>();

        while(data.moveToNext()){

            Popper p =new Popper();

            // The "_id" column feeds setId, the id that load() and delete() later pass to the
            // handler.
            p.setId(data.getLong(data.getColumnIndex("_id")));
            p.setName(data.getString(data.getColumnIndex("name")));
            p.setCreatedAt(data.getString(data.getColumnIndex("created")));
            p.setMacAddress(data.getString(data.getColumnIndex("macAddress")));
            p.setColor(data.getString(data.getColumnIndex("color")));
            // Column names here ("exSerialNum", "pcbSerialNum", "created") differ from the extras
            // keys in registerPopper.
            p.setExSerialNumber(data.getString(data.getColumnIndex("exSerialNum")));
            p.setPcbSerialNumber(data.getString(data.getColumnIndex("pcbSerialNum")));
            p.setMcuVersion(data.getString(data.getColumnIndex("mcuVersion")));
            p.setFirmwareVersion(data.getString(data.getColumnIndex("firmwareVersion")));
            myPoppers.add(p);
        }
        Log.d("wow" , "woooow" + myPoppers.size());

        if(data != null && !data.isClosed()){
            data.close();
        }

        localDatabase.close();
        return myPoppers;

    }

    public void addPopperToDb(){
        PoppersDbHandler poppersDbHandler = new PoppersDbHandler(EcoApplication.getContext());
        poppersDbHandler.insert(this);
    }
    public String getName() {
        // A null or empty name falls back to a name derived from the color. For example, name ""
        // with color "FIRE_TIGER" gives "Fire Tiger", and an unlisted color gives "UNKNOWN".
        if (!TextUtil.isEmpty(name)) {
            return name;
        } else {
            return getOfflineName();
        }
    }

    public void setName(String name) {
        this.name = name;

    }

    public String getColor() {
        // Never returns null, so the switch methods below can call toLowerCase on it without a
        // check.
        return color != null ? color : "";
    }

    public void setColor(String color) {
        this.color = color;

    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;

    }

    public String getExSerialNumber() {
        return exSerialNumber;
    }

    public void setExSerialNumber(String exSerialNumber) {
        this.exSerialNumber = exSerialNumber;

    }

    public String getMacAddress() {
        return TextUtil.isEmpty(macAddress) ? "": macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;

    }

    public String getMcuVersion() {
        return mcuVersion;
    }


    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;

    }

    public String getPcbSerialNumber() {
        return pcbSerialNumber;
    }


    //TODO:: take it to textUtil
    public String getShortMacAddress(){
        // Returns the last four characters of the MAC with colons removed. For example,
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then "EEFF". An empty MAC gives "". The
        // substring needs at least four characters left after the colons are stripped.
        String shortMac = "";
        if(!TextUtil.isEmpty(getMacAddress())){
            String macNoColons = getMacAddress().replace(":","");
            shortMac = macNoColons.substring(macNoColons.length()-4, macNoColons.length());
        }
        return shortMac;
    }

    public void setPcbSerialNumber(String pcbSerialNumber) {
        this.pcbSerialNumber = pcbSerialNumber;

    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;

    }

    public String getPopperId() {
        return popperId;
    }

    public void setPopperId(String popperId) {
        this.popperId = popperId;

    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;

    }

    @Override
    public BaseCache getInstanceOfCache() {
        // The popper cache is a shared singleton, so every Popper returns the same instance.
        return PopperCache.getInstance();
    }


    @Override
    protected Class getType() {
        return Popper.class;
    }

    /**
     * Maps the eight known normalised colors to title-case display names. An empty or unlisted
     * color returns "UNKNOWN".
     */
    private String getOfflineName() {
        if(!TextUtil.isEmpty(getColor())){
            // For example, "GOLDEN_SHINER" becomes "golden shiner" and matches the case that
            // returns "Golden Shiner".
            switch (getColor().toLowerCase().replace("_", " ")) {
                case "red head":
                    return "Red Head";
                case "fire tiger":
                    return "Fire Tiger";
                case "gray storm":
                    return "Gray Storm";
                case "john silver":
                    return "John Silver";
                case "blue strike":
                    return "Blue Strike";
                case "frogger":
                    return "Frogger";
                case "golden shiner":
                    return "Golden Shiner";
                case "perch":
                    return "Perch";
                default:
                    break;
            }

        }
        return "UNKNOWN";
    }

    //TODO:: combine this to a getOfflineInstruction and get the description and whats best in in with the info
    public String getPopperDescription(){

        // Long descriptive text per color. There is no empty-color guard here; getColor()
        // returning "" simply matches no case and falls through to "".
        switch (getColor().toLowerCase().replace("_", " ")) {
            case "red head":
                return "A red head, white body and vivid red side bars has been a popular lure color for centuries. This one just plain works in a wide variety of situations in both fresh and salt water.\n" +
                        "It’s especially productive in low-light conditions.";
            case "blue strike":
                return "With its’ vibrant blue coloration, Blue Strike is an ideal choice for nearly any saltwater gamefish that feed on mullet,\n" +
                        "pilchards, sardines or other similar prey species.\n" +
                        "Give it a cast and hang on!";
            case "fire tiger":
                return "It’s a color combination that’s been proven around the world and we’ve introduced it to the patented Eco-Popper series.\n " +
                        "Fire Tiger works in both fresh and salt water for a wide variety of species. It’s also effective at night so give it a try the next time you’re on the water after the sun sets.";
            case "frogger":
                return "Freshwater gamefish are attracted to a variety of prey including frogs. Freshwater Sunny/clear to overcast; Clear to slightly off- Bass Hopping from pad to pad or swimming across a lake\n" +
                        "or river, frogs are irresistible to bass and so this one’s a dead ringer.\n" +
                        "Toss it on the edge of heavy cover, give it a few pops and the bass will home right in on it.";

            case "golden shiner":
                return "Another top pick for the freshwater angler, this one looks just like a shiner, the top forage fish for just about any species of bass around the world.\n" +
                        "It works best in bright, sunny conditions but don’t be afraid to use this early in the morning too.";

            case "gray storm":
                return "Some days the fish show a preference for dark lures and that’s where Gray Storm comes in. Reach for this one in either fresh or salt water situations when the sun is directly\n" +
                        "overhead—the lure’s dark underside is silhouetted on the surface when viewed by predators swimming below.";

            case "john silver":
                return "With its bright silver sides and dark counter-shading, the Silver Swimmer gives the appearance of a fleeing baitfish,even in off-color water conditions. It’s a top performer for just about anything that swims in either salt or fresh water.\n" +
                        "If you choose just one color, pick the Silver Swimmer.";

            case "perch":
                return "This model perfectly imitates one of many species of freshwater perch that are a favorite forage fish for gamefish like bass, musky, pike and many others. With a dark\n" +
                        "back and side bars, green and yellow sides and underside, it’s a superb illusion for those hard-to-fool trophies. ";
        }

        return "";
    }

    public String getWorksBestIn(){
    // Groups colors by water type: four colors give both fresh and salt, blue strike gives
    // saltwater, and three give freshwater. Any other color gives "".
    switch (getColor().toLowerCase().replace("_", " ")) {
        case "red head":
        case "fire tiger":
        case "gray storm":
        case "john silver":
            return "Fresh and Salt Water";

        case "blue strike":
            return "Saltwater";

        case "frogger":
        case "golden shiner":
        case "perch":
            return "Freshwater";
    }

    return "";
    }

    public String getWeatherConditions(){
        // Same normalised switch as the other catalogue getters. Unlisted colors return "".
        switch (getColor().toLowerCase().replace("_", " ")) {
            case "red head":
            case "fire tiger":
                return "All, including evenings";
            case "blue strike":
                return "Sunny, bright days";
            case "frogger":
                return "Sunny/clear to overcast, sunrise and sunset hours";
            case "golden shiner":
                return "Sunny/clear to slightly overcast; early mornings";
            case "gray storm":
                return "Bright/sunny to overcast; evenings";
            case "john silver":
                return "All";
            case "perch":
                return "All types";

        }

        return "";

    }

    public String getWaterClarity(){
        // Fire tiger and gray storm share "All", and the three freshwater colors share one answer.
        // Unlisted colors return "".
        switch (getColor().toLowerCase().replace("_", " ")) {
            case "red head":
                return "Clear to dark/stained";

            case "blue strike":
                return "Clear to off-color/stained";

            case "fire tiger":
            case "gray storm":
                return "All";

            case "john silver":
                return "Clear to off-color";

            case "frogger":
            case "golden shiner":
            case "perch":
                return "Clear to slightly off-color";

        }
        return "";
    }

    public String getTargetSpecies(){
        // Case groups match those in getWorksBestIn, so a color's species list lines up with its
        // water type.
        switch (getColor().toLowerCase().replace("_", " ")) {

            case "red head":
            case "fire tiger":
            case "gray storm":
            case "john silver":
                return "All";

            case "blue strike":
                return "Striped bass, bluefish, red drum, spotted seatrout, albacore and small tarpon";

            case "frogger":
            case "golden shiner":
            case "perch":
                return "Bass (largemouth, smallmouth, striped), pike, pickerel, and muskellunge";

        }
        return "";
    }

    public int getImgOffline(){
        // Returns a drawable resource id. An empty color and any unlisted color both give
        // missing_popper, so the explicit "" case gives the same result as the fallback.
        switch (getColor().toLowerCase().replace("_", " ")) {
            case "red head":
                return R.drawable.redhead_big;
            case "blue strike":
                return R.drawable.bluestrike;
            case "fire tiger":
                return R.drawable.firetiger;
            case "frogger":
                return R.drawable.frogger;
            case "golden shiner":
                return R.drawable.goldenshiner;
            case "perch":
                return R.drawable.perch;
            case "gray storm":
                return R.drawable.graystorm;
            case "john silver":
                return R.drawable.johnsilver;
            case "":
                return R.drawable.missing_popper;
        }
        return R.drawable.missing_popper;//TODO:: change that
    }

    public String getImgUrl(){
        // Passes the raw color, without the lower-case and underscore normalisation used above, to
        // RemoteConfigManager.
        return RemoteConfigManager.getInstance().getImgUrl(getColor());
    }
}
