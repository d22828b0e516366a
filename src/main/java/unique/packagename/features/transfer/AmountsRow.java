/*
 * Makes a horizontal row act as a single checkable item by passing every check, uncheck and toggle
 * to the radio button it holds. The radio must be attached with setRadio before any of these
 * calls.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Custom {@link android.view.View} representing the container to hold the
 * amount item for transfer credit.
 */
public class AmountsRow extends LinearLayout implements Checkable {
    /**
     * Remains null until setRadio or a direct assignment supplies it, and the Checkable methods
     * dereference it.
     */
    public RadioButton radio;

    public AmountsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return radio.isChecked();
    }

    public void setChecked(boolean checked) {
        radio.setChecked(checked);
    }

    /**
     * Flips the state by reading and writing the radio's own state, so the row keeps no separate
     * flag.
     */
    public void toggle() {
        radio.setChecked(!radio.isChecked());
    }

    public void setRadio(RadioButton radio) {
        this.radio = radio;
    }
}
