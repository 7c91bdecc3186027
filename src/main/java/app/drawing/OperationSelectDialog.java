/*
 * Shows a list of operations for the activity's current mode in an alert dialog and forwards the
 * picked one to the DrawingToolbar. The constructor fills pairs of label and icon arrays and
 * prepares one dialog builder. Each show() chooses a pair by mode, builds a new list and dialog,
 * and sets selecting. The cancel button or an item click clears selecting again. Only an item
 * click calls performAction.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Offers a list of operations. A picked item passes its label id from operationLabels to the
 * tool panel as a hint.
 */
public class OperationSelectDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = OperationSelectDialog.class.getName();
    final DrawingActivity activity;
    private final DrawingToolbar listener;
    /**
     * Set to true while the operation list is open, and cleared on cancel or on an item pick.
     */
    boolean selecting = false;
    int[] operationLabels;
    int[] operationIcons;
    AlertDialog dialog;
    int adjustScreenLabels[];
    int adjustScreenIcons[];
    int editParamLabels[];
    int editParamIcons[];
    int editAnimLabels[];
    int editAnimIcons[];
    int lockParamLabels[];
    int lockParamIcons[];
    int rotateAxisLabels[];
    int rotateAxisIcons[];
    int selectDeleteLabels[];
    int selectDeleteIcons[];
    int selectNoneLabels[];
    int selectNoneIcons[];
    int completeEditLabels[];
    int completeEditIcons[];
    int lockTracedLabels[];
    int lockTracedIcons[];
    AlertDialog.Builder dialogBuilder;

    /**
     * Each label array is paired with an icon array of the same length, matched by index.
     * populateMenu shows them side by side.
     */
    public OperationSelectDialog(DrawingActivity a, DrawingToolbar listener) {
        this.activity = a;
        // initialize the menu strings and icons
        adjustScreenLabels = new int[]{R.string.AdjustToScreen, R.string.AdjustToHeight, R.string.AdjustToWidth, R.string.LocateToCenter, R.string.LockCanvas};
        adjustScreenIcons = new int[]{R.drawable.canvas_adjust_screen, R.drawable.adjust_canvas_to_height, R.drawable.adjust_canvas_to_width, R.drawable.canvas_to_center, R.drawable.lock};
        editParamLabels = new int[]{R.string.EditOneOrMoreShapesTheSameParameterAnimation, R.string.ChangeEdittingParameterViewAxisDirection, R.string.AdjustParameterAxis, R.string.AdjustCanvas, R.string.CompletedEdittingOneOrMoreShapesTheSameParameter};
        editParamIcons = new int[]{R.drawable.edit_parameter_animation, R.drawable.change_axis_direction, R.drawable.transparency, R.drawable.adjust_canvas, R.drawable.ok};
        editAnimLabels = new int[]{R.string.EditAnimationContentOneParameterAnimation, R.string.ChangeEdittingParameterViewAxisDirection, R.string.AdjustParameterAxis, R.string.AdjustCanvas, R.string.CompletedEdittingAnimationContentOneParameter};
        editAnimIcons = new int[]{R.drawable.edit_parameter_animation, R.drawable.change_axis_direction, R.drawable.transparency, R.drawable.adjust_canvas, R.drawable.ok};
        lockParamLabels = new int[]{R.string.AdjustCanvas, R.string.ChangeEdittingParameterViewAxisDirection, R.string.LockParameterAxis};
        lockParamIcons = new int[]{R.drawable.adjust_canvas, R.drawable.change_axis_direction, R.drawable.lock};
        rotateAxisLabels = new int[]{R.string.ChangeEdittingParameterViewAxisDirection, R.string.LockRotationIndexAxis};
        rotateAxisIcons = new int[]{R.drawable.change_axis_direction, R.drawable.lock};
        selectDeleteLabels = new int[]{R.string.DeleteSelectedShapesWhenSelectingShapes, R.string.AdjustCanvas, R.string.CompletedSelectingPointsOrShapes};
        selectDeleteIcons = new int[]{R.drawable.delete, R.drawable.adjust_canvas, R.drawable.ok};
        selectNoneLabels = new int[]{R.string.SelectNonePoint, R.string.AdjustCanvas, R.string.CompletedSelectingPointsOrShapes};
        selectNoneIcons = new int[]{R.drawable.transparency, R.drawable.adjust_canvas, R.drawable.ok};
        completeEditLabels = new int[]{R.string.CompleteEditNowPaint};
        completeEditIcons = new int[]{R.drawable.ok};
        lockTracedLabels = new int[]{R.string.LockTracedImg};
        lockTracedIcons = new int[]{R.drawable.lock};

        this.listener = listener;
        // One builder is reused for every show. Each call gives it a new list view before creating
        // a dialog.
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(activity.getString(R.string.PleaseSelectOperation_common_string));
        dialogBuilder.setNegativeButton(R.string.Cancle_common_string, this);
        // The dialog cannot be cancelled by back or by an outside touch, so it closes through
        // Cancel or an item pick.
        dialogBuilder.setCancelable(false);
    }

    /**
     * Shows the operations of the activity's mode as a list; a mode without operations shows
     * nothing.
     */
    public void show() {
        // The mode picks both arrays together, and the pair stays in operationLabels and
        // operationIcons for onItemClick to index.
        switch (activity.mode) {
            case 1:
                operationLabels = adjustScreenLabels;
                operationIcons = adjustScreenIcons;
                break;
            case 7:
                operationLabels = editParamLabels;
                operationIcons = editParamIcons;
                break;
            case 9:
                operationLabels = lockParamLabels;
                operationIcons = lockParamIcons;
                break;
            // Selector modes 3 and 4 pick shapes, 1 and 2 pick points.
            case 11:
                // For example, a selector mode of 2 shows the select-none actions, while a mode of
                // 3 shows the delete actions.
                if (activity.touchSelector.mode >= 3) {
                    operationLabels = selectDeleteLabels;
                    operationIcons = selectDeleteIcons;
                } else {
                    operationLabels = selectNoneLabels;
                    operationIcons = selectNoneIcons;
                }
                break;
            case 13:
                operationLabels = editAnimLabels;
                operationIcons = editAnimIcons;
                break;
            case 16:
                operationLabels = completeEditLabels;
                operationIcons = completeEditIcons;
                break;
            case 17:
                operationLabels = lockTracedLabels;
                operationIcons = lockTracedIcons;
                break;
            default:
                // Returning here leaves selecting, operationLabels and the previous dialog
                // unchanged, and nothing is shown.
                return;
        }
        // A fresh list view and dialog are built on every show, so the list always reflects the
        // arrays just chosen.
        ListView list = new ListView(activity);
        activity.populateMenu(list, operationLabels, operationIcons);
        list.setOnItemClickListener(this);
        dialogBuilder.setView(list);
        dialog = dialogBuilder.create();
        selecting = true;
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    // listener for negative button indicating "Cancel"
    {
        // this.dialog is used because the parameter of the same name shadows the field. which is
        // not read, since only the negative button has this listener.
        selecting = false;
        this.dialog.dismiss();
    }

    /**
     * The position indexes operationLabels, so operationLabels must match the list shown, item for
     * item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        selecting = false;
        dialog.dismiss();
        // The dialog closes before the action runs. Example: in mode 1, position 4 sends
        // R.string.LockCanvas.
        listener.performAction(operationLabels[position]);
    }
}
