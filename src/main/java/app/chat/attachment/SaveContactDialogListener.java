/*
 * Saves a shared contact into the account picked in the save dialog. The dialog's position indexes
 * the adapter that listed the accounts, and that account's name and type tell ContactOperations
 * where to insert the card. A photo stored with the card is attached first, and a short toast
 * reports success.
 */
package app.chat.attachment;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.io.File;
import java.io.IOException;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import lib.voip.log.AppLog;
import unique.packagename.events.data.ContactVCardEventData;

public class SaveContactDialogListener implements DialogInterface.OnClickListener {
    public final ContactVCardEntryRenderer renderer;
    public final ContactVCardEntryRenderer.AccountArrayAdapter accountAdapter;
    public final VCard contactData;
    public final ContactVCardEventData contactCard;
    public final Context context;

    public SaveContactDialogListener(final ContactVCardEntryRenderer renderer, final ContactVCardEntryRenderer.AccountArrayAdapter accountAdapter,
                                     final VCard contactData, final ContactVCardEventData contactCard, final Context context) {
        this.renderer = renderer;
        this.accountAdapter = accountAdapter;
        this.contactData = contactData;
        this.contactCard = contactCard;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is a list position, so it is valid only with the adapter that filled the dialog.
        // For the appended phone account, name and type are the same resource string.
        Account account = accountAdapter.getItem(which);
        ContactOperations contactManager = new ContactOperations(context, account.name, account.type);

        try {
            // attach the card's photo when it exists
            File file = new File(contactCard.getPhotoPath());
            if (file.exists()) {
                // The photo is tagged as JPEG and added to contactData itself, so it becomes part
                // of the inserted contact.
                Photo image = new Photo(file, ImageType.JPEG);
                contactData.addPhoto(image);
            }

            contactManager.insertContact(contactData);
            // The toast appears only when saving returns normally. The three caught exceptions are
            // logged with no toast, and any other exception propagates.
            Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();

        } catch (RemoteException ex) {
            AppLog.logException(ex);
        } catch (OperationApplicationException ex) {
            AppLog.logException(ex);
        } catch (IOException ex) {
            AppLog.logException(ex);
        }
    }
}
