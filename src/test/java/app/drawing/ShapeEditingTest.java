/*
 * Uses the DrawingToolsTest helpers and shadows to draw shapes in a live DrawingActivity. The
 * shapes are then picked with the touch selector and edited through menus, the ruler, the colour
 * bar and dialogs. select opens the pick menu and sends one stroke for each (x, y) pair, and each
 * pick replaces the previous selection. Results are checked both in project state from GlobalData
 * and in rendered pixels read through px. close shuts the activity after every test, so each test
 * opens its own.
 */
package app.drawing;

import static android.view.MotionEvent.*;
import static app.drawing.DrawingToolsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** Picking a drawn shape by touch and editing it through its menus and overlays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DrawingToolsTest.Screen.class, DrawingToolsTest.Tabs.class, DrawingToolsTest.TabSpecs.class})
public class ShapeEditingTest {

    @After public void close() { shut(); }

    // at holds x, y pairs; an odd count would read past the end at at[i + 1] and throw.
    private static void select(DrawingActivity a, float... at) {
        menu(a, 2, R.string.EditAnotherExisttingShape);
        for (int i = 0; i < at.length; i += 2)
            stroke(a, at[i], at[i + 1]);
    }

    @Test
    public void touchPicksAShapeAndItsToolReopensOnIt() {
        DrawingActivity a = open();
        tool(a, 3);
        // A line from (40, 100) to (280, 100), then a circle centred at (160, 300) with its edge
        // at (220, 300): radius 60.
        stroke(a, 40, 100, 280, 100);
        tool(a, 2);
        stroke(a, 160, 300, 220, 300);
        // Index 1 in layer 1 is the circle, the second shape drawn.
        Shape circle = GlobalData.getInstance().project.layers.layers.elementAt(0).elementAt(1);
        // One pick at a time: touching the circle's ring replaces the line.
        select(a, 160, 105, 160, 242);
        // Picking runs in mode 11, and completing returns to drawing mode 2 with the picked
        // shape's tool.
        assertEquals(11, a.mode);
        assertEquals(Arrays.asList(circle), a.touchSelector.selected);
        op(a, R.string.CompletedSelectingPointsOrShapes);
        assertEquals(2, a.mode);
        assertTrue(a.currentTool instanceof CircleTool);
        assertSame(circle, a.currentTool.getShape());
        // Its tool drags the edge handle: the ring grows from radius 60 to 100.
        stroke(a, 220, 300, 260, 300);
        // A radius of 100 from centre y 300 puts the ring's top at y 200.
        assertEquals(GREEN, px(a, 160, 200));

        // Nothing under the finger: completing goes back to drawing with no shape.
        select(a, 160, 450);
        assertTrue(a.touchSelector.selected.isEmpty());
        op(a, R.string.CompletedSelectingPointsOrShapes);
        assertEquals(2, a.mode);
        assertNull(a.currentTool.getShape());
    }

    @Test
    public void hitTestingFindsEachKindOfShapeWithinTheTouchRadius() {
        DrawingActivity a = open();
        GlobalData.getInstance().settings.curveSelected = true;
        tool(a, 0);
        stroke(a, 20, 40, 160, 40, 300, 40);
        tool(a, 2);
        stroke(a, 100, 150, 130, 150);
        tool(a, 3);
        stroke(a, 20, 300, 300, 300);
        tool(a, 4);
        stroke(a, 20, 400, 160, 400, 300, 400);
        Vector<Shape> shapes = GlobalData.getInstance().project.layers.layers.elementAt(0);
        int r = GlobalData.getInstance().settings.brushSize;
        // Each hit lies half a brush off its stroke: above or below the three lines at y 40, 300
        // and 400, and inside the circle's top at y 120 (centre y 150 less radius 30).
        float[][] hits = {{150, 40 + r / 2}, {100, 150 - 30 + r / 2}, {150, 300 - r / 2}, {150, 400 + r / 2}};
        // Beyond the radius, or at the centre of a circle (its ring is what counts), nothing.
        select(a, 150, 40 + 2 * r, 100, 150, 150, 400 - 2 * r);
        assertTrue(a.touchSelector.selected.isEmpty());
        for (int i = 0; i < hits.length; i++) {
            stroke(a, hits[i][0], hits[i][1]);
            // Each tap replaces the selection, so it holds exactly the shape drawn at index i.
            assertEquals(Arrays.asList(shapes.elementAt(i)), a.touchSelector.selected);
        }
    }

    @Test
    public void aClosedPenSequenceIsPickedOnItsClosingCurve() {
        DrawingActivity a = open();
        tool(a, 1);
        // The first knot's controls are pulled out to (100, 40) and (-20, 160).
        stroke(a, 40, 100, 100, 40);
        stroke(a, 280, 100);
        stroke(a, 160, 300);
        menu(a, 0, R.string.CompleteDrawingTheSequenceShape);
        menu(a, 1, R.string.CloseTheSequenceOfThreeJieBezierCurveSequence);
        Shape pen = a.currentTool.getShape();
        // The closing curve bends through (-20, 160) into the first knot.
        select(a, 29, 143);
        assertEquals(Arrays.asList(pen), a.touchSelector.selected);
    }

