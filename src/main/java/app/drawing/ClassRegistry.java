/*
 * Maps each Savable class to a numeric type id and keeps, per type, two-way maps between live
 * objects and their ObjectIds. init builds the table and two indexes, one by exact class and one
 * by number, and must run before idOf, objectOf or createObject. shutdown empties every map, so
 * ids start again from 1 after the next init. Saving uses idOf to number objects, and loading uses
 * objectOf and createObject to rebuild them and look them up.
 */
package app.drawing;

import java.util.HashMap;
import java.util.Map;

public class ClassRegistry {
    private static ObjectRegistry[] registry;
    private static Map<Class<? extends  Savable>, ObjectRegistry> classIndex;
    private static Map<Integer, ObjectRegistry> idIndex;
    private static final String logTag = ClassRegistry.class.getName();
    private static boolean initialized = false;

    public static void init() {
        // Repeated init calls keep the existing maps and the ids already handed out.
        if (initialized) return;
        initialized = true;
        registry = new ObjectRegistry[]{
                new ObjectRegistry<PointList>(PointList.class, 1),
                new ObjectRegistry<InterpolatedCurveHandle>(InterpolatedCurveHandle.class, 2),
                new ObjectRegistry<Channel>(Channel.class, 3),
                new ObjectRegistry<PositionTrack>(PositionTrack.class, 4),
                new ObjectRegistry<LineShape>(LineShape.class, 5),
                new ObjectRegistry<CubicBezierSequence>(CubicBezierSequence.class, 6),
                new ObjectRegistry<PairedShapeSequence>(PairedShapeSequence.class, 7),
                new ObjectRegistry<SpacingLayer>(SpacingLayer.class, 8),
                new ObjectRegistry<ChainedLayer>(ChainedLayer.class, 9),
                new ObjectRegistry<ShapeChain>(ShapeChain.class, 10),
                new ObjectRegistry<PointListHandle>(PointListHandle.class, 11),
                new ObjectRegistry<LayerSet>(LayerSet.class, 12),
                new ObjectRegistry<CanvasSize>(CanvasSize.class, 13),
                new ObjectRegistry<SoundInfo>(SoundInfo.class, 14),
                new ObjectRegistry<TraceProject>(TraceProject.class, 15),
                new ObjectRegistry<CircleShape>(CircleShape.class, 16),
                new ObjectRegistry<CurveShape>(CurveShape.class, 17),
        };
        classIndex = new HashMap<>();
        // Keyed by exact runtime class, so a subclass of a listed type finds no entry.
        for (ObjectRegistry<? extends Savable> item : registry) classIndex.put(item.type, item);
        idIndex = new HashMap<>();
        for (ObjectRegistry item : registry) idIndex.put(item.classNumber, item);
    }

    public static void shutdown() {
        if (!initialized) return;
        initialized = false;
        for (ObjectRegistry reg : registry) {
            reg.idByObject.clear();
            reg.objectById.clear();
        }
        classIndex.clear();
        idIndex.clear();
        registry = null;
        classIndex = null;
        idIndex = null;
    }

    public static ObjectId idOf(Savable object) {
        ObjectId id;
        try {
            // A class with no entry gives a null reg; the resulting exception is caught and the
            // method returns null.
            ObjectRegistry reg = classIndex.get(object.getClass());
            if ((id = (ObjectId) reg.idByObject.get(object)) == null) {
                // Instance ids count from 1 within each type: the first LineShape seen gets (5, 1)
                // and the second gets (5, 2), while a repeat call for the same object returns its
                // stored id.
                id = new ObjectId(reg.classNumber, reg.idByObject.size() + 1);
                reg.idByObject.put(object, id);
                reg.objectById.put(id, object);
            }
        } catch (Throwable e) {
            new StringBuilder().append("error! can not getIDByObject:").append(object.getClass().getName());
            id = null;
        }
        return id;
    }

    public static Savable objectOf(ObjectId id) {
        try {
            // Any failure, such as an unknown type number, yields null rather than an exception.
            return (Savable) idIndex.get(id.typeId).objectById.get(id);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Savable createObject(ObjectState state) {
        try {
            // Creation goes to the ObjectRegistry for the id's type number, and any failure there
            // returns null.
            return idIndex.get(state.objectId.typeId).create(state);
        } catch (Throwable e) {
            return null;
        }
    }
}
