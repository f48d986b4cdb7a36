package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import engine.MemoryCache;
import com.bumptech.glide.load.engine.Resource;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class LruPoolTest {
    private static Resource sized(int size) {
        return () -> size;
    }

    @Test
    public void theLeastRecentlyUsedResourceGoesToTheRecyclerWhenFull() {
        List<Resource> recycled = new ArrayList<>();
        LruPool lru = new LruPool(10);
        lru.pool = new MemoryCache();
        lru.pool.recycler = (resource, force) -> recycled.add(resource);
        Resource a = sized(4);
        Resource b = sized(4);
        Resource c = sized(4);
        lru.put("a", a);
        lru.put("b", b);
        lru.get("a");
        lru.put("c", c);
        assertEquals(1, recycled.size());
        assertSame(b, recycled.get(0));
        assertNull(lru.get("b"));
        assertSame(a, lru.get("a"));
    }

    @Test
    public void withoutAPoolEvictedResourcesAreDropped() {
        LruPool lru = new LruPool(4);
        lru.put("a", sized(3));
        lru.put("b", sized(3));
        assertNull(lru.get("a"));
    }
}
