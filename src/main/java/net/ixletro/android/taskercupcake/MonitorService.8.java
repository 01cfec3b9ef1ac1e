package net.ixletro.android.taskercupcake;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.WidgetLockerIntents;
import unnamed.LocationUpdateListener;
import unnamed.DelayedContentObserver;
import unnamed.OpenWatchButtonActions;
import unnamed.ServiceMessageHandler;
import unnamed.PrefKeys;
import unnamed.ObjectRef;
import unnamed.TaskerData;
import unnamed.AlarmPackages;
import unnamed.TaskerUtils;
import unnamed.CalendarMonitor;
import unnamed.ContactPicker;
import unnamed.TaskerVariables;
import unnamed.KaloerClockIntents;
import unnamed.EventContext;
import unnamed.TaskerLog;
import unnamed.KeyguardUtil;
import unnamed.PhoneStateListenerFactory;
import unnamed.TaskerProfile;

/**
 * Service that turns each received action into a list of EventContext objects and updates monitor
 * variables and settings along the way. The static fields are shared by every instance in the
 * process.
 */
public class MonitorService extends Service
{
	private static final String TAG = "M";

	private static final int N_DEPENDENT_SETTINGS = 14;

	private TaskerData configStore;
	private boolean cellCheckActive = false;
	private String currentPackageName = null;

	// mount path -> number of times mounted
	static private Map cacheMap = new HashMap();
	static private String currentAppName = "";

	static private long cooldownStart = -1;

	static private int lastState = -1;
	/**
	 * Volatile so that a thread reading it through getCurrentLevel sees the latest write. It is -1
	 * until a profile id is stored.
	 */
	static private volatile int activeProfileId = -1;

	static private volatile String currentAppPackage = null;
	static private long lastSyncTime = -1;
	
	static private volatile String componentPackageName = "";
	
	static private Map pendingVariables = new HashMap();

	static private Map locationListeners = new HashMap();
	
	static private Map alarmCache = new HashMap();
	
	private PackageManager packageManager = null;
	private ContentResolver contentResolver = null;

	private Set activeMonitorSet = null;
	private boolean volumeUpdatePending = false;

	private Thread workerThread = null;
	
	private Map locationRequests;
	
	private Location lastLocation = null;

	private DelayedContentObserver contentObserver = null;

	private LinkedList activeProfileList;

	private long lastCheckTime;

	private SharedPreferences prefs;

	private PhoneStateListenerCommon phoneListener = null;

	private int listenEvents;
	
	private boolean backgroundRunning = false;

	private Map mPending = new HashMap();
	/**
	 * Indexed by the same numbers passed to markDependent and applyDependentState (0, 7, 12, 13
	 * below). Any index must stay below N_DEPENDENT_SETTINGS.
	 */
	private boolean[] dependentFlags = new boolean[N_DEPENDENT_SETTINGS];

