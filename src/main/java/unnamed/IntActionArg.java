package unnamed;

import android.content.Context;

public class IntActionArg extends SignatureChecker implements BundleSource {
	
	int value;
	String variable = null;
	/**
	 * Only setValue makes this true, so an argument from the default constructor is neither
	 * literal nor variable and displays as "*".
	 */
	boolean literal = false;
	
	public IntActionArg() { super(); }
	
	public IntActionArg(int value) { 
		setValue(value); 
	}

	
	/*****
	 *  ------ Bundle stuff
	 *****/

	public IntActionArg(PackedObject bundle) {
		super(bundle);
		// The "var" key wins; "val" is read only when there is no variable, and a missing "val"
		// gives a literal 0.
		if (bundle != null) {
			variable = bundle.getString("var");
			if (variable == null)
				setValue(bundle.getInt("val", 0));	
		}
	}
	
	public String getTypeName() { return "IntArg"; }
	
	@Override
	public PackedObject toBundle(int version) {
		PackedObject b = new PackedObject(getTypeName(), 1);
		// A literal 0 is not written, which still round-trips because the constructor reads "val"
		// with a default of 0.
		if (variable == null) {
			if (value != 0)
				b.putInt("val", value);
		} else {
			b.putString("var", variable);
		}
		return b;
	}
	

	/******
	 * General stuff
	 ******/
	
	public void setValue(int value) {
		this.value = value;
		literal = true;
		variable = null;
	}
	
	public void setVariable(String variable) {
		this.variable = variable;
		literal = false;
		value = 0;
	}
	
	public boolean isVariable() { 
		return variable != null; 
	}
	
	public int toInt(Context context) {  
		
		// Integer.MAX_VALUE is returned when the variable can't be resolved or is out of range; a
		// text of "3.7" becomes 3 through the truncating cast.
		int i = Integer.MAX_VALUE;
		double adouble = toDouble(context);
		if (adouble != Double.MAX_VALUE) {
			TaskerLog.debug("ActionArgInt", "VAL: " + adouble);
			// Both bounds are strict, so a value exactly equal to Integer.MAX_VALUE or
			// Integer.MIN_VALUE is also rejected.
			if (adouble < new Double(Integer.MAX_VALUE)) {
				if (adouble > new Double(Integer.MIN_VALUE)) {
					i = (int)adouble;
				} else {
					TaskerLog.warn("ActionArgInt", "min int val exceeded");
				}
			} else {
				TaskerLog.warn("ActionArgInt", "max int val exceeded");
			}
		} 
		return i;
	}
	
	public int resolve(Context context) { 
		return isVariable() ? toInt(context) : value; 
	}

	public double toDouble(Context context) {
		// Double.MAX_VALUE means either no variable is set or the substituted text was not
		// numeric.
		double d = Double.MAX_VALUE;

		if (isVariable()) { 
			String s = TaskerVariables.replaceVariables(context, variable, true);
			Double value = TaskerUtils.parseDouble(s);
			if (value == null) {
				TaskerLog.warn("ActionArgInt", "variable " + variable + " non-numeric: " + s);
			} else {
				d = value.doubleValue();
			}
		} else {
			TaskerLog.error("ActionArgInt", "requested variable value when not set");
		}
		return d;
	}
	
    public String getVariable() {
		return variable;
	}

    public int getValue() { 
    	if (isVariable()) {
			TaskerLog.warn("ActionArgInt", "int value requested when variable set");
    	}
    	return value; 
    }
	
	public boolean isLiteral() {
		return literal;
	}
	
	public String toDisplayString() {
		// A literal equal to Integer.MAX_VALUE shows as "-".
		return isVariable() ? variable : 
			(isLiteral() ? (value == Integer.MAX_VALUE ? "-" : String.valueOf(value)) : "*");
	}
	
}
