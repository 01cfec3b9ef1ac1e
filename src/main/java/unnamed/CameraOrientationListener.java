/*
 * Forwards device orientation angles, sampled at the sensor rate given to the constructor, to
 * CameraProxy.setOrientation for one proxy; events that report an unknown orientation are dropped.
 */
package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

import net.ixletro.android.taskercupcake.CameraProxy;

public class CameraOrientationListener extends OrientationEventListener {
	final CameraProxy proxy;
	
	public CameraOrientationListener(CameraProxy proxy_, Context context, int rate) {
		super(context, rate);
		proxy = proxy_;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation != ORIENTATION_UNKNOWN)
			CameraProxy.setOrientation(proxy, orientation);
	}
}
