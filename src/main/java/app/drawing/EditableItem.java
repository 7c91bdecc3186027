package app.drawing;

import android.view.View;

import java.util.List;

public interface EditableItem {
    List<String> getNames();

    List<String> getLabels();

    boolean isReady();

    DrawingTool buildView(boolean editable);

    void refresh();

    /**
     * There are two selection callbacks; the second also passes a View.
     */
    interface Listener {
        void onSelected(EditableItem item);

        void onSelectedWithView(EditableItem item, View view);
    }
}
