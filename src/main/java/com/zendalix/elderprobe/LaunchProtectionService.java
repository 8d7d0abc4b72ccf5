/*
 * Shows a full-screen overlay above other apps for a set number of seconds, counts down once per
 * second, then removes the overlay and stops the service. Callers go through show(), which passes
 * a label and a duration. onStartCommand first drops any existing overlay, then reads those
 * extras, builds the view and schedules the first tick. The tick runnable, removeOverlay and
 * onDestroy all work on the shared overlay, countdown and secondsRemaining fields, and
 * removeOverlay cancels pending ticks before it detaches the view. If the app may not draw
 * overlays, the service stops at once.
 */
package com.zendalix.elderprobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a temporary full-screen overlay with a countdown that blocks accidental taps.
 */
public class LaunchProtectionService extends Service {
    private static final String EXTRA_LABEL = "label";
    private static final String EXTRA_SECONDS = "seconds";

    /**
     * Bound to the main looper, so each tick runs on the UI thread, where the TextView and the
     * window can be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private View overlay;
    private TextView countdown;
    /**
     * Value shown in the overlay. The tick lowers it before each update, so with 8 seconds the
     * display goes 8, 7, … 1, and the overlay closes at the eighth tick.
     */
    private int secondsRemaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the check. With 3 seconds, the ticks at 1 s and 2 s show
            // 2 and 1, and the tick at 3 s reaches 0 and tears down.
            secondsRemaining--;
            if (secondsRemaining <= 0) {
                removeOverlay();
                stopSelf();
            } else {
                // countdown is null once removeOverlay has run, so a tick that fires late updates
                // nothing.
                if (countdown != null) {
                    countdown.setText(String.valueOf(secondsRemaining));
                }
                // Reschedules itself, so only one pending tick exists per countdown.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Each call restarts the service command, and onStartCommand then replaces any overlay that is
     * showing and restarts the countdown with the new values.
     */
    static void show(Context context, String label, int seconds) {
        Intent intent = new Intent(context, LaunchProtectionService.class)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_SECONDS, seconds);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission, so the
        // service checks it before building anything.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clearing first stops overlays from stacking when show() is called while one is already
        // visible.
        removeOverlay();
        // A null intent or a missing extra falls back to 8 seconds. A value of 0 or below shows
        // that number, and the first tick one second later removes the overlay.
        secondsRemaining = intent == null ? 8 : intent.getIntExtra(EXTRA_SECONDS, 8);
        // A missing label falls back to a fixed default text.
        String label = intent == null || intent.getStringExtra(EXTRA_LABEL) == null
                ? "应用"
                : intent.getStringExtra(EXTRA_LABEL);
        createOverlay(label);
        // Makes sure only one tick chain is pending before the first tick is queued one second
        // out.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    private void createOverlay(String label) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(40), dp(28), dp(40));
        root.setBackgroundColor(UiKit.CANVAS);
        // A clickable root with an empty listener swallows every tap on the overlay, so taps
        // during the countdown do nothing.
        root.setClickable(true);
        root.setOnClickListener(v -> {
        });

        TextView shield = new TextView(this);
        shield.setText("安全打开");
        shield.setTextSize(22);
        shield.setTextColor(UiKit.BLUE);
        shield.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        shield.setGravity(Gravity.CENTER);
        root.addView(shield);

        TextView appName = new TextView(this);
        appName.setText(label);
        appName.setTextSize(42);
        appName.setTextColor(UiKit.INK);
        appName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        appName.setGravity(Gravity.CENTER);
        appName.setPadding(0, dp(18), 0, dp(20));
        root.addView(appName);

        TextView message = new TextView(this);
        message.setText("请稍候，不要点击屏幕\n正在避开容易误触的开屏内容");
        message.setTextSize(24);
        message.setTextColor(UiKit.SECONDARY);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(6), 1.0f);
        root.addView(message);

        countdown = new TextView(this);
        countdown.setText(String.valueOf(secondsRemaining));
        countdown.setTextSize(64);
        countdown.setTextColor(UiKit.BLUE);
        countdown.setBackground(UiKit.rounded(this, UiKit.BLUE_TINT, 40));
        countdown.setMinWidth(dp(116));
        countdown.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        countdown.setGravity(Gravity.CENTER);
        countdown.setPadding(0, dp(30), 0, 0);
        root.addView(countdown);

        // Covers the whole screen above other apps. FLAG_NOT_FOCUSABLE keeps key input going to
        // the window behind, and OPAQUE hides what lies underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.OPAQUE);
        params.gravity = Gravity.TOP | Gravity.START;
        // Set before addView. If addView throws, it goes back to null, so removeOverlay won't try
        // to remove a view that was never attached.
        overlay = root;
        try {
            windowManager.addView(root, params);
        } catch (RuntimeException error) {
            overlay = null;
            stopSelf();
        }
    }

    private void removeOverlay() {
        handler.removeCallbacks(tick);
        // Errors from removeView, such as a view that is already detached, are swallowed so
        // teardown can always finish.
        if (windowManager != null && overlay != null) {
            try {
                windowManager.removeView(overlay);
            } catch (RuntimeException ignored) {
            }
        }
        // Clearing both references turns later removeOverlay calls and late ticks into no-ops.
        overlay = null;
        countdown = null;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
