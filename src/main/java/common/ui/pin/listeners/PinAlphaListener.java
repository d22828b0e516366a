/*
 * Animator update listener that reads each animated value as an Integer and passes it to setAlpha
 * on the n field of the bound PinEntryEditText.
 */
package common.ui.pin.listeners;

import android.animation.ValueAnimator;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinAlphaListener implements ValueAnimator.AnimatorUpdateListener {

    public final PinEntryEditText editText;

    public PinAlphaListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast needs an animator that produces Integer values.
        int alpha = (Integer) valueAnimator.getAnimatedValue();
        editText.n.setAlpha(alpha);
    }
}
