package net.ixletro.android.taskercupcake;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.TaskPriority;
import unnamed.DynamicReceiver;
import unnamed.ObjectRef;
import unnamed.TaskerData;
import unnamed.TaskerUtils;
import unnamed.CalendarMonitor;
import unnamed.StateCatalog;
import unnamed.WakeLockManager;
import unnamed.TaskerStateContext;
import unnamed.TaskerVariables;
import unnamed.TaskerLog;
import unnamed.ArgumentSet;
import unnamed.Task;
import unnamed.TaskerProfile;

public class MonitorService extends Service {
    private static Map cacheMap = new HashMap();
    private static int lastState = -1;
    private static volatile int activeProfileId = -1;
    private static volatile String currentAppPackage = null;
    private static String currentCellId = "";
    private static final Object stateLock = new Object();
    private static Map locationListeners = new HashMap();
    private static Map btDeviceEvents = new HashMap();
    private static Map alarmCache = new HashMap();
    private static Map monitorCounters = new HashMap();
    private static final Object calendarLock = new Object();
    private static boolean monitorsSuppressed = true;
    private boolean gpsFixed;
    private Set activeIntents;
    private Map profileMonitors;
    private Map conditionHandlers;
    private Map dockingProfileIds;
    private LinkedList pendingEvents;
    private SharedPreferences prefs;
    private TaskerData configStore;
    private boolean cellCheckActive = false;
    private String currentPackageName = null;
    private int eventCount = 0;
    private int cellUpdateCount = 0;
    private Map mPending = new HashMap();
    private CalendarMonitor[] calendarAlarms = new CalendarMonitor[CalendarMonitor.count()];
    private WifiManager wifiManager = null;

