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
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import unnamed.AppContext;
import unnamed.AppSelectDialog;
import unnamed.BluetoothReflect;
import unnamed.BluetoothDeviceReflect;
import unnamed.CalendarMonitor;
import unnamed.ComponentEntry;
import unnamed.DayContext;
import unnamed.EventContext;
import unnamed.EventSpecs;
import unnamed.GestureMatcher;
import unnamed.TaskerVariables;
import unnamed.LocationContext;
import unnamed.LocationUpdateListener;
import unnamed.MonitorHandler;
import unnamed.Mirror;
import unnamed.ServiceBinder;
import unnamed.ServiceWorkerThread;
import unnamed.SignatureChecker;
import unnamed.StateCatalog;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerProfile;
import unnamed.TaskerStateContext;
import unnamed.TaskerUtils;
import unnamed.TimeContext;
import android.media.AudioManager;
import android.os.Parcel;
import android.text.TextUtils;
import java.util.Calendar;
import java.util.Collections;
import unnamed.ContextStateComparator;
import unnamed.DelayedContentObserver;
import unnamed.Action;
import unnamed.Task;
import unnamed.WallpaperHelper;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.telephony.CellLocation;
import java.util.Collection;
import unnamed.TaskPriority;
import unnamed.DynamicReceiver;
import unnamed.BluetoothDeviceRecord;
import unnamed.WakeLockManager;
import unnamed.CalendarEntryFilter;
import android.hardware.SensorEvent;
import android.os.RemoteException;
import com.android.internal.telephony.ITelephony;
import unnamed.WimaxMirror;
import unnamed.TetheringHelper;
import unnamed.KeyguardUtil;
import unnamed.WifiApHelper;
import unnamed.BluetoothUtils;
import unnamed.RingtoneHelper;
import unnamed.DescendingLevelComparator;
import java.io.File;
import java.lang.reflect.Method;
import unnamed.WifiScanReceiver;
import unnamed.Watcher;
import unnamed.MediaButtonHelper;
import unnamed.PhoneStateListenerFactory;
import unnamed.ScreenStateHelper;
import android.location.LocationListener;
import android.widget.RemoteViews;
import java.util.Arrays;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.provider.CallLog;
import unnamed.LightSensorListener;
import unnamed.AccelerometerListener;
import unnamed.ProximityListener;
import unnamed.CalendarObserverHandler;
import unnamed.TimerHandler;
import unnamed.CallLogHandler;
import android.net.Uri;
import android.os.Parcelable;
import android.telephony.gsm.SmsMessage;
import android.view.KeyEvent;
import unnamed.WidgetLockerIntents;
import unnamed.OpenWatchButtonActions;
import unnamed.ServiceMessageHandler;
import unnamed.PrefKeys;
import unnamed.AlarmPackages;
import unnamed.ContactPicker;
import unnamed.KaloerClockIntents;
import unnamed.ActionSpecs;
import unnamed.Bootstrap;
public class MonitorService extends Service {


	private static long locationTimeout;
	private static long wifiTimeout;
    /**
     * Light and proximity ranges are seeded in initService from the stored floats lmi, lma, pmi
     * and pma. The minimum defaults to Float.MAX_VALUE and the maximum to Float.MIN_VALUE, and
     * both are updated through the static setters.
     */
    private static float lightMin;
    private static float proxMin;
    private static float lightMax;
    private static float proxMax;
    /**
     * Counts how often each mounted storage path has been seen, keyed by path; buildEventList
     * raises the count on each MEDIA_MOUNTED and passes it as the event's second argument.
     */
    private static Map cacheMap = new HashMap<>();

	// time zone seen at the last time change event
	private static String lastTimeZoneId = "";
	private static long lastChangeTime = -1;
	private static int lastIndex = -1;
	private static volatile int currentIndex = -1;
	private static volatile String currentText = null;
	private static String previousText = "";
	private static volatile int currentLevel = -1;
	private static volatile Map currentValues = new HashMap();
	private static long lastEventTime = -1;
	private static int lastEventId = -1;
    /**
     * Guards componentClass and componentPackage, so getComponentName reads a package and class
     * that updateCurrentNames wrote together.
     */
    private static final Object stateLock = new Object();
    private static volatile String componentClass = "";
    private static volatile String componentPackage = "";
    /**
     * Saved locations keyed by profile id; restoreLocations loads them from preferences and
     * updateLocationContexts feeds them to the matching location contexts.
     */
    private static Map fixedLocations = new HashMap<>();

    // location listeners keyed by provider name
    private static Map activeListeners = new HashMap();
    /**
     * Latest Bluetooth connect or disconnect record per device address; checkMatchStates turns the
     * active ones into the value list for state 3.
     */
    private static Map btDeviceEvents = new HashMap();

