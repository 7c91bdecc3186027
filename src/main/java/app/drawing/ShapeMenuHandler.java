/*
 * Turns menu choices on the drawing screen into actions. performAction switches on a string
 * resource id. Some branches open dialogs or other activities, some change the activity's mode,
 * selector or view matrix, and ids without a case go to the current tool. The constructor builds
 * two reusable dialog builders: a rename dialog whose Ok button reads nameEditText, and a
 * basic-shape list whose row taps reach onClick, which installs the matching tool. State is shared
 * with the activity, GlobalData settings and the project's layers, and several dialog listeners
 * read fields that performAction must set before the dialog is shown.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ListView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.EdittingAccessableColorsActivity;
import cn.en.personal.ypt.TinyCreator.activity.ExportAGifActivity;
import cn.en.personal.ypt.TinyCreator.activity.ExportASingleImageActivity;
import cn.en.personal.ypt.TinyCreator.activity.ExportAnImageGroupActivity;
import cn.en.personal.ypt.TinyCreator.activity.SettingsActivity;
import cn.en.personal.ypt.TinyCreator.activity.ShowingOrEdittingBDFileAbstractActivity;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Vector;

public class ShapeMenuHandler
implements DialogInterface.OnClickListener
{

  /**
   * Every branch works through this activity: its current tool, mode, drawing view and touch
   * selector.
   */
  final DrawingActivity activity;

  private static final String	LOG_TAG	= ShapeMenuHandler.class.getName();

  /**
   * Builds both dialog builders once. Each show() later creates a fresh dialog from them, so the
   * rename builder is reused with a new EditText every time.
   */
  public ShapeMenuHandler(DrawingActivity drawingActivity)
  {
    activity = drawingActivity;
    nameDialogBuilder = new AlertDialog.Builder(this.activity);
    nameDialogBuilder.setTitle(R.string.PleaseEditTheShapeName_activity_drawing);
    nameDialogBuilder.setPositiveButton(R.string.Ok_common_string, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // nameEditText is the field set by the EditTheShapeName branch just before show(), so this
        // reads the EditText of the dialog that was clicked.
        final String newName = nameEditText.getText().toString();
        // An empty name is refused here before renameCurrent is called; a false return from
        // renameCurrent gets its own message.
        if (newName.length() == 0)
        {
          globalData.showMessage(R.string.NameCannotBeEmptySoSetNameFailed);
        }
        else
        {
          if (!activity.currentTool.renameCurrent(newName))
            globalData.showMessage(R.string.SetNameFailed);
        }
      }
    });
    // A null listener means Cancel only dismisses. With setCancelable(false) the back key and
    // outside touches do not close the dialog, so one of the two buttons must be used.
    nameDialogBuilder.setNegativeButton(R.string.Cancle_common_string, null);
    nameDialogBuilder.setCancelable(false);

    // Menu listing the basic shape tools; a click is handled by onClick below
    shapeMenuBuilder = new AlertDialog.Builder(this.activity);
    shapeMenuBuilder.setCancelable(true);
    // The row order of toolNameIds is the which index in onClick, so the two must be kept in step.
    shapeMenuBuilder.setItems(MiscUtils.resolveStrings(toolNameIds), this);
  }

  private AlertDialog.Builder	shapeMenuBuilder;

  private AlertDialog.Builder	nameDialogBuilder;

  /**
   * Java runs field initializers before the constructor body, so globalData, nameFilters and
   * toolNameIds are already set when the constructor uses them, even though they are declared
   * below it.
   */
  GlobalData			globalData		= GlobalData.getInstance();

  private final int		maxNameLength		= 32;

  /**
   * The length filter caps the name at maxNameLength (32) characters, and longer pasted text is
   * cut to fit.
   */
  private InputFilter[]		nameFilters		= {new InputFilter.LengthFilter(maxNameLength)};

  private int[]			toolNameIds		= {R.string.PencilTool, R.string.PenTool, R.string.CircleTool, R.string.LineTool, R.string.HandWritingCurveTool};

  /**
   * Replaced on each rename and shared with the Ok listener built in the constructor.
   */
  private EditText		nameEditText;

  /**
   * Each case key is a string resource id, so the chosen menu label is the command. Ids without a
   * case fall to the default branch. TracingNoticeListener also calls back in here with the id it
   * was given.
   */
  public final void performAction(int id)
  {
    switch (id)
    {
    case R.string.AddTracedImg:
      // fall through
    case R.string.ReSelectTracedImg:
      // On the first call a notice is shown. Its Ok listener stores the flag and calls
      // performAction again with the same id, which then reaches the else branch. Later calls go
      // straight to the picker.
      if (!globalData.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("NOTIFIED_TRACING_IMG", false))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both placeholders in the notice text are filled with the .tcf extension.
        builder.setMessage(String.format(globalData.getString(R.string.Notified_Msg_About_Tracing_Img), ".tcf", ".tcf"));
        builder.setPositiveButton(R.string.Ok_common_string, new TracingNoticeListener(this, id));
        builder.show();
      }
      else
      {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back to the activity under request code 1.
        activity.startActivityForResult(intent, 1);
      }
      break;
	case R.string.CompletedEdittingAnimationContentOneParameter:
		// fall through
	case R.string.CompletedEdittingOneOrMoreShapesTheSameParameter:
		// fall through
	case R.string.CompleteEditNowPaint:
		// All three completion ids close an editor the same way: fireCallback on whichever
		// parameter view was installed, such as the paint or background tools set up further down.
		activity.drawingView.getEdittingParameterView().fireCallback();
		break;
    case R.string.StartTraslatingTheShape:
      activity.setMode(3);
      break;
    case R.string.EndTraslatingTheShape:
      activity.setMode(2);
      break;
    case R.string.Preview:
		// fall through
    case R.string.EditOneOrMoreShapesTheSameParameterAnimation:
		// fall through
    case R.string.EditAnimationContentOneParameterAnimation:
		// fall through
    case R.string.EditTheShapeTraslatingAnimation:
		// fall through
    case R.string.EditCurrentPointAnimation:
		// fall through
    case R.string.EditTheShapeAnimation:
    {
      // Redraws the current frame. Only the Preview branch hands it to an agent.
      Action action = new Action()
      {
        @Override
        public final void perform()
        {
          activity.drawingView.drawFrame();
        }
      };
      // The other five ids each start the activity's countdown with their own number and do not
      // use action.
      switch (id)
      {
      case R.string.EditCurrentPointAnimation:
        activity.startCountdown(5);
        break;
      case R.string.EditTheShapeTraslatingAnimation:
        activity.startCountdown(4);
        break;
      case R.string.EditTheShapeAnimation:
        activity.startCountdown(6);
        break;
      case R.string.EditOneOrMoreShapesTheSameParameterAnimation:
        activity.startCountdown(8);
        break;
      case R.string.EditAnimationContentOneParameterAnimation:
        activity.startCountdown(14);
        break;
      case R.string.Preview:
        new PreviewAgent(activity).setAction(action);
        break;
      }
    }
      break;
    case R.string.ExportASingleImage:
    {
      Intent intent = new Intent(activity, ExportASingleImageActivity.class);
      activity.startActivity(intent);
    }
      break;
    case R.string.ShareGif:
    case R.string.ExportAGifFile:
    {
      // canSave is set before the export screen opens. ShareGif and ExportAGifFile share one
      // screen and are told apart by the ifDirectShareGif extra, which is true only for ShareGif.
      activity.canSave = true;
      final boolean ifDirectShareGif = id == R.string.ShareGif;
      Intent intent = new Intent(activity, ExportAGifActivity.class);
      intent.putExtra("ifDirectShareGif", ifDirectShareGif);
      activity.startActivity(intent);
    }
      break;
    case R.string.ExportAnImageGroup:
    {
      Intent intent = new Intent(activity, ExportAnImageGroupActivity.class);
      activity.startActivity(intent);
    }
      break;
    case R.string.DeleteAllBasicShapes:
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.DoYouReallyWantToDeleteAllBasicShapes);
      builder.setPositiveButton(R.string.Yes_common_string, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Clears contents in place: each layer vector and each backup layer vector is emptied,
          // but the layer lists keep their length, so layer numbers stay valid.
          LayerSet store = globalData.project.layers;
          for (Vector<Shape> layer : store.layers)
          {
            layer.clear();
          }
          for (Vector<Shape> layer : store.backupLayers)
          {
            layer.clear();
          }
          store.shapes.clear();
          store.names.clear();

          // The tool is refreshed, then mode 2 is set and the frame redrawn, so no view is left
          // showing a cleared shape.
          activity.currentTool.refresh();
          activity.setMode(2);
          activity.drawingView.drawFrame();
        }
      });
      builder.setNegativeButton(R.string.No_common_string, null);
      builder.show();
    }
      break;
    case R.string.EditTheShapeName:
      // A new EditText is made each time because an Android view can have only one parent and the
      // builder is reused. It starts with the current name and is limited by nameFilters.
      nameEditText = new EditText(activity);
      nameEditText.setFilters(nameFilters);
      nameEditText.setText(activity.currentTool.getCurrentName());
      nameDialogBuilder.setView(nameEditText);
      nameDialogBuilder.show();
      break;
    // Both ids pass the same redraw-or-reset action; only the agent differs. The start/end time
    // agent is given the current shape, while the other gets only the activity.
    case R.string.ChangeEdittingTime:
		// fall through
    case R.string.EditTheShapeStartAndEndTime:
    {
      (id == R.string.EditTheShapeStartAndEndTime
          ? new EdittingShapeStartAndEndTimeAgent(activity, activity.currentTool.getShape())
          : new ChangingEdittingTimeAgent(activity)).setAction(new Action()
      {
        @Override
        public final void perform()
        {
          // settings.currentTime is compared here as a frame number. If there is no shape, or the
          // frame lies outside startFrame..endFrame, the tool is reset. Otherwise its handles move
          // to that frame.
          if (activity.currentTool.getShape() == null || globalData.settings.currentTime < activity.currentTool.getShape().startFrame || globalData.settings.currentTime > activity.currentTool.getShape().endFrame)
          {
            // For a shape spanning frames 10..40, time 41 lands here, while time 25 goes to
            // updateHandlePositions.
            activity.currentTool.refresh();
            activity.setMode(2);
          }
          else
            activity.currentTool.updateHandlePositions(globalData.settings.currentTime);
          activity.drawingView.drawFrame();
        }
      });
    }
      break;
    case R.string.EditAccessableColors:
    {
      Intent intent = new Intent(activity, EdittingAccessableColorsActivity.class);
      activity.startActivity(intent);
    }
      break;
    case R.string.EditLineColorOfNowPaint:
    case R.string.EditFilledColorOfNowPaint:
    case R.string.EditLineWidthOfNowPaint:
    {
      // The three paint ids share one setup. A temporary circle is built from the current
      // settings, and only the editor tool and the channel it edits differ.
      ControlPointHandler controlPoint;
      BaseDrawTool tool = null;
      DrawSettings settings = globalData.settings;
      // Visible area of the view, mapped into canvas coordinates and clamped to the canvas
      float[] points = new float[4];
      points[0] = 0.0f;
      points[1] = 0.0f;
      points[2] = settings.globalData.screenMetrics.width;
      points[3] = settings.globalData.screenMetrics.height;
      settings.viewMatrix.inverseMatrix.mapPoints(points);
      // Worked case with an identity inverse matrix, a 1080x1920 screen and an 800x600 canvas: the
      // points become 0,0,1080,1920 and are clamped to left 0, right 800, top 0, bottom 600.
      int left = (int) Math.max(0.0f, points[0]);
      int right = (int) Math.min(settings.globalData.project.canvasSize.width, points[2]);
      int top = (int) Math.max(0.0f, points[1]);
      int bottom = (int) Math.min(settings.globalData.project.canvasSize.height, points[3]);
      // Continuing the example: diameter is min(800, 600) = 600, so the centre is (400, 300) and
      // the edge point is (400 + 600/5, 300) = (520, 300), a radius of 120 inside the visible part
      // of the canvas.
      int diameter = Math.min(right - left, bottom - top);
      PointList centerXPoints = new PointList((left + right) / 2, settings.currentTime);
      PointList centerYPoints = new PointList((top + bottom) / 2, settings.currentTime);
      PointList edgeXPoints = new PointList((left + right) / 2 + diameter / 5, settings.currentTime);
      PointList edgeYPoints = new PointList((bottom + top) / 2, settings.currentTime);
      PositionTrack centerTrack = new PositionTrack(centerXPoints, centerYPoints);
      PositionTrack edgeTrack = new PositionTrack(edgeXPoints, edgeYPoints);
      // Each channel starts as a single point at settings.currentTime carrying the current paint
      // value. The alpha channels are not edited here but are carried so ShapeStyleApplier can
      // copy all five values back.
      PointList strokeWidthPointList = new PointList(settings.lineWidth, settings.currentTime);
      Channel strokeWidth = new Channel(new PointListHandle(strokeWidthPointList));

      PointList strokeColorPointList = new PointList(settings.strokeColor, settings.currentTime);
      Channel strokeColor = new Channel(new PointListHandle(strokeColorPointList));

      PointList strokeAlphaPointList = new PointList(settings.strokeAlpha, settings.currentTime);
      Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaPointList));

      PointList fillColorPointList = new PointList(settings.fillColor, settings.currentTime);
      Channel fillColor = new Channel(new PointListHandle(fillColorPointList));

      PointList fillAlphaPointList = new PointList(settings.fillAlpha, settings.currentTime);
      Channel fillAlpha = new Channel(new PointListHandle(fillAlphaPointList));

      // The circle spans from the current frame to the canvas depth.
      int endFrame = settings.globalData.project.canvasSize.depth;
      // A throwaway circle carries the current paint values for the editor. It is parked in
      // layers.owner so ShapeStyleApplier can copy the edited values back.
      CircleShape temp = new CircleShape(settings.currentTime, endFrame, null, centerTrack, edgeTrack, strokeColor, fillColor, strokeAlpha, fillAlpha, strokeWidth);
      settings.globalData.project.layers.owner = temp;

      // One applier serves all three ids. It reads the shape back from layers.owner, not from this
      // method.
      ShapeStyleApplier applier = new ShapeStyleApplier(this);
      if (id == R.string.EditLineColorOfNowPaint)
      {
        controlPoint = new ControlPointHandler(temp.strokeColor);
        tool = new ColorBarTool(controlPoint, activity.drawingView.handler);
      }
      else if (id == R.string.EditLineWidthOfNowPaint)
      {
        controlPoint = new ControlPointHandler(temp.strokeWidth);
        tool = new RulerTool(controlPoint, activity.drawingView.handler, 1, globalData.serviceBinder.maxAnimationDuration);
      }
      else if (id == R.string.EditFilledColorOfNowPaint)
      {
        controlPoint = new ControlPointHandler(temp.fillColor);
        tool = new ColorBarTool(controlPoint, activity.drawingView.handler);
      }

      // tool is non-null here because the enclosing case admits only the three ids tested above.
      tool.callback = applier;

      // The tool is installed as the editing parameter view, which is what the completion ids call
      // fireCallback on.
      activity.drawingView.setEdittingParameterView(tool);
      activity.setMode(16);
    }
      break;
    case R.string.EditBackgroundColor:
    {
      // Unlike the paint case, no temporary shape is built. The control point wraps
      // layers.backgroundColor directly, and finishing only calls undo.
      Action action = new Action()
      {
        @Override
        public final void perform()
        {
          activity.undo();
        }
      };
      ControlPointHandler controlPoint = new ControlPointHandler(globalData.project.layers.backgroundColor);
      BaseDrawTool tool = new ColorBarTool(controlPoint, activity.drawingView.handler);
      tool.callback = action;
      activity.drawingView.setEdittingParameterView(tool);
      activity.setMode(13);
    }
      break;
    case R.string.EditDisplayedLayersAndMusicPlay:
    {
      // Row 0 is the music-play switch and rows 1..n are layers. layerVisible[0] is replaced by
      // settings.playMusic in the dialog.
      String[] layerNames = new String[globalData.settings.layerVisible.length];
      layerNames[0] = globalData.getString(R.string.MusicIfPlayedIndicaterName);
      {
        String layer = globalData.getString(R.string.Layer);
        // Example with layerVisible of length 4: the rows are the music label, then the Layer
        // label followed by 1, 2 and 3.
        for (int i = 1; i < layerNames.length; i++)
        {
          layerNames[i] = layer + i;
        }

        boolean[] checkedRows = new boolean[globalData.settings.layerVisible.length];
        checkedRows[0] = globalData.settings.playMusic;
        // Copies from index 1 only, because slot 0 was already filled from settings.playMusic.
        System.arraycopy(globalData.settings.layerVisible, 1, checkedRows, 1, checkedRows.length - 1);

        DialogInterface.OnMultiChoiceClickListener multiChoiceAction = new DialogInterface.OnMultiChoiceClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which, boolean isChecked)
          {
            // The layer being edited must stay visible
            if (which == globalData.settings.currentLayer)
            {
              // Any tap on the current layer's row, checking or unchecking, forces it back to
              // checked. Row numbers equal layer numbers because row 0 is the music switch and
              // layers count from 1.
              layerListView.setItemChecked(which, true);
              globalData.showMessage(R.string.CannotHideEdittingLayer);
            }
          }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.PleaseSelectOperation_common_string);
        builder.setMultiChoiceItems(layerNames, checkedRows, multiChoiceAction);
        builder.setPositiveButton(R.string.Ok_common_string, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Reads the checked state from the list view rather than from the checkedRows array
            // passed to the builder.
            if (layerListView.getCheckedItemPositions().get(0))
              globalData.settings.playMusic = true;
            else
              globalData.settings.playMusic = false;
            // Index 0 is skipped because that row is the music switch; layer slots from 1 up are
            // overwritten from the list view's state.
            for (int i = 1; i < globalData.settings.layerVisible.length; i++)
            {
              if (layerListView.getCheckedItemPositions().get(i))
              {
                globalData.settings.layerVisible[i] = true;
              }
              else
              {
                globalData.settings.layerVisible[i] = false;
              }
            }
            activity.drawingView.drawFrame();
          }
        });
        builder.setNegativeButton(R.string.Cancle_common_string, null);
        AlertDialog dialog = builder.create();
        // layerListView must be taken after create() and before any click, because both listeners
        // read it. It is overwritten each time this dialog opens.
        layerListView = dialog.getListView();
        dialog.show();
      }
    }
      break;
    case R.string.SelectLayerToEdit:
    {
      int layerCount = globalData.project.layers.layers.size();
      String[] layerNames = new String[layerCount];
      String layer = globalData.getString(R.string.Layer);
      for (int i = 0; i < layerCount; i++)
      {
        // Names are 1-based; with two layers the rows read the label plus 1 and the label plus 2.
        layerNames[i] = layer + (i + 1);
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // Rows are 0-based while settings.currentLayer counts layers from 1, so the checked row is mode - 1.
      builder.setSingleChoiceItems(layerNames, globalData.settings.currentLayer - 1, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // which + 1 converts the 0-based row back to the 1-based layer number that settings.currentLayer
          // uses.
          int layerIndex = which + 1;
          // Picking the current layer again only dismisses. Switching makes the new layer visible,
          // refreshes the tool, clears the mode history and sets mode 2 before redrawing.
          if (layerIndex != activity.globalData.settings.currentLayer)
          {
            activity.globalData.settings.currentLayer = layerIndex;
            activity.globalData.settings.layerVisible[layerIndex] = true;
            activity.currentTool.refresh();
            activity.modeHistory.clear();
            activity.mode = 2;
            activity.setMode(2);
            activity.drawingView.drawFrame();
          }
          dialog.dismiss();
        }
      });
      builder.show();
    }
      break;
    case R.string.StartOneByOneFrameMode:
    {
      // StartOneByOneFrameMode sets settings.menuShown to true and StopOneByOneFrameMode clears
      // it; neither branch changes anything else.
      globalData.settings.menuShown = true;
    }
      break;
    case R.string.StopOneByOneFrameMode:
    {
      globalData.settings.menuShown = false;
    }
      break;
    case R.string.AddAnotherBasicShape:
    {
      // Shows the shape list built in the constructor. A tap outside closes it, and a row tap
      // reaches onClick.
      shapeMenuBuilder.show().setCanceledOnTouchOutside(true);
    }
      break;
    case R.string.AddAnotherSameTypeBasicShape:
    {
      activity.currentTool.refresh();
      activity.setMode(2);
      activity.drawingView.drawFrame();
    }
      break;
    case R.string.EditAnotherExisttingShape:
    {
      activity.currentTool.refresh();
      activity.setMode(2);
      // The selector is put in mode 3 with at most one pick, and altListener is installed before
      // mode 11 is entered, so the listener is in place when selection finishes.
      TouchSelector selector = activity.touchSelector;
      selector.mode = 3;
      selector.maxPickedCount = 1;
      activity.touchSelector.altListener = new TouchSelector.SelectionListener()
      {
        @Override
        public final void onSelectionChanged(Vector<Shape> shapes)
        {
          ShapeTool newTool;
          // With zero or several shapes, undo leaves the selection. With one shape that yields no
          // tool, a message is shown and the selector is reset so another shape can be picked.
          if (shapes.size() != 1)
          {
            activity.undo();
          }
          else if ((newTool = shapes.elementAt(0).createTool(activity)) != null)
          {
            activity.setCurrentTool(newTool);
            activity.setMode(2);
          }
          else
          {
            globalData.showMessage(R.string.CannotEditSelectedShapePleaseSelectAnother_common_string);
            activity.touchSelector.resetState();
          }
        }
      };
      activity.setMode(11);
    }
      break;
    case R.string.AdjustParameterAxis:
      activity.setMode(9);
      break;
    case R.string.ChangeEdittingParameterViewAxisDirection:
      activity.drawingView.getEdittingParameterView().toggleOrientation();
      break;
    case R.string.LockTracedImg:
    case R.string.LockParameterAxis:
    case R.string.LockRotationIndexAxis:
    case R.string.LockCanvas:
      activity.undo();
      break;
    case R.string.AdjustCanvas:
      activity.setMode(1);
      break;
    case R.string.SelectNonePoint:
    {
      TouchSelector selector = activity.touchSelector;
      selector.selectedCount = 0;
      selector.selectedHandles.clear();
      activity.drawingView.drawFrame();
    }
      break;
    case R.string.CompletedSelectingPointsOrShapes:
    {
      TouchSelector selector = activity.touchSelector;
      // grid is cleared first. Then the altListener, if set, gets the current selection (for
      // example the single-shape listener installed by EditAnotherExisttingShape), and then any
      // transform action runs.
      selector.grid = null;
      TouchSelector.SelectionListener selectionListener = selector.altListener;
      if (selectionListener != null)
        selectionListener.onSelectionChanged(selector.selected);

      Action action = selector.transform;
      if (action != null)
        action.perform();
    }
      break;
    case R.string.DeleteSelectedShapesWhenSelectingShapes:
    {
      activity.touchSelector.clearSelection();
      activity.drawingView.drawFrame();
    }
      break;
    case R.string.DeleteCurrentShape:
      // The shape is taken from the tool before refresh, which is why removal comes first.
      globalData.project.removeShape(activity.currentTool.getShape(), null);

      activity.currentTool.refresh();
      activity.setMode(2);
      activity.drawingView.drawFrame();
      break;
    case R.string.AdjustTracedImg:
    {
      activity.setMode(17);
    }
      break;
    case R.string.HideTracedImg:
    {
      globalData.project.renderer.background.setLoaded(false);
      activity.drawingView.drawFrame();
    }
      break;
    case R.string.DisplayTracedImg:
    {
      globalData.project.renderer.background.setLoaded(true);
      activity.drawingView.drawFrame();
    }
      break;
    case R.string.AdjustToWidth:
    {
      CurveView modelView = activity.drawingView.getAnimationView();
      ViewMatrix model = modelView.model;
      model.centerHorizontally();

      // The canvas centre is mapped through matrix into screen coordinates, so the scale below
      // pivots on it and the centre stays in place.
      model.points[0] = model.centerX;
      model.points[1] = model.centerY;
      model.matrix.mapPoints(model.points);

      // Example: a screen width of 1080 and a canvas width of 540 give a target scale of 2. With
      // model.scale at 0.5 the step factor is 2 / 0.5 = 4, and model.scale becomes 0.5 * 4 = 2.
      float scaleFactor = ((float) ViewMatrix.globalData.screenMetrics.width) / ViewMatrix.globalData.project.canvasSize.width;
      scaleFactor = scaleFactor / model.scale;
      model.matrix.postScale(scaleFactor, scaleFactor, model.points[0], model.points[1]);
      model.scale *= scaleFactor;
      // inverseMatrix is rebuilt after the change to matrix so that screen-to-canvas mapping
      // matches the new view; the settings then get the new scale.
      model.matrix.invert(model.inverseMatrix);
      modelView.globals.settings.setScale(modelView.model.scale);
      modelView.requestRedraw();
    }
      break;
    case R.string.AdjustToHeight:
    {
      CurveView modelView = activity.drawingView.getAnimationView();
      ViewMatrix model = modelView.model;
      model.centerVertically();

      model.points[0] = model.centerX;
      model.points[1] = model.centerY;
      model.matrix.mapPoints(model.points);

      // Same steps as AdjustToWidth, but using heights: a screen height of 1920 and a canvas
      // height of 960 give a target scale of 2.
      float scaleFactor = ((float) ViewMatrix.globalData.screenMetrics.height) / ViewMatrix.globalData.project.canvasSize.height;
      scaleFactor = scaleFactor / model.scale;
      model.matrix.postScale(scaleFactor, scaleFactor, model.points[0], model.points[1]);
      model.scale *= scaleFactor;
      model.matrix.invert(model.inverseMatrix);
      modelView.globals.settings.setScale(modelView.model.scale);
      modelView.requestRedraw();
    }
      break;
    case R.string.AdjustToScreen:
    {
      CurveView modelView = activity.drawingView.getAnimationView();
      ViewMatrix model = modelView.model;
      // fitToScreen and centerImage update the model themselves. Here only the scale is mirrored
      // into the settings and a redraw is requested.
      model.fitToScreen();

      modelView.globals.settings.setScale(modelView.model.scale);
      modelView.requestRedraw();
    }
      break;
    case R.string.LocateToCenter:
    {
      CurveView modelView = activity.drawingView.getAnimationView();
      ViewMatrix model = modelView.model;
      model.centerImage();

      modelView.globals.settings.setScale(modelView.model.scale);
      modelView.requestRedraw();
    }
      break;
    case R.string.Settings:
    {
      Intent intent = new Intent(activity, SettingsActivity.class);
      // Settings and the save screen both use request code 0.
      activity.startActivityForResult(intent, 0);
    }
      break;
    case R.string.SaveCurrentBD:
		// fall through
    case R.string.SaveCurrentBDThenExit:
    {
      // Both branches set finishWhenDone, so a value left from an earlier save-and-exit does not
      // carry over.
      if (id == R.string.SaveCurrentBDThenExit)
      {
        activity.finishWhenDone = true;
      }
      else
      {
        activity.finishWhenDone = false;
      }
      // The abstract screen receives the project name and the author history fields as extras.
      Intent intent = new Intent(activity, ShowingOrEdittingBDFileAbstractActivity.class);
      intent.putExtra("BDFileName", globalData.projectName);
      intent.putExtra("formatedAllAuthorNames", globalData.authorHistory.joinAuthors());
      intent.putExtra("authorName", globalData.authorHistory.authorName);
      intent.putExtra("introduction", globalData.authorHistory.extra);
      intent.putExtra("isShowing", false);
      activity.startActivityForResult(intent, 0);
    }
      break;
    case R.string.CompleteDrawingTheSequenceShape:
    {
      // Ends the multi-step shape: the tool is reset, then the tool panel buttons are refreshed
      // and the frame is redrawn.
      activity.currentTool.reset();
      activity.toolPanel.refreshButtons();
      activity.drawingView.drawFrame();
    }
      break;
    default:
      // Any id not matched above is left to the current tool; this class makes no further check.
      activity.currentTool.performToolAction(id);
      break;
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // which is the row in toolNameIds: 0 pencil, 1 pen, 2 circle, 3 line, 4 handwriting curve. Any
    // other row leaves shapeTool null, and nothing changes.
    ShapeTool shapeTool = null;
    switch (which)
    {
    case 0:
    {
      shapeTool = new CurveDrawTool(activity);
    }
      break;
    case 1:
    {
      shapeTool = new BezierTool(activity);
    }
      break;
    case 2:
    {
      shapeTool = new CircleTool(activity);
    }
      break;
    case 3:
    {
      shapeTool = new LineTool(activity);
    }
      break;
    case 4:
    {
      shapeTool = new FreehandTool(activity);
    }
      break;
    }
    if (shapeTool != null)
    {
      activity.setCurrentTool(shapeTool);
      activity.setMode(2);
      // Set after setCurrentTool, so the view's host is the newly installed tool.
      activity.drawingView.getAnimationView().host = activity.currentTool;
      activity.drawingView.drawFrame();
    }
  }

  /**
   * Set by the layer visibility branch of performAction and read by that dialog's listeners.
   */
  private ListView	layerListView;
}
