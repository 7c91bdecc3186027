/*
 * Thread that runs one DailyBonusChecker.checkDaily pass, keeping its network requests off the
 * calling thread.
 */
package app.drawing;

public final class CloudSyncThread extends Thread
{

	

	private final DailyBonusChecker checker;
	
	public CloudSyncThread( final DailyBonusChecker checker ) 
	{
		this.checker = checker;
	}


	@Override
	public final void run() {
		this.checker.checkDaily();
	}

}
