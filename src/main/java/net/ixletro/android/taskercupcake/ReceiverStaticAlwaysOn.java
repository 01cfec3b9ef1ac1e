/*
 * Static broadcast receiver that dispatches on the action string. A TTUM intent carries an integer
 * result for ProxyDialog; package changes either restart MonitorService or reset cached app data;
 * boot initialises statics and forwards to MonitorService; WILLYUM is handed to ExecuteService;
 * AWAKEY releases expired wake locks.
 */
package net.ixletro.android.taskercupcake;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import unnamed.AppSelectDialog;
import unnamed.Bootstrap;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.WakeLockManager;

public class ReceiverStaticAlwaysOn extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if(action == null) {
			TaskerLog.error("ReceiverStaticAlwaysOn", "null action");
		} else if(action.equals("net.ixletro.android.tasker.TTUM")) {
			// The data URI string is parsed as an integer, where -1 means timeout and anything
			// else is a menu index; text that is not a number throws NumberFormatException.
			Integer i = new Integer(intent.getData().toString());
            ProxyDialog.dispatchResult(i.intValue());
		} else if(action.equals("android.intent.action.PACKAGE_ADDED") || 
				action.equals("android.intent.action.PACKAGE_REPLACED") ||
				action.equals("android.intent.action.PACKAGE_REMOVED")) {
			
			Uri uri = intent.getData();
			String packageName = uri == null ? null : uri.getSchemeSpecificPart();
	        // For this app's own package, only a replace with the app enabled starts
	        // MonitorService with event 9995; changes to other packages reset the app cache and
	        // reinitialise package data.
	        if(packageName != null && packageName.equals(TaskerUtils.getAppPackage())) {
	        	if(action.equals("android.intent.action.PACKAGE_REPLACED") && TaskerUtils.isTaskerEnabled(context)) {
	        		Intent serviceIntent = new Intent(context, MonitorService.class);
	        		serviceIntent.putExtra("eventType", 9995);
					MonitorService.startServiceIfEnabled(context, serviceIntent);		        			
	        	}
	        } else {
		        TaskerLog.debug("ReceiverStaticAlwaysOn", "reinit static data");
		        AppSelectDialog.invalidateAppCache();
		        Bootstrap.reinitPackage(context);
	        }
		} else if(action.equals("android.intent.action.BOOT_COMPLETED")) {
			// Statics are initialised before the enabled check, so they are ready even when
			// nothing else runs.
			Bootstrap.initStatics(context, "ReceiverStaticAlwaysOn.onReceive");
			TaskerLog.debug("ReceiverStaticAlwaysOn", "------------------ BOOT COMPLETED-----------------");

			if(TaskerUtils.isTaskerEnabled(context)) 
				MonitorService.forwardBroadcast(context, intent, -1);
		} else if(action.equals("net.ixletro.android.tasker.WILLYUM")) {
			// The received intent itself is retargeted at ExecuteService in this app's package and
			// started from there.
			intent.setComponent(new ComponentName(TaskerUtils.getAppPackage(), ExecuteService.class.getName()));
			ExecuteService.startServiceLocked(context, intent);
		} else if(action.equals("net.ixletro.android.tasker.AWAKEY")) {
			TaskerLog.debug("ReceiverStaticAlwaysOn", "releaseAll()");
			WakeLockManager.releaseExpired();
			TaskerLog.debug("ReceiverStaticAlwaysOn", "releaseAll() done");
		} else {
			TaskerLog.error("ReceiverStaticAlwaysOn", "action code unhandled");
		}
	}
}
