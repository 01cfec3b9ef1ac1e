/*
 * Lists the paired Bluetooth devices through the reflection wrappers, packing each as a
 * BluetoothDeviceRecord string, and answers bond and headset checks for one device object.
 * getBondedDeviceNames builds on getBondedDevices and picks one part of each packed record.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtils {

	/**
	 * Returns an empty list, never null, when the adapter class is missing, there is no default
	 * adapter, or the bonded set is null. The raw List holds whatever BluetoothDeviceRecord.pack
	 * returns.
	 */
	public static List getBondedDevices() {
		List devices = new ArrayList();

		if (BluetoothReflect.isAvailable()) {
			Object btAdapter = BluetoothReflect.getDefaultAdapter();
			if (btAdapter == null)
				TaskerLog.warn("BTUtils", "getBondedDeviceData: no default adapter");
			else {
				Set pairedDevices = (Set) BluetoothReflect.getBondedDevices(btAdapter);

				if (pairedDevices != null) {
					for (Object d : pairedDevices) {
						String address = BluetoothDeviceReflect.getAddress(d);
						devices.add(BluetoothDeviceRecord.pack(address,
								BluetoothDeviceReflect.getName(d)));
					}
				}
			}
		} else
			TaskerLog.warn("BTUtils",
					"getBondedDeviceData: BluetoothAdapter class not available");

		return devices;
	}

	
	public static boolean isBondedState(Object d) {
		// 12 is BluetoothDevice.BOND_BONDED
		return BluetoothDeviceReflect.getBondState(d) == 12;
	}

	/**
	 * Headsets are told by their major device class, audio/video (0x400).
	 */
	public static boolean isBondedOrHeadset(Object d) {
		Object btClass = BluetoothDeviceReflect.getBluetoothClass(d);
		return isBondedState(d) || (btClass != null && BluetoothClassHelper.getMajorDeviceClass(btClass) == 0x400);
	}

	/**
	 * One entry per bonded device, and the flags pick which BluetoothDeviceRecord part is returned. With both
	 * flags false every entry is null.
	 */
	public static String[] getBondedDeviceNames(boolean names, boolean addresses) {
		List devices = BluetoothUtils.getBondedDevices();
		String[] entries = new String[devices.size()];

		for (int i = 0; i < entries.length; i++) {
			// The cast relies on pack having produced Strings; with both flags set, the full path
			// form of the record is used.
			String d = (String) devices.get(i);
			String s = null;
			if (addresses && names)
				s = BluetoothDeviceRecord.pathOf(d);
			else if (names)
				s = BluetoothDeviceRecord.nameOf(d);
			else if (addresses)
				s = BluetoothDeviceRecord.addressOf(d);

			entries[i] = s;
		}

		return entries;
	}
}
