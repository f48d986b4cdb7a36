// Stand-in for androidx.core's WindowInsetsControllerCompat implementations: Impl30 hands on to the
// platform WindowInsetsController (API 30+), Impl26 sets the platform's system UI visibility flags
// on the window's decor view. Type bits as in WindowInsetsCompat.Type: 1 status bars, 2 navigation
// bars.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public final class WindowInsetsControllerCompat {

    private WindowInsetsControllerCompat() {
    }

    public abstract static class Impl {

        /** Hides the system bars of the given types. */
        public abstract void hide(int types);

        /** Shows the system bars of the given types. */
        public abstract void show(int types);

        /** Dark status-bar icons (for a light background) when true. */
        public abstract void setAppearanceLightStatusBars(boolean light);

        /** Dark navigation-bar icons (for a light background) when true. */
        public abstract void setAppearanceLightNavigationBars(boolean light);
    }

    public static class Impl30 extends Impl {

        final WindowInsetsController mInsetsController;
        final SoftwareKeyboardControllerCompat mSoftwareKeyboardControllerCompat;
        public Window mWindow;

        public Impl30(WindowInsetsController controller, SoftwareKeyboardControllerCompat keyboard) {
            this.mInsetsController = controller;
            this.mSoftwareKeyboardControllerCompat = keyboard;
        }

        @Override
        public void hide(int types) {
            mInsetsController.hide(WindowInsetsCompat.platformTypes(types));
        }

        @Override
        public void show(int types) {
            mInsetsController.show(WindowInsetsCompat.platformTypes(types));
        }

        @Override
        public void setAppearanceLightStatusBars(boolean light) {
            int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
            mInsetsController.setSystemBarsAppearance(light ? flag : 0, flag);
        }

        @Override
        public void setAppearanceLightNavigationBars(boolean light) {
            int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            mInsetsController.setSystemBarsAppearance(light ? flag : 0, flag);
        }
    }

    @SuppressWarnings("deprecation")
    public static class Impl26 extends Impl {

        final Window mWindow;
        final SoftwareKeyboardControllerCompat mSoftwareKeyboardControllerCompat;

        public Impl26(Window window, SoftwareKeyboardControllerCompat keyboard) {
            this.mWindow = window;
            this.mSoftwareKeyboardControllerCompat = keyboard;
        }

        private void setFlag(int flag, boolean on) {
            View decor = mWindow.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
        }

        /**
         * Only the status and navigation bits are read here; the library's hide also hides the
         * soft keyboard when the IME type is given.
         */
        @Override
        public void hide(int types) {
            if ((types & 1) != 0) {
                setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
            }
            if ((types & 2) != 0) {
                setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
            }
            // Hiding also turns on immersive-sticky here; in the library that flag comes only from
            // setSystemBarsBehavior.
            if ((types & 3) != 0) {
                setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
            }
        }

        @Override
        public void show(int types) {
            if ((types & 1) != 0) {
                setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if ((types & 2) != 0) {
                setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
            }
        }

        /**
         * Only the view flag changes here; with light true the library also clears the window's
         * translucent-status flag and adds the draw-system-bar-backgrounds flag.
         */
        @Override
        public void setAppearanceLightStatusBars(boolean light) {
            setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }

        @Override
        public void setAppearanceLightNavigationBars(boolean light) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
            }
        }
    }
}
