package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.events.parsers.ChatContent;

import com.jalvatra.sip.SipUri;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import unique.packagename.util.StorageUtils;

/**
 * A shared contact card, subtype 5. Columns: data1 the vCard text, data2 the contact's name, data3
 * the contact's phone number, data4 the attachment id of the contact's photo at the server, data5 the
 * local photo waiting to be uploaded.
 */
public class ContactVCardEventData extends EventData {

	public static final int SUBTYPE = 5;

	public ContactVCardEventData() {
		super(TYPE_CHAT, SUBTYPE);
	}

	public ContactVCardEventData(Cursor cursor) {
		super(cursor);
	}

	public ContactVCardEventData(EventData other) {
		super(other);
	}

	/** A new outgoing card for uri, read from the vCard file at vcardPath; null when it cannot be read. */
	public static ContactVCardEventData create(SipUri uri, String vcardPath) {
		String text;
		try {
			text = new String(java.nio.file.Files.readAllBytes(new File(vcardPath).toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return null;
		}
		return fromVCard(uri, text);
	}

	/** A new outgoing card for uri with the vCard text vcard; its name and number are read from it. */
	public static ContactVCardEventData fromVCard(SipUri uri, String vcard) {
		ContactVCardEventData data = new ContactVCardEventData();
		data.number = uri.getUser();
		data.name = uri.displayName;
		data.direction = DIRECTION_OUTGOING;
		data.state = STATE_PENDING;
		data.timestamp = System.currentTimeMillis();
		data.values.put("data1", vcard);
		VCard card = data.getVCard();
		if (card.getFormattedName() != null) {
			data.values.put("data2", card.getFormattedName().getValue());
		}
		if (!card.getTelephoneNumbers().isEmpty()) {
			data.values.put("data3", card.getTelephoneNumbers().get(0).getText());
		}
		return data;
	}

	/** The card parsed from data1, or an empty card when data1 holds none. */
	public VCard getVCard() {
		String text = getValue("data1");
		VCard card = TextUtils.isEmpty(text) ? null : Ezvcard.parse(text).first();
		return card == null ? new VCard() : card;
	}

	public String getDisplayName() {
		return getValue("data2");
	}

	public String getNumber() {
		return getValue("data3");
	}

	public String getAvatarId() {
		return getValue("data4");
	}

	/** The local photo waiting to be uploaded. */
	public String getAvatarSource() {
		return getValue("data5");
	}

	public String getAvatarSourcePath() {
		return getAvatarSource();
	}

	/** Where the contact's photo is kept on this device. */
	public String getAvatarPath() {
		String id = getAvatarId();
		String name = TextUtils.isEmpty(id) ? "local_" + rowId : id.replace('/', '_');
		return new File(StorageUtils.getDirectory("vcards"), name + ".jpg").getPath();
	}

	/** The photo to show: the uploaded or downloaded one, else the one waiting to be uploaded. */
	public String getPhotoPath() {
		if (!TextUtils.isEmpty(getAvatarId())) {
			return getAvatarPath();
		}
		return getAvatarSource();
	}

	@Override
	public String getMetadata() {
		return ChatContent.tag(ChatContent.VCARD);
	}

	/** The card JSON the peer reads with ContactVCardDescriptor. */
	@Override
	public String getBody() {
		JSONObject json = new JSONObject();
		try {
			json.put("vcard", getValue("data1"));
			json.put("name", getDisplayName());
			json.put("number", getNumber());
			json.put("avatar", getAvatarId());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	@Override
	public String getMimeType() {
		return "text/x-vcard";
	}
}
