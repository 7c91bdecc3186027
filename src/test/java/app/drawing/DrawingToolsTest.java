package app.drawing;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Drawing by touch in the editor with the five tools it offers, seen in the editor's own frame.
 * The helpers here are used by ShapeEditingTest and EditorMenuTest too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DrawingToolsTest.Screen.class, DrawingToolsTest.Tabs.class, DrawingToolsTest.TabSpecs.class})
public class DrawingToolsTest {

    /** The host's surface: every frame the editor paints lands in {@link #shot}. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        static Bitmap shot;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Canvas lockCanvas() {
                ScreenMetrics m = GlobalData.getInstance().screenMetrics;
                return new Canvas(shot = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888));
            }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /** Robolectric's TabHost shadow fakes the tabs; these let the framework's own TabHost run. */
    @Implements(TabHost.class) public static class Tabs extends ShadowViewGroup { }
    @Implements(TabHost.TabSpec.class) public static class TabSpecs { }

    static final int GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;
    private static ActivityController<DrawingActivity> editor;

    /** A new untitled file of this size without music, started as the home screen does. */
    public static GlobalData newFile(CanvasSize size) {
        GlobalData g = GlobalData.getInstance();
        g.initModules();
        g.projectName = MiscUtils.nextUntitledName();
        g.authorHistory = AuthorHistory.loadSavedAuthor();
        g.startProject(size, null);
        return g;
    }

