package app.avatar;

/**
 * Told about the user's own avatar by {@link unique.packagename.features.avatar.AvatarManager}.
 */
public interface AvatarCallback {

	/** The avatar file changed (downloaded, replaced or removed). */
	void onComplete();

	/** The server reported the time of the avatar's last change. */
	void onTimestampReceived(String newTimestamp);
}
