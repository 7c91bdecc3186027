/*
 * Robolectric tests of starting a project from the home screen's templates list. The last row
 * opens the file attributes screen. Its OK result (22) goes back to MainActivity, which starts
 * DrawingActivity, and the project is then read through the GlobalData singleton. Each shipped
 * template row first offers a usage demo. Once that is declined, CreateTCFFromTemplateActivity
 * runs until it finishes with result 35, and the home screen opens the editor on the merged
 * project. Native graphics and the OneLevelAssets shadow let the released templates load and be
 * rendered to pixels.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.drawing.HomeScreenTest;
import app.drawing.ProjectFileTest;
import app.drawing.TraceProject;

/** A new project from the templates tab: a blank one through the attributes screen, or one from a template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreenTest.OneLevelAssets.class)
public class NewProjectTest {
    private GlobalData g;
    private MainActivity main;
    private ListView templates;
    /**
     * Holds the intent that attributesScreen last started, so that editorAfter can hand the result
     * back against the same request.
     */
    private Intent started;

    @Before
    public void start() {
        g = GlobalData.getInstance();
        g.initModules();
    }

    private void openHome() {
        // Idling after setup lets the templates list fill before it is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        templates = main.findViewById(R.id.id_listview_fragment_showing_templates);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished child's result to the home screen and builds the editor it starts. */
    private DrawingActivity editorAfter(Intent child, Activity finished) {
        // Only the child's result code is passed on, with no data. The editor must then be the
        // next activity started, and it must still be running after setup.
        shadowOf(main).receiveResult(child, shadowOf(finished).getResultCode(), null);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), editor.getComponent().getClassName());
        DrawingActivity da = Robolectric.buildActivity(DrawingActivity.class, editor).setup().get();
        idle();
        assertFalse(da.isFinishing());
        return da;
    }

    private FileAttributesSettingActivity attributesScreen() {
        // The last row of the adapter is the add row. Its index is passed as both the position and
        // the id.
        int add = templates.getAdapter().getCount() - 1;
        templates.performItemClick(null, add, add);
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(FileAttributesSettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FileAttributesSettingActivity.class, started).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void plusRowOpensAttributesWhoseOkStartsTheEditorOnTheChosenCanvasAndMusic() throws Exception {
        // 64 zero bytes are enough, because the provider reports every track as 60000 ms without
        // decoding the file.
        Files.write(new File(g.pathProvider.getMusicDir(), "song.mp3").toPath(), new byte[64]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openHome();
        FileAttributesSettingActivity fa = attributesScreen();
        // A fresh attributes screen shows a width of 240.
        assertEquals("240", ((EditText) fa.findViewById(R.id.id_edittext_Width_activity_file_attributes_setting)).getText().toString());
        type(fa, R.id.id_edittext_Width_activity_file_attributes_setting, "320");
        type(fa, R.id.id_edittext_Height_activity_file_attributes_setting, "480");
        fa.findViewById(R.id.id_btn_SelectMusic_activity_file_attributes_setting).performClick();
        AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the music list is chosen, and the checks below show that it is
        // song.mp3.
        shadowOf(songs).clickOnItem(0);
        songs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the track is longer than the user's maximum, so the range and the length stop there
        assertEquals("5000", ((EditText) fa.findViewById(R.id.id_edittext_AnimationDuration_activity_file_attributes_setting)).getText().toString());
        type(fa, R.id.id_edittext_MusicStartTime_activity_file_attributes_setting, "100");
        type(fa, R.id.id_edittext_MusicEndTime_activity_file_attributes_setting, "4100");
        type(fa, R.id.id_edittext_AnimationDuration_activity_file_attributes_setting, "4000");
        fa.findViewById(R.id.id_btn_Ok_activity_file_attributes_setting).performClick();
        // OK on valid attributes finishes with result code 22.
        assertEquals(22, shadowOf(fa).getResultCode());
        editorAfter(started, fa);
        TraceProject p = g.project;
        assertEquals(320, p.canvasSize.width);
        assertEquals(480, p.canvasSize.height);
        // The canvas depth holds the typed animation duration, 4000.
        assertEquals(4000, p.canvasSize.depth);
        assertEquals("song.mp3", p.soundInfo.fileName);
        assertEquals(100, p.soundInfo.startPos);
        assertEquals(4100, p.soundInfo.endPos);
        // Opening a project that has a track creates a player for it.
        assertNotNull(p.sound.player);
        assertEquals(3, p.layers.layers.size());
        // the next "+" starts from the size just chosen
        FileAttributesSettingActivity again = attributesScreen();
        assertEquals("480", ((EditText) again.findViewById(R.id.id_edittext_Height_activity_file_attributes_setting)).getText().toString());
    }

    @Test
    public void attributesOutsideTheLimitsAreRefusedWithTheirMessage() throws Exception {
        openHome();
        FileAttributesSettingActivity fa = attributesScreen();
        // width, height, duration -> message; the canvas limits are 100..4096 and even, the
        // duration 100..the user's current maximum (5000)
        String[][] cases = {
                {"", "320", "1000", "Please fill in all fields."},
                {"98", "320", "1000", "Height or width is too large or too small"},
                {"240", "4098", "1000", "Height or width is too large or too small"},
                {"241", "320", "1000", "Height and width must be even numbers."},
                {"240", "320", "5001", "Animation duration is too long"},
                {"240", "320", "99", "Animation duration is too short"},
        };
        // Each case retypes all three fields, so no earlier value carries over. Arrays.toString(c)
        // names the failing case.
        for (String[] c : cases) {
            type(fa, R.id.id_edittext_Width_activity_file_attributes_setting, c[0]);
            type(fa, R.id.id_edittext_Height_activity_file_attributes_setting, c[1]);
            type(fa, R.id.id_edittext_AnimationDuration_activity_file_attributes_setting, c[2]);
            fa.findViewById(R.id.id_btn_Ok_activity_file_attributes_setting).performClick();
            idle();
            assertEquals(Arrays.toString(c), c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(fa.isFinishing());
        }
        // The boundary values are accepted: width 100 and height 4096 at the limits, and a
        // duration of 100.
        type(fa, R.id.id_edittext_Width_activity_file_attributes_setting, "100");
        type(fa, R.id.id_edittext_Height_activity_file_attributes_setting, "4096");
        type(fa, R.id.id_edittext_AnimationDuration_activity_file_attributes_setting, "100");
        fa.findViewById(R.id.id_btn_Ok_activity_file_attributes_setting).performClick();
        assertEquals(22, shadowOf(fa).getResultCode());
        // The accepted duration is stored in launchState.
        assertEquals(100, g.launchState.duration);
    }

    @Test
    public void eachShippedTemplateMergesIntoTheEditorInItsToolMode() throws Exception {
        // the templates tab's release button copies the shipped templates
        openHome();
        // After the release button, the list is awaited until shown. It then holds 6 rows: the 5
        // templates and the add row.
        main.findViewById(R.id.id_btn_ReleaseTemplates_fragment_showing_templates).performClick();
        HomeScreenTest.await(templates::isShown);
        assertEquals(6, templates.getAdapter().getCount());
        String[] panels = new String[6];
        Set<Integer> backgrounds = new HashSet<>();
        // Only positions 0 to 4 are templates, so the add row is never clicked here.
        for (int pos = 0; pos < 5; pos++) {
            templates.performItemClick(null, pos, pos);
            idle();
            // the offer of a usage demo, declined
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(CreateTCFFromTemplateActivity.class.getName(), intent.getComponent().getClassName());
            CreateTCFFromTemplateActivity ct = Robolectric.buildActivity(CreateTCFFromTemplateActivity.class, intent).setup().get();
            // The screen runs until it finishes, then reports result code 35.
            ProjectFileTest.runUntilFinished(ct);
            assertEquals(35, shadowOf(ct).getResultCode());

            DrawingActivity da = editorAfter(intent, ct);
            TraceProject p = g.project;
            // the front's layer, the new layer to draw on (the current one), the back's layer
            assertEquals(3, p.layers.layers.size());
            assertEquals(2, g.settings.currentLayer);
            // Layer 0 holds 4 items and layer 1 is hidden, while the current layer 2 is shown.
            assertEquals(4, p.layers.layers.get(0).size());
            assertFalse(g.settings.layerVisible[1]);
            assertTrue(g.settings.layerVisible[2]);
            assertEquals(240, p.canvasSize.width);
            // the background colour comes from the back
            backgrounds.add(0xFFFFFF & p.renderer.render(0).getPixel(120, 20));
            // The merge leaves no source behind in launchState.
            assertNull(g.launchState.source);
            // The panel's class name records which tool mode the template opened in.
            panels[pos] = da.toolPanel.getClass().getSimpleName();
            da.finish();
        }
        // Only the five filled slots are sorted, so the unused sixth stays null at the end. Five
        // names and five colours mean that each template differs.
        Arrays.sort(panels, 0, 5);
        assertEquals("[EditMenuMode, EditShapeStep, EditToolbar, GifShareTool, PreviewMenu, null]", Arrays.toString(panels));
        assertEquals(new HashSet<>(Arrays.asList(0xFFFFF0, 0xE0FFE0, 0xFFFFFF, 0x000033, 0x101010)), backgrounds);
    }
}
