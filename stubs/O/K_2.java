// Stand-in for androidx.core's ViewCompat insets-listener helper (obfuscated O.K_2): hands the listener
// on to the platform's View.setOnApplyWindowInsetsListener, wrapping the insets in x0_2.
package O;

import android.view.View;

public final class K_2 {

    private K_2() {
    }

    public static void u(View view, v_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            x0_2 result = listener.c(v, new x0_2(insets));
            return result.toWindowInsets(insets);
        });
    }
}
