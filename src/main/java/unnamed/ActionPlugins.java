/*
 * Reads the codes list and labels map that PluginIntents holds in static fields. Every read locks
 * PluginIntents.class, so each single call sees a consistent state.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * The installed plug-ins as actions of category 100, in the order PluginIntents found them.
 */
public class ActionPlugins {

	public static int count() {
		synchronized (PluginIntents.class) {
			return PluginIntents.codes.size();
		}
	}

	public static int getCodeAt(int index) {
		synchronized (PluginIntents.class) {
			// The list holds Integer codes, and index is a position in that list, not a code.
			return ((Integer) PluginIntents.codes.get(index)).intValue();
		}
	}

	/**
	 * Null for a plug-in that isn't installed.
	 */
	public static String getLabel(int code) {
		synchronized (PluginIntents.class) {
			return (String) PluginIntents.labels.get(code);
		}
	}

	public static boolean isPluginLabel(String label) {
		return getCodeForLabel(label) != -1;
	}

	/**
	 * Searches the map linearly and returns the key of the first entry whose label is equal. It
	 * returns -1 when there is no match.
	 */
	public static int getCodeForLabel(String label) {
		synchronized (PluginIntents.class) {
			for (Iterator it = PluginIntents.labels.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getValue().equals(label))
					return ((Integer) e.getKey()).intValue();
			}
		}
		return -1;
	}
}
