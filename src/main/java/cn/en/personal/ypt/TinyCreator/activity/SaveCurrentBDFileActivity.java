/*
 * The back key is swallowed for as long as the screen is shown. Progress is read from static
 * fields in ProjectFile. Until saveInProgress becomes true a dotted processing label animates;
 * after that a percentage is computed from currentIndex and totalCount.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import app.drawing.BaseActivity;
import app.drawing.ProjectFile;
import app.drawing.UsageTips;

/**
 * Runs GlobalData.saveProject (ProjectStorage.save) on a background thread and polls it every 500 ms on the main thread.
 * Finishes with result 27 on success, 28 otherwise.
 */
public class SaveCurrentBDFileActivity extends BaseActivity
{
	private static final String TAG=SaveCurrentBDFileActivity.class.getName();
	private ProgressBar progressBar;
	private GlobalData globalData;
	private TextView msgView;
	private TextView rateView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(shouldFinish)
    	{
    		finish();
    		return;
    	}
		
		setContentView(R.layout.activity_save_current_bdfile);
		globalData=GlobalData.getInstance();
		// Closes at once, before the save thread starts, when GlobalData is missing or not ready.
		if((globalData==null)||!globalData.isReady())
		{
			finish();
			return;
		}
		
		UsageTips.setRandomTip((TextView)findViewById(R.id.id_textview_UsageTip_activity_save_current_bdfile));
		
		msgView=(TextView)findViewById(R.id.id_textview_Msg_activity_save_current_bdfile);
		progressBar=(ProgressBar)findViewById(R.id.id_Progressbar_activity_save_current_bdfile);
		rateView=(TextView)findViewById(R.id.id_textview_ProgressRate_activity_save_current_bdfile);
		progressBar.setMax(100);
		
		saveThread.start();
		handler.post(pollTask);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed so the user cannot leave while the save runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		if(shouldFinish)
     	{
     		super.onDestroy();
     		return;
     	}
		
		handler.removeCallbacks(pollTask);
		super.onDestroy();
	}
	
	private int dotCount = 0;

	private Handler handler = new Handler();

	/**
	 * Created with the activity and started once in onCreate; its completion is detected only by
	 * isAlive polling.
	 */
	private Thread saveThread = new Thread()
	{
		public void run()
		{
			GlobalData.saveProject();
		}
	};

	private Runnable pollTask = new Runnable()
	{
		public void run()
		{
			if (!saveThread.isAlive())
			{
				handler.removeCallbacks(pollTask);
				
				if(ProjectFile.saveSucceeded)
					setResult(27);
				else
					setResult(28);
				
				// The static flags are reset after reading so the next save starts from a cleared
				// state.
				ProjectFile.saveInProgress=false;
				ProjectFile.saveSucceeded=false;
				finish();
			}
			else
			{
				if(!ProjectFile.saveInProgress)
				{
					// dotCount cycles 1, 2, 3, 0, giving zero to three trailing dots.
					dotCount++;
					dotCount = dotCount % 4;
					String text = globalData.getString(R.string.Processing_common_string);
					for (int i = 0; i < dotCount; ++i)
						text += ".";
	
					msgView.setText(text);
				}
				else
				{
					// Example: currentIndex 3 of totalCount 12 gives 300/12 = 25, shown as 25%.
					int rate=(ProjectFile.currentIndex*100)/ProjectFile.totalCount;
					progressBar.setProgress(rate);
					rateView.setText(String.valueOf(rate)+"%");
				}
				handler.postDelayed(pollTask, 500);
			}
		}
	};

}
