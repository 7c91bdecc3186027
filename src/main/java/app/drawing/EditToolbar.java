/*
 * Adapts the preview toolbar to the activity's mode. refreshButtons updates the canvas depth and
 * swaps some grid icons, onClick maps those buttons to actions, and getHelpItems lists the help
 * entries.
 */
package app.drawing;

import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public final class EditToolbar extends PreviewMenu
{
	
	public EditToolbar(DrawingActivity context)
	{
		super(context);
	}
	
	@Override
	public final void refreshButtons()
	{
		// Mode 2 sets depth to the service's current duration and mode 15 sets it to the preview
		// end frame; other modes leave depth unchanged.
		if(activity.mode == 2)
			globalData.project.canvasSize.depth = globalData.serviceBinder.currentDuration;
		else if(activity.mode == 15)
			globalData.project.canvasSize.depth = getPreviewEndFrame();
		
		final int[][] resources = getDefaultButtonIds();
		switch(activity.mode)
		{
			case 2:
				resources[1][2] = R.drawable.xml_undo;
				resources[1][3] = R.drawable.xml_edit_filled_color;
				resources[2][1] = R.drawable.xml_edit_line_width;
				resources[2][3] = R.drawable.xml_edit_line_color;
				buttonGrid.setButtonsBackGround(resources);
				buttonGrid.setVisibility(View.VISIBLE);
				break;
			
			case 16:
				resources[2][3] = R.drawable.xml_ok;
				buttonGrid.setButtonsBackGround(resources);
				buttonGrid.setVisibility(View.VISIBLE);
				break;
			
			// Modes without a case here, including 15, use applyButtonIds on the default ids
			// instead of setting backgrounds and visibility directly.
			default:
				applyButtonIds(resources);
				break;
		}
	}
	
	@Override
	public final void onClick(View v)
	{
		// Clicks are dropped while locked, and the shared handler gets the first chance; only clicks
		// it does not handle reach the mode switch.
		if(locked)
			return;
		if(handleButtonClick(v))
			return;

		switch(activity.mode)
		{
			case 2:
				if(v == buttonGrid.buttons[1][2])
					rollbackLastAction();
				else if(v == buttonGrid.buttons[1][3])
					performAction(R.string.EditFilledColorOfNowPaint);
				else if(v == buttonGrid.buttons[2][1])
					performAction(R.string.EditLineWidthOfNowPaint);
				else if(v == buttonGrid.buttons[2][3])
					performAction(R.string.EditLineColorOfNowPaint);
				break;
			
			// In mode 16 only grid button [2][3], which refreshButtons gives the ok icon, triggers
			// an action.
			case 16:
				if(v == buttonGrid.buttons[2][3])
					performAction(R.string.CompleteEditNowPaint);
				break;
			
			default:
				break;
		}
	}
	
	@Override
	protected final int[] getHelpItems()
	{
		// Entries come in pairs, a drawable id followed by its string id, so the array length must
		// stay even.
		return new int[] { R.drawable.preview, R.string.Preview,
		R.drawable.share_gif, R.string.ShareGif,
		R.drawable.undo, R.string.Undo_Intro_BMM,
		R.drawable.edit_filled_color, R.string.EditFilledColorOfNowPaint,
		R.drawable.edit_line_width, R.string.EditLineWidthOfNowPaint,
		R.drawable.edit_line_color, R.string.EditLineColorOfNowPaint,
		R.drawable.back_to_parent, R.string.BackToParent_common_string,
		R.drawable.help, R.string.Help_common_string,
		R.drawable.edit_tcf, R.string.Edit_Tcf_Intro_BMM };
	}
}
