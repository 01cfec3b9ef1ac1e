/*
 * Reaches the WiMAX system service through reflection. init fetches the service by name and
 * resolves its state getter and enable setter, which the other static methods then call.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Method;

public class WimaxMirror
{
	// WiMAX manager
	private static Object manager = null;
	private static Method getStateMethod = null;
    private static Method setEnabledMethod = null;    	
	 	
    public static void init(Context c)
    {
    	manager = c.getSystemService("wimax");
    	// When the service is absent, both methods stay null and isAvailable returns false.
    	if (manager == null)
    		TaskerLog.debug("Mirror", "wimax manager: unavailable");
    	else
    	{
    		getStateMethod = Mirror.getMethod(manager.getClass(), "getWimaxState");		
        	setEnabledMethod = Mirror.getMethod(manager.getClass(), "setWimaxEnabled", new Class[] { boolean.class });    		
    	}
    }
    
    public static void setEnabled(boolean enable)
    {
    	try
    	{
    		// Any exception from the reflective call is caught and logged instead of being passed
    		// to the caller.
    		setEnabledMethod.invoke(manager, enable);
    	}
    	catch (Exception e)
    	{
    		Mirror.logInvokeException(setEnabledMethod, e);
    	}
    }
    
    public static boolean isAvailable()
    {
    	return manager != null;
    }

    public static int getState()
    {
    	return (Integer) Mirror.invokeReturning(getStateMethod, manager, Mirror.RET_INT);
    }
}
