/*
 * Contract for objects the project file can save, recreate, complete and notify.
 */
package app.drawing;

public interface Savable {
    void onLoaded();

    void writePrimary(DataBuffer primaryData);

    void writeSecondary(DataBuffer secondaryData);

    void readFrom(DataBuffer dataBuffer);
}
