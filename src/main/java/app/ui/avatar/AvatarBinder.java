/*
 * Shows a bitmap in an ImageView or, when the bitmap is null, hands over to the subclass
 * placeholder; setBitmap returns true only when a real bitmap was set.
 */
package app.ui.avatar;

import android.graphics.Bitmap;
import android.widget.ImageView;

@Deprecated
public abstract class AvatarBinder {

	public abstract void showPlaceholder(ImageView view);

	public boolean setBitmap(ImageView view, Bitmap bitmap) {
		if (bitmap == null) {
			showPlaceholder(view);
			
			return false;
		} else {
			view.setImageBitmap(bitmap);
			
			return true;
		}
	}
}
