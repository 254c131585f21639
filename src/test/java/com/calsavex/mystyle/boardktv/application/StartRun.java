/*
 * Launches the activity that answers this package's launcher intent: the package manager resolves
 * it and the class is loaded by name. It then drives the main looper in 100 ms steps alongside
 * real sleeps for start.seconds (default 10), so background threads and posted work both progress.
 * Then it takes the root views from WindowManagerGlobal, prints the texts of the visible ones, and
 * draws each one centred on a black bitmap the size of the first root. The PNG goes to start.png,
 * by default target/start-screen.png.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's run (build-tools/start.sh), not a test: the named class is left out of the
 * normal test run. Robolectric creates the application from the manifest; this launches the
 * activity that answers the launcher intent, lets it work against the stand-in server for a while,
 * then prints the texts on screen and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = pm.resolveActivity(launch, 0);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher: " + info.activityInfo.name);
        // The resolved class name is set on the intent, so the activity is built with an explicit
        // launch intent.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Robolectric.buildActivity(cls, launch).setup();
        // With the default 10 seconds, the loop runs 100 rounds, each advancing the looper by 100
        // ms and sleeping 100 ms of real time.
        long seconds = Long.getLong("start.seconds", 10);
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // The first root sets the bitmap size, and every root, the first included, is drawn into
        // it.
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        System.out.println("screen texts:");
        for (View root : new ArrayList<>(roots)) {
            // Hidden roots, and roots not yet laid out (zero width), are neither printed nor
            // drawn.
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) {
                continue;
            }
            printTexts(root);
            // Saving and restoring around each draw keeps one root's translation from moving the
            // next.
            int save = canvas.save();
            // Centres smaller windows such as dialogs, e.g. a 600 px wide root on a 1920 px screen
            // is shifted 660 px right.
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        // Creates missing parent folders of the output path, relative paths included.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, skips invisible subtrees and prints each non-empty TextView's
     * text indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
