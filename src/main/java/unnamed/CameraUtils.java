/*
 * Reports whether a camera and a torch are present, with errors from older platforms counting as
 * present.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera and torch presence, for the actions that need them.
 */
public class CameraUtils {

	/**
	 * Platforms before API 5 can't tell; every device of that time had a camera.
	 */
	public static boolean hasCamera(Context context)
	{
		try {
			// On platforms without this method or constant, the Throwable is caught and the method
			// returns true.
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * The torch is switched through the camera's flash mode.
	 */
	public static boolean hasTorch(Context context)
	{
		return hasCamera(context) && CameraFlashHelper.isAvailable();
	}
}
