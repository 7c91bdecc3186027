/*
 * Names a sound file with a start and end position and saves all three as secondary data; the
 * DataBuffer constructor leaves them unset until readFrom fills them.
 */
package app.drawing;

public class SoundInfo implements Savable {
    public String fileName;
    public int startPos, endPos;
    public SoundInfo(String fileName, int startPos, int endPos) {
        this.fileName = fileName;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public SoundInfo(SoundInfo other) {
        this.fileName = other.fileName;
        this.startPos = other.startPos;
        this.endPos = other.endPos;
    }

    // primary variables
    @Override
    public final void writePrimary(DataBuffer buffer) { }

    public SoundInfo(DataBuffer buffer) { }

    // secondary variables
    @Override
    public final void writeSecondary(DataBuffer buffer) {
        // File name, start, then end; readFrom reads them back in this order.
        buffer.writeString(fileName);
        buffer.writeInt(startPos);
        buffer.writeInt(endPos);
    }

    @Override
    public final void readFrom(DataBuffer buffer) {
        fileName = buffer.readString();
        startPos = buffer.readInt();
        endPos = buffer.readInt();
    }

    @Override
    public final void onLoaded() { }
}
