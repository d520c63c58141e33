/*
 * Process-wide concurrent map that collects entries for the performance daemon, which counts and
 * empties it each period.
 */
package tech.brisavik.pc.pusher.task;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TaskPerformanceMeasuringCache {

    private final ConcurrentMap<String, long[]> CACHE = new ConcurrentHashMap<>();

    /**
     * A repeated key overwrites its entry, so it counts once in sizeOf.
     */
    public void putInCache(String key, long[] value) {
        CACHE.put(key, value);
    }

    public void clearCache() {
        CACHE.clear();
    }

    public int sizeOf() {
        return CACHE.size();
    }
}
