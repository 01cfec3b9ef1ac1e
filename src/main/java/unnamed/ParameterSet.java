package unnamed;

/**
 * Holds a kind (the event, action or state code), a label and a help resource, and up to six
 * arguments kept in parallel arrays (type, name, spec, flag). The constructor used fixes the count.
 */
public class ParameterSet {
	public int kind;
	private int labelRes;
	private int helpRes;
	
	private int [] argTypes;
	private String [] argNames;
	private int [] argFlags;
	private String [] argSpecs;
	
	/**
	 * Leaves the entry arrays null, so getArgCount returns 0 and any indexed getter throws
	 * NullPointerException.
	 */
	public ParameterSet(int kind, int labelRes, int helpRes) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
	}

	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(1);
		set(0, code1, label1, extra1, flags1);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(2);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(3);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(4);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
		set(3, code4, label4, extra4, flags4);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4, 
						int code5, String label5, String extra5, int flags5) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(5);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
		set(3, code4, label4, extra4, flags4);
		set(4, code5, label5, extra5, flags5);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4, 
						int code5, String label5, String extra5, int flags5, 
						int code6, String label6, String extra6, int flags6) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(6);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
		set(3, code4, label4, extra4, flags4);
		set(4, code5, label5, extra5, flags5);
		set(5, code6, label6, extra6, flags6);
	}
	/**
	 * Writes one slot in all four arrays so they stay aligned by index. allocate must have run
	 * first.
	 */
	private void set(int index,
					int type, String name, String spec, int flag) {
		argTypes[index] = type;
		argNames[index] = name;
		argSpecs[index] = spec;
		argFlags[index] = flag;
	}

	/**
	 * Sizes all four arrays together. Every index below n should then be filled by set, since
	 * unset names and specs stay null.
	 */
	private void allocate(int n) {
		argTypes = new int[n];
		argNames = new String[n];
		argSpecs = new String[n];
		argFlags = new int[n];
	}
	
	/**
	 * i must be below getArgCount(), otherwise the array access throws.
	 */
	public String getArgSpec(int i) {
		return argSpecs[i];
	}
	
	public int getArgFlag(int i) {
		return argFlags[i];
	}

	public int getArgType(int i) {
		return argTypes[i];
	}
	
	public String getArgName(int i) {
		return argNames[i];
	}
	
	public int getHelpRes() {
		return helpRes;
	}

	/**
	 * Counts entries from argTypes alone, which is valid because allocate gives all four arrays the
	 * same length. The null check covers the constructor that allocates nothing.
	 */
	public int getArgCount() {
		return argTypes == null ? 0 : argTypes.length;
	}

	public int getLabelRes() {
		return labelRes;
	}

	public int getKind() {
		return kind;
	}
}
