/*
 * Lets the family choose which launcher apps appear on the elder home page and which of them get
 * launch protection. buildScreen lists every launcher activity sorted by label, pre-checks the
 * rows found in AppPrefs.getSelectedApps, and keeps one AppRow per visible row. save walks those
 * rows in screen order, builds the choice list, stores it through AppPrefs.saveSelectedApps and
 * closes the screen.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppSelectionActivity extends Activity {
    private static final class AppRow {
        final String packageName; final String label; final CheckBox selected; final CheckBox protectedLaunch;
        AppRow(String packageName,String label,CheckBox selected,CheckBox protectedLaunch){this.packageName=packageName;this.label=label;this.selected=selected;this.protectedLaunch=protectedLaunch;}
    }
    /**
     * Holds the rows in display order, which becomes the saved order of the home-page apps.
     */
    private final List<AppRow> rows = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); buildScreen(); }

    private void buildScreen() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UiKit.CANVAS);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(UiKit.CANVAS);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20), dp(24), dp(20), dp(20));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView title = text("选择主页应用", 34, UiKit.INK, true); content.addView(title);
        TextView help = text("想显示在长辈主页的都可以勾选，不限数量。\n未勾选的应用不会删除，只是不显示在长辈主页。\n系统自带的应用不会显示开屏保护选项；「开屏保护」默认关闭，勾选后会记住。", 17, UiKit.SECONDARY, false);
        help.setBackground(UiKit.rounded(this, UiKit.BLUE_TINT, 18)); help.setPadding(dp(16),dp(14),dp(16),dp(14)); content.addView(help);
        Map<String,AppPrefs.AppChoice> saved = new HashMap<>();
        // Before the first save this map holds the built-in defaults, so they appear pre-checked.
        // A saved app that no longer has a launcher row is dropped on the next save.
        for(AppPrefs.AppChoice choice: AppPrefs.getSelectedApps(this)) saved.put(choice.packageName, choice);
        String defaultDialer = AppPrefs.defaultDialerPackage(this);
        Set<String> shown = new HashSet<>();
        for (ResolveInfo info : queryApps()) {
            // This app's own launcher entry is never offered.
            if (getPackageName().equals(info.activityInfo.packageName)) continue;
            String pkg=info.activityInfo.packageName;
            // The Set.add check keeps only the first row per package when a package has several
            // launcher activities, which means the one whose label sorts first.
            if (pkg.equals(defaultDialer) || !shown.add(pkg)) continue;
            String label=String.valueOf(info.loadLabel(getPackageManager()));
            addAppRow(content,pkg,label,saved.get(pkg),isSystemApp(info));
        }
        LinearLayout saveBar = new LinearLayout(this); saveBar.setOrientation(LinearLayout.VERTICAL); saveBar.setBackgroundColor(UiKit.CANVAS);
        View divider = new View(this); divider.setBackgroundColor(UiKit.SEPARATOR); saveBar.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        Button save=new Button(this); save.setText("保存并返回"); save.setTextSize(20); save.setMinHeight(dp(70)); UiKit.action(save,this,UiKit.BLUE,true); save.setOnClickListener(v->save());
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); buttonParams.setMargins(dp(20),dp(10),dp(20),dp(32)); saveBar.addView(save,buttonParams);
        root.addView(saveBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(root); SystemBars.applyTopInset(this, root);
    }

    private List<ResolveInfo> queryApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // API 33 and above require the ResolveInfoFlags overload; older releases take the int
        // flags.
        List<ResolveInfo> apps = Build.VERSION.SDK_INT >= 33
                ? getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
                : getPackageManager().queryIntentActivities(intent, 0);
        Collator collator = Collator.getInstance(Locale.CHINA);
        // The comparator orders labels by Chinese-locale collation. It reloads each label on every
        // comparison.
        apps.sort(Comparator.comparing(app -> String.valueOf(app.loadLabel(getPackageManager())), collator));
        return apps;
    }

    /**
     * Updated system apps also count as system apps, so they get no protection option either.
     */
    private static boolean isSystemApp(ResolveInfo info) {
        ApplicationInfo app = info.activityInfo.applicationInfo;
        return app != null && (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    private void addAppRow(LinearLayout content,String pkg,String label,AppPrefs.AppChoice old,boolean systemApp){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(14),dp(10),dp(14),dp(10)); box.setBackground(UiKit.outlined(this, Color.WHITE, 18, UiKit.SEPARATOR));
        CheckBox app=new CheckBox(this); app.setText(label); app.setTextSize(19); app.setChecked(old!=null); app.setMinHeight(dp(54)); box.addView(app);
        // System apps get no protection checkbox, and their row stores null for it.
        final CheckBox protection; if(systemApp){ protection=null; } else {
            protection=new CheckBox(this); protection.setText("开启开屏保护（防误触广告）"); protection.setTextSize(16);
            protection.setChecked(old!=null&&old.launchProtection);
            protection.setEnabled(app.isChecked()); protection.setPadding(dp(24),0,0,0);
            // Unchecking the app disables and clears its protection box. Checking the app again
            // does not restore the old protection state.
            app.setOnCheckedChangeListener((button,isChecked)->{protection.setEnabled(isChecked); if(!isChecked)protection.setChecked(false);}); box.addView(protection);
        }
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin=dp(8); content.addView(box,params);
        rows.add(new AppRow(pkg,label,app,protection));
    }

    private void save(){
        List<AppPrefs.AppChoice> chosen=new ArrayList<>();
        for(AppRow row:rows){
            if(!row.selected.isChecked())continue;
            // A null protection box counts as unprotected.
            boolean protect=row.protectedLaunch!=null&&row.protectedLaunch.isChecked();
            chosen.add(new AppPrefs.AppChoice(row.packageName,row.label,protect));
        }
        // An empty selection is still saved and marks the apps as chosen, so the home page then
        // shows no apps instead of the defaults.
        AppPrefs.saveSelectedApps(this,chosen); Toast.makeText(this,"长辈主页应用已保存",Toast.LENGTH_LONG).show(); finish();
    }
    private TextView text(String value,int size,int color,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(color);view.setGravity(Gravity.START);if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;}
    /**
     * Converts dp to pixels and rounds; at density 2.75, 20 dp becomes 55 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
