/*
 * Shared base for the on-screen value pickers. When the class loads, it sizes one layout unit from
 * the screen and builds the static paints that every tool draws with. Each instance keeps its own
 * orientation, enabled flag and hold timing. Subclasses turn touches into a value, report it to
 * the ValueListener host, and ask the UI thread to redraw through sendRefresh. beginHold records
 * the timing that subclasses use to stamp values, and setAction/fireCallback carry one optional
 * Action.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

abstract public class BaseDrawTool implements ActionHost {

	/**
	 * Side of one layout unit in pixels. After the static block, three units fit within both the
	 * screen height and the screen width.
	 */
	public static int unitSize;
	protected static int quarterUnit;
	protected static Paint greenPaint;
	protected static Paint blackTextPaint;
	protected static Paint centerTextPaint;
	protected static Paint grayPaint;
	/**
	 * Static, so one paint is shared by every tool instance. Subclasses recolor it, and the color
	 * set last is the one the guide line uses.
	 */
	static Paint strokePaint;
	private static Paint outlinePaint;
	private Handler handler;
	protected static final GlobalData globalData;
	
	static {
		globalData = GlobalData.getInstance();
		unitSize = globalData.screenMetrics.dpToPx(globalData.settings.scaleFactor);
		// Taken before the shrink loops run, so it stays a quarter of the unshrunk unit.
		quarterUnit = unitSize / 4;
		// Shrinks one pixel at a time until three units fit. For example, a 400 px unit on a 1000
		// px high screen ends at 333.
		while (unitSize * 3 > globalData.screenMetrics.height) {
			unitSize --;
		}
		while (unitSize * 3 > globalData.screenMetrics.width) {
			unitSize --;
		}
		
		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setStrokeWidth(3.0f);
		greenPaint.setAntiAlias(true);
		
		blackTextPaint = new Paint();
		blackTextPaint.setColor(Color.BLACK);
		// Text is about 59% of a unit, for example 58.8 px for a 100 px unit.
		blackTextPaint.setTextSize((float) (unitSize / 1.7));
		blackTextPaint.setTextAlign(Align.RIGHT);
		blackTextPaint.setAntiAlias(true);
		
		centerTextPaint = new Paint();
		centerTextPaint.setColor(Color.BLACK);
		centerTextPaint.setTextSize((float) (unitSize / 1.7));
		centerTextPaint.setTextAlign(Align.CENTER);
		centerTextPaint.setAntiAlias(true);
		
		grayPaint = new Paint();
		grayPaint.setColor(Color.GRAY);
		
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(6.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(6.0f);
		outlinePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Two-element buffers that subclasses reuse as the source and target of Matrix.mapPoints.
	 */
	protected float[] inPoints;
	protected float[] outPoints;
	
	// input
	protected boolean holding;
	
	/**
	 * Receives picked values: startHold when a hold begins, setValue for immediate picks, and
	 * setValueAtTime with a millisecond offset during a hold.
	 */
	public static interface ValueListener {
		public void startHold(int holdMillis);
		public boolean setValue(int value);
		public boolean setValueAtTime(int value, int holdMillis);
	}
	
	protected ValueListener host;
	protected boolean horizontal;
	protected boolean enabled;
	protected long startTime;
	protected int holdMillis;
	
	public abstract boolean onTouch(MotionEvent event);
	public abstract void setDragMode(boolean dragMode);
	public abstract void clearState();
	public abstract void draw(Canvas canvas);
	public abstract void toggleOrientation();
	
	public boolean showGuide = false;
	public float guideX = 0, guideY = 0;
	
	/**
	 * Horizontal: the line runs from the bar edge at x = unitSize to guideX along guideY.
	 * Otherwise it runs from guideY down to the bar line at height - unitSize.
	 */
	protected final void drawGuide(Canvas canvas) {
		if (showGuide) {
			if (horizontal) {
				canvas.drawLine(unitSize, guideY, guideX, guideY, strokePaint);
			}
			else {
				canvas.drawLine(guideX, guideY, guideX, globalData.screenMetrics.height - unitSize, strokePaint);
			}
		}
	}
	
	/**
	 * Posts message code 26 to the main handler. It does nothing when the tool was built with a
	 * null handler.
	 */
	protected final void sendRefresh() {
		if (this.handler != null) {
			Message msg = new Message();
			msg.what = 26;
			this.handler.sendMessage(msg);
		}
	}
	
	public BaseDrawTool(ValueListener host, Handler mainHandler) {
		this.host = host;
		this.handler = mainHandler;
		this.horizontal = true;
		enabled = true;
		
		inPoints = new float[2];
		outPoints = new float[2];
		holding = false;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * The host is told first. startTime and holdMillis are then kept so that value touches can
	 * report holdMillis plus the uptime elapsed since this call.
	 */
	public final void beginHold(long startTime, int holdMillis) {
		host.startHold(holdMillis);
		holding = true;
		this.startTime = startTime;
		this.holdMillis = holdMillis;
	}
	public final void endHold() {
		holding = false;
	}
	
	public Action callback = null;
	
	@Override
	public final void setAction(Action action) {
		this.callback = action;
	}
	
	/**
	 * Runs the Action stored by setAction, if one is set.
	 */
	public final void fireCallback() {
		if (this.callback != null) {
			this.callback.perform();
		}
	}
}
