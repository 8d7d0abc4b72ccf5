/*
 * Builds one scrolling screen of large phone shortcuts: a dial-pad button, a two-column grid of
 * contact cards from ElderContacts, a help note and a back button. onCreate builds the screen
 * before asking for READ_CONTACTS, so the screen appears even if access is refused. When access is
 * granted, or a contact pick is handled, buildScreen runs again from scratch, which replaces both
 * the content field and the whole content view. Filled cards dial on tap and re-pick on long
 * press, while empty cards start a pick.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class ContactsActivity extends Activity {
    /**
     * Replaced by every buildScreen call, so addRow always writes into the newest layout and must
     * only run after content is set.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildScreen();
        SystemBars.hide(this);
        requestContactPermissionIfNeeded();
    }

    private void requestContactPermissionIfNeeded() {
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) return;
        // The request code must match the check in onRequestPermissionsResult, or the grant is
        // never acted on.
        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, ElderContacts.READ_CONTACTS_REQUEST);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ElderContacts.READ_CONTACTS_REQUEST) return;
        // Only the first result is checked because one permission is requested, and an empty
        // array, as when the dialog is dismissed, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The cache is cleared before the rebuild so the new cards do not reuse what was read
            // while access was missing.
            ElderContacts.clearPhoneCache();
            buildScreen();
            SystemBars.hide(this);
            Toast.makeText(this, "已获得联系人权限，正在加载头像", Toast.LENGTH_LONG).show();
        }
    }

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.CANVAS);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(content);

        TextView title = new TextView(this);
        title.setText("电话");
        title.setTextSize(scaled(38)); title.setTextColor(UiKit.INK); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        title.setCompoundDrawables(UiKit.systemIcon(this, android.R.drawable.ic_menu_call, UiKit.BLUE, 40), null, null, null);
        title.setCompoundDrawablePadding(dp(12));
        content.addView(title);

        Button dial = plainButton("输入电话号码"); UiKit.action(dial, this, UiKit.BLUE, false);
        // A bare "tel:" opens the dialer with no number filled in, and startSafely turns a failure
        // into a toast.
        dial.setOnClickListener(v -> startSafely(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), "无法打开拨号盘"));
        LinearLayout.LayoutParams dialParams = fullWidthParams(); dialParams.setMargins(0, dp(18), 0, dp(14)); content.addView(dial, dialParams);

        int total = ElderContacts.cardCount(this);
        // Cards go two per row, so a total of 6 gives i = 0, 2, 4 and rows (0,1), (2,3), (4,5).
        for (int i = 0; i < total; i += 2) addRow(contactCard(i), contactCard(i + 1));
        TextView help = new TextView(this);
        help.setText("点一下联系人就拨出电话；长按可以更换联系人。\n联系人信息只保存在本机。 ");
        help.setTextSize(scaled(16)); help.setTextColor(UiKit.SECONDARY);
        help.setBackground(UiKit.rounded(this, Color.rgb(235, 244, 255), 18));
        help.setPadding(dp(14), dp(12), dp(14), dp(12));
        content.addView(help);
        Button back = plainButton("←  返回长辈主页"); back.setTextSize(scaled(25)); UiKit.action(back, this, UiKit.BLUE, true); back.setMinHeight(dp(80));
        back.setOnClickListener(v -> finish());
        content.addView(back, fullWidthParams());
        setContentView(scroll);
    }

    private View contactCard(int index) {
        View card = ElderContacts.card(this, index);
        if (ElderContacts.isFilled(this, index)) {
            // Number and name are read once here and captured by the listeners, so a changed
            // contact only shows after another buildScreen.
            String number = ElderContacts.phone(this, index);
            String name = ElderContacts.displayName(ElderContacts.name(this, index));
            card.setOnClickListener(v -> ElderContacts.call(this, number));
            // Returning true consumes the long press, so no tap-to-call also fires.
            card.setOnLongClickListener(v -> { ElderContacts.pick(this, index); return true; });
            card.setContentDescription(name + "，点击直接拨出电话");
        } else {
            card.setOnClickListener(v -> ElderContacts.pick(this, index));
        }
        return card;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen is rebuilt only when handlePickResult reports it handled this result, and
        // other results are ignored.
        if (ElderContacts.handlePickResult(this, requestCode, resultCode, data)) buildScreen();
    }

    private void addRow(View left, View right) {
        // Turning off baseline alignment keeps cards whose text differs in height from shifting
        // vertically against each other.
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setBaselineAligned(false);
        // Zero width with weight 1 on both sides splits the row evenly, whatever the cards' own
        // widths.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        leftParams.setMargins(0, dp(7), dp(6), dp(7)); row.addView(left, leftParams);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rightParams.setMargins(dp(6), dp(7), 0, dp(7)); row.addView(right, rightParams);
        content.addView(row, fullWidthParams());
    }
    private Button plainButton(String text) {
        Button b = new Button(this); b.setText(text); b.setTextSize(scaled(24)); b.setTextColor(UiKit.BLUE); b.setAllCaps(false); b.setMinHeight(dp(72));
        UiKit.action(b, this, UiKit.BLUE, false); return b;
    }

    private LinearLayout.LayoutParams fullWidthParams() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    /**
     * A missing handler or a security refusal shows the given message instead of crashing the
     * activity.
     */
    private void startSafely(Intent intent, String message) { try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException ignored) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); } }
    /**
     * With a multiplier of 1.25, scaled(24) gives 30 sp.
     */
    private float scaled(float sp) { return sp * AppPrefs.fontMultiplier(this); }
    /**
     * At density 2.75, dp(18) is 49.5, which rounds to 50 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
