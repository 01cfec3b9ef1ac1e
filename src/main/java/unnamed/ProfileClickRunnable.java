/*
 * Sends command 2 (expand or collapse) for the clicked profile's row to the adapter's row command
 * listener; ProfileNameClickListener posts it.
 */
package unnamed;

class ProfileClickRunnable implements Runnable
{
	final ProfileNameClickListener owner;
	
	ProfileClickRunnable(ProfileNameClickListener alf)
	{
		owner = alf;
	}

	@Override
	public void run()
	{
		// position is read when this runs, not when it was created.
		owner.owner.rowCommandListener.onListCommand(2, owner.position);
	}
}
