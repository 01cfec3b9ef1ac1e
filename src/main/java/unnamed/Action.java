/*
 * Models one task action: a numeric action code, one argument object per parameter that
 * ActionSpecs defines for that code, an optional label and an optional condition. Both
 * constructors build the argument list in parameter order, picking each argument's class from its
 * spec type. toBundle writes the arguments under keys "arg0", "arg1" and so on, and the
 * PackedObject constructor reads the same keys back. The typed getters cast list entries by
 * position, so the list order must match the spec. The describe methods turn the same data into
 * display text, using resource string arrays for choices and operators.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.ixletro.android.taskercupcake.R;

/**
 * An action of a task: an action code plus its typed arguments, laid out by the code's ActionSpecs
 * record, an optional user label and an optional If condition (op 0 = none).
 * Arg types: 0 number, 1 string, 2 app, 3 boolean, 4 icon, 5 plugin bundle.
 */
public class Action implements BundleSource, ActionArgs {

	private int code;
	/**
	 * Holds one entry per spec parameter, and the index is the parameter index. Asking for an
	 * entry through the wrong typed getter throws ClassCastException.
	 */
	private List args = new ArrayList();
	private String label = null;
	/**
	 * An op of 0 means no condition. In that case lhs and rhs are not written out and they keep
	 * their empty-string defaults.
	 */
	private int op = 0;
	private String lhs = "";
	private String rhs = "";

	public Action(int _code) {
		code = _code;
		// Gives every parameter a default-constructed argument, so a new action already has a full
		// argument list.
		initArgs();
	}

	public Action(PackedObject bundle) {
		code = bundle.getIntOrDefault("code");

		// For an unknown code nothing more is read: the label, condition and args are all skipped,
		// and getArgCount returns 0.
		if (isMatched()) {
			TaskerLog.warn("Action", "found unknown action code: " + code);
		} else {
			label = bundle.getString("label");
			op = bundle.getInt("op", 0);
			if (op != 0)
				setLhsRhs(bundle.getString("lhs"), bundle.getString("rhs"));

			// flag 8: private string args were written encrypted
			boolean decrypt = (bundle.getVersion() & 8) > 0;

			// The number of args comes from the current spec, not from the bundle. A parameter
			// with no stored "arg" key gets a null argBundle; types 4 and 5 turn that into a
			// default argument.
			int count = ActionSpecs.getParamCount(code);

			for (int f = 0; f < count; f++) {
				PackedObject argBundle = bundle.getPacked("arg" + f);
				int type = getArgType(f);
				switch (type) {
				case 0:
					args.add(new IntActionArg(argBundle));
					break;
				case 1:
					// Decrypts only when the bundle was saved with version flag 8 and this
					// parameter is private. For example, a version with bit 8 set and a parameter
					// named "pv" reads back decrypted.
					args.add(new StringArg(argBundle, decrypt && isPrivateArg(f)));
					break;
				case 2:
					args.add(new ComponentArg(argBundle));
					break;
				case 3:
					args.add(new ActionBoolArg(argBundle));
					break;
				case 4:
					args.add(argBundle == null ? new AppIconArg() : new AppIconArg(argBundle));
					break;
				case 5:
					args.add(argBundle == null ? new ActionArgBundle() : new ActionArgBundle(argBundle));
					break;
				default:
					TaskerLog.error("Action", "Action( Bundle ): unknown arg type: " + Integer.toString(type));
					break;
				}
			}
		}
	}

	private void initArgs() {
		int count = ActionSpecs.getParamCount(code);

		for (int f = 0; f < count; f++) {
			int type = getArgType(f);
			switch (type) {
			case 0:
				args.add(new IntActionArg());
				break;
			case 1:
				args.add(new StringArg());
				break;
			case 2:
				args.add(new ComponentArg());
				break;
			case 3:
				args.add(new ActionBoolArg());
				break;
			case 4:
				args.add(new AppIconArg());
				break;
			case 5:
				args.add(new ActionArgBundle());
				break;
			default:
				TaskerLog.error("Action", "Action(): bad arg type: " + Integer.toString(type));
				break;
			}
		}
	}

	/**
	 * True for a code that is no longer known; such an action is dropped when its task loads.
	 */
	public boolean isMatched() {
		// Codes of 1000 and above never count here, whatever ActionSpecs knows.
		return code < 1000 && !ActionSpecs.isKnownCode(code);
	}

