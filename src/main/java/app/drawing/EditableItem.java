/*
 * Declares what an editable item supplies: front and back path lists, a demo flag and marker, a
 * DrawingTool factory, and a selection listener.
 */
package app.drawing;

import android.view.View;

import java.util.List;

public interface EditableItem {
    List<String> getBackPaths();

    List<String> getFrontPaths();

    boolean needsDemo();

    DrawingTool createTool(boolean editable);

    void markDemoOffered();

    interface Listener {
        void onSelected(EditableItem item);

        void onSelectedWithView(EditableItem item, View view);
    }
}
