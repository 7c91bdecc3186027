package cn.en.personal.ypt.TinyCreator.activity.drawingactivity;

/**
 * Dismisses the pending dialog and undoes the last mode change.
 */
public final class DrawingActivity$4 implements Runnable {
	final DrawingActivity activity;

	public DrawingActivity$4(DrawingActivity act) {
		activity = act;
	}

	@Override
	public final void run() {
		// Nulling the dialog makes repeat runs no-ops, so undo happens once.
		if (activity.dialog != null) {
			if (activity.dialog.isShowing()) activity.dialog.dismiss();
			activity.dialog = null;
			activity.undo();
		}
	}
}
