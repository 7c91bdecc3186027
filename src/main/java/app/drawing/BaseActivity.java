package app.drawing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Base of the app's screens. When the process was re-created and the global modules were never
 * built, shouldFinish is set after super.onCreate: the screen closes at once and skips its
 * teardown in onDestroy. A screen that closes early in onCreate for another reason, before its
 * banner is shown, sets it too.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected boolean shouldFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldFinish = !GlobalData.getInstance().initialized;
    }
}
