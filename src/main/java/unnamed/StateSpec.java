/*
 * Describes one state for StateCatalog. Id, label, help and argument data go to ParameterSet
 * through super, and this class keeps only the two actions. There is one constructor for each
 * argument count from zero to six, and every argument is given as type, name, spec and flags, in
 * that order. The arguments are passed on in the order given, so argument n is the nth quad in the
 * call.
 */
package unnamed;

/**
 * One state of StateCatalog: its id, label resource, the intent actions that report it, its help
 * resource (-1 for none) and up to six arguments (type, name, spec, flags). Argument types are
 * 0 int, 1 string, 3 boolean.
 */
public class StateSpec extends ParameterSet {

	/**
	 * Stored as given, null included, and returned unchanged by getAction.
	 */
	private String action;
	private String altAction;

	/**
	 * A state that takes no arguments.
	 */
	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes) {
		super(id, labelRes, helpRes);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0) {
		super(id, labelRes, helpRes, t0, n0, s0, f0);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0,
			int t1, String n1, String s1, int f1) {
		super(id, labelRes, helpRes, t0, n0, s0, f0, t1, n1, s1, f1);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0,
			int t1, String n1, String s1, int f1,
			int t2, String n2, String s2, int f2) {
		super(id, labelRes, helpRes, t0, n0, s0, f0, t1, n1, s1, f1, t2, n2, s2, f2);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0,
			int t1, String n1, String s1, int f1,
			int t2, String n2, String s2, int f2,
			int t3, String n3, String s3, int f3) {
		super(id, labelRes, helpRes, t0, n0, s0, f0, t1, n1, s1, f1, t2, n2, s2, f2, t3, n3, s3, f3);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0,
			int t1, String n1, String s1, int f1,
			int t2, String n2, String s2, int f2,
			int t3, String n3, String s3, int f3,
			int t4, String n4, String s4, int f4) {
		super(id, labelRes, helpRes, t0, n0, s0, f0, t1, n1, s1, f1, t2, n2, s2, f2, t3, n3, s3, f3, t4, n4, s4, f4);
		this.action = action;
		this.altAction = altAction;
	}

	public StateSpec(int id, int labelRes, String action, String altAction, int helpRes,
			int t0, String n0, String s0, int f0,
			int t1, String n1, String s1, int f1,
			int t2, String n2, String s2, int f2,
			int t3, String n3, String s3, int f3,
			int t4, String n4, String s4, int f4,
			int t5, String n5, String s5, int f5) {
		super(id, labelRes, helpRes, t0, n0, s0, f0, t1, n1, s1, f1, t2, n2, s2, f2, t3, n3, s3, f3, t4, n4, s4, f4, t5, n5, s5, f5);
		this.action = action;
		this.altAction = altAction;
	}

	/**
	 * Returns the inherited field kind. This class does not store id itself.
	 */
	public int getId() { return kind; }

	/**
	 * The intent action that reports the state, or null.
	 */
	public String getAction() { return action; }

	/**
	 * Returns the second action as given to the constructor, null included.
	 */
	public String getAltAction() { return altAction; }
}
