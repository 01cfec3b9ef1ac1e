package net.ixletro.android.taskercupcake;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ContextStateComparator;
import unnamed.DelayedContentObserver;
import unnamed.DataStore;
import unnamed.TaskerUtils;
import unnamed.TimeContext;
import unnamed.CalendarMonitor;
import unnamed.StateContext;
import unnamed.TaskerVariables;
import unnamed.EventSpecs;
import unnamed.EventContext;
import unnamed.Logger;
import unnamed.Action;
import unnamed.DayContext;
import unnamed.Task;
import unnamed.WallpaperHelper;
import unnamed.TaskerProfile;

/**
 * Tasker's main implementation of the event and state system.
 */
public class MonitorService extends Service {

    // Static fields
    private static float sensorReadingX;
    private static float sensorReadingY;
    private static float sensorReadingZ;
    private static Map cacheMap = new HashMap<>();
    private static String currentAppName = "";
    private static int lastOrientation = -1;
    private static volatile int pendingCode = -1;
    private static volatile String pendingLabel = null;
    private static String currentCellId = "";
    private static volatile Map sharedValues = new HashMap<>();
    private static long lastEventTime = -1L;
    private static final Object stateLock = new Object();
    private static volatile String componentClass = "";
    private static volatile String componentPackage = "";
    private static Map fixedLocations = new HashMap<>();
    private static Map recordedValues = new HashMap<>();
    private static Boolean serviceFlag = false;
    private static Map cachedStates = new HashMap<>();
    private static Map cachedEvents = new HashMap<>();
    private static final int[] monitorPeriods = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103};
    private static final String[] timerNames = {"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE", "WIFI-ENABLE",
            "GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL"};
    /**
     * One slot per name in timerNames; both arrays must keep the same length.
     */
    private static final long[] timerTimes = new long[MonitorService.timerNames.length];
    private static Map activationTimes = new HashMap<>();
    private static final String[] monitorNames = {"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "F-OBS", "MBUT",
            "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT"};
    private static final Object calendarLock = new Object();
    private static boolean monitorsSuppressed = true;
    private static boolean configChanged = false;
    private static long lastUpdateTime = 0L;

    // Instance fields
    private long lastRunTime;
    private int listenEvents;
    private boolean gpsFixed;
    private Handler handler;
    private Set activeIntents;
    private Map profileMonitors;
    private Map calendarMonitors;
    private Map locationRequests;
    private Map dockingProfileIds;
    private LinkedList activeProfileList;
    private LinkedList pendingEvents;
    private Set registeredActions;
    private long absentUpdateTime;
    private Resources resources;
    private SharedPreferences prefs;
    private DataStore configStore;
    private boolean cellCheckActive = false;
    private String currentPackageName = null;
    private int checkCount = 0;
    private Location lastLocation = null;
    private DelayedContentObserver eventHandler = null;
    private int activeCount = 0;
    private WifiManager.WifiLock wifiLock = null;
    private Map mPending = new HashMap<>();
    private boolean[] dependentFlags = new boolean[14];
    private boolean[] monitorActive = new boolean[14];
    /**
     * One slot per calendar source, like calendarAlarmIntents and calendarAlarmTimes.
     */
    private CalendarMonitor[] calendarAlarms = new CalendarMonitor[CalendarMonitor.getSourceCount()];
    private SensorEventListener accelListener = null;
    private SensorEventListener lightListener = null;
    private PackageManager packageManager = null;
    private AlarmManager alarmManager = null;
    private LocationManager locationManager = null;
    private WifiManager wifiManager = null;
    private PendingIntent timeAlarmIntent = null;
    private long timeAlarmTime = 0L;
    private Object cooldownLock = new Object();
    private PendingIntent[] calendarAlarmIntents = new PendingIntent[CalendarMonitor.getSourceCount()];
    private long[] calendarAlarmTimes = new long[CalendarMonitor.getSourceCount()];
    private PendingIntent absentAlarmIntent = null;
    private Object absentLock = new Object();
    private Map savedSettingCounts = null;
    private Thread workerThread = null;

    private int getNotificationIconResource() {
        int icon;
        if (prefs.contains("ticn")) {
            if (prefs.getBoolean("ticn", false)) {
                icon = R.drawable.icon_transparent;
            } else {
                icon = R.drawable.icon_perm_notify_small;
            }
            // One-time migration: the old boolean "ticn" becomes an icon id under "ipn" and is
            // removed in the same commit. Later calls read "ipn" only.
            prefs.edit().remove("ticn").putInt("ipn", icon).commit();
        } else {
            icon = prefs.getInt("ipn", R.drawable.icon_perm_notify_small);
        }
        return icon;
    }

    private void stopMonitors() {
        for (Map.Entry entry : (Set<Map.Entry>) profileMonitors.entrySet()) {
            ((TimeContext) entry.getValue()).release();
        }
        for (Map.Entry entry : (Set<Map.Entry>) calendarMonitors.entrySet()) {
            ((DayContext) entry.getValue()).release();
        }
    }

    private void checkInstantMonitors() {
        TimeContext monitor;
        int profileId;
        TaskerProfile profile;
        for (Map.Entry entry : (Set<Map.Entry>) calendarMonitors.entrySet()) {
            ((DayContext) entry.getValue()).setToNow();
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) profileMonitors.entrySet()) {
            monitor = (TimeContext) entry2.getValue();
            monitor.updateNow();
            if (monitor.isAnytime()) {
                profileId = ((Integer) entry2.getKey()).intValue();
                profile = configStore.getProfileById(profileId);
                if (profile.isRunnable()) {
                    // Throttle: a profile is tried at most once per 60000 ms. The time is recorded
                    // only when activation succeeds, so a failed attempt is retried on the next
                    // check.
                    if (!activationTimes.containsKey(profileId) || System.currentTimeMillis() - ((Long) activationTimes.get(profileId)) > 60000L) {
                        if (tryInstantActivation(profile)) {
                            activationTimes.put(profileId, CalendarMonitor.truncateSeconds(System.currentTimeMillis()));
                        }
                    } else {
                        Logger.debug("M", "skip instant check, less than a minute since last");
                    }
                }
                // Only anytime monitors are released here; the others stay held in
                // profileMonitors.
                monitor.release();
            }
        }
    }

    private void runInstantCheck() {
        checkInstantMonitors();
        refreshEvents(activeIntents, null);
        rescanStates(4);
    }

    private void restoreLocations() {
        SharedPreferences savedLocations = getSharedPreferences("net.ixletro.android.tasker.fixy", 0);
        SharedPreferences.Editor it = savedLocations.edit();
        // Entries whose id is no longer in locationRequests are deleted from the stored
        // preferences. A fix already in fixedLocations is never overwritten by the stored copy.
        for (Map.Entry next : savedLocations.getAll().entrySet()) {
            String key = (String) next.getKey();
            // Keys must be decimal ids, as written by saveLocation; any other key throws
            // NumberFormatException.
            int id = new Integer(key).intValue();
            if (locationRequests.containsKey(id)) {
                if (!fixedLocations.containsKey(id)) {
                    // Field order is latitude, longitude, accuracy, provider, matching
                    // saveLocation.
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

    private void scheduleNextTimeAlarm() {
        cancelTimeAlarm();
        synchronized (cooldownLock) {
            Calendar earliestCheck = CalendarMonitor.now();
            // Calendar field 1 is YEAR, so the search starts with a cap two years from now. The
            // loop then keeps the earliest next time over all active profiles.
            earliestCheck.add(1, 2);
            boolean foundNext = false;
            Iterator intent = activeIntents.iterator();
            Calendar now = CalendarMonitor.now();
            while (intent.hasNext()) {
                int profileId = ((Integer) intent.next()).intValue();
                Calendar nextTime = TimeContext.nextCalendarTime(now, (TimeContext) profileMonitors.get(Integer.valueOf(profileId)), 0, 0);
                if (nextTime.getTimeInMillis() >= earliestCheck.getTimeInMillis()) {
                    nextTime = earliestCheck;
                }
                earliestCheck = nextTime;
                foundNext = true;
            }
            if (!foundNext || !WallpaperHelper.checkSupported()) {
                Logger.warn("M", "no next time found");
            } else if (earliestCheck.getTimeInMillis() - System.currentTimeMillis() < 0L) {
                Logger.error("M", "bug: trying to set alarm in the past");
            } else {
                Intent inte = new Intent(this, ReceiverStaticInternal.class);
                inte.setAction("net.ixletro.android.tasker.ALARUM");
                // 268435456 is PendingIntent.FLAG_CANCEL_CURRENT, so any earlier pending intent
                // for this action is replaced. The alarm itself is only armed by refreshNextTime
                // below.
                timeAlarmIntent = PendingIntent.getBroadcast(this, 0, inte, 268435456);
                timeAlarmTime = earliestCheck.getTimeInMillis();
                Logger.debug("M", "set next time: " + CalendarMonitor.formatTime(earliestCheck, true) + " " + CalendarMonitor.formatDate(this, earliestCheck));
                refreshNextTime();
            }
        }
    }

    private void refreshNextTime() {
        synchronized (cooldownLock) {
            if (timeAlarmIntent != null) {
                // A time of 0 means unset; cancelTimeAlarm resets it to 0.
                if (timeAlarmTime == 0L) {
                    Logger.debug("M", "refresh next time: skipping, it's zero");
                } else {
                    Logger.debug("M", "refresh next time: " + CalendarMonitor.formatTimeMillis(timeAlarmTime));
                    // Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock alarm that wakes the device.
                    // Re-setting the same pending intent replaces the previous alarm rather than
                    // adding a second one.
                    alarmManager.set(0, timeAlarmTime, timeAlarmIntent);
                }
            }
        }
    }

    private void cancelAbsentAlarm() {
        synchronized (absentLock) {
            // The intent is nulled after cancelling, so repeated calls do nothing.
            if (absentAlarmIntent != null) {
                Logger.debug("M", "cancel user-absent updates");
                alarmManager.cancel(absentAlarmIntent);
                absentAlarmIntent = null;
            }
        }
    }

    private void cancelTimeAlarm() {
        synchronized (cooldownLock) {
            if (timeAlarmIntent != null) {
                Logger.debug("M", "cancel time alarm");
                alarmManager.cancel(timeAlarmIntent);
                timeAlarmIntent = null;
                timeAlarmTime = 0L;
            }
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (SecurityException se) {
                Logger.warnException("M", "releaseWifiLock: " + se.toString(), se);
            }
            // The field is cleared even when release throws SecurityException.
            wifiLock = null;
        }
    }

    private void tidyUp() {
        Logger.debug("M", "tidyup");
        disableKnownPackages();
        setReceiverEnabled(false);
        Logger.debug("M", "rewrite rec");
        TaskerUtils.setReceiversEnabled(this, true);
        unregisterScanReceiver();
        cancelCooldownAlarm();
        cancelAbsentAlarm();
        // Location providers are left alone only when the config has changed and monitors are
        // suppressed.
        if (!configChanged || !monitorsSuppressed) {
            Logger.debug("M", "user-absent activities");
            resetLocationProviders();
        }
        Logger.debug("M", "stop monitors");
        // 14 is the number of monitors, the length of monitorNames, dependentFlags and
        // monitorActive.
        for (int i = 0; i < 14; i++) {
            disableMonitor(i);
        }
        Logger.debug("M", "unreg receivers");
        // Every stored receiver is unregistered before the list is cleared. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        for (int i2 = 0; i2 < pendingEvents.size(); i2++) {
            unregisterReceiver((BroadcastReceiver) pendingEvents.get(i2));
        }
        pendingEvents.clear();
        registeredActions.clear();
        Logger.debug("M", "destroy cals");
        clearSensorSlots();
        Logger.debug("M", "tidy up done");
    }

    private void updateDockingDummies() {
        boolean carEnable = false;
        boolean deskEnable = false;
        // Both dock components end up disabled unless docking state 80 is on. Argument 0 enables
        // both, 1 only car, 2 only desk.
        if (isDockingStateOn(80)) {
            carEnable = false;
            deskEnable = false;
            Iterator it = ((List) dockingProfileIds.get(80)).iterator();
            while (it.hasNext()) {
                int profileId2 = ((Integer) it.next()).intValue();
                TaskerProfile p = configStore.getProfileById(profileId2);
                // Only context types 4 and 5 are checked for a state with code 80.
                for (int ci = 4; ci <= 5; ci++) {
                    if (p.hasContextType(ci)) {
                        StateContext c = (StateContext) p.findContextType(ci);
                        if (c.getCode() == 80) {
                            switch (c.getIntArg(0).getIntValue()) {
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
                                    Logger.error("M", "disableEnablessDockingDummies: bad val");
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

    private void rescheduleAlarms() {
        refreshNextTime();
        for (int k = 0; k < CalendarMonitor.getSourceCount(); k++) {
            refreshCalendarAlarm(k);
        }
    }

    private boolean isWifiFlagSet() {
        // Bit 0x10 of listenEvents.
        return (listenEvents & 0x10) > 0;
    }

    private void userAbsentUpdate() {
        synchronized (absentLock) {
            Logger.debug("M", "alarm ding: user-absent update (period " + absentPeriod() + "s)");
            rescheduleAlarms();
            if (needsUserAbsentRefresh(true) && TaskerVariables.isSignatureValid(packageManager)) {
                if (dependentFlags[5]) {
                    clearAccelMonitor();
                }
                refreshTimers(true, new int[]{
                        170,
                        5,
                        3,
                        120,
                        107,
                        7});
                stopUserAbsentCellCheck();
                if (isWifiFlagSet()) {
                    startUserAbsentCellCheck();
                }
                // Each provider is stopped before it is restarted, so a restart never stacks a
                // second listener. NET updates start only with the provider enabled and a network
                // present.
                stopLocationUpdates("gps");
                if (dependentFlags[1] && locationManager.isProviderEnabled("gps")) {
                    startLocationUpdates("gps");
                }
                stopLocationUpdates("network");
                if (dependentFlags[2]) {
                    if (!locationManager.isProviderEnabled("network")) {
                        Logger.debug("M", "skipping NET updates, provider disabled");
                    } else if (!TaskerUtils.hasNetwork(this, -1)) {
                        Logger.debug("M", "skipping NET updates, no network");
                    } else {
                        startLocationUpdates("network");
                    }
                }
                if (activeCount != 0) {
                    updateCellMonitor(true);
                }
                if (dependentFlags[3] && !isGpsStale(gpsFixed)) {
                    setMonitorEnabled(170, true);
                }
                // With a refresh still needed and pending work, a wakelock is required. If none
                // can be got, providers are reset for this round. The alarm is cancelled only when
                // no refresh of either kind is needed.
                if (needsUserAbsentRefresh(true)) {
                    if (hasPendingWork() && !setUserAbsentWakelock(true)) {
                        Logger.error("M", "couldn't acquire wakelock, stop user-absent checks for this time");
                        resetLocationProviders();
                    }
                } else if (!needsUserAbsentRefresh(false)) {
                    cancelAbsentAlarm();
                }
            }
        }
    }

    public static float setSensorReadingY(float value) {
        MonitorService.sensorReadingY = value;
        return value;
    }

    // Index of the axis direction that dominates the reading (0..5), or -1 when none does.
    private int getOrientationCode(float azimuth, float pitch, float roll) {
        float absAzimuth = Math.abs(azimuth);
        float absPitch = Math.abs(pitch);
        float absRoll = Math.abs(roll);
        float halfAzimuth = absAzimuth / 2.0F;
        float halfPitch = absPitch / 2.0F;
        float halfRoll = absRoll / 2.0F;
        // Example: azimuth 0.5, pitch 0.3, roll 9.8 gives 0. Roll is positive, larger than azimuth
        // + pitch (0.8), and both 0.5 and 0.3 are under half of 9.8 (4.9).
        return azimuth + pitch < roll && roll > 0.0F && absAzimuth < halfRoll && absPitch < halfRoll ? 0
                : 0.0F - azimuth - pitch > roll && roll < 0.0F && absAzimuth < halfRoll && absPitch < halfRoll ? 1
                : azimuth + roll < pitch && pitch > 0.0F && absAzimuth < halfPitch && absRoll < halfPitch ? 2
                : 0.0F - azimuth - roll > pitch && pitch < 0.0F && absAzimuth < halfPitch && absRoll < halfPitch ? 3
                : pitch + roll < azimuth && azimuth > 0.0F && absPitch < halfAzimuth && absRoll < halfAzimuth ? 4
                : 0.0F - pitch - roll > azimuth ? 5 : -1;
    }

    public static final int roundDownToElevenMultiple(int i) {
        // Integer division truncates toward zero: 25 gives 22, 11 gives 11, -12 gives -11 and -5
        // gives 0.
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
        // Both parts are read under stateLock. The result is null unless package and class are
        // both non-empty.
        synchronized (stateLock) {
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
            Logger.error("M", getString(R.string.err_no_audio_manager));
            return null;
        }
        Action copy = new Action(template.getCode());
        // Argument 0 takes the stream's current volume; arguments 1 and 2 are taken from the
        // template.
        copy.setArgNumber(0, audioManager.getStreamVolume(streamType));
        copy.setArgNumber(1, template.getBoolArg(1).getOp());
        copy.setArgNumber(2, template.getBoolArg(2).getOp());
        return copy;
    }

    private Task decrementProfileCounts(Task task, Set changedCodes) {
        // The returned task is always a fresh one from DataStore.newTask; it is never filled here.
        Task result = DataStore.newTask();
        for (int i = 0; i < task.getActionCount(); i++) {
            int code = task.getAction(i).getCode();
            // Counts drop once per matching action, so two actions with the same code lower that
            // count by 2. Codes without an entry are ignored.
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
            // unmarshall leaves the read position at the end of the data, so it has to be rewound
            // before reading.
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
            String info = "getLabelFromRawAlarm: " + e.toString();
            Logger.error("M", info);
        }

        return label;
    }

    public static Thread setWorkerThread(MonitorService service, Thread thread) {
        service.workerThread = thread;
        return thread;
    }

    private List deactivateProfiles(DataStore tasks, List queue, Set set, boolean removeOnly) {
        List exitActions = new ArrayList();
        int queueSize = queue.size();
        // The loop walks backwards so that queue.remove(i) cannot shift entries that have not been
        // visited yet.
        for (int i = queueSize - 1; i >= 0; i--) {
            TaskerProfile profile = (TaskerProfile) queue.get(i);
            // A profile stays active only while all its contexts are marked and it is still
            // runnable. Any other profile is dropped.
            if (profile.allMarked() && profile.isRunnable()) {
                continue;
            }
            int mid0 = profile.getMid(0);
            if (mid0 != -1) {
                decrementProfileCounts(tasks.getMacroById(mid0), set);
            }
            queue.remove(i);
            Logger.debug("M", "profile -> inactive: " + (profile.hasName() ? (Object) profile.getName() : (Object) Integer.valueOf(profile.getId())));
            if (profile.hasMid(1)) {
                Task exitTask = tasks.getMacroById(profile.getMid(1));
                // Exit tasks run at profile priority +11, entry tasks at +0 and the tasks
                // collected in collectExitActions at +33.
                exitTask.setPriority(profile.getPriority() + 11);
                exitActions.add(exitTask);
                // The rebuild and broadcasts run only when removeOnly is false, even if the repeat
                // is consumed.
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
        for (int i = 0; i < activeProfileList.size(); i++) {
            TaskerProfile p = (TaskerProfile) activeProfileList.get(i);
            int macroId = p.getMid(0);
            if (macroId != -1) {
                Task entryTask = configStore.getMacroById(macroId).copy();
                // These tasks come from each active profile's mid(0) and are filtered by
                // profileIds. Profiles without one (-1) add nothing.
                entryTask.setPriority(p.getPriority() + 33);
                entryTask.filterActions(profileIds);
                exitTasks.add(entryTask);
            }
        }
        return exitTasks;
    }

    private List activateProfiles(Set profileIds, List collectedExitActions, long currentTime) {
        Iterator it = profileIds.iterator();
        List sortedProfiles = new ArrayList();
        while (it.hasNext()) {
            TaskerProfile p = configStore.getProfileById(((Integer) it.next()).intValue());
            if (shouldRunProfile(p)) {
                sortedProfiles.add(p);
            }
        }
        List activeTasks = new ArrayList();
        Collections.sort(sortedProfiles, new ContextStateComparator(this));
        for (int j = 0; j < sortedProfiles.size(); j++) {
            TaskerProfile p2 = (TaskerProfile) sortedProfiles.get(j);
            // A profile whose task is already among the collected exit actions is still added to
            // the active list. It gets no new activation time, no log line and no entry task.
            boolean hasGoodExits = collectedExitActions != null && containsTaskId(p2, collectedExitActions);
            if (!hasGoodExits) {
                activationTimes.put(p2.getId(), currentTime);
            }
            activeProfileList.add(p2);
            if (!hasGoodExits) {
                Logger.debug("M", "profile -> active: " + (p2.hasName() ? (Object) p2.getName() : (Object) Integer.valueOf(p2.getId())));
                int mid = p2.getMid(0);
                if (mid != -1) {
                    Task entryTask = configStore.getMacroById(mid);
                    entryTask.setPriority(p2.getPriority() + 0);
                    applySettingChanges(configStore.getMacroById(mid));
                    // Profiles with a type-0 context get a copy of the entry task with flag 1 set.
                    // Other profiles get the stored task object itself.
                    if (p2.hasContextType(0)) {
                        Task instantTask = entryTask.copy();
                        instantTask.setFlag(1, true);
                        activeTasks.add(instantTask);
                    } else {
                        activeTasks.add(entryTask);
                    }
                }
                if (!p2.hasMid(1) && p2.consumeRepeat()) {
                    configStore.rebuildUsedMacroIds(false);
                }
            }
        }
        return activeTasks;
    }

    private void setIntSetting(int settingVarCode, int value, boolean enable) {
        setStringSetting(settingVarCode, Integer.toString(value), enable);
    }

    private void scheduleCalendarAlarm(int calendarSource, long alarmtime) {
        cancelCalendarAlarm(calendarSource);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarmtime);
        Logger.debug("M", "nextcal: " + CalendarMonitor.getSourceName(calendarSource) + ": " + CalendarMonitor.formatTime(c, true) + " " + CalendarMonitor.formatDate(this, c));
        long diff = alarmtime - System.currentTimeMillis();
        // A time in the past clears this source's stored time to 0 and sets no alarm. The previous
        // alarm was already cancelled above.
        if (diff < 0L) {
            Logger.error("M", "bug: trying to set cal alarm in the past, diff " + diff);
            calendarAlarmTimes[calendarSource] = 0L;
            return;
        }

        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.CALARUM");
        intent.putExtra("csrc", calendarSource);
        // The request code is the source index, so each calendar source keeps its own pending
        // intent and alarm.
        calendarAlarmIntents[calendarSource] = PendingIntent.getBroadcast(this, calendarSource, intent, 268435456);
        calendarAlarmTimes[calendarSource] = alarmtime;
        refreshCalendarAlarm(calendarSource);
    }

    private void registerEventReceiver(int profileId, EventContext evt) {
        int code = evt.getCode();
        // Only event types that are sticky, and only when the event's abort flag is set, register
        // as sticky.
        boolean sticky = EventSpecs.isEventSticky(code) ? evt.isAbort() : false;

        // The event's priority is an index into the event_priority_values resource array, not the
        // filter priority itself.
        int prioFilter = resources.getIntArray(R.array.event_priority_values)[evt.getPriority()];
        IntentFilter intent = new IntentFilter();
        for (String action : EventSpecs.getEventDataNames(evt)) {
            if (action != null) {
                intent.addAction(action);
            }
        }

        intent.setPriority(prioFilter);
        String scheme = EventSpecs.getEventIntentAction(code);
        // Once a data scheme is added, the filter only matches intents that carry data with that
        // scheme.
        if (scheme != null) {
            intent.addDataScheme(scheme);
        }

        registerFilter(intent, sticky, profileId);
    }

    private void saveLocation(int code, String provider, float accuracy, double latitude, double longitude) {
        SharedPreferences savedLocations = getSharedPreferences("net.ixletro.android.tasker.fixy", 0);
        SharedPreferences.Editor it = savedLocations.edit();
        String key = Integer.toString(code);
        // The layout must stay in step with the split in restoreLocations. For example 51.5, -0.1,
        // accuracy 20.0, provider gps is stored as "51.5\n-0.1\n20.0\ngps".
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
        StringBuilder builder = new StringBuilder();
        for (String value : (List<String>) values) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(value);
        }
        // Example: ["a","b"] becomes "a,b", and an empty list becomes "". The variable is written
        // and a change notified only when the text differs.
        String joined = builder.toString();
        String varName = TaskerVariables.getVariableName(varCode);
        if (!TaskerVariables.getValue(this, varName).equals(joined)) {
            TaskerVariables.setValue(this, varCode, joined);
            TaskerVariables.notifyChanged(this, varName);
        }
    }

    private void setMonitorList(int i, List list, boolean z) {
        mPending.put(i, list);
        if (z) {
            // The setting code is also an index into monitorPeriods, so it must be in 0..24. The
            // entry found there is what gets passed on, not the code.
            setMonitorEnabled(monitorPeriods[i], z);
        }
    }

    private void setMonitorEnabled(int i, boolean z) {
        checkMatchStates(i, (int[]) null, z);
    }

    private void setBooleanSetting(int settingVar, boolean value, boolean enable) {
        setStringSetting(settingVar, Boolean.toString(value), enable);
    }
}
