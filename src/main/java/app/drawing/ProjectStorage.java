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
        FileOutputStream wr = null;
        try {

            final File file = new File(path);
            if ( !file.exists() ) {
                app.showMessage(R.string.NeedLoadedBDFileDoesNotExist);
                return false;
            }

            fis = new FileInputStream(path);
            final DataInputStream s = new DataInputStream(new BufferedInputStream(fis));
            if ( !checkHeader(s) ) {
                s.close();
                fis.close();
                return false;
            }
            final AuthorHistory ah = AuthorHistory.read(s);
            if ( null == ah ) {
                s.close();
                fis.close();
                return false;
            }

            result.project = ah;

            final int imusic = s.readInt();
            if ( imusic != -1 ) {

                final String musicName = s.readUTF();

                final String musicDir = app.pathProvider.getMusicDir();
                final String musicFn = musicDir + "/" + musicName;
                final File ft = new File(musicFn);
                if (!isInsideDir(new File(musicDir), ft)) {
                    app.showMessage(R.string.ReleaseMusicFileFailed);
                    s.close();
                    fis.close();
                    return false;
                }
                if (ft.exists() && ft.length() == imusic) {
                    s.skipBytes(imusic);
                } else {
                    if (ft.exists()) {
                        app.showMessage(app.getString(R.string.SystemWillOverrideTheExistingMusicFile) + musicName);
                    }
                    wr = new FileOutputStream(musicFn);
                    final DataOutputStream wrs = new DataOutputStream(wr);
                    int buflen = 10240;
                    byte[] buf = new byte[buflen];
                    int l = 0;
                    int l1 = 0;
                    while (l1 + buflen < imusic) {
                        int read = s.read(buf);
                        if (read == -1) {
                            app.showMessage(R.string.ReleaseMusicFileFailed);
                            wrs.close();
                            wr.close();
                            s.close();
                            fis.close();
                            return false;
                        }
                        wrs.write(buf, 0, read);
                        l1 += read;
                    }
                    buflen = imusic - l1;
                    buf = new byte[buflen];
                    while (l < buflen) {
                        int read = s.read(buf, l, buflen - l);
                        if (read == -1) {
                            app.showMessage(R.string.ReleaseMusicFileFailed);
                            wrs.close();
                            wr.close();
                            s.close();
                            fis.close();
                            return false;
                        }
                        l += read;
                    }
                    wrs.write(buf, 0, buflen);
                    wrs.close();
                    wr.close();
                }
            }

            result.version = s.readInt();
            final TraceProject music = (TraceProject) ProjectFile.load(s);
            if (music == null) {
                s.close();
                fis.close();
                return false;
            }
            result.music = music;
            s.close();
            fis.close();
            return true;

        } catch (final Throwable t) {
            MiscUtils.closeQuietly(wr);
            MiscUtils.closeQuietly(fis);
            app.showError(R.string.LoadBDFileFailed,t);
            return false;
        }

    }

    public static boolean save()
    {
        GlobalData app = GlobalData.getInstance();

        String bChild = app.deviceId + ".tcf";
        String bFullPath = app.pathProvider.getTcfDir() + "/" + bChild;
        File f = new File( bFullPath );
        if( false == app.requiresLogin ) {
            if( f.exists() ) {
                app.showMessage(R.string.NeedSavedBDFileAlreadyExistsSaveFailed );
                return false;
            }
        } else {
            if( true == f.exists() && false == app.deviceId.contentEquals(app.accessToken) ) {
                app.showMessage(R.string.NeedSavedBDFileAlreadyExistsSaveFailed );
                return false;
            }
        }

        FileOutputStream fos = null;
        FileInputStream r = null;
        try {
            fos = new FileOutputStream(bFullPath);
            DataOutputStream s = new DataOutputStream(new BufferedOutputStream(fos));

            byte[] stamp = new byte[fileHeader.length];
            for (int i = 0; i < fileHeader.length; i++) {
                stamp[i] = fileHeader[i];
            }
            s.write(stamp, 0, stamp.length);
            if (!app.accountInfo.save(s)) {
                s.close();
                fos.close();
                f.delete();
                return false;
            }

            if( null != app.platformSession.copySound() ) {
                String musicFname = app.platformSession.copySound().fileName;
                String musicFn = app.pathProvider.getMusicDir() + "/" + musicFname;
                File ft = new File(musicFn);
                if (false == ft.exists()) {
                    app.showMessage(R.string.NeedSavedMusicFileDoesNotExist);
                    s.close();
                    fos.close();
                    f.delete();
                    return false;
                }
                s.writeInt((int) ft.length());
                s.writeUTF(musicFname);

                r = new FileInputStream(musicFn);
                DataInputStream rs = new DataInputStream(r);
                byte[] buf = new byte[10240];
                while (true) {
                    int read = rs.read(buf);
                    if (read == -1) {
                        break;
                    }
                    s.write(buf, 0, read);
                }
                rs.close();
                r.close();
            } else {
                s.writeInt(-1);
            }

            s.writeInt(app.settings.mode);
            if (!ProjectFile.save( app.platformSession, s)) {
                s.close();
                fos.close();
                f.delete();
                return false;
            }

            s.flush();
            s.close();
            fos.close();
            app.showMessage(app.getString(R.string.SuccessfullySavedBDFileTo_common_string, bFullPath));

            return true;
        } catch ( final Throwable t ) {
            MiscUtils.closeQuietly(r);
            MiscUtils.closeQuietly(fos);
            app.showError(R.string.SaveBDFileFailed,t);
            f.delete();
            // ProjectFile.save may have set it before the flush failed; the save screen reads it.
            ProjectFile.saveSucceeded = false;
            return false;
        }
    }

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

    private static final byte[] fileHeader = {116, 99, 102};

    public final static class ProjectLoadResult {

        public AuthorHistory project;
        public TraceProject music;
        public int version;

        public ProjectLoadResult() {
            this.project = null;
            this.music = null;
            this.version = 1;
        }
    }
}
