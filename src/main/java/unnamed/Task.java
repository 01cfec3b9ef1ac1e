/*
 * Holds one task: its settings, an ordered list of actions, an optional timer and icon, and a run
 * cursor. Callers move the cursor with advance, stepBack and setCurrentIndex, and it drives
 * getCurrentAction, getNextActionId and isFinished. A task is finished once the cursor reaches the
 * action count. Tasks are saved with toBundle and restored by the PackedObject constructor, and
 * copy relies on the two matching. Labels and descriptions come from Resources string arrays
 * indexed by the stored int settings.
 */
package unnamed;

import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

/**
 * A task is an ordered action list plus settings and a run cursor (currentIndex). Settings left at
 * their defaults are omitted by toBundle and restored from the bundle constructor's fallbacks, so
 * the two sets of defaults must agree.
 */
public class Task implements BundleSource {
	/**
	 * Returned by getTypeName and used by toBundle as the bundle's type name.
	 */
	private static final String NAME = "Task";

	/**
	 * The default handle type. toBundle writes "handle" only when the value is not 0, which is
	 * this constant.
	 */
	public static final int IGNORE = 0;

	private int id;
	private int repeatType;
	private int priority;
	private String name;
	private String label;
	private int timeout;
	private int defaultValue;
	private int handleType;
	private String backTarget;
	private boolean stayAwake;
	/**
	 * Zero means not started, so getElapsedSeconds reports 0 until setStartTime gives a time. It
	 * is never written to the bundle, so copies and loaded tasks start at 0.
	 */
	private long startTime;
	private AppIconArg icon;
	/**
	 * A bit set. setFlag, clearFlag and hasFlag each work on single bits such as FLAG_DONE.
	 */
	private int flags;

	public static final int FLAG_DONE = 2;
	
	/**
	 * A raw list that holds Action objects. getAction, filterActions and getActionLabels cast each
	 * element, so anything else added through getActions fails there with a ClassCastException.
	 */
	List actions = new ArrayList();
	/**
	 * The index of the next action to run. Any value at or past the action count means finished.
	 * stepBack can make it negative, which getCurrentAction logs and treats as no action. The
	 * bundle constructor does not read it, so a loaded task starts at 0.
	 */
	private int currentIndex;
	/**
	 * Null means no timer, and in that case toBundle leaves out "tmr".
	 */
	private TaskTimer timer;
	
	public static final int REPEAT_UNTILCANCEL = 0;
	
	/**
	 * These defaults (priority 5, timeout 30, default -1) must match the fallbacks in the bundle
	 * constructor and the skip tests in toBundle.
	 */
	public Task(int newId) {
		repeatType = REPEAT_UNTILCANCEL;
		id = newId;
		priority = 5;
		timeout = 30;
		defaultValue = -1;
		handleType = IGNORE;
		name = null;
		label = null;
		timer = null;		
		stayAwake = false;		
		flags = 0;
		backTarget = null;
		startTime = 0;
		// Both constructors leave icon non-null, and toBundle needs that when it calls
		// isDefaultIcon.
		icon = new AppIconArg();
	}
	
	/**
	 * A setting missing from the bundle falls back to the value the id constructor sets, which is
	 * what lets toBundle leave defaults out.
	 */
	public Task(PackedObject tb) {
		int i;
		startTime = 0;
		
		id = tb.getIntOrDefault("id"); 
		repeatType = tb.getInt("rty", REPEAT_UNTILCANCEL);
		priority = tb.getInt("pri", 5);
		name = tb.getString("nme");
		label = tb.getString("lbl");
		timeout = tb.getInt("timeout", 30);
		defaultValue = tb.getInt("default", -1);
		handleType = tb.getInt("handle", IGNORE);
		stayAwake = tb.getBooleanOr("stayawake", false);
		backTarget = tb.getString("back");
		
		// Without the key, flags keeps its initial value 0.
		if (tb.containsKey("flags"))
			flags = tb.getIntOrDefault("flags");
		
		// "tmr" and "icn" hold nested bundles, which the TaskTimer and AppIconArg bundle
		// constructors rebuild.
		if (tb.containsKey("tmr")) {
			timer = new TaskTimer(tb.getPacked("tmr"));
		} else {
			timer = null;
		}

		if (tb.containsKey("icn")) {
			icon = new AppIconArg(tb.getPacked("icn"));
		} else {
			icon = new AppIconArg();			
		}
				
		// load actions.
		String akey;
		String aText;
		// Actions are stored under consecutive keys act0, act1 and so on. Reading stops at the
		// first missing index, so a gap drops every later action. Actions whose isMatched() is
		// true are skipped, so the list can be shorter than the stored count.
		for (i = 0; true; i++) {
			// For i = 2 the key is act2.
			aText = new Integer(i).toString();
			akey = "act" + aText;
			
			if (tb.containsKey(akey)) {
				Action a = new Action(tb.getPacked(akey));
				if (!a.isMatched()) {
					actions.add(a);
				}
			} else { 
				break;
			}
		}		
	}	
	
