/*
 * Runs the family's setup wizard, or forwards straight to the elder home on a launcher start while
 * elder mode is on. onCreate chooses among that forward, the cleanup after elder mode was exited,
 * and simply staying. onResume stops the guide bubble and rebuilds the whole screen. Every row
 * action saves through AppPrefs and then calls buildScreen again, so the labels and ✓ marks always
 * follow the stored values. Rows that open system settings go through guide and startSafely, and
 * the final button turns elder mode on and finishes into the elder home.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

/** The launcher screen: the family's setup wizard, one row a setting, ending in elder mode. */
public class MainActivity extends Activity {
    /**
     * Shown as they stand in the model dialog; the chosen text itself is what gets stored, and
     * matching it back with indexOf pre-checks the current item.
     */
    private static final String[] MODELS = {"荣耀", "华为", "其他安卓手机"};
    private static final String[] FONT_LABELS = {"大", "特大", "超大"};
    /**
     * Parallel to FONT_LABELS: the index picked in the dialog selects the stored preset, so both
     * arrays must keep the same order and length.
     */
    private static final String[] FONTS = {AppPrefs.FONT_LARGE, AppPrefs.FONT_EXTRA_LARGE, AppPrefs.FONT_HUGE};
    /**
     * Index 0 is the system default; any later index also opens the system input method settings,
     * so the default must stay first.
     */
    private static final String[] KEYBOARDS = {"系统默认", "九宫格拼音", "全键盘", "手写"};
    /**
     * Parallel to SECOND_LABELS; the current row is found by matching label text, so a stored
     * value outside this list, say 12, gives index -1 and the dialog opens with nothing checked.
     */
    private static final int[] SECONDS = {5, 8, 10, 15};
    private static final String[] SECOND_LABELS = {"5 秒", "8 秒", "10 秒", "15 秒"};
    /** Replaced by each buildScreen call, so rows are always added to the screen currently shown. */
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a launcher start (ACTION_MAIN) while elder mode is on forwards away; an explicit
        // intent with no action, as the family admin sends, keeps the wizard open even in elder
        // mode.
        Intent intent = getIntent();
        // The family admin sends this extra after the exit hold; the floating button is stopped
        // and the wizard stays for the family.
        if (intent.getBooleanExtra("mode_exited", false)) {
            FloatingHomeService.stop(this);
            toast("已退出长辈模式");
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && AppPrefs.isElderModeEnabled(this)) {
            // The elder never lands in the family's settings: they stay behind the PIN.
            openElderHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a guided settings screen: the bubble has done its work.
        ConfigGuideOverlay.stop(this);
        // Rebuilt on every resume so values changed on other screens, such as chosen apps or a new
        // PIN, show with their ✓ on return.
        buildScreen();
    }

