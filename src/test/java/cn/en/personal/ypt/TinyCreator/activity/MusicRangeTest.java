/*
 * Robolectric tests of the screen that picks a music start and end time by listening, reached from
 * the file attributes screen. setUp runs before any screen is built, because the screens read both
 * the track file and the new-file state it prepares. It copies the bundled bells resource into the
 * app's Music folder as bells.mp3 and reads the track length from its WAV header. It makes every
 * ShadowMediaPlayer report that length and primes launchState as for a new file. The tests click
 * buttons, advance the main looper to stand in for playback time, and check result codes (20 for
 * OK, 21 for cancel), result extras and toast text.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/** Setting the music range by listening, from the file attributes screen's music button. */
@RunWith(RobolectricTestRunner.class)
public class MusicRangeTest {

    /**
     * Process-wide singleton; initModules runs before each test so that each test gets fresh
     * modules.
     */
    private GlobalData g;

    @Before
    public void setUp() throws Exception {
        g = GlobalData.getInstance();
        g.initModules();
        // The bells of the guide (8 kHz, 8 bit, 8000 samples) as a file in the app's Music folder.
        byte[] wav;
        // The raw resource is read whole so the same bytes can be written out and also parsed for
        // the length below.
        try (InputStream in = g.getResources().openRawResource(R.raw.bells)) {
            wav = in.readAllBytes();
        }
        // The screens look the track up by this name in the Music folder. Its length comes from
        // the media info provider below, not from decoding the bytes.
        try (FileOutputStream out = new FileOutputStream(new File(g.pathProvider.getMusicDir(), "bells.mp3"))) {
            out.write(wav);
        }
        // A WAV header is little-endian.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 holds the data size in bytes and offset 28 the byte rate, so 8000 bytes at
        // 8000 bytes/s gives 8000 * 1000 / 8000 = 1000 ms. Multiplying before dividing keeps the
        // milliseconds exact in integer arithmetic.
        int millis = header.getInt(40) * 1000 / header.getInt(28);
        // Every data source gets the same MediaInfo: the computed duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
        // A new file, as the templates page's add button prepares it.
        g.launchState.width = 240;
        g.launchState.height = 320;
        g.launchState.duration = g.serviceBinder.currentDuration;
        g.launchState.musicName = "";
    }

    /**
     * Advancing the main looper's clock also moves the shadow player's position, so this stands in
     * for the given milliseconds of playback.
     */
    private static void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A cast to TextView also covers the EditText fields, since EditText extends TextView.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the editing screen directly with string extras, so times come in exactly as typed,
     * without the attributes screen adjusting them first.
     */
    private static MusicStartEndTimeEditingActivity open(String start, String end) {
        return Robolectric.buildActivity(MusicStartEndTimeEditingActivity.class, new Intent()
                .putExtra("musicName", "bells.mp3").putExtra("musicStartTime", start).putExtra("musicEndTime", end))
                .setup().get();
    }

