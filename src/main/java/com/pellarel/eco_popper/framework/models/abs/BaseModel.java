package com.pellarel.eco_popper.framework.models.abs;

import com.pellarel.eco_popper.framework.caches.abs.BaseCache;

/**
 * Base of the models that have a local id (the database row) and a server id (a string). A model
 * that gets a local id is added to its cache, where getObjectById finds it.
 */
public abstract class BaseModel<T> {

    /**
     * Null until setId runs, and BaseCache skips a model that has none.
     */
    private Long id;
    private String idStr;

    /**
     * Must return the shared cache, because setId adds the model to it.
     */
    public abstract BaseCache getInstanceOfCache();

    protected abstract Class getType();

    public Long getId() {
        return id;
    }

    /**
     * Every setId also registers the model in its cache, replacing any object already cached under
     * that id.
     */
    public void setId(long id) {
        this.id = id;
        getInstanceOfCache().addObject(this);
    }

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }
}
