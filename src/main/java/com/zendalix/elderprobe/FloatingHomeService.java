/*
 * Keeps one overlay view on screen whose tap opens ElderHomeActivity. A runnable re-posted every
 * 1500 ms on the main handler gets the foreground package from getTopPackage. refreshMode maps
 * that package to hidden (this app), a wide guide (any home launcher) or a small ball (other
 * apps), with an unknown package decided by the session flag; applyMode then restyles and resizes
 * the same view. Static setters let activities push visibility and session state to the running
 * service through the static instance, posting their work onto that handler. The service stops
 * itself without overlay permission, and onDestroy clears the instance, pending tasks and the
 * view.
 */
package com.zendalix.elderprobe;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Overlay button that leads back to the elder home.
 *
 * It is hidden while this app is in front, shows a large guide on the
 * launcher and a small draggable ball over other apps. The foreground
 * package is polled periodically.
 */
public class FloatingHomeService extends Service {
    private static final String TAG = "FloatingHomeService";
    private static final int MODE_HIDDEN = 0;
    private static final int MODE_BIG_GUIDE = 1;
    private static final int MODE_BALL = 2;
    /**
     * Refresh period, so the overlay can lag a foreground change by roughly 1.5 s.
     */
    private static final long POLL_INTERVAL_MS = 1500;

    /**
     * Set in onCreate and cleared in onDestroy. The static setters reach the service only through
     * it and skip posting when it is null.
     */
    private static FloatingHomeService instance;
    /**
     * While true, getTopPackage reports this app without querying the system.
     */
    private static boolean selfVisible;
    /** Decides the mode when the foreground package cannot be determined. */
    private static boolean appSession;

    /**
     * Main-looper handler: the poll and all setter tasks run on it, so mode, params and the view
     * are touched from a single thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private TextView ball;
    private int screenWidth;
    /**
     * Mode currently applied to the view; refreshMode restyles only when the newly computed mode
     * differs.
     */
    private int mode = MODE_HIDDEN;

    static void start(Context context) {
        context.startService(new Intent(context, FloatingHomeService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, FloatingHomeService.class));
    }

    /** Hides the overlay while the elder home is visible. */
    static void setElderHomeVisible(Context context, boolean visible) {
        // Stored even when no service is running, so a later start picks it up on its first poll.
        selfVisible = visible;
        if (instance == null) return;
        instance.handler.post(() -> {
            if (visible) {
                // Hides the view at once instead of waiting for the next poll. Leaving the home
                // instead re-derives the mode from the foreground package.
                instance.mode = MODE_HIDDEN;
                instance.applyMode();
            } else {
                instance.refreshMode();
            }
        });
    }

    static void setAppSession(Context context, boolean active) {
        appSession = active;
        if (instance == null) return;
        instance.handler.post(() -> instance.refreshMode());
    }

