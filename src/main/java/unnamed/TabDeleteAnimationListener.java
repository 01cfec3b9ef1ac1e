/*
 * Runs when a tab's fade-out ends. The delete comes before the save, or the saved set would still
 * hold the removed tab.
 */
package unnamed;

import net.ixletro.android.taskercupcake.Tasker;

/**
 * Removes the active tab and saves the tabs once its fade-out ends.
 */
public class TabDeleteAnimationListener extends AnimationHelper {
	final Tasker tasker;

	public TabDeleteAnimationListener(Tasker tasker) {
		this.tasker = tasker;
	}

	@Override
	public void onAnimationDone() {
		Tasker.deleteCurrentTab(tasker);
		Tasker.saveTabsFor(tasker);
	}
}
