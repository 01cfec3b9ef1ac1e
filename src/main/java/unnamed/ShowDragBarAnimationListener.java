/*
 * Runs when the drag bar animation ends and swaps the context bar for the drag bar on the owning
 * Tasker screen.
 */
package unnamed;

import android.view.View;

import net.ixletro.android.taskercupcake.Tasker;

public class ShowDragBarAnimationListener extends AnimationHelper {
	final Tasker owner;
	public ShowDragBarAnimationListener(Tasker owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Acts only while a drag position is set, meaning not -1, and swaps the context bar for the
	 * drag bar.
	 */
	@Override
	public void onAnimationDone() {
		// hide the context bar and make the drag bar visible
		if (Tasker.getDragPosition(owner) != -1) {
			Tasker.getContextBar(owner).setVisibility(View.GONE);
			Tasker.getDragBar(owner).setVisibility(View.VISIBLE);
		}
	}
}
