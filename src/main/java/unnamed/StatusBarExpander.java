/*
 * Expands or collapses the system status bar by reflection, using "expand" and "collapse" methods
 * found on the "statusbar" system service. initMethods must succeed first, which isAvailable
 * reports.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Method;

public class StatusBarExpander {
	
	private static Method expandMethod = null, collapseMethod = null;
	
	public static void initMethods(Context c) {
	
		Object bar = getStatusBarService(c);

		if (bar != null) {
			expandMethod = Mirror.getMethod(bar.getClass(), "expand");
			collapseMethod = Mirror.getMethod(bar.getClass(), "collapse");
		}
	}

	public static void setExpanded(Context c, boolean expand) {
		Mirror.invoke(expand ? expandMethod : collapseMethod, StatusBarExpander.getStatusBarService(c));
	}

	public static boolean isAvailable() {
		return (expandMethod != null && collapseMethod != null);
	}

	private static Object getStatusBarService(Context c) {
		return c.getSystemService("statusbar");
	}
}
