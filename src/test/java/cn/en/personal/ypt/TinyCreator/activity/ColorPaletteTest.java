/*
 * Checks the palette editing screen against the static palette that ColorPalette keeps. setUp
 * creates a fresh 320 by 240 file and snapshots the palette, and putPaletteBack writes that
 * snapshot back after each test; touch, click and strip drive the screen as a finger would. The
 * first test opens the screen from the editor's menu, edits and saves, then checks the stored
 * palette and a second opening of the screen; the second test checks the colour-count limits, the
 * selection clamping at the strip's end and that Cancel stores nothing.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.drawing.CanvasSize;
import app.drawing.ColorPalette;
import app.drawing.DrawingToolsTest;
import app.drawing.MiscUtils;
import app.drawing.NoOpToolFactory;
import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.ColorsEditorView;

/** The palette screen from the editor's menu: its colours become the ones the colour bar offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPaletteTest {

    private GlobalData g;
    /**
     * Snapshot of the palette as it stood before the test, used both as the restore value and as
     * the expected result after Cancel.
     */
    private Vector<Integer> palette;

    @Before
    public void setUp() {
        g = DrawingToolsTest.newFile(new CanvasSize(320, 240, 5000));
        palette = ColorPalette.copyColors();
    }

    @After
    public void putPaletteBack() {
        // The palette is static, so later tests of this JVM start from the same colours.
        ColorPalette.saveColors(palette);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant; the event goes straight to the view's
        // dispatchTouchEvent rather than through the window.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static ColorsEditorView strip(EdittingAccessableColorsActivity screen) {
        return screen.findViewById(R.id.id_AccessableColorsDisplayer_activity_editting_accessable_colors);
    }

    private static void click(EdittingAccessableColorsActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void paletteEditedFromTheEditorMenuIsWhatTheColourBarOffers() {
        // The tool is placed on launchState and given the settings before the editor is built.
        g.launchState.drawingTool = new NoOpToolFactory();
        g.launchState.drawingTool.applySettings(g.settings);
        DrawingActivity editor = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("ifDirectInPreviewMode", false)).setup().get();
        // The menu action only records an intent on the editor's shadow; Robolectric does not
        // start it, so the test builds the palette screen from that intent itself.
        editor.toolPanel.performAction(R.string.EditAccessableColors);
        Intent opened = shadowOf(editor).getNextStartedActivity();
        EdittingAccessableColorsActivity screen = Robolectric.buildActivity(EdittingAccessableColorsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ColorsEditorView strip = strip(screen);
        Vector<Integer> expected = ColorPalette.copyColors();
        assertEquals(expected, strip.colors);

        // Third colour: a new one left of it, one right of that, then the right one deleted.
        touch(strip, MotionEvent.ACTION_DOWN, strip.getEachColorRectWidth() * 2 + 10, 10);
        // The touch just above lands 10 px inside the third rectangle, selecting index 2; add-left
        // then inserts the inverse of that colour at index 2.
        click(screen, R.id.id_btn_AddAColorInLeft_activity_editting_accessable_colors);
        expected.add(2, MiscUtils.invertColor(expected.get(2)));
        // Add-right inserts after the selection and Delete removes that new colour, so the list
        // again equals expected and the selection rests on index 3, the original third colour
        // shifted right by the insert.
        click(screen, R.id.id_btn_AddAColorInRight_activity_editting_accessable_colors);
        click(screen, R.id.id_btn_DeleteSelectedColor_activity_editting_accessable_colors);
        assertEquals(expected, strip.colors);
        assertEquals(3, strip.selectedIndex);
        // Recoloured from the top of the picker's bar, which is white.
        View bar = ((ViewGroup) screen.findViewById(R.id.id_ColorPickerView_activity_editting_accessable_colors)).getChildAt(1);
        // Child 1 of the picker is its colour bar; touching at y 0 picks the colour at its top,
        // which recolours the selected index 3.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 0);
        int white = strip.colors.get(3);
        // The mask keeps alpha and the top four bits of each channel, so any opaque colour with
        // every channel at 0xF0 or above passes, allowing the top of the bar to be slightly off
        // white.
        assertEquals(0xfff0f0f0, white & 0xfff0f0f0);
        expected.set(3, white);
        // Ok stores the strip's colours in ColorPalette and closes the screen.
        click(screen, R.id.id_btn_Ok_activity_editting_accessable_colors);
        assertTrue(screen.isFinishing());

        assertArrayEquals(MiscUtils.toIntArray(expected), ColorPalette.colorArray());
        // A second opening must read the stored palette, proving the save reached the shared
        // colours and not just this screen.
        editor.toolPanel.performAction(R.string.EditAccessableColors);
        EdittingAccessableColorsActivity again = Robolectric.buildActivity(EdittingAccessableColorsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals(expected, strip(again).colors);
    }

    @Test
    public void paletteKeepsOneToSixtyOneColoursAndCancelWritesNothing() {
        // Built without an intent, straight from the palette; the limits don't depend on how it
        // was opened.
        EdittingAccessableColorsActivity screen = Robolectric.buildActivity(EdittingAccessableColorsActivity.class).setup().get();
        ColorsEditorView strip = strip(screen);
        // Adds until the strip holds 61 colours, the most allowed; the following add-left must be
        // refused with a toast.
        while (strip.colors.size() <= 60)
            click(screen, R.id.id_btn_AddAColorInRight_activity_editting_accessable_colors);
        click(screen, R.id.id_btn_AddAColorInLeft_activity_editting_accessable_colors);
        // Idling lets the posted toast appear before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(g.getString(R.string.ColorsCountIsTooMany_activity_editting_accessable_colors), ShadowToast.getTextOfLatestToast());
        assertEquals(61, strip.colors.size());
        // Deletes down to one colour; the extra delete after it must be refused, keeping at least
        // one.
        while (strip.colors.size() > 1)
            click(screen, R.id.id_btn_DeleteSelectedColor_activity_editting_accessable_colors);
        click(screen, R.id.id_btn_DeleteSelectedColor_activity_editting_accessable_colors);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(g.getString(R.string.AtLeastExistOneColor_activity_editting_accessable_colors), ShadowToast.getTextOfLatestToast());
        assertEquals(1, strip.colors.size());

        // A finger moving off the end of the strip keeps the last colour selected.
        click(screen, R.id.id_btn_AddAColorInRight_activity_editting_accessable_colors);
        // With two colours, a press on the first and a move to three rectangle widths goes past
        // the strip's end, and the selection clamps to the last index, 1.
        touch(strip, MotionEvent.ACTION_DOWN, 5, 10);
        touch(strip, MotionEvent.ACTION_MOVE, strip.getEachColorRectWidth() * 3, 10);
        assertEquals(1, strip.selectedIndex);
        click(screen, R.id.id_btn_DeleteSelectedColor_activity_editting_accessable_colors);
        // Cancel after a delete must leave the stored palette equal to the snapshot.
        click(screen, R.id.id_btn_Cancle_activity_editting_accessable_colors);
        assertTrue(screen.isFinishing());
        assertEquals(palette, ColorPalette.copyColors());
    }
}
