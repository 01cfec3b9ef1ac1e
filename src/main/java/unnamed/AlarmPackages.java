/*
 * Keeps three parallel arrays: index i of each one belongs to the same package. For example, index
 * 1 pairs the deskclock package with its alert and done broadcasts.
 */
package unnamed;

/**
 * Alarm clock packages and the broadcasts they send when an alarm goes off (event 305) and when
 * it is dismissed (event 306).
 */
public class AlarmPackages
{
	public static final String[] packageNames = new String[]
		{ "com.android.alarmclock",
		  "com.android.deskclock"
		};

	public static final String[] alertActions = new String[]
		{ "com.android.alarmclock.ALARM_ALERT",
		  "com.android.deskclock.ALARM_ALERT"
		};

	public static final String[] doneActions = new String[]
		{ "com.android.alarmclock.ALARM_DONE",
		  "com.android.deskclock.ALARM_DONE"
		};

	/**
	 * This constructor is package-private and has no body, so only the static arrays are of any
	 * use.
	 */
	AlarmPackages()
	{
	}
}
