/*
 * Holds the state shared by all animated shapes: an inclusive frame range with optional visible
 * sub-ranges, an optional anchor mapper, and links to sequences, split into input (SpacingLayer),
 * output (PairedShapeSequence) and observers. Stroke, fill and dashed Paints are static and set
 * once, so every shape draws with the same objects and sets colour and width before each use.
 * commit follows the chain of adjacent shapes, switches the linked sequences over to this shape,
 * restores its handles and gathers every connected shape. It then either rolls the change back or
 * replaces the root shape in the project layers. writeSecondary and readFrom carry the base state
 * in a fixed order.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the geometry, drawing and handle layout; this class keeps the timing, linking
 * and serialization.
 */
public abstract class Shape implements Savable {

    /**
     * 构造器
     *
     * @param inStartFrame 开始帧（时间线）
     * @param inEndFrame   结束帧（时间线）
     * @param inAnchor     基于它的锚点
     */
    public Shape(int inStartFrame, int inEndFrame, ShapePointMapper inAnchor) {
        // 开始帧（时间线）
        startFrame = inStartFrame;
        // 结束帧（时间线）
        endFrame = inEndFrame;

        // 没有锚点模式
        if (null == inAnchor) {
            // anchorMode 0 means free control points; 1 means an anchor mapper supplies them.
            anchorMode = 0;
            anchor = null;
        } else {
            // 有锚点模式
            anchorMode = 1;
            anchor = inAnchor;
        }

        // 输入的连接（表）
        inLinks = new Vector<>();
        // 输出的连接（表）
        outLinks = new Vector<>();
        // 观察者的连接（表）
        observers = new Vector<>();

        // 范围模式（1：普通，2：帧范围）
        rangeMode = 1;
        // 开始的范围
        rangeStarts = null;
        // 结束的范围
        rangeEnds = null;

        // 是否启用
        enabled = true;
    }

    /**
     * Assigns nothing, so frames, flags and the link vectors keep Java defaults (zero, false,
     * null); readFrom is the method that fills them from a buffer.
     */
    public Shape(DataBuffer inBuffer) {
    }

    private static final String TAG = Shape.class.getName();
    /**
     * Shared singleton used for settings, strings and the project layers.
     */
    protected static GlobalData globalData = GlobalData.getInstance();
    /**
     * 绘图上下文（轮廓）
     */
    protected static Paint strokePaint = new Paint();
    /**
     * 绘图上下文（填充）
     */
    protected static Paint fillPaint = new Paint();
    /**
     * 绘图上下文（虚线）
     */
    protected static Paint dashPaint = new Paint();

    // 初始化
    static {
        // Runs once per class load; all shapes reuse these Paints.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(3);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        dashPaint.setStrokeJoin(Paint.Join.ROUND);

        // Dash of 8 drawn, 8 gap, starting with phase 1.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{8, 8}, 1);

        dashPaint.setPathEffect(dashPathEffect);
    }

    /**
     * Both bounds are inclusive in visibleAt.
     */
    public int startFrame, endFrame;
    public boolean enabled;
    // 锚点模式（0：无锚点，1：有锚点）
    protected int anchorMode;
    /**
     * Also compared by identity in drawLinked so the anchor layer is not drawn twice.
     */
    protected ShapePointMapper anchor;
    protected Vector<SpacingLayer> inLinks;
    protected Vector<PairedShapeSequence> outLinks;
    /**
     * Observers take no part in adjacency or commit; they are only listed and serialized.
     */
    private Vector<ShapeSequence> observers;
    // 范围模式 仅输入一帧或是帧范围
    private int rangeMode;
    // 开始的范围
    private int[] rangeStarts;
    // 结束的范围
    private int[] rangeEnds;

    /**
     * <br/>功能简述: 设定可见范围
     * <br/>功能详细描述: 设定可见范围
     *
     * @param inStarts 开始可见范围
     * @param inEnds   结束可见范围
     */
    public final void setRanges(int[] inStarts, int[] inEnds) {
        // After this, visibleAt ignores enabled. The arrays are kept by reference, and rangeEnds
        // must have at least as many entries as rangeStarts.
        rangeMode = 2;
        rangeStarts = inStarts;
        rangeEnds = inEnds;
    }

