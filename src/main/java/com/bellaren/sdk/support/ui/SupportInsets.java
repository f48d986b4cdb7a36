package com.bellaren.sdk.support.ui;

import C4.d_2;

import O.A0_2;
import O.I_2;
import O.K_2;
import O.V_2;
import O.v_2;
import O.x0_2;
import O.y0_2;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;

import java.util.WeakHashMap;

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
        v_2 listener = (v, insets) -> {
            G.c_2 bars = insets.a.f(7); // WindowInsetsCompat.Type.systemBars()
            G.c_2 ime = insets.a.f(8);  // WindowInsetsCompat.Type.ime()
            // Taking the larger value instead of the sum keeps the keyboard from being stacked on
            // top of the navigation-bar inset.
            int bottom = Math.max(bars.d, ime.d);
            v.setPadding(baseLeft + bars.a, baseTop + bars.b, baseRight + bars.c, baseBottom + bottom);
            return x0_2.b;
        };
        WeakHashMap tag = V_2.a;
        K_2.u(root, listener);
        I_2.c(root);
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
        A.b_2 appearance = new A.b_2(decor);
        d_2 controller;
        // Android R (API 30) and later use the window's own insets controller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            A0_2 c = new A0_2(window.getInsetsController(), appearance);
            c.c = window;
            controller = c;
        } else {
            controller = new y0_2(window, appearance);
        }
        controller.m(lightBg);
        controller.l(lightBg);
    }
}
