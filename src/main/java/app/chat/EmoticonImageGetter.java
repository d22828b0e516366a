/*
 * Supplies Html with drawables for emoticon sources by looking the source text up in Emoticons.
 * Every icon is sized to one fixed width and height that the constructor reads from dimension
 * resources.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

public class EmoticonImageGetter implements Html.ImageGetter {
	public Context context;
    public int width, height;

	public EmoticonImageGetter(final Context context) {
		this.context = context;
        // The sizes are read once, in pixels, and reused for every drawable this getter returns.
        this.width = context.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
        this.height = this.context.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
	}

	/**
	 * Looks the source text up in {@link Emoticons} and returns its icon.
	 */
	@Override
	public Drawable getDrawable(String source) {
		// Any failure is logged and turns into a null result, so one bad emoticon does not abort
		// the rest of the HTML. This includes the IllegalArgumentException that getIconRes throws
		// for unknown text.
		try {
			int drawableId = Emoticons.getIconRes(source);
			Drawable drawable = context.getResources().getDrawable(drawableId);
			// A drawable's bounds start empty, so without this the icon would be drawn at zero
			// size.
			drawable.setBounds(0, 0, width, height);
			return drawable;
		} catch (final Exception e) {
			String message = "EmotIconsImageGetter error: " + e;
			AppLog.Logger.error(message);
			return null;
		}
	}

}
