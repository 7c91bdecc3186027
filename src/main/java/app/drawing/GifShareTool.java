/*
 * Provides a drawing panel that previews the current layer and exports it as a GIF to share. A
 * TileCache exporter is created once with the GIF path and timeBlock. Time changes and undo queue
 * frames before the current time for it. startGifShare shows a modal spinner, pauses playback and
 * starts the export up to getPreviewEndFrame. When ShareHandler gets the result, it dismisses the
 * spinner, clears the sharing flag and either shares the file or reports failure. onRelease stops
 * the exporter.
 */
package app.drawing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

public final class GifShareTool extends ToolPanelBase {

    static final class ShareHandler extends Handler {
        /**
         * The weak reference keeps a pending message from holding the panel alive; if the panel
         * has been collected, the message is dropped.
         */
        private WeakReference<GifShareTool> toolRef;

        ShareHandler(GifShareTool tool) {
            toolRef = new WeakReference<>(tool);
        }

        // what == 0: the GIF was written and can be shared, what == 1: export failed
        @Override
        public final void handleMessage(Message msg) {
            GifShareTool tool = toolRef.get();
            if (tool != null) {
                if (tool.progressDialog != null) {
                    tool.progressDialog.dismiss();
                }
                if (msg.what == 1) {
                    tool.sharing = false;
                    tool.globalData.showMessage(R.string.ShareGifFailed_common_string);
                } else if (msg.what == 0) {
                    tool.sharing = false;
                    MiscUtils.shareFile(tool.activity, "image/gif", tool.getGifPath());
                }
            }
        }
    }


    /**
     * This blocks a second export from starting; only ShareHandler clears it.
     */
    private boolean sharing = false;
    /**
     * A new dialog is created for each share and dismissed by ShareHandler.
     */
    private ProgressDialog progressDialog;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * panel, so results are handled on that thread.
     */
    private ShareHandler handler = new ShareHandler(this);
    /**
     * Field initializers run after the ToolPanelBase constructor, so the path and timeBlock
     * are read once here. Later changes to timeBlock do not reach this exporter.
     */
    private TileCache exporter = new TileCache(getGifPath(), this.globalData.settings.timeBlock);


    public GifShareTool(DrawingActivity activity) {
        super(activity);
    }


