package app.drawing;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Overlay for previewing the animation. Play plays it from the start with the player of the
 * activity; Edit removes the overlay, goes back a mode and runs the optional action. A panel's
 * preview listener, handed over in launchState.clickListener, is offered as the share button.
 */
public class PreviewAgent implements View.OnClickListener, ActionHost {

	private final GlobalData globalData = GlobalData.getInstance();

	private DrawingActivity activity;
	private View view;
	private Action action;
	private Handler savedHandler;

	public PreviewAgent(DrawingActivity drawingActivity) {
		activity = drawingActivity;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.preview_agent_of_drawing_activity, null);
		activity.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		activity.setMode(15);
		// The end of the preview must not reach the activity, whose handler shows the "editing
		// completed" dialog. Edit puts the handler back.
		savedHandler = activity.playbackTicker.handler;
		activity.playbackTicker.handler = null;
		activity.playbackTicker.reset();
		Button playBtn = (Button)view.findViewById(R.id.id_btn_Play_preview_agent_of_drawing_activity);
		playBtn.setOnClickListener(this);
		Button editBtn = (Button)view.findViewById(R.id.id_btn_Edit_preview_agent_of_drawing_activity);
		editBtn.setOnClickListener(this);
		// The listener is taken once, so a later preview without a panel shows no share button.
		View.OnClickListener shareListener = globalData.launchState.clickListener;
		globalData.launchState.clickListener = null;
		if (shareListener != null) {
			Button shareBtn = (Button)view.findViewById(R.id.id_btn_ShareGif_preview_agent_of_drawing_activity);
			shareBtn.setOnClickListener(shareListener);
			shareBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void setAction(Action action) {
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_btn_Play_preview_agent_of_drawing_activity:
				activity.playbackTicker.reset();
				activity.playbackTicker.start(globalData.settings.playMusic);
				break;
			case R.id.id_btn_Edit_preview_agent_of_drawing_activity:
				// Stopped before the handler is given back, so no stop message reaches the activity.
				activity.playbackTicker.reset();
				activity.playbackTicker.handler = savedHandler;
				ViewGroup parent = (ViewGroup)view.getParent();
				parent.removeView(view);
				activity.undo();
				if (action != null) {
					action.perform();
				}
				break;
		}
	}
}
