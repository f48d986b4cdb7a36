package A1;

import android.app.Activity;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.galmemex.dcnative.DCNativeKeyboard;

/**
 * Window-insets listener bound to its arguments: kind 4 hands the insets of the decor view to the
 * native keyboard (a) of activity (b).
 */
public final class ErrorNotifier implements OnApplyWindowInsetsListener {
    private final int kind;
    private final Object a;
    private final Object b;

    public ErrorNotifier(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        if (kind != 4) {
            return insets;
        }
        return DCNativeKeyboard.onWindowInsetsChanged((DCNativeKeyboard) a, (Activity) b, view, insets);
    }
}
