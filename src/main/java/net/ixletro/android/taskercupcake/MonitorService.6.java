package net.ixletro.android.taskercupcake;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.Action;
import unnamed.AppContext;
import unnamed.CalendarMonitor;
import unnamed.DayContext;
import unnamed.DelayedContentObserver;
import unnamed.EventSpecs;
import unnamed.LocationContext;
import unnamed.MediaButtonHelper;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerProfile;
import unnamed.TaskerStateContext;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.TimeContext;

public class MonitorService extends Service {
    private static long scanTime;
    private static float lightMin;
    private static float lightMax;
    private static float proxMin;
    private static float proxMax;
    private static Map sharedMap = new HashMap();
    private static String lastAppName = "";
    private static long prevTime = -1;
    private static int prevState = -1;
    private static volatile int signalLevel = -1;
    private static volatile String topPackage = null;
    private static String topClass = "";
    private static volatile int lastNotifiedId = -1;
    private static volatile Map recentEntries = new HashMap();
    private static long lastUpdate = -1;
    private static final Object appSyncLock = new Object();
    private static volatile String syncClass = "";
    private static volatile String syncPackage = "";
    private static Map profileMapCache = new HashMap();

    // location listeners keyed by provider name
    private static Map activeListeners = new HashMap();

    private static Boolean monitoringFlag = Boolean.valueOf(false);

    private static Map pendingFlags = new HashMap();

    private static final String[] TIMER_NAMES =
    { "APP", 
      "LOC-GPS", "LOC-NET", 
      "WIFI-CHECK",
      "USER-ABSENT-WAKE",
      "WIFI-ENABLE",
      "GPS-TIMEOUT",
      "WIFI-TIMEOUT",
      "USER-ABSENT-WAKE-FINAL",
      "LOC-CELL"
    };

    /**
     * Indexed by TIMER_NAMES position and filled by initTimers.
     */
    private static final long timerPeriods[] = new long[TIMER_NAMES.length];

    private static Map cooldownTimes = new HashMap();
    private static final Object sessionLock = new Object();

    private static LinkedList recentEventIds = new LinkedList();

    private static boolean allowMonitors = true;
    private static boolean monitoringActive = true;
    private static boolean configChanged = false;
    private static Pattern processNamePattern = null;

    private long lastCalendarTime;
    private long absentPeriod;
    private int stateCount;

    private Handler handler;

    private Set activeIntents;
    private Map profileMonitors;
    private Map calendarMonitors;
    private Map appContexts;
    private Map locationRequests;
    private Map sensorRequests;
    private Map eventConIds;
    private Map dockingProfileIds;
    private List activeProfiles;
    private LinkedList activeProfileList;
    private Map conditionHandlers;
    private LinkedList intentQueue;
    private Set registeredActions;
    private LinkedList pendingEvents;

    private long lastAccelSampleTime;
    private long accelSamplePeriodNs;

    private SharedPreferences prefs;
    private TaskerData configStore;

    // time the last GPS update request was started
    private long lastCheckTime;

    private boolean proximityContext = false;
    private String currentPackageName = null;
    private String currentClassName = "";
    private int messageCount = 0;
    private Location lastLocation = null;
    private DelayedContentObserver eventHandler = null;
    private boolean cellCheckActive = false;
    private int eventCount = 0;
    private WifiManager.WifiLock wifiLock = null;
    private Map sensorPrevTime = new HashMap();
    private boolean[] monitorActive = new boolean[14];
    private boolean[] dependentFlags = new boolean[14];
    private CalendarMonitor[] calendars = new CalendarMonitor[CalendarMonitor.getSourceCount()];
    private SensorManager sensorManager = null;
    private PackageManager packageManager = null;
    private ActivityManager activityManager = null;
    private AlarmManager alarmManager = null;
    private ContentResolver contentResolver = null;
    private LocationManager locationManager = null;
    private WifiManager wifiManager = null;
    private NotificationManager notificationManager = null;
    private Set activeMonitors = null;
    private PendingIntent cooldownIntent = null;
    private PendingIntent[] calendarAlarmIntents = new PendingIntent[CalendarMonitor.getSourceCount()];
    private Object alarmLock = new Object();
    private long[] calendarAlarmTimes = new long[CalendarMonitor.getSourceCount()];
    private Map savedPseudoSettings = null;
    private Map savedSettingCounts = null;
    private long prevHistTime = 0L;
    private Sensor accelerometer = null;
    private Sensor proximitySensor = null;
    private Sensor lightSensor = null;
    private Notification notification = null;

