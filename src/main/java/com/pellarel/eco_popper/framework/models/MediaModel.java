/*
 * Describes an image or video by path, type, owning session id and creation date, and persists it
 * through MediaDbHandler, creating a new handler on every call. The path acts as the key: load and
 * delete pass it to the handler, and equals and hashCode compare only paths. The isFromApp flag
 * decides whether delete also removes the file from storage.
 */
package com.pellarel.eco_popper.framework.models;

import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.db.mediaFiles.MediaDbHandler;

import java.io.File;
import java.util.Date;

public class MediaModel {

    /**
     * Values for type; nothing here rejects other ints.
     */
    public static final int IMAGE = 0;
    public static final int VIDEO = 1;
    private Long sessionId;
    private String path;
    private int type = IMAGE;
    private Date createdAt;

    public boolean isFromApp()
    {
        return isFromApp;
    }

    private boolean isFromApp = true;

    public MediaModel(String path,int type)
    {
        this.path = path;
        this.type = type;
        this.isFromApp = true;
    }

    /**
     * Passing false keeps delete from removing the file on disk; only the database row is removed.
     */
    public MediaModel(String path,int type,boolean isFromApp)
    {
        this(path,type);
        this.isFromApp = isFromApp;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void insert() {
        MediaDbHandler table = new MediaDbHandler(EcoApplication.getContext());
        table.insert(this);
    }

    /**
     * Returns the handler's result for this path as a separate object; this instance is not filled
     * in.
     */
    public MediaModel load()
    {
        MediaDbHandler table = new MediaDbHandler(EcoApplication.getContext());
        return table.query(getPath());
    }

    public void update() {
        MediaDbHandler table = new MediaDbHandler(EcoApplication.getContext());
        table.update(this);
    }

    public void delete() {
        MediaDbHandler table = new MediaDbHandler(EcoApplication.getContext());
        table.delete(getPath());
        if(isFromApp) {
            File file = new File(getPath().replace("file://", ""));
            boolean deleted = file.delete();
            Log.d("deleteFile", "was the file deleted? " + deleted);
        }
    }

    /**
     * Clears the whole media table through the handler; the result does not depend on this
     * instance's fields.
     */
    public void deleteAll()
    {
        MediaDbHandler table = new MediaDbHandler(EcoApplication.getContext());
        table.deleteAll();
    }


    @Override
    public int hashCode()
    {
        if(path == null) {
            return 0;
        }
        return path.hashCode();
    }

    /**
     * Equality by exact class and path; models with a null path never compare equal, and hashCode
     * gives 0 for them.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || getClass() != obj.getClass())
            return false;
        if (this.path == null || ((MediaModel)obj).getPath() == null)
            return false;
        return this.path.equals(((MediaModel)obj).getPath());
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
