/*
 * Listens for the newer SignalStrength callback and reduces it to the shared 0-8 level. A GSM
 * reading goes through asuToLevel, while a CDMA reading takes the weaker of a dBm level and an
 * Ec/Io level.
 */
package net.ixletro.android.taskercupcake;

import android.telephony.SignalStrength;

import unnamed.TaskerLog;

public class PhoneStateListenerNew extends PhoneStateListenerCommon {
	@Override
	public int getSignalStrengthFilter() {
		return LISTEN_SIGNAL_STRENGTHS;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength ss) {
		int level = 0;
		if (ss.isGsm()) 
		{
			level = asuToLevel(ss.getGsmSignalStrength());
		} else {
			int cdmaDbm = ss.getCdmaDbm();
			int cdmaEcio = ss.getCdmaEcio();

			if (cdmaDbm >= -75) {
				level = 4;
			} else if (cdmaDbm >= -85) {
				level = 3;
			} else if (cdmaDbm >= -95) {
				level = 2;
			} else if (cdmaDbm >= -100) {
				level = 1;
			} else {
				level = 0;
			}
			// Ec/Io are in dB*10
			int levelEvdo;
			if (cdmaEcio >= -90) {
				levelEvdo = 4;
			} else if (cdmaEcio >= -110) {
				levelEvdo = 3;
			} else if (cdmaEcio >= -130) {
				levelEvdo = 2;
			} else if (cdmaEcio >= -150) {
				levelEvdo = 1;
			} else {
				levelEvdo = 0;
			}
			// Keeps the lower of the two levels. For example, -90 dBm gives 2 and an Ec/Io of -100
			// gives 3, so the level is 2 and 4 is sent.
			if (levelEvdo < level) 
				level = levelEvdo;
		}
		TaskerLog.debug("signew", String.valueOf(level));
		// CDMA levels (0-4) are scaled to the 0-8 range that asuToLevel already uses
		super.onSignalStrengthChangedAux(ss.isGsm() ? level : level * 2);
	}
}
