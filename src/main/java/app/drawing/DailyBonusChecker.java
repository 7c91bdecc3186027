/*
 * Counts consecutive days of use, taking the date from a server's Date header rather than the
 * device clock. It stores the last day, a streak count and a grant count in preferences. When the
 * streak reaches three, checkDaily raises AnimationConfig.currentDuration by one second and
 * persists it. It then notifies the config's listener on the UI thread and shows a message.
 */
package app.drawing;

import android.content.Context;
import android.content.SharedPreferences;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.net.URL;
import java.net.URLConnection;

public final class DailyBonusChecker 
{

	private final String keyLastDay = "L_U_D";
	private final String keyCount = "K_U_D";
	private final String keyRetry = "R_T";

	public DailyBonusChecker() {
	}
	
	// Three consecutive days of use raise the maximum animation duration, at most three times.
	final synchronized void checkDaily()  {

		long curTime = fetchServerTime();
		if( curTime <= 0 ) {
			return;
		}
		// Converts milliseconds to whole days since the epoch in UTC.
		curTime /= (1000*24*60*60);

		SharedPreferences sp = GlobalData.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
		long last = sp.getLong(keyLastDay, 0);
		int count = sp.getInt(keyCount, 0);
		int retry = sp.getInt(keyRetry, 0);
		// Returns early on a day already counted or after three grants, so a second run on the
		// same day changes nothing.
		if( last == curTime || retry >= 3) {
			return;
		} else {
			// Example: last day 100 and today 101 extend the streak, while today 103 resets it to
			// 1.
			if( last == curTime - 1 ) {
				count = count + 1;
			} else {
				last = curTime;
				count = 1;
			}
		}
		
		if( count == 3 ) {
			
			AnimationConfig config = GlobalData.getInstance().serviceBinder;
			final int old = config.currentDuration;
			// Example: 9500 plus 1000 is 10500, which is clamped to maxDuration 10000.
			config.currentDuration += 1000;
			if(config.currentDuration > config.maxDuration ) config.currentDuration = config.maxDuration;
			config.persistState(config.currentDuration);
			if( null != config.listener ) {
				// The listener sets views, so it is called on the UI thread, as the toast below is.
				final AnimationConfig.ConfigChangeListener listener = config.listener;
				config.app.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						listener.onChanged();
					}
				});
			};

			config.app.showMessage(
					config.app.getString(R.string.YourAnimationMaxDurationIsAddedTo_common_string) +
					config.currentDuration +
					config.app.getString(R.string.MilliSecond_common_string));

			++retry;
			// The streak restarts at 0, so three more consecutive days are needed for the next
			// grant.
			count = 0;
		}


		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(keyLastDay, curTime);
		ed.putInt(keyCount, count);
		ed.putInt(keyRetry, retry);
		ed.apply();

	}


	/**
	 * Tries each probe URL in turn and returns the first connection's Date header in milliseconds,
	 * or -1. Example: three URLs split 30000 ms into 5000 ms for each connect and read timeout.
	 */
	private static long fetchServerTime() {
		int timeout = 30000;
		int eachTimeout = timeout/ProbeUrls.urls.length/2;
		if( eachTimeout <= 0 ) {
			eachTimeout = 1;
		}
		long serverTime = -1;
		for( String url : ProbeUrls.urls ) {

			try {

				URL u = new URL( url );
				URLConnection conn = u.openConnection();
				conn.setConnectTimeout(eachTimeout);
				conn.setReadTimeout(eachTimeout);
				conn.connect();
				serverTime = conn.getDate();
				// getDate gives 0 when the header is absent; -1 makes checkDaily skip the pass.
				// The loop still stops here, so later URLs are not tried.
				if( 0 == serverTime ) {
					serverTime = -1;
				}
				break;
			} catch( Throwable ignore ) {
			}

		}

		return serverTime;

	}

}
