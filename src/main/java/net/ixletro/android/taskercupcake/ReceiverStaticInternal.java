/*
 * Maps each internal broadcast action to a numeric event type and starts MonitorService with it
 * through startServiceIfEnabled, while a few actions are routed elsewhere instead. An eventType of
 * -1 marks an action that was already handled inside its own branch, or not handled at all, so the
 * shared start at the end is skipped for it.
 */
package net.ixletro.android.taskercupcake;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.TaskerLog;
import unnamed.TaskerUtils;

public class ReceiverStaticInternal extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String a = intent.getAction();
		if (a == null)
			TaskerLog.warn("ReceiverStaticInternal", "received null action");
		else {
			TaskerLog.debug("ReceiverStaticInternal", "r: " + a);

			int eventType;
			// Built before the action is known so that branches can add extras to it; it is
			// dropped unused whenever eventType ends as -1.
			Intent mi = new Intent(context, MonitorService.class);
			
			if (a.equals("net.ixletro.android.tasker.ACTION_TASK")) {
				eventType = 9989;
				Bundle xb = intent.getExtras();									
				if (xb != null) mi.putExtra("eventExt", xb);
			} else if (a.equals("net.ixletro.android.tasker.ALARUM")) {
				eventType = 9998;
			} else if (a.equals("net.ixletro.android.tasker.CALARUM")) {
				mi.putExtra("csrc", intent.getIntExtra("csrc", -1));
				eventType = 9988;
			} else if (a.equals("net.ixletro.android.tasker.COOLORUM")) {
				eventType = 9984;
			} else if (a.equals("net.ixletro.android.tasker.WIDICKYUM")) {
				// Redirects the received intent itself, with its action and extras intact, to
				// ExecuteService in the app package.
				intent.setComponent(new ComponentName(TaskerUtils.getAppPackage(), ExecuteService.class.getName()));
				ExecuteService.startServiceLocked(context, intent);
				eventType = -1;
			} else if (a.equals("net.ixletro.android.tasker.ANOFFCHECKORUM")) {
				eventType = 9999;
			} else if (a.equals(Intent.ACTION_TIME_CHANGED)) {
				eventType = 9992;
			} else if (a.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				eventType = 9990;
			} else if (a.equals(Intent.ACTION_DATE_CHANGED)) {
				eventType = 9991;
			} else if (a.equals("net.ixletro.android.tasker.CCARMYUM")) {
				eventType = 9985;
			} else if (a.equals("net.ixletro.android.tasker.ANDPROFTUM")) {
				mi.putExtras(intent.getExtras());
				eventType = 9986;

				// This branch starts the service itself and then sets -1, so the common start
				// below does not run a second time.
				mi.putExtra("eventType", eventType);
				MonitorService.startServiceIfEnabled(context, mi);
				
				eventType = -1;
			} else if (a.equals("net.ixletro.android.tasker.SMSEY")) {
				// adjust intent from broadcast action to one containing result code
				intent.putExtra("rcvres", getResultCode());
				
				// Hands the whole intent, now carrying the broadcast result code, to
				// MonitorService instead of a mapped event type.
				MonitorService.forwardBroadcast(context, intent, -1);
				eventType = -1;
			} else {
				TaskerLog.error("ReceiverStaticInternal", "action code unhandled:" + a);
				eventType = -1;
			}
			
			// Every branch that set a real event type reaches here, so the event type is put on
			// the intent just before the start.
			if (eventType != -1) {
				mi.putExtra("eventType", eventType);
				MonitorService.startServiceIfEnabled(context, mi);
			}
		}
	}
}
