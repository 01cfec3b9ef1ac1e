/*
 * Handles a click on a profile name by sending the expand or collapse command through
 * ProfileClickRunnable. The row's visible context rows, task rows and, depending on pop and pen,
 * its buttons fade out first.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.ixletro.android.taskercupcake.R;

/**
 * A click on a profile name expands or collapses the profile (command 2). With animations on,
 * collapsing first fades out what the collapsed row hides, and the command runs as the fade ends.
 */
class ProfileNameClickListener implements View.OnClickListener {

	final SummaryAdapter owner;
	final int position;
	final boolean pop;
	final Context context;
	final LayoutHolder holder;
	final boolean pen;
	final ViewGroup parent;

	ProfileNameClickListener(SummaryAdapter owner, int position, boolean pop, Context context, LayoutHolder holder, boolean pen, ViewGroup parent) {
		this.owner = owner;
		this.position = position;
		this.pop = pop;
		this.context = context;
		this.holder = holder;
		this.pen = pen;
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		TaskerProfile profile = (TaskerProfile) owner.getItem(position);
		// There is no fade when animation is off, the item is not a profile, or the profile is
		// pending a clear. In those cases the command is posted at once.
		if (owner.isAnimationEnabled() && profile != null && !profile.isClearPending()) {
			for (View row : holder.contextLayouts)
				fadeOut(row);
			for (View row : holder.taskLayouts)
				fadeOut(row);
			// The properties button fades only when pop is false, and the status button only when
			// pen is false.
			if (!pop)
				fadeOut(holder.propertiesButton);
			if (!pen)
				fadeOut(holder.statusButton);
			// The 300 ms delay matches the fade length in fadeOut, so the command runs once the
			// views have faded.
			parent.postDelayed(new ProfileClickRunnable(this), 300L);
		} else
			parent.post(new ProfileClickRunnable(this));
	}

	private void fadeOut(View view) {
		// Views that are already hidden or gone are not animated.
		if (view.getVisibility() == View.VISIBLE)
			AnimationHelper.startAnimation(context, view, R.anim.fadeout, 0L, 300L);
	}
}
