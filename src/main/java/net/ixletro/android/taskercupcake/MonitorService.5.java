package net.ixletro.android.taskercupcake;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.WifiScanReceiver;
import unnamed.DelayedContentObserver;
import unnamed.Watcher;
import unnamed.TaskerData;
import unnamed.TaskerUtils;
import unnamed.TimeContext;
import unnamed.CalendarMonitor;
import unnamed.TaskerStateContext;
import unnamed.TaskerVariables;
import unnamed.EventSpecs;
import unnamed.EventContext;
import unnamed.LocationContext;
import unnamed.TaskerLog;
import unnamed.Action;
import unnamed.MediaButtonHelper;
import unnamed.DayContext;
import unnamed.Task;
import unnamed.KeyguardUtil;
import unnamed.GestureMatcher;
import unnamed.PhoneStateListenerFactory;
import unnamed.ScreenStateHelper;
import unnamed.AppContext;
import unnamed.TaskerProfile;

/**
 * Background monitoring service. Monitors are indexed 0 to 13 in the order of MONITOR_NAMES, and
 * dependentFlags and monitorActive use the same indices.
 */
public class MonitorService extends Service {

	private static long sampleTime;

	private static float lastAccelX;
	private static float lastAccelY;
	private static float lastAccelZ;
	private static float accelMagnitude;

	private static Map cacheMap = new HashMap();
	private static String currentAppName = "";
	private static long currentExitTime = -1L;
	private static int activeProfileId = -1;
	private static volatile int lastState = -1;
	private static volatile String currentAppPackage = null;
	private static String currentCellId = "";
	private static volatile Map activeProfileStates = new HashMap();
	private static long cooldownStart = -1L;
	private static int lastSignalLevel = -1;
	private static final Object pendingScanLock = new Object();
	private static Map locationListeners = new HashMap();
	private static Boolean monitoringEnabled = false;
	private static Map activationTimes = new HashMap();

	/**
	 * The order here fixes the monitor indices used throughout the class, so reordering it changes
	 * which monitor each index means. The length must stay 14 to match the arrays and the loops
	 * bounded by 14.
	 */
	private static final String[] MONITOR_NAMES = { "ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL",
		"F-OBS", "MBUT", "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT" };

	private static LinkedList pendingEventIds = new LinkedList();

	private static boolean allowMonitors = true;
	private static boolean monitorsSuppressed = true;

	private long scanStartTime;
	private long scanResultsTime;

	private int listenEvents;
	private int accessTypes;
	private boolean wifiToggle;

	private Map profileMonitors;
	private Map calendarMonitors;
	private Map gestureMatchers;
	private Map eventConIds;

	private List fileWatchers;
	private LinkedList activeProfileList;

	private Resources resources;

	private SharedPreferences prefs;
	private TaskerData taskerData;

	private boolean started = false;
	private String currentPackageName = null;
	private int eventCount = 0;
	private Location lastLocation = null;
	private DelayedContentObserver contentObserver = null;
	private PhoneStateListenerCommon phoneStateListener = null;

	private boolean cellCheckActive = false;

	private int scanState = 0;

	private BroadcastReceiver scanResultReceiver = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * dependentFlags holds what the current profiles need and monitorActive holds what is running;
	 * updateMonitors brings the second in line with the first.
	 */
	private boolean [] dependentFlags = new boolean [14];
	private boolean [] monitorActive = new boolean [14];

	private CalendarMonitor [] calendarSources = new CalendarMonitor [CalendarMonitor.getSourceCount()];

	private SensorEventListener sensorListener = null;

	private SensorManager sensorManager = null;

	private PackageManager packageMgr = null;
	private ActivityManager activityManager = null;
	private AlarmManager alarmManager = null;
	private ContentResolver contentResolver = null;
	private LocationManager locationManager = null;
	private WifiManager wifiManager = null;
	private NotificationManager notificationManager = null;

	private Set activeMonitorSet = null;

	private Object screenStateLock = new Object();
	private PendingIntent cooldownIntent = null;

	private PendingIntent [] calendarIntents = new PendingIntent [CalendarMonitor.getSourceCount()];
	private Object calendarLock = new Object();
	private long [] lastCalendarTimes = new long [CalendarMonitor.getSourceCount()];

