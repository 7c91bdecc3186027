// Stand-in for the ad SDK's banner listener, which no registry serves: the two callbacks the app
// overrides.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {

    public abstract void onNoAD(AdError error);

    public void onADReceiv() {
    }
}
