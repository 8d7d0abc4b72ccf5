/*
 * Builds a menu screen in code: a title, a short note and two buttons that split the space left
 * below them equally. One button opens FamilyAdminActivity on top of this screen, and the other
 * finishes this activity. Text sizes are scaled by the font multiplier from AppPrefs, and spacing
 * is in density-independent pixels.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System bars are hidden both before and after setContentView.
        SystemBars.hide(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(28), dp(20), dp(28));
        content.setBackgroundColor(UiKit.CANVAS);

        TextView title = new TextView(this);
        title.setText("更多功能");
        title.setTextSize(scaled(38));
        title.setTextColor(UiKit.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView help = new TextView(this);
        help.setText("手机设置和退出长辈模式只允许家人操作。 ");
        help.setTextSize(scaled(20));
        help.setTextColor(UiKit.SECONDARY);
        help.setGravity(Gravity.CENTER);
        help.setPadding(0, dp(14), 0, dp(22));
        content.addView(help);

        Button familyAdmin = button("家人管理");
        UiKit.action(familyAdmin, this, UiKit.BLUE, true);
        // This activity stays on the back stack, so leaving family admin returns here.
        familyAdmin.setOnClickListener(v -> startActivity(new Intent(this, FamilyAdminActivity.class)));
        content.addView(familyAdmin, weightedParams());

        Button back = button("返回长辈主页");
        UiKit.action(back, this, UiKit.BLUE, false);
        // Finishing returns to whatever activity launched this one.
        back.setOnClickListener(v -> finish());
        content.addView(back, weightedParams());

        setContentView(content);
        SystemBars.hide(this);
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(scaled(29));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The weighted height can stretch the button further, but it never shrinks below 150 dp.
        button.setMinHeight(dp(150));
        return button;
    }

    private LinearLayout.LayoutParams weightedParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        params.setMargins(0, dp(8), 0, dp(8));
        return params;
    }

    private float scaled(float value) {
        // Multiplies an sp size by the stored factor. For example, 38 with a multiplier of 1.5
        // gives 57 sp.
        return value * AppPrefs.fontMultiplier(this);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
