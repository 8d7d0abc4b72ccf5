/*
 * Tests the setup wizard under Robolectric: rows save what they name and gain a ✓, guide rows open
 * system settings with the bubble that the next resume stops, and the enter button turns elder
 * mode on. Other tests cover forwarding from a launcher start in elder mode, the mode_exited
 * cleanup, the detour to the overlay permission screen, and the toast when a settings screen
 * cannot open.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test public void wizardRowsSetWhatTheyNameAndEnterElderMode() {
        // Overlays are allowed, so toggling the floating button starts its service without opening
        // the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity wizard = controller.get();
        tap(wizard, "字体大小");
        // Index 2 is 超大, stored as FONT_HUGE.
        choose(2);
        assertEquals(AppPrefs.FONT_HUGE, AppPrefs.getFontPreset(app()));
        find(wizard, "字体大小：超大  ✓");

        tap(wizard, "紧急联系人");
        LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("儿子");
        ((EditText) fields.getChildAt(1)).setText("13800138000");
        press(AlertDialog.BUTTON_POSITIVE);
        // The contact row shows the name, a space, the number, then the two-space ✓.
        find(wizard, "紧急联系人：儿子 13800138000  ✓");

        tap(wizard, "悬浮回家按钮");
        assertTrue(AppPrefs.isFloatingHomeEnabled(app()));
        assertEquals(FloatingHomeService.class.getName(), nextService().getComponent().getClassName());
        assertNull(nextActivity());

        tap(wizard, "桌面设置");
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextActivity().getAction());
        assertEquals(ConfigGuideOverlay.class.getName(), nextService().getComponent().getClassName());
        // Called here to discard earlier stops, so the check after resume sees only what the
        // resume stopped.
        stopped();
        // The resume runs MainActivity's onResume, which stops the guide bubble and rebuilds the
        // rows.
        controller.pause().resume(); // back from the settings screen
        assertEquals(List.of("ConfigGuideOverlay"), stopped());
        find(wizard, "桌面设置  ✓");

        tap(wizard, "进入长辈模式");
        assertTrue(AppPrefs.isElderModeEnabled(app()));
        assertEquals(FloatingHomeService.class.getName(), nextService().getComponent().getClassName());
        assertEquals(ElderHomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test public void launcherStartWhileElderModeIsOnGoesToTheElderHome() {
        AppPrefs.setElderModeEnabled(app(), true);
        MainActivity wizard = launch(launcher());
        assertEquals(ElderHomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // From the family admin, the wizard opens even in elder mode.
        assertFalse(launch(new Intent(app(), MainActivity.class)).isFinishing());
    }

    @Test public void modeExitedStopsTheFloatingButton() {
        AppPrefs.setElderModeEnabled(app(), false);
        launch(new Intent(app(), MainActivity.class).putExtra("mode_exited", true));
        // The floating button service is stopped on a mode_exited start.
        assertTrue(stopped().contains("FloatingHomeService"));
        assertEquals("已退出长辈模式", ShadowToast.getTextOfLatestToast());
    }

    @Test public void floatingHomeWithoutOverlayPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity wizard = launch(launcher());
        tap(wizard, "悬浮回家按钮");
        Intent permission = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:" + app().getPackageName(), permission.getDataString());
        // The label already reads 已开启 because the preference was saved before the permission
        // screen opened; tapping again turns it off.
        tap(wizard, "悬浮回家按钮：已开启");
        assertFalse(AppPrefs.isFloatingHomeEnabled(app()));
        assertTrue(stopped().contains("FloatingHomeService"));
    }

    @Test public void keyboardAndGuideStepsThatCannotOpenShowAToast() {
        MainActivity wizard = launch(launcher());
        tap(wizard, "输入法");
        choose(1);
        assertEquals("九宫格拼音", AppPrefs.getKeyboardMode(app()));
        // A non-default keyboard also opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextActivity().getAction());
        // From here an intent no activity resolves makes startActivity throw
        // ActivityNotFoundException, so startSafely shows its toast and the step stays unmarked.
        shadowOf(app()).checkActivities(true);
        tap(wizard, "允许自启动");
        assertEquals("无法打开这个系统设置页面", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.isSystemLaunchGuided(app()));
    }
}
