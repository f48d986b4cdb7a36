package com.bellaren.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bellaren.sdk.model.AdAsset;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds five captured values and serves as an on-demand download callback.
 */
public final class DownloadCompleteContinuation
  implements CacheManager.OnDemandDownloadCallback {
    /**
     * The timeout Runnable, an AtomicBoolean, an AdAsset, a ProgressDialog and an Activity.
     */
    public final Object owner;
    public final Object firstValue;
    public final Object secondValue;
    public final Object thirdValue;
    public final Object fourthValue;

    public DownloadCompleteContinuation(Object owner, Object firstValue, Object secondValue,
                                        Object thirdValue, Object fourthValue) {
        this.owner = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
    }

    @Override
    public void onDownloadComplete(boolean success, String result) {
        ProgressDialog progressDialog = (ProgressDialog) this.thirdValue;
        DonkeyAdSdk.handleDownloadComplete((Runnable) owner, (AtomicBoolean) firstValue,
                (AdAsset) secondValue, progressDialog, (Activity) fourthValue, success, result);
    }
}