    @Test
    public void rulerColourBarAndTheOpaqueQuestionEditTheSelectedLine() {
        DrawingActivity a = open();
        tool(a, 3);
        stroke(a, 40, 100, 280, 100);
        LineShape line = (LineShape) a.currentTool.getShape();
        int w = GlobalData.getInstance().screenMetrics.width;

        // The mode history is saved so the test can check that the edit round trip restores it
        // exactly.
        List<Integer> history = new ArrayList<>(a.modeHistory);
        menu(a, 1, R.string.EditLineWidthOfLine);
        assertEquals(7, a.mode);
        assertTrue(a.drawingView.getEdittingParameterView() instanceof RulerTool);
        // Touches at half the screen width fall in the middle of the ruler; y 100 gives a width
        // above 20.
        touch(a, ACTION_DOWN, w / 2, 100);
        touch(a, ACTION_UP, w / 2, 100);
        int width = line.strokeWidth.valueAt(0);
        assertTrue(width > 20);
        // Its axis can be panned in mode 9 and locked again.
        op(a, R.string.AdjustParameterAxis);
        assertEquals(9, a.mode);
        op(a, R.string.LockParameterAxis);
        assertEquals(7, a.mode);
        op(a, R.string.CompletedEdittingOneOrMoreShapesTheSameParameter);
        assertEquals(2, a.mode);
        assertEquals(history, a.modeHistory);
        // The edited value is the paint of the next shapes.
        assertEquals(width, GlobalData.getInstance().settings.lineWidth);
        // y 100 + width / 2 - 2 lies just inside the line's lower edge, so green there proves the
        // new width is drawn.
        assertEquals(GREEN, px(a, 160, 100 + width / 2 - 2));

        // Opacity to the bottom of the ruler: the line vanishes.
        menu(a, 1, R.string.EditLineUntransparencyOfLine);
        // The bottom row of the screen sets the opacity to 0.
        touch(a, ACTION_DOWN, w / 2, GlobalData.getInstance().screenMetrics.height - 1);
        assertEquals(0, line.strokeAlpha.valueAt(0));
        op(a, R.string.CompletedEdittingOneOrMoreShapesTheSameParameter);
        assertEquals(WHITE, px(a, 160, 100));

        // Choosing a colour for a transparent line asks to make it opaque first.
        menu(a, 1, R.string.EditLineColorOfLine);
        assertTrue(a.drawingView.getEdittingParameterView() instanceof ColorBarTool);
        // The question appears because the line's opacity is 0; accepting sets it to 255 before
        // the bar is used.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.AskSetUntransparencyLine_common_string), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(255, line.strokeAlpha.valueAt(0));
        touch(a, ACTION_DOWN, w / 2, 200);
        int colour = line.strokeColor.valueAt(0);
        assertNotEquals(0x00FF00, colour);
        op(a, R.string.CompletedEdittingOneOrMoreShapesTheSameParameter);
        // With opacity 255 the pixel is the chosen colour with a full alpha byte.
        assertEquals(0xFF000000 | colour, px(a, 160, 100));
    }

    @Test
    public void renameDeleteAndDeleteAll() {
        DrawingActivity a = open();
        LayerSet layers = GlobalData.getInstance().project.layers;
        tool(a, 2);
        stroke(a, 160, 300, 220, 300);
        tool(a, 3);
        stroke(a, 40, 100, 280, 100);
        Shape line = a.currentTool.getShape();

        // The names tried are a fresh one, an empty one, and the circle's existing name.
        String[] names = {"Sun", "", layers.names.elementAt(0)};
        for (String name : names) {
            menu(a, 2, R.string.EditTheShapeName);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(name);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Empty and taken names are refused and the first rename stays.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.NameCannotBeEmptySoSetNameFailed)));
        assertEquals(a.getString(R.string.SetNameFailed), ShadowToast.getTextOfLatestToast());
        // The name is found by the line's index in shapes, which indexes names too.
        assertEquals("Sun", layers.names.elementAt(layers.shapes.indexOf(line)));

        menu(a, 2, R.string.DeleteCurrentShape);
        assertFalse(layers.shapes.contains(line));
        assertNull(a.currentTool.getShape());
        assertEquals(WHITE, px(a, 100, 100));

        // Picked shapes can be deleted while picking; "delete all" asks first.
        select(a, 160, 242);
        op(a, R.string.DeleteSelectedShapesWhenSelectingShapes);
        assertTrue(layers.shapes.isEmpty());
        op(a, R.string.CompletedSelectingPointsOrShapes);
        tool(a, 3);
        stroke(a, 40, 100, 280, 100);
        menu(a, 2, R.string.DeleteAllBasicShapes);
        // Delete all only asks; the shape stays until the question is answered.
        assertEquals(1, layers.shapes.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming clears the shape list, layer 1 and the name list together.
        assertTrue(layers.shapes.isEmpty() && layers.layers.elementAt(0).isEmpty() && layers.names.isEmpty());
        assertEquals(WHITE, px(a, 100, 100));
    }
}
