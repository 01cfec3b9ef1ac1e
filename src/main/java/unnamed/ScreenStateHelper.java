/*
 * Reports whether the screen is on by calling PowerManager.isScreenOn through reflection. init
 * must run first, and isAvailable tells whether the method was found.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Method;

public class ScreenStateHelper {

	private static PowerManager powerManager = null;
	private static Method isScreenOnMethod = null;


	public static void init(Context context) {
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 

		if (powerManager != null)
			isScreenOnMethod = Mirror.getMethod(PowerManager.class, "isScreenOn");
	}


	public static boolean isAvailable() {
		return isScreenOnMethod != null;
	}

	/**
	 * The method and the manager are set only by init, so callers check isAvailable first.
	 */
	public static boolean isScreenOn() {
		return (Boolean)Mirror.invokeReturning(isScreenOnMethod, powerManager, Mirror.RET_BOOLEAN);
	}

}
