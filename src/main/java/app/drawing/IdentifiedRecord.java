/*
 * Pairs an ObjectId with the object's primary and secondary UnitData and moves them through Z and
 * A in a fixed order: type id, instance id, first unit, second unit.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.A;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.io.EOFException;

public class IdentifiedRecord {
    private static final String logTag = IdentifiedRecord.class.getName();
    private static GlobalData globalData = GlobalData.getInstance();
    final ObjectId objectId;
    final UnitData firstUnit;
    final UnitData secondUnit;

    public IdentifiedRecord(ObjectId objId, UnitData unit1, UnitData unit2) {
        objectId = objId;
        firstUnit = unit1;
        secondUnit = unit2;
    }

    public final boolean save(Z wd) {
        try {
            wd.j(objectId.typeId);
            wd.j(objectId.instanceId);
        } catch (Throwable e) {
            globalData.showMessage(R.string.SaveIDOfOneSLFailed);
            return false;
        }
        // The second unit is saved only if the first succeeded.
        return firstUnit.save(wd) &&
                secondUnit.save(wd);
    }

    public static IdentifiedRecord load(A wd) throws EOFException {
        ObjectId objId;
        try {
            int typeId = wd.i();
            int instId = wd.i();
            objId = new ObjectId(typeId, instId);
        } catch (Throwable e) {
            // Only an exact EOFException is rethrown, which the loader treats as the end of the
            // records; other failures show a message and return null.
            if (e.getClass() == EOFException.class) {
                throw (EOFException) e;
            }
            globalData.showMessage(R.string.LoadIDOfOneSLFailed);
            return null;
        }
        // If the first unit fails, the second is not read; an end of stream inside a unit is
        // caught by UnitData.load and gives null, not EOFException.
        UnitData unit1 = UnitData.load(wd);
        UnitData unit2;
        return (unit1 == null ? null :
                (unit2 = UnitData.load(wd)) == null ? null :
                        new IdentifiedRecord(objId, unit1, unit2));
    }
}
