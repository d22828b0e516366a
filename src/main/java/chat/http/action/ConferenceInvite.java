package chat.http.action;

import android.content.Context;

import app.core.chat.group.GroupChatThreadStore;
import app.core.http.HttpActionTask;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

/**
 * Starting a group call: the other joined members of the group are called through the server
 * (InviteToConferenceRequest); the call legs it reports (one "pid" per member) are kept on the
 * stored group, so that a member's call can be cancelled later (ConferenceCancelRequest).
 */
public final class ConferenceInvite {

	private ConferenceInvite() {
	}

	/**
	 * Sends the invitation for the stored group groupId; returns the task, or null when the group
	 * is unknown on this device.
	 */
	public static HttpActionTask start(final Context context, String groupId) {
		final GroupChatThreadData thread = GroupChatThreadStore.getInstance().get(context, groupId);
		if (thread == null) {
			return null;
		}
		HttpActionTask task = new HttpActionTask(context) {
			@Override
			public void onResponse(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					GroupChatThreadStore.getInstance().threads.put(thread.number, thread);
				}
			}
		};
		task.execute(new InviteToConferenceRequest(thread));
		return task;
	}
}
