/*
 * Runs a drawing and animation editor screen: it builds an EditorSurfaceView, a toolbar panel from
 * a DrawingTool handed over through GlobalData.launchState, and a ShapeTool chosen by a static
 * index that persists across instances. setMode switches the view and playbackTicker among
 * numbered modes and records each previous mode in a capped history, which undo replays. The
 * weakly held handler shows a blocking dialog on messages 24 and 25 and finishes the activity on
 * 41. Results from the image picker and from other activities set a trace image, record the saved
 * name, refresh the side panel or start a save. In read-only demo mode every input event is
 * swallowed and reported to a weakly held DrawingListener.
 */
package cn.en.personal.ypt.TinyCreator.activity.drawingactivity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.SaveCurrentBDFileActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.drawing.BaseActivity;
import app.drawing.ButtonGridView;
import app.drawing.CircleTool;
import app.drawing.CurveDrawTool;
import app.drawing.DrawingTool;
import app.drawing.DrawingToolbar;
import app.drawing.EditorSurfaceView;
import app.drawing.FreehandTool;
import app.drawing.ImageLayer;
import app.drawing.LineTool;
import app.drawing.BezierTool;
import app.drawing.MenuPageFragment;
import app.drawing.ProgressTicker;
import app.drawing.ShapeTool;
import app.drawing.TouchSelector;

public final class DrawingActivity extends BaseActivity {
	/**
	 * Used as a mode number in setMode. onActivityResult enters this mode after a trace image is
	 * accepted.
	 */
	private static final int ADJUST_TRACE_IMAGE = 17;
	/**
	 * Request code that onActivityResult checks to tell the image picker result apart from all
	 * other results.
	 */
	private static final int SELECT_TRACE_IMAGE = 1;

	private static final String TAG = DrawingActivity.class.getName();
	/**
	 * Static, so the tool last chosen through setCurrentTool carries over into the next instance
	 * of this activity. onCreate maps 0 to 4 onto tool classes and finishes on any other value.
	 */
	private static int toolIndex = 0;

	public TouchSelector touchSelector = new TouchSelector();
	public GlobalData globalData;
	/**
	 * False when the activity opens directly in preview mode. confirmSaveAndExit then finishes
	 * without asking.
	 */
	public boolean canSave;
	/**
	 * Current mode number. setMode pushes the old value into modeHistory, which holds at most 60
	 * entries, before replacing it.
	 */
	public int mode;
	public Vector<Integer> modeHistory;
	public EditorSurfaceView drawingView;
	public ProgressTicker playbackTicker;
	public DrawingToolbar toolPanel;
	public ShapeTool currentTool;
	/**
	 * Records whether the button grid is attached, so updateSidePanel adds it or removes it only
	 * once.
	 */
	private boolean sidePanelShown = false;
	/**
	 * Set when onCreate stops before building any views. onDestroy then skips teardown that would
	 * touch fields that were never set.
	 */
	private boolean exiting = false;
	/**
	 * True for demo tools. All input dispatch is then consumed and reported to the listener.
	 */
	private boolean readOnly;
	/**
	 * When set, result code 27 closes the activity after it records the saved name.
	 */
	public boolean finishWhenDone = false;

	/**
	 * Reposts itself every 30 minutes (30 * 60 * 1000 = 1,800,000 ms). onResume schedules the
	 * first run and onPause removes pending runs, so the chain only runs while the activity is
	 * resumed.
	 */
	private Runnable restReminder = new Runnable() {
		@Override
		public final void run() {
			globalData.showMessage(R.string.PleaseRestAMoment);
			handler.postDelayed(restReminder, 30 /* Minutes */ * 60 * 1000);
		}
	};

	/**
	 * In read-only mode these callbacks are invoked for any input, for each added content view,
	 * and on stop.
	 */
	public interface DrawingListener {
		void onDismissed();
		void onViewAdded(View view);
		void onActivityStopped();
	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages that arrive once the activity is gone or finishing are ignored.
	 */
	final static class DrawingHandler extends Handler {
		private final WeakReference<DrawingActivity> activityRef;

