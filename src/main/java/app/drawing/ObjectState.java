/*
 * Holds one object's id and its primary and secondary data buffers.
 */
package app.drawing;

public final class ObjectState {
    public ObjectId objectId = null;
    public DataBuffer primaryData = new DataBuffer();
    public DataBuffer secondaryData = new DataBuffer();

    public final void reset() {
        objectId = null;
        // Fresh buffers are made instead of clearing the old ones, because units built by toUnit
        // keep the old vectors.
        primaryData = new DataBuffer();
        secondaryData = new DataBuffer();
    }
}
