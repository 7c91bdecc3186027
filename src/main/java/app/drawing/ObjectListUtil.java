/*
 * Helpers shared by saving and loading: converting between Savable objects and ObjectRefs,
 * resolving refs back to objects, and passing int, string and id vectors through Z and A as a
 * count followed by the elements. Each read helper consumes values in the order its write helper
 * produced them.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.jni.A;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ObjectListUtil {
    private static final String logTag = ObjectListUtil.class.getName();

    /**
     * Each resolved object is cached in its ref, so later calls skip the lookup; the method stops
     * at the first ref it cannot resolve and leaves the earlier ones filled in.
     */
    public static boolean allResolved(Vector<ObjectRef> objRefs) {
        for (ObjectRef ref : objRefs) {
            boolean resolved = false;
            if (ref.object == null) {
                if (ref.id.typeId != -1 || ref.id.instanceId != -1) {
                    ref.object = ClassRegistry.objectOf(ref.id);
                    resolved = (ref.object != null);
                } else
                    resolved = true; // a null reference needs no lookup
            } else
                resolved = true;
            if (!resolved) return false;
        }
        return true;
    }

    public static Vector<Savable> toObjects(Vector<ObjectRef> objRefs) {
        Vector<Savable> result = new Vector<Savable>();
        // A (-1, -1) ref contributes null, which keeps positions aligned with the refs.
        for (ObjectRef ref : objRefs) result.add(ref.object);
        return result;
    }

    public static Vector<ObjectRef> toRefs(Vector<Savable> objects) {
        Vector<ObjectRef> result = new Vector<ObjectRef>();
        for (Savable obj : objects) result.add(new ObjectRef(obj));
        return result;
    }

    public static void writeInts(Vector<Integer> ints, Z wd) {
        if (ints != null) {
            wd.j(ints.size());
            for (int elem : ints) wd.j(elem);
        }
    }

    public static void writeStrings(Vector<String> strings, Z wd) {
        if (strings != null) {
            wd.j(strings.size());
            for (String elem : strings) wd.v(elem);
        }
    }

    public static void writeIds(Vector<ObjectRef> objRefs, Z wd) {
        if (objRefs != null) {
            wd.j(objRefs.size());
            for (ObjectRef objRef : objRefs) {
                // Each id is two values, type first and then instance, matching readIds.
                wd.j(objRef.id.typeId);
                wd.j(objRef.id.instanceId);
            }
        }
    }

    public static void readInts(Vector<Integer> ints, A wd) {
        int size = wd.i();
        for (int i = 0; i < size; ++i)
            ints.add(wd.i());
    }

    public static void readStrings(Vector<String> strings, A wd) {
        int size = wd.i();
        for (int i = 0; i < size; ++i)
            strings.add(wd.u());
    }

    public static void readIds(Vector<ObjectRef> objRefs, A wd) {
        int size = wd.i();
        for (int i = 0; i < size; ++i) {
            int typeId = wd.i();
            int instanceId = wd.i();
            // The new refs hold no object until allResolved finds one.
            objRefs.add(new ObjectRef(new ObjectId(typeId, instanceId)));
        }
    }

    public static void addUnseen(List<Savable> from, List<Savable> to, Set<Savable> found) {
        for (Savable object : from)
            if (object != null && !found.contains(object)) {
                to.add(object);
                found.add(object);
            }
    }
}
