/*
 * Handler that calls CameraProxy.signalAndFinish for the proxy given at construction on every
 * message, whatever its content.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.CameraProxy;

public class CameraHandler extends Handler {
	final CameraProxy proxy;
	
	public CameraHandler(CameraProxy proxy_) {
		proxy = proxy_;
	}

	@Override
	public void handleMessage(Message msg) {
		CameraProxy.signalAndFinish(proxy);
	}
}
