/*
 * Touch picker that maps a finger position to one entry of the ColorPalette array. A Matrix maps
 * palette space onto a bar inside the screen margin. In that space y runs from -0.5 to
 * colors.length - 0.5, so each index owns a band one unit tall. MatrixTouchHandler holds that
 * matrix and its inverse. A value touch goes through the inverse to choose and clamp an index,
 * recolors the shared stroke paint and reports the RGB value to the host. A drag moves the matrix
 * and rebuilds the on-screen band edges, which draw fills with color blocks.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Vector;

public final class ColorBarTool extends BaseTouchTool {
	
	public ColorBarTool(ValueListener host, Handler mainHandler) {
		super(host, mainHandler);
		paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix m = new Matrix();
		float[] src = new float[8];
		float[] dst = new float[8];
		
		// Source quad: x spans 0 to 100, and y spans the band edges. Index i therefore sits at the
		// centre of the band from i - 0.5 to i + 0.5.
		src[0] = 0;
		src[1] = -0.5f;
		src[2] = 0;
		src[3] = (float)(colors.length - 0.5);
		src[4] = 100;
		src[5] = (float)(colors.length - 0.5);
		src[6] = 100;
		src[7] = -0.5f;
		
		if (horizontal) {
			// Horizontal: edge -0.5 lands at y = height - unitSize and the last edge at y =
			// unitSize, so indices grow upward. Otherwise they grow rightward along the bottom.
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
		
		// Integer halves of the screen sides, so for example a 1080 px width contributes 540.
		float minimumScale = Math.min(globalData.screenMetrics.height / 2, globalData.screenMetrics.width / 2);
		transform = new MatrixTouchHandler(m, minimumScale, 2.0f, 10000.0f);

		// Band edges must exist before the first draw.
		rebuildTicks();
	}
	
	private MatrixTouchHandler transform;
	/**
	 * Index of the band that begins at the first on-screen edge, or -1 when no edge is on screen.
	 */
	int startIndex;
	
	private Vector<Integer> ticksY = new Vector<Integer>();
	private Vector<Integer> ticksX = new Vector<Integer>();
	
	@Override
	protected void onValueTouch(MotionEvent evt) {
		inPoints[0] = evt.getX();
		inPoints[1] = evt.getY();
		transform.inverseMatrix.mapPoints(outPoints, inPoints);
		
		// Rounding picks the nearest band centre: palette y 2.4 gives index 2 and 2.6 gives 3.
		// Results outside the palette are clamped to its ends.
		int colorIndex = Math.round(outPoints[1]);
		
		if (colorIndex < 0) {
			colorIndex = 0;
		}
		else if (colorIndex > (colors.length - 1)) {
			colorIndex = colors.length - 1;
		}
		
		// The stroke is made opaque by setting the top byte, while the host receives only the low
		// 24 RGB bits.
		strokePaint.setColor(colors[colorIndex] | 0xFF000000);
		
		// While holding, the value is stamped with holdMillis plus the uptime elapsed since
		// beginHold, and no refresh is posted.
		if (holding) {
			host.setValueAtTime(
				(colors[colorIndex] & 0xFFFFFF), 
				holdMillis + (int)(SystemClock.uptimeMillis() - startTime));
		}
		else {
			host.setValue((colors[colorIndex] & 0xFFFFFF));
			sendRefresh();
		}
	}
	
	@Override
	public void toggleOrientation() {
		horizontal = !horizontal;
		// The matrix is recentred before the edges are rebuilt, so the ticks match the new
		// orientation.
		transform.recenter();
		
		rebuildTicks();
		
		sendRefresh();
	}
	
	private void rebuildTicks() {
		ticksY.clear();
		ticksX.clear();
		
		if (horizontal) {
			startIndex = -1;
			
			inPoints[0] = 0;
			// Walks all colors.length + 1 band edges in order and keeps those that map inside the
			// screen height, so ticksY stays in edge order.
			for (float y = - 0.5f; y <= (colors.length - 0.5); y = y + 1.0f) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				if (outPoints[1] >= 0 && outPoints[1] <= globalData.screenMetrics.height) {
					if (startIndex == -1) {
						// Edge k - 0.5 becomes k, the band that starts at that edge.
						startIndex = (int) (y + 0.5);
					}
					this.ticksY.add((int) outPoints[1]);
				}
			}
		}
		else {
			startIndex = -1;
			
			inPoints[0] = 0;
			for (float y = - 0.5f; y <= (colors.length - 0.5); y = y + 1.0f) {
				inPoints[1] = y;
				transform.matrix.mapPoints(outPoints, inPoints);
				if (outPoints[0] >= 0 && outPoints[0] <= globalData.screenMetrics.width) {
					if (startIndex == -1) {
						startIndex = (int) (y + 0.5);
					}
					this.ticksX.add((int) outPoints[0]);
				}
			}
		}
	}
	
	private int[] colors = ColorPalette.colorArray();
	private Paint paint;
	
	@Override
	public void draw(Canvas canvas) {
		int i;
		
		// Resets the canvas matrix so everything is drawn in raw screen pixels.
		canvas.setMatrix(null);
		
		// Not horizontal: the bar runs along the bottom, starting at y = height - unitSize -
		// quarterUnit. Horizontal: it runs up the left side, from x = 0 to unitSize + quarterUnit.
		if (!horizontal) {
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
			
			
			// With no visible edge nothing is filled. Blocks start one green stroke width past the
			// bar line so the line stays visible.
			if (startIndex != -1) {
				// draw first edge
				if (startIndex > 0) {
					paint.setColor(colors[startIndex - 1]);
					canvas.drawRect(
						0, 
						(globalData.screenMetrics.height - unitSize) + greenPaint.getStrokeWidth(),
						ticksX.elementAt(0),
						globalData.screenMetrics.height, 
						paint);
				};
				
				// draw color block between ticks
				int color = startIndex;
				// Each pair of adjacent ticks bounds one band. After the loop, color is startIndex
				// + ticksX.size() - 1, the band after the last tick.
				for (i = 0; i < ticksX.size() - 1; i++, color++) {
					paint.setColor(colors[color]);
					canvas.drawRect(
						ticksX.elementAt(i), 
						(globalData.screenMetrics.height - unitSize) + greenPaint.getStrokeWidth(),
						ticksX.elementAt(i + 1),
						globalData.screenMetrics.height, 
						paint);
				}
				
				// draw last edge
				if (color <= (colors.length - 1)) {
					paint.setColor(colors[color]);
					canvas.drawRect(
						ticksX.lastElement(), 
						(globalData.screenMetrics.height - unitSize) + greenPaint.getStrokeWidth(),
						globalData.screenMetrics.width,
						globalData.screenMetrics.height, 
						paint);
				}
			}
			
		} 
		else {
			// draw background
			canvas.drawRect(
					0,
					0, 
					unitSize + quarterUnit, globalData.screenMetrics.height, 
					grayPaint);
			
			// draw line
			canvas.drawLine(unitSize, 0,
					unitSize, globalData.screenMetrics.height, greenPaint);
			
			if (startIndex != -1) {
				// draw first edge
				if (startIndex > 0) {
					// Indices grow upward here, so the earlier band lies below the first tick and
					// fills down to the screen bottom.
					paint.setColor(colors[startIndex - 1]);
					canvas.drawRect(
						0, 
						ticksY.elementAt(0),
						unitSize - greenPaint.getStrokeWidth(),
						globalData.screenMetrics.height, 
						paint);
				};
				
				int color = startIndex;
				for (i = 0; i < ticksY.size() - 1; i++, color++) {
					paint.setColor(colors[color]);
					canvas.drawRect(
						0, 
						ticksY.elementAt(i),
						unitSize - greenPaint.getStrokeWidth(),
						ticksY.elementAt(i + 1), 
						paint);
				}
				
				// The trailing band lies above the last tick and fills up to y = 0.
				if (color <= (colors.length - 1)) {
					paint.setColor(colors[color]);
					canvas.drawRect(
						0, 
						0,
						unitSize - greenPaint.getStrokeWidth(),
						ticksY.lastElement(), 
						paint);
				}
			}
		} 
		
		// The guide line is drawn only while the tool is enabled.
		if (enabled) {
			// draw guide line
			drawGuide(canvas);
		}
	}
	
	@Override
	protected void onDragTouch(MotionEvent evt) {
		// Horizontal bars change along screen y, so drags go to the vertical handler. The ticks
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
