// Stand-in for androidx.core's SoftwareKeyboardControllerCompat, which the window controllers take
// along: it keeps the view whose window shows or hides the keyboard.
package androidx.core.view;

import android.view.View;

public class SoftwareKeyboardControllerCompat {

    public final View view;

    public SoftwareKeyboardControllerCompat(View view) {
        this.view = view;
    }
}
