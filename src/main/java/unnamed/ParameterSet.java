package unnamed;

/**
 * Holds a kind, a row and column size, and up to six entries kept in parallel arrays (code, label,
 * extra, flags). The entry count is fixed by the constructor used.
 */
public class ParameterSet {
	public int kind;
	private int rows;
	private int columns;
	
	private int [] codes;
	private String [] labels;
	private int [] flags;
	private String [] extras;
	
	/**
	 * Leaves the entry arrays null, so getNumExtras returns 0 and any indexed getter throws
	 * NullPointerException.
	 */
	public ParameterSet(int kind, int rows, int columns) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
	}

	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
		allocate(1);
		set(0, code1, label1, extra1, flags1);
	}
	
	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
		allocate(2);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
	}
	
	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
		allocate(3);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
	}
	
	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
		allocate(4);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
		set(3, code4, label4, extra4, flags4);
	}
	
	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4, 
						int code5, String label5, String extra5, int flags5) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
		allocate(5);
		set(0, code1, label1, extra1, flags1);
		set(1, code2, label2, extra2, flags2);
		set(2, code3, label3, extra3, flags3);
		set(3, code4, label4, extra4, flags4);
		set(4, code5, label5, extra5, flags5);
	}
	
	public ParameterSet(int kind, int rows, int columns,
						int code1, String label1, String extra1, int flags1,
						int code2, String label2, String extra2, int flags2, 
						int code3, String label3, String extra3, int flags3, 
						int code4, String label4, String extra4, int flags4, 
						int code5, String label5, String extra5, int flags5, 
						int code6, String label6, String extra6, int flags6) {
		this.kind = kind;
		this.rows = rows;
		this.columns = columns;
		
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
					int code, String label, String extra, int flags) {
		codes[index] = code;
		labels[index] = label;
		extras[index] = extra;
		this.flags[index] = flags;
	}

	/**
	 * Sizes all four arrays together. Every index below n should then be filled by set, since
	 * unset labels and extras stay null.
	 */
	private void allocate(int n) {
		codes = new int[n];
		labels = new String[n];
		extras = new String[n];
		flags = new int[n];
	}
	
	/**
	 * i must be below getNumExtras(), otherwise the array access throws.
	 */
	public String getExtra(int i) {
		return extras[i];
	}
	
	public int getFlags(int i) {
		return flags[i];
	}

	public int getCode(int i) {
		return codes[i];
	}
	
	public String getLabel(int i) {
		return labels[i];
	}
	
	public int getColumns() {
		return columns;
	}

	/**
	 * Counts entries from codes alone, which is valid because allocate gives all four arrays the
	 * same length. The null check covers the constructor that allocates nothing.
	 */
	public int getNumExtras() {
		return codes == null ? 0 : codes.length;
	}

	public int getRows() {
		return rows;
	}

	public int getKind() {
		return kind;
	}
}
