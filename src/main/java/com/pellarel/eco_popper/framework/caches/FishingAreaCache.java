/*
 * Holds fishing areas by local id in one app-wide instance; getInstance is synchronized, so
 * threads racing on first use still get the same cache.
 */
package com.pellarel.eco_popper.framework.caches;

import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.models.FishingArea;

public class FishingAreaCache extends BaseCache<FishingArea> {

    private static FishingAreaCache instance;

    public static synchronized FishingAreaCache getInstance() {
        if (instance == null) {
            instance = new FishingAreaCache();
        }
        return instance;
    }
}
