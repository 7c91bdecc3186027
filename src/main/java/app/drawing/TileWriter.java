package app.drawing;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Animated GIF encoder. The header, the frames and the trailer may each go to another stream, so
 * the pieces can be kept in separate files and joined later. The first frame a writer writes also
 * carries the screen size, the palette and the endless-loop block; later frames carry only their
 * delay and image. Colours map to the nearest entry of a fixed palette: a 6x6x6 colour cube and
 * 40 greys. Write errors are swallowed.
 */
public final class TileWriter {

    private static final byte[] PALETTE = new byte[768];
    static {
        for (int i = 0; i < 256; i++) {
            int grey = (i - 216) * 255 / 39;
            PALETTE[3 * i] = (byte) (i < 216 ? i / 36 * 51 : grey);
            PALETTE[3 * i + 1] = (byte) (i < 216 ? i / 6 % 6 * 51 : grey);
            PALETTE[3 * i + 2] = (byte) (i < 216 ? i % 6 * 51 : grey);
        }
    }

    private OutputStream out;
    private boolean ownStream;
    private boolean started;
    private int delay; // in 1/100 s

    // LZW state
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int bits;
    private int bitCount;
    private int codeSize;
    private int nextCode;

    public void open(String path) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            ownStream = true;
        } catch (Exception e) {
        }
    }

    public void init() {
        writeHeader(out);
    }

    public void setDelay(int ms) {
        delay = Math.round(ms / 10f);
    }

    public void writeHeader(OutputStream os) {
        out = os;
        write(new byte[] {'G', 'I', 'F', '8', '9', 'a'});
    }

    /** Later pieces go to os. */
    public void setOutput(OutputStream os) {
        out = os;
    }

    public void addFrame(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (!started) {
            started = true;
            // logical screen, global palette of 256 entries, NETSCAPE2.0 loop forever
            b.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) 0xF7, 0, 0}, 0, 7);
            b.write(PALETTE, 0, 768);
            b.write(new byte[] {0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0}, 0, 19);
        }
        // graphic control extension with the delay, then the image descriptor
        b.write(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0,
                0x2C, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0}, 0, 18);
        int lastColour = ~argb[0];
        int index = 0;
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            if (argb[i] != lastColour) {
                lastColour = argb[i];
                index = nearest(lastColour);
            }
            pixels[i] = (byte) index;
        }
        b.write(8);
        byte[] lzw = compress(pixels);
        for (int i = 0; i < lzw.length; i += 255) {
            b.write(Math.min(255, lzw.length - i));
            b.write(lzw, i, Math.min(255, lzw.length - i));
        }
        b.write(0);
        write(b.toByteArray());
    }

    public void finish() {
        write(new byte[] {0x3B});
        try {
            out.flush();
            if (ownStream) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    private void write(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (Exception e) {
        }
    }

    private static int nearest(int c) {
        int r = c >> 16 & 0xFF;
        int g = c >> 8 & 0xFF;
        int b = c & 0xFF;
        int cube = (r + 25) / 51 * 36 + (g + 25) / 51 * 6 + (b + 25) / 51;
        int grey = 216 + ((r + g + b) * 39 + 382) / 765;
        return distance(c, cube) <= distance(c, grey) ? cube : grey;
    }

    private static int distance(int c, int i) {
        int dr = (c >> 16 & 0xFF) - (PALETTE[3 * i] & 0xFF);
        int dg = (c >> 8 & 0xFF) - (PALETTE[3 * i + 1] & 0xFF);
        int db = (c & 0xFF) - (PALETTE[3 * i + 2] & 0xFF);
        return dr * dr + dg * dg + db * db;
    }

    /** Variable-length LZW with 8-bit roots: code 256 clears the table, 257 ends the data. */
    private byte[] compress(byte[] pixels) {
        final int size = 8191;
        int[] keys = new int[size];
        int[] codes = new int[size];
        Arrays.fill(keys, -1);
        data.reset();
        bits = 0;
        bitCount = 0;
        codeSize = 9;
        nextCode = 258;
        emit(256);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int key = prefix << 8 | pixels[i] & 0xFF;
            int slot = key % size;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) % size;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            emit(prefix);
            if (nextCode < 4096) {
                keys[slot] = key;
                codes[slot] = nextCode++;
            } else {
                emit(256);
                Arrays.fill(keys, -1);
                codeSize = 9;
                nextCode = 258;
            }
            prefix = pixels[i] & 0xFF;
        }
        emit(prefix);
        emit(257);
        if (bitCount > 0) {
            data.write(bits);
        }
        return data.toByteArray();
    }

    /** Packs a code low bits first; the code size grows once the next code no longer fits. */
    private void emit(int code) {
        bits |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            data.write(bits);
            bits >>>= 8;
            bitCount -= 8;
        }
        if (nextCode >= 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
    }
}
