/*
 * Adds a view that hands its drawing and playback controls to an optional GuideAnimator; start,
 * pause and reset forward to it and return true only when a drawer is set.
 */
package cn.en.personal.ypt.TinyCreator.activity.guideactivity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.drawing.GuideAnimator;

public class GuideAnimationView extends View {

	/* package */ GuideAnimator drawer = null;

	public GuideAnimationView(Context context) {
		super(context);
	}

	public GuideAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GuideAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDrawer(final GuideAnimator drawer) {
		this.drawer = drawer;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// With no drawer set, only the base view's drawing happens.
		if (drawer != null) {
			drawer.draw(canvas);
		}
	}

	public final boolean start() {
		boolean ret = false;
		if (drawer != null) {
			drawer.start();
			ret = true;
		}
		return ret;
	}

	public final boolean pause() {
		boolean ret = false;
		if (drawer != null) {
			drawer.pause();
			ret = true;
		}
		return ret;
	}

	public final boolean reset() {
		boolean ret = false;
		if (drawer != null) {
			drawer.reset();
			ret = true;
		}
		return ret;
	}
}
