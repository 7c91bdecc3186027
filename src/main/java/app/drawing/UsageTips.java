/*
 * Puts a random entry from the all_usage_tips string array into a TextView, followed by two
 * newlines. The array and the Random are loaded lazily once, and any failure leaves the text
 * unchanged.
 */
package app.drawing;

import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Random;

public final class UsageTips
{
    private static String[] tips = null;
    private static Random random = null;

    public static void setRandomTip(TextView textView)
    {
        try {
            if (random == null) {
                random = new Random();
            }
            if (tips == null) {
                tips = GlobalData.getInstance().getResources().getStringArray(R.array.all_usage_tips);
            }

            textView.setText(tips[random.nextInt(tips.length)] + "\n\n");
        } catch (Throwable th) {
            // Do nothing
        }
    }
}
