package unnamed;

import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.Tasker;

public class TaskerFadeAction extends UiAction
{
	final Tasker tasker;
	final int index;
	
	public TaskerFadeAction(Tasker tasker, int tabIndex)
	{
		super();
		this.tasker = tasker;
		index = tabIndex;
	}
	public void run()
	{
		Tasker.selectTab(tasker, index);
		Tasker.updateTabs(tasker);
		// Order matters: the tab is selected and tabs refreshed before the current tab's view is
		// looked up and faded in.
		UiAction.startAnimation(tasker, Tasker.getTabViews(tasker)[Tasker.getTabIndex(tasker)], R.anim.fadein, 0L, 300L);
	}	
}
