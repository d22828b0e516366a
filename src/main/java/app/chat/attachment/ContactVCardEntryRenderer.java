/*
 * Renders a shared contact card in the chat list and wires its actions. newView finds the row's
 * views. bindView sets the name, draws an avatar and picks the action buttons: a message action
 * for cards with a number, an invite action otherwise, and a save action on every card. For cards
 * with a number, the avatar comes from a matching device contact found through the contact
 * repository. Each holder's pendingLookup marks the one lookup whose answer may still draw on that
 * row. AccountArrayAdapter lists the accounts offered in the save dialog.
 */
package app.chat.attachment;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import ezvcard.VCard;
import ezvcard.property.StructuredName;

import java.util.List;

import app.chat.SpanBounds;
import app.contact.info.ContactCallback;
import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;
import app.store.Releasable;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.widget.SendingProgressImageView;
import util.StringUtils;

public class ContactVCardEntryRenderer extends EntryItem {
    /**
     * This value is read from the application's resources when the class loads, so the application
     * instance must exist by then. The save dialog uses it as both the name and the type of the
     * local phone account.
     */
    public static final String ACCOUNT_PHONE_TYPE = VippieApplication.instance.getString(R.string.account_phone);
    /**
     * Replaced on each bind of a card with a number, so it holds only the latest callback from any
     * row; the per-row guard is the holder's pendingLookup.
     */
    public ContactLookupCallback lookupCallback;

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor, final SpanBounds boundsCache, final Releasable state) {
        super.bindView(view, context, cursor, boundsCache, state);
        ContactVCardViewHolder holder = (ContactVCardViewHolder) view.getTag();

        ContactVCardEventData ad = (ContactVCardEventData) holder.data;

        // data2 is shown as the contact's name and is also passed as the avatar's name when the
        // card has no number.
        bindCaption(holder.contactNameView, ad.getValue("data2"), boundsCache);

        if (TextUtils.isEmpty(ad.getNumber())) {
            // Clearing pendingLookup makes any lookup still running for this row's previous card
            // return without drawing.
            holder.pendingLookup = null;
            holder.imageLoader.displayPhotoWithSize(ad.getPhotoPath(), holder.avatarView,
                    ad.getValue("data2"), 0);

        } else {
            String phoneNumber = ad.getNumber();
            lookupCallback = new ContactLookupCallback(holder);
            holder.pendingLookup = lookupCallback;
            //Lookup contact by phone number
            if (!TextUtils.isEmpty(phoneNumber)) {
                ContactSource source = StringUtils.contactSource;
                ContactLookupCallback callback = lookupCallback;
                ContactRepository repository = (ContactRepository) source;
                // only with the contacts permission; cached contacts are answered at once
                if (androidx.core.content.ContextCompat.checkSelfPermission(repository.context, "android.permission.READ_CONTACTS") == 0) {
                    // loadCache runs before the number map is read. On a hit the callback runs
                    // during this bind, storing the match and drawing its photo before the action
                    // buttons are set.
                    repository.loadCache();
                    if (repository.cache.contactsByNumber.containsKey(phoneNumber)) {
                        callback.onContactLoaded(repository.cache.contactsByNumber.get(phoneNumber));
                    } else {
                        // On a miss the number goes to a LookupTask, which is handed the same
                        // callback. By the time it answers, the row may show another card, and the
                        // pendingLookup check handles that case.
                        repository.new LookupTask(false, callback, false).execute(new String[]{phoneNumber});
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(ad.getNumber())) {
            holder.actionLeftView.setVisibility(View.VISIBLE);
            holder.actionLeftView.setText(R.string.push_notyfication_sms);
            // The message action builds its address from the card's number and given name when
            // clicked.
            holder.actionLeftView.setOnClickListener(new ContactShareClickListener(this, ad, context));

        } else {
            holder.actionLeftView.setVisibility(View.VISIBLE);
            holder.actionLeftView.setText(R.string.share_contact_action_invite);
            holder.actionLeftView.setOnClickListener(new LordaLorClickListener(this, context, ad));
        }

        holder.actionRightView.setText(R.string.save_contact);
        // The save action is set on every card, with or without a number.
        holder.actionRightView.setOnClickListener(new SaveContactClickListener(this, context, ad));
    }


    @Override
    public EntryViewHolder newViewHolder(Releasable state) {
        return new ContactVCardViewHolder(state);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup container, Cursor cursor, IEntryTypeProvider.ViewMode mode, Releasable state) {
        View v = inflateLayout(inflater, cursor, R.layout.messages_contact_vcard, mode, state);
        ContactVCardViewHolder holder = (ContactVCardViewHolder) v.getTag();

        holder.contactNameView = v.findViewById(R.id.name_contact_vCard);
        holder.avatarView = v.findViewById(R.id.contact_avatar_image);
        holder.cardDateView = v.findViewById(R.id.date);
        holder.stateView = v.findViewById(R.id.state);
        holder.actionLeftView = v.findViewById(R.id.action_left);
        holder.actionRightView = v.findViewById(R.id.action_right);
        holder.tinyComponent = v.findViewById(R.id.tiny_component);

        return v;
    }

    /**
     * Returns the first non-empty given name in the card's name list, or null when the list is empty or
     * every entry is empty. The list itself must not be null.
     */
    public final String getDisplayName(VCard v_Card) {
        List<StructuredName> names = v_Card.getStructuredNames();
        String name = null;
        for (StructuredName tmp : names) {
            if (!TextUtils.isEmpty(tmp.getGiven())) {
                name = tmp.getGiven();
                break;
            }
        }
        return name;
    }

    public static class ContactVCardViewHolder extends EntryViewHolder {
        public TextView contactNameView;
        public ImageView avatarView;
        public TextView cardDateView;
        public SendingProgressImageView stateView;
        public TextView actionLeftView;
        public TextView actionRightView;
        public Contact matchedContact;
        public ContactLookupCallback pendingLookup;

        public ContactVCardViewHolder(Releasable n) {
            super(n);
        }
    }

    public class ContactLookupCallback implements ContactCallback {
        public final ContactVCardViewHolder holder;

        public ContactLookupCallback(final ContactVCardViewHolder holder){
            this.holder = holder;
        }

        @Override
        public void onContactLoaded(final Contact contact) {
            // A row rebound since this lookup started belongs to another card.
            if (holder.pendingLookup != this) {
                return;
            }
            // The match is stored before drawing because updateAvatarImage reads its display name.
            holder.matchedContact = contact;
            updateAvatarImage(contact, holder);
        }
    }

    private void updateAvatarImage(final Contact contact, final ContactVCardViewHolder holder){
        if(contact != null) {
            // matchedContact is the same contact here, since onContactLoaded stores it just before
            // this call.
            holder.imageLoader.displayPhotoWithSize(contact.getPhotoUri(), holder.avatarView,
                    holder.matchedContact.displayName, 0);
        } else {
            // A null match draws no photo and falls back to the name text already bound into
            // contactNameView.
            holder.imageLoader.displayPhotoWithSize(null, holder.avatarView,
                    String.valueOf(holder.contactNameView.getText()), 0);
        }
    }

    public class AccountArrayAdapter extends ArrayAdapter<Account> {

        public LayoutInflater inflater;

        /**
         * resId goes to ArrayAdapter, but getView below inflates its own row layout instead.
         */
        public AccountArrayAdapter(Context context, int resId, Account[] objects) {
            super(context, resId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account account = getItem(position);
            if (convertView == null) {
                // A recycled row is reused as is, and only its account name text is replaced.
                convertView = inflater.inflate(R.layout.select_dialog_account_choice, null);
            }
            ((TextView) convertView.findViewById(R.id.choice_account_name)).setText(account.name);
            return convertView;
        }
    }
}
