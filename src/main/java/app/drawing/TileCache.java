/*
 * A background worker renders frames at offsets that are multiples of tileStep and writes each one
 * to its own temp file named after its offset. File -1 holds the header and -2 the trailer.
 * Callers feed a queue: a non-negative value is a tile offset, -1 asks for header, tiles and
 * trailer to be joined into filePath with the result reported to the handler (0 success, 1
 * failure), and -2 stops the worker. enqueueUpTo is called as offsets advance, and startLoading
 * queues the remaining tiles and then the join. Once the shared failed flag is set, the join is
 * skipped and failure is reported.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.os.Handler;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingQueue;

final public class TileCache {

    /**
     * Set on the caller's thread and read by the worker.
     */
    volatile Handler handler;

    /**
     * Read by the worker's join loop to know the last tile.
     */
    private volatile int maxIndex;
    /**
     * Last offset passed to enqueueUpTo, -1 before any call; used on the caller's thread.
     */
    private int currentIndex;
    
    private final String filePath;
    final int tileStep;

    final LinkedBlockingQueue<Integer> requestQueue;
    
    private WorkerThread worker;
    boolean failed;
    
    GlobalData globalData =  GlobalData.getInstance();

    public TileCache(final String filePath, final int tileStep) {
        this.requestQueue = new LinkedBlockingQueue<Integer>();
        this.failed = false;
        this.filePath = filePath;
        this.tileStep = tileStep;
        currentIndex = -1;
        // The worker starts at once and writes the header and tile 0 before reading the queue.
        worker = new WorkerThread();
        worker.start();        
    }
    
    /**
     * Queues each tile boundary after currentIndex up to offset. Example: step 10, currentIndex
     * 23, offset 47 gives from 30 and to 40, queuing 30 and 40. A smaller offset queues nothing
     * but still becomes currentIndex.
     */
    public final void enqueueUpTo(final int offset) {
        if (currentIndex < offset) {
            int from;
            if (currentIndex == -1) {
                from = 0;
            } else {
                from = (1 + (currentIndex / tileStep)) * tileStep;
            }
            final int to = offset / tileStep * tileStep;
            for (int i = from; i <= to; i += tileStep) {
                enqueue(i);
            }
        }
        currentIndex = offset;
    }

    /**
     * The check sees only pending entries, so an offset the worker has already taken can be queued
     * again.
     */
    private void enqueue(final int offset) { // offsets already queued are skipped
        synchronized (requestQueue) {
            if (!requestQueue.contains(offset)) {
                try {
                    requestQueue.add(offset);
                } catch (final Throwable ignored) {
                    failed = true;
                }                
            }
        }
    }
    
    /**
     * Queues any tiles still missing up to maxIndex with the same stepping as enqueueUpTo, then
     * asks for the join.
     */
    public final void startLoading(final int maxIndex, final Handler handler) {
        
        // enqueue other existing missing tiles
        this.maxIndex = maxIndex;
        if (currentIndex < this.maxIndex) {
            int from;
            if (currentIndex == -1) {
                from = 0;
            } else {
                from = (1 + (currentIndex / tileStep)) * tileStep;
            }
            final int to = this.maxIndex / tileStep * tileStep;
            for (int i = from; i <= to; i += tileStep) {
                enqueue(i);
            }
        }

        // request the concatenation, or report failure if the worker has ended
        this.handler = handler;
        // A worker that has already ended, through stop or an exception, cannot answer a join, so
        // failure is sent right away.
        if (!worker.isAlive()) {
            if (this.handler != null) {
                this.handler.sendEmptyMessage(1);
            }
        } else {
            synchronized (requestQueue) {
                try {
                    // Queued after the tiles, so FIFO order joins them only once they are written.
                    requestQueue.add(-1);
                } catch (final Throwable ignored) {
                    failed = true;
                }
            }
        }
    }

    /**
     * Pending work is dropped and the worker exits after its current item, without sending any
     * message.
     */
    public final void stop() {
        synchronized (requestQueue) {
            try {
                requestQueue.clear();
                requestQueue.add(-2);
            } catch (final Throwable ignored) {
                failed = true;
            }
        }
    }

    final class WorkerThread extends Thread {
        
        /**
         * Writes every tile other than 0 after startup.
         */
        private TileWriter writer;
        
        @Override
        final public void run() {
            
            try {
                // write the header and the first tile
                writer = new TileWriter();
                writer.setDelay(tileStep);
                // The header and tile 0 are written before the queue is read.
                OutputStream os = new FileOutputStream(tileFile(-1));
                writer.writeHeader(os);
                os.flush();
                os.close();
                os = new FileOutputStream(tileFile(0));
                writer.setOutput(os);
                writer.addFrame(globalData.project.renderer.render(0));
                os.flush();
                os.close();

                while (true) {
                    // Blocks until a request arrives.
                    final int requestOffset = requestQueue.take();
                    if (requestOffset == -2) {
                        break;
                    } else if (requestOffset == -1) {
                        if (!failed) {
                            FileOutputStream destStream = null;
                            try {
                                // concatenation of all tiles
                                final File destFile = new File(filePath);
                                destFile.createNewFile();
                                destStream = new FileOutputStream(destFile);
                                final FileChannel destChannel = destStream.getChannel();
                                // header, tiles, then trailer
                                copyTileTo(-1, destChannel);
                                // Example: maxIndex 47, step 10 copies tiles 0, 10, 20, 30, 40; a
                                // missing tile file throws and marks failure.
                                for (int i = 0; i <= maxIndex; i += tileStep) {
                                    copyTileTo(i, destChannel);
                                }
                                copyTileTo(-2, destChannel);
                                // close destination stream
                                destChannel.close();
                                destStream.close();
                            } catch (final Throwable ignored) {
                                // closing the stream closes its channel too
                                MiscUtils.closeQuietly(destStream);
                                failed = true;
                            }
                        }
                        if (handler != null) {
                            if (!failed) {
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        }
                    } else { // tile
                        // Frames are rendered on this worker thread.
                        final Bitmap bitmap = globalData.project.renderer.render(requestOffset);
                        if (requestOffset == 0) {                            
                            // rewrite header, first tile and trailer with a fresh writer
                            final TileWriter freshWriter = new TileWriter();
                            freshWriter.setDelay(tileStep);
                            os = new FileOutputStream(tileFile(-1));
                            freshWriter.writeHeader(os);
                            os.flush();
                            os.close();                           
                            os = new FileOutputStream(tileFile(0));
                            freshWriter.setOutput(os);
                            freshWriter.addFrame(bitmap);
                            os.flush();
                            os.close();                            
                            // The trailer file is written only here, when tile 0 is processed from
                            // the queue.
                            os = new FileOutputStream(tileFile(-2));
                            freshWriter.setOutput(os);
                            freshWriter.finish();
                            os.flush();
                            os.close();                            
                        } else {
                            // Uses the writer created at startup.
                            final File destFile = tileFile(requestOffset);                            
                            os = new BufferedOutputStream(new FileOutputStream(destFile)); 
                            writer.setOutput(os);
                            writer.addFrame(bitmap);
                            os.flush();
                            os.close();
                        }
                    }
                }
            } catch (final Throwable ignored) {
                // The thread ends here, so a later startLoading finds it dead and reports failure
                // itself.
                failed = true;
                // A join already queued gets no answer from the loop, so failure (1) is sent here.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }
    
    /**
     * Appends one whole tile file to destChannel, closing the source even when the copy throws.
     */
    final private void copyTileTo(final int offset, final FileChannel destChannel) throws IOException {
        final FileInputStream tmpStream = new FileInputStream(tileFile(offset));
        final FileChannel tmpChannel = tmpStream.getChannel();
        try {
            tmpChannel.transferTo(0, tmpChannel.size(), destChannel);
        } finally {
            tmpChannel.close();
            tmpStream.close();
        }
    }

    /**
     * Files are named by decimal offset in the temp directory, which is ensured on every call.
     */
    final File tileFile(final int offset) {
        final StoragePaths paths = globalData.pathProvider;
        StoragePaths.ensureDirectory(paths.tempGifDir);
        return new File(paths.tempGifDir, String.valueOf(offset));
    }

}
