/*
 * Holds an activity's package and class name with a display title, and looks up that activity's
 * icon through the package manager.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ComponentEntry
  { public String packageName, className;
	String title;
  public ComponentEntry(String packageName, String className, String title)
  { this.packageName = packageName;
	this.className = className;
	this.title = title;
  }
  public Drawable getIcon(PackageManager pm)
  { Drawable icon = null;
	try
	{
	  // Returns null when the package manager cannot find the component.
	  icon = pm.getActivityIcon(new ComponentName(packageName, className));
	}
	catch (PackageManager.NameNotFoundException e)
	{
	}
	return icon;
  }
  }
