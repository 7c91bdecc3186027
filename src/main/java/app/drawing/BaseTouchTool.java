package app.drawing;

import android.os.Handler;
import android.view.MotionEvent;

public abstract class BaseTouchTool extends BaseDrawTool {
	
	public BaseTouchTool(ValueListener host, Handler mainHandler) {
		super(host, mainHandler);
	}
	
	protected boolean dragging = false;
	
	protected abstract void onValueTouch(MotionEvent evt);
	protected abstract void onDragTouch(MotionEvent evt);
	
	/**
	 * In drag mode every touch goes to onDragTouch. Otherwise onValueTouch runs only while enabled. The
	 * event is always consumed.
	 */
	@Override
	public final boolean onTouch(MotionEvent evt) {
		// handle scale & translate
		if (!dragging) {
			if (this.enabled) {
				onValueTouch(evt);
			}
		}
		else {
			onDragTouch(evt);
		}
		return true;
	}
	
	@Override
	public final void clearState() {
	}
	
	@Override
	public final void setDragMode(boolean dragging) {
		this.dragging = dragging;
	}
}
