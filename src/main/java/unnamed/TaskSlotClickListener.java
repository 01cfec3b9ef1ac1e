/*
 * Passes a short click on a task slot to the adapter's taskSlotListener with longClick false. It
 * then sets the slot image's background and posts r to run later from the view's message queue.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import net.ixletro.android.taskercupcake.R;

/** Click twin of TaskSlotLongClickListener: a click on a task slot. */
class TaskSlotClickListener implements View.OnClickListener {

	final SummaryAdapter sa;
	final int profile;
	final int id;
	final ImageView iv;
	final Runnable r;

	TaskSlotClickListener(SummaryAdapter sa, int profile, int id, ImageView iv, Runnable r) {
		this.sa = sa;
		this.profile = profile;
		this.id = id;
		this.iv = iv;
		this.r = r;
	}

	@Override
	public void onClick(View v) {
		sa.taskSlotListener.onTaskSlot(profile, id, false);

		iv.setBackgroundResource(R.drawable.notquitetransparent);
		iv.post(r);
	}

}
