/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints the visible
 * text of its view tree and saves a PNG of its window. If the system property start.screen is set,
 * it clicks the list row with that exact title, builds the activity the click started and shows it
 * the same way. An AppHost is created first, and its server is stopped in the finally block even
 * when a step throws. show calls AppHost.idle before it reads any view.
 */
package com.soltevo.jalil_palermo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app on this machine's Android host: launches the manifest's launcher, prints what is
 * on screen and writes a screenshot; with -Dstart.screen=TITLE it then opens that screen from the
 * launcher's list the same way. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // Only the first resolved launcher is used; if none resolves, get(0) throws
            // IndexOutOfBoundsException.
            Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name)
                    .asSubclass(Activity.class);
            // setup() runs the activity through create, start and resume, so views are laid out
            // before show reads their sizes.
            Activity launcher = Robolectric.buildActivity(type, main).setup().get();
            show(launcher, "launcher");

            String screen = System.getProperty("start.screen");
            if ((screen != null) && !screen.isEmpty()) {
                ListView list = (ListView) launcher.findViewById(R.id.screen_list);
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows match by equals against the title string, so list items must be
                    // strings; every matching row is clicked, but only the next started activity
                    // is read.
                    if (screen.equals(list.getItemAtPosition(i))) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                // This is null when no click started an activity, which is how an unknown title is
                // detected.
                Intent opened = shadowOf(launcher).getNextStartedActivity();
                if (opened == null) {
                    throw new IllegalArgumentException("No screen titled " + screen);
                }
                Activity activity = Robolectric.buildActivity(
                        Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                        .setup().get();
                host.run();
                // The short class name starts with "." when the class sits in the app's package,
                // so ".X" becomes the file name "X".
                show(activity, opened.getComponent().getShortClassName().substring(1));
            }
        } finally {
            AppHost.stopServer();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        AppHost.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so screenshots land under the working directory's target folder.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so none of its descendants print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty text is skipped.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
