/*
 * A background thread loads the current project file and publishes it into globalData, then sets
 * loadSucceeded. A Handler runnable on the UI thread polls every 500 ms; it animates the dots and
 * reads ProjectFile's static counters for the progress bar. Once the thread has ended, it picks
 * the result and clears those counters. The Back key is consumed so the screen cannot be left
 * mid-load, and onDestroy stops the polling.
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
import app.drawing.DrawSettings;
import app.drawing.ProjectFile;
import app.drawing.ProjectStorage;
import app.drawing.UsageTips;

/**
 * Loads <project dir>/<projectName>.tcf on a background thread while the UI polls every 500 ms. The
 * result is 29 on success and 30 on failure or missing global data.
 */
public class LoadBDFileActivity extends BaseActivity
{
	private static final String TAG = LoadBDFileActivity.class.getName();

	private GlobalData globalData;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView progressRateView;
    /**
     * Written by the load thread and read on the UI thread. It is volatile so the poll sees the
     * final value once isAlive reports the thread has ended.
     */
    private volatile boolean loadSucceeded = false;
	private Thread loadThread = new Thread()
    {
        @Override
        public final void run()
        {
            String fileName = globalData.pathProvider.getTcfDir() + "/" + globalData.projectName + ".tcf";
            ProjectStorage.ProjectLoadResult result = new ProjectStorage.ProjectLoadResult();

            boolean loaded = ProjectStorage.load(fileName, result);

            // Only a successful load replaces the project, the author history and the settings; a
            // failed one leaves the previous globalData values in place.
            if (loaded)
            {
                globalData.authorHistory = result.authors;
                // Media are initialised before the project is published, so code that reads
                // globalData.project after result 29 gets a project with media set up.
                result.project.initMedia();
                globalData.project = result.project;
                globalData.settings = new DrawSettings();
                globalData.settings.currentLayer = result.layer;
            }

            // Set after the globalData writes, so a true value means those writes have already
            // happened.
            loadSucceeded = loaded;
        }
    };
	private Handler handler = new Handler();
    private int dotCount = 0;
	private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The result is decided only after the thread has ended, so loadSucceeded is final
            // when it is read.
            if (loadThread.isAlive() == false)
            {
                handler.removeCallbacks(progressUpdater);

                if (loadSucceeded)
                {
                    setResult(29);
                }
                else
                {
                    setResult(30);
                }

                // The static flags are reset so a later load does not start with this load's
                // progress state.
                ProjectFile.loadInProgress = false;
                ProjectFile.loadSucceeded = false;
                finish();
            }
            else
            {
                String msg = globalData.getString(R.string.Processing_common_string);

                // dotCount cycles through 0..3, so the text grows from no dots to three and then
                // starts over.
                dotCount++;
                dotCount %= 4;

                for (int i = 0; i < dotCount; i++)
                {
                    msg += ".";
                }

                messageView.setText(msg);

                if (ProjectFile.loadInProgress)
                {
                    // Multiplication comes before the integer division. For example, 20 loaded
                    // plus 10 repaired out of a loadCount of 60 gives 50*30/60 = 25.
                    int percent = (50 * (ProjectFile.loadedCount + ProjectFile.repairedCount) / ProjectFile.loadCount);

                    progressBar.setProgress(percent);
                    progressRateView.setText(String.valueOf(percent) + "%");
                }

                // The poll reposts itself until the thread ends; removeCallbacks in onDestroy or
                // on completion stops it.
                handler.postDelayed(progressUpdater, 500);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		if (shouldFinish) {
			finish();
			return;
		}

		setContentView(R.layout.activity_load_bdfile);

		globalData = GlobalData.getInstance();

		// A missing global data object reports failure (result 30) without starting the thread.
		if ( globalData == null )
        {
			setResult(30);
			finish();
			return;
		}

		UsageTips.setRandomTip((TextView) findViewById(R.id.id_textview_UsageTip_activity_load_bdfile));

		messageView = (TextView) findViewById(R.id.id_textview_Msg_activity_load_bdfile);
		progressBar = (ProgressBar) findViewById(R.id.id_Progressbar_activity_load_bdfile);
		progressRateView = (TextView) findViewById(R.id.id_textview_ProgressRate_activity_load_bdfile);
		progressBar.setMax(100);
		// The thread starts before the first poll is posted, so the first isAlive check does not
		// see a thread that was never started.
		loadThread.start();
		handler.post(progressUpdater);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
  
        boolean result;  
	          
        switch (keyCode) {  
	  
            case KeyEvent.KEYCODE_BACK:  
                // Back is consumed, so the screen only closes through the poll once loading has
                // ended.
                result = true;  
                break;  
  
            default:  
                result = super.onKeyDown(keyCode, event);  
                break;  
        }  
            
        return result;  
    } 
   


	protected void onDestroy()
    {
        if ( shouldFinish == true )
		{
			super.onDestroy();
			return;
		}

		// Stops further polls after the screen is gone; the load thread itself is not stopped
		// here.
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

}
