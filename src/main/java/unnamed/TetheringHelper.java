/*
 * Calls ConnectivityManager's tethering methods through reflection, looking each method up once in
 * init and keeping it in a static field. init must run before the other calls, since each one
 * invokes whatever Method its field holds, and that field is null until init has run. tether and
 * untether report success only when the call returns the integer 0. The array getters return the
 * raw result cast to String[].
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

public class TetheringHelper {
	
	private static Method tetherableIfacesMethod = null;
	private static Method tetheredIfacesMethod = null;
	private static Method tetherMethod = null;
	private static Method untetherMethod = null;
	private static Method tetheringSupportedMethod = null;
	private static Method tetherableUsbRegexsMethod = null;
	private static Method tetherableWifiRegexsMethod = null;

	/**
	 * Leaves every method field null when the ConnectivityManager service is unavailable.
	 */
	public static void init (Context cxt) {
		ConnectivityManager connMgr = getConnectivityManager(cxt);
		if (connMgr == null)
			TaskerLog.debug("Mirror", "ConnectivityManager: unavailable");
		else {
			tetheringSupportedMethod = Mirror.getMethod(connMgr.getClass(), "isTetheringSupported");
			
			tetherMethod = Mirror.getMethod(connMgr.getClass(), "tether", new Class[] { String.class });
			untetherMethod = Mirror.getMethod(connMgr.getClass(), "untether", new Class[] { String.class });
			tetherableIfacesMethod = Mirror.getMethod(connMgr.getClass(), "getTetherableIfaces");
			tetheredIfacesMethod = Mirror.getMethod(connMgr.getClass(), "getTetheredIfaces");
			tetherableWifiRegexsMethod = Mirror.getMethod(connMgr.getClass(), "getTetherableWifiRegexs");
			tetherableUsbRegexsMethod = Mirror.getMethod(connMgr.getClass(), "getTetherableUsbRegexs");
		}
	}
	
	public static boolean tether (Context cxt, String iface) {
		return tetherCall(cxt, iface, tetherMethod);
	}

	private static boolean tetherCall (Context cxt, String iface, Method method) {
		boolean ok = false;
		// A null result or any code other than 0 is reported as false.
		Integer ret = (Integer) Mirror.invokeWithArg(method, getConnectivityManager(cxt), Mirror.RET_VOID, iface);
		if (ret != null && ret.intValue() == 0)
			ok = true;
		return ok;
	}
	
	public static boolean isWifiApSupported(Context cxt) {
		// Hotspot support needs WifiApHelper to be available, tethering to be supported and a
		// Wi-Fi pattern list that isArrayEmpty does not reject. The checks stop at the first one
		// that fails.
		return WifiApHelper.isAvailable() && isTetheringSupported(cxt) && !TaskerUtils.isArrayEmpty(getTetherableWifiRegexs(cxt));
	}

	public static boolean untether (Context cxt, String iface) {
		return tetherCall(cxt, iface, untetherMethod);
	}

	public static String[] getTetherableIfaces(Context cxt) {
		return (String[]) Mirror.invoke(tetherableIfacesMethod, getConnectivityManager(cxt));
	}
	
	public static String[] getTetheredInterfaces(Context cxt) {
		return (String[]) Mirror.invoke(tetheredIfacesMethod, getConnectivityManager(cxt));
	}

	public static String[] getTetherableWifiRegexs(Context cxt) {
		return (String[]) Mirror.invoke(tetherableWifiRegexsMethod, getConnectivityManager(cxt));
	}
	
	public static String[] getTetherableUsbRegexs (Context cxt) {
		return (String[]) Mirror.invoke(tetherableUsbRegexsMethod, getConnectivityManager(cxt));
	}

	public static String getUsbRegex (Context cxt) {
		String iface = null;
		String regexs[] = (String[]) Mirror.invoke(tetherableUsbRegexsMethod, getConnectivityManager(cxt));
		// Only the first USB pattern is returned. The result is null when isArrayEmpty rejects the
		// list.
		if (!TaskerUtils.isArrayEmpty(regexs))
			iface = regexs[0];
		return iface;
	}
	
	public static boolean isTetheringSupported (Context cxt) {
		boolean supported = false;
		ConnectivityManager connMgr = getConnectivityManager(cxt);
		// Without a service or a found method this answers false instead of invoking anything.
		if (connMgr != null && tetheringSupportedMethod != null)
			supported = ((Boolean) Mirror.invokeReturning(tetheringSupportedMethod, connMgr, Mirror.RET_BOOLEAN)).booleanValue();
		return supported;
	}

	private static ConnectivityManager getConnectivityManager(Context cxt) {
		return (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