	/**
	 * Enabling twice keeps the first listener and only logs a warning. Disabling when no listener
	 * exists does nothing. listenEvents is read at registration time, so it must be set before
	 * enabling.
	 */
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
					// Unregister before dropping the reference, so the next enable builds and
					// registers a fresh listener rather than leaving the old one attached.
					phone.listen(phoneListener, PhoneStateListenerCommon.LISTEN_NONE);
					phoneListener = null;
				}
			}
		}
	}

	public static int getCurrentLevel()
	{
		return activeProfileId;
	}

	public static PhoneStateListenerCommon getPhoneListener(MonitorService ms)
	{
		return ms.phoneListener;
	}
	
	/**
	 * An exception during the scan is logged and the method carries on with whatever monitors were
	 * collected. Settings 6 and 7 and the variable receivers are applied only when first is true;
	 * later calls only log the needed set.
	 */
	private void rescanMonitorVars(boolean first)
	{
		boolean receiveSms = false;
		boolean badSignal = false;

		TaskerLog.debug(TAG, "rescan monitor vars");
		try
		{
			TaskerVariables.clearNeededMonitors();

			final Set requestedActions =
				TaskerAppWidgetConfigure.getWidgetVariables(this);
			configStore.cleanUnusedActions(requestedActions);
		}
		catch (Exception e)
		{
			TaskerLog.error(TAG, "init: exception from scanForVars: " + e.toString());
		}

		TaskerLog.debug(TAG, "rescan done");

		StringBuilder names = new StringBuilder();

		// Each code can raise a flag. For example, a set holding one signal code and one SMS code
		// sets both badSignal and receiveSms.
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
				applySystemSetting(6, true);
			}
			
			if (badSignal)
			{
				applySystemSetting(7, true);
			}
			
			registerVariableReceivers();
		}
	}

	private void resetMonitor()
	{
		refreshTimers(false, null);
		
		setEventId(-1);

		dispatchAction(currentPackageName);

		refreshAlarms();
	}
	/**
	 * Ids are collected first and removed afterwards, because removing from a HashMap while
	 * iterating its entrySet throws ConcurrentModificationException.
	 */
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

	/**
	 * Returns an empty list, never null, when nothing matches. action must not be null. data may
	 * be null only on the SMS path, since the other branches read it directly. The table loops run
	 * first, and the long chain below runs only if none of them added an event.
	 */
	List buildEventList(String action, String actionData, Bundle data, int profileId)
	{
		final List events = new ArrayList();

		// alarm
		for (int i=0; i<KaloerClockIntents.actionNames.length; i++)
			if (action.equals(KaloerClockIntents.actionNames[i]))
			{
				// The int argument is the index of the matched action in its table, so reordering
				// a table changes the meaning of existing events.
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

		for (String str : AlarmPackages.alarmActions)
			if (action.equals(str))
			{
				events.add(buildAlarmEvent(data));
				break;
			}
		
		for (String str : AlarmPackages.recorderActions)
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
						// Only the first part is checked for replacement and class 0, and the
						// sender comes from the first part. The bodies of all parts are joined in
						// order: parts "Hel" and "lo" give "Hello".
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
									// An empty sender skips the lookup. When no contact name is
									// found, the variable falls back to the sender.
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
				// A missing extra becomes "" rather than null, so the event and variables never
				// receive null here.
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
				// The event code itself comes from the intent. If "sEventType" is absent,
				// Bundle.getInt returns 0.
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
			
				setMonitorEnabled(165, true);
			}
			else if (action.equals("org.openintents.audio.action_volume_update"))
			{
				// the next volume change is to be skipped
				volumeUpdatePending = true;
			}
			else if (action.equals("android.media.VOLUME_CHANGED_ACTION"))
			{
				// One pending update skips exactly one following volume change. Two updates before
				// a change still skip only one change.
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
				// Only states 2 and 0 are logged. Every other state is dropped, and this branch
				// never adds an event.
				if (connected || (state == 0))
				{
					final Parcelable device = data.getParcelable("android.bluetooth.device.extra.DEVICE");
					TaskerLog.debug(TAG, "received " + action + " " + new ObjectRef(device, connected).describe() + " connect: " + connected);   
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
				// States 2 and 4 count as connected and 0 as disconnected. Any other state is
				// logged and ignored.
				final boolean connected = (state == 2) || (state == 4);
				if (!connected && (state != 0))
					TaskerLog.debug(TAG, "ignore uninteresting sink state" + state);
				else
				{
					final Parcelable device = data.getParcelable("android.bluetooth.device.extra.DEVICE");
					TaskerLog.debug(TAG, "received " + action + " " + new ObjectRef(device, connected).describe() + " connect: " + connected);
					handleBluetoothEvent(device, connected, action);	
				}
			}
			else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") ||
					action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
			{
				handleBluetoothEvent(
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
				refreshNetworkState(reset);
			}
			else if (action.equals("com.keyes.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE"))
			{
				if (data.containsKey("com.keyes.screebl.full.api.extra.IN_RANGE_STATUS"))
				{
					final EventContext event = new EventContext(424);
					// A true status maps to argument 0 and false to 1.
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

				// Reading with a default of -1 means a missing extra never matches 3 or 5.
				if (data.getInt("health", -1) == 3)
					events.add(new EventContext(206));

				final int currentState = data.getInt("status", -1);
				// The status event fires only when the status differs from lastState.
				if (currentState != lastState)
				{
					if (currentState == 5)
						events.add(new EventContext(205));
				}
			}
			else if (action.equals("android.intent.action.PACKAGE_ADDED"))
			{
				EventContext ec;
				if (data.getInt(android.content.Intent.EXTRA_REPLACING, 0) == 1)
					ec = new EventContext(453);
				else
					ec = new EventContext(450);
				final String appLabel = TaskerUtils.getAppLabel(packageManager, actionData);
				ec.setStringArg(0, appLabel);
				events.add(ec);
			}
			else if (action.equals("android.intent.action.PACKAGE_REMOVED"))
			{
				// Takes the package name from the data URI, e.g. "package:com.example.app" gives
				// "com.example.app".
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
				// rcvres -1 selects 2005; any other value selects 2010.
				final EventContext ec = new EventContext(data.getInt("rcvres") == -1 ?
								2005 : 2010);
				// replaceFirst takes a regex, but "tel:" has no special characters. "tel:5551234"
				// becomes "5551234".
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
				// Counts mounts per path in the static cacheMap: the first mount of a path gives
				// 1, the second 2, and so on.
				int repeatCount = cacheMap.containsKey(path) ? ((Integer) cacheMap.get(path)).intValue() + 1 : 1;
				cacheMap.put(path, repeatCount);
				markDependent(7);
				if (dependentFlags[7])
					applyDependentState(7);

				// consumeUpdatePending is on the left of ||, so it is always called and its flag
				// consumed, even on a repeat mount.
				if (TaskerAppWidgetProvider.consumeUpdatePending() || (repeatCount == 1))
					TaskerAppWidgetConfigure.updateWidgets(this);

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
					// Idle clears setting 20, and ringing stores the number in it, so it holds a
					// number only while ringing.
					setStringSetting(20, "", true);
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					final String number = data.getString("incoming_number");
					// A null or empty number becomes "0", and the contact lookup is skipped for
					// "0".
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

				// An unexpected phone state adds no event.
				if (ec != null)
					events.add(ec);
			}
			else
			{
				// -1 means no event. A branch that sets a code gets a single code-only event,
				// added after the chain.
				int trivialEventCode = -1;

				// The actions below are handled only when keyLicenceValid equals "vdd", and most
				// of them also need keyLicenceId to equal "idt". Otherwise they produce nothing.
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
							// An airplane intent without "state" is treated as false.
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
							refreshConfiguration(true);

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
							// State 10 enables monitor 3 only while isTimerActive(-1) holds.
							// Variable 2 is broadcast only if monitor 2 is active and the state is
							// 10 or 12.
							if ((state == 10) && isTimerActive(-1))
							{
								setMonitorEnabled(3, true);
							}
							if (activeMonitorSet.contains(2) && ((state == 10) || (state == 12)))
								TaskerVariables.broadcastSetVariable(this, 2);
						}

						else if (action.equals("android.intent.action.SCREEN_OFF"))
						{
							trivialEventCode = 210;
							setTrackingEnabled(false);
							setKeyguardState(false);

							if (activeMonitorSet.contains(40))
								TaskerVariables.broadcastSetVariable(this, 40);

							// Settings marked here are applied on the next SCREEN_ON only if the
							// keyguard is still locked then.
							markDependent(0);
							markDependent(12);
							markDependent(13);

						}
						else if (action.equals("android.intent.action.SCREEN_ON"))
						{
							setTrackingEnabled(true);

							trivialEventCode = 208;

							// If the keyguard is already unlocked, the dependent settings stay
							// pending and only the keyguard state is updated.
							if (KeyguardUtil.isKeyguardLocked(this))
							{
								if (dependentFlags[0])
									applyDependentState(0);
								if (dependentFlags[12])
									applyDependentState(12);
								if (dependentFlags[13])
									applyDependentState(13);
							}
							else
								setKeyguardState(true);
							if (activeMonitorSet.contains(40))
								TaskerVariables.broadcastSetVariable(this, 40);
						}
						else if (action.equals("net.ixletro.android.tasker.GESTRUM"))
							trivialEventCode = 3000;
						else if (action.equals("android.intent.action.USER_PRESENT"))
						{
							setTrackingEnabled(true);
							setKeyguardState(true);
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

							// Contexts are reset before dispatching, and tidyUp runs last, after
							// the tasks have been dispatched.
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
									// A key down adds one to the stored count, e.g. "2" becomes 3.
									// A key up resets it to 0. PLAY_PAUSE and HEADSETHOOK share
									// setting 13.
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
}