    private void handleMonitorChanges(Set set, List list) {
        TaskerLog.debug("M", "handle monitor changes");
        // Snapshot taken before countStates so the blocks below can compare old and new monitor
        // flags.
        boolean[] oldActive = TaskerUtils.copyBooleans(monitorActive);
        int oldCount = stateCount;
        countStates();
        // A change from a zero count is not reported, so the first count after start does not
        // trigger a refresh.
        if(oldCount != stateCount && oldCount > 0) {
            refreshState(11);
        }
        if(monitorActive[3]) {
            startWifiMonitor();
        }
        else {
            stopWifiMonitor();
        }
        if(monitoringActive) {
            startActiveMonitoring();
        }
        else {
            stopActiveMonitoring();
        }
        // The time monitor is only started or stopped on a transition. Pending changes are applied
        // only when it has just started and a set was passed.
        if(oldActive[4] != monitorActive[4]) {
            if(monitorActive[4]) {
                startTimeMonitor();
                if(set != null) {
                    applyChanges(set, list);
                }
            }
            else {
                stopTimeMonitor();
            }
        }
        // When app monitoring turns off, every app context is updated with "" and the sync fields
        // are cleared under appSyncLock.
        if(oldActive[5] != monitorActive[5] && !monitorActive[5]) {
            updateAppContexts("");
            TaskerLog.debug("M", "app sync");
            synchronized(appSyncLock) {
                TaskerLog.debug("M", "app sync done");
                syncClass = "";
                syncPackage = "";
                currentPackageName = null;
                currentClassName = "";
            }
        }
    }

    static public void applyStateFlag(MonitorService m, int state, boolean monitored) {
        m.applyState(state, monitored);
    }

    public static void applyMonitorFlag(MonitorService m, boolean enable) { 
        m.setActiveMonitor(enable);
    }

    public static final boolean isTrackingEnabled() { return allowMonitors; }

    private boolean startTimer(int type, long delayMS) {
        boolean ret = true;
        // An already queued timer keeps its original delay and counts as success. Use restartTimer
        // to push it back.
        if(hasTimerMessage(type)) {  
            // Log lines are suppressed for APP and WIFI-ENABLE.
            if(type != 0 && type != 5) {
                TaskerLog.debug("M", "timer already started: " + TIMER_NAMES[type]);
            }
        }
        else {
            if(type != 0) {
                TaskerLog.debug("M", "start timer: " + TIMER_NAMES[type] + " " + delayMS + "ms");
            }
            // The message "what" is the timer index, which is how hasTimerMessage and cancelTimer
            // find it. This returns false only when the handler refuses the message.
            if(!handler.sendEmptyMessageDelayed(type, delayMS)) {
                TaskerLog.warn("M", "timer start failed, gulp");
                ret = false;
            }
        }
        return ret;
    }

    public static boolean isTimerQueued(MonitorService m, int type) {
        return m.isStateSet(type);
    }

    private boolean isActivatable(TaskerProfile profile) {
        // A profile can activate only if it is enabled, valid, not cooling down and not already in
        // the active list.
        return profile.isEnabled() && profile.isValid() && !inCooldown(profile) && !containsProfile(profile, activeProfileList);
    }

    private boolean initService(boolean setupMonitor) {
        TaskerLog.debug("M", "init");
        boolean ret;

        // If the config read fails, the service stops itself and none of the setup below runs.
        if(configStore.readDevice(this, prefs.getString("prRF", "autobackup.xml"))) {
            TaskerLog.debug("M", "struct");
            // Only when setupMonitor is true are the saved settings, their counts and the pending
            // events discarded. Otherwise they survive a re-init.
            resetCollections(setupMonitor);
            TaskerLog.debug("M", "scan data");
            scanSavedData();
            lastCheckTime = 0L;
            
            resetAlarms();
            initCalendarSources();

            TaskerLog.debug("M", "done cals");
            activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            
            // Matches a colon and everything after it to the end, e.g. ":svc" in "app:svc".
            processNamePattern = Pattern.compile(":.+\\z");

            TaskerLog.debug("M", "rescan vars");
            rescanMonitorVars(false);

            TaskerLog.debug("M", "recalc action set");
            configStore.rebuildUsedMacroIds(false);

            TaskerLog.debug("M", "receivers");
            
            // Each setup stage has its own try, so a failure in one still lets the location and
            // sensor stages run.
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
                // The location manager is only fetched when some profile requests location.
                // Otherwise it stays null and stopLocationUpdates skips listener removal.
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
                boolean accelUsed     = sensorRequests.size() > 0 || isStateSet(120);
                boolean proximityUsed = isStateSet(125);
                boolean lightUsed     = isStateSet(103) || TaskerVariables.isMonitorNeeded(28);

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
                                // Milliseconds to nanoseconds: the default 300 ms gives 300000000
                                // ns.
                                accelSamplePeriodNs = prefs.getLong("acMSr", 300L) * 1000000L;
                            }
                        }

