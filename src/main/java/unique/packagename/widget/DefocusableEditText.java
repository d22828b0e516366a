package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that gives up its focus when the user closes the soft keyboard with Back, so the
 * focus listeners that check a field's input run as soon as the keyboard goes away.
 */
public class DefocusableEditText extends AppCompatEditText {

    public DefocusableEditText(Context context) {
        super(context);
    }

    public DefocusableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefocusableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
