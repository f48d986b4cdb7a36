package com.bellaren.sdk.support.ui;

import androidx.core.graphics.Insets;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;

/**
 * Applies system-bar and keyboard inset padding to a root view so its content clears the system bars and the soft keyboard.
 */
final class SupportInsets {

    private SupportInsets() {
        // static helpers only
    }

    /**
     * Listens for insets on {@code root} and adds the system-bar insets to its original padding on every side; the bottom
     * uses the larger of the system-bars bottom (navigation-bar) and IME (keyboard) insets, so the content clears the bar
     * when idle and rides up above the keyboard when it is shown. An inset dispatch is requested right away.
     */
    public static void applyRootInsets(@Nullable View root) {
        if (root == null) {
            return;
        }
        // The original padding is captured once, so repeated inset dispatches add to the base
        // rather than compounding on earlier padding.
        final int baseLeft = root.getPaddingLeft();
        final int baseTop = root.getPaddingTop();
        final int baseRight = root.getPaddingRight();
        final int baseBottom = root.getPaddingBottom();
        OnApplyWindowInsetsListener listener = (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Taking the larger value instead of the sum keeps the keyboard from being stacked on
            // top of the navigation-bar inset.
            int bottom = Math.max(bars.bottom, ime.bottom);
            v.setPadding(baseLeft + bars.left, baseTop + bars.top, baseRight + bars.right, baseBottom + bottom);
            return WindowInsetsCompat.CONSUMED;
        };
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Match system bar icon contrast to the current UI night mode.
     */
    public static void applySystemBarAppearance(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        boolean night = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Day mode counts as a light background and night mode as a dark one. The same flag drives
        // both calls below.
        boolean lightBg = !night;
        SoftwareKeyboardControllerCompat appearance = new SoftwareKeyboardControllerCompat(decor);
        WindowInsetsControllerCompat.Impl controller;
        // Android R (API 30) and later use the window's own insets controller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat.Impl30 c = new WindowInsetsControllerCompat.Impl30(window.getInsetsController(), appearance);
            c.mWindow = window;
            controller = c;
        } else {
            controller = new WindowInsetsControllerCompat.Impl26(window, appearance);
        }
        controller.setAppearanceLightStatusBars(lightBg);
        controller.setAppearanceLightNavigationBars(lightBg);
    }
}
