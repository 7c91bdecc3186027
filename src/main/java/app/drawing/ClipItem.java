/*
 * Carries one clip's size, timing, layer, music range, drawing tools, path lists and loaded
 * project. It also holds an optional update listener, kept weakly so the item does not keep the
 * listener's owner alive.
 */
package app.drawing;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ClipItem {

	public interface ClipItemListener {
		void onUpdated();
	}

	public int musicStart;
	public int musicEnd;
	public int width;
	public int height ;

	public int duration;
	public int layer;


	public DrawingTool drawingTool;
	public DrawingTool pendingTool;
	public View.OnClickListener clickListener = null;
	
	public WeakReference<ClipItemListener> listenerRef = null;
	/**
	 * Calls the listener only while it is both set and not yet garbage-collected; otherwise it
	 * does nothing.
	 */
	public final void notifyListener() {
		if( null != this.listenerRef ) {
			ClipItemListener l = this.listenerRef.get();
			if( null != l ) {
				l.onUpdated();
			}
		}
	}

	
	public List<String> frontPaths;
	public List<String> backPaths;

	public String musicName;
	/**
	 * volatile, so a write from one thread is seen by readers on other threads.
	 */
	public volatile ProjectStorage.ProjectLoadResult source;

}
