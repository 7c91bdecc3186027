/*
 * Startup screen that picks one of three routes from the launching intent. A plain launch closes
 * unless it is the task's root. A launch with the ISAPD extra skips that check. A .tcf data URI
 * starts a TcfImportThread and closes without opening any other screen. Both non-import routes
 * initialise the global modules, start a network check and a CloudSyncThread, and then open either
 * GuideActivity or MainActivity.
 */
package cn.en.personal.ypt.TinyCreator.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import app.drawing.CloudSyncThread;
import app.drawing.ConfigManager;
import app.drawing.DailyBonusChecker;
import app.drawing.FileMoveRequest;
import app.drawing.SplashActivity;
import app.drawing.TcfImportThread;

public class FirstActivity extends SplashActivity
{
	@Override
	protected void onCreate(Bundle icicle)
    {
		super.onCreate(icicle);
		setContentView(R.layout.first_activity);
		initViews();
	}

	@Override
	protected final void routeOnStart()
    {
		// 1 is a plain launch, 2 comes from startFromApd, and 3 is a URI ending in ".tcf". The
		// ISAPD extra is checked first, so it wins over a .tcf URI.
		int action = 1; // default action

		if (true == getIntent().getBooleanExtra("ISAPD", false))
        {
			action = 2;
		}
		else
		{
			Uri data = getIntent().getData();

	        if (data != null)
	        {
	            String str = data.toString();

	            if (str.endsWith(".tcf"))
	            {
	                action = 3;
	            }
	        }
		}

		if (action == 1)
		{
			// A plain launch into a task that already has activities only closes this screen, so
			// no second set of modules or screens is started.
			if (isTaskRoot() == false)
			{
                finish();
                return;
			}
		}
		else if (action == 3)
		{
			GlobalData globalData;

			globalData = GlobalData.getInstance();

            // An import initialises modules only if they are not ready yet, unlike the other
            // routes, which call initModules unconditionally below.
            if (globalData.initialized == false)
            {
                globalData.initModules();
            }

            FileMoveRequest req = new FileMoveRequest(getIntent().getData());
			TcfImportThread thread = new TcfImportThread(req);

			thread.start();
			finish();
			return;
		}

        GlobalData globalData;

        globalData = GlobalData.getInstance();
        globalData.initModules();
		globalData.networkStatus.checkAsync();

		DailyBonusChecker checker = globalData.userSession;
		CloudSyncThread syncThread;

		syncThread = new CloudSyncThread(checker);
		syncThread.start();

        // When ratePrompt.shouldShow is true, GuideActivity opens and no ad is picked; otherwise
        // an ad is picked from the current settings before MainActivity opens.
        if (globalData.ratePrompt.shouldShow)
        {
            startActivity(new Intent(this, GuideActivity.class));
        }
        else
        {
            ConfigManager config = globalData.adBanners;

            GlobalData.getInstance().networkStatus.checkAsync();

            config.adPicker.pick(config.currentSettings.count, config.currentSettings.minValue);
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();

	}

	/**
	 * Adds the ISAPD extra, which routes to action 2 and bypasses the task-root check.
	 */
	public static void startFromApd(Activity previous)
    {
		Intent intent = new Intent(previous, FirstActivity.class);

		intent.putExtra("ISAPD", true);
        previous.startActivity(intent);
	}
}
