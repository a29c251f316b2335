/*
 * App-wide cache of poppers by local id; getInstance is synchronized, so concurrent first calls
 * cannot create two separate caches.
 */
package com.pellarel.eco_popper.framework.caches;

import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.models.Popper;

public class PopperCache extends BaseCache<Popper> {

    private static PopperCache instance;

    public static synchronized PopperCache getInstance() {
        if (instance == null) {
            instance = new PopperCache();
        }
        return instance;
    }
}
