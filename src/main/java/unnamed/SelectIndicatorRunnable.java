/*
 * Runnable that, when run, sets the select-indicator drawable as the ImageView's background; it
 * only stores the adapter reference.
 */
package unnamed;

import android.widget.ImageView;

import net.ixletro.android.taskercupcake.R;

class SelectIndicatorRunnable implements Runnable {

	final SummaryAdapter sa;
	final ImageView iv;

	SelectIndicatorRunnable(SummaryAdapter sa, ImageView iv) {
		this.sa = sa;
		this.iv = iv;
	}

	@Override
	public void run() {
		iv.setBackgroundResource(R.drawable.image_select_indicator);
	}

}
