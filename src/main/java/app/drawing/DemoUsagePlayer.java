/*
 * Plays a scripted demonstration on the drawing screen by injecting synthetic touches into the
 * live views. showDemoCover lays a full-screen cover over the activity and registers this object
 * as the activity's listener. It then starts a worker thread that waits for layout and calls the
 * subclass's runDemo. runDemo chains the protected helpers, which sleep and block on that worker
 * thread while TouchInjector delivers each touch on the main thread and messageHandler posts hint
 * text there. Stopping the activity makes the next touch throw, which ends the run; the other
 * callbacks keep the cover above new views and flash its constant message.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.bdeditor.demousage.ShowingHandView;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DemoUsagePlayer implements DrawingActivity.DrawingListener{
    /**
     * Only stores the activity; the cover, the handlers and the touch injector do not exist until
     * showDemoCover runs, and every touch helper depends on them.
     */
    public DemoUsagePlayer(DrawingActivity drawingActivity){
        activity = drawingActivity;
    }

    public final void showDemoCover(){
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View demoCoverView = inflater.inflate(R.layout.demo_usage_cover_layout, null, false);
        // Added after the existing content with MATCH_PARENT on both axes, so the cover spans the
        // whole screen above the drawing views.
        activity.addContentView(
                demoCoverView,
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        visibilityHandler = new VisibilityHandler(demoCoverView.findViewById(R.id.id_tv_constant_msg_DUCL));
        // From here on the activity reports dismissals, added views and stops to this object
        // through onDismissed, onViewAdded and onActivityStopped.
        activity.listener = new WeakReference<DrawingActivity.DrawingListener>(this);
        touchInjector = new TouchInjector((ShowingHandView)demoCoverView.findViewById(R.id.id_handView_DUCL));
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    int waitCount = 0;
                    // Later helpers compute coordinates from view widths and layout bounds, so the
                    // demo waits until both the drawing view and button [1][1] are laid out. It
                    // polls every 500 ms and throws on the 11th poll, about 5.5 s in, which
                    // reports the run as failed.
                    while (
                            activity.drawingView == null
                            || activity.drawingView.getWidth() <= 0
                            || activity.toolPanel.getButtonGrid() == null
                            || activity.toolPanel.getButtonGrid().buttons[1][1].getWidth() <= 0
                            ) {
                        Thread.sleep(500);
                        if (++waitCount > 10) {
                            throw new RuntimeException("TinyCreator:could not init views!");
                        }
                    }
                    runDemo();
                    GlobalData.getInstance().showMessage(R.string.DemonstrateUseageFinished_demo_usage);
                }
                catch (Throwable throwable){
                    // TouchInjector throws this exact message after onActivityStopped, so an
                    // interrupted run is reported as finished rather than failed.
                    if ("touch stoped!".equals(throwable.getMessage())){
                        GlobalData.getInstance().showMessage(R.string.DemonstrateUseageFinished_demo_usage);
                    }
                    else {
                        GlobalData.getInstance().showMessage(R.string.DemonstrateUseageFailed_demo_usage);
                    }
                }
                // Sent on every outcome, success or failure, 100 ms after the result message.
                activity.handler.sendEmptyMessageDelayed(41,100);
            }
        };
        thread.start();
    }

    /**
     * Like touchDown and touchMove, this blocks the calling worker thread until the main thread
     * has delivered the event or 3000 ms pass. Once the activity has stopped, it throws instead of
     * delivering the event.
     */
    protected final void touchUp(View target,int x,int y) throws InterruptedException{
        touchInjector.dispatchTouch(target, MotionEvent.ACTION_UP, x, y);
    }

    protected final void touchDown(View target,int x,int y) throws InterruptedException{
        touchInjector.dispatchTouch(target,MotionEvent.ACTION_DOWN,x,y);
    }

    protected final void touchMove(View target,int x,int y) throws InterruptedException{
        touchInjector.dispatchTouch(target,MotionEvent.ACTION_MOVE,x,y);
    }

    /**
     * Holds the press for 500 ms between the down and up events.
     */
    private void tapAt(View target,int x,int y) throws InterruptedException {
        touchDown(target, x, y);
        Thread.sleep(500);
        touchUp(target, x, y);
    }

    protected final void tapCenter(View target) throws InterruptedException{
        // Midpoint of the layout bounds; left 100 and right 300 give x 200.
        int centerX = (target.getLeft() + target.getRight()) / 2;
        int centerY = (target.getBottom() + target.getTop()) / 2;
        tapAt(target, centerX, centerY);
    }

    /**
     * path is a flat list of x,y pairs. The pair index follows elapsed time, so the drag lasts
     * about millisecondsToDrawPath however long each blocking touchMove takes. A path with fewer
     * than two entries sends nothing and returns 0. Otherwise the return value is the number of
     * moves actually sent, which can be fewer than the number of pairs when time jumps past some
     * of them.
     */
    private int dragAlongPath(View target,List<Integer> path,float millisecondsToDrawPath) throws InterruptedException {
        long startTimeMilli = SystemClock.uptimeMillis();
        long currentTimeMilli;
        int index = -1;
        int touchMoveCount = 0;
        while (path.size() >= 2) {
            currentTimeMilli = SystemClock.uptimeMillis();
            // elapsed * size / duration, with the low bit cleared so the index always lands on an
            // x entry. With 20 entries over 1000 ms and 260 ms elapsed: 5.2 truncates to 5, and
            // clearing the low bit gives 4, so the move goes to (path[4], path[5]).
            int indexToUpdate
                =
                ((int)(
                        (float)(currentTimeMilli - startTimeMilli)
                                *
                                path.size()
                                /
                                millisecondsToDrawPath
                )
                        &
                        (~1)
                );
            if (index != indexToUpdate) {
                index = indexToUpdate;
            }
            else {
                // Busy-waits without sleeping until the time-derived index moves to a new pair.
                continue;
            }
            if (index < path.size()) {
                touchMove(
                        target,
                        path.get(index), path.get(index + 1)
                );
                ++touchMoveCount;
            } else {
                // The time has passed the last pair, so the drag ends.
                break;
            }
        }
        return touchMoveCount;
    }

    private void tapAndDragPath(View target,List<Integer> path,float millisecondsToDrawPath) throws InterruptedException{
        if (path.size() >= 2) {
            touchDown(target, path.get(0), path.get(1));

            dragAlongPath(target,path,millisecondsToDrawPath);
            // dragAlongPath can stop before it sends the final pair, so an explicit move to the
            // last point precedes the release there.
            touchMove(
                    target,
                    path.get(path.size() - 2), path.get(path.size() - 1)
            );

            touchUp(target, path.get(path.size() - 2), path.get(path.size() - 1));
        }
    }

    /**
     * Rounds the caller's arrays in place after scaling them by factor, so passing the same array
     * twice scales it twice. The bezier loop never reads entries 0 and 1 of a stroke row.
     */
    protected final void drawStrokes(View target,float[][] points,float factor,float millisecondsToDrawPath) throws InterruptedException{
        for (int i = 0;i < points.length;++i){
            for (int j = 0;j < points[i].length;++j){
                points[i][j] *= factor;
                points[i][j] = Math.round(points[i][j]);
            }
        }
        List<List<Integer>> indexedStrokes = new ArrayList<>();
        float sampledCount = 0.0f;
        for (int i = 0;i < points.length;++i){
            List<Integer> indexedStroke = new ArrayList<>();
            // Each segment reads 8 values starting at j, and the next segment starts 6 later, so
            // their endpoints are shared. A row of length 10 yields one segment (entries 2-9); a
            // row of length 16 yields two (2-9 and 8-15).
            for (int j = 2;j + 7 < points[i].length;j += 6) {
                MiscUtils.addBezierPoints(
                        points[i][j],
                        points[i][j + 1],
                        points[i][j + 2],
                        points[i][j + 3],
                        points[i][j + 4],
                        points[i][j + 5],
                        points[i][j + 6],
                        points[i][j + 7],
                        indexedStroke
                );
            }
            // Strokes that produce no points are dropped; sampledCount counts list entries, two
            // per point.
            if (!indexedStroke.isEmpty()){
                indexedStrokes.add(indexedStroke);
                sampledCount += indexedStroke.size();
            }
        }
        GlobalData globalData = GlobalData.getInstance();
        float width = globalData.project.canvasSize.width;
        float height = globalData.project.canvasSize.height;
        float minWidthHeight = Math.min(width,height);
        List<List<Integer>> indexedStrokesToDraw = new ArrayList<>();
        // Scaled units put the shorter canvas side at factor. For an 800x600 canvas with factor
        // 1000, the bounds are 1333 by 1000. Rect.contains excludes the right and bottom edges.
        Rect desiredBounds = new Rect(0,0,(int)(width * factor / minWidthHeight),(int)(height * factor / minWidthHeight));
        for (List<Integer> indexedStroke : indexedStrokes){
            List<Integer> indexedStrokeToDraw = new ArrayList<>();
            for (int i = 0;i + 1 < indexedStroke.size();i += 2){
                int x = indexedStroke.get(i);
                int y = indexedStroke.get(i + 1);
                // Splits each stroke into runs that lie inside the bounds. A run is prefixed with
                // the point just before it and closed with the first point after it, so segments
                // crossing the edge are still drawn up to the edge.
                if (desiredBounds.contains(x,y)){
                    if (indexedStrokeToDraw.isEmpty() && i >= 2){
                        indexedStrokeToDraw.add(indexedStroke.get(i - 2));
                        indexedStrokeToDraw.add(indexedStroke.get(i - 1));
                    }
                    indexedStrokeToDraw.add(x);
                    indexedStrokeToDraw.add(y);
                }
                else if (!indexedStrokeToDraw.isEmpty()){
                    indexedStrokeToDraw.add(x);
                    indexedStrokeToDraw.add(y);
                    indexedStrokesToDraw.add(indexedStrokeToDraw);
                    indexedStrokeToDraw = new ArrayList<>();
                }
            }
            if (!indexedStrokeToDraw.isEmpty()){
                indexedStrokesToDraw.add(indexedStrokeToDraw);
            }
        }
        float keptCount = 0.0f;
        for (List<Integer> indexedStroke : indexedStrokesToDraw){
            keptCount += indexedStroke.size();
        }
        // Shortens the total time in proportion to what survived clipping: 4000 ms with 150 of 200
        // entries kept gives 3000 ms. With nothing sampled, the time is 0.
        float milliToDraw = sampledCount > 0 ? millisecondsToDrawPath * keptCount / sampledCount : 0;

        Matrix scaleAndRotate = new Matrix();
        // Dividing by factor returns the points to canvas units, and the view matrix then maps
        // them to screen. With factor 1000 and a shorter side of 600, the point (500,500) becomes
        // (300,300) before the view matrix is applied.
        scaleAndRotate.setScale(minWidthHeight / factor, minWidthHeight / factor);
        scaleAndRotate.postConcat(globalData.settings.viewMatrix.matrix);

        for (List<Integer> indexedStroke : indexedStrokesToDraw){
            float[] floatIndexedStroke = new float[indexedStroke.size()];
            for (int i = 0;i < floatIndexedStroke.length;++i){
                floatIndexedStroke[i] = indexedStroke.get(i);
            }
            scaleAndRotate.mapPoints(floatIndexedStroke);
            for (int i = 0;i < floatIndexedStroke.length;++i){
                indexedStroke.set(i,Math.round(floatIndexedStroke[i]));
            }
        }

        for (List<Integer> indexedStroke : indexedStrokesToDraw){
            // Each stroke gets a share of the time proportional to its entry count. When nothing
            // is kept this loop does not run.
            tapAndDragPath(target,indexedStroke,milliToDraw * indexedStroke.size() / keptCount);
        }
    }

    /**
     * Presses at the from point and drags to the to point over millisecondsToDrawPath, using the
     * points that MiscUtils.addLinePoints appends.
     */
    protected final void dragLine(View target,int fromX,int fromY,int toX,int toY,float millisecondsToDrawPath) throws InterruptedException {
        ArrayList<Integer> indexedLine = new ArrayList<>();
        MiscUtils.addLinePoints(
                fromX,
                fromY,
                toX,
                toY,
                indexedLine
        );
        tapAndDragPath(target,indexedLine,millisecondsToDrawPath);
    }

    /**
     * x and y are fractions of the shorter canvas side. With a side of 600, (0.5, 0.5) maps to
     * canvas (300, 300) and then through the view matrix; the result is truncated, not rounded, to
     * whole pixels.
     */
    protected final void tapCanvasPoint(float x,float y) throws InterruptedException{
        GlobalData globalData = GlobalData.getInstance();
        float minWidthHeight = Math.min(
                globalData.project.canvasSize.width,
                globalData.project.canvasSize.height
        );
        float[] coordinates = new float[]{
                minWidthHeight * x,minWidthHeight * y
        };
        globalData.settings.viewMatrix.matrix.mapPoints(coordinates);
        tapAt(activity.drawingView, (int)coordinates[0], (int)coordinates[1]);
    }

    /**
     * Each hint stays on screen for 1200 ms before its action. The selection step is a 3000 ms
     * vertical drag on the drawing view from the bottom edge at mid-width up to half the screen
     * height. The hint is cleared at the end.
     */
    protected final void demoPaintColor(View items,View confirm) throws InterruptedException {
        showStringInfo(R.string.StartChangePaintColor_demo_usage);
        Thread.sleep(1200);
        tapCenter(items);

        GlobalData globalData = GlobalData.getInstance();
        int x = globalData.screenMetrics.width / 2;
        int y = globalData.screenMetrics.height;
        showStringInfo(R.string.DragOnScreenToSelectPaintColor_demo_usage);
        Thread.sleep(1200);
        dragLine(activity.drawingView,x,y,x,y / 2,3000);

        showStringInfo(R.string.ConfirmPaintColor_demo_usage);
        Thread.sleep(1200);
        tapCenter(confirm);
        showInfo("");
    }

    /**
     * Runs the same sequence as demoPaintColor with the filled-colour hints.
     */
    protected final void demoFilledColor(View items,View confirm) throws InterruptedException{
        showStringInfo(R.string.StartChangeFilledColor_demo_usage);
        Thread.sleep(1200);
        tapCenter(items);

        GlobalData globalData = GlobalData.getInstance();
        int x = globalData.screenMetrics.width / 2;
        int y = globalData.screenMetrics.height;
        showStringInfo(R.string.DragOnScreenToSelectFilledColor_demo_usage);
        Thread.sleep(1200);
        dragLine(activity.drawingView,x,y,x,y / 2,3000);

        showStringInfo(R.string.ConfirmFilledColor_demo_usage);
        Thread.sleep(1200);
        tapCenter(confirm);
        showInfo("");
    }

    /**
     * Runs the same sequence as demoPaintColor with the paint-width hints.
     */
    protected final void demoPaintWidth(View paint_width_tool,View confirm) throws InterruptedException {
        showStringInfo(R.string.StartChangePaintWidth_demo_usage);
        Thread.sleep(1200);
        tapCenter(paint_width_tool);

        GlobalData globalData = GlobalData.getInstance();
        int x = globalData.screenMetrics.width / 2;
        int y = globalData.screenMetrics.height;
        showStringInfo(R.string.DragOnScreenToSelectPaintWidth_demo_usage);
        Thread.sleep(1200);
        dragLine(activity.drawingView,x,y,x,y / 2,3000);

        showStringInfo(R.string.ConfirmPaintWidth_demo_usage);
        Thread.sleep(1200);
        tapCenter(confirm);
        showInfo("");
    }

    /**
     * Press, timed drag over a fixed 1500 ms, then release at the end point.
     */
    private void dragStraight(View target,int fromX,int fromY,int toX,int toY) throws InterruptedException{
        List<Integer> indexedLine = new ArrayList<>();
        MiscUtils.addLinePoints(
                fromX,
                fromY,
                toX,
                toY,
                indexedLine
        );
        /*
        * Press at the from point.
        * */
        touchDown(
                target,
                indexedLine.get(0),
                indexedLine.get(1)
        );

        /*
        * Drag the line.
        * */
        int touchMoveCount = dragAlongPath(target,indexedLine,1500);

        // Pads with repeated moves at the end point so that at least 11 moves are sent in total; 4
        // timed moves are followed by 7 more.
        for (int i = 11 - touchMoveCount;i > 0;--i) {
            touchMove(
                    target,
                    indexedLine.get(indexedLine.size() - 2),
                    indexedLine.get(indexedLine.size() - 1)
            );
        }

        /*
        * Release at the to point.
        * */
        touchUp(
                target,
                indexedLine.get(indexedLine.size() - 2),
                indexedLine.get(indexedLine.size() - 1)
        );
    }

    protected final void demoMenuDrag() throws InterruptedException{
        showStringInfo(R.string.MenuCanBeDraggedFreely_demo_usage);
        GlobalData globalData = GlobalData.getInstance();
        Button[][] buttons = activity.toolPanel.getButtonGrid().buttons;
        // The width of button [1][1] serves as the button size for every position below.
        int buttonSize = buttons[1][1].getWidth();

        Button middleButton = buttons[2][2];
        int centerX = (middleButton.getLeft() + middleButton.getRight()) / 2;
        int centerY = (middleButton.getBottom() + middleButton.getTop()) / 2;
        /*
        * Drag the menu to the upper-left part of the view.
        * */
        int upperLeftX = buttonSize + buttonSize / 2;
        int upperLeftY = upperLeftX;
        dragStraight(activity.toolPanel.getButtonGrid(),centerX,centerY,upperLeftX,upperLeftY);

        // Mirrors the left margin from the right edge; a screen 1080 wide with size 100 gives 930.
        int upperRightX = globalData.screenMetrics.width - buttonSize / 2 - buttonSize;
        int upperRightY = upperLeftY;
        /*
        * Drag the menu to the upper-right part of the view.
        * */
        dragStraight(activity.toolPanel.getButtonGrid(), upperLeftX, upperLeftY, upperRightX, upperRightY);
        showInfo("");
    }

    protected static void setStrokeColor(int color){
        GlobalData.getInstance().settings.strokeColor = color;
    }

    protected static void setRedFillColor(){
        GlobalData.getInstance().settings.fillColor = 0xFF0000;
    }

    protected static void setLineWidth(int width){
        GlobalData.getInstance().settings.lineWidth = width;
    }

    /**
     * The lookup poll sleeps 100 ms even after the view is found and throws on the 11th try. The
     * visibility poll checks every 500 ms and throws after 41 checks, about 20.5 s. After that,
     * the method waits sleepTimeMilli before tapping.
     */
    private void waitAndTapView(int id,int sleepTimeMilli) throws InterruptedException{
        View view = null;
        int count = 0;
        while(view == null){
            view = activity.findViewById(id);
            Thread.sleep(100);
            if (++count > 10)
                throw new RuntimeException("TinyCreator:cannot find view!");
        }
        count = 0;
        while (view.getVisibility() != View.VISIBLE){
            Thread.sleep(500);
            if (++count > 40)
                throw new RuntimeException("TinyCreator:btn not visiable!");
        }
        Thread.sleep(sleepTimeMilli);
        tapCenter(view);
    }

    protected final void tapPlayPreview(int sleepTimeMilli) throws InterruptedException {
        waitAndTapView(R.id.id_btn_Play_preview_agent_of_drawing_activity,sleepTimeMilli);
    }

    protected final void tapEditPreview(int sleepTimeMilli) throws InterruptedException {
        waitAndTapView(R.id.id_btn_Edit_preview_agent_of_drawing_activity,sleepTimeMilli);
    }

    /** Shows the preview hint, opens the preview, plays it after playDelayMilli, then goes back to editing. */
    protected final void playPreview(int playDelayMilli) throws InterruptedException {
        showStringInfo(R.string.PreviewTheAnimation_demo_usage);
        Thread.sleep(500);
        // In ToolPanelBase's mode 2 layout, this cell carries the preview action.
        tapCenter(activity.toolPanel.getButtonGrid().buttons[2][2]);
        tapPlayPreview(playDelayMilli);
        tapEditPreview(1000);
    }

    /**
     * Taps items until the shape count stays unchanged over three consecutive taps; any change
     * resets the count. For example, counts 5, 3, 3, 3, 3 end after the fifth tap.
     */
    protected final void demoClearAll(View items) throws InterruptedException{
        showStringInfo(R.string.ClearAllAnimation_demo_usage);
        GlobalData globalData = GlobalData.getInstance();
        int confirmWaitCount = 0;
        while (true) {
            int shapeCount = globalData.project.layers.shapes.size();
            tapCenter(items);
            if (shapeCount == globalData.project.layers.shapes.size()){
                ++confirmWaitCount;
            }
            else {
                confirmWaitCount = 0;
            }
            if (confirmWaitCount >= 3){
                break;
            }
        }
        showInfo("");
    }

    protected abstract void runDemo()throws InterruptedException;

    @Override
    public final void onDismissed() {
        // Removing the pending hide first means each dismissal restarts the full 2000 ms display
        // instead of being cut short by an earlier timer.
        visibilityHandler.removeMessages(VisibilityHandler.HIDE);
        visibilityHandler.sendEmptyMessage(VisibilityHandler.SHOW);
        visibilityHandler.sendEmptyMessageDelayed(VisibilityHandler.HIDE,2000);
    }

    @Override
    public final void onViewAdded(View view) {
        // When some other view is added, the cover is detached and added again last, so it stays
        // above that view. The check skips views that contain the cover itself.
        if (view.findViewById(R.id.id_RL_DUCL) == null) {
            View demoCoverView = activity.findViewById(R.id.id_RL_DUCL);
            ViewGroup viewGroup = (ViewGroup) demoCoverView.getParent();
            viewGroup.removeView(demoCoverView);
            activity.addContentView(
                    demoCoverView,
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
        }
    }

    @Override
    public final void onActivityStopped() {
        // The worker thread sees this on its next touch, which throws and ends runDemo.
        touchInjector.touchStopped = true;
    }

    /**
     * Callable from the worker thread; the text is set on the main thread by messageHandler.
     */
    protected final void showInfo(String info){
        messageHandler.obtainMessage(MSG, info).sendToTarget();
    }

    protected final void showStringInfo(int stringId){
        showInfo(activity.getString(stringId));
    }

    /**
     * Polls every 100 ms with no timeout until activity.mode is 4; an interrupt does not end the
     * wait.
     */
    protected final void waitForReadyMode(){
        while (activity.mode != 4) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e){

            }
        }
    }

    /**
     * Both are created in showDemoCover and stay null until it runs.
     */
    private VisibilityHandler visibilityHandler = null;
    private TouchInjector touchInjector = null;

    protected final DrawingActivity activity;

    private static final int MSG = 0;

    /**
     * Runs on the main looper. Failures while finding or setting the hint view are caught and
     * ignored, so a missing view does not stop the demo.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public final void handleMessage(Message msg){
            switch (msg.what){
                case MSG:
                    try{
                        ((TextView)(activity.findViewById(R.id.id_tv_operating_info_DUCL))).setText((String)msg.obj);
                    } catch (Throwable throwable){

                    }
                    break;
            }
        }
    };

    /**
     * Holds the view weakly; messages that arrive after the view is collected do nothing.
     */
    static final class VisibilityHandler extends Handler{
        VisibilityHandler(View view){
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void handleMessage(Message msg){
            View view = viewRef.get();
            if (view != null) switch (msg.what){
                case SHOW:
                    view.setVisibility(View.VISIBLE);
                    break;

                case HIDE:
                    view.setVisibility(View.GONE);
                    break;
            }
        }

        private final WeakReference<View> viewRef;

        static final int SHOW = 1;
        static final int HIDE = 2;
    }
}
