/*
 * Covers the elder home tiles: a chosen app opens through its launch intent and, when protected,
 * starts LaunchProtectionService with its label and the saved seconds, while the phone and more
 * tiles open their screens. A package with no launch intent only shows a toast, and the emergency
 * tile appears only once a phone is stored and then places a direct call.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElderHomeActivityTest {
    /**
     * setup runs through onResume, which is where the tiles are built.
     */
    private static ElderHomeActivity home() {
        return Robolectric.buildActivity(ElderHomeActivity.class).setup().get();
    }

    @Test public void tilesOpenThePhoneTheChosenAppsAndMore() {
        install("com.example.news", "新闻", false);
        AppPrefs.saveSelectedApps(app(), List.of(new AppPrefs.AppChoice("com.example.news", "新闻", true)));
        AppPrefs.setProtectionSeconds(app(), 10);
        ElderHomeActivity home = home();
        tap(home, "新闻");
        Intent opened = nextActivity();
        assertEquals("com.example.news", opened.getComponent().getPackageName());
        // The shield service is started after the app itself opens.
        Intent shield = nextService();
        assertEquals(LaunchProtectionService.class.getName(), shield.getComponent().getClassName());
        assertEquals("新闻", shield.getStringExtra("label"));
        assertEquals(10, shield.getIntExtra("seconds", 0));
        tap(home, "电话");
        assertEquals(ContactsActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(home, "更多");
        assertEquals(MoreActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test public void anAppWithoutLaunchIntentShowsAToast() {
        AppPrefs.saveSelectedApps(app(), List.of(new AppPrefs.AppChoice("com.example.gone", "旧应用", true)));
        tap(home(), "旧应用");
        // An unknown package starts neither the app nor the shield.
        assertNull(nextActivity());
        assertNull(nextService());
        assertEquals("无法打开「旧应用」", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theEmergencyTileShowsOnlyWithAPhoneAndCallsIt() {
        AppPrefs.setEmergencyContact(app(), "女儿", "");
        // A name alone is not enough: with an empty phone no emergency tile is built.
        assertNull(find(home().getWindow().getDecorView(), "紧急呼叫"));
        AppPrefs.setEmergencyContact(app(), "女儿", "139 1234 5678");
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ElderHomeActivity home = home();
        tap(home, "紧急呼叫\n女儿");
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Spaces are removed from the stored number before calling.
        assertEquals("tel:13912345678", call.getDataString());
    }
}
