package net.ixletro.android.taskercupcake;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.WimaxMirror;
import unnamed.DelayedContentObserver;
import unnamed.TetheringHelper;
import unnamed.ComponentParts;
import unnamed.BluetoothReflect;
import unnamed.AccessChecks;
import unnamed.ActionCodes;
import unnamed.DataStore;
import unnamed.DeviceUtil;
import unnamed.CalendarSource;
import unnamed.LabelLookup;
import unnamed.ProjectContext;
import unnamed.Logger;
import unnamed.Action;
import unnamed.TaskActions;
import unnamed.KeyguardUtil;
import unnamed.WifiApHelper;
import unnamed.BluetoothUtils;
import unnamed.WallpaperHelper;
import unnamed.ProfileEntry;
import unnamed.TaskerProfile;
import unnamed.DescendingLevelComparator;

public class MonitorService extends Service
{
	private static float lightLevel;

	private static Map cacheMap = new HashMap();

	private static String currentCellId = "";
	private static long cooldownStart = -1L;
	private static int lastState = -1;
	private static volatile int spacerTaskId = -1;
	private static String currentWifiId = "";
	private static volatile Map activeProfiles2 = new HashMap();

	private static int lastSignalLevel = -1;

	// locks
	private static final Object stateLock = new Object();

	private static volatile String componentClassName = "";
	private static volatile String componentPackageName = "";

	private static Map locationListeners = new HashMap();

	private static Map btDeviceEvents = new HashMap();

	private static Map monitorCounters = new HashMap();

	// per-monitor values, parallel to MONITOR_NAMES
	private static final long monitorLastRun[] = new long[MONITOR_NAMES.length];

	// when profiles were last activated
	private static Map activationTimes = new HashMap();

	private static boolean monitorsSuppressed = true;

	private long absentPeriod;

	private int accessTypes;

	private Set activeIntents;

	private Map profileMonitors;

	private Map calendarMonitors;

	private Map conditionHandlers;

	private Map locationRequests;

	private Map alarmTimes;

	private Map eventConIds;

	private Map dockingProfileIds;

	private LinkedList activeProfileList;

	private Set registeredActions; // actions already registered

	private LinkedList mIntentQueue;

	private SharedPreferences prefs;

	private DataStore configStore;

	private long lastCheckTime;

	private boolean cellCheckActive = false;

	private String currentPackageName = null;
	private String currentClassName = "";
	private int eventCount = 0;

	private DelayedContentObserver eventHandler = null;

	private boolean backgroundRunning = false;
	private int activeCount = 0;

	private int cellUpdateCount = 0;

	private Map mPending = new HashMap();

	private CalendarSource calendarAlarms[] = new CalendarSource[CalendarSource.getSourceCount()];

	private SensorEventListener accelListener = null;
	private SensorEventListener proximityListener = null;
	private SensorEventListener lightListener = null;

	private ContentResolver contentResolver = null;
	private LocationManager locationManager = null;
	private WifiManager wifiManager = null;

	private Set activeMonitorSet = null;

	private PendingIntent calendarAlarmIntents[] = new PendingIntent[CalendarSource.getSourceCount()];
	private PendingIntent absentAlarmIntent = null;
	private Object absentLock = new Object();

	// saved pseudo-setting values by action code
	private Map savedSettings = null;
	// how many times each code was saved
	private Map savedSettingCounts = null;

