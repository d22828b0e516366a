/*
 * Placeholder for AvatarBinder that sets the ic_list_contact drawable and paints the view's
 * background with the avatar_bg color from the app resources.
 */
package app.ui.avatar;

import android.content.Context;
import android.widget.ImageView;

import com.callmama.rcs.R;

public class DefaultAvatarBinder extends AvatarBinder {

	@Override
	public void showPlaceholder(ImageView view) {
		Context context = view.getContext();
		
		view.setImageResource(R.drawable.ic_list_contact);
		view.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
	}
}
