/*
 * Lets touches select shapes on the current layer, either by their control handles or, in the grid
 * modes, by the nearest shape. resetState has to run after the mode changes, since it fills the
 * candidate list and, in the grid modes, builds a screen-sized grid that the curve shapes' collect
 * methods fill and onTouch then reads. Each touch adds at most one new entry to selected, and the
 * oldest entries are dropped once a limit is passed. getEndHandle turns the selection into
 * coordinate pairs, and drawLayer outlines the selected shapes dashed.
 */
package app.drawing;

import android.graphics.Canvas;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.reflect.Array;
import java.util.Vector;

public class TouchSelector implements ActionHost,  CurveView.CurveHost {
	private final String className = TouchSelector.class.getName();
	
	/**
	 * Trimmed to maxSelectedCount only in modeHandles; modeHandlesAlt has no limit.
	 */
	public int selectedCount; // Number of handles picked in the handle modes
	
	public int maxSelectedCount; // Top limit for selectedCount
	public int maxPickedCount; // Top limit for pickedCount
	/**
	 * Trimmed to maxPickedCount only in modeGrid; modeGridAlt has no limit.
	 */
	private int pickedCount; // Number of shapes picked in the grid modes
	
	private final int modeNone = 0;
	private final int modeHandles = 1;
	private final int modeHandlesAlt = 2;
	private final int modeGrid = 3;
	private final int modeGridAlt = 4;
	
	public int mode = modeNone;	
	
	/**
	 * Indexed as [x][y] in screen pixels and null until a grid-mode reset; grid-mode touches read
	 * it, so resetState must run first.
	 */
	public Shape[][] grid = null;
	
	private SelectionListener selectionListener = null;
	public SelectionListener altListener = null;
	
	public interface SelectionListener {
		public void onSelectionChanged(Vector<Shape> selected);
	}

	float[] touchPoint = new float[2];
	
	private Shape nearest = null;
	
	public Action transform = null;
	
	private Vector<Shape> candidates = new Vector<Shape>();
	public Vector<Shape> selected = new Vector<Shape>();
	public Vector<PositionTrack> selectedHandles = new Vector<PositionTrack>();
	
	/**
	 * Stored by onTimeChanged for getEndHandle; onTouch uses its own parameter instead.
	 */
	private int viewScale;
	
	private GlobalData globalData = GlobalData.getInstance();
	
	public TouchSelector() { }
	
	/**
	 * Clears the selection of the current mode and collects the candidate shapes again.
	 * In the grid modes the grid of shape points is rebuilt as well.
	 */
	public final void resetState() {
		// modeNone leaves the selection and the candidates as they are.
		switch(mode) {
		
		case modeNone:

			break;
			
		case modeHandles:
			
		case modeHandlesAlt:
						
			collectCandidates();
			selectedCount = 0;
			selected.clear();
			selectedHandles.clear();
			break;
			
		case modeGrid:
			
			
		case modeGridAlt:		
			collectCandidates();
			pickedCount = 0;
			selected.clear();
			selectedHandles.clear();
			int width = globalData.screenMetrics.width;
			int height = globalData.screenMetrics.height;
			// A fresh grid is allocated on each reset, one cell per screen pixel; a 1080 by 1920
			// screen gives 2,073,600 cells.
			grid = (Shape[][])Array.newInstance(Shape.class, new int[]{width, height});
			for (Shape s : candidates) {
				// The exact class comparison means subclasses of these curve types are not
				// collected into the grid.
				if (s.getClass() == CubicBezierSequence.class)
					((CubicBezierSequence)s).collectSegments(globalData.settings.currentTime, globalData.settings.viewMatrix.matrix, grid);
				if (s.getClass() == CurveShape.class)
					((CurveShape)s).collectIntersections(globalData.settings.currentTime, globalData.settings.viewMatrix.matrix, grid);
			}
			
			break;
			
		}
	}
	
	public final boolean isGridMode() {
		return (mode == modeGrid || mode == modeGridAlt);
	}
	
	/**
	 * Only the grid modes remove each picked shape and then reset. In the other modes this does
	 * nothing.
	 */
	public final void clearSelection() {
		// Picked shapes are removed from the project, then resetState empties the selection and
		// rebuilds the candidates and the grid.
		if (mode == modeGrid || mode == modeGridAlt) {
			for (Shape s : selected) {
				globalData.project.removeShape(s, null);
			}
			resetState();
		}
	}
	