    @Test
    public void rangeSetWhilePlayingGoesBackToFileAttributes() {
        // Passing -1 with the file name stands in for the user choosing the file. The end time
        // then fills in with the track's full length of 1000.
        FileAttributesSettingActivity attributes = Robolectric.buildActivity(FileAttributesSettingActivity.class).setup().get();
        attributes.onFileChosen(-1, "bells.mp3");
        assertEquals("1000", text(attributes, R.id.id_edittext_MusicEndTime_activity_file_attributes_setting));
        attributes.findViewById(R.id.id_btn_EditMusicWithListening_activity_file_attributes_setting).performClick();
        // The started intent is kept so that the later receiveResult can be matched to this
        // request.
        Intent opened = shadowOf(attributes).getNextStartedActivity();
        ActivityController<MusicStartEndTimeEditingActivity> screenLife =
                Robolectric.buildActivity(MusicStartEndTimeEditingActivity.class, opened).setup();
        MusicStartEndTimeEditingActivity screen = screenLife.get();
        assertEquals("0", text(screen, R.id.id_textview_MusicStartTime_activity_music_start_end_time_editing));
        assertEquals("1000", text(screen, R.id.id_textview_MusicEndTime_activity_music_start_end_time_editing));

        Button playOrPause = screen.findViewById(R.id.id_btn_PlayOrPauseMusic_activity_music_start_end_time_editing);
        // Starting playback switches the button's label to its pause text.
        playOrPause.performClick();
        assertEquals(g.getString(R.string.PauseMusic_btn_activity_music_start_end_time_editing), playOrPause.getText().toString());
        // The start is marked after 200 ms of play and the end after 500 ms more, giving 200 and
        // 700.
        play(200);
        screen.findViewById(R.id.id_btn_SetMusicStartTime_activity_music_start_end_time_editing).performClick();
        play(500);
        screen.findViewById(R.id.id_btn_SetMusicEndTime_activity_music_start_end_time_editing).performClick();
        SeekBar seekBar = screen.findViewById(R.id.id_seekbar_MusicPlay_activity_music_start_end_time_editing);
        // The seek bar spans the whole 1000 ms track, not just the chosen range.
        assertEquals(1000, seekBar.getMax());
        assertEquals(600, seekBar.getProgress());
        assertEquals("600", text(screen, R.id.id_textview_MusicPlayingTime_activity_music_start_end_time_editing));
        screen.findViewById(R.id.id_btn_Ok_activity_music_start_end_time_editing).performClick();

        // OK finishes with result code 20 and returns both times as strings.
        assertEquals(20, shadowOf(screen).getResultCode());
        Intent range = shadowOf(screen).getResultIntent();
        assertEquals("200", range.getStringExtra("musicStartTime"));
        assertEquals("700", range.getStringExtra("musicEndTime"));
        // The editing screen is torn down before its result reaches the attributes screen, in the
        // order the platform would use.
        screenLife.pause().stop().destroy();
        shadowOf(attributes).receiveResult(opened, 20, range);
        assertEquals("200", text(attributes, R.id.id_edittext_MusicStartTime_activity_file_attributes_setting));
        assertEquals("700", text(attributes, R.id.id_edittext_MusicEndTime_activity_file_attributes_setting));
        // The animation duration follows the range: 700 − 200 = 500.
        assertEquals("500", text(attributes, R.id.id_edittext_AnimationDuration_activity_file_attributes_setting));
    }

