// Stand-in for androidx.core's OnApplyWindowInsetsListener (obfuscated O.v_2).
package O;

import android.view.View;

public interface v_2 {
    x0_2 c(View view, x0_2 insets);
}
