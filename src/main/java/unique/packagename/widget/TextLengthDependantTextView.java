package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text view whose text size depends on the text's length: it is shown at the largest
 * size (setMaxSizeInDP) at which it fits the view's width, but never smaller than MIN_SIZE_DP.
 */
public class TextLengthDependantTextView extends AppCompatTextView {

    public static final float MIN_SIZE_DP = 10;

    private float maxSizeDp;

    public TextLengthDependantTextView(Context context) {
        super(context);
        init();
    }

    public TextLengthDependantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextLengthDependantTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        maxSizeDp = getTextSize() / getResources().getDisplayMetrics().density;
    }

    public void setMaxSizeInDP(int maxSizeDp) {
        this.maxSizeDp = maxSizeDp;
        fitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        if (maxSizeDp <= 0) {
            return;
        }
        int available = width - getPaddingLeft() - getPaddingRight();
        float size = maxSizeDp;
        if (available > 0 && getText() != null) {
            float density = getResources().getDisplayMetrics().density;
            String text = getText().toString();
            android.text.TextPaint paint = new android.text.TextPaint(getPaint());
            while (size > MIN_SIZE_DP) {
                paint.setTextSize(size * density);
                if (paint.measureText(text) <= available) {
                    break;
                }
                size -= 1;
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(size, MIN_SIZE_DP));
    }
}
