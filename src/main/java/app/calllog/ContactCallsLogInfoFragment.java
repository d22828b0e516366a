/*
 * Extends the call-log detail screen for an event tied to a stored contact, looked up by the
 * "contact_id" argument in onCreate. It shows the contact's name and avatar, passes the contact to
 * message and call actions, and offers edit and favorite menu items only when the contact exists.
 * For a contact with a SIP uri, onViewCreated shows the current presence text and subscribes a
 * PresenceReceiver, which updates presenceStatus, the presence text and the status icon on the UI
 * thread. onDestroyView unsubscribes that receiver.
 */
package app.calllog;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.core.contacts.ContactStore;
import app.sip.core.PresenceInfo;
import app.core.service.presence.SipPresenceManager;
import util.StringUtils;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactCallsLogInfoFragment extends CallsLogInfoFragment {
	
	public Contact contact;

	/**
	 * Kept across recreation through "extra_favorite_state", but replaced by contact.favorite
	 * whenever a contact exists and the icon is updated.
	 */
	public boolean favorite;

	public ImageView avatarView;

	public ImageView statusIcon;

	public TextView statusText;

	public LinearLayout presenceSection;

	public TextView presenceText;

	/**
	 * Stays empty until a presence broadcast with a known state arrives; it is returned as the
	 * subtitle.
	 */
	public String presenceStatus = "";

	/**
	 * Non-null only between the subscription in onViewCreated and the unsubscription in
	 * onDestroyView.
	 */
	public PresenceReceiver presenceReceiver;

	@Override
	public String getDisplayName() {
		if(contact!=null)
			return contact.name;
		return super.getDisplayName();
	}
	
	@Override
	public String getSubtitle() {
		return presenceStatus;
	}	
	
	@Override
	public void setupFreeActions() {
		
		views.freeSmsButton.setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View v) {
				startActivity(MessagesFragmentActivity.createIntent(getActivity(), eventData.getRemoteUri(), contact));
			}
		});
		
		views.freeSmsButton.setVisibility(View.VISIBLE);
		
		views.freeCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallActivity.startCallWithContact(getActivity(),eventData.getRemoteUri(), contact,false);
			}
		});
		
		views.freeCallButton.setVisibility(View.VISIBLE);

		views.freeVideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CallActivity.startCallWithContact(getActivity(),eventData.getRemoteUri(), contact,true);
			}
		});

		views.freeVideoButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setupInternationalActions() {
		
		views.intSmsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(MessagesFragmentActivity.createIntent(getActivity(), eventData.getRemoteUri(), contact));
			}
		});
		
		views.intSmsButton.setVisibility(View.VISIBLE);
		
		views.intCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallActivity.startInternationalCall(getActivity(), eventData.getRemoteUri(), contact);
			}
		});

		views.intCallButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With no contact, the favorite flag restored from saved state is used unchanged.
	 */
	public final void updateFavoriteIcon(MenuItem item) {
		if(contact!=null)
			favorite = contact.favorite;
		
		item.setIcon(favorite ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long contactId = getArguments().getLong("contact_id");
		contact = StringUtils.contactSource.findContact(contactId);

		if (savedInstanceState != null) {
			favorite = savedInstanceState.getBoolean("extra_favorite_state");
		}
		
		setHasOptionsMenu(true);
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_info, menu);

		MenuItem favorite = menu.findItem(R.id.action_contact_favorite);
		MenuItem edit = menu.findItem(R.id.action_contact_edit);
		
		favorite.setVisible(contact!=null);
		edit.setVisible(contact!=null);

		updateFavoriteIcon(favorite);

		super.onCreateOptionsMenu(menu, inflater);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		avatarView = v.findViewById(R.id.avatar_image);
		statusIcon = (ImageView) v.findViewById(R.id.avatar_status_icon);
		statusIcon.setVisibility(View.VISIBLE);
		statusText = (TextView) v.findViewById(R.id.callslog_info_status);

		presenceSection = (LinearLayout) v
				.findViewById(R.id.callslog_info_presence_text_section);

		presenceSection.setVisibility(View.VISIBLE);

		presenceText = (TextView) v
				.findViewById(R.id.callslog_info_presence_status);
		
		saveContactPanel.setVisibility(View.GONE);

		return v;
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(presenceReceiver!=null) {
			((SipPresenceManager) ((SipManager)VippieApplication.getSipManager()).presenceManager).unsubscribe(getActivity(), presenceReceiver.sipUri, presenceReceiver);
			presenceReceiver = null;
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_contact_edit:
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			try {
				startActivityForResult(intent, 3);
			} catch (Exception e) {
				Toast.makeText(getActivity(), getString(R.string.no_activity), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_contact_favorite:
			favorite = !contact.favorite;
			contact.favorite = favorite;
			int results = ContactStore.getInstance().setFavorite(contact,favorite);
			if(results>0) {
				updateFavoriteIcon(item);
				((ContactStore) VippieApplication.getLegacyConfig()).saveContact(contact);
				
				String name = contact.name;
			}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the flag under the key that onCreate reads back.
		outState.putBoolean("extra_favorite_state", favorite);
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The avatar is loaded only for an existing contact.
		super.onViewCreated(view, savedInstanceState);

		if(contact!=null)
			AppImageLoader.getInstance().displayImage(contact.getPhotoUri(), avatarView, AppImageLoader.contactAvatarOptions);

		SipUri remoteUri = contact!=null ? contact.getSipUri() : null;

		// A missing contact or one without a SIP uri gets no presence display and no subscription.
		if(remoteUri==null) {
			presenceText.setVisibility(View.INVISIBLE);
			presenceSection.setVisibility(View.INVISIBLE);
		} else {			
			SipPresenceManager pm = (SipPresenceManager) ((SipManager)VippieApplication.getSipManager()).presenceManager;

			// Presence is keyed by the user part of the contact's uri alone, with the other parts
			// passed as null.
			SipUri presenceUri = new SipUri(remoteUri.getUser(), null, null,null);
			PresenceInfo presenceStateInfo = pm.getPresenceInfo(presenceUri, contact.id);
			statusText.setText(presenceStateInfo.presenceText);
			
			// Subscribes once per view. onDestroyView clears the receiver, so a recreated view
			// subscribes again.
			if(presenceReceiver==null) {
					presenceReceiver = new PresenceReceiver(this, presenceUri);
					pm.subscribe(getActivity(), presenceUri, contact.id, presenceReceiver);
			}
		}
	}	
	
	/**
	 * Holds the fragment through a weak reference, so a pending broadcast does not keep a
	 * destroyed fragment alive; sipUri is kept for the unsubscribe call.
	 */
	public static class PresenceReceiver extends BroadcastReceiver {

		public final WeakReference<ContactCallsLogInfoFragment> activityRef;

		public SipUri sipUri;

		public PresenceReceiver(ContactCallsLogInfoFragment fragment,
				SipUri sipUri) {
			activityRef = new WeakReference<ContactCallsLogInfoFragment>(fragment);
			this.sipUri = sipUri;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {

			final ContactCallsLogInfoFragment fragment = activityRef.get();
			if (fragment != null) {
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						int state = intent.getIntExtra(
								"onPresenceChangedStatusExtra", 0);
						switch (state) {
						case 2:
							fragment.presenceStatus = fragment.getString(R.string.presence_online);
							break;
						case 4:
							fragment.presenceStatus = fragment.getString(R.string.presence_away);
							break;
						case 5:
							fragment.presenceStatus = fragment.getString(R.string.presence_busy);
							break;
						case 3:
							long lastSeenDate = intent.getLongExtra("onPresenceChangedTimestampExtra",-1);
							if(lastSeenDate>0) {
								long lastSeenMillis = lastSeenDate;
								fragment.presenceStatus = DateUtils.getRelativeTimeSpanString(lastSeenMillis, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
							}else {
								fragment.presenceStatus = fragment.getString(R.string.presence_offline);
							}
							break;
							
						}
						
						// The text and icon are set only when the shown text does not equal the
						// new status; for state 3 the icon is offline even when a last-seen time
						// is shown.
						if(!fragment.presenceText.getText().equals(fragment.presenceStatus)) {
							fragment.presenceText.setText(fragment.presenceStatus);
							
							switch (state) {
							case 2:
								fragment.statusIcon.setBackgroundResource(R.drawable.online);
								break;
							case 4:
								fragment.statusIcon.setBackgroundResource(R.drawable.away);
								
								break;
							case 5:
								fragment.statusIcon.setBackgroundResource(R.drawable.busy);
								
								break;
							case 3:
								fragment.statusIcon.setBackgroundResource(R.drawable.offline);	
								break;									
							}
						}
					}
				});
			}
		}

	}
	
}
