// Stand-in for androidx.core's WindowInsetsCompat: wraps the platform WindowInsets. The type bits
// are those of WindowInsetsCompat.Type (1 status bars, 2 navigation bars, 4 caption bar, 8 ime,
// 16 system gestures, 32 mandatory system gestures, 64 tappable element, 128 display cutout;
// 7 = system bars).
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {

    /** Insets that were consumed: a listener returning this tells the view the insets are used up. */
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(null);

    private final WindowInsets insets;

    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /** The platform insets to hand back to the view system. */
    WindowInsets toWindowInsets(WindowInsets source) {
        if (this == CONSUMED) {
            if (Build.VERSION.SDK_INT >= 30) {
                return WindowInsets.CONSUMED;
            }
            return source.consumeSystemWindowInsets().consumeStableInsets();
        }
        return insets != null ? insets : source;
    }

    /** The union of the insets of the given type bits. */
    public Insets getInsets(int typeMask) {
        if (insets == null) {
            return Insets.NONE;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets i = insets.getInsets(platformTypes(typeMask));
            return Insets.of(i.left, i.top, i.right, i.bottom);
        }
        // Before API 30 the platform only tells the system window insets as a whole; they cover
        // the system bars and, when it is shown, the keyboard.
        if ((typeMask & (Type.systemBars() | Type.ime())) != 0) {
            return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return Insets.NONE;
    }

    /** Maps the compat type bits onto the platform's WindowInsets.Type bits (API 30+). */
    static int platformTypes(int typeMask) {
        int result = 0;
        if ((typeMask & 1) != 0) result |= WindowInsets.Type.statusBars();
        if ((typeMask & 2) != 0) result |= WindowInsets.Type.navigationBars();
        if ((typeMask & 4) != 0) result |= WindowInsets.Type.captionBar();
        if ((typeMask & 8) != 0) result |= WindowInsets.Type.ime();
        if ((typeMask & 16) != 0) result |= WindowInsets.Type.systemGestures();
        if ((typeMask & 32) != 0) result |= WindowInsets.Type.mandatorySystemGestures();
        if ((typeMask & 64) != 0) result |= WindowInsets.Type.tappableElement();
        if ((typeMask & 128) != 0) result |= WindowInsets.Type.displayCutout();
        return result;
    }

    /** The inset type bits. */
    public static final class Type {

        private Type() {
        }

        public static int statusBars() {
            return 1;
        }

        public static int navigationBars() {
            return 2;
        }

        public static int ime() {
            return 8;
        }

        public static int systemBars() {
            return 7;
        }
    }
}
