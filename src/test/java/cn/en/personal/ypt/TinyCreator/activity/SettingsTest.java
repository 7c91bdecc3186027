/*
 * Robolectric tests of SettingsActivity, opened from the editor's menu or on its own. OK returns
 * 31 and writes the check boxes, time block and menu scale both into g.settings and into the
 * "preference" file, which a new DrawSettings reads back. Cancel (32) and a time block outside
 * 40..10000 write nothing. setUp prepares a new 320×240 file with a 5000 ms length before every
 * test. The last test covers the colour and save screens, which finish at once when no project
 * name is set.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.drawing.CanvasSize;
import app.drawing.DrawSettings;
import app.drawing.DrawingToolsTest;
import app.drawing.NoOpToolFactory;
import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** The settings screen as the editor's menu opens it: OK stores, cancel and bad time blocks don't. The menu's
 * colour and save screens close when no project is open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** The eleven check boxes, in the order of {@link #flags}. */
    private static final int[] BOXES = {
        R.id.id_checkbox_IfDisplayDraggableMenus, R.id.id_checkbox_IfAutoPlusTimeBlockAfterDrawingAShape,
        R.id.id_checkbox_IfSelectPencilAfterCompletingDrawing, R.id.id_checkbox_IfSelectPenAfterCompletingDrawing,
        R.id.id_checkbox_IfSelectCircleAfterCompletingDrawing, R.id.id_checkbox_IfSelectLineAfterCompletingDrawing,
        R.id.id_checkbox_IfSelectHandWritingCurveAfterCompletingDrawing, R.id.id_checkbox_IfPencilHasFilledColorByDefault,
        R.id.id_checkbox_IfPenHasFilledColorByDefault, R.id.id_checkbox_IfCircleHasFilledColorByDefault,
        R.id.id_checkbox_IfHandWritingCurveHasFilledColorByDefault};

    private GlobalData g;

    @Before
    public void setUp() {
        // As the home screen does for a new file, then result 22 starts the session.
        g = DrawingToolsTest.newFile(new CanvasSize(320, 240, 5000));
    }

    /**
     * Must list the settings in the same order as BOXES, because flipAll and the array comparisons
     * work index by index.
     */
    private static boolean[] flags(DrawSettings s) {
        return new boolean[] {s.menuDisplayed, s.autoTimeBlock, s.pencilSelected, s.penSelected, s.circleSelected,
            s.lineSelected, s.curveSelected, s.pencilFilled, s.penFilled, s.circleFilled, s.curveFilled};
    }

    /**
     * Each box must first show the stored value, then a click toggles it. The returned array is
     * what the settings should hold after OK.
     */
    private static boolean[] flipAll(SettingsActivity screen, boolean[] now) {
        boolean[] flipped = new boolean[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = screen.findViewById(BOXES[i]);
            assertEquals(now[i], box.isChecked());
            box.performClick();
            flipped[i] = box.isChecked();
        }
        return flipped;
    }

    /**
     * The time block text is set just before OK, and the latest toast is returned, which may be
     * left over from an earlier call if OK showed none.
     */
    private static String okWith(SettingsActivity screen, String timeBlock) {
        ((EditText) screen.findViewById(R.id.id_edittext_ValueOfTimeBlock)).setText(timeBlock);
        screen.findViewById(R.id.id_btn_Ok_settings_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void okFromEditorMenuStoresSettingsAndEditorDropsItsButtonGrid() {
        // The tool factory applies the settings before the editor is built. The false preview flag
        // opens the editor in edit mode with its button grid attached.
        g.launchState.drawingTool = new NoOpToolFactory();
        g.launchState.drawingTool.applySettings(g.settings);
        DrawingActivity editor = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("ifDirectInPreviewMode", false)).setup().get();
        assertNotNull(editor.toolPanel.getButtonGrid().getParent());

        // The menu action opens the settings screen, and its intent is kept so that the result can
        // be returned against it.
        editor.toolPanel.performAction(R.string.Settings);
        Intent opened = shadowOf(editor).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // The default time block is 200.
        assertEquals("200", ((EditText) screen.findViewById(R.id.id_edittext_ValueOfTimeBlock)).getText().toString());
        boolean[] chosen = flipAll(screen, flags(g.settings));
        screen.findViewById(R.id.RL_ScaleOfDraggableMenus).performClick();
        // The first scale item is "very small", which is stored as scale index 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(g.getString(R.string.VerySmall),
                ((TextView) screen.findViewById(R.id.id_textview_DescriptionOfScaleOfDraggableMenus)).getText().toString());
        // 10000 is the top of the allowed range, so it is accepted.
        okWith(screen, "10000");

        assertEquals(31, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertArrayEquals(chosen, flags(g.settings));
        assertEquals(10000, g.settings.timeBlock);
        assertEquals(0, g.settings.scaleIndex);
        // The next session reads the same values back from the preference file.
        DrawSettings next = new DrawSettings();
        assertArrayEquals(chosen, flags(next));
        assertEquals(10000, next.timeBlock);
        assertEquals(0, next.scaleIndex);

        // The draggable menu was switched off, so the editor takes its button grid away.
        shadowOf(editor).receiveResult(opened, 31, null);
        assertNull(editor.toolPanel.getButtonGrid().getParent());
    }

    @Test
    public void timeBlockOutside40To10000IsRefusedAndStoresNothing() {
        // Built without an intent, so this screen does not depend on being opened from the editor.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        flipAll(screen, flags(g.settings));
        // Values of 39, 10001 and blank are each refused with their own message. Neither
        // g.settings nor the preference file changes, even though every box was flipped.
        assertEquals(g.getString(R.string.TimeBlockIsTooLittlePleaseTypeInAnother), okWith(screen, "39"));
        assertEquals(g.getString(R.string.TimeBlockIsTooLargePleaseTypeInAnother), okWith(screen, "10001"));
        assertEquals(g.getString(R.string.PleaseSetTheValueOfTimeBlock), okWith(screen, ""));
        assertFalse(screen.isFinishing());
        assertEquals(200, g.settings.timeBlock);
        assertFalse(g.getSharedPreferences("preference", Context.MODE_PRIVATE).contains("TIME_BLOCK"));

        // 40 is the bottom of the range, so it is accepted.
        okWith(screen, "40");
        assertEquals(31, shadowOf(screen).getResultCode());
        assertEquals(40, g.settings.timeBlock);
    }

    @Test
    public void cancelReturns32AndChangesNothing() {
        boolean[] before = flags(g.settings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        flipAll(screen, before);
        screen.findViewById(R.id.RL_ScaleOfDraggableMenus).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) screen.findViewById(R.id.id_edittext_ValueOfTimeBlock)).setText("500");
        // Cancel comes after flipped boxes, a new scale and a typed 500.
        screen.findViewById(R.id.id_btn_Cancle_settings_activity).performClick();

        assertEquals(32, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertArrayEquals(before, flags(g.settings));
        assertEquals(200, g.settings.timeBlock);
        // 3 is the scale index before any change.
        assertEquals(3, g.settings.scaleIndex);
        SharedPreferences file = g.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Neither key exists, so cancel wrote nothing to the preference file.
        assertFalse(file.contains("TIME_BLOCK") || file.contains("DRAGGABLE_MENU_DISPLAYED"));
    }

    @Test
    public void colourAndSaveScreensOpenedWithoutAProjectCloseAndLeaveTheOtherScreensBanner() throws Exception {
        // This colour screen is built while the project name is still set. The count of 1 checked
        // below follows from it.
        Robolectric.buildActivity(EdittingAccessableColorsActivity.class).setup();
        String project = g.projectName;
        // no project open
        g.projectName = null;
        // With no project name, both screens finish during setup.
        ActivityController<?>[] screens = {
            Robolectric.buildActivity(EdittingAccessableColorsActivity.class).setup(),
            Robolectric.buildActivity(ShowingOrEdittingBDFileAbstractActivity.class,
                    new Intent().putExtra("BDFileName", "movie").putExtra("isShowing", false)).setup()};
        for (ActivityController<?> screen : screens) {
            assertTrue(screen.get().isFinishing());
            screen.destroy();
            // The banner count stays at 1 after each screen closes.
            assertEquals(1, ExportTest.banners(g));
        }
        // The project name is put back once both screens are checked.
        g.projectName = project;
    }
}
