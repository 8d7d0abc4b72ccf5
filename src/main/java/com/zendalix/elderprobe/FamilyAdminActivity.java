/*
 * Gates family settings behind a numeric PIN. onCreate sends a first-time user to PIN creation and
 * everyone else to the unlock screen. Creating a PIN, entering the right PIN, or entering the
 * recovery code each sets the verified flag before showAdmin builds the management screen. Every
 * screen is rebuilt from scratch by baseScreen, which replaces the content view and the shared
 * column that later helpers append to. Leaving elder mode takes a two-second hold and a
 * confirmation dialog, after which performExit clears the mode flag, stops the launch protection
 * service and restarts at MainActivity.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** PIN-protected screen where family members change settings and exit elder mode. */
public class FamilyAdminActivity extends Activity {
    /**
     * Column of the current screen. It is reassigned by every baseScreen call, so controls can
     * only be added after that call has run.
     */
    private LinearLayout content;
    /**
     * Set only after a successful PIN creation, PIN check or recovery-code check; showAdmin
     * refuses to build the screen without it.
     */
    private boolean verified;
    /**
     * Counts wrong PINs entered in this activity instance and resets to zero on success.
     */
    private int failedAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPrefs.hasPin(this)) showUnlock(); else showCreatePin();
    }

    /**
     * Builds the frame shared by every screen: a scroll view holding a vertical column with a bold
     * title and a tinted subtitle card. It then sets this as the content view and applies the top
     * system-bar inset.
     */
    private void baseScreen(String title, String subtitle) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.CANVAS);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(30), dp(20), dp(34));
        scroll.addView(content);

        TextView titleView = text(title, 34, UiKit.INK, true);
        content.addView(titleView);
        TextView sub = text(subtitle, 17, UiKit.SECONDARY, false);
        sub.setBackground(UiKit.rounded(this, UiKit.BLUE_TINT, 18));
        sub.setPadding(dp(16), dp(14), dp(16), dp(14));
        content.addView(sub);
        setContentView(scroll);
        SystemBars.applyTopInset(this, scroll);
    }

    private void showCreatePin() {
        baseScreen("设置家人管理密码", "请设置4至6位数字。此密码用于修改设置和退出长辈模式。 ");
        EditText pin = pinInput("输入密码");
        EditText confirm = pinInput("再次输入密码");
        content.addView(pin, fullParams());
        content.addView(confirm, fullParams());
        Button save = button("保存家人密码");
        // Checks in order: the PIN must be 4 to 6 digits ("1234" passes, "123" or "12a4" fails),
        // then the confirmation must match exactly.
        save.setOnClickListener(v -> {
            String first = pin.getText().toString();
            if (!first.matches("\\d{4,6}")) { toast("请输入4至6位数字密码"); return; }
            if (!first.equals(confirm.getText().toString())) { toast("两次密码不一致"); return; }
            // setPin stores the PIN and returns a recovery code. The code is shown in a dialog
            // that cannot be cancelled, so the family must acknowledge it before reaching
            // showAdmin.
            String recovery = AppPrefs.setPin(this, first);
            verified = true;
            new AlertDialog.Builder(this).setTitle("请保存恢复码")
                    .setMessage("恢复码：" + recovery + "\n\n忘记家人密码时可用。请家人抄写或截图，不要交给长辈操作。")
                    .setCancelable(false)
                    .setPositiveButton("我已保存", (d,w) -> showAdmin()).show();
        });
        content.addView(save, fullParams());
    }

    private void showUnlock() {
        baseScreen("家人管理", "此区域用于家人修改手机设置。请输入家人密码。 ");
        EditText pin = pinInput("家人密码");
        content.addView(pin, fullParams());
        Button unlock = button("进入家人管理");
        unlock.setOnClickListener(v -> {
            // Once five failures have built up, taps are refused without checking the PIN, while
            // the recovery-code button stays usable.
            if (failedAttempts >= 5) { toast("错误次数过多，请稍后再试或使用恢复码"); return; }
            if (AppPrefs.verifyPin(this, pin.getText().toString())) {
                failedAttempts = 0; verified = true; showAdmin();
            } else {
                // The remaining tries are 5 minus the failures, floored at 0; after the third
                // wrong PIN the message reports 2 left.
                failedAttempts++; toast("密码错误，还可尝试" + Math.max(0, 5 - failedAttempts) + "次");
            }
        });
        content.addView(unlock, fullParams());
        Button forgot = button("忘记密码 · 使用恢复码");
        forgot.setOnClickListener(v -> showRecoveryDialog());
        content.addView(forgot, fullParams());
        Button back = button("返回长辈主页");
        back.setOnClickListener(v -> finish());
        content.addView(back, fullParams());
    }

    /**
     * Reuses the masked numeric field for the code. On success it sets verified exactly as a
     * correct PIN does.
     */
    private void showRecoveryDialog() {
        EditText code = pinInput("8位恢复码");
        new AlertDialog.Builder(this).setTitle("输入恢复码").setView(code)
                .setNegativeButton("取消", null)
                .setPositiveButton("验证", (d,w) -> {
                    if (AppPrefs.verifyRecoveryCode(this, code.getText().toString())) {
                        verified = true; showAdmin();
                    } else toast("恢复码不正确");
                }).show();
    }

    private void showAdmin() {
        // Falls back to the unlock screen whenever no verification path has run.
        if (!verified) { showUnlock(); return; }
        baseScreen("家人管理中心", "退出长辈模式不放在长辈主页；只有通过密码后才能在这里执行。 ");
        addAction("选择长辈主页应用", () -> startActivity(new Intent(this, AppSelectionActivity.class)));
        addAction("返回完整设置向导", () -> startActivity(new Intent(this, MainActivity.class)));
        addAction("打开系统设置", () -> startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)));
        TextView warning = text("危险操作\n退出只停止本App的长辈主页状态。荣耀官方简易模式仍需家人按系统提示关闭。", 19, Color.rgb(150,40,30), true);
        warning.setPadding(0, dp(28), 0, dp(10));
        content.addView(warning);
        Button exit = button("长按2秒退出长辈模式");
        UiKit.action(exit, this, UiKit.RED, true);
        configureHoldToExit(exit);
        content.addView(exit, fullParams());
    }

    /**
     * On ACTION_DOWN, the confirmation dialog is scheduled 2000 ms later on the main looper and
     * the label changes. ACTION_UP or ACTION_CANCEL before then removes the pending dialog and
     * restores the label, so a short tap never opens it.
     */
    private void configureHoldToExit(Button exit) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable trigger = () -> new AlertDialog.Builder(this)
                .setTitle("确认退出长辈模式")
                .setMessage("退出后将进入家人设置界面。荣耀简易模式不会被本App静默关闭。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认退出", (d,w) -> performExit()).show();
        exit.setOnTouchListener((view, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                handler.postDelayed(trigger, 2000); exit.setText("继续按住…"); return true;
            }
            if (event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(trigger); exit.setText("长按2秒退出长辈模式");
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) view.performClick();
                return true;
            }
            // Every other event is consumed as well, so the button's default press handling never
            // runs.
            return true;
        });
    }

    /**
     * The elder-mode flag is cleared and the protection service stopped first. Then finishAffinity
     * closes this task's activities, and MainActivity starts in a cleared new task carrying the
     * mode_exited extra.
     */
    private void performExit() {
        AppPrefs.setElderModeEnabled(this, false);
        stopService(new Intent(this, LaunchProtectionService.class));
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mode_exited", true);
        finishAffinity(); startActivity(intent);
    }

    /**
     * Appends a full-width button to the current column that runs the given action on each tap.
     */
    private void addAction(String label, Runnable action) {
        Button button = button(label);
        button.setOnClickListener(v -> action.run());
        content.addView(button, fullParams());
    }

    /**
     * Numeric password field: a digit keyboard with masked characters, large centered text and a
     * 68 dp minimum height.
     */
    private EditText pinInput(String hint) {
        EditText input = new EditText(this); input.setHint(hint); input.setTextSize(22);
        input.setGravity(Gravity.CENTER); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setMinHeight(dp(68));
        input.setBackground(UiKit.outlined(this, Color.WHITE, 16, UiKit.SEPARATOR));
        return input;
    }
    private Button button(String label) { Button b = new Button(this); b.setText(label); b.setTextSize(21); b.setAllCaps(false); b.setMinHeight(dp(68)); UiKit.action(b, this, UiKit.BLUE, false); return b; }
    private TextView text(String value, int sp, int color, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color); if(bold)v.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return v; }
    private LinearLayout.LayoutParams fullParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(10); return p; }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(20) gives 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
