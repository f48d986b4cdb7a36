package com.bellaren.sdk;

import com.bellaren.sdk.model.AdAsset;

import java.util.function.Predicate;

/**
 * Predicate that delegates the check of an asset to CacheManager.
 */
public final class AdAssetPredicate implements Predicate<AdAsset> {
    /**
     * Holds no state, so a single instance can be shared freely.
     */
    @Override
    public final boolean test(AdAsset asset) {
        return CacheManager.isInactiveNow(asset);
    }
}
