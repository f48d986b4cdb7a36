// Stand-in for androidx.core's WindowInsetsCompat (obfuscated O.x0_2): wraps the platform WindowInsets.
// Field a holds the part that answers f(typeMask); the type bits are those of WindowInsetsCompat.Type
// (1 status bars, 2 navigation bars, 4 caption bar, 8 ime, 16 system gestures, 32 mandatory system
// gestures, 64 tappable element, 128 display cutout; 7 = system bars).
package O;

import android.os.Build;
import android.view.WindowInsets;

public final class x0_2 {

    /** Insets that were consumed: a listener returning this tells the view the insets are used up. */
    public static final x0_2 b = new x0_2(null);

    public final Impl a;

    public x0_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** The platform insets to hand back to the view system. */
    WindowInsets toWindowInsets(WindowInsets source) {
        if (this == b) {
            if (Build.VERSION.SDK_INT >= 30) {
                return WindowInsets.CONSUMED;
            }
            return source.consumeSystemWindowInsets().consumeStableInsets();
        }
        return a.insets != null ? a.insets : source;
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The union of the insets of the given type bits. */
        public G.c_2 f(int typeMask) {
            if (insets == null) {
                return G.c_2.NONE;
            }
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(platformTypes(typeMask));
                return new G.c_2(i.left, i.top, i.right, i.bottom);
            }
            // Before API 30 the platform only tells the system window insets as a whole; they cover
            // the system bars and, when it is shown, the keyboard.
            if ((typeMask & (7 | 8)) != 0) {
                return new G.c_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return G.c_2.NONE;
        }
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
}