	// wifi was switched on by this service for a scan
	private static Boolean wifiEnabledByUs = false;
    /**
     * Most recent scan result per BSSID, while wifiSeenTimes holds the time each BSSID was last
     * seen. The two maps must carry the same keys, because checkMatchStates reads a timestamp for
     * every result and removes stale keys from both.
     */
    private static Map wifiScanResults = new HashMap();
    private static Map wifiSeenTimes = new HashMap();
	/**
	 * Indexed by setting code, gives the state code that setMonitorList rechecks. For example
	 * setting 20 maps to state 40, whose case in checkMatchStates reads mPending entry 20; setting
	 * 0 maps to -1.
	 */
	private static final int[] codePriorities = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105,
			105, 105, 105, 120, 40, 107, 145, 125, 103};
    /**
     * Timer names indexed by handler message type. timerPeriods holds the matching default delays
     * filled by initTimers, so index 7 is the wifi timeout that adjustWifiTimeout tunes.
     */
    private static final String[] timerNames = {"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE", "WIFI-ENABLE",
            "GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL"};

    private static final long timerPeriods[] = new long[timerNames.length];
    /**
     * Last activation time per profile id, in milliseconds. inCooldown and recomputeMonitors
     * measure cooldown from it, and checkInstantMonitors refuses a second instant activation
     * within 60000 ms.
     */
    private static Map activationTimes = new HashMap<>();
	/**
	 * Indexed like monitorActive and dependentFlags; restartMonitor shows what each index starts:
	 * 0 the accelerometer listener, 1 GPS and 2 network updates, 3 a wifi scan, 4 the time alarm,
	 * 5 the app timer, 6 calendar sources, 7 file watchers, 8 the media button receiver, 9 the
	 * call log observer, 10 the phone listener, 11 nothing, 12 proximity and 13 light.
	 */
	private static final String[] monitorNames = {"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "F-OBS",
			"MBUT", "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT"};
	/**
	 * Serialises the switch between present and absent handling in setUserPresent.
	 */
	private static final Object monitorLock = new Object();

    /**
     * Ids of the currently active profiles, rebuilt by refreshPendingEvents after every
     * refreshEvents and copied out by getRecentEventIds; every access synchronises on the list
     * itself.
     */
    private static LinkedList recentEventIds = new LinkedList();

	private static boolean screenOn = true;
    /**
     * Set to true by setScreenOn; tidyUp leaves location providers alone only when it is set and
     * the user is present.
     */
    private static boolean configChanged = false;
	// time until which the last wanted app is kept
	private static long freezeUntil = 0;
	/**
	 * Compiled in initService to match a colon and the rest of a process name, such as :remote;
	 * findWantedApp uses it to take the package part of a sub-process name.
	 */
	private static Pattern processNamePattern = null;
    private static long lastUpdateTime = 0L;

    // Static fields
    private static float sensorReadingX;
    private static float sensorReadingZ;
    private static int lastOrientation = -1;
    private static volatile int pendingCode = -1;
    private static volatile String pendingLabel = null;
    /**
     * Cell code from the last recordCellLocation call; it stays empty until a cell is recorded,
     * and state 7 then gets an empty value list.
     */
    private static String currentCellId = "";
    private static volatile Map sharedValues = new HashMap<>();
    /**
     * Held by startServiceIfEnabled around startService and by stopSelfSafely around stopSelf, so
     * a start and a stop cannot interleave.
     */
    private static final Object calendarLock = new Object();
    /**
     * Battery status from the previous BATTERY_CHANGED broadcast; event 205 is raised only when
     * the status changes to 5.
     */
    private static int lastState = -1;
    private static volatile int cellServiceState = -1;
    /**
     * Cell code published for monitor variable 4; recordCellLocation broadcasts the variable only
     * when the code differs.
     */
    private static volatile String variableCellId = null;
	private static float lightLevel;
	private static volatile int spacerTaskId = -1;
	private static String currentWifiId = "";
	private static volatile Map activeProfiles2 = new HashMap();
	private static int lastOrientationCode = -1;

	// per-monitor values, parallel to MONITOR_NAMES

	private static long sampleTime;

	private static float lastAccelX;
	private static float lastAccelY;
	private static float lastAccelZ;
	private static long currentExitTime = -1L;
	private static volatile Map activeProfileStates = new HashMap();
	private static final Object pendingScanLock = new Object();
    private static long scanTime;
    private static long prevTime = -1;
    private static int prevState = -1;
    private static String topClass = "";
    /**
     * Time-stamped history keyed by System.currentTimeMillis; addRecentApp adds cell codes here
     * and getRecentAppsList prints it sorted by time.
     */
    private static volatile Map recentEntries = new HashMap();

    private static Map pendingFlags = new HashMap();

	/**
	 * Stamped when startWifiScan begins enabling wifi; the finish time is reset to zero then and
	 * set from outside through setWifiEnableFinishTime.
	 */
	private static long wifiEnableStartTime;

	private static long wifiEnableFinishTime;

	// date of the last missed call that was broadcast
	private static long lastMissedCallDate = -1L;

	private static volatile int callState = -1;

	private static volatile String networkClass = null;

	private static volatile int wifiNetworkState = -1;

	private static volatile Map batteryState = new HashMap<>();

	private static int signalStrength = -1;

	private static volatile String roamingState = "";

	private static volatile String serviceState = "";

	private static Map lastValues = new HashMap<>();

	// user presence
	private static boolean userPresent = true;
	private static final String TAG = "M";

	private static final int N_DEPENDENT_SETTINGS = 14;
	
	/**
	 * Entries keyed by profile id; pruneVariables drops those whose profile has no location
	 * context or is no longer runnable.
	 */
	static private Map pendingVariables = new HashMap();

	private long scanStartTime;
	private long scanResultsTime;
    /**
     * Phone-state listen flags gathered by recomputeMonitors and passed to TelephonyManager.listen
     * when monitor 10 starts; bit 0x10 is read by isWifiFlagSet and marks cell-location interest.
     */
    private int listenEvents;
	private int accessTypes;
	/**
	 * True when some runnable profile's wifi state context has boolean argument 5 on;
	 * startWifiScan may then switch wifi on for a scan.
	 */
	private boolean wifiToggle;
	/**
	 * TimerHandler created by initTimers; each timer is a message whose what field is the timer
	 * index.
	 */
	private Handler handler;
	// profile ids with time or day contexts
	private Set timeProfileIds;
	// time contexts, keyed by profile id
	private Map timeContexts;
	// day contexts, keyed by profile id
	private Map dayContexts;
	// app contexts, keyed by profile id
	private Map appContexts;
    /**
     * Location contexts keyed by profile id; whether this map is empty decides if initService
     * fetches the location manager.
     */
    private Map locationRequests;
	// gesture matchers, keyed by profile id
	private Map gestureMatchers;
	// profile ids with event contexts, keyed by event code
	private Map eventProfiles;
	// profile ids with state contexts, keyed by state code
	private Map stateProfiles;
	private List activeItems;
	private LinkedList recentEvents;
	// wanted classes, keyed by package
	private Map packageClasses;
	private LinkedList pendingTasks;
    private List activeProfiles;
 // actions already registered

	private LinkedList mIntentQueue;
	private long lastSensorTime;
	private Resources resources;
	/**
	 * Main preference file, read for timer periods, sensor settings, the config file name and the
	 * notification icon.
	 */
	private SharedPreferences prefs;
    /**
     * Holds the profiles and tasks read by initService; restart swaps in a fresh instance and
     * keeps the old one only for delistMatches.
     */
    private TaskerData configStore;
	private long lastAppCheckTime;
	/**
	 * Whether the class set by the last setCurrentClass call was wanted by an app context; the
	 * freeze in findWantedApp holds only a wanted class.
	 */
	private boolean lastAppWanted = false;
	/**
	 * Class and package of the last app switch, set by setCurrentClass and reset when the app
	 * monitor stops.
	 */
	private String lastNewClass = null;
	private String lastNewPackage = "";
	/**
	 * Packages collected by the last findWantedApp pass that replaced this set; a package found
	 * here is counted without a new activity lookup.
	 */
	private Set seenPackages = null;
	/**
	 * Counts findWantedApp calls since the last app switch; setCurrentClass zeroes it and a value
	 * above 1 makes findWantedApp fall back to the launcher.
	 */
	private int appChecks = 0;
	/**
	 * Cleared when GPS updates start and read through getLastLocation; other classes set it
	 * through setLastLocation.
	 */
	private Location lastLocation = null;

	private PhoneStateListenerCommon phoneListener = null;
	private boolean phoneListening = false;
	private int listenFlags = 0;

	/**
	 * Receiver for scan-result broadcasts, registered while monitor 3 runs and unregistered when
	 * it stops.
	 */
	private BroadcastReceiver scanResultReceiver = null;
	private int wifiLockCount = 0;
	/**
	 * Scan-only wifi lock held while a scan runs; releaseWifiLock drops it when the scan stops.
	 */
	private WifiManager.WifiLock wifiLock = null;
    /**
     * monitorActive marks the monitors currently running and dependentFlags those
     * recomputeMonitors found needed; updateMonitors starts and stops monitors until the two
     * agree.
     */
    private boolean[] monitorActive = new boolean[14];
    private boolean[] dependentFlags = new boolean[14];

	/**
	 * One slot per calendar source, filled by initCalendarSources only for installed providers; a
	 * null slot means no source.
	 */
	private CalendarMonitor[] calendarMonitors = new CalendarMonitor[CalendarMonitor.getSourceCount()];
    private SensorEventListener accelListener = null;
	private SensorEventListener proximityListener = null;
	private SensorEventListener lightListener = null;
	private SensorManager sensorManager = null;
	private PackageManager packageManager = null;
	private ActivityManager activityManager = null;
	private AlarmManager alarmManager = null;
	private ContentResolver contentResolver = null;
	private LocationManager locationManager = null;
	private WifiManager wifiManager = null;
	private NotificationManager notificationManager = null;
	private Set neededVariables = null;
    /**
     * Pending intent and trigger time of the next time-context alarm, guarded by cooldownLock; a
     * zero time means none is set.
     */
    private PendingIntent timeAlarmIntent = null;
    private long timeAlarmTime = 0L;
    private Object cooldownLock = new Object();
	/**
	 * Alarm that wakes the service when the shortest cooldown ends, set by recomputeMonitors
	 * through scheduleCooldownAlarm.
	 */
	private PendingIntent cooldownIntent = null;
    /**
     * Per calendar source, the pending alarm intent and its time, guarded by alarmLock; a zero
     * time keeps refreshCalendarAlarm from re-arming it.
     */
    private PendingIntent[] calendarAlarmIntents = new PendingIntent[CalendarMonitor.getSourceCount()];
    private Object alarmLock = new Object();
    private long[] calendarAlarmTimes = new long[CalendarMonitor.getSourceCount()];
    /**
     * Repeating user-absent alarm, guarded by absentLock; startUserAbsentAlarm sets one only while
     * this is null.
     */
    private PendingIntent absentAlarmIntent = null;
    private Object absentLock = new Object();
	private Map oldValues = null;
	private Map newValues = null;
	private long lastTick = 0;
	private Sensor accelerometer = null;
	private Sensor proximitySensor = null;
	private Sensor lightSensor = null;
	private boolean sensorsActive = false;
	/**
	 * Class names that count as launchable apps for checkTopTaskClass; created lazily by
	 * restartMonitor under wantedLock and filled by loadLauncherClasses.
	 */
	private Set launcherClasses = null;
	private Object wantedLock = new Object();
	/**
	 * Worker thread, started by startWorkerThread only while the field is null; other classes
	 * replace or clear it through setWorkerThread.
	 */
	private Thread workerThread = null;
	/**
	 * Foreground notification built by setForegroundState; updateNotification does nothing while
	 * it is null.
	 */
	private Notification notification = null;
	private final IBinder binder = new ServiceBinder(this);
    /**
     * Profiles currently active, in activation order; refreshEvents moves profiles into and out of
     * it, and the notification text lists their names.
     */
    private LinkedList activeProfileList;
    /**
     * Every DynamicReceiver registered by registerFilter, so unregisterEventReceivers can
     * unregister them all; registeredActions holds their action names.
     */
    private LinkedList pendingEvents;
    private Set registeredActions;
    private long absentUpdateTime;
    /**
     * True while a user-absent cell check waits for a cell update; it counts as pending work in
     * hasPendingWork.
     */
    private boolean cellCheckActive = false;
    private int checkCount = 0;
    private DelayedContentObserver eventHandler = null;
    /**
     * Latest values per setting code, each a list of strings written by setMonitorList and read by
     * checkMatchStates; a list may be null when no value applies.
     */
    private Map mPending = new HashMap<>();
    /**
     * Restore counts per action code, parallel to savedPseudoSettings. Each active profile whose
     * entry task changes a setting adds one, and collectSavedSettings restores the setting when
     * its count falls to zero.
     */
    private Map savedSettingCounts = null;
    private int eventCount = 0;
    private int cellUpdateCount = 0;


	/**
	 * When GPS updates last started; startLocationUpdates does not restart GPS until nearly one
	 * GPS period has passed since then.
	 */
	private long lastCheckTime;


	// saved pseudo-setting values by action code

	private List fileWatchers = new ArrayList();

	private boolean started = false;
	private DelayedContentObserver contentObserver = null;

	// 0: not scanning, 1: waiting for wifi to be enabled
	private int wifiScanState = 0;

	private Object screenStateLock = new Object();

    private long lastAccelSampleTime;
    /**
     * Number of state codes in use at the last countStates call; handleMonitorChanges restarts
     * monitor 11 when it changes.
     */
    private int stateCount;
    /**
     * Accelerometer sample period in nanoseconds, from preference acMSr in milliseconds; the
     * default 300 ms gives 300000000 ns.
     */
    private long accelSamplePeriodNs;

    private boolean proximityContext = false;
    private int messageCount = 0;
    /**
     * Restore action per setting code, captured before a profile's entry task first changes that
     * setting.
     */
    private Map savedPseudoSettings = null;
    private long prevHistTime = 0L;

	private Map monitorData;

	private long accelStartTime;

	private long currentTime;

	private long gpsStartTime;

	private boolean initialised = false;

	private String apnName = null;

	private int retryCount = 0;

	private Location currentLocation = null;

	private DelayedContentObserver callLogObserver = null;

	/**
	 * Counter handed out by nextSequence, starting at 0.
	 */
	private int sequenceCounter = 0;

	private Map eventStates = new HashMap<>();

	private Set watchedApps = null;


	/**
	 * Set by the volume-update broadcast so the next system volume change broadcast is skipped
	 * once.
	 */
	private boolean volumeUpdatePending = false;

	/**
	 * Activation times are static, so ids whose profile is gone from the loaded config are
	 * dropped. They are collected first and removed afterwards, because removing from
	 * activationTimes while iterating its entrySet would throw ConcurrentModificationException.
	 */
	private void removeStaleActivations() {
		Set ins = new HashSet();
		for(Map.Entry entry : (Set<Map.Entry>) activationTimes.entrySet()) {
			int id = (Integer) entry.getKey();
			if(!configStore.profileExists(id))
				ins.add(id);
		}
		for(Integer id : (Set<Integer>) ins)
			activationTimes.remove(id);
	}

	/**
	 * Registers the dynamic receivers the loaded profiles need, in three phases: the actions of
	 * each state code for each profile, one receiver per profile for hidden event codes, and one
	 * shared priority-999 filter for screen, presence, shutdown, Bluetooth and variable-driven
	 * actions. It then decides for each event code whether its static receiver component is
	 * enabled. It reads stateProfiles, eventProfiles and neededVariables, so loadSubcontexts and
	 * rescanMonitorVars must run first.
	 */
	private void registerReceivers() {
		// register profile states
		String lastAction;
		for(Map.Entry en : (Set<Map.Entry>) stateProfiles.entrySet()) {
			List profIds = (List) en.getValue();
			int stateCode = (Integer) en.getKey();
			for(int i1=0; i1<profIds.size(); i1++) {
				int profileId = ((Integer)profIds.get(i1)).intValue();
				lastAction = null;
				// Two passes per profile: the state's main action, then its alternative.
				// lastAction holds the one just registered, so an alternative equal to the main
				// action is skipped.
				for(int i2=0; i2<2; i2++) {
					String stateAction = (i2 == 0) ?
						StateCatalog.getAction(stateCode) :
						StateCatalog.getAltAction(stateCode);
					if(stateAction != null) {
						// don't register the same action twice
						if(lastAction == null || !stateAction.equals(lastAction)) {
							IntentFilter filter = new IntentFilter();
							filter.addAction(stateAction);
							boolean in = false;
							// Only state 105 can get a once-only receiver: it does when one of the
							// profile's two state slots, types 4 and 5, holds code 105 with
							// boolean argument 3 set. The flag becomes registerFilter's onceOnly.
							if(stateCode == 105) {
								TaskerProfile prof = configStore.getProfileById(profileId);
								for(int i3 = 4; i3 <= 5; i3++)
									if(prof.hasContextType(i3)) {
										TaskerStateContext c =
											(TaskerStateContext)prof.findContextType(i3);
										if(c.getCode() == 105 && c.getBoolArg(3).isSet()) {
											in = true;
											break;
										}
									}
							}
							registerFilter(filter, in, profileId);
							lastAction = stateAction;
						}
					}
				}
			}
		}

		// register event contexts
		Set<Integer> bad = new HashSet<Integer>();
		Set<Integer> gd = new HashSet<Integer>();

		// Event codes whose static receiver component is switched at the end. gd collects the
		// hidden codes handled here by dynamic receivers, and bad the codes whose static component
		// must be enabled.
		Set<Integer> allCodes = EventSpecs.getEventCodesNotFlagged();

		for(Map.Entry en : (Set<Map.Entry>) eventProfiles.entrySet()) {
			int code = (Integer) en.getKey();

			// A hidden event gets a dynamic receiver for each profile that uses it; any other
			// event code goes into bad, so its static receiver component is enabled below.
			if(EventSpecs.isEventHidden(code)) {
				gd.add(code);
				List profIds = (List) en.getValue();
				for(int i1=0; i1<profIds.size(); i1++) {
					int profileId = ((Integer)profIds.get(i1)).intValue();
					EventContext ec =
						(EventContext)configStore.getProfileById(profileId).findContextType(6);
					registerEventReceiver(profileId, ec);
				}
				continue;
			}
			bad.add(code);
		}

		IntentFilter filter = new IntentFilter();

		// Each standard action joins the shared filter only when no hidden receiver already covers
		// the event code buildEventList makes from it: 1000 for USER_PRESENT, 413 for
		// ACTION_SHUTDOWN, 210 for SCREEN_OFF and 208 for SCREEN_ON.
		if(!gd.contains(1000))
			filter.addAction("android.intent.action.USER_PRESENT");

		if(TaskerUtils.getSdkVersion() >= 4 && !gd.contains(413))
			filter.addAction("android.intent.action.ACTION_SHUTDOWN");

		if(!gd.contains(210))
			filter.addAction("android.intent.action.SCREEN_OFF");

		if(!gd.contains(208))
			filter.addAction("android.intent.action.SCREEN_ON");

		// Bluetooth connection actions are needed only when a profile has state 3; buildEventList
		// passes them to handleBluetoothConnection, which records devices for that state.
		if(hasStateFor(3) && BluetoothDeviceReflect.isAvailable()) {
			filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
			filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
			filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
		}

		// The adapter state action serves both variable 2 and state 3: buildEventList broadcasts
		// the variable from it and expires device records when the adapter reaches state 10.
		if(BluetoothReflect.isAvailable() &&
			(neededVariables.contains(2) ||
			 hasStateFor(3))) {
			filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		}
		// Variable-driven actions: wifi state for variable 60, airplane mode for 0 and ringer mode
		// for 41; each handler in buildEventList rebroadcasts its variable.
		if(neededVariables.contains(60)) {
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		}
		if(neededVariables.contains(0)) {
			filter.addAction("android.intent.action.AIRPLANE_MODE");
		}
		if(neededVariables.contains(41)) {
			filter.addAction("android.media.RINGER_MODE_CHANGED");
		}

		// Any of the volume variables 52 to 58 adds both volume actions; the first makes
		// buildEventList skip the next system volume change.
		if(neededVariables.contains(52) ||
			neededVariables.contains(53) ||
			neededVariables.contains(54) ||
			neededVariables.contains(55) ||
			neededVariables.contains(56) ||
			neededVariables.contains(57) ||
			neededVariables.contains(58)) {
			filter.addAction("org.openintents.audio.action_volume_update");
			filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		}
		filter.setPriority(999);
		// The shared filter is registered only when at least one action was added, as a receiver
		// tied to no profile.
		if(filter.actionsIterator().hasNext())
			registerFilter(filter, false, -1);

		// Without a hidden receiver for event 134, which buildEventList makes from MEDIA_MOUNTED,
		// a shared receiver with a bare EventContext(134) and no profile is registered.
		if(!gd.contains(134))
			registerEventReceiver(-1, new EventContext(134));

		// The LongPressSearch component is enabled exactly when some profile has a hidden receiver
		// for event 216, the code buildEventList gives SEARCH_LONG_PRESS.
		TaskerUtils.setComponentEnabled(packageManager,
			LongPressSearch.class.getName(),
			gd.contains(216));

		// Code 6 joins the loop below so its component state is decided even when EventSpecs does
		// not list it.
		allCodes.add(6);

		// Needed monitor variables can force a static component on: an SMS-receive variable
		// enables code 7's component, and a signal variable enables code 6's unless a hidden
		// receiver already handles 6.
		for(Integer code : (Set<Integer>) TaskerVariables.getNeededMonitors()) {
			if(TaskerVariables.isSmsReceiveCode(code))
				bad.add(7);
			if(TaskerVariables.isSignalVariableCode(code) &&
				!gd.contains(6))
				bad.add(6);
		}

		// Each code's static receiver is enabled when it is in bad and disabled otherwise;
		// applySystemSetting leaves code 411 alone.
		for(int code : allCodes) {
			applySystemSetting(code, bad.contains(code));
		}

		registerNwinnyReceiver();
	}

	/**
	 * Asks which app came to the front: SDK 4 and below use checkTopTaskClass, later versions
	 * findWantedApp. A found class is queued as a 9997 intent and processed at once, which reaches
	 * onComponentStopped and updates the app contexts. A NullPointerException while checking is
	 * logged and treated as no change, giving false.
	 */
	private boolean checkNewApp() {
		String wantedClass = null;
		try {
			if(TaskerUtils.getSdkVersion() <= 4)
				wantedClass = checkTopTaskClass();
			else
				wantedClass = findWantedApp();
		} catch (NullPointerException e) {
			TaskerLog.error("M", "null pointer checking new app");
		}
		boolean containedWanted;
		if(wantedClass != null) {
			Intent intent = new Intent();
			intent.putExtra("eventType", 9997);
			intent.putExtra("cls", wantedClass);

			// The queue is locked as onStart locks it, so one thread at a time drains the inbox;
			// processInbox gets -1 because this is not a start command.
			synchronized(mIntentQueue) {
				mIntentQueue.add(intent);
				processInbox(-1);
				containedWanted = true;
			}
		} else
			containedWanted = false;
		return containedWanted;
	}

	/**
	 * Stops every present calendar source while monitor 6 runs, and reruns the instant time check
	 * while monitor 4 runs.
	 */
	private void checkMonitorStates() {
		if(isMonitorRunning(6)) {
			for(int profileId = 0;
					profileId < calendarMonitors.length;
					profileId++) {
				if(calendarMonitors[profileId] != null)
					stopCalendarMonitor(profileId);
			}
		}
		if(isMonitorRunning(4))
			runInstantCheck();
	}

	/**
	 * Files every context of every profile into the lookup maps by context type: 0 app, 1 time, 2
	 * day, 3 location, 6 event, 4 and 5 state. It only adds entries, so resetCollections must have
	 * emptied the maps first; an unknown type is logged and skipped.
	 */
	private void loadSubcontexts() {
		Set profIds = configStore.getProfileIds();
		for(Object obj : profIds) {
			Integer profileId = (Integer)obj;
			TaskerProfile prof = configStore.getProfileById(profileId.intValue());
			for(int i=0; i<prof.getContextCount(); i++) {
				switch(prof.getContextType(i)) {
					case 0:
					{
						AppContext ac = (AppContext)prof.getContext(i);
						appContexts.put(profileId, ac);

						// map each package to its wanted classes
						for(int ii=0; ii<ac.getCount(); ii++) {
							String pkg = ac.getPackageName(ii);
							Set classes;
							if(packageClasses.containsKey(pkg))
								classes = (Set)packageClasses.get(pkg);
							else {
								classes = new HashSet();
								packageClasses.put(pkg, classes);
							}
							classes.add(ac.getClassName(ii));
						}
					}
					break;

					case 1:
					{
						timeProfileIds.add(prof.getId());
						timeContexts.put(profileId, (TimeContext)prof.getContext(i));
					}
					break;

					case 2:
					{
						dayContexts.put(profileId, (DayContext)prof.getContext(i));
						timeProfileIds.add(profileId);
					}
					break;

					case 3:
					{
						locationRequests.put(profileId, (LocationContext)prof.getContext(i));
					}
					break;

					case 6:
					{
						EventContext ec = (EventContext)prof.getContext(i);
						int code = ec.getCode();
						List profIdList;
						// Event profile ids are appended without a duplicate check, unlike the
						// state lists below.
						if(!eventProfiles.containsKey(code)) {
							profIdList = new ArrayList();
							eventProfiles.put(code, profIdList);
						} else
							profIdList = (List)eventProfiles.get(code);
						profIdList.add(profileId);

						// create and cache matcher for gesture events
						if(code == 3000) {
							// Gesture matchers take preference accMR, default 3.5, and acrmd in
							// milliseconds multiplied to nanoseconds, so the default 1200 gives
							// 1200000000. A matcher marked invalid is not stored in
							// gestureMatchers.
							GestureMatcher g =
								new GestureMatcher(this, profileId,
									prefs.getFloat("accMR", 3.5f),
									prefs.getLong("acrmd", 1200) * 1000000,
									ec.getStringArg(0).getValue(),
									ec.getStringArg(1).getValue());
							if(!g.invalid)
								gestureMatchers.put(profileId, g);
						} else if(code == 3050) {
							// A variable-set event on a monitor variable adds that variable's
							// index to neededVariables, which registerReceivers reads when
							// choosing variable-driven actions.
							String varName = ec.getStringArg(0).getValue();
							if(TaskerVariables.isMonitorVariable(varName))
								neededVariables.add(TaskerVariables.indexOfVariable(varName));
						}
					}
					break;

					case 4:
					case 5:
					{
						TaskerStateContext tc = (TaskerStateContext)prof.getContext(i);
						int code = tc.getCode();
						List profIdList;
						// A profile can hold both state slots with the same code, so its id joins
						// the code's list only when not already there.
						if(!hasStateFor(code)) {
							profIdList = new ArrayList();
							stateProfiles.put(code, profIdList);
						} else
							profIdList = (List)stateProfiles.get(code);
						boolean in = false;
						for(Iterator profIdIter = profIdList.iterator(); profIdIter.hasNext(); ) {
							int listProfileId = ((Integer)profIdIter.next()).intValue();
							if(listProfileId == profileId) {
								in = true;
								break;
							}
						}
						if(!in) {
							profIdList.add(profileId);
						}

						// A variable-value state on a monitor variable needs that variable kept
						// current, as event 3050 does above.
						if(code == 165) {
							String varName = tc.getStringArg(0).getValue();
							if(TaskerVariables.isMonitorVariable(varName))
								neededVariables.add(TaskerVariables.indexOfVariable(varName));
						}
					}
					break;

					default: TaskerLog.error("M", "bad subcontext"); break;
				}
			}
		}

	}

	/**
	 * Looks through foreground processes for a package an app context wants and returns the newly
	 * current class. When no wanted class appears it may return the top class of an unwanted new
	 * app, or the launcher after a timeout, and it returns null when nothing changed. Each switch
	 * goes through setCurrentClass, which updates lastNewClass, lastNewPackage and appChecks.
	 */
	private String findWantedApp() {
		String pkg;
		// While ExecuteService reports its proxy running, the check is skipped and appChecks is
		// not advanced.
		if(ExecuteService.isProxyRunning()) {
			TaskerLog.debug("M", "exit, proxy running");
			pkg = null;
		} else {
			// packages seen in this check
			Set rp = new HashSet();

			long now = System.currentTimeMillis();
			TaskerLog.debug("M", "lastNewClass: " + lastNewClass +
				" checks ago: " + this.appChecks +
				" now " + now + " freeze " + freezeUntil);

			// rettaskClass is a newly matched wanted class, finalCheckClasses the running
			// activities fetched at most once per call, and unwantedPkg the last new package no
			// context wants.
			String rettaskClass = null;
			List<String> finalCheckClasses = null;
			String unwantedPkg = null;

			for(ActivityManager.RunningAppProcessInfo rap : activityManager.getRunningAppProcesses()) {
				// importanceReasonCode is read by reflection, giving 0 when the field is missing.
				int importanceReason = Mirror.getFieldInt(rap, "importanceReasonCode", 0);
				String proc = rap.processName;
				// Only foreground processes with an unknown importance reason count, leaving out
				// the system process, names containing Service and this app's own process.
				if(rap.pkgList == null) {
					TaskerLog.debug("M", rap.processName + ": empty package list");
				} else if(rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
				    importanceReason == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN &&
				 !proc.equals("system") &&
				 !proc.contains("Service") &&
				 !proc.equals(getPackageName())) {
					for(String checkPkg : rap.pkgList) {
						boolean procName = false;

						// A sub-process name such as com.example.app:remote replaces the package,
						// and the suffix is stripped again before looking up packageClasses,
						// giving com.example.app.
						if(processNamePattern.matcher(proc).find()) {
							TaskerLog.debug("M", "copy process name to package name");
							procName = true;
							checkPkg = proc;
						}

						// The contacts provider process is treated as the contacts app.
						if(checkPkg.equals("com.android.providers.contacts"))
							checkPkg = "com.android.contacts";

						// This package sets freezeUntil to now plus 1 and stays out of rp; since
						// the freeze test below compares with the same now, it holds the last
						// wanted app for this pass only.
						if(checkPkg.equals("com.google.android.radar")) {
							freezeUntil = now + 1;
						} else {
							// Returning to contacts during a call freezes the last wanted app for
							// 2000 ms and marks contacts as seen without a class lookup.
							if(checkPkg.equals("com.android.contacts")) {
								TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
								if(tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
									// returning to the dialler during a call
									freezeUntil = now + 2000;
									appChecks = 0;
									seenPackages.add(checkPkg);
									continue;
								}
							}
							TaskerLog.debug("M", "see: " + rap.processName +
								" / " + checkPkg +
								": " + " irc: " + importanceReason +
								" irpid " +
								Mirror.getFieldInt(rap, "importanceReasonPid", 0));

							boolean wantNewApp;
							// A package from seenPackages stays in rp without a fresh activity
							// lookup, so remaining in the foreground causes no new switch.
							if(seenPackages != null && seenPackages.contains(checkPkg)) {
								wantNewApp = true;
							} else {
								Set<String> wantingClasses = (Set<String>)packageClasses.get(procName ?
										processNamePattern.matcher(proc).replaceFirst("") :
										checkPkg);

								TaskerLog.debug("M", "new pkg :" + checkPkg +
									": wanted by: " +
									TaskerUtils.setToString(wantingClasses));

								// Top activities of up to three running tasks are fetched lazily,
								// once for the whole call.
								if(wantingClasses != null) {
									if(finalCheckClasses == null)
										finalCheckClasses = getRunningActivities();

									TaskerLog.debug("M", "running activities: " +
										TaskerUtils.listToString(finalCheckClasses));

									String taskClass = null;

									// look for an exact match
									for(String clas : finalCheckClasses)
										if(wantingClasses.contains(clas)) {
											taskClass = clas;
											break;
										}

									// With no exact match, a running activity counts when it
									// starts with the package name or with the package prefix of
									// any wanted class.
									boolean matchedPkg = false;

									if(taskClass == null) {
										flexSearch:
										for(String clas : finalCheckClasses) {
											// first try simple package match
											if(clas.startsWith(checkPkg)) {
												TaskerLog.debug("M", "starts with package");
												matchedPkg = true;
												break flexSearch;
											} else {
												// check for a prefix match with a wanted class
												for(String wc : wantingClasses) {
													String wcPrefix = TaskerUtils.getPackagePrefix(wc);
													if(wcPrefix != null && clas.startsWith(wcPrefix)) {
														TaskerLog.debug("M", "running activity " +
															clas + " starts with prefix (" +
															wcPrefix + ")" + " of running activity " +
															clas);
														matchedPkg = true;
														break flexSearch;
													}
												}
											}
										}
									}

									// A package-level match uses the first class the wanted set
									// yields; with several wanted classes the set's iteration
									// order picks one.
									if(taskClass == null && matchedPkg) {
										taskClass = wantingClasses.iterator().next();
										TaskerLog.debug("M", "no activity, but matched running package, use first wanted class");
									}
									TaskerLog.debug("M", "match activity: " + taskClass);
									// No class keeps the package out of rp; the same class as
									// before keeps it in rp with no switch; a different class
									// switches and is returned.
									if(taskClass == null)
										wantNewApp = false;
									else if(lastNewClass != null && taskClass.equals(lastNewClass))
										wantNewApp = true;
									else {
										setCurrentClass(checkPkg, taskClass, true, "wanted");
										rettaskClass = taskClass;
										wantNewApp = true;
									}
								} else {
									TaskerLog.debug("M", "it's a new app but unwanted");
									wantNewApp = true;
									unwantedPkg = checkPkg;
								}
							}
							if(wantNewApp)
								rp.add(checkPkg);
						}
					}
				}
			}

			// Inside the freeze window, with the last class wanted and no new wanted class found,
			// nothing changes.
			if(freezeUntil > now && lastAppWanted && rettaskClass == null) {
				TaskerLog.debug("M", "freeze last wanted app: " + lastNewPackage + " / " + lastNewClass);
				pkg = null;
			} else if(rettaskClass == null) {
				// While the last package is still in the foreground, new unwanted packages are
				// ignored.
				if(rp.contains(lastNewPackage)) {
					TaskerLog.debug("M", "still have app " + lastNewPackage + " in list, ignore new unwanted pkgs");
					pkg = null;
				} else {
					// This pass's package set replaces seenPackages only on the paths that may
					// switch.
					seenPackages = rp;

					// An unwanted new app switches to its top activity class, or to an empty
					// string when none of three running tasks belongs to it; the same class as
					// before gives null.
					if(unwantedPkg != null) {
						pkg = getTopActivityClass(unwantedPkg);

						if(lastNewClass == null || !lastNewClass.equals(pkg))
							setCurrentClass(unwantedPkg, pkg, false, "alt");
						else
							pkg = null;
					} else if(appChecks > 1) {
						// timeout on app management, assume launcher
						TaskerLog.debug("M", "app timeout, assume launcher");
						String launcherPkg;
						ResolveInfo ri = TaskerUtils.findLauncherInfo(packageManager);
						// Without launcher info the switch is to an empty package and class.
						if(ri == null) {
							TaskerLog.debug("M", "no launcher info");
							pkg = "";
							launcherPkg = "";
						} else {
							pkg = ri.activityInfo.name;
							launcherPkg = ri.activityInfo.packageName;
						}

						if(lastNewClass == null || !pkg.equals(lastNewClass))
							setCurrentClass(launcherPkg, pkg, false, "lastapp timeout");
						else
							pkg = null;
					} else
						pkg = null;
				}
			} else {
				// A newly wanted class is returned and this pass's packages become seenPackages.
				seenPackages = rp;
				pkg = rettaskClass;
			}

			appChecks++;
		}
		return pkg;
	}


	/**
	 * Class names of the top activities of up to three running tasks, skipping tasks without one;
	 * empty when getRunningTasks returns null.
	 */
	private List getRunningActivities() {
		List classes = new ArrayList();

		List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(3);
		if(recentTasks != null) {
			for(ActivityManager.RunningTaskInfo rti : recentTasks) {
				ComponentName cn = rti.topActivity;
				if(cn != null)
					classes.add(cn.getClassName());
			}
		}

		return classes;
	}

	/**
	 * Pre-SDK-5 check: it looks only at the first running task with a top activity and returns
	 * inside the loop. Contacts, calendar and music apps are folded into one fixed class each, so
	 * moving between their screens is no change. A class is returned only if it is in
	 * launcherClasses and differs from lastNewClass.
	 */
	private String checkTopTaskClass() {
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(3);
		if(taskList != null)
			for(int topTaskIndex = 0; topTaskIndex < taskList.size(); topTaskIndex++) {
				ComponentName topActivity = taskList.get(topTaskIndex).topActivity;
				if(topActivity != null) {
					String topClass = topActivity.getClassName();
					String pkg = topActivity.getPackageName();
					// treat these packages as a single class each
					if(pkg.equals("com.android.contacts")) {
						topClass = "com.android.contacts.DialtactsContactsEntryActivity";
					} else if(pkg.equals("com.android.calendar") || pkg.equals("com.google.android.calendar")) {
						topClass = "com.android.calendar.LaunchActivity";
					} else if(pkg.equals("com.android.music")) {
						topClass = "com.android.music.MusicBrowserActivity";
					}
					// launcherClasses is filled by loadLauncherClasses under the same lock.
					synchronized(wantedLock) {
						if(launcherClasses != null &&
							launcherClasses.contains(topClass) &&
							(lastNewClass == null || !lastNewClass.equals(topClass)))
							setCurrentClass(pkg, topClass, false, "pc");
						else
							topClass = null;
						return topClass;
					}
				}
			}
		return null;
	}

	/**
	 * Copies lastNewClass and lastNewPackage into the static pair under stateLock; setCurrentClass
	 * calls this before assigning, so the static pair holds the previous app, which it logs as
	 * LAST.
	 */
	private void updateCurrentNames() {
		synchronized (stateLock) {
			componentClass = lastNewClass == null ? "" : lastNewClass;
			componentPackage = lastNewPackage;
		}
	}

	/**
	 * Starts a worker thread only when none is held; setWorkerThread lets other classes clear or
	 * replace the reference.
	 */
	private void startWorkerThread() {
		if (workerThread == null) {
			MonitorHandler workerHandler = new MonitorHandler(this);
			workerThread = new ServiceWorkerThread(this, workerHandler);
			workerThread.start();
		}
	}

	/**
	 * Adds the class of each app in AppSelectDialog's list, except this app's own package, plus
	 * the launcher activity, to launcherClasses. Nothing is added unless SignatureChecker accepts
	 * the package manager, and the caller must have created launcherClasses.
	 */
	private void loadLauncherClasses() {
		if(SignatureChecker.isSignatureValid(packageManager)) {
			List appNames = AppSelectDialog.getAppList(this, packageManager, true);

			synchronized(wantedLock) {
				for(ComponentEntry ci : (List<ComponentEntry>) appNames)
					if(!ci.packageName.equals(TaskerUtils.getAppPackage()))
						launcherClasses.add(ci.className);

				String launcherClass = TaskerUtils.getLauncherActivityName(packageManager);
				if(launcherClass == null) {
					TaskerLog.error("M", "no launcher class found");
				} else {
					launcherClasses.add(launcherClass);
				}
			}
		}
	}

    /**
     * Migrates the old boolean preference ticn once: its value picks a drawable, which is saved
     * under ipn while ticn is removed. Later calls read ipn, defaulting to the small notify icon.
     */
    private int getNotificationIconResource() {
        int icon;
        if (prefs.contains("ticn")) {
            if (prefs.getBoolean("ticn", false)) {
                icon = R.drawable.icon_transparent;
            } else {
                icon = R.drawable.icon_perm_notify_small;
            }
            prefs.edit().remove("ticn").putInt("ipn", icon).commit();
        } else {
            icon = prefs.getInt("ipn", R.drawable.icon_perm_notify_small);
        }
        return icon;
    }

    // A restart's shut-down: initService registers the receivers that the new data needs anew.
    private void stopMonitors() {
        for (Map.Entry entry : (Set<Map.Entry>) timeContexts.entrySet()) {
            ((TimeContext) entry.getValue()).release();
        }
        for (Map.Entry entry : (Set<Map.Entry>) dayContexts.entrySet()) {
            ((DayContext) entry.getValue()).release();
        }
        unregisterEventReceivers();
    }

    /**
     * Unregisters every receiver registerFilter kept and clears both lists, so
     * registerNwinnyReceiver can register its action again.
     */
    private void unregisterEventReceivers() {
        TaskerLog.debug("M", "unreg receivers");
        for (int i2 = 0; i2 < pendingEvents.size(); i2++) {
            unregisterReceiver((BroadcastReceiver) pendingEvents.get(i2));
        }
        pendingEvents.clear();
        registeredActions.clear();
    }

    /**
     * Sets day contexts to now and updates every time context. For an anytime time context on a
     * runnable profile it tries instant activation unless the profile was activated within the
     * last 60000 ms, storing the activation time through CalendarMonitor.truncateSeconds. Each
     * anytime context is released after its check, runnable or not.
     */
    private void checkInstantMonitors() {
        TimeContext monitor;
        int profileId;
        TaskerProfile profile;
        for (Map.Entry entry : (Set<Map.Entry>) dayContexts.entrySet()) {
            ((DayContext) entry.getValue()).setToNow();
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) timeContexts.entrySet()) {
            monitor = (TimeContext) entry2.getValue();
            monitor.updateNow();
            if (monitor.isAnytime()) {
                profileId = ((Integer) entry2.getKey()).intValue();
                profile = configStore.getProfileById(profileId);
                if (profile.isRunnable()) {
                    if (!activationTimes.containsKey(profileId) || System.currentTimeMillis() - ((Long) activationTimes.get(profileId)) > 60000L) {
                        if (tryInstantActivation(profile)) {
                            activationTimes.put(profileId, CalendarMonitor.truncateSeconds(System.currentTimeMillis()));
                        }
                    } else {
                        TaskerLog.debug("M", "skip instant check, less than a minute since last");
                    }
                }
                monitor.release();
            }
        }
    }

    /**
     * Runs instant activations, refreshes the time and day profiles, then restarts monitor 4,
     * which reschedules the next time alarm when that monitor is running and needed.
     */
    private void runInstantCheck() {
        checkInstantMonitors();
        refreshEvents(timeProfileIds, null);
        restartMonitor(4);
    }

    private void restoreLocations() {
        SharedPreferences savedLocations = getSharedPreferences("net.ixletro.android.tasker.fixy", 0);
        SharedPreferences.Editor it = savedLocations.edit();
        for (Map.Entry next : savedLocations.getAll().entrySet()) {
            String key = (String) next.getKey();
            int id = new Integer(key).intValue();
            if (locationRequests.containsKey(id)) {
                if (!fixedLocations.containsKey(id)) {
                    String[] fields = ((String) next.getValue()).split("\n");
                    Location location = new Location(fields[3]);
                    location.setLatitude(new Double(fields[0]).doubleValue());
                    location.setLongitude(new Double(fields[1]).doubleValue());
                    location.setAccuracy(new Float(fields[2]).floatValue());
                    fixedLocations.put(id, location);
                }
            } else {
                it.remove(key);
            }
        }
        it.commit();
    }

    /**
     * Finds the earliest next time among time profiles and arms the time alarm for it.
     * earliestCheck starts at now plus 2 units of Calendar field 1, and each profile's next time
     * replaces it only if smaller, so next times 08:00 and 07:30 give 07:30. No alarm is set when
     * no profile was found, when WallpaperHelper.checkSupported() is false or when the time is
     * already past; refreshNextTime does the arming.
     */
    private void scheduleNextTimeAlarm() {
        cancelTimeAlarm();
        synchronized (cooldownLock) {
            Calendar earliestCheck = CalendarMonitor.now();
            earliestCheck.add(1, 2);
            boolean foundNext = false;
            Iterator intent = timeProfileIds.iterator();
            Calendar now = CalendarMonitor.now();
            while (intent.hasNext()) {
                int profileId = ((Integer) intent.next()).intValue();
                Calendar nextTime = TimeContext.nextCalendarTime(now, (TimeContext) timeContexts.get(Integer.valueOf(profileId)), 0, 0);
                if (nextTime.getTimeInMillis() >= earliestCheck.getTimeInMillis()) {
                    nextTime = earliestCheck;
                }
                earliestCheck = nextTime;
                foundNext = true;
            }
            if (!foundNext || !WallpaperHelper.checkSupported()) {
                TaskerLog.warn("M", "no next time found");
            } else if (earliestCheck.getTimeInMillis() - System.currentTimeMillis() < 0L) {
                TaskerLog.error("M", "bug: trying to set alarm in the past");
            } else {
                Intent inte = new Intent(this, ReceiverStaticInternal.class);
                inte.setAction("net.ixletro.android.tasker.ALARUM");
                timeAlarmIntent = PendingIntent.getBroadcast(this, 0, inte, 268435456);
                timeAlarmTime = earliestCheck.getTimeInMillis();
                TaskerLog.debug("M", "set next time: " + CalendarMonitor.formatTime(earliestCheck, true) + " " + CalendarMonitor.formatDate(this, earliestCheck));
                refreshNextTime();
            }
        }
    }

    /**
     * Re-arms the stored time alarm; rescheduleAlarms calls it on every user-absent update. A null
     * intent or zero time means nothing to arm.
     */
    private void refreshNextTime() {
        synchronized (cooldownLock) {
            if (timeAlarmIntent != null) {
                if (timeAlarmTime == 0L) {
                    TaskerLog.debug("M", "refresh next time: skipping, it's zero");
                } else {
                    TaskerLog.debug("M", "refresh next time: " + CalendarMonitor.formatTimeMillis(timeAlarmTime));
                    alarmManager.set(0, timeAlarmTime, timeAlarmIntent);
                }
            }
        }
    }

    /**
     * Clearing the intent lets startUserAbsentAlarm set a new repeating alarm later.
     */
    private void cancelAbsentAlarm() {
        synchronized (absentLock) {
            if (absentAlarmIntent != null) {
                TaskerLog.debug("M", "cancel user-absent updates");
                alarmManager.cancel(absentAlarmIntent);
                absentAlarmIntent = null;
            }
        }
    }

    /**
     * Resetting the time to 0 keeps refreshNextTime from re-arming a cancelled alarm.
     */
    private void cancelTimeAlarm() {
        synchronized (cooldownLock) {
            if (timeAlarmIntent != null) {
                TaskerLog.debug("M", "cancel time alarm");
                alarmManager.cancel(timeAlarmIntent);
                timeAlarmIntent = null;
                timeAlarmTime = 0L;
            }
        }
    }

    /**
     * A SecurityException on release is logged and the lock is dropped anyway, so the next scan
     * creates a fresh one.
     */
    private void releaseWifiLock() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (SecurityException se) {
                TaskerLog.warnException("M", "releaseWifiLock: " + se.toString(), se);
            }
            wifiLock = null;
        }
    }

    /**
     * Shuts down monitoring for destroy and shutdown: disables the static event receivers and the
     * internal receiver, re-enables the receivers that initService disabled, drops the scan
     * receiver and the cooldown and absent alarms, stops all 14 monitors, unregisters the dynamic
     * receivers and clears the calendar slots.
     */
    private void tidyUp() {
        TaskerLog.debug("M", "tidyup");
        disableKnownPackages();
        setReceiverEnabled(false);
        TaskerLog.debug("M", "rewrite rec");
        TaskerUtils.setReceiversEnabled(this, true);
        unregisterScanReceiver();
        cancelCooldownAlarm();
        cancelAbsentAlarm();
        // Location providers are left alone only when the config has changed and the user is
        // present.
        if (!configChanged || !userPresent) {
            TaskerLog.debug("M", "user-absent activities");
            resetLocationProviders();
        }
        TaskerLog.debug("M", "stop monitors");
        for (int i = 0; i < 14; i++) {
            stopMonitor(i);
        }
        unregisterEventReceivers();
        TaskerLog.debug("M", "destroy cals");
        clearSensorSlots();
        TaskerLog.debug("M", "tidy up done");
    }

    /**
     * Enables the car and desk dock activity components from the dock profiles' integer argument
     * 0: 0 enables both, 1 car and 2 desk. With no profile using state 80 both components are
     * disabled.
     */
    private void updateDockingDummies() {
        boolean carEnable = false;
        boolean deskEnable = false;
        if (hasStateFor(80)) {
            carEnable = false;
            deskEnable = false;
            Iterator it = ((List) stateProfiles.get(80)).iterator();
            while (it.hasNext()) {
                int profileId2 = ((Integer) it.next()).intValue();
                TaskerProfile p = configStore.getProfileById(profileId2);
                for (int ci = 4; ci <= 5; ci++) {
                    if (p.hasContextType(ci)) {
                        TaskerStateContext c = (TaskerStateContext) p.findContextType(ci);
                        if (c.getCode() == 80) {
                            switch (c.getIntArg(0).getValue()) {
                                case 0:
                                    carEnable = true;
                                    deskEnable = true;
                                    break;
                                case 1:
                                    carEnable = true;
                                    break;
                                case 2:
                                    deskEnable = true;
                                    break;
                                default:
                                    TaskerLog.error("M", "disableEnablessDockingDummies: bad val");
                                    break;
                            }
                        }
                    }
                }
            }
        }
        TaskerUtils.setComponentEnabled(packageManager, DockActivityDesk.class.getName(), deskEnable);
        TaskerUtils.setComponentEnabled(packageManager, DockActivityCar.class.getName(), carEnable);
    }

    /**
     * Re-arms the time alarm and each calendar source's alarm from their stored times, without
     * recomputing them.
     */
    private void rescheduleAlarms() {
        refreshNextTime();
        for (int k = 0; k < CalendarMonitor.getSourceCount(); k++) {
            refreshCalendarAlarm(k);
        }
    }

    /**
     * Bit 0x10 of listenEvents, which recomputeMonitors sets for cell-location interest;
     * listenEvents 0x11 gives true and 0x01 false.
     */
    private boolean isWifiFlagSet() {
        return (listenEvents & 0x10) > 0;
    }

    /**
     * Runs on each user-absent alarm, event 9999. It re-arms alarms, refreshes states other than
     * codes 170, 5, 3, 120, 107 and 7, restarts the cell check and the GPS and network updates as
     * the dependent flags ask, and checks wifi state 170 when wifi may be toggled or is on.
     * Afterwards it holds a wakelock while work is pending, or cancels the alarm once nothing
     * needs it.
     */
    private void userAbsentUpdate() {
        synchronized (absentLock) {
            TaskerLog.debug("M", "alarm ding: user-absent update (period " + absentPeriod() + "s)");
            rescheduleAlarms();
            // needUserAbsentAlarm(true) ignores the time and calendar monitors, whose alarms
            // rescheduleAlarms has just re-armed.
            if (needUserAbsentAlarm(true) && TaskerVariables.isSignatureValid(packageManager)) {
                // The app monitor's dependent flag starts the worker thread.
                if (dependentFlags[5]) {
                    startWorkerThread();
                }
                // States are refreshed and applied, skipping the listed codes; checkPhoneStates
                // also skips its cell read and its 120 reset because 7 and 120 are listed.
                refreshTimers(true, new int[]{
                        170,
                        5,
                        3,
                        120,
                        107,
                        7});
                // The cell check is restarted rather than left running, and only when
                // cell-location interest is set in listenEvents.
                stopUserAbsentCellCheck();
                if (isWifiFlagSet()) {
                    startUserAbsentCellCheck();
                }
                // Each provider is stopped and then started again to ask for a fresh location; GPS
                // needs dependent flag 1 and an enabled provider, network needs flag 2, an enabled
                // provider and a network.
                stopLocationUpdates("gps");
                if (dependentFlags[1] && locationManager.isProviderEnabled("gps")) {
                    startLocationUpdates("gps");
                }
                stopLocationUpdates("network");
                if (dependentFlags[2]) {
                    if (!locationManager.isProviderEnabled("network")) {
                        TaskerLog.debug("M", "skipping NET updates, provider disabled");
                    } else if (!TaskerUtils.hasNetwork(this, -1)) {
                        TaskerLog.debug("M", "skipping NET updates, no network");
                    } else {
                        startLocationUpdates("network");
                    }
                }
                if (wifiScanState != 0) {
                    startUserAbsentCellCheck();
                }
                // Wifi state 170 is checked now only when isGpsStale is false, meaning wifi may be
                // toggled or its state is 3 or 2.
                if (dependentFlags[3] && !isGpsStale(wifiToggle)) {
                    checkMatchStates(170, true);
                }
                if (needUserAbsentAlarm(true)) {
                    // Pending work needs the wakelock; if the USER-ABSENT-WAKE timer cannot be
                    // queued, providers are reset and this round ends early.
                    if (hasPendingWork() && !setUserAbsentWakelock(true)) {
                        TaskerLog.error("M", "couldn't acquire wakelock, stop user-absent checks for this time");
                        resetLocationProviders();
                    }
                } else if (!needUserAbsentAlarm(false)) {
                    cancelAbsentAlarm();
                }
            }
        }
    }

    /**
     * Static setters like this return the value they store, so callers can assign and use it in
     * one expression.
     */
    public static float setProximityMin(float value) {
        MonitorService.proxMin = value;
        return value;
    }

    // Index of the axis direction that dominates the reading (0..5), or -1 when none does.
    private int getOrientationCode(float azimuth, float pitch, float roll) {
        // Worked examples: (0, 0, 9.8) gives 0, since roll dominates positively with both other
        // axes under half of it; (0, -9.8, 0) gives 3; (3, 3, 3) gives -1, as no axis exceeds
        // twice the others.
        float absAzimuth = Math.abs(azimuth);
        float absPitch = Math.abs(pitch);
        float absRoll = Math.abs(roll);
        float halfAzimuth = absAzimuth / 2.0F;
        float halfPitch = absPitch / 2.0F;
        float halfRoll = absRoll / 2.0F;
        return azimuth + pitch < roll && roll > 0.0F && absAzimuth < halfRoll && absPitch < halfRoll ? 0
                : 0.0F - azimuth - pitch > roll && roll < 0.0F && absAzimuth < halfRoll && absPitch < halfRoll ? 1
                : azimuth + roll < pitch && pitch > 0.0F && absAzimuth < halfPitch && absRoll < halfPitch ? 2
                : 0.0F - azimuth - roll > pitch && pitch < 0.0F && absAzimuth < halfPitch && absRoll < halfPitch ? 3
                : pitch + roll < azimuth && azimuth > 0.0F && absPitch < halfAzimuth && absRoll < halfAzimuth ? 4
                : 0.0F - pitch - roll > azimuth && azimuth < 0.0F && absPitch < halfAzimuth && absRoll < halfAzimuth ? 5 : -1;
    }

    public static final int roundDownToElevenMultiple(int i) {
        // Integer division truncates toward zero, so 25 gives 22, 11 gives 11 and -5 gives 0.
        return (i / 11) * 11;
    }

    public static int orientationCodeOf(MonitorService service, float azimuth, float pitch, float roll) {
        return service.getOrientationCode(azimuth, pitch, roll);
    }

    public static long setLastEventTime(long time) {
        MonitorService.lastEventTime = time;
        return time;
    }

    public static long setAbsentUpdateTime(MonitorService service, long absentUpdateTime) {
        service.absentUpdateTime = absentUpdateTime;
        return absentUpdateTime;
    }

    public static ComponentName getComponentName() {
        ComponentName componentName = null;
        synchronized (stateLock) {
            // Null unless both names are non-empty, as after the app monitor stops and clears
            // them.
            if (!TextUtils.isEmpty(componentPackage) && !TextUtils.isEmpty(componentClass)) {
                componentName = new ComponentName(componentPackage, componentClass);
            }
        }

        return componentName;
    }

    public static Location setLastLocation(MonitorService service, Location location) {
        service.lastLocation = location;
        return location;
    }

    private Action copyVolumeState(int streamType, Action template) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            TaskerLog.error("M", getString(R.string.err_no_audio_manager));
            return null;
        }
        // The copy keeps the template's code and boolean arguments 1 and 2 and replaces argument 0
        // with the stream's current volume, so running it later sets that volume again.
        Action copy = new Action(template.getCode());
        copy.setArgNumber(0, audioManager.getStreamVolume(streamType));
        copy.setArgNumber(1, template.getBoolArg(1).getValue());
        copy.setArgNumber(2, template.getBoolArg(2).getValue());
        return copy;
    }

    private Task decrementProfileCounts(Task task, Set changedCodes) {
        // The returned task is always a fresh one from TaskerData.createTempMacro; it is never filled here.
        Task result = TaskerData.createTempMacro();
        // Each action whose code has a saved setting lowers that count by one and records the code
        // in changedCodes; collectSavedSettings restores a setting once its count is zero.
        for (int i = 0; i < task.getActionCount(); i++) {
            int code = task.getAction(i).getCode();
            if (savedSettingCounts.containsKey(code)) {
                int count = ((Integer) savedSettingCounts.get(code)).intValue() - 1;
                savedSettingCounts.put(code, count);
                if (changedCodes != null) {
                    changedCodes.add(code);
                }
            }
        }
        return result;
    }

    // Skips the leading fields of a marshalled alarm and reads its label.
    private String getLabelFromRawAlarm(byte[] rawByteArray) {
        String label = null;
        try {
            Parcel p = Parcel.obtain();
            p.unmarshall(rawByteArray, 0, rawByteArray.length);
            p.setDataPosition(0);
            p.readInt();
            p.readInt();
            p.readInt();
            p.readInt();
            p.readInt();
            p.readLong();

            p.readInt();
            label = p.readString();

            p.recycle();
        } catch (Exception e) {
            // Any failure is logged and leaves the label null; buildAlarmEvent then uses an empty
            // label.
            String info = "getLabelFromRawAlarm: " + e.toString();
            TaskerLog.error("M", info);
        }

        return label;
    }

    public static Thread setWorkerThread(MonitorService service, Thread thread) {
        service.workerThread = thread;
        return thread;
    }

    private List deactivateProfiles(TaskerData tasks, List queue, Set set, boolean removeOnly) {
        // Walks the queue from its end, so removing index i never shifts an entry still to be
        // visited. A profile stays when all contexts are marked and it is runnable; otherwise its
        // entry task's setting counts are lowered, it is removed, and its exit task is collected
        // with priority raised by 11, so profile priority 5 gives 16. A repeat-limited profile
        // rebuilds used macros and monitor variables unless removeOnly is set.
        List exitActions = new ArrayList();
        int queueSize = queue.size();
        for (int i = queueSize - 1; i >= 0; i--) {
            TaskerProfile profile = (TaskerProfile) queue.get(i);
            if (profile.allMarked() && profile.isRunnable()) {
                continue;
            }
            int mid0 = profile.getMid(0);
            if (mid0 != -1) {
                decrementProfileCounts(tasks.getMacroById(mid0), set);
            }
            queue.remove(i);
            TaskerLog.debug("M", "profile -> inactive: " + (profile.hasName() ? profile.getName() : profile.getId()));
            if (profile.hasMid(1)) {
                Task exitTask = tasks.getMacroById(profile.getMid(1));
                exitTask.setPriority(profile.getPriority() + 11);
                exitActions.add(exitTask);
                if (profile.consumeRepeat() && !removeOnly) {
                    configStore.rebuildUsedMacroIds(true);
                    broadcastActiveTaskNames();
                    rescanMonitorVars(true);
                }
            }
        }
        return exitActions;
    }

    private List collectExitActions(Set profileIds) {
        List exitTasks = new ArrayList();
        // For each profile still active, copies its entry task with priority raised by 33 and
        // passes the changed setting codes to filterActions; refreshEvents runs these in the same
        // batch as the exits.
        for (int i = 0; i < activeProfileList.size(); i++) {
            TaskerProfile p = (TaskerProfile) activeProfileList.get(i);
            int macroId = p.getMid(0);
            if (macroId != -1) {
                Task entryTask = configStore.getMacroById(macroId).copy();
                entryTask.setPriority(p.getPriority() + 33);
                entryTask.filterActions(profileIds);
                exitTasks.add(entryTask);
            }
        }
        return exitTasks;
    }

    private List activateProfiles(Set profileIds, List collectedExitActions, long currentTime) {
        // Without a set of profiles (a poll or the cooldown alarm), every profile is checked.
        Iterator it = (profileIds == null ? configStore.getProfileIds() : profileIds).iterator();
        // Candidates must be runnable, fully marked, not cooling down and not already active, and
        // are then ordered by ContextStateComparator.
        List sortedProfiles = new ArrayList();
        while (it.hasNext()) {
            TaskerProfile p = configStore.getProfileById(((Integer) it.next()).intValue());
            if (isActivatable(p)) {
                sortedProfiles.add(p);
            }
        }
        List activeTasks = new ArrayList();
        Collections.sort(sortedProfiles, new ContextStateComparator(this));
        for (int j = 0; j < sortedProfiles.size(); j++) {
            TaskerProfile p2 = (TaskerProfile) sortedProfiles.get(j);
            // Profiles listed in collectedExitActions join the active list silently, with no
            // activation stamp, log or entry task; refreshEvents passes its activateList here.
            boolean hasGoodExits = collectedExitActions != null && containsTaskId(p2, collectedExitActions);
            if (!hasGoodExits) {
                activationTimes.put(p2.getId(), currentTime);
            }
            activeProfileList.add(p2);
            if (!hasGoodExits) {
                TaskerLog.debug("M", "profile -> active: " + (p2.hasName() ? p2.getName() : p2.getId()));
                int mid = p2.getMid(0);
                if (mid != -1) {
                    Task entryTask = configStore.getMacroById(mid);
                    entryTask.setPriority(p2.getPriority() + 0);
                    // Current setting values are saved before the entry task runs, so
                    // collectSavedSettings can put them back once no active profile still counts
                    // on them.
                    saveSettings(configStore.getMacroById(mid));
                    // A profile with an app context runs a copy of its entry task with flag 1 set;
                    // others run the task object from the config.
                    if (p2.hasContextType(0)) {
                        Task instantTask = entryTask.copy();
                        instantTask.setFlag(1, true);
                        activeTasks.add(instantTask);
                    } else {
                        activeTasks.add(entryTask);
                    }
                }
                // A repeat-limited profile without an exit task rebuilds the used macro ids.
                if (!p2.hasMid(1) && p2.consumeRepeat()) {
                    configStore.rebuildUsedMacroIds(false);
                }
            }
        }
        return activeTasks;
    }

    /**
     * Stored as a one-element string list, so 80 becomes [80] as text.
     */
    private void setIntSetting(int settingVarCode, int value, boolean enable) {
        setStringSetting(settingVarCode, Integer.toString(value), enable);
    }

    /**
     * Arms the alarm for one calendar source at alarmtime. A time already past is logged and
     * stored as 0 with no alarm. The request code equals the source index, so each source has its
     * own PendingIntent and cancelling one leaves the others.
     */
    private void scheduleCalendarAlarm(int calendarSource, long alarmtime) {
        cancelCalAlarm(calendarSource);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarmtime);
        TaskerLog.debug("M", "nextcal: " + CalendarMonitor.getSourceName(calendarSource) + ": " + CalendarMonitor.formatTime(c, true) + " " + CalendarMonitor.formatDate(this, c));
        long diff = alarmtime - System.currentTimeMillis();
        if (diff < 0L) {
            TaskerLog.error("M", "bug: trying to set cal alarm in the past, diff " + diff);
            calendarAlarmTimes[calendarSource] = 0L;
            return;
        }

        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.CALARUM");
        intent.putExtra("csrc", calendarSource);
        calendarAlarmIntents[calendarSource] = PendingIntent.getBroadcast(this, calendarSource, intent, 268435456);
        calendarAlarmTimes[calendarSource] = alarmtime;
        refreshCalendarAlarm(calendarSource);
    }

    private void registerEventReceiver(int profileId, EventContext evt) {
        int code = evt.getCode();
        // Only events EventSpecs marks sticky can be once-only, and then only with the context's
        // abort flag.
        boolean sticky = EventSpecs.isEventSticky(code) ? evt.isAbort() : false;

        // The filter priority comes from the event_priority_values resource, indexed by the
        // context's priority.
        int prioFilter = resources.getIntArray(R.array.event_priority_values)[evt.getPriority()];
        IntentFilter intent = new IntentFilter();
        for (String action : EventSpecs.getEventDataNames(evt)) {
            if (action != null) {
                intent.addAction(action);
            }
        }

        intent.setPriority(prioFilter);
        String scheme = EventSpecs.getEventDataScheme(code);
        if (scheme != null) {
            intent.addDataScheme(scheme);
        }

        registerFilter(intent, sticky, profileId);
    }

    private void saveLocation(int code, String provider, float accuracy, double latitude, double longitude) {
        SharedPreferences savedLocations = getSharedPreferences("net.ixletro.android.tasker.fixy", 0);
        SharedPreferences.Editor it = savedLocations.edit();
        String key = Integer.toString(code);
        // Four lines in the order restoreLocations reads: latitude, longitude, accuracy and
        // provider; commit writes synchronously.
        it.putString(key,
                latitude + "\n" +
                        longitude + "\n" +
                        accuracy + "\n" +
                        provider);
        it.commit();
    }

    private void setStringSetting(int settingVar, String value, boolean enable) {
        List values = new ArrayList();
        values.add(value);
        setMonitorList(settingVar, values, enable);
    }

    // Stores the values joined by commas and signals a change only when the stored text differs.
    private void storeJoinedValues(int varCode, List values) {
        // Example: [Home, Car] joins to Home,Car; an empty list gives an empty string, which is
        // compared and stored like any other value.
        StringBuilder builder = new StringBuilder();
        for (String value : (List<String>) values) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(value);
        }
        String joined = builder.toString();
        String varName = TaskerVariables.getVariableName(varCode);
        if (!TaskerVariables.getStoredVariable(this, varName).equals(joined)) {
            TaskerVariables.setVariable(this, varCode, joined);
            TaskerVariables.broadcastSetVariableName(this, varName);
        }
    }

    private void setMonitorList(int i, List list, boolean z) {
        // Stores the list even when it is null, then rechecks the state code mapped by
        // codePriorities when the flag is set. Example: setIntSetting(11, 80, true) stores [80]
        // under 11 and checks state 140, whose case reads entry 11.
        mPending.put(i, list);
        if (z) {
            checkMatchStates(codePriorities[i], z);
        }
    }

    private void checkMatchStates(int code, boolean refresh) {
        checkMatchStates(code, (int[]) null, refresh);
    }

    private void setBooleanSetting(int settingVar, boolean value, boolean enable) {
        setStringSetting(settingVar, Boolean.toString(value), enable);
    }

    /**
     * Evaluates state contexts against current readings. The codes handled are every code in
     * stateProfiles for -1, or the one code given, minus those in ignore. For each of the two
     * state slots, types 4 and 5, it builds Bluetooth, calendar and wifi inputs and takes the
     * others from mPending, then calls checkMatch on each context with that code; profiles for
     * which checkMatch returns true are refreshed when refresh is set.
     */
    private void checkMatchStates(int requestedCode, int[] ignore, boolean refresh) {
        int curCode;
        Set toHandle = new HashSet();
        Set handleCodes = new HashSet();
        if (requestedCode == -1) {
            for (Object codeObj : stateProfiles.keySet()) {
                handleCodes.add(codeObj);
            }
        } else {
            handleCodes.add(Integer.valueOf(requestedCode));
        }
        if (ignore != null) {
            for (int i = 0; i < ignore.length; i++) {
                handleCodes.remove(ignore[i]);
            }
        }
        String codeString = "";
        // Labels are logged only for fewer than five codes.
        if (handleCodes.size() < 5) {
            for (Object codeObj : handleCodes) {
                codeString = codeString + " " + StateCatalog.getLabel(((Integer) codeObj).intValue());
            }
        }
        TaskerLog.debug("M", "checkMatchStates: " + requestedCode + ": handleChanges: " + refresh + " handle: " + codeString);
        for (int pass = 4; pass <= 5; pass++) {
            List activeBtDevices = null;
            // Bluetooth state 3 gets the keys of device records that are still active.
            if (handleCodes.contains(3)) {
                activeBtDevices = new ArrayList();
                for (BluetoothDeviceRecord ref : (Collection<BluetoothDeviceRecord>) btDeviceEvents.values()) {
                    if (ref.isActive()) {
                        TaskerLog.debug("M", "cms: con: " + ref.describe() + " age " + ref.elapsedSeconds() + "s");
                        activeBtDevices.add(ref.key());
                    }
                }
            }
            boolean[][] calendarMatches = new boolean[CalendarMonitor.getSourceCount()][];
            if (handleCodes.contains(5)) {
                TaskerLog.debug("M", "monitoring");
                List calendarProfileIds = (List) stateProfiles.get(5);
                // calendarArgs is indexed like the state-5 profile list, with null for profiles
                // whose slot in this pass holds no calendar context; each source's result array is
                // read at the same index.
                CalendarEntryFilter[] calendarArgs = new CalendarEntryFilter[calendarProfileIds.size()];
                boolean anyCalendarEvent = false;
                for (int i2 = 0; i2 < calendarArgs.length; i2++) {
                    calendarArgs[i2] = null;
                    TaskerProfile profile = configStore.getProfileById(((Integer) calendarProfileIds.get(i2)).intValue());
                    if (profile.hasContextType(pass)) {
                        TaskerStateContext context = (TaskerStateContext) profile.findContextType(pass);
                        if (context.getCode() == 5) {
                            calendarArgs[i2] = new CalendarEntryFilter(context.getArgText(this, 0), context.getArgText(this, 1), context.getArgText(this, 2), context.getIntArg(3).getValue(), context.getArgText(this, 4));
                            anyCalendarEvent = true;
                        }
                    }
                }
                if (anyCalendarEvent) {
                    TaskerLog.debug("M", "have match");
                    for (int i3 = 0; i3 < calendarMonitors.length; i3++) {
                        // A missing source leaves its row null, and an exception while checking is
                        // logged and also leaves it null.
                        if (calendarMonitors[i3] == null) {
                            TaskerLog.debug("M", "no cals " + i3);
                            calendarMatches[i3] = null;
                        } else {
                            try {
                                calendarMatches[i3] = calendarMonitors[i3].checkCurrentEvents(this, calendarArgs);
                                TaskerLog.debug("M", "cal check finished");
                            } catch (Exception ex) {
                                TaskerLog.exception("M", "checking current events", ex);
                            }
                        }
                    }
                }
            }
            boolean[] wifiMatch = null;
            if (handleCodes.contains(170) && stateProfiles.containsKey(170)) {
                // The scan interval is used while the user is present; otherwise the location
                // delay is used.
                long intervalMs = userPresent ? getWifiScanIntervalMs() : getLocationDelayMs();
                // Entries older than twice the interval less 7 seconds expire. With the 120000 ms
                // scan interval maxAgeSec is 120 and the cutoff 233 s; with the 600000 ms location
                // delay it is 1193 s.
                long maxAgeSec = intervalMs / 1000;
                long cutoffSec = maxAgeSec + (maxAgeSec - 7);
                List wifiProfileIds = (List) stateProfiles.get(170);
                // wifiMatches is parallel to the state-170 profile list and is read by the same
                // index in the switch below.
                boolean[] wifiMatches = new boolean[wifiProfileIds.size()];
                // Stale BSSIDs are only gathered during the loop and removed after it.
                List keysToExpire = new ArrayList();
                long nowMs = System.currentTimeMillis();
                for (int i4 = 0; i4 < wifiProfileIds.size(); i4++) {
                    int profileId = ((Integer) wifiProfileIds.get(i4)).intValue();
                    TaskerProfile profile2 = configStore.getProfileById(profileId);
                    wifiMatches[i4] = false;
                    if (profile2.hasContextType(pass)) {
                        TaskerStateContext context2 = (TaskerStateContext) profile2.findContextType(pass);
                        if (context2.getCode() != 170) {
                            continue;
                        } else {
                            int wifiState = wifiManager.getWifiState();
                            // Before any scan has come in, an inverted Wi-Fi context is treated as
                            // matched when Wi-Fi may be toggled or is enabled (3) or enabling (2).
                            // The cache is not consulted in that case.
                            if (cellUpdateCount == 0 && context2.isInverted() && (wifiToggle || wifiState == 3 || wifiState == 2)) {
                                wifiMatches[i4] = true;
                            } else {
                                for (Map.Entry entry : (Set<Map.Entry>) wifiScanResults.entrySet()) {
                                    String bssid = (String) entry.getKey();
                                    // Every BSSID in wifiScanResults must also have a timestamp in
                                    // wifiSeenTimes; the value is unboxed here with no null
                                    // check. Stale keys are only collected at this point, because
                                    // removing them while iterating entrySet would throw
                                    // ConcurrentModificationException.
                                    if (((nowMs - ((Long) wifiSeenTimes.get(bssid)).longValue()) / 1000) > cutoffSec) {
                                        keysToExpire.add(bssid);
                                    } else {
                                        ScanResult scanResult = (ScanResult) entry.getValue();
                                        boolean matched = true;
                                        // Context arguments 0 to 2 are matched with
                                        // TaskerUtils.matchesPath against SSID, BSSID and
                                        // capabilities, an empty argument matching anything. The
                                        // signal level on a 10-step scale must then reach argument
                                        // 3 unless signal is ignored, and a non-zero argument 4
                                        // must equal the channel.
                                        String[] scanFields = new String[]{scanResult.SSID, scanResult.BSSID, scanResult.capabilities};
                                        for (int fieldIndex = 0; fieldIndex < 3; fieldIndex++) {
                                            String want = context2.getArgText(this, fieldIndex);
                                            if (want.length() > 0 && !TaskerUtils.matchesPath(want, scanFields[fieldIndex])) {
                                                matched = false;
                                                break;
                                            }
                                        }
                                        if (matched && !context2.isSignalIgnored() && WifiManager.calculateSignalLevel(scanResult.level, 10) < context2.getIntArg(3).getValue()) {
                                            matched = false;
                                        }
                                        if (matched) {
                                            int wantFreq = context2.getIntArg(4).getValue();
                                            if (wantFreq != 0 && TaskerUtils.frequencyToChannel(scanResult.frequency) != wantFreq) {
                                                matched = false;
                                            }
                                        }
                                        if (matched) {
                                            wifiMatches[i4] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (Object keyObj : keysToExpire) {
                    wifiScanResults.remove((String) keyObj);
                    wifiSeenTimes.remove((String) keyObj);
                }
                wifiMatch = wifiMatches;
            }
            for (Object codeObj2 : handleCodes) {
                curCode = ((Integer) codeObj2).intValue();
                if (hasStateFor(curCode)) {
                    List profileIds2 = (List) stateProfiles.get(curCode);
                    for (int i5 = 0; i5 < profileIds2.size(); i5++) {
                        int profileId2 = ((Integer) profileIds2.get(i5)).intValue();
                        TaskerProfile profile3 = configStore.getProfileById(profileId2);
                        if (profile3.hasContextType(pass)) {
                            TaskerStateContext context3 = (TaskerStateContext) profile3.findContextType(pass);
                            int contextCode = context3.getCode();
                            if (contextCode == curCode) {
                                List values;
                                List transitions;
                                // Maps each state code to its inputs; most take values, and some
                                // transitions, from mPending under the setting codes
                                // codePriorities maps back to that state, for example state 10
                                // reads values from 9 and transitions from 10.
                                switch (contextCode) {
                                    case 3:
                                        values = activeBtDevices;
                                        transitions = null;
                                        break;
                                    case 5:
                                        values = new ArrayList();
                                        boolean calendarMatched = false;
                                        for (int calIndex = 0; calIndex < CalendarMonitor.getSourceCount(); calIndex++) {
                                            if (calendarMatched || (calendarMatches[calIndex] != null && calendarMatches[calIndex][i5])) {
                                                calendarMatched = true;
                                            } else {
                                                calendarMatched = false;
                                            }
                                        }
                                        values.add(String.valueOf(calendarMatched));
                                        transitions = null;
                                        break;
                                    // An empty list means no cell has been recorded yet.
                                    case 7:
                                        values = new ArrayList();
                                        if (currentCellId.length() > 0) {
                                            values.add(currentCellId);
                                            transitions = null;
                                            break;
                                        }
                                        transitions = null;
                                        break;
                                    case 10:
                                        values = (List) mPending.get(9);
                                        transitions = (List) mPending.get(10);
                                        break;
                                    case 30:
                                        values = (List) mPending.get(3);
                                        transitions = (List) mPending.get(2);
                                        break;
                                    case 40:
                                        values = (List) mPending.get(20);
                                        transitions = null;
                                        break;
                                    case 50:
                                        values = (List) mPending.get(8);
                                        transitions = null;
                                        break;
                                    case 80:
                                        values = (List) mPending.get(6);
                                        transitions = (List) mPending.get(7);
                                        break;
                                    case 100:
                                        values = (List) mPending.get(5);
                                        transitions = null;
                                        break;
                                    case 103:
                                        values = (List) mPending.get(24);
                                        transitions = null;
                                        break;
                                    // Six button counts in the order 13, 14, 15, 17, 16, 18;
                                    // onCreate stores 0 under 13 to 18, so each list has a first
                                    // element.
                                    case 105:
                                        List inputValues = new ArrayList();
                                        inputValues.add(((List) mPending.get(13)).get(0));
                                        inputValues.add(((List) mPending.get(14)).get(0));
                                        inputValues.add(((List) mPending.get(15)).get(0));
                                        inputValues.add(((List) mPending.get(17)).get(0));
                                        inputValues.add(((List) mPending.get(16)).get(0));
                                        inputValues.add(((List) mPending.get(18)).get(0));
                                        transitions = null;
                                        values = inputValues;
                                        break;
                                    case 107:
                                        values = (List) mPending.get(21);
                                        transitions = null;
                                        break;
                                    case 110:
                                        values = (List) mPending.get(1);
                                        transitions = null;
                                        break;
                                    case 120:
                                        values = (List) mPending.get(19);
                                        transitions = null;
                                        break;
                                    case 125:
                                        values = (List) mPending.get(23);
                                        transitions = null;
                                        break;
                                    case 140:
                                        values = (List) mPending.get(11);
                                        transitions = null;
                                        break;
                                    case 145:
                                        values = (List) mPending.get(22);
                                        transitions = null;
                                        break;
                                    case 150:
                                        values = (List) mPending.get(4);
                                        transitions = null;
                                        break;
                                    case 160:
                                        values = (List) mPending.get(12);
                                        transitions = null;
                                        break;
                                    // Values are the variable's current value and the comparison
                                    // value. Operators 9 and 10 use evaluateVariable; otherwise a
                                    // missing value defaults to 0 for numeric operators and to an
                                    // empty string for others. Unary operators get null as the
                                    // second value.
                                    case 165:
                                        values = new ArrayList();
                                        int varCode = context3.getIntArg(1).getValue();
                                        boolean isNumeric = TaskerUtils.isNumericOperator(varCode);
                                        boolean singleValue = !TaskerUtils.isUnaryOp(varCode);
                                        String varName = context3.getStringArg(0).getValue();
                                        if (varCode == 9 || varCode == 10) {
                                            values.add(String.valueOf(TaskerVariables.evaluateVariable(this, varName)));
                                        } else {
                                            values.add(TaskerVariables.computeVariableValue(this, varName, isNumeric ? "0" : ""));
                                        }
                                        if (singleValue) {
                                            values.add(TaskerVariables.replaceVariables(this, context3.getArgText(this, 2), isNumeric));
                                            transitions = null;
                                            break;
                                        } else {
                                            values.add(null);
                                            transitions = null;
                                            break;
                                        }
                                    // The wifi match computed above for this profile's index;
                                    // handleCodes holds 170 here, so wifiMatch was filled.
                                    case 170:
                                        values = new ArrayList();
                                        values.add(Boolean.toString(wifiMatch[i5]));
                                        transitions = null;
                                        break;
                                    default:
                                        TaskerLog.error("M", "checkMatchStates: unknown code: " + contextCode);
                                        values = null;
                                        transitions = null;
                                        break;
                                }
                                if (context3.checkMatch(this, values, transitions)) {
                                    toHandle.add(profile3.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Profiles are refreshed once for both passes, and only when at least one matched.
        if (refresh && toHandle.size() > 0) {
            refreshEvents(toHandle, null);
        }
    }

    private static void stopSelfSafely(Service service) {
        // stopSelf and startService share calendarLock, and the M wakelock taken for a start is
        // released here too.
        synchronized (calendarLock) {
            service.stopSelf();
            WakeLockManager.release(service, "M");
        }
    }

    public static void sendPollEvent(Context context) {
        // Event 9983 makes processInbox rescan monitor variables, rebuild used macros and refresh
        // all profiles.
        startServiceIfEnabled(context, new Intent(context, MonitorService.class).putExtra("eventType", 9983));
    }

    public static void startServiceIfEnabled(Context context, Intent intent) {
        boolean ok = true;
        // While the service is disabled in the statey preferences, only events 9995 and 9987 pass;
        // others are logged by action, or ? when the action is null, and dropped.
        if (!context.getSharedPreferences("net.ixletro.android.tasker.statey", 0).getBoolean("enabled", true)) {
            int eventType = -1;
            boolean allowedWhileDisabled = false;
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("eventType")) {
                eventType = extras.getInt("eventType");
                allowedWhileDisabled = eventType == 9995 || eventType == 9987;
            }
            if (!allowedWhileDisabled) {
                String action = eventType == 9996 ? extras.getString("eventAct") : intent.getAction();
                if (action == null) {
                    action = "?";
                }
                TaskerLog.debug("M", "ignoring event when disabled: " + action);
                ok = false;
            }
        }
        if (ok) {
            // The M wakelock is taken before startService; onStart releases it after processing
            // the intent.
            WakeLockManager.acquire(context, "M");
            synchronized (calendarLock) {
                context.startService(intent);
            }
        }
    }

    public static void forwardBroadcast(Context context, Intent intent, int componentId) {
        Intent copy = new Intent(context, MonitorService.class);
        // Wraps a broadcast as event 9996 carrying its extras, action, data string and, unless
        // componentId is -1, a profile id; handleSystemEvent turns it into event contexts.
        copy.putExtra("eventType", 9996);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            copy.putExtra("eventExt", extras);
        }
        copy.putExtra("eventAct", intent.getAction());
        String data = intent.getDataString();
        if (data != null) {
            copy.putExtra("eventDt", data);
        }
        if (componentId != -1) {
            copy.putExtra("eventConID", componentId);
        }
        startServiceIfEnabled(context, copy);
    }

    public static void sendEventIfRunning(Context context, boolean checkRunningState) {
        // Sends event 9987, which stops the service; with checkRunningState it is sent only when
        // the service already runs, so the service is not started just to stop.
        if (!checkRunningState || TaskerUtils.isServiceRunning(context, MonitorService.class.getSimpleName())) {
            Intent intent = new Intent(context, MonitorService.class);
            intent.putExtra("eventType", 9987);
            startServiceIfEnabled(context, intent);
        }
    }

    private void onComponentStopped(Intent intent) {
        // Event 9997 carries the class found by checkNewApp; app profiles are refreshed only when
        // some app context reported a change.
        if (updateAppContexts(intent.getStringExtra("cls"))) {
            refreshEvents(appContexts.keySet(), null);
        }
    }

    private void registerFilter(IntentFilter filter, boolean onceOnly, int profileId) {
        // A receiver built with profile -1 serves no single profile.
        DynamicReceiver receiver = new DynamicReceiver(onceOnly, profileId == -1 ? null : configStore.getProfileById(profileId));
        // registerReceiver returns the current sticky broadcast when there is one, and the
        // receiver then gets setIgnoreNext.
        if (registerReceiver(receiver, filter, null, null) != null) {
            receiver.setIgnoreNext();
        }
        Iterator<String> actionIt = filter.actionsIterator();
        while (actionIt.hasNext()) {
            registerReceiverAction(actionIt.next());
        }
        // Kept so unregisterEventReceivers can unregister it.
        pendingEvents.add(receiver);
    }

    /**
     * Runs a task named in an external broadcast's extras. External access needs the aExt
     * preference; a name not in the config is built from the extras by decodeActions, with an
     * optional task_priority that must be an Integer accepted by TaskPriority.isValid. Denial or a
     * decode failure shows a toast and sends a false result for the name.
     */
    private void handleBroadcastTask(Bundle extras) {
        if (extras == null) {
            TaskerLog.error("BroadcastDecode", "error no intent extras");
        } else if (!extras.containsKey("task_name")) {
            TaskerLog.error("BroadcastDecode", "no task name specified");
        } else {
            Object nameObj = extras.get("task_name");
            if (nameObj.getClass() == String.class) {
                String taskName = (String) nameObj;
                if (!prefs.getBoolean("aExt", false)) {
                    TaskerUtils.showTitledIconToast(this, "External Access Denied", "See Prefs / Misc / Allow External Access", 1);
                    if (taskName != null) {
                        TaskerUtils.sendTaskResult(this, taskName, false);
                    }
                    return;
                }
                // A task already in the config wins over actions supplied in the extras.
                Task macro = configStore.getMacroByName(taskName);
                if (macro == null) {
                    macro = TaskerData.createTempMacro();
                    if (decodeActions(macro, extras)) {
                        macro.setName(taskName);
                        if (extras.containsKey("task_priority")) {
                            Object priorityObj = extras.get("task_priority");
                            if (priorityObj.getClass() == Integer.class) {
                                Integer priorityValue = (Integer) priorityObj;
                                if (TaskPriority.isValid(priorityValue.intValue())) {
                                    macro.setPriority(priorityValue.intValue());
                                } else {
                                    TaskerLog.warn("BroadcastDecode", "task priority out of range, ignoring");
                                }
                            } else {
                                TaskerLog.warn("BroadcastDecode", "task priority not an integer");
                            }
                        }
                    } else {
                        macro = null;
                    }
                }
                if (macro == null) {
                    TaskerUtils.showTitledIconToast(this, "Broadcast Error", "Failed to execute broadcast Task.", 0);
                    TaskerUtils.sendTaskResult(this, taskName, false);
                } else {
                    ExecuteService.runTask(this, macro, false);
                }
            } else {
                TaskerLog.error("BroadcastDecode", "task key not a string");
            }
        }
    }

    private void handleStateBundle(Bundle extras, boolean vol) {
        // State 0 clears both settings; otherwise microphone 1 sets setting 3 and anything else
        // sets setting 2. Both map to state 30, which reads 3 as values and 2 as transitions.
        int state = extras.getInt("state", -1);
        int microphone = extras.getInt("microphone");
        if (state == 0) {
            setBooleanSetting(3, false, vol);
            setBooleanSetting(2, false, vol);
        } else if (microphone == 1) {
            setBooleanSetting(3, true, vol);
        } else {
            setBooleanSetting(2, true, vol);
        }
    }

    private void recordCellLocation(CellLocation cell) {
        if (cell == null) {
            TaskerLog.debug("M", "got null cell location to record");
            return;
        }
        String code = TaskerUtils.cellLocationString(cell);
        if (code == null) {
            TaskerLog.debug("M", "ignoring cell with unknown ID");
            return;
        }
        // variableCellId receives the cell code here. Listeners for 4 are notified only when
        // the code differs from the stored one.
        if (TaskerVariables.isMonitorNeeded(4)) {
            if (variableCellId != null && variableCellId.equals(code)) {
                variableCellId = code;
            } else {
                variableCellId = code;
                TaskerVariables.broadcastSetVariable(this, 4);
            }
        }
        // Besides variable 4, the code becomes currentCellId for state 7 and is added to the
        // recentEntries history.
        TaskerLog.debug("M", "record cell ID: " + code);
        currentCellId = code;
        addRecentApp(code);
    }

    private void dispatchTasks(TaskerData contextSoFar, List tasks, boolean screenOn, boolean skipVoodoo) {
        // Removes the given profiles that no longer match and runs their exit tasks, plus the
        // restore of settings whose counts reached zero unless skipVoodoo is set; skipVoodoo also
        // makes executeTasks run only variable actions inline. The shown callers reset the
        // profiles' contexts first, so all of them are removed.
        List deferredTasks = deactivateProfiles(contextSoFar, tasks, null, true);
        if (!skipVoodoo) {
            Task voodooTask = collectSavedSettings(screenOn);
            if (voodooTask != null) {
                deferredTasks.add(voodooTask);
            }
        }
        executeTasks(deferredTasks, screenOn, skipVoodoo);
    }

	// remember the current value of a pseudo setting, or count a repeated save
	private void savePseudoSetting(Action action)
	{
		// The first save of a code captures the device's current state as an action that would put
		// it back, with count 1; later saves only raise the count, so the earliest state is kept.
		int code = action.getCode();
		if (!savedPseudoSettings.containsKey(code))
		{
			Action pseudo = null;
			switch (code)
			{
				// Both codes save as an action 99 with the string argument and boolean argument 1
				// for 95 or 2 for 97.
				case 95:
				case 97:
					pseudo = new Action(99);
					pseudo.setArg(0, action.getStringArg(0).getValue());
					pseudo.setArg(1, action.getBoolArg(code == 95 ? 1 : 2).isOn());
					break;
				// The wallpaper is stored through WallpaperHelper, and the restore action gets the
				// argument STORED.
				case 109:
					WallpaperHelper.storeCurrent(this);
					pseudo = new Action(code);
					pseudo.setArg(0, "STORED");
					break;
				case 113:
				case 425:
					if (wifiManager == null)
					{
						TaskerLog.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_wifi_manager));
						pseudo = null;
						break;
					}
					// Code 425 records whether the wifi state is 3 or 2 with no access point
					// active; state 4 saves nothing.
					if (code == 425)
					{
						int wifiState = wifiManager.getWifiState();
						if (wifiState == 4)
						{
							TaskerLog.warn("M", "wifi status unknown");
							pseudo = null;
							break;
						}
						pseudo = new Action(425);
						pseudo.setArg(0, (wifiState == 3 || wifiState == 2) && !isWifiApActive());
						break;
					}
					// Code 113 records the access point state, saving nothing for state 4 or
					// without access point support.
					if (TetheringHelper.isWifiApSupported(this))
					{
						int apState = WifiApHelper.getWifiApState(wifiManager);
						if (apState == 4)
						{
							TaskerLog.warn("M", "wifi status failed");
							pseudo = null;
							break;
						}
						pseudo = new Action(113);
						pseudo.setArg(0, apState == 3 || apState == 2);
						break;
					}
					pseudo = null;
					break;
				// Saved only where tethering is supported and a USB regex exists; it records
				// whether any tethered interface matches that regex.
				case 114:
					if (TetheringHelper.isTetheringSupported(this))
					{
						String regex = TetheringHelper.getUsbRegex(this);
						if (regex == null)
						{
							TaskerLog.warn("M", "no usb regex");
							pseudo = null;
							break;
						}
						boolean tethered = TaskerUtils.indexOfMatch(regex, TetheringHelper.getTetheredInterfaces(this)) != -1;
						pseudo = new Action(114);
						pseudo.setArg(0, tethered);
						break;
					}
					pseudo = null;
					break;
				case 150:
					if (KeyguardUtil.hasKeyguardService(this))
					{
						pseudo = new Action(150);
						pseudo.setArg(0, KeyguardUtil.isKeyguardEnabled());
						break;
					}
					TaskerLog.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_keyguard_manager));
					pseudo = null;
					break;
				// Autolock, tactile feedback and visible pattern are saved together, each -1
				// becoming 0.
				case 151:
					if (TaskerUtils.hasSystemSetting(contentResolver, "lock_pattern_autolock"))
					{
						int autolock = TaskerUtils.getIntSetting(contentResolver, "lock_pattern_autolock");
						int tactile = TaskerUtils.getIntSetting(contentResolver, "lock_pattern_tactile_feedback_enabled");
						int visible = TaskerUtils.getIntSetting(contentResolver, "lock_pattern_visible_pattern");
						pseudo = new Action(151);
						pseudo.setIntValue(0, autolock == -1 ? 0 : autolock);
						pseudo.setIntValue(1, tactile == -1 ? 0 : tactile);
						pseudo.setIntValue(2, visible == -1 ? 0 : visible);
						break;
					}
					TaskerLog.warn("M", "system setting LOCK_PATTERN_ENABLED doesn't exist");
					pseudo = null;
					break;
				// 254 saves speakerphone, 301 microphone mute, 258 vibrate setting type 1 and 256
				// type 0.
				case 254:
				case 256:
				case 258:
				case 301:
				{
					AudioManager audio = (AudioManager) getSystemService("audio");
					if (audio == null)
					{
						TaskerLog.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_audio_manager));
						pseudo = null;
						break;
					}
					pseudo = new Action(code);
					if (code == 254)
					{
						pseudo.setArg(0, audio.isSpeakerphoneOn());
						break;
					}
					if (code == 301)
					{
						pseudo.setArg(0, audio.isMicrophoneMute());
						break;
					}
					if (code == 258)
					{
						pseudo.setArg(0, audio.getVibrateSetting(1) == 1);
						break;
					}
					pseudo.setArg(0, audio.getVibrateSetting(0) == 1);
					break;
				}
				case 294:
				{
					BluetoothAdapterReflect device = new BluetoothAdapterReflect(this);
					if (device.isUnavailable())
					{
						TaskerLog.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_bluetooth));
						pseudo = null;
						break;
					}
					pseudo = new Action(294);
					pseudo.setArg(0, device.isEnabled() || device.canGetState() && device.getState() == 11);
					break;
				}
				case 295:
					if (BluetoothReflect.isAvailable())
					{
						Object instance = BluetoothReflect.getDefaultAdapter();
						if (instance != null)
						{
							String value = BluetoothReflect.getName(instance);
							pseudo = new Action(295);
							pseudo.setArg(0, value);
							break;
						}
						pseudo = null;
						break;
					}
					pseudo = null;
					break;
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				case 309:
					// Volume codes 303 to 309 copy the current volume of their stream, found
					// through ActionSpecs.getStreamIndex.
					pseudo = copyVolumeState(ActionSpecs.getStreamIndex(code), action);
					break;
				case 310:
					pseudo = buildRingerEvent(action);
					break;
				case 331:
				{
					Boolean sync = TaskerUtils.getMasterSync();
					if (sync == null)
					{
						TaskerLog.warn("M", "sync API not available");
						pseudo = null;
						break;
					}
					pseudo = new Action(331);
					pseudo.setArg(0, sync.booleanValue());
					break;
				}
				case 332:
				{
					LocationManager lm;
					if (locationManager == null)
						lm = (LocationManager) getSystemService("location");
					else
						lm = locationManager;
					if (lm == null)
					{
						TaskerLog.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_location_manager));
						pseudo = null;
						break;
					}
					pseudo = new Action(332);
					pseudo.setArg(0, lm.isProviderEnabled("gps"));
					break;
				}
				case 433:
					pseudo = new Action(code);
					pseudo.setArg(0, TaskerUtils.readStateFlag(this, 0));
					break;
				case 439:
					if (WimaxMirror.isAvailable())
					{
						int wimaxState = WimaxMirror.getState();
						if (wimaxState > 3)
						{
							TaskerLog.warn("M", "wimax state unknown: " + wimaxState);
							pseudo = null;
							break;
						}
						pseudo = new Action(439);
						pseudo.setArg(0, wimaxState == 3 || wimaxState == 2);
						break;
					}
					pseudo = null;
					break;
				// Saves the current default ringtone title for the sound type in argument 0; no
				// title saves nothing.
				case 457:
				{
					int type = action.getIntArg(0).getValue();
					String value = RingtoneHelper.getActualDefaultTitle(this, ActionSpecs.getFlagMask(type));
					if (value != null)
					{
						pseudo = new Action(code);
						pseudo.setArg(0, type);
						pseudo.setArg(1, value);
						break;
					}
					pseudo = null;
					break;
				}
				case 511:
					pseudo = new Action(code);
					pseudo.setArg(0, ExecuteService.isTorchOn());
					break;
				case 732:
				{
					ITelephony telephony = TaskerUtils.getTelephony(this);
					if (telephony == null)
					{
						TaskerLog.warn("M", "no telephony service");
						pseudo = null;
						break;
					}
					try
					{
						// A failure to read the radio state leaves pseudo null, so nothing is
						// saved.
						boolean radioOn = telephony.isRadioOn(getPackageName());
						pseudo = new Action(code);
						pseudo.setArg(0, radioOn);
						TaskerLog.debug("M", "saved radio status: " + radioOn);
					}
					catch (RemoteException e)
					{
						TaskerLog.warn("M", "couldn't get radio status: " + e.toString());
					}
					catch (Exception e)
					{
						TaskerLog.warn("M", "couldn't get radio status: " + e.toString());
					}
					break;
				}
				default:
					TaskerLog.error("M", "savePseudoSetting: unknown code: " + action.getCode());
					pseudo = null;
					break;
			}
			// A failed probe stores nothing, so no count exists and the next save of this code
			// probes again.
			if (pseudo != null)
			{
				savedPseudoSettings.put(code, pseudo);
				savedSettingCounts.put(code, 1);
			}
		}
		else
		{
			int count = (Integer) savedSettingCounts.get(code);
			savedSettingCounts.put(code, count + 1);
		}
	}

	private void saveSettings(Task actions)
	{
		// Special kinds go through saveSystemSetting and plain options through savePseudoSetting;
		// other actions change nothing that needs restoring.
		for (int i = 0; i < actions.getActionCount(); i++)
		{
			Action action = actions.getAction(i);
			int code = action.getCode();
			if (ActionSpecs.isSpecialKind(code))
				saveSystemSetting(action);
			else if (ActionSpecs.isPlainOption(code))
				savePseudoSetting(action);
		}
	}

	private void handleBluetoothConnection(Object device, boolean connected, String action)
	{
		TaskerLog.debug("M",
				"received " + action + " headset " + (action.equals("android.bluetooth.headset.action.STATE_CHANGED")
				|| action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) + " connect " + connected);
		// Only bonded devices or headsets are recorded, and a record with incomplete data is
		// dropped.
		if (BluetoothUtils.isBondedOrHeadset(device))
		{
			BluetoothDeviceRecord event = new BluetoothDeviceRecord(device, connected);
			if (!event.isValid())
			{
				TaskerLog.warn("M", "ignoring BTDevice with incomplete data");
			}
			else
			{
				TaskerLog.debug("M", "BTDeviceEvent : " + event.describe() + (connected ? " connected" : " disconnected"));

				// a connect while the adapter is known to be off is spurious
				boolean btOff = false;
				if (connected)
				{
					BluetoothAdapterReflect adapter = new BluetoothAdapterReflect(this);
					// A connect is dropped while the adapter is available, its state readable and
					// not 12; disconnects are always recorded.
					btOff = !adapter.isUnavailable() && adapter.canGetState() && adapter.getState() != 12;
				}

				if (btOff)
				{
					TaskerLog.debug("M", "ignoring spurious connect, BT is off");
				}
				else
				{
					// The record replaces any earlier one for the same address, then state 3 is
					// rechecked and applied.
					btDeviceEvents.put(event.getAddress(), event);
					checkMatchStates(3, true);
				}
			}
		}
		else
		{
			TaskerLog.debug("M", "BT connect/disconnect: ignoring (unbonded and non-headset event)");
		}
	}

	private void storeFloatState(String key, float value)
	{
		// Stored in the statey file that getSharedFloat reads, for keys such as lmi and pma.
		getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putFloat(key, value).commit();
	}

	private void sendEventIntent(String action, int conID)
	{
		Intent i = new Intent();
		i.putExtra("eventType", 9996);
		i.putExtra("eventAct", action);
		// The profile id makes handleSystemEvent check only that profile; the intent is processed
		// at once under the queue lock.
		i.putExtra("eventConID", conID);
		synchronized (mIntentQueue)
		{
			mIntentQueue.add(i);
			processInbox(-1);
		}
	}

	private void setCurrentClass(String pkg, String cls, boolean bCheck, String cause)
	{
		updateCurrentNames();

		TaskerLog.debug("M", "************ LAST : " + componentPackage + " / " + componentClass);

		// appChecks restarts at 0 on every switch.
		lastNewPackage = pkg;
		lastNewClass = cls;
		appChecks = 0;
		lastAppWanted = bCheck;

		TaskerLog.debug("M", "*********** NEW CLASS: " + cause + ": " + cls + " / " + pkg);
	}

	private void collectTasksToRun(List candidateProfiles, TaskerData ds)
	{
		// Gathers the profiles currently active by id, then resets and dispatches every candidate
		// not among them.
		List activeCandidates = new LinkedList();

		for (Integer id : (Set<Integer>) configStore.getProfileIds())
		{
			TaskerProfile w = configStore.getProfileById(id.intValue());

			if (isProfileActive(w))
				activeCandidates.add(w);
		}

		List toStart = new LinkedList();
		for (int i = 0; i < candidateProfiles.size(); i++)
		{
			TaskerProfile w = (TaskerProfile) candidateProfiles.get(i);

			if (!containsTaskId(w, activeCandidates))
			{
				w.resetContexts();
				toStart.add(w);
			}
		}

		dispatchTasks(ds, toStart, false, false);
	}

	private void executeTasks(List taskList, boolean bAwaitPlugin, boolean bOnFire)
	{
		// Sorts with DescendingLevelComparator, then runs copies. A plain-option action is removed
		// from a task when a later task in the sorted list has the same code, so only the last one
		// sets that option: with tasks A and B both holding 303, A's is dropped. Actions are
		// scanned backwards so a removal skips none. Empty tasks are skipped; bOnFire runs
		// variable actions inline, otherwise ExecuteService.startTask gets bAwaitPlugin.
		Collections.sort(taskList, new DescendingLevelComparator());

		for (int i = 0; i < taskList.size(); i++)
		{
			Task taskActions = ((Task) taskList.get(i)).copy();

			for (int a = taskActions.getActionCount() - 1; a >= 0; a--)
			{
				int code = taskActions.getAction(a).getCode();
				if (ActionSpecs.isPlainOption(code))
				{
					for (int ni = i + 1; ni < taskList.size(); ni++)
					{
						Task actions2 = (Task) taskList.get(ni);
						for (int ai = 0; ai < actions2.getActionCount(); ai++)
							if (actions2.getAction(ai).getCode() == code)
							{
								taskActions.removeAction(a);
								ni = taskList.size(); // break out of outer loop
								break;
							}
					}
				}
			}
			if (taskActions.getActionCount() > 0)
				if (bOnFire)
					runActions(taskActions);
				else
					ExecuteService.startTask(this, taskActions, bAwaitPlugin);
		}
	}

	/**
	 * Main state transition. Active profiles that stopped matching are removed and their exit
	 * tasks collected while changed setting codes are noted; remaining profiles' entry tasks are
	 * copied for those codes; candidates from deactivateSet, or all profiles when it is null, are
	 * activated; settings whose counts reached 0 are restored. All tasks run in one sorted batch,
	 * then the notification, the active-id list, the monitors and variable 38 are updated.
	 */
	private void refreshEvents(Set deactivateSet, List activateList)
	{
		long now = System.currentTimeMillis();

		HashSet changedMonitors = new HashSet();

		List deactivateList = deactivateProfiles(configStore, activeProfileList, changedMonitors, false);

		List activateEarlyList = collectExitActions(changedMonitors);

		List newlyActive = activateProfiles(deactivateSet, activateList, now);

		Task settingsRestore = collectSavedSettings(false);
		if (settingsRestore != null)
			activateEarlyList.add(settingsRestore);

		for (int i = 0; i < deactivateList.size(); i++)
			activateEarlyList.add(deactivateList.get(i));

		for (int i = 0; i < newlyActive.size(); i++)
			activateEarlyList.add(newlyActive.get(i));

		executeTasks(activateEarlyList, false, false);

		updateNotification(false);

		refreshPendingEvents();

		// Monitor changes come after activation because recomputeMonitors reads the new activation
		// times and context marks; handleMonitorChanges may call refreshEvents once more when the
		// time monitor starts.
		handleMonitorChanges(deactivateSet, activateList);

		broadcastActiveLinkedTasks();
	}

	/**
	 * Static bridges from here to requestQueueCheck let other classes call the service's private
	 * methods.
	 */
	public static void runPendingUpdate(MonitorService service)
	{
		service.checkNewApp();
	}

	public static void applyIntSetting(MonitorService service, int id, int value, boolean flag)
	{
		service.setIntSetting(id, value, flag);
	}

	public static void reportLocation(MonitorService service, int id, String provider, float accuracy, double lat, double lon)
	{
		service.saveLocation(id, provider, accuracy, lat, lon);
	}

	public static void checkMatchStates(MonitorService service, int code, boolean refresh)
	{
		service.checkMatchStates(code, refresh);
	}

	public static void applyBooleanSetting(MonitorService service, int id, boolean value, boolean flag)
	{
		service.setBooleanSetting(id, value, flag);
	}

	public static void reportCellLocation(MonitorService service, CellLocation location)
	{
		service.recordCellLocation(location);
	}

	public static void releaseProvider(MonitorService service, String provider)
	{
		service.stopLocationUpdates(provider);
	}

	public static void saveFloatState(MonitorService service, String key, float value)
	{
		service.storeFloatState(key, value);
	}

	public static void postEventIntent(MonitorService service, String action, int conID)
	{
		service.sendEventIntent(action, conID);
	}

	public static void runRefreshEvents(MonitorService service, Set deactivateSet, List activateList)
	{
		service.refreshEvents(deactivateSet, activateList);
	}

	/**
	 * Takes or drops the user-absent wakelock.
	 */
	public static void requestQueueCheck(MonitorService service, boolean wake)
	{
		service.setUserAbsentWakelock(wake);
	}

	private void scheduleTaskAction(TaskerProfile w, int type)
	{
		// Type 0 is the entry task, started with priority raised by 11, and type 1 the exit task
		// at the profile priority; an id of -1 means none.
		int mid = w.getMid(type);
		if (mid != -1)
		{
			Task taskActions = configStore.getMacroById(mid);
			taskActions.setPriority(((type == 0) ? 11 : 0) + w.getPriority());
			ExecuteService.startTask(this, taskActions, false);
		}
	}

	private void activateTask(TaskerProfile w, EventContext ecs)
	{
		// The profile's event context is matched against the incoming event; on a match the
		// profile fires instantly and the context is reset for the next event.
		EventContext sc = (EventContext) w.findContextType(6);
		if (sc != null && sc.matches(ecs, this, contentResolver))
		{
			if (tryInstantActivation(w))
				activationTimes.put(w.getId(), System.currentTimeMillis());

			sc.reset();
		}
	}

	private void refreshTimers(boolean bStartup, int touchedMonitorList[])
	{
		// Nothing is read when no profile uses a state; readings are stored without applying, then
		// all codes except those ignored are checked and applied only when bStartup is set.
		if (!stateProfiles.isEmpty())
		{
			checkPhoneStates(touchedMonitorList);
			checkMatchStates(-1, touchedMonitorList, bStartup);
		}
	}

	private void checkPhoneStates(int touchedMonitorList[])
	{
		// Reads current system values into mPending without rechecking, one block per state in
		// use; touchedMonitorList lets the caller skip the cell read and the 120 reset.
		if (hasStateFor(7) && TaskerUtils.indexOfInt(7, touchedMonitorList) == -1) // ie not already done
			checkCellLocation();

		if (hasStateFor(100))
			setBooleanSetting(5, TaskerUtils.getSettingByCode(contentResolver, 333) != 0, false);

		if (hasStateFor(40))
		{
			TelephonyManager tm = (TelephonyManager) getSystemService("phone");
			if (tm != null)
				switch (tm.getCallState())
				{
					case 0:
						setStringSetting(20, "", false);
						break;
					// For call state 1, a stored non-empty number is kept; otherwise x is stored
					// so the value is non-empty.
					case 1:
						if (mPending.containsKey(20) && !TextUtils.isEmpty((CharSequence) ((List) mPending.get(20)).get(0)))
							break;
						setStringSetting(20, "x", false);
						break;
					default:
						break;
				}
		}

		if (hasStateFor(107))
			checkMissedCalls(false);

		if (hasStateFor(120) && TaskerUtils.indexOfInt(120, touchedMonitorList) == -1)
			setIntSetting(19, -1, false);

		if (hasStateFor(80))
		{
			// registerReceiver with a null receiver returns the current sticky broadcast without
			// registering anything; dock, headset and battery states are read this way.
			Intent stickyDockIntent = registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"), null, null);
			if (stickyDockIntent != null)
				handleDockEvent(stickyDockIntent.getExtras(), false);
		}

		// Both mobile data state 110 and wifi connection state 160 come from
		// checkNetworkConnection.
		if (hasStateFor(110) || hasStateFor(160))
			checkNetworkConnection(false);

		if (hasStateFor(30))
		{
			// headset state is only available from the sticky intent
			Intent stickyHeadsetIntent = registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"), null, null);
			if (stickyHeadsetIntent != null)
				handleStateBundle(stickyHeadsetIntent.getExtras(), false);
		}

		if (hasStateFor(50))
			checkKeyboard(false);

		if (hasStateFor(140) || hasStateFor(10))
		{
			Intent stickyBatteryIntent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), null, null);
			if (stickyBatteryIntent == null)
				TaskerLog.warn("M", "no battery change intent stuck");
			else
				handlePluggedState(stickyBatteryIntent.getExtras(), false);
		}
	}

	private boolean isValidSensorEvent(SensorEvent event, String name, int minValues)
	{
		// Rejects a null event, null values or fewer than minValues values, logging which under
		// the given name.
		boolean valid = false;
		if (event == null)
			TaskerLog.debug("M", "sensor event: " + name + ": null");
		else if (event.values == null)
			TaskerLog.debug("M", "sensor event: " + name + ": null values");
		else if (event.values.length < minValues)
			TaskerLog.debug("M", "sensor event: " + name + ": vals = " + event.values.length);
		else
			valid = true;
		return(valid);
	}

	public static boolean isConditionUsed(MonitorService service, int id)
	{
		return(service.isConditionUsed(id));
	}

	public static boolean isValidSensorEvent(MonitorService service, SensorEvent event, String name, int minValues)
	{
		return(service.isValidSensorEvent(event, name, minValues));
	}

	private boolean tryInstantActivation(TaskerProfile w)
	{
		TaskerLog.debug("M", "check instant activation id: " + w.getId());
		boolean result = false;

		// Fires only when all contexts are marked and no cooldown runs; the entry task starts with
		// priority raised by 11 and the exit task right after it. A repeat-limited profile also
		// rebuilds macros, names, variables and monitors.
		if (w.allMarked() && !inCooldown(w))
		{
			TaskerLog.debug("M", "active, not cooling down");

			scheduleTaskAction(w, 0);
			scheduleTaskAction(w, 1);

			if (w.consumeRepeat())
			{
				configStore.rebuildUsedMacroIds(false);
				broadcastActiveTaskNames();
				rescanMonitorVars(true);
				recomputeMonitors();
			}
			result = true;
		}
		else
		{
			TaskerLog.debug("M", "not active or cooling down");
			result = false;
		}

		return(result);
	}

	private boolean containsTaskId(TaskerProfile task, List tasks)
	{
		// Matching is by id, so profile objects from different TaskerData instances match, which
		// compareMatches uses after a restart.
		int profileId = task.getId();
		for (TaskerProfile w : (List<TaskerProfile>) tasks)
		{
			if (w.getId() == profileId)
				return(true);
		}
		return(false);
	}

	private void clearSensorSlots()
	{
		// Empties the calendar source slots.
		for (int i = 0; i < calendarMonitors.length; i++)
			calendarMonitors[i] = null;
	}

	private int getNetworkTypeCategory()
	{
		// Maps the network type to speed class 1, 2 or 3, and 0 without a telephony manager;
		// checkNetworkConnection stores it as the mobile data state.
		int speedClass = 0; // undefined
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm != null)
			switch (tm.getNetworkType())
			{
				case 0:
				case 1:
				case 2:
				case 4:
					speedClass = 1;
					break;

				case 8:
				case 9:
				case 10:
					speedClass = 3;
					break;

				default:
					speedClass = 2;
					break;
			}
		return(speedClass);
	}

	private long getWifiScanIntervalMs()
	{
		// Preference wfpiod in seconds; the default 120 gives 120000 ms.
		return(prefs.getLong("wfpiod", 120L) * 1000L);
	}

	private long getLocationDelayMs()
	{
		// Preference lfdd in seconds; the default 600 gives 600000 ms.
		return(prefs.getLong("lfdd", 600L) * 1000L);
	}

	private void broadcastActiveTaskNames()
	{
		List names = new ArrayList();
		// Names of configStore's active profiles, each once, joined into variable 39.
		for (TaskerProfile w : (List<TaskerProfile>) configStore.getActiveProfiles())
		{
			if (w.hasName() && !names.contains(w.getName()))
				names.add(w.getName());
		}
		storeJoinedValues(39, names);
	}

	private void broadcastActiveLinkedTasks()
	{
		List names = new ArrayList();
		// Names of profiles in activeProfileList with all contexts marked, each once, joined into
		// variable 38.
		for (TaskerProfile w : (LinkedList<TaskerProfile>) activeProfileList)
		{
			if (w.allMarked() && w.hasName() && !names.contains(w.getName()))
				names.add(w.getName());
		}
		storeJoinedValues(38, names);
	}

	private void registerNwinnyReceiver()
	{
		IntentFilter f = new IntentFilter();

		// The action is added only when variable 62 is needed and has not been registered since
		// registeredActions was last cleared.
		if (TaskerVariables.isMonitorNeeded(62) && !registeredActions.contains("net.ixletro.android.tasker.NWINNY"))
			f.addAction("net.ixletro.android.tasker.NWINNY");

		f.setPriority(999);
		registerFilter(f, false, -1);
	}

	private long computeMaxTimeout()
	{
		// 15 s less than the shorter of the location delay and the scan interval, capped at 20000
		// ms. Defaults: 600000 and 120000 less 15000 give 105000, so the result is 20000.
		return(Math.min(
				Math.min(getLocationDelayMs() - 15000L, getWifiScanIntervalMs() - 15000L),
				20000L));
	}

	private void adjustWifiTimeout()
	{
		// timerPeriods[7] holds the current wifi timeout in milliseconds.
		long wifiTimeout = timerPeriods[7];
		// The lower bound is preference wip in seconds, default 10000 ms.
		long minTimeout = prefs.getLong("wip", 10L) * 1000L;
		long maxTimeout = computeMaxTimeout();

		TaskerLog.debug("M", "adjustWifiTimeout: cur: " + wifiTimeout + "ms min: " + minTimeout + "ms max: " + maxTimeout + "ms");

		long adjust;
		// No result yet adds 2000 ms; a result that arrived more than 300 ms before this stop
		// subtracts a quarter of that age. Example: a 20000 ms timeout with results 4000 ms ago
		// becomes 19000 ms.
		if (scanResultsTime == -1L)
		{
			// didn't get scan result back
			TaskerLog.debug("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		}
		else
		{
			long resultAge = System.currentTimeMillis() - scanResultsTime;
			if (resultAge > 300L)
			{
				adjust = 0L - (resultAge / 4L);
				TaskerLog.debug("M", "had result " + resultAge + "ms ago, adjust by " + adjust + "ms");
			}
			else
			{
				TaskerLog.debug("M", "had result " + resultAge + "ms ago, close enough, no change");
				adjust = 0L;
			}
		}
		timerPeriods[7] += adjust;
		if (timerPeriods[7] < minTimeout)
		{
			timerPeriods[7] = minTimeout;
			TaskerLog.debug("M", "adjusted timeout to " + timerPeriods[7] + "ms (min)");
		}
		else
			if (timerPeriods[7] > maxTimeout)
			{
				timerPeriods[7] = maxTimeout;
				TaskerLog.debug("M", "adjusted timeout to " + timerPeriods[7] + "ms (max)");
			}
			else
				TaskerLog.debug("M", "adjusted timeout to " + timerPeriods[7] + "ms");
	}

	private boolean hasPendingWork()
	{
		// Pending work is a wifi scan in progress, any registered location listener or a cell
		// check; the lock is the one location updates start and stop under.
		synchronized (activeListeners)
		{
			return((wifiScanState != 0) || (activeListeners.size() > 0) || cellCheckActive);
		}
	}

	// rescale stored timestamps from one delay interval to the other
	private final void rescaleTimestamps()
	{
		// Keeps each BSSID's age the same fraction of the active interval. Example: back to
		// present with a 600000 ms location delay and a 120000 ms scan interval, a stamp 300000 ms
		// old becomes 60000 ms old. setUserPresent changes userPresent before calling this, so the
		// direction follows the new state.
		if (wifiSeenTimes.size() > 0)
		{
			long locationDelay = getLocationDelayMs();
			long wifiDelay = getWifiScanIntervalMs();
			double fromDelay;
			double toDelay;
			// While the user is present, stamps move from the location delay to the wifi
			// delay; otherwise they move the other way.
			if (userPresent)
			{
				fromDelay = locationDelay;
				toDelay = wifiDelay;
			}
			else
			{
				fromDelay = wifiDelay;
				toDelay = locationDelay;
			}
			long currentTime = System.currentTimeMillis();
			for (Map.Entry entry : (Set<Map.Entry>) wifiSeenTimes.entrySet())
			{
				String key = (String) entry.getKey();
				long newStamp = currentTime - (long) ((float) ((currentTime - (Long) entry.getValue()) / fromDelay) * toDelay);
				wifiSeenTimes.put(key, newStamp);
			}
		}
	}

	private void resetLocationProviders()
	{
		// Both providers are cleared before the requests are restarted; the wakelock is kept
		// only while a wifi scan is still running.
		stopLocationUpdates("gps");
		stopLocationUpdates("network");
		if (wifiScanState != 0)
			setUserAbsentWakelock(true);
		maybeRestartMonitor();
	}

	
	private void startUserAbsentAlarm()
	{
		// Sets a repeating wake-up alarm at the location delay, first firing one delay from now,
		// and only when none is set and needUserAbsentAlarm(false) holds.
		synchronized (absentLock) {
			
			if (absentAlarmIntent == null)
			{
				if (needUserAbsentAlarm(false))
				{
					Intent i = new Intent(this, ReceiverStaticInternal.class);
					i.setAction("net.ixletro.android.tasker.ANOFFCHECKORUM");

					absentAlarmIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

					long ms = getLocationDelayMs();
					TaskerLog.debug("M", "start repeating user-absent updates: " + (ms/1000) + " secs.");

					long triggerTime = System.currentTimeMillis() + ms;

					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, ms, absentAlarmIntent);			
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

		// The flag counts as pending work, and timer 9, 2000 ms, ends the check if no cell update
		// arrives first.
		cellCheckActive = true;

		CellLocation.requestLocationUpdate();

		startTimerWithDefault(9);
	}


	private void stopUserAbsentCellCheck()
	{
		TaskerLog.debug("M", "stop user-absent cell check");

		// Clearing the flag may leave no pending work, so maybeRestartMonitor can switch to the
		// final user-absent wake timer.
		cellCheckActive = false;

		stopTimer(9);

		maybeRestartMonitor();
	}


	// file watcher management
	private void addFileWatchers()
	{
		// Creates a Watcher for each event context of category 30 whose path exists under mounted
		// storage; no storage or a missing path creates none, and restartMonitor starts them right
		// after.
		Iterator it = configStore.getProfileIds().iterator();
		while (it.hasNext())
		{
			int profileId = ((Integer) it.next()).intValue();

			TaskerProfile p = configStore.getProfileById(profileId);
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
		// With preference mFn on, the default, the service goes foreground: startForeground by
		// reflection when the platform has it, with notification id Integer.MAX_VALUE, the id
		// updateNotification posts under, otherwise setForeground(true).
		if (prefs.getBoolean("mFn", true))
		{
			Method sfgMethod = TaskerUtils.getStartForegroundMethod();

			if (sfgMethod == null)
			{
				this.setForeground(true);
			}
			else
			{
				notification = new Notification(getNotificationIconResource(), 
						getString(R.string.monitor_notification_ticker_active), System.currentTimeMillis());

				// updateNotification(true) fills the views without posting, and startForeground
				// then shows them.
				updateNotification(true);

				try {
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
		// A failed lookup leaves stopMethod null and falls back to setForeground(false).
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
		// Opens the app's main activity in a new task, which is needed when starting from a
		// service.
		Intent invokeIntent = new Intent(Intent.ACTION_MAIN);
		invokeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		invokeIntent.setComponent(new ComponentName(
				TaskerUtils.getAppPackage(),
				Tasker.class.getName()));
		invokeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // use when coming from non-activity
		return PendingIntent.getActivity(this, 0, invokeIntent, 0);
	}


	private boolean initSystemServices()
	{
		// The alarm and package managers are required and their absence stops initialisation; the
		// notification manager and content resolver are optional and only logged.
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

		packageManager = getPackageManager();
		if (packageManager == null)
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
			// recordCellLocation ignores a null or unreadable cell.
			CellLocation cellLocation = tm.getCellLocation();	
			recordCellLocation(cellLocation);						
		}
	}

	private void unregisterScanReceiver()
	{
		if (scanResultReceiver != null)
		{
			unregisterReceiver(scanResultReceiver);
			scanResultReceiver = null;
		}
	}


	private void maybeRestartMonitor()
	{
		// Restarts only when the user is absent and no work is pending. Timer 8 starts
		// only if the monitor 4 request succeeds.
		if (!userPresent && !hasPendingWork())
		{
			// The user-absent wake timer 4 is replaced by timer 8 only when it was queued, as
			// stopTimer reports.
			if (stopTimer(4))
				startTimerWithDefault(8);
		}
	}


	private void redisableWifi()
	{
		synchronized (wifiEnabledByUs) {
			// Acts only when this service enabled wifi for a scan; the flag is cleared whatever
			// the outcome, so one enable leads to at most one switch-off attempt.
			if (wifiEnabledByUs)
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

					// Wifi is switched off only if it is still enabled.
					if (wifiState != WifiManager.WIFI_STATE_ENABLED)
						TaskerLog.debug("M", "redisable wifi: wifi not enabled, pull out!");
					else if (wifiManager.setWifiEnabled(false))
						TaskerLog.debug("M", "re-disabled wifi");
					else
						TaskerLog.warn("M", "failed to re-disable wifi");
				}
				wifiEnabledByUs = false;
			}
		}
	}


	/**
	 * Second stage of a scan, run once wifi is enabled: a started scan sets state 2, stamps the
	 * start time, clears the result time and starts timer 7 to bound the wait.
	 */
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
				wifiScanState = 2;
				scanStartTime = System.currentTimeMillis();
				// scanResultsTime stays -1 until results arrive through setScanResultsTime, and
				// adjustWifiTimeout reads -1 as no result.
				scanResultsTime = -1;

				startTimerWithDefault(7);
			}
			else
			{
				TaskerLog.debug("M", "wifi reports failed to start scan");
			}
		}

		// in case failure...
		if (wifiScanState != 2)
			checkMatchStates(170, true);
	}

	private void registerScanReceiver()
	{
		// The receiver is registered once and kept until unregisterScanReceiver.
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
		// Flags start false and are rebuilt from every profile, together with wifiToggle,
		// listenEvents and accessTypes.
		TaskerUtils.fillBooleans(dependentFlags, false);

		boolean [] allMonitors = new boolean [dependentFlags.length];
		
		Iterator it = configStore.getProfileIds().iterator();

		clearContextFlags();

		wifiToggle = false;
		listenEvents = 0;
		accessTypes = 0;
		
		// Shortest remaining cooldown among profiles cooling down; it sets the cooldown alarm at
		// the end.
		long minTimeMs = Long.MAX_VALUE;

		while (it.hasNext())
		{
			int id = ((Integer) it.next()).intValue();

			TaskerProfile p = configStore.getProfileById(id);

			// A profile cooling down and not fully marked adds no monitors, only its remaining
			// cooldown.
			if (inCooldown(p) && !p.allMarked())
			{
				long t = p.timeUntilCoolDown(((Long) activationTimes.get(Integer.valueOf(id))).longValue());
				if (t < minTimeMs)
					minTimeMs = t;
			} else if (p.isRunnable()) {

				// allMonitors is scratch for one profile. Checks run in a fixed order, and an
				// unsatisfied context clears every flag gathered before it and adds its own, so
				// only the latest unsatisfied context and what follows keep monitors on. Example:
				// an unsatisfied wifi state and a satisfied time context give wifi and time; with
				// both unsatisfied, only time remains.
				TaskerUtils.fillBooleans(allMonitors, false);

				int events = 0;

				// media button
				if (MediaButtonHelper.isAvailable())
				{
					for (int ctx = 4; ctx <= 5; ctx++)
					{
						if (p.hasContextType(ctx))
						{
							TaskerStateContext tc = (TaskerStateContext) p.findContextType(ctx);

							// Media button state 105 with boolean argument 2 on needs monitor 8.
							if (tc.getCode() == 105 && tc.getBoolArg(2).isOn())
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
						// States 120, 125 and 103 need monitors 0, 12 and 13, the accelerometer,
						// proximity and light listeners.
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

					// Gesture event 3000 needs the accelerometer and marks its matcher done; file
					// events of category 30 need monitor 7; event 2003 needs the call log monitor
					// 9.
					if (eventCode == 3000) {
						allMonitors[0] = true;
						if (gestureMatchers.containsKey(id))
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

					// GPS location needs monitor 1, and when unsatisfied it drops the flags
					// gathered before it.
					if (lc.isUseGps())
					{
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

							// Boolean argument 5 of a wifi state lets the scan switch wifi on.
							if (tc.getBoolArg(5).isOn())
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
						// Network location clears flags when unsatisfied only if it does not also
						// use GPS; with GPS, it needs monitor 2 only while monitor 1 is still set.
						if (!lc.isSatisfied() && !lc.isUseGps())
						{
							TaskerUtils.fillBooleans(allMonitors, false);
							toggleWifi = false;
						}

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

							// Cell state 7 needs phone-state events with the cell-location bit
							// 0x10 and bit 1.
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

				if (!allMonitors[0] && gestureMatchers.containsKey(id))
					((GestureMatcher) gestureMatchers.get(id)).done = false;

				if (toggleWifi)
					wifiToggle = true;

				listenEvents |= events;
				accessTypes |= 0;
			}
		}

		// monitors needed by variables
		if (TaskerVariables.isMonitorNeeded(26) || configStore.isActionUsed(22))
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
				s += monitorNames[a] + " ";

		TaskerLog.debug("M", "needed monitors: " + (s.length() == 0 ? "none" : s));

		TaskerLog.debug("M", "pstate-types: " + listenEvents + " access-types: " + accessTypes + " wifitoggle: " + wifiToggle);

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
		for (int i = 0; i < 14; i++)
		{
			if (dependentFlags[i])
			{
				if (isMonitorRunning(i))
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
				if (isMonitorRunning(i))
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
		synchronized(recentEventIds)
		{
			recentEventIds.clear();
		}
	}


	private void refreshPendingEvents()
	{
		synchronized(recentEventIds)
		{
			recentEventIds.clear();
			
			for (int i = 0; i < activeProfileList.size(); i++)
				recentEventIds.add(Integer.valueOf(((TaskerProfile) activeProfileList.get(i)).getId()));
		}		
	}
	
	
	private void updateSuppressionState()
	{
		if (ScreenStateHelper.isAvailable())
		{
			setScreenOn(ScreenStateHelper.isScreenOn());
			userPresent = screenOn && !KeyguardUtil.isKeyguardLocked(this);
		}
	}
	
	
	private void initCalendarSources()
	{
		// Sources are set up only when a profile uses state 5 (calendar entry). A slot stays null
		// for any provider that is not installed, so callers must check for null.
		if (hasStateFor(5))
		{
			for (int i = 0; i < CalendarMonitor.getSourceCount(); i++)
			{
				if (CalendarMonitor.isProviderInstalled(packageManager, i))
				{
					calendarMonitors[i] = new CalendarMonitor(contentResolver, i);
					TaskerLog.debug("M", "have calendar source: " + CalendarMonitor.getSourceName(i));
				}
				else
					calendarMonitors[i] = null;
			}
		}
	}


	public static float setProximityMax(float value)
	{
		proxMax = value;
		return value;
	}

	
	private float getSharedFloat(String name, float value)
	{
		return getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE).getFloat(name, value);
	}

	public static int setLastOrientationCode(int value)
	{
		lastOrientationCode = value;
		return value;
	}

	public static long setSampleTime(long newTime)
	{
		sampleTime = newTime;
		return newTime;
	}

	public static long setLastAccelSampleTime(MonitorService ms, long when)
	{
		ms.lastAccelSampleTime = when;
		return when;
	}

	public static PackageManager packageManagerOf(MonitorService ms)
	{
		return ms.packageManager;
	}

	
	private EventContext buildAlarmEvent(Bundle eventExt)
	{
		String alarmLabel = null;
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

	

	public static String setVariableCellId(String cellId)
	{
		variableCellId = cellId;
		return cellId;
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
		int eventConId = extras.getInt("eventConID", -1);

		List events = buildEventList(eventAct, eventDt, eventExt, eventConId);

		for (int i = 0; i < events.size(); i++)
		{
			EventContext ec = (EventContext) events.get(i);
			int e = ec.getCode();

			List conIdList = null;

			if (eventConId == -1)
			{
				if (eventProfiles.containsKey(e))
				{
					// retrieve which profiles this context is in
					conIdList = (List) eventProfiles.get(e);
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
					TaskerProfile p = configStore.getProfileById(((Integer) conIdList.get(con)).intValue());
					if (p.isRunnable())
						activateTask(p, ec);
				}

			}
		}
	}


	private void handleDockEvent(Bundle extras, boolean tog)
	{
		int dockState = extras.getInt(Intent.EXTRA_DOCK_STATE);
		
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
				TaskerVariables.clearStoredVariable(this, action.getStringArg(0).getValue());
				break;

			default:
				break;
			}
		}
	}
	

	private void toggleProfile(String pName, int toggleMode)
	{
		TaskerProfile profile = configStore.findProfileByName(pName);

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

						initProfileContexts(profile);
					} else {
						profile.persistLimit(true);
						profile.setRunCount(0);
						pruneVariables();
					}

					Set reenableSet = new HashSet();
					reenableSet.add(profileId);

					rescanMonitorVars(true);
					broadcastActiveTaskNames();

					refreshEvents(reenableSet, null);
				}
			}
		}
	}

    private void handleMonitorChanges(Set set, List list) {
        TaskerLog.debug("M", "handle monitor changes");
        boolean[] oldActive = TaskerUtils.copyBooleans(monitorActive);
        int oldCount = stateCount;
        countStates();
        if(oldCount != stateCount && oldCount > 0) {
            restartMonitor(11);
        }
        if(monitorActive[3]) {
            registerScanReceiver();
        }
        else {
            unregisterScanReceiver();
        }
        if(userPresent) {
            cancelAbsentAlarm();
        }
        else {
            startUserAbsentAlarm();
        }
        if(oldActive[4] != monitorActive[4]) {
            if(monitorActive[4]) {
                checkInstantMonitors();
                scheduleNextTimeAlarm();
                if(set != null) {
                    refreshEvents(set, list);
                }
            }
            else {
                cancelTimeAlarm();
            }
        }
        if(oldActive[5] != monitorActive[5] && !monitorActive[5]) {
            updateAppContexts("");
            TaskerLog.debug("M", "app sync");
            synchronized(stateLock) {
                TaskerLog.debug("M", "app sync done");
                componentClass = "";
                componentPackage = "";
                lastNewPackage = null;
                lastNewClass = "";
            }
        }
    }

    static public void setBoolState(MonitorService m, int state, boolean monitored) {
        m.setMonitorActive(state, monitored);
    }

    public static void endWifiScan(MonitorService m, boolean restore) { 
        m.endWifiScan(restore);
    }

    public static final boolean isScreenOn() { return screenOn; }

    private boolean startTimer(int type, long delayMS) {
        boolean ret = true;
        if(hasTimerMessage(type)) {  
            if(type != 0 && type != 5) {
                TaskerLog.debug("M", "timer already started: " + timerNames[type]);
            }
        }
        else {
            if(type != 0) {
                TaskerLog.debug("M", "start timer: " + timerNames[type] + " " + delayMS + "ms");
            }
            if(!handler.sendEmptyMessageDelayed(type, delayMS)) {
                TaskerLog.warn("M", "timer start failed, gulp");
                ret = false;
            }
        }
        return ret;
    }

    public static boolean hasStateFor(MonitorService m, int type) {
        return m.hasStateFor(type);
    }

    private boolean isActivatable(TaskerProfile profile) {
        return profile.isRunnable() && profile.allMarked() && !inCooldown(profile) && !containsTaskId(profile, activeProfileList);
    }

    private boolean initService(boolean setupMonitor) {
        TaskerLog.debug("M", "init");
        boolean ret;

        if(configStore.readDevice(this, prefs.getString("prRF", "autobackup.xml"))) {
            TaskerLog.debug("M", "struct");
            resetCollections(setupMonitor);
            TaskerLog.debug("M", "scan data");
            loadSubcontexts();
            lastCheckTime = 0L;
            
            removeStaleActivations();
            initCalendarSources();

            TaskerLog.debug("M", "done cals");
            activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            
            processNamePattern = Pattern.compile(":.+\\z");

            TaskerLog.debug("M", "rescan vars");
            rescanMonitorVars(false);

            TaskerLog.debug("M", "recalc action set");
            configStore.rebuildUsedMacroIds(false);

            TaskerLog.debug("M", "receivers");
            
            try {
                setReceiverEnabled(true);
                TaskerUtils.setReceiversEnabled(this, false);
                registerReceivers();
                updateDockingDummies();
            }
            catch(Exception e) {
                TaskerLog.error("M", "init: exception from component toggle: " + e.toString());
            }

            TaskerLog.debug("M", "loc setup");

            // Location setup
            try { 
                // The location manager is only fetched here when some profile requests location.
                // Otherwise it stays null until stopLocationUpdates fetches it to remove a listener.
                if(locationRequests.size() > 0) {
                    locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                    if(locationManager == null) 
                        TaskerLog.error("M", getString(R.string.err_no_location_manager));
                    else
                        pruneVariables();
                    TaskerLog.debug("M", "got locs");
                }
            }
            catch(Exception e) {
                TaskerLog.error("M", "init: exception from loc setup: " + e.toString());
            }

            TaskerLog.debug("M", "sensor");

            try {
                boolean accelUsed     = gestureMatchers.size() > 0 || hasStateFor(120);
                boolean proximityUsed = hasStateFor(125);
                boolean lightUsed     = hasStateFor(103) || TaskerVariables.isMonitorNeeded(28);

                if(proximityUsed || accelUsed || lightUsed) {
                    sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                    if(sensorManager == null) {
                        TaskerUtils.showErrorRes(this, R.string.err_no_sensor_manager);
                    }
                    else {

                        if(accelUsed) {
                            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            if(accelerometer == null) {
                                TaskerUtils.showErrorRes(this, R.string.err_no_accelerometer);
                            }
                            else {
                                accelSamplePeriodNs = prefs.getLong("acMSr", 300L) * 1000000L;
                            }
                        }

                        if(proximityUsed) {
                            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                            if(proximitySensor == null) {
                                TaskerUtils.showError(this, "no proximity sensor");
                            }
                            else {
                                if(hasStateFor(125)) {
                                    proxMin = getSharedFloat("pmi", Float.MAX_VALUE);
                                    proxMax = getSharedFloat("pma", Float.MIN_VALUE);
                                    TaskerLog.debug("M", "initialized prox range to " + proxMin + ":" + proxMax);
                                }
                            }
                        }

                        if(lightUsed) {
                            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                            if(lightSensor == null) {
                                TaskerUtils.showError(this, "no light sensor");
                            }
                            else {
                                if(hasStateFor(103)) {
                                    lightMin = getSharedFloat("lmi", Float.MAX_VALUE);
                                    lightMax = getSharedFloat("lma", Float.MIN_VALUE);
                                    TaskerLog.debug("M", "initialized light range to " + lightMin + ":" + lightMax);
                                }
                            }
                        }
                    }
                    TaskerLog.debug("M", "got sense");
                }
            }
            catch(Exception e) {
                TaskerLog.error("M", "init: exception from accel setup: " + e.toString());
            }

            TaskerLog.debug("M", "pen var");
            broadcastActiveTaskNames();
            ret = true;
        }
        else {
            stopSelfSafely(this);
            TaskerLog.warn("M", "not starting due to failed config read");
            ret = false;
        }
        
        TaskerLog.debug("M", "done init: " + ret);
        return ret;
    }

    public static float setLightMin(float value) {
        lightMin = value;
        return value;
    }

    public static int setCellServiceState(int state) {
        cellServiceState = state;
        return state;
    }

    public static long setScanResultsTime(MonitorService m, long time) {
        m.scanResultsTime = time;
        return time;
    }

    private String getTopActivityClass(String packageName) {
        String activityName = "";

        List<ActivityManager.RunningTaskInfo> rts = activityManager.getRunningTasks(3);
        if(rts != null) {
            for(ActivityManager.RunningTaskInfo rt: rts) {
                ComponentName cn = rt.topActivity; 
                if(cn != null) {
                    if(cn.getPackageName().equals(packageName)) {
                        activityName = cn.getClassName();
                        break;
                    }
                }
                else
                    TaskerLog.warn("M", "no top activity");
            }
        }

        return activityName;
    }

    public static Map getLocationRequests(MonitorService ms) { return ms.locationRequests; }

    private void applySystemSetting(int st, boolean value) {
        if(st != 411) {
            String componentName = EventSpecs.getReceiverClassName(st);
            if(componentName != null)
                TaskerUtils.setComponentEnabled(packageManager, componentName, value);
        }
    }

    private void scheduleCooldownAlarm(long period) {
        cancelCooldownAlarm();

        TaskerLog.debug("M", "set cooldown alarm for " + period + "ms");
        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.COOLORUM");
        cooldownIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period,
                         cooldownIntent);
    }

    private void handlePluggedState(Bundle ib, boolean cState) {
        int plugged = ib.getInt("plugged", -1);
        if(plugged == 1) {
            setBooleanSetting(9, true, cState);
        }
        else if(plugged == 2) {
            setBooleanSetting(10, true, cState);
        }
        else {
            setBooleanSetting(9, false, cState);
            setBooleanSetting(10, false, cState);
        }
  
        int thisLevel = TaskerUtils.batteryPercent(ib);
        if(thisLevel != -1) setIntSetting(11, thisLevel, cState);
    }

    private void saveSystemSetting(Action a) {
        final int settingCode = a.getCode();

        if(!savedPseudoSettings.containsKey(settingCode)) {
            final Action sa = new Action(settingCode);

            final int argType = sa.getArgType(0);

            switch(argType) {
                case 0:
                    int stVal = TaskerUtils.getSettingByCode(contentResolver, settingCode);
                    if(stVal != -1) {
                        // setting 812 is stored divided by 1000
                        sa.setArgNumber(0, settingCode == 812 ? stVal / 1000 : stVal);

                        savedPseudoSettings.put(settingCode, sa);
                        savedSettingCounts.put(settingCode, 1);
                    }
                    break;
                case 3:
                    try {
                        sa.setArgBoolean(0, isSettingEnabled(settingCode));
                        savedPseudoSettings.put(settingCode, sa);
                        savedSettingCounts.put(settingCode, 1);
                    }
                    catch(android.provider.Settings.SettingNotFoundException snfe) {
                        TaskerLog.error("M", "saveSystemSettings: " + snfe.toString());
                    }
                    break;
                default:
                    TaskerLog.error("M", "saveSystemSettings: unhandled arg type: " + argType);
            }
        }
        else {
            int count = ((Integer)savedSettingCounts.get(settingCode)).intValue();
            savedSettingCounts.put(settingCode, count + 1);
        }
    }

    public static void stopMonitor(MonitorService m, int t) { 
        m.stopMonitor(t);
    }

    private void setMediaButtonReceiverEnabled(boolean enable) {
        if(MediaButtonHelper.isAvailable()) {
            ComponentName name = new ComponentName(TaskerUtils.getAppPackage(), ReceiverStaticMediaButton.class.getName());
            MediaButtonHelper.unregister(name);
            if(enable) {
                MediaButtonHelper.register(name);
            }
            TaskerUtils.setComponentEnabled(packageManager, ReceiverStaticMediaButton.class.getName(), enable);
        }
    }

    public static boolean isWifiEnabledByUs() {
        synchronized(wifiEnabledByUs) {
            return wifiEnabledByUs;
        }
    }

    private boolean inCooldown(TaskerProfile profile) {
        int id = profile.getId();
        return activationTimes.containsKey(id) && profile.isCoolingDown(((Long)activationTimes.get(Integer.valueOf(id))).longValue());
    }

    public static float setLightMax(float value) {
        lightMax = value;
        return value;
    }

    public static int setSignalLevel(int level) {
        signalStrength = level;
        return level;
    }

    public static LocationManager getLocationManager(MonitorService ms) { return ms.locationManager; }

    public static void clearWifiEnabledByUs() {
        synchronized(wifiEnabledByUs) {
            wifiEnabledByUs = false;
        }
    }

    public static void restartMonitor(MonitorService m, int type) {
        m.restartMonitor(type);
    }

    private void initProfileContexts(TaskerProfile profile) {
        if(profile.hasContextType(3)) {
            LocationContext loc = (LocationContext)profile.findContextType(3);
            if(isMonitorRunning(1) && loc.isUseGps() || isMonitorRunning(2) && loc.isUseNetwork()) {
                updateLocationContexts(profile.getId());
            }
        }
        if(profile.hasContextType(1)) {
            ((TimeContext)profile.findContextType(1)).updateNow();
        }
        if(profile.hasContextType(2)) {
            ((DayContext)profile.findContextType(2)).setToNow();
        }
        if(profile.hasContextType(0) && isMonitorRunning(5)) {
            ((AppContext)profile.findContextType(0)).update(lastNewClass);
        }
        Set<Integer> codes = new HashSet<>();
        for(int i = 4; i <= 5; i++) {
            if(profile.hasContextType(i)) {
                TaskerStateContext state = (TaskerStateContext)profile.findContextType(i);
                int code = state.getCode();
                if(code == 170 || code == 5) {
                    codes.add(state.getCode());
                }
            }
        }
        for(Integer code : codes) {
            checkMatchStates(code.intValue(), (int[])null, false);
        }
    }

    private boolean updateAppContexts(String packageName) {
        boolean matched = false;
        for(Map.Entry entry : (Set<Map.Entry>)appContexts.entrySet()) {
            if(((AppContext)entry.getValue()).update(packageName)) {
                matched = true;
            }
        }
        return matched;
    }

    private boolean needUserAbsentAlarm(boolean excludeTime) {
        boolean need;
        if(!monitorActive[3] && !monitorActive[1] && !monitorActive[2] && !otherMonitorsNeeded()) {
            if(!excludeTime && (monitorActive[4] || monitorActive[6])) {
                TaskerLog.debug("M", "running user-absent alarm to refresh time alarm");
                need = true;
            }
            else {
                need = false;
            }
        }
        else {
            need = true;
        }
        return need;
    }

    public static Location getLastLocation(MonitorService ms) { return ms.lastLocation; }

    private void setCalendarAlarm(int id) {
        cancelCalAlarm(id);
        synchronized(alarmLock) {
            CalendarMonitor calendar = calendarMonitors[id];
            if(calendar == null) {
                TaskerLog.error("M", "setCalendarAlarm: no calendar for " + CalendarMonitor.getSourceName(id));
            }
            else if(CalendarMonitor.isProviderInstalled(getPackageManager(), id)) {
                long next = calendar.getNextEventTime(this);
                if(next == -1L) {
                    TaskerLog.debug("M", "...no next time");
                }
                else {
                    scheduleCalendarAlarm(id, next);
                }
            }
        }
    }

    private void stopLocationUpdates(String provider) {
        if(locationManager == null)
            locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if(locationManager != null) {
            synchronized(activeListeners) {
                if(activeListeners.containsKey(provider)) {
                    try {
                        locationManager.removeUpdates((LocationListener)activeListeners.get(provider));
                    }
                    catch(Exception e) {
                        TaskerLog.error("M", "removing " + provider + " listener: " + e.toString());
                    }
                    activeListeners.remove(provider);
                }
            }
        }
        if(provider.equals("gps")) {
            stopTimer(6);
        }
        maybeRestartMonitor();
    }

    private void updateNotification(boolean quiet) {
        if(notification != null) {
            String names = "";
            if(!quiet && activeProfileList.size() > 0) {
                for(int i = 0; i < activeProfileList.size(); i++) {
                    if(i > 0) {
                        names = names + "|";
                    }
                    names = names + ((TaskerProfile)activeProfileList.get(i)).getName();
                }
            }
            String info = TextUtils.isEmpty(names) ? getString(R.string.no_active_profiles) : names;
            int icon = getNotificationIconResource();
            notification.when = System.currentTimeMillis();
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar_pulldown);
            views.setImageViewResource(R.id.icon, icon);
            views.setTextViewText(R.id.header_text, getString(R.string.app_name));
            views.setTextViewText(R.id.info_text, info);
            views.setTextViewText(R.id.time_text, CalendarMonitor.formatTimeWithSeparator(CalendarMonitor.now(), ":"));
            notification.contentView = views;
            notification.contentIntent = createLauncherIntent();
            if(!quiet && notificationManager != null) {
                notificationManager.notify(Integer.MAX_VALUE, notification);
            }
        }
    }

    public static boolean startTimerWithDefault(MonitorService m, int type) {
        return m.startTimerWithDefault(type);
    }

    public static int[] getRecentEventIds() {
        synchronized(recentEventIds) {
            int[] ids = new int[recentEventIds.size()];
            for(int i = 0; i < ids.length; i++) {
                ids[i] = ((Integer)recentEventIds.get(i)).intValue();
            }
            return ids;
        }
    }

    public static List getRecentAppsList() {
        List l = new ArrayList();

        synchronized(recentEntries) {
            Object[] keys = recentEntries.keySet().toArray();
            Arrays.sort(keys);

            for(Object key: keys) {
                l.add(CalendarMonitor.formatTimeMillis(((Long)key).longValue()) + " " + recentEntries.get(key));
            }
            return l;
        }
    }

    private void refreshCalendarAlarm(int id) {
        synchronized(alarmLock) {
            if(calendarAlarmIntents[id] != null) {
                if(calendarAlarmTimes[id] == 0L) {
                    TaskerLog.debug("M", "refresh next time: skipping, it's zero");
                }
                else {
                    TaskerLog.debug("M", "refresh cal alarm: " + CalendarMonitor.getSourceName(id) + ": " + CalendarMonitor.formatTimeMillis(calendarAlarmTimes[id]));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendarAlarmTimes[id], calendarAlarmIntents[id]);
                }
            }
        }
    }

    private void startLocationUpdates(String provider) {
        synchronized(activeListeners) {
            long sinceStart = System.currentTimeMillis() - lastCheckTime;
            if(provider.equals("gps") && 1000L + sinceStart < timerPeriods[1]) {
                TaskerLog.debug("M", "startLocUpdate: gps: not starting, last update ago = " + sinceStart);
            }
            else if(activeListeners.containsKey(provider)) {
                TaskerLog.warn("M", "startLocUpdates: already registered for provider " + provider);
            }
            else {
                LocationListener listener = createLocationListener(provider);
                activeListeners.put(provider, listener);
                locationManager.requestLocationUpdates(provider, 0L, 0.0F, listener);
                if(provider.equals("gps")) {
                    // Clearing the last fix and stamping lastCheckTime here is what the guard
                    // above measures from. The GPS-TIMEOUT timer is only armed while the user
                    // is present.
                    lastLocation = null;
                    lastCheckTime = System.currentTimeMillis();
                    if(userPresent) {
                        startTimerWithDefault(6);
                    }
                }
            }
        }
    }

    private void setScreenOn(boolean on) {
        screenOn = on;
        configChanged = true;
    }

    public static boolean isTimerScheduled(MonitorService m, int type) {
        return m.hasTimerMessage(type);
    }

    public static boolean[] getMonitorActive(MonitorService m) { return m.monitorActive; }

    public static long getPrevHistTime(MonitorService m) { return m.prevHistTime; }

    private Task collectSavedSettings(boolean flush) {
        List deletedSettings = new ArrayList(); 
        Task ca = null;

        for(Integer key : (Set<Integer>)savedPseudoSettings.keySet()) {
            int st = key;

            if(((Integer)savedSettingCounts.get(Integer.valueOf(st))).intValue() != 0 && !flush) {
                continue;
            }

            Action settingAction = (Action)savedPseudoSettings.get(st); 

            deletedSettings.add(Integer.valueOf(st));

            if(ca == null) {
                ca = TaskerData.createTempMacro();
                ca.setPriority(ca.getPriority() + 22);
            }

            ca.addAction(settingAction);
        }

        // clear deleted from data structure
        for(int si = 0; si < deletedSettings.size(); si++) {
            int st = ((Integer)deletedSettings.get(si)).intValue();
            savedPseudoSettings.remove(Integer.valueOf(st));
            savedSettingCounts.remove(Integer.valueOf(st));
        }

        return ca;
    }

    public static String getVariableCellId() { return variableCellId; }

    // records the app, dropping older entries for it and entries over six hours old
    private void addRecentApp(String packageName) {
        synchronized(recentEntries) {
            long now = System.currentTimeMillis();
            List expired = new ArrayList();
            for(Map.Entry entry : (Set<Map.Entry>)recentEntries.entrySet()) {
                long time = (Long)entry.getKey();
                if(!((String)entry.getValue()).equals(packageName) && now - time <= 21600000L) {
                    continue;
                }
                expired.add(Long.valueOf(time));
            }
            for(Long time : (List<Long>)expired) {
                recentEntries.remove(time);
            }
            recentEntries.put(System.currentTimeMillis(), packageName);
        }
    }

    boolean restartTimer(int type) {
        stopTimer(type);
        return startTimerWithDefault(type);
    }

    public static int getLastCellServiceState() { return cellServiceState; }

    public static long getLastAccelSampleTime(MonitorService m) { return m.lastAccelSampleTime; }

    private void registerReceiverAction(String act) {
        registeredActions.add(act);
        TaskerLog.debug("M", "register receiver action: " + act);
    }

    private void resetCollections(boolean all) {
        timeContexts = new HashMap();
        appContexts = new HashMap();
        locationRequests = new HashMap();
        dayContexts = new HashMap();
        packageClasses = new HashMap();
        neededVariables = new HashSet();
        activeProfiles = new ArrayList();
        gestureMatchers = new HashMap();
        activeProfileList = new LinkedList();
        timeProfileIds = new HashSet();
        eventProfiles = new HashMap();
        stateProfiles = new HashMap();
        mIntentQueue = new LinkedList();
        registeredActions = new HashSet();
        if(all) {
            savedPseudoSettings = new HashMap();
            savedSettingCounts = new HashMap();
            pendingEvents = new LinkedList();
        }
    }

    private boolean hasTimerMessage(int timerType) {
        return handler.hasMessages(timerType);
    }

    public static int getSignalLevel() { return signalStrength; }

    // the last orientation code, stored by setLastOrientationCode
    public static int getLastOrientationCode() { return lastOrientationCode; }

    public static long getSampleTime() { return sampleTime; }

    // the current minimum gap between accelerometer samples (ns), stored by setAbsentUpdateTime
    public static long getAbsentUpdateTime(MonitorService m) { return m.absentUpdateTime; }

    public static long getAccelSamplePeriod(MonitorService m) { return m.accelSamplePeriodNs; }

    public static Map getSettingValues(MonitorService m) { return m.mPending; }

    private void setReceiverEnabled(boolean enabled) {
        TaskerUtils.setComponentEnabled(packageManager, ReceiverStaticInternal.class.getName(), enabled);
    }

    private boolean startTimerWithDefault(int type) {
        return startTimer(type, timerPeriods[type]);
    }

    private void initTimers() {
        timerPeriods[0] = prefs.getLong("lperiod", 1500L);
        timerPeriods[1] = prefs.getLong("guped", 120L) * 1000L;
        timerPeriods[2] = prefs.getLong("luped", 30L) * 1000L;
        timerPeriods[3] = prefs.getLong("wfpiod", 120L) * 1000L;
        timerPeriods[4] = prefs.getLong("sows", 60L) * 1000L;
        timerPeriods[5] = 1000L;
        timerPeriods[6] = prefs.getLong("gupt", 90L) * 1000L;
        timerPeriods[7] = computeMaxTimeout();
        TaskerLog.debug("M", "set initial wifi timeout to " + computeMaxTimeout() + "ms (max)");
        timerPeriods[8] = 2000L;
        timerPeriods[9] = 2000L;
        setupTimerHandler();
    }

    public static Map getFixedLocations() { return fixedLocations; }

    public static Map getGestureMatchers(MonitorService m) { return m.gestureMatchers; }

	private void setUserPresent(boolean present) {
		if (present != userPresent) {
			userPresent = present;

			synchronized (monitorLock) {
				if (userPresent) {
					TaskerLog.debug("M", "+++ user present +++");

					cancelAbsentAlarm();

					setUserAbsentWakelock(false);

					synchronized (activeListeners) {
						if (activeListeners.containsKey("gps")) {
							gpsStartTime = 0L;
						}
					}

					resetLocationProviders();

					rescaleTimestamps();

					refreshTimers(true, new int[]{170, 5, 3, 107});

					updateMonitors();
				} else {
					TaskerLog.debug("M", "+++ user not present +++");

					ProxyDialog.clearDismissedKeys();

					stopMonitor(5);
					stopMonitor(1);
					stopMonitor(2);
					stopMonitor(3);

					rescaleTimestamps();

					startUserAbsentAlarm();
				}
			}
		}
	}

	private boolean stopTimer(int timer) {
		boolean stopped;
		if (hasTimerMessage(timer)) {
			TaskerLog.debug("M", "stop timer: " + timerNames[timer]);
			handler.removeMessages(timer);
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
		while (mIntentQueue.size() > 0) {
			Intent intent = (Intent) mIntentQueue.poll();

			if (TaskerLog.isLoggingEnabled()) {
				TaskerLog.debug("M", "process inbox, startID: " + startId);

				Bundle extras = intent.getExtras();
				if (extras != null) {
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
					configStore.rebuildUsedMacroIds(false);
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
							runInstantCheck();
						}
						lastTimeZoneId = timeZoneId;
						break;
					}
				case 9991:
					runInstantCheck();
					break;
				case 9992:
					runInstantCheck();
					break;
				case 9995:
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

	private void setAccelListening(boolean value) {
		if (sensorManager != null) {
			if (accelListener != null) {
				sensorManager.unregisterListener(accelListener);
				accelListener = null;
			}

			setMonitorActive(0, false);

			if (value) {
				accelListener = new AccelerometerListener(this);
				if (sensorManager.registerListener(accelListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
					setMonitorActive(0, true);
					accelStartTime = currentTime;
				} else {
					TaskerLog.error("M", "no accelerometer sensor, or couldn't enable");
					accelListener = null;
				}
			} else {
				accelStartTime = Long.MAX_VALUE;
			}
		}
	}

	public static boolean isUserPresent() {
		return userPresent;
	}

	public static long getLastEventTime() {
		return lastEventTime;
	}

	public static Sensor getAccelerometerSensor(MonitorService service) {
		return service.accelerometer;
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

		checkMatchStates(5, true);
		setCalendarAlarm(source);
	}

	private void setLightListening(boolean value) {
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

	public static float getProximityMin() {
		return proxMin;
	}

	public static int nextSequence(MonitorService service) {
		return service.sequenceCounter++;
	}

	// pass the last known locations to their contexts, all of them for -1
	private void updateLocationContexts(int contextId) {
		if (locationManager != null) {
			for (Map.Entry entry : (Set<Map.Entry>) fixedLocations.entrySet()) {
				Location location = (Location) entry.getValue();
				int id = (Integer) entry.getKey();
				if (contextId != -1 && contextId != id) {
					continue;
				}
				((LocationContext) locationRequests.get(id)).updateFenceState(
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

	public static float getProximityMax() {
		return proxMax;
	}

	public static WifiManager getWifiManager(MonitorService service) {
		return service.wifiManager;
	}

	private void cancelCalAlarm(int source) {
		synchronized (alarmLock) {
			if (calendarAlarmIntents[source] != null) {
				TaskerLog.debug("M", "cancel cal alarm: " + CalendarMonitor.getSourceName(source));
				alarmManager.cancel(calendarAlarmIntents[source]);
				calendarAlarmIntents[source] = null;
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
				setIntSetting(1, mobileState, notify);
			}

			if (isConditionUsed(160)) {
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
						connectionDetails.add(TaskerUtils.formatIpAddress(connectionInfo.getIpAddress()));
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

	public static float getLightMin() {
		return lightMin;
	}

	public static long getScanStartTime(MonitorService service) {
		return service.scanStartTime;
	}

	private void checkKeyboard(boolean notify) {
		Configuration configuration = getResources().getConfiguration();
		if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			setBooleanSetting(8, false, notify);
		} else if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			setBooleanSetting(8, true, notify);
		}
	}

	private boolean isConditionUsed(int code) {
		return stateProfiles.containsKey(code);
	}

	public static float getLightMax() {
		return lightMax;
	}

	private void stopWifiScan(boolean restore) {
		stopTimer(5);
		stopTimer(7);
		wifiScanState = 0;
		releaseWifiLock();
		if (restore) {
			redisableWifi();
		}
		adjustWifiTimeout();
	}

	private boolean isMonitorRunning(int monitor) {
		return monitorActive[monitor];
	}

	public static boolean isServiceActiveFor(MonitorService service) {
		return service.isServiceActive();
	}

	public static Map getWifiScanResults() {
		return wifiScanResults;
	}

	private void restartMonitor(int monitor) {
		if (!isMonitorRunning(monitor)) {
			TaskerLog.warn("M", monitorNames[monitor] + ": monitor restart: not running");
		} else if (!dependentFlags[monitor]) {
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
					startTimerWithDefault(1);
					break;
				case 2:
					startLocationUpdates("network");
					startTimerWithDefault(2);
					break;
				case 3:
					startTimerWithDefault(3);
					if (!startWifiScan(wifiToggle)) {
						checkMatchStates(170, true);
					}
					break;
				case 4:
					scheduleNextTimeAlarm();
					break;
				case 5:
					if (TaskerUtils.getSdkVersion() <= 4) {
						synchronized (wantedLock) {
							if (launcherClasses == null) {
								launcherClasses = new HashSet<>();
								if (AppSelectDialog.hasAppList(true)) {
									loadLauncherClasses();
								} else {
									loadLauncherClasses();
								}
							}
						}
					}
					startTimerWithDefault(0);
					break;
				case 6:
					setCalendarMonitoring(true);
					break;
				case 7:
					addFileWatchers();
					setWatchersActive(true);
					break;
				case 8:
					setMediaButtonReceiverEnabled(true);
					break;
				case 9:
					setCallLogObserver(true);
					break;
				case 10:
					startStopPhoneListener(true);
					break;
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
		service.startWifiScan();
	}

	private static void setWifiEnabledByUs(boolean value) {
		synchronized (wifiEnabledByUs) {
			wifiEnabledByUs = value;
		}
	}

	private void restart() {
		TaskerLog.debug("M", "-------RESTART --------");

		if (Task.getAgeInDays() <= 30L || getSharedPreferences("net.ixletro.android.tasker.statey", 0).contains("vdd")) {
			stopMonitors();
			initTimers();

			LinkedList oldMatches = this.activeProfileList;
			TaskerData oldData = this.configStore;
			this.configStore = new TaskerData(this);
			locationManager = null;

			if (initService(false)) {
				TaskerLog.debug("M", "match checks");
				resetMonitor();
				TaskerLog.debug("M", "match check delist");
				delistMatches(oldMatches, oldData);
				TaskerLog.debug("M", "update mon");
				recomputeMonitors();
				compareMatches(this.configStore.getActiveProfiles(), oldMatches);
			}
			completeRestart();
		}

		TaskerLog.debug("M", "-------RESTART --------");
	}

	public static int getWifiScanState(MonitorService service) {
		return service.wifiScanState;
	}

	public static Map getWifiSeenTimes() {
		return wifiSeenTimes;
	}

	private void startMonitor(int monitor) {
		if (isMonitorRunning(monitor)) {
			TaskerLog.warn("M", monitorNames[monitor] + ": monitor start: already started");
		} else if (!dependentFlags[monitor]) {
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
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}

				if ((wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) && allowEnable) {
					boolean alreadyEnabling = wifiState == WifiManager.WIFI_STATE_ENABLING;

					if (alreadyEnabling || wifiManager.setWifiEnabled(true)) {
						wifiScanState = 1;
						if (!alreadyEnabling) {
							setWifiEnabledByUs(true);
						}
						wifiEnableStartTime = System.currentTimeMillis();
						wifiEnableFinishTime = 0L;
						startTimerWithDefault(5);
					} else {
						TaskerLog.warn("M", "failed to start wifi enable process");
					}
				}

				if (wifiScanState != 1) {
					startWifiScan();
				}
			} else {
				TaskerLog.debug("M", "skipping wifi enable, wifi tether enabl(ed|ing)");
			}
		}

		return wifiScanState != 0;
	}

	private void setupTimerHandler() {
		handler = new TimerHandler(this);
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
					fileWatchers.clear();
					break;
				case 8:
					setMediaButtonReceiverEnabled(false);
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

			setMonitorActive(monitor, false);
		}
	}

	public static void performCheckFor(MonitorService service) {
		service.checkNewApp();
	}

	private void setCalendarMonitoring(boolean onOff) {
		for (int source = 0; source < CalendarMonitor.getSourceCount(); source++) {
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

	public static void redisableWifi(MonitorService service) {
		service.redisableWifi();
	}

	private void checkMissedCalls(boolean notify) {
		Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
		List numbers = new ArrayList<>();

		if (cursor == null) {
			TaskerLog.warn("M", "missedCallCheck: null cursor from CallLog");
		} else {
			int numberIndex = cursor.getColumnIndex("number");
			int typeIndex = cursor.getColumnIndex("type");
			int newIndex = cursor.getColumnIndex("new");
			int dateIndex = cursor.getColumnIndex("date");
			final long lastBroadcastDate = lastMissedCallDate;

			while (cursor.moveToNext()) {
				// missed calls not yet seen by the user
				if (cursor.getInt(typeIndex) == CallLog.Calls.MISSED_TYPE && cursor.getInt(newIndex) == 1) {
					String number = cursor.getString(numberIndex);
					numbers.add(number);
					if (notify) {
						long date = cursor.getLong(dateIndex);
						// Only calls newer than those broadcast by an earlier check are sent.
						if (date > lastBroadcastDate) {
							Intent missedCallIntent = new Intent("net.ixletro.android.tasker.MCALLMYUM").putExtra("num", number);
							if (TaskerUtils.getSdkVersion() >= 4) {
								missedCallIntent.setPackage(getPackageName());
							}
							sendBroadcast(missedCallIntent);
							lastMissedCallDate = Math.max(lastMissedCallDate, date);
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
		for (BluetoothDeviceRecord ref : (Collection<BluetoothDeviceRecord>) btDeviceEvents.values()) {
			if (ref.isActive()) {
				int age = ref.elapsedSeconds();
				if (age > maxAge) {
					TaskerLog.debug("M", ref.getAddress() + ": timeout, age " + age + ">" + maxAge);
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

	public static void setWifiEnableFinishTime(long time) {
		wifiEnableFinishTime = time;
	}

	// scan results are in, so no scan is pending any more
	public static void beginWifiScan(MonitorService service) {
		service.wifiScanState = 0;
		service.cellUpdateCount++;
	}

	// the user-absent cell check ends when its timer fires or a cell update arrives
	public static void stopUserAbsentCellCheck(MonitorService service) {
		service.stopUserAbsentCellCheck();
	}

	public static void handleCalendarUpdate(MonitorService service, int source) {
		service.handleCalendarAlarm(source);
	}

	public static void handleCallLogChange(MonitorService service, boolean notify) {
		service.checkMissedCalls(notify);
	}

	public static void maybeRestartMonitor(MonitorService service) {
		service.maybeRestartMonitor();
	}

	private void setCallLogObserver(boolean start) {
		if (start) {
			if (callLogObserver == null) {
				callLogObserver = new DelayedContentObserver(getApplicationContext(), "CallLogObserver", 2000L, new CallLogHandler(this));
				contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
			} else {
				TaskerLog.warn("M", "CallLogObserver already started");
			}
		} else if (callLogObserver != null) {
			callLogObserver.finish();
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

	private void startStopPhoneListener(boolean enable)
	{
		final TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phone == null)
			TaskerLog.warn(TAG, getString(R.string.err_no_telephony_manager));
		else
		{
			if (enable)
			{
				if (phoneListener == null)
				{
					phoneListener = PhoneStateListenerFactory.createListener();

					if (phoneListener == null)
						TaskerLog.error(TAG, "startStop: no phone state listener");
					else
					{
						phoneListener.setHandler(new ServiceMessageHandler(this));
						phone.listen(phoneListener, listenEvents);
					}
				}
				else
					TaskerLog.warn(TAG, "PhoneMonitor already started");
			}
			else
			{
				if (phoneListener != null)
				{
					TaskerLog.debug(TAG, "stop phone state listener");
					phone.listen(phoneListener, PhoneStateListenerCommon.LISTEN_NONE);
					phoneListener = null;
				}
			}
		}
	}

	public static int getCellServiceState()
	{
		return cellServiceState;
	}

	public static PhoneStateListenerCommon getPhoneListener(MonitorService ms)
	{
		return ms.phoneListener;
	}
	
	private void rescanMonitorVars(boolean first)
	{
		boolean receiveSms = false;
		boolean badSignal = false;

		TaskerLog.debug(TAG, "rescan monitor vars");
		try
		{
			TaskerVariables.clearNeededMonitors();

			final Set requestedActions =
				TaskerAppWidgetConfigure.getUsedVariables(this);
			configStore.collectRequirements(requestedActions);
		}
		catch (Exception e)
		{
			TaskerLog.error(TAG, "init: exception from scanForVars: " + e.toString());
		}

		TaskerLog.debug(TAG, "rescan done");

		StringBuilder names = new StringBuilder();

		for (int code : (Set<Integer>) TaskerVariables.getNeededMonitors())
		{
			if (TaskerVariables.isSignalVariableCode(code))
				badSignal = true;

			if (TaskerVariables.isSmsReceiveCode(code))
				receiveSms = true;
			
			if (names.length() > 0)
				names.append(" ");
			names.append(TaskerVariables.getVariableName(code));
		}

		TaskerLog.debug(TAG, "needed monitor vars: " + names.toString());
		
		if (first)
		{
			TaskerLog.debug(TAG, "handle variable dependent receivers");
			
			if (receiveSms)
			{
				applySystemSetting(7, true);
			}
			
			if (badSignal)
			{
				applySystemSetting(6, true);
			}
			
			registerNwinnyReceiver();
		}
	}

	private void resetMonitor()
	{
		refreshTimers(false, null);
		
		setCellServiceState(-1);

		updateAppContexts(lastNewClass);

		rescheduleAlarms();
	}
	private void pruneVariables()
	{
		// drop entries whose profile is no longer requested or runnable
		final Set removes = new HashSet();

		for (Object id : pendingVariables.entrySet())
		{
			final int profileId = ((Integer)((Map.Entry)id).getKey()).intValue();

			if (!locationRequests.containsKey(profileId))
				removes.add(profileId);
			else if (!configStore.getProfileById(profileId).isRunnable())
				removes.add(profileId);
		}

		for (Object i : removes)
			pendingVariables.remove(i);
		
	}

	public LocationListener createLocationListener(final String provider)
	{
        return new LocationUpdateListener(this, provider);
	}

	List buildEventList(String action, String actionData, Bundle data, int profileId)
	{
		final List events = new ArrayList();

		// alarm
		for (int i=0; i<KaloerClockIntents.actionNames.length; i++)
			if (action.equals(KaloerClockIntents.actionNames[i]))
			{
				final EventContext event = new EventContext(428);
				event.setIntArg(0, i);
				final String alarmName = 
					data.containsKey("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") ?
							data.getString("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") :
								"";
				event.setStringArg(1, alarmName);
				events.add(event);
				break;
			}
		
		for (int i=0; i<WidgetLockerIntents.stateActions.length; i++)
			if (action.equals(WidgetLockerIntents.stateActions[i]))
			{
				final EventContext event =
					new EventContext(426);
				event.setIntArg(0, i);
				events.add(event);
				break;
			}

		// watch button
		for (int i=0; i<OpenWatchButtonActions.BUTTON_ACTIONS.length; i++)
			if (action.equals(OpenWatchButtonActions.BUTTON_ACTIONS[i]))
			{
				final EventContext event =
					new EventContext(427);
				event.setIntArg(0, i);
				events.add(event);
				break;
			}

		for (String str : AlarmPackages.alertActions)
			if (action.equals(str))
			{
				events.add(buildAlarmEvent(data));
				break;
			}
		
		for (String str : AlarmPackages.doneActions)
		{
			if (action.equals(str))
			{
				events.add(new EventContext(306));
				break;
			}
		}

		if (events.isEmpty()) // none of the above
		{
			if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
			{
				if (data == null)
					TaskerLog.warn(TAG, "ignoring SMS event without details");
				else
				{
					final SmsMessage[] messages = TaskerUtils.getSmsMessages(data);
					if ((messages == null) || (messages.length == 0))
						TaskerLog.warn(TAG, "zero messages");
					else
					{
						final SmsMessage message = messages[0];

						if (message.isReplace())
							TaskerLog.debug(TAG, "ignoring replacement SMS");
						else
						{

							if (message.getMessageClass() == SmsMessage.MessageClass.CLASS_0)
							{
								TaskerLog.debug(TAG, "ignoring class 0 SMS");
							}
							else
							{
								final StringBuilder bodyBuilder = new StringBuilder();
								for (int i = 0; i < messages.length; i++)
									bodyBuilder.append(messages[i].getMessageBody());
								final String msg = bodyBuilder.toString();
								final String sender = messages[0].getOriginatingAddress();
								final EventContext ec = new EventContext(7);
								ec.setStringArg(0, sender);
								ec.setStringArg(1, msg);
								events.add(ec);

								// set monitor vars
								final Calendar now = CalendarMonitor.now();
								TaskerVariables.setVariable(this, 42, sender);
								TaskerVariables.setVariable(this, 45,
										CalendarMonitor.formatDate(this, now));
								TaskerVariables.setVariable(this, 46,
										CalendarMonitor.formatTime(now));
								TaskerVariables.setVariable(this, 44, msg);
								if (ContactPicker.hasNewContactsApi())
								{
									final String contact = TextUtils.isEmpty(sender) ?
														null :
														ContactPicker.lookupContactField(contentResolver,
																						 sender,
																						 "display_name");
									// if no contact name, fill in number
									TaskerVariables.setVariable(this, 43,
													TextUtils.isEmpty(contact) ? sender : contact);
								}
							}
						}
					}
				}
			}
			else if (action.equals("com.fsck.k9.intent.action.EMAIL_RECEIVED"))
			{
				final EventContext ec = new EventContext(425);
				final String from = data.containsKey("com.fsck.k9.intent.extra.FROM") ?
										data.getString("com.fsck.k9.intent.extra.FROM") : "";
				final String subject = data.containsKey("com.fsck.k9.intent.extra.SUBJECT") ?
										data.getString("com.fsck.k9.intent.extra.SUBJECT") : "";
				final String cc = data.containsKey("com.fsck.k9.intent.extra.CC") ?
										data.getString("com.fsck.k9.intent.extra.CC") : "";
				ec.setStringArg(0, from);
				ec.setStringArg(1, subject);
				events.add(ec);
	
				final Calendar now = CalendarMonitor.now();
				TaskerVariables.setVariable(this, 15, from);
				TaskerVariables.setVariable(this, 16, cc);
				TaskerVariables.setVariable(this, 17, subject);
				TaskerVariables.setVariable(this, 18, CalendarMonitor.formatDate(this, now));
				TaskerVariables.setVariable(this, 19, CalendarMonitor.formatTime(now));
			}
			else if (action.equals("net.ixletro.android.tasker.NOTORUM"))
			{
				final EventContext ec = new EventContext(2000);
				final String title = data.getString("title");
				final String packageName = data.getString("pkg");
				TaskerLog.debug(TAG, "xxx:notifyclicktitle: " + title);
				TaskerLog.debug(TAG, "xxx:notifyclickpackage: " + packageName);
				ec.setComponentArg(0, packageName, "", "");
				ec.setStringArg(1, title);
				events.add(ec);
			}
			else if (action.equals("net.ixletro.android.tasker.FCHANGUM"))
			{
				final int intA = data.getInt("sEventType"); 
				final EventContext ec = new EventContext(intA);
				ec.setStringArg(0, actionData);
				events.add(ec);
			}
			else if (action.equals("net.ixletro.android.tasker.VCLEARUM") || action.equals("net.ixletro.android.tasker.VSETUM"))
			{
				final EventContext ec =
					new EventContext(action.equals("net.ixletro.android.tasker.VCLEARUM") ? 
								3060 : 3050);
				final String name = data.getString("vname");
				ec.setStringArg(0, name);
				if (action.equals("net.ixletro.android.tasker.VSETUM"))
					ec.setStringArg(1, TaskerVariables.evaluateVariable(this, name));
				events.add(ec);
			
				checkMatchStates(165, true);
			}
			else if (action.equals("org.openintents.audio.action_volume_update"))
			{
				// the next volume change is to be skipped
				volumeUpdatePending = true;
			}
			else if (action.equals("android.media.VOLUME_CHANGED_ACTION"))
			{
				if (volumeUpdatePending)
					volumeUpdatePending = false;
				else
				{
					final int streamType = data.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
					final String varName = TaskerVariables.getVolumeVariableName(streamType);

					if (varName == null)
						TaskerLog.debug(TAG, action + ": unknown audio stream: " + streamType);
					else
						TaskerVariables.broadcastSetVariableName(this, varName);
				}
			}
			else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED"))
			{
				final int state = data.getInt("android.bluetooth.headset.extra.STATE");
				final boolean connected = state == 2; 
				if (connected || (state == 0))
				{
					final Parcelable device = data.getParcelable("android.bluetooth.device.extra.DEVICE");
					TaskerLog.debug(TAG, "received " + action + " " + new BluetoothDeviceRecord(device, connected).describe() + " connect: " + connected);   
				}
			}
			else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED"))
			{
				final int acState = data.getInt("android.media.extra.SCO_AUDIO_STATE");
				TaskerLog.debug(TAG, "received " + action + "state: " + acState);
			}
			else if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED"))
			{
				final int state = data.getInt("android.bluetooth.a2dp.extra.SINK_STATE");
				final boolean connected = (state == 2) || (state == 4);
				if (!connected && (state != 0))
					TaskerLog.debug(TAG, "ignore uninteresting sink state" + state);
				else
				{
					final Parcelable device = data.getParcelable("android.bluetooth.device.extra.DEVICE");
					TaskerLog.debug(TAG, "received " + action + " " + new BluetoothDeviceRecord(device, connected).describe() + " connect: " + connected);
					handleBluetoothConnection(device, connected, action);	
				}
			}
			else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") ||
					action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
			{
				handleBluetoothConnection(
					data.getParcelable("android.bluetooth.device.extra.DEVICE"),
					!action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"),
					action);
			}
			else if (action.equals("net.ixletro.android.tasker.MCALLMYUM"))
			{
				final EventContext event =
					new EventContext(2003);
				event.setStringArg(0, data.getString("num"));
				events.add(event);
			}
			else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED"))
			{
				final int state = data.getInt("wifi_state");
				if ((state == 3) ||
					(state == 1))
				{
					TaskerVariables.broadcastSetVariable(this, 60);
				}
			}
			else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				final boolean reset = true;
				checkNetworkConnection(reset);
			}
			else if (action.equals("com.keyes.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE"))
			{
				if (data.containsKey("com.keyes.screebl.full.api.extra.IN_RANGE_STATUS"))
				{
					final EventContext event = new EventContext(424);
					event.setIntArg(0, data.getBoolean("com.keyes.screebl.full.api.extra.IN_RANGE_STATUS") ? 0 : 1);
					events.add(event);
				}
				else
					TaskerLog.error(TAG, "got action " + action + " but no state extra com.keyes.screebl.full.api.extra.IN_RANGE_STATUS");
			}
			else if (action.equals("android.intent.action.MEDIA_REMOVED"))
			{
				events.add(new EventContext(136));
			}
			else if (action.equals("android.intent.action.BATTERY_CHANGED"))
			{
				events.add(new EventContext(203));

				handlePluggedState(data, true);

				if (data.getInt("health", -1) == 3)
					events.add(new EventContext(206));

				final int currentState = data.getInt("status", -1);
				if (currentState != lastState)
				{
					if (currentState == 5)
						events.add(new EventContext(205));
					lastState = currentState;
				}
			}
			else if (action.equals("android.intent.action.PACKAGE_ADDED"))
			{
				EventContext ec;
				if (data.getBoolean(android.content.Intent.EXTRA_REPLACING, false))
					ec = new EventContext(453);
				else
					ec = new EventContext(450);
				final String appLabel = TaskerUtils.getAppLabel(packageManager, actionData);
				ec.setStringArg(0, appLabel);
				events.add(ec);
			}
			else if (action.equals("android.intent.action.PACKAGE_REMOVED"))
			{
				final String packageName = Uri.parse(actionData).getSchemeSpecificPart();
				final EventContext ec = new EventContext(451);
				ec.setStringArg(0, packageName);
				events.add(ec);
			}
			else if (action.equals("android.intent.action.MEDIA_UNMOUNTED"))		
			{
				events.add(new EventContext(135));
			}
			else if (action.equals("net.ixletro.android.tasker.SMSEY"))
			{
				final EventContext ec = new EventContext(data.getInt("rcvres") == -1 ?
								2005 : 2010);
				final String number = actionData.replaceFirst("tel:", "");
				ec.setStringArg(0, number);
				events.add(ec);
			}
			else if (action.equals("android.intent.action.HEADSET_PLUG"))
			{
				handleStateBundle(data, true);
			}
			else if (action.equals("android.intent.action.MEDIA_MOUNTED"))
			{
				final String pathSupplied = actionData;
				final String path = pathSupplied;
				final String baseName = TaskerUtils.findBaseNameInDir(pathSupplied, prefs.getString("mtit", ".ttl"));
				int repeatCount = cacheMap.containsKey(path) ? ((Integer) cacheMap.get(path)).intValue() + 1 : 1;
				cacheMap.put(path, repeatCount);
				markDependent(7);
				if (dependentFlags[7])
					startMonitor(7);

				if (TaskerAppWidgetProvider.consumeUpdatePending() || (repeatCount == 1))
					TaskerAppWidgetConfigure.refreshWidgets(this);

				final EventContext ec = new EventContext(134);
				ec.setStringArg(0, baseName);
				ec.setIntArg(1, repeatCount);
				events.add(ec);
			}
			else if (action.equals("android.intent.action.PHONE_STATE"))
			{
				final String phoneState = data.getString("state");
				EventContext ec = null;
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					ec = new EventContext(2);
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
					ec = new EventContext(4);
					setStringSetting(20, "", true);
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					final String number = data.getString("incoming_number");
					final String numberForVar = TextUtils.isEmpty(number) ? "0" : number;
					ec = new EventContext(6);
					ec.setStringArg(0, numberForVar);

					// set monitor vars
					final Calendar now = CalendarMonitor.now();
					TaskerVariables.setVariable(this, 10, numberForVar);
					TaskerVariables.setVariable(this, 8,
							CalendarMonitor.formatDate(this, now));
					TaskerVariables.setVariable(this, 11,
							CalendarMonitor.formatTime(now));
					if (ContactPicker.hasNewContactsApi())
					{
						final String contact = numberForVar.equals("0") ?
										null :
										ContactPicker.lookupContactField(contentResolver,
																		 numberForVar,
																		 "display_name");
						TaskerVariables.setVariable(this, 9,
										TextUtils.isEmpty(contact) ? numberForVar : contact);
					}
					setStringSetting(20, numberForVar, true);
				}
				else
					TaskerLog.warn(TAG, "unexpected phone state");

				if (ec != null)
					events.add(ec);
			}
			else
			{
				int trivialEventCode = -1;

				if (PrefKeys.keyLicenceValid.equals("vdd"))
				{
					if (action.equals("android.intent.action.DOCK_EVENT"))
					{
						handleDockEvent(data, true);
					}
					else if (action.equals("android.intent.action.LOCALE_CHANGED"))
					{
						trivialEventCode = 429;
					}
					else if (action.equals("android.intent.action.UMS_CONNECTED"))
					{
						setBooleanSetting(4, true, true);
					}
					else if (action.equals("android.intent.action.UMS_DISCONNECTED"))
					{
						setBooleanSetting(4, false, true);
					}
					else if (PrefKeys.keyLicenceId.equals("idt"))
					{
						if (action.equals("android.intent.action.AIRPLANE_MODE"))
						{
							if (data.containsKey("state"))
								setBooleanSetting(5, data.getBoolean("state", false), true);
							else
							{
								TaskerLog.debug(TAG, "airplane mode intent without state, assume 0");
								setBooleanSetting(5, false, true);
							}
							TaskerVariables.broadcastSetVariable(this, 0);
						}
						else if (action.equals("android.media.RINGER_MODE_CHANGED"))
						{
							TaskerVariables.broadcastSetVariable(this, 41);
						}
						else if (action.equals("android.intent.action.DEVICE_STORAGE_LOW"))
							trivialEventCode = 422;

						else if (action.equals("android.intent.action.CONFIGURATION_CHANGED"))
							checkKeyboard(true);

						else if (action.equals("android.intent.action.SEARCH_LONG_PRESS"))
							trivialEventCode = 216;
						else if (action.equals("android.intent.action.CAMERA_BUTTON"))
							trivialEventCode = 215;

						else if (action.equals("android.intent.action.DATE_CHANGED"))
							trivialEventCode = 300;
						else if (action.equals("android.intent.action.TIME_SET"))
							trivialEventCode = 302;
						else if (action.equals("android.intent.action.TIMEZONE_CHANGED"))
							trivialEventCode = 304;
						else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
						{
							final int state = data.getInt("android.bluetooth.adapter.extra.STATE");
							if ((state == 10) && timeoutDeviceStates(-1))
							{
								checkMatchStates(3, true);
							}
							if (neededVariables.contains(2) && ((state == 10) || (state == 12)))
								TaskerVariables.broadcastSetVariable(this, 2);
						}

						else if (action.equals("android.intent.action.SCREEN_OFF"))
						{
							trivialEventCode = 210;
							setScreenOn(false);
							setUserPresent(false);

							if (neededVariables.contains(40))
								TaskerVariables.broadcastSetVariable(this, 40);

							markDependent(0);
							markDependent(12);
							markDependent(13);

						}
						else if (action.equals("android.intent.action.SCREEN_ON"))
						{
							setScreenOn(true);

							trivialEventCode = 208;

							if (KeyguardUtil.isKeyguardLocked(this))
							{
								if (dependentFlags[0])
									startMonitor(0);
								if (dependentFlags[12])
									startMonitor(12);
								if (dependentFlags[13])
									startMonitor(13);
							}
							else
								setUserPresent(true);
							if (neededVariables.contains(40))
								TaskerVariables.broadcastSetVariable(this, 40);
						}
						else if (action.equals("net.ixletro.android.tasker.GESTRUM"))
							trivialEventCode = 3000;
						else if (action.equals("android.intent.action.USER_PRESENT"))
						{
							setScreenOn(true);
							setUserPresent(true);
							trivialEventCode = 1000;
						}
						else if (action.equals("android.intent.action.BOOT_COMPLETED"))
						{
							TaskerLog.debug(TAG, "******************** GOT BOOT EVENT *************************");
							trivialEventCode = 411;
						}
						else if (action.equals("android.intent.action.ACTION_SHUTDOWN"))
						{
							TaskerLog.debug(TAG, "-------------------- SHUTDOWN -------------------------");
							trivialEventCode = 413;

							for (Object container : activeProfileList)
								((TaskerProfile) container).resetContexts();
							dispatchTasks(configStore, activeProfileList, true, true);

							tidyUp();

							TaskerLog.debug(TAG, "----------------  SHUTDOWN DONE ----------------------");
						}
						else if (action.equals("android.intent.action.MEDIA_BUTTON"))
						{
							final KeyEvent event = (KeyEvent) data.get("android.intent.extra.KEY_EVENT");
							final int eventAction = event.getAction();
							final int keyCode = event.getKeyCode();

							TaskerLog.debug(TAG, "MEDIA BUTTON: action " + eventAction + " code " + keyCode);

							int setting = -1;
							switch (keyCode)
							{
							case KeyEvent.KEYCODE_MEDIA_STOP: setting = 18; break;
							case KeyEvent.KEYCODE_MEDIA_NEXT: setting = 15; break;
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS: setting = 14; break;
							case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: setting = 17; break;
							case KeyEvent.KEYCODE_MEDIA_REWIND: setting = 16; break;
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							case KeyEvent.KEYCODE_HEADSETHOOK: setting = 13; break;
							default : TaskerLog.warn(TAG, "unknown media button, code " + keyCode); break;
							}
							if (setting != -1)
							{
								if (eventAction == KeyEvent.ACTION_DOWN)
								{
									final int count = TaskerUtils.parseInteger((String) ((List)mPending.get(setting)).get(0));
									TaskerLog.debug(TAG, "new count: " + (count+1));
									setIntSetting(setting, count + 1, true);
								}
								else if (eventAction == KeyEvent.ACTION_UP)
								{
									TaskerLog.debug(TAG, "clear count");
									setIntSetting(setting, 0, true);
								}
								else
									TaskerLog.debug(TAG, "media button unknown action: " + eventAction);
							}
						}
						else if (action.equals("android.intent.action.WALLPAPER_CHANGED"))
						{
							trivialEventCode = 460;
						}
						else
							TaskerLog.error(TAG, "unexpected event action: " + action);
					}
				}

				// events that need nothing more than their code
				if (trivialEventCode != -1)
					events.add(new EventContext(trivialEventCode));
			}
		}
		return events;
	}

	public boolean setUserAbsentWakelock(boolean wake)
	{
		boolean success = true;

		if (wake)
		{
			if (!startTimerWithDefault(4))
			{
				success = false;
				TaskerLog.warn("M", "couldn't start " + timerNames[4] + ", not acquiring lock");
			}
			else
				WakeLockManager.acquire(this, "Tasker.UserAbsentWakelock");
		}
		else
		{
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
			while (true)
			{
				if (b.containsKey(key))
				{
					Object o = b.get(key);
					if (o.getClass() == Bundle.class)
					{
						Bundle ab = (Bundle)o;
						if (ab.containsKey("action"))
						{
							int code = ab.getInt("action");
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
										for (arg = 1; arg <= nArgs; arg++)
										{
											String argKey = "arg:"+Integer.toString(arg);

											if (ab.containsKey(argKey))
											{
												o = ab.get(argKey);

												Class argClass = null;

												// The parameter's arg type decides which boxed class the
												// bundle value must have; an exact class match is
												// needed, with no conversion between types.
												switch (ActionSpecs.getParamArgType(code, arg-1))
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
											if (arg == nArgs + 1)
											{
												task.addAction(action);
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
	}
 // decodeActions()

	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public void onCreate()
	{
		super.onCreate();

		Bootstrap.initStatics(this, "MonCreate");
		
		prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", MODE_PRIVATE);
		resources = getResources();

		configStore = new TaskerData(this);

		int timerToClear = 13;
		for (int i = timerToClear; i <= 18; i++) // means only those between 13 and 18
			setIntSetting(i, 0, false);

		initTimers();

		lastTimeZoneId = CalendarMonitor.getTimeZoneId();

		clearPendingEvents();

		setForegroundState();

		updateSuppressionState();

		TaskerLog.debug("M", "init");

		if (initSystemServices() && initService(true))
		{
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
		if (mIntentQueue != null)
		{
			tidyUp();
			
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
				synchronized (mIntentQueue)
				{
					mIntentQueue.add(intent);
					processInbox(startId);
				}
			}
		}
		else
			TaskerLog.warn("M", "ignoring null intent");

		WakeLockManager.release(this, "M");
	}

	private boolean hasStateFor(int code) {
		return stateProfiles.containsKey(code);
	}

	private boolean isProfileActive(TaskerProfile profile) {
		return containsTaskId(profile, activeProfileList);
	}

	// the user-absent alarm repeats at the location delay, logged in seconds
	private long absentPeriod() {
		return getLocationDelayMs() / 1000L;
	}

	// recomputes the monitors that the profiles' present states need, then starts and stops them
	private void countStates() {
		recomputeMonitors();
		updateMonitors();
		stateCount = stateProfiles.size();
	}

	private void markDependent(int monitor) {
		stopMonitor(monitor);
	}

	private void stopCalendarMonitor(int source) {
		calendarMonitors[source].stopUpdates();
	}

	private void enableTimerFlag(int monitor) {
		dependentFlags[monitor] = true;
	}

	private boolean isServiceActive() {
		return mIntentQueue != null;
	}

	// ends the wifi scan; restore re-disables wifi if the scan enabled it
	private void endWifiScan(boolean restore) {
		stopWifiScan(restore);
	}

	private boolean otherMonitorsNeeded() {
		return hasPendingWork();
	}

	private boolean isGpsStale(boolean wifiWanted) {
		int wifiState = wifiManager.getWifiState();
		return !wifiWanted && wifiState != 3 && wifiState != 2;
	}

	private boolean isWifiApActive() {
		int apState = WifiApHelper.getWifiApState(wifiManager);
		return apState == 3 || apState == 2;
	}

	// old matches that the new data no longer holds, or that are disabled, run their exit tasks
	private void delistMatches(LinkedList oldMatches, TaskerData oldData) {
		if (oldMatches == null)
			return;
		for (TaskerProfile p : (List<TaskerProfile>) oldMatches)
			p.setAllSatisfied(configStore.getProfileById(p.getId()) != null);
		executeTasks(deactivateProfiles(oldData, oldMatches, new HashSet(), true), false, false);
	}

	// the time contexts, released by the restart, are checked again before the refresh
	private void completeRestart() {
		checkInstantMonitors();
		refreshEvents(configStore.getProfileIds(), null);
	}

	// profiles active before the restart stay active, without their enter task
	private void compareMatches(List newMatches, LinkedList oldMatches) {
		for (TaskerProfile p : (List<TaskerProfile>) newMatches)
			if (oldMatches != null && containsTaskId(p, oldMatches))
				activeProfileList.add(p);
	}
}
