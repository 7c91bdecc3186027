/*
 * Drives a real DrawingActivity under Robolectric with native graphics to check several
 * behaviours: layer choice, which layers and music are shown, paint edited on a sample circle, the
 * rotated copies two template modes make, the five template tool panels, and the length cap on
 * template projects. Each test calls editor, which shuts any previous activity and opens a new one
 * through the AnimationRecordingTest helpers, then reads the GlobalData singleton into g. Project
 * and settings live in GlobalData, so assertions read them from g, not from the activity. close
 * runs after every test so the last opened controller is shut before the next test.
 */
package app.drawing;

import static app.drawing.AnimationRecordingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** Layers, music and paint choices, the copies the modes make, and the five template modes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersAndModesTest {
    /**
     * Controller of the activity opened by the latest editor call; editor and close both hand it
     * to AnimationRecordingTest.close before anything new is opened.
     */
    ActivityController<DrawingActivity> controller;
    DrawingActivity a;
    GlobalData g;

    /**
     * The old activity is closed before the new one opens, and g is read only after open, so g
     * reflects the singleton as the new editor left it.
     */
    DrawingActivity editor(DrawingTool tool, SoundInfo music, int length) throws Exception {
        AnimationRecordingTest.close(controller);
        controller = open(tool, music, length);
        g = GlobalData.getInstance();
        return a = controller.get();
    }

    @After
    public void close() throws Exception {
        AnimationRecordingTest.close(controller);
    }

    /** Something other than the white background drawn near (x, y). */
    static boolean inked(Bitmap b, int x, int y) {
        // Samples the 5 by 5 square from (x-2, y-2) to (x+2, y+2) and stops at the first pixel
        // that is not opaque white. A transparent pixel counts as ink too, and x and y must lie at
        // least 2 pixels inside the bitmap or getPixel throws.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                if (b.getPixel(x + dx, y + dy) != 0xFFFFFFFF) return true;
        return false;
    }

    @Test
    public void theChosenLayerIsEditedAndTheChosenLayersAndMusicAreShown() throws Exception {
        editor(new NoOpToolFactory(), song(0, 4000), 2000);
        Shape first = draw(a, 3, -40);
        a.toolPanel.performAction(R.string.SelectLayerToEdit);
        AlertDialog layers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, layers.getListView().getCount());
        // List positions count from 0 and layers from 1: clicking position 1 makes layer 2 the one
        // edited.
        layers.getListView().performItemClick(null, 1, 1);
        assertEquals(2, g.settings.currentLayer);
        Shape second = draw(a, 3, 60);
        // layers.layers is indexed from 0, so get(0) holds layer 1's shapes (the first shape,
        // drawn before the switch) and get(1) holds layer 2's.
        assertTrue(g.project.layers.layers.get(0).contains(first));
        assertTrue(g.project.layers.layers.get(1).contains(second));

        a.toolPanel.performAction(R.string.EditDisplayedLayersAndMusicPlay);
        idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, shown.getListView().getCount()); // music, layers 1-3
        // Positions 0, 1 and 2 toggle the music, layer 1 and layer 2; the click on layer 2 is
        // refused with the toast checked below.
        shown.getListView().performItemClick(null, 0, 0);
        shown.getListView().performItemClick(null, 1, 1);
        shown.getListView().performItemClick(null, 2, 2); // the layer being edited stays shown
        idle();
        assertEquals(g.getString(R.string.CannotHideEdittingLayer), ShadowToast.getTextOfLatestToast());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(g.settings.playMusic);
        // layerVisible is indexed by layer number, so [1] is layer 1, now hidden, and [2] is the
        // edited layer 2, kept visible.
        assertFalse(g.settings.layerVisible[1]);
        assertTrue(g.settings.layerVisible[2]);
        Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        // Rendering time 0 by hand checks the renderer honours the flags: nothing remains near x
        // 60 where the hidden shape was, while the layer 2 shape still marks x 160.
        g.project.renderer.draw(0, new Canvas(screen));
        assertFalse(inked(screen, 60, 150));
        assertTrue(inked(screen, 160, 150));

        a.toolPanel.performAction(R.string.Preview);
        a.findViewById(R.id.id_btn_Play_preview_agent_of_drawing_activity).performClick();
        idleFor(100);
        // After 100 ms of playback the player is checked, so the playMusic flag set above must
        // reach preview playback.
        assertFalse("music switched off", g.project.sound.player.isPlaying());
    }

    @Test
    public void thePaintEditedOnTheSampleIsUsedForTheNextShapes() throws Exception {
        editor(new NoOpToolFactory(), null, 2000);
        a.toolPanel.performAction(R.string.EditLineWidthOfNowPaint);
        // Editing the paint switches to mode 16 and puts a sample CircleShape in layers.owner; the
        // bar edits that sample rather than the settings.
        assertEquals(16, a.mode);
        CircleShape sample = g.project.layers.owner;
        dragBar(a, 0);
        int width = sample.strokeWidth.valueAt(0);
        assertTrue(width > 3);
        operation(a, 0); // CompleteEditNowPaint
        // Completing returns to mode 2, drops the sample and copies its stroke width into
        // settings.lineWidth.
        assertEquals(2, a.mode);
        assertNull(g.project.layers.owner);
        assertEquals(width, g.settings.lineWidth);

        a.toolPanel.performAction(R.string.EditFilledColorOfNowPaint);
        dragBar(a, 0);
        // The fill edit makes a new owner, so the value is read from the current sample, not from
        // the one captured above.
        int fill = g.project.layers.owner.fillColor.valueAt(0);
        assertNotEquals(g.settings.fillColor, fill);
        operation(a, 0);
        assertEquals(fill, g.settings.fillColor);

        // The next circle drawn takes both edited values from the settings.
        CircleShape circle = (CircleShape) draw(a, 2, 0);
        assertEquals(width, circle.strokeWidth.valueAt(0));
        assertEquals(fill, circle.fillColor.valueAt(0));
    }

    @Test
    public void animationAndNewCanvasModesTurnANewShapeIntoTwelveRotatedCopies() throws Exception {
        for (DrawingTool mode : new DrawingTool[] {new AnimationMode(false), new NewCanvasMode(false)}) {
            // editor closes the previous iteration's activity, so each mode starts from a fresh
            // project of 2000 ms.
            editor(mode, null, 2000);
            stroke(a, 60, 100, 130, 156, 0);
            Shape shape = g.project.layers.layers.get(0).lastElement();
            // The new shape's first connection is the SpacingLayer holding its 12 copies.
            ShapeSequence copies = shape.listConnections().firstElement();
            assertTrue(copies instanceof SpacingLayer);
            assertEquals(12, copies.getShapes().size());
            Bitmap frame = render(600);
            assertTrue(inked(frame, 95, 128));
            // At 30 degrees per copy, the sixth copy is a half turn: reflecting (95, 128) through
            // the centre (120, 160) gives (145, 192).
            assertTrue("copy turned half round the centre", inked(frame, 145, 192));
        }
    }

    @Test
    public void theFiveTemplateModesOpenWithTheirPanels() throws Exception {
        // Each row holds the tool mode, the panel class it must open with, and whether preview
        // shows the share button.
        Object[][] modes = {
            {new DefaultToolMode(false), PreviewMenu.class, true}, {new ModeToolFactory(false), GifShareTool.class, true},
            {new ToolModeSetup(false), EditMenuMode.class, false}, {new NewCanvasMode(false), EditShapeStep.class, false},
            {new AnimationMode(false), EditToolbar.class, true}};
        for (Object[] mode : modes) {
            editor((DrawingTool) mode[0], null, 5000);
            ToolPanelBase panel = (ToolPanelBase) a.toolPanel;
            Button[][] grid = panel.getButtonGrid().buttons;
            assertEquals(mode[1], panel.getClass());
            // Template panels are not interactive and start with the freehand tool, unlike the
            // plain editor checked after the loop.
            assertFalse(panel.isInteractive());
            assertTrue(a.currentTool instanceof FreehandTool);
            int shapes = g.project.layers.layers.get(0).size();
            stroke(a, 60, 100, 130, 156, 0);
            assertEquals(shapes + 1, g.project.layers.layers.get(0).size());
            panel.onClick(grid[1][2]); // undo the last shape
            assertEquals(shapes, g.project.layers.layers.get(0).size());

            panel.onClick(grid[3][3]); // help
            LinearLayout help = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.id_THV_LL);
            // Help items come in pairs, so an array of 2n entries fills n rows of the help list.
            assertEquals(panel.getHelpItems().length / 2, help.getChildCount());
            ShadowDialog.getLatestDialog().dismiss();

            panel.onClick(grid[2][2]); // preview, with a share button where the panel shares
            // Preview runs in mode 15; its edit button returns to drawing mode 2.
            assertEquals(15, a.mode);
            assertEquals(mode[2], a.findViewById(R.id.id_btn_ShareGif_preview_agent_of_drawing_activity).getVisibility() == View.VISIBLE);
            a.findViewById(R.id.id_btn_Edit_preview_agent_of_drawing_activity).performClick();
            assertEquals(2, a.mode);

            panel.onClick(grid[3][1]); // back: the save prompt
            assertEquals(g.getString(R.string.DoYouSaveTheBDFile), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
        editor(new NoOpToolFactory(), null, 5000); // a plain file: the editor's own menu
        assertEquals(DrawingToolbar.class, a.toolPanel.getClass());
        assertTrue(a.toolPanel.isInteractive());
    }

    @Test
    public void templateModesKeepToTheUsersMaximumLength() throws Exception {
        editor(new DefaultToolMode(false), null, 8000); // a project longer than the user's maximum
        // The 8000 ms request is capped at 5000 in both the service duration and the canvas depth.
        assertEquals(5000, g.serviceBinder.currentDuration);
        assertEquals(5000, g.project.canvasSize.depth);
        changeTime(R.id.id_btn_PlusTimeBlock_changing_editting_time_agent_of_drawing_activity, 30);
        // Thirty steps forward stop at the 5000 ms end rather than passing it.
        assertEquals(5000, g.settings.currentTime);
        stroke(a, 60, 100, 130, 156, 0);
        assertTrue("no shape starts at the end", g.project.layers.shapes.isEmpty());
        changeTime(R.id.id_btn_MinusTimeBlock_changing_editting_time_agent_of_drawing_activity, 1);
        // One step back moves the current time before the end, so this stroke is kept as a shape.
        stroke(a, 60, 100, 130, 156, 0);
        assertEquals(1, g.project.layers.shapes.size());
        assertEquals(5000, g.settings.currentTime); // the time block after it stops at the maximum
    }

    /** The editing-time overlay: a button pressed times times, then OK. */
    void changeTime(int button, int times) {
        // Each press goes through the overlay's own button, OK applies the time, and idle runs
        // what the click posted before the caller checks state.
        a.toolPanel.performAction(R.string.ChangeEdittingTime);
        for (int i = 0; i < times; i++) a.findViewById(button).performClick();
        a.findViewById(R.id.id_btn_Ok_changing_editting_time_agent_of_drawing_activity).performClick();
        idle();
    }
}
