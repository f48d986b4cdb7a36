package com.bellaren.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bellaren.sdk.model.AdAsset;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import callbacks.AdShowCallback;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds five captured values and serves both as an on-demand download callback
 * and as a task continuation; each use reads the values as its own types.
 */
public final class DownloadCompleteContinuation
  implements CacheManager.OnDemandDownloadCallback, Continuation {
    /**
     * The meaning of each field depends on which interface the instance serves. As a download
     * callback they are an AdShowCallback, an AtomicBoolean, an AdAsset, a ProgressDialog and an
     * Activity. As a continuation they are a ConfigFetchHandler, two Tasks, a Date and a Map.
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
        // The casts throw ClassCastException if this instance was built for the continuation use.
        ProgressDialog progressDialog = (ProgressDialog) this.thirdValue;
        DonkeyAdSdk.handleDownloadComplete((AdShowCallback) owner, (AtomicBoolean) firstValue,
                (AdAsset) secondValue, progressDialog, (Activity) fourthValue, success, result);
    }

    @Override
    public Object then(Task task) {
        // Here thirdValue must be a Date. An instance built as a download callback fails this
        // cast.
        Date date = (Date) this.thirdValue;
        return ConfigFetchHandler.a((ConfigFetchHandler) owner, (Task) firstValue, (Task) secondValue,
                date, (Map) fourthValue, task);
    }
}
