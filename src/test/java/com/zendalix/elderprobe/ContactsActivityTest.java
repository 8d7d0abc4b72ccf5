/*
 * Drives the elder phone screen against a fake contacts provider registered under the contacts
 * authority. pickInto taps ＋, checks that a pick was requested with ElderContacts.PICK_BASE, then
 * returns a phone row URI so the screen reads the name and number from PickedContact. The tests
 * then cover calling a saved contact, the dial pad, asking for CALL_PHONE before any call, and
 * refusing a picked row with no number.
 */
package com.zendalix.elderprobe;

import static com.zendalix.elderprobe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
    /** The contacts app's part: answers every query with one picked phone row. */
    public static class PickedContact extends ContentProvider {
        /**
         * Static, so each test sets it before the query runs; null stands for a contact that has
         * no phone number.
         */
        static String number;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Only the three requested columns that match get values; any other column stays null.
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) row[i] = "王芳";
                if (columns[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) row[i] = number;
                if (columns[i].equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) row[i] = 7L;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static ContactsActivity pickInto(String number) {
        Robolectric.setupContentProvider(PickedContact.class, ContactsContract.AUTHORITY);
        PickedContact.number = number;
        // Read access is granted up front, so the picked row can be queried; the permission test
        // below shows the request made without it.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsActivity phone = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        tap(phone, "＋");
        ShadowActivity.IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ElderContacts.PICK_BASE, pick.requestCode);
        // Any URI works here, since the fake provider answers every query with the same row.
        shadowOf(phone).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        idle();
        return phone;
    }

    @Test public void dialPadPickAndCall() {
        ContactsActivity phone = pickInto("138-0013-8000");
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The picked contact lands in slot 0.
        assertEquals("王芳", ElderContacts.name(app(), 0));
        find(phone, "138-0013-8000");
        tap(phone, "王芳");
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Separators are dropped: "138-0013-8000" is called as tel:13800138000.
        assertEquals("tel:13800138000", call.getDataString());
        // The dial pad tile opens the dialer with ACTION_DIAL instead of calling.
        tap(phone, "输入电话号码");
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
    }

    @Test public void aCallWithoutPermissionAsksForIt() {
        // Slot 0 is filled directly with an id of -1, with no permission granted.
        ElderContacts.save(app(), 0, "老伴", "12345", -1);
        ContactsActivity phone = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(phone).getLastRequestedPermission().requestedPermissions[0]);
        tap(phone, "老伴");
        // Drains every started activity to prove none of them is a call.
        for (Intent started; (started = nextActivity()) != null; ) assertNotEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(phone).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void aPickedRowWithoutNumberIsRefused() {
        pickInto(null);
        assertEquals("这个联系人没有电话号码", ShadowToast.getTextOfLatestToast());
        // After the refusal, slot 0 stays empty.
        assertFalse(ElderContacts.isFilled(app(), 0));
    }
}
