/*
 * Adds a code, a category and a state, kept in public fields, to a ParameterSet that describes one
 * action. The state drives the query methods: 0 is inactive, 1 pending and 2 special, and any
 * nonzero state counts as active. Every constructor fills the same three fields after its super
 * call, whatever the number of slots.
 */
package unnamed;

public class StateRecord extends ParameterSet {

	/**
	 * Public and written by every constructor; code repeats the actionCode that is also passed to
	 * ParameterSet.
	 */
	public int code, state, category;
	
	public boolean isSpecial()
	{
		// State 2 also satisfies isActive, since that test is only state != 0.
		return state == 2;
	}
	
	public boolean isActive()
	{
		// Any state other than 0 is active, including 1, 2 and any other value.
		return state != 0;
	}
	
	public boolean isPending()
	{
		return state == 1;
	}
	
	public int getCode()
	{
		// Reads the copy stored here, so reassigning the public code field changes what this
		// returns.
		return code;
	}

	
	/**
	 * The constructors differ only in how many parameter slots they describe: six here, down to
	 * none. ActionSpecs passes the action code, label resource, category, state and help
	 * resource; each slot is an arg type, name, spec and shown flag.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0,
	   	    int type1, String name1, String spec1,    int flag1,
		    int type2, String name2, String spec2,    int flag2,
		    int type3, String name3, String spec3,    int flag3,
		    int type4, String name4, String spec4,    int flag4,
		    int type5, String name5, String spec5,    int flag5)
	{
		// ParameterSet keeps the action code, label and help resources and the slots; the category
		// and state stay here.
		super(actionCode, labelRes, helpRes, 
			  type0, name0, spec0,    flag0,
	   	      type1, name1, spec1,    flag1,
		      type2, name2, spec2,    flag2,
		      type3, name3, spec3,    flag3,
		      type4, name4, spec4,    flag4,
		      type5, name5, spec5,    flag5);
		// Set after super returns, so ParameterSet's constructor still sees these fields at 0.
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}

	/**
	 * Five slots, 0 to 4.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0,
	   	    int type1, String name1, String spec1,    int flag1,
		    int type2, String name2, String spec2,    int flag2,
		    int type3, String name3, String spec3,    int flag3,
		    int type4, String name4, String spec4,    int flag4)
	{
		super(actionCode, labelRes, helpRes,
				type0, name0, spec0,    flag0,
		   	    type1, name1, spec1,    flag1,
			    type2, name2, spec2,    flag2,
			    type3, name3, spec3,    flag3,
			    type4, name4, spec4,    flag4);
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}

	/**
	 * Four slots, 0 to 3.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0,
	   	    int type1, String name1, String spec1,    int flag1,
		    int type2, String name2, String spec2,    int flag2,
		    int type3, String name3, String spec3,    int flag3)
	{
		super(actionCode, labelRes, helpRes,
				type0, name0, spec0,    flag0,
		   	    type1, name1, spec1,    flag1,
			    type2, name2, spec2,    flag2,
			    type3, name3, spec3,    flag3);
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}

	/**
	 * Three slots, 0 to 2.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0,
	   	    int type1, String name1, String spec1,    int flag1,
		    int type2, String name2, String spec2,    int flag2)
	{
		super(actionCode, labelRes, helpRes,
				type0, name0, spec0,    flag0,
		   	    type1, name1, spec1,    flag1,
			    type2, name2, spec2,    flag2);
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}
	
	/**
	 * Two slots, 0 and 1.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0,
	   	    int type1, String name1, String spec1,    int flag1)
	{
		super(actionCode, labelRes, helpRes,
				type0, name0, spec0,    flag0,
		   	    type1, name1, spec1,    flag1);
		this.code = actionCode;
		this.category = category;
		this.state = state;			
	}

	/**
	 * A single slot, 0.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes,
			int type0, String name0, String spec0,    int flag0)
	{
		super(actionCode, labelRes, helpRes,
				type0, name0, spec0,    flag0);
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}

	/**
	 * No slot descriptions. Only the action code, label and help resources reach ParameterSet.
	 */
	public StateRecord(int actionCode, int labelRes, int category, int state, int helpRes)
	{
		super(actionCode, labelRes, helpRes);
		this.code = actionCode;
		this.category = category;
		this.state = state;
	}

}
