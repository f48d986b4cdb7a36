// Stand-in for androidx.core's SoftwareKeyboardControllerCompat (obfuscated A.b_2), which the window
// controllers take along: it keeps the view whose window shows or hides the keyboard.
package A;

import android.view.View;

public class b_2 {

    public final View a;

    public b_2(View view) {
        this.a = view;
    }
}
