/*
 * Inclusive range check: 0 and 10 pass, while -1 and 11 fail.
 */
package unnamed;

/**
 * The range of task priorities, as the Priority action argument gives it (0:10).
 */
public class TaskPriority {

	public static boolean isValid(int priority)
	{
		return priority >= 0 && priority <= 10;
	}
}
