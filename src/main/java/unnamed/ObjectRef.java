package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ObjectRef {

	public ObjectRef(Object btDevice, boolean active)
	{
		this.active = active;
		
		name = BluetoothDeviceReflect.getAddress(btDevice);
		this.packageName = BluetoothDeviceReflect.getName(btDevice);
		
		Object oClass = BluetoothDeviceReflect.getBluetoothClass(btDevice);
		if (oClass == null)
			TaskerLog.debug("BTData", fullName() + ": couldn't get class");
		else
		{
			major = BluetoothClassHelper.getMajorDeviceClass(oClass);
			minor = BluetoothClassHelper.getDeviceClass(oClass);
		}
		resetTimer();
	}

	public static String pack(String name, String packageName)
	{
		return name + "?!!?" + packageName;
	}

	private static String [] split(String key)
	{
		return key.split(Pattern.quote("?!!?"));
	}

	public static String pathOf(String key)
	{
		return nameOf(key) + "/" + packageOf(key); 
	}

	public static String nameOf(String key)
	{
		return split(key)[1];
	}

	public static String packageOf(String key)
	{
		return split(key)[0];
	}

	

	public String getName() { return name; }
	public String getPackageName() { return packageName; }
	
	public int elapsedSeconds() { return (int)((System.currentTimeMillis() - stamp) / 1000); }

	public void resetTimer() { stamp = System.currentTimeMillis(); };

	public void expire() { active = !active; }

	public boolean isActive() { return active; };

	public boolean hasVersion() { return (minor != -1); }
	public boolean isValid() { return (!TextUtils.isEmpty(name) && (packageName != null)); }

	public String describe()
	{
		return fullName() + " (" + (hasVersion() ? major + "/" + minor : "?/?") + ") ";
	}
	
	public String fullName()
	{
		return packageName + "/" + name;
	}
	
	public String key()
	{
		return ObjectRef.pack(getName(), getPackageName());
	}
	
	private String name, packageName;
	private long stamp;
	private boolean active;
	private int major=-1, minor=-1;

}
