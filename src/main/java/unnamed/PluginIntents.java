/*
 * Finds the installed plug-in setting editors by querying the package manager for the edit-setting
 * action. It fills three static tables keyed by a code derived from each editor's label.
 * isInstalled and getEditIntent read those tables, and reset rebuilds them. All of these methods
 * lock on the class, so a lookup never sees a table that is half filled.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in apps' setting editors, found through the package manager. A plug-in's action code
 * is 1000 plus the hash of its label.
 */
public class PluginIntents {
	static final String ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

	/**
	 * Saved by init so that reset can repeat the query without being handed a PackageManager.
	 */
	private static PackageManager packageManager = null;

	// in the package manager's order
	static final List codes = new ArrayList();
	// code -> label
	static final Map labels = new HashMap();
	// code -> edit activity
	static final Map components = new HashMap();

	public static synchronized void init(PackageManager pm) {
		packageManager = pm;
		// The tables are cleared first, so editors that have been uninstalled since the last init
		// drop out.
		codes.clear();
		labels.clear();
		components.clear();

		List<ResolveInfo> editors = pm.queryIntentActivities(new Intent(ACTION_EDIT_SETTING), 0);
		if (editors != null) {
			for (ResolveInfo ri : editors) {
				String label = ri.loadLabel(pm).toString();
				// If hashString gives 57 for a label, that plug-in's code is 1057.
				int code = 1000 + TaskerUtils.hashString(label);
				// Two labels with the same code clash. The editor that comes first in the package
				// manager's order keeps the code, and later ones are only logged.
				if (labels.containsKey(code))
					TaskerLog.warn("Plugins", "ignoring plugin " + label + ": code " + code + " taken");
				else {
					codes.add(code);
					labels.put(code, label);
					components.put(code, new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				}
			}
		}
		TaskerLog.debug("Plugins", "found " + codes.size() + " plugins");
	}

	/**
	 * Reads the plug-ins again after a package change.
	 */
	public static synchronized void reset() {
		// Does nothing before the first init, because there is no PackageManager to query yet.
		if (packageManager != null)
			init(packageManager);
	}

	public static synchronized boolean isInstalled(int code) {
		return components.containsKey(code);
	}

	/**
	 * appName goes to the plug-in as its breadcrumb. Null when the plug-in isn't installed.
	 */
	public static synchronized Intent getEditIntent(int code, String appName) {
		Intent intent = null;
		// A code with no installed editor gives null here, so the method returns null.
		ComponentName editor = (ComponentName) components.get(code);
		if (editor != null) {
			intent = new Intent(ACTION_EDIT_SETTING);
			intent.setComponent(editor);
			intent.putExtra(EXTRA_BREADCRUMB, appName);
		}
		return intent;
	}
}
