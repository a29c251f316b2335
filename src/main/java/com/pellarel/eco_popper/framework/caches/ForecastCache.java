/*
 * Holds forecasts by local id in one app-wide instance; getInstance is synchronized, so threads
 * racing on first use still get the same cache.
 */
package com.pellarel.eco_popper.framework.caches;

import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.models.Forecast;

public class ForecastCache extends BaseCache<Forecast> {

    private static ForecastCache instance;

    public static synchronized ForecastCache getInstance() {
        if (instance == null) {
            instance = new ForecastCache();
        }
        return instance;
    }
}