		public DrawingHandler(DrawingActivity activity) {
			activityRef = new WeakReference<DrawingActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			DrawingActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Messages 24 and 25 end any hold on the parameter view and disable both views.
				// They then show a dialog that cannot be cancelled, and its OK button calls undo
				// to return to the previous mode.
				if (msg.what == 24 || msg.what == 25) {
					if (activity.drawingView.getEdittingParameterView() != null) {
						activity.drawingView.getEdittingParameterView().endHold();
						activity.drawingView.getEdittingParameterView().setEnabled(false);
					}
					activity.drawingView.getAnimationView().active = false;
					activity.drawingView.getAnimationView().enabled = false;

					activity.dialogBuilder.setMessage(R.string.EdittingAnimationComplicated_activity_drawing);
					activity.dialogBuilder.setPositiveButton(R.string.Ok_common_string, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The click can come long after the message, so the activity is
							// fetched again from the weak reference instead of being captured.
							DrawingActivity activity = activityRef.get();
							if (activity != null) {
								if (activity.dialog != null) {
									if (activity.dialog.isShowing()) activity.dialog.dismiss();
									activity.dialog = null;
									activity.undo();
								}
							}
						}
					});
					activity.dialogBuilder.setCancelable(false);
					activity.dialog = activity.dialogBuilder.create();
					activity.dialog.show();
				} else if (msg.what == 41) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Does the same as the dialog's OK button: it dismisses the dialog and undoes the mode.
	 * Nothing happens when no dialog is set, so undo never runs on its own.
	 */
	public final class UpdateGif implements Runnable {
		final DrawingActivity activity = DrawingActivity.this;

		@Override
		public final void run() {
			if (activity.dialog != null) {
				if (activity.dialog.isShowing()) activity.dialog.dismiss();
				activity.dialog = null;
				activity.undo();
			}
		}
	}

	/**
	 * Passed to playbackTicker at creation, and most modes in setMode assign it back to
	 * playbackTicker.handler.
	 */
	public Handler handler = new DrawingHandler(this);
	/**
	 * Set while the handler's dialog exists. It is cleared before undo runs, which stops a second
	 * click or UpdateGif from undoing twice.
	 */
	Dialog dialog = null;
	private AlertDialog.Builder dialogBuilder;
	public WeakReference<DrawingListener> listener = null;

