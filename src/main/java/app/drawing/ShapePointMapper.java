/*
 * Adds a whole-shape mapping step to point mapping.
 */
package app.drawing;

public interface ShapePointMapper extends PointMapper {
    void mapShapePoints(Shape shape, int clock, float[] dst);
}
