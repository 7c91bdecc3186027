/*
 * Shows a full-screen overlay on the drawing activity for choosing the global current editing time
 * with a seek bar, play/pause and time-block step buttons. PlaybackControls drives these widgets,
 * starting at settings.currentTime. Only the OK button is handled here: it saves the player's
 * position, takes the overlay down, and then runs the optional Action registered through
 * setAction.
 */
package app.drawing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class ChangingEdittingTimeAgent implements View.OnClickListener, ActionHost {

	private final GlobalData globalData = GlobalData.getInstance();
	private final String className = ChangingEdittingTimeAgent.class.getName();
		
	private DrawingActivity activity;
	private View view;
	private PlaybackControls playbackControl;
	/**
	 * Optional callback run after the overlay closes; it may stay null, in which case onClick just
	 * skips it.
	 */
	private Action listener;
	
	public ChangingEdittingTimeAgent(DrawingActivity drawingActivity) {
		activity = drawingActivity;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.changing_editting_time_agent_of_drawing_activity, null);
		// The layout is inflated with a null root, so it has no parent until addContentView lays
		// it over the activity's existing content at full size. onClick later removes it again
		// through that parent.
		activity.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		activity.setMode(12);
		playbackControl = new PlaybackControls(
			(SeekBar)activity.findViewById(R.id.id_seekbar_changing_editting_time_agent_of_drawing_activity),
			(TextView)activity.findViewById(R.id.id_textview_CurrentBDPlayingTime_changing_editting_time_agent_of_drawing_activity),
			(Button)activity.findViewById(R.id.id_btn_PlayOrPauseCurrentBD_changing_editting_time_agent_of_drawing_activity),
			(Button)activity.findViewById(R.id.id_btn_PlusTimeBlock_changing_editting_time_agent_of_drawing_activity),
			(Button)activity.findViewById(R.id.id_btn_MinusTimeBlock_changing_editting_time_agent_of_drawing_activity),
			activity.playbackTicker,
			globalData.settings.currentTime,
			globalData.settings.playMusic
		);
		activity.findViewById(R.id.id_btn_Ok_changing_editting_time_agent_of_drawing_activity).setOnClickListener(this);
	}
	
	@Override
	public final void setAction(Action action) {
		listener = action;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_btn_Ok_changing_editting_time_agent_of_drawing_activity:
				// The chosen position is written to the shared settings before the controls are
				// detached and the overlay removed, so later readers of settings.currentTime see
				// the new time.
				globalData.settings.currentTime = playbackControl.player.getCurrentPosition();
				playbackControl.detach();
				ViewGroup parent = (ViewGroup)view.getParent();
				parent.removeView(view);
				activity.undo();
				if (listener != null) {
					listener.perform();
				}
				break;
		}
	}
}
