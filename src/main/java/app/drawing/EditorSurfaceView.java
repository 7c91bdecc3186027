/*
 * Draws editor frames on demand into a SurfaceView, and turns touches into input for a parameter
 * tool or into pan, zoom and editing of the animation. Each drawFrame locks the surface canvas,
 * then paints a gray background, the animation under the CurveView's view matrix, the handle
 * overlays and the host's layer, the parameter tool and a temporary time bar, and posts the
 * canvas. Frames are drawn only between surfaceCreated and surfaceDestroyed. Redraw requests
 * arrive through the UiHandler, which is also handed to the CurveView, and through showScaleBar's
 * delayed task.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.ref.WeakReference;

/**
 * 绘制动画及参数编辑界面的SurfaceView
 * 使用了全局数据类
 */
public class EditorSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback,
        View.OnClickListener
{
    private static GlobalData globalData = GlobalData.getInstance();
    
    private static final String TAG = EditorSurfaceView.class.getName();

    /**
     * 创建与销毁的监听
     */
    public interface SurfaceReadyListener
    {
        public void onReady();
    }
    
    /**
     * 收到重绘消息时重绘本视图
     */
    public Handler handler;
    
    /**
     * 持有视图弱引用的Handler
     */
    static final class UiHandler extends Handler
    {
        /**
         * A weak reference lets the view be collected while messages are still queued. Such
         * messages are then dropped.
         */
        private final WeakReference<EditorSurfaceView> viewRef;
        
        public UiHandler(final EditorSurfaceView view)
        {
            viewRef = new WeakReference<EditorSurfaceView>(view);
        }
        
        @Override
        public final void handleMessage(final Message msg)
        {
            EditorSurfaceView view = viewRef.get();
            if(view == null)
            {
                return;
            }
            
            switch(msg.what)
            {
                // Only this message code is handled, and it draws one frame. Other codes are
                // ignored.
                case 26:
                {
                    view.drawFrame();
                    break;
                }
            }
        }
    }
    
    /**在屏幕上缓冲绘制用的Canvas空间*/
    private Canvas canvas;
    private SurfaceHolder holder;
    private ScaleBar scaleBar;
    /**Surface是否可用*/
    private boolean surfaceReady;
    /**监听器*/
    private SurfaceReadyListener readyListener;
    private ReservedHolder drawer;
    private CurveView animationView;
    private BaseDrawTool editParamView;
    /**
     * Layer switches read by drawFrame. Input to the edit tool is gated separately by
     * canTouchEditParam.
     */
    private boolean showBackground;
    private boolean animationEnabled;
    private boolean editParamEnabled;
    private boolean scaleVisible;
    /**
     * Count of showScaleBar calls and count of their delayed tasks that have run; the bar hides
     * only when the two match. Calls at 0 ms and 500 ms make pending 2. The task at 1200 ms makes
     * completed 1 and keeps the bar, and the one at 1700 ms makes completed 2 and hides it.
     */
    private int pendingRedraws = 0;
    private int completedRedraws = 0;
    /**
     * Posted once per showScaleBar call and never removed, so each call's delay runs in full. The
     * counters decide which run hides the bar.
     */
    private Runnable redrawTask = new Runnable()
    {
        @Override
        public final void run()
        {
            ++completedRedraws;
            // 只有最后一次请求到期时才隐藏标尺
            if(completedRedraws == pendingRedraws)
            {
                scaleVisible = false;
                drawFrame();
            }
        }
    };
    private boolean canTouchEditParam;
    
    private boolean canTouchAnimation;
    /**
     * 构造
     * @param context 
     */
    public EditorSurfaceView(final Context context)
    {
        super(context);
        // The handler is created before the CurveView so that it can be passed to it.
        handler = new UiHandler(this);
        holder = getHolder();
        holder.addCallback(this);
        drawer = new ReservedHolder();
        animationView = new CurveView(handler);
        
        scaleBar = new ScaleBar();
        showBackground = true;
        animationEnabled = true;
        editParamEnabled = false;
        scaleVisible = false;
        canTouchAnimation = true;
        canTouchEditParam = false;
        setOnClickListener(this);
    }
    
    /**
     * 接受一个句柄用于绘制各参数修改界面
     * @param paramView BaseDrawTool类的子类
     */
    public void setEdittingParameterView(final BaseDrawTool paramView)
    {
        editParamView = paramView;
        editParamEnabled = true;
        canTouchEditParam = true;
    }
    
    public final void disableEditParamView()
    {
        editParamEnabled = false;
        canTouchEditParam = false;
    }
    
    public CurveView getAnimationView()
    {
        return animationView;
    }
    
    public BaseDrawTool getEdittingParameterView()
    {
        return editParamView;
    }
    
    /**
     * 显示一个标尺，时长是1200毫秒
     */
    public final void showScaleBar()
    {
        // Only sets the flag. The bar appears with the next drawFrame and hides 1200 ms after the
        // latest call.
        scaleVisible = true;
        ++pendingRedraws;
        handler.postDelayed(redrawTask, 1200);
    }
    
    
    /**
     * 开始绘制该View
     */
    public final void drawFrame()
    {
        // Frames requested before surfaceCreated or after surfaceDestroyed are skipped.
        // surfaceCreated draws a frame as soon as the surface appears.
        if(!surfaceReady)
        {
            return;
        }
        try
        {
            if(holder == null)
            {
                return;
            }
            // lockCanvas can return null when the surface is not available. In that case nothing
            // is locked and nothing must be posted.
            canvas = holder.lockCanvas();
            if(canvas == null)
            {
                return;
            }
            // The canvas is posted even when drawing throws, or the surface stays locked and
            // no later frame can lock it.
            try
            {
                if(showBackground)
                {
                    canvas.drawColor(Color.GRAY);
                }
                if(animationEnabled)
                {
                    CurveView curveView = animationView;
                    // The animation is drawn in model coordinates under the view matrix.
                    // setMatrix(null) afterwards returns to screen coordinates for the overlays.
                    canvas.setMatrix(curveView.model.matrix);
                    if(curveView.dragging)
                    {
                        curveView.globals.project.renderer.drawLayers(curveView.currentTime, canvas);
                    }
                    else
                    {
                        curveView.globals.project.renderer.draw(curveView.currentTime, canvas);
                    }
                    canvas.setMatrix(null);
                    if(curveView.host != null)
                    {
                        curveView.host.onTimeChanged(curveView.currentTime);
                        // Handle points are mapped through the matrix by hand and drawn in screen
                        // space, so lines and circles keep the same on-screen size at any zoom.
                        float[] linePoints = curveView.host.getStartHandle();
                        if(linePoints != null)
                        {
                            CurveView.addHalfPixel(linePoints);
                            curveView.model.matrix.mapPoints(linePoints);
                            canvas.drawLines(linePoints, curveView.dashPaint);
                        }
                        float[] endHandlePoints = curveView.host.getEndHandle();
                        if(endHandlePoints != null)
                        {
                            CurveView.addHalfPixel(endHandlePoints);
                            curveView.model.matrix.mapPoints(endHandlePoints);
                            // Points come as x, y pairs, so the loop steps by two.
                            for(int index = 0; index < endHandlePoints.length; index += 2)
                            {
                                // A gray circle a third of baseSize wide, under a smaller one a
                                // quarter of baseSize wide, forms a ring. End handles are white
                                // and control handles green.
                                canvas.drawCircle(endHandlePoints[index], endHandlePoints[index + 1], curveView.globals.settings.baseSize / 3, curveView.grayPaint);
                                canvas.drawCircle(endHandlePoints[index], endHandlePoints[index + 1], curveView.globals.settings.baseSize / 4, curveView.whitePaint);
                            }
                        }
                        float[] controlHandlePoints = curveView.host.getControlHandle();
                        if(controlHandlePoints != null)
                        {
                            CurveView.addHalfPixel(controlHandlePoints);
                            curveView.model.matrix.mapPoints(controlHandlePoints);
                            for(int index = 0; index < controlHandlePoints.length; index += 2)
                            {
                                canvas.drawCircle(controlHandlePoints[index], controlHandlePoints[index + 1], curveView.globals.settings.baseSize / 3, curveView.grayPaint);
                                canvas.drawCircle(controlHandlePoints[index], controlHandlePoints[index + 1], curveView.globals.settings.baseSize / 4, curveView.greenPaint);
                            }
                        }
                        // The host's own layer goes back under the view matrix and is drawn above
                        // the handles.
                        if(curveView.host.isInteractive())
                        {
                            canvas.setMatrix(curveView.model.matrix);
                            curveView.host.drawLayer(curveView.currentTime, canvas);
                            canvas.setMatrix(null);
                        }
                    }
                }
                if(editParamEnabled)
                {
                    editParamView.draw(canvas);
                }
                if(scaleVisible)
                {
                    ScaleBar bar = scaleBar;
                    // Fill width is currentTime over depth, times the bar width, offset by the
                    // bar's left edge; the float cast avoids integer division. A bar from 48 to
                    // 1032 px at time 50 of 100 fills to 540.
                    int progressRight = (int)((float)ScaleBar.globalData.settings.currentTime / ScaleBar.globalData.project.canvasSize.depth * bar.rect.width()) + bar.rect.left;
                    bar.paint.setColor(Color.BLUE);
                    canvas.drawRect(bar.rect, bar.paint);
                    bar.paint.setColor(Color.RED);
                    canvas.drawRect(bar.rect.left, bar.rect.top, progressRight, bar.rect.bottom, bar.paint);
                    String text = "" + ScaleBar.globalData.settings.currentTime;
                    bar.paint.setColor(Color.GRAY);
                    // A gray box four text sizes wide, just above the bar, holds the time. The
                    // time is drawn centered, since ScaleBar sets center alignment, 3 px above the
                    // bar's top.
                    canvas.drawRect(bar.rect.centerX() - ScaleBar.textSize * 2, bar.rect.top - ScaleBar.textSize,
                            bar.rect.centerX() + ScaleBar.textSize * 2, bar.rect.top - 3, bar.paint);
                    bar.paint.setColor(Color.BLACK);
                    canvas.drawText(text, bar.rect.centerX(), bar.rect.top - 3, bar.paint);
                }
            }
            finally
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
        catch(Throwable e)
        {
            // 忽略绘制期间的异常
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The parameter tool takes every event while it is both enabled and touchable. Otherwise
        // the animation handles the event.
        if(editParamEnabled && canTouchEditParam)
        {
            BaseDrawTool tool = editParamView;
            // The guide follows the finger during a gesture and hides on release.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                tool.showGuide = false;
            }
            else
            {
                tool.showGuide = true;
                tool.guideX = event.getX();
                tool.guideY = event.getY();
            }
            tool.onTouch(event);
        }
        else if(animationEnabled && canTouchAnimation)
        {
            CurveView curveView = animationView;
            // In locked mode touches move and zoom the view instead of editing. The action is
            // masked so that a second finger's POINTER_DOWN and POINTER_UP are seen.
            if(curveView.locked)
            {
                ViewMatrix transform = curveView.model;
                // activePointers: 0 无, 1 拖动, 2 缩放
                switch(event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        transform.startPoint.set(event.getX(), event.getY());
                        transform.activePointers = 1;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends both pan and zoom until the next first-finger down.
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        transform.activePointers = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        // Pan applies the delta since the last move and then moves the start
                        // point, so each step is incremental.
                        if(transform.activePointers == 1)
                        {
                            transform.endPoint.set(event.getX(), event.getY());
                            transform.matrix.postTranslate(transform.endPoint.x - transform.startPoint.x,
                                    transform.endPoint.y - transform.startPoint.y);
                            transform.startPoint.set(transform.endPoint.x, transform.endPoint.y);
                            break;
                        }
                        if(transform.activePointers == 2)
                        {
                            // The zoom factor is the current finger spacing over the previous
                            // spacing, so 220 after 200 gives 1.1. A step that would take scale
                            // above 32 or below 0.125 is dropped and the old scale restored: scale
                            // 30 stays 30 against a 1.1 step.
                            transform.scaleStart = ViewMatrix.spacing(event);
                            if(transform.scaleStartDistance != 0.0 && transform.scaleStart != 0.0)
                            {
                                float oldScale = transform.scale;
                                float factor = (float)(transform.scaleStart / transform.scaleStartDistance);
                                transform.scale *= factor;
                                if(!(transform.scale > 32.0) && !(transform.scale < 0.125))
                                {
                                    // Scaling about the fingers' midpoint keeps the content under
                                    // the pinch in place.
                                    transform.matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2.0F,
                                            (event.getY(0) + event.getY(1)) / 2.0F);
                                }
                                else
                                {
                                    transform.scale = oldScale;
                                }
                            }
                            // The baseline moves every step, so each factor is relative to the
                            // previous move, not to the start of the gesture.
                            transform.scaleStartDistance = transform.scaleStart;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        transform.scaleStartDistance = ViewMatrix.spacing(event);
                        transform.activePointers = 2;
                        break;
                    }
                    default:
                        break;
                }
                // After any event the inverse matrix is rebuilt, the scale is saved to settings
                // and a redraw is requested. Unlocked touch mapping and drawing then see the new
                // view.
                transform.matrix.invert(transform.inverseMatrix);
                curveView.globals.settings.setScale(curveView.model.scale);
                curveView.requestRedraw();
            }
            else if(curveView.host != null && curveView.enabled)
            {
                // Events are converted to model coordinates with the inverse matrix before
                // reaching the host. Where MotionEvent.transform is unavailable, a copy is built
                // with each pointer's coordinates mapped.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    event.transform(curveView.model.inverseMatrix);
                }
                else
                {
                    int[] pointerIds = new int[event.getPointerCount()];
                    MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[event.getPointerCount()];
                    for(int index = 0; index < event.getPointerCount(); index++)
                    {
                        pointerIds[index] = event.getPointerId(index);
                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        event.getPointerCoords(index, coords);
                        curveView.coords[0] = coords.x;
                        curveView.coords[1] = coords.y;
                        curveView.model.inverseMatrix.mapPoints(curveView.coords);
                        coords.x = curveView.coords[0];
                        coords.y = curveView.coords[1];
                        pointerCoords[index] = coords;
                    }
                    event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                            event.getPointerCount(), pointerIds, pointerCoords, event.getMetaState(), event.getXPrecision(),
                            event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(),
                            event.getFlags());
                }
                // When not active, the host gets the stored current time and a redraw is
                // requested. When active, the time is startTime plus the milliseconds since
                // timestamp: startTime 200 with 350 ms elapsed gives 550.
                if(!curveView.active)
                {
                    curveView.host.onTouch(event, curveView.globals.settings.currentTime);
                    curveView.requestRedraw();
                }
                else
                {
                    curveView.host.onTouch(event, curveView.startTime + (int)(SystemClock.uptimeMillis() - curveView.timestamp));
                }
            }
        }
        // Always consumed, so this view receives the rest of every gesture.
        return true;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The flag is set before the listener runs so that any frame it requests is drawn. A first
        // frame is then drawn.
        surfaceReady = true;
        if(readyListener != null)
        {
            readyListener.onReady();
        }
        drawFrame();
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Later drawFrame calls return at once until the surface is created again.
        surfaceReady = false;
    }
    
    @Override
    public void onClick(View v)
    {
        
    }
    
    /**
     * 创建与销毁的监听
     * @param listener 监听器
     */
    public void setCreateAndDestroyListener(final SurfaceReadyListener listener)
    {
        // If the surface is already up, the listener is called at once, so a late registration
        // still gets onReady.
        readyListener = listener;
        if(readyListener != null)
        {
            if(surfaceReady)
            {
                readyListener.onReady();
            }
        }
    }
    
    /**
     * 是否响应点击
     * @param val
     */
    public void setCanTouchEdittingParameterView(final boolean val)
    {
        // Gates touch input only; drawing of the tool is unaffected.
        canTouchEditParam = val;
    }
    
    public void setCanTouchAnimationView(final boolean val)
    {
        canTouchAnimation = val;
    }
}
