/*
 * Holds the app-wide animation and canvas limits and loads the user's maximum animation duration
 * from shared preferences. A raised duration is accepted only while it still matches checksums
 * from the native X.g1 and X.g2 routines. The constructor reads the stored duration, three random
 * ints, a seed and two trace values. It recomputes both checksums over the duration, a
 * device-derived hash and the random ints, and falls back to the default on a mismatch.
 * persistState writes a new duration with fresh random ints, a seed and both checksums, so the
 * check passes on the next start.
 */
package app.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;
import cn.en.personal.ypt.TinyCreator.jni.X;

import java.util.Random;

public final class AnimationConfig {
		
		private final String keyDuration = "A_M_D";
		private final String keyRandom1 = "A_M_D_R1";
		private final String keyRandom2 = "A_M_D_R2";
		private final String keyRandom3 = "A_M_D_R3";
		private final String keySeed = "A_M_D_S";
		private final String keyTrace1 = "TRACE1";
		private final String keyTrace2 = "TRACE2";
		/**
		 * 5000 ms. A stored value at or below this is replaced by it, so only raised values go
		 * through the checksum check.
		 */
		private final int defaultDuration = 5000;
		/**
		 * Ceiling for currentDuration, exposed as maxDuration; DailyBonusChecker clamps its
		 * increments to it.
		 */
		private final int maxDurationLimit = 10000;
		private static final String logTag = AnimationConfig.class.getName();
		
		/**
		 * Application object used for preferences, the telephony service, the UI handler and
		 * messages; DailyBonusChecker reaches it through this config.
		 */
		GlobalData app = null;
		
		public AnimationConfig( GlobalData app ) {
			this.app = app;
			
			SharedPreferences sp = app.getSharedPreferences("preference", Context.MODE_PRIVATE);
			int currentDuration = sp.getInt(keyDuration, defaultDuration);

			int rn1 = sp.getInt(keyRandom1, -1);
			int rn2 = sp.getInt(keyRandom2, -1);
			int rn3 = sp.getInt(keyRandom3, -1);
			// These defaults apply when nothing has been persisted yet; in that case both trace
			// values read as 0.
			int se = sp.getInt(keySeed, 0x0E6B);
			long t1 = sp.getLong(keyTrace1, 0);
			long t2 = sp.getLong(keyTrace2, 0);

			// A stored duration above the default only counts if both native checksums still match.
			if( currentDuration > defaultDuration ) {
				final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
				final String deviceId = tm.getDeviceId(); 
				String key = deviceId;
				// A null or empty device id is replaced by a fixed key, so the hash fed into the
				// checksums stays the same from run to run.
				if( false == (null != deviceId && deviceId.length() != 0) ) {
					key = "123456";
				} 
				int suffix = key.hashCode();
				// The array order (duration, device hash, three random ints) must match
				// persistState's, because both checksums are computed over it with the same seed.
				final int [] arr = new int[5];
				arr[0] = currentDuration;
				arr[1] = suffix;
				arr[2] = rn1;
				arr[3] = rn2;
				arr[4] = rn3;
				// On either mismatch the default is written back with fresh checksums, so later
				// starts see a consistent state. Example: a stored 7000 whose trace no longer
				// matches gives currentDuration 5000 and persists 5000.
				if( t1 != X.g1(arr, 5, se) )
				{
					persistState(defaultDuration);
					currentDuration = defaultDuration;
				} else if( t2 != X.g2(arr, 5, se) )
				{
					persistState(defaultDuration);
					currentDuration = defaultDuration;
				}
			} else {
				currentDuration = defaultDuration;
			}
			
			this.currentDuration = currentDuration;
			this.durationStep = 100;
			this.maxDuration = maxDurationLimit;
			// The smallest duration equals one 100 ms step.
			this.minDuration = this.durationStep;
			this.maxRewardCount = 2;
			this.rewardLimit = 2;
			this.maxAnimationDuration = 60;
			this.minWidth = 100;
			this.maxWidth = 4096;
			this.minHeight = 100;
			this.maxHeight = 4096;
			this.maxCount = 12;
			mode = 1;
			maxHue = 360;
			minHue = 0;
			hueSpan = 360;
			saturationMin = 0;
			currentIndex = 0;
			frameRate = 72;
			lightness = LIGHTNESS_MIN;
			alpha = ALPHA_MAX;
		}
		
		/**
		 * Stores desired together with new random ints, an uptime-based seed and both checksums.
		 * All seven keys depend on each other, so they are written in one edit and committed
		 * synchronously.
		 */
		final void persistState( int desired )
		{
				final TelephonyManager tm = (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);
				final String deviceId = tm.getDeviceId(); 
				String key = deviceId;
				if( false == (null != deviceId && deviceId.length() != 0) ) {
					key = "123456";
				} 
				int suffix = key.hashCode();
				Random r = new Random();
				int rn1 = r.nextInt();
				int rn2 = r.nextInt();
				int rn3 = r.nextInt();
				// Masking keeps the low 31 bits, so the seed is never negative.
				int se = (int)((SystemClock.uptimeMillis()) & 0x7FFFFFFFL);
				final int [] arr = new int[5];
				arr[0] = desired;
				arr[1] = suffix;
				arr[2] = rn1;
				arr[3] = rn2;
				arr[4] = rn3;
				long t1 = X.g1(arr, 5, se);
				long t2 = X.g2(arr, 5, se);
				
				SharedPreferences.Editor editor = this.app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit();
				editor.putInt(keyDuration, desired );
				editor.putInt(keyRandom1, rn1);
				editor.putInt(keyRandom2, rn2);
				editor.putInt(keyRandom3, rn3);
				editor.putInt(keySeed, se);
				editor.putLong(keyTrace1, t1);
				editor.putLong(keyTrace2, t2);
				editor.commit();
		}
		
		public int currentDuration;
		public int durationStep;
		public int maxDuration;
		public int minDuration;
		public int maxRewardCount;
		public int rewardLimit;

		public int maxAnimationDuration;
		// canvas size limits in pixels (FileAttributesSettingActivity, ShowingTemplatesFragment)
		public int minWidth;
		public int maxWidth;
		public int minHeight;
		public int maxHeight;
		// most copies a SpacingLayer enables (SpacingLayer; ShapeSequence builds 12 shapes)
		public int maxCount;
		
		
		
		private int mode;

		private int maxHue;
		private int minHue;
		private int hueSpan;
		private int saturationMin;
		private static final int LIGHTNESS_MIN = 0;
		private static final int ALPHA_MAX = 255;
		
		public int currentIndex;
		public int frameRate;
		private int lightness;
		private int alpha;

		
		
		public interface ConfigChangeListener {
			void onChanged();
		}
		
		/**
		 * Set by a screen that wants to hear when DailyBonusChecker raises currentDuration; it is
		 * invoked on the UI thread.
		 */
		public ConfigChangeListener listener = null;
}
