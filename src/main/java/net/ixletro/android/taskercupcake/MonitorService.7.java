package net.ixletro.android.taskercupcake;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.LightSensorListener;
import unnamed.AccelerometerListener;
import unnamed.ProximityListener;
import unnamed.DelayedContentObserver;
import unnamed.CalendarObserverHandler;
import unnamed.TimerHandler;
import unnamed.CallLogHandler;
import unnamed.TetheringHelper;
import unnamed.ObjectRef;
import unnamed.Watcher;
import unnamed.TaskerData;
import unnamed.TaskerUtils;
import unnamed.CalendarMonitor;
import unnamed.LocationContext;
import unnamed.TaskerLog;
import unnamed.AppSelectDialog;
import unnamed.Task;
import unnamed.WifiApHelper;

public class MonitorService extends Service {

	private static long wifiEnableStartTime;

	private static long wifiEnableFinishTime;

	private static float lightValue;

	private static float lightMaxRange;

	private static float proximityValue;

	private static float proximityMaxRange;

	private static Map eventTimestamps = new HashMap<>();

	// time zone seen at the last time change event
	private static String lastTimeZoneId = "";

	// date of the last missed call that was broadcast
	private static long lastMissedCallDate = -1L;

	private static volatile int callState = -1;

	private static volatile String networkClass = null;

	private static volatile int wifiNetworkState = -1;

	private static volatile Map batteryState = new HashMap<>();

	private static long lastSyncTime = -1L;

	private static int signalStrength = -1;

	private static final Object stateLock = new Object();

	private static volatile String roamingState = "";

	private static volatile String serviceState = "";

	// last location per location context
	private static Map contextLocations = new HashMap<>();

	// last location fixes, keyed by provider
	private static Map lastFixes = new HashMap<>();

	private static Map deviceStates = new HashMap<>();

	// wifi was switched on by this service for a scan
	private static Boolean wifiEnabledByUs = false;

	private static Map calendarStates = new HashMap<>();

	private static Map calendarAlarmInfo = new HashMap<>();

	private static final int[] conditionCodes = {
		-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
		105, 120, 40, 107, 145, 125, 103
	};

	// timer names (for logging)
	private static final String[] timerNames = {
		"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE", "WIFI-ENABLE",
		"GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL"
	};

	/**
	 * One slot per timer, indexed like timerNames.
	 */
	private static final long[] timerTimes = new long[MonitorService.timerNames.length];

	private static Map lastValues = new HashMap<>();

	// monitor names (for logging)
	private static final String[] monitorNames = {
		"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "F-OBS", "MBUT", "CLOG",
		"PSTATE", "ACCESS", "PROX", "LIGHT"
	};

	// user presence
	private static boolean userPresent = true;

	private long checkTime;

	private long lastUpdateTime;

	private boolean wifiAutoEnable;

	private Handler timerHandler;

	private Map locationContexts;

	private Map monitorData;

	private Map usedConditions;

	private List fileWatchers;

	private LinkedList activeMatches;

	private LinkedList inbox;

	private long accelStartTime;

	private long currentTime;

	private Resources resources;

	private SharedPreferences prefs;

	private TaskerData taskerData;

	private long gpsStartTime;

	private boolean initialised = false;

	private String apnName = null;

	private int retryCount = 0;

	private Location currentLocation = null;

	private DelayedContentObserver callLogObserver = null;

	private PhoneStateListenerCommon phoneStateListener = null;

	// 0: not scanning, 1: waiting for wifi to be enabled
	private int wifiScanState = 0;

	private int sequenceCounter = 0;

	private WifiManager.WifiLock wifiLock = null;

	private Map eventStates = new HashMap<>();

	/**
	 * Indexed by monitor number and sized to match monitorNames (14 entries).
	 */
	private boolean[] monitorNeeded = new boolean[14];

	private boolean[] monitorRunning = new boolean[14];

