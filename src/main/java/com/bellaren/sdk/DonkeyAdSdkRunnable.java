package com.bellaren.sdk;

import com.bellaren.sdk.model.AdAsset;

/**
 * Runnable that passes an asset and its impression hash to one of three
 * DonkeyAdSdk notifications, chosen by kind.
 */
public final class DonkeyAdSdkRunnable implements Runnable {
    public final int kind;
    public final AdAsset asset;
    public final String impressionHash;

    public DonkeyAdSdkRunnable(AdAsset asset, String impressionHash, int kind) {
        this.kind = kind;
        this.asset = asset;
        this.impressionHash = impressionHash;
    }

    @Override
    public final void run() {
        // Kind 0 reports the ad as shown, 1 as clicked, and anything else as closed. Asset and
        // impression hash are passed unchanged.
        switch (kind) {
            case 0:
                DonkeyAdSdk.notifyAdShown(asset, impressionHash);
                return;
            case 1:
                DonkeyAdSdk.notifyAdClicked(asset, impressionHash);
                return;
            default:
                DonkeyAdSdk.notifyAdClosed(asset, impressionHash);
                return;
        }
    }
}
