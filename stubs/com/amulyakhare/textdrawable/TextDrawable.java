/*
 * Stand-in for com.amulyakhare.textdrawable.TextDrawable (the TextDrawable library, which no registry here serves):
 * a shape filled with a colour and a short text drawn in its middle, used for initials avatars. Only the members the
 * app calls: builder().beginConfig().fontSize(px).endConfig().buildRound(text, color) / buildRect(text, color).
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;
	private final int fontSize;

	private TextDrawable(Shape shape, String text, int color, int fontSize) {
		super(shape);
		this.text = text == null ? "" : text;
		this.fontSize = fontSize;
		getPaint().setColor(color);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds = getBounds();
		// without a font size the text takes half the shape's smaller side
		textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f);
		float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
	}

	public static class Builder {
		private int fontSize = -1;

		public Builder beginConfig() {
			return this;
		}

		/** Text size in pixels. */
		public Builder fontSize(int size) {
			fontSize = size;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(new OvalShape(), text, color, fontSize);
		}

		public TextDrawable buildRect(String text, int color) {
			return new TextDrawable(new RectShape(), text, color, fontSize);
		}
	}
}
