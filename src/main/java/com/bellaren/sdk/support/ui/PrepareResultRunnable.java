/*
 * Holds a deferred action whose untyped target and payload are cast in run() to the types its kind
 * expects; SupportImagePicker.prepare posts kind 0 on the main thread with its callback and
 * finished attachment.
 */
package com.bellaren.sdk.support.ui;

public final class PrepareResultRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

	public PrepareResultRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SupportImagePicker.deliverReady((SupportImagePicker.PrepareCallback) target,
                        (SupportImagePicker.PreparedAttachment) payload);
                return;
            // Every nonzero kind takes this branch, so target must be a SupportFAQActivity and
            // payload a String or the casts throw ClassCastException.
            default:
                SupportFAQActivity.runSearch((SupportFAQActivity) target, (String) payload);
        }
    }
}
