/*
 * Launches the app twice through its launcher intent and, on each launch, walks the chain of
 * activities that each screen starts. launch grants the requested permissions and redirects the
 * time probes, follow builds each activity with Robolectric, idles the main looper and moves on to
 * whatever that screen started next, and show saves a PNG and passes the view tree to printTexts.
 * The screen counter is kept across both launches, so file numbers keep rising and the 20-screen
 * cap covers both runs together.
 */
package cn.en.personal.ypt.TinyCreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.drawing.ProbeUrls;

/**
 * The start: plays the host's part. It launches the app as the launcher does, follows each
 * activity that is started, saves a PNG of each screen under target/screens/ and prints the
 * texts shown. It launches twice: a fresh install shows the guide, the next launch the home screen.
 * The daily bonus's time probes are pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Counts screens over both launches; it prefixes each PNG name and stops follow after 20
     * screens in total, so activities that keep starting one another cannot loop forever.
     */
    private int screen;

    @Test
    public void launch() throws Exception {
        // Every probe URL is replaced before any activity is built, so the daily bonus's time
        // checks are made against this machine.
        Arrays.fill(ProbeUrls.urls, "http://127.0.0.1:1/");
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest; granting all of them lets
        // screens that check a permission go on without waiting for a prompt.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Both runs share one application and its stored state, which is what lets the second
        // launch show something other than the first.
        for (int run = 1; run <= 2; run++) {
            System.out.println("== launch " + run);
            follow(launcher);
        }
    }

    private void follow(Intent intent) throws Exception {
        // The chain ends when a screen starts nothing (null intent) or when the shared counter
        // reaches 20.
        while (intent != null && screen < 20) {
            // The class to build comes from the intent's component, so each followed intent is
            // expected to name its activity explicitly.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() carries the activity through create, start and resume; idling the main
            // looper afterwards runs its posted work before the screen is captured.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            // Takes the next activity this screen asked to start, or null if it started none,
            // which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void show(Activity activity) throws Exception {
        // The counter is incremented first, so names begin at 1, for example the third screen gets
        // the prefix "3-".
        String name = ++screen + "-" + activity.getClass().getSimpleName();
        System.out.println("-- screen " + name + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        // A decor view with zero width or height cannot back a bitmap, so such a screen gets only
        // its texts printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE skips its whole subtree, so only texts a user could see are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // Children are visited in order, depth first, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
