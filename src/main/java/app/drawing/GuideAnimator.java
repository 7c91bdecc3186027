/*
 * Plays a timed animation on a GuideAnimationView and builds a shared set of animated figures for
 * subclasses to draw. draw turns the clock state held in startTime and pauseTime into an elapsed
 * time, clamps it to getDuration and hands it to drawFrame. start, pause, resume and reset move
 * that clock and ask the view to redraw. buildLayers maps coordinate tables into a centred square
 * and wraps each row in a CubicBezierSequence from createFigure. Each figure then gets a stroke
 * width curve and a fill colour ramp from applyColorRamp, two rows also get limb motion from
 * alignLimbs, and the result is cached weakly.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;

import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class GuideAnimator {

    /**
     * Both hold SystemClock.uptimeMillis values. A startTime of -1 means not started, and a
     * pauseTime of -1 means running rather than paused.
     */
    protected long startTime = -1;
    protected long pauseTime = -1;
    protected final GuideAnimationView animationView;

    public GuideAnimator(GuideAnimationView view) {
        animationView = view;
    }

    /**
     * Before start the canvas is only filled white. Nothing here invalidates the view, so
     * continued frames depend on the view redrawing itself.
     */
    public final void draw(Canvas canvas) {
        if (startTime == -1) {
            canvas.drawColor(0xFFFFFFFF);
        } else {
            long drawTime;
            if (pauseTime != -1) {
                drawTime = pauseTime - startTime;
            } else {
                drawTime = SystemClock.uptimeMillis() - startTime;
            }
            // Past the end the frame is clamped and the clock paused. For example, duration 9100
            // and elapsed 9500 draws time 9100. Later calls see the same over-long paused span and
            // clamp again, and pause() then does nothing because pauseTime is already set.
            if (drawTime > getDuration()) {
                drawTime = getDuration();
                pause();
            }
            drawFrame(canvas, drawTime);
        }
    }

    public abstract long getDuration();
    public abstract void drawFrame(Canvas canvas, long time);

    /**
     * Restarts from zero whatever the current state, discarding any pause.
     */
    public void start() {
        startTime = SystemClock.uptimeMillis();
        pauseTime = -1;
        animationView.invalidate();
    }

    public void pause() {
        // Ignored before start and while already paused, so repeated calls keep the first pause
        // time.
        if (startTime != -1 && pauseTime == -1) {
            pauseTime = SystemClock.uptimeMillis();
        }
    }

    public void resume() {
        if (startTime != -1 && pauseTime != -1) {
            // Moves startTime forward by the time spent paused, so the elapsed time continues
            // where it stopped. For example, started at 1000, paused at 3000 and resumed at 5000
            // gives startTime 3000 and an elapsed time of 2000.
            startTime = SystemClock.uptimeMillis() - (pauseTime - startTime);
            pauseTime = -1;
            animationView.invalidate();
        }
    }

    /**
     * Returns to the not-started state, so the next draw shows only the white fill.
     */
    public void reset() {
        startTime = -1;
        pauseTime = -1;
        animationView.invalidate();
    }

    /**
     * Held weakly so the built figures can be reclaimed when nothing else holds them; the next
     * call then rebuilds them.
     */
    private static WeakReference<List<Shape>> cachedLayers = null;
    /**
     * Shared by every build and read by createFigure and the stroke width curve. Once a build
     * raises it to 4, it stays 4 for all later builds.
     */
    static int strokeWidth = 3;

    protected static List<Shape> buildLayers(int imageWidth, int imageHeight) {
        // The cache ignores the size arguments. While the list is still reachable, a call with
        // other dimensions gets figures laid out for the first size.
        List<Shape> layers = cachedLayers == null ? null : cachedLayers.get();
        if (layers == null) {
            if (Math.min(imageWidth, imageHeight) >= 1000)
                strokeWidth = 4;
            // Each row is one figure, stored as alternating x, y fractions of the drawing square.
            // The row index also picks its fill colour and decides whether it gets limb motion.
            float[][] baseRawShapes = {
                    { 0.624F, 0.4277F, 0.6844F, 0.4459F, 0.7023F, 0.4619F, 0.7339F, 0.4924F, 0.7529F, 0.555F, 0.7728F, 0.6205F, 0.7812F, 0.6139F, 0.8225F, 0.6674F, 0.8358F, 0.6846F, 0.8691F, 0.7847F, 0.8813F, 0.7899F, 0.8931F, 0.7829F, 0.9053F, 0.7769F, 0.9181F, 0.7719F, 0.9683F, 0.7727F, 0.9685F, 0.8333F, 0.9419F, 0.86F, 0.8797F, 0.9226F, 0.8142F, 0.8341F, 0.7752F, 0.7951F, 0.7148F, 0.7348F, 0.7228F, 0.7757F, 0.6554F, 0.8065F, 0.6327F, 0.8169F, 0.5428F, 0.8286F, 0.5258F, 0.8298F, 0.4475F, 0.8356F, 0.4163F, 1.022F, 0.2912F, 0.9664F, 0.252F, 0.9489F, 0.2109F, 0.8944F, 0.2582F, 0.8589F, 0.3005F, 0.8272F, 0.3068F, 0.8897F, 0.3342F, 0.8817F, 0.3418F, 0.8796F, 0.369F, 0.7761F, 0.3994F, 0.7597F, 0.4036F, 0.7575F, 0.3645F, 0.6494F, 0.3662F, 0.6285F, 0.3769F, 0.4943F },
                    { 0.5252F, 0.2318F, 0.5216F, 0.2323F, 0.5219F, 0.2709F, 0.5163F, 0.2554F, 0.5363F, 0.2767F, 0.5363F, 0.2767F, 0.5549F, 0.2172F, 0.5657F, 0.2149F, 0.5658F, 0.2391F, 0.5991F, 0.3211F, 0.6232F, 0.3198F, 0.6508F, 0.3182F, 0.6915F, 0.2185F, 0.6899F, 0.2212F, 0.7222F, 0.2812F, 0.5722F, 0.3525F, 0.6645F, 0.4069F, 0.7594F, 0.4625F, 0.5919F, 0.4555F, 0.5486F, 0.4734F, 0.4955F, 0.4955F, 0.4361F, 0.5282F, 0.397F, 0.5716F, 0.3855F, 0.5847F, 0.3643F, 0.6622F, 0.3422F, 0.6326F, 0.3262F, 0.6113F, 0.3565F, 0.5558F, 0.3344F, 0.5421F, 0.3196F, 0.5329F, 0.2418F, 0.5467F, 0.2234F, 0.5391F, 0.2227F, 0.5387F, 0.3002F, 0.5288F, 0.2974F, 0.5048F, 0.2945F, 0.4778F, 0.2528F, 0.4421F, 0.2395F, 0.4322F, 0.2588F, 0.4274F, 0.2781F, 0.4264F, 0.2978F, 0.429F, 0.299F, 0.4258F, 0.2863F, 0.3906F, 0.2863F, 0.3906F, 0.2863F, 0.3906F },
                    { 0.3295F, 0.5205F, 0.286F, 0.5251F, 0.2919F, 0.5246F, 0.0582F, 0.5832F, 0.0404F, 0.5321F, 0.0141F, 0.4551F, 0.2102F, 0.4253F, 0.2395F, 0.4322F, 0.2555F, 0.4361F, 0.3295F, 0.5205F, 0.286F, 0.5251F, 0.2919F, 0.5246F },
                    { 0.5613F, 0.2293F, 0.5662F, 0.2072F, 0.5759F, 0.1637F, 0.6379F, 0.0358F, 0.693F, 0.0353F, 0.7756F, 0.0346F, 0.6491F, 0.3078F, 0.6312F, 0.3175F, 0.5981F, 0.3365F, 0.5613F, 0.2293F, 0.5662F, 0.2072F, 0.5759F, 0.1637F },
                    { 0.4794F, 0.3793F, 0.4401F, 0.3953F, 0.3884F, 0.4161F, 0.3331F, 0.3993F, 0.2863F, 0.3907F, 0.2741F, 0.3795F, 0.2601F, 0.3704F, 0.2489F, 0.3583F, 0.2296F, 0.3375F, 0.2286F, 0.3167F, 0.2307F, 0.2901F, 0.2311F, 0.2771F, 0.2309F, 0.2642F, 0.2274F, 0.2515F, 0.2232F, 0.2357F, 0.213F, 0.222F, 0.214F, 0.204F, 0.215F, 0.19F, 0.179F, 0.184F, 0.171F, 0.17F, 0.161F, 0.152F, 0.164F, 0.129F, 0.177F, 0.113F, 0.193F, 0.094F, 0.214F, 0.097F, 0.225F, 0.119F, 0.226F, 0.112F, 0.232F, 0.142F, 0.238F, 0.141F, 0.247F, 0.138F, 0.259F, 0.121F, 0.267F, 0.115F, 0.288F, 0.1F, 0.311F, 0.091F, 0.335F, 0.085F, 0.342F, 0.084F, 0.365F, 0.088F, 0.366F, 0.078F, 0.369F, 0.064F, 0.362F, 0.054F, 0.369F, 0.041F, 0.383F, 0.015F, 0.423F, 0.02F, 0.435F, 0.039F, 0.447F, 0.06F, 0.438F, 0.074F, 0.426F, 0.091F, 0.421F, 0.098F, 0.449F, 0.128F, 0.453F, 0.137F, 0.464F, 0.16F, 0.481F, 0.163F, 0.499F, 0.177F, 0.516F, 0.19F, 0.52F, 0.212F, 0.521F, 0.232F, 0.525F, 0.232F, 0.4794F, 0.3793F, 0.4401F, 0.3953F, 0.3884F, 0.4161F },
                    { 0.2684F, 0.199F, 0.2638F, 0.2059F, 0.2627F, 0.1959F, 0.2686F, 0.1848F, 0.2757F, 0.1829F, 0.2773F, 0.1824F, 0.2792F, 0.1818F, 0.2802F, 0.1835F, 0.2812F, 0.1851F, 0.2801F, 0.1867F, 0.2785F, 0.1876F, 0.2714F, 0.1916F, 0.2684F, 0.199F, 0.2638F, 0.2059F, 0.2627F, 0.1959F },
                    { 0.3797F, 0.1405F, 0.3793F, 0.1389F, 0.3786F, 0.1368F, 0.3812F, 0.1365F, 0.3825F, 0.1362F, 0.3903F, 0.1336F, 0.3978F, 0.1324F, 0.4035F, 0.1418F, 0.3963F, 0.1414F, 0.3901F, 0.1376F, 0.3837F, 0.1416F, 0.3815F, 0.1429F, 0.3797F, 0.1405F, 0.3793F, 0.1389F, 0.3786F, 0.1368F },
                    { 0.2871F, 0.2319F, 0.2927F, 0.2323F, 0.2985F, 0.2327F, 0.3019F, 0.2378F, 0.3019F, 0.2427F, 0.3019F, 0.2458F, 0.3003F, 0.2521F, 0.2942F, 0.2512F, 0.2888F, 0.2504F, 0.2853F, 0.2471F, 0.2856F, 0.2388F, 0.2858F, 0.2363F, 0.2871F, 0.2319F, 0.2927F, 0.2323F, 0.2985F, 0.2327F },
                    { 0.3947F, 0.1726F, 0.4004F, 0.173F, 0.4062F, 0.1734F, 0.4096F, 0.1785F, 0.4096F, 0.1834F, 0.4096F, 0.1865F, 0.408F, 0.1928F, 0.4019F, 0.1919F, 0.3965F, 0.1911F, 0.3929F, 0.1878F, 0.3933F, 0.1795F, 0.3935F, 0.177F, 0.3947F, 0.1726F, 0.4004F, 0.173F, 0.4062F, 0.1734F },
                    { 0.3411F, 0.2379F, 0.3489F, 0.2328F, 0.3607F, 0.2253F, 0.3738F, 0.2232F, 0.3875F, 0.2251F, 0.3923F, 0.2257F, 0.3944F, 0.2316F, 0.3943F, 0.2432F, 0.3944F, 0.258F, 0.3863F, 0.2701F, 0.375F, 0.2724F, 0.3609F, 0.275F, 0.3451F, 0.2668F, 0.3396F, 0.2538F, 0.337F, 0.2477F, 0.3411F, 0.2379F, 0.3489F, 0.2328F, 0.3607F, 0.2253F },
                    { 0.3646F, 0.3666F, 0.3669F, 0.3524F, 0.3674F, 0.3491F, 0.3987F, 0.3492F, 0.4028F, 0.3486F, 0.4189F, 0.3462F, 0.4243F, 0.3244F, 0.4401F, 0.3214F, 0.4338F, 0.3418F, 0.43F, 0.3562F, 0.4079F, 0.364F, 0.4005F, 0.3667F, 0.3646F, 0.3666F, 0.3669F, 0.3524F, 0.3674F, 0.3491F },
            };
            // The square is 80% of the shorter side and centred. For example, 1080 x 1920 gives
            // scale 864, offsetX 540 - 432 = 108 and offsetY 960 - 432 = 528.
            float scale = Math.min(imageWidth, imageHeight) * 0.8F;
            float offsetX = imageWidth / 2 - scale / 2;
            float offsetY = imageHeight / 2 - scale / 2;
            List<Shape> list = new ArrayList<>(baseRawShapes.length);
            for (int i = 0; i < baseRawShapes.length; i++) {
                Vector<Point> rawPoints = new Vector<>(baseRawShapes[i].length / 2);
                for (int j = 0; j < baseRawShapes[i].length; j += 2)
                    rawPoints.add(new Point((int)(baseRawShapes[i][j] * scale + offsetX), (int)(baseRawShapes[i][j + 1] * scale + offsetY)));
                CubicBezierSequence figure = createFigure(MiscUtils.toPositionTracks(rawPoints, 0));
                applyColorRamp(i, figure);
                // Stroke width keyed at strokeWidth at 0 ms and at 0 at 4000 ms.
                PointList strokeWidthPoints = new PointList(strokeWidth, 0);
                strokeWidthPoints.appendPoint(0, 4000);
                figure.strokeWidth.setCurve(new PointListHandle(strokeWidthPoints));
                // Rows 2 and 3 get limb motion. Their targets are fixed fractions mapped through
                // the same scale and offsets, so they keep their place relative to the figure at
                // any size.
                if (i == 2)
                    alignLimbs(figure, (int)(0.0258 * scale + offsetX), (int)(0.443 * scale + offsetY));
                else if (i == 3)
                    alignLimbs(figure, (int)(0.6048 * scale + offsetX), (int)(0.0104 * scale + offsetY));
                list.add(figure);
            }
            // The list is cached only after every row is built, so a failure partway leaves the
            // previous cache untouched.
            cachedLayers = new WeakReference<>(list);
            layers = list;
        }
        return layers;
    }

    // Points 3..5 swing back and forth towards (x, y) between 4600 and 9100 ms.
    private static void alignLimbs(CubicBezierSequence sequence, int x, int y) {
        // The offset runs from point 4's value at time 0 to the target. The same offset is applied
        // to points 3 to 5, so the three move together and keep their shape. The sequence needs at
        // least six points.
        int dx = x - sequence.points[4].xChannel.valueAt(0);
        int dy = y - sequence.points[4].yChannel.valueAt(0);
        for (int i = 3; i <= 5; i++) {
            PositionTrack track = sequence.points[i];
            int restValue = track.xChannel.valueAt(0);
            int shiftedValue = restValue + dx;
            PointList pl = new PointList(restValue, 0);
            // Keys the rest value at j and the shifted value at j + 375 for j = 4600, 5350, 6100,
            // 6850, 7600 and 8350. That gives six swings, the last peaking at 8725, before the
            // closing rest key at 9100. Before 4600 the only key is the rest value at 0.
            for (int j = 4600; j <  9100; j += 750) {
                pl.appendPoint(restValue, j);
                pl.appendPoint(shiftedValue, j + 375);
            }
            pl.appendPoint(restValue, 9100);
            InterpolatedCurveHandle curve = new InterpolatedCurveHandle(pl);
            track.xChannel.setCurve(curve);
            restValue = track.yChannel.valueAt(0);
            shiftedValue = restValue + dy;
            pl = new PointList(restValue, 0);
            // Same keying as the x channel, using the y offset.
            for (int j = 4600; j <  9100; j += 750) {
                pl.appendPoint(restValue, j);
                pl.appendPoint(shiftedValue, j + 375);
            }
            pl.appendPoint(restValue, 9100);
            curve = new InterpolatedCurveHandle(pl);
            track.yChannel.setCurve(curve);
        }
    }

    // Fades the fill from white to the layer's color between 500 and 4000 ms.
    private static void applyColorRamp(int layer, CubicBezierSequence figure) {
        // As an int, -1 is 0xFFFFFFFF, the same starting fill that createFigure uses. Holding it
        // at both 0 and 500 keeps the fill unchanged for the first 500 ms.
        PointList fillColorPoints = new PointList(-1, 0);
        fillColorPoints.appendPoint(-1, 500);
        int targetColor;
        // Layers 1 and 10 share one target, layers 0, 2, 3 and 4 share another, and every other
        // layer takes the default.
        switch (layer) {
            case 1:
            case 10:
                targetColor = 0xE81029;
                break;
            case 0:
            case 2:
            case 3:
            case 4:
                targetColor = 0xFFB613;
                break;
            default:
                targetColor = 0xFF000000;
                break;
        }
        int rr1 = Color.red(0xFFFFFFFF), rg1 = Color.green(0xFFFFFFFF), rb1 = Color.blue(0xFFFFFFFF);
        int rr2 = Color.red(targetColor), rg2 = Color.green(targetColor), rb2 = Color.blue(targetColor);
        int dr = rr2 - rr1, dg = rg2 - rg1, db = rb2 - rb1;
        // Writes 176 keys, one every 20 ms from 500 to 4000. Each channel moves linearly by i *
        // delta / 3500, truncated toward zero. For example, a red target of 0xE8 gives dr = -23,
        // and at i = 1750 red = 255 + (-40250 / 3500) = 255 - 11 = 244. At i = 3500 every channel
        // reaches the target exactly. Color.rgb makes each key fully opaque, so the target's alpha
        // byte is not used.
        for (int i = 0; i <= 3500; i += 20) {
            int red = rr1 + i * dr / 3500;
            int green = rg1 + i * dg / 3500;
            int blue = rb1 + i * db / 3500;
            int color = Color.rgb(red, green, blue);
            fillColorPoints.appendPoint(color, 500 + i);
        }
        figure.fillColor.setCurve(new PointListHandle(fillColorPoints));
    }

    private static CubicBezierSequence createFigure(Vector<PositionTrack> points) {
        // Each channel starts as a single key at time 0. The stroke width is read from strokeWidth
        // here, after buildLayers may have raised it, so the initial width matches the later
        // stroke width curve.
        Channel strokeWidthChannel = new Channel(new PointListHandle(new PointList(strokeWidth, 0)));
        Channel strokeColorChannel = new Channel(new PointListHandle(new PointList(0xFF000000, 0)));
        Channel fillColorChannel = new Channel(new PointListHandle(new PointList(0xFFFFFFFF, 0)));
        Channel strokeAlphaChannel = new Channel(new PointListHandle(new PointList(0xFF, 0)));
        Channel fillAlphaChannel = new Channel(new PointListHandle(new PointList(0xFF, 0)));
        Channel closedChannel = new Channel(new PointListHandle(new PointList(1, 0)));
        // There is one channel of each flag kind per full group of three points. Integer division
        // drops any remainder, e.g. 38 points give 12.
        Channel[] smoothFlagChannels = new Channel[points.size() / 3];
        for (int i = 0; i < smoothFlagChannels.length; i++) {
            smoothFlagChannels[i] = new Channel(new PointListHandle(new PointList(1, 0)));
        }
        Channel[] enteringMergedFlagChannels = new Channel[points.size() / 3];
        for (int i = 0; i < enteringMergedFlagChannels.length; i++) {
            enteringMergedFlagChannels[i] = new Channel(new PointListHandle(new PointList(0, 0)));
        }
        Channel[] leavingMergedFlagChannels = new Channel[points.size() / 3];
        for (int i = 0; i < leavingMergedFlagChannels.length; i++) {
            leavingMergedFlagChannels[i] = new Channel(new PointListHandle(new PointList(0, 0)));
        }
        return new CubicBezierSequence(0, 100000, points, strokeColorChannel, fillColorChannel, strokeAlphaChannel, fillAlphaChannel, strokeWidthChannel, closedChannel, smoothFlagChannels, enteringMergedFlagChannels, leavingMergedFlagChannels);
    }
}
