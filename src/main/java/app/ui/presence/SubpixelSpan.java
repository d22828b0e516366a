/*
 * Span that turns on subpixel text for its range while keeping the paint's other flags.
 */
package app.ui.presence;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class SubpixelSpan extends MetricAffectingSpan {
    @Override
    public void updateDrawState(TextPaint p) {
        p.setFlags(p.getFlags() | 128); // Paint.SUBPIXEL_TEXT_FLAG

    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring uses the same flag so that widths match the drawn text.
        p.setFlags(p.getFlags() | 128); // Paint.SUBPIXEL_TEXT_FLAG

    }
}