    @Override
    public final void refreshButtons() {
        // In mode 2 the canvas depth follows the full duration, and in mode 15 it follows the
        // layer's preview end; other modes leave it unchanged.
        if (this.activity.mode == 2) {
            this.globalData.project.canvasSize.depth = this.globalData.serviceBinder.currentDuration;
        } else if (this.activity.mode == 15) {
            this.globalData.project.canvasSize.depth = getPreviewEndFrame();
        }
        // Modes 2 and 16 patch cells of the default id grid and show the grid directly; every
        // other mode passes the unmodified ids to applyButtonIds.
        int[][] bg_ids = getDefaultButtonIds();
        switch (this.activity.mode) {
            case 2:
                bg_ids[1][1] = R.drawable.xml_minus_edittingtime;
                bg_ids[1][2] = R.drawable.xml_undo;
                bg_ids[1][3] = R.drawable.xml_plus_edittingtime;
                bg_ids[2][1] = R.drawable.xml_edit_line_width;
                bg_ids[2][3] = R.drawable.xml_edit_line_color;
                this.buttonGrid.setButtonsBackGround(bg_ids);
                this.buttonGrid.setVisibility(View.VISIBLE);
                return;
            case 16:
                bg_ids[2][3] = R.drawable.xml_ok;
                this.buttonGrid.setButtonsBackGround(bg_ids);
                this.buttonGrid.setVisibility(View.VISIBLE);
                return;
            default:
                applyButtonIds(bg_ids);
                return;
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks are ignored while locked, and handleButtonClick gets the first chance; a true
        // result means the click was consumed. In mode 2, cells [1][1] and [1][3] step time down
        // and up, [1][2] undoes, and [2][1] and [2][3] edit line width and colour. In mode 16,
        // only [2][3] acts.
        if (!this.locked && !handleButtonClick(v)) {
            switch (this.activity.mode) {
                case 2:
                    if (v != this.buttonGrid.buttons[1][1]) {
                        if (v != this.buttonGrid.buttons[1][2]) {
                            if (v != this.buttonGrid.buttons[1][3]) {
                                if (v != this.buttonGrid.buttons[2][1]) {
                                    if (v == this.buttonGrid.buttons[2][3]) {
                                        performAction(R.string.EditLineColorOfNowPaint);
                                        return;
                                    }
                                    return;
                                }
                                performAction(R.string.EditLineWidthOfNowPaint);
                                return;
                            }
                            adjustTime(true);
                            return;
                        }
                        rollbackLastAction();
                        return;
                    }
                    adjustTime(false);
                    return;
                case 16:
                    if (v == this.buttonGrid.buttons[2][3]) {
                        performAction(R.string.CompleteEditNowPaint);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    // Last frame used by the shapes of the current layer, capped by the frame count when the layer has shapes
    @Override
    public final int getPreviewEndFrame() {
        int result;
        // settings.currentLayer counts from 1; a value of 0 or above the layer count makes get throw.
        Vector<Shape> layerShapes = this.globalData.project.layers.layers.get(this.globalData.settings.currentLayer - 1);
        if (layerShapes.isEmpty()) {
            result = this.globalData.settings.timeBlock;
        } else {
            // Starting at timeBlock keeps the result from dropping below it. With
            // timeBlock 10, shapes ending at 4 and 25 and currentDuration 20, the result is 20. An
            // empty layer returns timeBlock without the currentDuration cap.
            int last_frame_index = this.globalData.settings.timeBlock;
            Iterator<Shape> it = layerShapes.iterator();
            while (it.hasNext()) {
                Shape s = it.next();
                if (last_frame_index < s.endFrame) {
                    last_frame_index = s.endFrame;
                }
            }
            result = Math.min(last_frame_index, this.globalData.serviceBinder.currentDuration);
        }
        return result;
    }

    @Override
    public final void adjustTime(boolean isIncrease) {
        super.adjustTime(isIncrease);
        // After the base class moves currentTime, frames up to the one before it are queued for
        // export: with currentTime 5, frames up to 4 are queued.
        this.exporter.enqueueUpTo(this.globalData.settings.currentTime - 1);
    }

    @Override
    public final void showShapeMenu() {
    }

    @Override
    protected final void rollbackLastAction() {
        super.rollbackLastAction();
        // Undo can change already drawn frames, so frames before the current time are queued
        // again.
        this.exporter.enqueueUpTo(this.globalData.settings.currentTime - 1);
    }

    @Override
    protected final View.OnClickListener getPreviewClickListener() {
        // Tapping the preview starts the same export as shareGifItself.
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GifShareTool.this.startGifShare();
            }
        };
    }

    @Override
    protected final boolean shareGifItself() {
        startGifShare();
        // Returning true reports that the GIF share was handled here.
        return true;
    }

    private void startGifShare() {
        if (!this.sharing) {
            this.sharing = true;
            this.progressDialog = new ProgressDialog(this.activity);
            // The dialog cannot be cancelled by the user, so it stays up until ShareHandler
            // dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setTitle(R.string.Processing_common_string);
            this.progressDialog.show();
            // Playback is paused before the export and is not resumed here.
            this.activity.playbackTicker.pause();
            // The end frame is computed at the moment of the tap. The exporter reports back
            // through the handler with what 0 on success or 1 on failure.
            this.exporter.startLoading(getPreviewEndFrame(), this.handler);
        }
    }

    @Override
    protected final int[] getHelpItems() {
        // Entries alternate between a drawable id and a string id, so each icon is followed by its
        // caption; add new entries in pairs.
        return new int[]{R.drawable.preview, R.string.Preview, R.drawable.share_gif, R.string.ShareGif, R.drawable.minus_edittingtime, R.string.Minus_EdittingTime_Intro_BMM, R.drawable.plus_edittingtime, R.string.Plus_EdittingTime_Intro_BMM, R.drawable.undo, R.string.Undo_Intro_BMM, R.drawable.edit_line_width, R.string.EditLineWidthOfNowPaint, R.drawable.edit_line_color, R.string.EditLineColorOfNowPaint, R.drawable.back_to_parent, R.string.BackToParent_common_string, R.drawable.help, R.string.Help_common_string, R.drawable.edit_tcf, R.string.Edit_Tcf_Intro_BMM};
    }

    @Override
    public final void onRelease() {
        // Stops the exporter when the panel is released; the sharing flag and any open dialog are
        // not touched here.
        this.exporter.stop();
    }
}
