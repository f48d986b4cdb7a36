// Stand-in for androidx.core's WindowInsetsControllerCompat before API 30 (obfuscated O.y0_2): sets the
// platform's system UI visibility flags on the window's decor view.
package O;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class y0_2 extends C4.d_2 {

    final Window a;
    final A.b_2 b;

    public y0_2(Window window, A.b_2 keyboard) {
        this.a = window;
        this.b = keyboard;
    }

    private void setFlag(int flag, boolean on) {
        View decor = a.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void g(int types) {
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
        }
        if ((types & 3) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
        }
    }

    @Override
    public void o(int types) {
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
            a.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
        }
    }

    @Override
    public void m(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void l(boolean light) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
    }
}
