package net.ixletro.android.taskercupcake;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import unnamed.Action;
import unnamed.ActionSpecs;
import unnamed.Bootstrap;
import unnamed.CalendarMonitor;
import unnamed.ServiceBinder;
import unnamed.Task;
import unnamed.TaskerLog;
import unnamed.TaskerProfile;
import unnamed.TaskerData;
import unnamed.TaskerUtils;
import unnamed.WakeLockManager;

public class MonitorService extends Service {
	private final IBinder mBinder = new ServiceBinder(this);

	private TaskerData configStore;
	private SharedPreferences	prefs;
	private Resources		resources;


	private static String currentCellId = "";
	private static long cooldownStart = -1L;

	private static Map cacheMap = new HashMap();
	private static int lastSignalLevel = -1;
	private static String currentAppName = "";
	private static volatile Map activeProfiles2 = new HashMap();

	private static long lastSyncTime  			= -1;
	private static Map locationListeners 			= new HashMap();

	private final static String[] monitorLabels = {
		"APP",
		"LOC-GPS",
		"LOC-NET",
		"WIFI-CHECK",
		"USER-ABSENT-WAKE",
		"WIFI-ENABLE",
		"GPS-TIMEOUT",
		"WIFI-TIMEOUT",
		"USER-ABSENT-WAKE-FINAL",
		"LOC-CELL",
	};

	private PhoneStateListenerCommon phoneListener = null;

	private LinkedList activeProfileList;

	private Map mPending = new HashMap();

	private boolean [] dependentFlags = new boolean[14];
	private boolean [] monitorActive = new boolean[14];
	private boolean cellCheckActive = false;

	private LinkedList mIntentQueue;
	private long lastCheckTime;
	private int eventCount = 0;

	private PackageManager packageManager = null;
	private ActivityManager activityManager = null;
	private ContentResolver contentResolver = null;
	private Set activeMonitorSet = null;
	private PendingIntent cooldownIntent = null;
	private Object alarmLock = new Object();

	public boolean setUserAbsentWakelock(boolean wake)
	{
		boolean success = true;

		// The wakelock is taken only when timer 4 started, so the lock is never held without that
		// timer running.
		if (wake)
		{
			if (!startTimerWithDefault(4))
			{
				success = false;
				TaskerLog.warn("M", "couldn't start " + monitorLabels[4] + ", not acquiring lock");
			}
			else
				WakeLockManager.acquire(this, "Tasker.UserAbsentWakelock");
		}
		else
		{
			// Releasing is guarded by isHeld so that turning it off twice is harmless.
			if (WakeLockManager.isHeld("Tasker.UserAbsentWakelock"))
				WakeLockManager.release(this, "Tasker.UserAbsentWakelock");
			stopTimer(4);
		}
		return success;
	}


