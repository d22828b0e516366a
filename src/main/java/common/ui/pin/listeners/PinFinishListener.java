/*
 * Animator listener that, when the animation ends, calls a on the field's t member with the
 * current text. The start, cancel and repeat callbacks are empty.
 */
package common.ui.pin.listeners;

import android.animation.Animator;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinFinishListener implements Animator.AnimatorListener {

    public final PinEntryEditText editText;

    public PinFinishListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        editText.t.a(editText.getText());
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