	private CalendarMonitor[] calendarMonitors = new CalendarMonitor[CalendarMonitor.getSourceCount()];

	private SensorEventListener accelListener = null;

	private SensorEventListener proximityListener = null;

	private SensorEventListener lightListener = null;

	private SensorManager sensorManager = null;

	private AlarmManager alarmManager = null;

	private ContentResolver contentResolver = null;

	private LocationManager locationManager = null;

	private WifiManager wifiManager = null;

	private NotificationManager notificationManager = null;

	private Set watchedApps = null;

	private PendingIntent[] calendarAlarms = new PendingIntent[CalendarMonitor.getSourceCount()];

	private Object calendarAlarmLock = new Object();

	private long[] calendarAlarmTimes = new long[CalendarMonitor.getSourceCount()];

	private Object monitorLock = new Object();

	private Sensor accelerometerSensor = null;

	private Sensor proximitySensor = null;

	private Sensor lightSensor = null;

	private Set knownApps = null;

	private Object knownAppsLock = new Object();

	/**
	 * Acts only on a change of presence, so repeated calls with the same value are cheap.
	 */
	private void setUserPresent(boolean present) {
		if (present != userPresent) {
			userPresent = present;

			synchronized (monitorLock) {
				// On return: the absent check and wakelock go first, gpsStartTime is zeroed only
				// if a GPS fix is on record, then providers and timestamps are reset. Timers are
				// refreshed and monitors recomputed last.
				if (userPresent) {
					TaskerLog.debug("M", "+++ user present +++");

					cancelUserAbsentCheck();

					setUserAbsentWakelock(false);

					synchronized (lastFixes) {
						if (lastFixes.containsKey("gps")) {
							gpsStartTime = 0L;
						}
					}

					resetLocationProviders();

					rescaleTimestamps();

					refreshTimers(true, new int[]{170, 5, 3, 107});

					updateMonitors();
				} else {
					TaskerLog.debug("M", "+++ user not present +++");

					ProxyDialog.clearDismissed();

					// While absent, the APP, LOC-GPS, LOC-NET and WIFI monitors (indexes 5, 1, 2,
					// 3) are stopped. The others keep running.
					stopMonitor(5);
					stopMonitor(1);
					stopMonitor(2);
					stopMonitor(3);

					rescaleTimestamps();

					// Armed only after the monitors are stopped and timestamps rescaled.
					startUserAbsentAlarm();
				}
			}
		}
	}

	/**
	 * Timer indexes double as Handler message codes. Returns false when nothing was scheduled.
	 */
	private boolean stopTimer(int timer) {
		boolean stopped;
		if (isTimerScheduled(timer)) {
			TaskerLog.debug("M", "stop timer: " + timerNames[timer]);
			timerHandler.removeMessages(timer);
			stopped = true;
		} else {
			stopped = false;
		}
		return stopped;
	}

	public static SensorManager getSensorManager(MonitorService service) {
		return service.sensorManager;
	}