	public boolean decodeActions(Task task, Bundle b)
	{
		boolean ok = true;
		
		if (b.containsKey("action1"))
		{
			int i = 1;
			String key = "action1";
			// Entries are read as action1, action2, ... and reading stops at the first missing
			// number, so a gap silently drops every later action.
			while (true)
			{
				if (b.containsKey(key))
				{
					Object o = b.get(key);
					// Only a Bundle counts as an action entry; any other value stops decoding with
					// a failure.
					if (o.getClass() == Bundle.class)
					{
						Bundle ab = (Bundle)o;
						if (ab.containsKey("action"))
						{
							int code = ab.getInt("action");
							// Codes from 1000 up are rejected before any spec lookup, so the spec
							// checks below only ever see lower codes.
							if (code >= 1000)
							{
								// plugin action codes are barred
								ok = false;
								TaskerLog.error("BroadcastDecode", "plugins barred from external calls: " + code);
								break;
							}
						
							if (ActionSpecs.isKnownCode(code))
							{
								if (!ActionSpecs.isRemoved(code))
								{
									if (ActionSpecs.isDisplayable(code))
									{
										String actionName = ActionSpecs.getSpecLabel(code);
										Action action = new Action(code);

										int nArgs = action.getArgCount();
										int arg ;
										// Bundle argument keys are 1-based ("arg:1" upward) while
										// the Action setters take 0-based indexes, hence every arg
										// - 1.
										for (arg = 1; arg <= nArgs; arg++)
										{
											String argKey = "arg:"+Integer.toString(arg);

											if (ab.containsKey(argKey))
											{
												o = ab.get(argKey);

												Class argClass = null;

												// The parameter step decides which boxed class the
												// bundle value must have; an exact class match is
												// needed, with no conversion between types.
												switch (ActionSpecs.getParamStep(code, arg-1))
												{
													case 3: 
														argClass = Boolean.class; 
														break;
													case 1:
													case 2:
													case 4:
														argClass = String.class; 
														break;
													case 0: 
														argClass =  Integer.class; 
														break;
												}

												Class oClass = o.getClass();
												if (argClass.equals(oClass))
												{
													if (oClass == String.class)
													{
														String valString = (String)o;
														if (valString.startsWith("app:"))
														{
															// convert application data string to triplet
															String [] cpt = valString.split(",");
															if (cpt.length < 2)
															{
																ok = false;
																TaskerLog.error("BroadcastDecode", "action: " + code + " arg: " + argKey + ": bad app data");
																// This break leaves the argument loop, not just the
																// string branch, so the action is not added.
																break;
															}
															action.setArgComponent(arg - 1, cpt[0], cpt[1], "-");
														}
														else if (valString.startsWith("icn:"))
														{
															ok = false;
															TaskerLog.error("BroadcastDecode", "unhandled arg type: icon");
															break;
														}
														else
														{
															action.setArgString(arg - 1, valString);
														}
													}
													else if (oClass == Integer.class)
													{
														int valNum = ((Integer)o).intValue();
														action.setArgNumber(arg - 1, valNum);
													}
													else if (oClass == Boolean.class)
													{
														boolean valBool = ((Boolean)o).booleanValue();							
														action.setArgBoolean(arg - 1, valBool);
													}
													else
													{
														ok = false;
														TaskerLog.error("BroadcastDecode", "action: " + code + " arg: " + argKey + ": bad type: " + oClass.getName());
														break;
													}
												}
												else
												{
													ok = false;
													TaskerLog.error("BroadcastDecode", "bad arg class for arg " + arg + " (" + oClass.getName() + ", expected " + argClass.getName() + ")");
													break;
												}
											}
											else
											{
												// missing arg is fatal
												TaskerLog.error("BroadcastDecode", "missing arg no " + argKey + " for action " + actionName);
												ok = false;
												break;
											}
										} // for each arg
										if (ok)
										{
											// Only an action whose loop consumed every argument is
											// added; with zero arguments arg is already 1 == nArgs
											// + 1.
											if (arg == nArgs + 1)
											{
												task.addAction(action);
												// The next key is only moved forward after a
												// successful add, so a failure never skips ahead.
												i++;
												key = "action" + Integer.toString(i);
											}
											else
												ok = false;

										}
										if (!ok)
											break;
									} // is displayable
									else
									{
										ok = false;
										TaskerLog.error("BroadcastDecode", "action barred from external calls: " + code);
										break;
									}
								} // !removed
								else
								{
									ok = false;
									TaskerLog.error("BroadcastDecode", "deprecated action code: " + code);
									break;
								}
							} // known action code
							else
							{
								ok = false;
								TaskerLog.error("BroadcastDecode", "unknown action code: " + code);
								break;
							}
						} // has 'action'
						else
						{
							ok = false;
							TaskerLog.error("BroadcastDecode", "no action name specified for action no " + i);
							break;
						}
					} // is a bundle
					else
					{
						ok = false;
						TaskerLog.error("BroadcastDecode", "action object is not a bundle");
						break;
					}
				} // has action (n) entry
				else
					break;
			} // until no actions
		} // has first action packaged and therefore ANY actions
		else
		{
			ok = false;
			TaskerLog.error("BroadcastDecode", "no valid actions found");
		}
		return ok;
	} // decodeActions()

	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public void onCreate()
	{
		super.onCreate();

		Bootstrap.mark(this, "MonCreate");
		
		prefs = getSharedPreferences("net.example.android.tasker.preffy", MODE_PRIVATE);
		resources = getResources();

		configStore = new TaskerData(this);

		// Settings 13 to 18 inclusive, six in all, are reset to 0 on every create.
		int timerToClear = 13;
		for (int i = timerToClear; i <= 18; i++) // means only those between 13 and 18
			setIntSetting(i, 0, false);

		initTimers();

		currentAppName = CalendarMonitor.getTimeZoneId();

		clearPendingEvents();

		setForegroundState();

		updateSuppressionState();

		TaskerLog.debug("M", "init");

		// Short-circuit: initService(true) runs only if the system services came up, and the whole
		// monitor setup is skipped otherwise.
		if (initSystemServices() && initService(true))
		{
			// Every monitor is marked inactive before recomputeMonitors, so it starts from a clean
			// state.
			TaskerUtils.fillBooleans(monitorActive, false);
		
			enableTimerFlag(5);

			restoreLocations();
		
			resetMonitor();

			recomputeMonitors();

			refreshEvents(configStore.getProfileIds(), null);

		} // init() ok
		TaskerLog.debug("M", "created");

	}

	public void onDestroy()
	{
		TaskerLog.debug("M", "onDestroy");
		// Teardown of profiles runs only when the intent queue exists.
		if (mIntentQueue != null)
		{
			tidyUp();
			
			// Contexts are reset before the final dispatch, so that dispatch runs after every
			// active profile's contexts have been cleared.
			for (Iterator<TaskerProfile> profit = activeProfileList.iterator(); profit.hasNext();)
				((TaskerProfile)profit.next()).resetContexts();
			
			dispatchTasks(configStore, activeProfileList, true, false);
		}

		clearPendingEvents();
		
		unsetForegroundState();

		super.onDestroy();

		if (WakeLockManager.isHeld("M"))
			WakeLockManager.release(this, "M");

		TaskerLog.debug("M", "onDestroy done");
	}

	public void onLowMemory()
	{
		super.onLowMemory();
		TaskerLog.warn("M", "got low memory signal from system");
	}

	public void onStart(Intent intent, int startId)
	{
		if (intent != null)
		{
			if (mIntentQueue != null)
			{
				// Queueing and processing happen under the queue's lock, so each intent is added
				// and handled together with its startId.
				synchronized (mIntentQueue)
				{
					mIntentQueue.add(intent);
					processStart(startId);
				}
			}
		}
		else
			TaskerLog.warn("M", "ignoring null intent");

		// The "M" wakelock is released on every path, including null intents and a missing queue.
		WakeLockManager.release(this, "M");
	}

}
