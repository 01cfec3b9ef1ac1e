/*
 * Starts a media scanner connection for one file and keeps the connection in a static map keyed by
 * the file.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the media scanner to add one file (the Scan Card action). Each pending scan keeps its
 * connection here until MediaScanCallback hears that it is done.
 */
public class MediaScanHelper {
	static Map pendingScans = new HashMap();

	public static void scanFile(Context context, File file, Handler handler) {
		MediaScannerConnection connection = new MediaScannerConnection(context, new MediaScanCallback(file, handler));
		// Storing the connection keeps it reachable while connect runs on its own. A second scan
		// of the same File replaces the earlier map entry.
		pendingScans.put(file, connection);
		connection.connect();
	}
}
