package com.syririo.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide object cache, to hand objects to the next activity by a key.
 */
public class DudeCache {

    private static final DudeCache sInstance = new DudeCache();

    private final ConcurrentHashMap<String, Object> mMap = new ConcurrentHashMap<String, Object>();

    public static DudeCache getIntance() {
        return sInstance;
    }

    public void put(String key, Object value) {
        mMap.put(key, value);
    }

    public Object get(String key) {
        return mMap.get(key);
    }
}
