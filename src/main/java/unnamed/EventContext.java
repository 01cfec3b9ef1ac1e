/*
 * Represents a profile event condition identified by a numeric code. It holds one typed argument
 * for each parameter that EventSpecs lists for that code, plus a priority and an abort flag.
 * Instances are built fresh from a code or rebuilt from a PackedObject, and toBundle writes the
 * same keys the bundle constructor reads. matches compares this configured event against an
 * occurred event argument by argument and records the result in the satisfied field.
 * getDescription and getArgString turn the arguments into display text.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.ixletro.android.taskercupcake.Tasker;

public class EventContext extends TaskerContext implements BundleSource, ActionArgs {
		
	/**
	 * Keys for the stored arguments. EventSpecs.getEventParamCount(code) must not exceed four, or
	 * toBundle and the bundle constructor index past this array.
	 */
	private final String argKeys[] = new String[] { "arg1", "arg2", "arg3", "arg4"};

	private int code;
	private List args = new ArrayList();
	private boolean abort;
	private int priority;

	/**
	 * Starts with priority 2, no abort, and one fresh default argument per parameter of the code.
	 */
	public EventContext(int _code) { 
		super(6);
		initCode(_code);
	}
	
	/**
	 * Rebuilds a context from toBundle output; missing "pri" and "abort" keys fall back to 2 and
	 * false, the values toBundle leaves out.
	 */
	public EventContext(PackedObject bundle) { 
		super(6);  
		
		setActive(false);
		
		code = bundle.getIntOrDefault("code");
		
		boolean okay = EventSpecs.isKnownEvent(code);
		
		if (okay) {
			priority = bundle.getInt("pri", 2);
			abort = bundle.getBooleanOr("abort", false);
	
			int count = EventSpecs.getEventParamCount(code);		
			
			for (int f = 0; f < count; f++) {
				
				PackedObject displayBundle = null;
				
				// code 2000 without a second arg: the first arg is Tasker's own component,
				// the second is taken from the stored first arg
				if ((code == 2000) && (bundle.getPacked(argKeys[1]) == null)) {
					
					if (f == 0)
						displayBundle = (new ComponentArg(TaskerUtils.getAppPackage(), Tasker.class.getName(), "Tasker")).toBundle(0);
					else
						displayBundle = bundle.getPacked(argKeys[0]);
					
				}
				
				// Every other case, including code 2000 with a stored second arg, reads the arg
				// stored under its own key.
				if (displayBundle == null)
					displayBundle = bundle.getPacked(argKeys[f]);
				
				
				
				
				
				int type = EventSpecs.getEventParamType(code, f);
				// The arg class must fit the parameter type so the casts in the getters and
				// toBundle succeed; an unknown type adds nothing, which shifts later args down one
				// index.
				switch(type) {
				case 0:
					args.add(new IntActionArg(displayBundle));
					break;
				case 1:
					args.add(new StringArg(displayBundle, false));
					break;
				case 2:
					args.add(new ComponentArg(displayBundle));
					break;
				default:
					TaskerLog.error("TaskerContext", "Action( Bundle ): unknown arg type: " + Integer.toString(type));
					break;
				}
			}
		} else {
			// An unknown code gets no arguments and is marked active rather than inactive; stored
			// state is still read below.
			setActive(true);
			TaskerLog.warn("TaskerContext", "found unknown event code: " + code);
		}

		super.readState(bundle);
	
	}
	
	/**
	 * Appends without clearing, so the list must start empty; reset clears it before calling this.
	 */
	private void initArgs() {
		int count = EventSpecs.getEventParamCount(code);
		
		for (int f = 0; f < count; f++) {
			
			int type = EventSpecs.getEventParamType(code, f);
		
			switch(type) {
			case 0:
				args.add(new IntActionArg());
				break;
			case 1:
				args.add(new StringArg());
				break;
			case 2:
				args.add(new ComponentArg());
				break;
			default:
				TaskerLog.error("TaskerContext", "Event(): bad arg type");
				break;
			}
		}
	}
	
	private void initCode(int _code) {
		code = _code;
		abort = false;
		priority = 2;
		initArgs();

	}

	/**
	 * Compares the other context's name against this one's, the reverse of the usual order, so
	 * sorting gives descending names ignoring case: this "Alpha" against "Beta" returns a positive
	 * value. Any other context class compares as 0.
	 */
	public int compareWith(TaskerContext that) {
		int ret = 0;
		
		if (that.getClass() == EventContext.class) {
			EventContext con = (EventContext)that;
		
			ret = (con.hasContextName() ? con.getContextName() : con.getEventName())
				.compareToIgnoreCase(hasContextName() ? getContextName() : getEventName());
		}
		
		return ret;
	}

	public String getTypeName() { return "EventContext"; }

	public void reset(int _code) {
		args.clear();
		initCode(_code);
	}
	public void setIntArg(int which, int val) { ((IntActionArg)args.get(which)).setValue(val); }
	public void setStringArg(int which, String val) { ((StringArg)args.get(which)).setValue(val); }
	public void setComponentArg(int which, String pack, String className, String className2) { 
		((ComponentArg)args.get(which)).setComponent(pack, className, className2);
	}

	public boolean matches(EventContext that, Context c, ContentResolver cr) {

		satisfied = true;

		int thatCode = that.getCode();

		// For code 3000 or any category 30 event no checks run and satisfied stays true, whatever
		// this context's own code is.
		if (thatCode != 3000 && EventSpecs.getEventCategory(thatCode) != 30) {		
			
			if (thatCode == code) {

				int count = EventSpecs.getEventParamCount(code);
				
				for (int f = 0; f < count  && satisfied; f++) {
					
					switch (EventSpecs.getEventParamType(code, f)) {
					case 0:
						
						IntActionArg intArg = getIntArg(f);
						
						// Non-literal int args are not compared, so they accept any value.
						if (intArg.isLiteral()) {
						
							int occurredValue = that.getIntArg(f).getValue();
							int wantedValue = intArg.getValue();
							TaskerLog.debug("TaskerContext", "INT MATCH: " + wantedValue + " occured: " + occurredValue);
							
							// Code 134 matches multiples: wanted 5 accepts 15 (15 % 5 = 0) and
							// rejects 12, while wanted 0 or 1 accepts every value.
							if (thatCode == 134) {
								if (wantedValue > 1) {
									if ((occurredValue % wantedValue) != 0) satisfied = false;
								}
							} else if (thatCode == 463) {
								// A wanted 0 acts as a wildcard; any other value must match
								// exactly.
								if (wantedValue != 0) if (occurredValue != wantedValue) satisfied = false;
							} else if (thatCode == 462) {
								// Only args 1 to 3 are checked for 462, each with 0 as a wildcard;
								// arg 0 is never compared.
								if (f == 1) {
									if (wantedValue != 0) if (occurredValue != wantedValue) satisfied = false;
								} else if (f == 2) {
									if (wantedValue != 0) if (occurredValue != wantedValue) satisfied = false;
								} else if (f == 3) {
									if (wantedValue != 0) if (occurredValue != wantedValue) satisfied = false;
								}							
							} else {
								if (wantedValue != occurredValue) satisfied = false;
							}
						}
						break;
					case 1:
						
						StringArg stringArg = getStringArg(f);						
						
						String wantedString = stringArg.getValue();
						
						// Variables in the wanted string are expanded first, except in arg 0 of
						// codes 3060 and 3050, which is used as written.
						if (! ((f == 0) && (thatCode == 3060 || thatCode == 3050)) )
							wantedString = TaskerVariables.getVariableValue(c, wantedString);
						
						TaskerLog.debug("TaskerContext", "arg no " + f + " matchString: " + wantedString);
						
						// An empty wanted string, including one that expands to empty, matches any
						// occurred value.
						if (! TextUtils.isEmpty(wantedString)) {
							String occurredString = that.getStringArg(f).getValue();
							TaskerLog.debug("TaskerContext", "STRING MATCH: " + wantedString + " OCC: " + occurredString);
							
							// Codes 6 and 7 match through contact specs using the content
							// resolver; all other codes use TaskerUtils.matchesPath.
							if (code == 6 || code == 7) {
								if (! ContactPicker.matchSpec(cr, wantedString, occurredString))
									satisfied = false;
							} else
								if (! TaskerUtils.matchesPath(wantedString, occurredString))
										satisfied = false;
						}
						break;
					case 2:
					
						ComponentArg componentArg = getComponentArg(f);
						// An empty wanted package matches any component; otherwise only the
						// packages are compared, not class names.
						if (componentArg.getPackage().length() > 0) {
							String wantedPackage = componentArg.getPackage();
							String occurredPackage = that.getComponentArg(f).getPackage();
							TaskerLog.debug("TaskerContext", "checkMatch wantedPkg " +  wantedPackage + " occuredPackage " + occurredPackage);
							if (!wantedPackage.equals(occurredPackage)) {
								TaskerLog.debug("TaskerContext", "no match");
								satisfied = false;
							}
						}
						break;
					default:
						TaskerLog.error("TaskerContext", "checkMatch: unhandled arg type");
						break;
					}
						
					// This break leaves the for loop, not the switch, so the first failing arg
					// ends the checks.
					if (! satisfied) {
						TaskerLog.debug("TaskerContext", "not active, break");
						break;
					}

				}
			} else {
				satisfied = false;
			}
		}

		TaskerLog.debug("TaskerContext", "active: " + satisfied);

		return satisfied;
	}

	public int getCode() {
		return code;
	}

	@Override
	public int getArgCount() {
		return args.size();
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(Object that) {
		return compareWith((TaskerContext)that);
	}
	public int getPriority() {
		return priority;
	}

	@Override
	public int getArgType(int which) {
		return EventSpecs.getEventParamType(code, which);
	}
	public void setAbort(boolean abort) {
		this.abort = abort;
	}
	public IntActionArg getIntArg(int which) {
		return (IntActionArg)args.get(which);
	}






	public ComponentArg getComponentArg(int which) {
		return (ComponentArg)args.get(which);
	}

	public boolean isAbort() {
		return abort;
	}
	
	@Override
	public StringArg getStringArg(int which) {
		return (StringArg)args.get(which);
	}
	
	/**
	 * Uses the context name when set; otherwise the event label followed by the shown args, with
	 * empty ones as "*". For example, label "Foo" with args "bar" and "" gives "Foo bar, *".
	 */
	public String getDescription() {
		String descrip;
		
		if (hasContextName())
			descrip = getContextName();
		else {
			
			descrip = getEventName();

			if (getArgCount() > 0) descrip += " ";

			int event = getCode();

			for (int i = 0; i < getArgCount(); i++) {

				String shortName = EventSpecs.getEventParamName(event, i);
				
				if (shortName.equals("acc"))
					continue;
				
				String argString = getArgString(i);

				if (! argString.equals("!!DONTSHOW")) {
					if (i > 0) descrip += ", ";
					
					if (argString.length() == 0)
						descrip += "*";
					else descrip += argString;
				}
			}
		}
		
		return descrip; 

	}

	@Override
	public AppIconArg getIconArg(int which) { return (AppIconArg)args.get(which); }
	public String getEventName() { return EventSpecs.getEventLabel(code); }

	/**
	 * Builds a new EventContext from this one's bundle, so its arg objects are constructed anew
	 * from their packed form.
	 */
	@Override
	public EventContext specialize() {
		return new EventContext(toBundle(0));
	}

	/**
	 * Int params that have an options array return the marker "!!DONTSHOW", which getDescription
	 * leaves out.
	 */
	public String getArgString(int which) {
		String retStr = null;

		int type = EventSpecs.getEventParamType(code, which);
		switch(type) {
		case 0:
			
			if (EventSpecs.getOptionsArrayRes(code, which) != -1)
				retStr = "!!DONTSHOW";
			else {
			
				IntActionArg intArg = getIntArg(which);
				
				// Shows "*" wherever matches would accept every value, that is for non-literal
				// values and values below 2.
				if (code == 134) {
					
					if (! intArg.isLiteral() || intArg.getValue() < 2)
						retStr = "*";
					else retStr = getIntArg(which).toDisplayString();
				
				} else
					retStr = getIntArg(which).toDisplayString();
			}
			
			break;
		case 1:
			
			if (EventSpecs.getEventParamName(code, which).equals("acc"))
				retStr = "...";
			else retStr = getStringArg(which).getValue();
			
			break;
		case 2:
			retStr = getComponentArg(which).getClassName();
			break;
		default:
			TaskerLog.error("TaskerContext", "getArgString: unknown arg type: " + Integer.toString(type));
			retStr = "???";
			break;
		}
		return retStr;
	}
	public String getArgLabel(int which) { return EventSpecs.getEventParamLabel(code, which); }

	@Override
	public String toString() {
		return EventSpecs.getEventLabel(code);
	}

	/**
	 * Writes "abort" only when true and "pri" only when not 2. Each arg is cast to the class its
	 * parameter type implies and stored under arg1 to arg4; writeState adds the inherited state
	 * last.
	 */
	@Override
	public PackedObject toBundle(int flags) {

		PackedObject ret = new PackedObject(getTypeName(), 1);

		ret.putInt("code", code);

		if (abort) ret.putBoolean("abort", abort);
		if (priority != 2)
			ret.putInt("pri", priority);

		int count = EventSpecs.getEventParamCount(code);

		for (int f = 0; f < count; f++) {

			int type = EventSpecs.getEventParamType(code, f);
			switch(type) {
			case 0:
				ret.putPacked(argKeys[f], ((IntActionArg)args.get(f)).toBundle(0));
				break;
			case 1:
				ret.putPacked(argKeys[f], ((StringArg)args.get(f)).toBundle(0));
				break;
			case 2:
				ret.putPacked(argKeys[f], ((ComponentArg)args.get(f)).toBundle(0));
				break;
			default:
				TaskerLog.error("TaskerContext", "esc: pack: unknown arg type: " + Integer.toString(type));
				break;
			}
		}

		super.writeState(ret, flags);

		return ret;
	}

}
