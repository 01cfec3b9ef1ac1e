/*
 * Scans one file with the media scanner. It shares its connection with MediaScanHelper through the
 * pendingScans map, keyed by the file. A connection must be stored there for this file before
 * either callback arrives.
 */
package unnamed;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

final class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {
	final File file;
	final Handler handler;
	
	MediaScanCallback(File f, Handler handler) {
		file = f;
		this.handler = handler;
	}
	
	@Override
	public void onMediaScannerConnected() {
		TaskerLog.debug("MyMediaScanner", "+++++++++ CONNECTED");			
		((MediaScannerConnection)MediaScanHelper.pendingScans.get(file)).scanFile(file.toString(),
																					null);
	}
								
	/**
	 * Disconnects and drops the map entry, then removes any pending message 1 from the handler and
	 * sends message 0.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		((MediaScannerConnection)MediaScanHelper.pendingScans.get(file)).disconnect();
		MediaScanHelper.pendingScans.remove(file);
		if (handler != null) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(0);
		}
		TaskerLog.debug("MyMediaScanner", "+++++++++ DISCONNECTED");		
	}
}
