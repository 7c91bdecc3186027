/*
 * Handles taps on a drawing screen's menu lists and holds the tables of string and icon resource
 * ids those lists can show. The constructor fills fourteen pairs of parallel arrays, one string-id
 * array and one icon-id array per menu variant. It then creates a MenuDialogPresenter, passing it
 * this listener and the activity, and keeps it as the MenuPanel. When a row is tapped, onItemClick
 * closes that panel, finds which of five ListViews was tapped, and passes the string id at the
 * tapped position to the DrawingToolbar's performAction, so that string id is the only action
 * identifier the toolbar receives.
 */
package app.drawing;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * A tapped row is resolved through the per-list strings arrays below, so each of the five
 * ListViews must be paired with a strings array at least as long as its adapter.
 */
public class DrawingMenuListener implements AdapterView.OnItemClickListener {

    private static final String TAG = DrawingMenuListener.class.getName();

    /**
     * Fixed for this listener's lifetime.
     */
    final              DrawingActivity activity;
    /**
     * Only receiver of the actions chosen in onItemClick.
     */
    final              DrawingToolbar  listener;
    /**
     * Assigned at the end of the constructor, so it is non-null whenever onItemClick runs.
     */
    MenuPanel menu;
    TabHost     tabHost;
    /**
     * These are matched against the clicked AdapterView by reference, so they must be the same
     * instances that report clicks to this object. A tap from any other list is ignored once the
     * menu has closed.
     */
    ListView    mainList    , paintList    , shapeList    , playOrTraceList    , exportList;
    /**
     * Row i of a list maps to entry i of that list's strings array, and that entry is passed to
     * performAction.
     */
    int[]       mainListStrings , paintListStrings , shapeListStrings , exportListStrings , exportListIcons;
    /**
     * The rest of the per-list arrays. Each icon array sits beside its strings array and uses the
     * same row order.
     */
    int[]       mainListIcons, paintListIcons, shapeListIcons, playOrTraceListStrings   , playOrTraceListIcons;
    /**
     * Menu variant tables of string resource ids. Each has a matching array ending in Icons, with
     * the same length and order, so entry i of both describes the same row.
     */
    int[]		shapeTweenStrings          , editTweenStrings         ,   sequenceStrings      ,   endTweenStrings            ,
    paintStrings               , basicShapeStrings        ,   existingShapeStrings ,
    canvasStrings              , playingCanvasStrings     ,   tracedStrings        ,   playingTracedStrings       , displayTracedStrings,
    displayPlayingStrings      , exportStrings            ;
    /**
     * Icon ids for the variants above, one per row. Many rows reuse the transparency drawable.
     */
    int[]		shapeTweenIcons            , editTweenIcons           ,   sequenceIcons        ,   endTweenIcons              ,
    paintIcons                 , basicShapeIcons          ,   existingShapeIcons   ,
    canvasIcons                , playingCanvasIcons       ,   tracedIcons          ,   playingTracedIcons         , displayTracedIcons,
    displayPlayingIcons        , exportIcons          ;
    /**
     * Fetched once, when the listener is created.
     */
    GlobalData globalData = GlobalData.getInstance();

    /** Standard constructor for this class
     *
     * @param activity - calling Activity */
    public DrawingMenuListener(final DrawingActivity activity, final DrawingToolbar listener)
    {

        this.activity = activity;
        this.listener = listener;

        // Three rows for a shape tween, all shown with the same icon.
        shapeTweenStrings = new int[] {
                R.string.StartTraslatingTheShape,
                R.string.EditCurrentPointAnimation,
                R.string.EditTheShapeAnimation
        };

        shapeTweenIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        editTweenStrings = new int[] {
                R.string.EditTheShapeTraslatingAnimation
        };

        editTweenIcons = new int[] {
                R.drawable.transparency
        };

        sequenceStrings = new int[] {
                R.string.CompleteDrawingTheSequenceShape
        };

        sequenceIcons = new int[] {
                R.drawable.ok
        };

        // The second row repeats the only entry of editTweenStrings.
        endTweenStrings = new int[] {
                R.string.EndTraslatingTheShape,
                R.string.EditTheShapeTraslatingAnimation
        };

        endTweenIcons = new int[] {
                R.drawable.transparency,R.drawable.transparency
        };

        // Icons below follow the same order: line color, line width, filled color.
        paintStrings = new int[]{
                R.string.EditLineColorOfNowPaint,
                R.string.EditLineWidthOfNowPaint,
                R.string.EditFilledColorOfNowPaint
        };

        paintIcons = new int[]{
                R.drawable.edit_line_color,
                R.drawable.edit_line_width,
                R.drawable.edit_filled_color
        };

        basicShapeStrings = new int[] {
                R.string.AddAnotherBasicShape,
                R.string.EditAnotherExisttingShape,
                R.string.DeleteAllBasicShapes
        };

        basicShapeIcons = new int[] {
                R.drawable.add_shape,
                R.drawable.select_shape,
                R.drawable.transparency
        };

        // The first four items act on the current shape. The last three repeat the basic shape
        // menu in the same order.
        existingShapeStrings = new int[] {
                R.string.EditTheShapeStartAndEndTime,
                R.string.AddAnotherSameTypeBasicShape,
                R.string.DeleteCurrentShape,
                R.string.EditTheShapeName,
                R.string.AddAnotherBasicShape,
                R.string.EditAnotherExisttingShape,
                R.string.DeleteAllBasicShapes
        };

        // Icons follow the same split as the strings: the last three equal basicShapeIcons in
        // order.
        existingShapeIcons = new int[] {
                R.drawable.transparency,
                R.drawable.add_same_type_shape,
                R.drawable.delete,
                R.drawable.transparency,
                R.drawable.add_shape,
                R.drawable.select_shape,
                R.drawable.transparency
        };

        // canvasStrings and playingCanvasStrings have nine rows each and differ only in the last
        // row, which starts or stops one-by-one frame mode.
        canvasStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.AddTracedImg,
                R.string.Settings,
                R.string.StartOneByOneFrameMode
        };

        canvasIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        playingCanvasStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.AddTracedImg,
                R.string.Settings,
                R.string.StopOneByOneFrameMode
        };

        playingCanvasIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        // The traced variant replaces AddTracedImg at index 6 with three rows (hide, reselect,
        // adjust), which moves Settings to index 9 and the frame-mode row to index 10. Its playing
        // twin again differs only in that last row.
        tracedStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.HideTracedImg,
                R.string.ReSelectTracedImg,
                R.string.AdjustTracedImg,
                R.string.Settings,
                R.string.StartOneByOneFrameMode
        };

        tracedIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        playingTracedStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.HideTracedImg,
                R.string.ReSelectTracedImg,
                R.string.AdjustTracedImg,
                R.string.Settings,
                R.string.StopOneByOneFrameMode
        };

        playingTracedIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        // Ten rows with no adjust row, so the same position means different actions across
        // variants. For example, index 8 is AdjustTracedImg in tracedStrings but Settings here.
        displayTracedStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.DisplayTracedImg,
                R.string.ReSelectTracedImg,
                R.string.Settings,
                R.string.StartOneByOneFrameMode
        };

        displayTracedIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        // Same as displayTracedStrings except for the last row, which stops frame mode.
        displayPlayingStrings = new int[] {
                R.string.EditBackgroundColor,
                R.string.ChangeEdittingTime,
                R.string.AdjustCanvas,
                R.string.SelectLayerToEdit,
                R.string.EditDisplayedLayersAndMusicPlay,
                R.string.EditAccessableColors,
                R.string.DisplayTracedImg,
                R.string.ReSelectTracedImg,
                R.string.Settings,
                R.string.StopOneByOneFrameMode
        };

        displayPlayingIcons = new int[] {
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.adjust_canvas,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        // Four export rows, each with the transparency icon.
        exportStrings = new int[]{
                R.string.SaveCurrentBD,
                R.string.ExportAGifFile,
                R.string.ExportASingleImage,
                R.string.ExportAnImageGroup
        };

        exportIcons = new int[]{
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency,
                R.drawable.transparency
        };

        if (menu != null && menu.isShowing())
            menu.dismiss();

        // The presenter receives this object and the activity. Because it is stored as a
        // MenuPanel, only show, dismiss and isShowing are reachable through this field.
        menu = new MenuDialogPresenter(this,activity);

    }

    /**
     * Called for a tap on any list that registered this listener. The view and id are not used:
     * only the parent and the position decide the action.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final  int position, final long id)
    {

        // Closing the menu first means the panel is gone even when the tapped list matches none of
        // the five below.
        menu.dismiss();
        // For example, if paintListStrings held paintStrings, tapping row 1 of paintList would
        // call performAction with R.string.EditLineWidthOfNowPaint. A position at or past the end
        // of the matched array throws ArrayIndexOutOfBoundsException after the menu is already
        // dismissed.
        if (parent == mainList)
            listener.performAction(mainListStrings[position]);
        else if (parent == paintList)
            listener.performAction(paintListStrings[position]);
        else if (parent == shapeList)
            listener.performAction(shapeListStrings[position]);
        else if (parent == playOrTraceList)
            listener.performAction(playOrTraceListStrings[position]);
        else if (parent == exportList)
            listener.performAction(exportListStrings[position]);

    }

    /**
     * The contract for whatever displays the menu. This class dismisses the panel on every item
     * click, and in the constructor it dismisses only when isShowing reports true.
     */
    public static interface MenuPanel {
        /** Exposed method to show Menu Panel */
        void show();

        /** Exposed method to dismiss dialog */
        void dismiss ();

        /** Exposes Boolean flag that informs whether Dialog is currently shown or not */
        boolean isShowing ();
    } /* Interface MenuPanel */

}
