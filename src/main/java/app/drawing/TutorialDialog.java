/*
 * Offers a dialog asking whether to open a tutorial video page in the browser, at most once per
 * process. Nothing is shown when a browser cannot be opened or when the "preference" store records
 * that the user declined further prompts. Yes and the no-prompt button both set that flag, and Yes
 * also opens the page. No leaves the flag unset, so the offer can return in a later process.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.en.personal.ypt.TinyCreator.R;

public final class TutorialDialog
{
    /**
     * Set before the other checks, so an offer that is skipped is not tried again in this process.
     */
    private static boolean tutorialShown = false;

    public static boolean showTutorial(final Activity activity)
    {
        boolean positive = false;
        if (!tutorialShown) {
            tutorialShown = true;
            if (MiscUtils.canOpenBrowser()
                    && !activity.getSharedPreferences("preference", Context.MODE_PRIVATE)
                            .getBoolean("NOT_SHOW_TOTURIAL_GUIDE", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.ToturialVideoGuiderMsg_common_string);
                builder.setPositiveButton(R.string.Yes_common_string,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences.Editor editor = activity.getSharedPreferences(
                                        "preference", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("NOT_SHOW_TOTURIAL_GUIDE", true);
                                editor.apply();
                                Uri uri = Uri.parse("http://videos.example/channel");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            }
                        });
                builder.setNegativeButton(R.string.No_common_string, null);
                builder.setNeutralButton(R.string.NoPrompt_common_string,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences.Editor editor = activity.getSharedPreferences(
                                        "preference", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("NOT_SHOW_TOTURIAL_GUIDE", true);
                                editor.apply();
                            }
                        });
                builder.setCancelable(true);
                builder.show();
                // True when the dialog was shown, whatever the user later chooses.
                positive = true;
            }
        }
        return positive;
    }
}
