package com.galmemex.dcnative;

import android.app.Activity;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-insets listener bound to its arguments: kind 4 hands the insets of the decor view to the
 * native keyboard of the activity.
 */
public final class KeyboardInsetsListener implements OnApplyWindowInsetsListener {
    private final int kind;
    private final Object keyboard;
    private final Object activity;

    public KeyboardInsetsListener(int kind, Object keyboard, Object activity) {
        this.kind = kind;
        this.keyboard = keyboard;
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        if (kind != 4) {
            return insets;
        }
        return DCNativeKeyboard.onWindowInsetsChanged((DCNativeKeyboard) keyboard, (Activity) activity, view, insets);
    }
}
