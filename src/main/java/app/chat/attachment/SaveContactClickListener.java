/*
 * Asks which account a shared contact card should be saved to. A click builds a dialog that lists
 * the device's accounts of type "com.google", followed by one local phone account. The choice goes
 * to SaveContactDialogListener, which does the insert. The dialog and that listener share the same
 * adapter, so the chosen position maps back to the listed account.
 */
package app.chat.attachment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import java.util.Arrays;

import ezvcard.VCard;
import unique.packagename.events.data.ContactVCardEventData;

public class SaveContactClickListener implements View.OnClickListener {

    public final ContactVCardEntryRenderer renderer;
    public final Context context;
    public final ContactVCardEventData contactCard;

    public SaveContactClickListener(final ContactVCardEntryRenderer renderer, final Context context,
                                    final ContactVCardEventData contactCard) {
        this.renderer = renderer;
        this.context = context;
        this.contactCard = contactCard;
    }

    @Override
    public void onClick(View v) {
        ContactVCardEntryRenderer renderer = this.renderer;
        Context context = this.context;
        VCard vCard = contactCard.getVCard();
        ContactVCardEventData ad = contactCard;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.contact_add_choose_account);

        // Google accounts plus a local phone account as the last choice
        Account[] contactsAccounts = AccountManager.get(context).getAccountsByType("com.google");
        int oldLength = contactsAccounts.length;
        // copyOf appends one null slot, which the next line fills. With two matching accounts the
        // array grows to three and index 2 holds the phone account; with none, the phone account
        // is the only choice.
        contactsAccounts = Arrays.copyOf(contactsAccounts, oldLength + 1);
        contactsAccounts[contactsAccounts.length - 1] = new Account(ContactVCardEntryRenderer.ACCOUNT_PHONE_TYPE,
                ContactVCardEntryRenderer.ACCOUNT_PHONE_TYPE);

        ContactVCardEntryRenderer.AccountArrayAdapter accountAdapter = renderer.new AccountArrayAdapter(context, 0, contactsAccounts);
        SaveContactDialogListener contactDialogListener = new SaveContactDialogListener(renderer, accountAdapter, vCard, ad, context);
        builder.setAdapter(accountAdapter, contactDialogListener);
        builder.show();
    }
}
