/*
 * Keeps an in-memory store of profiles and tasks keyed by integer IDs, plus a name-to-ID alias map
 * for named tasks. As profiles and tasks are added, copied, imported, renamed or deleted, it keeps
 * tab positions, flat positions and a dirty flag in step. A profile refers to tasks through two
 * slot indexes, 0 and 1, holding task IDs; anonymous tasks go with their profile while named ones
 * are shared and kept. Data comes in through unpack (used by fromBundle, readDevice and readSD)
 * and goes out through toBundle and toXmlString, with file reads and writes serialized on one
 * static lock. importProfile reads into a separate temporary instance and then moves the single
 * profile it finds, with its tasks, into this one.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

public class TaskerData implements BundleSource
{
	/**
	 * Static, so every instance shares it: the file and XML methods of different TaskerData
	 * objects exclude each other, and exportToSd can call toXmlString while holding it because
	 * Java monitors are reentrant.
	 */
	private static final Object syncLock = new Object ();
	/**
	 * Set by the mutating methods of this class and cleared by unpack, readDevice and a successful
	 * verifyServer write; edits made directly on profile or task objects are not seen here, which
	 * is what markDirty is for.
	 */
	private boolean dirty = false;

	/**
	 * Holds only named tasks and is keyed by getNameOrId; addMacro, renameTask, mergeMacro and
	 * deleteMacro keep it in step with macros, and checkIntegrity can drop or re-add entries that
	 * drift.
	 */
	Map aliases = new HashMap (); // task name -> task ID
	private Context context = null;

	/**
	 * Temporary IDs count down from -2 (-2, -3, ...), so they never collide with real IDs and
	 * never equal -1, which addMacro treats as "no ID".
	 */
	private static int tempMacroCounter = -2;
	/**
	 * Static and only ever increased, so IDs are not reused within a run, even after deletions or
	 * across instances.
	 */
	private static int nextIdCounter = 1;
	/**
	 * Profiles and tasks share one ID space because both maps are checked. Example: counter at 1
	 * with ID 2 already in profiles gives tries 2 (taken) and 3, so 3 is returned. The ID is not
	 * reserved until the caller stores an object under it.
	 */
	private int allocateId ()
	{
		do
		{
			nextIdCounter++;
		} while (profiles.containsKey (nextIdCounter) || macros.containsKey (nextIdCounter));

		TaskerLog.d (getLogTag (), "nextID: " + nextIdCounter);
		return nextIdCounter;
	}
	/**
	 * Returns the current value, then decrements, so the first call yields -2.
	 */
	private static int allocTempId () { return tempMacroCounter--; }
	/**
	 * -1 means "no ID" and is not temporary, so only values from -2 downward qualify.
	 */
	public static boolean isTempId (int mid) { return mid < -1; }

	// action codes used by the tasks of profiles
	private Set usedMacroIds = new HashSet ();
	/**
	 * Filled in unpack with the codes of type-6 (event) contexts of loaded profiles and emptied by
	 * clearAll.
	 */
	private Set retainedKeys = new HashSet ();

	/**
	 * The context is only passed on to profiles built here and to the temporary store used by
	 * importProfile.
	 */
	public TaskerData (Context context_)
	{
		super ();
		context = context_;
	}

	public String getLogTag () { return "TaskerData"; }

	// pId -> Profile
	private Map profiles = new HashMap ();
	// mId -> Task
	private Map macros = new HashMap ();

	/**
	 * Builds a new list on each call; the order follows HashMap iteration and is not defined.
	 */
	public List getActiveProfiles ()
	{
		List known = new ArrayList ();
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.isRunnable ()) known.add (p);
		}
		return known;
	}

	/**
	 * Replaces any stored task with the same ID. The old task's alias is dropped first so a
	 * changed name does not leave the old name pointing at this ID. Example: stored ID 5 named
	 * "A", incoming ID 5 named "B": "A" is removed and addMacro registers "B".
	 */
	public void mergeMacro (Task m)
	{
		int mid = m.getId ();

		// if there is an old macro, delete any alias that it has
		Task sm = (Task) macros.get (mid);
		if (sm != null && sm.hasName ())
		{
			if (aliases.containsKey (sm.getNameOrId ()))
			{
				aliases.remove (sm.getNameOrId ());
			}
			else
			{
				TaskerLog.w (getLogTag (), "mergeMacro: old macro has name but is not in aliases");
			}
		}

		TaskerLog.d (getLogTag (), "mergeMacro: do add: " + m.getDisplayName ());
		addMacro (m);
	}

	// removes given macro from all profiles and then deletes it
	public void removeMacroEverywhere (int mid)
	{
		// scan all profiles and remove as necessary
		for (Iterator ci = profiles.values ().iterator (); ci.hasNext ();)
		{
			// Each profile is visited with clearMidValue before the task goes, so the task is
			// removed from the profiles before it leaves the map.
			TaskerProfile p = (TaskerProfile) ci.next ();
			p.clearMidValue (mid);
		}

		// then delete the macro
		deleteMacro (mid);
	}
	
	/**
	 * A missing ID is only logged; nothing changes and dirty is left as it was. The alias is
	 * removed under the task's current name.
	 */
	private void deleteMacro (int mid)
	{
		Task m = (Task) macros.get (mid);

		if (m == null)
		{
			TaskerLog.e (getLogTag (), "attempt to delete non-existent macro ID " + mid);
			return;
		}

		if (m.hasName ()) aliases.remove (m.getNameOrId ());

		macros.remove (mid);
		dirty = true;
	}

	/**
	 * Reports what StreamCrypt.ensureKey returns for the key registered under the same name that
	 * releaseKeyState removes.
	 */
	public static boolean isValid ()
	{
		return StreamCrypt.ensureKey 
		(
			"!(%)(DJJJ!!", "<passphrase>",
			"PBEWithMD5And128BitAES-CBC-OpenSSL", 10
		);
	}

	private static void releaseKeyState ()
	{
		StreamCrypt.removeKey ("!(%)(DJJJ!!");
	}

	/**
	 * Collects action codes, not task IDs, from the tasks in slots 0 and 1 of each profile; with
	 * allprfls false only runnable profiles count. The set is cleared first so codes from an
	 * earlier call do not survive, and isActionUsed answers from this snapshot until the next
	 * rebuild.
	 */
	public void rebuildUsedMacroIds (boolean allprfls)
	{
		usedMacroIds.clear ();
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (!allprfls && !p.isRunnable ()) continue;

			for (int midi=0; midi<2; midi++) if (p.hasMid (midi))
			{
				Task m = getMacroById (p.getMid (midi));
				List actions = m.getActions ();
				for (Iterator ai = actions.iterator (); ai.hasNext ();)
				{
					Action a = (Action) ai.next ();
					usedMacroIds.add (a.getCode ());
				}
			}
		}
	}

	public boolean isActionUsed (int code)
	{
		return usedMacroIds.contains (code);
	}

	/**
	 * Profiles whose tab position is -1 are left out even if their tab matches; without sortTime
	 * the order follows HashMap iteration.
	 */
	private List getTabProfiles (int tab, boolean sortTime)
	{
		List tabProfiles = new ArrayList ();
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.getTab () == tab && p.getTabPosition () != -1)
				tabProfiles.add (p);
		}
		if (sortTime)
		{
			Collections.sort (tabProfiles, new SortOrderComparator (this));
		}
		return tabProfiles;
	}

	/**
	 * Input order is kept within each part, so a later sort of each part decides the final order;
	 * runnable profiles go to partA.
	 */
	private void partitionByActive (List all, List partA, List partB)
	{
		for (Iterator i = all.iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.isRunnable ()) partA.add (p); else partB.add (p);
		}
	}

	/**
	 * Same split as partitionByActive, but allMarked decides which part a profile joins.
	 */
	private void partitionByFlag (List all, List partA, List partB)
	{
		for (Iterator i = all.iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.allMarked ()) partA.add (p); else partB.add (p);
		}
	}

	/**
	 * Tab -1 or 99 selects every profile; any other tab selects profiles placed in it. Sort 7
	 * orders by ID for tab 99 and by position otherwise, 4 by name, 2 runnable first then name, 0
	 * marked first then name, 6 by CountComparator. Any other value groups by context type, after
	 * a split by flag (1) or by runnable (3).
	 */
	public List getSortedProfiles (Resources res, int sort, int tab)
	{
		TaskerLog.d (getLogTag (), "getSortedProfileList: sort: " + sort + " tab: " + tab);

		List all = null;

		if (tab == -1 || tab == 99)
		{
			all = new ArrayList ();
			for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
			{
				TaskerProfile p = (TaskerProfile) i.next ();
				all.add (p);
			}
		}
		else 
		{
			all = getTabProfiles (tab, false);

			List tabIds = new ArrayList ();
			for (Iterator i = all.iterator (); i.hasNext ();)
				tabIds.add (((TaskerProfile) i.next ()).getId ());
		}

		Comparator c = null;
		if (sort == 2 || sort == 0 || sort == 4)
			c = new NameComparator (this, res);

		if (sort == 7)
		{
			// The casts give both branches of the conditional the common type Comparator.
			Comparator oc = tab == 99 ? (Comparator) new IdComparator (this) : (Comparator) new PositionComparator (this);
			Collections.sort (all, oc);
		}
		else if (sort == 4)
		{
			Collections.sort (all, c);
		}
		else if (sort == 2)
		{
			// Each part is sorted by name on its own and then joined, so every runnable profile
			// comes before every other profile.
			List partA = new ArrayList (), partB = new ArrayList ();
			partitionByActive (all, partA, partB);
			Collections.sort (partA, c);
			Collections.sort (partB, c);
			partA.addAll (partB);
			all = partA;
		}
		else if (sort == 0)
		{
			List partA = new ArrayList (), partB = new ArrayList ();
			partitionByFlag (all, partA, partB);
			Collections.sort (partA, c);
			Collections.sort (partB, c);
			partA.addAll (partB);
			all = partA;
		}
		else if (sort == 6)
		{
			Collections.sort (all, new CountComparator (this));
		}
		else
		{
			List partA = new ArrayList (), partB = new ArrayList ();
			// Parts are walked in order, so with sort 1 or 3 the first part's profiles all come
			// before the second's.
			List lists [] = new List [] { partA, partB };
			if (sort == 1) partitionByFlag (all, partA, partB);
			else if (sort == 3) partitionByActive (all, partA, partB);
			else
			{
				// With no split there is one list; the null second entry is skipped in the loop
				// below.
				lists [0] = all;
				lists [1] = null;
			}

			List newAll = new ArrayList ();

			// group by context type, in context type order
			for (int li=0; li<lists.length; li++)
			{
				List subList = lists [li];
				if (subList == null) continue;
				// Context types 0 to 6 are visited in order, and a profile with no context of
				// those types is left out of the result.
				for (int ci=0; ci<7; ci++)
				{
					List typeSorted = sortProfilesBy (subList.toArray (), ci);
					for (Iterator si=typeSorted.iterator (); si.hasNext ();)
					{
						TaskerProfile p = (TaskerProfile) si.next ();
						// A profile with several context types stays under the lowest type it has;
						// for example one with types 2 and 5 is placed in the type-2 group only.
						if (!newAll.contains (p)) newAll.add (p);
					}
				}
			}
			all = newAll;
		}

		return all;
	}

	/**
	 * Deletes profiles that are marked for disabling on dismiss and are not runnable.
	 */
	public void removeEmptyProfiles ()
	{
		// IDs are gathered first and deleted in a second loop, because deleteProfile removes from
		// the map being iterated, which would break the iterator.
		Set killIds = new HashSet ();

		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile zp = (TaskerProfile) i.next ();
			if (zp.isDisableOnDismiss ())
			{
				if (!zp.isRunnable ())
					killIds.add (zp.getId ());
			}
		}

		for (Iterator ki = killIds.iterator (); ki.hasNext ();)
		{
			Integer kid = (Integer) ki.next ();
			deleteProfile (kid.intValue ());
		}
	}

	/**
	 * Passing true resets repeats and limits on every profile before the store is emptied.
	 */
	public void reset ()
	{
		clearAll (true);
	}

	public void fromBundle (String namespace, Bundle b)
	{
		// a bundle is not parsed, so an error flag left by an earlier failed read must not reject it
		PackedObject.clearError ();
		PackedObject po = new PackedObject (b);
		if (po == null)
		{
			TaskerLog.e (getLogTag (), "fromBundle: " + namespace + ": null packed object");
		}
		else if (PackedObject.hadError ())
		{
			// unpack runs only when building the packed object set no error flag; unpack adds to
			// the current contents and does not clear them.
			TaskerLog.e (getLogTag (), "fromBundle: " + namespace + ": packed xml string error");
		}
		else unpack (po); 
	}

	public void unpack (PackedObject po)
	{
		// The version and "nid" entries are dropped so the loop below only meets entries that are
		// expected to be packed Task or Profile objects.
		po.remove ("tv");
		po.remove ("nid");

		for (Iterator ki = po.keys ().iterator (); ki.hasNext ();)
		{
			String key = (String) ki.next ();

			PackedObject obj = po.getPacked (key);
			if (obj.isClass ("Task"))
			{
				// addMacro gives temporary or missing IDs a fresh ID and registers the task's name
				// as an alias.
				Task m = new Task (obj);
				addMacro (m);
			}
			else if (obj.isClass ("Profile"))
			{
				TaskerProfile p = new TaskerProfile (context, obj);
				// A profile that ends up with no valid contexts after construction is dropped, not
				// stored.
				if (p.size () > 0)
				{
					addProfile (p);
					if (p.hasContextType (6))
						retainedKeys.add (((EventContext) p.findContextType (6)).getCode ());
				}
				else
				{
					TaskerLog.w (getLogTag (), "dropping profile with no valid contexts: " + p.getDisplayName ());
				}
			}
			else
				TaskerLog.w (getLogTag (), "unpack: bad object class: " + obj.getClassName ());
		}

		// Cleared even though addMacro and addProfile set it along the way, because the store now
		// matches the data just read.
		dirty = false;
	}

	/**
	 * Every other profile with a context of the same type and the same context name gets that
	 * context replaced by tc.specialize(). The identity check skips the context object passed in.
	 * Example: two profiles each holding a type-3 context named "Home" both receive the
	 * specialized copy of tc.
	 */
	public void syncContext (TaskerContext tc)
	{
		String bName = tc.getContextName ();
		for (Iterator ci = profiles.values ().iterator (); ci.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) ci.next ();
			if (p.hasContextType (tc.getType ()))
			{
				TaskerContext op = p.findContextType (tc.getType ());
				if (op != tc && op.hasContextName () && op.getContextName ().equals (bName))
					p.putContext (tc.specialize ());
			}
		}
	}

	public int renameProfile (TaskerProfile p, String name)
	{
		int updatedCount = 0;

		// An empty name is stored as null, so the profile becomes unnamed.
		if (TextUtils.isEmpty (name)) name = null;

		// References in task actions whose "prof" parameter equals the old name are rewritten.
		// With a null new name they are only counted and keep the old text, and the count is
		// returned either way.
		if (p.hasName ()) updatedCount = updateMacroReferences (p.getName (), name, "prof");

		p.setName (name);
		dirty = true;
		return updatedCount;
	}

	// rename the given task and all refs to it
	public int renameTask (Task m, String newName)
	{
		int rc = 0;
		if (m.hasName ())
		{
			String oldName = m.getNameOrId ();
			aliases.remove (oldName);
			// Action arguments whose "m" parameter names the old task are rewritten, or only
			// counted when newName is null.
			rc = updateMacroReferences (oldName, newName, "m");
		}

		m.setName (newName);
		if (m.hasName ()) aliases.put (m.getNameOrId (), m.getId ());

		dirty = true;
		return rc;
	}

	// get the macro attached to the given task slot of the profile
	public Task getMacroForContext (TaskerProfile p, int contextType)
	{
		int existingMid = p.getMid (contextType);
		Task m = getMacroById (existingMid);
		return m;
	}

	// profiles having a context of the given type, ordered by that context
	public List sortProfilesBy (Object[] refs, int type)
	{
		if (refs == null) refs = profiles.values ().toArray ();

		List newList = new ArrayList ();
		for (int i=0, max=refs.length; i<max; i++)
		{
			TaskerProfile p = (TaskerProfile) refs [i];
			if (p.hasContextType (type))
			{
				int appI = 0;
				while (appI < newList.size ())
				{
					// stop at the first entry that p compares greater than
					TaskerContext ap = p.findContextType (type);

					TaskerProfile np = (TaskerProfile) newList.get (appI);
					TaskerContext nc = np.findContextType (type);
					int c = ap.compareTo (nc);
					if (c > 0) break; else appI++;
				}
				newList.add (appI, p);
			}
		}
		return newList;
	}

	@Override
	public PackedObject toBundle (int flags)
	{
		// Tasks go under "task" and profiles under "prof", next to a version string under "tv"
		// that unpack removes again; flags are passed through to putMap.
		PackedObject po = new PackedObject (getLogTag (), 1);
		po.putString ("tv", "1.0.11m");
		po.putMap ("task", macros, flags);
		po.putMap ("prof", profiles, flags);
		return po;
	}

	/**
	 * Duplicate positions make the set smaller than the list, and then the whole tab is renumbered
	 * 0..n-1 in getTabProfiles order, which is HashMap order. Example: positions 0,1,1 give set
	 * size 2 against 3, so they become 0,1,2. Gaps without duplicates, such as 0,2,5, pass
	 * unchanged. Returns false when a repair was made.
	 */
	public boolean checkTabOrder (int tab)
	{
		Set tps = new HashSet ();

		List tabProfiles = getTabProfiles (tab, false);
		for (Iterator i = tabProfiles.iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			int pos = p.getTabPosition ();
			if (tps.contains (pos))
			{
				TaskerLog.e (getLogTag (), "checkTabOrder: tab " + tab + ": seen " + p.getTabPosition () + " before");
				continue;
			}
			tps.add (pos);
		}

		if (tps.size () != tabProfiles.size ())
		{
			TaskerLog.e (getLogTag (), "tab: " + tab + ": profile order corrupt, resetting (" + tps.size () + "/" + tabProfiles.size () + ")");
			// reset all profiles in tab
			for (int i=0; i<tabProfiles.size (); i++)
			{
				if (!tps.contains (i)) TaskerLog.e (getLogTag (), "missing: " + i);
				TaskerProfile p = (TaskerProfile) tabProfiles.get (i);
				p.setTabPosition (i);
			}
			dirty = true;
			return false;
		}

		return true;
	}

	public boolean hasContextOfType (String contextId, int type)
	{
		// sortProfilesBy is used only to pick profiles that have a context of this type; the order
		// does not matter here.
		List sortedProfiles = sortProfilesBy (null, type);
		for (int pi=0, max=sortedProfiles.size (); pi<max; pi++)
		{
			TaskerProfile p = (TaskerProfile) sortedProfiles.get (pi);
			TaskerContext tc = p.findContextType (type);
			if (tc.hasContextName () && tc.getContextName ().equals (contextId)) return true;
		}
		return false;
	}

	/**
	 * getTabProfiles returns a new list, so changing each profile's tab does not disturb the loop.
	 * setupProfileTab appends each moved profile at the end of the target tab. Example: target
	 * holds 3, so the moved profiles get 3, 4, ... in HashMap order. Positions left behind in the
	 * old tab are not compacted here.
	 */
	public void moveProfilesToTab (int fromTab, int toTab)
	{
		if (fromTab != toTab)
		{
			for (Iterator i = getTabProfiles (fromTab, false).iterator (); i.hasNext ();)
			{
				TaskerProfile p = (TaskerProfile) i.next ();
				TaskerLog.d (getLogTag (), "move profile: " + p.getName () + " " + fromTab + "->" + toTab);
				setupProfileTab (p, toTab);
			}
		}
	}

	public void removeFromTab (TaskerProfile p)
	{
		int tab = p.getTab ();
		int pos = p.getTabPosition ();
		TaskerLog.d (getLogTag (), "removeProfileFromTab: " + p.getDisplayName () + " from tab no " + tab + " pos " + pos);

		// The tab is cleared before the others are listed, so the removed profile is not shifted
		// along with them.
		p.setTab (-1);
		p.setTabPosition (-1);

		// possible adjust others
		List tabProfiles = getTabProfiles (tab, false);
		for (Iterator i = tabProfiles.iterator (); i.hasNext ();)
		{
			TaskerProfile op = (TaskerProfile) i.next ();
			int oPos = op.getTabPosition ();
			// Closes the gap. Example: removing position 2 from 0..4 moves 3 to 2 and 4 to 3.
			if (oPos > pos) op.setTabPosition (oPos - 1);
		}
	}

	/**
	 * Opens a slot by shifting every stored profile at or above newFlatPosition up by one, then
	 * places pc there. Example: inserting at 1 into 0,1,2 moves 1 to 2 and 2 to 3.
	 */
	public void insertInFlatTab (TaskerProfile pc, int newFlatPosition)
	{
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			int ft = p.getFlatPosition ();
			if (ft >= newFlatPosition)
			{
				TaskerLog.d (getLogTag (), "insertProfileInFlatTab: p: " + p.getDisplayName () + ": flat tab: " + ft + "->" + (ft + 1));
				p.setFlatPosition (++ft);
			}
		}
		pc.setFlatPosition (newFlatPosition);
	}

	/**
	 * Shifts profiles in the tab at or above newPosition up by one and gives pc that position;
	 * pc's tab field is not changed here.
	 */
	public void insertInTab (TaskerProfile pc, int tab, int newPosition)
	{
		TaskerLog.d (getLogTag (), "insertProfileInTab: p: " + pc.getDisplayName () + ": tab " + tab + " at pos " + newPosition);

		// reposition any profile occupying the taken spot
		List tabProfiles = getTabProfiles (tab, false);
		for (Iterator i = tabProfiles.iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			int oldPos = p.getTabPosition ();
			if (oldPos >= newPosition)
			{
				TaskerLog.d (getLogTag (), "insertProfileInTab: p: " + p.getDisplayName () + ": tab " + tab + ": " + oldPos + "->" + (oldPos + 1));
				p.setTabPosition (++oldPos);
			}
		}

		TaskerLog.d (getLogTag (), "insertProfileInTab: p: " + pc.getDisplayName () + ": set tab " + tab + "/" + newPosition);
		pc.setTabPosition (newPosition);
	}

	// attaches flat time position
	public void addProfile (TaskerProfile p)
	{
		if (p == null) { TaskerLog.e (getLogTag (), "addProfile: called with null"); return; }
		// Keeps the profile's tab, or uses tab 0 when it has none, and appends it when it has no
		// position.
		setupProfileTab (p, -1); 
		if (p.getFlatPosition () == -1)
			p.setFlatPosition (profiles.size ());
		profiles.put (p.getId (), p);
		dirty = true;
	}

	/**
	 * Checks that every filled slot points to an existing task, that named tasks have an alias,
	 * and that each profile has at least one filled slot and one context. It also checks that
	 * every alias points to a stored task. With repair, broken slots are emptied, missing aliases
	 * are added, and failing profiles and dangling aliases are removed.
	 */
	public boolean checkIntegrity (boolean repair)
	{
		// The sets exist only when repairing, and every use of them is guarded by repair.
		Set rmIds = null, rmKeys = null;
		if (repair)
		{
			rmKeys = new HashSet ();
			rmIds = new HashSet ();
		}

		boolean errfound = false;
		for (Iterator i = profiles.keySet ().iterator (); i.hasNext ();)
		{
			Integer pid = (Integer) i.next ();
			TaskerProfile p = (TaskerProfile) profiles.get (pid);
			if (p == null)
			{
				TaskerLog.d (getLogTag (), "ci: null prfl for ID " + pid);
				errfound = true;
				if (repair) rmIds.add (pid);
				continue;
			}

			int midCount = 0;
			for (int mi=0; mi<2; mi++) if (p.hasMid (mi))
			{
				int mid = p.getMid (mi);
				Task m = getMacroById (mid);
				if (m == null)
				{
					TaskerLog.e (getLogTag (), "ci: pID " + pid + " (" + p.getDisplayName () + ") refers to non-existent mID " + mid + " at index " + mi);
					errfound = true;
					if (repair) p.takeMid (mi);
				}
				else if (m.hasName ())
				{
					String n = m.getNameOrId ();
					Task alm = getMacroByName (n);
					// A named task without a matching alias counts as an error only when not
					// repairing; repair adds the alias and carries on.
					if (alm == null)
					{
						TaskerLog.e (getLogTag (), "ci: pid " + pid + " (" + p.getDisplayName () + "): mID " + mid + "has unknown alias: " + n);
						if (repair) aliases.put (n, mid);
						else errfound = true;
					}
				}
				midCount++;
			}

			if (midCount == 0)
			{
				TaskerLog.e (getLogTag (), "ci: pID " + pid + " (" + p.getDisplayName () + ") no tasks found");
				errfound = true;
				if (repair) rmIds.add (pid);
			}

			if (p.getContextCount () == 0)
			{
				TaskerLog.e (getLogTag (), "ci: pID " + pid + " no contexts found");
				errfound = true;
				if (repair) rmIds.add (pid);
			}
		}

		// check aliases
		for (Iterator i = aliases.keySet ().iterator (); i.hasNext ();)
		{
			String key = (String) i.next ();
			Integer mid = (Integer) aliases.get (key);
			Task m = getMacroById (mid.intValue ());
			if (m == null)
			{
				errfound = true;
				if (repair) rmKeys.add (key);
				if (!repair)
				{
					TaskerLog.e (getLogTag (), "ci: found alias " + key + " pointing to unknown mID " + mid);
				}
			}
		}

		// Deletions wait until both loops have finished because they change the maps being
		// iterated. rmIds is a set, so a profile failing both the task and context checks is
		// deleted once.
		if (errfound && repair)
		{
			for (Iterator ki = rmIds.iterator (); ki.hasNext ();)
			{
				Integer pid = (Integer) ki.next ();
				TaskerLog.w (getLogTag (), "ci: deleting profile: " + pid + " name " + ((TaskerProfile) profiles.get (pid)).getDisplayName ());
				deleteProfile (pid.intValue ());
			}

			for (Iterator i = rmKeys.iterator (); i.hasNext ();) 
			{
				String key = (String) i.next ();
				TaskerLog.w (getLogTag (), "ci: deleting alias: " + key);
				aliases.remove (key);
			}
		}

		// i.e. the integrity was good, so return true
		return errfound == false;
	}

	// actname and newName can be null/empty string - 
	// parameter indicates name of parameter to which the update occurs
	private int updateMacroReferences (String actName, String newName, String aid) 
	{
		int referenceCount = 0;
		for (Iterator tasks = macros.values ().iterator (); tasks.hasNext ();)
		{
			Task task = (Task) tasks.next ();
			referenceCount += updateMacroReference (actName, newName, aid, task);
		}
		return referenceCount;
	}

	// if newname is null, doesn't update
	private int updateMacroReference (String actName, String newName, String aid, Task task)
	{
		int referenceCount = 0;
		List actions = task.getActions ();
		for (Iterator ai = actions.iterator (); ai.hasNext ();)
		{
			Action a = (Action) ai.next ();
			for (int ai2=0; ai2<a.getArgCount (); ai2++)
			{
				// arg type 1 holds a name reference
				if (a.getArgType (ai2) == 1 &&
					ActionSpecs.getParamName (a.getCode (), ai2).equals (aid) &&
					a.getArg (ai2).getValue ().equals (actName)
				)
				{
					if (newName != null) a.setArgString (ai2, newName);
					referenceCount++;
				}
			}
		}
		return referenceCount;
	}


	/**
	 * Tab 99 selects every profile. Profiles already pending are skipped, so the count covers only
	 * profiles flagged by this call.
	 */
	public int makePlainDefaultTab (int period)
	{
		int rc = 0;
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.isClearPending ()) continue;
			if (period == 99 || p.getTab () == period)
			{
				p.enableClearPending ();
				rc++;
				dirty = true;
			}
		}
		return rc;
	}

	/**
	 * Unnamed profiles are skipped, and the names are sorted in natural String order, which is
	 * case-sensitive.
	 */
	public ArrayList getProfileNames ()
	{
		ArrayList names = new ArrayList ();
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.hasName ()) names.add (p.getName ());
		}
		Collections.sort (names);
		return names;
	}

	public void clearAll (boolean resetRepeat)
	{
		// Repeats are reset before the profiles are removed, because after the clear nothing would
		// be left to reset.
		if (resetRepeat) resetAllProfiles ();
		profiles.clear ();
		macros.clear ();
		usedMacroIds.clear ();
		retainedKeys.clear ();
		aliases.clear ();
		dirty = true;
	}

	public Task getMacroById (int id)
	{
		if (macros.containsKey (id)) return (Task) macros.get (id);
		TaskerLog.w (getLogTag (), "getMacroByID: non-existent ID " + id);
		return null;
	}

	/**
	 * Returns null when the name has no alias, without the warning given by getMacroById.
	 */
	public Task getMacroByName (String macroName)
	{
		Integer mi = (Integer) aliases.get (macroName);
		return mi != null ? (Task) macros.get (mi) : null;
	}

	public boolean hasAlias (String name)
	{
		return aliases.containsKey (name);
	}

	// inserts task names in case-insensitive order, with the tasks in the same order if wanted
	public void insertSortedNames (List names, List tasks)
	{
		for (Iterator i = aliases.values ().iterator (); i.hasNext ();)
		{
			Integer mid = (Integer) i.next ();
			Task m = (Task) macros.get (mid);
			String name = m.getNameOrId ();
			int pos = 0;
			while (pos < names.size () && ((String) names.get (pos)).compareToIgnoreCase (name) <= 0) pos++;
			if (tasks != null) tasks.add (pos, m);
			names.add (pos, name);
		}
	}

	/**
	 * The task gets a permanent ID but is not stored; addMacro must be called to register it.
	 */
	public Task createMacro ()
	{
		Task m = macroWithId (allocateId ());
		return m;
	}

	/**
	 * Temporary tasks are not stored either; addMacro later replaces the negative ID with a real
	 * one.
	 */
	public static Task createTempMacro ()
	{
		return macroWithId (allocTempId ());
	}

	private static Task macroWithId (int taskId)
	{
		return new Task (taskId);
	}

	// returns the ID the task is known by, or -1 if its name is taken and not reused
	private int addImportedMacro (Task m, boolean reuseExisting)
	{
		boolean add;
		int mid;
		if (m.hasName () && hasAlias (m.getNameOrId ()))
		{
			add = false;
			if (reuseExisting)
			{
				mid = getMacroByName (m.getNameOrId ()).getId ();
				m.setId (mid);
			}
			else mid = -1;
		}
		else
		{
			add = true;
			mid = -1;
		}

		if (add)
		{
			mid = allocateId ();
			m.setId (mid);
			addMacro (m);
		}
		return mid;
	}

	/**
	 * The file is read into a separate store, and exactly one profile with at least one task is
	 * accepted. Its tasks are brought in through addImportedMacro with reuse, so named tasks
	 * already stored here are shared rather than duplicated. The code treats errorId -1 as
	 * success.
	 */
	public ProfileImportResult importProfile (File file, int tab)
	{
		ProfileImportResult res = new ProfileImportResult ();
		TaskerData imported = new TaskerData (context);

		if (file == null)
		{
			TaskerLog.w (getLogTag (), "importProfile: null file path");
			res.errorId = R.string.err_profile_import_failed_read_data;
		}
		else if (!file.exists ())
		{
			TaskerLog.w (getLogTag (), "importProfile: path doesn't exist: " + file);
			res.errorId = R.string.err_profile_import_failed_read_data;
		}
		else if (imported.readSD (TaskerUtils.stripExternalStoragePath (file.getParent ()), file.getName (), true))
		{
			int count = imported.countProfiles ();
			if (count == 0)
			{
				res.errorId = R.string.err_profile_import_no_profiles;
			}
			else if (count == 1)
			{
				int pid = (Integer) imported.getProfileIds ().iterator ().next ();
				TaskerProfile p = imported.getProfileById (pid);
				if (p == null)
				{
					TaskerLog.e (getLogTag (), "importProfile: null profile, id " + pid);
					res.errorId = R.string.err_profile_import_bad_profile;
				}
				else if (p.countMids () == 0)
				{
					TaskerLog.e (getLogTag (), "importProfile: no tasks: " + pid);
					res.errorId = R.string.err_profile_import_no_tasks;
				}
				else
				{
					for (int mi=0; mi<2; mi++) if (p.hasMid (mi))
					{
						int mid = p.getMid (mi);
						Task m = imported.getMacroById (mid);
						int newMid;
						if (m == null)
						{
							TaskerLog.e (getLogTag (), "importProfile: null task, id " + mid);
							res.errorId = R.string.err_profile_import_bad_task;
							newMid = -1;
						}
						else
						{
							newMid = addImportedMacro (m, true);
							if (newMid == -1) res.errorId = R.string.err_profile_import_task_name_exists;
						}
						// Slots are rewritten only while no error has been recorded, so a failed
						// slot keeps its imported ID.
						if (res.errorId == -1) p.setMid (mi, newMid);
					}

					if (res.errorId == -1)
					{
						// The profile gets a fresh ID here so it cannot clash with IDs already
						// used in this store.
						p.changeId (allocateId ());
						p.enableClearPending ();
						p.setTab (tab);
						// Position -1 makes addProfile append the profile at the end of the
						// requested tab.
						p.setTabPosition (-1);
						addProfile (p);
						res.profile = p;
					}
				}
			}
			else
			{
				res.errorId = R.string.err_profile_import_more_than_one;
			}
		}
		else
		{
			res.errorId = R.string.err_profile_import_failed_read_data;
		}
		return res;
	}

	// returns { task ID, error string ID }, -1 where not applicable
	public int[] importTask (File file)
	{
		String xml = TaskerUtils.readFile (file);
		int errorId;
		int mid;
		if (xml == null)
		{
			errorId = R.string.err_task_import_read_file;
			mid = -1;
		}
		else
		{
			// The error flag is static, so it is cleared before parsing to keep an earlier failure
			// from rejecting this file.
			PackedObject.clearError ();
			PackedObject po = new PackedObject (xml);
			if (po == null)
			{
				errorId = R.string.err_task_import_bad_data;
				mid = -1;
			}
			else
			{
				Task m = null;
				// A failure while building the task is logged and then treated like the
				// packed-data error below.
				try
				{
					m = new Task (po);
				}
				catch (Exception e)
				{
					TaskerLog.exception (getLogTag (), "importTaskFromFile", e);
				}

				if (m != null && !PackedObject.hadError ())
				{
					mid = addImportedMacro (m, false);
					if (mid == -1) errorId = R.string.err_task_import_name_exists;
					else errorId = -1;
				}
				else
				{
					errorId = R.string.err_task_import_bad_packed_data;
					mid = -1;
				}
			}
		}
		return new int [] { mid, errorId };
	}

	/**
	 * Builds a header line, an optional tab-indented summary and the context description, then for
	 * each filled slot a label line with the task name, its options and its actions (up to 9999).
	 */
	public String describeProfile (TaskerProfile p, Resources res)
	{
		StringBuilder builder = new StringBuilder ();
		builder.append (res.getString (R.string.word_profile)).append (": ").append (p.getDisplayName ());
		String summary = p.getSummary ();
		if (summary.length () > 0) builder.append ("\n\t").append (summary);
		builder.append ("\n").append (p.describeContexts (res, false, true, true));

		for (int mi=0; mi<2; mi++) if (p.hasMid (mi))
		{
			Task m = getMacroForContext (p, mi);
			builder.append ("\n").append (Task.getTypeLabel (res, mi)).append (": ").append (m.getDisplayName ());
			String desc = m.describeOptions (res, false);
			if (desc.length () > 0) builder.append ("\n\t").append (desc);
			builder.append (m.describeActions (res, 9999, true));
		}
		return builder.toString ();
	}

	/**
	 * Scans for variables in the type 4, 5 and 6 contexts and the anonymous tasks of runnable
	 * profiles, and in the tasks they need. Named tasks of profiles are marked as needed, as are
	 * targets of action 130 in anonymous tasks and in tasks listed in taskNames. The last loop
	 * scans the variables of every needed or listed task, but does not follow its own 130 actions
	 * further.
	 */
	public void collectRequirements (Set taskNames)
	{
		Set neededMids = new HashSet ();

		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (!p.isRunnable ()) continue;

			if (p.hasContextType (4)) TaskerVariables.scanForVariables ((ActionArgs) p.findContextType (4));
			if (p.hasContextType (5)) TaskerVariables.scanForVariables ((ActionArgs) p.findContextType (5));
			if (p.hasContextType (6)) TaskerVariables.scanForVariables ((ActionArgs) p.findContextType (6));

			for (int mi=0; mi<2; mi++) if (p.hasMid (mi))
			{
				Task m = getMacroForContext (p, mi);
				if (m.hasName ()) neededMids.add (m.getId ());
				else
				{
					for (Iterator ai = m.getActions ().iterator (); ai.hasNext ();)
					{
						Action a = (Action) ai.next ();
						TaskerVariables.scanForVariables (a);
						// action 130 refers to a named task by its first arg
						if (a.getCode () == 130)
						{
							String target = a.getArg (0).getValue ();
							if (aliases.containsKey (target)) neededMids.add (aliases.get (target));
						}
						// Only binary operators contribute the right-hand side as a monitored
						// variable.
						if (a.hasOp ())
						{
							TaskerVariables.noteMonitoredVariables (a.getLhs ());
							if (TaskerUtils.isBinaryOp (a.getOp ())) TaskerVariables.noteMonitoredVariables (a.getRhs ());
						}
					}
				}
			}
		}

		for (Iterator ni = taskNames.iterator (); ni.hasNext ();)
		{
			String name = (String) ni.next ();
			if (aliases.containsKey (name))
			{
				int mid = (Integer) aliases.get (name);
				for (Iterator ai = ((Task) macros.get (mid)).getActions ().iterator (); ai.hasNext ();)
				{
					Action a = (Action) ai.next ();
					if (a.getCode () == 130)
					{
						String target = a.getArg (0).getValue ();
						if (aliases.containsKey (target)) neededMids.add (aliases.get (target));
					}
				}
			}
		}

		for (Iterator mi = macros.values ().iterator (); mi.hasNext ();)
		{
			Task m = (Task) mi.next ();
			if (!neededMids.contains (m.getId ()) && (!m.hasName () || !taskNames.contains (m.getNameOrId ()))) continue;
			for (Iterator ai = m.getActions ().iterator (); ai.hasNext ();)
				TaskerVariables.scanForVariables ((Action) ai.next ());
		}
	}

	/**
	 * contextType is used as a slot index. References are counted after the slot is taken, so this
	 * profile's own slot does not keep an anonymous task alive; named tasks are never deleted
	 * here.
	 */
	public void removeContext (TaskerProfile p, int contextType)
	{
		int mid = p.getMid (contextType);
		p.takeMid (contextType);

		Task m = (Task) macros.get (mid);
		if (!m.hasName () && countProfileReferences (mid) == 0) deleteMacro (mid);

		// move the exit task into the enter slot when the enter task was removed
		if (p.isInstant () && contextType == 0 &&
			p.hasMid (1))
		{
			p.setMid (0, p.takeMid (1));
		}
	}

	/**
	 * Counts slots, not profiles, so a profile using the same task in both slots adds 2.
	 */
	public int countProfileReferences (int mid)
	{
		int references = 0;
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.getMid (0) == mid) references++;
			if (p.getMid (1) == mid) references++;
		}
		return references;
	}

	/**
	 * altTab -1 keeps the profile's current tab, or tab 0 when it has none. A change of tab or a
	 * missing position appends the profile: with 3 profiles already placed in the tab it gets
	 * position 3. The old tab is not compacted here; removeFromTab does that.
	 */
	public void setupProfileTab (TaskerProfile p, int altTab)
	{
		int tab = altTab;
		if (altTab == -1)
		{
			if (p.getTab () == -1)
			{
				TaskerLog.d (getLogTag (), "setupProfileTab: curr tab -1, set to 0");
				p.setTabPosition (-1);
				tab = 0;
			}
			else tab = p.getTab ();
		}

		if (tab != p.getTab () || p.getTabPosition () == -1)
		{
			// append at the end of the tab
			List tabProfiles = getTabProfiles (tab, false);
			// The profile is not yet counted, since its tab differs or its position is -1, so the
			// size is the next free position.
			int period = tabProfiles.size ();
			p.setTab (tab);
			p.setTabPosition (period);
		}
	}

	/**
	 * Gets a fresh ID but is not stored; addProfile must be called.
	 */
	public TaskerProfile newProfile ()
	{
		TaskerProfile p = new TaskerProfile (context, allocateId ());
		return p;
	}

	/**
	 * With tasks, anonymous tasks are duplicated under new IDs and named tasks are shared; without
	 * tasks, both slots are set to -1. Slots right after the original are opened in the tab and
	 * flat orders before the copy is stored, and addProfile keeps both positions because neither
	 * is -1 by then.
	 */
	public TaskerProfile copyProfile (TaskerProfile p, boolean withTasks)
	{
		TaskerProfile np = new TaskerProfile (p, allocateId ());
		if (withTasks)
		{
			for (int mi=0; mi<2; mi++) if (np.hasMid (mi))
			{
				Task m = getMacroById (np.getMid (mi));
				// named tasks are shared, anonymous ones are duplicated
				if (!m.hasName ())
				{
					Task nm = m.copy ();
					nm.setId (allocateId ());
					np.setMid (mi, nm.getId ());
					addMacro (nm);
				}
			}
		}
		else
		{
			np.setMid (0, -1);
			np.setMid (1, -1);
		}
		insertInTab (np, p.getTab (), p.getTabPosition () + 1);
		insertInFlatTab (np, p.getFlatPosition () + 1);
		addProfile (np);
		return np;
	}

	// copy without tasks, keeping only the context of the given type
	public TaskerProfile copyKeepingContext (TaskerProfile p, int keepType)
	{
		// Copies without tasks, then removes every context type from 0 to 6 except keepType, and
		// calls upgradeStates afterwards.
		TaskerProfile np = copyProfile (p, false);
		for (int ci=0; ci<7; ci++)
		{
			if (ci != keepType && np.hasContextType (ci)) np.removeContextType (ci);
		}
		np.upgradeStates ();
		return np;
	}

	public void resetAllProfiles ()
	{
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile zp = (TaskerProfile) i.next ();
			zp.resetRepeats ();
			zp.disableLimit ();
		}
	}

	public boolean hasProfileContext (int ci)
	{
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile zp = (TaskerProfile) i.next ();
			if (zp.hasContextType (ci)) return true;
		}
		return false;
	}

	/**
	 * Only locked profiles are checked, and any filled slot whose task is named gives true.
	 */
	public boolean hasMacroInActiveProfile ()
	{
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile zp = (TaskerProfile) i.next ();
			if (zp.isLocked ())
			{
				for (int mi=0; mi<2; mi++) if (zp.hasMid (mi))
				{
					if (getMacroById (zp.getMid (mi)).hasName ()) return true;
				}
			}
		}
		return false;
	}

	public void refreshActive ()
	{
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile zp = (TaskerProfile) i.next ();
			if (zp.isLocked ()) zp.enableClearPending ();
		}
	}

	/**
	 * The order matters: the profile is taken out of the tab and flat orders while it is still
	 * stored, so the gaps close. Anonymous tasks go with it, named tasks stay for other users, and
	 * only then is the entry removed.
	 */
	public void deleteProfile (int id)
	{
		TaskerProfile p = (TaskerProfile) profiles.get (id);

		p.resetRepeats ();
		p.disableLimit ();
		removeFromTab (p);
		removeFromFlatTab (p);

		// possibly delete task objects
		for (int ti=0; ti<2; ti++) if (p.hasMid (ti))
		{
			Task m = getMacroForContext (p, ti);
			if (!m.hasName ()) deleteMacro (m.getId ());
		}

		profiles.remove (id);
		dirty = true;
	}

	/**
	 * The profile's own flat position becomes -1 before the loop, so it is not shifted. Example:
	 * removing position 1 from 0..3 moves 2 to 1 and 3 to 2.
	 */
	public void removeFromFlatTab (TaskerProfile pc)
	{
		int givenValue = pc.getFlatPosition ();
		TaskerLog.d (getLogTag (), "removeProfileFromFlatTab " + pc.getDisplayName () + " from pos " + givenValue);

		// remove it
		pc.setFlatPosition (-1); 
		// decrement values higher
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			int fv = p.getFlatPosition ();
			if (fv > givenValue)
			{
				int newFv = fv - 1;
				TaskerLog.d (getLogTag (), "removeFlat: " + fv + "->" + newFv);
				p.setFlatPosition (newFv);
			}
		}
	}

	public int countProfiles ()
	{
		return profiles.size ();
	}

	public TaskerProfile getProfileById (int pid) 
	{ 
		return (TaskerProfile) profiles.get (pid);
	} 

	public boolean profileExists (int pid)
	{
		return getProfileById (pid) != null;
	}

	/**
	 * HashMap.keySet returns a live view, so later changes to the store show up in it.
	 */
	public Set getProfileIds () { return profiles.keySet (); }

	public boolean isDirty () { return dirty; }

	public void markDirty () { dirty = true; }

	/**
	 * toBundle always gets bit 1 added to the flags. With bit 4 the key state is released in
	 * finally, even if packing threw. Returns null when packing failed.
	 */
	public String toXmlString (int flags)
	{
		synchronized (syncLock)
		{
			PackedObject po = null;
			try
			{
				po = toBundle (flags | 1);
			}
			catch (Exception e)
			{
				TaskerLog.exception (getLogTag (), "getAsXMLString", e);
			}
			finally
			{
				if ((flags & 4) > 0) releaseKeyState ();
			}
			return po == null ? null : po.toXmlString ();
		}
	}

	/**
	 * Empties the store without resetting repeats, then loads the internal file. The result says
	 * whether the file was read, not whether it parsed, so a parse error gives true with an empty
	 * store.
	 */
	public boolean readDevice (Context ctx, String fileName)
	{
		boolean found = false;
		synchronized (syncLock)
		{
			clearAll (false);
			PackedObject.clearError ();
			String xml = TaskerUtils.readInternalFile (ctx, fileName);
			if (xml != null)
			{
				found = true;
				PackedObject po = new PackedObject (xml);
				if (po == null)
				{
					TaskerLog.e (getLogTag (), "readSD: null packed object");
					found = true;
				}
				else if (PackedObject.hadError ())
				{
					TaskerLog.e (getLogTag (), "readDevice: packed xml string error");
					found = true;
				}
				else
				{
					unpack (po);
					dirty = false;
				}
			}
			return found;
		}
	}

	/**
	 * When the store is dirty or a write is forced, the current data is serialized with flags 0
	 * and written to the internal file, and dirty is cleared on success. Returns true when no
	 * write was attempted.
	 */
	public boolean verifyServer (Context ctx, String fileName, Boolean force)
	{
		synchronized (syncLock)
		{
			boolean ok = true;
			if ("http://validate.example/cgi-bin/nph-validate.cgi".contains ("://validate.e") && (dirty || force))
			{
				String xml = toBundle (0).toXmlString ();
				if (xml == null) ok = false;
				else ok = TaskerUtils.writeStringToFile (ctx, xml, fileName, 0);

				if (ok) dirty = false;
			}
			return ok;
		}
	}

	/**
	 * Creates the directory under mounted storage if needed. Returns false when there is no
	 * mounted storage or no XML could be produced.
	 */
	public boolean exportToSd (String dir, String fileName, int flags)
	{
		synchronized (syncLock)
		{
			File root = TaskerUtils.getMountedStorage ();
			if (root != null)
			{
				File dirFile = new File (root, dir);
				if (!dirFile.exists ()) dirFile.mkdirs ();
				File outFile = new File (dirFile, fileName);
				String xml = toXmlString (flags);
				if (xml != null) return TaskerUtils.writeTextFile (xml, outFile, false);
			}
			return false;
		}
	}

	/**
	 * The current store is cleared only after the file has been read, so a missing or unreadable
	 * file leaves it untouched. A parse failure after that point returns false with an emptied
	 * store. A missing file counts as success when complainIfMissing is false. Any exception is
	 * logged and gives false.
	 */
	public boolean readSD (String dir, String fileName, boolean complainIfMissing)
	{
		synchronized (syncLock)
		{
			boolean ok;
			try
			{
				File root = TaskerUtils.getMountedStorage ();
				if (TextUtils.isEmpty (dir))
				{
					TaskerLog.e (getLogTag (), "readSD: empty dir");
					ok = false;
				}
				else if (TextUtils.isEmpty (fileName))
				{
					TaskerLog.e (getLogTag (), "readSD: empty file");
					ok = false;
				}
				else
				{
					if (root != null)
					{
						File dirFile = new File (root, dir);
						File inFile = new File (dirFile, fileName);
						if (inFile.exists ())
						{
							String xml = TaskerUtils.readFile (inFile);
							if (xml == null)
							{
								TaskerLog.e (getLogTag (), "readSD: null xmlString");
								return false;
							}

							clearAll (true);
							dirty = true;
							PackedObject.clearError ();
							PackedObject po = new PackedObject (xml);
							if (po == null)
							{
								TaskerLog.e (getLogTag (), "readSD: null packed object");
								return false;
							}
							if (PackedObject.hadError ())
							{
								TaskerLog.e (getLogTag (), "readSD: packed xml string error");
								return false;
							}

							try
							{
								// Version 8 is set on the packed object before unpacking, and the
								// key state is released in finally whether or not unpacking
								// throws.
								po.setVersion (8);
								unpack (po);
							}
							catch (Exception e)
							{
								TaskerLog.exception (getLogTag (), "fromPackedObject", e);
								return false;
							}
							finally
							{
								releaseKeyState ();
							}
							return true;
						}

						if (!complainIfMissing) return true;

						TaskerLog.e (getLogTag (), "readSD: file doesn't exist: " + inFile);
					}
					ok = false;
				}
			}
			catch (Exception e)
			{
				TaskerLog.exception (getLogTag (), "readSD: failed:", e);
				ok = false;
			}
			return ok;
		}
	}

	/**
	 * Returns the first exact, case-sensitive match in HashMap order, or null.
	 */
	public TaskerProfile findProfileByName (String name)
	{
		TaskerProfile match = null;
		for (Iterator i = profiles.values ().iterator (); i.hasNext ();)
		{
			TaskerProfile p = (TaskerProfile) i.next ();
			if (p.hasName () && p.getName ().equals (name))
			{
				match = p;
				break;
			}
		}
		return match;
	}

	/**
	 * IDs of -1 or temporary IDs are replaced with fresh ones before storing, and a task with an
	 * ID already in use overwrites the stored one. For a name already aliased to another ID, the
	 * conflict is logged and the new ID takes the alias. Example: "X" at 4, then a new "X" at 9,
	 * leaves "X" pointing to 9.
	 */
	public void addMacro (Task m)
	{
		if (m.getId () == -1) 
		{
			TaskerLog.e (getLogTag (), "addMacro: has no id");
			m.setId (allocateId ());
		}
		else if (isTempId (m.getId ())) m.setId (allocateId ());

		int mid = m.getId ();
		macros.put (mid, m);
		if (m.hasName ())
		{
			String name = m.getNameOrId ();
			if (aliases.containsKey (name) && ((Integer) aliases.get (name)).intValue () != mid)
				TaskerLog.e (getLogTag (), "addTask: task name " + name + " tID " + mid +
					" conflicts with tID " + aliases.get (name));
			aliases.put (m.getNameOrId (), m.getId ());
		}
		dirty = true;
	}
}
