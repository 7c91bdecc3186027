package app.drawing;

/**
 * Callback for the paint editors. It copies the temporary circle's edited values into
 * DrawSettings, then clears owner so they apply only once. Undo always runs.
 */
final class ShapeStyleApplier implements Action {
    final ShapeMenuHandler handler;

    ShapeStyleApplier(ShapeMenuHandler shapeMenuHandler) {
        handler = shapeMenuHandler;
    }

    @Override
    public final void perform() {
        DrawSettings settings = handler.globalData.settings;
        CircleShape shape = settings.globalData.platformSession.layers.owner;

        // Copy the edited paint values back into the settings
        if (shape != null) {
            settings.lineWidth = shape.strokeWidth.valueAt(settings.currentMode);
            settings.colorGreen = shape.strokeColor.valueAt(settings.currentMode);
            settings.colorBlue = shape.strokeAlpha.valueAt(settings.currentMode);
            settings.colorAlpha = shape.fillColor.valueAt(settings.currentMode);
            settings.opacity = shape.fillAlpha.valueAt(settings.currentMode);

            settings.globalData.platformSession.layers.owner = null;
        }

        handler.activity.undo();
    }
}
