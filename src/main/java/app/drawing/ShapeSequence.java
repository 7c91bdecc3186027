/*
 * Base for a group of shapes that start from one shape and share its channels. The constructor
 * records that shape together with its color and alpha channel lists. appendShapes adds 11 more
 * shapes built by the controller layer and registers each one in the project's layer set.
 * trimShapes later cuts the list back to the count that initHandles returns, and selectIndex
 * applies the per-shape enabledFlags. Subclasses decide how switching, flag updates and handle
 * setup work.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Vector;

public abstract class ShapeSequence implements Savable {

    private static final String TAG = ShapeSequence.class.getName();
    protected static final GlobalData globalData = GlobalData.getInstance();

    protected Vector<Shape> shapes;
    /**
     * Index i holds shape i's color channels, and endHandleLists holds its alpha channels. Both
     * lists stay aligned with shapes.
     */
    protected Vector<Vector<Channel>> startHandleLists;
    protected Vector<Vector<Channel>> endHandleLists;
    /**
     * Not saved to the DataBuffer; onLoaded rebuilds it with every flag set to true.
     */
    protected Vector<Boolean> enabledFlags;

    protected int currentIndex;

    public ShapeSequence(final Shape shape) {
        shapes = new Vector<>();
        shapes.add(shape);
        currentIndex = 0;
        shape.addLink(this);
        startHandleLists = new Vector<>();
        startHandleLists.add(shape.getColorChannels());
        endHandleLists = new Vector<>();
        endHandleLists.add(shape.getAlphaChannels());
        enabledFlags = new Vector<>();
        enabledFlags.add(true);
    }

    protected final void appendShapes() {
        // Always adds 11 shapes, so starting from the constructor's single shape, one call leaves
        // 12.
        for (int i = 0; i < 11; i++) {
            startHandleLists.add(new Vector<>());
            for (int j = 0; j < startHandleLists.firstElement().size(); j++) {
                final PointList points = startHandleLists.firstElement().elementAt(j).asPointList();
                // Each color or alpha channel gets a new Channel that wraps the first shape's
                // PointList in a PointListHandle. The other channels are passed as the first
                // shape's own objects.
                final Channel channel = new Channel(new PointListHandle(points));
                startHandleLists.lastElement().add(channel);
            }
            endHandleLists.add(new Vector<>());
            for (int j = 0; j < endHandleLists.firstElement().size(); j++) {
                final PointList points = endHandleLists.firstElement().elementAt(j).asPointList();
                final Channel channel = new Channel(new PointListHandle(points));
                endHandleLists.lastElement().add(channel);
            }

            Shape shape = getController().createNode(startHandleLists.lastElement(),endHandleLists.lastElement(),shapes.firstElement().getOtherChannels());
            shape.addLink(this);
            shapes.add(shape);
            enabledFlags.add(true);

            String name;
            do {
                // Asks for names until one is not already in the layer set; this works because
                // each getDisplayName call changes the suffix.
                name = shapes.firstElement().getDisplayName();
            } while (globalData.project.layers.containsName(name));
            final int layer = globalData.settings.currentLayer;
            final LayerSet layers = globalData.project.layers;
            // mode (the 1-based layer) must be at least 1. names and shapes grow together to stay
            // index-aligned.
            layers.backupLayers.elementAt(layer - 1).add(shape);
            layers.names.add(name);
            layers.shapes.add(shape);
        }
    }

    public final Shape getCurrentShape() {
        return shapes.elementAt(currentIndex);
    }

    public final void selectIndex(final int index) {
        // index is passed to updateFlags as a frame. Shape 0's enabled field is never changed
        // here.
        updateFlags(index);
        for (int i = 1; i < shapes.size(); i++) shapes.elementAt(i).enabled = enabledFlags.elementAt(i);
    }

    public final void trimShapes() {
        final int count = initHandles();
        int trimCount = shapes.size() - count;
        // True when currentIndex would fall among the removed shapes. In that case, trimming stops
        // at the first shape whose commit returns true.
        if (currentIndex > shapes.size() - 1 - trimCount) {
            // trim no further than the first committed shape; nothing if none is committed
            int limit = 0;
            for (int i = 0; i < shapes.size(); i++) {
                if (true == shapes.elementAt(i).commit()) {
                    // For example, with 12 shapes and the first commit at i=3, the limit is 8,
                    // which leaves shapes 0 to 3.
                    limit = shapes.size() - 1 - i;
                    if (limit > trimCount) limit = trimCount;
                    break;
                }
            }
            trimCount = limit;
        }
        // Removes from the end, dropping each shape's handle lists and flag together so the lists
        // stay aligned; the controller is reset before each removal.
        for (int i = 0; i < trimCount; i++) {
            startHandleLists.remove(startHandleLists.size() - 1);
            endHandleLists.remove(endHandleLists.size() - 1);
            getController().reset();
            globalData.project.removeShape(shapes.lastElement(), this);
            shapes.remove(shapes.size() - 1);
            enabledFlags.remove(enabledFlags.size() - 1);
        }
        globalData.settings.menuView = null;
    }

    public final Vector<Shape> getShapes() {
        return shapes;
    }

    @Override
    public void writePrimary(final DataBuffer fb) {
    }

    /**
     * Fields stay null until readFrom fills them, and onLoaded then rebuilds enabledFlags.
     */
    public ShapeSequence(final DataBuffer fb) {
    }

    @Override
    public void writeSecondary(final DataBuffer fb) {
        // This write order must match readFrom.
        fb.writeInt(currentIndex);
        fb.writeObjectVector(shapes);
        fb.writeObjectMatrix(startHandleLists);
        fb.writeObjectMatrix(endHandleLists);
    }

    @Override
    public void readFrom(final DataBuffer fb) {
        currentIndex = fb.readInt();
        shapes = fb.readObjectVector();
        startHandleLists = fb.readObjectMatrix();
        endHandleLists = fb.readObjectMatrix();
    }

    @Override
    public void onLoaded() {
        enabledFlags = new Vector<>();
        for (int i = 0; i < shapes.size(); i++) enabledFlags.add(true);
    }

    public abstract void switchShape(final Shape shape);

    protected abstract void updateFlags(final int frame);

    protected abstract int initHandles();

    public abstract void unlinkShapes();

    public abstract Layer getController();

}
