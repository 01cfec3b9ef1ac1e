package unnamed;

class OwnerRunnable implements Runnable
{
	final ActionSwipeClickListener owner;
	
	OwnerRunnable(ActionSwipeClickListener alf)
	{
		owner = alf;
	}

	@Override
	public void run()
	{
		// position is read when this runs, not when it was created.
		owner.owner.sortListener.onListCommand(2, owner.position);
	}
}
