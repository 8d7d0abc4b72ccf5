/*
 * Exercises the app's three overlay services with overlay drawing allowed or denied. Each test
 * calls the app's own start method, and run then pops that start, checks its class and drives the
 * service through create and one start command. The tests read the windows that were added, move
 * the main looper's clock forward and feed in fake usage events. They then assert on texts, on
 * window removal, on stopSelf and on which activities were started.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServicesTest {
    /** Runs the service that the app asked to start, with the app's own intent. */
    private static <T extends Service> T run(Class<T> type) {
        // A start of the wrong service fails here at once, and with no recorded start the intent
        // is null and this line throws.
        Intent intent = nextService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private static List<View> views(Service service) {
        // Lists the views added to this service's window manager that are still present, in the
        // order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Reports pkg as moved to the foreground a little after the last one, inside the last minute. */
    private static void foreground(String pkg, int second) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis() - 30_000 + second * 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Gives the service 1.5 s of looper time, so work it schedules can see the new event
        // before the caller asserts.
        later(1500);
    }

    private static void touch(View view, int action, float x) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0)); }

    @Test public void theFloatingBallFollowsTheForegroundApp() {
        ShadowSettings.setCanDrawOverlays(true);
        // Makes com.example.launcher the phone's home app, so the later foreground report for it
        // is a report for the home app.
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.launcher");
        FloatingHomeService.setElderHomeVisible(app(), false);
        FloatingHomeService.setAppSession(app(), false);
        FloatingHomeService.start(app());
        TextView ball = (TextView) views(run(FloatingHomeService.class)).get(0);
        idle();
        assertEquals("⌂ 点这里\n进入长辈界面", ball.getText().toString()); // unknown foreground, no app session
        FloatingHomeService.setAppSession(app(), true);
        idle();
        assertEquals("⌂", ball.getText().toString());
        // With the home app in front the full prompt returns even though an app session is on, and
        // an ordinary app brings the short label back.
        foreground("com.example.launcher", 1);
        assertEquals("⌂ 点这里\n进入长辈界面", ball.getText().toString());
        foreground("com.example.news", 2);
        assertEquals("⌂", ball.getText().toString());
        FloatingHomeService.setElderHomeVisible(app(), true);
        idle();
        // When the elder home is visible the ball is hidden outright, not relabeled.
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test public void theElderHomeFlagsSetJustBeforeTheServiceStopsDoNoHarm() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingHomeService> service = Robolectric.buildService(FloatingHomeService.class).create().startCommand(0, 1);
        FloatingHomeService.setElderHomeVisible(app(), false);
        FloatingHomeService.setAppSession(app(), true);
        // destroy comes before idle, so any work queued by the flag changes runs only after
        // destroy, and it must leave no window behind.
        service.destroy();
        idle();
        assertTrue(views(service.get()).isEmpty());
    }

    @Test public void aTapOnTheBallOpensTheElderHomeAndADragMovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatingHomeService.setElderHomeVisible(app(), false);
        FloatingHomeService.setAppSession(app(), true);
        FloatingHomeService.start(app());
        View ball = views(run(FloatingHomeService.class)).get(0);
        idle();
        // The service updates this same params object, which is why params.x can be read again
        // after each gesture.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int x = params.x;
        touch(ball, MotionEvent.ACTION_DOWN, 100);
        // A 5 dp slide still counts as a tap: the ball keeps its place and the elder home opens.
        touch(ball, MotionEvent.ACTION_MOVE, 100 - UiKit.dp(app(), 5));
        touch(ball, MotionEvent.ACTION_UP, 100 - UiKit.dp(app(), 5));
        assertEquals(x, params.x);
        assertEquals(ElderHomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        touch(ball, MotionEvent.ACTION_DOWN, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 100 - UiKit.dp(app(), 40));
        touch(ball, MotionEvent.ACTION_UP, 100 - UiKit.dp(app(), 40));
        // A 40 dp slide to the left moves the window by exactly the finger's travel, and because
        // it is a drag it starts nothing.
        assertEquals(x - UiKit.dp(app(), 40), params.x);
        assertNull(nextActivity());
    }

    @Test public void theLaunchShieldCountsDownAndGoes() {
        ShadowSettings.setCanDrawOverlays(true);
        LaunchProtectionService.show(app(), "新闻", 3);
        LaunchProtectionService shield = run(LaunchProtectionService.class);
        View overlay = views(shield).get(0);
        assertNotNull(find(overlay, "新闻"));
        assertNotNull(find(overlay, "3"));
        // After one second the count drops from 3 to 2, and two more seconds end it, so the window
        // goes and the service stops itself.
        later(1000);
        assertNotNull(find(overlay, "2"));
        later(2000);
        assertTrue(views(shield).isEmpty());
        assertTrue(shadowOf(shield).isStoppedBySelf());
    }

    @Test public void theGuideBubbleLeadsBackToTheWizardOrGoesAfterTenMinutes() {
        ShadowSettings.setCanDrawOverlays(true);
        ConfigGuideOverlay.start(app());
        ConfigGuideOverlay guide = run(ConfigGuideOverlay.class);
        // At 599 s, one second short of ten minutes, the bubble must still be running so that it
        // can be tapped.
        later(599_000);
        assertFalse(shadowOf(guide).isStoppedBySelf());
        views(guide).get(0).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(guide).isStoppedBySelf());
        ConfigGuideOverlay.start(app());
        ConfigGuideOverlay idle = run(ConfigGuideOverlay.class);
        // At exactly 600 000 ms a bubble that was never tapped stops itself and opens nothing.
        later(600_000);
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertNull(nextActivity());
    }

    @Test public void withoutOverlayPermissionEachOverlayStops() {
        ShadowSettings.setCanDrawOverlays(false);
        FloatingHomeService.start(app());
        LaunchProtectionService.show(app(), "新闻", 8);
        ConfigGuideOverlay.start(app());
        // run checks each popped start against its class, so this list must follow the order of
        // the three start calls above.
        for (Class<? extends Service> type : List.of(FloatingHomeService.class, LaunchProtectionService.class, ConfigGuideOverlay.class)) {
            Service service = run(type);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(views(service).isEmpty());
        }
    }
}
