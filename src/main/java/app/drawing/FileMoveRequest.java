/*
 * Carries the URI of a file to move; this constructor leaves the handler null.
 */
package app.drawing;

import android.net.Uri;
import android.os.Handler;

public final class FileMoveRequest { 	
	final Uri uri;
	final Handler handler;
	
	public FileMoveRequest(Uri uri) {
		this.uri = uri;
		this.handler = null;
	}
}
