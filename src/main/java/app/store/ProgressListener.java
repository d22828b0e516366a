/*
 * Receives Progress updates and, through Releasable, must also support destroy.
 */
package app.store;

import unique.packagename.attachement.Progress;

public interface ProgressListener extends Releasable {
	public void notifyProgress(Progress progress);
}
