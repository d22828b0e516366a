/*
 * Click listener that moves the cursor to the end of the text, then forwards the click to s when s
 * is set.
 */
package common.ui.pin.listeners;

import android.view.View;

import com.alimuzaffar.lib.pin.PinEntryEditText;

public class PinClickListener implements View.OnClickListener {
    public final PinEntryEditText editText;

    public PinClickListener(final PinEntryEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(final View v) {
        // The cursor goes to the end wherever the user tapped.
        editText.setSelection(editText.getText().length());
        if (editText.s != null) {
            editText.s.onClick(v);
        }
    }
}
