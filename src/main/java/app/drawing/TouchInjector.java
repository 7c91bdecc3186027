/*
 * Replays synthetic touches for a caller on a worker thread. dispatchTouch posts the action and
 * coordinates to a main-looper handler, then blocks until that handler has delivered the
 * MotionEvent and moved the on-screen hand, or 3000 ms pass. Setting touchStopped makes every
 * later dispatchTouch throw instead.
 */
package app.drawing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.bdeditor.demousage.ShowingHandView;

import java.lang.ref.WeakReference;

public final class TouchInjector {

    TouchInjector(ShowingHandView v){
        handView = v;
    }

    final void dispatchTouch(View view,int action,int x,int y) throws InterruptedException {
        // DemoUsagePlayer matches this exact message to treat the stop as a normal end.
        if (touchStopped)
            throw new RuntimeException("touch stoped!");
        // The message is sent while the lock is held. The handler needs the same lock to notify,
        // so its notify cannot happen before this thread is waiting.
        synchronized (lock) {
            handler.obtainMessage(action, x, y, view).sendToTarget();
            lock.wait(3000);
        }
    }

    volatile boolean touchStopped = false;
    final Object lock = new Object();
    private final OwnerHandler handler = new OwnerHandler(this);
    final ShowingHandView handView;

    static final class OwnerHandler extends Handler{
        OwnerHandler(TouchInjector owner){
            super(Looper.getMainLooper());
            ref = new WeakReference<TouchInjector>(owner);
        }

        @Override
        public final void handleMessage(Message msg){
            TouchInjector owner = ref.get();
            if (owner != null) {
                View view = (View) (msg.obj);
                int action = msg.what;
                int x = msg.arg1;
                int y = msg.arg2;

                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        action,
                        x,
                        y,
                        0
                );
                view.dispatchTouchEvent(motionEvent);
                motionEvent.recycle();

                owner.handView.visible = true;
                owner.handView.handX = x;
                owner.handView.handY = y;
                owner.handView.invalidate();
                // The hand is shown at each event position and hidden again after a release.
                if (action == MotionEvent.ACTION_UP){
                    owner.handView.visible = false;
                    owner.handView.invalidate();
                }

                synchronized (owner.lock){
                    owner.lock.notify();
                }
            }
        }

        private final WeakReference<TouchInjector> ref;
    }
}
