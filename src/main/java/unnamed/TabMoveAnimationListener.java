/*
 * Runs when a tab's move animation ends. It moves the tab to index and saves the tabs. It then
 * fades in, over 300 ms, the frame of whichever tab is now active.
 */
package unnamed;

import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.Tasker;

public class TabMoveAnimationListener extends AnimationHelper
{
	final Tasker tasker;
	final int index;
	
	public TabMoveAnimationListener(Tasker tasker, int tabIndex)
	{
		super();
		this.tasker = tasker;
		index = tabIndex;
	}
	@Override
	public void onAnimationDone()
	{
		Tasker.moveTabFor(tasker, index);
		Tasker.saveTabsFor(tasker);
		// Order matters: the tab is selected and tabs refreshed before the current tab's view is
		// looked up and faded in.
		AnimationHelper.startAnimation(tasker, Tasker.getTabFrames(tasker)[Tasker.getActiveTab(tasker)], R.anim.fadein, 0L, 300L);
	}	
}
