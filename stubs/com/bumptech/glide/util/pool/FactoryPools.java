// Stand-in for Glide's FactoryPools (the library is an AAR): only the poolable-object interface
// that app/cache touches.
package com.bumptech.glide.util.pool;

public final class FactoryPools {

    private FactoryPools() {
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }
}
