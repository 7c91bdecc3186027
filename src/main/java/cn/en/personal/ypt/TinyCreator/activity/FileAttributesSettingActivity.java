/*
 * Collects and validates a new project's size, music clip and animation duration. onCreate fills
 * the fields from globalData.launchState and calls either loadMusic or resetMusicSelection. The
 * size dialog, the file chooser and the timing editor then report back through
 * onClick(DialogInterface), onFileChosen and onActivityResult, and each of them writes into the
 * same edit fields. The musicSelected flag is set only by loadMusic and cleared by
 * resetMusicSelection; it decides whether OK runs checkMusicTiming and copies the music values. OK
 * checks size, then duration, then music timing, and stops at the first failure.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import app.drawing.BaseActivity;
import app.drawing.ConfigManager;
import app.drawing.FileChoiceDialog;
import app.drawing.MiscUtils;
import app.drawing.SuffixFilter;

/**
 * Screen for a project's size, optional music and animation duration. Values go into
 * globalData.launchState only on OK, which sets result 22; Cancel sets 23 and leaves the
 * launch state unchanged.
 */
public class FileAttributesSettingActivity extends BaseActivity
		implements DialogInterface.OnClickListener, View.OnClickListener, FileChoiceDialog.FileChosenListener {
	private static final String TAG = FileAttributesSettingActivity.class
			.getName();

	// pairs of height and width; the first pair stands for the current screen
	private int[] mSizes = { 0, 0, 320, 240, 640, 480, 800, 600, 1024, 768,
			1280, 800 };
	private GlobalData globalData = null;
	/**
	 * True only after loadMusic succeeds and false after resetMusicSelection. It makes OK validate
	 * and store the music start and end, or store an empty music name instead.
	 */
	private boolean musicSelected;
    private EditText heightEdit;
    private EditText widthEdit;
    private EditText musicStartEdit;
    private EditText musicEndEdit;
    private EditText animationDurationEdit;
    private TextView musicNameView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// A recreated instance closes before any view is built. onDestroy checks the same flag to
		// skip the matching banner release.
		if (shouldFinish) {
			finish();
			return;
		}

		setContentView(R.layout.activity_file_attributes_setting);

		globalData = GlobalData.getInstance();

		// Without global data there is no launch state to show, so the screen closes before any
		// view is read, and onDestroy skips the release as for a recreated instance.
		if (globalData == null) {
			shouldFinish = true;
			finish();
			return;
		}

		heightEdit = (EditText) findViewById(R.id.id_edittext_Height_activity_file_attributes_setting);
		widthEdit = (EditText) findViewById(R.id.id_edittext_Width_activity_file_attributes_setting);
		musicStartEdit = (EditText) findViewById(R.id.id_edittext_MusicStartTime_activity_file_attributes_setting);
		musicEndEdit = (EditText) findViewById(R.id.id_edittext_MusicEndTime_activity_file_attributes_setting);
		animationDurationEdit = (EditText) findViewById(R.id.id_edittext_AnimationDuration_activity_file_attributes_setting);
		musicNameView = (TextView) findViewById(R.id.id_textview_MusicName_activity_file_attributes_setting);
		// The fields start from the last accepted launch state, so reopening the screen shows the
		// values from the previous OK.
		widthEdit.setText(String.valueOf(globalData.launchState.width));
		heightEdit.setText(String.valueOf(globalData.launchState.height));
		String musicName = globalData.launchState.musicName;

		if (musicName.length() == 0) {
			resetMusicSelection();
		} else {
			// loadMusic writes 0 and the capped track length into the time fields, and the next
			// two lines overwrite them with the stored start and end. If the load fails, the
			// stored times are still written into the fields.
			loadMusic(musicName);
			musicStartEdit.setText(String.valueOf(globalData.launchState.musicStart));
			musicEndEdit.setText(String.valueOf(globalData.launchState.musicEnd));
		}

		// This runs after loadMusic or resetMusicSelection, both of which write the animation
		// duration, so the stored duration is the one shown.
		animationDurationEdit.setText(String.valueOf(globalData.launchState.duration));
		findViewById(R.id.id_btn_SelectAnimationHeightAndWidth_activity_file_attributes_setting)
				.setOnClickListener(this);
		findViewById(R.id.id_btn_SelectMusic_activity_file_attributes_setting)
				.setOnClickListener(this);
		findViewById(R.id.id_btn_Ok_activity_file_attributes_setting)
				.setOnClickListener(this);
		findViewById(R.id.id_btn_Cancle_activity_file_attributes_setting)
				.setOnClickListener(this);
		findViewById(R.id.id_btn_EditMusicWithListening_activity_file_attributes_setting)
				.setOnClickListener(this);
		findViewById(R.id.id_btn_AddNowUserAnmationMaxDuration_activity_file_attributes_setting)
				.setOnClickListener(this);
		// The banner shown here is released in onDestroy only when shouldFinish is false, which is
		// the same path that reached this line.
		globalData.adBanners.showInActivity(this, R.id.id_LinearLayout_AdBanner_activity_file_attributes_setting, ConfigManager.ModeIds.MODE_A);
	}

	public void onClick(View v)
    {
		switch (v.getId())
        {
		case R.id.id_btn_SelectAnimationHeightAndWidth_activity_file_attributes_setting:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FileAttributesSettingActivity.this);

			// 12 entries give 6 choices. Choice 0 is the live screen size; choice i uses
			// mSizes[2i] and [2i+1], for example choice 2 is 640*480. onClick(DialogInterface)
			// relies on the same index mapping.
			String[] items = new String[mSizes.length / 2];
			items[0] = 
				getString(R.string.CurrentScreen_activity_file_attributes_setting)
				+ globalData.screenMetrics.height
				+ "*"
				+ globalData.screenMetrics.width;

			for (int i = 1; i < mSizes.length / 2; i++) {
				items[i] = mSizes[i * 2] + "*" + mSizes[i * 2 + 1];
			}

			builder.setItems(items, this);
			builder.show();
			break;

		case R.id.id_btn_SelectMusic_activity_file_attributes_setting:
            File dir = new File(globalData.pathProvider.getMusicDir());
            // File.list returns null when the directory is missing or cannot be read, so null and
            // an empty list both lead to the message that names the directory.
            String[] list = dir.list(new SuffixFilter(".mp3"));

            if (list != null && list.length != 0)
            {
                // The chooser reports back through onFileChosen because this activity is passed as
                // its listener.
                new FileChoiceDialog(this,
                    getString(R.string.SelectMusic_title_alterdlg_activity_file_attributes_setting),
                    getString(R.string.NoMusic_btn_alterdlg_activity_file_attributes_setting),
                    globalData.pathProvider.getMusicDir(), ".mp3", this).show();
            }
            else
            {
                AlertDialog.Builder messageBuilder = new AlertDialog.Builder(
                    FileAttributesSettingActivity.this);

                messageBuilder.setMessage(
                    globalData.getString(R.string.PleasePutMp3FilesToTheDirectory_activity_file_attributes_setting)
                    + globalData.pathProvider.getMusicDir());

                messageBuilder.setPositiveButton(R.string.Ok_common_string, null);
                messageBuilder.show();
            }
			break;

		case R.id.id_btn_EditMusicWithListening_activity_file_attributes_setting:
			Intent intent = new Intent(FileAttributesSettingActivity.this,
					MusicStartEndTimeEditingActivity.class);

			// The editor gets the current field text, which may be unsaved edits, not the launch
			// state. Its answer comes back through onActivityResult, which ignores the request
			// code 0 used here.
			intent.putExtra("musicName", musicNameView.getText().toString());
			intent.putExtra("musicStartTime", musicStartEdit.getText()
					.toString());

			intent.putExtra("musicEndTime", musicEndEdit.getText().toString());
			startActivityForResult(intent,
					0);
			break;

		case R.id.id_btn_AddNowUserAnmationMaxDuration_activity_file_attributes_setting:
			// The other screen can change serviceBinder.currentDuration; onResume shows the new
			// value when this screen returns.
			startActivity(new Intent(this,
					SelectingMethodToAddAnimationMaxDurationActivity.class));
			break;

        case R.id.id_btn_Cancle_activity_file_attributes_setting:
            setResult(23);
            finish();
            break;

        case R.id.id_btn_Ok_activity_file_attributes_setting:
            boolean passed = true;
            // Size checks run in a fixed order, and only the first failure is reported: empty
            // height, empty width, unparsable height, unparsable width, the serviceBinder bounds,
            // then evenness. For example, height 641 with width 480 passes the bounds if they
            // allow it, but 641 % 2 == 1 rejects it.
            String heightString;

            heightString = heightEdit.getText().toString();

            if (heightString.length() == 0)
            {
                globalData.showMessage(R.string.PleaseTypeInContent_common_string);
                passed = false;
            }
            else
            {
                String widthString = widthEdit.getText().toString();

                if (widthString.length() == 0)
                {
                    globalData.showMessage(R.string.PleaseTypeInContent_common_string);
                    passed = false;
                }
                else
                {
                    int height = MiscUtils.parseIntOrDefault(heightString);

                    // A result of -1 is treated as a failed parse, and no message is shown here.
                    if (height == -1)
                    {
                        passed = false;
                    }
                    else
                    {
                        int width = MiscUtils.parseIntOrDefault(widthString);

                        if (width == -1)
                        {
                            passed = false;
                        }
                        else
                        {
                            if ((height < globalData.serviceBinder.minHeight)
                            || (height > globalData.serviceBinder.maxHeight)
                            || (width < globalData.serviceBinder.minWidth)
                            ||  (width > globalData.serviceBinder.maxWidth))
                            {
                                globalData.showMessage(R.string.HeightOrWidthIsTooLargeOrTooSmall_msg_common_string);
                                passed = false;
                            }
                            else
                            {
                                if (((height % 2) == 1) || ((width % 2) == 1))
                                {
                                    globalData.showMessage(R.string.HeightAndWidthMustBeMultipul_msg_common_string);
                                    passed = false;
                                }
                            }
                        }
                    }
                }
            }

            // Returning here keeps a size error from being followed by a duration message in the
            // same tap.
            if (passed == false)
            {
                break;
            }

            String durationString;

            durationString = animationDurationEdit.getText().toString();

            if (durationString.length() == 0)
            {
                globalData.showMessage(R.string.PleaseTypeInContent_common_string);
                passed = false;
            }
            else
            {
                // The duration must lie within minDuration..currentDuration, inclusive at both ends.
                int duration = MiscUtils.parseIntOrDefault(durationString);

                if (duration == -1)
                {
                    passed = false;
                }
                else if (duration > globalData.serviceBinder.currentDuration)
                {
                    globalData.showMessage(R.string.AnimationDurationIsTooLong_msg_common_string);
                    passed = false;
                }
                else if (duration < globalData.serviceBinder.minDuration)
                {
                    globalData.showMessage(R.string.AnimationDurationIsTooShort_msg_common_string);
                    passed = false;
                }
            }

            if (passed == false)
            {
                break;
            }

            // Music timing is checked last, and only when music is selected. A failure inside it
            // can also clear the selection.
            if (checkMusicTiming() == false)
            {
                break;
            }

            // we are all finished

            globalData.launchState.width = Integer.parseInt(widthEdit.getText().toString());
            globalData.launchState.height = Integer.parseInt(heightEdit.getText().toString());

            // Without music only the name is cleared; launchState.musicStart and musicEnd keep
            // their previous values.
            if (musicSelected == false)
            {
                globalData.launchState.musicName = "";
            }
            else
            {
                globalData.launchState.musicName = musicNameView.getText().toString();
                globalData.launchState.musicStart = Integer.parseInt(musicStartEdit.getText().toString());
                globalData.launchState.musicEnd = Integer.parseInt(musicEndEdit.getText().toString());
            }

            globalData.launchState.duration = Integer.parseInt(animationDurationEdit.getText().toString());
            // Result 22 means the launch state was updated; the screen that started this one reads
            // it.
            setResult(22);

            // Records an analytics event through MobclickAgent for a finished second step before
            // the screen closes.
            Map<String, String> map = new HashMap<String, String>();
            map.put("mumplate_type", "advanced_step2");
            MobclickAgent.onEvent(this, "new_tcf", map);
            finish();
            break;
		}
	}

	/**
	 * Returns true at once when no music is selected. Otherwise it opens the chosen file again to
	 * read its current length, so a file removed or damaged since it was chosen is caught on OK.
	 */
	private boolean checkMusicTiming()
	{
		boolean result = true;

		if (musicSelected == false)
		{
			return result;
		}

		// check if the music file exists, read its duration if it does
		MediaPlayer player = new MediaPlayer();
		int duration;
		FileInputStream input = null;

		try
        {
            File file = new File(globalData.pathProvider.getMusicDir()
                + File.separator
                + musicNameView.getText().toString());

            input = new FileInputStream(file);

            player.setDataSource(input.getFD());
            input.close();
            player.prepare();
        }
		catch (Throwable t)
		{
            // A read failure also resets the selection, so musicSelected becomes false and the
            // next OK accepts the form without music.
            globalData.showError(R.string.ReadMusicError_common_string, t);
            MiscUtils.closeQuietly(input);
            player.release();
            resetMusicSelection();

            return false;
		}

		duration = player.getDuration();

		// MediaPlayer gives -1 when the duration is unknown, and no range check is possible
		// without it.
		if (-1 == duration)
		{
			globalData.showMessage(R.string.ReadMusicError_common_string);
			player.release();
            return false;
		}

		duration = player.getDuration();
		player.release();

        String musicStartStr = musicStartEdit.getText().toString();
        String musicEndStr = musicEndEdit.getText().toString();

        // The loop body runs once. The checks compare against the full track length, not the
        // currentDuration cap, and an equal start and end is accepted. For example, a 180000 ms
        // track with start 0 and end 200000 fails the end check.
        do
        {
            int musicStart;

            if ((musicStartStr.length() == 0) || (musicEndStr.length() == 0))
            {
                globalData.showMessage(R.string.PleaseTypeInContent_common_string);
                result = false;
            }
            else
            {
                musicStart = MiscUtils.parseIntOrDefault(musicStartStr);

                if (musicStart == -1)
                {
                    result = false;
                }
                else
                {
                    int musicEnd = MiscUtils.parseIntOrDefault(musicEndStr);

                    if (musicEnd == -1)
                    {
                        result = false;
                    }
                    else if (musicStart > duration)
                    {
                        globalData.showMessage(R.string.MusicStartTimeIsGreaterThanMusicDuration_msg_common_string);
                        result = false;
                    }
                    else if (musicEnd > duration)
                    {
                        globalData.showMessage(R.string.MusicEndTimeIsGreaterThanMusicDuration_msg_common_string);
                        result = false;
                    }
                    else if (musicEnd < musicStart)
                    {
                        globalData.showMessage(R.string.MusicStartTimeIsGreaterThanMusicEndTime_msg_common_string);
                        result = false;
                    }
                }
            }
        } while (false);

        return result;
	}

	/**
	 * On success this shows the file as the selection, enables the time fields and sets start 0.
	 * End and animation duration become the track length capped at currentDuration, so a 300000 ms
	 * track with a 60000 cap gives 60000. On failure the previous selection is kept.
	 */
	private void loadMusic(String musicName)
    {
        MediaPlayer player = new MediaPlayer();
        FileInputStream input = null;

        try
        {
            // The name is resolved inside the music directory, so both onCreate's stored name and
            // the chooser's path are used as file names in that directory.
            File file = new File(globalData.pathProvider.getMusicDir() + File.separator + musicName);

            input = new FileInputStream(file);

            player.setDataSource(input.getFD());
            player.prepare();
        }
        catch (Throwable t)
        {
            globalData.showError(R.string.ReadMusicError_common_string, t);
            player.release();
            return;
        }
        finally
        {
            // The stream is closed on both the success and the failure path; the player is
            // released separately on each exit below.
            MiscUtils.closeQuietly(input);
        }

        // A prepared file without a known length is rejected before any field changes, which keeps
        // the previous selection.
        if (-1 == player.getDuration())
        {
            globalData.showMessage(R.string.ReadMusicError_common_string);
            player.release();
            return;
        }

        musicNameView.setText(musicName);
        musicNameView.setEnabled(true);
        findViewById(R.id.id_textview_MusicStartTime_activity_file_attributes_setting).setEnabled(true);
        findViewById(R.id.id_textview_MusicEndTime_activity_file_attributes_setting).setEnabled(true);
        musicStartEdit.setEnabled(true);
        musicStartEdit.setText("0");
        musicEndEdit.setEnabled(true);

        int duration = player.getDuration();

        if (duration > globalData.serviceBinder.currentDuration) {
            duration = globalData.serviceBinder.currentDuration;
        }

        musicEndEdit.setText(String.valueOf(duration));

        animationDurationEdit.setText(String.valueOf(duration));

        findViewById(R.id.id_btn_EditMusicWithListening_activity_file_attributes_setting)
                .setEnabled(true);

        player.release();
        // The flag is set only after every field is filled, so OK never sees musicSelected true
        // with empty time fields from this method.
        musicSelected = true;
	}

	/**
	 * Returns the screen to "no music": time fields are emptied and disabled, and the animation
	 * duration falls back to currentDuration.
	 */
	private void resetMusicSelection()
    {
        musicNameView.setText(R.string.NoneMusic_textview_activity_file_attributes_setting);
        musicNameView.setEnabled(false);
        findViewById(R.id.id_textview_MusicStartTime_activity_file_attributes_setting).setEnabled(false);
        findViewById(R.id.id_textview_MusicEndTime_activity_file_attributes_setting).setEnabled(false);
        musicStartEdit.setText("");
        musicStartEdit.setEnabled(false);
        musicEndEdit.setText("");
        musicEndEdit.setEnabled(false);
        animationDurationEdit.setText(String.valueOf(globalData.serviceBinder.currentDuration));
        findViewById(R.id.id_btn_EditMusicWithListening_activity_file_attributes_setting).setEnabled(false);
        musicSelected = false;
	}

    /**
     * Status -1 with a path loads that file, and -3 clears the selection. Any other status, or -1
     * with a null path, leaves the screen unchanged.
     */
    @Override
    public final void onFileChosen(int status, String path)
    {
        if (status == -1 && path != null)
        {
            loadMusic(path);
        }

        if (status == -3)
        {
            resetMusicSelection();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Only result 20 changes fields. The animation duration becomes end minus start, capped at
		// currentDuration; for example 15000..45000 gives 30000.
		if (resultCode == 20) {
			Bundle bundle = data.getExtras();
			// These values are not checked here; checkMusicTiming validates them against the track
			// length when OK is pressed.
			musicStartEdit.setText(bundle.getString("musicStartTime"));
			musicEndEdit.setText(bundle.getString("musicEndTime"));

			int songDuration = Integer.parseInt(bundle.getString("musicEndTime"))
					- Integer.parseInt(bundle.getString("musicStartTime"));

			if (songDuration > globalData.serviceBinder.currentDuration) {
				songDuration = globalData.serviceBinder.currentDuration;
			}

			animationDurationEdit.setText(String.valueOf(songDuration));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a changed currentDuration is shown.
		TextView textView = (TextView) findViewById(R.id.id_textview_ShowNowUserAnimationMaxDuration_activity_file_attributes_setting);
		textView.setText(globalData.getString(R.string.NowUserAnimationMaxDurationIs_common_string) +
                globalData.serviceBinder.currentDuration +
                globalData.getString(R.string.MilliSecond_common_string));
	}

	/**
	 * which is the position in the items array built by onClick(View).
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// Choice 0 reads the live screen size rather than the zero pair in mSizes.
		if (which == 0)
		{
			heightEdit.setText(String.valueOf(globalData.screenMetrics.height));
			widthEdit.setText(String.valueOf(globalData.screenMetrics.width));
		}
		else
		{
			heightEdit.setText(String.valueOf(mSizes[which * 2]));
			widthEdit.setText(String.valueOf(mSizes[which * 2 + 1]));
		}
	}

	@Override
	protected void onDestroy()
    {
		// The banner release pairs with showBanner in onCreate, which a recreated instance
		// never reached.
		if (shouldFinish) {
			super.onDestroy();
		}
        else
        {
			super.onDestroy();
			globalData.adBanners.dismiss();
		}
	}
}