	private void processInbox(int startId) {
		// Drains the whole queue on each call. Events added while one is being handled are
		// processed in the same loop.
		while (inbox.size() > 0) {
			Intent intent = (Intent) inbox.poll();

			if (TaskerLog.isLoggingEnabled()) {
				TaskerLog.debug("M", "process inbox, startID: " + startId);

				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Nested Bundles are logged one level deep only.
					for (String key : extras.keySet()) {
						Object value = extras.get(key);
						TaskerLog.debug("M", "\textra: " + key + ": " + String.valueOf(value));
						if (value != null && value.getClass().equals(Bundle.class)) {
							Bundle bundle = (Bundle) value;
							for (String innerKey : bundle.keySet()) {
								Object innerValue = bundle.get(innerKey);
								TaskerLog.debug("M", "B     " + innerKey + ": " + TaskerUtils.valueToString(innerValue));
							}
						}
					}
				}
			}

			int type = intent.getIntExtra("eventType", -1);

			switch (type) {
				case 9983:
					TaskerLog.debug("M", "new widget, rescan vars");
					rescanMonitorVars(true);
					taskerData.rebuildUsedMacroIds(false);
					refreshEvents(null, null);
					break;
				case 9984:
					refreshEvents(null, null);
					break;
				case 9986:
					toggleProfile(intent.getStringExtra("pfname"), intent.getIntExtra("pfttp", 2));
					break;
				case 9987:
					stopSelfSafely(this);
					break;
				case 9988:
					{
						int source = intent.getIntExtra("csrc", -1);
						// Without a calendar source there is nothing to re-arm, so the event is
						// dropped.
						if (source == -1) {
							TaskerLog.error("M", "received calendar alarm intent without source spec");
							break;
						}
						TaskerLog.debug("M", "cal alarm ding: " + CalendarMonitor.getSourceName(source));
						handleCalendarAlarm(source);
						break;
					}
				case 9989:
					handleBroadcastTask(intent.getBundleExtra("eventExt"));
					break;
				case 9990:
					{
						// time or time zone change: only refresh when the zone moved or is unknown
						String timeZoneId = CalendarMonitor.getTimeZoneId();
						if (timeZoneId.length() == 0 || !lastTimeZoneId.equals(timeZoneId)) {
							refreshAfterChange();
						}
						lastTimeZoneId = timeZoneId;
						break;
					}
				case 9991:
					refreshAfterChange();
					break;
				case 9992:
					refreshAfterChange();
					break;
				case 9995:
					// startId 1 is the first start command. The restart event is acted on only for
					// later ones.
					if (startId > 1) {
						restart();
					}
					break;
				case 9996:
					handleSystemEvent(intent);
					break;
				case 9997:
					onComponentStopped(intent);
					break;
				case 9998:
					runInstantCheck();
					break;
				case 9999:
					userAbsentUpdate();
					break;
				default:
					TaskerLog.error("M", "unknown event type: " + type);
					break;
			}
		}
	}

	/**
	 * Any existing listener is always unregistered first, so at most one accelerometer listener is
	 * registered. On failure the monitor stays inactive.
	 */
	private void setAccelListening(boolean value) {
		if (sensorManager != null) {
			if (accelListener != null) {
				sensorManager.unregisterListener(accelListener);
				accelListener = null;
			}

			setMonitorActive(0, false);

			if (value) {
				accelListener = new AccelerometerListener(this);
				if (sensorManager.registerListener(accelListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
					setMonitorActive(0, true);
					accelStartTime = currentTime;
				} else {
					TaskerLog.error("M", "no accelerometer sensor, or couldn't enable");
					accelListener = null;
				}
			} else {
				// Long.MAX_VALUE marks the accelerometer as not started.
				accelStartTime = Long.MAX_VALUE;
			}
		}
	}

	public static boolean isUserPresent() {
		return userPresent;
	}

	public static long getLastSyncTime() {
		return lastSyncTime;
	}

	public static Sensor getAccelerometerSensor(MonitorService service) {
		return service.accelerometerSensor;
	}

	private void setProximityListening(boolean value) {
		if (sensorManager != null) {
			if (proximityListener != null) {
				sensorManager.unregisterListener(proximityListener);
				proximityListener = null;
			}

			setMonitorActive(12, false);

			if (value) {
				proximityListener = new ProximityListener(this);
				if (sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)) {
					setMonitorActive(12, true);
					// On a successful start, any stored event state under key 23 is dropped.
					eventStates.remove(Integer.valueOf(23));
				} else {
					TaskerLog.error("M", "no proximity sensor, or couldn't enable");
					proximityListener = null;
				}
			}
		}
	}

	private boolean isSettingEnabled(int actionCode) throws android.provider.Settings.SettingNotFoundException {
		int value = TaskerUtils.getSettingByCode(contentResolver, actionCode);

		// -1 means no setting maps to the code. Any other non-zero value counts as enabled.
		if (value == -1) {
			throw new android.provider.Settings.SettingNotFoundException("no setting for action code " + actionCode);
		}

		return value != 0;
	}

	public static int getSignalStrength() {
		return signalStrength;
	}

	public static long getCurrentTime(MonitorService service) {
		return service.currentTime;
	}

	private void handleCalendarAlarm(int source) {
		TaskerLog.debug("M", "handle cal alarm: " + CalendarMonitor.getSourceName(source));

		setMonitorEnabled(5, true);
		setCalendarAlarm(source);
	}

	private void setLightListening(boolean value) {
		// Unlike the accelerometer and proximity cases, a missing light sensor returns before the
		// listener is touched or the monitor is marked inactive.
		if (sensorManager == null) {
			TaskerLog.warn("M", "no sensor manager");
		} else if (lightSensor == null) {
			TaskerLog.warn("M", "default light sensor");
		} else {
			if (lightListener != null) {
				sensorManager.unregisterListener(lightListener);
				lightListener = null;
			}

			setMonitorActive(13, false);

			if (value) {
				lightListener = new LightSensorListener(this);
				if (sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
					setMonitorActive(13, true);
				} else {
					TaskerLog.error("M", "no light sensor, or couldn't enable");
					lightListener = null;
				}
			}
		}
	}

	public static float getProximityValue() {
		return proximityValue;
	}

	/**
	 * Post-increment: the first call returns 0.
	 */
	public static int nextSequence(MonitorService service) {
		return service.sequenceCounter++;
	}

	// pass the last known locations to their contexts, all of them for -1
	private void updateLocationContexts(int contextId) {
		if (locationManager != null) {
			for (Map.Entry entry : (Set<Map.Entry>) contextLocations.entrySet()) {
				Location location = (Location) entry.getValue();
				int id = (Integer) entry.getKey();
				if (contextId != -1 && contextId != id) {
					continue;
				}
				((LocationContext) locationContexts.get(id)).updateFix(
						location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(),
						locationManager.isProviderEnabled("gps"));
			}
		}
	}

	private void setWatchersActive(boolean active) {
		for (Watcher watcher : (List<Watcher>) fileWatchers) {
			if (active) {
				watcher.startWatching();
			} else {
				watcher.stopWatching();
			}
		}
	}

	public static float getProximityMaxRange() {
		return proximityMaxRange;
	}

	public static WifiManager getWifiManager(MonitorService service) {
		return service.wifiManager;
	}

	private void cancelCalAlarm(int source) {
		synchronized (calendarAlarmLock) {
			// A no-op when no alarm is set. Clearing the time to 0 marks the source unarmed.
			if (calendarAlarms[source] != null) {
				TaskerLog.debug("M", "cancel cal alarm: " + CalendarMonitor.getSourceName(source));
				alarmManager.cancel(calendarAlarms[source]);
				calendarAlarms[source] = null;
				calendarAlarmTimes[source] = 0L;
			}
		}
	}

	private void checkNetworkConnection(boolean notify) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo;
			try {
				activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			} catch (Exception e) {
				TaskerLog.warn("M", "networkConnectEvent: getNetInfo: " + e.toString());
				activeNetworkInfo = null;
			}

			boolean fourGConnected = false;
			boolean mobileConnected = false;
			boolean wifiConnected = false;

			// Only the active network is inspected. While wifi is active the mobile state is
			// recorded as 0, and an exception is treated as no network.
			if (activeNetworkInfo != null) {
				boolean connected = activeNetworkInfo.isConnected();
				int type = activeNetworkInfo.getType();
				switch (type) {
					case 0:
						TaskerLog.debug("M", "mobile net connection, major type: " + type + " connected: " + connected);
						mobileConnected = connected;
						break;
					case 1:
						TaskerLog.debug("M", "wifi connection, major type: " + type + " connected: " + connected);
						wifiConnected = connected;
						break;
					// Type 6 is ConnectivityManager.TYPE_WIMAX. It is recorded as mobile state
					// 99999, apart from the type categories used for ordinary mobile data.
					case 6:
						TaskerLog.debug("M", "4G net connection, major type: " + type + " connected: " + connected);
						fourGConnected = connected;
						break;
					default:
						break;
				}
			}

			if (isConditionUsed(110)) {
				int mobileState;
				if (fourGConnected) {
					mobileState = 99999;
				} else if (mobileConnected) {
					mobileState = getNetworkTypeCategory();
				} else {
					mobileState = 0;
				}
				TaskerLog.debug("M", "record mobile data state: " + mobileState);
				recordIntState(1, mobileState, notify);
			}

			if (isConditionUsed(160)) {
				// The list holds SSID, BSSID and IP text in that order. It is null when wifi is
				// not connected or no connection info is available.
				List connectionDetails;
				if (wifiConnected && wifiManager != null) {
					WifiInfo connectionInfo = wifiManager.getConnectionInfo();
					if (connectionInfo == null) {
						TaskerLog.warn("M", "no wifi connection info");
						connectionDetails = null;
					} else {
						connectionDetails = new ArrayList<>();
						connectionDetails.add(connectionInfo.getSSID());
						connectionDetails.add(connectionInfo.getBSSID());
						connectionDetails.add(TaskerUtils.ipToString(connectionInfo.getIpAddress()));
						TaskerLog.debug("M", "have wifi connection info: " + connectionInfo.getSSID());
					}
				} else {
					connectionDetails = null;
				}
				TaskerLog.debug("M", "record wifi connection state: " + (connectionDetails != null));
				setMonitorList(12, connectionDetails, notify);
			}
		}
	}

	public static float getLightValue() {
		return lightValue;
	}

	public static long getCheckTime(MonitorService service) {
		return service.checkTime;
	}

	private void checkKeyboard(boolean notify) {
		Configuration configuration = getResources().getConfiguration();
		// HARDKEYBOARDHIDDEN_UNDEFINED records nothing, so the previous state stands.
		if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			recordFlagState(8, false, notify);
		} else if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			recordFlagState(8, true, notify);
		}
	}

	private boolean isConditionUsed(int code) {
		return usedConditions.containsKey(code);
	}

	public static float getLightMaxRange() {
		return lightMaxRange;
	}

	private void stopWifiScan(boolean restore) {
		// Stops WIFI-ENABLE (5) and WIFI-TIMEOUT (7), then resets the scan state before the lock
		// is released and wifi restored.
		stopTimer(5);
		stopTimer(7);
		wifiScanState = 0;
		releaseWifiLock();
		if (restore) {
			restoreWifiState();
		}
		onWifiScanStopped();
	}

	private boolean isMonitorRunning(int monitor) {
		return monitorRunning[monitor];
	}

	public static boolean isServiceActiveFor(MonitorService service) {
		return service.isServiceActive();
	}

	public static Map getCalendarStates() {
		return calendarStates;
	}

	private void restartMonitor(int monitor) {
		// A monitor that is running but no longer needed is stopped here rather than restarted.
		if (!isMonitorRunning(monitor)) {
			TaskerLog.warn("M", monitorNames[monitor] + ": monitor restart: not running");
		} else if (!monitorNeeded[monitor]) {
			stopMonitor(monitor);
			TaskerLog.debug("M", monitorNames[monitor] + ": monitor restart: not needed, stop");
		} else {
			if (monitor != 5) {
				TaskerLog.debug("M", monitorNames[monitor] + ": monitor re|start");
			}

			switch (monitor) {
				case 0:
					setAccelListening(true);
					break;
				case 1:
					startLocationUpdates("gps");
					startTimer(1);
					break;
				case 2:
					startLocationUpdates("network");
					startTimer(2);
					break;
				case 3:
					startTimer(3);
					// When no scan or wifi enable could be started, condition 170 is enabled
					// instead.
					if (!startWifiScan(wifiAutoEnable)) {
						setMonitorEnabled(170, true);
					}
					break;
				case 4:
					setTimeAlarm();
					break;
				case 5:
					// On SDK 4 and below, the known-app set is filled once, lazily, under
					// knownAppsLock. It is never reloaded while non-null.
					if (TaskerUtils.getSdkVersion() <= 4) {
						synchronized (knownAppsLock) {
							if (knownApps == null) {
								knownApps = new HashSet<>();
								if (AppSelectDialog.hasAppList(true)) {
									loadSelectedApps();
								} else {
									loadAllApps();
								}
							}
						}
					}
					startTimer(0);
					break;
				case 6:
					setCalendarMonitoring(true);
					break;
				case 7:
					setupWatchers();
					setWatchersActive(true);
					break;
				case 8:
					registerMediaButton(true);
					break;
				case 9:
					setCallLogObserver(true);
					break;
				case 10:
					startStopPhoneListener(true);
					break;
				// ACCESS (11) has no start or stop action. Only its running flag changes.
				case 11:
					break;
				case 12:
					setProximityListening(true);
					break;
				case 13:
					setLightListening(true);
					break;
				default:
					TaskerLog.error("M", "bad monitor: " + monitor);
					break;
			}
		}
	}

	public static void startScanFor(MonitorService service) {
		service.startScan();
	}

	private static void setWifiEnabledByUs(boolean value) {
		synchronized (wifiEnabledByUs) {
			wifiEnabledByUs = value;
		}
	}

	private void restart() {
		TaskerLog.debug("M", "-------RESTART --------");

		// Restart runs only when Task.getAgeInDays() is at most 30 or the "vdd" key exists in that
		// preference file. Otherwise only the log lines run.
		if (Task.getAgeInDays() <= 30L || getSharedPreferences("net.ixletro.android.tasker.statey", 0).contains("vdd")) {
			shutdownMonitors();
			initTimers();

			// The old matches and data are kept so the rebuilt service can delist and compare
			// against them after setupService.
			LinkedList oldMatches = this.activeMatches;
			TaskerData oldData = this.taskerData;
			this.taskerData = new TaskerData(this);
			locationManager = null;

			if (setupService(false)) {
				TaskerLog.debug("M", "match checks");
				runMatchChecks();
				TaskerLog.debug("M", "match check delist");
				delistMatches(oldMatches, oldData);
				TaskerLog.debug("M", "update mon");
				recomputeMonitors();
				compareMatches(this.taskerData.getProfileMatches(), oldMatches);
			}
			// Runs even when setupService fails.
			completeRestart();
		}

		TaskerLog.debug("M", "-------RESTART --------");
	}

	public static int getWifiScanState(MonitorService service) {
		return service.wifiScanState;
	}

	public static Map getCalendarAlarmInfo() {
		return calendarAlarmInfo;
	}

	private void startMonitor(int monitor) {
		// restartMonitor acts only on running monitors. The monitor is therefore marked active
		// before it is called.
		if (isMonitorRunning(monitor)) {
			TaskerLog.warn("M", monitorNames[monitor] + ": monitor start: already started");
		} else if (!monitorNeeded[monitor]) {
			TaskerLog.warn("M", monitorNames[monitor] + ": monitor start: ignore, not needed");
		} else {
			setMonitorActive(monitor, true);
			restartMonitor(monitor);
		}
	}

	// returns whether a scan (or the wifi enable before it) is under way
	private boolean startWifiScan(boolean allowEnable) {
		if (wifiManager == null) {
			TaskerLog.error("M", getString(R.string.err_no_wifi_manager));
		} else if (wifiScanState != 0) {
			TaskerLog.debug("M", "start wifi scan: already scanning");
		} else {
			int wifiState = wifiManager.getWifiState();

			int apState;
			if (TetheringHelper.isWifiApSupported(this)) {
				apState = WifiApHelper.getWifiApState(wifiManager);
			} else {
				apState = 1;
			}

			if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
				TaskerLog.debug("M", "startWifiScan: wifi state unknown, continuing anyway");
			}

			// leave wifi alone while a tether is enabled or being enabled
			if (apState != 2 && apState != 3) {
				if (wifiLock == null) {
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "Tasker.MonitorService");
				} else {
					TaskerLog.warn("M", "already had wifiLock...");
				}

				if (wifiLock == null) {
					TaskerLog.warn("M", "failed to acquire wifi lock");
				} else if (wifiLock.isHeld()) {
					TaskerLog.warn("M", "already held wifi lock");
				} else {
					// Not reference counted, so one release frees the lock however many acquire
					// calls came before.
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}

				if ((wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) && allowEnable) {
					boolean alreadyEnabling = wifiState == WifiManager.WIFI_STATE_ENABLING;

					// If wifi was already enabling, the service did not switch it on, so it is not
					// flagged as enabled by us. That flag is kept for the service's own switch-on
					// only.
					if (alreadyEnabling || wifiManager.setWifiEnabled(true)) {
						// State 1 defers the scan until the WIFI-ENABLE timer (5) or enable
						// completion takes over. The check below then skips the immediate
						// startScan.
						wifiScanState = 1;
						if (!alreadyEnabling) {
							setWifiEnabledByUs(true);
						}
						wifiEnableStartTime = System.currentTimeMillis();
						wifiEnableFinishTime = 0L;
						startTimer(5);
					} else {
						TaskerLog.warn("M", "failed to start wifi enable process");
					}
				}

				// This runs when wifi is already on, enabling was not allowed, or the enable
				// request failed. A failed enable leaves the state at 0, so the scan is tried at
				// once.
				if (wifiScanState != 1) {
					startScan();
				}
			} else {
				TaskerLog.debug("M", "skipping wifi enable, wifi tether enabl(ed|ing)");
			}
		}

		// True while waiting for wifi to come on. Otherwise false, even when startScan was called
		// directly.
		return wifiScanState != 0;
	}

	private void setupTimerHandler() {
		timerHandler = new TimerHandler(this);
	}

	private void stopMonitor(int monitor) {
		if (isMonitorRunning(monitor)) {
			TaskerLog.debug("M", monitorNames[monitor] + ": monitor stop");

			switch (monitor) {
				case 0:
					setAccelListening(false);
					break;
				case 1:
					stopLocationUpdates("gps");
					stopTimer(1);
					break;
				case 2:
					stopTimer(2);
					stopLocationUpdates("network");
					break;
				case 3:
					stopTimer(3);
					stopWifiScan(true);
					break;
				case 4:
					cancelTimeAlarm();
					break;
				case 5:
					stopTimer(0);
					break;
				case 6:
					setCalendarMonitoring(false);
					break;
				case 7:
					setWatchersActive(false);
					// Cleared so the next start rebuilds the list through setupWatchers.
					fileWatchers.clear();
					break;
				case 8:
					registerMediaButton(false);
					break;
				case 9:
					setCallLogObserver(false);
					break;
				case 10:
					startStopPhoneListener(false);
					break;
				case 11:
					break;
				case 12:
					setProximityListening(false);
					break;
				case 13:
					setLightListening(false);
					break;
				default:
					TaskerLog.error("M", "bad monitor: " + monitor);
					break;
			}

			// Marked inactive after the type-specific teardown. A monitor that is not running is
			// left untouched.
			setMonitorActive(monitor, false);
		}
	}

	public static void performCheckFor(MonitorService service) {
		service.performCheck();
	}

	private void setCalendarMonitoring(boolean onOff) {
		for (int source = 0; source < CalendarMonitor.getSourceCount(); source++) {
			// Sources without a monitor are skipped. Starting re-arms the alarm each time but
			// starts updates only if they are not already running.
			if (calendarMonitors[source] != null) {
				if (onOff) {
					TaskerLog.debug("M", "startCal: " + CalendarMonitor.getSourceName(source) + ": " + onOff);
					setCalendarAlarm(source);
					if (!calendarMonitors[source].isRunning()) {
						calendarMonitors[source].startUpdates(new CalendarObserverHandler(this, source), this);
					}
				} else {
					TaskerLog.debug("M", "stopCal: " + CalendarMonitor.getSourceName(source) + ": " + onOff);
					cancelCalAlarm(source);
					calendarMonitors[source].stopUpdates();
				}
			}
		}
	}

	public static String[] getTimerNames() {
		return timerNames;
	}

	public static long getWifiEnableStartTime() {
		return wifiEnableStartTime;
	}

	public static void restoreWifiStateFor(MonitorService service) {
		service.restoreWifiState();
	}

	private void checkMissedCalls(boolean notify) {
		// Newest first. Only missed calls still flagged new are collected.
		Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
		List numbers = new ArrayList<>();

		// A null cursor still records an empty number list.
		if (cursor == null) {
			TaskerLog.warn("M", "missedCallCheck: null cursor from CallLog");
		} else {
			int numberIndex = cursor.getColumnIndex("number");
			int typeIndex = cursor.getColumnIndex("type");
			int newIndex = cursor.getColumnIndex("new");
			int dateIndex = cursor.getColumnIndex("date");

			while (cursor.moveToNext()) {
				// missed calls not yet seen by the user
				if (cursor.getInt(typeIndex) == CallLog.Calls.MISSED_TYPE && cursor.getInt(newIndex) == 1) {
					String number = cursor.getString(numberIndex);
					numbers.add(number);
					if (notify) {
						long date = cursor.getLong(dateIndex);
						// Each entry is compared only with the date of the previous broadcast,
						// which is updated after every send.
						if (date != lastMissedCallDate) {
							Intent missedCallIntent = new Intent("net.ixletro.android.tasker.MCALLMYUM").putExtra("num", number);
							// From SDK 4 on, the broadcast is limited to this package.
							if (TaskerUtils.getSdkVersion() >= 4) {
								missedCallIntent.setPackage(getPackageName());
							}
							sendBroadcast(missedCallIntent);
							lastMissedCallDate = date;
						}
					}
				}
			}
			cursor.close();
		}

		setMonitorList(21, numbers, notify);
	}

	private boolean timeoutDeviceStates(int maxAge) {
		boolean timedOut = false;
		for (ObjectRef ref : (Collection<ObjectRef>) deviceStates.values()) {
			if (ref.isActive()) {
				int age = ref.getAge();
				// Strictly older than maxAge. Inactive refs are skipped. Returns true if any ref
				// expired.
				if (age > maxAge) {
					TaskerLog.debug("M", ref.getName() + ": timeout, age " + age + ">" + maxAge);
					timedOut = true;
					ref.expire();
				}
			}
		}
		return timedOut;
	}

	public static long getWifiEnableFinishTime() {
		return wifiEnableFinishTime;
	}

	public static void runDeferredUpdateFor(MonitorService service) {
		service.runDeferredUpdate();
	}

	private void setCallLogObserver(boolean start) {
		if (start) {
			if (callLogObserver == null) {
				// Content changes reach the handler after a 2000 ms delay. Descendant URIs of the
				// call log are observed too.
				callLogObserver = new DelayedContentObserver(getApplicationContext(), "CallLogObserver", 2000L, new CallLogHandler(this));
				contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
			} else {
				TaskerLog.warn("M", "CallLogObserver already started");
			}
		} else if (callLogObserver != null) {
			callLogObserver.cancel();
			contentResolver.unregisterContentObserver(callLogObserver);
			callLogObserver = null;
		}
	}

	public static int getWifiNetworkState() {
		return wifiNetworkState;
	}

	public static void resetLocationProvidersFor(MonitorService service) {
		service.resetLocationProviders();
	}
}
