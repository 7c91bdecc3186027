/*
 * Keeps the palette in memory, loaded once by the static block from a file named Colors in the
 * data directory, with 40 built-in colors used when that file yields none. saveColors writes the
 * file first and replaces the in-memory list only when the write succeeds. copyColors returns a
 * copy of the current list.
 */
package app.drawing;

import android.graphics.Color;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Vector;

public class ColorPalette {
    private static GlobalData globals = GlobalData.getInstance();
    private static Vector<Integer> colors;
    private static String logTag = ColorPalette.class.getName();

    private ColorPalette() {
    }

    public static int[] colorArray() {
        return MiscUtils.toIntArray(colors);
    }

    public static Vector<Integer> copyColors() {
        // A copy, so callers can edit the list without changing the palette until they pass it to
        // saveColors.
        return new Vector<>(colors);
    }

    public static boolean saveColors(Vector<Integer> colorList) {
        boolean retVal = writeColorFile(colorList);
        if (retVal) colors = new Vector<>(colorList);
        return retVal;
    }

    private static Vector<Integer> loadColors() {
        Vector<Integer> colors = new Vector<>();
        FileInputStream fis = null;
        try {
            File file = new File(globals.pathProvider.getDataDir() + "/Colors");
            // the file holds three bytes (r, g, b) per color
            if (!file.isFile() || file.length() <= 0L || file.length() % 3L != 0L)
                return colors;
            // Only a file whose length is a positive multiple of three gets here; anything else
            // returns an empty list, and the static block then uses the defaults.
            try {
                fis = new FileInputStream(file);
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                // Each three-byte group becomes one color; an exception while reading keeps
                // whatever colors were added before it.
                for (int i = 0; i < data.length; i += 3)
                    colors.add(MiscUtils.toRgbUnsigned(data[i], data[i + 1], data[i + 2]));
            } catch (Throwable tr) {
            }
        } finally {
            MiscUtils.closeQuietly(fis);
        }
        return colors;
    }

    private static boolean writeColorFile(Vector<Integer> colorList) {
        FileOutputStream fos = null;
        try {
            File file = new File(globals.pathProvider.getDataDir() + "/Colors");
            if (file.isDirectory()) return false;
            // An existing file is deleted and recreated rather than overwritten; if either step
            // fails, nothing is written and false is returned.
            if (file.isFile() && !file.delete()) return false;
            try {
                if (!file.createNewFile()) return false;
                fos = new FileOutputStream(file);
                int colorCount = colorList.size();
                byte[] buf = new byte[colorCount * 3];
                for (int i = 0; i < colorCount; i++) {
                    // The casts keep the low 8 bits of each channel, so 200 is stored as the byte
                    // -56, and alpha is not written.
                    buf[i * 3] = (byte) Color.red(colorList.elementAt(i));
                    buf[i * 3 + 1] = (byte) Color.green(colorList.elementAt(i));
                    buf[i * 3 + 2] = (byte) Color.blue(colorList.elementAt(i));
                }
                fos.write(buf);
            } catch (Throwable tr) {
                return false;
            }
        } finally {
            MiscUtils.closeQuietly(fos);
        }
        return true;
    }

    static {
        // Saving an empty list writes a zero-length file, so the next load comes back empty and
        // the defaults are used again.
        colors = loadColors();
        if (colors.size() == 0) {
            int[] arr = new int[]{
                    255, 255, 255, 0, 0, 0, 255, 0, 0, 255, 255, 0, 0, 255, 0, 0, 255, 255,
                    0, 0, 255, 255, 0, 255, 193, 39, 45, 237, 28, 36, 241, 90, 36, 247, 147,
                    30, 251, 176, 59, 252, 238, 33, 217, 224, 33, 140, 198, 63, 57, 181, 74,
                    0, 146, 69, 0, 104, 55, 34, 181, 115, 0, 169, 157, 41, 171, 226, 0, 133,
                    188, 46, 49, 146, 27, 20, 100, 102, 45, 145, 147, 39, 143, 158, 0, 93, 212,
                    20, 90, 237, 30, 121, 199, 178, 153, 153, 134, 117, 115, 99, 87, 83, 71,
                    65, 198, 156, 109, 166, 124, 82, 140, 98, 57, 117, 76, 36, 96, 56, 19, 66,
                    33, 11
            };
            // The 120 values are read as 40 (r, g, b) triples, then reversed so the last triple
            // becomes the first color.
            for (int i = 0; i < 120; i += 3)
                colors.add(Color.rgb(arr[i], arr[i + 1], arr[i + 2]));
            Collections.reverse(colors);
        }
    }
}
