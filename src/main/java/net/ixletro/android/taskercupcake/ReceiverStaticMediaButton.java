/*
 * Passes every received broadcast unchanged to MonitorService.forwardBroadcast, with -1 as its
 * last argument.
 */
package net.ixletro.android.taskercupcake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a media button press on to the monitor as an event.
 */
public class ReceiverStaticMediaButton extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MonitorService.forwardBroadcast(context, intent, -1);
	}
}
