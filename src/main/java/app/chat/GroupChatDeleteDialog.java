/*
 * Dialog callbacks for a group chat thread. Confirming does nothing, and cancelling dismisses the
 * dialog and sends a group chat notification event built from the thread's number through the
 * activity.
 */
package app.chat;

import android.content.DialogInterface;

import groupchat.dialogs.DialogCallbacks;

import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.GroupChatActivity;

public class GroupChatDeleteDialog implements DialogCallbacks {

		public final GroupChatActivity activity;
		public final GroupChatThreadData thread;

		public GroupChatDeleteDialog(GroupChatActivity activity, GroupChatThreadData thread) {
			this.activity = activity;
			this.thread = thread;
		}

		@Override
		public void onConfirm() {
		}

		@Override
		public void onCancel(DialogInterface di, int which) {
			di.dismiss();
			final GroupChatNotificationEventData event = GroupChatNotificationEventData
					.create(thread.number);
			event.sendNotification(activity);
		}
	}
