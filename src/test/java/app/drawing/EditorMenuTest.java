/*
 * Drives the drawing editor under Robolectric through the DrawingToolsTest helpers and checks the
 * results on state, started intents, dialogs, toasts and the captured frame. Each test opens a
 * fresh 320 x 480 file, and close shuts the editor afterwards. Gallery and EmptyGallery are
 * content providers registered under their own authorities, so a picked image's URI is answered in
 * process. Screen positions come from mapping canvas points through the view's matrix, as onScreen
 * and the helpers do. Tests run in name order.
 */
package app.drawing;

import static android.view.MotionEvent.*;
import static app.drawing.DrawingToolsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TabHost;

import java.io.*;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.*;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * The editor's canvas, menus, button grid, back key and reminder. ButtonGridView reads the grid's
 * size through its static GlobalData, the one of the first test in this JVM: the grid test runs
 * first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DrawingToolsTest.Screen.class, DrawingToolsTest.Tabs.class, DrawingToolsTest.TabSpecs.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorMenuTest {

    // Every test calls open first, so shut always has an editor to tear down.
    @After public void close() { shut(); }

    /** The gallery's answer to the image query: the file path of the picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered, and read on each query.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whatever the URI or selection; MatrixCursor.addRow throws unless the
         * projection has exactly one column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {path});
            return c;
        }
        /**
         * Only query is served; inserts, deletes, updates and type lookups return null or 0.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery whose answer has no rows; it keeps the cursor it gave. */
    public static class EmptyGallery extends Gallery {
        /**
         * Kept so a test can check the editor closed the empty cursor.
         */
        static Cursor cursor;
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return cursor = new MatrixCursor(p);
        }
    }

    private static MainMenuDialog mainMenu(DrawingActivity a) {
        // Null until the menu key has shown the main menu.
        return (MainMenuDialog) a.getSupportFragmentManager().findFragmentByTag("");
    }

    /** Where the canvas centre and its corners (0, 0) and (320, 480) are on the screen. */
    private static float[] onScreen(ViewMatrix m) {
        // The points are mapped in place: indices 0-1 hold the centre, 2-3 the top-left corner and
        // 4-5 the bottom-right corner.
        float[] c = {160, 240, 0, 0, 320, 480};
        m.matrix.mapPoints(c);
        return c;
    }

    @Test
    public void aButtonGridTapOpensTheMenuAndSettingsResizeIt() {
        DrawingActivity a = open();
        ButtonGridView grid = a.toolPanel.getButtonGrid();
        long t = SystemClock.uptimeMillis();
        // A down and up at (5, 5) inside the centre cell make a tap.
        grid.buttons[2][2].dispatchTouchEvent(MotionEvent.obtain(t, t, ACTION_DOWN, 5, 5, 0));
        grid.buttons[2][2].dispatchTouchEvent(MotionEvent.obtain(t, t, ACTION_UP, 5, 5, 0));
        idle();
        assertTrue(mainMenu(a).getDialog().isShowing());
        click(MenuPageFragment.listViews.elementAt(3), a.getString(R.string.Settings));

        Intent opened = shadowOf(a).getNextStartedActivity();
        // Robolectric does not launch the started activity, so it is built from the editor's own
        // intent and its result is passed back by hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        settings.findViewById(R.id.RL_ScaleOfDraggableMenus).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.findViewById(R.id.id_btn_Ok_settings_activity).performClick();
        shadowOf(a).receiveResult(opened, shadowOf(settings).getResultCode(), null);
        // The expected cell is 28 dp in pixels for the first scale choice.
        int cell = GlobalData.getInstance().screenMetrics.dpToPx(28);
        assertEquals(cell, grid.cellWidth);
        assertEquals(cell, grid.buttons[3][3].getLayoutParams().width);
    }

    @Test
    public void canvasPinchPanFitAndCentre() {
        DrawingActivity a = open();
        ViewMatrix m = a.drawingView.getAnimationView().model;
        ScreenMetrics screen = GlobalData.getInstance().screenMetrics;
        // The scale at which the canvas fits the screen, used later as the reference.
        float fit = m.scale;
        menu(a, 3, R.string.AdjustCanvas);
        assertEquals(1, a.mode);
        // Two fingers from 50 to 100 px apart double the scale; one finger pans.
        touch(a, ACTION_DOWN, 100, 100);
        // The pointer index in the action marks a second finger; the fingers go from 50 px apart
        // (100 to 150) to 100 px (100 to 200), a factor of 2.
        touch(a, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100);
        touch(a, ACTION_MOVE, 100, 100, 200, 100);
        touch(a, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(a, ACTION_UP, 100, 100);
        assertEquals(2 * fit, m.scale, 1e-4);
        float x = onScreen(m)[2];
        // Canvas points are divided by the scale, so the finger moves 30 px right on screen and
        // the left corner shifts by the same 30 px.
        stroke(a, 0, 0, 30 / m.scale, 40 / m.scale);
        assertEquals(x + 30, onScreen(m)[2], 0.5);
        // While adjusting, strokes pan and add no shape.
        assertTrue(GlobalData.getInstance().project.layers.shapes.isEmpty());

        op(a, R.string.AdjustToWidth);
        float[] c = onScreen(m);
        // Fit to width puts the left edge at 0, the right edge at the screen width and the centre
        // at half of it.
        assertArrayEquals(new float[] {screen.width / 2f, 0, screen.width}, new float[] {c[0], c[2], c[4]}, 0.5f);
        op(a, R.string.AdjustToHeight);
        c = onScreen(m);
        assertArrayEquals(new float[] {screen.height / 2f, 0, screen.height}, new float[] {c[1], c[3], c[5]}, 0.5f);
        op(a, R.string.AdjustToScreen);
        assertEquals(fit, m.scale, 1e-4);
        stroke(a, 0, 0, 50, 50);
        op(a, R.string.LocateToCenter);
        c = onScreen(m);
        assertArrayEquals(new float[] {screen.width / 2f, screen.height / 2f}, new float[] {c[0], c[1]}, 0.5f);

        // Locked again, a stroke draws.
        op(a, R.string.LockCanvas);
        assertEquals(2, a.mode);
        stroke(a, 40, 100, 280, 100);
        assertEquals(1, GlobalData.getInstance().project.layers.shapes.size());
        // The canvas colour from the colour bar.
        menu(a, 3, R.string.EditBackgroundColor);
        assertEquals(13, a.mode);
        // A touch on the colour bar picks a colour; completing the edit returns to mode 2.
        touch(a, ACTION_DOWN, screen.width / 2, 200);
        op(a, R.string.CompletedEdittingAnimationContentOneParameter);
        assertEquals(2, a.mode);
        // The stored colour is made opaque before it is compared with the frame pixel.
        assertEquals(GlobalData.getInstance().project.layers.backgroundColor.valueAt(0) | 0xFF000000, px(a, 160, 300));
        assertNotEquals(WHITE, px(a, 160, 300));
    }

    @Test
    public void mainMenuHasFivePagesAndTheExportPageDispatchesItsOwnRows() {
        DrawingActivity a = open();
        key(a, KeyEvent.KEYCODE_MENU);
        TabHost tabs = mainMenu(a).getView().findViewById(R.id.id_tabhost_SlidableMainstatesMenuOfDrawingActivity);
        assertEquals(5, tabs.getTabWidget().getChildCount());
        // No shape yet: the animation page is empty and shows its hint.
        assertEquals(0, MenuPageFragment.listViews.elementAt(0).getCount());
        assertEquals(View.VISIBLE, MenuPageFragment.emptyHints.elementAt(0).getVisibility());
        // The export page's save row starts the showing activity with the project name and does
        // not mark the editor to finish.
        click(MenuPageFragment.listViews.elementAt(4), a.getString(R.string.SaveCurrentBD));
        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowingOrEdittingBDFileAbstractActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(GlobalData.getInstance().projectName, save.getStringExtra("BDFileName"));
        assertFalse(a.finishWhenDone);
    }

    @Test
    public void scaleBarShowsTheNewTimeAfterAShapeThenHides() {
        DrawingActivity a = open();
        GlobalData.getInstance().settings.autoTimeBlock = true;
        tool(a, 3);
        stroke(a, 40, 100, 280, 100);
        // With autoTimeBlock on, finishing the line moves the current time from 0 to 200.
        assertEquals(200, GlobalData.getInstance().settings.currentTime);
        // A row 19 dp above the bottom, where the blue scale bar is drawn, disappears within 1200
        // ms.
        int y = GlobalData.getInstance().screenMetrics.height - GlobalData.getInstance().screenMetrics.dpToPx(19);
        assertEquals(0xFF0000FF, Screen.shot.getPixel(200, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNotEquals(0xFF0000FF, Screen.shot.getPixel(200, y));
    }

    @Test
    public void traceImageFromTheGalleryShowsUnderTheShapes() throws Exception {
        DrawingActivity a = open();
        File png = new File(a.getExternalFilesDir(null), "trace.png");
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = png.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");

        menu(a, 3, R.string.AddTracedImg);
        // A one-time notice first, then the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Mode 17 is the traced-image mode.
        assertEquals(17, a.mode);
        // Back from the gallery, the editor's surface is made again.
        a.drawingView.surfaceCreated(a.drawingView.getHolder());
        assertEquals(0xFFFF0000, px(a, 5, 240));
        // In this mode a finger moves the image, not the canvas.
        stroke(a, 100, 100, 140, 100);
        assertEquals(WHITE, px(a, 5, 240));
        assertEquals(0xFFFF0000, px(a, 160, 240));
        op(a, R.string.LockTracedImg);
        assertEquals(2, a.mode);
        menu(a, 3, R.string.HideTracedImg);
        assertEquals(WHITE, px(a, 160, 240));
    }

    @Test
    public void traceImagePickedWithoutARowShowsTheFailure() {
        DrawingActivity a = open();
        // A separate authority keeps this empty provider apart from Gallery.
        Robolectric.buildContentProvider(EmptyGallery.class).create("emptymedia");
        menu(a, 3, R.string.AddTracedImg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://emptymedia/images/7")));
        idle();
        // On a query without rows, the editor closes the cursor, shows the failure toast and goes
        // back to mode 2.
        assertTrue(EmptyGallery.cursor.isClosed());
        assertEquals(a.getString(R.string.SelectTracedImgFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, a.mode);
    }

    @Test
    public void backKeyAsksToSaveAndNoLeaves() {
        DrawingActivity a = open();
        key(a, KeyEvent.KEYCODE_BACK);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.DoYouSaveTheBDFile), shadowOf(ask).getMessage());
        // Choosing to save starts the showing activity and marks the editor to finish later
        // without finishing it yet.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ShowingOrEdittingBDFileAbstractActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.finishWhenDone && !a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        // A second back, answered no, finishes the editor without saving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void restReminderEveryHalfHour() {
        DrawingActivity a = open();
        // No reminder appears at 29 minutes; one appears at 30, and a second follows 30 minutes
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(a.getString(R.string.PleaseRestAMoment), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
