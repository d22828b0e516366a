package app.chat.attachment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.store.ProgressListener;

import unique.packagename.attachement.Progress;

/**
 * The transfer progress of the attachments of one list, by event row, as the transfers post it; and
 * the rows whose "done" animation still runs.
 */
public class ProgressStore implements ProgressListener {

	public Map<Long, Progress> progressMap = new HashMap<>();
	public final Set<Long> pendingAnimations = new HashSet<>();

	@Override
	public void notifyProgress(Progress progress) {
		if (progressMap != null) {
			progressMap.put(progress.eventId, progress);
		}
	}

	public boolean isAnimationPending(long eventId) {
		return pendingAnimations.contains(eventId);
	}

	/** The transfer of eventId ended; animating marks its "done" animation as running. */
	public void finish(long eventId, boolean animating) {
		if (animating) {
			pendingAnimations.add(eventId);
		} else {
			pendingAnimations.remove(eventId);
		}
	}

	@Override
	public void destroy() {
		progressMap = null;
		pendingAnimations.clear();
	}
}
