package app.cache;

import engine.MemoryCache;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.LruCache;

/** An LRU cache of {@link Resource Resources}; evicted entries are handed to the recycler of {@link #pool}. */
public final class LruPool extends LruCache {

    public MemoryCache pool;

    @Override
    public void onItemEvicted(Object key, Object item) {
        // Evicted resources go to the pool's recycler; with no pool set, they are dropped.
        Resource resource = (Resource) item;
        if (pool != null && resource != null) {
            pool.recycler.recycle(resource, true);
        }
    }

    public LruPool(long size) {
        super(size);
    }

    @Override
    public int getSize(Object item) {
        // A null entry still counts as 1 toward the size limit.
        Resource resource = (Resource) item;
        return (resource == null ? 1 : resource.getSize());
    }
}