	// remember the current value of a pseudo setting, or count a repeated save
	private void savePseudoSetting(Action action)
	{
		// Only the first save of a code captures the live value. Later saves just raise the count,
		// so the value from before the first change is the one that is kept.
		int code = action.getCode();
		if (!savedSettings.containsKey(code))
		{
			Action pseudo = null;
			switch (code)
			{
				case 95:
				case 97:
					pseudo = new Action(99);
					pseudo.setArg(0, action.getStringArg(0).getString());
					// Codes 95 and 97 are both stored as a code 99 action but keyed under their
					// own code; the flag comes from argument 1 for 95 and argument 2 for 97.
					pseudo.setArg(1, action.getBoolArg(code == 95 ? 1 : 2).getBool());
					break;
				case 109:
					WallpaperHelper.storeCurrent(this);
					pseudo = new Action(code);
					pseudo.setArg(0, "STORED");
					break;
				case 113:
				case 425:
					if (wifiManager == null)
					{
						Logger.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_wifi_manager));
						pseudo = null;
						break;
					}
					if (code == 425)
					{
						// WifiManager states 2 and 3 (enabling, enabled) count as on, unless the
						// access point is active; state 4 (unknown) stores nothing.
						int wifiState = wifiManager.getWifiState();
						if (wifiState == 4)
						{
							Logger.warn("M", "wifi status unknown");
							pseudo = null;
							break;
						}
						pseudo = new Action(425);
						pseudo.setArg(0, (wifiState == 3 || wifiState == 2) && !isWifiApActive());
						break;
					}
					if (TetheringHelper.isWifiApSupported(this))
					{
						int apState = WifiApHelper.getWifiApState(wifiManager);
						if (apState == 4)
						{
							Logger.warn("M", "wifi status failed");
							pseudo = null;
							break;
						}
						pseudo = new Action(113);
						pseudo.setArg(0, apState == 3 || apState == 2);
						break;
					}
					pseudo = null;
					break;
				case 114:
					if (TetheringHelper.isUsbTetherSupported(this))
					{
						String regex = TetheringHelper.getUsbRegex(this);
						if (regex == null)
						{
							Logger.warn("M", "no usb regex");
							pseudo = null;
							break;
						}
						boolean tethered = DeviceUtil.indexOfMatch(regex, TetheringHelper.getTetheredInterfaces(this)) != -1;
						pseudo = new Action(114);
						pseudo.setArg(0, tethered);
						break;
					}
					pseudo = null;
					break;
				case 150:
					if (KeyguardUtil.hasKeyguardManager(this))
					{
						pseudo = new Action(150);
						pseudo.setArg(0, KeyguardUtil.isKeyguardOn());
						break;
					}
					Logger.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_keyguard_manager));
					pseudo = null;
					break;
				case 151:
					if (DeviceUtil.settingExists(contentResolver, "lock_pattern_autolock"))
					{
						int autolock = DeviceUtil.getSettingInt(contentResolver, "lock_pattern_autolock");
						int tactile = DeviceUtil.getSettingInt(contentResolver, "lock_pattern_tactile_feedback_enabled");
						int visible = DeviceUtil.getSettingInt(contentResolver, "lock_pattern_visible_pattern");
						pseudo = new Action(151);
						// A value of -1 from getSettingInt is stored as 0.
						pseudo.setIntValue(0, autolock == -1 ? 0 : autolock);
						pseudo.setIntValue(1, tactile == -1 ? 0 : tactile);
						pseudo.setIntValue(2, visible == -1 ? 0 : visible);
						break;
					}
					Logger.warn("M", "system setting LOCK_PATTERN_ENABLED doesn't exist");
					pseudo = null;
					break;
				case 254:
				case 256:
				case 258:
				case 301:
				{
					AudioManager audio = (AudioManager) getSystemService("audio");
					if (audio == null)
					{
						Logger.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_audio_manager));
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
						// Code 258 reads the notification vibrate type (1) and codes 256 and 254's
						// fallthrough read the ringer type (0); only the value 1 counts as on.
						pseudo.setArg(0, audio.getVibrateSetting(1) == 1);
						break;
					}
					pseudo.setArg(0, audio.getVibrateSetting(0) == 1);
					break;
				}
				case 294:
				{
					BTDevice device = new BTDevice(this);
					if (device.isUnavailable())
					{
						Logger.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_bluetooth));
						pseudo = null;
						break;
					}
					pseudo = new Action(294);
					// The adapter counts as enabled either when isEnabled is true or when its
					// reported state is 11.
					pseudo.setArg(0, device.isEnabled() || device.canGetState() && device.getState() == 11);
					break;
				}
				case 295:
					if (BluetoothReflect.isSupported())
					{
						Object instance = BluetoothReflect.getInstance();
						if (instance != null)
						{
							String value = BluetoothReflect.getValue(instance);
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
					pseudo = captureIndexedSetting(ActionCodes.toSettingType(code), action);
					break;
				case 310:
					pseudo = captureSetting(action);
					break;
				case 331:
				{
					Boolean sync = DeviceUtil.getMasterSync();
					if (sync == null)
					{
						Logger.warn("M", "sync API not available");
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
						Logger.error("M", getString(net.ixletro.android.taskercupcake.R.string.err_no_location_manager));
						pseudo = null;
						break;
					}
					pseudo = new Action(332);
					pseudo.setArg(0, lm.isProviderEnabled("gps"));
					break;
				}
				case 433:
					pseudo = new Action(code);
					pseudo.setArg(0, DeviceUtil.readStateFlag(this, 0));
					break;
				case 439:
					if (WimaxMirror.isSupported())
					{
						int wimaxState = WimaxMirror.getState();
						// WiMAX states above 3 store nothing; 2 or 3 count as on.
						if (wimaxState > 3)
						{
							Logger.warn("M", "wimax state unknown: " + wimaxState);
							pseudo = null;
							break;
						}
						pseudo = new Action(439);
						pseudo.setArg(0, wimaxState == 3 || wimaxState == 2);
						break;
					}
					pseudo = null;
					break;
				case 457:
				{
					int type = action.getIntArg(0).getInt();
					String value = ProfileEntry.lookupValue(this, ActionCodes.getLookupKey(type));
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
					pseudo.setArg(0, AccessChecks.getStatus(this));
					break;
				case 732:
				{
					ITelephony telephony = DeviceUtil.getTelephony(this);
					if (telephony == null)
					{
						Logger.warn("M", "no telephony service");
						pseudo = null;
						break;
					}
					// If the radio query throws, pseudo stays null and nothing is saved.
					try
					{
						boolean radioOn = telephony.isRadioOn();
						pseudo = new Action(code);
						pseudo.setArg(0, radioOn);
						Logger.debug("M", "saved radio status: " + radioOn);
					}
					catch (RemoteException e)
					{
						Logger.warn("M", "couldn't get radio status: " + e.toString());
					}
					catch (Exception e)
					{
						Logger.warn("M", "couldn't get radio status: " + e.toString());
					}
					break;
				}
				default:
					Logger.error("M", "savePseudoSetting: unknown code: " + action.getCode());
					pseudo = null;
					break;
			}
			// When capture fails, nothing is stored and no count is recorded, so the next save of
			// the same code tries to capture again.
			if (pseudo != null)
			{
				savedSettings.put(code, pseudo);
				savedSettingCounts.put(code, 1);
			}
		}
		else
		{
			// The count is always present here because both maps are written together whenever a
			// value is stored.
			int count = (Integer) savedSettingCounts.get(code);
			savedSettingCounts.put(code, count + 1);
		}
	}

	private void saveSettings(TaskActions actions)
	{
		for (int i = 0; i < actions.getActionCount(); i++)
		{
			Action action = actions.getAction(i);
			int code = action.getCode();
			// Stored settings and pseudo settings are captured by different paths; any other
			// action code is skipped.
			if (ActionCodes.isStoredSetting(code))
				saveSetting(action);
			else if (ActionCodes.isPseudoSetting(code))
				savePseudoSetting(action);
		}
	}

	private void handleBluetoothConnection(Object device, boolean connected, String action)
	{
		Logger.debug("M",
				"received " + action + " headset " + (action.equals("android.bluetooth.headset.action.STATE_CHANGED")
				|| action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) + " connect " + connected);
		// Only bonded or headset devices are handled, and events with incomplete data are dropped.
		if (BluetoothUtils.isBondedOrHeadset(device))
		{
			ComponentParts event = new ComponentParts(device, connected);
			if (!event.isComplete())
			{
				Logger.warn("M", "ignoring BTDevice with incomplete data");
			}
			else
			{
				Logger.debug("M", "BTDeviceEvent : " + event.describe() + (connected ? " connected" : " disconnected"));

				// a connect while the adapter is known to be off is spurious
				boolean btOff = false;
				if (connected)
				{
					BTDevice adapter = new BTDevice(this);
					// A connect counts as spurious only when the adapter state is readable and is
					// not 12.
					btOff = !adapter.isUnavailable() && adapter.canGetState() && adapter.getState() != 12;
				}

				if (btOff)
				{
					Logger.debug("M", "ignoring spurious connect, BT is off");
				}
				else
				{
					// Events are keyed by address, so a newer event replaces the older one for the
					// same device.
					btDeviceEvents.put(event.getAddress(), event);
					checkStateChange(3, true);
				}
			}
		}
		else
		{
			Logger.debug("M", "BT connect/disconnect: ignoring (unbonded and non-headset event)");
		}
	}

	private void storeFloatState(String key, float value)
	{
		// commit writes synchronously, so the value is on disk when this returns.
		getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putFloat(key, value).commit();
	}

	private void sendEventIntent(String action, int conID)
	{
		Intent i = new Intent();
		i.putExtra("eventType", 9996);
		i.putExtra("eventAct", action);
		i.putExtra("eventConID", conID);
		// The intent is queued and queueUp is called while holding the queue's monitor, so both
		// happen as one step.
		synchronized (mIntentQueue)
		{
			mIntentQueue.add(i);
			queueUp(-1);
		}
	}

	private void setCurrentClass(String cls, String pkg, boolean bCheck, String cause)
	{
		// The previous class state is cleared before the new class is set, and the event count
		// restarts at 0.
		clearClassState();

		Logger.debug("M", "************ LAST : " + componentPackageName + " / " + componentClassName);

		currentPackageName = pkg;
		currentClassName = cls;
		eventCount = 0;
		cellCheckActive = bCheck;

		Logger.debug("M", "*********** NEW CLASS: " + cause + ": " + cls + " / " + pkg);
	}

	private void collectTasksToRun(List candidateProfiles, DataStore ds)
	{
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

			// Profiles are compared by id against those already active, so an active profile is
			// never started again from here.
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
		// Collections.sort is stable, so tasks that compare equal keep the order in which
		// refreshEvents appended them.
		Collections.sort(taskList, new DescendingLevelComparator());

		for (int i = 0; i < taskList.size(); i++)
		{
			// The entry is copied, so removing actions here leaves the list entries unchanged for
			// the checks made by later iterations.
			TaskActions taskActions = ((TaskActions) taskList.get(i)).copy();

			// Actions are walked backwards so that removing one does not shift the indices still
			// to be visited.
			for (int a = taskActions.getActionCount() - 1; a >= 0; a--)
			{
				int code = taskActions.getAction(a).getCode();
				// A plain-option action is dropped from this task when any later task in the
				// sorted list has the same code, so only the last occurrence runs.
				if (ActionCodes.isPlainOption(code))
				{
					for (int ni = i + 1; ni < taskList.size(); ni++)
					{
						TaskActions actions2 = (TaskActions) taskList.get(ni);
						for (int ai = 0; ai < actions2.getActionCount(); ai++)
							if (actions2.getAction(ai).getCode() == code)
							{
								taskActions.removeAction(a);
								// Setting ni to the list size makes the outer loop end once the
								// inner loop breaks.
								ni = taskList.size(); // break out of outer loop
								break;
							}
					}
				}
			}
			// A task whose actions were all removed is skipped; bOnFire runs the actions inline
			// instead of through ExecuteService.
			if (taskActions.getActionCount() > 0)
				if (bOnFire)
					runActions(taskActions);
				else
					ExecuteService.startTask(this, taskActions, bAwaitPlugin);
		}
	}

	private void refreshEvents(Set deactivateSet, List activateList)
	{
		long now = System.currentTimeMillis();

		HashSet changedMonitors = new HashSet();

		List deactivateList = deactivateProfiles(configStore, activeProfileList, changedMonitors, false);

		List activateEarlyList = collectExitActions(changedMonitors);

		// Deactivation runs before activation, and the time is read once so every newly active
		// profile gets the same timestamp.
		List newlyActive = activateProfiles(deactivateSet, activateList, now);

		// The combined order is exit actions, settings restore, deactivation tasks, then newly
		// active tasks; the sort in executeTasks only reorders tasks that compare differently.
		TaskActions settingsRestore = collectSavedSettings(false);
		if (settingsRestore != null)
			activateEarlyList.add(settingsRestore);

		for (int i = 0; i < deactivateList.size(); i++)
			activateEarlyList.add(deactivateList.get(i));

		for (int i = 0; i < newlyActive.size(); i++)
			activateEarlyList.add(newlyActive.get(i));

		executeTasks(activateEarlyList, false, false);

		updateStatusNotification(false);

		refreshPendingEvents();

		handleMonitorChanges(deactivateSet, activateList);

		broadcastActiveLinkedTasks();
	}

	/**
	 * These static forwarders let other classes reach the private instance methods.
	 */
	public static void runPendingUpdate(MonitorService service)
	{
		service.doPendingUpdate();
	}

	public static void applyIntSetting(MonitorService service, int id, int value, boolean flag)
	{
		service.setIntSetting(id, value, flag);
	}

	public static void reportLocation(MonitorService service, int id, String provider, float accuracy, double lat, double lon)
	{
		service.onLocationResult(id, provider, accuracy, lat, lon);
	}

	public static void applyStateFlag(MonitorService service, int id, boolean flag)
	{
		service.setStateFlag(id, flag);
	}

	public static void applyBooleanSetting(MonitorService service, int id, boolean value, boolean flag)
	{
		service.setBooleanSetting(id, value, flag);
	}

	public static void reportCellLocation(MonitorService service, CellLocation location)
	{
		service.handleCellLocation(location);
	}

	public static void releaseProvider(MonitorService service, String provider)
	{
		service.clearProvider(provider);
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

	public static void requestQueueCheck(MonitorService service, boolean wake)
	{
		service.scheduleQueueCheck(wake);
	}

	private void scheduleTaskAction(TaskerProfile w, int type)
	{
		int mid = w.getMid(type);
		if (mid != -1)
		{
			TaskActions taskActions = configStore.getMacroById(mid);
			// Type 0 tasks get 11 added to the profile priority. For example, priority 5 becomes
			// 16 for type 0 and stays 5 for type 1. A mid of -1 means there is no task.
			taskActions.setPriority(((type == 0) ? 11 : 0) + w.getPriority());
			ExecuteService.startTask(this, taskActions, false);
		}
	}

	private void activateTask(TaskerProfile w, ProjectContext ecs)
	{
		ProjectContext sc = (ProjectContext) w.findContextType(6);
		if (sc != null && sc.matches(ecs, this, contentResolver))
		{
			if (tryInstantActivation(w))
				activationTimes.put(w.getId(), System.currentTimeMillis());

			sc.clearMatch();
		}
	}

	private void refreshTimers(boolean bStartup, int touchedMonitorList[])
	{
		// Phone and match states are refreshed only while dockingProfileIds is non-empty.
		if (!dockingProfileIds.isEmpty())
		{
			checkPhoneStates(touchedMonitorList);
			checkMatchStates(-1, touchedMonitorList, bStartup);
		}
	}

	private void checkPhoneStates(int touchedMonitorList[])
	{
		// Monitors already listed in touchedMonitorList are not checked again.
		if (isMonitored(7) && DeviceUtil.indexOfInt(7, touchedMonitorList) == -1) // ie not already done
			checkWifiLevel();

		if (isMonitored(100))
			setBooleanSetting(5, DeviceUtil.getSettingByCode(contentResolver, 333) != 0, false);

		if (isMonitored(40))
		{
			TelephonyManager tm = (TelephonyManager) getSystemService("phone");
			if (tm != null)
				switch (tm.getCallState())
				{
					case 0:
						setStringSetting(20, "", false);
						break;
					case 1:
						if (mPending.containsKey(20) && !TextUtils.isEmpty((CharSequence) ((List) mPending.get(20)).get(0)))
							break;
						setStringSetting(20, "x", false);
						break;
					default:
						break;
				}
		}

		if (isMonitored(107))
			refreshInterruptionState(false);

		if (isMonitored(120) && DeviceUtil.indexOfInt(120, touchedMonitorList) == -1)
			setIntSetting(19, -1, false);

		if (isMonitored(80))
		{
			// Registering a null receiver only returns the current sticky intent; nothing stays
			// registered.
			Intent stickyDockIntent = registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"), null, null);
			if (stickyDockIntent != null)
				handleDockEvent(stickyDockIntent.getExtras(), false);
		}

		if (isMonitored(110) || isMonitored(160))
			checkScreenState(false);

		if (isMonitored(30))
		{
			// headset state is only available from the sticky intent
			Intent stickyHeadsetIntent = registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"), null, null);
			if (stickyHeadsetIntent != null)
				handleStateBundle(stickyHeadsetIntent.getExtras(), false);
		}

		if (isMonitored(50))
			checkConnectivityState(false);

		if (isMonitored(140) || isMonitored(10))
		{
			Intent stickyBatteryIntent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), null, null);
			if (stickyBatteryIntent == null)
				Logger.warn("M", "no battery change intent stuck");
			else
				handleBatteryEvent(stickyBatteryIntent.getExtras(), false);
		}
	}

	private boolean isValidSensorEvent(SensorEvent event, String name, int minValues)
	{
		boolean valid = false;
		// The event is valid only when it is non-null and has at least minValues values; each
		// failure is logged separately.
		if (event == null)
			Logger.debug("M", "sensor event: " + name + ": null");
		else if (event.values == null)
			Logger.debug("M", "sensor event: " + name + ": null values");
		else if (event.values.length < minValues)
			Logger.debug("M", "sensor event: " + name + ": vals = " + event.values.length);
		else
			valid = true;
		return(valid);
	}

	public static boolean queryCondition(MonitorService service, int id)
	{
		return(service.checkCondition(id));
	}

	public static boolean checkSensorEvent(MonitorService service, SensorEvent event, String name, int minValues)
	{
		return(service.isValidSensorEvent(event, name, minValues));
	}

	private boolean tryInstantActivation(TaskerProfile w)
	{
		Logger.debug("M", "check instant activation id: " + w.getId());
		boolean result = false;

		// Both tasks are scheduled only when every context is marked and the profile is not
		// expired. A consumed repeat triggers a rebuild of macro ids, names and monitors.
		if (w.allMarked() && !isProfileExpired(w))
		{
			Logger.debug("M", "active, not cooling down");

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
			Logger.debug("M", "not active or cooling down");
			result = false;
		}

		return(result);
	}

	private boolean containsTaskId(TaskerProfile task, List tasks)
	{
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
		for (int i = 0; i < calendarAlarms.length; i++)
			calendarAlarms[i] = null;
	}

	private int getNetworkTypeCategory()
	{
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
		// The pref is stored in seconds; the default of 120 gives 120000 ms.
		return(prefs.getLong("wfpiod", 120L) * 1000L);
	}

	private long getLocationDelayMs()
	{
		// The pref is stored in seconds; the default of 600 gives 600000 ms.
		return(prefs.getLong("lfdd", 600L) * 1000L);
	}

	private void broadcastActiveTaskNames()
	{
		List names = new ArrayList();
		for (TaskerProfile w : (List<TaskerProfile>) configStore.getActiveProfiles())
		{
			// Names are de-duplicated and keep the order in which they were first seen; profiles
			// without a name are left out.
			if (w.hasName() && !names.contains(w.getName()))
				names.add(w.getName());
		}
		setNameList(39, names);
	}

	private void broadcastActiveLinkedTasks()
	{
		List names = new ArrayList();
		for (TaskerProfile w : (LinkedList<TaskerProfile>) activeProfileList)
		{
			// Only profiles whose contexts are all marked are listed.
			if (w.allMarked() && w.hasName() && !names.contains(w.getName()))
				names.add(w.getName());
		}
		setNameList(38, names);
	}

	private void registerNwinnyReceiver()
	{
		IntentFilter f = new IntentFilter();

		if (LabelLookup.isMonitorNeeded(62) && !registeredActions.contains("net.ixletro.android.tasker.NWINNY"))
			f.addAction("net.ixletro.android.tasker.NWINNY");

		f.setPriority(999);
		registerFilter(f, false, -1);
	}

	/**
	 * The timeout is capped at 15 s below the shorter of the two intervals and never above 20 s.
	 * With the defaults, min(585000, 105000, 20000) gives 20000 ms.
	 */
	private long computeMaxTimeout()
	{
		return(Math.min(
				Math.min(getLocationDelayMs() - 15000L, getWifiScanIntervalMs() - 15000L),
				20000L));
	}

	private void adjustWifiTimeout()
	{
		// monitorLastRun[7] holds the current wifi timeout in milliseconds.
		long wifiTimeout = monitorLastRun[7];
		long minTimeout = prefs.getLong("wip", 10L) * 1000L;
		long maxTimeout = computeMaxTimeout();

		Logger.debug("M", "adjustWifiTimeout: cur: " + wifiTimeout + "ms min: " + minTimeout + "ms max: " + maxTimeout + "ms");

		long adjust;
		// An absentPeriod of -1 means no scan result came back, so the timeout grows by 2 s.
		if (absentPeriod == -1L)
		{
			// didn't get scan result back
			Logger.debug("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		}
		else
		{
			long resultAge = System.currentTimeMillis() - absentPeriod;
			if (resultAge > 300L)
			{
				// A result older than 300 ms shrinks the timeout by a quarter of its age. For
				// example, a result 2000 ms old gives -500 ms.
				adjust = 0L - (resultAge / 4L);
				Logger.debug("M", "had result " + resultAge + "ms ago, adjust by " + adjust + "ms");
			}
			else
			{
				Logger.debug("M", "had result " + resultAge + "ms ago, close enough, no change");
				adjust = 0L;
			}
		}
		monitorLastRun[7] += adjust;
		// The minimum is checked first; the pref "wip" is in seconds, so the default of 10 gives
		// 10000 ms.
		if (monitorLastRun[7] < minTimeout)
		{
			monitorLastRun[7] = minTimeout;
			Logger.debug("M", "adjusted timeout to " + monitorLastRun[7] + "ms (min)");
		}
		else
			if (monitorLastRun[7] > maxTimeout)
			{
				monitorLastRun[7] = maxTimeout;
				Logger.debug("M", "adjusted timeout to " + monitorLastRun[7] + "ms (max)");
			}
			else
				Logger.debug("M", "adjusted timeout to " + monitorLastRun[7] + "ms");
	}

	private boolean hasPendingWork()
	{
		// All three values are read under the locationListeners lock.
		synchronized (locationListeners)
		{
			return((activeCount != 0) || (locationListeners.size() > 0) || backgroundRunning);
		}
	}

	// rescale stored timestamps from one delay interval to the other
	private final void rescaleTimestamps()
	{
		if (monitorCounters.size() > 0)
		{
			long locationDelay = getLocationDelayMs();
			long wifiDelay = getWifiScanIntervalMs();
			double fromDelay;
			double toDelay;
			// While monitors are suppressed, stamps move from the location delay to the wifi
			// delay; otherwise they move the other way.
			if (monitorsSuppressed)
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
			for (Map.Entry entry : (Set<Map.Entry>) monitorCounters.entrySet())
			{
				String key = (String) entry.getKey();
				// Each stamp keeps its elapsed share of the interval. For example, going from
				// 600000 ms to 120000 ms, a stamp 300000 ms old (half the interval) becomes 60000
				// ms old.
				long newStamp = currentTime - (long) ((float) ((currentTime - (Long) entry.getValue()) / fromDelay) * toDelay);
				monitorCounters.put(key, newStamp);
			}
		}
	}

	private void resetLocationProviders()
	{
		// Both providers are cleared before the requests are restarted; a queue check is scheduled
		// only while activeCount is non-zero.
		clearProvider("gps");
		clearProvider("network");
		if (activeCount != 0)
			scheduleQueueCheck(true);
		restartLocationRequests();
	}
}
