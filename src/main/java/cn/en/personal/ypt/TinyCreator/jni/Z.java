package cn.en.personal.ypt.TinyCreator.jni;

import android.os.Handler;

public class Z {

    static {
        System.loadLibrary("code-jni");
    }

    // Posts message -1 to the handler after 5 seconds when the native check returns 0.
    public Z(Object context, Object handler, Object token, int level) {
        // level goes to the native call unchanged; any nonzero result posts nothing.
        int ret = a(context, token,level);
        if (ret == 0) {
            ((Handler)handler).sendEmptyMessageDelayed(-1, 5000);
        }
    }

    public native void v(String key);
    public native void j(int level);
    public native void z();

    private native int a(Object context, Object token, int level);

}
