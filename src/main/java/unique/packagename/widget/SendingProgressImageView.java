package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import unique.packagename.events.data.EventData;

/**
 * The delivery state of a sent item: an empty ring while it is being sent, a filled dot once sent,
 * two dots when delivered, two coloured dots when read, a red dot when it failed.
 */
public class SendingProgressImageView extends AppCompatImageView {

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int state = EventData.STATE_PENDING;
	public int status;

	public SendingProgressImageView(Context context) {
		super(context);
	}

	public SendingProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the state of event. */
	public void setEvent(EventData event) {
		state = event.state;
		status = event.status;
		setVisibility(event.isOutgoing() ? VISIBLE : GONE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = Math.min(getWidth(), getHeight()) / 4f;
		float cy = getHeight() / 2f;
		if (state == EventData.STATE_FAILED) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFD32F2F);
			canvas.drawCircle(getWidth() / 2f, cy, r, paint);
		} else if (state == EventData.STATE_PENDING) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF9E9E9E);
			canvas.drawCircle(getWidth() / 2f, cy, r, paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(status >= 3 ? 0xFF1E88E5 : 0xFF757575);
			if (status >= 2) {
				canvas.drawCircle(getWidth() / 3f, cy, r * 0.8f, paint);
				canvas.drawCircle(getWidth() * 2 / 3f, cy, r * 0.8f, paint);
			} else {
				canvas.drawCircle(getWidth() / 2f, cy, r, paint);
			}
		}
	}
}
