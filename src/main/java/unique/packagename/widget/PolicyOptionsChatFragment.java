package unique.packagename.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import app.chatoptions.CallPermissionClickListener;
import app.chatoptions.ContactDetailsClickListener;
import app.chatoptions.CustomNotificationsClickListener;
import app.chatoptions.GalleryClickListener;
import app.chatoptions.MapClickListener;
import app.chatoptions.MuteSwitchListener;
import app.chatoptions.PolicyToggleListener;
import app.chatoptions.SettingsSaveClickListener;
import app.chatoptions.StarredMessagesClickListener;
import app.core.chat.group.GroupChatThreadStore;
import app.core.features.policies.PoliciesTable;

import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.features.policies.Policy;

/**
 * The options of one chat: media gallery, map of shared places, starred messages, counts of each,
 * mute, custom notifications, saving incoming media, blocking, the contact's details and a call.
 * A one-to-one chat takes its contact from the arguments ("contact", "login", "number"); a group
 * chat takes its group number ("group_id"). The chat's policy is read when the fragment is made
 * and saved by the listeners as the user changes it.
 */
public class PolicyOptionsChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public enum ChatType {
		FREE_CHAT, GROUP_CHAT
	}

	/** One count column: the loaders' cursors have one row read with getInt(0). */
	public static final String[] COUNT_PROJECTION = new String[] { "count(events._id)" };

	public Contact contact;
	/** The login that selects the contact's profile. */
	public String contactData;
	public String chatNumber;
	public ThreadData chat;
	public Policy policy;

	public TextView imagesCountView;
	public TextView favoritesCountView;
	public TextView eventsCountView;
	public TextView muteStateView;
	public CompoundButton muteSwitch;
	public CompoundButton saveMediaSwitch;
	public CheckBox blockCheckBox;
	public MuteSwitchListener muteSwitchListener;

	public ChatType getChatType() {
		return ChatType.FREE_CHAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		if (getChatType() == ChatType.GROUP_CHAT) {
			chatNumber = args.getString("group_id");
			chat = GroupChatThreadStore.getInstance().loadThread(getContext(), chatNumber);
			policy = new PoliciesTable().getPolicy(chatNumber, 1);
		} else {
			contact = args.getParcelable("contact");
			contactData = args.getString("login");
			chatNumber = args.getString("number");
			if (chatNumber == null || chatNumber.length() == 0) {
				chatNumber = contactData;
			}
			chat = new ThreadData(contact != null ? contact.displayName : chatNumber, chatNumber, 3);
			policy = new PoliciesTable().getPolicy(contactData != null ? contactData : chatNumber, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_options_fragment, container, false);
		imagesCountView = (TextView) view.findViewById(R.id.chat_options_images_count);
		favoritesCountView = (TextView) view.findViewById(R.id.chat_options_starred_count);
		eventsCountView = (TextView) view.findViewById(R.id.chat_options_events_count);
		muteStateView = (TextView) view.findViewById(R.id.chat_options_mute_state);
		muteSwitch = (CompoundButton) view.findViewById(R.id.chat_options_mute);
		saveMediaSwitch = (CompoundButton) view.findViewById(R.id.chat_options_save_media);
		blockCheckBox = (CheckBox) view.findViewById(R.id.chat_options_block);

		view.findViewById(R.id.chat_options_gallery).setOnClickListener(new GalleryClickListener(this));
		view.findViewById(R.id.chat_options_map).setOnClickListener(new MapClickListener(this));
		view.findViewById(R.id.chat_options_starred).setOnClickListener(new StarredMessagesClickListener(this));
		view.findViewById(R.id.chat_options_notifications).setOnClickListener(new CustomNotificationsClickListener(this));
		view.findViewById(R.id.chat_options_call).setOnClickListener(new CallPermissionClickListener(this));

		// Blocking and the profile concern a contact, so a group shows neither.
		View contactSection = view.findViewById(R.id.chat_options_contact_section);
		if (contact != null && contact.getPhone() != null) {
			blockCheckBox.setChecked(contact.getPhone().blocked);
			view.findViewById(R.id.chat_options_block_save).setOnClickListener(new SettingsSaveClickListener(this));
			view.findViewById(R.id.chat_options_details).setOnClickListener(new ContactDetailsClickListener(this));
		} else {
			contactSection.setVisibility(View.GONE);
		}

		muteSwitchListener = new MuteSwitchListener(this);
		refreshViews();
		saveMediaSwitch.setOnCheckedChangeListener(new PolicyToggleListener(this));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager manager = LoaderManager.getInstance(this);
		manager.initLoader(1, null, this);
		manager.initLoader(2, null, this);
		manager.initLoader(3, null, this);
	}

	public Policy getPolicy() {
		return policy;
	}

	public Policy.FetchValues getPolicyFetchValues() {
		return new Policy.FetchValues(policy.identifier, policy.type);
	}

	/**
	 * Shows the policy as it is now. The switches are set without their listeners, so showing a
	 * state does not change it.
	 */
	public void refreshViews() {
		if (muteSwitch == null) {
			return;
		}
		boolean muted = policy.isMuted();
		muteSwitch.setOnCheckedChangeListener(null);
		muteSwitch.setChecked(muted);
		muteSwitch.setOnCheckedChangeListener(muteSwitchListener);
		if (muted) {
			muteStateView.setText(getString(R.string.chat_options_muted_until,
					DateFormat.getDateFormat(getContext()).format(policy.muteDate) + " "
							+ DateFormat.getTimeFormat(getContext()).format(policy.muteDate)));
		} else {
			muteStateView.setText(R.string.chat_options_not_muted);
		}
		saveMediaSwitch.setOnCheckedChangeListener(null);
		saveMediaSwitch.setChecked(policy.saveIncomingMedia);
		saveMediaSwitch.setOnCheckedChangeListener(new PolicyToggleListener(this));
	}

	/**
	 * Calls the contact, or starts the group's conference call.
	 */
	public void makeCall() {
		if (getChatType() == ChatType.GROUP_CHAT) {
			startActivity(CallGroupChatActivity.createIntentForNumber(getActivity(), chatNumber, true));
		} else {
			CallActivity.startCall(getActivity(), new SipFormattedUri(chatNumber), contact, false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// 1 counts the media, 2 the starred messages and 3 all messages of this chat.
		String selection;
		switch (id) {
		case 1:
			selection = "number=? AND type=3 AND subtype in (2,4,5,6)";
			break;
		case 2:
			selection = "number=? AND type=3 AND star=1";
			break;
		case 3:
			selection = "number=? AND type=3";
			break;
		default:
			return null;
		}
		return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, COUNT_PROJECTION,
				selection, new String[] { String.valueOf(chatNumber) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		TextView target = loader.getId() == 1 ? imagesCountView : loader.getId() == 2 ? favoritesCountView : eventsCountView;
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			if (count == 0) {
				target.setText(R.string.contact_info_none);
			} else {
				target.setText(String.valueOf(count));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
