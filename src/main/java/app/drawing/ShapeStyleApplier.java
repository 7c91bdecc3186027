/*
 * Finishes a paint edit started by ShapeMenuHandler. It reads the temporary circle parked in
 * layers.owner, copies its five values at the current frame into the draw settings, clears owner
 * and then calls undo on the activity.
 */
package app.drawing;

final class ShapeStyleApplier implements Action {
    final ShapeMenuHandler handler;

    ShapeStyleApplier(ShapeMenuHandler shapeMenuHandler) {
        handler = shapeMenuHandler;
    }

    @Override
    public final void perform() {
        DrawSettings settings = handler.globalData.settings;
        CircleShape shape = settings.globalData.project.layers.owner;

        // Copy the edited paint values back into the settings
        if (shape != null) {
            settings.lineWidth = shape.strokeWidth.valueAt(settings.currentTime);
            settings.strokeColor = shape.strokeColor.valueAt(settings.currentTime);
            settings.strokeAlpha = shape.strokeAlpha.valueAt(settings.currentTime);
            settings.fillColor = shape.fillColor.valueAt(settings.currentTime);
            settings.fillAlpha = shape.fillAlpha.valueAt(settings.currentTime);

            // Once owner is cleared, a second call copies nothing and only undoes.
            settings.globalData.project.layers.owner = null;
        }

        handler.activity.undo();
    }
}