    /**
     * Idling the looper lets the toast be shown. ShadowToast keeps the latest toast, so if a click
     * shows none, the earlier text comes back.
     */
    private static String ok(MusicStartEndTimeEditingActivity screen) {
        screen.findViewById(R.id.id_btn_Ok_activity_music_start_end_time_editing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Drags the seek bar to a position, then marks it as start or end. */
    private static void mark(MusicStartEndTimeEditingActivity screen, int millis, int button) {
        SeekBar seekBar = screen.findViewById(R.id.id_seekbar_MusicPlay_activity_music_start_end_time_editing);
        // The screen itself provides the seek bar callbacks. Wrapping setProgress in start and
        // stop tracking makes the change look like a user drag.
        screen.onStartTrackingTouch(seekBar);
        seekBar.setProgress(millis);
        screen.onStopTrackingTouch(seekBar);
        // Work posted by the drag runs before the button reads the position.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(button).performClick();
    }

    @Test
    public void rangeMustLieInTheTrackWithStartNotAfterEnd() {
        // Times typed on the file attributes screen come in as they are.
        MusicStartEndTimeEditingActivity screen = open("1500", "5000");
        // The checks come in order: start against length (1500 > 1000), then end against length
        // (5000 > 1000), then start against end. Each mark below clears one check and trips the
        // next.
        assertEquals(g.getString(R.string.MusicStartTimeIsGreaterThanMusicDuration_msg_common_string), ok(screen));
        mark(screen, 900, R.id.id_btn_SetMusicStartTime_activity_music_start_end_time_editing);
        assertEquals(g.getString(R.string.MusicEndTimeIsGreaterThanMusicDuration_msg_common_string), ok(screen));
        mark(screen, 100, R.id.id_btn_SetMusicEndTime_activity_music_start_end_time_editing);
        assertEquals(g.getString(R.string.MusicStartTimeIsGreaterThanMusicEndTime_msg_common_string), ok(screen));
        // A refused OK leaves the screen open.
        assertFalse(screen.isFinishing());

        // An end equal to the start (900 and 900) is accepted, so only a start after the end is
        // refused.
        mark(screen, 900, R.id.id_btn_SetMusicEndTime_activity_music_start_end_time_editing);
        ok(screen);
        assertEquals(20, shadowOf(screen).getResultCode());
        assertEquals("900", shadowOf(screen).getResultIntent().getStringExtra("musicStartTime"));
        assertEquals("900", shadowOf(screen).getResultIntent().getStringExtra("musicEndTime"));
    }

    @Test
    public void cancelReturns21AndAnUnreadableFileClosesTheScreen() {
        MusicStartEndTimeEditingActivity screen = open("0", "1000");
        // The 300 ms start marked here is discarded by cancel.
        mark(screen, 300, R.id.id_btn_SetMusicStartTime_activity_music_start_end_time_editing);
        screen.findViewById(R.id.id_btn_Cancle_activity_music_start_end_time_editing).performClick();
        assertEquals(21, shadowOf(screen).getResultCode());
        // Cancel finishes with result code 21 and no result intent.
        assertNull(shadowOf(screen).getResultIntent());
        assertTrue(screen.isFinishing());

        // With the file gone, the screen cannot read the track when it starts up.
        new File(g.pathProvider.getMusicDir(), "bells.mp3").delete();
        ActivityController<MusicStartEndTimeEditingActivity> gone = Robolectric.buildActivity(MusicStartEndTimeEditingActivity.class,
                new Intent().putExtra("musicName", "bells.mp3").putExtra("musicStartTime", "0").putExtra("musicEndTime", "1000")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The read error message is matched as a prefix, since more text follows it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(g.getString(R.string.ReadMusicError_common_string)));
        assertTrue(gone.get().isFinishing());
        gone.pause().stop().destroy();
    }

    @Test
    public void fileAttributesOpenTheMaximumLengthScreenWhichOnlyExplainsIt() {
        FileAttributesSettingActivity attributes = Robolectric.buildActivity(FileAttributesSettingActivity.class).setup().get();
        // This button opens the maximum length screen. Its intent is taken from the attributes
        // screen, as it is in the app.
        attributes.findViewById(R.id.id_btn_AddNowUserAnmationMaxDuration_activity_file_attributes_setting).performClick();
        SelectingMethodToAddAnimationMaxDurationActivity screen = Robolectric.buildActivity(
                SelectingMethodToAddAnimationMaxDurationActivity.class, shadowOf(attributes).getNextStartedActivity()).setup().get();
        // 5000 is the value launchState copied from serviceBinder.currentDuration.
        assertEquals("Your maximum animation length is 5000 ms",
                text(screen, R.id.id_textview_ShowNowUserAnimationMaxDuration_activity_selecting_method_to_add_animation_max_duration));
        // The first method's introduction is formatted with the arguments 3, 1000, 3 and 0.
        assertEquals(g.getString(R.string.Method1IntroductionOfAddingAnimationMaxDuration_common_string, 3, 1000, 3, 0),
                text(screen, R.id.id_textview_Method1IntrodutionOfAddingAnimationMaxDuration_activity_selecting_type_of_adding_animation_max_duration));
        screen.findViewById(R.id.id_btn_Ok_activity_selecting_method_to_add_animation_max_duration).performClick();
        assertTrue(screen.isFinishing());
        // OK only closes the screen and leaves the maximum at 5000.
        assertEquals(5000, g.serviceBinder.currentDuration);
    }
}