	/**
	 * Keeps only the shapes of the current layer that are visible at the current time; the layer
	 * vector is read at currentLayer - 1, so currentLayer must be at least 1.
	 */
	private void collectCandidates() {
		candidates.clear();
		Vector<Vector<Shape>> currentLayerCollection = globalData.project.layers.layers;
		// mode is the 1-based layer, so the layer vector is read at mode - 1.
		for (int i = 0; i < currentLayerCollection.elementAt(globalData.settings.currentLayer - 1).size(); i++) {
			if (currentLayerCollection.elementAt(globalData.settings.currentLayer - 1).elementAt(i).visibleAt(globalData.settings.currentTime))
				candidates.add(currentLayerCollection.elementAt(globalData.settings.currentLayer - 1).elementAt(i));
		}
	}

	@Override
	public final void onTouch(MotionEvent ev, int viewScale) {
		boolean didSomething;
		
		// The label lets a successful pick leave the switch at once and go straight to the
		// trimming below.
		touch:
		switch (mode) {
		case modeNone:
			didSomething = false;
			break;
			
		case modeHandles: // Picking control points of shapes
		case modeHandlesAlt:
			for (Shape d : candidates) {
				// The first candidate, in list order, with a hit handle that is not yet selected
				// wins; handles are compared by identity.
				PositionTrack handle = d.hitTest(ev.getX(), ev.getY(), viewScale);
				if (handle != null) {
					boolean alreadySelected = false;
					for (PositionTrack selectedHandle : selectedHandles)
						if (selectedHandle == handle) {
							alreadySelected = true;
							break;
						}
					if (!alreadySelected) {
						selectedCount++;
						
						selectedHandles.add(handle);
						selected.add(d);

						didSomething = true;
						break touch;
					}
				}
			}
			// Reached when no new handle was hit, so nothing changed.
			didSomething = false;
			break;
			
		case modeGrid: // Picking points in the grid
		case modeGridAlt: {
			// 10000 serves as the "nothing near" distance in both the direct and the grid search.
			float minDistance = 10000;
			Shape nearShape = null;
			
			for (Shape s : candidates) {
				// Curve shapes are skipped here because they are found through the grid instead.
				if (!(s.getClass() == CubicBezierSequence.class || s.getClass() == CurveShape.class)) {
					float d = s.distanceTo(ev.getX(), ev.getY(), viewScale);
					if (minDistance > d) {
						minDistance = d;
						nearShape = s;
					}
				}
			}
			
			touchPoint[0] = ev.getX();
			touchPoint[1] = ev.getY();

			// The touch point is mapped through the view matrix before it is used as a grid index.
			globalData.settings.viewMatrix.matrix.mapPoints(touchPoint);

			int x = (int)touchPoint[0];
			int y = (int)touchPoint[1];

			// The search radius is capped by the best direct distance and the brush size; with a
			// direct distance of 6.7 and a brush of 20, rings up to radius 6 are searched.
			int distThreshold = (int)Math.min(minDistance, globalData.settings.brushSize); // Search distance in grid units

			float distance;
			search: {
				// A touch outside the grid gives no grid hit.
				if (x >= 0 && x < grid.length && y >= 0 && y < grid[0].length) {
					if (grid[x][y] == null) {
						// Searches square rings of growing radius r: left and right columns first,
						// then top and bottom rows without corners; the first filled cell found
						// ends the search, and its distance is then computed.
						for (int r = 1; r <= distThreshold; r++) {
							for (int xi = x - r, yi = y - r; yi <= y + r; yi++) { // Check left edge downward
								if (xi >= 0 && yi >= 0 && xi < grid.length && yi < grid[0].length && grid[xi][yi] != null) {
									nearest = grid[xi][yi];
									float dx = xi - x;
									float dy = yi - y;
									distance = (float)Math.sqrt(dx * dx + dy * dy);
									break search;
								}
							}

							for (int xi = x + r, yi = y - r; yi <= y + r; yi++) { // Check right edge downward
								if (xi >= 0 && yi >= 0 && xi < grid.length && yi < grid[0].length && grid[xi][yi] != null) {
									nearest = grid[xi][yi];
									float dx = xi - x;
									float dy = yi - y;
									distance = (float)Math.sqrt(dx * dx + dy * dy);
									break search;
								}
							}

							for (int xi = x - r + 1, yi = y - r; xi < x + r; xi++) { // Check top edge (excluding corners) rightward
								if (xi >= 0 && yi >= 0 && xi < grid.length && yi < grid[0].length && grid[xi][yi] != null) {
									nearest = grid[xi][yi];
									float dx = xi - x;
									float dy = yi - y;
									distance = (float)Math.sqrt(dx * dx + dy * dy);
									break search;
								}
							}

							for (int xi = x - r + 1, yi = y + r; xi < x + r; xi++) { // Check bottom edge (excluding corners) rightward
								if (xi >= 0 && yi >= 0 && xi < grid.length && yi < grid[0].length && grid[xi][yi] != null) {
									nearest = grid[xi][yi];
									float dx = xi - x;
									float dy = yi - y;
									distance = (float)Math.sqrt(dx * dx + dy * dy);
									break search;
								}
							}
						}
						// No filled cell lies within the radius.
						nearest = null;
						distance = 10000;
					} else {
						nearest = grid[x][y];
						distance = 0;
					}
				} else {
					nearest = null;
					distance = 10000;
				}
			}

			// A grid hit replaces the direct hit only when it is strictly closer; a tie keeps the
			// direct shape.
			if (minDistance > distance) {
				nearShape = nearest;
				minDistance = distance;
			}

			// A pick needs a distance strictly below the brush size, and a shape already selected
			// is not added again.
			if (minDistance < globalData.settings.brushSize) {
				boolean alreadySelected = false;
				for (Shape s : selected) {
					if (s == nearShape) {
						alreadySelected = true;
						break;
					}
				}
				if (!alreadySelected) { // Adding point
					pickedCount++;
					selected.add(nearShape);
					didSomething = true;
					break touch;
				}
			}
			didSomething = false;
			break;
		}
		
		default:
			didSomething = false;
			break;
		}
		
		// The oldest entries go first, with handles and shapes removed in step; with a limit of 2,
		// a third pick drops the first one.
		while (mode == modeHandles && selectedCount > maxSelectedCount) {
			selectedHandles.remove(0);
			selected.remove(0);
			selectedCount--;
		}
		
		// Only modeGrid is trimmed; modeGridAlt keeps every pick.
		while (mode == modeGrid && pickedCount > maxPickedCount) {
			selected.remove(0);
			pickedCount--;
		}
		
		if (didSomething && selectionListener != null) {
			selectionListener.onSelectionChanged(selected);
		}
	}
	
