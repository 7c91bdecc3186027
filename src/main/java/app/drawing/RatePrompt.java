/*
 * Decides when to ask the user to rate the app, and shows that dialog. Counters and thresholds
 * persist in the rate_feedback preferences: the constructor loads them, counts one more launch and
 * saves them back. Each dialog button raises the thresholds by its own step and saves again.
 * shouldShowDialog fires once enough days, launches or events have passed, and a full-behavior
 * showDialog restarts all three measures.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Date;

public class RatePrompt {
	
	private static final String TAG = RatePrompt.class.getSimpleName();
	
	private final Context context;
	private static RatePrompt instance = null;
	
	/**
	 * Each call builds a new instance, whose constructor counts and saves another launch.
	 */
	public static RatePrompt create(Context context) {
		instance = new RatePrompt(context);
		return instance;
	}
	
	private long lastDialogShownDate;
	private long launchCount;
	/**
	 * Public and not increased here; showDialog resets it and save persists it.
	 */
	public long eventCount;
	private long daysBetweenPrompts;
	private long launchThreshold;
	private long eventThreshold;
	/**
	 * True only for the first construction after versionCode rises above the stored one;
	 * shouldShowDialog does not read it.
	 */
	public boolean shouldShow;

	private RatePrompt(Context context) {
		this.context = context;		
		final SharedPreferences prefs = this.context.getSharedPreferences("rate_feedback", Context.MODE_PRIVATE);

		// The -1 default lets the first run with package info see a higher version; if package
		// info cannot be read, shouldShow stays false.
		int storedVersion = prefs.getInt("version", -1);
		PackageInfo packageInfo = null;
		try {
			packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
		} catch (Throwable t) {
			//get package info failed
		}
		// The new version is written at once, so later constructions under the same version give
		// false.
		if (null != packageInfo && packageInfo.versionCode > storedVersion) {
			shouldShow = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("version", packageInfo.versionCode);
			editor.commit();
		} else {
			shouldShow = false;
		}
		
		// Defaulting to now starts the day interval at first construction instead of at time zero.
		this.lastDialogShownDate = prefs.getLong("dialogLastShownDate", new Date().getTime());
		this.launchCount = prefs.getLong("launchTimes", 0);
		this.launchCount++;
		this.eventCount = prefs.getLong("egt", 0);
		// Defaults of 6 days, 12 launches and 18 events apply only while nothing has been saved
		// yet.
		this.daysBetweenPrompts = prefs.getLong("cudi", 6);
		this.launchThreshold = prefs.getLong("clti", 12);
		this.eventThreshold = prefs.getLong("cegti", 18);
		this.save();
	}
	
	/**
	 * Writes all six values together, and commit writes them synchronously.
	 */
	public final void save() {
		final SharedPreferences prefs = this.context.getSharedPreferences("rate_feedback", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dialogLastShownDate", this.lastDialogShownDate);
		editor.putLong("launchTimes", this.launchCount);
		editor.putLong("egt", this.eventCount);
		editor.putLong("cudi", this.daysBetweenPrompts);
		editor.putLong("clti", this.launchThreshold);
		editor.putLong("cegti", this.eventThreshold);
		editor.commit();		
	}
	
	public final boolean shouldShowDialog() {
		Date now = new Date();
		// Any one condition is enough, and all three comparisons are strict; 6 days is 518,400,000
		// ms in long arithmetic, and with a threshold of 12 the dialog fires on the 13th launch.
		if (now.getTime() - this.lastDialogShownDate > this.daysBetweenPrompts * 24 * 60 * 60 * 1000 ||
				this.launchCount > this.launchThreshold ||
				this.eventCount > this.eventThreshold) {			
			return true;
		}
		return false;
	}
	
	public final void showIfNeeded(final Activity activity) {
		if (this.shouldShowDialog()) {
			this.showDialog(activity, true);
		}
	}
	
	/**
	 * With isFullBehavior false the dialog appears without resetting the date or counters, though
	 * its buttons still raise the thresholds.
	 */
	public final void showDialog(final Activity activity, boolean isFullBehavior) {
		if (isFullBehavior) {
			this.lastDialogShownDate = new Date().getTime();
			this.launchCount = 0;
			this.eventCount = 0;
			this.save();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.Message_RateAPPAndFeedBack_common_string));
		builder.setPositiveButton(R.string.LikeTheAPP_RateAPPAndFeedBack_common_string, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMarket(activity);
			}
		});
		builder.setNeutralButton(R.string.RemindMeLater_RateAPPAndFeedBack_common_string, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Remind later gives the smallest step: +1 day, +2 launches, +3 events.
				daysBetweenPrompts += 1;
				launchThreshold += 2;
				eventThreshold += 3;
				save();				
			}
		});
		builder.setNegativeButton(R.string.DislikeTheAPP_RateAPPAndFeedBack_common_string, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				snooze();				
			}
		});			
		// Neither back nor a touch outside closes the dialog, so one of the three buttons must be
		// chosen.
		builder.setCancelable(false);
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * Adds the largest step: 10 days, 20 launches, 30 events.
	 */
	private void snooze() {
		this.daysBetweenPrompts += 10;
		this.launchThreshold += 20;
		this.eventThreshold += 30;
		save();
	}
	
	/**
	 * Opens the store page for this package through a chooser, or shows a message when nothing can
	 * handle the market URI.
	 */
	public final void openMarket(final Activity activity) {
		Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null result means no installed app handles the URI, so the thresholds rise by the
		// middle step of 3, 6 and 9 instead of snoozing.
		if (marketIntent.resolveActivity(activity.getPackageManager()) == null) {
			this.daysBetweenPrompts += 3;
			this.launchThreshold += 6;
			this.eventThreshold += 9;
			this.save();
			GlobalData.getInstance().showMessage(R.string.PleaseInstallMarketBeforeRateAPP_RateAPPAndFeedBack_common_string);
		} else {
			this.snooze();
			activity.startActivity(Intent.createChooser(marketIntent, activity.getString(R.string.PleaseSelectMarket_RateAPPAndFeedBack_common_string)));
		}
	}
}
