/*
 * Static helpers for full-screen activity windows. hide asks the system to hide the status and
 * navigation bars, using WindowInsetsController on API 30 and above and the older system UI flags
 * below that. applyTopInset sets a root view's top padding to the status bar height plus a 10 dp
 * gap, so content starts below the bar area.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class SystemBars {
    private SystemBars() {
    }

    static void applyTopInset(Activity activity, View root) {
        // A 10 dp gap in pixels. At a density of 3 this is 30 px.
        int cutoutGap = Math.round(10 * activity.getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and above, the padding is recomputed on each inset dispatch from the real
            // status bar height. It replaces the view's earlier top padding, and the insets are
            // returned unchanged so children still receive them.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int topInset = insets.getInsets(WindowInsets.Type.statusBars()).top;
                view.setPadding(view.getPaddingLeft(), topInset + cutoutGap,
                        view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            });
            return;
        }

        // On older versions, the platform dimension is looked up by name. getIdentifier returns 0
        // when it is missing, which selects a 24 dp fallback. The padding is set once and not
        // updated later.
        int statusBarHeight = activity.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        int fallback = statusBarHeight > 0
                ? activity.getResources().getDimensionPixelSize(statusBarHeight)
                : Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(root.getPaddingLeft(), fallback + cutoutGap,
                root.getPaddingRight(), root.getPaddingBottom());
    }

    static void hide(Activity activity) {
        Window window = activity.getWindow();
        // Without a window or a decor view, hide does nothing.
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        if (decor == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe reveals the bars for a moment, and they hide again on their own.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // IMMERSIVE_STICKY gives the same swipe-to-peek behavior on older versions.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
