/*
 * Long-click listener that puts the cursor at the end of the text.
 */
package common.ui.pin.listeners;

import android.view.View;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinLongClickListener implements View.OnLongClickListener {
    public final PinEntryEditText editText;

    public PinLongClickListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onLongClick(final View v) {
        editText.setSelection(editText.getText().length());
        // Returning true marks the long click as consumed, so default long-press handling does not
        // run.
        return true;
    }
}
