/*
 * Callback type whose single perform() method runs an implementation's work.
 */
package app.drawing;

public interface Action {
    void perform();
}
