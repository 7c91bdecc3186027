/*
 * Keeps exactly two shapes and switches between index 0 and index 1. Only the current shape has
 * this sequence registered as an observer. When needed, a switch also swaps the controller
 * ChainedLayer's active and draw indices and anchors the old active child to it. The handles are
 * saved in the primary section and read by the DataBuffer constructor; the shapes and the
 * controller are saved in the secondary section and restored by readFrom.
 */
package app.drawing;

import java.util.Vector;

public class PairedShapeSequence extends ShapeSequence {

    private static final String TAG = PairedShapeSequence.class.getName();

    public Shape leftShape, rightShape;
    public final PositionTrack leftHandle, rightHandle;
    public ChainedLayer controller;

    @Override
    public final void switchShape(final Shape shape) {
        // Ignores requests for the shape that is already current and for any shape other than the
        // other one of the pair.
        if (shape == shapes.elementAt(currentIndex) || shape != shapes.elementAt(1 - currentIndex)) return;
        {
            final ChainedLayer layer = controller;
            final int other = 1 - currentIndex;
            // When the target is the controller's draw index, the active child and its inner
            // segments (skipping first and last) are anchored to the controller before active and
            // draw swap.
            if (other != layer.activeIndex && other == layer.drawIndex) {
                layer.children[layer.activeIndex].setAnchor(layer);
                for (int i = 0; i < layer.segments.elementAt(layer.activeIndex).size(); i++) {
                    if (i != layer.firstIndex && i != layer.lastIndex) layer.segments.elementAt(layer.activeIndex).elementAt(i).setMapper(layer);
                }
                layer.activeIndex = other;
                layer.drawIndex = 1 - layer.activeIndex;
            }
        }
        // Moves the observer registration so that only the new current shape reports to this
        // sequence.
        shapes.elementAt(currentIndex).removeObserver(this);
        currentIndex = 1 - currentIndex;
        shapes.elementAt(currentIndex).addObserver(this);
    }

    public static Vector<Integer> createIntList() {
        return new Vector<>();
    }

    @Override
    protected final int initHandles() {
        final Vector<Integer> starts = createIntList();
        final Vector<Integer> ends = createIntList();
        starts.add(0);
        ends.add(globalData.project.canvasSize.depth);
        // Gives shape 1 a single range from frame 0 to the canvas depth. Returning 2 tells
        // trimShapes to keep two shapes.
        shapes.elementAt(1).setRanges(MiscUtils.toIntArray(starts), MiscUtils.toIntArray(ends));
        return 2;
    }

    @Override
    protected final void updateFlags(final int frame) {
        // Shape 1 is enabled at every frame; frame is not used.
        enabledFlags.set(1, true);
    }

    @Override
    public final void unlinkShapes() {
        leftShape.removeObserver(this);
        rightShape.removeObserver(this);
        shapes.elementAt(currentIndex).removeObserver(this);
    }

    @Override
    public final Layer getController() {
        return controller;
    }

    @Override
    public final void writePrimary(final DataBuffer fb) {
        super.writePrimary(fb);
        fb.writeObject(leftHandle);
        fb.writeObject(rightHandle);
    }

    public PairedShapeSequence(final DataBuffer fb) {
        super(fb);
        leftHandle = (PositionTrack) fb.readObject();
        rightHandle = (PositionTrack) fb.readObject();
    }

    @Override
    public final void writeSecondary(final DataBuffer fb) {
        super.writeSecondary(fb);
        fb.writeObject(leftShape);
        fb.writeObject(rightShape);
        fb.writeObject(controller);
    }

    @Override
    public final void readFrom(final DataBuffer fb) {
        super.readFrom(fb);
        leftShape = (Shape) fb.readObject();
        rightShape = (Shape) fb.readObject();
        controller = (ChainedLayer) fb.readObject();
    }

    @Override
    public final void onLoaded() {
        super.onLoaded();
    }

}
