/*
 * Holds one recorded outing: creation time, location, media files, an optional cover photo and a
 * running average temperature. init() creates and stores a new session, adds it to UserManager's
 * current sessions and fills in its coordinates once LocManager reports them. Each persistence
 * call uses a new SessionsDbHandler. checkFiles drops media whose files are gone and stores the
 * change. checkMediaAndUpdate deletes the stored session when no media remain and updates it
 * otherwise. getMatchingSessionsTo checks all of UserManager's current sessions against a point,
 * not just this one.
 */
package com.pellarel.eco_popper.framework.models;

import android.location.Location;
import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.db.sessions.SessionsDbHandler;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.LocManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class Session {

    //TODO:: set the code in the right place according to mvc design. utility manager and services structure

    private long id;
    private long appId;
    private String name;
    private Date createdAt;
    private LatLngAddress latLngAddress;
    /**
     * A LinkedHashSet keeps insertion order, so getCoverPhoto falls back to the earliest added
     * image. Media equal under MediaModel's equals/hashCode are held once.
     */
    private LinkedHashSet<MediaModel> mediaFiles;
    private String coverPhoto;
    private int avrTemp;

    public boolean isShouldShowLocation() {
        return shouldShowLocation;
    }

    public void setShouldShowLocation(boolean shouldShowLocation) {
        this.shouldShowLocation = shouldShowLocation;
    }

    /**
     * Defaults to true until set otherwise.
     */
    private boolean shouldShowLocation = true;

    /**
     * Number of samples folded into avrTemp. It is reset to 1 whenever avrTemp is 0; setAvrTemp
     * does not change it.
     */
    private int numberOfTempValueCount;

    /**
     * In metres, matching Location.distanceTo in getMatchingSessionsTo.
     */
    public static final int MAX_DISTANCE_FROM_PROM = 500;


    public Session() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public LatLngAddress getLatLngAddress() {
        // Lazily created, so callers never get null.
        if (latLngAddress == null) latLngAddress = new LatLngAddress();
        return latLngAddress;
    }

    public void setLatLngAddress(LatLngAddress latLngAddress) {
        this.latLngAddress = latLngAddress;
    }

    public LinkedHashSet<MediaModel> getMediaFiles() {
        if (mediaFiles == null) mediaFiles = new LinkedHashSet<>();
        return mediaFiles;
    }

    public void setMediaFiles(LinkedHashSet<MediaModel> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public Session load() {
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        return handler.query(getId());
    }

    public Session getSessionById(long id) {
        // Returns the stored session for the given id; this instance is not changed.
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        return handler.query(id);
    }

    public void update() {
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        handler.update(this);
    }

    public void checkMediaAndUpdate() {
        Log.d("wowLive", "checkMediaAndUpdate");
        // A session with no media is deleted from storage rather than updated.
        if (getMediaFiles() == null || getMediaFiles().isEmpty()) {
            //NO MEDIA
            delete();
        } else {
            update();
        }
    }

    public void delete() {
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        handler.delete(getId());
    }

    public void deleteAll() {
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        handler.deleteAll();
    }

    /**
     * id and appId both take the creation time in milliseconds, so two sessions created in the
     * same millisecond share an id. The insert runs before the location request, so the callback's
     * update() follows the insert. Returns this for chaining.
     */
    public Session init() {
        Log.d("wowLive", "new Session init");
        AnalyticsManager.getInstance().logEvent("eco_session_created");
        createdAt = new Date();
        latLngAddress = new LatLngAddress();
        id = createdAt.getTime();
        appId = createdAt.getTime();
        SessionsDbHandler handler = new SessionsDbHandler(EcoApplication.getContext());
        handler.insert(this);
        UserManager.getInstance().getCurrentSessions().add(this);

        // The location arrives asynchronously. The callback writes lat/lng into this session's
        // latLngAddress and then saves again.
        LocManager.getInstance().getCurrentLatLng(EcoApplication.getContext(), new TAction<LatLng>() {
            @Override
            public Boolean execute(LatLng latLng) {
                latLngAddress.setLat(latLng.getLatitude());
                latLngAddress.setLng(latLng.getLongitude());
                update();
                return null;
            }
        });
        return this;
    }

    /**
     * Drops media whose file no longer exists on disk. It stores the session only if at least one
     * file was dropped.
     */
    public void checkFiles() {
        if (getMediaFiles() == null || getMediaFiles().isEmpty()) return;
        boolean isUpdated = false;
        ArrayList<MediaModel> missingFiles = new ArrayList<>();

        for (MediaModel m : getMediaFiles()) {
            if (m == null || m.getPath() == null) continue;

            File file = new File(m.getPath().replace("file://", ""));
            if (!file.exists()) {
                m.delete();
                isUpdated = true;
                missingFiles.add(m);
                // Clears a cover that pointed at the missing file. getCoverPhoto picks a new one
                // on its next call.
                if (getCoverPhoto() != null && getCoverPhoto().equals(m.getPath()))
                    setCoverPhoto(null);
            }
        }

        if (isUpdated) {
            // Removal happens after the loop, because removing from the set while iterating it
            // throws ConcurrentModificationException.
            for (MediaModel missing : missingFiles) {
                mediaFiles.remove(missing);
            }
            update();
        }
    }

    public String getCoverPhoto() {
        // When no cover is set, picks the first IMAGE in insertion order and caches it. It returns
        // null if there is none.
        if (coverPhoto == null && mediaFiles != null)
            for (MediaModel m : mediaFiles) {
                if (m != null && m.getType() == MediaModel.IMAGE) {
                    coverPhoto = m.getPath();
                    break;
                }
            }
        return coverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public int getAvrTemp() {
        return avrTemp;
    }

    public void setAvrTemp(int avrTemp) {
        this.avrTemp = avrTemp;
    }

    public void updateTemp(double temp) {
        // Keeps an integer running mean, and 0 is treated as "no samples yet". For example,
        // avrTemp 20 with count 1 and temp 23.7 gives 20 + 23 = 43, count 2, so avrTemp becomes
        // 21. A true average of exactly 0 restarts the count.
        if (avrTemp == 0) {
            avrTemp = (int) temp;
            numberOfTempValueCount = 1;
        } else {
            long sum = (avrTemp * numberOfTempValueCount) + ((int) temp);
            numberOfTempValueCount++;
            avrTemp = (int) (sum / numberOfTempValueCount);
        }
    }

    public void addMedia(MediaModel mediaModel) {
        if (mediaFiles == null) mediaFiles = new LinkedHashSet<>();
        mediaFiles.add(mediaModel);
    }

    public ArrayList<MediaModel> getPhotosMediaFiles() {
        if (mediaFiles == null || mediaFiles.isEmpty()) return new ArrayList<>();
        ArrayList<MediaModel> pictureFiles = new ArrayList<>();
        for (MediaModel m : mediaFiles) {
            if (m.getType() == MediaModel.IMAGE)
                pictureFiles.add(m);
        }
        return pictureFiles;
    }

    public ArrayList<MediaModel> getVideosMediaFiles() {
        if (mediaFiles == null || mediaFiles.isEmpty()) return new ArrayList<>();
        ArrayList<MediaModel> movieFiles = new ArrayList<>();
        for (MediaModel m : mediaFiles) {
            if (m.getType() == MediaModel.VIDEO)
                movieFiles.add(m);
        }
        return movieFiles;
    }

    /**
     * Returns the current sessions whose stored coordinates lie within MAX_DISTANCE_FROM_PROM
     * metres of promLocation. An empty list means none are close enough.
     */
    public List<Session> getMatchingSessionsTo(LatLng promLocation) {

        List<Session> currentSessions = UserManager.getInstance().getCurrentSessions();
        List<Session> sessionsToAdd = new ArrayList<Session>();
        Location promLoc = new Location("point A");
        promLoc.setLatitude(promLocation.getLatitude());
        promLoc.setLongitude(promLocation.getLongitude());

        for(Session s : currentSessions) {
            Location sessionLoc = new Location("point B");
            sessionLoc.setLatitude(s.getLatLngAddress().getLat());
            sessionLoc.setLongitude(s.getLatLngAddress().getLng());

            if(promLoc.distanceTo(sessionLoc) < MAX_DISTANCE_FROM_PROM) {
                sessionsToAdd.add(s);
            }
        }
        return sessionsToAdd;
    }
}
