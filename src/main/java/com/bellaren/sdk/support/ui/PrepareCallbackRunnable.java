package com.bellaren.sdk.support.ui;

public final class PrepareCallbackRunnable implements Runnable {

    public final int kind;
    public final SupportImagePicker.PrepareCallback callback;
    public final boolean isPdf;

	public PrepareCallbackRunnable(SupportImagePicker.PrepareCallback callback, boolean isPdf, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.isPdf = isPdf;
    }

    @Override
    public final void run() {
        // Kind 0 is the over-cap result and reports tooBigEvenAfterDownscale as true. Any other
        // kind is the exception path.
        switch (kind) {
            case 0:
                SupportImagePicker.notifyTooBig(callback, isPdf);
                return;
            default:
                SupportImagePicker.notifyFailed(callback, isPdf);
        }
    }
}
