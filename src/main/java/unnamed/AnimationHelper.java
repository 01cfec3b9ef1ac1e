/*
 * Loads view animations from resources and starts them, either at once or after a delay,
 * optionally with a listener. Every startAnimation overload and both startAnimationAndHide
 * overloads funnel into the six-argument startAnimation, where zero offset and zero duration mean
 * "start now" and "keep the resource's duration". The class is also an abstract animation
 * listener: start and repeat events are ignored, and the end of an animation calls
 * onAnimationDone, the one method a subclass must write.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public abstract class AnimationHelper implements AnimationListener {

	public static void startAnimation(Context context, View view, int animationId) {
		startAnimation(context, view, animationId, 0, 0, null);
	}

	public static void startAnimation(Context context, View view, int animationId, long startOffset, long duration) {
		startAnimation(context, view, animationId, startOffset, duration, null);
	}
	
	// start an animation
	// if start offset passed then animation will be delayed
	// if animation listener passed then applied to the animation
	public static void startAnimation(Context context, View v, int animResourceId, long startOffset, long duration, AnimationListener listener) {
		// Nothing happens when loading yields no animation, so the listener is never attached or
		// called in that case.
		Animation anim = AnimationUtils.loadAnimation(context, animResourceId);
		if (anim != null) {
			if (listener != null)
				anim.setAnimationListener(listener);
			
			// Zero leaves the duration defined in the animation resource.
			if (duration != 0)
				   anim.setDuration(duration);

			if (startOffset == 0)
				v.startAnimation(anim); // do right away
			else {
				// A delayed start is set as an absolute time on the animation clock, now plus the
				// offset, and the animation is attached with setAnimation instead of being
				// started.
				anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + startOffset);
				v.setAnimation(anim);
			}
		}
	}

	public static void startAnimation(Context context, View v, int animResourceId, AnimationListener listener) {
		startAnimation(context, v, animResourceId, 0, 0, listener);
	}

	
	public static void startAnimationAndHide(Context context, View view, int animResourceId) {
		startAnimationAndHide(context, view, animResourceId, 0, 0);
	}

	public static void startAnimationAndHide(Context context, View view, int animResourceId, long startOffset, long duration) {
		// The listener is a ViewHider built for the same view that is animated.
		startAnimation(context, view, animResourceId, startOffset, duration, new ViewHider(view));
	}

	@Override public void onAnimationStart(Animation animation) { }

	@Override 
	public void onAnimationEnd(Animation animation) {
		onAnimationDone();
	}

	public abstract void onAnimationDone();

	@Override public void onAnimationRepeat(Animation animation) { }

}
