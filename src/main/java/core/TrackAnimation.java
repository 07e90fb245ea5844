/*
 * An animation that moves the owner's progress bar instead of changing a view. Each frame sets the
 * progress to the interpolated fraction of amount; for example, amount 100 at time 0.5 gives 50.
 */
package core;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.cyratia.stracks.sTracksBasic;

public final class TrackAnimation extends Animation {

	public final sTracksBasic owner;
	public final int amount;

	public TrackAnimation(sTracksBasic owner, int amount) {
		this.owner = owner;
		this.amount = amount;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		// The bar maximum is the amount, so the bar fills in step with the animation.
		owner.progressBar.setProgress((int)(interpolatedTime * amount));
	}
}
