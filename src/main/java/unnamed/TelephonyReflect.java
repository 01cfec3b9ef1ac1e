/*
 * Finds TelephonyManager's hidden getITelephony method by reflection once, then calls it on a
 * given manager to get the ITelephony interface.
 */
package unnamed;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class TelephonyReflect
{
    // see ITelephony
	private static Method getTelephonyMethod = null;	

    public static ITelephony getTelephony(TelephonyManager teleman)
    {
    	return (ITelephony) Mirror.invoke(getTelephonyMethod, teleman);
    }
    
    /**
     * Must run before getTelephony. isAvailable reports false until then, and afterwards whenever
     * the lookup left the method null.
     */
    public static void init()
    {
    	getTelephonyMethod = Mirror.getDeclaredMethod(TelephonyManager.class, "getITelephony");
    }    
    
    public static boolean isAvailable()
    {
    	return getTelephonyMethod != null;
    }
}
