package app.cache;

import disk.Writer;
import com.bumptech.glide.load.Key;

import java.io.File;

/**
 * Interface to write and read entries of a disk cache.
 */
public interface DiskCache {
    /**
     * Get a {@link File} with content in cache referenced by an item {@link Key}.
     */
    File getFile(Key key);

    /**
     * Write content in the cache as referenced by an item {@link Key}.
     */
    void write(Key key, Writer writer);
}
