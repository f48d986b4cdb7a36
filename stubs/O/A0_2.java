// Stand-in for androidx.core's WindowInsetsControllerCompat for API 30+ (obfuscated O.A0_2): hands on to
// the platform WindowInsetsController.
package O;

import android.view.Window;
import android.view.WindowInsetsController;

public class A0_2 extends C4.d_2 {

    final WindowInsetsController a;
    final A.b_2 b;
    public Window c;

    public A0_2(WindowInsetsController controller, A.b_2 keyboard) {
        this.a = controller;
        this.b = keyboard;
    }

    @Override
    public void g(int types) {
        a.hide(x0_2.platformTypes(types));
    }

    @Override
    public void o(int types) {
        a.show(x0_2.platformTypes(types));
    }

    @Override
    public void m(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        a.setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void l(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        a.setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
