/*
 * Reads and writes project files. Each file holds a fixed header, the author history, an optional
 * copy of the project's music file, the current layer and the project data. load fills a
 * caller-supplied ProjectLoadResult and writes the embedded music into the music directory unless
 * a file of the same name and size is already there. save writes to the directory from getTcfDir
 * under the project name and copies the music file's bytes in. Both show problems to the user and
 * return false, and save deletes its partial file on failure.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProjectStorage {

    private static final String logTag = ProjectStorage.class.getName();

    // File layout: header, author history, optional embedded music (size or -1, name, bytes), current layer, project data.
    public static boolean load( final String path, ProjectLoadResult result) {


        final GlobalData app = GlobalData.getInstance();
        FileInputStream fis = null;
        FileOutputStream musicOut = null;
        try {

            final File file = new File(path);
            // A missing file is reported as a message, not as an error.
            if ( !file.exists() ) {
                app.showMessage(R.string.NeedLoadedBDFileDoesNotExist);
                return false;
            }

            fis = new FileInputStream(path);
            final DataInputStream s = new DataInputStream(new BufferedInputStream(fis));
            // checkHeader has already shown its own message, so only the streams are closed here.
            if ( !checkHeader(s) ) {
                s.close();
                fis.close();
                return false;
            }
            final AuthorHistory authors = AuthorHistory.read(s);
            if ( null == authors ) {
                s.close();
                fis.close();
                return false;
            }

            result.authors = authors;

            // -1 marks a file without music; any other value is the byte count that follows the
            // name.
            final int musicSize = s.readInt();
            if ( musicSize != -1 ) {

                final String musicName = s.readUTF();

                final String musicDir = app.pathProvider.getMusicDir();
                final String musicFn = musicDir + "/" + musicName;
                final File musicFile = new File(musicFn);
                // The name comes from the file, so a name such as "../x" that resolves outside the
                // music directory stops the load.
                if (!isInsideDir(new File(musicDir), musicFile)) {
                    app.showMessage(R.string.ReleaseMusicFileFailed);
                    s.close();
                    fis.close();
                    return false;
                }
                // The same name and length count as already extracted, so the bytes are skipped
                // and not written again.
                if (musicFile.exists() && musicFile.length() == musicSize) {
                    s.skipBytes(musicSize);
                } else {
                    if (musicFile.exists()) {
                        app.showMessage(app.getString(R.string.SystemWillOverrideTheExistingMusicFile) + musicName);
                    }
                    musicOut = new FileOutputStream(musicFn);
                    final DataOutputStream musicWriter = new DataOutputStream(musicOut);
                    int buflen = 10240;
                    byte[] buf = new byte[buflen];
                    int tailOffset = 0;
                    int copiedBytes = 0;
                    // Copies whole buffers only while a full buffer still fits below musicSize,
                    // leaving at most 10240 bytes for the tail. Example: with full reads,
                    // musicSize 25000 copies 20480 here and leaves 4520.
                    while (copiedBytes + buflen < musicSize) {
                        int read = s.read(buf);
                        if (read == -1) {
                            app.showMessage(R.string.ReleaseMusicFileFailed);
                            musicWriter.close();
                            musicOut.close();
                            s.close();
                            fis.close();
                            return false;
                        }
                        musicWriter.write(buf, 0, read);
                        copiedBytes += read;
                    }
                    // The tail is read in a loop because read can return fewer bytes than asked;
                    // it is written only once all of it has arrived.
                    buflen = musicSize - copiedBytes;
                    buf = new byte[buflen];
                    while (tailOffset < buflen) {
                        int read = s.read(buf, tailOffset, buflen - tailOffset);
                        if (read == -1) {
                            app.showMessage(R.string.ReleaseMusicFileFailed);
                            musicWriter.close();
                            musicOut.close();
                            s.close();
                            fis.close();
                            return false;
                        }
                        tailOffset += read;
                    }
                    musicWriter.write(buf, 0, buflen);
                    musicWriter.close();
                    musicOut.close();
                }
            }

            // Read after the music section, matching the order save writes.
            result.layer = s.readInt();
            // ProjectFile.load returns null on failure, which aborts the load; a result of another
            // type throws and is handled by the catch.
            final TraceProject project = (TraceProject) ProjectFile.load(s);
            if (project == null) {
                s.close();
                fis.close();
                return false;
            }
            result.project = project;
            s.close();
            fis.close();
            return true;

        } catch (final Throwable t) {
            // Closes whichever streams are still open; s wraps fis, so closing fis releases the
            // file.
            MiscUtils.closeQuietly(musicOut);
            MiscUtils.closeQuietly(fis);
            app.showError(R.string.LoadBDFileFailed,t);
            return false;
        }

    }

    /**
     * Uses projectName for the file name and refuses to overwrite an existing file unless it is
     * the one this project was last saved as.
     */
    public static boolean save()
    {
        GlobalData app = GlobalData.getInstance();

        String fileName = app.projectName + ".tcf";
        String fullPath = app.pathProvider.getTcfDir() + "/" + fileName;
        File f = new File( fullPath );
        // Example: a new project named a fails if that file exists, while a project saved as a and
        // still named a may overwrite it.
        if( false == app.hasSavedName ) {
            if( f.exists() ) {
                app.showMessage(R.string.NeedSavedBDFileAlreadyExistsSaveFailed );
                return false;
            }
        } else {
            if( true == f.exists() && false == app.projectName.contentEquals(app.savedName) ) {
                app.showMessage(R.string.NeedSavedBDFileAlreadyExistsSaveFailed );
                return false;
            }
        }

        FileOutputStream fos = null;
        FileInputStream musicIn = null;
        try {
            fos = new FileOutputStream(fullPath);
            DataOutputStream s = new DataOutputStream(new BufferedOutputStream(fos));

            // The header comes first, so checkHeader can reject other files on load.
            byte[] stamp = new byte[fileHeader.length];
            for (int i = 0; i < fileHeader.length; i++) {
                stamp[i] = fileHeader[i];
            }
            s.write(stamp, 0, stamp.length);
            // From here on, any failure deletes the file so no partial project is left.
            if (!app.authorHistory.save(s)) {
                s.close();
                fos.close();
                f.delete();
                return false;
            }

            // With a sound, its size as an int, its name and its bytes follow, mirroring what load
            // reads; without one, -1 is written.
            if( null != app.project.copySound() ) {
                String musicFname = app.project.copySound().fileName;
                String musicFn = app.pathProvider.getMusicDir() + "/" + musicFname;
                File musicFile = new File(musicFn);
                if (false == musicFile.exists()) {
                    app.showMessage(R.string.NeedSavedMusicFileDoesNotExist);
                    s.close();
                    fos.close();
                    f.delete();
                    return false;
                }
                // The length is cast to int to match the int that load reads.
                s.writeInt((int) musicFile.length());
                s.writeUTF(musicFname);

                musicIn = new FileInputStream(musicFn);
                DataInputStream musicData = new DataInputStream(musicIn);
                byte[] buf = new byte[10240];
                while (true) {
                    int read = musicData.read(buf);
                    if (read == -1) {
                        break;
                    }
                    s.write(buf, 0, read);
                }
                musicData.close();
                musicIn.close();
            } else {
                s.writeInt(-1);
            }

            // Written before the project data, the order load reads.
            s.writeInt(app.settings.currentLayer);
            if (!ProjectFile.save( app.project, s)) {
                s.close();
                fos.close();
                f.delete();
                return false;
            }

            // flush pushes the buffered bytes to the file before the streams close; a failure here
            // reaches the catch, which deletes the file.
            s.flush();
            s.close();
            fos.close();
            app.showMessage(app.getString(R.string.SuccessfullySavedBDFileTo_common_string, fullPath));

            return true;
        } catch ( final Throwable t ) {
            MiscUtils.closeQuietly(musicIn);
            MiscUtils.closeQuietly(fos);
            app.showError(R.string.SaveBDFileFailed,t);
            f.delete();
            // ProjectFile.save may have set it before the flush failed; the save screen reads it.
            ProjectFile.saveSucceeded = false;
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops a
     * sibling such as Music2 from matching Music.
     */
    private static boolean isInsideDir(final File dir, final File f) throws IOException {
        final String base = dir.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return f.getCanonicalPath().startsWith(prefix);
    }

    private static boolean checkHeader(DataInputStream s) {
        final GlobalData app = GlobalData.getInstance();
        byte[] stamp = new byte[fileHeader.length];
        final int n;
        try {
            // A single read is used; getting fewer bytes than the header length fails the check,
            // as does any differing byte.
            n = s.read(stamp);
        } catch (final IOException ioe) {
            app.showMessage(R.string.CheckFileheaderTagfailed);
            return false;
        }

        if( n != fileHeader.length ) {
            app.showMessage(R.string.CheckFileheaderTagfailed);
            return false;
        }
        for (int i = 0; i < fileHeader.length; i++) {
            if (stamp[i] != fileHeader[i]) {
                app.showMessage(R.string.CheckFileheaderTagfailed);
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes every project file starts with; save writes them and checkHeader compares them.
     */
    private static final byte[] fileHeader = {116, 99, 102};

    /**
     * Filled by load; layer stays 1 until a file supplies one.
     */
    public final static class ProjectLoadResult {

        public AuthorHistory authors;
        public TraceProject project;
        public int layer;

        public ProjectLoadResult() {
            this.authors = null;
            this.project = null;
            this.layer = 1;
        }
    }
}
