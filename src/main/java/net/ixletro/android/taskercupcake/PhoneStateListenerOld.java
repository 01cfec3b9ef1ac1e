/*
 * Listens for the older single-integer signal callback and logs it under its own tag before the
 * shared asu-to-level conversion.
 */
package net.ixletro.android.taskercupcake;

import unnamed.TaskerLog;

public class PhoneStateListenerOld extends PhoneStateListenerCommon {
	@Override
	public int getSignalStrengthFilter() {
		return LISTEN_SIGNAL_STRENGTH;
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		TaskerLog.debug("sigold", String.valueOf(asu));
		super.onSignalStrengthChangedAux(asuToLevel(asu)); 
	}
}
