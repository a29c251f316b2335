package com.pellarel.eco_popper.framework.caches.abs;

import android.util.Log;

import com.pellarel.eco_popper.framework.models.abs.BaseModel;

import java.util.HashMap;

/**
 * Keeps the models of one type in memory by their local id, so a screen can find the object
 * another screen already holds.
 */
public abstract class BaseCache<T extends BaseModel> {

    private static final String TAG = "BaseCache";

    private final HashMap<Long, T> objects = new HashMap<>();

    public synchronized void addObject(T object) {
        // A model without a local id is skipped, because the map is keyed by that id.
        if (object == null || object.getId() == null) {
            return;
        }
        // A model saved again under the same id replaces the earlier object.
        objects.put(object.getId(), object);
        Log.d(TAG, getClass().getSimpleName() + " - addObject: " + object.getId());
    }

    /**
     * Null when no model with this id has been added.
     */
    public synchronized T getObjectById(long id) {
        return objects.get(id);
    }
}
