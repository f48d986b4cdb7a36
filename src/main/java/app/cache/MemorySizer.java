/*
 * Collects device inputs for memory sizing from one Context: the activity manager, a bitmap pool
 * built from display metrics, and a size multiplier.
 */
package app.cache;

import engine.BitmapPool;

import android.app.ActivityManager;
import android.content.Context;

/** Device-dependent sizing inputs; the size multiplier drops to zero on low-RAM devices. */
public final class MemorySizer {
    public float sizeMultiplier = 1.0f;
    public final Context context;
    public final ActivityManager activityManager;
    public final BitmapPool bitmapPool;

    public MemorySizer(Context context) {
        this.context = context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.bitmapPool = new BitmapPool(context.getResources().getDisplayMetrics(), 6);
        // Only a low-RAM report changes the multiplier; otherwise it stays at 1.0.
        if (activityManager.isLowRamDevice()) {
            sizeMultiplier = 0f;
        }
    }
}
