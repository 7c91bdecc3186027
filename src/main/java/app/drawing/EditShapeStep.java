/*
 * Drives the button grid of the shape editing panel from activity.mode. refreshButtons sets cell
 * backgrounds and visibility for each mode, and onClick maps taps on the same cells to action
 * string ids for performAction, so both methods must agree on cell positions. In mode 2,
 * currentTool.hasShape() decides whether an action targets the selected shape or the current
 * paint. The class also gives the preview end frame from the canvas depth, treats rollback as
 * deleting the current shape, and lists its help entries.
 */
package app.drawing;

import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public final class EditShapeStep extends ToolPanelBase
{
	/**
	 * Package-private, so only classes in app.drawing can create this panel.
	 */
	EditShapeStep(DrawingActivity activity)
	{
		super(activity);
	}
	/******************************************************************************************************************/
	@Override
	public final void refreshButtons()
	{
		// Starts from the default grid and overrides only the cells each mode needs.
		int[][] bgIds = getDefaultButtonIds();
		switch(activity.mode)
		{
		case 2:
			// The animation and undo cells are set only with a selection, and onClick checks the
			// selection again before acting on them.
			if(activity.currentTool.hasShape())//若有选中的形状
			{
				bgIds[1][1] = R.drawable.xml_edit_shape_traslating_animation;
				bgIds[1][2] = R.drawable.xml_undo;//取消选择，删除
			}
			bgIds[1][3] = R.drawable.xml_edit_filled_color;
			bgIds[2][1] = R.drawable.xml_edit_line_width;
			bgIds[2][3] = R.drawable.xml_edit_line_color;
			//
			buttonGrid.setButtonsBackGround(bgIds);
			buttonGrid.setVisibility(View.VISIBLE);
			break;
		// Hides the grid without setting any backgrounds.
		case 4:
			buttonGrid.setVisibility(View.GONE);
			break;
		// Modes 16 and 7 share one layout with only the OK cell; onClick sends a different
		// completion action for each.
		case 16:
		case 7://编辑选中的所有形状使之有相同参数
			bgIds[2][3] = R.drawable.xml_ok;
			buttonGrid.setButtonsBackGround(bgIds);
			buttonGrid.setVisibility(View.VISIBLE);
			break;
		// All other modes use the base class layout unchanged.
		default:applyButtonIds(bgIds);	
		}
	}
	@Override
	public final void onClick(View v)
	{
		// A locked panel ignores every click, including the base class buttons.
		if(locked)
			return;
		// The base class handles its own buttons first; if it consumes the click, the mode cases
		// do not run.
		if(handleButtonClick(v))
			return;
		switch(activity.mode)
		{
		case 2:
		{
			// Read once per click so the checks below agree.
			boolean selected = activity.currentTool.hasShape();
			if(v == buttonGrid.buttons[1][1])
			{
				if(selected)//若有选中的形状
					performAction(R.string.EditTheShapeTraslatingAnimation);
			}
			else if(v == buttonGrid.buttons[1][2])
			{
				if(selected)//若有选中的形状
					performAction(R.string.DeleteCurrentShape);
			}
			else if(v == buttonGrid.buttons[1][3])
			{
				if(selected)//若有选中的形状
					performAction(R.string.EditFilledColorOfHandWritingCurve);
				else//若没有选中的形状
					performAction(R.string.EditFilledColorOfNowPaint);
			}
			else if(v == buttonGrid.buttons[2][1])
			{
				if(selected)//若有选中的形状
					performAction(R.string.EditLineWidthOfHandWritingCurve);
				else//若没有选中的形状
					performAction(R.string.EditLineWidthOfNowPaint);
			}
			else if(v == buttonGrid.buttons[2][3])
			{
				if(selected)//若有选中的形状
					performAction(R.string.EditLineColorOfHandWritingCurve);
				else//若没有选中的形状
					performAction(R.string.EditLineColorOfNowPaint);
			}
			break;
		}
		case 16:
			if(v == buttonGrid.buttons[2][3])
				performAction(R.string.CompleteEditNowPaint);
			break;
		case 7:
			if(v == buttonGrid.buttons[2][3])
				performAction(R.string.CompletedEdittingOneOrMoreShapesTheSameParameter);
			break;
		}
	}
	@Override
	public final void showShapeMenu()
	{
		
	}
	/******************************************************************************************************************/
	@Override
	public final int getPreviewEndFrame()
	{
		// The preview runs to the canvas depth, e.g. 5000 after the demo sets it.
		return globalData.project.canvasSize.depth;
	}
	@Override
	protected final View.OnClickListener getPreviewClickListener()
	{
		return null;
	}
	@Override
	protected final void rollbackLastAction()
	{
		// Undo uses the same action as the delete cell in mode 2.
		performAction(R.string.DeleteCurrentShape);
	}
	@Override
	protected final boolean shareGifItself()
	{
		return false;
	}
	@Override
	protected final int[] getHelpItems()
	{
		// Flat pairs of drawable id and string id, ten pairs in all, so the length must stay even.
		return new int[]
        {
				R.drawable.preview, R.string.Preview, 
				R.drawable.share_gif, R.string.ShareGif, 
				R.drawable.edit_shape_traslating_animation, R.string.EditTheShapeTraslatingAnimation, 
				R.drawable.undo, R.string.Undo_Intro_BMM, 
				R.drawable.edit_filled_color, R.string.EditFilledColorOfHandWritingCurve, 
				R.drawable.edit_line_width, R.string.EditLineWidthOfHandWritingCurve, 
				R.drawable.edit_line_color, R.string.EditLineColorOfHandWritingCurve,
				R.drawable.back_to_parent, R.string.BackToParent_common_string,
				R.drawable.help, R.string.Help_common_string,
				R.drawable.edit_tcf, R.string.Edit_Tcf_Intro_BMM
        };
	}
}
