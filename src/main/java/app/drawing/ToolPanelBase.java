/*
 * Builds and handles a button grid whose layout depends on activity.mode. getDefaultButtonIds
 * chooses drawable ids, applyButtonIds applies them or hides the grid, and handleButtonClick
 * routes clicks to preview, exit, GIF sharing and a help dialog. Subclasses supply the preview end
 * frame, the preview listener, the share check and the help items. Sharing swaps canvasSize.depth
 * for the preview end frame until onUpdated restores it. rollbackLastAction undoes the current
 * layer's last shape and redraws.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Base for tool panels on the drawing screen. It registers itself in the shared launch state
 * through a weak reference and restores the preview index after sharing.
 */
public abstract class ToolPanelBase extends DrawingToolbar implements ClipItem.ClipItemListener {

    public ToolPanelBase(final DrawingActivity drawingActivity){
        super(drawingActivity);
        // A weak reference, so the shared launch state never keeps this panel or its activity alive.
        globalData.launchState.listenerRef = new WeakReference<>(this);
    }

    @Override public final boolean isInteractive(){
        return false;
    }

    protected final int[][] getDefaultButtonIds(){
        // The grid's default matrix is edited in place and returned; modes other than 2 get it
        // unchanged.
        int[][] mat = buttonGrid.getDefaultIdMat();
        // Only mode 2 shows its own buttons.
        switch (activity.mode){
            case 2:
                mat[2][2] = R.drawable.xml_preview;
                mat[3][1] = R.drawable.xml_back_to_parent;
                mat[3][2] = R.drawable.xml_share_gif;
                mat[3][3] = R.drawable.xml_help;
                break;
        }
        return mat;
    }

    protected final void applyButtonIds(int[][] ids){
        // Only modes 2 and 15 change the grid; in any other mode its backgrounds and visibility
        // stay as they were.
        switch (activity.mode){
            case 2:
                buttonGrid.setButtonsBackGround(ids);
                buttonGrid.setVisibility(View.VISIBLE);
                break;
            case 15:
                buttonGrid.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns true only when a mode 2 click was handled; other modes and unmatched buttons return
     * false.
     */
    protected final boolean handleButtonClick(View v){
        switch (activity.mode){
            case 2:
                if (v == buttonGrid.buttons[2][2]){
                    // The listener is stored in the shared launch state before the preview action
                    // is performed.
                    globalData.launchState.clickListener = getPreviewClickListener();
                    performAction(R.string.Preview);
                    return true;
                }
                else if (v == buttonGrid.buttons[3][1]) {
                    activity.confirmSaveAndExit();
                    return true;
                }
                else if (v == buttonGrid.buttons[3][2]){
                    // While sharing is already running the click falls through and returns false.
                    // Otherwise the current depth is saved so onUpdated can restore it.
                    if (!shareGifItself()){
                        savedDepth = globalData.project.canvasSize.depth;
                        globalData.project.canvasSize.depth = getPreviewEndFrame();
                        performAction(R.string.ShareGif);
                        return true;
                    }
                }
                else if (v == buttonGrid.buttons[3][3]){
                    AlertDialog dialog = null;
                    // Reuses the dialog while the weak reference still holds it; once it has been
                    // collected, a new one is built.
                    if (helpDialog != null){
                        dialog = helpDialog.get();
                    }
                    if (dialog == null){
                        LayoutInflater inflater = (LayoutInflater) (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                        View templateView = inflater.inflate(R.layout.template_help_view,null,false);
                        LinearLayout llRoot = (LinearLayout)templateView.findViewById(R.id.id_THV_LL);

                        // Help items come as pairs: image resource, then text resource.
                        int[] helpItems = getHelpItems();
                        // getHelpItems must have an even length, or the read at i + 1 runs past
                        // the end of the array.
                        for (int i = 0;i < helpItems.length;i += 2){
                            View templateItem = inflater.inflate(R.layout.template_help_item, null, false);
                            ImageView imgBtn = (ImageView)templateItem.findViewById(R.id.id_THI_img_btn);
                            imgBtn.setImageResource(helpItems[i]);
                            TextView intro = (TextView)templateItem.findViewById(R.id.id_THI_intro);
                            intro.setText(helpItems[i + 1]);
                            llRoot.addView(templateItem);
                        }

                        TextView txtView = (TextView)templateView.findViewById(R.id.id_THV_tv_tip);
                        txtView.setText(
                                String.format(activity.getString(R.string.Tip_BMM),activity.getString(R.string.NewAdvancedFile_Title_fragment_showing_templates))
                        );
                        AlertDialog.Builder building = new AlertDialog.Builder(activity);
                        building.setTitle(R.string.Help_common_string);
                        building.setView(templateView);
                        building.setCancelable(true);
                        building.setPositiveButton(R.string.Ok_common_string,null);
                        dialog = building.create();
                        helpDialog = new WeakReference<>(dialog);
                    }
                    dialog.show();
                    return true;
                }
                break;
        }
        return false;
    }

    public abstract int getPreviewEndFrame();
    protected abstract android.view.View.OnClickListener getPreviewClickListener();
    protected abstract boolean shareGifItself();
    protected abstract int[] getHelpItems();

    /**
     * Uses the layer at index settings.currentLayer - 1, so mode must be at least 1. Null and empty layers
     * are left alone.
     */
    protected void rollbackLastAction()
    {
        GlobalData globalData = GlobalData.getInstance();
        Vector<Shape> shapes = globalData.project.layers.layers.get(globalData.settings.currentLayer - 1);

        if(shapes == null)
            return;

        if(shapes.isEmpty())
            return;

        Shape last = shapes.lastElement();

        int fstart = last.startFrame;
        int fend = last.endFrame;
        // The shape is removed only when the current time lies within its frames, inclusive:
        // frames 10-20 at time 25 keep it. Either way, the time then moves to frame 10.
        if (globalData.settings.currentTime >= fstart && globalData.settings.currentTime <= fend)
            globalData.project.removeShape(last, null);

        globalData.settings.currentTime = fstart;
        // If the tool's shape still covers the new time, only its handles move; otherwise the tool
        // is refreshed and the activity returns to mode 2.
        if(activity.currentTool.getShape() != null) {
            if (globalData.settings.currentTime >= activity.currentTool.getShape().startFrame && globalData.settings.currentTime <= activity.currentTool.getShape().endFrame)
                activity.currentTool.updateHandlePositions(globalData.settings.currentTime);
            else {
                activity.currentTool.refresh();
                activity.setMode(2);
            }
        }

        // Syncs the animation view to the new time before redrawing.
        activity.drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
        activity.drawingView.showScaleBar();
        activity.drawingView.drawFrame();
    }

    @Override
    public final void onUpdated() {
        // -1 means nothing is saved. The saved depth is restored once and cleared, so a second
        // update does nothing.
        if (savedDepth != -1){
            globalData.project.canvasSize.depth = savedDepth;
            savedDepth = -1;
        }
    }

    protected final String getGifPath() {
        // Picks the first free number: with 1.gif and 2.gif present, 3.gif. The path is cached, so
        // later calls return it even after that file exists.
        if(gifPath == null) {
            File file;
            int i = 0;
            do{
                file = new File(globalData.pathProvider.getGifDir() + "/" + ++i + ".gif");
            }
            while (file.exists());
            gifPath = file.getAbsolutePath();
        }
        return gifPath;
    }

    private int savedDepth = -1;
    private WeakReference<AlertDialog> helpDialog = null;
    private String gifPath = null;

    /**
     * Captured once, when the panel is constructed.
     */
    protected GlobalData globalData = GlobalData.getInstance();
}
