/*
 * Turns telephony callbacks into messages on a handler that the caller supplies. Message 0 carries
 * a signal level from 0 to 8 in arg1, message 1 marks a cell location change whose value
 * getLastLocation then returns, and message 2 carries the service state in arg1. setHandler must
 * run before the listener receives callbacks, and subclasses choose which signal-strength listen
 * flag applies.
 */
package net.ixletro.android.taskercupcake;

import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import unnamed.TaskerLog;

public abstract class PhoneStateListenerCommon extends PhoneStateListener {
	private CellLocation cellLocation = null;

	protected Handler handler;

	protected int asuToLevel(int asu){
		// Maps asu to 0-8 by thresholds. For example, asu 10 passes 8 but not 12, giving 5, and
		// anything below 1 gives 0.
		return (asu >= 24 ? 8 :
			(asu >= 16 ? 7 :
				(asu >= 12 ? 6 :
					(asu >= 8 ? 5 :
						(asu >= 6 ? 4 :
							(asu >= 4 ? 3 :
								(asu >= 2 ? 2 :
									(asu >= 1 ? 1 : 0)))))))); 
	}

	public abstract int getSignalStrengthFilter();

	public final CellLocation getLastLocation() {
		return cellLocation;
	}
	
	@Override
	public void onCellLocationChanged(CellLocation location) {
		// The location is stored before the message is sent, so the handler can read it through
		// getLastLocation.
		cellLocation = location;
		// message 1: cell location changed
		handler.sendEmptyMessage(1);		
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		// message 2: service state changed
		Message msg = handler.obtainMessage(2,
							serviceState.getState() ,0);
		handler.sendMessage(msg);
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		TaskerLog.debug("sigcom", String.valueOf(asu));
		onSignalStrengthChangedAux(asuToLevel(asu));
	}

	protected void onSignalStrengthChangedAux(int level) {
		// message 0: signal level changed
		Message msg = handler.obtainMessage(0, level, 0);
		handler.sendMessage(msg);
	}
	
	public void setHandler(Handler h){
		this.handler = h;
	}

}