    /**
     * <br/>功能简述:判断某帧是否可见
     * <br/>功能详细描述:
     *
     * @param inFrame 帧
     * @return 是否可见
     */
    public final boolean visibleAt(int inFrame) {
        // 是否可见
        boolean myRetVal = false;
        // 如果帧数不小于开始帧数且不大于结束帧数 则可能可见（存在）
        if (inFrame >= startFrame && inFrame <= endFrame) {
            // 看路径范围模式
            if (rangeMode == 1) {
                // Plain mode: visibility inside the frame range is simply the enabled flag.
                myRetVal = enabled;
            } else if (rangeMode == 2) {
                // The first interval whose end exceeds the frame decides; starts are inclusive and
                // ends exclusive. Example: starts {0,20}, ends {10,30}: frame 15 reaches i=1 and
                // 15 < 20, so it is hidden; frame 25 is visible; frame 30 matches no interval, so
                // it is hidden.
                for (int i = 0; i < rangeStarts.length; i++) {
                    if (inFrame < rangeEnds[i]) {
                        myRetVal = (inFrame >= rangeStarts[i]);
                        break;
                    }
                }
            } else {
                // Any other mode is visible throughout the frame range.
                myRetVal = true;
            }
        }
        return myRetVal;
    }

    /**
     * <br/>功能简述:获取路径所有的连接
     * <br/>功能详细描述:
     *
     * @return 路径所有的连接
     */
    private Vector<ShapeSequence> allLinks() {
        // 路径所有的连接数组
        Vector<ShapeSequence> myRetVal = new Vector<>();
        // 添加输入
        myRetVal.addAll(inLinks);
        // 添加输出
        myRetVal.addAll(outLinks);
        // Leaves out observers, unlike listConnections; the vector is new on each call.
        return myRetVal;
    }

    /**
     * <br/>功能简述:添加路径
     * <br/>功能详细描述:
     *
     * @param inLink
     */
    public final void addLink(ShapeSequence inLink) {
        // 是否是输入连接
        if (inLink.getClass() == SpacingLayer.class) {
            // Uses an exact class match, so subclasses of either link type, and any other type,
            // are not stored; contains stops duplicates.
            if (!inLinks.contains(inLink)) inLinks.add((SpacingLayer) inLink);
        } else {
            // 是否是输出连接
            if (inLink.getClass() == PairedShapeSequence.class && !outLinks.contains(inLink))
                outLinks.add((PairedShapeSequence) inLink);
        }
    }

    /**
     * <br/>功能简述: 寻找相邻形状
     * <br/>功能详细描述: 在连接上寻找第一个不是自己的当前形状
     *
     * @return 相邻的形状，没有则为 null
     */
    private Shape findAdjacent() {
        // 返回结果
        Shape myRetVal = null;
        // 寻找所有的路径
        for (ShapeSequence sequence : allLinks()) {
            // 不是自己就返回
            if (this != sequence.getCurrentShape()) {
                // Inputs are searched before outputs, so the first input sequence showing another
                // shape decides.
                myRetVal = sequence.getCurrentShape();
                break;
            }
        }
        return myRetVal;
    }

    /**
     * 在这个序列中更新
     */
    private void updateChain() {
        // Builds the chain this → adjacent → … until findAdjacent returns null.
        Shape current = this;

        if (null != findAdjacent()) {
            List<Shape> shapeChain = new ArrayList<Shape>();
            while (null != current) {
                shapeChain.add(current);
                current = shapeChain.get(shapeChain.size() - 1).findAdjacent();
            }
            // Starts one before the end, so the last shape (the root) is not notified. For the
            // chain [this, B, C], B switches its sequences to B, then this switches them to this,
            // which leaves this shape current.
            for (int i = shapeChain.size() - 2; i >= 0; i--) {
                shapeChain.get(i).notifyLinks();
            }
        }
    }

    /**
     * 通知连接
     */
    private void notifyLinks() {
        for (ShapeSequence sequence : allLinks()) {
            if (this != sequence.getCurrentShape()) {
                // Makes each linked sequence that shows another shape show this one.
                sequence.switchShape(this);
            }
        }
    }

