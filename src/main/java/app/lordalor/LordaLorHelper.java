/*
 * Builds invite text and sends it by email, by SMS, through a share dispatcher or through a tweet
 * screen, all started from the activity held in the activity field. getInviteText gives the
 * generic wording built from the app name. getInviteMessage may put in a personal link made from
 * the account login and the peer's number, and otherwise falls back to that generic wording. Click
 * listeners either call the send methods directly or go through share with a channel position.
 */
package app.lordalor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import java.io.UnsupportedEncodingException;

import util.StringUtils;

import lib.voip.log.AppLog;

import app.share.ShareDispatcher;

import app.sip.core.PhoneNumbers;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.lordalor.Tweet;

public class LordaLorHelper {
    public Activity activity;

    public LordaLorHelper(Activity activity) {
        this.activity = activity;
    }

    public static String getInviteText(Context context) {
        // The format string's two slots take the app name and a fixed site address.
        return String.format(context.getString(R.string.contact_sms_invite_text), new Object[]{context.getString(R.string.app_name), "www.dialerapp.example"});
    }

    public static String getInviteMessage(Context context, String peerIdentity) {
        String link = null;
        // When this guard passes, the link encodes a query of the form l=<login>&n=<dialable
        // number> from the current account and the peer.
        if (!StringUtils.isEmpty("")) {
            String dialableNumber = PhoneNumbers.toDialable(peerIdentity);
            AppSettings account = (AppSettings) VippieApplication.getAccount();
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("l=").append(account.getLogin()).append("&n=").append(dialableNumber);
            // The array starts empty, so a failed UTF-8 conversion still encodes to an empty
            // string and leaves the link as just the /GetDialer? prefix.
            byte[] data = new byte[0];
            try {
                data = messageBuilder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                AppLog.Logger.error(e);
            }
            // Flag 2 is Base64.NO_WRAP, which keeps the encoded value on one line so it can sit
            // inside a URL query.
            link = Base64.encodeToString(data, 2);
            link = String.format("/GetDialer?%s", new Object[]{link});
        }
        // An empty or null link, as when the guard above is skipped, falls back to the generic
        // invite text.
        if (!StringUtils.isEmpty(link)) {
            return String.format(context.getString(R.string.contact_sms_invite_text), new Object[]{context.getString(R.string.app_name), link});
        }
        return getInviteText(context);
    }

    /**
     * Opens a chooser for an ACTION_SENDTO mailto intent. A non-empty recipient is also put in
     * EXTRA_EMAIL, and FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void sendEmail(Context context, String emailUri, String emailTo) {
        Uri uri = Uri.parse(emailUri);
        Intent emailIntent = new Intent("android.intent.action.SENDTO");
        if (!TextUtils.isEmpty(emailTo)) {
            emailIntent.putExtra("android.intent.extra.EMAIL", emailTo);
        }
        emailIntent.addFlags(268435456);
        emailIntent.setData(uri);
        emailIntent.addFlags(268435456);
        context.startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    /**
     * Dispatches an invite by channel position: 2 sends a blank email, 3 uses system sharing
     * through ShareDispatcher, 4 shows a tweet prompt and 6 starts contact picking for SMS; any
     * other position does nothing. The context only supplies the invite text, while intents and
     * dialogs use the held activity.
     */
    public void share(Context context, int position, String number) {
        String text = getInviteText(context);
        Intent intent;
        switch (position) {
            case 2:
                sendEmailInvite("", "");
                return;
            case 3:
                // ShareDispatcher.instance is created on first use and reused for later shares.
                if (ShareDispatcher.instance == null) {
                    ShareDispatcher.instance = new ShareDispatcher();
                }
                ShareDispatcher.instance.share(this.activity, text);
                return;
            case 4:
                showTweetDialog(this.activity, text);
                return;
            case 6:
                if (TextUtils.isEmpty(null)) {
                    // This is the same picker launch as the SMS-invite listener and returns under
                    // request code 2.
                    intent = new Intent(this.activity, ContactsFragmentActivity.class).addFlags(131072);
                    intent.putExtra("filter", 2);
                    ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS.setupStartIntent(intent);
                    this.activity.startActivityForResult(intent, 2);
                    return;
                }
                getInviteMessage(this.activity, null);
                if (Build.VERSION.SDK_INT >= 19) {
                    intent = new Intent("android.intent.action.SENDTO");
                    if (!TextUtils.isEmpty(null)) {
                        intent.setData(Uri.parse("smsto:null"));
                    }
                    intent.putExtra("sms_body", text);
                } else {
                    intent = new Intent("android.intent.action.VIEW");
                    if (!TextUtils.isEmpty(null)) {
                        intent.setData(Uri.parse("sms:null"));
                    }
                    intent.putExtra("sms_body", text);
                }
                try {
                    this.activity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    AppLog.Logger.error(e);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Asks before tweeting: Yes starts the Tweet activity with the message in EXTRA_MESSAGE, and
     * No cancels the dialog.
     */
    public final void showTweetDialog(final Activity activity, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(String.format(activity.getResources().getString(R.string.twitter_post_on_wall_question), new Object[]{activity.getResources().getString(R.string.app_name)}));
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent tweetIntent = new Intent(activity.getApplicationContext(), Tweet.class);
                tweetIntent.putExtra("EXTRA_MESSAGE", message);
                LordaLorHelper.this.activity.startActivity(tweetIntent);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void sendEmailInvite(String email, String phoneNumber) {
        // A number selects the personal message; without one the generic text is used.
        String inviteText = !StringUtils.isEmpty(phoneNumber) ? getInviteMessage(this.activity, phoneNumber) : getInviteText(this.activity);
        // Subject and body go through Uri.encode so that spaces and '&' in the text cannot break
        // the mailto query; an empty email gives a mailto URI with no recipient.
        sendEmail(this.activity, ("mailto:" + email + "?subject=") + Uri.encode(this.activity.getString(R.string.tell_friends_email_title, new Object[]{this.activity.getString(R.string.app_name)})) + "&body=" + Uri.encode(inviteText), email);
    }

    public void sendSmsInvite(String number) {
        String body = getInviteMessage(this.activity, number);
        Intent intent;
        // API 19 and up use ACTION_SENDTO with an smsto: URI, and older versions use ACTION_VIEW
        // with sms:. An empty number sets no URI, and sms_body carries the message in both cases.
        if (Build.VERSION.SDK_INT >= 19) {
            intent = new Intent("android.intent.action.SENDTO");
            if (!TextUtils.isEmpty(number)) {
                intent.setData(Uri.parse("smsto:" + number));
            }
            intent.putExtra("sms_body", body);
        } else {
            intent = new Intent("android.intent.action.VIEW");
            if (!TextUtils.isEmpty(number)) {
                intent.setData(Uri.parse("sms:" + number));
            }
            intent.putExtra("sms_body", body);
        }
        // If the intent cannot be started, for example because no app handles it, the error is
        // logged and the invite is dropped.
        try {
            this.activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.Logger.error(e);
        }
    }
}
