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
						int type1, String name1, String spec1, int flag1) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(1);
		set(0, type1, name1, spec1, flag1);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int type1, String name1, String spec1, int flag1,
						int type2, String name2, String spec2, int flag2) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(2);
		set(0, type1, name1, spec1, flag1);
		set(1, type2, name2, spec2, flag2);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int type1, String name1, String spec1, int flag1,
						int type2, String name2, String spec2, int flag2, 
						int type3, String name3, String spec3, int flag3) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(3);
		set(0, type1, name1, spec1, flag1);
		set(1, type2, name2, spec2, flag2);
		set(2, type3, name3, spec3, flag3);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int type1, String name1, String spec1, int flag1,
						int type2, String name2, String spec2, int flag2, 
						int type3, String name3, String spec3, int flag3, 
						int type4, String name4, String spec4, int flag4) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(4);
		set(0, type1, name1, spec1, flag1);
		set(1, type2, name2, spec2, flag2);
		set(2, type3, name3, spec3, flag3);
		set(3, type4, name4, spec4, flag4);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int type1, String name1, String spec1, int flag1,
						int type2, String name2, String spec2, int flag2, 
						int type3, String name3, String spec3, int flag3, 
						int type4, String name4, String spec4, int flag4, 
						int type5, String name5, String spec5, int flag5) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(5);
		set(0, type1, name1, spec1, flag1);
		set(1, type2, name2, spec2, flag2);
		set(2, type3, name3, spec3, flag3);
		set(3, type4, name4, spec4, flag4);
		set(4, type5, name5, spec5, flag5);
	}
	
	public ParameterSet(int kind, int labelRes, int helpRes,
						int type1, String name1, String spec1, int flag1,
						int type2, String name2, String spec2, int flag2, 
						int type3, String name3, String spec3, int flag3, 
						int type4, String name4, String spec4, int flag4, 
						int type5, String name5, String spec5, int flag5, 
						int type6, String name6, String spec6, int flag6) {
		this.kind = kind;
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		
		allocate(6);
		set(0, type1, name1, spec1, flag1);
		set(1, type2, name2, spec2, flag2);
		set(2, type3, name3, spec3, flag3);
		set(3, type4, name4, spec4, flag4);
		set(4, type5, name5, spec5, flag5);
		set(5, type6, name6, spec6, flag6);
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