	@Override
	public final void setAction(Action action) {
		transform = action;
	}
	
	@Override
	public final void onTimeChanged(int viewScale) {
		this.viewScale = viewScale;
	}

	/**
	 * Returns no control handle; only end handles are supplied.
	 */
	@Override
	public final float[] getControlHandle() {
		return null;
	}

	/**
	 * Returns null when nothing is selected or the mode is modeNone. Handles write one x,y pair
	 * each at i * 2. Grid shapes write 2 * getDimensions floats each; shapes with 2 and 3
	 * dimensions give 10 floats, with the second starting at offset 4.
	 */
	@Override
	public final float[] getEndHandle() {
		float[] vertices = null;
		int offset = 0;
		
		switch (mode) {
			case modeHandles:
			case modeHandlesAlt:
				if (selectedHandles.size() != 0) {
					vertices = new float[selectedHandles.size() * 2];
					for (int i = 0; i < selectedHandles.size(); i++) {							
						selectedHandles.elementAt(i).getPosition(viewScale, vertices, i * 2);
					}
				}
				break;
			case modeGrid:
			case modeGridAlt:
				if (selected.size() != 0) {
					int numVertices = 0;
					for (int i = 0; i < selected.size(); i++) numVertices += selected.elementAt(i).getDimensions();
					vertices = new float[2 * numVertices];
					for (int i = 0; i < selected.size(); i++) {
						selected.elementAt(i).computePointsAt(viewScale, vertices, offset);
						offset += 2 * selected.elementAt(i).getDimensions();
					}						
				}
				break;
		}
		
		return vertices;
	}

	@Override
	public final float[] getStartHandle() {
		return null;
	}
	
	/**
	 * Only the grid modes report themselves as interactive.
	 */
	@Override
	public final boolean isInteractive() {
		return (mode == modeGrid || mode == modeGridAlt);
	}

	@Override
	public final void drawLayer(int viewScale, Canvas canvas) {
		for (Shape s : selected)
			s.drawDashed(viewScale, canvas);
	}
}
