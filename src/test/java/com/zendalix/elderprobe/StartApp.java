/*
 * Launches whichever activity the package manager lists for this app's launcher intent, then
 * prints the visible texts and saves a 1080 by 2340 screenshot.
 */
package com.zendalix.elderprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the Android launcher does: `mvn test -Dtest=StartApp`. Prints the texts on the
 * launcher screen and writes it to target/screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        android.content.Context app = Ui.app();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first matching activity and throws if the manifest declares none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // NEW_TASK is added because a launcher starts apps from outside any task.
        Intent start = new Intent(launcher).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), start).setup().get();
        // Runs queued main-looper work so that posted view setup is done before the texts are
        // read.
        Ui.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + info.activityInfo.name + ":");
        print(root);
        // Exact specs fix the root at 1080 by 2340 pixels, the same size as the bitmap it is drawn
        // into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, which a Maven build provides.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // Walks the tree depth first and prints only the text views that are shown, each indented
        // by two spaces.
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
