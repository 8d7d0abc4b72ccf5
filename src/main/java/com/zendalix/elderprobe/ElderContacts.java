/*
 * Keeps up to MAX_SLOTS family contacts in a private preferences file, one numbered slot each,
 * builds the cards and avatars that show them, and places calls. A slot is filled through pick(),
 * which starts the system phone picker with request code PICK_BASE plus the slot index.
 * handlePickResult() turns that code back into the slot, then saves the name, number and contact
 * id and copies the contact photo into app storage. card() reads the slot back, and avatar() looks
 * for a photo: the slot file first, then the saved path, then the system contact found by id or by
 * phone digits, else a coloured initial. The phone-to-id map is a static cache that lasts until
 * clearPhoneCache() is called.
 */
package com.zendalix.elderprobe;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class ElderContacts {
    /**
     * Upper bound for slot indices; it limits the countFilled scan and the indices that
     * handlePickResult accepts.
     */
    static final int MAX_SLOTS = 200;
    /**
     * Picker request codes run from 3100 for slot 0 up to 3299 for slot 199, which stays below the
     * permission request codes.
     */
    static final int PICK_BASE = 3100;
    static final int READ_CONTACTS_REQUEST = 5100;
    static final int CALL_PERMISSION_REQUEST = 5200;
    /**
     * Each slot uses the keys name_, phone_, contact_id_ and photo_path_ with the slot index
     * appended.
     */
    static final String PREFS = "elder_contacts_v2";

    private ElderContacts() {
    }

    static String name(Context context, int index) {
        return prefs(context).getString("name_" + index, "");
    }

    static String phone(Context context, int index) {
        return prefs(context).getString("phone_" + index, "");
    }

    /**
     * Only a non-empty phone marks a slot as filled; a stored name alone does not.
     */
    static boolean isFilled(Context context, int index) {
        String value = phone(context, index);
        return value != null && !value.isEmpty();
    }

    /**
     * Counts filled slots from slot 0 and stops at the first empty one, so with slots 0, 1 and 3
     * filled the result is 2.
     */
    static int countFilled(Context context) {
        int count = 0;
        for (int i = 0; i < MAX_SLOTS && isFilled(context, i); i++) {
            count++;
        }
        return count;
    }

    static int cardCount(Context context) {
        // Always at least four cards, with one spare for adding a contact: 0 filled gives 4, and 5
        // filled gives 6.
        return Math.max(4, countFilled(context) + 1);
    }

    /** @param systemContactId Android Contacts 主键 id，用于同步系统联系人头像 */
    static void save(Context context, int index, String name, String phone, long systemContactId) {
        // A null or empty name is stored as the default label through displayName; a contact id of
        // -1 means unknown, and loadPhoto then looks the id up by phone. apply() writes
        // asynchronously.
        prefs(context)
                .edit()
                .putString("name_" + index, displayName(name))
                .putString("phone_" + index, phone)
                .putLong("contact_id_" + index, systemContactId)
                .apply();
    }

    static View card(Activity activity, int index) {
        boolean filled = isFilled(activity, index);
        String name = name(activity, index);
        String phone = phone(activity, index);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // Padding and sizes go through dp so cards keep the same physical size on any screen
        // density.
        card.setPadding(dp(activity, 10), dp(activity, 18), dp(activity, 10), dp(activity, 18));
        card.setMinimumHeight(dp(activity, 190));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(activity, 22));
        // Filled cards get a border in the slot's own colour, which matches the avatar's initial
        // background; empty cards use the separator colour.
        background.setStroke(dp(activity, 1), filled ? slotColor(index) : UiKit.SEPARATOR);
        card.setBackground(background);

        if (filled) {
            card.addView(avatar(activity, displayName(name), index));

            TextView nameView = new TextView(activity);
            // Long names are cut by shortName so the large bold text fits the card.
            nameView.setText(shortName(displayName(name)));
            // Text sizes are multiplied by AppPrefs.fontMultiplier through scaled.
            nameView.setTextSize(scaled(activity, 28));
            nameView.setTextColor(UiKit.INK);
            nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            nameView.setGravity(Gravity.CENTER);
            card.addView(nameView);

            TextView phoneView = new TextView(activity);
            phoneView.setText(phone);
            phoneView.setTextSize(scaled(activity, 22));
            phoneView.setTextColor(UiKit.SECONDARY);
            phoneView.setGravity(Gravity.CENTER);
            phoneView.setPadding(0, dp(activity, 4), 0, 0);
            card.addView(phoneView);
        } else {
            // Empty slot: a large plus sign and an add-family label in place of avatar, name and
            // number.
            TextView plus = new TextView(activity);
            plus.setText("＋");
            plus.setTextSize(scaled(activity, 60));
            plus.setTextColor(UiKit.BLUE);
            plus.setGravity(Gravity.CENTER);
            card.addView(plus);

            TextView label = new TextView(activity);
            label.setText("添加家人");
            label.setTextSize(scaled(activity, 24));
            label.setTextColor(UiKit.SECONDARY);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(activity, 6), 0, 0);
            card.addView(label);
        }

        return card;
    }

    /**
     * Shows the stored or system photo cut to a circle when loadPhoto finds one, otherwise the
     * name's first character on an oval in the slot colour; both views share the same square size
     * and bottom margin.
     */
    private static View avatar(Activity activity, String name, int index) {
        int size = dp(activity, 96);
        Bitmap photo = loadPhoto(activity, index);
        if (photo != null) {
            ImageView image = new ImageView(activity);
            image.setImageDrawable(circlePhoto(activity, photo, size));
            image.setLayoutParams(avatarParams(activity, size));
            return image;
        }

        TextView initial = new TextView(activity);
        initial.setGravity(Gravity.CENTER);
        initial.setTextColor(Color.WHITE);
        // The initial's size is a fixed 44 and is not passed through scaled, unlike the card text.
        initial.setTextSize(44);
        initial.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The name comes through displayName, so the "?" branch is reached only if an empty string
        // is passed in; substring(0, 1) takes the first UTF-16 char.
        initial.setText(name.isEmpty() ? "?" : name.substring(0, 1));
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(slotColor(index));
        initial.setBackground(background);
        initial.setLayoutParams(avatarParams(activity, size));
        return initial;
    }

    private static LinearLayout.LayoutParams avatarParams(Activity activity, int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.bottomMargin = dp(activity, 10);
        return params;
    }

    /**
     * Paints an opaque circle first; with SRC_IN the photo then keeps only the pixels inside that
     * circle. The source is scaled to a square without keeping its aspect ratio, so a 200x100
     * photo is stretched.
     */
    private static Drawable circlePhoto(Activity activity, Bitmap source, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
        canvas.drawBitmap(scaled, 0, 0, paint);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), output);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * Looks in four places in order: the fixed slot file, the path saved in preferences, then the
     * system contact photo by stored id, and finally by an id found from the phone number. A
     * system photo it finds is written back to the slot file, so later calls stop at the first
     * step.
     */
    private static Bitmap loadPhoto(Activity activity, int index) {
        SharedPreferences prefs = prefs(activity);

        File slotPhoto = new File(activity.getFilesDir(), "contact_" + index + ".jpg");
        Bitmap bitmap = decodeLocalPhoto(slotPhoto);
        if (bitmap != null) {
            return bitmap;
        }

        String savedPath = prefs.getString("photo_path_" + index, "");
        if (savedPath != null && !savedPath.isEmpty()) {
            bitmap = decodeLocalPhoto(new File(savedPath));
            if (bitmap != null) {
                return bitmap;
            }
        }

        long contactId = prefs.getLong("contact_id_" + index, -1L);
        // No stored id; the digit lookup result is saved only when it finds a contact, so a miss
        // is tried again on each load.
        if (contactId < 0) {
            String savedPhone = prefs.getString("phone_" + index, "");
            contactId = findContactIdByPhone(activity, savedPhone);
            if (contactId >= 0) {
                prefs.edit().putLong("contact_id_" + index, contactId).apply();
            }
        }
        if (contactId >= 0) {
            bitmap = loadSystemContactPhoto(activity, contactId);
            if (bitmap != null) {
                // 把系统联系人头像存到本地，下次直接读取
                savePhotoToSlot(activity, index, bitmap);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Decodes in two passes: the first reads only the width and height, and the second subsamples
     * so large files do not load at full size. Missing, empty or undecodable files give null.
     */
    private static Bitmap decodeLocalPhoto(File photoFile) {
        if (photoFile == null || !photoFile.exists() || photoFile.length() == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = photoSampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
    }

    private static Bitmap loadSystemContactPhoto(Activity activity, long contactId) {
        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // The true argument asks for the large photo when the contact has one.
            InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    activity.getContentResolver(),
                    contactUri,
                    true);
            if (stream != null) {
                try (InputStream photoStream = stream) {
                    byte[] bytes = readAll(photoStream);
                    return decodePhotoBytes(bytes);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** 按号码（仅数字）反查系统联系人 id 的缓存，来自 Phone 数据表 */
    private static Map<String, Long> phoneContactIdMap;

    private static long findContactIdByPhone(Activity activity, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return -1L;
        }
        // Matching uses digits only, so "+1 (555) 010-0199" becomes "15550100199"; a number saved
        // with a country code does not match one saved without it.
        String key = phone.replaceAll("\\D", "");
        // Fewer than three digits is too short to look up and returns -1.
        if (key.length() < 3) {
            return -1L;
        }
        Long cached = phoneContactIdMap(activity).get(key);
        return cached != null ? cached : -1L;
    }

    static void clearPhoneCache() {
        phoneContactIdMap = null;
    }

    /**
     * Built on first use from every row of the phone data table. putIfAbsent keeps the first
     * contact id seen for a digit string that appears twice.
     */
    private static Map<String, Long> phoneContactIdMap(Activity activity) {
        if (phoneContactIdMap != null) {
            return phoneContactIdMap;
        }
        // The map is assigned before the query, so if the query fails or returns no cursor, the
        // empty map stays cached and later lookups miss until clearPhoneCache runs.
        phoneContactIdMap = new HashMap<>();
        try (Cursor cursor = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
                null,
                null,
                null)) {
            if (cursor == null) {
                return phoneContactIdMap;
            }
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) {
                    continue;
                }
                String key = number.replaceAll("\\D", "");
                long contactId = cursor.getLong(0);
                phoneContactIdMap.putIfAbsent(key, contactId);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        return phoneContactIdMap;
    }

    private static void savePhotoToSlot(Activity activity, int index, Bitmap bitmap) {
        try {
            File out = new File(activity.getFilesDir(), "contact_" + index + ".jpg");
            try (FileOutputStream output = new FileOutputStream(out)) {
                // Re-encodes the bitmap as JPEG at quality 90, whatever its source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            // The path is recorded only after the file is written; any failure leaves the
            // preferences untouched.
            prefs(activity).edit().putString("photo_path_" + index, out.getAbsolutePath()).apply();
        } catch (Exception ignored) {
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // Reads in 8 KB chunks until read() returns -1, the end of the stream.
        while ((read = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Same two-pass decode as decodeLocalPhoto, working on bytes already in memory.
     */
    private static Bitmap decodePhotoBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = photoSampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static int photoSampleSize(int width, int height) {
        // 按 2 的倍数缩小，直到宽高都不超过 1024 像素
        int target = 1024;
        int sample = 1;
        // Doubles the sample size until both sides fit: for 4000x3000, size 2 gives 2000x1500,
        // still too big, and size 4 gives 1000x750, so it returns 4.
        while (width / sample > target || height / sample > target) {
            sample *= 2;
        }
        return sample;
    }

    static boolean hasCallPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void requestCallPermission(Activity activity) {
        activity.requestPermissions(
                new String[] { Manifest.permission.CALL_PHONE },
                CALL_PERMISSION_REQUEST);
    }

    /**
     * Blank numbers are ignored. Without CALL_PHONE permission it shows a hint, asks for the
     * permission and returns, so the user has to tap again after granting it.
     */
    static void call(Activity activity, String number) {
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        if (!hasCallPermission(activity)) {
            Toast.makeText(activity, "请在弹窗中允许「拨打电话」后再点一次", Toast.LENGTH_LONG).show();
            requestCallPermission(activity);
            return;
        }
        // Keeps only digits and the dial characters + * # , ; so "138-0000 0000" is dialled as
        // "13800000000".
        String clean = number.replaceAll("[^0-9+*#,;]", "");
        if (clean.isEmpty()) {
            Toast.makeText(activity, "这个号码无法直接拨出", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // ACTION_CALL places the call at once, with no dialer screen to confirm it.
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clean)));
        } catch (ActivityNotFoundException | SecurityException ex) {
            Toast.makeText(activity, "无法拨出电话", Toast.LENGTH_LONG).show();
        }
    }

    static void pick(Activity activity, int index) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            // The slot index is carried in the request code and recovered in handlePickResult.
            activity.startActivityForResult(intent, PICK_BASE + index);
        } catch (ActivityNotFoundException | SecurityException ex) {
            Toast.makeText(activity, "无法打开系统联系人选择器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when a contact with a number was saved. Any other request code is rejected
     * by the range check: 5200 gives index 2100, which is at least MAX_SLOTS, so the result is
     * false.
     */
    static boolean handlePickResult(Activity activity, int requestCode, int resultCode, Intent data) {
        int index = requestCode - PICK_BASE;
        if (index < 0 || index >= MAX_SLOTS || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return false;
        }

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        };
        try (Cursor cursor = activity.getContentResolver().query(data.getData(), projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int photoUriIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                // Missing columns fall back to defaults; a null name from the cursor still becomes
                // the default label inside save().
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "家人";
                String number = numberIndex >= 0 ? cursor.getString(numberIndex) : "";
                long contactId = contactIdIndex >= 0 ? cursor.getLong(contactIdIndex) : -1L;
                String photoUri = photoUriIndex >= 0 ? cursor.getString(photoUriIndex) : "";
                if (number == null || number.trim().isEmpty()) {
                    Toast.makeText(activity, "这个联系人没有电话号码", Toast.LENGTH_LONG).show();
                    return false;
                }
                // The slot data is saved before the photo copy, so a failed photo copy still
                // leaves the contact stored.
                save(activity, index, name, number, contactId);
                // This overwrites or deletes the slot's photo file, so a previous contact's photo
                // in this slot is not shown for the new one.
                copyContactPhoto(activity, index, contactId, photoUri);
                Toast.makeText(activity, "联系人已保存到本机", Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(activity, "没有读取到联系人号码", Toast.LENGTH_LONG).show();
        } catch (SecurityException ex) {
            Toast.makeText(activity, "系统没有授予所选联系人的读取权限", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Copies the contact's photo bytes unchanged into the slot file and records its path.
     */
    private static void copyContactPhoto(Activity activity, int index, long contactId, String thumbnailUri) {
        File out = new File(activity.getFilesDir(), "contact_" + index + ".jpg");
        try (InputStream input = openContactPhotoStream(activity, contactId, thumbnailUri)) {
            if (input == null) {
                // A missing stream is turned into an exception so the cleanup in the catch block
                // runs.
                throw new IllegalStateException("No photo stream");
            }
            byte[] chunk = new byte[8192];
            int read;
            try (FileOutputStream output = new FileOutputStream(out)) {
                while ((read = input.read(chunk)) != -1) {
                    output.write(chunk, 0, read);
                }
            }
            prefs(activity).edit().putString("photo_path_" + index, out.getAbsolutePath()).apply();
        } catch (Exception ignored) {
            // 同步头像不是必须；失败时保留首字母头像
            if (out.exists()) {
                // Removing the partial file and its path lets loadPhoto fall through to the system
                // lookup or the initial.
                out.delete();
            }
            prefs(activity).edit().remove("photo_path_" + index).apply();
        }
    }

    /**
     * Prefers the full contact photo by id and falls back to the picker's thumbnail URI; it
     * returns null when neither can be opened.
     */
    private static InputStream openContactPhotoStream(Activity activity, long contactId, String thumbnailUri) {
        try {
            if (contactId >= 0) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                        activity.getContentResolver(),
                        contactUri,
                        true);
                if (stream != null) {
                    return stream;
                }
            }
            if (thumbnailUri != null && !thumbnailUri.isEmpty()) {
                return activity.getContentResolver().openInputStream(Uri.parse(thumbnailUri));
            }
        } catch (SecurityException | IllegalArgumentException | FileNotFoundException ignored) {
        }
        return null;
    }

    static String displayName(String name) {
        // Null or empty names become the default family label.
        return name != null && !name.isEmpty() ? name : "家人";
    }

    private static String shortName(String name) {
        // Names over five chars keep the first five plus an ellipsis, so "ABCDEFG" becomes
        // "ABCDE…".
        return name.length() > 5 ? name.substring(0, 5) + "…" : name;
    }

    static int slotColor(int index) {
        int[] colors = new int[] {
                Color.rgb(42, 145, 77),
                Color.rgb(45, 123, 210),
                Color.rgb(198, 91, 52),
                Color.rgb(116, 83, 162),
                Color.rgb(196, 145, 30),
                Color.rgb(53, 150, 140),
                Color.rgb(170, 70, 120),
                Color.rgb(90, 110, 190)
        };
        // Eight colours repeat by slot, so slots 1 and 9 share the same colour.
        return colors[index % colors.length];
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int dp(Activity activity, int value) {
        // Rounds dp times screen density, so 10 dp at density 2.75 gives 27.5, which rounds to 28
        // px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static float scaled(Activity activity, float size) {
        return size * AppPrefs.fontMultiplier(activity);
    }
}
