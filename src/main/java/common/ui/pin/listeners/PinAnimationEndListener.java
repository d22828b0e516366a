/*
 * Animator listener whose only action is at the end: it calls a on the bound field's t member with
 * the current text. The start, cancel and repeat callbacks do nothing.
 */
package common.ui.pin.listeners;

import android.animation.Animator;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinAnimationEndListener implements Animator.AnimatorListener {

    public final PinEntryEditText editText;

    public PinAnimationEndListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // There is no null check, so t must be set before the animation ends.
        editText.t.a(editText.getText());
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