	/**
	 * String args with spec name "pv" (numbers) are stored encrypted when flag 1 is given.
	 */
	private boolean isPrivateArg(int which) {
		// Codes of 1000 and above never have private args, and their parameter names are never
		// looked up.
		return code < 1000 && ActionSpecs.getParamName(code, which).equals("pv");
	}

	@Override
	public PackedObject toBundle(int flags) {
		PackedObject ret = new PackedObject("Action", 1);

		ret.putInt("code", code);

		// An empty label is not written, the same as a null one.
		if (hasLabel())
			ret.putString("label", label);

		// The condition keys are written only when op is set, which matches the constructor
		// reading them only when op is nonzero.
		if (op != 0) {
			ret.putInt("op", op);
			ret.putString("lhs", lhs);
			ret.putString("rhs", rhs);
		}

		// Loops over the arguments actually held, not the spec count. An argument of unknown type
		// leaves argBundle null, so its key is left out.
		for (int f = 0; f < args.size(); f++) {
			PackedObject argBundle = null;
			switch (getArgType(f)) {
			case 0:
				argBundle = getNumberArg(f).toBundle(0);
				break;
			case 1:
				// Only bit 1 of flags is passed on, and only to private string args. For example,
				// flags 1 and a parameter named "pv" encrypt it, while flags 0 stores it as plain
				// text.
				argBundle = getStringArg(f).toBundleWith(0, ((flags & 1) > 0) && isPrivateArg(f));
				break;
			case 2:
				argBundle = getAppArg(f).toBundle(0);
				break;
			case 3:
				argBundle = getBoolArg(f).toBundle(0);
				break;
			case 4:
				argBundle = getIconArg(f).save(0);
				break;
			case 5:
				argBundle = getBundleArg(f).toBundle(0);
				break;
			default:
				TaskerLog.error("Action", "pack: unknown arg type: " + Integer.toString(getArgType(f)));
				break;
			}
			if (argBundle != null)
				ret.putPacked("arg" + f, argBundle);
		}

		return ret;
	}

	/* code and label */

	public int getCode() { return code; }

	public String getCodeName() { return ActionSpecs.getSpecLabel(code); }

	/**
	 * A null label and an empty label both count as no label.
	 */
	public boolean hasLabel() { return label != null && label.length() > 0; }

	public String getLabel() { return label; }

	public void setLabel(String label) { this.label = label; }

	/* arguments */

	@Override
	public int getArgCount() { return args.size(); }

	@Override
	public int getArgType(int which) { return ActionSpecs.getParamArgType(code, which); }

	public String getArgName(int which) { return ActionSpecs.getParamLabel(code, which); }

	/**
	 * The typed getters and setters below all go through this positional cast. Several of them are
	 * aliases that share one implementation.
	 */
	public IntActionArg getNumberArg(int which) { return (IntActionArg) args.get(which); }

	public IntActionArg getIntArg(int which) { return getNumberArg(which); }

	@Override
	public StringArg getStringArg(int which) { return (StringArg) args.get(which); }

	public StringArg getArg(int which) { return getStringArg(which); }

	public ActionBoolArg getBoolArg(int which) { return (ActionBoolArg) args.get(which); }

	public ComponentArg getAppArg(int which) { return (ComponentArg) args.get(which); }

	@Override
	public AppIconArg getIconArg(int which) { return (AppIconArg) args.get(which); }

	public ActionArgBundle getBundleArg(int which) { return (ActionArgBundle) args.get(which); }

	public void setArgNumber(int which, int val) { getNumberArg(which).setValue(val); }

	public void setIntValue(int which, int val) { setArgNumber(which, val); }

	public void setArgString(int which, String val) { getStringArg(which).setValue(val); }

	public void setArgBoolean(int which, boolean val) { getBoolArg(which).setOn(val); }

	/**
	 * A boolean arg set from a spinner position: 0 Off, 1 On, 2 Toggle.
	 */
	public void setArgFlag(int which, int position) { getBoolArg(which).setValue(position); }

	public void setArg(int which, String val) { setArgString(which, val); }

	public void setArg(int which, boolean val) { setArgBoolean(which, val); }

