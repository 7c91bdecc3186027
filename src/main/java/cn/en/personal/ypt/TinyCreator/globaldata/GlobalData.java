/*
 * Serves as the Application object: it stores itself as a static singleton, holds shared modules
 * and per-project fields, shows toasts on the main thread and records uncaught exceptions.
 * onCreate sets up the crash handler and analytics. initModules must run before the module fields
 * are used, and startProject creates the project and settings that isReady checks. showMessage and
 * showError post strings to uiHandler, which shows them as toasts.
 */
package cn.en.personal.ypt.TinyCreator.globaldata;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.drawing.AnimationConfig;
import app.drawing.AuthorHistory;
import app.drawing.CanvasSize;
import app.drawing.ClipItem;
import app.drawing.ConfigManager;
import app.drawing.ConstantStrings;
import app.drawing.DailyBonusChecker;
import app.drawing.DrawSettings;
import app.drawing.NetworkStatus;
import app.drawing.ProjectStorage;
import app.drawing.RatePrompt;
import app.drawing.ScreenMetrics;
import app.drawing.SoundInfo;
import app.drawing.StoragePaths;
import app.drawing.TraceProject;

public class GlobalData extends Application implements Thread.UncaughtExceptionHandler {

    private static final String TAG = GlobalData.class.getName();

    public final Handler uiHandler;
    public volatile boolean initialized;

    public GlobalData() {
        // The singleton is set while the application is being constructed, so getInstance returns
        // null only before that point.
        instance = this;

        // A Handler made without a looper binds to the constructing thread, which for an
        // Application is the main thread, so toasts are shown there.
        uiHandler = new MainThreadHandler();
    }

    private static GlobalData instance = null;

    public static GlobalData getInstance() {
        return instance;
    }

    /** Shows string messages as long toasts. */
    static final class MainThreadHandler extends Handler {
        @Override
        public final void handleMessage(final Message msg) {
            // Messages whose obj is null or not a String are ignored.
            if (String.class.isInstance(msg.obj)) {
                Toast.makeText(getInstance(),(String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * <p>Records exceptions that were not caught elsewhere in the application by writing
     * their stack traces to crash.txt, then kills the process.
     * </p>
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // Each cause in the chain is also printed as its own trace after the top-level one.
            for (Throwable t = ex.getCause(); t != null; t = t.getCause()){
                t.printStackTrace(pw);
            }
            pw.close();
            String stackTrace = sw.toString();

            // If initModules has not run, pathProvider is null and the exception is swallowed, so
            // no file is written. writeUTF adds a two-byte length before the text and throws when
            // the encoded text is over 65535 bytes.
            FileOutputStream fout = new FileOutputStream(pathProvider.getDataDir() + "/crash.txt");
            DataOutputStream os = new DataOutputStream(fout);
            os.writeUTF(stackTrace);
            os.close();
            fout.close();

        } catch (Throwable e) {
        }

        try {
            MobclickAgent.onKillProcess(this);
        } catch (Throwable t) {

        }

        // The process is killed after the analytics call, so the crash path never returns to the
        // failing thread.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public RatePrompt ratePrompt;

    public ClipItem launchState;
    public ConstantStrings constantStrings;
    public ConfigManager adBanners;
    public NetworkStatus networkStatus;
    public ScreenMetrics screenMetrics;
    public StoragePaths pathProvider;
    public AnimationConfig serviceBinder;
    public DailyBonusChecker userSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so exceptions thrown during the setup below are already recorded.
        Thread.setDefaultUncaughtExceptionHandler(this);

        UMConfigure.init(this, null, null, UMConfigure.DEVICE_TYPE_PHONE, null);

        // 30 * 1000 ms, a 30-second session continuation window.
        MobclickAgent.setSessionContinueMillis(30 * 1000);

        UMConfigure.setLogEnabled(false);

        UMConfigure.setEncryptEnabled(true);
        UMConfigure.setProcessEvent(false);

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);
    }

    /**
     * Creates every module and clears all project fields. initialized is volatile and set last, so
     * a thread that reads true also sees the assignments above.
     */
    public final void initModules() {
        ratePrompt = RatePrompt.create(this);
        launchState = new ClipItem();
        constantStrings = new ConstantStrings();
        adBanners = new ConfigManager();
        networkStatus = new NetworkStatus();
        screenMetrics = new ScreenMetrics(this);
        pathProvider = new StoragePaths(this);
        serviceBinder = new AnimationConfig(this);
        userSession = new DailyBonusChecker();
        hasSavedName = false;
        savedName = null;
        projectName = null;
        authorHistory = null;
        project = null;
        settings = null;
        initialized = true;
    }

    public boolean hasSavedName;
    public String savedName;
    public String projectName;
    public AuthorHistory authorHistory;
    public TraceProject project;
    public DrawSettings settings;

    public final void startProject(final CanvasSize imageSize, final SoundInfo soundInfo) {
        // initMedia runs before the field is assigned, so project never refers to an
        // uninitialised project.
        final TraceProject newProject = new TraceProject(imageSize, soundInfo);
        newProject.initMedia();
        this.project = newProject;

        // Each new project gets fresh default settings and replaces any earlier ones.
        settings = new DrawSettings();
    }

    /**
     * Example: with hasSavedName false, savedName null and the other four fields set, the result
     * is true.
     */
    public final boolean isReady() {
        // A saved name is needed only when hasSavedName is true. Every other field must be
        // non-null.
        return (hasSavedName ? savedName != null : true) && projectName != null && authorHistory != null
                && project != null && settings != null;
    }

    public static boolean saveProject() {
        // Static, so it can be called without an instance. It returns ProjectStorage's result
        // unchanged.
        return ProjectStorage.save();
    }

    /* Message Handling */

    public final void showMessage(final String message) {
        // Safe to call from any thread, because the string only travels in a Message and the toast
        // is made by uiHandler on the main thread.
        Message msg = Message.obtain();
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    public final void showMessage(final int messageId) {
        Message msg = Message.obtain();
        msg.obj = getString(messageId);
        uiHandler.sendMessage(msg);
    }

    public final void showError(final int messageId, final Throwable t) {
        // The throwable's message is appended after a space, so "Save failed" with "disk full"
        // gives "Save failed disk full", and a throwable without a message gives "Save failed
        // null".
        String str = getString(messageId);
        if (t != null) {
            String errmsg = t.getMessage();
            if (errmsg == null) {
                str += " null";
            } else {
                str += " " + errmsg;
            }
        }
        Message msg = Message.obtain();
        msg.obj = str;
        uiHandler.sendMessage(msg);
    }
}
