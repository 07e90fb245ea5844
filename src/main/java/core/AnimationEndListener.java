/*
 * Sets the owner's animationDone flag when an Android animation ends. It then posts the optional
 * runnable to the owner's handler, so follow-up work runs only after the animation and on that
 * handler's thread. Start and repeat events are ignored.
 */
package core;

import android.view.animation.Animation;

import app.dialog.DispatchRunnable;

import com.cyratia.stracks.sTracksBasic;

public final class AnimationEndListener implements Animation.AnimationListener {

	public final sTracksBasic owner;
	public final DispatchRunnable runnable;

	public AnimationEndListener(sTracksBasic owner, DispatchRunnable runnable) {
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		owner.animationDone = true;
		// With a null runnable only the flag is set.
		if (runnable != null) owner.handler.post(runnable);
	}
}