    /**
     * 提交路径申请
     *
     * @return 是否解析成功
     */
    public final boolean commit() {
        // 是否提交成功
        boolean myRetVal = true;
        // 是否存在着可用邻居
        if (null != findAdjacent()) {
            // 根形状
            Shape rootShape = null;
            // 沿相邻链找到最后一个形状
            if (null == findAdjacent()) {
                rootShape = null;
            } else {
                // The last shape reached along the adjacency chain becomes rootShape; its handles
                // are saved before anything changes.
                Shape current = this;
                while (null != current) {
                    rootShape = current;
                    current = current.findAdjacent();
                }
            }
            // 根形状原来的句柄数据
            Vector<Vector<TimedValue>> originalHandles = rootShape.getHandles();
            // 自己句柄数据
            Vector<Vector<TimedValue>> myHandles = getHandles();
            // 在这个序列中更新
            updateChain();
            // Writes back the handles captured before the switch and clears this shape's anchor,
            // so its points become free tracks.
            restoreHandles(myHandles);
            // 已检查的形状
            Vector<Object> objectsChecked = new Vector<>();
            // 候选连接
            Vector<Object> candidateLinks = new Vector<>();
            // 从自己开始
            objectsChecked.add(this);
            // 是否还有新形状加入
            boolean searchLoop = true;
            // Flood fill: gather every link of the known shapes, then every shape of those links,
            // and repeat while a new shape was added.
            while (searchLoop) {
                for (int i = 0; i < objectsChecked.size(); i++) {
                    Vector<ShapeSequence> newLinks = ((Shape) objectsChecked.elementAt(i)).allLinks();
                    for (int j = 0; j < newLinks.size(); j++) {
                        if (null != newLinks.elementAt(j)) {
                            MiscUtils.addUnique(candidateLinks, newLinks.elementAt(j));
                        }
                    }
                }
                searchLoop = false;
                for (int i = 0; i < candidateLinks.size(); i++) {
                    Vector<Shape> shapes = ((ShapeSequence) candidateLinks.elementAt(i)).getShapes();
                    for (int j = 0; j < shapes.size(); j++) {
                        // The call sits before || so it always runs; reversed, short-circuiting
                        // would skip adding shapes once searchLoop is true.
                        searchLoop = MiscUtils.addUnique(objectsChecked, shapes.elementAt(j)) || searchLoop;
                    }
                }
            }
            Vector<Shape> connectedShapes = new Vector<>();
            for (Object shape : objectsChecked) {
                connectedShapes.add((Shape) shape);
            }
            // One invalid control point anywhere in the connected group is enough to abort.
            boolean hasPointsUnfinished = false;
            for (Iterator<Shape> it = connectedShapes.iterator(); it.hasNext(); ) {
                if (it.next().hasUnresolvedPoints()) {
                    hasPointsUnfinished = true;
                    break;
                }
            }
            if (hasPointsUnfinished) {
                // Rolls back by making the root current again and restoring its saved handles,
                // which also frees the root's anchor.
                rootShape.updateChain();
                rootShape.restoreHandles(originalHandles);
                myRetVal = false;
            } else {
                // On success the root is replaced by this shape in the project layers.
                globalData.project.layers.replace(rootShape, this);
            }
        }
        // Also true when there is no adjacent shape, in which case nothing changes.
        return myRetVal;
    }

    /**
     * handles holds two entries per control point, x then y, in getControlPoints order. Fewer
     * entries throw.
     */
    private void restoreHandles(Vector<Vector<TimedValue>> handles) {
        // Clears the anchor and each point's mode and mapper so positions come only from the
        // restored key lists.
        anchorMode = 0;
        anchor = null;
        Vector<PositionTrack> controls = getControlPoints();
        for (int i = 0; i < controls.size(); i++) {
            PositionTrack pt = controls.elementAt(i);
            Vector<TimedValue> xh = handles.elementAt(i * 2);
            Vector<TimedValue> yh = handles.elementAt(i * 2 + 1);
            pt.mode = 0;
            pt.mapper = null;
            pt.xChannel.setPoints(xh);
            pt.yChannel.setPoints(yh);
        }
    }

    /**
     * True at the first invalid control point; a shape with no control points gives false.
     */
    private boolean hasUnresolvedPoints() {
        boolean myRetVal = false;
        Vector<PositionTrack> controls = getControlPoints();

        for (PositionTrack controlPoint : controls) {
            if (!controlPoint.isValid()) {
                myRetVal = true;
                break;
            }
        }
        return myRetVal;
    }

