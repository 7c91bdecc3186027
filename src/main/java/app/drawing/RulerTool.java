/*
 * Touch ruler for picking an integer between minValue and maxValue. A Matrix maps value space onto
 * a bar inside the screen margin; there y carries the value and x runs from 0 to 100.
 * MatrixTouchHandler keeps that matrix with its inverse and changes them on drag. A value touch
 * maps back through the inverse, then rounds and clamps before reporting to the host. Each drag or
 * orientation change rebuilds the labelled ticks, which are laid out from the midpoint in steps,
 * plus the min and max markers. Only positions that fall on screen are kept for draw.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Vector;

public final class RulerTool extends BaseTouchTool {
	
	public RulerTool(ValueListener host, Handler mainHandler,
			int minValue, int maxValue) {
		super(host, mainHandler);
		this.minValue = minValue; 
		this.maxValue = maxValue;
		
		Matrix m = new Matrix();
		float[] src = new float[8];
		float[] dst = new float[8];
		
		// minValue maps to the bar start and maxValue to its end. In horizontal mode the value
		// grows upward, from y = height - unitSize to y = unitSize.
		src[0] = 0;
		src[1] = minValue;
		src[2] = 0;
		src[3] = this.maxValue;
		src[4] = 100;
		src[5] = this.maxValue;
		src[6] = 100;
		src[7] = minValue;
		
		if (horizontal) {
			dst[0] = unitSize;
			dst[1] = globalData.screenMetrics.height - unitSize;
			dst[2] = unitSize;
			dst[3] = unitSize;
			dst[4] = (globalData.screenMetrics.width - unitSize);
			dst[5] = unitSize;
			dst[6] = (globalData.screenMetrics.width - unitSize);
			dst[7] = globalData.screenMetrics.height - unitSize;
		}
		else {
			dst[0] = unitSize;
			dst[1] = globalData.screenMetrics.height - unitSize;
			dst[2] = (globalData.screenMetrics.width - unitSize);
			dst[3] = globalData.screenMetrics.height - unitSize;
			dst[4] = (globalData.screenMetrics.width - unitSize);
			dst[5] = unitSize;
			dst[6] = unitSize;
			dst[7] = unitSize;
		}
		
		m.setPolyToPoly(src, 0, dst, 0, 4);
		// The stroke paint is static, so setting it to opaque black here also changes the guide
		// color of any other tool.
		strokePaint.setColor(0xFF000000);
		
		int minWidth = unitSize - 1;
		// Sized so the range spans a third of the smaller inner side. For example, inner sides of
		// 1000 and 600 with range 0..100 give 600 / 3 / 100 = 2.0.
		float initialScale = Math.min(globalData.screenMetrics.height - 2 * unitSize, globalData.screenMetrics.width - 2 * unitSize) 
			/ 3.0f / (maxValue - minValue);
		transform = new MatrixTouchHandler(m, minWidth * 3, initialScale, 1000000);
		
		rebuildTicks();
	}
	
	private MatrixTouchHandler transform;
	private int minValue, maxValue;
	
	/**
	 * Screen y of each tick in horizontal mode, parallel to tickYValues. endY and endYValues hold
	 * the same pairs for the min and max markers.
	 */
	private Vector<Integer> tickY = new Vector<Integer>();
	private Vector<Integer> tickYValues = new Vector<Integer>();
	private Vector<Integer> endY = new Vector<Integer>();
	private Vector<Integer> endYValues = new Vector<Integer>();
	
	/**
	 * The same four lists, holding screen x positions for the bottom bar.
	 */
	private Vector<Integer> tickX = new Vector<Integer>();
	private Vector<Integer> tickXValues = new Vector<Integer>();
	private Vector<Integer> endX = new Vector<Integer>();
	private Vector<Integer> endXValues = new Vector<Integer>();
	
	@Override
	protected void onValueTouch(MotionEvent evt) {
		inPoints[0] = evt.getX();
		inPoints[1] = evt.getY();
		transform.inverseMatrix.mapPoints(outPoints, inPoints);
		
		// Nearest integer, then clamped: with range 0..100, a touch mapping to 101.7 gives 100.
		int value = Math.round(outPoints[1]);
		
		if (value < minValue) {
			value = minValue;
		}
		else if (value > maxValue) {
			value = maxValue;
		}
		
		// During a hold the value carries holdMillis plus the time elapsed since beginHold, and no
		// refresh is posted.
		if (holding) {
			host.setValueAtTime(
				value, 
				holdMillis + (int)(SystemClock.uptimeMillis() - startTime));
		}
		else {
			host.setValue(value);
			sendRefresh();
		}
	}
	
	@Override
	public void toggleOrientation() {
		horizontal = !horizontal;
		// The matrix is recentred for the new orientation before the ticks are rebuilt.
		transform.recenter();
		
		rebuildTicks();
		
		sendRefresh();
	}
	
	private void rebuildTicks() {
		tickY.clear();
		tickYValues.clear();
		endY.clear();
		endYValues.clear();
		
		tickX.clear();
		tickXValues.clear();
		endX.clear();
		endXValues.clear();
		
		// Integer midpoint, for example (0 + 99) / 2 = 49; ticks are laid out from here in both
		// directions.
		int midValue = (minValue + maxValue) / 2;
		
		if (horizontal) {
			// Value step between ticks. For example, unitSize 80 at scaleY 2.0 gives (int)(80 /
			// 2.0) + 1 = 41. The +1 keeps the step at least 1, so both loops advance.
			int skip = (int)(unitSize / transform.scaleY) + 1;
			
			inPoints[0] = 0;
			// Covers midValue, midValue + skip, and so on up to maxValue - skip. Values closer to
			// an end than one step get no tick and are left to the end markers.
			for (int y = midValue; y <= (maxValue - skip); y = y + skip) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				// Value and position are added together, so the two vectors stay index-parallel.
				if (outPoints[1] >= 0 && outPoints[1] <= globalData.screenMetrics.height) {
					this.tickY.add((int) outPoints[1]);
					this.tickYValues.add((int) inPoints[1]);
				}
			}
			
			// Goes downward from one step below the midpoint, stopping at minValue + skip.
			for (int y = midValue - skip; y >= (minValue + skip); y = y - skip) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				if (outPoints[1] >= 0 && outPoints[1] <= globalData.screenMetrics.height) {
					this.tickY.add((int) outPoints[1]);
					this.tickYValues.add((int) inPoints[1]);
				}
			}
			
			// Each end marker is mapped separately and kept only when on screen, so endY may hold
			// zero, one or two entries.
			inPoints[1] = minValue;
			transform.matrix.mapPoints(outPoints, inPoints);
			if (outPoints[1] >= 0 && outPoints[1] <= globalData.screenMetrics.height) {
				this.endY.add((int) outPoints[1]);
				this.endYValues.add((int) inPoints[1]);
			}
			inPoints[1] = maxValue;
			transform.matrix.mapPoints(outPoints, inPoints);
			if (outPoints[1] >= 0 && outPoints[1] <= globalData.screenMetrics.height) {
				this.endY.add((int) outPoints[1]);
				this.endYValues.add((int) inPoints[1]);
			}
		}
		else {
			// Same layout as above, but positions are taken along screen x and checked against the
			// screen width.
			int skip = (int)(unitSize / transform.scaleY) + 1;
			
			inPoints[0] = 0;
			for (int y = midValue; y <= (maxValue - skip); y = y + skip) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				if (outPoints[0] >= 0 && outPoints[0] <= globalData.screenMetrics.width) {
					this.tickX.add((int) outPoints[0]);
					this.tickXValues.add((int) inPoints[1]);
				}
			}
			
			for (int y = midValue - skip; y >= (minValue + skip); y = y - skip) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				if (outPoints[0] >= 0 && outPoints[0] <= globalData.screenMetrics.width) {
					this.tickX.add((int) outPoints[0]);
					this.tickXValues.add((int) inPoints[1]);
				}
			}
			
			inPoints[1] = minValue;
			transform.matrix.mapPoints(outPoints, inPoints);
			if (outPoints[0] >= 0 && outPoints[0] <= globalData.screenMetrics.width) {
				this.endX.add((int) outPoints[0]);
				this.endXValues.add((int) inPoints[1]);
			}
			inPoints[1] = maxValue;
			transform.matrix.mapPoints(outPoints, inPoints);
			if (outPoints[0] >= 0 && outPoints[0] <= globalData.screenMetrics.width) {
				this.endX.add((int) outPoints[0]);
				this.endXValues.add((int) inPoints[1]);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.setMatrix(null);
		
		if (horizontal) {
			// draw background
			canvas.drawRect(
					0,
					0, 
					unitSize + quarterUnit, globalData.screenMetrics.height, 
					grayPaint);
			
			// draw line
			canvas.drawLine(unitSize, 0,
					unitSize, globalData.screenMetrics.height, greenPaint);
			
			// Ticks run from the bar line to the outer edge of the gray strip.
			int tickEndX = unitSize + quarterUnit;
			
			// Each tick gets a right-aligned label ending at x = unitSize, shifted down half a
			// text size, and a short green mark across the gray strip.
			for (int i = 0; i < this.tickY.size(); i++) {
				canvas.drawText(String.valueOf(tickYValues.elementAt(i)),
						unitSize, tickY.elementAt(i) + blackTextPaint.getTextSize() / 2.0f, blackTextPaint);
				canvas.drawLine(unitSize, this.tickY.elementAt(i), tickEndX, 
						this.tickY.elementAt(i), greenPaint);
			}
			// End markers get a label and a green line running from the bar across the full screen
			// width.
			for (int i = 0; i < this.endY.size(); i++) {
				canvas.drawText(String.valueOf(endYValues.elementAt(i)),
						unitSize, this.endY.elementAt(i) + blackTextPaint.getTextSize() / 2.0f, blackTextPaint);
				canvas.drawLine(unitSize, this.endY.elementAt(i), globalData.screenMetrics.width, 
						this.endY.elementAt(i), greenPaint);
			}
		}
		else {
			// draw background
			canvas.drawRect(
					0,
					globalData.screenMetrics.height - unitSize - quarterUnit,
					globalData.screenMetrics.width,
					globalData.screenMetrics.height, 
					grayPaint);
			
			canvas.drawLine(0, globalData.screenMetrics.height - unitSize, 
					globalData.screenMetrics.width,
					globalData.screenMetrics.height - unitSize, greenPaint);
			
			// Labels sit one text size below the bar line, centred on their tick.
			int textY = (int)(globalData.screenMetrics.height - unitSize + centerTextPaint.getTextSize());
			int y1 = globalData.screenMetrics.height - unitSize;
			// Tick marks rise a quarter unit above the bar line.
			int y2 = y1 - quarterUnit;

			for (int i = 0; i < this.tickX.size(); i++) {
				canvas.drawText(String.valueOf(tickXValues.elementAt(i)),
						tickX.elementAt(i), 
						textY, centerTextPaint);
				canvas.drawLine(tickX.elementAt(i), y1, tickX.elementAt(i), y2,
						greenPaint);
			}
			
			for (int i = 0; i < this.endX.size(); i++) {
				canvas.drawText(String.valueOf(endXValues.elementAt(i)), 
						endX.elementAt(i), (globalData.screenMetrics.height - unitSize + centerTextPaint.getTextSize()),
						centerTextPaint);
				// End markers run from the bar line up to the top of the screen.
				canvas.drawLine(endX.elementAt(i), globalData.screenMetrics.height - unitSize,
						endX.elementAt(i), 0, greenPaint);
			}
		}
		
		// The guide is drawn only while the tool is enabled.
		if (enabled) {
			// draw guide line
			drawGuide(canvas);
		}
	}
	
	@Override
	protected void onDragTouch(MotionEvent evt) {
		// Horizontal rulers change along screen y, so drags go to the vertical handler. The ticks
		// are then rebuilt and a redraw is posted.
		if (horizontal) {
			transform.onVerticalTouch(evt);
		}
		else {
			transform.onHorizontalTouch(evt);
		}
		
		rebuildTicks();
		sendRefresh();
	}
}
