/*
 * Broadcast receiver that calls CameraProxy.signalAndFinish for its proxy on every broadcast it
 * receives and ignores the intent's contents.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ixletro.android.taskercupcake.CameraProxy;

public class CameraReceiver extends BroadcastReceiver {
	final CameraProxy proxy;
	
	public CameraReceiver(CameraProxy proxy_) {
		proxy = proxy_;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		CameraProxy.signalAndFinish(proxy);
	}
}