	/**
	 * Builds the screen in a fixed order: shared state check, views, toolbar, shape tool, content
	 * views, initial mode, then tool activation.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated process and exiting both return before any views are built. onDestroy checks the same
		// flags to skip teardown.
		if (shouldFinish) {
			finish();
			return;
		}

		globalData = GlobalData.getInstance();
		// Exits when the shared state is not ready or no tool was handed over. Setting exiting
		// lets onDestroy skip its teardown.
		if (globalData == null || !globalData.isReady() || globalData.launchState == null || globalData.launchState.drawingTool == null) {
			exiting = true;
			finish();
			return;
		}
		drawingView = new EditorSurfaceView(this);
		drawingView.getAnimationView().setDragging(false);
		playbackTicker = new ProgressTicker(drawingView, handler);

		DrawingTool tool = globalData.launchState.drawingTool;
		// Taking the tool clears the slot, so each handed-over tool is used by one activity. A
		// later onCreate without a new tool exits through the check above.
		globalData.launchState.drawingTool = null;

		readOnly = tool.isDemo();

		toolPanel = tool.createPanel(this);
		if (toolPanel.isInteractive()) {
			MenuPageFragment.initPages(this);
		}
		dialogBuilder = new AlertDialog.Builder(this);

		// Builds a fresh tool from the static index: 0 curve, 1 Bezier, 2 circle, 3 line, 4
		// freehand.
		if (toolIndex == 0) {
			currentTool = new CurveDrawTool(this);
		} else if (toolIndex == 1) {
			currentTool = new BezierTool(this);
		} else if (toolIndex == 2) {
			currentTool = new CircleTool(this);
		} else if (toolIndex == 3) {
			currentTool = new LineTool(this);
		} else if (toolIndex == 4) {
			currentTool = new FreehandTool(this);
		} else {
			finish();
		}

		drawingView.getAnimationView().host = currentTool;

		addContentView(drawingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The button grid is added only when the menu setting is on. sidePanelShown records this
		// for updateSidePanel.
		if (globalData.settings.menuDisplayed) {
			addContentView(toolPanel.getButtonGrid(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			sidePanelShown = true;
		}

		// mode is set to 2 and then passed to setMode, which pushes the old value, so the history
		// starts as [2] with the current mode 2.
		modeHistory = new Vector<Integer>(0);
		mode = 2;
		setMode(mode);
		// Preview launch runs the Preview action at once and turns off the save prompt on exit.
		if (getIntent().getExtras().getBoolean("ifDirectInPreviewMode", false)) {
			toolPanel.performAction(R.string.Preview);
			canSave = false;
		} else {
			canSave = true;
		}
		// The tool is activated only after the views and the mode exist. A demo starts last.
		tool.onActivate(this);
		if (readOnly) tool.startDemo(this);
	}

	/**
	 * Each pass pushes the current mode and refreshes the toolbar, then configures the view. An
	 * unknown mode loops once more as mode 2. From mode 2, setMode(10) pushes 2 and sets 10, finds
	 * no case, then pushes 10 and sets 2.
	 */
	public final void setMode(int newMode) {
		for (; ;) {
			modeHistory.addElement(mode);
			// Caps the history at 60 entries by dropping the oldest.
			if (modeHistory.size() > 60)
				modeHistory.remove(0);

			mode = newMode;
			toolPanel.refreshButtons();

			// The modes that replay animation start the view and playbackTicker at this same
			// uptime, so both share one timeline.
			long t = SystemClock.uptimeMillis();

			switch (newMode) {
				// Mode 1 draws a locked, disabled frame at the stored time. The parameter view
				// takes no touches.
				case 1:
					playbackTicker.handler = handler;
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.setCanTouchEdittingParameterView(false);
					drawingView.getAnimationView().locked = true;
					drawingView.getAnimationView().enabled = false;
					drawingView.drawFrame();
					return;

				// Mode 2 is editing: the shape tool goes back to idle and the view accepts
				// touches.
				case 2:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.getAnimationView().host = currentTool;
					currentTool.resetToIdle();
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().locked = false;
					drawingView.drawFrame();
					return;

				// Mode 3 is the same as mode 2 but puts the tool into translate.
				case 3:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.getAnimationView().host = currentTool;
					currentTool.startTranslate();
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().locked = false;
					drawingView.drawFrame();
					return;

				// Modes 4 to 6 play back. The view timestamp and the ticker both start from t and
				// the stored time, and the ticker runs to the shape's endFrame. No frame is drawn
				// here.
				case 4:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().host = currentTool;
					currentTool.startTranslateAnimation(globalData.settings.currentTime);
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().setTimestamp(t, globalData.settings.currentTime);
					playbackTicker.startFrom(t, globalData.settings.currentTime, currentTool.getShape().endFrame, globalData.settings.playMusic);
					return;

				case 5:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().host = currentTool;
					currentTool.startPointAnimation(globalData.settings.currentTime);
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().setTimestamp(t, globalData.settings.currentTime);
					playbackTicker.startFrom(t, globalData.settings.currentTime, currentTool.getShape().endFrame, globalData.settings.playMusic);
					return;

				case 6:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().host = currentTool;
					currentTool.startShapeAnimation(globalData.settings.currentTime);
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().setTimestamp(t, globalData.settings.currentTime);
					playbackTicker.startFrom(t, globalData.settings.currentTime, currentTool.getShape().endFrame, globalData.settings.playMusic);
					return;

				// Modes 7, 13 and 16 hand touches to the parameter view instead of the animation
				// view and clear its state.
				case 7:
				case 13:
				case 16:
					playbackTicker.handler = handler;
					drawingView.setCanTouchEdittingParameterView(true);
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = currentTool;
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.getEdittingParameterView().setEnabled(true);
					drawingView.getEdittingParameterView().setDragMode(false);
					drawingView.getEdittingParameterView().clearState();
					drawingView.drawFrame();
					return;

				// Mode 8 is like mode 7 but also starts a hold and the ticker, running to the
				// shape's endFrame.
				case 8:
					playbackTicker.handler = handler;
					drawingView.setCanTouchEdittingParameterView(true);
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = currentTool;
					drawingView.getEdittingParameterView().setEnabled(true);
					drawingView.getEdittingParameterView().setDragMode(false);
					drawingView.getEdittingParameterView().clearState();
					drawingView.getEdittingParameterView().beginHold(t, globalData.settings.currentTime);
					playbackTicker.startFrom(t, globalData.settings.currentTime, currentTool.getShape().endFrame, globalData.settings.playMusic);
					return;

				// Mode 9 puts the disabled parameter view into drag mode and draws no frame.
				case 9:
					playbackTicker.handler = handler;
					drawingView.setCanTouchEdittingParameterView(true);
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = currentTool;
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.getEdittingParameterView().setEnabled(false);
					drawingView.getEdittingParameterView().setDragMode(true);
					return;

				// Mode 11 makes the reset touchSelector the animation view's host in place of the
				// shape tool.
				case 11:
					playbackTicker.handler = handler;
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					touchSelector.resetState();
					drawingView.getAnimationView().host = touchSelector;
					drawingView.getAnimationView().enabled = true;
					drawingView.getAnimationView().locked = false;
					drawingView.drawFrame();
					return;

				// Unlike most other modes, this one leaves playbackTicker.handler untouched.
				case 12:
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = currentTool;
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().enabled = true;
					drawingView.drawFrame();
					return;

				// Mode 14 is like mode 8 but the ticker runs to the canvas depth instead of the
				// shape's endFrame.
				case 14:
					playbackTicker.handler = handler;
					drawingView.setCanTouchEdittingParameterView(true);
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = currentTool;
					drawingView.getEdittingParameterView().setEnabled(true);
					drawingView.getEdittingParameterView().setDragMode(false);
					drawingView.getEdittingParameterView().clearState();
					drawingView.getEdittingParameterView().beginHold(t, globalData.settings.currentTime);
					playbackTicker.startFrom(t, globalData.settings.currentTime, globalData.project.canvasSize.depth, globalData.settings.playMusic);
					return;

				// Mode 15 removes the host and disables the view and its touches.
				case 15:
					drawingView.disableEditParamView();
					drawingView.setCanTouchAnimationView(false);
					drawingView.getAnimationView().host = null;
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().enabled = false;
					drawingView.drawFrame();
					return;

				// The background image layer becomes the host, so touches move the trace image.
				case ADJUST_TRACE_IMAGE:
					drawingView.setCanTouchEdittingParameterView(false);
					drawingView.setCanTouchAnimationView(true);
					drawingView.getAnimationView().currentTime = globalData.settings.currentTime;
					drawingView.getAnimationView().locked = false;
					drawingView.getAnimationView().host = globalData.project.renderer.background;
					drawingView.getAnimationView().enabled = true;
					return;
			}
			// Unknown modes fall back to editing mode
			newMode = 2;
		}
	}

