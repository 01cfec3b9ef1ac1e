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
import unnamed.BluetoothReflect2;
import unnamed.CalendarMonitor;
import unnamed.ComponentEntry;
import unnamed.DayContext;
import unnamed.EventContext;
import unnamed.EventSpecs;
import unnamed.GestureMatcher;
import unnamed.LabelLookup;
import unnamed.LocationContext;
import unnamed.LocationUpdateListener;
import unnamed.MonitorHandler;
import unnamed.Reflector;
import unnamed.ServiceBinder;
import unnamed.ServiceWorkerThread;
import unnamed.SignatureChecker;
import unnamed.StateCodes;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerProfile;
import unnamed.TaskerStateContext;
import unnamed.TaskerUtils;
import unnamed.TimeContext;

public class MonitorService extends Service {

	private static long locationTimeout;
	private static long wifiTimeout;
	private static float lightValue;
	private static float proximityValue;
	private static float lightMax;
	private static float proximityMax;
	private static Map stateCache = new HashMap();
	private static String lastText = "";
	private static long lastChangeTime = -1;
	private static int lastIndex = -1;
	private static volatile int currentIndex = -1;
	private static volatile String currentText = null;
	private static String previousText = "";
	private static volatile int currentLevel = -1;
	private static volatile Map currentValues = new HashMap();
	private static long lastEventTime = -1;
	private static int lastEventId = -1;
	private static final Object namesLock = new Object();
	private static volatile String currentClassName = "";
	private static volatile String currentPackageName = "";
	private static Map variableMap = new HashMap();
	private static Map valueMap = new HashMap();
	private static Map dataMap = new HashMap();
	private static Boolean busy = false;
	private static Map pendingMap = new HashMap();
	private static Map timeoutMap = new HashMap();
	private static final int[] codePriorities = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105,
			105, 105, 105, 120, 40, 107, 145, 125, 103};
	private static final String[] alarmNames = {"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE",
			"WIFI-ENABLE", "GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL"};
	/**
	 * There is one slot per entry in alarmNames, indexed the same way.
	 */
	private static final long[] alarmTimes = new long[MonitorService.alarmNames.length];
	private static Map profileTimes = new HashMap();
	private static final String[] monitorNames = {"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "F-OBS",
			"MBUT", "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT"};
	private static final Object monitorLock = new Object();
	private static LinkedList eventQueue = new LinkedList();
	private static boolean firstRun = true;
	private static boolean firstCheck = true;
	private static boolean shuttingDown = false;
	// time until which the last wanted app is kept
	private static long freezeUntil = 0;
	private static Pattern processNamePattern = null;

	private long lastScreenOnTime;
	private long lastScreenOffTime;
	private int screenOnCount;
	private int screenOffCount;
	private boolean screenOff;
	private Handler handler;
	// profile ids with time or day contexts
	private Set timeProfileIds;
	// time contexts, keyed by profile id
	private Map timeContexts;
	// day contexts, keyed by profile id
	private Map dayContexts;
	// app contexts, keyed by profile id
	private Map appContexts;
	// location contexts, keyed by profile id
	private Map locationContexts;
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
	private Set activeProfiles;
	// pending event intents
	private LinkedList pendingEvents;
	private long lastUpdateTime;
	private long lastSensorTime;
	private Resources resources;
	private SharedPreferences prefs;
	private TaskerData data;
	private long lastAppCheckTime;
	private boolean lastAppWanted = false;
	private String lastNewClass = null;
	private String lastNewPackage = "";
	private Set seenPackages = null;
	private int appChecks = 0;
	private Location lastLocation = null;
	private LocationUpdateListener locationListener = null;
	private PhoneStateListenerCommon phoneStateListener = null;
	private boolean phoneListening = false;
	private int listenFlags = 0;
	private BroadcastReceiver receiver = null;
	private int wifiLockCount = 0;
	private WifiManager.WifiLock wifiLock = null;
	private Map receivers = new HashMap();
	/**
	 * Both arrays need one slot per entry in monitorNames, which has 14.
	 */
	private boolean[] monitorRunning = new boolean[14];
	private boolean[] monitorWanted = new boolean[14];
	private CalendarMonitor[] calendarMonitors = new CalendarMonitor[CalendarMonitor.count()];
	private SensorEventListener accelerometerListener = null;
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
	private PendingIntent alarmIntent = null;
	private long alarmTime = 0;
	private Object alarmLock = new Object();
	private PendingIntent timeIntent = null;
	private PendingIntent[] calendarIntents = new PendingIntent[CalendarMonitor.count()];
	private Object calendarLock = new Object();
	private long[] calendarTimes = new long[CalendarMonitor.count()];
	private PendingIntent wakeIntent = null;
	private Object wakeIntentLock = new Object();
	private Map oldValues = null;
	private Map newValues = null;
	private long lastTick = 0;
	private Sensor accelerometer = null;
	private Sensor proximitySensor = null;
	private Sensor lightSensor = null;
	private boolean sensorsActive = false;
	private Set launcherClasses = null;
	private Object wantedLock = new Object();
	private Thread workerThread = null;
	private Notification notification = null;
	private final IBinder binder = new ServiceBinder(this);

	/**
	 * Stale ids are collected first and removed afterwards. Removing them while iterating
	 * profileTimes would throw ConcurrentModificationException.
	 */
	private void removeStaleActivations() {
		Set ins = new HashSet();
		for(Map.Entry entry : (Set<Map.Entry>) profileTimes.entrySet()) {
			int id = (Integer) entry.getKey();
			if(!data.profileExists(id))
				ins.add(id);
		}
		for(Integer id : (Set<Integer>) ins)
			profileTimes.remove(id);
	}

	private void registerReceivers() {
		// register profile states
		String lastAction;
		for(Map.Entry en : (Set<Map.Entry>) stateProfiles.entrySet()) {
			List profIds = (List) en.getValue();
			int stateCode = (Integer) en.getKey();
			for(int i1=0; i1<profIds.size(); i1++) {
				int profileId = ((Integer)profIds.get(i1)).intValue();
				lastAction = null;
				// Two passes are made: first the primary action, then the alternate action.
				// lastAction is reset for each profile, so an alternate equal to the primary is
				// skipped only within the same profile.
				for(int i2=0; i2<2; i2++) {
					String stateAction = (i2 == 0) ?
						StateCodes.getAction(stateCode) :
						StateCodes.getAltAction(stateCode);
					if(stateAction != null) {
						// don't register the same action twice
						if(lastAction == null || !stateAction.equals(lastAction)) {
							IntentFilter filter = new IntentFilter();
							filter.addAction(stateAction);
							boolean in = false;
							// For state 105, the receiver is flagged when the profile's type 4 or
							// 5 context with code 105 has bool arg 3 set.
							if(stateCode == 105) {
								TaskerProfile prof = data.getProfileById(profileId);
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

		Set<Integer> allCodes = EventSpecs.getEventCodesNotFlagged();

		// Hidden event codes get one receiver per profile, and their codes go into gd. All other
		// used event codes go into bad for applySystemSetting.
		for(Map.Entry en : (Set<Map.Entry>) eventProfiles.entrySet()) {
			int code = (Integer) en.getKey();

			if(EventSpecs.isEventHidden(code)) {
				gd.add(code);
				List profIds = (List) en.getValue();
				for(int i1=0; i1<profIds.size(); i1++) {
					int profileId = ((Integer)profIds.get(i1)).intValue();
					EventContext ec =
						(EventContext)data.getProfileById(profileId).findContextType(6);
					registerEventReceiver(profileId, ec);
				}
				continue;
			}
			bad.add(code);
		}

		IntentFilter filter = new IntentFilter();

		// Each system action is added only if no profile-specific receiver for its event code was
		// registered above. This keeps one broadcast from being handled twice.
		if(!gd.contains(1000))
			filter.addAction("android.intent.action.USER_PRESENT");

		if(TaskerUtils.getSdkVersion() >= 4 && !gd.contains(413))
			filter.addAction("android.intent.action.ACTION_SHUTDOWN");

		if(!gd.contains(210))
			filter.addAction("android.intent.action.SCREEN_OFF");

		if(!gd.contains(208))
			filter.addAction("android.intent.action.SCREEN_ON");

		if(hasStateFor(3) && BluetoothReflect2.isAvailable()) {
			filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
			filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
			filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
		}

		if(BluetoothReflect.isAvailable() &&
			(neededVariables.contains(2) ||
			 hasStateFor(3))) {
			filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		}
		if(neededVariables.contains(60)) {
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		}
		if(neededVariables.contains(0)) {
			filter.addAction("android.intent.action.AIRPLANE_MODE");
		}
		if(neededVariables.contains(41)) {
			filter.addAction("android.media.RINGER_MODE_CHANGED");
		}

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
		// The shared filter gets priority 999, so it sees ordered broadcasts before lower-priority
		// receivers. An empty filter is not registered.
		filter.setPriority(999);
		if(filter.actionsIterator().hasNext())
			registerFilter(filter, false, -1);

		// Event 134 gets a receiver with no profile (id -1) unless a profile already registered
		// one.
		if(!gd.contains(134))
			registerEventReceiver(-1, new EventContext(134));

		// LongPressSearch is enabled only while some profile uses event 216.
		TaskerUtils.setComponentEnabled(packageManager,
			LongPressSearch.class.getName(),
			gd.contains(216));

		// Code 6 is added so applySystemSetting is always called for it. It is flagged in bad when
		// a signal variable monitor is needed and no profile handles event 6.
		allCodes.add(6);

		for(Integer code : (Set<Integer>) LabelLookup.getNeededMonitors()) {
			if(LabelLookup.isSmsReceiveCode(code))
				bad.add(7);
			if(LabelLookup.isSignalVariableCode(code) &&
				!gd.contains(6))
				bad.add(6);
		}

		for(int code : allCodes) {
			applySystemSetting(code, bad.contains(code));
		}

		registerExtraReceivers();
	}

	/**
	 * SDK 4 and below use the top task. Newer SDKs scan running processes. A NullPointerException
	 * is logged and treated as no change. The return value tells whether an event 9997 was queued.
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

			// The intent is queued before the loop is woken, and both happen while holding the
			// pendingEvents lock.
			synchronized(pendingEvents) {
				pendingEvents.add(intent);
				wakeEventLoop(-1);
				containedWanted = true;
			}
		} else
			containedWanted = false;
		return containedWanted;
	}

	/**
	 * The index runs over calendarMonitors slots, stopping each monitor that exists once monitor 6
	 * is enabled.
	 */
	private void checkMonitorStates() {
		if(isMonitorEnabled(6)) {
			for(int profileId = 0;
					profileId < calendarMonitors.length;
					profileId++) {
				if(calendarMonitors[profileId] != null)
					stopCalendarMonitor(profileId);
			}
		}
		if(isMonitorEnabled(4))
			runInstantCheck();
	}

	/**
	 * This builds the lookup maps from every profile's contexts, by context type: 0 app, 1 time, 2
	 * day, 3 location, 4 and 5 state, 6 event.
	 */
	private void loadSubcontexts() {
		Set profIds = data.getProfileIds();
		for(Object obj : profIds) {
			Integer profileId = (Integer)obj;
			TaskerProfile prof = data.getProfileById(profileId.intValue());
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
						locationContexts.put(profileId, (LocationContext)prof.getContext(i));
					}
					break;

					case 6:
					{
						EventContext ec = (EventContext)prof.getContext(i);
						int code = ec.getCode();
						List profIdList;
						// Unlike state codes, event lists are not de-duplicated. A profile with
						// two event contexts of the same code appears twice.
						if(!eventProfiles.containsKey(code)) {
							profIdList = new ArrayList();
							eventProfiles.put(code, profIdList);
						} else
							profIdList = (List)eventProfiles.get(code);
						profIdList.add(profileId);

						// create and cache matcher for gesture events
						if(code == 3000) {
							// The acrmd preference is scaled by one million. The default of 1200
							// becomes 1,200,000,000.
							GestureMatcher g =
								new GestureMatcher(this, profileId,
									prefs.getFloat("accMR", 3.5f),
									prefs.getLong("acrmd", 1200) * 1000000,
									ec.getStringArg(0).getValue(),
									ec.getStringArg(1).getValue());
							// Invalid gestures are not cached, so that profile gets no matcher.
							if(!g.invalidGesture)
								gestureMatchers.put(profileId, g);
						} else if(code == 3050) {
							String varName = ec.getStringArg(0).getValue();
							if(LabelLookup.isMonitorVariable(varName))
								neededVariables.add(LabelLookup.indexOfVariable(varName));
						}
					}
					break;

					case 4:
					case 5:
					{
						TaskerStateContext tc = (TaskerStateContext)prof.getContext(i);
						int code = tc.getCode();
						List profIdList;
						if(!hasStateFor(code)) {
							profIdList = new ArrayList();
							stateProfiles.put(code, profIdList);
						} else
							profIdList = (List)stateProfiles.get(code);
						boolean in = false;
						// A profile is listed once per state code, even when both of its state
						// contexts (type 4 and 5) use that code.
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

						if(code == 165) {
							String varName = tc.getStringArg(0).getValue();
							if(LabelLookup.isMonitorVariable(varName))
								neededVariables.add(LabelLookup.indexOfVariable(varName));
						}
					}
					break;

					// Unknown context types are logged and skipped.
					default: TaskerLog.error("M", "bad subcontext"); break;
				}
			}
		}

	}

	/**
	 * Returns the class to report. It returns "" when the launcher cannot be resolved, and null
	 * when nothing changed.
	 */
	private String findWantedApp() {
		String pkg;
		// While the proxy runs, nothing is checked and appChecks is not incremented.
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

			String rettaskClass = null;
			List<String> finalCheckClasses = null;
			String unwantedPkg = null;

			// Only foreground processes with an unknown importance reason are considered. The
			// system process, any process whose name contains "Service", and this app are
			// excluded.
			for(ActivityManager.RunningAppProcessInfo rap : activityManager.getRunningAppProcesses()) {
				int importanceReason = Reflector.getFieldInt(rap, "importanceReasonCode", 0);
				String proc = rap.processName;
				if(rap.pkgList == null) {
					TaskerLog.debug("M", rap.processName + ": empty package list");
				} else if(rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
				    importanceReason == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN &&
				 !proc.equals("system") &&
				 !proc.contains("Service") &&
				 !proc.equals(getPackageName())) {
					for(String checkPkg : rap.pkgList) {
						boolean procName = false;

						// When the process name matches processNamePattern, it stands in for the
						// package name. The matched part is removed before packageClasses is
						// looked up. The pattern must be set before this runs.
						if(processNamePattern.matcher(proc).find()) {
							TaskerLog.debug("M", "copy process name to package name");
							procName = true;
							checkPkg = proc;
						}

						// The contacts provider process counts as the contacts app.
						if(checkPkg.equals("com.android.providers.contacts"))
							checkPkg = "com.android.contacts";

						if(checkPkg.equals("com.google.android.radar")) {
							// This package only sets freezeUntil to now + 1. The check at the end
							// compares against the same now, so that value holds the last wanted
							// app for this check alone. The package itself is never added to rp.
							freezeUntil = now + 1;
						} else {
							// During a call, a return to the contacts app is not treated as an app
							// change. The last wanted app is held for 2000 ms, the timeout counter
							// is reset, and the package is not added to rp.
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
								Reflector.getFieldInt(rap, "importanceReasonPid", 0));

							boolean wantNewApp;
							// Packages already seen in an earlier check count as present without
							// matching activities again.
							if(seenPackages != null && seenPackages.contains(checkPkg)) {
								wantNewApp = true;
							} else {
								Set<String> wantingClasses = (Set<String>)packageClasses.get(procName ?
										processNamePattern.matcher(proc).replaceFirst("") :
										checkPkg);

								TaskerLog.debug("M", "new pkg :" + checkPkg +
									": wanted by: " +
									TaskerUtils.setToString(wantingClasses));

								// Running activities are fetched at most once per check and shared
								// by every package.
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

									// With no exact activity match but a package or prefix match,
									// the first class from the HashSet is used. When several
									// classes are wanted, which one is picked is not defined.
									if(taskClass == null && matchedPkg) {
										taskClass = wantingClasses.iterator().next();
										TaskerLog.debug("M", "no activity, but matched running package, use first wanted class");
									}
									TaskerLog.debug("M", "match activity: " + taskClass);
									if(taskClass == null)
										wantNewApp = false;
									else if(lastNewClass != null && taskClass.equals(lastNewClass))
										wantNewApp = true;
									else {
										// Only a class that differs from the last reported class
										// is reported. A later match in the loop replaces an
										// earlier one.
										setCurrentClass(checkPkg, taskClass, true, "wanted");
										rettaskClass = taskClass;
										wantNewApp = true;
									}
								} else {
									// The last unwanted new package seen in the loop is used.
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

			// While a freeze is in effect, the last wanted app is kept if no wanted class was
			// found in this pass. In that case null is returned, so no event is queued.
			if(freezeUntil > now && lastAppWanted && rettaskClass == null) {
				TaskerLog.debug("M", "freeze last wanted app: " + lastNewPackage + " / " + lastNewClass);
				pkg = null;
			} else if(rettaskClass == null) {
				if(rp.contains(lastNewPackage)) {
					TaskerLog.debug("M", "still have app " + lastNewPackage + " in list, ignore new unwanted pkgs");
					pkg = null;
				} else {
					// seenPackages is replaced only on this path and when a wanted class was
					// found. Freezes and the still-present case keep the previous set.
					seenPackages = rp;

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
				seenPackages = rp;
				pkg = rettaskClass;
			}

			// This is incremented on every check the proxy does not block.
			appChecks++;
		}
		return pkg;
	}


	/**
	 * Returns the top activity class of up to three running tasks, skipping tasks whose top
	 * activity is null.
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
	 * The first task with a non-null top activity decides the result, and later tasks are not
	 * examined. Only launcher-listed classes that differ from the last reported class are
	 * returned. Anything else gives null.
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
					// launcherClasses is filled under wantedLock in loadLauncherClasses, so reads
					// here take the same lock.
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
	 * A null class is published as "" so readers never see null. Class and package are changed
	 * together under namesLock.
	 */
	private void updateCurrentNames() {
		synchronized (namesLock) {
			currentClassName = lastNewClass == null ? "" : lastNewClass;
			currentPackageName = lastNewPackage;
		}
	}

	/**
	 * The worker thread is started once. Later calls do nothing while workerThread is set.
	 */
	private void startWorkerThread() {
		if (workerThread == null) {
			MonitorHandler workerHandler = new MonitorHandler(this);
			workerThread = new ServiceWorkerThread(this, workerHandler);
			workerThread.start();
		}
	}

	/**
	 * This runs only when the signature check passes. launcherClasses must already exist. This
	 * app's own classes are excluded, and the default launcher activity is added.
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

}
