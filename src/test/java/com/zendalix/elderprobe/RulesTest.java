/*
 * Checks stored rules: how the saved app list is parsed and when it falls back to installed
 * defaults, how a new PIN voids the old PIN and recovery code, how contact slots are counted, and
 * that an undialable number is refused.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static List<AppPrefs.AppChoice> readApps(String json) {
        // commit writes synchronously, so getSelectedApps reads this JSON straight away.
        app().getSharedPreferences(AppPrefs.PREFS, Context.MODE_PRIVATE).edit().putString("selected_apps", json).commit();
        return AppPrefs.getSelectedApps(app());
    }

    @Test public void selectedAppsDropBadEntriesAndFallBackToInstalledDefaults() {
        resolve(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), "com.example.dialer");
        // Of the four entries only com.example.news survives: the empty package, the
        // elder:tool:sos entry and the phone's dialer are dropped, and protect:true becomes
        // launchProtection.
        List<AppPrefs.AppChoice> apps = readApps("[{\"package\":\"\"},{\"package\":\"elder:tool:sos\"},{\"package\":\"com.example.dialer\"},"
                + "{\"package\":\"com.example.news\",\"protect\":true}]");
        assertEquals(1, apps.size());
        assertEquals("com.example.news", apps.get(0).label);
        assertTrue(apps.get(0).launchProtection);

        install("com.tencent.mm", "微信", false);
        // An empty list, a truncated array and a list whose only entry gets dropped all give the
        // same single default.
        for (String json : new String[] {"[]", "[{\"package\":\"com.example.news\"", "[{\"package\":\"com.example.dialer\"}]"}) {
            apps = readApps(json);
            assertEquals(json, 1, apps.size()); // 天气 is not installed
            assertEquals("微信", apps.get(0).label);
            assertTrue(apps.get(0).launchProtection);
        }
    }

    @Test public void aNewPinInvalidatesTheOldPinAndRecoveryCode() {
        String oldCode = AppPrefs.setPin(app(), "1234");
        assertTrue(oldCode.matches("\\d{8}"));
        String newCode = AppPrefs.setPin(app(), "5678");
        assertFalse(AppPrefs.verifyPin(app(), "1234"));
        assertFalse(AppPrefs.verifyRecoveryCode(app(), oldCode));
        assertTrue(AppPrefs.verifyPin(app(), "5678"));
        assertTrue(AppPrefs.verifyRecoveryCode(app(), newCode));
    }

    @Test public void contactSlotsCountTheRunBeforeTheFirstGap() {
        assertEquals(4, ElderContacts.cardCount(app()));
        // Slots 0 to 4 and slot 6 are filled with a blank name. The gap at 5 caps the count at
        // five, and five filled slots give six cards against four with none.
        for (int slot : new int[] {0, 1, 2, 3, 4, 6}) ElderContacts.save(app(), slot, "", "1380000000" + slot, -1);
        assertEquals(5, ElderContacts.countFilled(app()));
        assertEquals(6, ElderContacts.cardCount(app()));
        assertEquals("家人", ElderContacts.name(app(), 0));
    }

    @Test public void aNumberWithNothingDialableIsNotCalled() {
        // The permission is granted so that the refusal can only come from the number having no
        // digits.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ElderContacts.call(activity, "无号码");
        assertEquals("这个号码无法直接拨出", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
