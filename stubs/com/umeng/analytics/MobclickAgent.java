// Stand-in for the analytics SDK's MobclickAgent, which no registry serves: only the members the
// app calls. It records nothing and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public enum PageMode { LEGACY_AUTO }

    public static void setSessionContinueMillis(long millis) {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
    }

    public static void onKillProcess(Context context) {
    }
}
