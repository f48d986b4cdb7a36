package app.cache;

import pooling.ObjectPool;
import pooling.Poolable;

import java.security.MessageDigest;

/** Pairs a {@link MessageDigest} with the object returned by {@link #getPool()}. */
public final class DigestKeyFactory implements Poolable {
    public final MessageDigest digest;
    public final ObjectPool pool = new ObjectPool();

    public DigestKeyFactory(MessageDigest md) {
        this.digest = md;
    }

    /**
     * Returns the same pool on every call; each factory owns its own pool instance.
     */
    @Override
    public ObjectPool getPool() {
        return pool;
    }
}
