/*
 * Dialpad whose keys come from the calling_dialpad layout, with layout id 0 in the editor preview;
 * everything else is inherited.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.callmama.rcs.R;

public class DialpadCalling extends Dialpad {

    public DialpadCalling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        if (isInEditMode()) {
            return 0;
        }
        else {
            return R.layout.calling_dialpad;
        }
    }

}
