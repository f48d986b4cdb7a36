package app.cache;

import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

import java.security.MessageDigest;

/** Pairs a {@link MessageDigest} with the object returned by {@link #getVerifier()}. */
public final class DigestKeyFactory implements FactoryPools.Poolable {
    public final MessageDigest digest;
    public final StateVerifier stateVerifier = new StateVerifier();

    public DigestKeyFactory(MessageDigest md) {
        this.digest = md;
    }

    /**
     * Returns the same verifier on every call; each factory owns its own verifier instance.
     */
    @Override
    public StateVerifier getVerifier() {
        return stateVerifier;
    }
}
