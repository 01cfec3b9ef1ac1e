/*
 * Holds a fixed table of state kinds, each keyed by a numeric id, and answers per-id questions
 * about them. A static block indexes the table into byId. Most getters look the id up there and
 * pass the stored argument spec to StateSpec or ValueSpecParser. Separately, refreshUnavailable
 * probes calendar providers, sensors, Bluetooth, the phone and wifi services and the SDK level to
 * build the set that isAvailable checks. loadLabels resolves label strings by table position for
 * getLabel, and both that set and the labels stay null until their loading methods run.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

public class StateCatalog {
    /**
     * Null until refreshUnavailable first runs. While it is null, isAvailable reports every id as
     * available.
     */
    private static Set unavailableIds = null;
    /**
     * Each entry holds an id, a label resource, two broadcast action strings or nulls, and a help
     * resource or -1. The remaining values are exposed through the getArg methods. Ids are
     * distinct, and the array order fixes the index used by getIdAtIndex and the labels array.
     */
    private static final StateSpec[] states = {
            new StateSpec(100, R.string.sn_airplane_mode, "android.intent.action.AIRPLANE_MODE",
                    "android.intent.action.AIRPLANE_MODE", -1),
            new StateSpec(140, R.string.sn_battery_level, "android.intent.action.BATTERY_CHANGED",
                    "android.intent.action.BATTERY_CHANGED", R.string.state_help_battery_level, 0, "From", "0:100", 1, 0,
                    "To", "0:100", 1),
            new StateSpec(3, R.string.sn_bt_connect, null, null, R.string.state_help_bt_connect, 1, "Name",
                    "btn:1:?", 1, 1, "Address", "bta:1:?", 0),
            new StateSpec(5, R.string.sn_calendar_entry, null, null, R.string.state_help_calendar_entry, 1,
                    "Title", "ctit:1:?", 0, 1, "Location", "cloc:1:?", 0, 1, "Description", "t:1:?", 0, 0, "Available",
                    "", 0, 1, "Calendar", "ccal:2:?", 0),
            new StateSpec(7, R.string.sn_cells_near, null, null, R.string.state_help_cells_near, 1,
                    "Cell Tower / Last Signal", "t:8", 0),
            new StateSpec(80, R.string.sn_docked, "android.intent.action.DOCK_EVENT",
                    "android.intent.action.DOCK_EVENT", R.string.state_help_docked, 0, "Type", "", 1),
            new StateSpec(30, R.string.sn_headset, "android.intent.action.HEADSET_PLUG",
                    "android.intent.action.HEADSET_PLUG", R.string.state_help_headset, 0, "Type", "", 1),
            new StateSpec(40, R.string.sn_incoming_call, "android.intent.action.PHONE_STATE",
                    "android.intent.action.PHONE_STATE", R.string.state_help_incoming_call, 1, "Caller", "p:3:?", 1),
            new StateSpec(50, R.string.sn_keyboard_out, "android.intent.action.CONFIGURATION_CHANGED",
                    "android.intent.action.CONFIGURATION_CHANGED", R.string.state_help_keyboard_out),
            new StateSpec(103, R.string.sn_light_level, null, null, R.string.state_help_light_level, 0, "From",
                    "0:100", 1, 0, "To", "0:100", 1),
            new StateSpec(105, R.string.sn_media_button, "android.intent.action.MEDIA_BUTTON",
                    "android.intent.action.MEDIA_BUTTON", R.string.state_help_media_button, 0, "Button", "", 1, 3,
                    "Held Down", "", 1, 3, "Grab", "", 1, 3, "Stop Event", "", 1),
            new StateSpec(107, R.string.sn_missed_call, null, null, R.string.state_help_missed_call, 1, "Caller",
                    "p:3:?", 1),
            new StateSpec(110, R.string.sn_mobile_connect, "android.net.conn.CONNECTIVITY_CHANGE",
                    "android.net.conn.CONNECTIVITY_CHANGE", R.string.state_help_mobile_connect, 3, "2G", "", 0, 3, "3G",
                    "", 0, 3, "3G - HSPA", "", 0, 3, "4G", "", 0),
            new StateSpec(120, R.string.sn_orientation, null, null, R.string.state_help_orientation, 0, "Is", "",
                    1),
            new StateSpec(125, R.string.sn_proximity, null, null, R.string.state_help_proximity),
            new StateSpec(10, R.string.sn_power, "android.intent.action.BATTERY_CHANGED",
                    "android.intent.action.BATTERY_CHANGED", R.string.state_help_power, 0, "Source", "", 1),
            new StateSpec(145, R.string.sn_signal_strength, null, null, R.string.state_help_signal_strength, 0,
                    "From", "0:8", 1, 0, "To", "0:8", 1),
            new StateSpec(150, R.string.sn_usb_connect, "android.intent.action.UMS_CONNECTED",
                    "android.intent.action.UMS_DISCONNECTED", -1),
            new StateSpec(165, R.string.sn_variable_value, null, null, R.string.state_help_variable_value, 1,
                    "Name", "var:1", 1, 0, "Op", "", 1, 1, "Value", "t:3", 1),
            new StateSpec(160, R.string.sn_wifi_connect, "android.net.conn.CONNECTIVITY_CHANGE",
                    "android.net.conn.CONNECTIVITY_CHANGE", R.string.state_help_wifi_connect, 1, "SSID", "ssid:1:?", 0,
                    1, "MAC", "mac:1:?", 0, 1, "IP", "t:1:?", 0),
            new StateSpec(170, R.string.sn_wifi_near, null, null, R.string.state_help_wifi_near, 1, "SSID",
                    "ssid:1:?", 0, 1, "MAC", "mac:1:?", 0, 1, "Capabilities", "let:1:?", 0, 0,
                    "Min. Activate Signal Level", "0:9", 0, 0, "Channel", "0:14:?", 0, 3, "Toggle Wifi", "", 0)};
    /**
     * Maps each id to its entry. Every getter that takes a stateCode reads this map.
     */
    private static Map byId = new HashMap();
    private static String[] labels = null;

    static {
        // The static block runs after states and byId are initialised because it comes after both
        // in the source. A repeated id would overwrite the earlier entry.
        for (int i = 0; i < states.length; i++) {
            StateSpec descriptor = states[i];
            byId.put(descriptor.getId(), descriptor);
        }
    }

    public static int getCount() {
        return states.length;
    }

    /**
     * index must be in 0..getCount()-1.
     */
    public static int getIdAtIndex(int index) {
        return states[index].getId();
    }

    public static int getArgCount(int stateCode) {
        // stateCode must be an id from the table. An unknown id makes byId.get return null, and
        // the call on it throws NullPointerException. The same holds for every lookup below.
        return ((StateSpec) byId.get(stateCode)).getArgCount();
    }

    public static int getHelpRes(int stateCode) {
        return ((StateSpec) byId.get(stateCode)).getHelpRes();
    }

    public static int getArgType(int stateCode, int index) {
        return ((StateSpec) byId.get(stateCode)).getArgType(index);
    }

    public static int getStateNumber(int stateCode, int b_idx) {
        return ValueSpecParser.parseLimit(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static String getStateString(int stateCode, int b_idx) {
        return ValueSpecParser.parseName(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static boolean isStateFlagSet(int stateCode, int b_idx) {
        return ValueSpecParser.isKnownFlag(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static String getArgName(int stateCode, int i_option) {
        return ((StateSpec) byId.get(stateCode)).getArgName(i_option);
    }

    public static int getOptionsRes(int stateCode, int b_idx) {
        // Only stateCode decides the result. Ids with no option list give -1.
        int nameArrayResource = -1;
        if (stateCode == 80) {
            nameArrayResource = R.array.dock_options;
        } else if (stateCode == 10) {
            nameArrayResource = R.array.power_options;
        } else if (stateCode == 120) {
            nameArrayResource = R.array.orientation_options;
        } else if (stateCode == 30) {
            nameArrayResource = R.array.headset_options;
        } else if (stateCode == 5) {
            nameArrayResource = R.array.available_options;
        } else if (stateCode == 165) {
            nameArrayResource = R.array.condition_operators_long;
        } else if (stateCode == 105) {
            nameArrayResource = R.array.media_button_names;
        }
        return nameArrayResource;
    }

    public static String getAction(int stateCode) {
        return ((StateSpec) byId.get(stateCode)).getAction();
    }

    public static String getAltAction(int stateCode) {
        return ((StateSpec) byId.get(stateCode)).getAltAction();
    }

    public static boolean isStateFlag(int stateCode, int b_idx) {
        // Gives the same answer as isStateFlagSet, since both pass the same spec to isKnownFlag.
        return ValueSpecParser.isKnownFlag(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static int getStateLimit(int stateCode, int b_idx) {
        return ValueSpecParser.parseBase(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static int getStateInt(int stateCode, int b_idx) {
        return ValueSpecParser.parseValue(((StateSpec) byId.get(stateCode)).getArgSpec(b_idx));
    }

    public static boolean isWithinLimit(int stateCode, int b_idx) {
        // True when the number parsed by getStateNumber is at most 1000.
        return getStateNumber(stateCode, b_idx) <= 1000;
    }

    public static synchronized boolean isAvailable(int code) {
        // Synchronized with refreshUnavailable, so a caller sees either the old set or the fully
        // built new one.
        return unavailableIds == null || !unavailableIds.contains(Integer.valueOf(code));
    }

    public static synchronized void refreshUnavailable(Context ctx, boolean reinit) {
        // The set is rebuilt only on the first call or when reinit is true. Each rebuild starts
        // from an empty set, so an id that has become available again is dropped.
        if (unavailableIds == null || reinit) {
            unavailableIds = new HashSet();
            boolean haveContacts = false;
            int sdkVer = TaskerUtils.getSdkVersion();
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                // State 5 stays available if any CalendarMonitor source reports its provider
                // installed. A null PackageManager leaves the flag false.
                for (int si = 0; si < CalendarMonitor.getSourceCount(); si++) {
                    if (CalendarMonitor.isProviderInstalled(pm, si)) {
                        haveContacts = true;
                    }
                }
            }
            if (!haveContacts) {
                unavailableIds.add(5);
            }
            if (!TaskerUtils.hasSensor(ctx, 1)) {
                unavailableIds.add(120);
            }
            if (!TaskerUtils.hasSensor(ctx, 8)) {
                unavailableIds.add(125);
            }
            if (!TaskerUtils.hasSensor(ctx, 5)) {
                unavailableIds.add(103);
            }
            // Id 3 may be added twice, once for the SDK and once for Bluetooth. The set keeps a
            // single copy.
            if (sdkVer < 5) {
                unavailableIds.add(3);
            }
            if (!BluetoothDeviceReflect.isAvailable()) {
                unavailableIds.add(3);
            }
            // Without the phone service, the incoming-call, cells-near and signal-strength states
            // are withdrawn. State 107 is not touched here.
            if (ctx.getSystemService("phone") == null) {
                unavailableIds.add(40);
                unavailableIds.add(7);
                unavailableIds.add(145);
            }
            // Id 7 is also withdrawn below SDK 4, even when the phone service exists.
            if (sdkVer < 4) {
                unavailableIds.add(7);
            }
            if (ctx.getSystemService("wifi") == null) {
                unavailableIds.add(170);
            }
        }
    }

    public static void loadLabels(Resources res) {
        // labels[i] corresponds to states[i]. This must run before getLabel finds a matching code,
        // or getLabel indexes a null array.
        labels = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            labels[i] = res.getString(states[i].getLabelRes());
        }
    }

    public static String getLabel(int code) {
        String label = null;
        // The lookup scans the table by position, because labels is indexed by position rather
        // than by id. It returns null for an unknown code.
        for (int i_type = 0; i_type < states.length; i_type++) {
            if (states[i_type].getId() == code) {
                label = labels[i_type];
                break;
            }
        }
        return label;
    }
}