	/**
	 * Looks for the package's APK in the config folder, trying the plain name first and then
	 * suffixes -1 to -210. The first file found with a modification time in the past gives the
	 * age; -1 means none was found.
	 */
	public static long getAgeInDays() {	
    	// Built only from the separator and the PathConstants names, so with "/" as the separator
    	// the path starts at the file system root: /dataDirName/appDirName.
    	String configFolder = File.separator + PathConstants.dataDirName +
							  File.separator + PathConstants.appDirName;
    	String basePackage = TaskerUtils.getAppPackage();
		for (int i = 0; i < 211; i++) {
			String number = i == 0 ? basePackage : basePackage + "-" + String.valueOf(i);
			File f = new File(configFolder, number + "." + "a" + "p" + "k");			
			if (f.exists()) {
				// Read for each file found, so every comparison uses the current time.
				long now = new Date().getTime();
				long then = f.lastModified();
				// A file dated at or after now is skipped, and the search goes on to the next
				// suffix instead of returning.
				if (now - then > 0) {
					// Whole days, truncated. For example, 36 hours gives 1.
					return (now - then) / 86400000;
				}
			}
		}
		return -1;
	}
	
	public static String getTypeLabel(Resources r, int type) {
		// type indexes the array directly, so a value outside it throws
		// ArrayIndexOutOfBoundsException.
		return r.getStringArray(R.array.task_type_labels)[type];
	}

	public boolean isStayAwake() {
		return stayAwake;
	}
	
	/**
	 * Rebuilt from the serialised form, so state that toBundle does not write (currentIndex,
	 * startTime) starts at 0 in the copy.
	 */
	public Task copy() {
    	// Through toBundle, version 0 reaches only the action list. The copy keeps the same id.
    	return new Task(toBundle(0));    	
    }

	public String getDisplayName() {
		// A task with no name and id 12 gives "12". The result is the same as getNameOrId.
		return hasName() ? name : String.valueOf(getId());
	}

	public String getTypeName() {
		return NAME;
	}

	public String getDescription(Resources r) {
		// With this limit, a task of fewer than 10000 actions is never cut short, so no "\t..." is
		// added.
		final int MAX_ACTIONS = 9999;
		return describeActions(r, MAX_ACTIONS, false);
	}

	/**
	 * Describes at most limit actions, one per line, labelled from A1. A trailing "\t..." marks
	 * truncation. A failed description is appended without a newline, so the next entry continues
	 * on the same line.
	 */
	public String describeActions(Resources r, int limit, boolean acodes) {
		// Starts with a newline, so a task with no actions gives just "\n".
		String result = "\n";
		// A limit of 2 with 5 actions describes A1 and A2 and then adds "\t...". A limit of zero
		// or less describes no actions.
		int max = Math.min(limit, getActionCount());
		for (int i = 0; i < max; i++) {
			// Labels count from 1, while getAction counts from 0.
			result += "\tA" + (i+1) + ": ";
			try {
				Action a = getAction(i);				
				// The condition is added only when the action has an operator.
				result += a.describeAll(r, acodes) + 
							(a.hasOp() ? " If [ " + a.describeCondition(r) + " ]" : "") +							
						  "\n";

			} catch (Exception e) {
				result += "error getting description";					
			}
		}
		if (max < getActionCount()) {
			result += "\t...";
		}
		return result;
	}

