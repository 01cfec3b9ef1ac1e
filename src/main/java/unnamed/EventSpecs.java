/*
 * Keeps a static catalogue of event types. At class load each table entry is indexed by its code
 * and by its category. The accessors below answer questions either about one event code or about a
 * category position. Category positions index the ascending list of category codes, while events
 * inside a category keep table order. Many per-code accessors dereference the eventMap lookup
 * without a check. loadEventNames must run before getEventLabel, and isEventEnabled treats every
 * event as enabled until refreshDisabledEvents has filled the disabled set.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.ReceiverStaticNotification;
import net.ixletro.android.taskercupcake.ReceiverStaticPhoneState;
import net.ixletro.android.taskercupcake.ReceiverStaticSMS;

public class EventSpecs {
	// widget class name -> widget type
	private static Map widgetTypes = new HashMap();
	static {
	   	// Lookups use the exact class name, so a subclass that is not listed here, such as a
	   	// RadioButton, gets null rather than its parent's number.
	   	widgetTypes.put("android.widget.ImageButton", 2);
    	widgetTypes.put("android.widget.ImageView", 2);
		
		widgetTypes.put("android.widget.ToggleButton", 3);
		widgetTypes.put("android.widget.CompoundButton", 3);
		widgetTypes.put("android.widget.CheckBox", 4);

		widgetTypes.put("android.widget.Button", 1);
		
	}

	/**
	 * Codes of events turned off on this device; null until refreshDisabledEvents first runs, and
	 * replaced by a new set each time it rebuilds.
	 */
	private static Set disabledEvents = null;
	
	/**
	 * Each entry's third value must be a key of categoryNames, because the static block below
	 * casts that category's list without a check. Codes must be distinct: a repeated code would
	 * replace the earlier entry in eventMap but appear twice in eventCodes and in its category
	 * list. Codes are written in hex here but compared in decimal elsewhere; for example 0x7d0 is
	 * 2000, 0xbb8 is 3000 and 0x1ce is 462.
	 */
	private static final EventSpec[] events =
	{ 
		new EventSpec(0xcb, R.string.en_battery_changed, 80, R.string.event_help_battery_changed, "android.intent.action.BATTERY_CHANGED", null, true, false),
		new EventSpec(0xcd, R.string.en_battery_full, 80, -1, "android.intent.action.BATTERY_CHANGED", null, true, false),
		new EventSpec(0xce, R.string.en_battery_overheating, 80, -1, "android.intent.action.BATTERY_CHANGED", null, true, false),
		new EventSpec(0x131, R.string.en_alarm_alert, 10, R.string.event_help_alarm, null, null, true, true, 1, "Label", "t"),
		new EventSpec(0x132, R.string.en_alarm_done, 10, R.string.event_help_alarm_done, null, null, true, true),
		new EventSpec(0x12c, R.string.en_date_set, 10, -1, "android.intent.action.DATE_CHANGED", null, true, true),
		new EventSpec(0x12e, R.string.en_time_set, 10, R.string.event_help_date_set, "android.intent.action.TIME_SET", null, true, false),
		new EventSpec(0x130, R.string.en_timezone_set, 10, -1, "android.intent.action.TIMEZONE_CHANGED", null, true, false),
		new EventSpec(0xd2, R.string.en_screen_off, 20, -1, "android.intent.action.SCREEN_OFF", null, true, false),
		new EventSpec(0xd0, R.string.en_screen_on, 20, R.string.event_help_screen_on, "android.intent.action.SCREEN_ON", null, true, false),
		new EventSpec(0x3e8, R.string.en_user_present, 20, R.string.event_help_user_present, "android.intent.action.USER_PRESENT", null, true, false),
		new EventSpec(0xe6, R.string.en_file_attrib_change, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xe0, R.string.en_file_closed, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xe4, R.string.en_file_deleted, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xde, R.string.en_file_modified, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xdc, R.string.en_file_moved, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xe2, R.string.en_file_opened, 30, R.string.event_help_file, null, null, false, false, 1, "File", "f"),
		new EventSpec(0xbb8, R.string.en_accelerometer_gesture, 50, R.string.event_help_accelerometer_gesture, null, null, false, false, 1, "Name", "", 1, "Pattern", "acc"),
		new EventSpec(0x7d3, R.string.en_missed_call, 70, R.string.event_help_missed_call, "net.ixletro.android.tasker.MCALLMYUM", null, true, false, 1, "Caller", "p"),
		new EventSpec(4, R.string.en_phone_idle, 70, R.string.event_help_phone_idle, "android.intent.action.PHONE_STATE", null, true, false),
		new EventSpec(2, R.string.en_phone_offhook, 70, R.string.event_help_phone_offhook, "android.intent.action.PHONE_STATE", null, true, false),
		new EventSpec(6, R.string.en_phone_ringing, 70, R.string.event_help_phone_ringing, "android.intent.action.PHONE_STATE", null, true, false, 1, "Caller", "p"),
		new EventSpec(7, R.string.en_received_sms, 70, R.string.event_help_received_sms, "android.provider.Telephony.SMS_RECEIVED", null, false, false, 1, "Sender", "sms", 1, "Message", "t"),
		new EventSpec(0x7da, R.string.en_sms_failure, 70, R.string.event_help_sms_failure, null, null, false, false, 1, "Recipient", "sms"),
		new EventSpec(0x7d5, R.string.en_sms_success, 70, R.string.event_help_sms_success, null, null, false, false, 1, "Recipient", "sms"),
		new EventSpec(0xd7, R.string.en_button_camera, 40, R.string.event_help_camera_button, "android.intent.action.CAMERA_BUTTON", null, true, true),
		new EventSpec(0xd8, R.string.en_button_search_long, 40, R.string.event_help_button_search_long, "android.intent.action.SEARCH_LONG_PRESS", null, true, false),
		new EventSpec(0x86, R.string.en_media_mounted, 40, R.string.event_help_media_mounted, "android.intent.action.MEDIA_MOUNTED", "file", true, false, 1, "Card Title", "t", 0, "Frequency", ""),
		new EventSpec(0x88, R.string.en_media_removed, 40, R.string.event_help_media_removed, "android.intent.action.MEDIA_REMOVED", "file", true, false),
		new EventSpec(0x87, R.string.en_media_unmounted, 40, R.string.event_help_media_unmounted, "android.intent.action.MEDIA_UNMOUNTED", "file", true, false),
		new EventSpec(0x19b, R.string.en_boot_completed, 90, R.string.event_help_boot_completed, "android.intent.action.BOOT_COMPLETED", null, false, true),
		new EventSpec(0x19d, R.string.en_shutdown, 90, R.string.event_help_shutdown, "android.intent.action.ACTION_SHUTDOWN", null, true, true),
		new EventSpec(0x1a6, R.string.en_device_storage_low, 90, -1, "android.intent.action.DEVICE_STORAGE_LOW", null, true, true),
		new EventSpec(0x1ad, R.string.en_locale_changed, 90, -1, "android.intent.action.LOCALE_CHANGED", null, true, false),
		new EventSpec(0x1c2, R.string.en_new_package, 90, R.string.event_help_new_package, "android.intent.action.PACKAGE_ADDED", "package", true, false, 1, "Name", "t"),
		new EventSpec(0x1c3, R.string.en_package_removed, 90, R.string.event_help_package_removed, "android.intent.action.PACKAGE_REMOVED", "package", true, false, 1, "Name", "t"),
		new EventSpec(0x1c5, R.string.en_package_updated, 90, R.string.event_help_package_updated, "android.intent.action.PACKAGE_ADDED", "package", true, false, 1, "Name", "t"),
		new EventSpec(0x1cc, R.string.en_wallpaper_changed, 90, -1, "android.intent.action.WALLPAPER_CHANGED", null, true, false),
		new EventSpec(0xbf4, R.string.en_variable_cleared, 100, R.string.event_help_variable_cleared, null, null, false, false, 1, "Variable", "var"),
		new EventSpec(0xbea, R.string.en_variable_set, 100, R.string.event_help_variable_set, null, null, false, false, 1, "Variable", "var", 1, "Value", "t"),
		new EventSpec(0x1ce, R.string.en_button_view_clicked, 105, R.string.event_help_button_view_clicked, "net.ixletro.android.tasker.ACCESSY", null, true, false, 1, "Label", "t", 0, "Button Type", "", 0, "Click Length", "", 0, "New Button State", ""),
		new EventSpec(0x1cf, R.string.en_new_window, 105, R.string.event_help_new_window, "net.ixletro.android.tasker.NWINNY", null, true, false, 1, "Label", "t", 0, "Window Type", ""),
		new EventSpec(0x1cd, R.string.en_new_notification, 105, R.string.event_help_new_notification, "net.ixletro.android.tasker.NNORUM", null, true, false, 2, "Owner Application", "", 1, "Title", "t"),
		new EventSpec(0x7d0, R.string.en_notification_clicked, 105, R.string.event_help_notification_clicked, "net.ixletro.android.tasker.NOTORUM", null, false, false, 2, "Owner Application", "", 1, "Title", "t"),
		new EventSpec(0x1a9, R.string.en_email_received, 110, R.string.event_help_received_email, "com.fsck.k9.intent.action.EMAIL_RECEIVED", "email", true, true, 1, "From", "t", 1, "Subject", "t"),
		new EventSpec(428, R.string.en_kaloer_clock, 110, R.string.event_help_kaloer_clock, null, null, true, false, 0, "Event", "", 1, "Name", "t"),
		new EventSpec(424, R.string.en_screebl, 110, R.string.event_help_screebl, "com.keyes.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE", null, true, false, 0, "Within Range", ""),
		new EventSpec(426, R.string.en_widgetlocker, 110, R.string.event_help_widgetlocker, null, null, true, false, 0, "Event", ""),
		new EventSpec(427, R.string.en_openwatch, 110, R.string.event_help_openwatch, null, null, true, false, 0, "Event", ""),
	};

	/**
	 * Category 999 has an empty name and no entry in the table; getEventLabel marks any event in
	 * it as removed.
	 */
	public static final Map categoryNames = new HashMap();
	/**
	 * No icon is registered for 999, so getCategoryIcon(999) unboxes null and throws.
	 */
	private static final Map categoryIcons = new HashMap();
	/**
	 * Every table code, sorted ascending once at load.
	 */
	private static List eventCodes = new ArrayList();
	/**
	 * Sorted at load to 10, 20, 30, 40, 50, 70, 80, 90, 100, 105, 110, 999, so position 0 is
	 * Date/Time and position 11 is the empty 999 category.
	 */
	private static List categoryCodes = new ArrayList();
	/**
	 * Event code -> EventSpec. The per-event getters below unbox a lookup here, so an unknown code
	 * throws NullPointerException; check isKnownEvent first.
	 */
	private static Map eventMap = new HashMap();
	/**
	 * Category code -> list of its event codes in table order; every named category gets a list,
	 * including 999, whose list stays empty.
	 */
	private static Map eventsByCategory = new HashMap();
	/**
	 * Labels parallel to the events array, filled by loadEventNames.
	 */
	private static String[] eventNames = null;
	
	static {
		categoryNames.put(10, "Date/Time");
		categoryNames.put(20, "Display");
		categoryNames.put(30, "File");
		categoryNames.put(40, "Hardware");
		categoryNames.put(50, "Misc.");
		categoryNames.put(70, "Phone");
		categoryNames.put(80, "Power");
		categoryNames.put(90, "System");
		categoryNames.put(100, "Variable");
		categoryNames.put(105, "UI");
		categoryNames.put(110, "3rd Party");
		categoryNames.put(999, "");

		categoryIcons.put(20, R.drawable.icon_display);
		categoryIcons.put(30, R.drawable.icon_new);
		categoryIcons.put(40, R.drawable.icon_hardware_small);
		categoryIcons.put(50, R.drawable.icon_question);
		categoryIcons.put(70, android.R.drawable.stat_sys_phone_call);
		categoryIcons.put(80, R.drawable.icon_battery_small);
		categoryIcons.put(90, android.R.drawable.sym_def_app_icon);
		categoryIcons.put(100, R.drawable.icon_variable);
		categoryIcons.put(110, android.R.drawable.ic_input_add);

		categoryIcons.put(10, net.ixletro.android.taskercupcake.R.drawable.contexttime);
		categoryIcons.put(105, net.ixletro.android.taskercupcake.R.drawable.task_repeat_replace);
		
		// Categories come from the categoryNames keys, so a category with a name but no events
		// still gets a position.
		for (Iterator<Integer> it = categoryNames.keySet().iterator(); it.hasNext();)
			categoryCodes.add(it.next());
		Collections.sort(categoryCodes);

		for (int cat = 0; cat < categoryCodes.size(); cat++)
			eventsByCategory.put(categoryCodes.get(cat), new ArrayList());

		// Each event is registered in eventMap, in eventCodes and in its category's list.
		for (int ev = 0; ev < events.length; ev++)
		{
			EventSpec si = events[ev];

			eventMap.put(si.kind, si);
			eventCodes.add(si.kind);
			((List)(eventsByCategory.get(si.category))).add(si.kind);
		}
		// Only eventCodes is sorted. Per-category lists keep table order: category 10 lists 0x131,
		// 0x132, 0x12c, 0x12e, 0x130.
		Collections.sort(eventCodes);
	}

	public static String getEventDataScheme(int eventCode)
	{
		EventSpec si = (EventSpec)eventMap.get(eventCode);
		return si.getDataScheme();
	}
	
	// returns null for events without a static receiver class
	public static String getReceiverClassName(int eventCode)
	{
		// 2000 is 0x7d0. The phone codes 2, 4 and 6 share one receiver.
		switch (eventCode)
		{
		case 2000:
			return ReceiverStaticNotification.class.getName();

		case 2:
		case 4:
		case 6:
			return ReceiverStaticPhoneState.class.getName();

		case 7:
			return ReceiverStaticSMS.class.getName();
		}
		
		// Codes 0xbf4, 0xbea, 0x7d5, 0x7da and 3000, and every category-30 code, return null
		// without logging; any other code is logged. An unknown code reaches getEventCategory here
		// and throws.
		if (!(eventCode == 0xbf4 || eventCode == 0xbea || eventCode == 0x7d5 || eventCode == 0x7da || 
			  eventCode == 3000 || getEventCategory(eventCode) == 30))
			TaskerLog.error("EventSpecs", "eventCodeToReceiverClass: unhandled event code: " + eventCode);

		return null;
	}

	public static int getEventCategory(int eventCode) { return ((EventSpec)(eventMap.get(eventCode))).category; }    
	public static int getCategoryIcon(int category) { return ((Integer)(categoryIcons.get(category))).intValue(); }
	/**
	 * Maps a position in the sorted categoryCodes to its code; an out-of-range position throws.
	 */
	public static int getCategoryCode(int index) { return ((Integer)(categoryCodes.get(index))).intValue(); }
	public static boolean isKnownEvent(int code) { return eventMap.containsKey(code); }
	/**
	 * Takes a category position, not a code: position 2 means category 30, which holds six events.
	 */
	public static int getEventCountInCategory(int index) { return ((List)(eventsByCategory.get(categoryCodes.get(index)))).size(); }
	/**
	 * Returns -1 for a code that is not in categoryNames.
	 */
	public static int getCategoryIndex(int category) { return categoryCodes.indexOf(category); }
	/**
	 * Despite its name, category is a position in categoryCodes, and eventIndex is a position in
	 * that category's table-order list.
	 */
	public static int getEventCodeInCategory(int category, int eventIndex) { return ((Integer)(((List)eventsByCategory.get(categoryCodes.get(category))).get(eventIndex))).intValue(); }
	public static int getEventHelpRes(int eventCode) { return ((EventSpec)(eventMap.get(eventCode))).getHelpRes(); }
	public static int getEventParamType(int eventCode, int param) { return ((EventSpec)(eventMap.get(eventCode))).getArgType(param); }
	public static String getEventParamName(int eventCode, int param) { return ((EventSpec)(eventMap.get(eventCode))).getArgSpec(param); }
	public static String getEventParamLabel(int eventCode, int param) { return ((EventSpec)(eventMap.get(eventCode))).getArgName(param); }
	public static int getEventParamCount(int eventCode) { return ((EventSpec)(eventMap.get(eventCode))).getArgCount(); }
	/**
	 * Builds a fresh set on each call, holding every known code whose entry is not hidden;
	 * iteration order is whatever the HashMap gives.
	 */
	public static Set getEventCodesNotFlagged() 
	{ 
		Set nfSet = new HashSet();
		for (Iterator it = eventMap.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			if (!((EventSpec)(entry.getValue())).isHidden())
				nfSet.add(entry.getKey());
		}
		return nfSet;
	}
	
	public static String categoryName(int category) { return (String)categoryNames.get(category); }
	/**
	 * Scans the table rather than eventMap because eventNames is indexed by table position. An
	 * unknown code leaves label null and then throws in getEventCategory.
	 */
	public static String getEventLabel(int eventCode) 
	{
		String label = null;
		for (int se = 0; se < events.length; se++)
			if (events[se].getKind() == eventCode)
				label = eventNames[se];
		
		// For example, an event in category 999 labelled X comes back as "[REMOVED] X".
		if (getEventCategory(eventCode) == 999)
			label = "[REMOVED] " + label;
		return label;
	}

	/**
	 * The two alarm codes return the AlarmPackages lists. Codes 426, 427 and 428 pick one action
	 * using the option index in int arg 0. Every other code yields a one-element array holding the
	 * entry's intent action, which may be null.
	 */
	public static String[] getEventDataNames(EventContext ec)
	{
		String[] dataNames;
		
		switch (ec.getCode())
		{
		case 0x131:
			dataNames = AlarmPackages.alertActions;
			break;

		case 0x132:
			dataNames = AlarmPackages.doneActions;
			break;

		case 426:
			// Arg 0 is an option index; for 428, a value of 1 selects the ALARM_DISMISSED action.
			// An index beyond the action array throws.
			dataNames = new String[] { WidgetLockerIntents.stateActions[ec.getIntArg(0).getValue()] };
			break;

		case 427:
			dataNames = new String[] { OpenWatchButtonActions.BUTTON_ACTIONS[ec.getIntArg(0).getValue()] };
			break;

		case 428:
			dataNames = new String[] { KaloerClockIntents.actionNames[ec.getIntArg(0).getValue()] };
			break;
		
		default:
			// An unknown code throws here.
			dataNames = new String[] { ((EventSpec)eventMap.get(ec.getCode())).getIntentAction() };
			break;
		}

		return dataNames;
	}
	
	/**
	 * With 12 categories this returns 11, an inclusive bound.
	 */
	public static int getMaxCategoryIndex() { return categoryCodes.size()-1; }

	public static boolean isEventSticky(int eventCode) { return ((EventSpec)eventMap.get(eventCode)).isSticky(); }
	public static boolean isEventHidden(int eventCode) { return ((EventSpec)eventMap.get(eventCode)).isHidden(); }

	public static int getOptionsArrayRes(int eventCode, int paramIndex) 
	{
		// -1 is returned for any parameter without a fixed option list.
		int result = -1;

		// For 462, paramIndex 1 selects button types, 2 selects click lengths, and any other
		// index, including 0, selects button states. These match its Button Type, Click Length and
		// New Button State parameters. 463 supplies window types for any index.
		if (eventCode == 462) 
			result = (paramIndex == 1) ? R.array.button_types:
								         (paramIndex == 2) ? R.array.button_click_length: R.array.button_states;
		else if (eventCode == 463) 
			result = R.array.window_types;
		else if (eventCode == 424)
			result = R.array.yes_no;
		else if (eventCode == 426)
			result = R.array.widgetlocker_event_actions;
		else if (eventCode == 427)
			result = R.array.openwatch_event_actions;
		else if (eventCode == 428)
			result = R.array.kaloer_clock_event_actions;
				
		return result;
	}
	
	/**
	 * Resolves every entry's label once against res, so labels stay in that resource set's
	 * language until this runs again.
	 */
	public static void loadEventNames(Resources res)
	{
		eventNames = new String[events.length];
		for (int se = 0; se < events.length; se++)
			eventNames[se] = res.getString(events[se].getLabelRes());
	}
	
	public static boolean needsAccessManager(int code)
	{
		// 461, 462 and 463 are 0x1cd, 0x1ce and 0x1cf, the three codes disabled below SDK 4 in
		// refreshDisabledEvents.
		return code == 461
				|| code == 463
				|| code == 462;
	}
	
	/**
	 * Rebuilds the set only on the first call or when verbose is true. Being static synchronized
	 * like isEventEnabled, it cannot be observed half-filled.
	 */
	public static synchronized void refreshDisabledEvents(Context context, boolean verbose)
	{
		if (disabledEvents == null || verbose)
		{
			disabledEvents = new HashSet();
			
			PackageManager pm = context.getPackageManager();
			// Without a PackageManager no package checks run, so those events stay enabled.
			if (pm != null)
			{					
				// The alarm events stay enabled if any listed package is installed; the loop stops
				// at the first match, leaving installed true.
				boolean installed = false;
				for (String p : AlarmPackages.packageNames)
				{
					installed = TaskerUtils.isPackageInstalled(pm, p);
					if (installed)
					{
						TaskerLog.debug("EventSpecs", "alarm package:" + p);
						break;
					}
				}

				if (!installed)
				{
					TaskerLog.debug("EventSpecs", "no known alarm package found");
					// 305 and 306 are 0x131 and 0x132.
					disabledEvents.add(305); // AlarmAlert
					disabledEvents.add(306); // AlarmDone
				}
				
				// email
				installed = TaskerUtils.isPackageInstalled(pm, "com.fsck.k9");
				// 425 is 0x1a9.
				if (!installed)
					disabledEvents.add(425);
				
				// widget locker events
				installed = TaskerUtils.isPackageInstalled(pm, "com.teslacoilsw.widgetlocker");
				if (!installed)
					disabledEvents.add(426);

				installed = TaskerUtils.isPackageInstalled(pm, "com.keyes.screebl.full");
				if (!installed)
					disabledEvents.add(424);

				installed = TaskerUtils.isPackageInstalled(pm, "com.smartmadsoft.openwatch");
				if (!installed)
					disabledEvents.add(427);

				installed = TaskerUtils.isPackageInstalled(pm, "org.kaloersoftware.kaloerclock");
				if (!installed)
					disabledEvents.add(428);
			}
			
			// gesture
			if (!TaskerUtils.hasSensor(context, Sensor.TYPE_ACCELEROMETER))
				disabledEvents.add(3000);

			// 0x19d is 413. Below SDK 4 it is disabled, along with 461, 462 and 463.
			int sdkVersion = TaskerUtils.getSdkVersion();
			
			// shutdown broadcast
			if (sdkVersion < 4)
				disabledEvents.add(0x19d); // ACTION_SHUTDOWN broadcast
			
			// access manager events
			if (sdkVersion < 4)
			{
				TaskerLog.debug("EventSpecs", "no access manager");
				disabledEvents.add(461);
				disabledEvents.add(463);
				disabledEvents.add(462);
			}
		}
	}
	
	/**
	 * True for every code before the first refresh, and afterwards for any code never added,
	 * including unknown ones.
	 */
	public static synchronized boolean isEventEnabled(int code)
	{
		return disabledEvents == null || !disabledEvents.contains(code);
	}	
}
