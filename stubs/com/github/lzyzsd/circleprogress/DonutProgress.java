/*
 * Stand-in for com.github.lzyzsd.circleprogress.DonutProgress of the CircleProgress library (com.github.lzyzsd:
 * circleprogress, not on this build's class path): a ring that fills clockwise with the progress (0 to max) and
 * shows the percentage in its middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private int max = 100;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ringPaint.setColor(0x66FFFFFF);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(0xFF1E88E5);
        canvas.drawArc(bounds, -90, 360f * progress / max, false, ringPaint);
        textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 4f);
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
    }
}