	/**
	 * setMode pushes the current mode, so two removals drop that push and the entry just restored.
	 * From history [2, 4] in mode 7, undo calls setMode(4), giving [2, 4, 7], and then trims to
	 * [2]. An empty history does nothing.
	 */
	public final void undo() {
		if (!modeHistory.isEmpty()) {
			setMode(modeHistory.lastElement());
			modeHistory.remove(modeHistory.size() - 1);
			modeHistory.remove(modeHistory.size() - 1);
		}
	}

	public final void startCountdown(int mode) {
		toolPanel.startCountdown(mode);
	}

	/**
	 * Applies the menu and scale settings to the button grid. The cell size is scaleIndex * 8 + 28
	 * dp, so scaleIndex 2 gives 44 dp.
	 */
	private void updateSidePanel() {
		if (globalData.settings.menuDisplayed) {
			ButtonGridView buttonGrid = toolPanel.getButtonGrid();

			buttonGrid.cellWidth = ButtonGridView.globalData.screenMetrics.dpToPx(ButtonGridView.globalData.settings.scaleIndex * 8 + 28);
			buttonGrid.cellHeight = ButtonGridView.globalData.screenMetrics.dpToPx(ButtonGridView.globalData.settings.scaleIndex * 8 + 28);

			// The origin is clamped so that three cells still fit on screen. Width 1080 with 132
			// px cells gives a maximum originX of 1080 - 396 = 684. Only the upper bound is
			// clamped.
			int maxOriginX = ButtonGridView.globalData.screenMetrics.width - 3 * buttonGrid.cellWidth;
			int maxOriginY = ButtonGridView.globalData.screenMetrics.height - 3 * buttonGrid.cellHeight;

			if (ButtonGridView.originX > maxOriginX) ButtonGridView.originX = maxOriginX;
			if (ButtonGridView.originY > maxOriginY) ButtonGridView.originY = maxOriginY;
			buttonGrid.layoutButtons();
			buttonGrid.updateTextSize();

			if (!sidePanelShown) {
				addContentView(toolPanel.getButtonGrid(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				sidePanelShown = true;
			}
		} else if (sidePanelShown) {
			// When the menu is turned off, the grid is detached from whatever parent
			// addContentView gave it.
			View v = toolPanel.getButtonGrid();
			((ViewGroup) v.getParent()).removeView(v);
			sidePanelShown = false;
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker request is handled by request code. Every other request is handled by result
		// code below.
		if (requestCode == SELECT_TRACE_IMAGE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA};
				// Asks the content resolver for the file path column of the picked image.
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
				if (cursor == null) {
					globalData.showMessage(R.string.SelectTracedImgFailed);
				} else {
					// Reads the file path from the first row of the image picker result. No row or
					// no path column gives no path.
					int column_index = cursor.getColumnIndex(proj[0]);
					String path = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
					cursor.close();

					BitmapFactory.Options opts = new BitmapFactory.Options();
					// inJustDecodeBounds reads only the image size into opts without allocating
					// pixels.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, opts);
					// No path or an undecodable file leaves the bounds at -1. Images larger than
					// 3000 px on either side are refused.
					if (opts.outHeight <= 0 || opts.outWidth <= 0) {
						globalData.showMessage(R.string.SelectTracedImgFailed);
					} else if (opts.outHeight <= 3000 && opts.outWidth <= 3000) {
						// Points the background layer at the new file, clears its cached bitmap,
						// reference and transform, and marks it loaded before entering adjust
						// mode.
						ImageLayer layer = globalData.project.renderer.background;
						layer.imagePath = path;
						layer.bitmap = null;
						layer.bitmapRef = null;
						layer.transform = null;
						layer.setLoaded(true);
						setMode(ADJUST_TRACE_IMAGE);
					} else {
						globalData.showMessage(String.format(
								globalData.getString(R.string.SelectTracedImgFailed_ImgToLarge), 3000));
					}
				}
			}
		} else {
			switch (resultCode) {
				// Copies projectName into savedName. The activity closes only when finishWhenDone
				// is set.
				case 27:
					globalData.hasSavedName = true;
					globalData.savedName = globalData.projectName;

					if (finishWhenDone) {
						finish();
					}
					break;

				// Result 31 applies the current menu and scale settings to the side panel.
				case 31:
					updateSidePanel();
					break;

				// Result 33 copies the author, introduction and file name extras into the shared
				// state, then opens the save screen. Its request code 0 is not SELECT_TRACE_IMAGE,
				// so its result comes back through this switch, for example as 27.
				case 33:
					globalData.authorHistory.authorName = data.getExtras().getString("authorName");
					globalData.authorHistory.extra = data.getExtras().getString("introduction");
					globalData.projectName = data.getExtras().getString("BDFileName");

					startActivityForResult(new Intent(
							DrawingActivity.this, SaveCurrentBDFileActivity.class), 0);
					break;
			}
		}
	}

	/**
	 * Lays out the buttons again and starts the rest reminder chain.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		toolPanel.getButtonGrid().layoutButtons();
		handler.postDelayed(restReminder, 30 /* Minutes */ * 60 * 1000);
	}

