// Stand-in for the analytics SDK's UMConfigure, which no registry serves: only the members the
// app calls. It configures nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setEncryptEnabled(boolean enabled) {
    }

    public static void setProcessEvent(boolean enabled) {
    }
}