    /**
     * Self-rescheduling loop. onStartCommand removes any pending copy before posting, so repeated
     * start commands do not create parallel loops.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            refreshMode();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Tells a tap from a drag. Movement under 6 dp on both axes keeps it a tap; past that, the
     * window follows the finger, offset from where it was at ACTION_DOWN.
     */
    private final View.OnTouchListener dragAndTapListener = new View.OnTouchListener() {
        private float startX, startY;
        private int originX, originY;
        private boolean dragMoved;

        @Override public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    originX = params.x;
                    originY = params.y;
                    dragMoved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    // At density 3, dp(6) is 18 px, so a 10 px wobble still counts as a tap.
                    if (!dragMoved && (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6))) dragMoved = true;
                    if (dragMoved) {
                        params.x = originX + (int) dx;
                        params.y = originY + (int) dy;
                        try { windowManager.updateViewLayout(ball, params); }
                        catch (RuntimeException ignored) { }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only an undragged release opens the elder home. NEW_TASK is required when
                    // starting an activity from a service, and CLEAR_TOP with SINGLE_TOP reuses an
                    // existing instance instead of stacking another.
                    if (!dragMoved) {
                        Intent intent = new Intent(FloatingHomeService.this, ElderHomeActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Read once and used to anchor the overlay to the right edge.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without overlay permission the service stops and asks not to be restarted.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The view is created on the first start only; later starts just restart the poll.
        if (ball == null) createBall();
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        return START_STICKY;
    }

    private void createBall() {
        ball = new TextView(this);
        ball.setTextColor(Color.WHITE);
        ball.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ball.setGravity(Gravity.CENTER);
        ball.setOnTouchListener(dragAndTapListener);

        // Non-focusable overlay, initially placed at the right edge, vertically centered.
        params = new WindowManager.LayoutParams(
                dp(104), dp(104),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        // Right-edge anchoring: at 1080 px width and density 3, the 312 px view gets x = 1080 −
        // 312 − 18 = 750.
        params.x = screenWidth - params.width - dp(6);
        params.y = getResources().getDisplayMetrics().heightPixels / 2 - params.height / 2;
        // With mode still at its initial hidden value, this only sets the view to GONE; the first
        // poll then chooses the real mode.
        applyMode();
        try { windowManager.addView(ball, params); }
        catch (RuntimeException error) { ball = null; }
    }

    private void refreshMode() {
        String top = getTopPackage();
        Log.d(TAG, "refresh top=" + top + " selfVisible=" + selfVisible + " appSession=" + appSession);
        // Unknown foreground: fall back to the session flag.
        int next;
        // Unknown foreground: the ball is shown during an app session, otherwise the launcher
        // guide.
        if (top == null) next = appSession ? MODE_BALL : MODE_BIG_GUIDE;
        else if (top.equals(getPackageName())) next = MODE_HIDDEN;
        else if (isLauncher(top)) next = MODE_BIG_GUIDE;
        else next = MODE_BALL;
        if (next != mode) {
            mode = next;
            applyMode();
        }
    }

    /**
     * Checks the elder-home flag, then recent usage events, then running processes; it returns
     * null when none of them yields a package.
     */
    private String getTopPackage() {
        if (selfVisible) return getPackageName();
        String usage = topByUsageStats();
        if (usage != null) return usage;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            String ownPrefix = getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                // Skips this app's processes, including ones with a ':' suffix. The first
                // foreground process wins with its suffix stripped, so "com.example:remote"
                // becomes "com.example".
                if (process.processName == null || process.processName.startsWith(ownPrefix)) continue;
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue;
                String name = process.processName;
                int colon = name.indexOf(':');
                return colon > 0 ? name.substring(0, colon) : name;
            }
        } catch (RuntimeException ignored) { }
        return null;
    }

    private String topByUsageStats() {
        try {
            UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usage == null) return null;
            long now = System.currentTimeMillis();
            // Looks at the last 60 seconds only. The latest package moved to the foreground wins,
            // this app's own included; returns null when none moved.
            UsageEvents events = usage.queryEvents(now - 60000, now);
            UsageEvents.Event event = new UsageEvents.Event();
            String top = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    String pkg = event.getPackageName();
                    if (pkg != null) top = pkg;
                }
            }
            return top;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Matches against every activity that handles the HOME intent, so any installed launcher
     * counts, not only the default one.
     */
    private boolean isLauncher(String pkg) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(home, 0)) {
            if (info.activityInfo.packageName.equals(pkg)) return true;
        }
        return false;
    }

    private void applyMode() {
        if (ball == null) return;
        if (mode == MODE_HIDDEN) {
            ball.setVisibility(View.GONE);
            return;
        }
        // Guide is 188×104 dp with 24 dp corners; the ball is 104×104 dp with a 52 dp radius,
        // which makes it a circle.
        boolean big = mode == MODE_BIG_GUIDE;
        ball.setText(big ? "⌂ 点这里\n进入长辈界面" : "⌂");
        ball.setTextSize(big ? 24 : 36);
        ball.setLineSpacing(0, big ? 1.15f : 1.0f);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(big ? 245 : 238, 0, 122, 255));
        background.setCornerRadius(dp(big ? 24 : 52));
        ball.setBackground(background);
        params.width = big ? dp(188) : dp(104);
        params.height = dp(104);
        // Re-anchored to the right edge on every mode change, which discards any horizontal drag
        // while keeping the dragged y.
        params.x = screenWidth - params.width - dp(6);
        try { windowManager.updateViewLayout(ball, params); }
        catch (RuntimeException ignored) { }
        ball.setVisibility(View.VISIBLE);
    }

    @Override public void onDestroy() {
        instance = null;
        // Drops the poll and any task that the static setters posted, since those read instance.
        handler.removeCallbacksAndMessages(null);
        if (windowManager != null && ball != null) {
            try { windowManager.removeView(ball); } catch (RuntimeException ignored) { }
        }
        ball = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Same rounding dp-to-pixel conversion as the activity, for example dp(104) is 312 px at
     * density 3.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
