// Stand-in for Glide's size-bounded LRU cache com.bumptech.glide.util.LruCache (the library is an AAR): a working LRU
// over a LinkedHashMap in access order; entries past the size limit are evicted oldest first and
// handed to onItemEvicted.
package com.bumptech.glide.util;

import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

public class LruCache {
    private final LinkedHashMap<Object, Object> cache = new LinkedHashMap<>(100, 0.75f, true);
    private final long maxSize;
    private long currentSize;

    public LruCache(long size) {
        this.maxSize = size;
    }

    public int getSize(Object item) {
        return 1;
    }

    public void onItemEvicted(Object key, Object item) {
    }

    public synchronized Object get(Object key) {
        return cache.get(key);
    }

    public synchronized Object put(Object key, Object item) {
        int itemSize = getSize(item);
        if (itemSize >= maxSize) {
            onItemEvicted(key, item);
            return null;
        }
        Object old = cache.put(key, item);
        currentSize += itemSize;
        if (old != null) {
            currentSize -= getSize(old);
            if (old != item) {
                onItemEvicted(key, old);
            }
        }
        trimToSize(maxSize);
        return old;
    }

    public synchronized void trimToSize(long size) {
        Iterator<Map.Entry<Object, Object>> it = cache.entrySet().iterator();
        while (currentSize > size && it.hasNext()) {
            Map.Entry<Object, Object> last = it.next();
            it.remove();
            currentSize -= getSize(last.getValue());
            onItemEvicted(last.getKey(), last.getValue());
        }
    }
}
