/*
 * Shows an overlay for editing one shape's startFrame and endFrame against a project timeline of
 * length canvasSize.depth. PlaybackControls drives the seek bar and play/pause. This class handles
 * the OK button, two buttons that copy the player's position into the start or the end, and four
 * buttons that step either bound by settings.timeBlock. Each change edits the Shape object in
 * place. After every click the two time labels and the ShowingAPartOfTimeDuration bar are
 * refreshed, and the frame is redrawn when playback is paused. OK detaches the controls, removes
 * the overlay, calls activity.undo() and then runs the Action set through setAction, if any.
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
import cn.en.personal.ypt.TinyCreator.util.ShowingAPartOfTimeDuration;

public class EdittingShapeStartAndEndTimeAgent implements View.OnClickListener, ActionHost {

	private final GlobalData globalData = GlobalData.getInstance();
	private final static String tag = EdittingShapeStartAndEndTimeAgent.class.getName();
	private final int highlightColor = 0x70000000;
	
	private DrawingActivity activity;
	private View view;
	private PlaybackControls playbackControl;
	private ShowingAPartOfTimeDuration durationView;
	private TextView startTimeText;
	private TextView endTimeText;
	private Action listener;
	private Shape shape;

	public EdittingShapeStartAndEndTimeAgent(DrawingActivity drawingActivity, Shape s) {
		activity = drawingActivity;
		shape = s;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.editting_shape_start_and_end_time_agent_of_drawing_activity, null);
		activity.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		activity.setMode(12);
		// The two time-block slots are passed null. The step buttons on this screen are wired to
		// this class instead, and they move the shape's bounds rather than the player position.
		playbackControl = new PlaybackControls(
			(SeekBar)activity.findViewById(R.id.id_seekbar_editting_shape_start_and_end_time_agent_of_drawing_activity),
			(TextView)activity.findViewById(R.id.id_textview_CurrentBDPlayingTime_editting_shape_start_and_end_time_agent_of_drawing_activity),
			(Button)activity.findViewById(R.id.id_btn_PlayOrPauseCurrentBD_editting_shape_start_and_end_time_agent_of_drawing_activity),
			null,
			null,
			activity.playbackTicker,
			globalData.settings.currentTime,
			globalData.settings.playMusic
		);
		// The bar spans the whole project depth and marks the shape's current range; onClick keeps
		// it in step with startFrame and endFrame.
		durationView = (ShowingAPartOfTimeDuration)activity.findViewById(R.id.id_SAPOTD_CurrentBDPlayingTime_editting_shape_start_and_end_time_agent_of_drawing_activity);
		durationView.setTotalDuration(globalData.project.canvasSize.depth);
		durationView.setStartTime(shape.startFrame);
		durationView.setEndTime(shape.endFrame);
		Button shapeStartTimeMinusTimeBlock = (Button)activity.findViewById(R.id.id_btn_ShapeStartTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
		shapeStartTimeMinusTimeBlock.setOnClickListener(this);
		Button shapeStartTimePlusTimeBlock = (Button)activity.findViewById(R.id.id_btn_ShapeStartTimePlusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
		shapeStartTimePlusTimeBlock.setOnClickListener(this);
		Button shapeEndTimeMinusTimeBlock = (Button)activity.findViewById(R.id.id_btn_ShapeEndTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
		shapeEndTimeMinusTimeBlock.setOnClickListener(this);
		Button shapeEndTimePlusTimeBlock = (Button)activity.findViewById(R.id.id_btn_ShapeEndTimePlusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity);
		shapeEndTimePlusTimeBlock.setOnClickListener(this);
		Button setTheShapeStartTime = (Button)activity.findViewById(R.id.id_btn_SetTheShapeStartTime_editting_shape_start_and_end_time_agent_of_drawing_activity);
		setTheShapeStartTime.setOnClickListener(this);
		Button setTheShapeEndTime = (Button)activity.findViewById(R.id.id_btn_SetTheShapeEndTime_editting_shape_start_and_end_time_agent_of_drawing_activity);
		setTheShapeEndTime.setOnClickListener(this);
		Button okBtn = (Button)activity.findViewById(R.id.id_btn_Ok_editting_shape_start_and_end_time_agent_of_drawing_activity);
		okBtn.setOnClickListener(this);
		startTimeText = (TextView)activity.findViewById(R.id.id_textview_ShapeStartTime_editting_shape_start_and_end_time_agent_of_drawing_activity);
		endTimeText = (TextView)activity.findViewById(R.id.id_textview_ShapeEndTime_editting_shape_start_and_end_time_agent_of_drawing_activity);
		startTimeText.setText(String.valueOf(shape.startFrame));
		endTimeText.setText(String.valueOf(shape.endFrame));
		startTimeText.setBackgroundColor(highlightColor);
		endTimeText.setBackgroundColor(highlightColor);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_btn_Ok_editting_shape_start_and_end_time_agent_of_drawing_activity:
				playbackControl.detach();
				ViewGroup parent = (ViewGroup)view.getParent();
				parent.removeView(view);
				activity.undo();
				if (listener != null) {
					listener.perform();
				}
				break;
			case R.id.id_btn_SetTheShapeStartTime_editting_shape_start_and_end_time_agent_of_drawing_activity:
				// The player position is taken as is, with no clamping. If it lands past the
				// current end, the end jumps to the project depth so the range stays ordered. For
				// example, with start 0, end 40 and depth 100, setting the start at 60 gives
				// 60..100.
				shape.startFrame = playbackControl.player.getCurrentPosition();
				if (shape.endFrame < shape.startFrame) {
					shape.endFrame = globalData.project.canvasSize.depth;
				}
				break;
			case R.id.id_btn_SetTheShapeEndTime_editting_shape_start_and_end_time_agent_of_drawing_activity:
				// This mirrors the start case: an end before the current start resets the start to
				// 0. For example, the range 50..80 with the end set at 30 becomes 0..30.
				shape.endFrame = playbackControl.player.getCurrentPosition();
				if (shape.startFrame > shape.endFrame) {
					shape.startFrame = 0;
				}
				break;
			case R.id.id_btn_ShapeStartTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity:
			{
				// Steps the start back one time block, clamped at 0. For example, start 3 with a
				// block of 5 gives 0 rather than -2.
				int theTime = shape.startFrame - globalData.settings.timeBlock;
				if (theTime < 0) {
					theTime = 0;
				}
				shape.startFrame = theTime;
				if (shape.endFrame < shape.startFrame) {
					shape.endFrame = globalData.project.canvasSize.depth;
				}
				break;
			}
			case R.id.id_btn_ShapeStartTimePlusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity:
			{
				// The start is clamped at the project depth; if it passes the end, the end is
				// pushed to depth. For example, 90..95 with a block of 10 and depth 100 gives
				// 100..100.
				int theTime = shape.startFrame + globalData.settings.timeBlock;
				if (theTime > globalData.project.canvasSize.depth) {
					theTime = globalData.project.canvasSize.depth;
				}
				shape.startFrame = theTime;
				if (shape.endFrame < shape.startFrame) {
					shape.endFrame = globalData.project.canvasSize.depth;
				}
				break;
			}
			case R.id.id_btn_ShapeEndTimePlusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity:
			{
				// The end steps forward, clamped at depth; a start above the new end drops to 0.
				int theTime = shape.endFrame + globalData.settings.timeBlock;
				if (theTime > globalData.project.canvasSize.depth) {
					theTime = globalData.project.canvasSize.depth;
				}
				shape.endFrame = theTime;
				if (shape.startFrame > shape.endFrame) {
					shape.startFrame = 0;
				}
				break;
			}
			case R.id.id_btn_ShapeEndTimeMinusTimeBlock_editting_shape_start_and_end_time_agent_of_drawing_activity:
			{
				// The end steps back, clamped at 0; if it falls below the start, the start resets
				// to 0. For example, 40..45 with a block of 10 gives 0..35.
				int theTime = shape.endFrame - globalData.settings.timeBlock;
				if (theTime < 0) {
					theTime = 0;
				}
				shape.endFrame = theTime;
				if (shape.startFrame > shape.endFrame) {
					shape.startFrame = 0;
				}
				break;
			}
		}
		// This runs after every click that reaches onClick, OK included, so the labels and the bar
		// show the shape's bounds as they now stand.
		startTimeText.setText(String.valueOf(shape.startFrame));
		endTimeText.setText(String.valueOf(shape.endFrame));
		durationView.setStartTime(shape.startFrame);
		durationView.setEndTime(shape.endFrame);
		durationView.invalidate();
		// The frame is redrawn here only while playback is paused, so a bounds change shows at
		// once on the still frame.
		if (!playbackControl.playing) {
			activity.drawingView.drawFrame();
		}
	}
	
	@Override
	public final void setAction(Action l) {
		listener = l;
	}
}
