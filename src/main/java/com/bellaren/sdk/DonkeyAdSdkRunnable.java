package com.bellaren.sdk;

import com.bellaren.sdk.model.AdAsset;

/**
 * Runnable that passes an asset and a placement string to one of three
 * DonkeyAdSdk notifications, chosen by kind.
 */
public final class DonkeyAdSdkRunnable implements Runnable {
    public final int kind;
    public final AdAsset asset;
    public final String placement;

    public DonkeyAdSdkRunnable(AdAsset asset, String placement, int kind) {
        this.kind = kind;
        this.asset = asset;
        this.placement = placement;
    }

    @Override
    public final void run() {
        // Kind 0 reports the ad as shown, 1 as clicked, and anything else as closed. Asset and
        // placement are passed unchanged.
        switch (kind) {
            case 0:
                DonkeyAdSdk.notifyAdShown(asset, placement);
                return;
            case 1:
                DonkeyAdSdk.notifyAdClicked(asset, placement);
                return;
            default:
                DonkeyAdSdk.notifyAdClosed(asset, placement);
                return;
        }
    }
}
