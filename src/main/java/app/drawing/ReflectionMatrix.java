/*
 * Matrix that reflects points across a line, given either by two points or by the coefficients of
 * Ax + By + C = 0. It writes the reflection into nine values and calls setValues.
 */
package app.drawing;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * 以一线为轴镜像反射
 */
public class ReflectionMatrix extends Matrix
{
    private static final String TAG = ReflectionMatrix.class.getName();
    
    private float values[] = new float[9];
    
    // Construct a mirror Matrix
    public ReflectionMatrix()
    {
        // The bottom row stays 0, 0, 1, so every matrix set here is affine.
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
    }
    
    /**
     * 设置镜面
     * 假定镜面线通过两点的一条线，两点重合时以该点为中心反射
     * @param pt1 点1
     * @param pt2 点2
     */
    public final void setMirrorLine(final Point pt1, final Point pt2)
    {
        float a = pt2.y - pt1.y;
        float b = pt1.x - pt2.x;
        // a, b and c describe the line through both points. For (0,0) and (1,1) they are 1, -1 and
        // 0, which give values that swap x and y: a reflection across y = x.
        float c = -(pt1.x * pt2.y - pt2.x * pt1.y);
        if((a != 0) || (b != 0))
        {
            setMirrorLineCoefficients(a, b, c);
        }
        else
        {
            // Equal points make a and b zero, so the point reflection taking (x, y) to (2px - x,
            // 2py - y) is used instead.
            values[0] = -1;
            values[1] = 0;
            values[2] = 2 * pt1.x;
            values[3] = 0;
            values[4] = -1;
            values[5] = 2 * pt1.y;
            
            this.setValues(values);
        }
    }
    
    /**
     * 设置镜面
     * 给定镜面线:Ax+By+C=0
     * @param a 镜面线方程系数
     * @param b 镜面线方程系数
     * @param c 镜面线方程系数
     */
    public final void setMirrorLineCoefficients(final float a, final float b, final float c)
    {
        float div = a * a + b * b;
        values[0] = (b * b - a * a) / div;
        values[1] = (-2 * a * b) / div;
        values[2] = (-2 * a * c) / div;
        values[3] = (-2 * a * b) / div;
        values[4] = (a * a - b * b) / div;
        values[5] = (-2 * b * c) / div;
        
        this.setValues(values);
    }
}
