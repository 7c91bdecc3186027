/*
 * Exports the project as a folder of numbered images, one frame for every interval of time from
 * zero through the canvas depth. onCreate shows a dialog for folder name, image format and
 * interval, and onClick checks those values, creates the folder, posts an ongoing notification and
 * starts a background thread. The thread writes each frame and advances the volatile progress
 * field, while progressUpdater runs on the main thread every 300 ms to copy progress into the bar,
 * the percent text and the notification. When the thread ends, for any reason, the updater removes
 * the notification, enables the Completed button and allows the back key again.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.SelectingImageFormatView;

import java.io.File;
import java.io.FileOutputStream;

import app.drawing.BaseActivity;
import app.drawing.BitmapLabeler;
import app.drawing.MiscUtils;
import app.drawing.StoragePaths;

public class ExportAnImageGroupActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ExportAnImageGroupActivity.class.getName();

    private GlobalData globalData;

    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    private Button completedButton;
    private ProgressBar progressBar;
    private TextView progressText;

    private AlertDialog dialog = null;
    private EditText directoryNameEdit;
    private SelectingImageFormatView formatView;
    private EditText intervalEdit;

    /**
     * Step between exported frames; onClick sets it to at least 40 before the thread starts.
     */
    private int interval;
    /**
     * Written by exportThread and read by progressUpdater on the main thread; volatile makes each
     * new value visible there.
     */
    private volatile int progress;
    /**
     * These are set on the main thread before exportThread.start, so the thread sees their values.
     */
    private String directoryPath;
    private String fileExtension;
    private Bitmap.CompressFormat compressFormat;

    /**
     * Created while the activity is being constructed on the main thread, so posted runnables may
     * touch views.
     */
    private Handler handler = new Handler();

    /**
     * One Thread object per activity; Java lets it start only once, and start is reached only
     * after the dialog is dismissed.
     */
    private Thread exportThread = new Thread() {
        @Override
        public void run() {
            progress = 0;
            // With depth 1000 and interval 250, frames at 0, 250, 500, 750 and 1000 are written;
            // the last frame is included because the test is <=.
            while (progress <= globalData.project.canvasSize.depth) {
                // Dividing by the interval numbers the files in sequence, e.g. progress 750 with
                // interval 250 gives file 3.
                int number = progress / interval;
                File file = new File(directoryPath + "/" + number + "." + fileExtension);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    Bitmap bitmap = globalData.project.renderer.render(progress);
                    drawWatermark(bitmap);
                    bitmap.compress(compressFormat, 88, out);
                    out.close();
                } catch (Throwable e) {
                    MiscUtils.closeQuietly(out);
                    globalData.showError(R.string.ExportAnImageGroupFailed, e);
                    return;
                }

                progress += interval;
            }

            globalData.showMessage(R.string.ExportAnImageGroupSuccess_common_string);
        }

        private void drawWatermark(Bitmap bitmap) {
            // A labeler is built for every frame from the author name and canvas size and draws
            // onto the bitmap before it is compressed.
            BitmapLabeler bitmapLabeler = new BitmapLabeler(globalData.authorHistory.authorName, getString(R.string.WaterMarkBelowString_common_string), globalData.project.canvasSize.width, globalData.project.canvasSize.height);
            bitmapLabeler.drawOn(bitmap);
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Read before progress, so the last pass shows the thread's final progress.
            boolean alive = exportThread.isAlive();
            progressBar.setProgress(progress);
            // Integer arithmetic; after the last frame progress passes the depth, e.g. depth 1000
            // with interval 300 ends at 1200, giving 120, which the next line caps at 100.
            int percent = 100 * progress / globalData.project.canvasSize.depth;
            percent = (percent <= 100) ? percent : 100;
            progressText.setText(String.valueOf(percent) + "%");

            // A finished thread ends the polling because nothing is reposted, and clearing
            // exporting lets the back key close the activity again.
            if (!alive) {
                notificationManager.cancel(2);
                completedButton.setEnabled(true);
                exporting = false;
            } else {
                builder.setContentText(percent + "%");
                notificationManager.notify(2, builder.build());

                // Polls again in 300 ms for as long as the thread runs.
                handler.postDelayed(progressUpdater, 300);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldFinish) {
            finish();
            return;
        }

        /* Set contentView as content-view. */
        setContentView(R.layout.activity_export_an_imagegroup);

        globalData = GlobalData.getInstance();
        if (null == globalData || !globalData.isReady()) {
            finish();
            return;
        }

        /* Initialize the widgets. */
        progressBar = (ProgressBar) findViewById(R.id.id_progressbar_activity_eport_an_imagegroup);
        progressText = (TextView) findViewById(R.id.id_textview_ShowingExportingProgress_activity_eport_an_imagegroup);
        completedButton = (Button) findViewById(R.id.id_btn_Completed_activity_eport_an_imagegroup);

        // Using the depth as the maximum lets the raw progress value be shown with no scaling.
        progressBar.setMax(globalData.project.canvasSize.depth);
        progressText.setText("");
        completedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Completed stays disabled until progressUpdater sees the thread finish.
        completedButton.setEnabled(false);

        /* Display a dialog to let the user type some information. */
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView =  inflater.inflate(R.layout.export_an_imagegroup_dialog_view, null);
        MiscUtils.applyLegacyTheme(dialogView);
        
        directoryNameEdit = (EditText) dialogView.findViewById(R.id.id_edittext_ExportedDirectoryName_export_an_imagegroup_dialog_view);
        formatView = (SelectingImageFormatView) dialogView.findViewById(R.id.id_SIFV_export_an_imagegroup_dialog_view);
        intervalEdit = (EditText) dialogView.findViewById(R.id.id_edittext_TimeInterval_export_an_imagegroup_dialog_view);

        directoryNameEdit.addTextChangedListener(MiscUtils.createFolderNameWatcher());
        formatView.setPopupContext(this);
        // Defaults come from the settings' time block and the project name, so the user can often
        // just press OK.
        intervalEdit.setText(String.valueOf(globalData.settings.timeBlock));
        directoryNameEdit.setText(globalData.projectName);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        // The listener for this button is replaced after show, so failed checks in onClick leave
        // the dialog open.
        dialogBuilder.setPositiveButton(R.string.Ok_common_string, null);
        dialogBuilder.setNegativeButton(R.string.Cancle_common_string, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });

        dialog = dialogBuilder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

        // The progress widgets stay hidden until onClick has validated the input and started the
        // export.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        completedButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        /* Get directory path. */
        String directoryName = directoryNameEdit.getText().toString();
        // Every failed check returns with the dialog still open, so the user can correct the
        // value.
        if (0 == directoryName.length()) {
            globalData.showMessage(R.string.PleaseTypeInDirectoryName);
            return;
        }

        StoragePaths paths = globalData.pathProvider;
        StoragePaths.ensureDirectory(paths.imageGroupDir);
        directoryPath = paths.imageGroupDir + "/" + directoryName;
        File file = new File(directoryPath);
        // An existing folder is refused, so an export never mixes its files with older ones.
        if (file.isDirectory()) {
            globalData.showMessage(R.string.TheDirectoryIsExistingPleaseTypeAnotherOne);
            return;
        }

        /* Get interval. */
        String intervalString = intervalEdit.getText().toString();
        if (0 == intervalString.length()) {
            globalData.showMessage(R.string.PleaseTypeInContent_common_string);
            return;
        }
        interval = MiscUtils.parseIntOrDefault(intervalString);
        // A result of -1 ends the click with no message; any other value below 40 is refused with
        // a message.
        if (-1 != interval) {
            if (interval < 40) {
                globalData.showMessage(R.string.TheTimeIntervalIsToShortPleaseTypeAnotherOne);
                return;
            }
        } else {
            return;
        }

        /* Create a directory. On failure the dialog stays open, as for the checks above. */
        if (!file.mkdirs()) {
            globalData.showMessage(R.string.MakingDirectoryFailedPleaseCheckSDCard);
            return;
        }

        dialog.dismiss();

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        completedButton.setVisibility(View.VISIBLE);

        // Format and extension are read on the main thread before the thread starts, so the
        // widgets are never touched from the thread.
        fileExtension = formatView.getText().toString();
        compressFormat = formatView.getSelectedFormat();
        // Sets the field read by progressUpdater.
        builder = new NotificationCompat.Builder(this);

        // setOngoing keeps the notification from being swiped away while the export runs.
        builder.setSmallIcon(R.drawable.exporting).setContentTitle(getString(R.string.Exporting_common_string)).setContentText("0%").setWhen(System.currentTimeMillis()).setOngoing(true);
        Intent intent = new Intent(this, ExportAnImageGroupActivity.class);
        // Tapping the notification opens this activity class; FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification id 2 is shared with the updater's notify and cancel calls and with
        // onDestroy.
        notificationManager.notify(2, builder.build());
        exporting = true;

        /* Export the image group. */
        exportThread.start();
        // The first poll is posted at once, and each later poll is chained from progressUpdater
        // itself.
        handler.post(progressUpdater);
    }

    /**
     * Read and written only on the main thread, by onClick, progressUpdater and onKeyDown.
     */
    private boolean exporting = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While exporting, the back key is consumed so the activity cannot be closed with it;
        // other keys go to the default handling.
        return (KeyEvent.KEYCODE_BACK == keyCode && exporting) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (shouldFinish) {
            super.onDestroy();
            return;
        }

        // Stops the progress polls; the export thread still writes the rest of the folder.
        handler.removeCallbacks(progressUpdater);
        // notificationManager is still null if the dialog was cancelled before any export began.
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
        super.onDestroy();
    }

}