    /**
     * Creates a new ScrollView and content and replaces the content view, so repeated calls
     * replace the old rows instead of appending to them.
     */
    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.CANVAS);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(30), dp(20), dp(34));
        scroll.addView(content);

        content.addView(text("长辈模式设置", 34, UiKit.INK, true));
        TextView sub = text("请家人逐项完成设置，完成的项目会打 ✓，最后进入长辈模式。 ", 17, UiKit.SECONDARY, false);
        sub.setBackground(UiKit.rounded(this, UiKit.BLUE_TINT, 18));
        sub.setPadding(dp(16), dp(14), dp(16), dp(14));
        content.addView(sub);

        String model = AppPrefs.getSelectedModel(this);
        // A null model means none chosen yet; indexOf then returns -1 and the dialog opens with no
        // item checked.
        addRow("手机型号：" + (model == null ? "未选择" : model), model != null,
                () -> choose("手机型号", MODELS, indexOf(MODELS, model), which -> AppPrefs.setSelectedModel(this, MODELS[which])));
        // An unknown preset sizes text as 特大, as AppPrefs.fontMultiplier does.
        int preset = indexOf(FONTS, AppPrefs.getFontPreset(this));
        int font = preset < 0 ? 1 : preset;
        // The ✓ comes from isFontPresetSet, not from the shown label, so the fallback 特大 shows
        // unmarked until the family picks a size.
        addRow("字体大小：" + FONT_LABELS[font], AppPrefs.isFontPresetSet(this),
                () -> choose("字体大小", FONT_LABELS, font, which -> AppPrefs.setFontPreset(this, FONTS[which])));
        String keyboard = AppPrefs.getKeyboardMode(this);
        addRow("输入法：" + keyboard, AppPrefs.isKeyboardModeSet(this),
                () -> choose("输入法", KEYBOARDS, indexOf(KEYBOARDS, keyboard), which -> {
                    AppPrefs.setKeyboardMode(this, KEYBOARDS[which]);
                    // The app can't switch the keyboard itself: the family does it in the system.
                    if (which > 0) guide(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), null);
                }));
        // The label form of the stored value, e.g. 8 becomes "8 秒", is what indexOf matches
        // against SECOND_LABELS to pre-check the dialog.
        String seconds = AppPrefs.getProtectionSeconds(this) + " 秒";
        addRow("开屏保护时长：" + seconds, AppPrefs.isProtectionSecondsSet(this),
                () -> choose("开屏保护时长", SECOND_LABELS, indexOf(SECOND_LABELS, seconds), which -> AppPrefs.setProtectionSeconds(this, SECONDS[which])));
        String phone = AppPrefs.getEmergencyPhone(this);
        // Shows e.g. "紧急联系人：儿子 13800138000"; the row counts as done exactly when the stored phone
        // is non-empty.
        addRow("紧急联系人：" + (phone.isEmpty() ? "未设置" : AppPrefs.getEmergencyName(this) + " " + phone),
                !phone.isEmpty(), this::editEmergencyContact);
        boolean floating = AppPrefs.isFloatingHomeEnabled(this);
        // The label follows the on/off value while the ✓ comes from a separate AppPrefs flag.
        addRow("悬浮回家按钮：" + (floating ? "已开启" : "已关闭"), AppPrefs.isFloatingHomeSet(this),
                () -> setFloatingHome(!floating));
        boolean lockScreen = AppPrefs.isElderLockScreenEnabled(this);
        addRow("长辈锁屏：" + (lockScreen ? "已开启" : "已关闭"), AppPrefs.isElderLockScreenSet(this),
                () -> { AppPrefs.setElderLockScreenEnabled(this, !lockScreen); buildScreen(); });
        addRow("选择主页应用", AppPrefs.areAppsChosen(this),
                () -> startActivity(new Intent(this, AppSelectionActivity.class)));
        addRow("家人管理密码", AppPrefs.hasPin(this),
                () -> startActivity(new Intent(this, FamilyAdminActivity.class)));
        // Each guide row is marked done by its callback only after guide has opened its settings
        // screen.
        addRow("开启荣耀简易模式", AppPrefs.isSeniorModeGuided(this),
                () -> guide(new Intent(Settings.ACTION_SETTINGS), () -> AppPrefs.setSeniorModeGuided(this)));
        addRow("桌面设置", AppPrefs.isDesktopSwipeGuided(this),
                () -> guide(new Intent(Settings.ACTION_HOME_SETTINGS), () -> AppPrefs.setDesktopSwipeGuided(this)));
        addRow("移除不用的应用", AppPrefs.isAppRemovalGuided(this),
                () -> guide(new Intent(Settings.ACTION_APPLICATION_SETTINGS), () -> AppPrefs.setAppRemovalGuided(this)));
        // This action needs the package: URI to open this app's own details page.
        addRow("允许自启动", AppPrefs.isSystemLaunchGuided(this),
                () -> guide(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()),
                        () -> AppPrefs.setSystemLaunchGuided(this)));

        Button enter = button("进入长辈模式");
        UiKit.action(enter, this, UiKit.BLUE, true);
        // Elder mode is stored before leaving, so later launcher starts forward to the elder home
        // too.
        enter.setOnClickListener(v -> {
            AppPrefs.setElderModeEnabled(this, true);
            if (AppPrefs.isFloatingHomeEnabled(this)) FloatingHomeService.start(this);
            openElderHome();
        });
        content.addView(enter, fullParams());
        setContentView(scroll);
        SystemBars.applyTopInset(this, scroll);
    }

    /** The choice is saved and the screen rebuilt, so the row shows the new value at once. */
    private void choose(String title, String[] options, int checked, IntConsumer onChoice) {
        // A checked value of -1 preselects nothing. onChoice runs before the rebuild, so the new
        // value is already saved when the row is drawn, and for the keyboard the settings screen
        // may start first.
        new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(options, checked, (d, which) -> {
                    d.dismiss();
                    onChoice.accept(which);
                    buildScreen();
                })
                .setNegativeButton("取消", null).show();
    }

    /** An empty phone leaves no emergency contact, and the elder home then shows no button. */
    private void editEmergencyContact() {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = input("姓名", AppPrefs.getEmergencyName(this), InputType.TYPE_CLASS_TEXT);
        EditText phone = input("电话号码", AppPrefs.getEmergencyPhone(this), InputType.TYPE_CLASS_PHONE);
        fields.addView(name);
        fields.addView(phone);
        new AlertDialog.Builder(this).setTitle("紧急联系人").setView(fields)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // Both fields are trimmed, so a phone of only spaces is stored empty and the
                    // row stays unmarked.
                    AppPrefs.setEmergencyContact(this, name.getText().toString().trim(), phone.getText().toString().trim());
                    buildScreen();
                }).show();
    }

    private void setFloatingHome(boolean enabled) {
        // The preference is saved before the permission check, so the row already reads 已开启 even
        // if the family backs out of the permission screen without granting it.
        AppPrefs.setFloatingHomeEnabled(this, enabled);
        if (enabled) {
            // The service stops itself until the overlay permission is granted here.
            if (!Settings.canDrawOverlays(this)) {
                startSafely(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()), "无法打开悬浮窗权限设置");
            }
            FloatingHomeService.start(this);
        } else {
            FloatingHomeService.stop(this);
        }
        buildScreen();
    }

    /**
     * Opens a system settings screen with the bubble that leads back here. The step counts as
     * done only once its screen has opened.
     */
    private void guide(Intent intent, Runnable markDone) {
        // When the screen cannot open, neither the bubble starts nor the step is marked done.
        if (!startSafely(intent, "无法打开这个系统设置页面")) return;
        // Started after the settings screen; MainActivity's onResume stops it once the family
        // comes back.
        ConfigGuideOverlay.start(this);
        if (markDone != null) markDone.run();
    }

    private void openElderHome() {
        startActivity(new Intent(this, ElderHomeActivity.class));
        // Finishing removes the wizard from the back stack, so Back from the elder home does not
        // lead into the family's settings.
        finish();
    }

    private void addRow(String label, boolean done, Runnable action) {
        // The two spaces before ✓ are part of the label that tests match exactly, e.g. "字体大小：超大
        // ✓".
        Button button = button(done ? label + "  ✓" : label);
        button.setOnClickListener(v -> action.run());
        content.addView(button, fullParams());
    }

    /**
     * Exact text match; a null value matches nothing and gives -1, as does any value not in the
     * array.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    private Uri packageUri() { return Uri.parse("package:" + getPackageName()); }
    /** A missing handler or a security refusal shows the given message instead of crashing. */
    private boolean startSafely(Intent intent, String message) {
        // Returns whether the screen opened, so guide can skip marking a step that failed.
        try { startActivity(intent); return true; } catch (ActivityNotFoundException | SecurityException ignored) { toast(message); return false; }
    }
    private EditText input(String hint, String value, int type) { EditText e = new EditText(this); e.setHint(hint); e.setText(value); e.setInputType(type); e.setTextSize(20); return e; }
    private Button button(String label) { Button b = new Button(this); b.setText(label); b.setTextSize(21); b.setAllCaps(false); b.setMinHeight(dp(68)); UiKit.action(b, this, UiKit.BLUE, false); return b; }
    private TextView text(String value, int sp, int color, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color); if(bold)v.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return v; }
    private LinearLayout.LayoutParams fullParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(10); return p; }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels with rounding, e.g. 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
