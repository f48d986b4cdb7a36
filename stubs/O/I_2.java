// Stand-in for androidx.core's ViewCompat.requestApplyInsets (obfuscated O.I_2).
package O;

import android.view.View;

public final class I_2 {

    private I_2() {
    }

    public static void c(View view) {
        view.requestApplyInsets();
    }
}
