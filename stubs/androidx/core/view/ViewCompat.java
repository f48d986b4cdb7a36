// Stand-in for androidx.core's ViewCompat insets calls: the listener is handed on to the platform's
// View.setOnApplyWindowInsetsListener, wrapping the insets in WindowInsetsCompat.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets));
            return result.toWindowInsets(insets);
        });
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
