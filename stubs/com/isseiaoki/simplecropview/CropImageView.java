/*
 * Stand-in for SimpleCropView's CropImageView (com.isseiaoki:simplecropview, not served here): an ImageView with a
 * crop frame that can be switched on and off, and that hands back the part of the shown bitmap inside the frame.
 * Only the members the app calls. The frame is drawn as a rectangle over the image; it covers the whole image until
 * the crop mode sets a ratio.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	public enum CropMode {
		RATIO_FIT_IMAGE(0, 0), RATIO_4_3(4, 3), RATIO_3_4(3, 4), SQUARE(1, 1), RATIO_16_9(16, 9), RATIO_9_16(9, 16),
		RATIO_FREE(0, 0), CIRCLE(1, 1);

		final int ratioX;
		final int ratioY;

		CropMode(int ratioX, int ratioY) {
			this.ratioX = ratioX;
			this.ratioY = ratioY;
		}
	}

	private boolean cropEnabled = true;
	private CropMode cropMode = CropMode.RATIO_FREE;
	/** The frame in the bitmap's own pixels; null means the whole bitmap. */
	private Rect frame;
	private final Paint framePaint = new Paint();

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setCropEnabled(boolean enabled) {
		cropEnabled = enabled;
		invalidate();
	}

	public boolean getCropEnabled() {
		return cropEnabled;
	}

	public void setCropMode(CropMode mode) {
		cropMode = mode;
		frame = null;
		invalidate();
	}

	public CropMode getCropMode() {
		return cropMode;
	}

	/** Sets the frame, in the bitmap's pixels. */
	public void setCropFrame(Rect frame) {
		this.frame = frame == null ? null : new Rect(frame);
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		frame = null;
		super.setImageBitmap(bm);
	}

	public Bitmap getImageBitmap() {
		Drawable d = getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** The frame for the current bitmap: the given one clipped to the bitmap, or the largest one of the mode's ratio. */
	public Rect getActualCropRect() {
		Bitmap source = getImageBitmap();
		if (source == null)
			return null;
		int w = source.getWidth();
		int h = source.getHeight();
		if (frame != null) {
			Rect r = new Rect(frame);
			if (!r.intersect(0, 0, w, h))
				return new Rect(0, 0, w, h);
			return r;
		}
		if (cropMode.ratioX == 0 || cropMode.ratioY == 0)
			return new Rect(0, 0, w, h);
		int cw = w;
		int ch = w * cropMode.ratioY / cropMode.ratioX;
		if (ch > h) {
			ch = h;
			cw = h * cropMode.ratioX / cropMode.ratioY;
		}
		int left = (w - cw) / 2;
		int top = (h - ch) / 2;
		return new Rect(left, top, left + cw, top + ch);
	}

	/** The part of the shown bitmap inside the frame; null when no bitmap is shown. */
	public Bitmap getCroppedBitmap() {
		Bitmap source = getImageBitmap();
		if (source == null)
			return null;
		Rect r = getActualCropRect();
		return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = cropEnabled ? getActualCropRect() : null;
		if (r != null) {
			RectF shown = new RectF(r);
			getImageMatrix().mapRect(shown);
			shown.offset(getPaddingLeft(), getPaddingTop());
			canvas.drawRect(shown, framePaint);
		}
	}
}
