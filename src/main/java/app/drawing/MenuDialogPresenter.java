package app.drawing;

import android.support.v4.app.FragmentActivity;

/** Shows and dismisses the main menu dialog of a DrawingMenuListener. */
public final class MenuDialogPresenter
            implements DrawingMenuListener.MenuPanel
{
    /** Controller in the system. */
    private DrawingMenuListener controller;

    /** The activity to show a dialog in. */
    private FragmentActivity activity;

    /** The dialog. */
    private MainMenuDialog menuDialog = null;

    /** Indicator if the dialog is activated. */
    private boolean shown = false;

    /**
     * Holds the controller and activity used to build and show the menu.
     */
    public MenuDialogPresenter(
            final DrawingMenuListener drawingMenuListener,
            final FragmentActivity drawingActivity) {
        controller = drawingMenuListener;
        activity = drawingActivity;
    }

    @Override
    public final void show() {
        // The shown flag stops a second show while the menu is open.
        if (!shown) {
            shown = true;

            // One dialog instance is made and reused on later shows.
            if (menuDialog == null) {
                menuDialog = MainMenuDialog.create(controller);
            }

            menuDialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    @Override
    public final void dismiss() {
        // Valid only after show() has run once; before that menuDialog is null.
        menuDialog.dismiss();
        shown = false;
    }

    @Override
    public final boolean isShowing() {
        return shown;
    }
}
