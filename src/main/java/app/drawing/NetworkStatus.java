/*
 * Tracks whether the network is reachable in a volatile flag shared by worker threads, callers and
 * the handler. checkAsync refreshes the flag in the background at most once every two minutes.
 * isReachable returns true at once while the flag is set; otherwise it runs a shorter probe and
 * waits for it. A probe succeeds when a URL from ProbeUrls fills the 16-byte buffer on the first
 * read, and any message to the handler also sets the flag.
 */
package app.drawing;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public final class NetworkStatus {

	private long lastCheckTime = -1;
	/**
	 * Starts true, so callers treat the network as reachable until a probe says otherwise.
	 */
	volatile boolean reachable = true;
	
	public final void checkAsync()
	{
		if( shouldCheck() ) {
			Thread t = new Thread() {
				@Override
				public final void run() {
					
					int timeout = 30000;
					int eachTimeout = timeout/ProbeUrls.urls.length/2;
					if( eachTimeout <= 0 ) {
						eachTimeout = 1;
					} 

					// Reachable as soon as one probe URL delivers a full block of data.
					byte[] buff = new byte[16];
					for( String url : ProbeUrls.urls ) {
						InputStream is = null; 
						try {

							URL u = new URL( url );
							URLConnection conn = u.openConnection();
							conn.setConnectTimeout(eachTimeout);
							conn.setReadTimeout(eachTimeout);
							conn.connect();
							
							is = conn.getInputStream();
							
							int n = is.read(buff);
							if( buff.length != n ) {
								// A short first read does not count; the next URL is tried.
								continue;
							}

							reachable = true;
							return;
						} catch( Throwable ignore ) {
						} finally {
							MiscUtils.closeQuietly(is);
						}
					}

					// Reached only when every URL failed or returned a short read.
					reachable = false;
				}
			};
			t.start();
		}
	}
	
	public final boolean isReachable()
	{
		if( reachable ) {
			return true;
		} else {
			// Same probe as checkAsync but with a 3000 ms budget, which is 500 ms per timeout with
			// three URLs.
			Thread t = new Thread() {

				@Override
				public final void run() {

						int timeout = 3000;
						int eachTimeout = timeout/ProbeUrls.urls.length/2;
						if( eachTimeout <= 0 ) {
							eachTimeout = 1;
						}

						byte[] buff = new byte[16];
						for( String url : ProbeUrls.urls ) {
							InputStream is = null;
							try {
								URL u = new URL( url );
								URLConnection conn = u.openConnection();
								conn.setConnectTimeout(eachTimeout);
								conn.setReadTimeout(eachTimeout);
								conn.connect();

								is = conn.getInputStream();

								int n = is.read(buff);
								if( buff.length != n ) {
									continue;
								}

								reachable = true;
								return;
							} catch( Throwable ignore ) {
							} finally {
								MiscUtils.closeQuietly(is);
							}
						}

						reachable = false;

				}
				
			};
			t.start();
			try
			{
				// Waits at most 4000 ms. If the probe is still running, the current flag is
				// returned and the thread may change it later.
				t.join(3000 + 1000);
			} catch( Throwable ignore ) {
			}
			
			return reachable;
			
		}
	}
	
	/**
	 * synchronized, so two concurrent callers cannot both pass the two-minute check. Example:
	 * calls at uptime 130000 ms and 200000 ms are 70000 ms apart, so the second returns false.
	 */
	private synchronized boolean shouldCheck() {
		long t = SystemClock.uptimeMillis();
		if( (t - this.lastCheckTime) > 120*1000 ) {
			this.lastCheckTime = t;
			return true;
		} else {
			return false;
		}
	}


	public static final class NetworkStatusHandler extends Handler 
	{

		/**
		 * A weak reference, so a pending message does not keep the NetworkStatus alive.
		 */
		private final WeakReference<NetworkStatus> ownerRef;
		
		public NetworkStatusHandler( NetworkStatus owner ) {
			this.ownerRef = new WeakReference<NetworkStatus>(owner);
		}
		
		@Override
		public final void handleMessage( Message msg ) 
		{
			NetworkStatus owner = this.ownerRef.get();
			if( null != owner ) {
				owner.reachable = true;
			}
			
		}
	}
	


	public NetworkStatusHandler handler = new NetworkStatusHandler(this);
}
