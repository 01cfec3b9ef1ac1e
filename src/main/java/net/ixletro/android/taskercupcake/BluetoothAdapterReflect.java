/*
 * Wraps the platform's default Bluetooth adapter as a plain Object. The constructor fetches the
 * adapter once and looks up its isEnabled and getState methods, and the query methods invoke those
 * cached Method objects on it. When the adapter can't be had, the adapter and both methods stay
 * null. Callers should check isUnavailable before isEnabled, and canGetState before getState.
 */
package net.ixletro.android.taskercupcake;

import android.content.Context;

import java.lang.reflect.Method;

import unnamed.BluetoothReflect;
import unnamed.Mirror;

/**
 * The phone's Bluetooth adapter, reached by reflection since older platforms lack the adapter
 * class. States: 10 off, 11 turning on, 12 on, 13 turning off.
 */
public class BluetoothAdapterReflect {
	private Object adapter = null;
	private Method isEnabledMethod = null;
	private Method getStateMethod = null;

	public BluetoothAdapterReflect(Context context) {
		if (BluetoothReflect.isAvailable())
			adapter = BluetoothReflect.getDefaultAdapter();
		if (adapter != null) {
			isEnabledMethod = Mirror.getMethod(adapter.getClass(), "isEnabled");
			getStateMethod = Mirror.getMethod(adapter.getClass(), "getState");
		}
	}

	public boolean isUnavailable() {
		return adapter == null;
	}

	public boolean isEnabled() {
		return (Boolean) Mirror.invokeReturning(isEnabledMethod, adapter, Mirror.RET_BOOLEAN);
	}

	public boolean canGetState() {
		return getStateMethod != null;
	}

	public int getState() {
		return (Integer) Mirror.invokeReturning(getStateMethod, adapter, Mirror.RET_INT);
	}
}
