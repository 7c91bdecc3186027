/*
 * Extends the tool panel with GIF export of the preview. The share action and the preview click
 * both call showProgressAndExport. Unless an export is already running, it shows a non-cancelable
 * spinner, pauses playback and asks the TileCache exporter to load up to getPreviewEndFrame(),
 * with results coming back through MessageHandler. The handler dismisses the spinner and then
 * either shows a failure message (what 1) or shares the GIF file as image/gif (what 0), clearing
 * busy in both cases. Frame changes and undo re-queue the exporter, and onRelease stops it.
 */
package app.drawing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class PreviewMenu extends ToolPanelBase
{
	/**
	 * Guards against a second export: it is set when an export starts and cleared only by
	 * MessageHandler for what 0 or 1, so any other message leaves exports blocked.
	 */
	private boolean busy;//正在渲染GIF动画
	private ProgressDialog progressDialog;
	private MessageHandler handler;
	private TileCache gifExporter;
	
	public PreviewMenu(DrawingActivity activity)
	{
		super(activity);
		busy = false;
		handler = new MessageHandler(this);
		// The exporter is built once per panel from the GIF path and the time block as read at
		// construction.
		gifExporter = new TileCache(getGifPath(), globalData.settings.timeBlock);
	}

	@Override
	protected int[] getHelpItems()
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

	@Override
	public final int getPreviewEndFrame()
	{
		// The layer list is read at index currentLayer - 1. For example, a last shape starting at
		// frame 1000 with timeBlock 200 gives 2000, which a currentDuration of 1500 caps to 1500;
		// an empty layer gives 800 with no cap.
		Vector<Shape> shapeList =
				globalData.project.layers.layers
						.get(globalData.settings.currentLayer - 1);
		// 没有图形时为 800，否则为最后一个图形之后，但不超过上限
		return shapeList.isEmpty() ? 800 : Math.min(
				shapeList.lastElement().startFrame + globalData.settings.timeBlock + 800,
				globalData.serviceBinder.currentDuration);
	}

	@Override
	public final void onRelease()
	{
		gifExporter.stop();
	}

	@Override
	public void refreshButtons()
	{
		// Mode 2 previews up to the full limit and mode 15 up to getPreviewEndFrame(). Every other
		// mode keeps the depth it already had.
		if (activity.mode == 2)
		{
			globalData.project.canvasSize.depth =
					globalData.serviceBinder.currentDuration;
		}
		else if (activity.mode == 15)
		{
			globalData.project.canvasSize.depth = getPreviewEndFrame();
		}

		// The button setup matches EditMenuMode for modes 2 and 16.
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

	@Override
	protected final boolean shareGifItself()
	{
		// Returns true even when busy turned the call into a no-op.
		showProgressAndExport();
		return true;
	}

	private void showProgressAndExport()
	{
		if (!busy)
		{
			busy = true;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.Processing_common_string);
			progressDialog.show();
			// The preview playback is paused while the non-cancelable spinner covers the screen.
			activity.playbackTicker.pause();
			// The result arrives later through the handler, and busy stays true until then.
			gifExporter.startLoading(getPreviewEndFrame(), handler);
		}
	}

	@Override
	protected final View.OnClickListener getPreviewClickListener()
	{
		// Each call creates a new listener, and each one starts the same export as the share
		// button.
		return new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				showProgressAndExport();
			}
		};
	}

	@Override
	public final void adjustTime(boolean isForward)
	{
		super.adjustTime(isForward);
		// Changing the frame re-queues the exporter up to currentTime - 1, and rollbackLastAction
		// does the same after an undo.
		gifExporter.enqueueUpTo(globalData.settings.currentTime - 1);
	}

	@Override
	protected final void rollbackLastAction()
	{
		super.rollbackLastAction();
		gifExporter.enqueueUpTo(globalData.settings.currentTime - 1);
	}

	@Override
	public void onClick(View view)
	{
		// Click routing matches EditMenuMode: a locked panel ignores clicks, handleButtonClick
		// goes first, then the mode 2 and mode 16 cells are checked.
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

	@Override
	public final void onDetach()
	{
	}
	/**
	 * Static, and it holds the panel only through a WeakReference, so pending messages do not keep
	 * the panel reachable; messages that arrive after the panel is collected are dropped.
	 */
	static final class MessageHandler extends Handler
	{
		private WeakReference<PreviewMenu> previewMenuRef;
		
		MessageHandler(PreviewMenu previewMenu)
		{
			previewMenuRef = new WeakReference<PreviewMenu>(previewMenu);
		}
		
		@Override
		public final void handleMessage(Message msg)
		{
			PreviewMenu previewMenu = previewMenuRef.get();
			if (previewMenu != null)
			{
				// The spinner is dismissed for any message, even one with an unrecognised what.
				if (previewMenu.progressDialog != null)
				{
					previewMenu.progressDialog.dismiss();
				}
				if (msg.what == 1)
				{
					previewMenu.busy = false;
					previewMenu.globalData.showMessage(R.string.ShareGifFailed_common_string);
				}
				else if (msg.what == 0)
				{
					previewMenu.busy = false;
					MiscUtils.shareFile(
							previewMenu.activity,
							"image/gif",
							previewMenu.getGifPath());
				}
			}
		}
	}
}
