/*
 * Loads four integer settings and a launch counter from the "preference" store, increments the
 * counter, writes everything back, and copies the stored values into currentSettings. It also
 * records whether the SIM country is CN, falling back to the default locale's country when the SIM
 * reports none. showInGroup picks a display mode, pushes it on a stack and shows the matching
 * view. dismiss pops the latest mode, so show and dismiss calls pair up last in, first out.
 */
package app.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Locale;
import java.util.Stack;

public final class ConfigManager {

    private final Settings storedSettings = new Settings();
    public final Settings currentSettings = new Settings();
    public boolean enabled = false;

    public int maxDepth = 4;
    public int mode = 0;

    public final WeightedPicker adPicker = new WeightedPicker();
    private Stack<Integer> modeStack = new Stack<Integer>();

    private boolean isChinese;
    private int launchCount;

    public ConfigManager() {
        TelephonyManager telephonyManager = ((TelephonyManager) GlobalData
                .getInstance().getSystemService(Context.TELEPHONY_SERVICE));
        String simCountryIso = telephonyManager.getSimCountryIso();
        if (simCountryIso != null && simCountryIso.length() > 0) {
            // The country code is upper-cased before the compare, so "cn" also matches.
            ConfigManager.this.isChinese = simCountryIso.toUpperCase()
                    .contentEquals("CN");
        } else {
            String country = Locale.getDefault().getCountry();
            ConfigManager.this.isChinese = country.toUpperCase().contentEquals(
                    "CN");
        }

        SharedPreferences prefs = GlobalData.getInstance()
                .getSharedPreferences("preference", 0);
        // Defaults when a key is missing are 0, 0, 100 and 600. The launch count defaults to 0.
        storedSettings.count = prefs.getInt("WA", 0);
        storedSettings.minValue = prefs.getInt("WF", 0);
        storedSettings.maxValue = prefs.getInt("WB", 100);
        storedSettings.interval = prefs.getInt("WG", 600);
        launchCount = prefs.getInt("UT", 0);
        // Counts this construction, so the very first one stores 1.
        launchCount++;

        SharedPreferences.Editor editor = GlobalData.getInstance().getSharedPreferences(
                "preference", 0).edit();
        editor.putInt("WA", storedSettings.count);
        editor.putInt("WB", storedSettings.maxValue);
        editor.putInt("WF", storedSettings.minValue);
        editor.putInt("WG", storedSettings.interval);
        editor.putInt("UT", launchCount);
        // commit writes synchronously, so the new count is saved before the constructor returns.
        editor.commit();

        // Copied field by field, so later edits to currentSettings leave storedSettings unchanged.
        currentSettings.count = storedSettings.count;
        currentSettings.maxValue = storedSettings.maxValue;
        currentSettings.minValue = storedSettings.minValue;
        currentSettings.interval = storedSettings.interval;
    }

    /**
     * Finds the root by id, casts it to ViewGroup, and delegates to showInGroup.
     */
    public final void showInActivity(final Activity activity, int rootViewId,
                                     int adPosition) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(rootViewId);
        showInGroup(activity, rootView, adPosition);
    }

    public final void showInGroup(final Activity activity, ViewGroup rootView,
                                  int adPosition) {
        // This local shadows the mode field, which the method never touches. It stays 1 unless the
        // picker returns a non-zero mode.
        int mode = 1;
        // The network state is checked again on every show.
        GlobalData.getInstance().networkStatus.checkAsync();

        // The picker is driven by the current maxValue and interval.
        int picked = adPicker.pick(currentSettings.maxValue,
                currentSettings.interval);
        if (picked != 0) {
            mode = picked;
        }
        // Pushed even when no case matches, so each show has a matching entry for dismiss.
        modeStack.push(mode);
        switch (mode) {
            case 0: {
                AdPlaceholder.createView();
                break;
            }
            case 1: {
                BannerAds.createBanner(activity, rootView, adPosition);
                break;
            }
            default:
                break;
        }
    }

    public final void dismiss() {
        // Calling dismiss on an empty stack does nothing.
        if (!modeStack.empty()) {
            int mode = modeStack.pop();
            switch (mode) {
                case 0: {
                    AdPlaceholder.doNothing();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static final class ModeIds {
        public static final int MODE_A = 1, MODE_B = 2, MODE_C = 3,
                MODE_D = 4, MODE_E = 5, MODE_F = 6;

        private static final int[] MODES = new int[]{MODE_A, MODE_B, MODE_C,
                MODE_D, MODE_E, MODE_F};

        /**
         * Hands out a clone, so callers cannot change the shared array.
         */
        public static int[] getModeIds() {
            return MODES.clone();
        }

        protected ModeIds() {
        }
    }

    /**
     * Plain holder; its package-private constructor limits creation to this package.
     */
    public static final class Settings {
        public int count;
        public int maxValue;
        public int minValue;
        public int interval;

        Settings() {
        }
    }

}