    /** A new 320 x 480 file without music, opened as MainActivity does on result 22. */
    static DrawingActivity open(DrawingTool tool) {
        GlobalData g = newFile(new CanvasSize(480, 320, 5000));
        g.launchState.drawingTool = tool;
        tool.applySettings(g.settings);
        editor = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("ifDirectInPreviewMode", false)).setup();
        editor.get().drawingView.surfaceCreated(editor.get().drawingView.getHolder());
        idle();
        return editor.get();
    }

    static DrawingActivity open() { return open(new NoOpToolFactory()); }

    /** The editor's own teardown, which also drops the menu pages it made. */
    static void shut() { editor.pause().stop().destroy(); }

    @After public void close() { shut(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** One event at screen points (x, y, and x1, y1 for a second finger). */
    static void touch(DrawingActivity a, int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new PointerProperties()).id = i;
            (pc[i] = new PointerCoords()).x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        a.drawingView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** A finger down at the first canvas point, moved through the others and lifted. */
    static void stroke(DrawingActivity a, float... xy) {
        float[] p = xy.clone();
        a.drawingView.getAnimationView().model.matrix.mapPoints(p);
        for (int i = 0; i < p.length; i += 2) touch(a, i == 0 ? ACTION_DOWN : ACTION_MOVE, p[i], p[i + 1]);
        touch(a, ACTION_UP, p[p.length - 2], p[p.length - 1]);
    }

    /** The colour the editor's last frame shows at a canvas point. */
    static int px(DrawingActivity a, float x, float y) {
        float[] p = {x, y};
        a.drawingView.getAnimationView().model.matrix.mapPoints(p);
        return Screen.shot.getPixel(Math.round(p[0]), Math.round(p[1]));
    }

    static void key(DrawingActivity a, int code) { a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); idle(); }

    /** Menu key, then the row of a main menu page (0 to 4). */
    static void menu(DrawingActivity a, int page, int item) {
        key(a, KeyEvent.KEYCODE_MENU);
        click(MenuPageFragment.listViews.elementAt(page), a.getString(item));
    }

    /** Menu key in an editing mode, then a row of its operation list. */
    static void op(DrawingActivity a, int item) {
        key(a, KeyEvent.KEYCODE_MENU);
        click((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), a.getString(item));
    }

    /** Menu, "add another basic shape", then the tool's row: pencil, pen, circle, line, handwriting. */
    static void tool(DrawingActivity a, int row) {
        menu(a, 2, R.string.AddAnotherBasicShape);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    static void click(ListView l, String text) {
        for (int i = 0; i < l.getCount(); i++)
            if (text.equals(((Map<?, ?>) l.getItemAtPosition(i)).get("id_MI_string"))) {
                l.performItemClick(null, i, i);
                idle();
                return;
            }
        fail("no row " + text);
    }

    @Test
    public void eachToolDrawsWithTheCurrentPaint() {
        DrawingActivity a = open();
        DrawSettings s = GlobalData.getInstance().settings;
        s.strokeColor = 0xFF0000;  // stroke colour, opacity, width
        s.strokeAlpha = 0xFF;
        s.lineWidth = 9;
        s.fillColor = 0x0000FF;  // fill colour, opacity
        s.fillAlpha = 0x80;
        tool(a, 0);
        stroke(a, 40, 60, 160, 60, 280, 60);
        tool(a, 1);
        stroke(a, 40, 140);
        stroke(a, 280, 140);
        menu(a, 0, R.string.CompleteDrawingTheSequenceShape);
        tool(a, 2);
        stroke(a, 160, 300, 220, 300);
        tool(a, 3);
        stroke(a, 40, 400, 280, 400);
        tool(a, 4);
        stroke(a, 40, 440, 160, 460, 280, 440);
        // Without "select after drawing" the handwriting tool lets go of its curve.
        assertNull(a.currentTool.getShape());

        String kinds = "";
        for (Shape shape : GlobalData.getInstance().project.layers.layers.elementAt(0))
            kinds += shape.getClass().getSimpleName() + " ";
        assertEquals("CubicBezierSequence CubicBezierSequence CircleShape LineShape CurveShape ", kinds);
        int red = 0xFFFF0000;
        // 9 wide: red 4 above the pencil's path, white 8 above it.
        assertArrayEquals(new int[] {red, red, WHITE, red, red, red, red, WHITE},
                new int[] {px(a, 100, 60), px(a, 100, 56), px(a, 100, 52), px(a, 160, 140),
                        px(a, 160, 240), px(a, 160, 400), px(a, 100, 450), px(a, 160, 380)});
        // The circle's half-opaque blue fill over the white canvas.
        int fill = px(a, 160, 300);
        assertEquals(0xFF, fill & 0xFF);
        assertEquals(0x7F, fill >> 8 & 0xFF, 1);
        assertEquals(fill >> 8 & 0xFF, fill >> 16 & 0xFF);
    }

    /** Three pen knots, the middle one smooth with its controls pulled out, completed. */
    static CubicBezierSequence threeKnotPen(DrawingActivity a) {
        tool(a, 1);
        stroke(a, 40, 100);
        // Pressing a knot and dragging pulls out its controls, the far one mirrored.
        stroke(a, 160, 100, 200, 140);
        stroke(a, 160, 300);
        menu(a, 0, R.string.CompleteDrawingTheSequenceShape);
        return (CubicBezierSequence) a.currentTool.getShape();
    }

    @Test
    public void penKnotsControlsSmoothingAndClosing() {
        DrawingActivity a = open();
        CubicBezierSequence c = threeKnotPen(a);
        assertEquals(9, c.points.length);
        assertTrue(c.isSmooth(1) && !c.isSmooth(0));
        assertArrayEquals(new int[] {200, 140, 120, 60}, new int[] {c.points[5].xChannel.valueAt(0),
                c.points[5].yChannel.valueAt(0), c.points[3].xChannel.valueAt(0), c.points[3].yChannel.valueAt(0)});

        // Closing adds the segment from the last knot back to the first; opening takes it away.
        assertEquals(WHITE, px(a, 100, 200));
        menu(a, 1, R.string.CloseTheSequenceOfThreeJieBezierCurveSequence);
        assertTrue(c.isClosed());
        assertEquals(GREEN, px(a, 100, 200));
        menu(a, 1, R.string.OpenTheSequenceOfThreeJieBezierCurveSequence);
        assertFalse(c.isClosed());
        assertEquals(WHITE, px(a, 100, 200));

        // The first knot is selected: smoothing opens its controls two touch radii to each side,
        // "not smooth" puts them back on the knot.
        int r = GlobalData.getInstance().settings.brushSize;
        menu(a, 0, R.string.MakeTheKnotSmooth);
        assertTrue(c.isSmooth(0));
        assertArrayEquals(new int[] {40 - 2 * r, 40 + 2 * r, 100}, new int[] {c.points[0].xChannel.valueAt(0),
                c.points[2].xChannel.valueAt(0), c.points[2].yChannel.valueAt(0)});
        menu(a, 0, R.string.MakeTheKnotNotSmooth);
        assertTrue(c.isEnteringMerged(0) && c.isLeavingMerged(0) && !c.isSmooth(0));
        assertEquals(40, c.points[0].xChannel.valueAt(0));
        assertEquals(40, c.points[2].xChannel.valueAt(0));

        menu(a, 0, R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence);
        stroke(a, 40, 300);
        assertEquals(4, c.getDimensions());
        assertEquals(GREEN, px(a, 100, 300));
    }

    @Test
    public void recordingAControlOfASmoothKnotKeepsTheKnotsLaterKeys() throws Exception {
        DrawingActivity a = open();
        CubicBezierSequence c = threeKnotPen(a);
        // One time block on, the smooth knot is dragged up; back at the start its control is
        // recorded.
        a.toolPanel.adjustTime(true);
        int later = GlobalData.getInstance().settings.currentTime;
        stroke(a, 160, 100, 160, 60);
        a.toolPanel.adjustTime(false);
        stroke(a, 200, 140);
        a.toolPanel.performAction(R.string.EditCurrentPointAnimation);
        AnimationRecordingTest.idleFor(3000);
        assertEquals(5, a.mode);
        assertEquals(60, c.points[4].yChannel.valueAt(later));
        AnimationRecordingTest.completeRecording();
    }

    @Test
    public void handwritingCurveClosesAndOpens() {
        DrawingActivity a = open();
        GlobalData.getInstance().settings.curveSelected = true;
        tool(a, 4);
        stroke(a, 40, 100, 160, 300, 280, 100);
        CurveShape curve = (CurveShape) a.currentTool.getShape();
        assertEquals(3, curve.getPointCount());
        assertEquals(GREEN, px(a, 100, 200));
        assertEquals(WHITE, px(a, 160, 100));
        menu(a, 1, R.string.CloseTheSequenceOfHandWritingCurve);
        assertTrue(curve.isClosed());
        assertEquals(GREEN, px(a, 160, 100));
        menu(a, 1, R.string.OpenTheSequenceOfHandWritingCurve);
        assertFalse(curve.isClosed());
        assertEquals(WHITE, px(a, 160, 100));
    }

    @Test
    public void kaleidoscopeCanvasCopiesEachStrokeIntoTheEditingLayer() {
        // This template's mode draws handwriting curves and adds 11 turned copies of each.
        open(new NewCanvasMode(false));
        LayerSet layers = GlobalData.getInstance().project.layers;
        stroke(editor.get(), 200, 100, 250, 150);
        assertEquals(2, layers.layers.elementAt(0).size());
        assertEquals(13, layers.backupLayers.elementAt(0).size());
        assertEquals(13, layers.names.size());
    }
}
