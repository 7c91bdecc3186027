/*
 * Builds a small animation project and checks the GIF files made from it, decoded back with the
 * standard image reader. The helpers are public and static so other tests can reuse them:
 * drawProject fills the shared GlobalData with one line and one circle, and decode checks the GIF
 * frame by frame. join posts a request to a TileCache and turns the main looper until the cache
 * answers, and stop waits for its worker. The tests encode frames directly, join tiles drawn in
 * the background, and check that a failed write and an unreadable trace image are reported.
 */
package app.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncodingTest {

    /**
     * Opens a 320x240 project of 1000 ms and draws on layer 1 as the line and circle tools do: a
     * green line whose end rises at 500 ms and a blue circle (centre 80,120) that moves to 240,120
     * at 500 ms. Returns the circle.
     */
    public static Shape drawProject(GlobalData app) {
        app.initModules();
        app.projectName = "movie";
        app.authorHistory = AuthorHistory.loadSavedAuthor();
        // Across the file the third CanvasSize argument acts as the depth, the length in
        // milliseconds.
        app.startProject(new CanvasSize(240, 320, 1000), null);
        // A PointList starts with a value at a time and gains points by addPoint, so the end's y
        // is 200 at 0 ms and 20 from 500 ms.
        PointList endY = new PointList(200, 0);
        endY.addPoint(20, 500);
        // Starts at (20,200) and ends at (300,200) at 0 ms, so (160,200) lies on the line in the
        // first frame.
        LineShape line = new LineShape(0, 1000, null, new PositionTrack(new PointList(20, 0), new PointList(200, 0)),
                new PositionTrack(new PointList(300, 0), endY), channel(0xFF00), channel(255), channel(6));
        app.project.addShape(1, line, line.getDisplayName());
        // Centre and edge x both move by 160, so the radius stays 40 while the centre goes from 80
        // to 240.
        PointList centreX = new PointList(80, 0), edgeX = new PointList(120, 0);
        centreX.addPoint(240, 500);
        edgeX.addPoint(280, 500);
        CircleShape circle = new CircleShape(0, 1000, null, new PositionTrack(centreX, new PointList(120, 0)),
                new PositionTrack(edgeX, new PointList(120, 0)), channel(0xFF0000), channel(0x0000FF), channel(255), channel(255), channel(3));
        app.project.addShape(1, circle, circle.getDisplayName());
        return circle;
    }

    /**
     * A channel whose only point, at time 0, holds a constant value for the whole clip.
     */
    private static Channel channel(int value) {
        return new Channel(new PointListHandle(new PointList(value, 0)));
    }

    /** Decodes every frame; checks the GIF89a header, the trailer and the endless loop block. */
    public static BufferedImage[] decode(File gif, int[] delays) throws Exception {
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        // 0x3B is the GIF trailer byte that must close the stream.
        assertEquals(0x3B, bytes[bytes.length - 1]);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // Passing true makes the reader scan the whole stream to count frames rather than give up.
        BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = reader.read(i);
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
            // The delay is read in hundredths of a second, and the caller's array must hold at
            // least as many slots as there are frames.
            if (delays != null) delays[i] = Integer.parseInt(control.getAttribute("delayTime"));
            if (i == 0) {
                // The looping application extension is only looked for in the first frame's
                // metadata.
                IIOMetadataNode loop = (IIOMetadataNode) tree.getElementsByTagName("ApplicationExtension").item(0);
                assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
                // Sub-block id 1 followed by a little-endian loop count of 0, which means loop
                // forever.
                assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) loop.getUserObject());
            }
        }
        return frames;
    }

    /** Asks for the join up to maxIndex and waits (on the looper clock) for the cache's answer. */
    public static int join(TileCache cache, int maxIndex) throws Exception {
        // A one-slot array lets the anonymous handler write back; -1 stands for no answer yet and
        // is returned if none arrives.
        final int[] what = {-1};
        cache.startLoading(maxIndex, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        // Up to 1000 rounds of 10 ms of real time let the worker run, and each round idles the
        // main looper so the handler receives whatever was posted.
        for (int i = 0; i < 1000 && what[0] == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return what[0];
    }

    /** Stops the cache and waits for its worker to end. */
    public static void stop(TileCache cache) throws Exception {
        cache.stop();
        // Workers are found by class name among all live threads, each joined for at most 5 s so
        // none still writes when the test checks files.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("app.drawing.TileCache$WorkerThread")) t.join(5000);
        }
    }

    @Test
    public void tileWriterWritesAFaithfulLoopingGif() throws Exception {
        Bitmap red = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        // short runs of random colours fill the LZW table several times over, so the encoder must
        // clear and restart it, also right after a code it just added
        int[] noise = new int[200 * 150];
        Random random = new Random(8);
        // Runs of 1 to 12 pixels of one random opaque colour; the fixed seed makes the picture the
        // same on every run.
        for (int i = 0; i < noise.length; ) {
            int colour = 0xFF000000 | random.nextInt(0x1000000);
            for (int n = 1 + random.nextInt(12); n > 0 && i < noise.length; n--) noise[i++] = colour;
        }
        Bitmap noisy = Bitmap.createBitmap(noise, 200, 150, Bitmap.Config.ARGB_8888);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.gif");
        TileWriter writer = new TileWriter();
        writer.open(file.getPath());
        writer.init();
        // A delay of 120 ms is stored as 12 hundredths, as checked below.
        writer.setDelay(120);
        writer.addFrame(red);
        writer.setDelay(40);
        writer.addFrame(noisy);
        writer.finish();

        int[] delays = new int[2];
        BufferedImage[] frames = decode(file, delays);
        assertEquals(2, frames.length);
        assertArrayEquals(new int[] {12, 4}, delays);
        assertEquals(200, frames[1].getWidth());
        assertEquals(150, frames[1].getHeight());
        // The far corner shows the red frame was written across its full 200x150 size.
        assertEquals(0xFFFF0000, frames[0].getRGB(199, 149));
        for (int i = 0; i < noise.length; i++) {
            int a = noise[i], b = frames[1].getRGB(i % 200, i / 200);
            // Per-channel differences; the bound 3*25*25 = 1875 allows an error of 25 on each of
            // the three channels at once.
            int dr = (a >> 16 & 255) - (b >> 16 & 255), dg = (a >> 8 & 255) - (b >> 8 & 255), db = (a & 255) - (b & 255);
            // each colour is within half a step (25) of the 6x6x6 cube on every channel, or nearer
            assertTrue("pixel " + i, dr * dr + dg * dg + db * db <= 3 * 25 * 25);
        }
    }

    @Test
    public void tileCacheJoinsTilesRenderedWhileEditingIntoOneGif() throws Exception {
        GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
        drawProject(app);
        File gif = new File(app.pathProvider.getGifDir(), "1.gif");
        // 250 is the tile spacing in ms, which gives the frames at 0, 250, 500, 750 and 1000 ms
        // and the delays of 25 hundredths.
        TileCache cache = new TileCache(gif.getPath(), 250);
        // editing moved on to 500 ms: the tiles before it are rendered in the background
        cache.enqueueUpTo(499);
        int what = join(cache, 1000);
        stop(cache);

        // 0 is the cache's success answer; the failure test expects 1.
        assertEquals(0, what);
        String[] tiles = new File(app.pathProvider.tempGifDir).list();
        // The names sort as text, so "1000" comes before "250".
        Arrays.sort(tiles);
        assertArrayEquals(new String[] {"-1", "-2", "0", "1000", "250", "500", "750"}, tiles);
        int[] delays = new int[5];
        BufferedImage[] frames = decode(gif, delays);
        assertEquals(5, frames.length);
        assertArrayEquals(new int[] {25, 25, 25, 25, 25}, delays);
        // At 250 ms the circle is still at x 80 and only reaches 240 at 500 ms, so the test
        // expects the track to hold its value until the next point.
        assertEquals(0xFF0000FF, frames[1].getRGB(80, 120));
        assertEquals(0xFFFFFFFF, frames[1].getRGB(240, 120));
        assertEquals(0xFFFFFFFF, frames[2].getRGB(80, 120));
        assertEquals(0xFF0000FF, frames[2].getRGB(240, 120));
        assertEquals(0xFF00FF00, frames[0].getRGB(160, 200));
    }

    @Test
    public void tileCacheAnswersFailureWhenATileCannotBeWritten() throws Exception {
        GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
        drawProject(app);
        // a folder stands where tile 500 goes, so writing that tile fails
        File blocked = new File(app.pathProvider.tempGifDir, "500");
        // mkdirs must succeed, or the folder would not block the tile and the test would prove
        // nothing.
        assertTrue(blocked.mkdirs());
        TileCache cache = new TileCache(new File(app.pathProvider.getGifDir(), "1.gif").getPath(), 250);
        assertEquals(1, join(cache, 1000));
        // Removes the blocking folder so later tests can write tile 500.
        blocked.delete();
    }

    @Test
    public void aTraceImageThatIsNoPictureLeavesTheBackgroundEmpty() throws Exception {
        GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
        File notes = new File(app.getCacheDir(), "notes.png");
        // The file has a picture's name but holds plain text, so decoding it fails.
        Files.write(notes.toPath(), "not a picture".getBytes("US-ASCII"));
        ImageLayer layer = new ImageLayer(240, 320);
        layer.imagePath = notes.getPath();
        // Marking the layer loaded starts the image load; idling the looper then runs the failure
        // handling it posts.
        layer.setLoaded(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layer.isBitmapLoaded());
        // The failed path is cleared as well as the bitmap, and the user gets the failure toast.
        assertFalse(layer.hasImagePath());
        assertEquals(app.getString(R.string.SelectTracedImgFailed), ShadowToast.getTextOfLatestToast());
    }
}