	private PendingIntent absentIntent = null;
	private Object absentLock = new Object();
	private long lastEventTime = 0L;

	private Notification notification = null;

	
	/**
	 * Does nothing if the alarm is already set or no refresh is needed. The lock keeps two callers
	 * from both creating an alarm.
	 */
	private void startUserAbsentAlarm()
	{
		synchronized (absentLock) {
			
			if (absentIntent == null)
			{
				if (needsUserAbsentRefresh(false))
				{
					Intent i = new Intent(this, ReceiverStaticInternal.class);
					i.setAction("net.ixletro.android.tasker.ANOFFCHECKORUM");

					// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
					// broadcast, so only this one can fire.
					absentIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

					long ms = getLocationDelayMs();
					TaskerLog.debug("M", "start repeating user-absent updates: " + (ms/1000) + " secs.");

					// The first alarm comes one full interval from now rather than at once. For
					// example, with ms = 60000 it fires in a minute and then every minute, and
					// RTC_WAKEUP wakes the device for each one.
					long triggerTime = System.currentTimeMillis() + ms;

					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, ms, absentIntent);			
				}
			} else {
				TaskerLog.debug("M", "don't start user-absent updates alarm, already set");
			}
		}

	}


	private void disableKnownPackages()
	{
		// disable the receiver components of all listed event codes except 411
		Iterator it = EventSpecs.getEventCodesNotFlagged().iterator();
		// Event codes with no receiver class are skipped.
		PackageManager pm = getPackageManager();
		while (it.hasNext())
		{
			int eventCode = ((Integer) it.next()).intValue();

			if (eventCode != 411)
			{
				String className = EventSpecs.getReceiverClassName(eventCode);
				if (className != null)
					TaskerUtils.setComponentState(pm, className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			}
		}
	}


	private void startUserAbsentCellCheck()
	{
		TaskerLog.debug("M", "start user-absent cell check");

		// The flag stays set until stopUserAbsentCellCheck clears it.
		cellCheckActive = true;

		CellLocation.requestLocationUpdate();

		startTimerWithDefault(9);
	}


	private void stopUserAbsentCellCheck()
	{
		TaskerLog.debug("M", "stop user-absent cell check");

		cellCheckActive = false;

		// Releases the monitor 9 request before deciding whether monitor 4 should restart.
		tryMonitorRequest(9);

		maybeRestartMonitor();
	}


	// file watcher management
	private void addFileWatchers()
	{
		// Only event contexts of category 30 get a watcher. Argument 0 is a path relative to
		// mounted storage. If no storage is mounted or the file does not exist, nothing is watched
		// and this method does not retry.
		Iterator it = taskerData.getProfileIds().iterator();
		while (it.hasNext())
		{
			int profileId = ((Integer) it.next()).intValue();

			TaskerProfile p = taskerData.getProfileById(profileId);
			for (int ctx = 0; ctx < p.getContextCount(); ctx++)
			{
				if (p.getContextType(ctx) == 6)
				{
					EventContext c = (EventContext) p.getContext(ctx);
					int eventCode = c.getCode();
					if (EventSpecs.getEventCategory(eventCode) == 30)
					{
						File root = TaskerUtils.getMountedStorage();
						if (root != null)
						{
							File f = new File (root, c.getStringArg(0).getValue());
							if (f.exists())
							{
								fileWatchers.add(new Watcher(this, f.toString(), eventCode,
										Watcher.eventMask(eventCode), profileId));
							}
						}
					}
				}
			}
		}
	}


	private void setForegroundState()
	{
		// Foreground mode is on unless the "mFn" preference is explicitly false.
		if (prefs.getBoolean("mFn", true))
		{
			Method sfgMethod = TaskerUtils.getStartForegroundMethod();

			// startForeground is not present on every platform level, so it is looked up
			// reflectively and setForeground(true) is the fallback.
			if (sfgMethod == null)
			{
				this.setForeground(true);
			}
			else
			{
				notification = new Notification(loadIconResource(), 
						getString(R.string.monitor_notification_ticker_active), System.currentTimeMillis());

				// The notification content is filled in before it is handed to startForeground.
				updateStatusNotification(true);

				try {
					// A foreground notification id must be non-zero.
					sfgMethod.invoke(this, Integer.MAX_VALUE, notification);
				} catch (Exception ex) {
					TaskerLog.error("M", "setForegroundState: " + ex.toString());
				}			
			}
		}
	}


	private void unsetForegroundState()
	{
		Class [] signature = new Class [1];
		signature[0] = Boolean.TYPE;

		Method stopMethod = null;
		// If the lookup fails, stopMethod stays null and the older setForeground(false) call is
		// used instead.
		try { stopMethod = Service.class.getMethod("stopForeground", signature); }
		catch (Exception e)	{}

		if (stopMethod == null)
		{
			this.setForeground(false);
		}
		else
		{
			try {
				stopMethod.invoke(this, true);				// true for remove notification	
			} catch (Exception ex) {
				TaskerLog.error("M", "unsetForegroundState: " + ex.toString());
			}									
		}
	}

	
	private PendingIntent createLauncherIntent()
	{		
		Intent invokeIntent = new Intent(Intent.ACTION_MAIN);
		invokeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		invokeIntent.setComponent(new ComponentName(
				TaskerUtils.getAppPackage(),
				Tasker.class.getName()));
		invokeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // use when coming from non-activity
		// With request code 0 and no flags, a matching existing PendingIntent is reused rather
		// than replaced.
		return PendingIntent.getActivity(this, 0, invokeIntent, 0);
	}


	/**
	 * Returns false only when the alarm or package manager is missing. A missing notification
	 * manager or content resolver is just logged, and the service carries on with reduced
	 * function.
	 */
	private boolean initSystemServices()
	{
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		
		if (notificationManager == null)
			TaskerLog.warn("M", "no notification manager");


		// fatal to background monitoring
		if (alarmManager == null)
		{
			TaskerLog.error("M", "no alarm manager, exiting");
			return false;
		}

		contentResolver = getContentResolver();
		if (contentResolver == null)
			TaskerLog.warn("M", "no content resolver, can't change system settings");

		packageMgr = getPackageManager();
		if (packageMgr == null)
		{
			TaskerLog.error("M", "no package manager, exiting");
			return false;
		}
		
		return true;
	}


	private void checkCellLocation()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null)
		{
			CellLocation cellLocation = tm.getCellLocation();	
			recordCellLocation(cellLocation);						
		}
	}

	private void unregisterScanReceiver()
	{
		// The null check makes repeated calls a no-op; unregistering the same receiver twice
		// throws IllegalArgumentException.
		if (scanResultReceiver != null)
		{
			unregisterReceiver(scanResultReceiver);
			scanResultReceiver = null;
		}
	}


	private void maybeRestartMonitor()
	{
		// Restarts only when monitors are not suppressed and no work is pending. Timer 8 starts
		// only if the monitor 4 request succeeds.
		if (!monitorsSuppressed && !hasPendingWork())
		{
			if (tryMonitorRequest(4))
				startTimerWithDefault(8);
		}
	}


	private void redisableWifi()
	{
		synchronized (monitoringEnabled) {
			// Acts only while monitoringEnabled is set, and always clears it afterwards, even when
			// wifi was already off or disabling failed. So each enable gets at most one re-disable
			// attempt.
			if (monitoringEnabled)
			{
				if (wifiManager != null)
				{
					int wifiState = wifiManager.getWifiState();

					// only log problems before trying to re-disable wifi
					if (wifiState == WifiManager.WIFI_STATE_UNKNOWN)
						TaskerLog.debug("M", "redisable wifi: wifi in unknown state, continuing anyway");
					else {
						if (!wifiManager.pingSupplicant())
							TaskerLog.debug("M", "wifi near: re-disable wifi, supplicant not responding, continuing anyway");
					}

					if (wifiState != WifiManager.WIFI_STATE_ENABLED)
						TaskerLog.debug("M", "redisable wifi: wifi not enabled, pull out!");
					else if (wifiManager.setWifiEnabled(false))
						TaskerLog.debug("M", "re-disabled wifi");
					else
						TaskerLog.warn("M", "failed to re-disable wifi");
				}
				monitoringEnabled = false;
			}
		}
	}


	private void startWifiScan()
	{
		// see if wifi is still enabled
		if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
			TaskerLog.debug("M", "start wifi scan II: wifi not enabled");
		else
		{
			if (!wifiManager.pingSupplicant())
				TaskerLog.debug("M", "startWifiScan II: supplicant not responding, continuing anyway");

			if (wifiManager.startScan())
			{
				// scanState 2 marks a scan in progress, and scanResultsTime stays -1 until results
				// arrive.
				scanState = 2;
				scanStartTime = System.currentTimeMillis();
				scanResultsTime = -1;

				startTimerWithDefault(7);
			}
			else
			{
				TaskerLog.debug("M", "wifi reports failed to start scan");
			}
		}

		// in case failure...
		if (scanState != 2)
			setScanPending(true);
	}

	private void registerScanReceiver()
	{
		// Registers at most once; unregisterScanReceiver nulls the field so that a later call
		// registers again.
		if (scanResultReceiver == null)
		{
			// register for scan-result availability
			scanResultReceiver = new WifiScanReceiver(this);
			registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
					null, null);
		}
	}


	/**
	 * After a change of profile state, recalculate the set of monitors that should now be listening
	 * 
	 */
	private void recomputeMonitors()
	{
		// Every output is reset first so flags from profiles no longer runnable do not linger.
		TaskerUtils.fillBooleans(dependentFlags, false);

		boolean [] allMonitors = new boolean [dependentFlags.length];
		
		Iterator it = taskerData.getProfileIds().iterator();

		clearContextFlags();

		wifiToggle = false;
		listenEvents = 0;
		accessTypes = 0;
		
		long minTimeMs = Long.MAX_VALUE;

		while (it.hasNext())
		{
			int id = ((Integer) it.next()).intValue();

			TaskerProfile p = taskerData.getProfileById(id);

			// An expired profile needs no monitors; it only contributes its time until cooldown,
			// and minTimeMs keeps the soonest one.
			if (isProfileExpired(p) && !p.allMarked())
			{
				long t = p.timeUntilCoolDown(((Long) activationTimes.get(Integer.valueOf(id))).longValue());
				if (t < minTimeMs)
					minTimeMs = t;
			} else if (p.isRunnable()) {

				// Monitors are gathered per profile and merged into dependentFlags only at the
				// end. Step order matters: an unsatisfied context wipes the monitors set by the
				// steps before it but still sets its own, and later steps add theirs. So contexts
				// checked later always keep their monitors, and cheaper earlier monitors wait
				// until the later ones are satisfied.
				TaskerUtils.fillBooleans(allMonitors, false);

				int events = 0;

				// media button
				if (MediaButtonHelper.isSupported())
				{
					for (int ctx = 4; ctx <= 5; ctx++)
					{
						if (p.hasContextType(ctx))
						{
							TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);

							if (tc.getCode() == 105 && tc.getBoolArg(2).isChecked())
								allMonitors[8] = true;
						}
					}
				}

				// an anytime time context still needs the time monitor
				if (p.hasContextType(1) && ((TimeContext) p.findContextType(1)).isAnytime())
				{
					allMonitors[4] = true;
				}

				// sensor states
				for (int ctx = 4; ctx <= 5; ctx++)
				{
					if (p.hasContextType(ctx))
					{
						int code = ((TaskerStateContext) p.findContextType(ctx)).getCode();
						if (code == 120)
							allMonitors[0] = true;
						else if (code == 125)
							allMonitors[12] = true;
						else if (code == 103)
							allMonitors[13] = true;
					}
				}

				// events
				if (p.hasContextType(6))
				{
					int eventCode = ((EventContext) p.findContextType(6)).getCode();

					if (eventCode == 3000) {
						allMonitors[0] = true;
						((GestureMatcher) gestureMatchers.get(id)).done = true;
					}
					else if (EventSpecs.getEventCategory(eventCode) == 30)
					{
						allMonitors[7] = true;
					}
					else if (eventCode == 2003)
					{
						allMonitors[9] = true;
					}
				}

				// gps location
				if (p.hasContextType(3))
				{
					LocationContext lc = (LocationContext) p.findContextType(3);

					if (lc.isUseGps())
					{
						// An unsatisfied GPS location drops the media button, time, sensor and
						// event monitors set above, but keeps GPS itself.
						if (!lc.isSatisfied())
							TaskerUtils.fillBooleans(allMonitors, false);

						allMonitors[1] = true;
					}
				}

				boolean toggleWifi = false;

				// wifi
				for (int ctx = 4; ctx <= 5; ctx++)
					if (p.hasContextType(ctx))
					{
						TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);

						if (tc.getCode() == 170)
						{
							if (!tc.isSatisfied())
								TaskerUtils.fillBooleans(allMonitors, false);

							if (tc.getBoolArg(5).isChecked())
								toggleWifi = true;

							allMonitors[3] = true;
						}
					}

				// network location
				if (p.hasContextType(3))
				{
					LocationContext lc = (LocationContext) p.findContextType(3);
					if (lc.isUseNetwork())
					{
						// When GPS is also used, an unsatisfied network location wipes nothing,
						// since the GPS step has already handled it.
						if (!lc.isSatisfied() && !lc.isUseGps())
						{
							TaskerUtils.fillBooleans(allMonitors, false);
							toggleWifi = false;
						}

						// Network location is kept when GPS is not used, or when the GPS flag
						// survived the steps between.
						if (!lc.isUseGps() || allMonitors[1])
							allMonitors[2] = true;
					}
				}

				if (p.hasContextType(0))
				{
					if (!((AppContext) p.findContextType(0)).isSatisfied())
					{
						TaskerUtils.fillBooleans(allMonitors, false);
						toggleWifi = false;
					}

					allMonitors[5] = true;
				}

				for (int ctx = 4; ctx <= 5; ctx++)
					if (p.hasContextType(ctx))
					{
						TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);

						if (tc.getCode() == 7)
						{
							if (!tc.isSatisfied())
							{
								TaskerUtils.fillBooleans(allMonitors, false);
								toggleWifi = false;
							}

							// Phone-state events are collected as a bitmask, and bit 1 is always
							// included with any other bit requested in this method.
							events |= 0x10 | 1;
						}
					}

				// calendar
				for (int ctx = 4; ctx <= 5; ctx++)
					if (p.hasContextType(ctx))
					{
						TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);

						if (tc.getCode() == 5)
						{
							if (!tc.isSatisfied())
							{
								TaskerUtils.fillBooleans(allMonitors, false);
								toggleWifi = false;
								// An unsatisfied calendar state also drops the phone-state events
								// gathered so far.
								events = 0;
							}

							allMonitors[6] = true;
						}
					}

				if (p.hasContextType(1))
				{
					TimeContext timeCon = (TimeContext) p.findContextType(1);

					if (!timeCon.isAnytime())
					{
						if (!timeCon.isSatisfied())
						{
							TaskerUtils.fillBooleans(allMonitors, false);
							toggleWifi = false;
							events = 0;
						}

						allMonitors[4] = true;
					}
				}

				if (p.hasContextType(2))
				{
					if (!((DayContext) p.findContextType(2)).isSatisfied())
					{
						TaskerUtils.fillBooleans(allMonitors, false);
						toggleWifi = false;
						events = 0;
					}

					allMonitors[4] = true;
				}

				// remaining states
				for (int ctx = 4; ctx <= 5; ctx++)
					if (p.hasContextType(ctx))
					{
						TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);
						int tag = tc.getCode();

						// an unsatisfied state without its own monitor cancels the requirements
						if (tag != 170 && tag != 5 && tag != 105 && tag != 7 && tag != 120 && tag != 125 && tag != 103
								&& !tc.isSatisfied())
						{
							TaskerUtils.fillBooleans(allMonitors, false);
							toggleWifi = false;
							events = 0;
						}

						if (tag == 107)
						{
							allMonitors[9] = true;
						}
						else if (tag == 145)
						{
							PhoneStateListenerCommon common = PhoneStateListenerFactory.createListener();
							if (common == null)
								TaskerLog.debug("M", "no plc instance");
							else
								events = events | common.getSignalStrengthFilter() | 1;
						}
					}

				for (int ctx = 0; ctx < dependentFlags.length; ctx++)
					if (allMonitors[ctx])
						dependentFlags[ctx] = true;

				// A gesture matcher is reset when this profile no longer needs the accelerometer.
				if (!allMonitors[0] && gestureMatchers.containsKey(id))
					((GestureMatcher) gestureMatchers.get(id)).done = false;

				if (toggleWifi)
					wifiToggle = true;

				listenEvents |= events;
				accessTypes |= 0;
			}
		}

		// monitors needed by variables
		if (TaskerVariables.isMonitorNeeded(26) || taskerData.hasContextCode(22))
			dependentFlags[5] = true;

		if (TaskerVariables.isMonitorNeeded(5))
		{
			PhoneStateListenerCommon common = PhoneStateListenerFactory.createListener();
			if (common == null)
			{
				TaskerLog.debug("M", "no plc instance");
			} else {
				listenEvents = common.getSignalStrengthFilter() | listenEvents;
				listenEvents |= 1;
			}
		}

		if (TaskerVariables.isMonitorNeeded(4))
		{
			listenEvents |= 0x10;
			listenEvents |= 1;
		}

		if (TaskerVariables.isMonitorNeeded(6))
			listenEvents |= 1;

		if (TaskerVariables.isMonitorNeeded(28))
			dependentFlags[13] = true;

		if (accessTypes > 0)
			dependentFlags[11] = true;

		if (listenEvents > 0)
			dependentFlags[10] = true;

		String s = "";
		for (int a = 0; a < 14; a++)
			if (dependentFlags[a])
				s += MONITOR_NAMES[a] + " ";

		TaskerLog.debug("M", "needed monitors: " + (s.length() == 0 ? "none" : s));

		TaskerLog.debug("M", "pstate-types: " + listenEvents + " access-types: " + accessTypes + " wifitoggle: " + wifiToggle);

		// The alarm is set 100 ms past the soonest cooldown; for example, minTimeMs = 5000
		// schedules it 5100 ms from now. It is skipped when no profile is cooling down (minTimeMs
		// still MAX_VALUE) or the time is not positive.
		if (minTimeMs < Long.MAX_VALUE && minTimeMs > 0)
			scheduleCooldownAlarm(100L + minTimeMs);
	}


	private void cancelCooldownAlarm()
	{
		if (cooldownIntent != null)
		{
			TaskerLog.debug("M", "cancel cooldown alarm");
			alarmManager.cancel(cooldownIntent);
			cooldownIntent = null;
		} 
	}


	// make the service monitor only those required as far as possible
	private void updateMonitors()
	{
		// Starts monitors that are needed but inactive and stops ones that are active but
		// unneeded. Monitors already in the right state are left untouched.
		for (int i = 0; i < 14; i++)
		{
			if (dependentFlags[i])
			{
				if (isMonitorActive(i))
				{
					// already set
				}
				else
				{
					startMonitor(i);
				}
			}
			else
			{
				if (isMonitorActive(i))
				{
					stopMonitor(i);
				}
			}
		}
	}


	private void clearContextFlags()
	{
		Iterator it = gestureMatchers.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pairs = (Map.Entry)it.next();
			((GestureMatcher) pairs.getValue()).done = false;
		}		
	}


	private void clearPendingEvents()
	{
		synchronized(pendingEventIds)
		{
			pendingEventIds.clear();
		}
	}


	/**
	 * pendingEventIds is static and shared, so it is always changed under its own lock. It is
	 * rebuilt in activeProfileList order.
	 */
	private void refreshPendingEvents()
	{
		synchronized(pendingEventIds)
		{
			pendingEventIds.clear();
			
			for (int i = 0; i < activeProfileList.size(); i++)
				pendingEventIds.add(Integer.valueOf(((TaskerProfile) activeProfileList.get(i)).getId()));
		}		
	}
	
	
	private void updateSuppressionState()
	{
		if (ScreenStateHelper.isAvailable())
		{
			setTrackingEnabled(ScreenStateHelper.isScreenOn());
			monitorsSuppressed = allowMonitors && !KeyguardUtil.isKeyguardLocked(this);
		}
	}
	
	
	private void initCalendarSources()
	{
		// Sources are set up only when monitor 5 is requested. A slot stays null for any provider
		// that is not installed, so callers must check for null.
		if (isMonitorRequested(5))
		{
			for (int i = 0; i < CalendarMonitor.getSourceCount(); i++)
			{
				if (CalendarMonitor.isProviderInstalled(packageMgr, i))
				{
					calendarSources[i] = new CalendarMonitor(contentResolver, i);
					TaskerLog.debug("M", "have calendar source: " + CalendarMonitor.getSourceName(i));
				}
				else
					calendarSources[i] = null;
			}
		}
	}


	/**
	 * These static setters return their argument so the assignment can be used inside an
	 * expression.
	 */
	public static float setAccelMagnitude(float mag)
	{
		accelMagnitude = mag;
		return mag;
	}

	
	private float getSharedFloat(String name, float value)
	{
		return getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE).getFloat(name, value);
	}

	public static int setLastSignalLevel(int value)
	{
		lastSignalLevel = value;
		return value;
	}

	public static long setSampleTime(long newTime)
	{
		sampleTime = newTime;
		return newTime;
	}

	public static long setEventTime(MonitorService ms, long when)
	{
		ms.lastEventTime = when;
		return when;
	}

	public static PackageManager packageManagerOf(MonitorService ms)
	{
		return ms.packageMgr;
	}

	
	private EventContext buildAlarmEvent(Bundle eventExt)
	{
		String alarmLabel = null;
		// Raw alarm bytes take priority over the label extra. If both are missing, the label is
		// empty and the event is still built.
		byte [] nextRaw = eventExt.getByteArray("intent.extra.alarm_raw");
		if (nextRaw != null)
			alarmLabel = getLabelFromRawAlarm(nextRaw);
		else if (eventExt.containsKey("alarm_label"))
			alarmLabel = eventExt.getString("alarm_label");
		
		if (alarmLabel == null)
		{
			TaskerLog.warn("M", "no alarm data and no label extra");
			alarmLabel = "";
		}
		
		EventContext ec = new EventContext(305);
		ec.setStringArg(0, alarmLabel);

		return ec;
	}


	private Action buildRingerEvent(Action event)
	{
		Action action = null;
		
		// Maps the ringer mode to 0 for normal, 1 for vibrate and 2 for silent. Returns null when
		// there is no audio manager.
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager == null)			
			TaskerLog.error("M", getString(R.string.err_no_audio_manager));
		else {
			action = new Action(310);
			int state = audioManager.getRingerMode();
			int mappedState = 0;
			if (state == AudioManager.RINGER_MODE_VIBRATE)
				mappedState = 1;
			else if (state == AudioManager.RINGER_MODE_SILENT)
				mappedState = 2;
			action.setArgNumber(0, mappedState);
		}
		
		return action;
	}

	

	public static String setCurrentAppPackage(String pkg)
	{
		currentAppPackage = pkg;
		return pkg;
	}


	private void setMonitorActive(int m, boolean state)
	{
		monitorActive[m] = state;
	}


	// handle receiver info via tasker
	private void handleSystemEvent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		Bundle eventExt = extras.getBundle("eventExt");
		String eventAct = extras.getString("eventAct");
		String eventDt = extras.getString("eventDt");
		// An eventConID of -1 means the event is routed through eventConIds, which maps an event
		// code to the profile IDs using it. An explicit ID targets only that profile and bypasses
		// the map.
		int eventConId = extras.getInt("eventConID", -1);

		List events = buildEventList(eventAct, eventDt, eventExt, eventConId);

		for (int i = 0; i < events.size(); i++)
		{
			EventContext ec = (EventContext) events.get(i);
			int e = ec.getCode();

			List conIdList = null;

			if (eventConId == -1)
			{
				if (eventConIds.containsKey(e))
				{
					// retrieve which profiles this context is in
					conIdList = (List) eventConIds.get(e);
				}
				else
				{
					// these codes may arrive without any profile using them
					if (e != 451 && e != 450 && e != 411 && e != 7 && e != 6 && e != 4 && e != 2 && e != 210
							&& e != 1000 && e != 208 && e != 134 && e != 3050 && e != 3060 && e != 2005 && e != 2010
							&& e != 413 && e != 463)
					{
						TaskerLog.error("M", "got system event (" + e + ") with no relevant conIDs");
					}
				}
			}
			else
			{
				conIdList = new ArrayList();
				conIdList.add(Integer.valueOf(eventConId));
			}
			
			if (conIdList != null)
			{
				// execute tasks from all these profiles
				for (int con = 0; con < conIdList.size(); con++)
				{
					TaskerProfile p = taskerData.getProfileById(((Integer) conIdList.get(con)).intValue());
					// Only runnable profiles run their tasks, including when a profile was
					// targeted directly.
					if (p.isRunnable())
						activateTask(p, ec);
				}

			}
		}
	}


	private void handleDockEvent(Bundle extras, boolean tog)
	{
		int dockState = extras.getInt(Intent.EXTRA_DOCK_STATE);
		
		// Undocking clears both setting 6 and setting 7. A desk dock sets only 7 and a car dock
		// sets only 6, leaving the other as it was.
		if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED)
		{
			setBooleanSetting(6, false, tog);			
			setBooleanSetting(7, false, tog);
		}
		else if (dockState == Intent.EXTRA_DOCK_STATE_DESK)
		{
			setBooleanSetting(7, true, tog);		
		}
		else if (dockState == Intent.EXTRA_DOCK_STATE_CAR)
		{
			setBooleanSetting(6, true, tog);							
		}
		else
		{
			TaskerLog.error("M", "DOCK_EVENT with unrecognized DOCK_STATE: " + dockState);										
		}
	}


	// runs only the variable actions of a task
	private void runActions(Task t)
	{
		// Actions run in task order. Only codes 547, 888, 890 and 549 do anything; all others are
		// only logged.
		for (int a = 0; a < t.getActionCount(); a++)
		{
			Action action = t.getAction(a);

			String msg = action.describe(getResources());
			TaskerLog.debug("M", msg);

			switch(action.getCode())
			{
			case 547:
				ExecuteService.setVariableFromArg(this, action, false);
				break;

			case 888:
			case 890:
				ExecuteService.incrementVariable(this, action, false);
				break;

			case 549:
				TaskerVariables.clearVariable(this, action.getStringArg(0).getValue());
				break;

			default:
				break;
			}
		}
	}
	

	private void toggleProfile(String pName, int toggleMode)
	{
		TaskerProfile profile = taskerData.findProfileByName(pName);

		if (profile == null)
		{
			TaskerUtils.showTitledIconToast(this, "Warning", "Profile Toggle: profile " +  pName + " doesn't exist", 0);						
		}
		else
		{
			if (profile.isLocked())
			{
				TaskerLog.warn("M", "ignoring attempt to change status of unlocked profile");
			}
			else
			{
				boolean isActive = profile.isRunnable();
				boolean newState = false;

				// 0 turns the profile off, 1 turns it on, and 2 inverts its current runnable
				// state.
				switch(toggleMode)
				{
				case 0:
					newState = false;
					break;

				case 1:										
					newState = true;
					break;

				case 2:
					newState = !isActive;
					break;

				default:
					TaskerLog.error("M", "profileToggle: bad toggle type: " + toggleMode);										
					break;
				}

				// check if a change is needed
				if (newState != isActive)
				{
					int profileId = profile.getId();

					if (newState)
					{
						profile.persistLimit(false);

						applyProfileActions(profile);
					} else {
						// Turning a profile off also resets its run count and prunes variables.
						profile.persistLimit(true);
						profile.setRunCount(0);
						pruneVariables();
					}

					Set reenableSet = new HashSet();
					reenableSet.add(profileId);

					// Monitor variables are rescanned before events are refreshed, and the refresh
					// is limited to this one profile.
					rescanMonitorVars(true);
					broadcastActiveTaskNames();

					refreshEvents(reenableSet, null);
				}
			}
		}
	}
}
