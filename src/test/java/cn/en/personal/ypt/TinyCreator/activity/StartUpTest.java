/*
 * Tests the app's start-up under Robolectric with native drawing. They check that launcher intents
 * sent to FirstActivity lead to GuideActivity on the first launch and to MainActivity after that,
 * and that a screen opened in a fresh process hands back to the start. They also check that the
 * guide pages animate and that VIEW intents for .tcf files import those files. Each launch goes
 * through launch(), which idles the main looper and requires FirstActivity to finish.
 * joinAppThreads() then waits for threads whose class is in the app.drawing package before any
 * assertion reads their results. The tests share the GlobalData application, its preferences and
 * the static ProbeUrls.urls array, which they point at loopback.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import app.drawing.ProbeUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The launch as the launcher starts it: FirstActivity routes to the guide or the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

    /**
     * The cast throws ClassCastException unless the manifest's application class is GlobalData.
     */
    private final GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();

    private static void idle() {
        // Work posted to the main thread, such as activity hand-offs and toasts, only runs here,
        // so each step that posts some is followed by idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the threads the app started (bonus check, import). */
    private static void joinAppThreads() throws InterruptedException {
        // This is a snapshot of the live threads, so a thread started after it is not joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The match is on the Thread's own class name, so a plain Thread running an app
            // Runnable is not waited for.
            if (thread.getClass().getName().startsWith("app.drawing.")) {
                // The 10 second timeout does not fail the test; a thread still running shows up
                // later as a failed assertion instead.
                thread.join(10000);
            }
        }
        // Results the joined threads posted back to the main thread, such as toasts, are delivered
        // by this second idle.
        idle();
    }

    private Activity launch(Intent intent) {
        Activity first = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        idle();
        // FirstActivity must finish itself on every path, whether it forwards to a screen or only
        // imports a file.
        assertTrue(first.isFinishing());
        return first;
    }

    private Intent launcher() {
        // This is the manifest's launcher intent, so these tests start the app the same way a home
        // screen would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstLaunchShowsTheGuideAndTheNextReachesHomeWithItsThreeTabs() throws Exception {
        // The permission is granted before any launch, so any check of it during start-up finds it
        // held.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // the daily-bonus probe answers from a local server with the date 2024-01-01
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The loop answers one connection at a time until close() at the end of the test makes
        // accept() throw, and that exception is swallowed.
        Thread answering = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // read the request to its blank line, then answer
                    for (int b, n = 0; n < 4 && (b = socket.getInputStream().read()) >= 0; n = b == '\r' || b == '\n' ? n + 1 : 0) {
                    }
                    // The loop above counts consecutive CR or LF bytes in n and resets it on any
                    // other byte. It stops at n == 4, that is at the "\r\n\r\n" after the headers,
                    // or at end of stream. The reply carries only a Date header and no body.
                    out.write("HTTP/1.0 200 OK\r\nDate: Mon, 01 Jan 2024 10:00:00 GMT\r\n\r\n".getBytes("ISO-8859-1"));
                } catch (Throwable closed) {
                }
            }
        });
        // As a daemon, a thread still blocked in accept() cannot keep the test JVM alive.
        answering.setDaemon(true);
        answering.start();
        // Every probe URL is replaced, so whichever one the app tries reaches the local server.
        for (int i = 0; i < ProbeUrls.urls.length; i++) {
            ProbeUrls.urls[i] = "http://127.0.0.1:" + server.getLocalPort() + "/";
        }
        // The identity check shows the application installed itself as the default handler before
        // any activity ran.
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());

        Intent next = shadowOf(launch(launcher())).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.initialized);
        joinAppThreads();
        // 19723 is the day count since 1970-01-01 of the server's Date header, so this value shows
        // the probe's answer was stored.
        assertEquals(19723, app.getSharedPreferences("preference", 0).getLong("L_U_D", 0));

        // The same application and preferences are reused, so only the state left by the first
        // launch changes the route.
        next = shadowOf(launch(launcher())).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        joinAppThreads();
        // Building from the forwarded intent gives MainActivity the extras FirstActivity put into
        // it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.id_viewpager_activity_main)).getAdapter().getCount());
        // Each row pairs a tab label's view id with the string resource it must show.
        int[][] tabs = {{R.id.id_textview_new_art, R.string.Templates_activity_main},
                {R.id.id_textview_my_arts, R.string.MyArts_activity_main}, {R.id.id_textview_help, R.string.Help_common_string}};
        for (int[] tab : tabs) {
            TextView label = home.findViewById(tab[0]);
            // isShown() also requires every ancestor to be visible.
            assertTrue(label.isShown());
            assertEquals(app.getString(tab[1]), label.getText().toString());
        }
        assertTrue(home.findViewById(R.id.id_btn_ReleaseTemplates_fragment_showing_templates).isShown());
        // Closing the socket ends the answering loop; the join waits up to 5 seconds for that.
        server.close();
        answering.join(5000);
    }

    @Test
    public void aScreenOpenedInAFreshProcessHandsOverToTheStart() throws Exception {
        // Nothing is expected to listen on port 1, so probe connections here stay on loopback.
        ProbeUrls.urls[0] = ProbeUrls.urls[1] = ProbeUrls.urls[2] = "http://127.0.0.1:1/";
        app.getSharedPreferences("rate_feedback", 0).edit().putInt("version", 1).commit();
        // Android skips start and resume of a screen that finishes in onCreate
        MainActivity home = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        // The boolean extra carries the hand-over, and FirstActivity is then launched with this
        // very intent.
        assertTrue(restart.getBooleanExtra("ISAPD", false));

        Intent next = shadowOf(launch(restart)).getNextStartedActivity();
        // With the extra present the route goes straight to MainActivity, not to the guide.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.initialized);
        joinAppThreads();
    }

    private static Bitmap snapshot(View view) {
        // A zero width or height makes createBitmap throw, so the view must have been laid out by
        // setup() and idle().
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void guidePagesAnimateTheirDotFollowsAndTheLastPageLeadsHome() throws Exception {
        // GuideActivity is built directly, without FirstActivity, so the modules it uses are
        // initialised here.
        app.initModules();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        idle();
        ViewPager pager = guide.findViewById(R.id.id_vp_activity_guide);
        ViewGroup dots = guide.findViewById(R.id.id_indicator_activity_guide);
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                // smoothScroll false switches the page at once, instead of through a scroll that
                // needs more clock time.
                pager.setCurrentItem(page, false);
                idle();
            }
            GuideAnimationView view = guide.animationViews[page];
            Bitmap before = snapshot(view);
            // One second of simulated time runs the queued animation frames, so a page that draws
            // the same picture fails the assertion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertFalse("page " + page + " moves", before.sameAs(snapshot(view)));
            for (int dot = 0; dot < 3; dot++) {
                Bitmap pixel = snapshot(dots.getChildAt(dot));
                int color = pixel.getPixel(pixel.getWidth() / 2, pixel.getHeight() / 2);
                // Only the current page's dot is red. On page 1, for example, dot 1 must be
                // #E53935 and dots 0 and 2 must be #9E9E9E.
                assertEquals(dot == page ? Color.parseColor("#E53935") : Color.parseColor("#9E9E9E"), color);
            }
        }
        // The start button is looked up in the last page's layout, the parent of its animation
        // view.
        View start = ((View) guide.animationViews[2].getParent()).findViewById(R.id.id_btn_StartCreate_fragment_guide);
        assertTrue(start.isShown());
        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    private File viewedFile(String name, byte[] content) throws Exception {
        File dir = new File(app.getCacheDir(), "Download");
        // The result of mkdirs() is ignored; if the directory is missing, Files.write throws
        // instead.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void openingATcfFileMovesItIntoMyArts() throws Exception {
        File source = viewedFile("sunrise.tcf", new byte[] {1, 2, 3});
        Activity first = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(source)));
        // An import starts no screen; FirstActivity only finishes.
        assertNull(shadowOf(first).getNextStartedActivity());
        joinAppThreads();

        File moved = new File(app.pathProvider.getTcfDir(), "sunrise.tcf");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(moved.toPath()));
        // The source file is gone afterwards, so the file was moved rather than copied.
        assertFalse(source.exists());
        assertEquals(app.getString(R.string.MoveTCFFileSuccess_common_string, moved.getCanonicalPath()), ShadowToast.getTextOfLatestToast());

        // the example files were released before, so My arts shows the list
        app.getSharedPreferences("preference", 0).edit().putInt("USING_EXAMPLE_TCFS_VERSION", 1).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView arts = home.findViewById(R.id.id_listview_fragment_showing_tcfs);
        // One entry means the imported file is the only art listed.
        assertEquals(1, arts.getAdapter().getCount());
        // The listed name drops the .tcf extension.
        assertEquals("sunrise", ((TextView) arts.getChildAt(0).findViewById(R.id.id_name_TCFFI)).getText().toString());
    }

    @Test
    public void importKeepsTheFileAlreadyThereAndLeavesFilesInTheFolderAlone() throws Exception {
        // pathProvider is used before any launch, so the modules are initialised by hand.
        app.initModules();
        File existing = new File(app.pathProvider.getTcfDir(), "sunrise.tcf");
        Files.write(existing.toPath(), new byte[] {9});
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewedFile("sunrise.tcf", new byte[] {1}))));
        joinAppThreads();
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(existing.toPath()));
        // A name clash adds "(1)" before the extension and keeps both files unchanged.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(app.pathProvider.getTcfDir(), "sunrise(1).tcf").toPath()));

        // The file opened here already lies in the tcf folder.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(existing)));
        joinAppThreads();
        assertEquals(app.getString(R.string.NotNeedMoveTCFFile_common_string), ShadowToast.getTextOfLatestToast());
        // Such a file is left where it is; only the toast reports it.
        assertTrue(existing.exists());
    }
}
