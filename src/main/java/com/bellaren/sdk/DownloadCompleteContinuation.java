/*
 * Adapts DonkeyAdSdk.handleDownloadComplete to the OnDemandDownloadCallback interface. It captures
 * five values at construction and, when the download reports completion, forwards them with the
 * success flag and result string. Only references are stored, so the AtomicBoolean, dialog and
 * activity seen at completion are the same objects the creator holds.
 */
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
    public final Runnable timeoutRunnable;
    public final AtomicBoolean loadingHandled;
    public final AdAsset asset;
    public final ProgressDialog loadingDialog;
    public final Activity activity;

    public DownloadCompleteContinuation(Runnable timeoutRunnable, AtomicBoolean loadingHandled,
                                        AdAsset asset, ProgressDialog loadingDialog, Activity activity) {
        this.timeoutRunnable = timeoutRunnable;
        this.loadingHandled = loadingHandled;
        this.asset = asset;
        this.loadingDialog = loadingDialog;
        this.activity = activity;
    }

    @Override
    public void onDownloadComplete(boolean success, String result) {
        // The five captured values go first, in constructor order, and the two callback arguments
        // last.
        DonkeyAdSdk.handleDownloadComplete(timeoutRunnable, loadingHandled,
                asset, loadingDialog, activity, success, result);
    }
}
