/*
 * Handler that, on any message, asks the camera given at construction to take a picture with the
 * proxy as its JPEG callback, but only while CameraProxy.getCamera reports a camera for that
 * proxy.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.CameraProxy;

public class PictureHandler extends Handler {
	final CameraProxy proxy;
	final Camera camera;
	
	public PictureHandler(CameraProxy proxy_, Camera camera_) {
		proxy = proxy_;
		camera =  camera_;
	}
	
	@Override
	public void handleMessage(Message msg) {
		TaskerLog.debug("CameraProxy", "do take picture");
		if (CameraProxy.getCamera(proxy) != null)
			camera.takePicture(null, null, proxy);
	}
}
