/*
 * Holds a state condition named by an integer code, whose typed arguments follow the per-code
 * layout in StateCatalog. Type 0 is int, type 1 is string and type 3 is bool. Arguments start
 * either as defaults through setCode/initArgs or are read from a PackedObject, and toBundle writes
 * them back under the same keys. specialize therefore copies an object by packing and unpacking
 * it. checkMatch reads the extras lists for the current code and stores the result in the
 * inherited satisfied flag, inverted when pinned. It then reports whether that flag changed. The
 * typed getters and setters first check the catalog type, then log and ignore the call or return a
 * placeholder.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskerStateContext extends TaskerContext implements BundleSource, ActionArgs
{
	/**
	 * Keys a0 to a5, one per argument position. Both the constructor and toBundle use them, so
	 * packed positions line up on the way in and out.
	 */
	private static final String[] argKeys;
	/**
	 * Cell ids parsed from string argument 0. They are filled on the first code-7 match and reused
	 * after that.
	 */
	private		List 		cellIds =	null;
	private		List		args;
	private		int			code;

	static
	{
		argKeys = new String[6];
		for (int i=0; i<argKeys.length; i++)
			argKeys[i] = "a" + Integer.toString(i);
	}
		
	public TaskerStateContext(int code)
	{
		super (4);
		args = new ArrayList();
		setCode(code);
	}

	public TaskerStateContext(PackedObject bundle)
	{
		super (4);
		// The code has to be read first because it decides how many arguments there are and what
		// type each one is.
		code = bundle.getIntOrDefault("code");
		
		args = new ArrayList();
		for (int i=0; i<StateCatalog.getArgCount(code); i++)
		{
			int argType = StateCatalog.getArgType(code, i);
			switch (argType)
			{
			case 0:
				args.add(new IntActionArg(bundle.getPacked(argKeys[i])));
				break;
			case 1:
				args.add(new StringArg(bundle.getPacked(argKeys[i]), false));
				break;
			case 3:
				args.add(new ActionBoolArg(bundle.getPacked(argKeys[i])));
				break;
			default:
				// An unknown type is logged and no argument is added for that position.
				TaskerLog.error("TaskerContext", "StateTaskerContext( Bundle ): unknown arg type: " + Integer.toString(argType));

			}
		}
		// Inherited fields are restored only after the arguments have been rebuilt.
		super.readState(bundle);
	}
	
	// mode 0: either list's flag, 1: first list's flag, 2: second list's flag
	private boolean selectMatch(int mode, List list0, List list1)
	{
		boolean ret = false;
		
		// Only the first entry of each list is read, and Boolean(String) gives true only for
		// "true", ignoring case. For example, mode 1 with list0 ["TRUE"] and list1 null returns
		// true.
		boolean oldBit = list0 != null && new Boolean((String)list0.get(0)).booleanValue();
		boolean newBit = list1 != null && new Boolean((String)list1.get(0)).booleanValue();

		if (mode == 0)
			ret = oldBit || newBit;
		else if (mode == 1)
			ret = oldBit;
		else if (mode == 2)
			ret = newBit;
		else
			TaskerLog.error("TaskerContext", "fourWayCheck: bad sel value: " + mode);
		
		return ret;
	}
	
	public static boolean parseCellIds(String s, List retList)
	{
		boolean ok = true;
		
		// Each line is trimmed, and the text before its first "/" is taken as an id. For example,
		// "1234/5\n 678 " adds "1234" and "678". Empty ids are skipped without clearing ok.
		String[] lines = s.split("\n");
		if (TaskerUtils.isArrayEmpty(lines))
			ok = false;
		else
		{
			for (int i=0; i<lines.length; i++)
			{
				String[] tokens1 = lines[i].trim().split("/");
				if (TaskerUtils.isArrayEmpty(tokens1))
					ok = false;
				else
				{
					String cellId = tokens1[0].trim();

					if (retList != null && ! TextUtils.isEmpty(cellId))
						retList.add(cellId);

					TaskerLog.debug("TaskerContext", "parseCellInfo: found id " + cellId);
				}
			}
		}
		
		return ok;		
	}
	
	private boolean checkArgType(int argIndex, int argType)
	{
		boolean ok = false;
		
		// An index past the stored arguments, or a type that differs from the catalog's type for
		// this code, is logged and gives false.
		if (argIndex >= args.size())
			TaskerLog.error("TaskerContext", "state: " + code + " arg: " + argIndex + " type: " + argType + ": not that many args");
		else if (argType != StateCatalog.getArgType(code, argIndex))
			TaskerLog.error("TaskerContext", "state: " + code + " arg: " + argIndex + " type: " + argType + ": not that arg type");
		else
			ok = true;
		return ok;
	}
	
	private void initArgs()
	{
		// New arguments are appended, so the list must be empty beforehand, as it is in the
		// constructor and after resetCode's clear.
		for (int i=0; i<StateCatalog.getArgCount(code); i++)
		{
			switch (StateCatalog.getArgType(code, i))
			{
			case 0:
				args.add(new IntActionArg());
				break;
			case 1:
				args.add(new StringArg());
				break;
			case 3:
				args.add(new ActionBoolArg());
				break;
			default:
				TaskerLog.error("TaskerContext", "StateTaskerContext(): bad arg type");
			}
		}
	}
	
	private void setCode(int code)
	{
		this.code = code;
		initArgs();
	}
	
	public int compareState(TaskerContext _c1)
	{
		int sortCriterion = 0;
		
		// Any other context class compares as equal (0). For two state contexts, the other one's
		// name or label is compared against this one's, so the sign is the reverse of a
		// this-versus-other comparison.
		if (_c1.getClass() == TaskerStateContext.class)
		{
			TaskerStateContext c1 = (TaskerStateContext)_c1;
			
			String s0 = c1.hasContextName() ? c1.getContextName() : c1.toString();
			String s1 = hasContextName() ? getContextName() : toString();
			sortCriterion = s0.compareToIgnoreCase(s1);
		}
		
		return sortCriterion;
	}
	
	public String getTypeName()
	{
		return "StateContext";
	}
	
	public String getArgText(android.content.Context c, int argNum)
	{
		// The raw string argument is passed through TaskerVariables before any matching uses it.
		return TaskerVariables.getVariableValue(c, getStringArg(argNum).getValue());
	}

	public void resetCode(int code)
	{
		// The clear is needed so that initArgs rebuilds the defaults for the new code instead of
		// appending to the old list.
		args.clear();
		setCode(code);
	}

	public void setIntArg(int argNum, int val)
	{
		if (checkArgType(argNum, 0))
			((IntActionArg)args.get(argNum)).setValue(val);
	}
	
	public void setStringArg(int argNum, String value)
	{
		if (checkArgType(argNum, 1))
			((StringArg)args.get(argNum)).setValue(value);
	}
	
	public void setBoolArg(int argNum, boolean value)
	{
		if (checkArgType(argNum, 3))
			((ActionBoolArg)args.get(argNum)).setOn(value);
	}
	
	/**
	 * Returns true only when the match result flips; the current result stays in the satisfied
	 * field. The pinned flag inverts the result before this comparison.
	 */
	public boolean checkMatch(android.content.Context appContext, List oldExtras, List newExtras)
	{
		// The previous result is kept so the return value can report a change.
		boolean oldMatch = satisfied;
		
		if (code == 150 || code == 50 || code == 100 || code == 5 || code == 170 || code == 125) // toggle states
		{
			satisfied = oldExtras != null &&
						new Boolean((String)oldExtras.get(0)).booleanValue();
		}
		else if (code == 3) // specific app
		{
			// Each extra is a combined device string that BluetoothDeviceRecord splits into an
			// address and a name. An empty wanted address or name acts as a wildcard. The loop
			// stops at the first entry that matches both non-empty fields.
			satisfied = false;
			if (oldExtras != null && oldExtras.size() > 0)
			{
				String wantedName = getArgText(appContext, 0);
				String wantedAddress = getArgText(appContext, 1);
				
				for (int i=0; !satisfied && i<oldExtras.size(); i++)
				{
					String cn = (String)oldExtras.get(i);
			        
					String address = BluetoothDeviceRecord.addressOf(cn);
					String deviceName = BluetoothDeviceRecord.nameOf(cn);
					
					TaskerLog.debug("TaskerContext", "comp: " + wantedAddress+ "/" + wantedName+ " - " + address + "/" + deviceName);
					
					boolean match = true;
					if (! TextUtils.isEmpty(wantedAddress) && ! TaskerUtils.matchesPath(wantedAddress, address))
						match = false;
					else if (! TextUtils.isEmpty(wantedName) && ! TaskerUtils.matchesPath(wantedName, deviceName))
						match = false;
					
					if (match)
						satisfied = true;
				}
	
			}
			
		}
		else if (code == 120)
		{
			// This expects a non-null list whose first entry is a decimal integer, and checks it
			// for equality with int argument 0.
			int listVal = new Integer((String)oldExtras.get(0)).intValue();
			int argVal = getIntArg(0).getValue();
			
			satisfied = listVal == argVal;
		}
		else if (code == 105)
		{
			// Int argument 0 picks which extra holds the count. For example, a count of 1 matches
			// only when "held" (bool argument 1) is off, while a count of 2 matches either way.
			int listVal = TaskerUtils.parseInteger((String)oldExtras.get(getIntArg(0).getValue()));
			boolean needHeld = getBoolArg(1).isOn();

			TaskerLog.debug("TaskerContext", "count: " + listVal + " need held: " + needHeld);

			satisfied = (listVal> 0 && ! needHeld) || (listVal > 1 && needHeld);
		}
		else if (code == 165)
				satisfied = TaskerUtils.conditionsMatch(getIntArg(1).getValue(),
								(String)oldExtras.get(0), (String)oldExtras.get(1));
		else if (code == 7) // location cell id
		{
			satisfied = false;
			
			boolean parsedOk = true;
			// The cell list is parsed only once. Later calls skip parsing, keep parsedOk true and
			// match against the cached ids.
			if (cellIds == null)
			{
				cellIds = new ArrayList();
					
				String cellsString = getArgText(appContext, 0);
				parsedOk = parseCellIds(cellsString, cellIds);
			}
			
			if (parsedOk && oldExtras != null)
			{
				Iterator it = oldExtras.iterator();
				while (! satisfied && it.hasNext())
				{
					String cellId = (String)it.next();
					TaskerLog.debug("TaskerContext", "try cell match: " + cellId);
					
					if (cellIds.contains(cellId))
					{
						TaskerLog.debug("TaskerContext", "match cell ID: " + cellId);
						satisfied = true;
					}
				}
			}
		}
		else if (code == 107)
		{
			satisfied = false;
			
			if (oldExtras != null && oldExtras.size() > 0)
			{
				String spec = getArgText(appContext, 0);
				// If the list of contact URIs is empty or null, the result stays false. An empty
				// spec matches any contact.
				if (TextUtils.isEmpty(spec))
					satisfied = true; // meaning of empty spec is any contact
				else
				{
					Iterator it = oldExtras.iterator();
					while (! satisfied && it.hasNext())
					{
						String matchUri = (String)it.next();
						
						if (ContactPicker.matchSpec(appContext.getContentResolver(), spec, matchUri))
								satisfied = true;
					}
				}
			}				
		}
		else if (code == 40)
		{
			String needName = null;
			if (oldExtras != null)
				needName = (String)oldExtras.get(0);
			// A missing or empty first extra never matches. After that, an empty argument accepts
			// any value.
			if (TextUtils.isEmpty(needName))
				satisfied = false;
			else
			{
				String havePath = getArgText(appContext, 0);
				if (TextUtils.isEmpty(havePath))
					satisfied = true; // empty contact means any contact
				else
					satisfied = ContactPicker.matchSpec(appContext.getContentResolver(), havePath, needName);
			}
		}
		else if (code == 160)
		{
			if (oldExtras != null)
			{
				satisfied = true;
				
				// Up to three string arguments are path-matched against the first three extras. An
				// empty argument matches anything, and the first mismatch ends the loop.
				for (int i=0; satisfied && i<3; i++)
				{
					String arg = getArgText(appContext, i);
					
					String listName = (String)oldExtras.get(i);
					if (arg.length() > 0 && (listName == null || ! TaskerUtils.matchesPath(arg, listName)))
						satisfied = false;
				}
			}
			else
				satisfied = false;
		}
		else if (code == 140 || code == 145 || code == 103) // value within range
		{
			if (oldExtras == null)
				satisfied = false;
			else
			{
				int listVal = new Integer((String)oldExtras.get(0)).intValue();
				// Both bounds are inclusive. For example, with bounds 20 and 80, a value of 80
				// matches and 81 does not.
				satisfied = listVal >= getIntArg(0).getValue() && listVal <= getIntArg(1).getValue();
			}
		}
		else if (code == 110)
		{
			// The first extra is a 1-based selector into the bool arguments, where 0 means no
			// match. For example, a value of 2 makes the result bool argument 1's on flag.
			int listVal = new Integer((String)oldExtras.get(0)).intValue();
			if (listVal == 0)
				satisfied = false;
			else
			{
				boolean onIfMatch = getBoolArg(listVal - 1).isOn();
				satisfied = onIfMatch;
			}
		}
		else if (code == 30 || code == 10 || code == 80) // selection based
			satisfied = selectMatch(getIntArg(0).getValue(), oldExtras, newExtras);
		else
			TaskerLog.error("TaskerContext", "checkMatch: unhandled state code: " + code);
		
		// Pinning inverts the computed result before the change check, so a pinned state reports
		// flips of the inverted value.
		if (isPinned())
			satisfied = ! satisfied;

		if (oldMatch != satisfied)
			TaskerLog.debug("StateContext", "checkMatch: code " + getCode() + ": " + oldMatch + " -> " + satisfied);

		return oldMatch != satisfied;
	}

	public int getCode()
	{
		return code;
	}
	
	@Override
	public PackedObject toBundle(int minString)
	{
		PackedObject bundle = new PackedObject(getTypeName(), 1);
		// Only the code and the arguments are written here. writeState below adds the inherited
		// fields, which mirrors the read order in the bundle constructor.
		bundle.putInt("code", code);
		
		for (int i=0; i<getArgCount(); i++)
		{
			int argType = getArgType(i);
			switch (argType)
			{
			case 0:
				IntActionArg intArg = getIntArg(i);
				bundle.putPacked(argKeys[i], intArg.toBundle(0));
				break;
			case 1:
				StringArg strArg = getStringArg(i);
				bundle.putPacked(argKeys[i], strArg.toBundle(0));
				break;
			case 3:
				ActionBoolArg boolArg = getBoolArg(i);
				bundle.putPacked(argKeys[i], boolArg.toBundle(0));
				break;
			default:
				TaskerLog.error("TaskerContext", "StateContext: pack: unknown arg type: " + Integer.toString(argType));

			}
		}
		
		super.writeState(bundle, minString);
		
		return bundle;
	}
	
	@Override
	public int getArgCount()
	{
		return args.size();
	}
	
	public String getArgName(int arg)
	{
		return StateCatalog.getArgName(code, arg);
	}
	
	@Override
	public int compareTo(Object other)
	{
		return compareState((TaskerContext)other);
	}
	
	@Override
	public int getArgType(int argNum)
	{
		return StateCatalog.getArgType(code, argNum);
	}
	
	@Override
	public TaskerStateContext specialize()
	{
		// The round-trip through toBundle(0) builds a new object with freshly constructed
		// arguments.
		return new TaskerStateContext(toBundle(0));
	}

	public IntActionArg getIntArg(int argNum)
	{
		// On a type or index mismatch, a new placeholder argument is returned and nothing is
		// stored, so changes made to it are lost.
		return checkArgType(argNum, 0) ? (IntActionArg)args.get(argNum) : new IntActionArg(1);
	}
	
	public ActionBoolArg getBoolArg(int argNum)
	{
		return checkArgType(argNum, 3) ? (ActionBoolArg)args.get(argNum) : new ActionBoolArg(0);
	}

	@Override
	public StringArg getStringArg(int argNum)
	{
		return checkArgType(argNum, 1) ? (StringArg)args.get(argNum) : new StringArg("error, see logs");
	}
	
	/**
	 * State arguments never include icons, so this always returns null.
	 */
	@Override
	public AppIconArg getIconArg(int argNum) { return null; }

	/**
	 * Wifi near (170): true while the minimum signal level (arg 3) is not set.
	 */
	public boolean isSignalIgnored() { return !getIntArg(3).isLiteral(); }

	@Override
	public String toString()
	{
		// The catalog label for the code, with "Not " in front when the state is pinned.
		StringBuilder sb = new StringBuilder(StateCatalog.getLabel(code));
		if (isPinned())
			sb.insert(0, "Not ");
		return sb.toString();
	}
	
}
