/*
 * Creates a phone state listener whose class is picked once and cached in a static field. The
 * class is an Old or New variant in the app's package, chosen by whether SignalStrength exists,
 * with PhoneStateListenerCommon as the fallback.
 */
package unnamed;

import net.ixletro.android.taskercupcake.PhoneStateListenerCommon;

public class PhoneStateListenerFactory {

	private static Class listenerClass = null;

	public static PhoneStateListenerCommon createListener() {
		PhoneStateListenerCommon listener = null;

		try {
			if (listenerClass == null) {
				boolean bOldPSL = false;
				Class c = null;
				try {
					c = Class.forName("android.telephony.SignalStrength");
				} catch (ClassNotFoundException e) {
					c = null;
				}
				if (c == null)
					bOldPSL = true;
				// For example, with SignalStrength missing the name is the app package plus
				// '.PhoneStateListenerOld'.
				String sName = TaskerUtils.getAppPackage() + (bOldPSL ? ".PhoneStateListenerOld" : ".PhoneStateListenerNew");
				try {
					listenerClass = Class.forName(sName);
				} catch (ClassNotFoundException e) {
					listenerClass = null;
				}
				if (listenerClass == null) {
					TaskerLog.error("PhoneStateListenerFactory", "no class " + sName
							+ ", try common");
					listenerClass = PhoneStateListenerCommon.class;
				}
			}

			// Each call makes a new instance. Any exception is logged and null is returned, while
			// the cached class stays set.
			listener = (PhoneStateListenerCommon) listenerClass.newInstance();
			if (listener == null)
				TaskerLog.error("PhoneStateListenerFactory", "no new instance");

		} catch (Exception e) {
			TaskerLog.debugException("PhoneStateListenerFactory", e.toString(), e);
		}

		return listener;
	}
}
