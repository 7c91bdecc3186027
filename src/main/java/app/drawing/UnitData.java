/*
 * One serialized part of an object: ints, strings and references, written and read through Z and A
 * in that order. toBuffer turns a loaded unit back into a DataBuffer once allRefsResolved has
 * filled in its references.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.A;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.util.Vector;

public class UnitData {
    private static final String logTag = UnitData.class.getName();
    private final Vector<Integer> ints;
    private final Vector<String> strings;
    private final Vector<ObjectRef> refs;

    public UnitData(Vector<Integer> ints, Vector<String> strings, Vector<ObjectRef> refs) {
        this.ints = ints;
        this.strings = strings;
        this.refs = refs;
    }

    public final boolean save(Z wd) {
        try {
            // The order ints, strings, ids must match load below.
            ObjectListUtil.writeInts(ints, wd);
            ObjectListUtil.writeStrings(strings, wd);
            ObjectListUtil.writeIds(refs, wd);
            return true;
        } catch (Throwable e) {
            GlobalData.getInstance().showMessage(R.string.SaveOneUnitSLInfoREFAndIDFailed);
            return false;
        }
    }

    public static UnitData load(A wd) {
        Vector<Integer> ints = new Vector<>();
        Vector<String> strings = new Vector<>();
        Vector<ObjectRef> refs = new Vector<>();
        try {
            ObjectListUtil.readInts(ints, wd);
            ObjectListUtil.readStrings(strings, wd);
            ObjectListUtil.readIds(refs, wd);
        } catch (Throwable e) {
            // Any failure, including the end of the stream, shows a message and returns null, and
            // the caller treats that as a failed load.
            GlobalData.getInstance().showMessage(R.string.LoadOneUnitSLInfoREFAndIDFailed);
            return null;
        }
        return new UnitData(ints, strings, refs);
    }

    public final boolean allRefsResolved() {
        return ObjectListUtil.allResolved(refs);
    }

    public final DataBuffer toBuffer() {
        DataBuffer buf = new DataBuffer();
        // The vectors are copied, so reads from the buffer, which remove values, leave this unit
        // unchanged.
        buf.ints = new Vector<>(ints);
        buf.strings = new Vector<>(strings);
        // Unresolved refs would give null objects here, which is why callers check allRefsResolved
        // first.
        buf.objects = ObjectListUtil.toObjects(refs);
        return buf;
    }
}