                        if(proximityUsed) {
                            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                            if(proximitySensor == null) {
                                TaskerUtils.showError(this, "no proximity sensor");
                            }
                            else {
                                if(isStateSet(125)) {
                                    // With no saved value the minimum starts at Float.MAX_VALUE,
                                    // so the first reading lowers it.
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
                                if(isStateSet(103)) {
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

    public static int setLastNotifiedId(int id) {
        lastNotifiedId = id;
        return id;
    }

    public static long setAbsentPeriod(MonitorService m, long period) {
        m.absentPeriod = period;
        return period;
    }

    private String getTopActivityClass(String packageName) {
        String activityName = "";

        // Only the three most recent tasks are examined. A package not among them yields "".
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
        // Code 411 never toggles a component, and a code with no receiver class is ignored.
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
        // Cancelling first plus FLAG_CANCEL_CURRENT leaves at most one cooldown alarm pending.
        // RTC_WAKEUP fires at wall-clock time now + period and wakes the device.
        cooldownIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period,
                         cooldownIntent);
    }

    private void handlePluggedState(Bundle ib, boolean cState) {
        int plugged = ib.getInt("plugged", -1);
        // BatteryManager reports 1 for AC and 2 for USB. Any other value clears both settings.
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
  
        // A level of -1 is not written.
        int thisLevel = TaskerUtils.batteryPercent(ib);
        if(thisLevel != -1) setIntSetting(11, thisLevel, cState);
    }

    private void saveSystemSetting(Action a) {
        final int settingCode = a.getCode();

        // The first save stores the current value with count 1. Later saves only bump the count,
        // so the value from the first save is kept.
        if(!savedPseudoSettings.containsKey(settingCode)) {
            final Action sa = new Action(settingCode);

            final int argType = sa.getArgType(0);

            switch(argType) {
                case 0:
                    int stVal = TaskerUtils.getSettingByCode(contentResolver, settingCode);
                    // An unreadable value (-1) is not stored, so the next call tries again.
                    if(stVal != -1) {
                        // setting 812 is stored divided by 1000
                        sa.setArgNumber(0, settingCode == 812 ? stVal / 1000 : stVal);

                        savedPseudoSettings.put(settingCode, sa);
                        savedSettingCounts.put(settingCode, 1);
                    }
                    break;
                case 3:
                    try {
                        sa.setArgBoolean(0, readSetting(settingCode));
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

    public static void applyMonitorInt(MonitorService m, int t) { 
        m.clearMonitor(t);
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

    public static boolean isServiceEnabled() {
        synchronized(monitoringFlag) {
            return monitoringFlag;
        }
    }

    private boolean inCooldown(TaskerProfile profile) {
        int id = profile.getId();
        // Cooldown times are keyed by Integer profile id with Long values. A profile with no entry
        // is never in cooldown.
        return cooldownTimes.containsKey(id) && profile.isCoolingDown(((Long)cooldownTimes.get(Integer.valueOf(id))).longValue());
    }

    public static float setLightMax(float value) {
        lightMax = value;
        return value;
    }

    public static int setSignalLevel(int level) {
        signalLevel = level;
        return level;
    }

    public static LocationManager getLocationManager(MonitorService ms) { return ms.locationManager; }

    public static void disableService() {
        synchronized(monitoringFlag) {
            monitoringFlag = false;
        }
    }

    public static void refreshTimer(MonitorService m, int type) {
        m.onTimer(type);
    }

    private void initProfileContexts(TaskerProfile profile) {
        if(profile.hasContext(3)) {
            LocationContext loc = (LocationContext)profile.getContext(3);
            // && binds tighter than ||, so GPS or network use each counts only when its own
            // monitor is active.
            if(isMonitorActive(1) && loc.usesGps() || isMonitorActive(2) && loc.usesNetwork()) {
                requestLocationFor(profile.getId());
            }
        }
        if(profile.hasContext(1)) {
            ((TimeContext)profile.getContext(1)).reset();
        }
        if(profile.hasContext(2)) {
            ((DayContext)profile.getContext(2)).reset();
        }
        if(profile.hasContext(0) && isMonitorActive(5)) {
            ((AppContext)profile.getContext(0)).update(currentPackageName);
        }
        // The set makes each state code 170 or 5 be checked once, even when both contexts carry
        // the same code.
        Set<Integer> codes = new HashSet<>();
        for(int i = 4; i <= 5; i++) {
            if(profile.hasContext(i)) {
                TaskerStateContext state = (TaskerStateContext)profile.getContext(i);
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
        // Any of monitors 3, 1 or 2, or other needed monitors, always requires the alarm.
        // Otherwise it is needed only for monitors 4 or 6, and only when excludeTime is false.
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
        // Any earlier alarm for this source is cancelled first, so a source with no next time (-1)
        // is left with no alarm.
        cancelCalendarAlarm(id);
        synchronized(alarmLock) {
            CalendarMonitor calendar = calendars[id];
            if(calendar == null) {
                TaskerLog.error("M", "setCalendarAlarm: no calendar for " + CalendarMonitor.getSourceName(id));
            }
            else if(TaskerUtils.haveCalendar()) {
                long next = calendar.getNextTime(this);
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
        if(locationManager != null) {
            synchronized(activeListeners) {
                if(activeListeners.containsKey(provider)) {
                    try {
                        locationManager.removeUpdates((LocationListener)activeListeners.get(provider));
                    }
                    catch(Exception e) {
                        TaskerLog.error("M", "removing " + provider + " listener: " + e.toString());
                    }
                    // The entry is dropped even if removeUpdates threw, so a later start for this
                    // provider is not refused as already registered.
                    activeListeners.remove(provider);
                }
            }
        }
        // The GPS-TIMEOUT timer is cancelled for "gps" even when no listener was registered or
        // there is no location manager.
        if(provider.equals("gps")) {
            cancelTimer(6);
        }
        updateLocationMonitoring();
    }

    private void updateNotification(boolean quiet) {
        if(notification != null) {
            String names = "";
            // Profile names are joined with "|". In quiet mode the list is left empty and nothing
            // is posted, only the stored notification is rebuilt.
            if(!quiet && activeProfileList.size() > 0) {
                for(int i = 0; i < activeProfileList.size(); i++) {
                    if(i > 0) {
                        names = names + "|";
                    }
                    names = names + ((TaskerProfile)activeProfileList.get(i)).getName();
                }
            }
            String info = TextUtils.isEmpty(names) ? getString(R.string.no_active_profiles) : names;
            int icon = getStatusIcon();
            notification.when = System.currentTimeMillis();
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar_pulldown);
            views.setImageViewResource(R.id.icon, icon);
            views.setTextViewText(R.id.header_text, getString(R.string.app_name));
            views.setTextViewText(R.id.info_text, info);
            views.setTextViewText(R.id.time_text, CalendarMonitor.formatTime(CalendarMonitor.now(), ":"));
            notification.contentView = views;
            notification.contentIntent = getNotificationIntent();
            if(!quiet && notificationManager != null) {
                // The fixed id Integer.MAX_VALUE makes each post replace the previous one.
                notificationManager.notify(Integer.MAX_VALUE, notification);
            }
        }
    }

    public static boolean checkTimerState(MonitorService m, int type) {
        return m.startTimerWithDefault(type);
    }

    public static int[] getRecentEventIds() {
        synchronized(recentEventIds) {
            // Copied under the lock so callers get a snapshot rather than the live list.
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
            // Sorting the time keys lists the oldest entry first.
            Arrays.sort(keys);

            for(Object key: keys) {
                l.add(CalendarMonitor.formatTimeMillis(((Long)key).longValue()) + " " + (String)recentEntries.get((Long)key));
            }
            return l;
        }
    }

    private void refreshCalendarAlarm(int id) {
        synchronized(alarmLock) {
            if(calendarAlarmIntents[id] != null) {
                // A zero time means nothing is scheduled, so the alarm is not re-set.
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
            // GPS is not restarted until the LOC-GPS period, less one second, has passed since the
            // last GPS start. With the default 120000 ms, a start 119500 ms later goes ahead (1000
            // + 119500 >= 120000), while one 100000 ms later is skipped.
            if(provider.equals("gps") && 1000L + sinceStart < timerPeriods[1]) {
                TaskerLog.debug("M", "startLocUpdate: gps: not starting, last update ago = " + sinceStart);
            }
            else if(activeListeners.containsKey(provider)) {
                TaskerLog.warn("M", "startLocUpdates: already registered for provider " + provider);
            }
            else {
                LocationListener listener = createLocationListener(provider);
                // Only one listener is kept per provider. This map entry is what
                // stopLocationUpdates later removes, so it must be stored under the same provider
                // string.
                activeListeners.put(provider, listener);
                locationManager.requestLocationUpdates(provider, 0L, 0.0F, listener);
                if(provider.equals("gps")) {
                    // Clearing the last fix and stamping lastCheckTime here is what the guard
                    // above measures from. The GPS-TIMEOUT timer is only armed while active
                    // monitoring is on.
                    lastLocation = null;
                    lastCheckTime = System.currentTimeMillis();
                    if(monitoringActive) {
                        startTimerWithDefault(6);
                    }
                }
            }
        }
    }

    private void setTrackingEnabled(boolean enabled) {
        // The flag is static and shared by every instance. configChanged marks that it has
        // changed.
        allowMonitors = enabled;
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

            // Entries whose count is not zero are kept unless flush is set. All collected actions
            // go into one temporary macro, whose priority is raised by 22. Returns null when
            // nothing was collected.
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

    public static String getTopPackage() { return topPackage; }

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
            // Deferred removal for the same reason as above: the map cannot be changed while its
            // entry set is iterated.
            for(Long time : (List<Long>)expired) {
                recentEntries.remove(time);
            }
            // Entries are keyed by time, so two apps recorded in the same millisecond keep only
            // the later one.
            recentEntries.put(System.currentTimeMillis(), packageName);
        }
    }

    boolean restartTimer(int type) {
        // Cancelling first makes the default period count from now instead of from the earlier
        // start.
        cancelTimer(type);
        return startTimerWithDefault(type);
    }

    public static int getLastNotifiedId() { return lastNotifiedId; }

    public static long getLastAccelSampleTime(MonitorService m) { return m.lastAccelSampleTime; }

    private void registerReceiverAction(String act) {
        registeredActions.add(act);
        TaskerLog.debug("M", "register receiver action: " + act);
    }

    private void resetCollections(boolean all) {
        profileMonitors = new HashMap();
        appContexts = new HashMap();
        locationRequests = new HashMap();
        calendarMonitors = new HashMap();
        conditionHandlers = new HashMap();
        activeMonitors = new HashSet();
        activeProfiles = new ArrayList();
        sensorRequests = new HashMap();
        activeProfileList = new LinkedList();
        activeIntents = new HashSet();
        eventConIds = new HashMap();
        dockingProfileIds = new HashMap();
        intentQueue = new LinkedList();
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

    public static int getSignalLevel() { return signalLevel; }

    public static Map getSensorPrevTime(MonitorService m) { return m.sensorPrevTime; }

    private void setReceiverEnabled(boolean enabled) {
        TaskerUtils.setComponentEnabled(packageManager, ReceiverStaticInternal.class.getName(), enabled);
    }

    private boolean startTimerWithDefault(int type) {
        return startTimer(type, timerPeriods[type]);
    }

    private void initTimers() {
        // Index 0 is read in milliseconds. The other preference periods are stored in seconds and
        // scaled, so "guped" 120 gives 120000 ms.
        timerPeriods[0] = prefs.getLong("lperiod", 1500L);
        timerPeriods[1] = prefs.getLong("guped", 120L) * 1000L;
        timerPeriods[2] = prefs.getLong("luped", 30L) * 1000L;
        timerPeriods[3] = prefs.getLong("wfpiod", 120L) * 1000L;
        timerPeriods[4] = prefs.getLong("sows", 60L) * 1000L;
        timerPeriods[5] = 1000L;
        timerPeriods[6] = prefs.getLong("gupt", 90L) * 1000L;
        timerPeriods[7] = getMaxWifiTimeout();
        TaskerLog.debug("M", "set initial wifi timeout to " + getMaxWifiTimeout() + "ms (max)");
        timerPeriods[8] = 2000L;
        timerPeriods[9] = 2000L;
        // The handler is set up only after every period is filled. startTimerWithDefault reads
        // timerPeriods and would use 0 for an unset slot.
        setupTimerHandler();
    }

    public static Map getProfileMapCache() { return profileMapCache; }

    public static Map getSensorRequests(MonitorService m) { return m.sensorRequests; }
}
