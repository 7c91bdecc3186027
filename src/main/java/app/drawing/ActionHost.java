/*
 * Accepts an Action object through setAction; implementations decide what happens next.
 */
package app.drawing;

public interface ActionHost {
    public void setAction(Action target);
}
