/*
 * Lets the user pick a moment of the project's animation with playback controls and save that
 * single frame as an image file. onCreate stacks a drawing surface and a control layout, and wires
 * the activity's own OK and Cancel buttons to onClick. OK pauses playback and opens a dialog that
 * asks for a file name and an image format; the dialog's positive button is routed back to the
 * same onClick. Its default branch renders the frame at the player's position, stamps the author
 * label on it, compresses it into the image folder and then finishes the activity whether the
 * write worked or not.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.SelectingImageFormatView;

import java.io.FileOutputStream;

import app.drawing.BaseActivity;
import app.drawing.BitmapLabeler;
import app.drawing.EditorSurfaceView;
import app.drawing.MiscUtils;
import app.drawing.PlaybackControls;
import app.drawing.ProgressTicker;
import app.drawing.StoragePaths;

public class ExportASingleImageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ExportASingleImageActivity.class.getName();

    private GlobalData globalData;

    private View contentView;
    private PlaybackControls playbackControls;
    private ProgressTicker animationController;

    /**
     * Set only by the OK-button branch; the default branch reads them, and that branch is reached
     * only from the dialog's positive button, which exists only after they are set.
     */
    private EditText fileNameEdit;
    private SelectingImageFormatView formatView;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inherited shouldFinish flag closes the activity before GlobalData or any view is
        // touched.
        if (shouldFinish) {
            finish();
            return;
        }

        globalData = GlobalData.getInstance();
        // Without a ready GlobalData there is no project to render, so the activity closes at
        // once.
        if (null == globalData || !globalData.isReady()) {
            finish();
            return;
        }

        /* Initialize drawing. */
    	EditorSurfaceView view = new EditorSurfaceView(this);
    	view.getAnimationView().setDragging(true);
    	view.setCanTouchAnimationView(false);
    	setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        /* Set contentView as content-view. */
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.activity_export_a_single_image, null);
        // addContentView lays the inflated controls over the surface view instead of replacing it,
        // so the animation stays visible behind the buttons.
        addContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        /* Declare a ProgressTicker. */
        animationController = new ProgressTicker(view, null);
        // The controls start from the saved settings' current time and music flag, and they drive
        // the same ticker the OK button and onPause pause.
        playbackControls = new PlaybackControls(
                   (SeekBar) findViewById(R.id.id_seekbar_activity_export_a_single_image),
                   (TextView) findViewById(R.id.id_textview_CurrentBDPlayingTime_activity_export_a_single_image),
                   (Button) findViewById(R.id.id_btn_PlayOrPauseCurrentBD_activity_export_a_single_image),
                   (Button) findViewById(R.id.id_btn_PlusTimeBlock_activity_export_a_single_image),
                   (Button) findViewById(R.id.id_btn_MinusTimeBlock_activity_export_a_single_image),
                   animationController,
                   globalData.settings.currentTime,
                   globalData.settings.playMusic);

        findViewById(R.id.id_btn_Ok_activity_export_a_single_image).setOnClickListener(this);
        findViewById(R.id.id_btn_Cancle_activity_export_a_single_image).setOnClickListener(this);

        /* Display a message. */
        globalData.showMessage(R.string.PleaseSelectTheMomentWhenTheImageIsExported_common_string);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.id_btn_Ok_activity_export_a_single_image:
            /* Pause the animation. */
            animationController.pause();

            /* Display a dialog to ask the file name. */
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The dialog view is rebuilt on every OK press, so the fields always point at the
            // dialog now on screen.
            final View exportFileNameDialogView =  inflater.inflate(R.layout.export_signal_image_dialog_view, null);
            MiscUtils.applyLegacyTheme(exportFileNameDialogView);
            
            fileNameEdit = (EditText) exportFileNameDialogView.findViewById(R.id.id_edittext_ExportedFileName_export_signal_image_dialog_view);
            fileNameEdit.setText(globalData.projectName);
            fileNameEdit.addTextChangedListener(MiscUtils.createFileNameWatcher());
            formatView = (SelectingImageFormatView) exportFileNameDialogView.findViewById(R.id.id_SIFV_export_signal_image_dialog_view);
            formatView.setPopupContext(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(exportFileNameDialogView);
            // With a null listener here and a replacement listener set after show, the dialog is
            // not dismissed automatically, so an empty name leaves it open for another try.
            builder.setPositiveButton(R.string.Ok_common_string, null);
            builder.setNegativeButton(R.string.Cancle_common_string, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the dialog only restores the hidden controls; the activity stays
                    // open for another attempt.
                    contentView.setVisibility(View.VISIBLE);
                }

            });

            dialog = builder.show();

            // The control overlay is hidden while the dialog is up and shown again only by the
            // dialog's Cancel.
            contentView.setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

            break;

        case R.id.id_btn_Cancle_activity_export_a_single_image:
            finish();
            break;

        // Only the dialog's positive button lands here, since its id matches neither of the
        // activity's two buttons.
        default:
            /* ScreenShot. */
            if (0 == fileNameEdit.getText().toString().length()) {
                globalData.showMessage(R.string.PleaseTypeInFileName);
                return;
            }

            dialog.dismiss();

            FileOutputStream out = null;
            try {
                StoragePaths paths = globalData.pathProvider;

                /* Build the output file path. */
                StoragePaths.ensureDirectory(paths.imageDir);
                // For example, a name "demo" with format text "png" gives imageDir/demo.png, and
                // an existing file of that name is overwritten.
                String filePath = paths.imageDir + "/" + fileNameEdit.getText().toString() + "." + formatView.getText().toString();
                out = new FileOutputStream(filePath);

                // The frame is rendered at the player's current position, the moment chosen with
                // the seek bar and time-block buttons.
                Bitmap bitmap = globalData.project.renderer.render(playbackControls.player.getCurrentPosition());
                BitmapLabeler bitmapLabeler = new BitmapLabeler(globalData.authorHistory.authorName, getString(R.string.WaterMarkBelowString_common_string), globalData.project.canvasSize.width, globalData.project.canvasSize.height);
                bitmapLabeler.drawOn(bitmap);

                // The quality of 88 applies to lossy formats; Android ignores it for PNG.
                bitmap.compress(formatView.getSelectedFormat(), 88, out);
                out.close();
            } catch (Throwable e) {
                MiscUtils.closeQuietly(out);
                globalData.showError(R.string.ExportASingleImageFailedPleaseCheckSDCard, e);
                finish();
                return;
            }

            globalData.showMessage(R.string.ExportASingleImageSuccess_common_string);
            finish();
            break;
        }
    }

    @Override
    public void onPause() {
        /* Pause the animation. */
        animationController.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (shouldFinish) {
            super.onDestroy();
            return;
        }

        super.onDestroy();
    }

}
