/*
 * Base for the numbered context types. It holds the type, an inverted flag, an optional name, and
 * active and satisfied flags. readState and writeState copy the flag and the name to a
 * PackedObject under the keys "pin" and "cname". specialize casts the object to the subclass for
 * its type and calls that subclass's specialize.
 */
package unnamed;

import android.content.res.Resources;

import net.ixletro.android.taskercupcake.R;

/**
 * The type value (0–6) selects the subclass, the icon and the name. 4 and 5 share the state icon
 * and the TaskerStateContext specialization.
 */
public abstract class TaskerContext implements Comparable
{
	public int type;
	/**
	 * Stored under "pin"; isPinned and isInverted both return it.
	 */
	private boolean inverted;

	private String contextName;

	/**
	 * Indexed by type 0–6; iconForType throws for any other type.
	 */
	private static final int[] contextIcons = new int[] { R.drawable.contextapp, 
		R.drawable.contexttime, R.drawable.contextday, R.drawable.contextloc, 
		R.drawable.contextstate, R.drawable.contextstate, R.drawable.contextevent };

	protected boolean active;
	
	protected boolean satisfied;

    public TaskerContext(int type)
	{
		this.type = type;
	}

    /**
     * Returns the name's position in subcontext_names_full. A name that is not found is logged and
     * reported as 0, the same as a match at position 0.
     */
    public static int typeFromName(Resources res, String name)
	{
		String[] csna = res.getStringArray(R.array.subcontext_names_full);
		for (int c = 0; c < csna.length; c++)
		{
			if (name.equals(csna[c]))
				return c;
		}
		
		TaskerLog.error("TaskerContext", "nameToType: name not found");
	
		return 0;
	}
	
	public static String subcontextName(Resources res, int type)
	{
		return res.getStringArray(R.array.subcontext_names_full)[type];
	}

	public static int iconForType(int type)
	{
		return contextIcons[type];
	}
	
	protected void readState(PackedObject po)
	{
		// Absent keys read as false and null. writeState writes only a true flag and a non-null
		// name, so a write followed by a read restores both values.
		inverted = po.getBooleanOr("pin", false);
		
		if (po.containsKey("cname"))
			contextName = po.getString("cname");
		else
			contextName = null;
	}
	
	protected void writeState(PackedObject po, int stateFlag)
	{
		if (inverted)
			po.putBoolean("pin", inverted);
		if (contextName != null)
			po.putString("cname", contextName);
	}
	
	protected void setActive(boolean active) { this.active = active; }
	
	public void setContextName(String contextName) { this.contextName = contextName; }
	public void setInverted(boolean inverted) { this.inverted = inverted; }
	
	public void setSatisfied(boolean satisfied) { this.satisfied = satisfied; }
	
	public TaskerContext specialize()
	{
		TaskerContext tc = this;
		// Each case requires this to be an instance of the named class, otherwise a
		// ClassCastException is thrown. A type outside 0–6 returns this unchanged.
		switch (type)
		{
			case 0: tc = ((AppContext)this).specialize(); break;
			case 1: tc = ((TimeContext)this).specialize(); break;
			case 2: tc = ((DayContext)this).specialize(); break;
			case 3: tc = ((LocationContext)this).specialize(); break;
			case 4:
			case 5: tc = ((TaskerStateContext)this).specialize(); break;
			case 6: tc = ((EventContext)this).specialize(); break;
		}
		return tc;
	}

	public void setType(int type) { this.type = type; }
	
	public String getContextName() { return contextName; }
	public boolean hasContextName() { return contextName != null; }
	
	public boolean isSatisfied() { return satisfied; }
	/**
	 * Clears only satisfied; active, inverted and the name are kept.
	 */
	public void reset() { satisfied = false; }
	public void release() { reset(); }

	public int getType() { return type; }
	
	@Override
	public abstract String toString();
	
	public boolean isActive() { return active; }
	public boolean isPinned() { return inverted; }
	public boolean isInverted() { return inverted; }
}
