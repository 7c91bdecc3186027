/*
 * Checks project files from both ends. The tests cover the back-key save through the abstract and
 * save screens, reopening through the load screen, the overwrite rules of ProjectStorage.save, the
 * type ids the format depends on, and the loader's refusal of crafted byte streams. start prepares
 * the GlobalData modules before each test. drawSession then builds a project directly through
 * GlobalData instead of by touch. records serialises a root so two projects can be compared byte
 * for byte. runUntilFinished pumps the main looper while screens that work on another thread
 * finish.
 */
package app.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.LoadBDFileActivity;
import cn.en.personal.ypt.TinyCreator.activity.SaveCurrentBDFileActivity;
import cn.en.personal.ypt.TinyCreator.activity.ShowingOrEdittingBDFileAbstractActivity;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Project files: saved from the editor, opened again, and the rules of the format. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectFileTest {
    private GlobalData g;

    @Before
    public void start() {
        g = GlobalData.getInstance();
        // initModules runs before every test, ahead of any startProject call made by drawSession.
        g.initModules();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as dialog clicks and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the screen's worker thread and its 500 ms poll until the screen finishes. */
    public static void runUntilFinished(Activity a) throws InterruptedException {
        // At most 500 rounds, each 5 ms of real sleep plus 500 ms of looper time: about 2.5 s of
        // wall time before the assertion below fails for a screen that never finishes.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertTrue(a.isFinishing());
    }

    private static Channel channel(int value) {
        // A channel whose list holds the single value, so it reads the same at every time.
        return new Channel(new PointListHandle(new PointList(value, 0)));
    }

    private static PositionTrack at(int x, int y) {
        return new PositionTrack(new PointList(x, 0), new PointList(y, 0));
    }

    private static LineShape line(int x1, int y1, int x2, int y2) {
        // Alive from 0 to 3000 ms, with constant channels that are not keyed.
        return new LineShape(0, 3000, null, at(x1, y1), at(x2, y2), channel(0x0000FF), channel(255), channel(6));
    }

    /** A new session with shapes as the tools add them: a circle moving right, a line. */
    private void drawSession(SoundInfo music) {
        // The third CanvasSize value is the depth, the project length in ms, as the template
        // test's check of canvasSize.depth shows.
        g.startProject(new CanvasSize(320, 240, 3000), music);
        g.projectName = MiscUtils.nextUntitledName();
        g.authorHistory = AuthorHistory.loadSavedAuthor();
        PositionTrack centre = at(40, 100), edge = at(70, 100);
        // Keys at 500, 1000, 1500 and 2000 ms move both points by t/10: at 2000 the centre is at x
        // 240 and the edge at 270, so the 30 px radius stays while the ball travels 200 px right.
        for (int t = 500; t <= 2000; t += 500) {
            centre.xChannel.asPointList().addPoint(40 + t / 10, t);
            edge.xChannel.asPointList().addPoint(70 + t / 10, t);
        }
        // The ball goes to layer 1 and the floor to layer 2, so layer names come back in that
        // order on load.
        g.project.addShape(1, new CircleShape(0, 3000, null, centre, edge, channel(0xFF0000),
                channel(0x00FF00), channel(255), channel(255), channel(4)), "ball");
        g.project.addShape(2, line(0, 200, 240, 200), "floor");
        // A background key at 1000 ms makes later frames differ from frame 0 even apart from the
        // motion.
        g.project.layers.backgroundColor.asPointList().addPoint(0xFFFF00, 1000);
    }

    private static byte[] records(Savable root) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The save result is asserted, so a failed save stops the test instead of comparing
        // partial bytes.
        assertTrue(ProjectFile.save(root, new DataOutputStream(bytes)));
        return bytes.toByteArray();
    }

    @Test
    public void backKeySaveWritesTheTcfUnderTheTypedNameThenLeavesTheEditor() throws Exception {
        drawSession(null);
        // Set before the activity is built, so the editor starts with no template tool.
        g.launchState.drawingTool = new NoOpToolFactory();
        DrawingActivity da = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("ifDirectInPreviewMode", false)).setup().get();
        idle();
        // The back key raises the save question; its positive button starts the save path.
        da.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent abstractIntent = shadowOf(da).getNextStartedActivity();
        assertEquals(ShowingOrEdittingBDFileAbstractActivity.class.getName(), abstractIntent.getComponent().getClassName());
        Activity abs = Robolectric.buildActivity(ShowingOrEdittingBDFileAbstractActivity.class, abstractIntent).setup().get();
        ((EditText) abs.findViewById(R.id.id_edittext_BDFileName_activity_showing_or_editting_bdfile_abstract)).setText("mine");
        ((EditText) abs.findViewById(R.id.id_edittext_AuthorName_activity_showing_or_editting_bdfile_abstract)).setText("Ann");
        ((EditText) abs.findViewById(R.id.id_edittext_Introduction_activity_showing_or_editting_bdfile_abstract)).setText("first try");
        abs.findViewById(R.id.id_btn_Ok_activity_showing_or_editting_bdfile_abstract).performClick();
        // The abstract screen answers 33, and the test hands that result back to the editor, which
        // then starts the save screen.
        assertEquals(33, shadowOf(abs).getResultCode());
        shadowOf(da).receiveResult(abstractIntent, 33, shadowOf(abs).getResultIntent());

        Intent saveIntent = shadowOf(da).getNextStartedActivity();
        Activity save = Robolectric.buildActivity(SaveCurrentBDFileActivity.class, saveIntent).setup().get();
        runUntilFinished(save);
        assertEquals(27, shadowOf(save).getResultCode());
        File tcf = new File(g.pathProvider.getTcfDir(), "mine.tcf");
        assertEquals("Saved to " + tcf.getPath(), ShadowToast.getTextOfLatestToast());
        // The editor stays open until the save screen's result 27 arrives, and only then finishes.
        assertFalse(da.isFinishing());
        shadowOf(da).receiveResult(saveIntent, 27, null);
        assertTrue(da.isFinishing());
        // the next save may overwrite the file it came from
        assertTrue(g.hasSavedName);
        assertEquals("mine", g.savedName);

        ProjectStorage.ProjectLoadResult read = new ProjectStorage.ProjectLoadResult();
        assertTrue(ProjectStorage.load(tcf.getPath(), read));
        assertEquals(Collections.singletonList("Ann"), read.authors.names);
        // The introduction typed on the abstract screen is stored as authors.extra, next to the
        // author name.
        assertEquals("first try", read.authors.extra);
        assertEquals(Arrays.asList("ball", "floor"), read.project.layers.names);
    }

    @Test
    public void openingASavedFileGivesBackTheSameProjectLayerAndMusic() throws Exception {
        File song = new File(g.pathProvider.getMusicDir(), "song.mp3");
        byte[] tune = new byte[25000];
        // Filling with i*7 gives a varied pattern, so a truncated or shifted copy of the song
        // would not compare equal.
        for (int i = 0; i < tune.length; i++) tune[i] = (byte) (i * 7);
        Files.write(song.toPath(), tune);
        // The music plays from 200 to 2500, the positions checked after reopening.
        drawSession(new SoundInfo("song.mp3", 200, 2500));
        // copies of a line turned around a centre, as the template modes make them
        CircleShape centre = new CircleShape(0, 3000, null, at(120, 160), at(0, 0), channel(0), channel(0), channel(0), channel(0), channel(0));
        g.project.addShape(3, centre, "centre");
        LineShape ray = line(120, 100, 120, 60);
        g.project.addShape(3, ray, "ray");
        // Only the constructor's effect on ray and centre is wanted; the test keeps no reference
        // to the layer.
        new SpacingLayer(ray, centre, centre.startPoint);
        g.settings.currentLayer = 2;
        g.projectName = "walk";
        assertTrue(ProjectStorage.save());
        TraceProject saved = g.project;
        // Copies are taken so that later renders cannot change the bitmaps used for comparison.
        Bitmap early = saved.renderer.render(0).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap late = saved.renderer.render(1500).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(early.sameAs(late));
        // Deleting the song and dropping the settings means both must be restored from the file
        // alone.
        song.delete();
        g.settings = null;

        LoadBDFileActivity load = Robolectric.buildActivity(LoadBDFileActivity.class).setup().get();
        runUntilFinished(load);
        // The load screen reports 29 when it has replaced g.project.
        assertEquals(29, shadowOf(load).getResultCode());
        TraceProject opened = g.project;
        assertNotSame(saved, opened);
        // Serialising both projects and comparing bytes checks every shape, channel and link at
        // once.
        assertArrayEquals(records(saved), records(opened));
        assertTrue(early.sameAs(opened.renderer.render(0)));
        assertTrue(late.sameAs(opened.renderer.render(1500)));
        assertEquals(2, g.settings.currentLayer);
        // Three layers give four entries, since layerVisible is indexed by layer number from 1.
        assertEquals(4, g.settings.layerVisible.length);
        assertEquals(200, opened.soundInfo.startPos);
        assertEquals(2500, opened.soundInfo.endPos);
        // the music travels inside the file and is put back into the music folder
        assertArrayEquals(tune, Files.readAllBytes(song.toPath()));
    }

    @Test
    public void saveOverwritesOnlyTheFileTheProjectCameFrom() throws Exception {
        drawSession(null);
        g.projectName = "taken";
        assertTrue(ProjectStorage.save());
        File taken = new File(g.pathProvider.getTcfDir(), "taken.tcf");
        long size = taken.length();
        g.project.addShape(1, line(0, 0, 9, 9), "more");
        // a new project may not take an existing name, nor one opened from another file
        assertFalse(ProjectStorage.save());
        idle();
        assertEquals(g.getString(R.string.NeedSavedBDFileAlreadyExistsSaveFailed), ShadowToast.getTextOfLatestToast());
        g.hasSavedName = true;
        g.savedName = "other";
        // A saved name that differs from the file is refused too; the unchanged length shows the
        // file was not rewritten.
        assertFalse(ProjectStorage.save());
        assertEquals(size, taken.length());
        // the file it was opened from or saved as is written again
        g.savedName = "taken";
        assertTrue(ProjectStorage.save());
        // With the saved name matching, the file is rewritten with the extra line and grows.
        assertTrue(taken.length() > size);
    }

    @Test
    public void typeIdsAreTheFileFormatAndTheShippedFilesStillLoad() throws Exception {
        ClassRegistry.init();
        LineShape a = line(0, 0, 1, 1), b = line(1, 1, 2, 2);
        ObjectId ia = ClassRegistry.idOf(a), ib = ClassRegistry.idOf(b);
        ObjectId ic = ClassRegistry.idOf(new TraceProject(new CanvasSize(2, 2, 2), null));
        // Ids are counted per type from 1: the two lines get type 5 with instances 1 and 2, and
        // the project gets type 15, instance 1.
        assertEquals(Arrays.asList(5, 1, 5, 2, 15, 1), Arrays.asList(ia.typeId, ia.instanceId, ib.typeId, ib.instanceId, ic.typeId, ic.instanceId));
        // Asking again returns the very same id object, and objectOf maps an id back to its
        // object.
        assertSame(ia, ClassRegistry.idOf(a));
        assertSame(b, ClassRegistry.objectOf(ib));
        assertNull(ClassRegistry.objectOf(new ObjectId(-1, -1)));
        ObjectState unknown = new ObjectState();
        unknown.objectId = new ObjectId(99, 1);
        // A record of an unregistered type yields no object.
        assertNull(ClassRegistry.createObject(unknown));
        ClassRegistry.shutdown();
        ClassRegistry.init();
        // shutdown resets the counters, so after a new init the first object asked for gets
        // instance 1 again.
        assertEquals(1, ClassRegistry.idOf(b).instanceId);
        ClassRegistry.shutdown();

        // every project shipped in the assets was written with these ids
        assertEquals(12, loadShipped("exampleTCFs") + loadShipped("templates/Release"));
    }

    private int loadShipped(String dir) throws Exception {
        int files = 0;
        for (String name : g.getAssets().list(dir)) {
            // Any entry without the .tcf suffix is treated as a folder and searched recursively.
            if (!name.endsWith(".tcf")) {
                files += loadShipped(dir + "/" + name);
                continue;
            }
            File copy = new File(g.pathProvider.getTempDir(), "shipped.tcf");
            // Files.copy does not overwrite an existing target, so the previous file's copy is
            // deleted first.
            copy.delete();
            try (InputStream in = g.getAssets().open(dir + "/" + name)) {
                Files.copy(in, copy.toPath());
            }
            // The file name is the assertion message, so a failure names the shipped file that
            // would not load.
            assertTrue(name, ProjectStorage.load(copy.getPath(), new ProjectStorage.ProjectLoadResult()));
            files++;
        }
        return files;
    }

    @Test
    public void aChannelWithNoKeysHasTheValueZero() {
        // An empty list reads 0 at any time, whether its handle interpolates or not.
        assertEquals(0, new PointListHandle(new PointList()).valueAt(500));
        assertEquals(0, new InterpolatedCurveHandle(new PointList()).valueAt(500));
    }

    @Test
    public void linkedMapPutReplacesTheValueOfAKeyAlreadyThere() {
        LinkedMap<String, Integer> map = new LinkedMap<String, Integer>();
        map.put("mode", 1);
        // put returns the replaced value 1, and toString shows one entry, not two.
        assertEquals(Integer.valueOf(1), map.put("mode", 2));
        assertEquals("[mode=2]", map.toString());
    }

    /** A file of the given version followed by records written through jni.Z as ints. */
    private Savable load(int version, int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The version int comes first in the stream, ahead of any record.
        out.writeInt(version);
        Z z = new Z(g, g.uiHandler, out, 1);
        for (int i : ints) z.j(i);
        z.z();
        Savable root = ProjectFile.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Runs the posted work, so a toast queued by the load is visible to the caller's checks.
        idle();
        return root;
    }

    @Test
    public void loadRefusesNewerVersionsUnknownTypesAndReferencesThatNeverResolve() throws Exception {
        // record: type, id, then two units of (ints, strings, references), each count first
        assertNull(load(2, 15, 1, 0, 0, 0, 0, 0, 0));
        assertEquals(g.getString(R.string.LoadBDFileFailedTheBDFileVersionIsHigherThanCurrentSoftwareVersionPleaseInstallTheLatestSoftware), ShadowToast.getTextOfLatestToast());
        assertNull(load(1, 99, 1, 0, 0, 0, 0, 0, 0));
        assertEquals(g.getString(R.string.CreatedOneNullSLWhenLoading), ShadowToast.getTextOfLatestToast());
        // a channel whose point list (1, 7) is in no record
        assertNull(load(1, 3, 1, 0, 0, 1, 1, 7, 0, 0, 0));
        assertEquals(g.getString(R.string.SomeSLsWillNeverBeCreated), ShadowToast.getTextOfLatestToast());
        // a project whose canvas size (13, 1) is in no record
        assertNull(load(1, 15, 1, 0, 0, 0, 0, 0, 3, 13, 1, -1, -1, -1, -1));
        assertEquals(g.getString(R.string.SomeSLsWillNeverBeRepaired), ShadowToast.getTextOfLatestToast());
        // the null reference (-1, -1) needs no record
        TraceProject empty = (TraceProject) load(1, 15, 1, 0, 0, 0, 0, 0, 3, -1, -1, -1, -1, -1, -1);
        assertNotNull(empty);
        // With all three references null the project loads, but without a canvas size.
        assertNull(empty.canvasSize);
    }
}
