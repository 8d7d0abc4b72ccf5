/*
 * Checks the app picker under Robolectric: which installed launcher apps get rows, that system
 * apps get no protection box, and that saving stores only the checked apps with their protection
 * flags. The second test shows that unchecking an app clears and disables its box, and that an
 * empty selection is saved as empty and is not refilled with built-in defaults.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSelectionActivityTest {
    @Test public void listsLauncherAppsAndSavesTheCheckedOnesWithProtection() {
        install("com.example.news", "新闻", false);
        // A second launcher entry in the same package; one row is expected per package, so 新闻 2
        // must not appear.
        install("com.example.news", "新闻 2", false);
        install("com.android.clock", "时钟", true);
        install("com.example.dialer", "拨号", false);
        // The dialer resolves ACTION_DIAL and is expected to be left out, like this app itself
        // below.
        resolve(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), "com.example.dialer");
        install(app().getPackageName(), "本应用", false);

        AppSelectionActivity selection = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        assertNull(find(selection.getWindow().getDecorView(), "新闻 2")); // one row a package
        assertNull(find(selection.getWindow().getDecorView(), "拨号"));
        assertNull(find(selection.getWindow().getDecorView(), "本应用"));
        LinearLayout clock = (LinearLayout) find(selection, "时钟").getParent();
        // A system app's row holds only its app checkbox.
        assertEquals(1, clock.getChildCount()); // a system app gets no protection box
        LinearLayout news = (LinearLayout) find(selection, "新闻").getParent();
        // Child 1 of a row is the protection box beside the app checkbox.
        CheckBox protect = (CheckBox) news.getChildAt(1);
        tap(selection, "新闻");
        tap(selection, "时钟");
        protect.performClick();
        assertTrue(protect.isChecked());
        tap(selection, "保存并返回");

        List<AppPrefs.AppChoice> saved = AppPrefs.getSelectedApps(app());
        assertEquals(2, saved.size());
        assertTrue(AppPrefs.areAppsChosen(app()));
        assertTrue(selection.isFinishing());
        // Only the news app keeps protection; the clock is saved without it.
        for (AppPrefs.AppChoice choice : saved) assertEquals(choice.packageName.equals("com.example.news"), choice.launchProtection);
    }

    @Test public void uncheckingAnAppClearsItsProtectionAndAnEmptySelectionStaysEmpty() {
        install("com.example.news", "新闻", false);
        install("com.tencent.mm", "微信", false); // a built-in default, which the empty selection must not bring back
        AppPrefs.saveSelectedApps(app(), List.of(new AppPrefs.AppChoice("com.example.news", "新闻", true)));
        AppSelectionActivity selection = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        CheckBox protect = (CheckBox) ((LinearLayout) find(selection, "新闻").getParent()).getChildAt(1);
        assertTrue(protect.isChecked());
        tap(selection, "新闻");
        assertFalse(protect.isChecked());
        // Unchecking the app also unchecks and disables its protection box.
        assertFalse(protect.isEnabled());
        tap(selection, "保存并返回");
        assertTrue(AppPrefs.getSelectedApps(app()).isEmpty());
        AppSelectionActivity again = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        // The default app's row exists but stays unchecked after the empty save.
        assertFalse(((CheckBox) find(again, "微信")).isChecked());
    }
}
