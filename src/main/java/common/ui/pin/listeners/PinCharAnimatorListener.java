/*
 * Update listener that stores each animated Float in slot index of the field's l array, then
 * invalidates the view so it redraws with the new value.
 */
package common.ui.pin.listeners;

import android.animation.ValueAnimator;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinCharAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final PinEntryEditText editText;
    public final int index;

    public PinCharAnimatorListener(final PinEntryEditText editText, final int index) {
        this.editText = editText;
        // index must lie within the bounds of l, or each update throws.
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        editText.l[index] = value;
        editText.invalidate();
    }
}
