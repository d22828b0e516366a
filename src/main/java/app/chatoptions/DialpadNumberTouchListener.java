/*
 * Touch listener that marks the given dial pad number field as touched on every touch event. It
 * returns false so the view still handles the event.
 */
package app.chatoptions;

import android.view.MotionEvent;
import android.view.View;

import unique.packagename.widget.DialpadNumber;

public class DialpadNumberTouchListener implements View.OnTouchListener
{
    public final DialpadNumber number;

    public DialpadNumberTouchListener(DialpadNumber n)
    {
        number = n;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        DialpadNumber.setTouched(number, true);
        return false;
    }
}
