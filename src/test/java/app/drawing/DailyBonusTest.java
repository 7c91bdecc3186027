/*
 * Runs the launch's daily bonus thread against a loopback HTTP server whose Date header sets the
 * day, then checks the stored counters and the resulting maximum duration. The constructor opens
 * the server socket and builds the answering thread. setUp starts that thread and points every
 * probe URL at it. Each launchOnDay call sets serverTime, runs one CloudSyncThread to the end and
 * drains the main looper. stopServer closes the socket, which ends the answering loop, and it may
 * run twice.
 */
package app.drawing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.SelectingMethodToAddAnimationMaxDurationActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The daily bonus as the launch runs it: CloudSyncThread, the day from a local server's Date header. */
@RunWith(RobolectricTestRunner.class)
public class DailyBonusTest {

    /**
     * FIRST_DAY is 19800 whole days plus ten hours after the epoch, so each launch's Date falls
     * ten hours into its day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000, FIRST_DAY = 19800L * DAY + 10 * 60 * 60 * 1000;

    private final GlobalData app = GlobalData.getInstance();
    private final ServerSocket server;
    private final Thread answering;
    /**
     * Written by the test thread and read by the answering thread, so it is volatile.
     */
    private volatile long serverTime;

    public DailyBonusTest() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only, with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Locale.US keeps day and month names in English whatever the default locale, and the GMT
        // zone matches the literal suffix.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        answering = new Thread(() -> {
            while (!server.isClosed()) {
                // The loop ends once close() makes accept throw, because the catch swallows that
                // and isClosed is then true.
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // read the request to its blank line, then answer
                    for (int b, n = 0; n < 4 && (b = socket.getInputStream().read()) >= 0; n = b == '\r' || b == '\n' ? n + 1 : 0) {
                    }
                    // An HTTP/1.0 reply with only a Date header; serverTime is read per request,
                    // so each launch sees its own day.
                    out.write(("HTTP/1.0 200 OK\r\nDate: " + format.format(new Date(serverTime)) + "\r\n\r\n").getBytes("ISO-8859-1"));
                } catch (Throwable closed) {
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the join in stopServer times out.
        answering.setDaemon(true);
    }

    @Before
    public void setUp() {
        // The permission is granted before initModules runs.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        app.initModules();
        answering.start();
        // Every probe URL is replaced, so whichever one the thread tries reaches this server.
        for (int i = 0; i < ProbeUrls.urls.length; i++) {
            ProbeUrls.urls[i] = "http://127.0.0.1:" + server.getLocalPort() + "/";
        }
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // the socket is closed for good only once the accepting thread has left accept()
        answering.join(5000);
    }

    /** Runs the launch's bonus thread on the given day. */
    private void launchOnDay(int day) throws Exception {
        // For example, day 2 gives FIRST_DAY + 2 * DAY, which is 19802 days plus ten hours.
        serverTime = FIRST_DAY + day * DAY;
        CloudSyncThread thread = new CloudSyncThread(app.userSession);
        thread.start();
        thread.join(10000);
        // Draining the main looper lets toasts and listeners that the thread posted run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("preference", 0);
    }

    @Test
    public void thirdConsecutiveDayAddsOneSecondStoredShownAndToasted() throws Exception {
        SelectingMethodToAddAnimationMaxDurationActivity screen =
                Robolectric.buildActivity(SelectingMethodToAddAnimationMaxDurationActivity.class).setup().get();
        launchOnDay(0);
        launchOnDay(1);
        // Two consecutive days leave the starting 5000 unchanged; the third adds 1000.
        assertEquals(5000, app.serviceBinder.currentDuration);
        launchOnDay(2);
        assertEquals(6000, app.serviceBinder.currentDuration);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("6000"));
        // the open screen that explains the bonus shows the new maximum (its listener runs on the UI thread)
        TextView shown = screen.findViewById(R.id.id_textview_ShowNowUserAnimationMaxDuration_activity_selecting_method_to_add_animation_max_duration);
        assertTrue(shown.getText().toString().contains("6000"));
        // stored with its checksums: the next start reads it back
        assertEquals(6000, new AnimationConfig(app).currentDuration);
    }

    @Test
    public void sameDayGapsAndAnUnreachableServerDoNotCount() throws Exception {
        launchOnDay(0);
        // A second launch on the same day does not count, so days 0, 0, 1, 1 leave the count at 2.
        launchOnDay(0);
        launchOnDay(1);
        launchOnDay(1);
        assertEquals(2, prefs().getInt("K_U_D", 0));
        launchOnDay(3);
        launchOnDay(4);
        // The gap after day 1 means days 3 and 4 leave the count at 2, not 4.
        assertEquals(2, prefs().getInt("K_U_D", 0));
        // With the server closed, the day 5 launch finds no date and changes nothing.
        stopServer();
        launchOnDay(5);
        assertEquals(5000, app.serviceBinder.currentDuration);
        // FIRST_DAY / DAY drops the ten hours, giving 19800, so the last counted day is 19804 (day
        // 4).
        assertEquals(FIRST_DAY / DAY + 4, prefs().getLong("L_U_D", 0));
    }

    @Test
    public void atMostThreeGrantsAndNeverPastTheCap() throws Exception {
        for (int day = 0; day < 12; day++) {
            launchOnDay(day);
        }
        assertEquals(8000, app.serviceBinder.currentDuration);
        // Twelve consecutive days give only three grants: 5000 + 3 * 1000 = 8000.
        assertEquals(3, prefs().getInt("R_T", 0));

        // R_T is cleared and 9500 is stored with its checksums; initModules then reloads it.
        prefs().edit().putInt("R_T", 0).commit();
        app.serviceBinder.persistState(9500);
        app.initModules();
        for (int day = 20; day < 23; day++) {
            launchOnDay(day);
        }
        // A grant of 1000 from 9500 would reach 10500 but stops at 10000.
        assertEquals(10000, app.serviceBinder.currentDuration);
        assertEquals(10000, new AnimationConfig(app).currentDuration);
    }

    @Test
    public void tamperedStoredMaximumIsRefused() {
        app.serviceBinder.persistState(7000);
        assertEquals(7000, new AnimationConfig(app).currentDuration);
        // A raw write leaves the checksums stale, so the next read falls back to 5000.
        prefs().edit().putInt("A_M_D", 10000).commit();
        assertEquals(5000, new AnimationConfig(app).currentDuration);
        // the refusal is stored, so the raised value stays gone
        assertEquals(5000, prefs().getInt("A_M_D", 0));
    }
}
