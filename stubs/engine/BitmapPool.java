// Stand-in for the image library's bitmap pool sizing inputs (the library is an AAR): keeps the
// screen metrics and the number of screens worth of pixels it may hold.
package engine;

import android.util.DisplayMetrics;

public class BitmapPool {
    public final DisplayMetrics displayMetrics;
    public final int screens;

    public BitmapPool(DisplayMetrics displayMetrics, int screens) {
        this.displayMetrics = displayMetrics;
        this.screens = screens;
    }
}
