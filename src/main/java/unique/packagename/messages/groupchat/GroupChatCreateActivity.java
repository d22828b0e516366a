/*
 * Runs group chat creation in two steps. The first fragment picks contacts, and onContactsPicked
 * builds the thread data with the user as owner and swaps in the create fragment. That fragment
 * reports the subject, avatar changes and the final create request back through the listener
 * methods. onGroupCreated saves a group request event, and a content observer on the group chat
 * notification URI waits for the matching reply to open the new chat and close this screen.
 * onCreate registers the observer and onDestroy removes it.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

import app.core.BaseFragmentActivity;
import app.core.chat.group.GroupChatBaseFragment;
import groupchat.create.GroupChatCreateFragment;
import app.contacts.list.MultipleContactsFragment;
import app.core.media.AvatarPicker;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends BaseFragmentActivity
		implements MultipleContactsFragment.ContactsPickedListener,
		GroupChatCreateFragment.GroupCreateListener,
		GroupChatBaseFragment.MemberListener,
		AvatarPicker.GroupInfoListener
{
	/**
	 * Create fragment shown after contacts are picked; until then it is null and image refreshes
	 * are skipped.
	 */
	public GroupChatCreateFragment chatFragment;
	/**
	 * Group being built; onContactsPicked sets it, and the observer, setSubject and the avatar
	 * methods depend on it.
	 */
	public GroupChatThreadData threadData;

	public class GroupChatObserver extends ContentObserver
	{
		public GroupChatObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// Notifications that arrive before contacts are picked are ignored.
			if (threadData == null)
				return;

			String trace = "NotificationContentObserver.onChange: " + uri;
			String subtype = uri.getQueryParameter("subtype");
			// Reacts only to a subtype whose ordinal is 0 and whose data2 equals this group's
			// subject. Without an error parameter, the URI's last path segment is passed to
			// GroupChatActivity to open the chat; either way the progress dialog closes and the
			// screen finishes.
			if (!TextUtils.isEmpty(subtype)
					&& EventsContract.GroupChatNotification.SubType.valueOf(subtype).ordinal() == 0
					&& uri.getQueryParameter("data2").equals(threadData.name))
			{
				if (TextUtils.isEmpty(uri.getQueryParameter("error")))
				{
					startActivity(GroupChatActivity.createIntent(GroupChatCreateActivity.this, uri.getLastPathSegment()));
				}

				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				finish();
			}
		}
	}

	/**
	 * Dereferences threadData, so it works only after contacts are picked.
	 */
	public final String getAvatarPath()
	{
		return threadData.getAvatarFilePath();
	}

	@Override
	public void onDone()
	{

	}

	@Override
	public void onCancelled()
	{

	}

	@Override
	public void onContactsPicked(ArrayList<Contact> contacts)
	{
		// The current time in milliseconds, as a decimal string, becomes the group number.
		String groupNumber = String.valueOf(new Date().getTime());
		String groupOwner = AppSettings.getInstance().getUsername();
		String groupStatus = "";

		// Members are keyed by number, with the user's username as the owner's key. A picked
		// contact with the same number replaces the earlier entry, and contacts without a phone
		// are left out.
		ConcurrentHashMap<String, GroupChatMemberData> members = new ConcurrentHashMap<>(contacts.size());

		String ownerKey = AppSettings.getInstance().getUsername();
		String ownerNumber = AppSettings.getInstance().getUsername();
		String ownerDisplayName = AppSettings.getInstance().getDisplayName();
		GroupChatMemberData ownerData = new GroupChatMemberData(ownerNumber, ownerDisplayName, "");
		members.put(ownerKey, ownerData);

		for (Contact contact : contacts)
		{
			Phone phone = contact.getPhone();
			if (phone != null)
			{
				String number = phone.number;
				String displayName = contact.displayName;
				GroupChatMemberData memberData = new GroupChatMemberData(number, displayName, "");
				members.put(number, memberData);
			}
		}

		threadData = new GroupChatThreadData(groupNumber, groupOwner, groupStatus, 0L, members);
		// The user's own status starts as joined; the thread begins with an empty status and
		// timestamp 0.
		threadData.setMyStatus(GroupChatMemberData.Status.JOINED);

		GroupChatCreateFragment fragment = new GroupChatCreateFragment();
		Bundle args = new Bundle();
		args.putParcelable("gcdata", threadData);
		fragment.setArguments(args);
		chatFragment = fragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Putting the swap on the back stack makes Back return to the contact picker instead of
		// closing the activity.
		transaction.addToBackStack(null);
		transaction.replace(R.id.content_frame, fragment, null);
		transaction.commit();
		setContentFragment(fragment);
	}

	@Override
	public void setSubject(String subject)
	{
		if (threadData != null)
		{
			// Subject typed in the create fragment; onGroupCreated checks it, and the observer
			// matches replies against it.
			threadData.name = subject;
		}
	}

	@Override
	public void onMemberRemoved(GroupChatMemberData member)
	{

	}

	@Override
	public void onMemberAdded(GroupChatMemberData member)
	{

	}

	@Override
	public void onMemberUpdated(GroupChatMemberData member)
	{

	}

	@Override
	public void onGroupCreated(GroupChatThreadData threadData)
	{
		// An empty subject blocks creation: the warning text is posted as message 5 to the
		// application's foreground handler and nothing is saved.
		if (StringUtils.isEmpty(threadData.name))
		{
			String text = getString(R.string.gc_subject_empty);
			Message message = VippieApplication.foregroundHandler.obtainMessage(5, text);
			VippieApplication.foregroundHandler.sendMessage(message);
		}
		else
		{
			EventData eventData = GroupChatNotificationEventData.createGroupRequest(threadData.number, threadData.name, threadData.getMembers(),
					threadData.getMember(threadData.getOwner()).getDisplayName());
			// Both paths clear confirmationId and rowId before saving. With a network the dialog
			// stays up until the observer sees the reply; without one the event is still saved but
			// the screen closes at once.
			if (MyFirebaseMessagingService.PushHelpers.isNetworkAvailable(this))
			{
				progressDialog.setMessage(getText(R.string.gc_creating_msg));
				progressDialog.show();
				eventData.confirmationId = "";
				eventData.rowId = 0L;
				eventData.save(this, false);
			}
			else
			{
				eventData.confirmationId = "";
				eventData.rowId = 0L;
				eventData.save(this, false);
				finish();
			}
		}
	}

	/**
	 * Created in onCreate, shown while waiting for the reply, and dismissed by the observer.
	 */
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		// Passing true also delivers changes on URIs below the notification URI to the observer.
		getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.GC_NOTIFICATION_URI, true, observer);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public Fragment getFragment()
	{
		return MultipleContactsFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER);
	}

	/**
	 * Created with the activity, so it exists before onCreate registers it; the Handler binds to
	 * the creating thread's looper, and onChange runs there.
	 */
	public ContentObserver observer = new GroupChatObserver(new Handler());

	@Override
	public void deleteGroupImage()
	{
		// Removes the saved avatar file and its cached image so the refresh no longer shows it;
		// when there is no file, only the refresh runs.
		File file = new File(getAvatarPath());
		if (file.exists())
		{
			file.delete();
			AppImageLoader.getInstance().deleteImage(getAvatarPath());
		}

		GroupChatBaseFragment fragment = chatFragment;
		if (fragment != null)
		{
			fragment.refreshImage();
		}
	}

	@Override
	public void saveGroupImage(String path)
	{
		try
		{
			// Copies the picked image to the group's avatar path, then drops the cached copy so
			// the refresh loads the new file; a failed copy is logged and skips the refresh.
			StorageUtils.copyFile(path, getAvatarPath());
			AppImageLoader.getInstance().deleteImage(getAvatarPath());

			if (chatFragment != null)
			{
				chatFragment.refreshImage();
			}
		}
		catch (IOException e)
		{
			Log.e("GroupChatCreateAct", "", e);
		}
	}
}
