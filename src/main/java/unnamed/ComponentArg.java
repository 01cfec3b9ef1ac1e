/*
 * Stores an app choice as a package, a class and a label. Every setter turns null into "", so all
 * three fields are always non-null. toBundle writes them under "pkg", "cls" and "lbl", and the
 * bundle constructor reads the same keys back. Whether the argument is set depends only on the
 * package. The icon is loaded from the package manager when it is asked for.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An app argument: the package and class of an activity plus its label. An empty package means
 * no app chosen. Package and class are never null.
 */
public class ComponentArg extends SignatureChecker implements BundleSource {

	private String pkg = "";
	private String cls = "";
	private String label = "";

	public ComponentArg() { super(); }

	public ComponentArg(String pkg, String cls) {
		// A null label is stored as "".
		this(pkg, cls, null);
	}

	public ComponentArg(String pkg, String cls, String label) {
		setComponent(pkg, cls, label);
	}

	/**
	 * A null bundle gives an unset argument.
	 */
	public ComponentArg(PackedObject bundle) {
		// The superclass constructor runs even when the bundle is null.
		super(bundle);
		if (bundle != null)
			setComponent(bundle.getString("pkg"), bundle.getString("cls"), bundle.getString("lbl"));
	}

	public String getTypeName() { return "AppArg"; }

	@Override
	public PackedObject toBundle(int version) {
		// The type name becomes the bundle's name.
		PackedObject b = new PackedObject(getTypeName(), 1);
		b.putString("pkg", pkg);
		b.putString("cls", cls);
		b.putString("lbl", label);
		return b;
	}

	public void setComponent(String pkg, String cls, String label) {
		setPackageName(pkg);
		setClassName(cls);
		setLabel(label);
	}

	public void setPackageName(String pkg) { this.pkg = (pkg == null) ? "" : pkg; }

	public void setClassName(String cls) { this.cls = (cls == null) ? "" : cls; }

	public void setLabel(String label) { this.label = (label == null) ? "" : label; }

	public String getPackage() { return pkg; }

	public String getClassName() { return cls; }

	public String getLabel() { return label; }

	public String getAppLabel() { return getLabel(); }

	/**
	 * A package alone is enough; an empty class name still counts as set.
	 */
	public boolean isSet() { return pkg.length() > 0; }

	public boolean hasComponent() { return isSet(); }

	/**
	 * Null when the activity can't be found.
	 */
	public Drawable getIcon(PackageManager pm) {
		Drawable icon = null;
		try {
			// Looks up the icon of the exact activity named by pkg and cls. NameNotFoundException
			// is caught here, so the method returns null instead of throwing.
			icon = pm.getActivityIcon(new ComponentName(pkg, cls));
		} catch (PackageManager.NameNotFoundException e) {
			TaskerLog.debug("ComponentArg", "getIcon: no icon for " + pkg + " / " + cls);
		}
		return icon;
	}

	public Drawable loadIcon(PackageManager pm) { return getIcon(pm); }

	public Drawable loadDrawable(PackageManager pm) { return getIcon(pm); }
}
