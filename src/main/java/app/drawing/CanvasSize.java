/*
 * Holds a canvas's height, width and depth and saves them as secondary data only; the DataBuffer
 * constructor leaves all three at 0 until readFrom fills them.
 */
package app.drawing;

public class CanvasSize implements Savable {
    public int height, width, depth;
    public CanvasSize(int height, int width, int depth) {
        this.height = height;
        this.width = width;
        this.depth = depth;
    }

    public CanvasSize(CanvasSize other) {
        this.height = other.height;
        this.width = other.width;
        this.depth = other.depth;
    }

    // primary variables
    @Override
    public final void writePrimary(DataBuffer buffer) { }

    public CanvasSize(DataBuffer buffer) { }

    // secondary variables
    @Override
    public final void writeSecondary(DataBuffer buffer) {
        // Written width first, then height, then depth; readFrom must read them back in this same
        // order.
        buffer.writeInt(width);
        buffer.writeInt(height);
        buffer.writeInt(depth);
    }

    @Override
    public final void readFrom(DataBuffer buffer) {
        width = buffer.readInt();
        height = buffer.readInt();
        depth = buffer.readInt();
    }

    @Override
    public final void onLoaded() { }
}
