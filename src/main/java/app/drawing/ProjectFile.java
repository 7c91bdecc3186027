/*
 * Saves a graph of Savable objects to a stream and rebuilds it. Saving writes a version number,
 * collects every object reachable from the root, then writes one IdentifiedRecord per object, root
 * first. Loading reads records until the stream ends, creates each object from its primary data
 * once its primary references resolve, applies secondary data the same way, calls onLoaded on all
 * objects and returns the root. ClassRegistry is initialised at the start of each run and shut
 * down before every later return.
 */
package app.drawing;

import android.os.SystemClock;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.A;
import cn.en.personal.ypt.TinyCreator.jni.Z;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectFile {
    public static int fileVersion;
    /**
     * totalCount and currentIndex report save progress; loadCount, loadedCount and repairedCount
     * report how many records were read, created and given their secondary data.
     */
    public static int totalCount;
    public static int currentIndex;
    public static int loadCount;
    public static int loadedCount;
    public static int repairedCount;
    public static boolean saveInProgress = false;
    public static boolean saveSucceeded = false;
    public static boolean loadInProgress = false;
    public static boolean loadSucceeded = false;
    private static final String logTag = ProjectFile.class.getName();

    public static boolean save(Savable rootObject, DataOutputStream dos) {
        GlobalData globalData = GlobalData.getInstance();
        try {
            // The version goes first so that load can refuse files written in a newer format.
            dos.writeInt(1);
        } catch (IOException e) {
            globalData.showMessage(R.string.SaveBDFileFailed);
            saveSucceeded = false;
            return false;
        }
        // The mask keeps the low 32 bits of the uptime before the int cast.
        Z nativeWatchdog = new Z(globalData, globalData.uiHandler, dos, (int) (SystemClock.uptimeMillis() & 4294967295L));
        ClassRegistry.init();
        ObjectState objState = new ObjectState();
        List<Savable> objList = new ArrayList<>(300);
        Set<Savable> objSet = new HashSet<>();
        objList.add(rootObject);
        objSet.add(rootObject);
        // gather every object reachable from the root
        for (int i = 0; i <= objList.size() - 1; ++i) {
            objState.reset();
            Savable savable = objList.get(i);
            savable.writePrimary(objState.primaryData);
            savable.writeSecondary(objState.secondaryData);
            objState.primaryData.collectObjects(objList, objSet);
            objState.secondaryData.collectObjects(objList, objSet);
        }
        currentIndex = 0;
        totalCount = objList.size();
        saveInProgress = true;
        while (true) {
            if (currentIndex >= totalCount) {
                ClassRegistry.shutdown();
                saveSucceeded = true;
                nativeWatchdog.z();
                return true;
            }
            objState.reset();
            // Ids come from ClassRegistry.idOf here and inside toUnit, so each object keeps one id
            // for the whole save, and the root is written first.
            objState.objectId = ClassRegistry.idOf(objList.get(currentIndex));
            Savable savable = objList.get(currentIndex);
            savable.writePrimary(objState.primaryData);
            savable.writeSecondary(objState.secondaryData);
            IdentifiedRecord idRecord = new IdentifiedRecord(objState.objectId, objState.primaryData.toUnit(), objState.secondaryData.toUnit());
            // A record that fails to save ends the whole save with false.
            if (!idRecord.save(nativeWatchdog)) {
                break;
            }
            currentIndex++;
        }
        ClassRegistry.shutdown();
        saveSucceeded = false;
        nativeWatchdog.z();
        return false;
    }

    public static Savable load(DataInputStream dis) {
        GlobalData globalData = GlobalData.getInstance();
        try {
            fileVersion = dis.readInt();
        } catch (IOException e) {
            globalData.showMessage(R.string.LoadBDFileFailed);
            loadSucceeded = false;
            return null;
        }
        // Versions of 1 or lower are read with this record format; anything higher is refused.
        if (fileVersion <= 1) {
            A wd = new A(globalData, globalData.uiHandler, dis);
            ClassRegistry.init();

            List<IdentifiedRecord> idRecords = new ArrayList<>();
            // Records are read until IdentifiedRecord.load throws EOFException, and a null record
            // means a read failed, which aborts the load.
            while (true) {
                IdentifiedRecord record;
                try {
                    record = IdentifiedRecord.load(wd);
                } catch (EOFException e) {
                    // end of stream: every record has been read
                    if (idRecords.isEmpty()) {
                        globalData.showMessage(R.string.AllSLInfoREFAndIDsIsEmptyWhenLoading);
                        ClassRegistry.shutdown();
                        wd.z();
                        loadSucceeded = false;
                        return null;
                    }
                    loadCount = idRecords.size();
                    loadedCount = 0;
                    repairedCount = 0;
                    loadInProgress = true;
                    // loadedObjects[i] is the object for idRecords[i]; index 0 is the root because
                    // save writes it first.
                    Savable[] loadedObjects = new Savable[idRecords.size()];
                    boolean loadProgressed;
                    // create objects whose primary references resolve, pass after pass
                    do {
                        // Reached once every record has an object, because the loop condition
                        // below also repeats when loadedCount equals the record count.
                        if (loadedCount >= idRecords.size()) {
                            boolean[] repaired = new boolean[loadedObjects.length];
                            Arrays.fill(repaired, false);
                            boolean repairProgressed;
                            // then fill in the secondary data once its references resolve
                            do {
                                if (repairedCount >= idRecords.size()) {
                                    // onLoaded runs only after every object has both its primary
                                    // and its secondary data.
                                    for (Savable obj : loadedObjects) obj.onLoaded();
                                    ClassRegistry.shutdown();
                                    wd.z();
                                    loadSucceeded = true;
                                    return loadedObjects[0];
                                }
                                repairProgressed = false;
                                // Walks from the last record down; once a record's secondary data
                                // is applied, the record is nulled and marked in repaired so it is
                                // not read again.
                                for (int recIndex = idRecords.size() - 1; recIndex >= 0; recIndex--) {
                                    if (!repaired[recIndex] && idRecords.get(recIndex).secondUnit.allRefsResolved()) {
                                        DataBuffer data = idRecords.get(recIndex).secondUnit.toBuffer();
                                        loadedObjects[recIndex].readFrom(data);
                                        repaired[recIndex] = true;
                                        repairedCount++;
                                        idRecords.set(recIndex, null);
                                        repairProgressed = true;
                                    }
                                }
                            } while (repairProgressed || repairedCount >= idRecords.size());
                            // A full pass applied nothing while some records remain, so their
                            // references can never resolve.
                            globalData.showMessage(R.string.SomeSLsWillNeverBeRepaired);
                            ClassRegistry.shutdown();
                            wd.z();
                            loadSucceeded = false;
                            return null;
                        }

                        loadProgressed = false;
                        // Every object except the root was appended after an object that refers to
                        // it, so walking from the end tends to create referenced objects before
                        // their referrers. Records in a cycle of primary references each wait for
                        // another, so none is created and the load fails.
                        for (int recIndex = idRecords.size() - 1; recIndex >= 0; recIndex--) {
                            if (loadedObjects[recIndex] == null) {
                                IdentifiedRecord idRec = idRecords.get(recIndex);
                                if (idRec.firstUnit.allRefsResolved()) {
                                    ObjectState objState = new ObjectState();
                                    objState.objectId = idRec.objectId;
                                    objState.primaryData = idRec.firstUnit.toBuffer();
                                    // The registry builds the object from its type number and
                                    // primary buffer; a null result aborts the whole load.
                                    Savable newObj = ClassRegistry.createObject(objState);
                                    if (newObj == null) {
                                        globalData.showMessage(R.string.CreatedOneNullSLWhenLoading);
                                        ClassRegistry.shutdown();
                                        wd.z();
                                        loadSucceeded = false;
                                        return null;
                                    }
                                    loadedObjects[recIndex] = newObj;
                                    loadedCount++;
                                    loadProgressed = true;
                                }
                            }
                        }
                    } while (loadProgressed || loadedCount >= idRecords.size());
                    // A full pass created nothing while some records still have no object.
                    globalData.showMessage(R.string.SomeSLsWillNeverBeCreated);
                    ClassRegistry.shutdown();
                    wd.z();
                    loadSucceeded = false;
                    return null;
                }
                if (record == null) {
                    ClassRegistry.shutdown();
                    wd.z();
                    loadSucceeded = false;
                    return null;
                }
                idRecords.add(record);
            }
        } else {
            globalData.showMessage(R.string.LoadBDFileFailedTheBDFileVersionIsHigherThanCurrentSoftwareVersionPleaseInstallTheLatestSoftware);
            loadSucceeded = false;
            return null;
        }
    }
}
