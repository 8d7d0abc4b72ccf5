/*
 * Exercises the PIN gate and the admin center: creating a PIN and its recovery code, the countdown
 * and lockout after wrong PINs with recovery-code entry, and the two-second hold that exits elder
 * mode. hold presses the exit button, lets the main looper run for the given time, optionally
 * releases, then idles three more seconds so pending timers finish.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyAdminActivityTest {
    private static FamilyAdminActivity admin() {
        return Robolectric.buildActivity(FamilyAdminActivity.class).setup().get();
    }

    /** The n-th view of the screen's content: title, subtitle, then the inputs. */
    private static EditText input(FamilyAdminActivity admin, String title, int n) {
        // Children 0 and 1 are the title and subtitle, so the inputs start at index 2.
        return (EditText) ((LinearLayout) find(admin, title).getParent()).getChildAt(n);
    }

    private static void hold(FamilyAdminActivity admin, long millis, boolean release) {
        // While held, the button's label changes to 继续按住, which is why the release is sent to that
        // text.
        find(admin, "长按2秒退出长辈模式").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (release) find(admin, "继续按住").dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test public void aNewPinNeedsFourToSixDigitsTypedTwiceAndShowsTheRecoveryCode() {
        FamilyAdminActivity admin = admin();
        // Letters are rejected before the two entries are compared.
        input(admin, "设置家人管理密码", 2).setText("12a4");
        input(admin, "设置家人管理密码", 3).setText("12a4");
        tap(admin, "保存家人密码");
        assertEquals("请输入4至6位数字密码", ShadowToast.getTextOfLatestToast());
        input(admin, "设置家人管理密码", 2).setText("123456");
        tap(admin, "保存家人密码");
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.hasPin(app()));
        input(admin, "设置家人管理密码", 3).setText("123456");
        tap(admin, "保存家人密码");
        // The recovery code is read as the eight characters starting at index 4 of the dialog
        // message.
        String code = shadowOf(dialog()).getMessage().toString().substring(4, 12);
        assertTrue(AppPrefs.verifyPin(app(), "123456"));
        assertTrue(AppPrefs.verifyRecoveryCode(app(), code));
        press(AlertDialog.BUTTON_POSITIVE);
        find(admin, "家人管理中心");
    }

    @Test public void wrongPinsCountDownAndFiveLockTheButtonButTheRecoveryCodeOpens() {
        String code = AppPrefs.setPin(app(), "2468");
        FamilyAdminActivity admin = admin();
        input(admin, "家人管理", 2).setText("1111");
        tap(admin, "进入家人管理");
        assertEquals("密码错误，还可尝试4次", ShadowToast.getTextOfLatestToast());
        // Four more wrong taps bring the failures to five.
        for (int i = 0; i < 4; i++) tap(admin, "进入家人管理");
        input(admin, "家人管理", 2).setText("2468");
        // After five failures even the right PIN is refused.
        tap(admin, "进入家人管理");
        assertEquals("错误次数过多，请稍后再试或使用恢复码", ShadowToast.getTextOfLatestToast());
        tap(admin, "忘记密码");
        ((EditText) shadowOf(dialog()).getView()).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
        find(admin, "家人管理中心");
    }

    @Test public void theRightPinAndATwoSecondHoldExitElderMode() {
        AppPrefs.setPin(app(), "2468");
        AppPrefs.setElderModeEnabled(app(), true);
        FamilyAdminActivity admin = admin();
        input(admin, "家人管理", 2).setText("2468");
        tap(admin, "进入家人管理");
        // Released after 1.5 seconds, so no confirmation dialog appears.
        hold(admin, 1500, true);
        assertNull(dialog());
        // Held a full two seconds without release, which brings up the confirmation.
        hold(admin, 2000, false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppPrefs.isElderModeEnabled(app()));
        // Exiting stops the protection shield and reopens the wizard with mode_exited, which
        // MainActivity handles on create.
        assertTrue(stopped().contains("LaunchProtectionService"));
        Intent wizard = nextActivity();
        assertEquals(MainActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("mode_exited", false));
    }
}
