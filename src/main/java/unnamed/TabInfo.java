/*
 * Holds one tab slot's active flag, sort mode and optional icon, plus static helpers that work on
 * a whole tab array. The helpers load each slot from preferences under tib plus its index, save
 * the slots back as PackedObject XML strings, count the leading active tabs, and move active tabs
 * to the front.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import net.ixletro.android.taskercupcake.R;

/**
 * Persisted settings for one tab slot. sortMode and enabled are always saved; the icon is saved only
 * when set.
 */
public class TabInfo implements BundleSource {
	private AppIconArg icon = null;
	private int sortMode = 7;
	private boolean enabled = false;
	
	public TabInfo() { };

	public TabInfo(PackedObject pO) {
		sortMode = pO.getIntOrDefault("s");
		// The icon is restored only when its key was saved; otherwise it stays null until getIcon
		// creates one.
		enabled = pO.getBoolean("v");
		if (pO.containsKey("i"))
			icon = new AppIconArg(pO.getPacked("i"));
	}

	public static int countTabs(TabInfo tabInfos[]) {
		int count = 0;
		int length = tabInfos.length;
		
		// Counts only the unbroken run of active tabs starting at slot 0: active, active,
		// inactive, active gives 2.
		while (count < length) 
			if (tabInfos[count].isActive())
				count++;
			else
				break;
		
		return count; 
	}

	
	public static void loadTabs(SharedPreferences prefs, TabInfo tabInfos[]) {
		boolean tab0Saved = false;
		
		for (int tAi = 0; tAi < tabInfos.length; tAi++) {
			String key = "tib" + tAi;
			if (prefs.contains(key)) {
				tabInfos[tAi] = new TabInfo(new PackedObject(prefs.getString(key, "")));
				if (tAi == 0)
					tab0Saved = true;
				
			} else
				tabInfos[tAi] = new TabInfo();
		}
		
		// With no saved slot 0, tabs 0 and 1 are made active and tab 0 gets a preset icon, so the
		// array needs at least two slots.
		if (! tab0Saved) {
			tabInfos[0].setActive(true);
			tabInfos[1].setActive(true);
			
			// load preset icon for dashboard
			tabInfos[0].getIcon().setResource(R.drawable.icon_home_small);
		}
	}
	
	public static void saveTabs(SharedPreferences prefs, TabInfo tabInfos[]) {
		SharedPreferences.Editor editor = prefs.edit(); 
	
		for (int tAi = 0; tAi < tabInfos.length; tAi++) {
			TabInfo tAi_ = tabInfos[tAi];
			editor.putString("tib" + tAi, 
					tAi_.toBundle(0).toXmlString());
		}
		
		editor.commit();
	}
	
	public static void compactTabs(TabInfo tabInfos[]) {
		// compact the array
		for (int tAi = 0; tAi < tabInfos.length - 1; tAi++) 
			if (! tabInfos[tAi].isActive() && tabInfos[tAi+1].isActive()) {
				tabInfos[tAi] = tabInfos[tAi + 1];
				tabInfos[tAi + 1] = new TabInfo();
				tAi = -1;
			}			
	}

	public Drawable loadIcon(PackageManager pM,
			Resources res) {
		final String TAG = "TabInfo";
		Drawable ret = null;
		// An unset icon, or any exception while loading it, is logged and yields null.
		try {
			ret = icon.getDrawable(pM, res, false);
		} catch (Exception e) {
			TaskerLog.debugException(TAG, "getIconDrawable", e);
		}
		return ret;
	}

	public void setSortMode(int newSortMode) {
		sortMode = newSortMode;
	}

	public void setActive(boolean v) {
		enabled = v;
	}

	public boolean isActive() {
		return enabled;
	}

	@Override
	public PackedObject toBundle(int flags) {
		PackedObject pO = new PackedObject(getTypeName(), 1);
	
		pO.putInt("s", sortMode);
		pO.putBoolean("v", enabled);
		if (hasIcon())
			pO.putPacked("i", icon.save(0));

		return pO;
	}

	public void reset() {
		icon = null;
		setActive(false);
		sortMode = 7;
	}

	public boolean hasIcon() {
		return icon != null;
	}

	public String getTypeName() {
		return "TabInfo";
	}

	public int getSortMode() {
		return sortMode;
	}

	public AppIconArg getIcon() {
		// Creates an empty icon on first access, after which hasIcon is true and the icon is
		// saved.
		if (icon == null)
			icon = new AppIconArg();
		
		return icon;
	}

}
