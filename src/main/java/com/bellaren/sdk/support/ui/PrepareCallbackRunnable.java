package com.bellaren.sdk.support.ui;

public final class PrepareCallbackRunnable implements Runnable {

    public final int kind;
    public final SupportImagePicker.PrepareCallback callback;
    public final boolean flag;

	public PrepareCallbackRunnable(SupportImagePicker.PrepareCallback callback, boolean flag, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Kind 0 is the over-cap result and reports tooBigEvenAfterDownscale as true. Any other
        // kind is the exception path. The flag carries isPdf.
        switch (kind) {
            case 0:
                SupportImagePicker.notifyFailureFatal(callback, flag);
                return;
            default:
                SupportImagePicker.notifyFailureNonFatal(callback, flag);
        }
    }
}
