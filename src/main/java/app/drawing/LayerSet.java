/*
 * Keeps a project's shapes twice: as a flat shapes list with a parallel names list, where index i
 * of one belongs to index i of the other, and as per-layer vectors mirrored by backup layers. The
 * background colour channel is saved as primary data and everything else as secondary data, which
 * readFrom reads back in the same order. removeShape and merge keep names and shapes aligned by
 * index.
 */
package app.drawing;

import java.util.Vector;

public class LayerSet implements Savable {
    public Channel backgroundColor;
    public Vector<Vector<Shape>> layers;
    public Vector<Vector<Shape>> backupLayers;
    public LayerSet(int num_layers) {
        this.backgroundColor = new Channel(new PointListHandle(new PointList(0x00FFFFFF, 0)));

        this.layers = new Vector<Vector<Shape>>();
        this.backupLayers = new Vector<Vector<Shape>>();
        // Layer i and its backup share the same index, each starting empty.
        for (int i = 0; i < num_layers; ++i) {
            layers.add(new Vector<Shape>());
            backupLayers.add(new Vector<Shape>());
        }

        this.names = new Vector<String>();
        this.shapes = new Vector<Shape>();
    }

    /**
     * Only the background colour channel comes from the primary data. Names, shapes and both layer
     * matrices are filled in later by readFrom.
     */
    public LayerSet(DataBuffer buffer) {
        backgroundColor = (Channel) buffer.readObject();
    }

    // only the first matching layer is updated
    public final void replace(Shape before, Shape after) {
        // indexOf matches by equals, while removeShape compares references.
        for (Vector<Shape> layer: layers) {
            final int index = layer.indexOf(before);
            if (index != -1) {
                layer.set(index, after);
                break;
            }
        }
    }

    final void removeShape(Shape shape) {
        // One flat index picks both the name and the shape to drop, keeping the two lists aligned.
        final int index = indexOf(shape);
        if (index == -1) {
            return;
        }
        names.remove(index);
        shapes.remove(index);
        // Only the first identical entry across all layers is removed, then likewise for the
        // backup layers.
        for (int i = 0; i < layers.size(); i++) {
            boolean end = false;
            for (int j = 0; j < layers.elementAt(i).size(); j++) {
                if (shape == layers.elementAt(i).elementAt(j)) {
                    layers.elementAt(i).remove(j);
                    end = true;
                    break;
                }
            }
            if (end) break;
        }
        for (int i = 0; i < backupLayers.size(); i++) {
            boolean end = false;
            for (int j = 0; j < backupLayers.elementAt(i).size(); j++) {
                if (shape == backupLayers.elementAt(i).elementAt(j)) {
                    backupLayers.elementAt(i).remove(j);
                    end = true;
                    break;
                }
            }
            if (end) break;
        }
    }

    public final boolean containsName(String name) {
        return MiscUtils.containsString(names, name);
    }

    public final int indexOf(Shape shape) {
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.elementAt(i) == shape) {
                return i;
            }
        }
        return -1;
    }

    public final void merge(LayerSet b) {
        // The other set's layer vectors are appended as they are, so both sets then refer to the
        // same vectors.
        layers.addAll(b.layers);
        backupLayers.addAll(b.backupLayers);
        for (String oldname: b.names) {
            String newname = oldname;
            // A clashing name gets a numbered suffix: with "arm" and "arm-1" taken, the next is
            // "arm-2"; names added earlier in this loop count as taken.
            for (int i = 1; containsName(newname); ++i) {
                newname = oldname + "-" + i;
            }
            names.add(newname);
        }
        // Appended in the same order as the names, so each index still pairs a name with its
        // shape.
        shapes.addAll(b.shapes);
    }

    // primary variables
    @Override
    public final void writePrimary(DataBuffer buffer) {
        buffer.writeObject(backgroundColor);
    }

    // secondary variables
    public Vector<String> names;
    public Vector<Shape> shapes;
    @Override
    public final void writeSecondary(DataBuffer buffer) {
        if (names == null) {
            // -1 marks a null name list, which readFrom turns back into null; otherwise the count
            // comes before the strings.
            buffer.ints.add(Integer.valueOf(-1));
        } else {
            buffer.ints.add(Integer.valueOf(names.size()));
            for (int i = 0; i < names.size(); ++i) {
                buffer.writeString(names.elementAt(i));
            }
        }

        buffer.writeObjectVector(shapes);

        buffer.writeObjectMatrix(layers);
        buffer.writeObjectMatrix(backupLayers);
    }

    @Override
    public final void readFrom(DataBuffer buffer) {
        final int numNames = buffer.readInt();
        if (numNames == -1) {
            names = null;
        } else {
            names = new Vector<String>();
            for (int i = 0; i < numNames; ++i) {
                names.add(buffer.readString());
            }
        }

        shapes = buffer.readObjectVector();

        layers = buffer.readObjectMatrix();
        backupLayers = buffer.readObjectMatrix();
    }

    @Override
    public final void onLoaded() { }

    // non-saved variables
    public CircleShape owner = null;
}
