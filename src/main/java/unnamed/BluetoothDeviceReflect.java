/*
 * Looks up BluetoothDevice by name once in init and caches its four getter Methods in static
 * fields. Each accessor then passes the cached Method and a device object to Mirror. If the class
 * is absent, the Methods stay null and isAvailable is false. Calling an accessor before init
 * passes a null Method to Mirror.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * Reflective access to BluetoothDevice, which older platforms lack. init must run before the
 * other methods.
 */
public class BluetoothDeviceReflect {

	private static Class deviceClass = null;
	private static Method getAddressMethod = null;
	private static Method getNameMethod = null;
	private static Method getBluetoothClassMethod = null;
	private static Method getBondStateMethod = null;

	public static void init()
	{
		deviceClass = Mirror.forName("android.bluetooth.BluetoothDevice");
		// Leaves every Method null when the class is absent.
		if (deviceClass != null)
		{
			getAddressMethod = Mirror.getMethod(deviceClass, "getAddress");
			getNameMethod = Mirror.getMethod(deviceClass, "getName");
			getBluetoothClassMethod = Mirror.getMethod(deviceClass, "getBluetoothClass");
			getBondStateMethod = Mirror.getMethod(deviceClass, "getBondState");
		}
	}

	public static boolean isAvailable()
	{
		return (deviceClass != null);
	}

	public static String getAddress(Object btDevice)
	{
		return (String) Mirror.invokeReturning(getAddressMethod, btDevice, Mirror.RET_STRING);
	}

	public static String getName(Object btDevice)
	{
		return (String) Mirror.invokeReturning(getNameMethod, btDevice, Mirror.RET_STRING);
	}

	public static Object getBluetoothClass(Object btDevice)
	{
		return Mirror.invoke(getBluetoothClassMethod, btDevice);
	}

	/**
	 * 12 is bonded; 0 when the state can't be read.
	 */
	public static int getBondState(Object btDevice)
	{
		return (Integer) Mirror.invokeReturning(getBondStateMethod, btDevice, Mirror.RET_INT);
	}
}
