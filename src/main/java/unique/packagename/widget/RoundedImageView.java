package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * An image with rounded corners (cornerRadius, in pixels); placeholderColor (a color resource) fills
 * it while it has no image.
 */
public class RoundedImageView extends AppCompatImageView {

	public int cornerRadius;
	public int placeholderColor;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cornerRadius > 0) {
			bounds.set(0, 0, getWidth(), getHeight());
			clip.reset();
			clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		if (getDrawable() == null && placeholderColor != 0) {
			canvas.drawColor(ContextCompat.getColor(getContext(), placeholderColor));
		}
		super.onDraw(canvas);
	}
}
