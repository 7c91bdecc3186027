/*
 * Links a Savable to its ObjectId: built from an object when saving, which gives it an id, or from
 * an id when loading, with the object filled in later.
 */
package app.drawing;

public class ObjectRef {
    private final String logTag = ObjectRef.class.getName();
    Savable object = null;
    public final ObjectId id;

    public ObjectRef(Savable savable) {
        object = savable;
        if (object == null) {
            id = new ObjectId(-1, -1);
        } else {
            id = ClassRegistry.idOf(object);
        }
    }

    public ObjectRef(ObjectId objId) {
        id = objId;
    }
}
