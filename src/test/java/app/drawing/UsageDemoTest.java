package app.drawing;

import static app.drawing.AnimationRecordingTest.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Each template's usage demo, opened as the template list's "demonstrate" opens it, plays through its
 * mode's own panel to the end and closes the editor (message 41). The scripts pace themselves with
 * real sleeps, so each takes 10 to 100 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageDemoTest {
    ActivityController<DrawingActivity> controller;

    @After
    public void close() throws Exception {
        AnimationRecordingTest.close(controller);
    }

    /** Runs the clock until the demo closes the editor, failing after the given nanoseconds. */
    static void runToTheEnd(DrawingActivity a, double limit) throws Exception {
        long start = System.nanoTime();
        while (!a.isFinishing()) {
            assertTrue("demo still running", System.nanoTime() - start < limit);
            idleFor(10);
            Thread.sleep(1);
        }
    }

    /** Plays the demo of a template mode to its end; returns the shapes of layer 1. */
    Vector<Shape> play(DrawingTool demoMode) throws Exception {
        controller = open(demoMode, null, 5000);
        DrawingActivity a = controller.get();
        runToTheEnd(a, 240e9);
        GlobalData g = GlobalData.getInstance();
        assertTrue(ShadowToast.showedToast(g.getString(R.string.DemonstrateUseageFinished_demo_usage)));
        assertFalse(ShadowToast.showedToast(g.getString(R.string.DemonstrateUseageFailed_demo_usage)));
        return g.project.layers.layers.get(0);
    }

    static void assertStarts(Vector<Shape> shapes, int from, int... starts) {
        for (int i = 0; i < starts.length; i++) assertEquals(starts[i], shapes.get(from + i).startFrame);
        assertEquals(from + starts.length, shapes.size());
    }

    /** A script that fails with an exception without a message ends as failed and closes the editor. */
    @Test
    public void aDemoFailingWithoutAMessageEndsAsFailed() throws Exception {
        controller = open(new DefaultToolMode(false), null, 5000);
        DrawingActivity a = controller.get();
        boolean[] ran = {false};
        new DemoUsagePlayer(a) {
            @Override
            protected void runDemo() {
                ran[0] = true;
                throw new NullPointerException();
            }
        }.showDemoCover();
        runToTheEnd(a, 20e9);
        assertTrue(ran[0]);
        assertTrue(ShadowToast.showedToast(GlobalData.getInstance().getString(R.string.DemonstrateUseageFailed_demo_usage)));
    }

    @Test
    public void drawingDemo() throws Exception {
        Vector<Shape> face = play(new DefaultToolMode(true));
        assertStarts(face, 0, 0, 200, 400, 600); // a stroke, then a time block on
        assertTrue(face.get(0).getControlPoints().size() > 100);
    }

    @Test
    public void wuKongDemo() throws Exception {
        Vector<Shape> balls = play(new ModeToolFactory(true));
        assertStarts(balls, 0, 0, 500, 1000); // one frame each
        assertEquals(499, balls.get(0).endFrame);
    }

    @Test
    public void demoAnimator() throws Exception {
        Vector<Shape> second = play(new ToolModeSetup(true));
        // the first animation (31 strokes) cleared; the second: 5 bars, 8 dots and 26 to 35 stars
        assertTrue(second.size() >= 39 && second.size() <= 48);
    }

    @Test
    public void drawShapeStep() throws Exception {
        Vector<Shape> shapes = play(new NewCanvasMode(true));
        assertTrue("translation recorded", shapes.get(1).getControlPoints().get(0).getKeyTimes().size() > 10);
    }

    @Test
    public void demoAnimation() throws Exception {
        Vector<Shape> strokes = play(new AnimationMode(true));
        assertStarts(strokes, 1, 0, 500, 1000, 1500); // after the circle the copies turn round
        assertTrue(strokes.get(1).getControlPoints().size() > 100);
    }
}
