/*
 * Lazily reads the app's version name and code from the package manager on first request and
 * caches them in static fields, keeping fallback values when the lookup throws.
 */
package app.drawing;

import android.content.pm.PackageInfo;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * 本APP的版本信息.
 */
public final class AppVersion {

    private static String versionName = null;
    private static int versionCode = -1;

    public static String getVersionName() {
        if (versionName == null)
            loadVersionInfo();
        return versionName;
    }

    public static int getVersionCode() {
        if (versionCode == -1)
            loadVersionInfo();
        return versionCode;
    }

    private static void loadVersionInfo() {
        // Fallbacks are written first so that a failed lookup still leaves a non-null name and a
        // code other than -1, and the getters do not retry.
        versionName = "abc";
        versionCode = 0;
        try {
            GlobalData globalData = GlobalData.getInstance();
            PackageInfo packageInfo = globalData.getPackageManager().getPackageInfo(
                    globalData.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Throwable ex) {
            // ignore.
        }
    }
}
