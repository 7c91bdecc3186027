/*
 * Builds a banner ad view for the given mode, adds it to the holder and starts loading it. The
 * mode picks the ad position id. When an ad arrives, the listener schedules a message on the
 * shared network-status handler, and the banner is returned to the caller.
 */
package app.drawing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

/**
 * 横幅广告
 */

public final class BannerAds {

	//  全局数据封装类
	private static GlobalData globalData = GlobalData.getInstance();

	public static View createBanner(final Activity context, ViewGroup holder, int mode) {

		BannerView banner = null;

		String posId = null;

		// A mode outside the six cases leaves posId null, and that null is still passed to the
		// BannerView constructor.
		switch (mode) {
			case ConfigManager.ModeIds.MODE_A:
				posId = "YOUR_BANNER_POS_ID_1";
				break;
			case ConfigManager.ModeIds.MODE_B:
				posId = "YOUR_BANNER_POS_ID_2";
				break;
			case ConfigManager.ModeIds.MODE_C:
				posId = "YOUR_BANNER_POS_ID_3";
				break;
			case ConfigManager.ModeIds.MODE_D:
				posId = "YOUR_BANNER_POS_ID_4";
				break;
			case ConfigManager.ModeIds.MODE_E:
				posId = "YOUR_BANNER_POS_ID_5";
				break;
			case ConfigManager.ModeIds.MODE_F:
				posId = "YOUR_BANNER_POS_ID_6";
				break;
		}

		banner = new BannerView(context, ADSize.BANNER, "YOUR_APP_ID", posId);

		banner.setRefresh(0);

		banner.setShowClose(false);

		banner.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(AdError error) {
			}

			@Override
			public void onADReceiv() {
				// Sends message 0 after 1000 * 60 = 60000 ms.
				globalData.networkStatus.handler.sendEmptyMessageDelayed(0, 1000 * 60);
			}
		});

		holder.addView(banner);

		banner.loadAD();

		return banner;
	}
}
