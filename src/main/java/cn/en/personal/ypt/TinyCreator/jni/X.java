/*
 * Two static native calls from the code-jni library, each taking an int array range and returning
 * a long.
 */
package cn.en.personal.ypt.TinyCreator.jni;

public class X {

    static {
        System.loadLibrary("code-jni");
    }

    public native static long g1(int[] copy, int offset, int size);

    public native static long g2(int[] copy, int offset, int size);

}
