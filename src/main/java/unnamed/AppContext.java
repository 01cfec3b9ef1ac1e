/*
 * Keeps a context that matches one or more apps, held as three parallel lists of package name,
 * class name and label sharing each index. update marks the context satisfied when a given
 * activity class name matches any stored class, inverted when pinned, and reports whether that
 * changed. toBundle writes the apps as numbered pkg/cls/label keys plus inherited state. The
 * PackedObject constructor reads either that numbered form or a single unnumbered app. compareWith
 * orders contexts by context name, falling back to the first app's label.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppContext extends TaskerContext implements BundleSource {

    /**
     * The three lists must stay the same length and change together; addApp and removeApp touch
     * all three at the same index.
     */
    private List<String> packageNames = new ArrayList<>(), classNames = new ArrayList<>(), labels = new ArrayList<>();

    /**
     * Returns 0 for a non-AppContext argument or a null name, otherwise compares the other name
     * against this one ignoring case, e.g. this "Alpha" and other "Beta" give a positive result;
     * an empty context's first label is "?", not null.
     */
    public int compareWith(TaskerContext sp) {
        int res = 0;

        if (sp.getClass() == AppContext.class) {
            AppContext cc = (AppContext) sp;

            // without a context name, compare on the label of the first app
            final String ccCN = (cc.hasContextName() ? cc.getContextName() : cc.getFirstLabel());
            final String thisCN = (this.hasContextName() ? this.getContextName() : this.getFirstLabel());
            if (ccCN != null && thisCN != null) {
                res = ccCN.compareToIgnoreCase(thisCN);
            } else {
                TaskerLog.warn("TaskerContext", "compareTo: null name or label");
            }
        }
        return res;
    }

    public void removeMissingApps(PackageManager pm) {
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = packageNames.size() - 1; i >= 0; i--) {
            String pkg = getPackageName(i);
            if (!TaskerUtils.isPackageInstalled(pm, pkg)) {
                String cls = getClassName(i);
                TaskerLog.debug("TaskerContext", "remove missing app: " + pkg + " / " + cls);
                removeApp(pkg, cls);
            }
        }
    }

    public void removeApp(String pkg, String cls) {
        int ai = indexOfApp(pkg, cls);

        // An unknown pair only logs a warning and removes nothing.
        if (ai == -1) {
            TaskerLog.warn("TaskerContext", "attempt to remove unknown app " + pkg + " / " + cls);
        } else {
            labels.remove(ai);
            packageNames.remove(ai);
            classNames.remove(ai);
        }
    }

    public AppContext(PackedObject b) {
        super(0);

        // parse packed items
        // a bundle holds either a single app or a numbered list of apps
        if (b.containsKey("label")) {
            // old style parse
            addApp(b.getString("pkg"), b.getString("cls"), b.getString("label"));
        } else {
            // Reads pkg0/cls0/label0, then pkg1 and so on until the first missing label index, so
            // a gap ends the list.
            int i = 0;
            // new style parse
            while (b.containsKey("label" + i)) {
                addApp(b.getString("pkg" + i), b.getString("cls" + i), b.getString("label" + i));
                i++;
            }
        }

        readState(b);
    }


    public AppContext() {
        super(0);
    }

    public void addApp(String pkg, String cls, String lab) {
        packageNames.add(pkg);
        classNames.add(cls);
        labels.add(lab);
    }

    /**
     * Only the class name is compared, never the package. E.g. unpinned, previously satisfied,
     * class not listed: satisfied becomes false and true is returned.
     */
    public boolean update(String activityClass) {
        boolean wasSatisfied = satisfied;
        satisfied = false;
        for (int ai = 0; ai < labels.size(); ai++) {
            if (classNames.get(ai).equals(activityClass)) {
                satisfied = true;
                break;
            }
        }

        // if pinned, reverse sense of match
        if (isPinned()) {
            satisfied = !satisfied;
        }

        return satisfied != wasSatisfied;
    }

    public int getCount() {
        return labels.size();
    }

    @Override
    public PackedObject toBundle(int versionCode) {
        PackedObject bundle = new PackedObject(getTypeName(), 2);

        // Always writes the numbered form, even for one app, which the constructor's new-style
        // branch reads back.
        for (int ai = 0; ai < labels.size(); ai++) {
            bundle.putString("pkg" + ai, packageNames.get(ai));
            bundle.putString("cls" + ai, classNames.get(ai));
            bundle.putString("label" + ai, labels.get(ai));
        }

        writeState(bundle, versionCode);
        return bundle;
    }

    public String getPackageName(int idx) {
        // An index past the end logs an error and yields "?" instead of throwing; a negative index
        // still throws.
        if (idx < classNames.size()) {
            return packageNames.get(idx);
        } else {
            TaskerLog.error("TaskerContext", "trying to retrieve pkgname for bad index: " + idx);
            return "?";
        }
    }

    public String getClassName(int idx) {
        if (idx < classNames.size()) {
            return classNames.get(idx);
        } else {
            TaskerLog.error("TaskerContext", "trying to retrieve classname for bad index: " + idx);
            return "?";
        }
    }

    public String getLabel(int idx) {
        if (idx < labels.size()) {
            return labels.get(idx);
        } else {
            TaskerLog.error("TaskerContext", "trying to retrieve label for bad index: " + idx);
            return "?";
        }
    }

    public boolean hasApp(String pkg, String cls) {
        return indexOfApp(pkg, cls) != -1;
    }

    /**
     * Linear search; the first matching pair wins if an app was added twice.
     */
    public int indexOfApp(String pkg, String cls) {
        for (int ai = 0; ai < labels.size(); ai++) {
            if (packageNames.get(ai).equals(pkg) && classNames.get(ai).equals(cls)) {
                return ai;
            }
        }
        return -1;
    }

    public String getTypeName() {
        return "AppContext";
    }

    public String getFirstLabel() {
        return getLabel(0);
    }

    public String getFirstPackageName() {
        return getPackageName(0);
    }

    public String getFirstClassName() {
        return getClassName(0);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isPinned()) {
            sb.append("Not ");
        }

        // Shows at most three labels, or two when pinned after "Not ". E.g. A,B,C,D unpinned gives
        // "A, B, C..." and A,B,C gives "A, B or C".
        int lastLabelIdx = (isPinned() ? 1 : 2);
        for (int ai = 0; ai < labels.size(); ai++) {
            if (ai > lastLabelIdx) {
                sb.append("...");
                break;
            } else {
                if (ai > 0) {
                    if (ai < (labels.size() - 1)) {
                        sb.append(", ");
                    } else {
                        sb.append(" or ");
                    }
                }
                sb.append(labels.get(ai));
            }
        }
        return sb.toString();
    }

    @Override
    public int compareTo(Object obj) {
        return compareWith((TaskerContext) obj);
    }

    @Override
    public AppContext specialize() {
        // Round-trips through toBundle with version 0 to build a new AppContext with its own
        // lists.
        return new AppContext(this.toBundle(0));
    }
}
