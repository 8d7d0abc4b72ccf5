/*
 * The elder's home: one scrolling screen of big tiles for the phone, the apps the family chose,
 * an emergency call while an emergency phone is saved, and the more page. The tiles are rebuilt on
 * every onResume, since the family may have changed the apps or the font size meanwhile. Exit,
 * settings and admin are not here: they stay behind the PIN (更多 → 家人管理).
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class ElderHomeActivity extends Activity {
    private LinearLayout content;

    @Override protected void onResume() {
        super.onResume();
        setShowWhenLocked(AppPrefs.isElderLockScreenEnabled(this));
        // This app is in front again, so the floating button hides and no other app's session runs.
        FloatingHomeService.setElderHomeVisible(this, true);
        FloatingHomeService.setAppSession(this, false);
        if (AppPrefs.isFloatingHomeEnabled(this)) FloatingHomeService.start(this);
        buildScreen();
        SystemBars.hide(this);
    }

    @Override protected void onPause() {
        FloatingHomeService.setElderHomeVisible(this, false);
        super.onPause();
    }

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.CANVAS);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(content);

        addTile("电话", UiKit.BLUE, true, () -> startActivity(new Intent(this, ContactsActivity.class)));
        for (AppPrefs.AppChoice app : AppPrefs.getSelectedApps(this)) addTile(app.label, UiKit.BLUE, false, () -> launch(app));
        String phone = AppPrefs.getEmergencyPhone(this);
        if (!phone.isEmpty()) {
            String name = ElderContacts.displayName(AppPrefs.getEmergencyName(this));
            addTile("紧急呼叫\n" + name, UiKit.RED, true, () -> ElderContacts.call(this, phone));
        }
        addTile("更多", UiKit.BLUE, false, () -> startActivity(new Intent(this, MoreActivity.class)));
        setContentView(scroll);
    }

    /**
     * Marks an app session first, so the floating button shows over the app even when the
     * foreground app can't be read. A protected app gets the countdown shield on top of it.
     */
    private void launch(AppPrefs.AppChoice app) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.packageName);
        if (intent == null) { Toast.makeText(this, "无法打开「" + app.label + "」", Toast.LENGTH_LONG).show(); return; }
        FloatingHomeService.setAppSession(this, true);
        startActivity(intent);
        if (app.launchProtection) LaunchProtectionService.show(this, app.label, AppPrefs.getProtectionSeconds(this));
    }

    private void addTile(String label, int color, boolean filled, Runnable action) {
        Button tile = new Button(this); tile.setText(label); tile.setTextSize(scaled(30)); tile.setMinHeight(dp(110));
        UiKit.action(tile, this, color, filled);
        tile.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8));
        content.addView(tile, params);
    }

    private float scaled(float sp) { return sp * AppPrefs.fontMultiplier(this); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