    /**
     * Works out which profiles have a state context matching its current input for the given
     * codes, and refreshes them if asked. Results for calendar and Wi-Fi are held in arrays
     * indexed by position in each code's docking list.
     */
    private void checkMatchStates(int requestedCode, int[] ignore, boolean refresh) {
        int curCode;
        Set toHandle = new HashSet();
        Set handleCodes = new HashSet();
        // A requested code of -1 checks every code that has docking profiles. Codes in ignore are
        // then removed from the set, even if they were requested.
        if (requestedCode == -1) {
            for (Object codeObj : dockingProfileIds.keySet()) {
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
        // Code names are only built for the log when fewer than 5 codes are handled.
        if (handleCodes.size() < 5) {
            for (Object codeObj : handleCodes) {
                codeString = new StringBuilder().append(codeString).append(" ").append(StateCatalog.getName(((Integer) codeObj).intValue())).toString();
            }
        }
        TaskerLog.debug("M", new StringBuilder().append("checkMatchStates: ").append(requestedCode).append(": handleChanges: ").append(refresh).append(" handle: ").append(codeString).toString());
        // The whole evaluation runs twice, once for context type 4 and once for type 5. Bluetooth,
        // calendar and Wi-Fi inputs are rebuilt on each pass, and a profile joins toHandle if
        // either pass matches.
        for (int pass = 4; pass <= 5; pass++) {
            List activeBtDevices = null;
            if (handleCodes.contains(3)) {
                activeBtDevices = new ArrayList();
                for (ObjectRef ref : (Collection<ObjectRef>) btDeviceEvents.values()) {
                    if (ref.isActive()) {
                        TaskerLog.debug("M", new StringBuilder().append("cms: con: ").append(ref.describe()).append(" age ").append(ref.elapsedSeconds()).append("s").toString());
                        activeBtDevices.add(ref.key());
                    }
                }
            }
            boolean[][] calendarMatches = new boolean[CalendarMonitor.count()][];
            if (handleCodes.contains(5)) {
                TaskerLog.debug("M", "monitoring");
                List docksForCode = (List) dockingProfileIds.get(5);
                ArgumentSet[] argumentSetArr = new ArgumentSet[docksForCode.size()];
                boolean anyCalendarEvent = false;
                for (int i2 = 0; i2 < argumentSetArr.length; i2++) {
                    argumentSetArr[i2] = null;
                    TaskerProfile profile = configStore.getProfileById(((Integer) docksForCode.get(i2)).intValue());
                    if (profile.hasContextType(pass)) {
                        TaskerStateContext context = (TaskerStateContext) profile.findContextType(pass);
                        if (context.getCode() == 5) {
                            argumentSetArr[i2] = new ArgumentSet(context.getArgText(this, 0), context.getArgText(this, 1), context.getArgText(this, 2), context.getIntArg(3).getValue(), context.getArgText(this, 4));
                            anyCalendarEvent = true;
                        }
                    }
                }
                if (anyCalendarEvent) {
                    TaskerLog.debug("M", "have match");
                    for (int i3 = 0; i3 < calendarAlarms.length; i3++) {
                        if (calendarAlarms[i3] == null) {
                            TaskerLog.debug("M", new StringBuilder().append("no cals ").append(i3).toString());
                            calendarMatches[i3] = null;
                        } else {
                            try {
                                calendarMatches[i3] = calendarAlarms[i3].checkCurrentEvents(this, argumentSetArr);
                                TaskerLog.debug("M", "cal check finished");
                            } catch (Exception ex) {
                                TaskerLog.exception("M", "checking current events", ex);
                            }
                        }
                    }
                }
            }
            boolean[] wifiMatch = null;
            if (handleCodes.contains(170) && dockingProfileIds.containsKey(170)) {
                // The scan interval is used while monitors are suppressed; otherwise the location
                // delay is used.
                long intervalMs = monitorsSuppressed ? getWifiScanIntervalMs() : getLocationDelayMs();
                long maxAgeSec = intervalMs / 1000;
                // The cutoff is about twice the scan interval, less 7 seconds. For example, a
                // 60000 ms interval gives maxAgeSec 60 and cutoffSec 113, so a scan result last
                // seen 114 or more seconds ago is dropped.
                long cutoffSec = maxAgeSec + (maxAgeSec - 7);
                List docksForCode2 = (List) dockingProfileIds.get(170);
                boolean[] wifiMatches = new boolean[docksForCode2.size()];
                List keysToExpire = new ArrayList();
                long nowMs = System.currentTimeMillis();
                for (int i4 = 0; i4 < docksForCode2.size(); i4++) {
                    int profileId = ((Integer) docksForCode2.get(i4)).intValue();
                    TaskerProfile profile2 = configStore.getProfileById(profileId);
                    wifiMatches[i4] = false;
                    if (profile2.hasContextType(pass)) {
                        TaskerStateContext context2 = (TaskerStateContext) profile2.findContextType(pass);
                        if (context2.getCode() != 170) {
                            continue;
                        } else {
                            int wifiState = wifiManager.getWifiState();
                            // Before any cell update has been counted, an inverted Wi-Fi context
                            // is treated as matched when GPS is fixed or Wi-Fi is enabled (3) or
                            // enabling (2). The cache is not consulted in that case.
                            if (cellUpdateCount == 0 && context2.isInverted() && (gpsFixed || wifiState == 3 || wifiState == 2)) {
                                wifiMatches[i4] = true;
                            } else {
                                for (Map.Entry entry : (Set<Map.Entry>) alarmCache.entrySet()) {
                                    String bssid = (String) entry.getKey();
                                    // Every BSSID in alarmCache must also have a timestamp in
                                    // monitorCounters; the value is unboxed here with no null
                                    // check. Stale keys are only collected at this point, because
                                    // removing them while iterating entrySet would throw
                                    // ConcurrentModificationException.
                                    if (((nowMs - ((Long) monitorCounters.get(bssid)).longValue()) / 1000) > cutoffSec) {
                                        keysToExpire.add(bssid);
                                    } else {
                                        ScanResult scanResult = (ScanResult) entry.getValue();
                                        boolean matched = true;
                                        String[] scanFields = new String[]{scanResult.SSID, scanResult.BSSID, scanResult.capabilities};
                                        for (int fieldIndex = 0; fieldIndex < 3; fieldIndex++) {
                                            String want = context2.getArgText(this, fieldIndex);
                                            // An empty pattern acts as a wildcard. Arguments 0 to
                                            // 2 are matched in turn against SSID, BSSID and
                                            // capabilities.
                                            if (want.length() > 0 && !TaskerUtils.matchesPattern(want, scanFields[fieldIndex])) {
                                                matched = false;
                                                break;
                                            }
                                        }
                                        // calculateSignalLevel with 10 levels yields 0 to 9, which
                                        // is compared with the minimum level in argument 3.
                                        if (matched && !context2.isSignalIgnored() && WifiManager.calculateSignalLevel(scanResult.level, 10) < context2.getIntArg(3).getValue()) {
                                            matched = false;
                                        }
                                        if (matched) {
                                            int wantFreq = context2.getIntArg(4).getValue();
                                            // A wanted value of 0 accepts any channel.
                                            if (wantFreq != 0 && TaskerUtils.frequencyToChannel(scanResult.frequency) != wantFreq) {
                                                matched = false;
                                            }
                                        }
                                        if (matched) {
                                            wifiMatches[i4] = true;
                                            // The first matching cached result settles this
                                            // profile, so later entries are not checked for
                                            // staleness during this profile's scan.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Both maps are pruned together so their key sets stay equal. A key may be listed
                // more than once when several profiles see it as stale; removing it again does
                // nothing.
                for (Object keyObj : keysToExpire) {
                    alarmCache.remove((String) keyObj);
                    monitorCounters.remove((String) keyObj);
                }
                wifiMatch = wifiMatches;
            }
            for (Object codeObj2 : handleCodes) {
                curCode = ((Integer) codeObj2).intValue();
                if (isStateEnabled(curCode)) {
                    List profileIds2 = (List) dockingProfileIds.get(curCode);
                    for (int i5 = 0; i5 < profileIds2.size(); i5++) {
                        int profileId2 = ((Integer) profileIds2.get(i5)).intValue();
                        TaskerProfile profile3 = configStore.getProfileById(profileId2);
                        if (profile3.hasContextType(pass)) {
                            TaskerStateContext context3 = (TaskerStateContext) profile3.findContextType(pass);
                            int contextCode = context3.getCode();
                            if (contextCode == curCode) {
                                List values;
                                List transitions;
                                switch (contextCode) {
                                    case 3:
                                        values = activeBtDevices;
                                        transitions = null;
                                        break;
                                    case 5:
                                        values = new ArrayList();
                                        boolean calendarMatched = false;
                                        for (int calIndex = 0; calIndex < CalendarMonitor.count(); calIndex++) {
                                            // Once any calendar reports a match for this profile,
                                            // calendarMatched stays true for the remaining
                                            // calendars. Calendars with a null result array count
                                            // as no match. i5 is valid here because
                                            // calendarMatches rows follow the order of the same
                                            // code-5 profile list.
                                            if (calendarMatched || (calendarMatches[calIndex] != null && calendarMatches[calIndex][i5])) {
                                                calendarMatched = true;
                                            } else {
                                                calendarMatched = false;
                                            }
                                        }
                                        values.add(String.valueOf(calendarMatched));
                                        transitions = null;
                                        break;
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
                                    case 105:
                                        List inputValues = new ArrayList();
                                        // The six inputs are read in the order 13, 14, 15, 17, 16,
                                        // 18, and checkMatch relies on that position order. Each
                                        // of these pending lists must hold at least one element.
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
                                    case 165:
                                        values = new ArrayList();
                                        int varCode = context3.getIntArg(1).getValue();
                                        boolean isNumeric = TaskerUtils.isNumericOperator(varCode);
                                        boolean singleValue = !TaskerUtils.isUnaryOperator(varCode);
                                        String varName = context3.getStringArg(0).getValue();
                                        // Operators 9 and 10 take the looked-up value as a string.
                                        // Other operators fall back to "0" for numeric
                                        // comparisons, or to "" otherwise, when the variable has
                                        // no value.
                                        if (varCode == 9 || varCode == 10) {
                                            values.add(String.valueOf(TaskerVariables.lookup(this, varName)));
                                        } else {
                                            values.add(TaskerVariables.getValueOrDefault(this, varName, isNumeric ? "0" : ""));
                                        }
                                        // Unary operators get null as their second value. All
                                        // other operators get the expanded argument 2.
                                        if (singleValue) {
                                            values.add(TaskerVariables.expand(this, context3.getArgText(this, 2), isNumeric));
                                            transitions = null;
                                            break;
                                        } else {
                                            values.add(null);
                                            transitions = null;
                                            break;
                                        }
                                    case 170:
                                        values = new ArrayList();
                                        // wifiMatch is indexed by the profile's position in the
                                        // code-170 list. The list must keep its order between
                                        // building the array above and reading it here.
                                        values.add(Boolean.toString(wifiMatch[i5]));
                                        transitions = null;
                                        break;
                                    default:
                                        TaskerLog.error("M", new StringBuilder().append("checkMatchStates: unknown code: ").append(contextCode).toString());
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
        // Matching profiles are only passed to refreshEvents when refresh is set. An empty set
        // never triggers a refresh.
        if (refresh && toHandle.size() > 0) {
            refreshEvents(toHandle, null);
        }
    }

    /**
     * Stopping and releasing the wake lock share calendarLock with startService in
     * startServiceIfEnabled, so a start and a stop cannot interleave.
     */
    private static void stopSelfSafely(Service service) {
        synchronized (calendarLock) {
            service.stopSelf();
            WakeLockManager.release(service, "M");
        }
    }

    public static void sendPollEvent(Context context) {
        startServiceIfEnabled(context, new Intent(context, MonitorService.class).putExtra("eventType", 9983));
    }

    public static void startServiceIfEnabled(Context context, Intent intent) {
        boolean ok = true;
        // Monitoring counts as enabled unless the "enabled" preference is explicitly false. While
        // it is disabled, only event types 9995 and 9987 get through.
        if (!context.getSharedPreferences("net.ixletro.android.tasker.statey", 0).getBoolean("enabled", true)) {
            int eventType = -1;
            boolean allowedWhileDisabled = false;
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("eventType")) {
                eventType = extras.getInt("eventType");
                allowedWhileDisabled = eventType == 9995 || eventType == 9987;
            }
            if (!allowedWhileDisabled) {
                // Type 9996 comes from forwardBroadcast, which puts the original action in
                // "eventAct". extras is non-null here because the type was read from it.
                String action = eventType == 9996 ? extras.getString("eventAct") : intent.getAction();
                if (action == null) {
                    action = "?";
                }
                TaskerLog.debug("M", new StringBuilder().append("ignoring event when disabled: ").append(action).toString());
                ok = false;
            }
        }
        if (ok) {
            // The wake lock is taken before the start request so it is already held when the
            // service handles the intent; stopSelfSafely releases it.
            WakeLockManager.acquire(context, "M");
            synchronized (calendarLock) {
                context.startService(intent);
            }
        }
    }

    /**
     * Repackages a received broadcast as a 9996 event. Extras go under "eventExt", data is added
     * only if present, and a componentId of -1 means none is recorded.
     */
    public static void forwardBroadcast(Context context, Intent intent, int componentId) {
        Intent copy = new Intent(context, MonitorService.class);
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

    /**
     * When checkRunningState is false the event is sent without checking whether the service runs.
     * Type 9987 passes even while monitoring is disabled.
     */
    public static void sendEventIfRunning(Context context, boolean checkRunningState) {
        if (!checkRunningState || TaskerUtils.isServiceRunning(context, MonitorService.class.getSimpleName())) {
            Intent intent = new Intent(context, MonitorService.class);
            intent.putExtra("eventType", 9987);
            startServiceIfEnabled(context, intent);
        }
    }

    private void onComponentStopped(Intent intent) {
        // All condition handlers are refreshed only when dispatchAction reports a change.
        if (dispatchAction(intent.getStringExtra("cls"))) {
            refreshEvents(conditionHandlers.keySet(), null);
        }
    }

    private void registerFilter(IntentFilter filter, boolean onceOnly, int profileId) {
        // A profileId of -1 gives the receiver no profile.
        DynamicReceiver receiver = new DynamicReceiver(onceOnly, profileId == -1 ? null : configStore.getProfileById(profileId));
        // A non-null return means a sticky broadcast already matched the filter and will be
        // delivered at once, so the receiver is told to skip its next delivery.
        if (registerReceiver(receiver, filter, null, null) != null) {
            receiver.setIgnoreNext();
        }
        Iterator<String> actionIt = filter.actionsIterator();
        while (actionIt.hasNext()) {
            registerReceiverAction(actionIt.next());
        }
        pendingEvents.add(receiver);
    }

    private void handleBroadcastTask(Bundle extras) {
        if (extras == null) {
            TaskerLog.error("BroadcastDecode", "error no intent extras");
        } else if (!extras.containsKey("task_name")) {
            TaskerLog.error("BroadcastDecode", "no task name specified");
        } else {
            Object nameObj = extras.get("task_name");
            if (nameObj.getClass() == String.class) {
                String taskName = (String) nameObj;
                // External access is off unless the "aExt" preference is set. When it is off, the
                // caller still receives a failure result.
                if (!prefs.getBoolean("aExt", false)) {
                    TaskerUtils.showNotification(this, "External Access Denied", "See Prefs / Misc / Allow External Access", 1);
                    if (taskName != null) {
                        TaskerUtils.sendTaskResult(this, taskName, false);
                    }
                    return;
                }
                Task macro = configStore.getMacroByName(taskName);
                // A stored task with this name runs as stored. Only an unknown name builds a
                // temporary task from the extras, and a failed decode leads to the error path
                // below.
                if (macro == null) {
                    macro = TaskerData.createTempMacro();
                    if (decodeActions(macro, extras)) {
                        macro.setName(taskName);
                        // A priority is applied only if it is an Integer within the valid range;
                        // anything else is logged and the default is kept.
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
                    TaskerUtils.showNotification(this, "Broadcast Error", "Failed to execute broadcast Task.", 0);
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
        int state = extras.getInt("state", -1);
        int microphone = extras.getInt("microphone");
        // A state of 0 clears both settings. A missing state reads as -1 and counts as non-zero. A
        // missing microphone reads as 0, so setting 2 is set.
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
        // A null cell or an unreadable ID leaves currentCellId unchanged.
        if (cell == null) {
            TaskerLog.debug("M", "got null cell location to record");
            return;
        }
        String code = TaskerUtils.getCellId(cell);
        if (code == null) {
            TaskerLog.debug("M", "ignoring cell with unknown ID");
            return;
        }
        // currentAppPackage receives the cell code here. Listeners for 4 are notified only when
        // the code differs from the stored one.
        if (TaskerVariables.isMonitored(4)) {
            if (currentAppPackage != null && currentAppPackage.equals(code)) {
                currentAppPackage = code;
            } else {
                currentAppPackage = code;
                TaskerVariables.notifyChanged(this, 4);
            }
        }
        TaskerLog.debug("M", new StringBuilder().append("record cell ID: ").append(code).toString());
        currentCellId = code;
        recordRecentApp(code);
    }

    /**
     * The saved-settings task, when present, is appended after the tasks returned by
     * deactivateProfiles, so it runs last.
     */
    private void dispatchTasks(TaskerData contextSoFar, List tasks, boolean screenOn, boolean skipVoodoo) {
        List deferredTasks = deactivateProfiles(contextSoFar, tasks, null, true);
        if (!skipVoodoo) {
            Task voodooTask = collectSavedSettings(screenOn);
            if (voodooTask != null) {
                deferredTasks.add(voodooTask);
            }
        }
        executeTasks(deferredTasks, screenOn, skipVoodoo);
    }
}
