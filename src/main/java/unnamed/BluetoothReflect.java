/*
 * Reaches android.bluetooth.BluetoothAdapter only through reflection via Mirror, so Bluetooth
 * calls work only where that class can be loaded. init() must run first: it resolves the class and
 * its getDefaultAdapter, getBondedDevices, getName and setName methods into static fields.
 * isAvailable() reports whether the class was found, and the remaining methods invoke the cached
 * Method objects on an adapter instance.
 */
package unnamed;

import java.lang.reflect.Method;

public class BluetoothReflect {

	private static Class adapterClass = null;
	private static Method getBondedDevicesMethod = null;
	private static Method getDefaultAdapterMethod = null;

	private static Method getNameMethod = null, setNameMethod = null;

	public static boolean isAvailable()
	{
		return (adapterClass != null);
	}

	public static boolean setName(Object btAdapter, String name)
	{
		// Any exception from the call gives false, including the one thrown when setNameMethod is
		// still null because init() has not run or the class was missing.
		boolean status;
		try
		{
			status = (Boolean)setNameMethod.invoke(btAdapter, name);
		}
		catch (Exception e)
		{
			Mirror.logInvokeException(setNameMethod, e);
			status = false;
		}
		return status;	
	}

	public static String getName(Object btAdapter)
	{
		return (String)Mirror.invokeReturning(getNameMethod, btAdapter, Mirror.RET_STRING);
	}


	public static void init()
	{
		adapterClass = Mirror.forName("android.bluetooth.BluetoothAdapter");
		if (adapterClass != null)
		{

			getDefaultAdapterMethod = Mirror.getMethod(adapterClass, "getDefaultAdapter");
			getBondedDevicesMethod = Mirror.getMethod(adapterClass, "getBondedDevices");
			getNameMethod = Mirror.getMethod(adapterClass, "getName");
			setNameMethod = Mirror.getMethod(adapterClass, "setName", String.class);

		}
	}

	public static Object getDefaultAdapter()
	{  
		// getDefaultAdapter is static, so the receiver is null.
		return Mirror.invoke(getDefaultAdapterMethod, (Object) null);
	}

	public static Object getBondedDevices(Object adapter)
	{
		return Mirror.invoke(getBondedDevicesMethod, adapter);
	}
}