    /**
     * 添加观察者
     *
     * @param shapeSequence a shapeSequence
     */
    public final void addObserver(ShapeSequence shapeSequence) {
        // Duplicates are ignored, so one removeObserver call fully detaches an observer.
        if (!observers.contains(shapeSequence)) {
            observers.add(shapeSequence);
        }
    }

    public final void removeObserver(ShapeSequence shapeSequence) {
        // Removing an absent observer leaves the vector unchanged.
        observers.remove(shapeSequence);
    }

    public final Vector<ShapeSequence> listConnections() {
        // Unlike allLinks, this includes observers; inputs, outputs and observers appear in that
        // order.
        Vector<ShapeSequence> retVal = new Vector<>();
        retVal.addAll(inLinks);
        retVal.addAll(outLinks);
        retVal.addAll(observers);
        return retVal;
    }

    public final void setAnchor(ShapePointMapper inAnchor) {
        // Switches to anchored mode; subclasses then take their points from this mapper in
        // computePoints.
        anchorMode = 1;
        anchor = inAnchor;
    }

    /**
     * Draws the navigator of each input link and the controller of each output link, skipping the
     * layer that is this shape's anchor (an identity check).
     */
    public final void drawLinked(int time, Canvas c) {
        for (int i = 0; i < inLinks.size(); i++) {
            Layer inLayer = inLinks.elementAt(i).navigator;
            if (anchor != inLayer) {
                inLayer.drawNode(time, c);
            }
        }
        for (int i = 0; i < outLinks.size(); i++) {
            Layer outLayer = outLinks.elementAt(i).controller;
            if (anchor != outLayer) {
                outLayer.drawNode(time, c);
            }
        }
    }

    /**
     * Passes the live coords pool, so computePoints for inFrame must already have run;
     * CircleShape.draw does this first.
     */
    public final void drawLinkedWithPoints(int inFrame, Canvas c) {
        for (int i = 0; i < inLinks.size(); i++) {
            Layer inLayer = inLinks.elementAt(i).navigator;
            if (anchor != inLayer) {
                inLayer.drawMapped(getCoords(), inFrame, c);
            }
        }
        for (int i = 0; i < outLinks.size(); i++) {
            Layer outLayer = outLinks.elementAt(i).controller;
            if (anchor != outLayer) {
                outLayer.drawMapped(getCoords(), inFrame, c);
            }
        }
    }

    /**
     * The vectors follow the order of getControlPoints and of the colour, alpha and other channel
     * getters.
     */
    public abstract Shape createWithAnchor(ShapePointMapper inAnchor, Vector<PositionTrack> inShapePoints, Vector<Channel> inColors, Vector<Channel> inAlpha, Vector<Channel> inWidth);

    public abstract ShapeTool createTool(DrawingActivity activity);

    public abstract float distanceTo(float x, float y, int time);

    /**
     * <br/>功能简述: 检测点所在轨道
     * <br/>功能详细描述: 在指定时间检测
     *
     * @param x      横坐标
     * @param y      纵坐标
     * @param inTime 时间
     * @return 所在轨道
     */
    public abstract PositionTrack hitTest(float x, float y, int inTime);

    public abstract void draw(int inFrame, Canvas c);

    /**
     * Fills outPoints with x,y pairs and may use the anchor, unlike computePointsAt.
     */
    public abstract void computePoints(int inFrame, float[] outPoints);

    public abstract void computePointsAt(int inFrame, float[] outPoints, int inOffset);

    public abstract float[] getCoords();

    /**
     * Must give two entries (x then y) per control point, in getControlPoints order, for
     * restoreHandles.
     */
    public abstract Vector<Vector<TimedValue>> getHandles();

    public abstract Vector<Channel> getColorChannels();

    public abstract Vector<Channel> getAlphaChannels();

    public abstract Vector<Channel> getOtherChannels();

    public abstract void drawStroke(int inFrame, Canvas c);

    public abstract void drawFill(int inFrame, Canvas c);

    //控制点
    public abstract Vector<PositionTrack> getControlPoints();

    public abstract void bindProperties(Vector<PositionTrack> inControlPoints, Vector<Channel> inProperties);

    public abstract int getPointCount();

    public abstract void drawDashed(int time, Canvas c);

    public abstract String getDisplayName();

