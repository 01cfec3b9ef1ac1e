/*
 * Describes an icon in one of three forms: a built-in drawable resource ID, an image file path, or
 * an activity component whose own icon is shown. Each setter picks one form and clears the others.
 * save and the PackedObject constructor carry the fields under short keys, leaving out unset
 * strings and the default resource. getDrawable turns the stored form into a Drawable.
 * toShortcutIconResource produces a package and resource-name pair instead, falling back to a
 * resource inside the app's own package.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.drawable.Drawable;

import java.io.File;

import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.Tasker;

public class AppIconArg extends SignatureChecker
{

    /**
     * Default drawable. save leaves it out, and the PackedObject constructor restores it when the
     * "icn" key is absent.
     */
    private int iconRes = R.drawable.zzh_icon_icon;
    private String pkg = null;
    private String cls = null;
    private String file = null;

    public AppIconArg()
    {
        super();
    }

    public AppIconArg(PackedObject po)
    {
        super(po);

        pkg = po.getString("pkg");
        cls = po.getString("cls");
        file = po.getString("fle");
        iconRes = po.getInt("icn", R.drawable.zzh_icon_icon);
    }

    /**
     * Returns null instead of throwing when the component is unknown or the lookup fails, logging
     * the reason at debug level; callers take null as "no activity".
     */
    private ActivityInfo findActivityInfo(PackageManager pm, String pkg, String cls)
    {
        ActivityInfo ai = null;
        try
        {
            ai = pm.getActivityInfo(new ComponentName(pkg, cls), 0);
        }
        catch (NameNotFoundException e)
        {
            TaskerLog.debug("ActionArgIcon", "getActivityInfo: no info for " + pkg + " / " + cls + ": " + e.toString());
        }
        catch (Exception e)
        {
            TaskerLog.debug("ActionArgIcon", "getActivityInfo: unexpected exception: " + e.toString());
        }
        return ai;        
    }

    /**
     * Turns a resource ID into its full resource name within the activity's package resources, or
     * returns null on any failure so the caller can fall back.
     */
    private String findResourceName(PackageManager pm, ActivityInfo ai, int res)
    {
        String resName = null;
        try
        {
            final Resources resources = pm.getResourcesForActivity(new ComponentName(ai.packageName, ai.name));
            if (resources != null)
                resName = resources.getResourceName(res);
        }
        catch (NameNotFoundException e)
        {
            TaskerLog.debug("ActionArgIcon", "getActivityResourceName: no name for ID: " + res + ": " + e.toString());
        }
        catch (Exception e)
        {
            TaskerLog.debug("ActionArgIcon", "getActivityResourceName: unexpected exception: " + e.toString());
        }
        return resName;           
    }

    /**
     * Only an activity icon whose info and icon name are both found is named in that activity's
     * package. Built-in icons, file icons and failed lookups all reach the fallback, which names
     * the local iconRes inside the app's own package. If that lookup also fails, resourceName
     * stays null while packageName is set.
     */
    public final Intent.ShortcutIconResource toShortcutIconResource(PackageManager pm)
    {
        Intent.ShortcutIconResource sir = new Intent.ShortcutIconResource();

        String sirPackageName = null;
        String sirResourceName = null;

        int defaultRes = R.drawable.zzh_icon_icon;
        // Shadows the field and stays at the default unless the icon is built in. So a file icon
        // or a failed activity lookup exports the default icon. For example, a built-in resource X
        // exports X from the app's own package.
        int iconRes = defaultRes;

        if (hasActivity())
        {
            final String actPackage = getPackage();
            final String actActivityClass = getActivityClass();

            ActivityInfo ai = findActivityInfo(pm, actPackage, actActivityClass);
            if (ai != null)
            {
                sirResourceName = findResourceName(pm, ai, ai.getIconResource());

                sirPackageName = pkg;
            }
        }
        else if (usesBuiltIn())
            iconRes = getIconResource();
        else
        {
            TaskerLog.error("ActionArgIcon", "can't export file icon for shortcut");
        }

        if (sirPackageName == null || sirResourceName == null)
        {
            // fall back to an icon from the app's own package
            sirPackageName = TaskerUtils.getAppPackage();

            ActivityInfo ai = findActivityInfo(pm, sirPackageName, Tasker.class.getName());
            if (ai != null)
                sirResourceName = findResourceName(pm, ai, iconRes);
        }

        sir.packageName = sirPackageName;
        sir.resourceName = sirResourceName;

        return sir;
    }

    /**
     * Checks the file path first, then the activity component, then the built-in resource. A path
     * that does not exist gives the default drawable. In the built-in case, the default icon is
     * loaded only when ignoreSystemResource is true; otherwise the result is null. Missing
     * resources and out-of-memory errors are logged and then rethrown.
     */
    public Drawable getDrawable(PackageManager pm, Resources res, boolean ignoreSystemResource)
    {
        Drawable d = null;

        try
        {
            if (file != null)
            {
                if (new File(file).exists())
                    try
                    {
                        d = Drawable.createFromPath(file);
                    }
                    catch (NotFoundException e)
                    {
                        TaskerLog.error("ActionArgIcon", "getDrawable: file icon resource not found: " + file + ": " + e.toString());
                        throw e;
                    }
                else
                {
                    try
                    {
                        d = res.getDrawable(R.drawable.zzh_icon_icon);
                    }
                    catch (NotFoundException e)
                    {
                        TaskerLog.error("ActionArgIcon", "getDrawable: default icon resource not found, ID: 2130837620");
                        throw e;
                    }
                }
            }
            else if (cls != null)
            {
                final ComponentArg ca = new ComponentArg(getPackage(), getActivityClass());
                d = ca.loadIcon(pm);
            }
            else
            {
                if (ignoreSystemResource || getIconResource() != R.drawable.zzh_icon_icon)
                {
                    try
                    {
                        d = res.getDrawable(getIconResource());
                    }
                    catch (NotFoundException e)
                    {
                        TaskerLog.error("ActionArgIcon", "getDrawable: built-in icon resource not found, ID: " + getIconResource());
                        throw e;
                    }
                }
            }
        }
        catch (OutOfMemoryError ome)
        {
            TaskerLog.error("ActionArgIcon", "getDrawable: OOM");
            throw ome;
        }

        return d;
    }

    public String getTypeName()
    {
        return "AppIcon";
    }

    /**
     * Each setter selects one form and clears the others. After any of them, at most one of
     * hasFile, hasActivity and usesBuiltIn is true.
     */
    public void setResource(int r)
    {
        file = null;
        iconRes = r;
        cls = null;
        pkg = null;
    }

    public void setFile(String f)
    {
        file = f;
        iconRes = R.drawable.zzh_icon_icon;
        cls = null;
        pkg = null;
    }

    public void setComponent(String aPkg, String aClass)
    {
        file = null;
        pkg = aPkg;
        cls = aClass;
        iconRes = R.drawable.zzh_icon_icon;
    }

    /**
     * Writes only the strings that are set and a non-default resource ID. A default built-in icon
     * therefore produces an object with none of these keys.
     */
    public PackedObject save(int version)
    {
        PackedObject po = new PackedObject(getTypeName(), 1);
        if (pkg != null) po.putString("pkg", pkg);
        if (cls != null) po.putString("cls", cls);
        if (file != null) po.putString("fle", file);

        if (iconRes != R.drawable.zzh_icon_icon)
            po.putInt("icn", iconRes);

        return po;
    }

    /**
     * True only for the built-in form with the default resource. File and component icons are
     * never default, even though setFile and setComponent reset iconRes.
     */
    public boolean isDefaultIcon()
    {
        return usesBuiltIn() && iconRes == R.drawable.zzh_icon_icon;
    }

    public String getDescription()
    {
        return "<icon>";
    }

    public boolean hasFile()
    {
        return file != null;
    }

    public boolean hasActivity()
    {
        return cls != null;
    }

    /**
     * A pkg without a cls still counts as built in.
     */
    public boolean usesBuiltIn()
    {
        return cls == null && file == null;
    }

    public int getIconResource()
    {
        return iconRes;
    }

    public String getPackage()
    {
        return pkg;
    }

    public String getActivityClass()
    {
        return cls;
    }

    public String getFile()
    {
        return file;
    }
}
