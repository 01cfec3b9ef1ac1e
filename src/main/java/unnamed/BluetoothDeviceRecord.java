/*
 * Holds one Bluetooth device's address, name, optional major/minor class, an active flag and a
 * timestamp. The constructor reads the device through BluetoothDeviceReflect and starts the timer.
 * The static helpers join an address and a name into a key with the separator "?!!?" and split the
 * key back apart.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class BluetoothDeviceRecord {

	public BluetoothDeviceRecord(Object btDevice, boolean active)
	{
		this.active = active;
		
		address = BluetoothDeviceReflect.getAddress(btDevice);
		this.deviceName = BluetoothDeviceReflect.getName(btDevice);
		
		Object oClass = BluetoothDeviceReflect.getBluetoothClass(btDevice);
		// Without a class, major and minor stay -1, so hasDeviceClass is false and describe shows
		// "?/?".
		if (oClass == null)
			TaskerLog.debug("BTData", fullName() + ": couldn't get class");
		else
		{
			major = BluetoothClassHelper.getMajorDeviceClass(oClass);
			minor = BluetoothClassHelper.getDeviceClass(oClass);
		}
		resetTimer();
	}

	public static String pack(String address, String deviceName)
	{
		// For example, pack("AA:BB", "Car") gives "AA:BB?!!?Car"; nameOf then gives "Car",
		// addressOf "AA:BB" and pathOf "Car/AA:BB".
		return address + "?!!?" + deviceName;
	}

	private static String [] split(String key)
	{
		// Pattern.quote is needed because "?" is a regex metacharacter.
		return key.split(Pattern.quote("?!!?"));
	}

	public static String pathOf(String key)
	{
		return nameOf(key) + "/" + addressOf(key); 
	}

	public static String nameOf(String key)
	{
		// A key without the separator splits into one part, so this throws
		// ArrayIndexOutOfBoundsException.
		return split(key)[1];
	}

	public static String addressOf(String key)
	{
		return split(key)[0];
	}

	

	public String getAddress() { return address; }
	public String getDeviceName() { return deviceName; }
	
	/**
	 * Gives whole seconds since construction or since the last resetTimer, with the remainder
	 * truncated.
	 */
	public int elapsedSeconds() { return (int)((System.currentTimeMillis() - stamp) / 1000); }

	public void resetTimer() { stamp = System.currentTimeMillis(); };

	public void expire() { active = !active; }

	public boolean isActive() { return active; };

	public boolean hasDeviceClass() { return (minor != -1); }
	/**
	 * Valid means a non-empty address and a non-null name; an empty name still passes.
	 */
	public boolean isValid() { return (!TextUtils.isEmpty(address) && (deviceName != null)); }

	public String describe()
	{
		return fullName() + " (" + (hasDeviceClass() ? major + "/" + minor : "?/?") + ") ";
	}
	
	public String fullName()
	{
		return deviceName + "/" + address;
	}
	
	public String key()
	{
		return BluetoothDeviceRecord.pack(getAddress(), getDeviceName());
	}
	
	private String address, deviceName;
	private long stamp;
	private boolean active;
	private int major=-1, minor=-1;

}