	/**
	 * Stops playback and cancels the pending rest reminder before the activity is paused.
	 */
	@Override
	public final void onPause() {
		playbackTicker.reset();
		handler.removeCallbacks(restReminder);
		super.onPause();
	}

	/**
	 * In read-only mode the listener is told the activity has stopped.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (readOnly && listener != null) {
			DrawingListener l = listener.get();
			if (l != null) l.onActivityStopped();
		}
	}

	/**
	 * The early returns match the onCreate exits, where no views or toolbar were built. Otherwise
	 * it stops the project sound, releases the menu pages under the same isInteractive check that
	 * created them, and releases the panel.
	 */
	@Override
	public final void onDestroy() {
		if (shouldFinish) {
			super.onDestroy();
			return;
		}

		if (exiting) {
			super.onDestroy();
			return;
		}

		if (globalData.project != null && globalData.project.sound.player != null) {
			globalData.project.sound.player.stop();
		}
		if (toolPanel.isInteractive()) {
			MenuPageFragment.releasePages();
		}
		toolPanel.onRelease();
		super.onDestroy();
	}

	/**
	 * The menu and back keys always report handled. Menu opens the shape menu unless a countdown
	 * is running, and back asks about saving.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!toolPanel.isCountingDown()) toolPanel.showShapeMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && toolPanel.isCountingDown()) {
			// The back key is swallowed while the countdown runs
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmSaveAndExit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Asks about saving only when canSave is set. In preview launches the activity finishes at
	 * once.
	 */
	public final void confirmSaveAndExit() {
		// "Yes" saves, then exits. "No" finishes without saving.
		if (canSave) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.DoYouSaveTheBDFile);
			builder.setPositiveButton(R.string.Yes_common_string, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					toolPanel.performAction(R.string.SaveCurrentBDThenExit);
				}
			});
			builder.setNegativeButton(R.string.No_common_string, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		} else {
			finish();
		}
	}

	/**
	 * Records the tool's exact class in the static index so the next onCreate rebuilds the same
	 * tool. Subclasses or other classes leave the index unchanged.
	 */
	public final void setCurrentTool(ShapeTool tool) {
		currentTool = tool;
		drawingView.getAnimationView().host = currentTool;
		if (currentTool.getClass() == CurveDrawTool.class) {
			toolIndex = 0;
		} else if (currentTool.getClass() == BezierTool.class) {
			toolIndex = 1;
		} else if (currentTool.getClass() == CircleTool.class) {
			toolIndex = 2;
		} else if (currentTool.getClass() == LineTool.class) {
			toolIndex = 3;
		} else if (currentTool.getClass() == FreehandTool.class) {
			toolIndex = 4;
		}
	}

	/**
	 * The arrays last used are stored as view tags. Passing the same array objects again skips
	 * rebuilding the adapter, since the check compares identity, not contents. iconIDs needs at
	 * least as many entries as stringIDs.
	 */
	public final void populateMenu(ListView menu, int[] stringIDs, int[] iconIDs) {
		if (stringIDs == menu.getTag(R.id.id_mmdm_lv_adapter1)
				&& iconIDs == menu.getTag(R.id.id_mmdm_lv_adapter2)) {
			return;
		}

		menu.setTag(R.id.id_mmdm_lv_adapter1, stringIDs);
		menu.setTag(R.id.id_mmdm_lv_adapter2, iconIDs);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < stringIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id_MI_string", getString(stringIDs[i]));
			map.put("id_MI_icon", iconIDs[i]);
			list.add(map);
		}

		menu.setAdapter(new SimpleAdapter(this, list, R.layout.menu_item,
				new String[]{"id_MI_icon", "id_MI_string"}, new int[]{R.id.id_MI_icon, R.id.id_MI_string}));
	}

	/**
	 * In read-only mode every added content view is also passed to the listener.
	 */
	@Override
	public final void addContentView(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
		if (readOnly && listener != null) {
			DrawingListener l = listener.get();
			if (l != null) l.onViewAdded(view);
		}
	}

	/**
	 * Reports input as a dismissal. Only the dispatch overrides below call it, and only in
	 * read-only mode.
	 */
	private void notifyListenerInput() {
		if (listener != null) {
			DrawingListener l = listener.get();
			if (l != null) l.onDismissed();
		}
	}

	/**
	 * These five dispatch overrides consume every key, shortcut, touch, trackball and generic
	 * motion event in read-only mode, so none reach the views. Each one is reported through
	 * notifyListenerInput.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (readOnly) {
			notifyListenerInput();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@TargetApi(11)
	@Override
	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		if (readOnly) {
			notifyListenerInput();
			return true;
		}
		return super.dispatchKeyShortcutEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		if (readOnly) {
			notifyListenerInput();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public final boolean dispatchTrackballEvent(MotionEvent ev) {
		if (readOnly) {
			notifyListenerInput();
			return true;
		}
		return super.dispatchTrackballEvent(ev);
	}

	@TargetApi(12)
	@Override
	public final boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (readOnly) {
			notifyListenerInput();
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}
}
