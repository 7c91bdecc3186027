/*
 * Turns one-axis touch gestures into changes to a view matrix. One finger pans along the axis, and
 * a second finger starts a stretch that scales only that axis about the fingers' midpoint.
 * onVerticalTouch and onHorizontalTouch share the same touch-state fields, so a single gesture
 * should be fed to only one of them. Each event ends by recomputing the inverse matrix, so callers
 * can map screen points back through it. Scale limits are enforced by undoing stretch steps that
 * raise a penalty score, not by clamping.
 */
package app.drawing;

import android.graphics.Matrix;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class MatrixTouchHandler {	
	
	static final GlobalData globalData = GlobalData.getInstance();
	
	/**
	 * Built as a copy of the constructor's matrix, so gestures never change the caller's matrix.
	 */
	public Matrix matrix;
	
	/**
	 * Kept equal to the inverse of matrix; both touch methods and recenter refresh it as their
	 * last step.
	 */
	public Matrix inverseMatrix;
	
	/**
	 * Snapshot taken before each stretch step, so that step can be undone.
	 */
	private Matrix savedMatrix;
	
	private float minScale;
	private float minScaleX;
	
	private static final int touchModeNone = 0;
	private static final int touchModePan = 1;
	private static final int touchModeStretch = 2;
	
	// Touch states
	private float lastPosition;
	private float lastSpan;
	private float currentPosition;
	private float currentSpan;	
	private int touchMode = touchModeNone;
	
	public float scaleY;
	private float scaleX;
	
	private float maxScale;
	private float maxScaleX;
	
	/**
	 * Reusable buffer for getValues, so no array is allocated per touch event.
	 */
	private float[] matrixValues = new float[9];

	/**
	 * minScaleX is fixed at 0, which leaves the X scale with no lower bound beyond zero.
	 */
	public MatrixTouchHandler(Matrix m, float maxScale, float minScale, float maxScaleX) {
		matrix = new Matrix(m);
		updateScales();
		
		this.maxScale = maxScale;
		this.minScale = minScale;
		
		this.maxScaleX = maxScaleX;
		this.minScaleX = 0;

		inverseMatrix = new Matrix();
		matrix.invert(inverseMatrix);
	}
	
	private void updateScales() {
		matrix.getValues(matrixValues);
		// Taking the larger absolute value of the two entries gives a positive scale even when the
		// matrix carries a sign flip or has its entries in the skew slots.
		scaleY = Math.max(Math.abs(matrixValues[Matrix.MSKEW_X]), Math.abs(matrixValues[Matrix.MSCALE_Y]));
		scaleX = Math.max(Math.abs(matrixValues[Matrix.MSCALE_X]), Math.abs(matrixValues[Matrix.MSKEW_Y]));
	}
	
	/**
	 * Sums how far each scale lies outside its range, giving 0 when all are inside; with maxScale
	 * 4 and scaleY 5 and scaleX in range, the penalty is 1.
	 */
	private float overflowPenalty() {
		float penalty = 0;
		updateScales();
		if (scaleY > maxScale) penalty += scaleY - maxScale;
		if (scaleY < minScale) penalty += minScale - scaleY;
		if (scaleX > maxScaleX) penalty += scaleX - maxScaleX;
		if (scaleX < minScaleX) penalty += minScaleX - scaleX;
		return penalty;
	}
	
	public final void onVerticalTouch(MotionEvent ev) {
		// Masking strips the pointer index bits, so second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        	case MotionEvent.ACTION_DOWN:
        		lastPosition = ev.getY();
        		touchMode = touchModePan;
        		break;
        	case MotionEvent.ACTION_UP:
        	// Lifting any finger ends the gesture, and panning only resumes on the next
        	// ACTION_DOWN.
        	case MotionEvent.ACTION_POINTER_UP:
        		touchMode = touchModeNone;
        		break;
        	case MotionEvent.ACTION_MOVE:
            	if (touchMode == touchModePan) {
            		currentPosition = ev.getY();
            		matrix.postTranslate(0, currentPosition - lastPosition); 
            		lastPosition = currentPosition;
            	} else if (touchMode == touchModeStretch) {
            		// The span is the distance between the first two pointers along Y only.
            		currentSpan = Math.abs(ev.getY(0) - ev.getY(1));
					// A zero span is skipped, so the ratio never divides by zero or collapses the
					// scale to 0.
					if (lastSpan != 0 && currentSpan != 0) {
						float y = (ev.getY(0) + ev.getY(1)) / 2f;
						float penalty = overflowPenalty();
						savedMatrix = new Matrix(matrix);
						matrix.postScale(1, currentSpan / lastSpan, 0, y); // You may only stretch the Y axis.
						// A step is kept unless it raises the penalty, so moving back toward the
						// range is allowed while out of range; with maxScale 4 and scaleY 5, a
						// pinch to 4.5 drops the penalty to 0.5 and stays, while a spread to 5.5
						// raises it to 1.5 and is undone.
						if (penalty < overflowPenalty()) // If you just made it worse, undo
							matrix = savedMatrix;
					}
					// lastSpan advances even after an undo, so the next ratio is measured from the
					// fingers' current span rather than from the last accepted step.
					lastSpan = currentSpan;
            	}
            	break; 
        	case MotionEvent.ACTION_POINTER_DOWN:
        		lastSpan = Math.abs(ev.getY(0) - ev.getY(1));
        		touchMode = touchModeStretch;
        		break;
		} 
		matrix.invert(inverseMatrix);
	}
	
	/**
	 * Same state machine as onVerticalTouch, with X coordinates in place of Y.
	 */
	public final void onHorizontalTouch(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        	case MotionEvent.ACTION_DOWN:
        		lastPosition = ev.getX();
        		touchMode = touchModePan;
        		break;
        	case MotionEvent.ACTION_UP:
        	case MotionEvent.ACTION_POINTER_UP:
        		touchMode = touchModeNone;
        		break;
        	case MotionEvent.ACTION_MOVE:
            	if (touchMode == touchModePan) {
            		currentPosition = ev.getX();
            		matrix.postTranslate(currentPosition - lastPosition, 0); 
            		lastPosition = currentPosition;
            	} else if (touchMode == touchModeStretch) {
            		currentSpan = Math.abs(ev.getX(0) - ev.getX(1));
					if (lastSpan != 0 && currentSpan != 0) {
						float x = (ev.getX(0) + ev.getX(1)) / 2f;
						float penalty = overflowPenalty();
						savedMatrix = new Matrix(matrix);
						// Scales X by the span ratio about the midpoint x, leaving Y unchanged.
						matrix.postScale(currentSpan / lastSpan, 1, x, 0); // You may only stretch the X axis.
						if (penalty < overflowPenalty())
							matrix = savedMatrix;
					}
					lastSpan = currentSpan;
            	}
            	break;
        	case MotionEvent.ACTION_POINTER_DOWN:
        		lastSpan = Math.abs(ev.getX(0) - ev.getX(1));
        		touchMode = touchModeStretch;
        		break;
		}
		matrix.invert(inverseMatrix);
	}
	
	/**
	 * Post-concatenates a reflection built from the coefficients -1, -1 and the screen height,
	 * then refreshes the cached scales and the inverse.
	 */
	public final void recenter() {
		ReflectionMatrix flipMatrix = new ReflectionMatrix();
		flipMatrix.setMirrorLineCoefficients(-1, -1, globalData.screenMetrics.height);
		matrix.postConcat(flipMatrix);
		updateScales();
		matrix.invert(inverseMatrix);
	}	
}