    public abstract void updateControlPoints(int inTime);

    public abstract int getDimensions();

    //沿直线逐点步进，经矩阵变换后标记经过的网格单元
    protected final void markCellsAlongLine(int x1, int y1, int x2, int y2, Matrix inWorldMatrix, Shape[][] outGridCells) {
        // Steps along one axis at a time, so consecutive cells touch by an edge and offx + offy +
        // 1 points are visited. Example (0,0)→(2,1): err starts at 1, m = 2, s = 1, and the
        // visited points are (0,0), (1,0), (1,1), (2,1).
        int dx = x2 - x1, dy = y2 - y1;
        int offx = Math.abs(dx), offy = Math.abs(dy);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy);
        int err = 0;
        boolean xHorizontal = false;
        if (offx >= offy) {
            xHorizontal = true;
            err = offx / 2;
        } else err = offy / 2;

        // Sized for exactly one x,y pair per visited point.
        float[] tempCoords = new float[(offx + offy + 1) * 2];
        int sIndex = 0;
        int s = 0, m = 0;
        if (xHorizontal) {
            s = offy;
            m = offx;
        } else {
            s = offx;
            m = offy;
        }
        int l = offx + offy + 1;
        for (int i = 0; i < l; i++) {
            tempCoords[sIndex++] = x1;
            tempCoords[sIndex++] = y1;
            if (err >= m) {
                if (xHorizontal) {
                    y1 += sy;
                } else {
                    x1 += sx;
                }
                err -= m;
            } else {
                if (xHorizontal) {
                    x1 += sx;
                } else {
                    y1 += sy;
                }
                err += s;
            }
        }
        // Transforms the points in place, then truncates each one to a cell index; cells outside
        // the grid are skipped, and the grid is indexed [x][y].
        inWorldMatrix.mapPoints(tempCoords);
        for (int i = 0; i < tempCoords.length; i += 2) {
            int x = (int) tempCoords[i];
            int y = (int) tempCoords[i + 1];
            if (x >= 0 && x < outGridCells.length && y >= 0 && y < outGridCells[0].length) {
                outGridCells[x][y] = this;
            }
        }
    }

    /**
     * Write the object to the DataBuffer.
     *
     * @param outBuffer The DataBuffer (File) to which the object's data will be written.
     */
    @Override
    public void writeSecondary(DataBuffer outBuffer) {
        // Order: frames, rangeMode, anchorMode, then either both range vectors or the enabled
        // flag, then the anchor and the three link vectors; readFrom must read the same order.
        outBuffer.writeInt(startFrame);
        outBuffer.writeInt(endFrame);

        outBuffer.writeInt(rangeMode);
        outBuffer.writeInt(anchorMode);
        if (rangeMode == 2) {
            outBuffer.writeIntVector(MiscUtils.toVector(rangeStarts));
            outBuffer.writeIntVector(MiscUtils.toVector(rangeEnds));
        } else {
            if (enabled) outBuffer.writeInt(1);
            else outBuffer.writeInt(0);
        }
        outBuffer.writeObject(anchor);
        outBuffer.writeObjectVector(inLinks);
        outBuffer.writeObjectVector(outLinks);
        outBuffer.writeObjectVector(observers);
    }

    @Override
    public void readFrom(DataBuffer inBuffer) {
        startFrame = inBuffer.readInt();
        endFrame = inBuffer.readInt();
        rangeMode = inBuffer.readInt();
        anchorMode = inBuffer.readInt();
        // In range mode the enabled flag is not stored, so enabled keeps whatever value it had
        // before this read.
        if (rangeMode == 2) {
            rangeStarts = MiscUtils.toIntArray(inBuffer.readIntVector());
            rangeEnds = MiscUtils.toIntArray(inBuffer.readIntVector());
        } else {
            enabled = (inBuffer.readInt() == 1);
        }
        anchor = (ShapePointMapper) inBuffer.readObject();
        inLinks = inBuffer.readObjectVector();
        outLinks = inBuffer.readObjectVector();
        observers = inBuffer.readObjectVector();
    }

    @Override
    public void onLoaded() {
    }

    /**
     * The base writes no primary data, so a subclass's primary section holds only its own fields.
     */
    @Override
    public void writePrimary(DataBuffer outBuffer) {
    }
}
