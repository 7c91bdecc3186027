/*
 * Drives the home screen through Robolectric: its tabs, the templates and My arts lists, the help
 * page and the dialogs shown on resume. Each test starts from newProcess, which resets two statics
 * by reflection as a fresh process would, then opens MainActivity and idles the main looper.
 * Preferences under "preference" decide whether templates and examples are offered for release, so
 * tests set them before opening. The small helpers find a list row by its text, tap it or pick a
 * long-press menu item, press a button of the latest dialog and check which screen was started
 * next. A shadow makes asset listing one level deep so the copying code sees folders as on a
 * device.
 */
package app.drawing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.*;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

/** The home screen: its tabs, the templates tab, My arts, help, and the prompts on resume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreenTest.OneLevelAssets.class)
public class HomeScreenTest {

    /** Lists assets one level deep as Android does (Robolectric lists nested files with their paths). */
    @Implements(AssetManager.class)
    public static class OneLevelAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws java.io.IOException {
            // A LinkedHashSet drops the repeats that many nested files give one folder and keeps
            // the first-seen order, e.g. "Release/1/x" and "Release/2/y" both yield "Release".
            Set<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
                names.add(name.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    private GlobalData app;
    private MainActivity home;

    @Before
    public void newProcess() throws Exception {
        // The same setup runs again mid-test to stand for a restart of the app.
        app = GlobalData.getInstance();
        // statics start afresh in a new process
        Field globals = MiscUtils.class.getDeclaredField("globals");
        globals.setAccessible(true);
        globals.set(null, app);
        // Clearing tutorialShown lets the tutorial prompt count as not yet shown in this process.
        Field shown = TutorialDialog.class.getDeclaredField("tutorialShown");
        shown.setAccessible(true);
        shown.set(null, false);
        app.initModules();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock and the app's threads run until the condition holds. */
    public static void await(BooleanSupplier condition) throws Exception {
        // Each round sleeps 10 ms of real time for background threads and moves the looper clock
        // 100 ms, for at most 200 rounds, about 20 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    private void openHome() {
        // setup takes the activity through create, start and resume; the idle then runs what those
        // posted.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("preference", 0);
    }

    /**
     * Only rows already laid out as children are searched, and rows without that text view are
     * skipped.
     */
    private static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(textId);
            if (name != null && name.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static void click(ListView list, View row) {
        // The row's adapter position is passed as both position and id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
    }

    private static void longPress(ListView list, View row, int itemId) {
        int position = list.getPositionForView(row);
        // The long-click listener is called directly and the popup it opens is taken as the latest
        // one, whose item is then chosen by id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Intent started(Class<?> screen) {
        // Takes the next started intent off the shadow's queue, so each call checks a new start.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private byte[] asset(String path) throws Exception {
        try (java.io.InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * An asset path that lists no children is treated as a file and compared byte for byte with
     * its copy; otherwise each child is checked in the matching subfolder.
     */
    private void assertCopied(String asset, File copy) throws Exception {
        String[] names = app.getAssets().list(asset);
        if (names.length == 0) {
            assertArrayEquals(asset, asset(asset), Files.readAllBytes(copy.toPath()));
        }
        for (String name : names) {
            assertCopied(asset + "/" + name, new File(copy, name));
        }
    }

    @Test
    public void tabsSwitchPagesAndMarkTheSelectedOneAndHelpShowsTheUsageTips() {
        openHome();
        // Each row holds a tab's container, its unselected icon, its selected icon and its label.
        int[][] tabs = {
                {R.id.id_RL_new_art_activity_main, R.id.id_imageview_new_art, R.id.id_imageview_s_new_art, R.id.id_textview_new_art},
                {R.id.id_RL_my_arts_activity_main, R.id.id_imageview_my_arts, R.id.id_imageview_s_my_arts, R.id.id_textview_my_arts},
                {R.id.id_RL_help_activity_main, R.id.id_imageview_help, R.id.id_imageview_s_help, R.id.id_textview_help}};
        // Starting at 1 makes the first click change the page, and the loop ends back on the first
        // tab.
        for (int selected : new int[] {1, 2, 0}) {
            view(tabs[selected][0]).performClick();
            assertEquals(selected, ((ViewPager) view(R.id.id_viewpager_activity_main)).getCurrentItem());
            for (int tab = 0; tab < 3; tab++) {
                assertEquals(tab != selected, view(tabs[tab][1]).isShown());
                assertEquals(tab == selected, view(tabs[tab][2]).isShown());
                // The selected tab's label is the green 0,208,0; the others are any other colour.
                assertEquals(tab == selected, Color.rgb(0, 208, 0) == ((TextView) view(tabs[tab][3])).getCurrentTextColor());
            }
        }
        // The help list is taken as the pager's third child.
        ListAdapter help = ((ListView) ((ViewPager) view(R.id.id_viewpager_activity_main)).getChildAt(2)).getAdapter();
        String[] tips = app.getResources().getStringArray(R.array.all_usage_tips);
        assertEquals(tips.length, help.getCount());
        for (int i = 0; i < tips.length; i++) {
            assertEquals(tips[i], help.getItem(i));
        }
    }

    @Test
    public void releasingTemplatesCopiesThemWithProgressAndListsNameIntroAndPicture() throws Exception {
        // a template of the user's own, without a demo picture: the release is offered still
        File mine = new File(app.pathProvider.getTemplatesDir(), "1/mine");
        mine.mkdirs();
        Files.write(new File(mine, "name.txt").toPath(), "Mine".getBytes("UTF-8"));
        openHome();
        View release = view(R.id.id_btn_ReleaseTemplates_fragment_showing_templates);
        ListView list = view(R.id.id_listview_fragment_showing_templates);
        assertTrue(release.isShown());
        // Starting the release hides its button at once and shows the progress bar.
        release.performClick();
        assertFalse(release.isShown());
        assertTrue(view(R.id.id_progressbar_fragment_showing_templates).isShown());
        // After 300 ms of looper time the status text reads as processing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((TextView) view(R.id.id_tv_fragment_showing_templates)).getText().toString()
                .startsWith(app.getString(R.string.Processing_common_string)));
        await(list::isShown);
        assertFalse(view(R.id.id_progressbar_fragment_showing_templates).isShown());
        // A finished release records version 1, which later opens skip the offer by.
        assertEquals(1, prefs().getInt("USING_TEMPLATES_VERSION", 0));

        assertCopied("templates/Release", new File(app.pathProvider.getTemplatesDir()));
        // Besides the shipped templates, the list holds the user's "Mine" and one more row; the
        // next test treats the last row as the plus row.
        int rows = 2;
        for (String type : app.getAssets().list("templates/Release")) {
            rows += app.getAssets().list("templates/Release/" + type).length;
        }
        assertEquals(rows, list.getAdapter().getCount());
        // The first template in the shipped type folder "1" is used for the name, intro and
        // picture checks.
        String first = "templates/Release/1/" + app.getAssets().list("templates/Release/1")[0];
        View shipped = row(list, R.id.id_TI_name, new String(asset(first + "/name.txt"), "UTF-8"));
        assertEquals(new String(asset(first + "/intro.txt"), "UTF-8"), ((TextView) shipped.findViewById(R.id.id_TI_intro)).getText().toString());
        ImageView demo = shipped.findViewById(R.id.id_TI_demo);
        ImageView noDemo = row(list, R.id.id_TI_name, "Mine").findViewById(R.id.id_TI_demo);
        // The pictures load in the background, so the test waits until both rows have one.
        await(() -> demo.getDrawable() != null && noDemo.getDrawable() != null);
        // A template with a demo shows an animated GIF; "Mine" has none and gets another drawable.
        assertTrue(demo.getDrawable() instanceof GifDrawable);
        assertFalse(noDemo.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void aTemplateAsksForItsDemoOnceItsMenuOffersItAndThePlusRowOpensTheNewFileScreen() throws Exception {
        // A template of type 2 with one front file, whose path is expected to be handed on when
        // the template opens.
        File front = new File(app.pathProvider.getTemplatesDir(), "2/sun/fronts/front.tcf");
        front.getParentFile().mkdirs();
        Files.write(front.toPath(), new byte[] {1});
        // Version 1 marks the templates as released, so no release is offered.
        prefs().edit().putInt("USING_TEMPLATES_VERSION", 1).commit();
        openHome();
        ListView list = view(R.id.id_listview_fragment_showing_templates);

        click(list, row(list, R.id.id_TI_name, "TEMPLATE"));
        assertEquals(app.getString(R.string.WhetherDemonstrateUseageOfTemplate_fragment_showing_templates),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Even the negative answer opens the template screen, with a mode tool set up and the
        // front path passed through launchState.
        press(AlertDialog.BUTTON_NEGATIVE);
        started(CreateTCFFromTemplateActivity.class);
        assertTrue(app.launchState.pendingTool instanceof ModeToolFactory);
        assertEquals(front.getAbsolutePath(), app.launchState.frontPaths.get(0));
        // asked once: the next tap opens it at once
        click(list, row(list, R.id.id_TI_name, "TEMPLATE"));
        started(CreateTCFFromTemplateActivity.class);

        // The menu's demo item opens the template screen again.
        longPress(list, row(list, R.id.id_TI_name, "TEMPLATE"), R.id.id_menu_demo_template_usage_fragment_showing_tcfs);
        started(CreateTCFFromTemplateActivity.class);

        // The last row is the plus row.
        int plus = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(plus), plus, plus);
        started(FileAttributesSettingActivity.class);
        // A new file starts with the user's current maximum duration.
        assertEquals(app.serviceBinder.currentDuration, app.launchState.duration);
    }

    private ListView myArtsWith(String name, int examplesReleasedBy) throws Exception {
        // A one-byte .tcf file stands in the user's folder; the second argument is stored as the
        // example release version.
        Files.write(new File(app.pathProvider.getTcfDir(), name + ".tcf").toPath(), new byte[] {1});
        prefs().edit().putInt("USING_EXAMPLE_TCFS_VERSION", examplesReleasedBy).commit();
        openHome();
        return view(R.id.id_listview_fragment_showing_tcfs);
    }

    @Test
    public void myArtsReleasesTheExamplesAndATapOpensOneInTheEditor() throws Exception {
        String[] examples = app.getAssets().list("exampleTCFs");
        // a file of the user's own: the examples are offered still, as they were never released
        ListView list = myArtsWith("dawn", 0);
        // The list stays hidden until the examples are released.
        assertFalse(list.isShown());
        view(R.id.id_btn_ReleaseExampleTCFs_fragment_showing_tcfs).performClick();
        // One row per shipped example plus one for the user's own file.
        await(() -> list.isShown() && list.getChildCount() == examples.length + 1);
        assertFalse(view(R.id.id_progressbar_fragment_showing_tcfs).isShown());
        assertEquals(1, prefs().getInt("USING_EXAMPLE_TCFS_VERSION", 0));
        // Released examples are saved under the prefix string followed by the asset's file name.
        String name = app.getString(R.string.PreStringForExampleTCFs_common_string) + examples[0];
        assertArrayEquals(asset("exampleTCFs/" + examples[0]), Files.readAllBytes(new File(app.pathProvider.getTcfDir(), name).toPath()));

        // Rows show the file name without ".tcf".
        click(list, row(list, R.id.id_name_TCFFI, name.replace(".tcf", "")));
        Intent load = started(LoadBDFileActivity.class);
        LoadBDFileActivity loading = Robolectric.buildActivity(LoadBDFileActivity.class, load).setup().get();
        await(loading::isFinishing);
        // 29 is the result code the loading screen ends with here; the home screen reacts to it
        // below.
        assertEquals(29, shadowOf(loading).getResultCode());
        // the shipped examples fit the default maximum
        assertTrue(app.project.canvasSize.depth <= app.serviceBinder.currentDuration);
        // Feeding the result back to home makes it open the editor in preview mode.
        shadowOf(home).receiveResult(load, 29, null);
        Intent editor = started(DrawingActivity.class);
        assertTrue(editor.getBooleanExtra("ifDirectInPreviewMode", false));
        DrawingActivity preview = Robolectric.buildActivity(DrawingActivity.class, editor).setup().get();
        idle();
        // The editor opens in mode 15 without saving and shows a Play button.
        assertEquals(15, preview.mode);
        assertFalse(preview.canSave);
        assertNotNull(preview.findViewById(R.id.id_btn_Play_preview_agent_of_drawing_activity));
    }

    @Test
    public void aFileLongerThanTheUsersMaximumIsNotOpenedButOffersToRaiseIt() throws Exception {
        // Version 1 means the examples count as released, so only the user's file is listed.
        ListView list = myArtsWith("long", 1);
        click(list, row(list, R.id.id_name_TCFFI, "long"));
        // as LoadBDFileActivity leaves it after loading a file longer than the maximum
        app.startProject(new CanvasSize(320, 240, app.serviceBinder.currentDuration + 100), null);
        shadowOf(home).receiveResult(started(LoadBDFileActivity.class), 29, null);
        // Accepting the offer opens the screen for raising the maximum duration.
        press(AlertDialog.BUTTON_POSITIVE);
        started(SelectingMethodToAddAnimationMaxDurationActivity.class);
    }

    @Test
    public void myArtsLongPressSharesCopiesRenamesAndDeletes() throws Exception {
        ListView list = myArtsWith("dawn", 1);
        File tcf = new File(app.pathProvider.getTcfDir());
        longPress(list, row(list, R.id.id_name_TCFFI, "dawn"), R.id.id_menu_share_tcf_fragment_showing_tcfs);
        // Sharing goes through a chooser, so the send intent is the one wrapped in EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String stream = share.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        // The file is shared as a content URI of the app's file provider.
        assertTrue(stream, stream.startsWith("content://" + app.getPackageName() + ".fileprovider/") && stream.endsWith("/dawn.tcf"));

        longPress(list, row(list, R.id.id_name_TCFFI, "dawn"), R.id.id_menu_makeacopy_tcf_fragment_showing_tcfs);
        // The copy gets "(1)" added before the extension and is listed second.
        assertTrue(new File(tcf, "dawn(1).tcf").isFile());
        assertEquals(1, list.getPositionForView(row(list, R.id.id_name_TCFFI, "dawn(1)")));

        longPress(list, row(list, R.id.id_name_TCFFI, "dawn(1)"), R.id.id_menu_rename_tcf_fragment_showing_tcfs);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("dusk");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(tcf, "dusk.tcf").isFile() && !new File(tcf, "dawn(1).tcf").exists());
        assertEquals(1, list.getPositionForView(row(list, R.id.id_name_TCFFI, "dusk")));

        longPress(list, row(list, R.id.id_name_TCFFI, "dusk"), R.id.id_menu_delete_tcf_fragment_showing_tcfs);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(tcf, "dusk.tcf").exists());
        // Only the original "dawn" is left.
        assertEquals(1, list.getAdapter().getCount());
    }

    private AlertDialog promptOnResume() {
        // Clearing the shadow first means a null result shows that no dialog came up on this
        // resume.
        ShadowAlertDialog.reset();
        openHome();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tutorialPromptShowsOncePerStartUntilYesIsChosen() throws Exception {
        // Registers an activity that answers the view intent, so choosing yes in the tutorial
        // prompt can start it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.360.cn")), browser);

        assertEquals(app.getString(R.string.ToturialVideoGuiderMsg_common_string), shadowOf(promptOnResume()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // After a no, the prompt stays away for the rest of this process.
        assertNull(promptOnResume());
        // A restart brings the prompt back, as the static reset clears tutorialShown.
        newProcess();
        assertNotNull(promptOnResume());
        press(AlertDialog.BUTTON_POSITIVE);
        // Yes is stored in preferences, so no later start asks again.
        assertTrue(prefs().getBoolean("NOT_SHOW_TOTURIAL_GUIDE", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        newProcess();
        assertNull(promptOnResume());
    }

    @Test
    public void ratePromptShowsWhenDueOnceAndRemindLaterBacksOff() throws Exception {
        SharedPreferences rate = app.getSharedPreferences("rate_feedback", 0);
        // The launch count is written before initModules, which reads it.
        rate.edit().putLong("launchTimes", 12).commit();
        app.initModules();
        assertEquals(app.getString(R.string.Message_RateAPPAndFeedBack_common_string), shadowOf(promptOnResume()).getMessage().toString());
        // Showing the prompt resets the launch count to 0.
        assertEquals(0, rate.getLong("launchTimes", -1));
        // The neutral button is remind later; it writes 7, 14 and 21 under cudi, clti and cegti.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(7, rate.getLong("cudi", 0));
        assertEquals(14, rate.getLong("clti", 0));
        assertEquals(21, rate.getLong("cegti", 0));
        // Right after remind later, the next resume shows no prompt.
        assertNull(promptOnResume());
    }

    @Test
    public void guideFiguresSurviveACollectionRightAfterTheCacheCheck() throws Exception {
        // Builds the figure layers for a 1080x1920 screen and keeps them reachable so they can be
        // put in the cache.
        List<Shape> layers = GuideAnimator.buildLayers(1080, 1920);
        Field cache = GuideAnimator.class.getDeclaredField("cachedLayers");
        cache.setAccessible(true);
        // the collector clears the cached list right after it is read
        cache.set(null, new WeakReference<List<Shape>>(layers) {
            @Override
            public List<Shape> get() {
                List<Shape> read = super.get();
                clear();
                return read;
            }
        });
        // buildLayers must keep the list it read from the cache rather than read it again, so it
        // returns the same instance even though the reference is cleared.
        assertSame(layers, GuideAnimator.buildLayers(1080, 1920));
    }
}
