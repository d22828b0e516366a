package app.chat.attachment;

import android.view.animation.Animation;

/**
 * Ends the "done" animation of a row's transfer ring: the row stops being animated in the store.
 */
public class ProgressAnimationListener implements Animation.AnimationListener {

	public final EntryItem entry;
	public final ProgressStore store;
	public final long eventId;

	public ProgressAnimationListener(EntryItem entry, ProgressStore store, long eventId) {
		this.entry = entry;
		this.store = store;
		this.eventId = eventId;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		store.finish(eventId, false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
