/*
 * An immutable pair of type number and instance number with value equality, used as a map key;
 * (-1, -1) marks a null reference.
 */
package app.drawing;

public class ObjectId {
    private final String logTag = ObjectId.class.getName();
    public final int typeId;
    public final int instanceId;

    public ObjectId(int typeId, int instanceId) {
        this.typeId = typeId;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == ObjectId.class &&
                (this.instanceId == ((ObjectId) obj).instanceId &&
                        this.typeId == ((ObjectId) obj).typeId);
    }

    @Override
    public int hashCode() {
        // (3, 5) hashes to (3 << 24) + 5 = 50331653; instance numbers of 2^24 or more share hashes
        // with the next type, and equals still tells them apart.
        return (this.typeId << 24) + this.instanceId;
    }
}
