package com.zendalix.elderprobe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a user or as the phone: tap by text, read dialogs, install launcher apps. */
final class Ui {
    private Ui() {
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first shown text view, depth first, whose text starts with prefix, or null. */
    static TextView find(View view, String prefix) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity activity, String prefix) {
        TextView found = find(activity.getWindow().getDecorView(), prefix);
        if (found == null) fail("no view shows " + prefix);
        return found;
    }

    /** A tap lands on the nearest clickable view, as a finger's would. */
    static void tap(Activity activity, String prefix) {
        View view = find(activity, prefix);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void choose(int item) { dialog().getListView().performItemClick(null, item, item); idle(); }

    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    static Intent nextActivity() { return shadowOf(app()).getNextStartedActivity(); }

    static Intent nextService() { return shadowOf(app()).getNextStartedService(); }

    /** The simple names of the services stopped since the last call. */
    static List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) names.add(i.getComponent().getShortClassName().substring(1));
        return names;
    }

    /** Makes pkg the phone's answer to intent, such as its dialer or its home app. */
    static void resolve(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Installs a package with one launcher activity, as the phone would have it. */
    static void install(String pkg, String label, boolean system) {
        ComponentName component = new ComponentName(pkg, pkg + "." + label);
        ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
