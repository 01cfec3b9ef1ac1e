package unnamed;

public class StateRecord extends ParameterSet {

	public int code, state, category;
	
	/**
	 * State 0 means inactive, 1 pending and 2 completed.
	 */
	public boolean isSpecial()
	{
		return state == 2;
	}
	
	public boolean isActive()
	{
		// True for both pending and completed, and for any other non-zero state.
		return state != 0;
	}
	
	public boolean isPending()
	{
		return state == 1;
	}
	
	public int getCode()
	{
		return code;
	}

	
	/**
	 * The constructors differ only in how many parameter slots they describe: six here, down to
	 * none. ActionSpecs passes the action code (paramCount), label resource (version), category
	 * (code), state and help resource (paramState); each slot is an arg type, name, spec and
	 * shown flag.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0,
	   	    int iconRes1, String iconResPackage1, String label1,    int configActivity1,
		    int iconRes2, String iconResPackage2, String label2,    int configActivity2,
		    int iconRes3, String iconResPackage3, String label3,    int configActivity3,
		    int iconRes4, String iconResPackage4, String label4,    int configActivity4,
		    int iconRes5, String iconResPackage5, String label5,    int configActivity5)
	{
		// paramCount and paramState are passed on unchanged and are not checked here against the
		// number of slots given.
		super(paramCount, version, paramState, 
			  iconRes0, iconResPackage0, label0,    configActivity0,
	   	      iconRes1, iconResPackage1, label1,    configActivity1,
		      iconRes2, iconResPackage2, label2,    configActivity2,
		      iconRes3, iconResPackage3, label3,    configActivity3,
		      iconRes4, iconResPackage4, label4,    configActivity4,
		      iconRes5, iconResPackage5, label5,    configActivity5);
		// Java requires super() to come first, so the subclass fields are set afterwards.
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}

	/**
	 * Five parameter slots.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0,
	   	    int iconRes1, String iconResPackage1, String label1,    int configActivity1,
		    int iconRes2, String iconResPackage2, String label2,    int configActivity2,
		    int iconRes3, String iconResPackage3, String label3,    int configActivity3,
		    int iconRes4, String iconResPackage4, String label4,    int configActivity4)
	{
		super(paramCount, version, paramState,
				iconRes0, iconResPackage0, label0,    configActivity0,
		   	    iconRes1, iconResPackage1, label1,    configActivity1,
			    iconRes2, iconResPackage2, label2,    configActivity2,
			    iconRes3, iconResPackage3, label3,    configActivity3,
			    iconRes4, iconResPackage4, label4,    configActivity4);
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}

	/**
	 * Four parameter slots.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0,
	   	    int iconRes1, String iconResPackage1, String label1,    int configActivity1,
		    int iconRes2, String iconResPackage2, String label2,    int configActivity2,
		    int iconRes3, String iconResPackage3, String label3,    int configActivity3)
	{
		super(paramCount, version, paramState,
				iconRes0, iconResPackage0, label0,    configActivity0,
		   	    iconRes1, iconResPackage1, label1,    configActivity1,
			    iconRes2, iconResPackage2, label2,    configActivity2,
			    iconRes3, iconResPackage3, label3,    configActivity3);
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}

	/**
	 * Three parameter slots.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0,
	   	    int iconRes1, String iconResPackage1, String label1,    int configActivity1,
		    int iconRes2, String iconResPackage2, String label2,    int configActivity2)
	{
		super(paramCount, version, paramState,
				iconRes0, iconResPackage0, label0,    configActivity0,
		   	    iconRes1, iconResPackage1, label1,    configActivity1,
			    iconRes2, iconResPackage2, label2,    configActivity2);
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}
	
	/**
	 * Two parameter slots.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0,
	   	    int iconRes1, String iconResPackage1, String label1,    int configActivity1)
	{
		super(paramCount, version, paramState,
				iconRes0, iconResPackage0, label0,    configActivity0,
		   	    iconRes1, iconResPackage1, label1,    configActivity1);
		this.code = paramCount;
		this.category = code;
		this.state = state;			
	}

	/**
	 * One parameter slot.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState,
			int iconRes0, String iconResPackage0, String label0,    int configActivity0)
	{
		super(paramCount, version, paramState,
				iconRes0, iconResPackage0, label0,    configActivity0);
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}

	/**
	 * No slot descriptions. Only the count, version and state reach ParameterSet.
	 */
	public StateRecord(int paramCount, int version, int code, int state, int paramState)
	{
		super(paramCount, version, paramState);
		this.code = paramCount;
		this.category = code;
		this.state = state;
	}

}
