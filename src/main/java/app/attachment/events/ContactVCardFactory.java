/*
 * Creates contact vCard event data and moves a vCard's avatar through the stored state.
 * dispatchIncoming fetches, saves or downloads the avatar image and then delegates to the factory
 * from getAttachmentFactory, while open downloads a missing avatar before delegating. Saving an
 * avatar also rewrites the vCard text so that its avatar field names the saved attachment. Every
 * branch keys off the avatar id: an empty one means there is no remote avatar to fetch.
 */
package app.attachment.events;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.ContactVCardProcessor;
import app.chat.attachment.ContactVCardEntryRenderer;
import app.chat.attachment.EntryItem;
import app.contacts.vcard.AvatarCustomFieldScribe;
import app.contacts.vcard.ContactIdentityScribe;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.ContactVCardDescriptor;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class ContactVCardFactory extends AttachmentEventFactoryBase {

	public final static ContactVCardDescriptor descriptor = new ContactVCardDescriptor();
	
	@Override
	public EventData fromCursor(Cursor cursor) {
		return new ContactVCardEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new ContactVCardEventData();
	}

	@Override
	public EventData copyData(EventData types) {
		return new ContactVCardEventData(types);
	}
	
	@Override
	public void dispatchIncoming(Context context, EventData attachment) {
		ContactVCardEventData vCard = (ContactVCardEventData)attachment;
		
		switch (vCard.state) {
		// State -2 skips all avatar handling and passes straight to the delegate.
		case -2: {
			getAttachmentFactory(attachment).dispatchIncoming(context, vCard);
			break;
		}
        case -1: {
        	if (TextUtils.isEmpty(vCard.getAvatarId())) {
        		vCard.state = 0;
        		vCard.statusText = "";
        		vCard.statusTime = 0;
        		vCard.save(context, false);
        	} else {
        		int fetchData = getAttachmentFactory(attachment).fetchAttachment(context, vCard.getAvatarId(), vCard.messageId);
				if (fetchData == 200) {
					getAttachmentFactory(attachment).showAttachment(vCard, context);
				} else {
					vCard.setFailed(context, String.valueOf(fetchData));
				}
        	}

			break;
		}
        case 0: {
        	// Only a card that has a local avatar source but no avatar id gets saved; a card
        	// without a source, or one whose avatar already has an id, is just shown.
        	if (!TextUtils.isEmpty(vCard.getAvatarSource()) && TextUtils.isEmpty(vCard.getAvatarId())) {

				// A result of three characters or fewer is an error code
				String path = getAttachmentFactory(attachment).saveAttachment(context, vCard.messageId, vCard.getAvatarSourcePath(), "image/jpeg", null, vCard);
				
				if (path.length() > 3) {
					// Replace the avatar field with the uploaded one and store the rewritten vCard
					ezvcard.VCard card = vCard.getVCard();
					card.removeProperties(AvatarCustomField.class);
					// Ezvcard.write keeps a reference to the card and serializes only at go(), so
					// the avatar field added after the writer is built still appears in the
					// output; the two registered scribes let the custom avatar and identity
					// properties be written.
					ezvcard.io.chain.ChainingTextWriter writer = ezvcard.Ezvcard.write(card);
					writer.register(new AvatarCustomFieldScribe());
					writer.register(new ContactIdentityScribe());
					// For example a saved result "abc123" yields an ATT_ID avatar field holding
					// "abc123", which is also stored in data4.
					AvatarCustomField field = AvatarCustomField.create(AvatarCustomField.AvatarType.ATT_ID, path);
					card.addProperty(field);
					String vCardText = writer.go();
					vCard.values.put("data1", vCardText);
					vCard.values.put("data4", path);
					// The avatar source file is moved to the avatar path, which the default branch
					// and open later check for existence.
					StorageUtils.move(vCard.getAvatarSourcePath(), vCard.getAvatarPath());
					vCard.values.put("data5", "");
					vCard.statusText = "";
					vCard.statusTime = 0;
					vCard.save(context, false);
					getAttachmentFactory(attachment).showAttachment(vCard, context);
				} else {
					vCard.setFailed(context, path);
				}

			}
			else {
				getAttachmentFactory(attachment).showAttachment(vCard, context);
			}
			
			break;
		}
		default: {
            // A card without an avatar id needs no download; one whose avatar file is missing
            // downloads it first, and only a 200 result continues to the delegate.
            if (TextUtils.isEmpty(vCard.getAvatarId())) {
                getAttachmentFactory(attachment).dispatchIncoming(context, vCard);
            } else if (!new File(vCard.getAvatarPath()).exists()) {
                int fetchData = downloadVCard(context, vCard);
                if (fetchData == 200) {
                    getAttachmentFactory(attachment).dispatchIncoming(context, vCard);
                } else {
                    vCard.setFailed(context, Integer.toString(fetchData));
                }
            } else {
                getAttachmentFactory(attachment).dispatchIncoming(context, vCard);
            }
            break;
		}
		}
	}
	
	@Override
    public void open(Context context, EventData attachment) {
		
		ContactVCardEventData vCard = (ContactVCardEventData)attachment;
		// open follows the same avatar rules as the default dispatch branch, returning early when
		// there is no avatar to fetch.
		if (TextUtils.isEmpty(vCard.getAvatarId())) {
			getAttachmentFactory(attachment).open(context, attachment);
			return;
		}
		
		if (!new File(vCard.getAvatarPath()).exists()) {
			int fetchData = downloadVCard(context, vCard);
			if (fetchData == 200) {
				getAttachmentFactory(attachment).open(context, attachment);
			} else {
				vCard.setFailed(context, Integer.toString(fetchData));
			}
		} else {
			getAttachmentFactory(attachment).open(context, attachment);
		}
	}
	
	/**
	 * Fetch the actual vCard
	 * @param context 
	 * @param vCard The attachment to download
	 * @return the download status, 200 on success
	 */
	public final int downloadVCard(Context context, ContactVCardEventData vCard) {
		// The download targets the avatar: it fetches the avatar id with Type.ORIG into the avatar
		// path, passing null where the file and image factories pass the event itself.
		AttachmentDownloader.DownloadResult result = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, 
							vCard.getAvatarPath(), vCard.getAvatarId(), null).executeSync();
		
		// Add downloaded bytes to the received total
		vCard.receivedBytes += result.bytes;
		
		return result.statusCode;
	}

	@Override
	public EntryItem getEntry() {
		return new ContactVCardEntryRenderer();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new ContactVCardProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}

}
