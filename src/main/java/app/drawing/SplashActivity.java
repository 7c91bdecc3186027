package app.drawing;

import android.app.Activity;

/**
 * Base of the launch screen: once its views are set up it routes the start.
 */
public abstract class SplashActivity extends Activity {

    protected void initViews() {
        routeOnStart();
    }

    protected abstract void routeOnStart();
}
