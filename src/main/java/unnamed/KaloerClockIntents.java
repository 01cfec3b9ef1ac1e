/*
 * Broadcast actions for event 428, indexed by its chosen option: 0 started, 1 dismissed, 2
 * snoozed.
 */
package unnamed;

public class KaloerClockIntents 
{	
	public static final String[] actionNames = new String[]
		{ "org.kaloersoftware.kaloerclock.intents.ALARM_STARTED",
		  "org.kaloersoftware.kaloerclock.intents.ALARM_DISMISSED",
		  "org.kaloersoftware.kaloerclock.intents.ALARM_SNOOZED"
		};

	KaloerClockIntents()
	{
	}
}
