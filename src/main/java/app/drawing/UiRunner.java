/*
 * Abstract hook for posting Runnables and reporting whether the runner is running.
 */
package app.drawing;

public abstract class UiRunner
{
	public abstract void post(final Runnable r);
	
	public abstract void postDelayed(final Runnable r);
	
	public abstract boolean isRunning();
	
}
