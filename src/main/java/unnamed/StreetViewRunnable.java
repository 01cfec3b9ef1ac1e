/*
 * Calls run on its StreetViewResetter when it is posted.
 */
package unnamed;

/**
 * Posted by StreetViewResetter to run it again after its delay.
 */
public class StreetViewRunnable implements Runnable
{
	final StreetViewResetter resetter;
	public StreetViewRunnable(StreetViewResetter resetter)
	{
		this.resetter = resetter;
	}
	@Override
	public void run()
	{
		resetter.run();
	}
}
