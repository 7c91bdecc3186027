/*
 * Supplies the button panel that ToolModeSetup creates for its mode: help entries, button
 * backgrounds and click routing, all keyed on activity.mode. refreshButtons and onClick must agree
 * on the cells they use. In mode 2, cells [1][2], [2][1] and [2][3] become undo, line width and
 * line colour. In mode 16, cell [2][3] becomes the OK button that completes the edit. Clicks go
 * first to handleButtonClick from ToolPanelBase, and only clicks it leaves unhandled reach the
 * mode switch.
 */
package app.drawing;

import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public final class EditMenuMode extends ToolPanelBase
{
	public EditMenuMode(DrawingActivity activity)
	{
		super(activity);
	}

	/**
	 * Entries are pairs of a drawable id and a string id, eight pairs in all.
	 */
	@Override
	protected final int[] getHelpItems()
	{
		return new int[]
		{
				R.drawable.preview, R.string.Preview,
				R.drawable.share_gif, R.string.ShareGif,
				R.drawable.undo, R.string.Undo_Intro_BMM,
				R.drawable.edit_line_width, R.string.EditLineWidthOfNowPaint,
				R.drawable.edit_line_color, R.string.EditLineColorOfNowPaint,
				R.drawable.back_to_parent, R.string.BackToParent_common_string,
				R.drawable.help, R.string.Help_common_string, 
				R.drawable.edit_tcf, R.string.Edit_Tcf_Intro_BMM,
		};
	}

	/**
	 * Preview ends at the current canvas depth; nothing in this panel changes the depth.
	 */
	@Override
	public final int getPreviewEndFrame()
	{
		return globalData.project.canvasSize.depth;
	}

	@Override
	public final void onDetach() {
	}

	@Override
	public final void refreshButtons()
	{
		// Modes 2 and 16 patch the default ids and show the grid; any other mode passes the
		// unchanged defaults to applyButtonIds.
		int[][] buttonsBackGround = getDefaultButtonIds();
		switch (activity.mode)
		{
			case 2:
				buttonsBackGround[1][2] = R.drawable.xml_undo;
				buttonsBackGround[2][1] = R.drawable.xml_edit_line_width;
				buttonsBackGround[2][3] = R.drawable.xml_edit_line_color;
				buttonGrid.setButtonsBackGround(buttonsBackGround);
				buttonGrid.setVisibility(View.VISIBLE);
				break;
			case 16:
				buttonsBackGround[2][3] = R.drawable.xml_ok;
				buttonGrid.setButtonsBackGround(buttonsBackGround);
				buttonGrid.setVisibility(View.VISIBLE);
				break;
			default:
				applyButtonIds(buttonsBackGround);
				break;
		}

	}
	
	/**
	 * This panel returns false for sharing and null for the preview listener, unlike PreviewMenu,
	 * which starts a GIF export from both.
	 */
	@Override
	protected final boolean shareGifItself() {
		return false;
	}
	
	@Override
	protected final View.OnClickListener getPreviewClickListener() {
		return null;
	}

	@Override
	public final void onClick(View view)
	{
		// While locked, every click is ignored.
		if (!locked)
		{
			if (!handleButtonClick(view))
			{
				switch (activity.mode)
				{
					case 2:
						if (view == buttonGrid.buttons[1][2])
						{
							rollbackLastAction();
						}
						else if (view == buttonGrid.buttons[2][1])
						{
							performAction(R.string.EditLineWidthOfNowPaint);
						}
						else if (view == buttonGrid.buttons[2][3])
						{
							performAction(R.string.EditLineColorOfNowPaint);
						}
						break;
					case 16:
						if (view == buttonGrid.buttons[2][3])
						{
							performAction(R.string.CompleteEditNowPaint);
						}
						break;
				}
			}
		}
	}
}
