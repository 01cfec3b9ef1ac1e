/*
 * Shows a dialog with a grid of launchable activities from which the user toggles entries into an
 * AppContext selection. getAppList builds the activity list once into one of two static sorted
 * caches, one with DEFAULT-category activities and one without, and rebuilds it after
 * invalidateAppCache marks it stale. loadApps either shows a cached list at once or starts an
 * AppListLoadTask behind a wait message. Callers must call setup before the user interacts, since
 * it creates the selection that item clicks and confirmation use, and the dialog's options and
 * selection round-trip through its instance-state Bundle.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ixletro.android.taskercupcake.DockActivityCar;
import net.ixletro.android.taskercupcake.DockActivityDesk;
import net.ixletro.android.taskercupcake.R;

public class AppSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	GridView appGrid;
	private Button doneButton;
    private ToggleButton invertButton;
	
	/**
	 * Static caches shared by all dialog instances and kept sorted by label; an empty list counts
	 * as not yet loaded. cachedAppsWithDefault also holds DEFAULT-category activities.
	 */
	private static List cachedApps = new ArrayList();
	private static List cachedAppsWithDefault = new ArrayList();
	/**
	 * Points at whichever cache is on screen; onItemClick indexes it with the adapter-mapped
	 * position.
	 */
	List<ComponentEntry> shownApps;
    AppContext selection = null;
	static boolean allTargets = false;
	/**
	 * Static so the All toggle's state carries over to the next dialog; it picks which cache
	 * loadApps uses.
	 */
	private static boolean allChecked = false;
	/**
	 * Set by invalidateAppCache and consumed by the next getCachedList call, which empties both
	 * caches.
	 */
	private static boolean appListStale = false;
	private boolean showInvert = false;
	boolean closeOnPick = false;
	PackageManager packageManager;
	LayoutInflater inflater;
	
	private TextView waitText = null;
	
	AppListLoadTask loadTask = null;
	ToggleButton allButton;

	public AppSelectDialog(Context context) {
		super(context);
		// Must come before initViews calls setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		packageManager = context.getPackageManager();
		if (packageManager == null) {
			TaskerLog.error("AppSelectDialog", "no package manager");
		} else {
			inflater = LayoutInflater.from(context);
			initViews();
			loadApps(allChecked);
		}
	}
	
	/**
	 * On a cache miss this queries MAIN activities once per category and appends the home
	 * activities to each query's results. Any class name already seen is skipped, so an activity
	 * found under several categories appears once, and pre-seeding the two dock activities keeps
	 * them out. Entries are inserted in place into the static cache, which is also the list
	 * returned.
	 */
	public static synchronized List getAppList(Context context, PackageManager pm, boolean defaultCategory) {
		List result = getCachedList(defaultCategory);
		if (result == null) {
			TaskerLog.debug("AppSelectDialog", "getAppList: " + defaultCategory);
			Set categories = new HashSet();
			categories.add(Intent.CATEGORY_DESK_DOCK);
			categories.add(Intent.CATEGORY_CAR_DOCK);
			categories.add(Intent.CATEGORY_LAUNCHER);
			if (defaultCategory) {
				categories.add(Intent.CATEGORY_DEFAULT);
			}

			// Labels are kept parallel to result so each insertion point is found by a linear
			// case-insensitive scan; with Alarm and Maps present, camera passes Alarm and stops at
			// Maps, landing at index 1.
			List titles = new ArrayList();
			Set classesAdded = new HashSet();
			classesAdded.add(DockActivityCar.class.getName());
			classesAdded.add(DockActivityDesk.class.getName());
			
			Iterator cit = categories.iterator();

			result = defaultCategory ? cachedAppsWithDefault : cachedApps;


			List<ResolveInfo> launchers = TaskerUtils.queryHomeActivities(pm);
	
			while (cit.hasNext()) {
				String cat = (String)cit.next();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(cat);
				List list = pm.queryIntentActivities(intent, 0);
				if (list != null) {
					if (!TaskerUtils.isListEmpty(launchers)) {
						list.addAll(launchers);
					}
					for (Object o : list) {
						ResolveInfo ri = (ResolveInfo)o;
						ActivityInfo ai = ri.activityInfo;
						if (ai != null) {
							String className = ai.name;
							if (!classesAdded.contains(className)) {
								classesAdded.add(className);
								String lbl = ai.loadLabel(pm).toString();
								if (lbl != null) {
									// insert into proper place in sequence
									int i = 0;
									int size = titles.size();
									while (i < size) {
										String l = (String)titles.get(i);
										if (lbl.compareToIgnoreCase(l) < 0)
											break;
										i++;
									}
									result.add(i, new ComponentEntry(ai.packageName, className, lbl));
									titles.add(i, lbl);
								}
							}
						}
					}
				}
			}
			TaskerLog.debug("AppSelectDialog", "getAppList: done");
		}
		return result;
	}
	
	/**
	 * Not a pure query: if the cache is stale, this call clears it and resets the flag.
	 */
	public static boolean hasAppList(boolean defaultCategory) {
		return (getCachedList(defaultCategory) != null);
	}
	
	private static synchronized List getCachedList(boolean defaultCategory) {
		List shownApps = null;
		// A stale cache is emptied and null returned so the caller rebuilds; the flag is cleared
		// here, so only the first caller after invalidation sees the reset.
		if (appListStale) {
			cachedApps.clear();
			cachedAppsWithDefault.clear();
			appListStale = false;
		} else {
			if (defaultCategory) {
				if (cachedAppsWithDefault.size() > 0)
					shownApps = cachedAppsWithDefault;
			} else {
				if (cachedApps.size() > 0)
					shownApps = cachedApps;
			}
		}
		return shownApps;
	}
	
	public static void invalidateAppCache() {
		appListStale = true;
	}
	
	/**
	 * On a miss the All toggle is made unclickable and the wait text shown before the background
	 * load starts, so the category choice cannot be changed from the toggle while loading.
	 */
	private void loadApps(boolean defaultCategory) {
		List cached = getCachedList(defaultCategory);
		
		if (cached == null) {
			allButton.setClickable(false);
			showProgress(true);
			
			loadTask = new AppListLoadTask(this);
			loadTask.execute(defaultCategory);
		} else {
			shownApps = cached;
			
			showProgress(false);
			appGrid.setAdapter(new AppListAdapter(this));
		}
	}
	
	/**
	 * While loading, the grid goes INVISIBLE rather than GONE, so it keeps its place in the
	 * layout.
	 */
	final void showProgress(boolean show) {
		if (show) {
			waitText.setVisibility(View.VISIBLE);
			appGrid.setVisibility(View.INVISIBLE);
		} else {
			waitText.setVisibility(View.GONE);
			appGrid.setVisibility(View.VISIBLE);			
		}
	}
	
	
	/**
	 * Can run again, because recreateViews calls it. The invert toggle gets no listener since its
	 * state is read only when confirming or saving.
	 */
	private void initViews() {
		this.setContentView(R.layout.appselect);
		
		waitText = (TextView)findViewById(R.id.please_wait_text);
		Button cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
		invertButton = (ToggleButton)findViewById(R.id.button_invert);
		
		allButton = (ToggleButton)findViewById(R.id.button_all);
		allButton.setOnClickListener(this);

		appGrid = (GridView)findViewById(R.id.target_grid);
		appGrid.setOnItemClickListener(this);		

		allButton.setChecked(allChecked);
	}
	
	/**
	 * Returns true only when the selection has at least one app; it cancels the pending load and
	 * copies the invert flag into the selection before dismissing. An empty selection shows an
	 * error and keeps the dialog open.
	 */
	private boolean confirmSelection() {
		boolean ok = false;
		if (selection.getCount() > 0) {
			cancelLoad();
			if (showInvert)
				selection.setInverted(invertButton.isChecked());
			dismiss();
			ok = true;
		} else {
			TaskerUtils.showErrorRes(getContext(), R.string.msg_select_app);
		}
		return ok;
	}
	
	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	public AppContext getSelection() {
		return selection;
	}
	
	/**
	 * Must run before the user can pick, as it creates selection. A given initial selection is
	 * specialized and pruned of apps the package manager no longer finds. allTargets is stored
	 * statically, so it applies to every instance, and Done is hidden when a pick closes the
	 * dialog.
	 */
	public void setup(boolean closeOnPick, boolean allTargets, boolean showInvert, AppContext initialSelection) {
        if (initialSelection == null) {
            this.selection = new AppContext();
        } else {
            this.selection = initialSelection.specialize();
            selection.removeMissingApps(packageManager);
        }
        this.closeOnPick = closeOnPick;
        this.showInvert = showInvert;
		AppSelectDialog.allTargets = allTargets;

        TaskerUtils.setVisible(doneButton, !closeOnPick);

		if (this.showInvert) {
            invertButton.setChecked((initialSelection == null) ? false : initialSelection.isInverted());
            invertButton.setVisibility(View.VISIBLE);
        } else
            invertButton.setVisibility(View.GONE);
	}
	
	/**
	 * State is saved before the views are re-inflated because saving reads the current invert
	 * toggle; restoring then replays setup onto the new views.
	 */
	public void recreateViews() {
		Bundle b = onSaveInstanceState();
		initViews();
		onRestoreInstanceState(b);
		loadApps(allChecked);
	}
	
	public boolean isCloseOnPick() {
		return closeOnPick;
	}

	@Override
	public void onClick(View v) {
		// Toggling All switches between the caches with and without DEFAULT-category activities
		// and remembers the choice statically.
		if (allButton.equals(v)) {
			allChecked = allButton.isChecked();
			loadApps(allChecked);
		} else if (v.getId() == R.id.button_cancel) {
			cancelLoad();
			this.cancel();
		} else if (v.getId() == R.id.button_done) {
			confirmSelection();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		AppListAdapter ala = (AppListAdapter)parent.getAdapter();
		// Converts the grid position into an index in shownApps.
		position = ala.mapPosition(position);
		ComponentEntry ce = (ComponentEntry)shownApps.get(position);
		TaskerLog.debug("AppSelectDialog", "NAME:" + ce.className);
		TaskerLog.debug("AppSelectDialog", "PKG:" + ce.packageName);
		// A click toggles membership: a selected app is removed, and any other is added with its
		// label.
		if (selection.hasApp(ce.packageName, ce.className)) {
			selection.removeApp(ce.packageName, ce.className);
		} else {
			selection.addApp(ce.packageName, ce.className, ce.title);
		}
		// With closeOnPick the dialog is dismissed straight away, not through confirmSelection.
		if (closeOnPick) {
			this.dismiss();
		} else {
			ala.notifyDataSetChanged();
			appGrid.setSelection(position);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		// Back acts as Done: with an empty selection the key is consumed so the dialog stays open;
		// otherwise it is passed on for default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!confirmSelection())
 				return true;
			doneButton.setPressed(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys match onSaveInstanceState: o is closeOnPick, at is allTargets, s is showInvert and
		// ssc is the packed selection; without ssc, setup starts an empty selection.
		setup(savedInstanceState.getBoolean("o"),
				savedInstanceState.getBoolean("at"),
                savedInstanceState.getBoolean("s"),
                savedInstanceState.containsKey("ssc") ? new AppContext(new PackedObject(savedInstanceState.getBundle("ssc"))) : null);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		
		bundle.putBoolean("s", showInvert);
		bundle.putBoolean("o", closeOnPick);
		bundle.putBoolean("at", allTargets);

		// The invert toggle is copied into the selection first so the packed bundle carries it.
		if (selection != null) {
			if (showInvert)
				selection.setInverted(invertButton.isChecked());
			bundle.putBundle("ssc", selection.toBundle(0).getBundleData());
		}
		
		return bundle;
	}
}
