/*
 * Ties a project's canvas size, layer set and optional sound together, saves them as secondary
 * data and rebuilds them in readFrom, with onLoaded restoring the global data link. initMedia must
 * run before renderer or sound is used, as neither is saved nor made by a constructor. Renderer
 * paints a frame as background colour, imported image, layers from last to first, then the
 * selected owner on top; addShape and removeShape keep the layer set's flat and per-layer lists in
 * step.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class TraceProject implements Savable {
    private final String className = TraceProject.class.getName();
    private GlobalData globalData;
    public CanvasSize canvasSize;
    public LayerSet layers;
    public SoundInfo soundInfo;

    public TraceProject(CanvasSize canvasSize, SoundInfo soundInfo) {
        globalData = GlobalData.getInstance();
        // The inputs are copied, so later changes by the caller do not reach the project.
        this.canvasSize = new CanvasSize(canvasSize);
        if (soundInfo != null)
            this.soundInfo = new SoundInfo(soundInfo);
        else
            this.soundInfo = null;
        // Three layers, numbered 1 to 3 by addShape and the visibility flags.
        layers = new LayerSet(3);
    }

    /**
     * Leaves every field null; readFrom and onLoaded fill them.
     */
    public TraceProject(DataBuffer buffer) {
    }

    public final void initMedia() {
        renderer = new Renderer();

        sound = new SoundPlayer();
    }

    public final SoundInfo copySound() {
        return soundInfo == null ? null : new SoundInfo(soundInfo);
    }

    public final class Renderer {
        /**
         * Held weakly so the offscreen buffer can be reclaimed between renders and rebuilt on
         * demand.
         */
        private WeakReference<Bitmap> cachedBitmap = new WeakReference<Bitmap>(null);
        private WeakReference<Canvas> cachedCanvas = new WeakReference<Canvas>(null);
        public ImageLayer background = new ImageLayer(canvasSize.width, canvasSize.height);

        public final synchronized void draw(int frame, Canvas canvas) {
            canvas.save();
            // The clip hides drawing outside the canvas; restore at the end undoes both save and
            // clip.
            canvas.clipRect(0, 0, canvasSize.width, canvasSize.height);

            // notify listeners
            if (globalData.settings.menuView != null) globalData.settings.menuView.selectIndex(frame);

            // canvas background color
            canvas.drawColor(layers.backgroundColor.valueAt(frame) | 0xFF000000);

            // imported background image
            background.draw(canvas);

            // non-selected layers
            Vector<Vector<Shape>> layerList = layers.layers;
            {
                // draw from the last layer to the first, so lower indices end up on top
                for (int j = layerList.size()-1; j >= 0; --j) {
                    // Flags are indexed by 1-based layer number, so vector index j uses flag j +
                    // 1.
                    if (globalData.settings.layerVisible[j + 1]) {
                        for (int k = 0; k < layerList.elementAt(j).size(); ++k)
                            layerList.elementAt(j).elementAt(k).draw(frame, canvas);
                    }
                }
            }

            // selected items
            if (layers.owner != null) {
                // Drawn last, on top of every layer.
                layers.owner.draw(frame, canvas);
            }

            canvas.restore();
        }

        /** Renders all layers regardless of visibility, without the action owner. */
        public final synchronized void drawLayers(int frame, Canvas canvas) {
            canvas.save();
            canvas.clipRect(0, 0, canvasSize.width, canvasSize.height);

            // canvas background color
            canvas.drawColor(layers.backgroundColor.valueAt(frame) | 0xFF000000);

            // imported background image
            background.draw(canvas);

            // non-selected layers
            Vector<Vector<Shape>> layerList = layers.layers;
            {
                // draw from the last layer to the first, so lower indices end up on top
                for (int j = layerList.size()-1; j >= 0; --j) {
                    for (int k = 0; k < layerList.elementAt(j).size(); ++k)
                        layerList.elementAt(j).elementAt(k).draw(frame, canvas);
                }
            }

            canvas.restore();
        }

        public final synchronized Bitmap render(int frame) {
            Bitmap bitmap = cachedBitmap.get();
            Canvas canvas = cachedCanvas.get();
            if (bitmap == null || canvas == null) {
                // A new buffer of canvas size is made only when either cached object has been
                // collected.
                bitmap = Bitmap.createBitmap(canvasSize.width, canvasSize.height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                cachedBitmap = new WeakReference<Bitmap>(bitmap);
                cachedCanvas = new WeakReference<Canvas>(canvas);
            }
            // The OR sets the alpha byte so the fill is opaque; erasing replaces the previous
            // frame, and neither the background image nor the owner is drawn here.
            bitmap.eraseColor(layers.backgroundColor.valueAt(frame) | 0xFF000000);
            Vector<Vector<Shape>> layerList = layers.layers;
                // draw from the last layer to the first, so lower indices end up on top
                for (int j = layerList.size()-1; j >= 0; --j) {
                    for (int k = 0; k < layerList.elementAt(j).size(); ++k)
                        layerList.elementAt(j).elementAt(k).draw(frame, canvas);
                }
            // While cached, the same bitmap comes back from the next call, so a caller keeping a
            // frame must copy it first.
            return bitmap;
        }
    }
    public Renderer renderer;

    public final class SoundPlayer {
        public MediaPlayer player;
        SoundPlayer() {
            if (soundInfo != null) {
                player = new MediaPlayer();
                FileInputStream in = null;
                try {
                    File soundFile = new File(globalData.pathProvider.getMusicDir() + File.separator + soundInfo.fileName);
                    in = new FileInputStream(soundFile);
                    player.setDataSource(in.getFD());
                    player.prepare();
                } catch (Throwable e) {
                    player.release();
                    player = null;
                } finally {
                    MiscUtils.closeQuietly(in);
                }
                // a failed load has already released the player
                if (player != null && -1 == player.getDuration()) {
                    // A player reporting a duration of -1 is also released and dropped.
                    player.release();
                    player = null;
                }
            }
            else
                player = null;
        }

        public final void pause() {
            if (player != null) {
                if (player.isPlaying())
                    player.pause();
            }
        }
    }
    public SoundPlayer sound;

    // primary variables
    @Override
    public final void writePrimary(DataBuffer buffer) { }

    // secondary variables
    @Override
    public final void writeSecondary(DataBuffer buffer) {
        // canvasSize, layers, then soundInfo; readFrom reads them back in this order.
        buffer.writeObject(canvasSize);
        buffer.writeObject(layers);
        buffer.writeObject(soundInfo);
    }

    @Override
    public final void readFrom(DataBuffer buffer) {
        canvasSize = (CanvasSize) buffer.readObject();
        layers = (LayerSet) buffer.readObject();
        soundInfo = (SoundInfo) buffer.readObject();
    }

    @Override
    public final void onLoaded() {
        // The DataBuffer constructor leaves globalData null, so it is set again once loading ends.
        globalData = GlobalData.getInstance();
    }

    public final void addShape(int layer, Shape shape, String name) {
        // Without a listener every shape is accepted; a listener can veto a shape and is told
        // after insertion.
        if (listener != null ? listener.accept(shape) : true) {
            // layer is 1-based; the shape goes into the live layer, its backup and the flat lists,
            // with name and shape appended together to keep their indexes paired.
            layers.layers.elementAt(layer-1).add(shape);
            layers.backupLayers.elementAt(layer-1).add(shape);
            layers.names.add(name);
            layers.shapes.add(shape);
            if (listener != null) {
                listener.onAdded(shape);
            }
        }
    }

    public final void removeShape(Shape shape, ShapeSequence triggerToIgnore) {
        LayerSet layerSet = this.layers;
        if (shape == null) {
            return;
        }
        Vector<Shape> shapes = new Vector<Shape>();
        Vector<ShapeSequence> triggers = new Vector<ShapeSequence>();
        shapes.add(shape);
        // Repeats until a pass gathers no new shape, collecting the triggers linked to gathered
        // shapes, except triggerToIgnore, then their shapes: if S links to T holding S and U, and
        // U to T2 holding V, the passes gather S, U and V with T and T2.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 0; i < shapes.size(); ++i) {
                Vector<ShapeSequence> linked = shapes.elementAt(i).listConnections();
                for (int j = 0; j < linked.size(); ++j) {
                    if (linked.elementAt(j) != triggerToIgnore)
                        MiscUtils.addUnique(triggers, linked.elementAt(j));
                }
            }
            for (int i = 0; i < triggers.size(); ++i) {
                Vector<Shape> linked = triggers.elementAt(i).getShapes();
                for (int j = 0; j < linked.size(); ++j) {
                    // A true result from addUnique marks a new shape and asks for another pass.
                    if (MiscUtils.addUnique(shapes, linked.elementAt(j)))
                        changed = true;
                }
            }
        }
        // Triggers are unlinked before any shape is removed.
        for (ShapeSequence trigger: triggers) {
            trigger.unlinkShapes();
        }
        for (Shape shapeToRemove: shapes) {
            layerSet.removeShape(shapeToRemove);
        }
    }

    // non-saved variables
    public interface ShapeListener {
        public void onAdded(Shape shape);
        public boolean accept(Shape shape);
    }
    public ShapeListener listener = null;
}
