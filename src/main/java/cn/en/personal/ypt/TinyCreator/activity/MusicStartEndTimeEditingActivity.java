/*
 * Lets the user play a file from the music directory and mark start and end positions in
 * milliseconds. These are returned to the caller as strings with result 20, or result 21 on
 * cancel. A looping MediaPlayer drives a SeekBar whose maximum is the track duration. While
 * playing, ProgressUpdater reposts itself on the handler to keep the bar and the time label in
 * step with the player. Dragging the bar pauses playback and updates, then seeks on release. The
 * playing flag is shared by the click handler, the seek callbacks and the pause, resume and
 * destroy lifecycle methods.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.util.VisualizerView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import app.drawing.BaseActivity;
import app.drawing.ConfigManager;
import app.drawing.MiscUtils;
import app.drawing.VisualizerHelper;

public class MusicStartEndTimeEditingActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private static final String TAG=MusicStartEndTimeEditingActivity.class.getName();
	private GlobalData globalData;
	private SeekBar seekBar;
	private MediaPlayer player;
	private boolean playing;
	private VisualizerHelper visualizer;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView playingTimeView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(shouldFinish)
    	{
    		finish();
    		return;
    	}
        
        setContentView(R.layout.activity_music_start_end_time_editing);
        globalData=GlobalData.getInstance();
        
        player=new MediaPlayer();
        final Bundle bundle=getIntent().getExtras();
		// The intent extras must carry musicName, musicStartTime and musicEndTime; the name is
		// joined to the music directory path.
		final String filename=bundle.getString("musicName");
        FileInputStream fis=null;
		try
		{
			final File file=new File(this.globalData.pathProvider.getMusicDir()+File.separator+filename);		
			fis=new FileInputStream(file);
			this.player.setDataSource(fis.getFD());
			this.player.prepare();
			
			// A duration of -1 is treated as a read failure. It goes to the same catch as I/O
			// errors, which shows an error, releases the player and finishes.
			if(-1==this.player.getDuration())
				throw new Exception("-1==player.getDuration()");
        }
        catch(Throwable t)
        { 
        	this.globalData.showError(R.string.ReadMusicError_common_string, t);
        	this.player.release();
        	finish();
        	return;
        }
        finally
        {
        	// The stream is closed on both the success and the failure paths.
        	MiscUtils.closeQuietly(fis);
        }
        this.player.setLooping(true);
        this.playing=false;
        
        final Button btnPlayOrPauseMusic=(Button)findViewById(R.id.id_btn_PlayOrPauseMusic_activity_music_start_end_time_editing);
        btnPlayOrPauseMusic.setOnClickListener(this);
        
        final Button btnSetMusicStartTime=(Button)findViewById(R.id.id_btn_SetMusicStartTime_activity_music_start_end_time_editing);
        btnSetMusicStartTime.setOnClickListener(this);
        
        final Button btnSetMusicEndTime=(Button)findViewById(R.id.id_btn_SetMusicEndTime_activity_music_start_end_time_editing);
        btnSetMusicEndTime.setOnClickListener(this);
        
        final Button btnOk=(Button)findViewById(R.id.id_btn_Ok_activity_music_start_end_time_editing);
        btnOk.setOnClickListener(this);
        
        final Button btnCancle=(Button)findViewById(R.id.id_btn_Cancle_activity_music_start_end_time_editing);
        btnCancle.setOnClickListener(this);
        
        startTimeView=(TextView)findViewById(R.id.id_textview_MusicStartTime_activity_music_start_end_time_editing);
        // Start and end labels begin as the caller's strings; the Ok handler later parses whatever
        // text they hold as integers.
        startTimeView.setText(bundle.getString("musicStartTime"));
        
        endTimeView=(TextView)findViewById(R.id.id_textview_MusicEndTime_activity_music_start_end_time_editing);
        endTimeView.setText(bundle.getString("musicEndTime"));
        
        playingTimeView=(TextView)findViewById(R.id.id_textview_MusicPlayingTime_activity_music_start_end_time_editing);
        playingTimeView.setText("0");
        
        seekBar=(SeekBar)findViewById(R.id.id_seekbar_MusicPlay_activity_music_start_end_time_editing);
        // Setting the maximum to the duration makes progress values milliseconds, the same unit as
        // getCurrentPosition and seekTo.
        seekBar.setMax(this.player.getDuration());
        seekBar.setOnSeekBarChangeListener(this);    
        
        visualizer=null;
        // The visualizer is optional; any failure leaves it null, and onDestroy then skips
        // releasing it.
        try
        {
        	final VisualizerView viewVisualizer=(VisualizerView)findViewById(R.id.id_visualizerview);
        	visualizer=new VisualizerHelper(player, viewVisualizer);
        }
        catch(Throwable t)
        {
        	
        }
        
        this.globalData.adBanners.showInActivity(this, R.id.id_LinearLayout_AdBanner_activity_music_start_end_time_editings, ConfigManager.ModeIds.MODE_B);            
    }
    
    @Override
	protected void onPause()
    {
		// Pause and resume follow the playing flag, so a track the user paused stays paused after
		// the activity returns to the foreground.
		if(playing)
			player.pause();
		
		super.onPause();
	}
    
    @Override
	protected void onResume()
    {
		super.onResume();

		if(playing)
			player.start();
	}
    
    @Override
    protected void onDestroy()
    {
    	if(shouldFinish)
    	{
    		super.onDestroy();
    		return;
    	}
    	
        if(visualizer!=null)
       	{
       		VisualizerHelper v=visualizer;
       		
       		// The visualizer is disabled and released only when SDK_INT is above 8.
       		if(Build.VERSION.SDK_INT>8)
       		{
   				v.visualizer.setEnabled(false);
   				v.visualizer.release();
       		} 
       	}
       
       if(playing)
    		player.stop();
       
       player.release();
       // Removes any pending progress callback so the updater does not read from the released
       // player.
       handler.removeCallbacks(progressTask);	
       super.onDestroy();
       globalData.adBanners.dismiss();
    }
    
    @Override
    public void onClick(View v)
    {
    	switch(v.getId())
    	{
    	case R.id.id_btn_PlayOrPauseMusic_activity_music_start_end_time_editing:
    		if(!playing)
    		{
    			playing=true;
    			player.start();
    			// Starting posts the progress updater. Pausing removes it and then syncs the bar
    			// and label once to the paused position.
    			handler.post(progressTask);
    			((Button)v).setText(R.string.PauseMusic_btn_activity_music_start_end_time_editing);
    		}
    		else
    		{
    			playing=false;
    			player.pause();
    			handler.removeCallbacks(progressTask);
    			seekBar.setProgress(player.getCurrentPosition());
    			playingTimeView.setText(String.valueOf(player.getCurrentPosition()));
    			((Button)v).setText(R.string.PlayMusic_btn_activity_music_start_end_time_editing);
    		}
    		break;
    	case R.id.id_btn_SetMusicStartTime_activity_music_start_end_time_editing:
    		// The set buttons copy the player's current position in milliseconds into the label as
    		// text.
    		startTimeView.setText(String.valueOf(player.getCurrentPosition()));
    		break;
    	case R.id.id_btn_SetMusicEndTime_activity_music_start_end_time_editing:
    		endTimeView.setText(String.valueOf(player.getCurrentPosition()));
    		break;
    	case R.id.id_btn_Ok_activity_music_start_end_time_editing:
    		// Checks run in order: start beyond duration, end beyond duration, end before start.
    		// The first that fails shows a message and keeps the screen open. Example: duration
    		// 60000, start 5000, end 3000 fails the third check; start equal to end is accepted.
    		final int start=Integer.parseInt(startTimeView.getText().toString());
    		final int end=Integer.parseInt(endTimeView.getText().toString());
    		if(start>player.getDuration())
    		{
    			this.globalData.showMessage(R.string.MusicStartTimeIsGreaterThanMusicDuration_msg_common_string);
    			return;
    		}
    		else if(end>player.getDuration())
    		{
    			this.globalData.showMessage(R.string.MusicEndTimeIsGreaterThanMusicDuration_msg_common_string);
    			return;
    		}
    		else if(end<start)
    		{
    			this.globalData.showMessage(R.string.MusicStartTimeIsGreaterThanMusicEndTime_msg_common_string);
    			return;
    		}
    		else
    		{
    			final Intent intent=new Intent();
        		// The label strings are returned as they are, not the parsed integers.
        		intent.putExtra("musicStartTime", startTimeView.getText().toString());
        		intent.putExtra("musicEndTime", endTimeView.getText().toString());
        		setResult(20, intent);
        		finish();
    		}
    		break;
    	case R.id.id_btn_Cancle_activity_music_start_end_time_editing:
    		setResult(21);
    		finish();
    		break;
    	}
    }

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Only user drags update the label here; the updater changes progress programmatically and
		// sets the label itself.
		if(fromUser)
			playingTimeView.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
		// Touching the bar while playing pauses the player and stops the updater so the thumb is
		// not moved under the finger. The playing flag stays true, so release resumes playback.
		if(this.playing)
    	{
    		player.pause();
    		handler.removeCallbacks(progressTask);
    		
    		bar.setProgress(player.getCurrentPosition());
    		
    		playingTimeView.setText(String.valueOf(player.getCurrentPosition()));
    	}		
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
		// Seeks even when paused, so the next play starts from the dragged position.
		player.seekTo(bar.getProgress());
		
		if(playing)
		{
			player.start();
			handler.post(progressTask);	
		}	
	}

	Handler handler=new Handler();
	Runnable progressTask=new ProgressUpdater(this);
	/**
	 * Holds the activity through a WeakReference, so a pending post does not keep it strongly
	 * reachable; if it has been collected, the chain stops.
	 */
	static final class ProgressUpdater implements Runnable
	{
        private final WeakReference<MusicStartEndTimeEditingActivity> activityRef;
		
		public ProgressUpdater(final MusicStartEndTimeEditingActivity activity)
		{
			this.activityRef=new WeakReference<MusicStartEndTimeEditingActivity>(activity);
		}
		
		public final void run()
		{
			final MusicStartEndTimeEditingActivity activity=this.activityRef.get();
			if(null!=activity)
			{
				activity.seekBar.setProgress(activity.player.getCurrentPosition());
				activity.playingTimeView.setText(String.valueOf(activity.player.getCurrentPosition()));
				// Reposts itself every 300 ms until a removeCallbacks call breaks the chain.
				activity.handler.postDelayed(activity.progressTask, 300);	
			}
		}		
	}
}
