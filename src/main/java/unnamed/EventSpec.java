/*
 * Extends ParameterSet with an event's category and broadcast details. Every constructor passes
 * the code, label and help resources to ParameterSet, each parameter description followed by the
 * constant 1, and then stores the same five fields. Only category is a public field; the other
 * four are read through getters.
 */
package unnamed;

/**
 * Describes one event type, as EventSpecs builds it: event code (kind), label resource (labelRes),
 * category, help resource (helpRes), intent action, data scheme, and whether it is
 * registered at run time (hidden) and may abort its broadcast (sticky).
 */
public class EventSpec extends ParameterSet  {
	
	/**
	 * Public as well as returned by getCategory, so callers can read or change it directly.
	 */
	public int category;
	private String dataScheme;
	private String intentAction;
	private boolean hidden;
	private boolean sticky;
	
	public EventSpec(int eventCode, int labelRes, int category, int helpRes, String intentAction, String dataScheme, boolean hidden, boolean sticky) {
		super(eventCode, labelRes, helpRes);
		
		this.category = category;
		// intentAction and dataScheme are stored exactly as given, with no check.
		this.dataScheme = dataScheme;
		this.intentAction = intentAction;
		this.hidden = hidden;
		this.sticky = sticky;
	}

	/**
	 * The constructors differ only in how many type/name/spec parameter descriptions go to
	 * ParameterSet: none, one, two or four.
	 */
	public EventSpec(int eventCode, int labelRes, int category, int helpRes, String intentAction, String dataScheme, boolean hidden, boolean sticky, 
			int type, String name, String spec) {
		super(eventCode, labelRes, helpRes, type, name, spec, 1);
		
		this.category = category;
		this.dataScheme = dataScheme;
		this.intentAction = intentAction;
		this.hidden = hidden;
		this.sticky = sticky;
	}

	public EventSpec(int eventCode, int labelRes, int category, int helpRes, String intentAction, String dataScheme, boolean hidden, boolean sticky, 
			int type1, String name1, String spec1, int type2, String name2, String spec2) {
		super(eventCode, labelRes, helpRes, type1, name1, spec1, 1, type2, name2, spec2, 1);
		
		this.category = category;
		this.dataScheme = dataScheme;
		this.intentAction = intentAction;
		this.hidden = hidden;
		this.sticky = sticky;
	}

	public EventSpec(int eventCode, int labelRes, int category, int helpRes, String intentAction, String dataScheme, boolean hidden, boolean sticky, 
			int type1, String name1, String spec1, int type2, String name2, String spec2,
			int t3, String n3, String s3, int t4, String n4, String s4) {
		// The third and fourth descriptions come in the same type, name, spec order as the first
		// two, each followed by 1.
		super(eventCode, labelRes, helpRes, type1, name1, spec1, 1, type2, name2, spec2, 1, t3, n3, s3, 1, t4, n4, s4, 1);
		
		this.category = category;
		this.dataScheme = dataScheme;
		this.intentAction = intentAction;
		this.hidden = hidden;
		this.sticky = sticky;
	}

	public int getCategory() {
		return category;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isSticky() {
		return sticky;
	}
	
	public String getIntentAction() {
		return intentAction;
	}
	
	public String getDataScheme() {
		return dataScheme;
	}
}
