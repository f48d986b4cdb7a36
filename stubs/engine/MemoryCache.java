// Stand-in for the image library's memory cache (the library is an AAR): only the recycler that
// app/cache/LruPool hands evicted resources to.
package engine;

import com.bumptech.glide.load.engine.Resource;

public class MemoryCache {
    public interface Recycler {
        void recycle(Resource resource, boolean forceNextFrame);
    }

    public Recycler recycler;
}
