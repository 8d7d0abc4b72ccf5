/*
 * A shared color palette and styling helpers for views built in code. The colors are opaque ARGB
 * ints. rounded and outlined create a new GradientDrawable on each call, with the radius converted
 * by dp. card and action build on those two, so cards and buttons share the same corner and stroke
 * style.
 */
package com.zendalix.elderprobe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

final class UiKit {
    static final int SURFACE = Color.WHITE;
    static final int CANVAS = Color.rgb(245, 245, 247);
    static final int INK = Color.rgb(28, 28, 30);
    static final int SECONDARY = Color.rgb(99, 99, 102);
    static final int SEPARATOR = Color.rgb(229, 229, 234);
    static final int BLUE = Color.rgb(0, 122, 255);
    static final int BLUE_TINT = Color.rgb(230, 242, 255);
    static final int GREEN = Color.rgb(52, 199, 89);
    static final int RED = Color.rgb(255, 59, 48);
    static final int RED_TINT = Color.rgb(255, 235, 233);

    private UiKit() {
    }

    /**
     * Rounds to the nearest pixel. At a density of 2.75, 18 dp gives 49.5, which rounds to 50 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable systemIcon(Context context, int resId, int color, int sizeDp) {
        Drawable icon = context.getDrawable(resId);
        // Returns null when the resource gives no drawable, so callers must handle null.
        if (icon == null) {
            return null;
        }
        // mutate gives the drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        icon = icon.mutate();
        icon.setTint(color);
        // Square bounds of sizeDp on each side, set explicitly.
        icon.setBounds(0, 0, dp(context, sizeDp), dp(context, sizeDp));
        return icon;
    }

    static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static GradientDrawable outlined(Context context, int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = rounded(context, fill, radiusDp);
        // The stroke is always 1 dp wide, whatever the radius.
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static void card(TextView view, Context context) {
        view.setBackground(outlined(context, SURFACE, 22, SEPARATOR));
    }

    static void action(Button button, Context context, int color, boolean filled) {
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // A filled button gets white text on a solid color. An outlined button gets colored text
        // and a 1 dp border in that color on white, and both use an 18 dp radius.
        button.setTextColor(filled ? Color.WHITE : color);
        button.setBackground(filled
                ? rounded(context, color, 18)
                : outlined(context, Color.WHITE, 18, color));
    }

    static void title(TextView view) {
        view.setTextColor(INK);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    static void body(TextView view) {
        view.setTextColor(SECONDARY);
    }
}
