/*
 * Handles a long press on a context slot: it tells the adapter's contextSlotListener with true as
 * the last argument, shades the slot's image, then queues r on that image view.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import net.ixletro.android.taskercupcake.R;

class ContextSlotLongClickListener implements View.OnLongClickListener {

	final SummaryAdapter sa;
	final int profile;
	final int id;
	final ImageView iv;
	final Runnable r;


	ContextSlotLongClickListener(SummaryAdapter sa, int profile, int id, ImageView iv, Runnable r) {
		this.sa = sa;
		this.profile = profile;
		this.id = id;
		this.iv = iv;
		this.r = r;
	}

	@Override
	public boolean onLongClick(View v) {
		sa.contextSlotListener.onContextAction(profile, id, true);

		iv.setBackgroundResource(R.drawable.notquitetransparent);
		iv.post(r);

		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

}
