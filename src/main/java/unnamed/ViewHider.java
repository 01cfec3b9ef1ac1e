/*
 * Hides its view, freeing its layout space, once the animation completes.
 */
package unnamed;

import android.view.View;

final class ViewHider extends AnimationHelper {
	final View view;
	
	ViewHider(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationDone() {
		view.setVisibility(View.GONE);
	}
}
