/*
 * Runs the GIF, single image and image group export screens as the editor's menu opens them, over
 * the project that drawProject builds, and checks their dialogs, toasts, notifications, written
 * files and sharing. open builds a screen with the share flag, type and ok fill and confirm a
 * dialog, waitFor lets the background export run while advancing the main looper, notification
 * reads what NotificationManager holds, and watermarkInk counts ink where the watermark is drawn.
 * banners reads the private stack of ConfigManager by reflection. The last test drives TileCache
 * directly over the same project and deletes its circle part way.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Stack;
import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.drawing.ConfigManager;
import app.drawing.GifEncodingTest;
import app.drawing.Shape;
import app.drawing.TileCache;
import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** The three export screens as a user runs them from the editor's menu, their dialogs' checks, and TileCache's frame range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    private GlobalData app;
    /**
     * The shape drawProject returns; the TileCache test deletes it to force tiles to be rendered
     * again.
     */
    private Shape circle;

    @Before
    public void drawProject() {
        // The running application is used as GlobalData, which holds the project, paths and
        // banners every test reads.
        app = (GlobalData) RuntimeEnvironment.getApplication();
        circle = GifEncodingTest.drawProject(app);
    }

    /**
     * false opens the name dialog first; true skips it, exports under the proposed name and shares
     * once the file is written.
     */
    private static <T extends Activity> T open(Class<T> screen, boolean directShare) {
        // as ShapeMenuHandler starts it
        return Robolectric.buildActivity(screen, new Intent().putExtra("ifDirectShareGif", directShare)).setup().get();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's posted work, such as toasts, before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Lets the export thread run, pumping the screen's 300 ms progress updates, until done(). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 2000 rounds of 10 ms real sleep, about 20 s; each round also advances the main
        // looper clock by 300 ms so the screen's progress updates fire, and the assert below fails
        // if done() never became true.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private Notification notification(int id) {
        // Returns null for an id never posted or already cancelled; the GIF export posts under 1
        // and the image group under 2.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Banners shown and not yet released: each screen's onDestroy releases the last one shown. */
    public static int banners(GlobalData app) throws Exception {
        // The stack is private, so it is read by reflection; its size is the number of banners
        // shown and not yet released.
        Field shown = ConfigManager.class.getDeclaredField("modeStack");
        shown.setAccessible(true);
        return ((Stack<?>) shown.get(app.adBanners)).size();
    }

    /** Non-white pixels where the watermark goes (bottom right, clear of the shapes). */
    private static int watermarkInk(IntBinaryOperator pixel) {
        // Scans x 200 to 319 and y 205 to 239, a 120 by 35 block of 4200 pixels; the mask drops
        // alpha, so a pixel counts when any colour channel is below 0xFF.
        int ink = 0;
        for (int y = 205; y < 240; y++)
            for (int x = 200; x < 320; x++)
                if ((pixel.applyAsInt(x, y) & 0xFFFFFF) != 0xFFFFFF) ink++;
        return ink;
    }

    @Test
    public void exportsAGifWithProgressNotificationWatermarkAndShares() throws Exception {
        ExportAGifActivity screen = open(ExportAGifActivity.class, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no GIF yet in the export folder the proposed name is plain "movie".
        assertEquals("movie", ((EditText) dialog.findViewById(R.id.id_edittext_ExportedGifFileName_export_a_gif_dialog_view)).getText().toString());
        type(dialog, R.id.id_edittext_ExportedGifFileName_export_a_gif_dialog_view, "walk");
        type(dialog, R.id.id_edittext_FPSOfExportedGif_export_a_gif_dialog_view, "10");
        // Clicked without idling, so the dialog's closing and the ongoing notification are checked
        // while the export is still running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(dialog.isShowing());
        Notification running = notification(1);
        assertEquals("Exporting", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An ongoing notification cannot be swiped away while the export runs.
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // a tap on the notification goes back to the running screen, not to a second one
        assertEquals(ExportAGifActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
        // singleTop is what lets the notification's intent reach the running screen instead of
        // creating another when that screen is on top.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(new ComponentName(app, ExportAGifActivity.class), 0).launchMode);

        Button share = screen.findViewById(R.id.id_btn_ShareGif_activity_export_a_gif);
        // The share button is enabled only once the GIF is written, so it serves as the done
        // signal.
        waitFor(share::isEnabled);
        assertEquals("walk.gif", ((TextView) screen.findViewById(R.id.id_tv_Gif_Info_activity_export_a_gif)).getText().toString());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.id_textview_ShowingExportingProgress_activity_export_a_gif)).getText().toString());
        Notification done = notification(1);
        assertEquals("GIF exported.", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("walk", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The finished notification drops the ongoing flag, so the user can dismiss it.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("GIF exported.", ShadowToast.getTextOfLatestToast());

        // 10 fps over 1000 ms: ten frames 100 ms apart, each with the watermark
        File gif = new File(app.pathProvider.getGifDir(), "walk.gif");
        // GIF delays are in hundredths of a second, so 100 ms between frames reads back as 10.
        int[] delays = new int[10];
        BufferedImage[] frames = GifEncodingTest.decode(gif, delays);
        assertEquals(10, frames.length);
        assertArrayEquals(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, delays);
        // Frame 4 (400 ms) still has the circle on the left; by frame 5 (500 ms) it is on the
        // right and the left is white.
        assertEquals(0xFF0000FF, frames[4].getRGB(80, 120));
        assertEquals(0xFF0000FF, frames[5].getRGB(240, 120));
        assertEquals(0xFFFFFFFF, frames[5].getRGB(80, 120));
        // The project's own render of frame 0 has no ink in the corner, so ink found in the GIF
        // frame comes from the watermark.
        assertEquals(0, watermarkInk(app.project.renderer.render(0)::getPixel));
        assertTrue(watermarkInk(frames[9]::getRGB) > 50);

        share.performClick();
        // Share starts a chooser wrapping an ACTION_SEND-style intent whose stream points at the
        // written file, then closes the screen.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/walk.gif"));
        assertTrue(screen.isFinishing());

        // "share GIF" skips the dialog: the proposed name at 20 fps, shared once written
        ExportAGifActivity direct = open(ExportAGifActivity.class, true);
        // The latest dialog is still the first screen's, which shows the direct screen opened
        // none.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(direct::isFinishing);
        send = shadowOf(direct).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/movie.gif"));
        // Passing null skips delay collection; 20 fps over 1000 ms gives 20 frames.
        assertEquals(20, GifEncodingTest.decode(new File(app.pathProvider.getGifDir(), "movie.gif"), null).length);
    }

    @Test
    public void tappedExportNotificationOpensAScreenWithTheNameDialog() throws Exception {
        ExportAGifActivity screen = open(ExportAGifActivity.class, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ok(dialog);
        // The saved intent is the one a tap would deliver; Robolectric builds a fresh screen from
        // it, which stays open and shows its own name dialog.
        Intent tapped = shadowOf(notification(1).contentIntent).getSavedIntent();
        ExportAGifActivity opened = Robolectric.buildActivity(ExportAGifActivity.class, tapped).setup().get();
        assertFalse(opened.isFinishing());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The first screen's export is waited for so its thread has finished before the test ends.
        waitFor(((Button) screen.findViewById(R.id.id_btn_ShareGif_activity_export_a_gif))::isEnabled);
    }

    @Test
    public void gifScreenOpenedWithoutAProjectClosesAndLeavesTheOtherScreensBanner() throws Exception {
        open(ExportAGifActivity.class, false);
        // The open GIF screen holds one banner.
        assertEquals(1, banners(app));
        // no project open
        app.projectName = null;
        // With projectName null, the screen finishes itself during setup.
        ActivityController<ExportAGifActivity> gif = Robolectric.buildActivity(ExportAGifActivity.class,
                new Intent().putExtra("ifDirectShareGif", false)).setup();
        assertTrue(gif.get().isFinishing());
        // Destroying the finished screen still leaves one banner, so it did not release the banner
        // the other screen showed.
        gif.destroy();
        assertEquals(1, banners(app));
    }

    @Test
    public void dialogsRefuseBadNamesFrameRatesAndIntervals() throws Exception {
        // GIF: the proposed name skips names taken in the export folder
        new File(app.pathProvider.getGifDir(), "movie.gif").createNewFile();
        // With "movie" and "movie[1]" taken in the export folder, the proposal becomes "movie[2]".
        new File(app.pathProvider.getGifDir(), "movie[1].gif").createNewFile();
        open(ExportAGifActivity.class, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("movie[2]", ((EditText) dialog.findViewById(R.id.id_edittext_ExportedGifFileName_export_a_gif_dialog_view)).getText().toString());
        // Each row is a name, a frame rate and the toast expected; accepted frame rates run from 1
        // to 50.
        String[][] refused = {
                {"", "20", "Please enter a file name."},
                {"a", "", "Please fill in all fields."},
                {"a", "x", "Not a number: x"},
                {"a", "51", "The frame rate must be 50 or less."},
                {"a", "0", "The frame rate must be at least 1."}};
        // Each refused input must leave the dialog open for correction.
        for (String[] input : refused) {
            type(dialog, R.id.id_edittext_ExportedGifFileName_export_a_gif_dialog_view, input[0]);
            type(dialog, R.id.id_edittext_FPSOfExportedGif_export_a_gif_dialog_view, input[1]);
            ok(dialog);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // No notification under id 1 shows that no refused input started an export.
        assertNull(notification(1));

        // one image: a name is needed
        ExportASingleImageActivity still = open(ExportASingleImageActivity.class, false);
        // Ok on this screen opens the name dialog; the name is cleared to hit the empty-name
        // check.
        still.findViewById(R.id.id_btn_Ok_activity_export_a_single_image).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.id_edittext_ExportedFileName_export_signal_image_dialog_view, "");
        ok(dialog);
        assertEquals("Please enter a file name.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // image group: the folder must be new and the interval at least 40 ms
        new File(app.pathProvider.imageGroupDir, "movie").mkdirs();
        open(ExportAnImageGroupActivity.class, false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ok(dialog);
        assertEquals("This folder already exists. Please enter another name.", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.id_edittext_ExportedDirectoryName_export_an_imagegroup_dialog_view, "fresh");
        // 39 ms is one below the 40 ms minimum.
        type(dialog, R.id.id_edittext_TimeInterval_export_an_imagegroup_dialog_view, "39");
        ok(dialog);
        assertEquals("The interval must be at least 40 ms.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The refused dialog must not create the folder or start an export notification.
        assertFalse(new File(app.pathProvider.imageGroupDir, "fresh").exists());
        assertNull(notification(2));
    }

    @Test
    public void exportsOneJpgImageAtThePlayedTime() throws Exception {
        ExportASingleImageActivity screen = open(ExportASingleImageActivity.class, false);
        // The screen opens with a hint toast asking for the moment to export.
        assertEquals("Choose the moment to export as an image.", ShadowToast.getTextOfLatestToast());
        // three time blocks of 200 ms forward: 600 ms, after the circle moved
        for (int i = 0; i < 3; i++) screen.findViewById(R.id.id_btn_PlusTimeBlock_activity_export_a_single_image).performClick();
        // Three 200 ms blocks move to 600 ms, after the circle has reached the right side.
        screen.findViewById(R.id.id_btn_Ok_activity_export_a_single_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.id_edittext_ExportedFileName_export_signal_image_dialog_view, "still");
        // The format field opens a popup; choosing item 1 selects JPG, as the file name still.jpg
        // confirms.
        dialog.findViewById(R.id.id_SIFV_export_signal_image_dialog_view).performClick();
        PopupMenu formats = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(formats).getOnMenuItemClickListener().onMenuItemClick(formats.getMenu().getItem(1));
        ok(dialog);

        assertEquals("Image exported.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        byte[] jpg = Files.readAllBytes(new File(app.pathProvider.imageDir, "still.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpg[0] & 0xFF);
        assertEquals(0xD8, jpg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(320, image.getWidth());
        // JPEG is lossy, so the circle's blue is checked within a range: red and green small, blue
        // above 0xE0.
        assertTrue((image.getPixel(240, 120) & 0xFFFFFF) < 0x2020FF && (image.getPixel(240, 120) & 0xFF) > 0xE0);
        // Above 0xE0E0E0 means the left side is near white once the circle has moved away.
        assertTrue((image.getPixel(80, 120) & 0xFFFFFF) > 0xE0E0E0);
        assertTrue(watermarkInk(image::getPixel) > 50);
    }

    @Test
    public void exportsAnImageGroupOneImagePerInterval() throws Exception {
        ExportAnImageGroupActivity screen = open(ExportAnImageGroupActivity.class, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.id_edittext_ExportedDirectoryName_export_an_imagegroup_dialog_view, "steps");
        // A 250 ms interval over the 1000 ms project yields five images.
        type(dialog, R.id.id_edittext_TimeInterval_export_an_imagegroup_dialog_view, "250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Exporting", notification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(new ComponentName(app, ExportAnImageGroupActivity.class), 0).launchMode);

        Button completed = screen.findViewById(R.id.id_btn_Completed_activity_eport_an_imagegroup);
        waitFor(completed::isEnabled);
        assertEquals("100%", ((TextView) screen.findViewById(R.id.id_textview_ShowingExportingProgress_activity_eport_an_imagegroup)).getText().toString());
        // Unlike the GIF export, this notification is removed when the export finishes.
        assertNull(notification(2));
        assertEquals("Images exported.", ShadowToast.getTextOfLatestToast());

        // 0, 250, 500, 750 and 1000 ms as 0.png .. 4.png
        File dir = new File(app.pathProvider.imageGroupDir, "steps");
        // File names are sorted because list() gives no guaranteed order.
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"0.png", "1.png", "2.png", "3.png", "4.png"}, names);
        for (int i = 0; i < 5; i++) {
            byte[] png = Files.readAllBytes(new File(dir, i + ".png").toPath());
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            // Images 0 and 1 (0 and 250 ms) show the circle on the left; from image 2 (500 ms) on
            // it is on the right.
            assertEquals(i < 2 ? 0xFF0000FF : 0xFFFFFFFF, image.getPixel(80, 120));
            assertEquals(i < 2 ? 0xFFFFFFFF : 0xFF0000FF, image.getPixel(240, 120));
            assertTrue(watermarkInk(image::getPixel) > 50);
        }
        completed.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tileCacheRendersAgainFromWhereEditingWentBackAndFailsOnceStopped() throws Exception {
        File gif = new File(app.pathProvider.getGifDir(), "1.gif");
        // Tiles are 250 ms apart and written to 1.gif in the export folder.
        TileCache cache = new TileCache(gif.getPath(), 250);
        // Queues the tiles up to 999 ms; join then takes the frames through 1100, ending at the
        // tile at 1000.
        cache.enqueueUpTo(999);
        // 1100 is no multiple of 250: the last frame is the tile at 1000
        assertEquals(0, GifEncodingTest.join(cache, 1100));
        // Five frames: 0, 250, 500, 750 and 1000 ms.
        assertEquals(5, GifEncodingTest.decode(gif, null).length);

        // the circle is deleted after going back to 249 ms: tiles from 250 on are rendered again
        app.project.removeShape(circle, null);
        // Going back to 249 ms keeps tile 0 and marks the tiles from 250 on for rendering again
        // without the circle.
        cache.enqueueUpTo(249);
        assertEquals(0, GifEncodingTest.join(cache, 1100));
        BufferedImage[] frames = GifEncodingTest.decode(gif, null);
        assertEquals(5, frames.length);
        // Frame 0 was rendered before the delete, so it still shows the circle; every later frame
        // is blank at both positions.
        assertEquals(0xFF0000FF, frames[0].getRGB(80, 120));
        for (int i = 1; i < 5; i++) {
            assertEquals(0xFFFFFFFF, frames[i].getRGB(80, 120));
            assertEquals(0xFFFFFFFF, frames[i].getRGB(240, 120));
        }

        // a stopped cache answers 1, on which the share panels show "Could not share the GIF."
        GifEncodingTest.stop(cache);
        // join reports 1 once the cache has been stopped.
        assertEquals(1, GifEncodingTest.join(cache, 1100));
    }
}
