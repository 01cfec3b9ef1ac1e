package unnamed;

import net.ixletro.android.taskercupcake.Tasker;

/**
 * Removes the active tab and saves the tabs once its fade-out ends.
 */
public class TaskerInitTask extends AnimationHelper {
	final Tasker tasker;

	public TaskerInitTask(Tasker tasker) {
		this.tasker = tasker;
	}

	@Override
	public void onAnimationDone() {
		Tasker.deleteCurrentTab(tasker);
		Tasker.saveTabsFor(tasker);
	}
}
