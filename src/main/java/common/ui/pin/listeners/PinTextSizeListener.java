/*
 * Update listener that passes each animated Float to setTextSize on the field's n member, then
 * invalidates the view so it redraws at the new size.
 */
package common.ui.pin.listeners;

import android.animation.ValueAnimator;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinTextSizeListener implements ValueAnimator.AnimatorUpdateListener {

    public final PinEntryEditText editText;

    public PinTextSizeListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        editText.n.setTextSize((Float) valueAnimator.getAnimatedValue());
        editText.invalidate();
    }
}
