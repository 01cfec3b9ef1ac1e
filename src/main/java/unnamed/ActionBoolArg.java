/*
 * Uses the value and literal fields inherited from IntActionArg: setOn writes 1 or 0 and marks the
 * value literal, and toDisplayString maps the literal values 0–2 to words. isOn, asBoolean and
 * isSet read the same two fields.
 */
package unnamed;

/**
 * An IntActionArg shown as Off (0), On (1) or Toggle (2).
 */
public class ActionBoolArg extends IntActionArg implements BundleSource {
	public ActionBoolArg() { }
	public ActionBoolArg( int val ) { super(val); }
	public ActionBoolArg(PackedObject boolArg) { super(boolArg); }
	/**
	 * Also sets literal, so that isSet and toDisplayString treat the value as given.
	 */
	public void setOn(boolean val) {
		if (val) value = 1;
		else value = 0;
		literal = true;
	}
	@Override
	public String toDisplayString() {
		String retVal = null;
		if (literal) {
			switch (value) {
			case 0: retVal = "Off"; break;
			case 1: retVal = "On"; break;
			case 2: retVal = "Toggle"; break;
			default:
				// A literal outside 0–2 is logged and shown as an empty string.
				TaskerLog.error("ActionArgBool", "bad value: " + value);
				retVal = ""; break;
			}
		} else {
			// A non-literal value has an empty display string.
			retVal = "";
		}
		return retVal;
	}
	/**
	 * True for any nonzero value, Toggle included.
	 */
	public boolean isOn() {
		return value != 0;
	}
	public boolean asBoolean() { return isOn(); }
	/**
	 * False until a value is set.
	 */
	public boolean isSet() { return isLiteral(); }
}
