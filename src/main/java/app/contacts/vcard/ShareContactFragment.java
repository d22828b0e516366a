/*
 * Shows one contact's phone numbers and e-mails as checkable rows and, on the send action, turns
 * the checked rows into a new vCard for sharing. onCreateView reads the contact's vCard from the
 * Contacts provider by the lookup key in the arguments and parses it. bindContact then fills the
 * avatar, name and rows, and stores the parsed model, the adapter, the avatar bitmap and the
 * Contact that the send path reads later. onActivityCreated checks every row. shareContact writes
 * the formatted name, the checked rows, an X-ID identity and, when an avatar exists, an X-PHOTO
 * reference, then hands the text to the activity.
 */
package app.contacts.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.core.BaseFragment2;
import app.ui.avatar.AvatarBinder;
import app.ui.avatar.DefaultAvatarBinder;

import lib.voip.log.AppLog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.io.chain.ChainingTextWriter;
import ezvcard.io.text.VCardReader;
import ezvcard.property.VCardProperty;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import util.StringUtils;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class ShareContactFragment extends BaseFragment2 {

	/**
	 * The parsed vCard of the contact; bindContact sets it and shareContact reads the formatted
	 * name from it.
	 */
	public VCard contactModel;
	public ContactItemAdapter contactAdapter;
    /**
     * The decoded bitmap shown in the header. On send, when the contact has no SIP address, it is
     * saved as a JPEG for a TEMP_ID reference.
     */
    public Bitmap avatar;
    /**
     * Looked up by the contact_id argument. The send path calls getSipUri on it directly, so send
     * needs that argument to name a known contact.
     */
    public Contact contact;

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.send_contact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.contact_details_share, container, false);
		setHasOptionsMenu(true);
		// The lookup key selects the vCard. When it is missing only a toast is shown and
		// bindContact never runs, so the list stays empty and the model fields stay null.
		final String lookupKey = getArguments().getString("contact_lookup_key");
		if (TextUtils.isEmpty(lookupKey)) {
			Toast.makeText(getActivity(), "Missing contact lookup key", Toast.LENGTH_LONG).show();
		} else {
			final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
			AssetFileDescriptor fd = null;
			String vCard = null;
			try {
				// The whole vCard is copied into memory in 1 KB reads and decoded with the
				// platform default charset. The descriptor is closed in the finally block on every
				// path.
				fd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
				if (fd != null) {
					FileInputStream fis = fd.createInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n;
					while ((n = fis.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					byte[] bytes = bos.toByteArray();
					vCard = new String(bytes);
				}
			} catch (FileNotFoundException e) {
				AppLog.Logger.error("Vcard for the contact " + lookupKey + " not found", e);
			} catch (IOException e) {
				AppLog.Logger.error("Problem creating stream from the assetFileDescriptor.", e);
			} finally {
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
						AppLog.Logger.logException(e);
					}
				}
			}

			// Only the first vCard in the text is read. A read failure is logged and the view is
			// returned without data.
			if (!TextUtils.isEmpty(vCard)) {
				final VCardReader reader = new VCardReader(vCard);
				VCard m = null;
				try {
					m = reader.readNext();
					bindContact(contentView, m);
					reader.close();
				} catch (IOException e) {
					AppLog.Logger.logException(e);
				}
			}
		}
		return contentView;
	}

	public final void bindContact(View view, VCard contactModel) {
		final ImageView avatarView = (ImageView)view.findViewById(R.id.avatar_image);
		final AvatarBinder avatarBinder = new DefaultAvatarBinder();

        // contact_id defaults to -1 when the argument is absent.
        long contactId = getArguments().getLong("contact_id", -1L);
        contact = StringUtils.contactSource.getContact(contactId);

        // Avatar order: the configured avatar for the contact, then the bytes of the first
        // photo, then the default profile icon. The field is kept because the send action adds an
        // avatar reference only when it is set.
        avatar = VippieApplication.getLegacyConfig().loadAvatar(contact, null);
        if (avatar != null){
            avatarBinder.setBitmap(avatarView, avatar);
        } else if (contactModel.getPhotos().size() > 0){
            byte [] image = contactModel.getPhotos().get(0).getData();
            // decodeByteArray returns null for bytes it cannot decode, so avatar can still be null
            // after this branch.
            avatar = BitmapFactory.decodeByteArray(image,0,image.length);
            avatarBinder.setBitmap(avatarView, avatar);
        } else {
            avatarView.setImageResource(R.drawable.ic_profile_id);
        }

		final List<VCardProperty> fieldsAndValues = new ArrayList<VCardProperty>();
		final Collection<Telephone> phones = contactModel.getTelephoneNumbers();

		final TextView nameView = (TextView)view.findViewById(R.id.name);
        if (contactModel.getFormattedName() != null){
		    nameView.setText(contactModel.getFormattedName().getValue());
        }

		// Rows list the phone numbers first, then the e-mails, and adapter positions follow this
		// order. When the vCard gives no name, the first of these fills the name view.
		if (phones.size() > 0) {
			fieldsAndValues.addAll(phones);
			if (TextUtils.isEmpty(nameView.getText())) {
				nameView.setText(phones.iterator().next().getText());
			}
		}

		final Collection<Email> orgs = contactModel.getProperties(Email.class);
		if (orgs.size() > 0) {
			fieldsAndValues.addAll(orgs);
			if (TextUtils.isEmpty(nameView.getText())) {
				nameView.setText(orgs.iterator().next().getValue());
			}
		}

		// Kept for shareContact, which copies the name from it into the shared model.
		this.contactModel = contactModel;
		// The adapter is kept in a field so that shareContact can map checked positions back to
		// their vCard properties.
		this.setListAdapter(contactAdapter = new ContactItemAdapter(getActivity(), fieldsAndValues));
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * Handling check and uncheck using ListView
         */
        // Multiple choice mode is what lets shareContact read getCheckedItemPositions.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        /**
         * Preset all items checked
         */
        ListView listView = getListView();
        // Runs after onCreateView, so the adapter set in bindContact is already in place. With no
        // adapter the loop does nothing and no row is checked.
        for(int i = 0, size = getListAdapter() == null ? 0 : getListAdapter().getCount(); i < size; i++) {
            listView.setItemChecked(i, true);
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_contact, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public interface ShareCallback {
		/**
		 * Perform share
		 * @param vCard Data to share
		 */
		void shareVcard(String vCard);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send:
			// A non-null avatar means an X-PHOTO reference goes along. A contact with a SIP
			// address shares its SIP user as a LOGIN reference. Otherwise the bitmap is written to
			// attachments/<id>.jpg and the generated id, without path or extension, is shared as
			// TEMP_ID. With no avatar, shareContact gets nulls and adds no X-PHOTO.
			if (avatar != null) {
                /**
                 * send link only for registered user
                 */
				final SipUri to = contact.getSipUri();
                if (to != null) {
                    final String login = to.getUser();
                    shareContact(AvatarCustomField.AvatarType.LOGIN, login);
                } else {
                    final String fileName = EventData.generateId();
                    final String fileNamePath = StorageUtils.getStorageDir("attachments/") + "/" + fileName + ".jpg";
                    StorageUtils.saveBitmap(avatar, fileNamePath);
                    shareContact(AvatarCustomField.AvatarType.TEMP_ID, fileName);
                }
			} else {
				shareContact(null, null);
			}
			break;
		}

		// The send case also reaches the superclass call, and its return value is what the menu
		// receives.
		return super.onOptionsItemSelected(item);
	}

	public final void shareContact(AvatarCustomField.AvatarType avatarType, String avatarValue) {

		// A fresh model gets the name from the source, then only the checked rows.
		final VCard model = new VCard();
		model.setFormattedName(contactModel.getFormattedName());

		/**
		 * Adding contact fields
		 */
        // The sparse array can hold positions unchecked again with value false, so each value is
        // tested; keyAt gives the adapter position.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for(int i = 0; i < checked.size(); i++) {
            if(checked.valueAt(i)) {
                // getItem uses the same positions the ListView reports, because this adapter backs
                // that list.
                model.addProperty(contactAdapter.getItem(checked.keyAt(i)));
            }
        }

		/**
		 * scribe
		 */
		ChainingTextWriter scribe;
		// The writer keeps model and serializes it only at go(), so the identity and avatar
		// properties added below still appear in the output. Each custom scribe must be registered
		// before go() so that its property type can be written.
		scribe = Ezvcard.write(model);
        ContactIdentityScribe contactIdentityScribe = new ContactIdentityScribe();
        scribe.register(contactIdentityScribe);

        /**
         * Adding contact id
         */
        SipUri to = contact.getSipUri();
        // X-ID is added only for contacts with a SIP address, and it carries the contact's id with
        // the SIP user as login.
        if (to != null) {
            final long contactId = contact.id;
            final String login = to.getUser();

            ContactIdentity identity = new ContactIdentity();
            identity.contactId = contactId;
            identity.login = login;
            model.addProperty(identity);
        }

        if (avatarType != null) {
            /**
             * Registering custom field scribe
             */
            AvatarCustomFieldScribe avatarCustomFieldScribe = new AvatarCustomFieldScribe();
            scribe.register(avatarCustomFieldScribe);

            /**
             * Adding custom field
             */
            AvatarCustomField field = AvatarCustomField.create(avatarType, avatarValue);
            model.addProperty(field);

        }

		final String vCard = scribe.go();
		// An activity that implements ShareCallback receives the vCard text directly. Any other
		// activity gets it as the contact_vcard extra of an OK result and is then finished.
		if (getActivity() instanceof ShareContactFragment.ShareCallback) {
			((ShareContactFragment.ShareCallback)getActivity()).shareVcard(vCard);
		} else {
			Intent intent = new Intent();
			intent.putExtra("contact_vcard", vCard);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	/**
	 * Builds one row per vCard property in list order; each row shows an icon, the value and the
	 * property's first type.
	 */
	public class ContactItemAdapter extends ArrayAdapter<VCardProperty> {

		public final LayoutInflater inflater;

        public ContactItemAdapter(Context context, List<VCardProperty> fieldsAndValues) {
			super(context, 0, fieldsAndValues);
			inflater = LayoutInflater.from(context);
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final VCardProperty item = getItem(position);
			// Recycled rows keep their old content, so each branch below sets the icon and both
			// texts, clearing them for properties that are neither phone nor e-mail.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_details_share_row, null);
			}

			final ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
			final TextView nameView = (TextView)convertView.findViewById(R.id.name);
			final TextView typeView = (TextView)convertView.findViewById(R.id.type);

			if (item instanceof Telephone) {
                imageView.setImageResource(R.drawable.ic_call_log_io_selected);
                final Telephone tel = (Telephone)item;
				nameView.setText(tel.getText());
				if (tel.getTypes().size() > 0) {
					typeView.setText(tel.getTypes().iterator().next().getValue());
				} else {
					typeView.setText("");
				}
			} else if (item instanceof Email) {
                imageView.setImageResource(R.drawable.platform_pc);
                final Email org = (Email)item;
				nameView.setText(org.getValue());
				if (org.getTypes().size() > 0) {
					typeView.setText(org.getTypes().iterator().next().getValue());
				} else {
					typeView.setText("");
				}
			} else {
                imageView.setImageResource(0);
				nameView.setText("");
				typeView.setText("");
			}

			return convertView;
		}
	}
}
