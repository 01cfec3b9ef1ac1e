/*
 * Reaches WifiManager's hotspot methods by reflection through Mirror. init looks up getWifiApState
 * and setWifiApEnabled on the runtime WifiManager class and caches them in static fields.
 * isAvailable reports whether both lookups succeeded. The two wrappers then invoke the cached
 * methods on a given manager, so init must run before either one.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApHelper {
// containing class caches reflected methods
    private static Method setApEnabledMethod = null;
    private static Method getApStateMethod = null;

    public static int getWifiApState(WifiManager wm) {
        return ((Integer)Mirror.invokeReturning(getApStateMethod, wm, Mirror.RET_INT)).intValue();
    }

    /**
     * The lookups are skipped when the system gives no WifiManager, leaving both methods null.
     */
    public static void init(Context c) {
		WifiManager wm = getWifiManager(c);
		if (wm == null) {
			TaskerLog.debug("Mirror", "WifiManager: unavailable");
		} else {
			getApStateMethod = Mirror.getMethod(wm.getClass(), "getWifiApState");
        	setApEnabledMethod = Mirror.getMethod(wm.getClass(), "setWifiApEnabled", 
                        								new Class[]{WifiConfiguration.class, boolean.class});
        }
    }

    public static boolean isAvailable() {
    	return getApStateMethod != null && setApEnabledMethod != null;
    }

    /**
     * Passes a null WifiConfiguration along with the flag and unboxes the returned Boolean.
     */
    public static boolean setApEnabled(WifiManager wm, boolean enabled) {
        return ((Boolean)Mirror.invokeWithArgs(setApEnabledMethod, wm, Mirror.RET_BOOLEAN,
                               null, Boolean.valueOf(enabled))).booleanValue();
    }

    private static WifiManager getWifiManager(Context c) {
        return (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
    }
}
