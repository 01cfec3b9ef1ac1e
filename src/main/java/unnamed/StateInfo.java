package unnamed;

/**
 * Describes one event type, as EventSpecs builds it: event code (kind), label resource (rows),
 * category (code), help resource (columns), intent action, data scheme, and whether it is
 * registered at run time (hidden) and may abort its broadcast (sticky).
 */
public class StateInfo extends ParameterSet  {
	
	public int code;
	private String description;
	private String title;
	private boolean visible;
	private boolean enabled;
	
	public StateInfo(int row, int col, int code, int annotation, String title, String description, boolean visible, boolean enabled) {
		super(row, col, annotation);
		
		this.code = code;
		this.description = description;
		this.title = title;
		this.visible = visible;
		this.enabled = enabled;
	}

	/**
	 * The constructors differ only in how many type/name/message parameter descriptions go to
	 * ParameterSet: none, one, two or four.
	 */
	public StateInfo(int row, int col, int code, int annotation, String title, String description, boolean visible, boolean enabled, 
			int type, String name, String message) {
		super(row, col, annotation, type, name, message, 1);
		
		this.code = code;
		this.description = description;
		this.title = title;
		this.visible = visible;
		this.enabled = enabled;
	}

	public StateInfo(int row, int col, int code, int annotation, String title, String description, boolean visible, boolean enabled, 
			int type1, String name1, String message1, int type2, String name2, String message2) {
		super(row, col, annotation, type1, name1, message1, 1, type2, name2, message2, 1);
		
		this.code = code;
		this.description = description;
		this.title = title;
		this.visible = visible;
		this.enabled = enabled;
	}

	public StateInfo(int row, int col, int code, int annotation, String title, String description, boolean visible, boolean enabled, 
			int type1, String name1, String message1, int type2, String name2, String message2,
			int t3, String n3, String m3, int t4, String n4, String m4) {
		super(row, col, annotation, type1, name1, message1, 1, type2, name2, message2, 1, t3, n3, m3, 1, t4, n4, m4, 1);
		
		this.code = code;
		this.description = description;
		this.title = title;
		this.visible = visible;
		this.enabled = enabled;
	}

	public int getCode() {
		return code;
	}
	
	public boolean isHidden() {
		return visible;
	}
	
	public boolean isSticky() {
		return enabled;
	}
	
	public String getDataName() {
		return title;
	}
	
	public String getIntentAction() {
		return description;
	}
}
