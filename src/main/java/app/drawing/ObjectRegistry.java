/*
 * Creates saved objects of one type through their DataBuffer constructor and records each against
 * its ObjectId in two tables, one per lookup direction.
 */
package app.drawing;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class ObjectRegistry <T extends Savable> {
    private final String className = ObjectRegistry.class.getName();
    final Hashtable<T, ObjectId> idByObject = new Hashtable<T, ObjectId>(90);
    final Hashtable<ObjectId, T> objectById = new Hashtable<ObjectId, T>(90);
    public final Class<T> type;
    public final int classNumber;
    private Constructor<T> constructor;
    public ObjectRegistry(Class<T> type, int classNumber) {
        this.type = type;
        this.classNumber = classNumber;

        Class<?>[] parameters = { DataBuffer.class };
        try {
            // Without a public DataBuffer constructor, constructor stays null and every create
            // call returns null.
            constructor = type.getConstructor(parameters);
        } catch (NoSuchMethodException e) {
        }
    }

    public final T create(ObjectState info) {
        T object = null;
        try {
            // Built from the primary data only; any exception is swallowed.
            object = constructor.newInstance(info.primaryData);
            idByObject.put(object, info.objectId);
            objectById.put(info.objectId, object);
        } catch (Throwable e) {
        }
        return object;
    }
}
