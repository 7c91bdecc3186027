/*
 * Carries one object's serialized fields as three separate queues: integers, strings and Savable
 * objects. Write calls append to the end of a queue and read calls take from its front, so a
 * reader must make the matching reads in the order the writer used. Vectors, matrices and arrays
 * are written as a count in ints followed by their elements, with -1 marking a null collection.
 */
package app.drawing;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DataBuffer {
    private final String logTag = DataBuffer.class.getName();
    public Vector<Integer> ints = new Vector<>();
    Vector<String> strings = new Vector<>();
    Vector<Savable> objects = new Vector<>();

    public final UnitData toUnit() {
        // The unit keeps these same ints and strings vectors, not copies, while each object
        // becomes an ObjectRef, which gets an id from ClassRegistry.idOf.
        return new UnitData(ints, strings, ObjectListUtil.toRefs(objects));
    }

    public final void collectObjects(List<Savable> objs, Set<Savable> objSet) {
        // Non-null objects not yet in objSet are appended to objs, which is how saving discovers
        // every reachable object.
        ObjectListUtil.addUnseen(objects, objs, objSet);
    }

    public final void writeInt(int val) {
        ints.add(val);
    }

    public final void writeString(String str) {
        strings.add(str);
    }

    public final void writeIntVector(Vector<Integer> iv) {
        if (iv == null) {
            ints.add(-1);
        } else {
            ints.add(iv.size());
            for (int i = 0; i < iv.size(); ++i)
                writeInt(iv.elementAt(i));
        }
    }

    public final <T extends Savable> void writeObject(T object) {
        objects.add(object);
    }

    public final <T extends Savable> void writeObjectVector(Vector<T> objVec) {
        if (objVec == null) {
            ints.add(-1);
        } else {
            ints.add(objVec.size());
            for (T obj : objVec)
                writeObject(obj);
        }
    }

    public final <T extends Savable> void writeObjectMatrix(Vector<Vector<T>> objMat) {
        if (objMat == null) {
            ints.add(-1);
        } else {
            ints.add(objMat.size());
            for (Vector<T> objVec : objMat)
                writeObjectVector(objVec);
        }
    }

    public final int readInt() {
        int retVal;
        // An exhausted queue reads as 0 instead of failing, so readIntVector on an empty buffer
        // returns an empty vector.
        if (ints.size() == 0) retVal = 0;
        else {
            retVal = ints.elementAt(0);
            ints.remove(0);
        }
        return retVal;
    }

    public final String readString() {
        String retVal;
        if (strings.size() == 0) retVal = null;
        else {
            retVal = strings.elementAt(0);
            strings.remove(0);
        }
        return retVal;
    }

    public final Vector<Integer> readIntVector() {
        Vector<Integer> retVal;
        int size = readInt();
        // A count larger than the ints left after it cannot be right, so null is returned; for
        // example, ints [2, 7, 9] read back as [7, 9], and [-1] reads back as null.
        if (size < 0 || size > ints.size()) retVal = null;
        else {
            retVal = new Vector<>();
            for (int i = 0; i < size; ++i)
                retVal.add(readInt());
        }
        return retVal;
    }

    public final <T extends Savable> T readObject() {
        T retVal;
        if (objects.size() == 0) retVal = null;
        else {
            retVal = (T) objects.elementAt(0);
            objects.remove(0);
        }
        return retVal;
    }

    public final <T extends Savable> Vector<T> readObjectVector() {
        Vector<T> retVal;
        int size = readInt();
        // Here the count is checked against the remaining objects, since the elements come from
        // the objects queue.
        if (size < 0 || size > objects.size()) retVal = null;
        else {
            retVal = new Vector<>();
            for (int i = 0; i < size; ++i)
                retVal.add(readObject());
        }
        return retVal;
    }

    public final <T extends Savable> Vector<Vector<T>> readObjectMatrix() {
        Vector<Vector<T>> retVal;
        int size = readInt();
        // Each inner vector needs at least its own count in ints, so a matrix count above the
        // remaining ints is rejected.
        if (size < 0 || size > ints.size()) retVal = null;
        else {
            retVal = new Vector<>();
            for (int i = 0; i < size; ++i)
                retVal.add(readObjectVector());
        }
        return retVal;
    }

    public final <T extends Savable> void writeObjectArray(T[] objArr) {
        if (objArr == null) {
            ints.add(-1);
        } else {
            ints.add(objArr.length);
            for (T obj : objArr) writeObject(obj);
        }
    }

    public final Channel[] readChannelArray() {
        Channel[] retVal;
        int len = readInt();
        if (len < 0 || len > objects.size()) retVal = null;
        else {
            retVal = new Channel[len];
            for (int i = 0; i < len; ++i)
                retVal[i] = (Channel) readObject();
        }
        return retVal;
    }

    public final PositionTrack[] readPositionTrackArray() {
        PositionTrack[] retVal;
        int len = readInt();
        if (len < 0 || len > objects.size()) retVal = null;
        else {
            retVal = new PositionTrack[len];
            for (int i = 0; i < len; ++i)
                retVal[i] = (PositionTrack) readObject();
        }
        return retVal;
    }
}
