/*
 * Robolectric tests that drive the drawing editor the way a user would. open builds the global
 * modules and a project, stores the tool and then launches DrawingActivity. The helpers send
 * touches in canvas coordinates, drags on the parameter bar, menu picks and Menu-key operations,
 * and they wait for the "completed" dialog. Nothing posted to the main looper runs until idle or
 * idleFor is called, so each step that posts the countdown ticks, the playback or the dialogs is
 * followed by one of them. GlobalData is a shared singleton, and @After destroys the editor and
 * waits for the GIF worker threads.
 */
package app.drawing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** Recording after the countdown, the time overlays and the preview, in the editor as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationRecordingTest {
    ActivityController<DrawingActivity> controller;
    DrawingActivity a;

    /** Modules, the session as MainActivity starts it (canvas height, width, length; music), its tool, the editor. */
    static ActivityController<DrawingActivity> open(DrawingTool tool, SoundInfo music, int length) {
        // The modules are initialised before the project is started, and the tool is stored and
        // its settings applied before the activity is built.
        GlobalData g = GlobalData.getInstance();
        g.initModules();
        g.projectName = "Untitled";
        g.authorHistory = AuthorHistory.loadSavedAuthor();
        g.startProject(new CanvasSize(320, 240, length), music);
        g.launchState.drawingTool = tool;
        tool.applySettings(g.settings);
        Intent intent = new Intent(g, DrawingActivity.class).putExtra("ifDirectInPreviewMode", false);
        // setup takes the activity through create, start and resume.
        ActivityController<DrawingActivity> c = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        // Runs the work the editor posted while it started up.
        idle();
        return c;
    }

    /** Ends the editor as the system does and waits for the panel's GIF worker. */
    static void close(ActivityController<DrawingActivity> c) throws Exception {
        // controller stays null in tests that never open an editor, such as
        // aTakeReplacesTheKeyFramesAfterItsStart.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
        // Each join waits at most 5 s, so a worker left running cannot hang the run.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof TileCache.WorkerThread) t.join(5000);
    }

    @After
    public void close() throws Exception {
        close(controller);
    }

    DrawingActivity editor(SoundInfo music) {
        // A length of 2000 keeps the time 1900 used by the assertions inside the animation.
        controller = open(new NoOpToolFactory(), music, 2000);
        return a = controller.get();
    }

    /**
     * idle runs all tasks that are due now; idleFor also moves the clock forward by ms and runs
     * what falls due on the way.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A finger on the editor at a canvas point. */
    static void touch(DrawingActivity a, int action, float x, float y) {
        float[] p = {x, y};
        // Canvas points go through the view matrix, so the tests can give shape coordinates while
        // the view receives screen ones.
        GlobalData.getInstance().settings.viewMatrix.matrix.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        a.drawingView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
    }

    /** DOWN, four moves stepMs apart, UP, from (x0,y0) to (x1,y1) on the canvas. */
    static void stroke(DrawingActivity a, int x0, int y0, int x1, int y1, long stepMs) {
        touch(a, MotionEvent.ACTION_DOWN, x0, y0);
        for (int k = 1; k <= 4; k++) {
            // The pause comes before each move, so a recording mode sees the moves at distinct
            // times. With stepMs 250 they land 250, 500, 750 and 1000 ms after DOWN.
            idleFor(stepMs);
            // Integer steps: from x 100 to 140 the moves go to 110, 120, 130 and 140.
            touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, y0 + (y1 - y0) * k / 4);
        }
        touch(a, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** A finger on the parameter bar at the bottom of the screen, dragged up in steps of stepMs. */
    static void dragBar(DrawingActivity a, long stepMs) {
        // Starts at the horizontal centre, 10 px above the bottom edge.
        int x = GlobalData.getInstance().screenMetrics.width / 2, y = GlobalData.getInstance().screenMetrics.height - 10;
        for (int k = 0; k <= 6; k++) {
            idleFor(stepMs);
            long t = SystemClock.uptimeMillis();
            // k = 0 is DOWN and k = 6 is UP, so the finger rises 40 px per step, 240 px in all.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.drawingView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y - 40 * k, 0));
        }
    }

    /** A tool of the shape menu (row 2 circle, 3 line), then a stroke from (60,100) to (140,200) shifted by dx. */
    static Shape draw(DrawingActivity a, int row, int dx) {
        a.toolPanel.performAction(R.string.AddAnotherBasicShape);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        // stepMs 0 draws the stroke at one instant, so no time passes on the clock.
        stroke(a, 60 + dx, 100, 140 + dx, 200, 0);
        return GlobalData.getInstance().project.layers.shapes.lastElement();
    }

    /** Row pos of the operations the Menu key offers in the current mode. */
    static void operation(DrawingActivity a, int pos) {
        // The Menu key opens the operations of the current mode; the list is the first child of
        // the dialog's custom area.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        ViewGroup custom = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((ListView) custom.getChildAt(0)).performItemClick(null, pos, pos);
        idle();
    }

    /** Lets the recording run to its end against the clock, then OK on the "completed" dialog. */
    static void completeRecording() throws Exception {
        String text = GlobalData.getInstance().getString(R.string.EdittingAnimationComplicated_activity_drawing);
        // At most 2000 rounds of 25 ms, 50 s on the looper clock; the 1 ms real sleep gives other
        // threads time to run.
        for (int i = 0; i < 2000; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matched by its message text, so an unrelated dialog left on top is not accepted.
            if (d.isShowing() && d instanceof AlertDialog && text.contentEquals(shadowOf((AlertDialog) d).getMessage())) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
            idleFor(25);
            Thread.sleep(1);
        }
        fail("no completed dialog");
    }

    static Bitmap render(int time) {
        // The copy is immutable, so two results can be compared without a later render touching an
        // earlier one.
        return GlobalData.getInstance().project.renderer.render(time).copy(Bitmap.Config.ARGB_8888, false);
    }

    /** A music file in the app's music folder, which Robolectric's player plays as a 20 s sound. */
    static SoundInfo song(int start, int end) throws Exception {
        GlobalData.getInstance().initModules();
        // The 64 zero bytes are never decoded; only the file's presence in the music folder
        // matters.
        try (FileOutputStream out = new FileOutputStream(new File(GlobalData.getInstance().pathProvider.getMusicDir(), "song.mp3"))) {
            out.write(new byte[64]);
        }
        // Every source reports a duration of 20000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        return new SoundInfo("song.mp3", start, end);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void translationIsRecordedAfterTheCountdownAndOkGoesBackAMode() throws Exception {
        LineShape line = (LineShape) draw(editor(null), 3, 0);
        a.toolPanel.performAction(R.string.EditTheShapeTraslatingAnimation);
        idle();
        // The first tick runs at once and shows 3.
        assertEquals("3", a.toolPanel.getButtonGrid().buttons[2][2].getText().toString());
        assertTrue(a.toolPanel.locked);
        // Back is pressed during the countdown; the assertion below checks that it opens no
        // dialog.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
        assertEquals("2", a.toolPanel.getButtonGrid().buttons[2][2].getText().toString());
        assertFalse("Back is swallowed while counting down", ShadowDialog.getLatestDialog().isShowing());
        // Ticks at 0, 1000 and 2000 ms show 3, 2 and 1, and the mode starts at 3000.
        idleFor(2000);
        assertEquals(4, a.mode);
        stroke(a, 100, 150, 140, 150, 250);
        completeRecording();
        assertEquals(2, a.mode);

        // key frames at the times of the moves; both ends moved alike
        assertTrue(line.startPoint.getKeyTimes().size() >= 4);
        // The last move, 1000 ms after DOWN, gives a key at 1000 or later.
        assertTrue(line.startPoint.getKeyTimes().lastElement() >= 1000);
        float[] p0 = new float[4], p1 = new float[4];
        line.computePoints(0, p0);
        line.computePoints(1900, p1);
        // computePoints writes x0, y0, x1, y1; at time 0 the start is still where it was drawn, at
        // 60.
        assertEquals(60, p0[0], 0);
        assertTrue(p1[0] - p0[0] >= 25);
        // A translation moves both ends by the same x, and the horizontal stroke leaves y as it
        // was.
        assertEquals(p1[0] - p0[0], p1[2] - p0[2], 0);
        assertEquals(p0[1], p1[1], 0);
        assertFalse(render(0).sameAs(render(1900)));
    }

    @Test
    public void onePointAndThePointsOfTheShapeAreRecorded() throws Exception {
        LineShape line = (LineShape) draw(editor(null), 3, 0);
        float[] p = new float[4];
        a.toolPanel.performAction(R.string.EditCurrentPointAnimation); // the end just drawn
        // No Back here, so 3000 ms of countdown is enough to enter the recording mode.
        idleFor(3000);
        assertEquals(5, a.mode);
        stroke(a, 140, 200, 90, 200, 200);
        completeRecording();
        line.computePoints(1900, p);
        // Only the end moved, from x 140 to 90; the start stays at (60, 100).
        assertArrayEquals(new float[] {60, 100, 90, 200}, p, 0);
        line.computePoints(0, p);
        assertEquals(140, p[2], 0);

        a.toolPanel.performAction(R.string.EditTheShapeAnimation); // any point grabbed
        idleFor(3000);
        assertEquals(6, a.mode);
        // Grabs the start point and drags it down by 50.
        stroke(a, 60, 100, 60, 150, 200);
        completeRecording();
        line.computePoints(1900, p);
        assertEquals(150, p[1], 0);
        line.computePoints(0, p);
        assertEquals(100, p[1], 0);
        assertEquals(2, a.mode);
    }

    @Test
    public void aParameterAndTheBackgroundColourAreRecordedFromTheOperations() throws Exception {
        LineShape line = (LineShape) draw(editor(null), 3, 0);
        a.toolPanel.performAction(R.string.EditLineWidthOfLine);
        // Entered at once, without a countdown; the countdown comes with the operation below.
        assertEquals(7, a.mode);
        operation(a, 0); // EditOneOrMoreShapesTheSameParameterAnimation
        idleFor(3000);
        assertEquals(8, a.mode);
        // Steps 300 ms apart let the recording see the value rise over time.
        dragBar(a, 300);
        completeRecording();
        assertEquals(7, a.mode);
        // The drawn width is 3 at time 0, and the drag raised it later in the animation.
        assertEquals(3, line.strokeWidth.valueAt(0));
        assertTrue(line.strokeWidth.valueAt(1900) > 3);
        operation(a, 4); // CompletedEdittingOneOrMoreShapesTheSameParameter
        assertEquals(2, a.mode);

        a.toolPanel.performAction(R.string.EditBackgroundColor);
        assertEquals(13, a.mode);
        operation(a, 0); // EditAnimationContentOneParameterAnimation
        idleFor(3000);
        assertEquals(14, a.mode);
        dragBar(a, 300);
        completeRecording();
        assertEquals(13, a.mode);
        operation(a, 4);
        assertEquals(2, a.mode);
        // The corner pixel shows the background with no shape over it, white at the start and
        // recoloured by 1900.
        assertEquals(0xFFFFFFFF, render(0).getPixel(2, 2));
        assertNotEquals(0xFFFFFFFF, render(1900).getPixel(2, 2));
    }

    /** Key frames are steps; a take from a later time keeps the earlier ones and replaces the later. */
    @Test
    public void aTakeReplacesTheKeyFramesAfterItsStart() {
        // Starts at 3 at time 0.
        PointList keys = new PointList(3, 0);
        keys.addPoint(5, 400);
        keys.addPoint(9, 800);
        keys.addPoint(7, 400);
        Channel width = new Channel(new PointListHandle(keys));
        // At 500 the step from the key at 400 gives 7; at 399 the starting 3 still holds.
        assertEquals(7, width.valueAt(500));
        assertEquals(3, width.valueAt(399));
        width.insertKey(600); // startHold of a take at 600
        // After the insert at 600 the keys are 0, 400 and 600, and 7 holds up to 2000, so no 9
        // from 800 is left.
        assertEquals(Arrays.asList(0, 400, 600), width.getKeyTimes());
        assertEquals(7, width.valueAt(2000));
    }

    @Test
    public void undoReturnsThroughTheModeStackWhichKeepsSixty() {
        editor(null);
        a.setMode(12);
        a.setMode(1);
        // Undo pops the stack: 1 goes back to 12, and 12 goes back to the starting mode 2.
        a.undo();
        assertEquals(12, a.mode);
        a.undo();
        assertEquals(2, a.mode);
        // Seventy changes, but the history keeps only the newest 60.
        for (int i = 0; i < 70; i++) a.setMode(i % 2 == 0 ? 12 : 2);
        assertEquals(60, a.modeHistory.size());
        a.setMode(40); // unknown: editing
        assertEquals(2, a.mode);
    }

    @Test
    public void timeOverlaysSetTheEditingTimeAndTheShapeFrames() throws Exception {
        LineShape line = (LineShape) draw(editor(null), 3, 0);
        DrawSettings settings = GlobalData.getInstance().settings;
        a.toolPanel.performAction(R.string.ChangeEdittingTime);
        assertEquals(12, a.mode);
        click(R.id.id_btn_PlusTimeBlock_changing_editting_time_agent_of_drawing_activity);
        click(R.id.id_btn_PlusTimeBlock_changing_editting_time_agent_of_drawing_activity);
        // Two time blocks from 0 reach 400, so a block is 200 here.
        assertEquals("400", text(R.id.id_textview_CurrentBDPlayingTime_changing_editting_time_agent_of_drawing_activity));
        click(R.id.id_btn_PlayOrPauseCurrentBD_changing_editting_time_agent_of_drawing_activity);
        idleFor(300);
        click(R.id.id_btn_Ok_changing_editting_time_agent_of_drawing_activity); // while it plays
        idleFor(500);
        // 400 plus the 300 ms of playing is about 700; the 500 ms after OK add nothing, since OK
        // stopped the playback.
        assertEquals(700, settings.currentTime, 50);
        assertEquals(2, a.mode);
        assertFalse("no completed dialog after OK", ShadowDialog.getLatestDialog().isShowing());

        a.toolPanel.performAction(R.string.EditTheShapeStartAndEndTime);
        click(R.id.id_btn_ShapeStartTimePlusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
        click(R.id.id_btn_ShapeEndTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
        click(R.id.id_btn_ShapeEndTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
        // The end, 2000, less two blocks of 200 gives 1600; the start moves up one block, from 0
        // to 200.
        assertEquals("1600", text(R.id.id_textview_ShapeEndTime_editting_shape_start_and_end_time_agent_of_drawing_activity));
        click(R.id.id_btn_Ok_editting_shape_start_and_end_time_agent_of_drawing_activity);
        assertEquals(200, line.startFrame);
        assertEquals(1600, line.endFrame);
        assertEquals(2, a.mode);

        a.toolPanel.performAction(R.string.StartOneByOneFrameMode); // a new shape lasts one time block
        settings.timeBlock = 300;
        Shape next = draw(a, 3, 0);
        assertEquals(settings.currentTime, next.startFrame);
        // The new shape covers one block of 300 from the editing time, ending at start + 299.
        assertEquals(settings.currentTime + 299, next.endFrame);
    }

    /** OK while playing closes the time controls, and nothing updates their time after that. */
    @Test
    public void timeControlsClosedWhilePlayingStopUpdating() throws Exception {
        draw(editor(null), 3, 0);
        a.toolPanel.performAction(R.string.ChangeEdittingTime);
        TextView time = a.findViewById(R.id.id_textview_CurrentBDPlayingTime_changing_editting_time_agent_of_drawing_activity);
        click(R.id.id_btn_PlayOrPauseCurrentBD_changing_editting_time_agent_of_drawing_activity);
        idleFor(300);
        click(R.id.id_btn_Ok_changing_editting_time_agent_of_drawing_activity);
        String shown = time.getText().toString();
        idleFor(1000);
        // The text shown at OK must still be there a second later.
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void previewPlaysTheMusicInItsRangeAndEditGoesBack() throws Exception {
        draw(editor(song(3000, 4000)), 3, 0);
        android.media.MediaPlayer player = GlobalData.getInstance().project.sound.player;
        a.toolPanel.performAction(R.string.Preview);
        assertEquals(15, a.mode);
        assertEquals(View.GONE, a.toolPanel.getButtonGrid().getVisibility());
        click(R.id.id_btn_Play_preview_agent_of_drawing_activity);
        idleFor(100);
        assertTrue(player.isPlaying());
        // Playback starts at the range start: 3000 plus the 100 ms played.
        assertEquals(3100, player.getCurrentPosition(), 50);
        // Polls for at most 300 rounds, 3 s on the clock, until the player pauses.
        for (int i = 0; i < 300 && player.isPlaying(); i++) {
            idleFor(10);
            Thread.sleep(5);
        }
        int end = player.getCurrentPosition();
        // The range is 1000 ms against a preview of 2000, so the music stops at 4000 with some
        // slack.
        assertTrue("paused at the end of its range, not of the preview: " + end, end >= 4000 && end < 4600);
        idleFor(1000);
        // The preview runs to its end without the "completed" dialog of the editor.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.id_btn_Edit_preview_agent_of_drawing_activity);
        assertEquals(2, a.mode);
        // Edit takes the overlay out of the view tree.
        assertNull(a.findViewById(R.id.id_btn_Play_preview_agent_of_drawing_activity));
        assertEquals(View.VISIBLE, a.toolPanel.getButtonGrid().getVisibility());
    }
}