	/**
	 * Builds a comma-separated list. With showAll false, only settings that differ from their
	 * defaults appear. A task with handle IGNORE, repeat 0 and stay awake off gives an empty
	 * string.
	 */
	public String describeOptions(Resources r, boolean showAll) {
		StringBuilder s = new StringBuilder();

		if (showAll || getHandleType() != Task.IGNORE) {
			// The handle type and repeat type index resource arrays directly, so a value outside
			// an array's range throws.
			s.append(r.getStringArray(R.array.macroedit_handle_type_select)[getHandleType()]);
		}

		if (showAll || getRepeatType() != Task.REPEAT_UNTILCANCEL) {
			// The separator goes in only when something comes before it, so the list never starts
			// with a comma.
			if (s.length() > 0)	s.append(", ");
			s.append(r.getStringArray(R.array.macroedit_repeat_type_select)[getRepeatType()]);
		}

		if (showAll || isStayAwake()) {
			if (s.length() > 0)	s.append(", ");
			s.append(r.getString(R.string.task_stay_awake));
		}

		return s.toString();
	}

	public void setHandleType(int type) {
		handleType = type;
	}

	/**
	 * With flags 3, setFlag(2, false) leaves 1, and a following setFlag(4, true) gives 5.
	 */
	public void setFlag(int flag, boolean set) {
		if (set) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public void setIcon(AppIconArg icon) {
		this.icon = icon;
	}

	public void setTimer(TaskTimer timer2) {
		timer = timer2;
	}

	public void addAction(Action a) {
		actions.add(a);
	}

	public void insertAction(int position, Action a) {
		// Later actions shift up by one, and currentIndex is not adjusted. position must be from 0
		// to the action count, or List.add throws.
		actions.add(position, a);
	}

	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Keeps only actions whose code is contained in the set and removes the rest. Iterating
	 * backwards means a removal never shifts an index still to be visited.
	 */
	public void filterActions(Set illegalSet) {
		for (int i = getActionCount() - 1; i >= 0; i--) {
			if (!illegalSet.contains(((Action)actions.get(i)).getCode()))
				actions.remove(i);
		}
	}

	/**
	 * Moving the cursor past the last action makes isFinished() true whatever the value of set.
	 */
	public void setDoneFlag(boolean set) {
		currentIndex = actions.size();
		setFlag(FLAG_DONE, set);
	}

	public boolean replaceAction(int index, Action a) {
		// The result is true only when index is from 0 to count - 1. Any other index is logged and
		// the list is left unchanged.
		boolean result = false;
		if (index < 0) {
			TaskerLog.error("Task", "setting negative action index " + index + " in task, acode: " + a.getCode());
		} else if (index < actions.size()) {
			actions.set(index, a);
			result = true;
		} else {
			TaskerLog.error("Task", "setting action index " + index + ", only " + actions.size() + " in task, acode: " + a.getCode());
		}	
		return result;
	}

	/**
	 * A non-null first fills slot 0 and the actions are numbered from 1. Otherwise numbering
	 * starts at 0. For example, first "None" with two actions gives "None", "1. ...", "2. ...".
	 */
	public String[] getActionLabels(Resources resources, String first) {
		int n = actions.size();
		boolean prefixed = first != null;
		String [] labels = new String[prefixed ? n + 1 : n];
		if (prefixed) {
			labels[0] = first;
		}
		for (int i = prefixed ? 1 : 0; i < labels.length; i++) {
			// With a prefix, slot i holds action i - 1, so the labels keep counting from 1 while
			// the array is one longer.
			labels[i] = String.valueOf(i) + ". " +
						((Action) actions.get(i - (prefixed ? 1 : 0))).describe(resources);
		}
		return labels;	
	}
	
	/* BundleSource */
	
	@Override
	public PackedObject toBundle(int version) {
		// The version argument is passed only to the action list. The task's own bundle is always
		// written as 1.
		PackedObject tb = new PackedObject(getTypeName(), 1);

		// id is always written. Every other setting is written only when it differs from the
		// fallback the bundle constructor uses.
		tb.putInt("id", id);
		
		if (hasBackTarget())
			tb.putString("back", backTarget);
		
		if (priority != 5)
			tb.putInt("pri", priority);
		
		if (flags != 0)
			tb.putInt("flags", flags);

		if (timeout != 30)
			tb.putInt("timeout", timeout);
			
		if (defaultValue != -1)
			tb.putInt("default", defaultValue);
		
		if (repeatType != REPEAT_UNTILCANCEL)
			tb.putInt("rty", repeatType);
		
		if (name != null)
			tb.putString("nme", name);

		if (label != null)
			tb.putString("lbl", label);
		
		if (timer != null)
			tb.putPacked("tmr", timer.toBundle(0));
		if (!icon.isDefaultIcon())
			tb.putPacked("icn", icon.save(0));
		
		if (handleType != 0)
			tb.putInt("handle", handleType);
		
		// Only true is written. A missing key reads back as false through getBooleanOr.
		if (stayAwake)
			tb.putBoolean("stayawake", stayAwake);
				
		// The list is always written, even when it is empty.
		tb.putList("act", actions, version);
		
		return tb;
	}

	public final List getActions() {
		// Returns the task's own list, so a caller's changes act on the task directly.
		return actions;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setStayAwake(boolean stay) {
		stayAwake = stay;
	}

	public TaskTimer getTimer() {
		return timer;
	}

	public Action getAction(int actionIndex) {
		return (Action) actions.get(actionIndex);
	}

	public void setBackTarget(String backTarget) {
		this.backTarget = backTarget;
	}

	public AppIconArg getIcon() {
		return icon;
	}

	public void setId(int newId) {
		id = newId;
	}
	
	public int getHandleType() {
		return handleType;
	}

	public void removeAction(int index) {
		actions.remove(index);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean hasName() {
		return name != null;
	}

	public String getNameOrId() {
		// Gives the same result as getDisplayName.
		return hasName() ? name : new Integer(id).toString();
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public String getLabel() {
		// Falls back to the name and then to the id, so the result is never null.
		return label != null ? label : getNameOrId();
	}

	public void setDefaultValue(int defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public int getActionCount() {
		return actions.size();
	}

	public void setRepeatType(int repeatType) {
		this.repeatType = repeatType;		
	}
	
	public void clearActions() {
		actions.clear();
	}
	/**
	 * A negative index is logged, and the cursor is moved past the end so the task counts as
	 * finished.
	 */
	public void setCurrentIndex(int currentIndex) {
		if (currentIndex < 0) {
			TaskerLog.error("Task", "setCurrentAction: negative current action");
			this.currentIndex = actions.size();
		} else {
			this.currentIndex = currentIndex;
		}
	}

	public int getId() {
		return id;
	}

	public void clearFlag(int flag) {
		setFlag(flag, false);
	}

	public int getPriority() {
		return priority;
	}

	public boolean hasFlag(int flag) {
		// True when any bit of flag is set: with flags 2, hasFlag(3) is true.
		return (flags & flag) > 0;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public int getRepeatType() {
		return repeatType;
	}

	public String getBackTarget() {
		return backTarget;
	}

	public boolean hasBackTarget() {
		return backTarget != null;
	}
	
	/**
	 * With 3 actions and the cursor at 1, this gives the code of action 2. A cursor of -1 gives
	 * the code of action 0.
	 */
	public int getNextActionId() {
        // Returns -1 when the cursor is on the last action or past the end.
        return getCurrentIndex() < getActionCount()-1 ? getAction(getCurrentIndex()+1).getCode() : -1;
	}
		
	public Action getCurrentAction() {
		Action currentAction = null;
		// A negative cursor, which stepBack can cause at 0, returns null just as a finished task
		// does, but it is logged.
		if (currentIndex < 0) {
			TaskerLog.error("Task", "getCurrentAction: negative: " + currentIndex);
		} else if (currentIndex < getActionCount()) {
			currentAction = (Action) actions.get(currentIndex);
        }
		return currentAction;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isFinished() {
		// An empty task counts as finished at once, since 0 >= 0.
		return currentIndex >= getActionCount();
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * There is no bounds check, so stepping back from 0 makes the cursor negative.
	 */
	public void stepBack() {
		currentIndex--;
	}

	public void advance() {
		// There is no upper bound. Moving past the end just keeps the task finished.
		currentIndex++;
	}

	public long getStartTime() {
		return startTime;
	}
	/**
	 * Whole seconds, truncated: a start 90,500 ms ago gives 90.
	 */
	public int getElapsedSeconds() {
		// Stays 0 until setStartTime sets a non-zero start.
		return startTime == 0 ? 0 : (int)((System.currentTimeMillis() - startTime) / 1000);					
	}
}
