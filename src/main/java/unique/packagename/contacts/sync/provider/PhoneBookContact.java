/*
 * Collects, for each address-book contact, the data-row ids found for each phone number or email,
 * and turns server JSON into add or delete deltas. A caller creates a PhoneBookContact and passes
 * it one cursor row at a time through applyCursorRow. That method files each row into a PhoneIds
 * entry keyed by the dialable form of the number, separating rows written by the given account
 * from rows of other accounts. parsePhoneDeltas needs no instance: it reads phones and emails from
 * a JSON object into one flat list.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sip.core.PhoneNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBookContact {
	public static class PhoneDelta {
		@NonNull
		public final Type type;
		public final int contactId;
		@NonNull
		public final String number;
		@Nullable
		public final String login;

		public PhoneDelta(@NonNull Type type, int contactId, @NonNull String number, @Nullable String login) {
			this.type = type;
			this.contactId = contactId;
			this.number = number;
			this.login = login;
		}

		@NonNull
		@Override
		public String toString() {
			return "PhoneDelta{" +
					"type=" + type +
					", contactId=" + contactId +
					", number='" + number + '\'' +
					", login='" + login + '\'' +
					'}';
		}

		public enum Type { ADD, DEL }
	}

	/**
	 * Ids stay -1 until a row of the matching kind is applied, so -1 means no such row exists for
	 * this number.
	 */
	public static class PhoneIds {
		public long foreignId = -1;
		public long rawContactId = -1;

		public long ourId = -1;
		public long ourMimeTypedAudioId = -1;
		public long ourMimeTypedAudioOutId = -1;
		public long ourMimeTypedVideoId = -1;
		public long ourMimeTypedMessageId = -1;
		public long ourMimeTypedMessageOutId = -1;

		public int phoneType;
		public String phoneLabel;
		public String phoneKey;

		@NonNull
		@Override
		public String toString() {
			return "PhoneIds{" +
					"foreignId=" + foreignId +
					", ourId=" + ourId +
					", ourMimeTypedAudioId=" + ourMimeTypedAudioId +
					", ourMimeTypedAudioOutId=" + ourMimeTypedAudioOutId +
					", ourMimeTypedVideoId=" + ourMimeTypedVideoId +
					", ourMimeTypedMessageId=" + ourMimeTypedMessageId +
					", ourMimeTypedMessageOutId=" + ourMimeTypedMessageOutId +
					", phoneType=" + phoneType +
					", phoneLabel='" + phoneLabel + '\'' +
					'}';
		}
	}

	public long contactId = -1;
	public long rawContactId = -1;
	@NonNull
	public String displayName = "";
	public boolean isPbxContact = false;

	@NonNull
	public Map<String, PhoneIds> phones = new HashMap<>();

	public PhoneBookContact(long contactId, String displayName) {
		this.contactId = contactId;
		this.displayName = displayName;
	}

	public void applyCursorRow(
			@NonNull Account account,
			String phone,
			int phoneType,
			String phoneLabel,
			String mimeType,
			String accountType,
			long _id,
			long rawContactId) {
		// Rows whose numbers reduce to the same dialable form share one entry, while phoneKey
		// keeps the raw text of the row that first created it.
		final String phoneKey = PhoneNumbers.toDialable(phone);

		PhoneIds phoneIds = phones.get(phoneKey);
		if (phoneIds == null) {
			phones.put(phoneKey, phoneIds = new PhoneIds());
			phoneIds.phoneKey = phone;
		}

		// A repeated row of the same kind overwrites the earlier id, so the last row applied wins;
		// mimetypes not listed here only leave the empty entry created above.
		switch (mimeType) {
			case "vnd.android.cursor.item/vnd.com.callmama.rcs.phone":
				phoneIds.ourMimeTypedAudioId = _id;
				break;

			case "vnd.android.cursor.item/vnd.com.callmama.rcs.phone.out":
				phoneIds.ourMimeTypedAudioOutId = _id;
				break;

			case "vnd.android.cursor.item/vnd.com.callmama.rcs.video":
				phoneIds.ourMimeTypedVideoId = _id;
				break;

			case "vnd.android.cursor.item/vnd.com.callmama.rcs.message":
				phoneIds.ourMimeTypedMessageId = _id;
				break;

			case "vnd.android.cursor.item/vnd.com.callmama.rcs.message.out":
				phoneIds.ourMimeTypedMessageOutId = _id;
				break;

			case "vnd.android.cursor.item/phone_v2":
			case "vnd.android.cursor.item/email_v2":
				// Rows from any account type other than the given account's are treated as
				// foreign, and only their id, raw contact, type and label are kept.
				if (!accountType.equals(account.type)) {
					// number/email as-is
					phoneIds.foreignId = _id;
					phoneIds.rawContactId = rawContactId;

					phoneIds.phoneType = phoneType;
					phoneIds.phoneLabel = phoneLabel;
				} else {
					// entry written by our own account
					this.rawContactId = rawContactId;
					phoneIds.ourId = _id;
					// A label with this prefix on an own-account row marks the whole contact as
					// PBX; nothing here clears the flag again.
					if (!TextUtils.isEmpty(phoneLabel) && phoneLabel.startsWith("Call Mama:"))
						isPbxContact = true;
				}
				break;
		}
	}

	@NonNull
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PhoneBookContact{");
		sb.append("contactId=").append(contactId);
		sb.append(", rawContactId=").append(rawContactId);
		sb.append(", isPbxContact=").append(isPbxContact);
		sb.append(", displayName='").append(displayName).append('\'');
		sb.append(", phones=").append(phones);
		sb.append('}');
		return sb.toString();
	}

	@NonNull
	public static List<PhoneDelta> parsePhoneDeltas(@NonNull PhoneDelta.Type type, @NonNull JSONObject groups) throws JSONException {
		final ArrayList<PhoneDelta> phones = new ArrayList<>();

		final JSONArray array = groups.optJSONArray("phones");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				final JSONObject delta = array.getJSONObject(i);
				// getInt and getString throw JSONException when id or n is missing, which aborts
				// the whole parse, while optString gives an empty string for a missing l. For
				// example, {"id":5,"n":"123","l":"bob"} with type ADD yields PhoneDelta{ADD, 5,
				// "123", "bob"}.
				phones.add(new PhoneDelta(type, delta.getInt("id"), delta.getString("n"), delta.optString("l")));
			}
		}

		final JSONArray emails = groups.optJSONArray("emails");
		if (emails != null) {
			for (int i = 0; i < emails.length(); i++) {
				final JSONObject delta = emails.getJSONObject(i);
				// Emails reuse PhoneDelta, with the address from e in the number field, and are
				// appended after all phone entries.
				phones.add(new PhoneDelta(type, delta.getInt("id"), delta.getString("e"), delta.optString("l")));
			}
		}

		return phones;
	}

}