	public void setArg(int which, int val) { setArgNumber(which, val); }

	public void setArgComponent(int which, String pkg, String cls, String appLabel) {
		getAppArg(which).setComponent(pkg, cls, appLabel);
	}

	public void setArgBundle(int which, Bundle b) { getBundleArg(which).setArgs(b); }

	/* condition */

	public int getOp() { return op; }

	public boolean hasOp() { return op != 0; }

	public void setOp(int op) { this.op = op; }

	public String getLhs() { return lhs; }

	public String getRhs() { return rhs; }

	public void setLhsRhs(String lhs, String rhs) {
		// Null becomes "", which keeps lhs and rhs safe to concatenate in describeCondition.
		this.lhs = (lhs == null) ? "" : lhs;
		this.rhs = (rhs == null) ? "" : rhs;
	}

	/* descriptions */

	/**
	 * One line: the label, else the code name.
	 */
	public String describe(Resources res) {
		return hasLabel() ? getLabel() : getCodeName();
	}

	/**
	 * The code name (and code), the label and every arg as name:value.
	 */
	public String describeAll(Resources res, boolean acodes) {
		// For example, with acodes true, label "L" and two args, the result reads "Name (code) [L]
		// a:1, b:text".
		StringBuilder s = new StringBuilder(getCodeName());

		if (acodes)
			s.append(" (").append(code).append(")");
		if (hasLabel())
			s.append(" [").append(label).append("]");

		for (int i = 0; i < getArgCount(); i++)
			s.append(i == 0 ? " " : ", ").append(getArgName(i)).append(":").append(describeArg(res, i));

		return s.toString();
	}

	public String describeArg(Resources res, int which) {
		String ret = "";

		switch (getArgType(which)) {
		case 0:
			IntActionArg numArg = getNumberArg(which);
			// The spec may give a string-array resource of choice names, with -1 meaning none. A
			// literal value indexes that array: with names {"Off","On"}, v=1 gives "On", while v=5
			// or v=-1 falls back to the number's display string.
			int choices = ActionSpecs.getChoicesArray(code, which);
			if (choices != -1 && numArg.isLiteral()) {
				String[] names = res.getStringArray(choices);
				int v = numArg.getValue();
				ret = (v >= 0 && v < names.length) ? names[v] : numArg.toDisplayString();
			} else
				ret = numArg.toDisplayString();
			break;
		case 1:
			ret = getStringArg(which).getValue();
			break;
		case 2:
			ret = getAppArg(which).getAppLabel();
			break;
		case 3:
			ret = getBoolArg(which).toDisplayString();
			break;
		case 4:
			ret = getIconArg(which).isDefaultIcon() ? "" : getIconArg(which).getDescription();
			break;
		case 5:
			ret = getBundleArg(which).getBlurb();
			break;
		default:
			TaskerLog.error("Action", "describeArg: unknown arg type");
			break;
		}
		// A null value from any argument type is shown as "".
		return (ret == null) ? "" : ret;
	}

	public String describeCondition(Resources res) {
		String ret = "";
		if (hasOp()) {
			String[] ops = res.getStringArray(R.array.condition_operators);
			// op indexes the condition_operators array, and an op past its end shows "?". For
			// example, lhs "%a", op 1 and rhs "3" give "%a " + ops[1] + " 3".
			ret = lhs + " " + ((op < ops.length) ? ops[op] : "?") + " " + rhs;
		}
		return ret;
	}

	/**
	 * An arg is shown when it has something to show.
	 */
	public boolean isArgEnabled(int which) {
		switch (getArgType(which)) {
		// A number argument counts as enabled when it holds a literal or a variable.
		case 0: return getNumberArg(which).isLiteral() || getNumberArg(which).isVariable();
		case 1: return getStringArg(which).getValue().length() > 0;
		case 2: return getAppArg(which).hasComponent();
		case 3: return getBoolArg(which).isLiteral();
		case 4: return !getIconArg(which).isDefaultIcon();
		case 5: return getBundleArg(which).hasArgs();
		default: return false;
		}
	}

	public boolean hasExtraArgs(int from) {
		// Scans from index from to the end and stops at the first enabled argument. A from at or
		// past the count returns false.
		for (int i = from; i < getArgCount(); i++)
			if (isArgEnabled(i))
				return true;
		return false;
	}
}
