package com.bellaren.sdk;

/**
 * Runnable that notifies an OnDemandDownloadCallback with a message, through
 * one of two CacheManager notifications chosen by kind.
 */
public final class CacheCallbackStringRunnable implements Runnable {
    public final int kind;
    public final CacheManager.OnDemandDownloadCallback callback;
    public final String message;

    public CacheCallbackStringRunnable(CacheManager.OnDemandDownloadCallback callback, String message, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 reports success and any other value failure. The message is forwarded as given,
        // null included.
        switch (kind) {
            case 0:
                CacheManager.notifySuccess(callback, message);
                return;
            default:
                CacheManager.notifyFailure(callback, message);
                return;
        }
    }
}
