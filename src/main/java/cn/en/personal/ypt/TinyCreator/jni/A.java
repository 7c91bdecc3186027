package cn.en.personal.ypt.TinyCreator.jni;

import android.os.Handler;

public class A {

    static {
        // Native methods of this class throw UnsatisfiedLinkError unless this library loaded
        // first.
        System.loadLibrary("code-jni");
    }

    // Posts message -1 to the handler after 5 seconds when the native check returns 0.
    public A(Object context, Object handler, Object token) {
        int ret = a(context, token);
        if (ret == 0) {
            ((Handler)handler).sendEmptyMessageDelayed(-1, 5000);
        }
    }

    private native int a(Object context, Object token);

    public native String u();

    public native int i();

    public native void z();
}
