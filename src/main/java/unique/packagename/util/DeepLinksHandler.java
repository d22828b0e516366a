/*
 * Maps each deep-link key to a navigation action: every enum constant pairs a name string from
 * getName with an execute method that opens screens from the given Activity. Most actions start
 * the tabs activity on a chosen tab, always with the same two flags, and some then start one
 * feature activity on top of it. The call, video and message actions parse the raw data string by
 * splitting on '=' and build a SipUri before handing off to the call or messages screens. Three
 * actions do nothing, and the enum holds no state between calls.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.jalvatra.sip.SipUri;

import app.core.config.LegacyConfig;
import app.core.links.DeepLinkAction;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.lordalor.LordaLorActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The app's deep links (the launcher's VIEW intents), handled by the launcher through
 * MyFirebaseMessagingService.PushHelpers.handleDeepLink.
 */
public class DeepLinksHandler {
/**
 * Each constant supplies both DeepLinkAction members: getName returns the key a caller matches a
 * link against, and execute receives the launching Activity plus the link's data string. Several
 * names end in '?...=' and carry a query value, but only the call, video and message constants
 * read the data.
 */
public enum LinkActions implements DeepLinkAction {
    LinkAccount {


        public void execute(Activity activity, String data) {

            // The tabs screen is started before the account screen so the account screen lands on
            // top and leaving it returns to the contacts tab. This flag pair and the trailing 0
            // recur in every tab intent below except the voicemail one.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
        }

        public String getName() {
            return "account";
        }
    }, LinkAddContact {


        public void execute(Activity activity, String data) {
            LegacyConfig legacyConfig = (LegacyConfig) VippieApplication.getLegacyConfig();

            // ACTION_INSERT on the contacts content URI asks the system for a blank new-contact
            // form; the data string is not read.
            Intent in = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            // The legacy config is fetched only for this null check; when it is absent, throw null
            // raises a NullPointerException and the insert screen never opens.
            if (legacyConfig == null) {
                throw null;
            }
            activity.startActivity(in);
        }

        public String getName() {
            return "add_contact";
        }
    }, LinkBuyNumber {


        public void execute(Activity activity, String data) {

            // Same tab-then-feature order as the account link, here with the number purchase
            // screen on top.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, DidActivity.class));
        }

        public String getName() {
            return "buy_number";
        }
    },
    LinkCall {


        public void execute(Activity activity, String data) {

            // For data such as 'call?number=123&type=paid' the split gives ['call?number',
            // '123&type', 'paid'], so type is 'paid' and num becomes '123'; 'call?number=123'
            // gives two parts and an empty type.
            String[] dataArray = data.split("=");
            String type = dataArray.length > 2 ? dataArray[2] : "";
            // Only the '&type' suffix is stripped, so other parameters after the number stay
            // attached; data with no '=' makes index 1 throw ArrayIndexOutOfBoundsException.
            String num = dataArray[1].replace("&type", "");

            // Only the number is given to SipUri, with the other three parts null; its formatted
            // form is what both call starters receive.
            SipUri uri = new SipUri(num, null, null, null);

            // 2 marks a paid call, 1 a free one
            int callType = type.equals("paid") ? 2 : 1;
            // Any type other than exactly 'paid', including the empty one, takes the startCall
            // path with false as its last argument.
            if (callType == 2) {
                CallActivity.startPaidCall(activity, uri.toFormattedUri(), null);
            } else {
                CallActivity.startCall(activity, uri.toFormattedUri(), null, false);
            }
        }

        public String getName() {
            return "call?number=";
        }
    }, LinkCallsHistory {


        public void execute(Activity activity, String data) {

            // Opens the call-log tab rather than contacts, with no screen on top.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "calls_history";
        }
    }, LinkContacts {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "contacts";
        }
    },
    LinkDialpad {


        // Dialpad, login and signup keys are recognised, but their execute returns at once, so
        // matching them changes nothing on screen.
        public void execute(Activity activity, String data) {
            return;
        }

        public String getName() {
            return "dialpad";
        }
    }, LinkFindFriends {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "find_friends";
        }
    }, LinkGC {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, GroupChatCreateActivity.class));
        }

        public String getName() {
            return "groupchat";
        }
    }, LinkHelp {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, HelpActivity.class));
        }

        public String getName() {
            return "help";
        }
    }, LinkInvite {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, LordaLorActivity.class));
        }

        public String getName() {
            return "invite_friends";
        }
    }, LinkLogin {


        public void execute(Activity activity, String data) {
            return;
        }

        public String getName() {
            return "login";
        }
    },
    LinkMessage {


        public void execute(Activity activity, String data) {

            // Each 'AMP' is rewritten as '&' before parsing, so the '&type' search and the type
            // test below also match links that spell the separator as 'AMP'.
            String tmp = data.replace("AMP", "&");
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            // The tabs intent is already sent before parsing, so it has gone out even when a
            // malformed link throws below.
            activity.startActivity(dispatcherStackParent);

            // For 'message?number=+123&text=hi&type=free' the split gives ['message?number',
            // '+123&text', 'hi&type', 'free'], and index 1 holds the number with the next key
            // fused on.
            String dataArray[] = tmp.split("=");
            String num = dataArray[1];
            // Everything except digits and '.' is removed, so '+123&text' becomes '123'.
            String onlyDigits = num.replaceAll("[^\\d.]", "");
            SipUri uri = new SipUri(onlyDigits, null, null, null);

            String text = "";
            if (tmp.contains("text=")) {
                // Text runs from just after 'text=' up to '&type', or to the end when '&type' is
                // absent; with the example above it is 'hi'. Because indexOf is used rather than
                // the split, text containing '=' stays whole.
                int textEnd = tmp.indexOf("&type");
                text = tmp.substring(tmp.indexOf("text=") + 5, textEnd >= 0 ? textEnd : tmp.length());
            }
            // Both branches build the same intent; they differ only in whether uri.paid is set
            // first.
            if (tmp.contains("type=free")) {
                Intent intent = MessagesFragmentActivity.createIntentWithText(activity, uri, null, text);
                activity.startActivity(intent);
            } else {
                // messages that are not free get the URI flag set
                uri.paid = true;
                Intent intent = MessagesFragmentActivity.createIntentWithText(activity, uri, null, text);
                activity.startActivity(intent);
            }
        }

        public String getName() {
            return "message?number=";
        }
    }, LinkNumDetails {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, UserDidNumberActivity.class));
        }

        public String getName() {
            return "number_details";
        }

    }, LinkPlans {


        public void execute(Activity activity, String data) {

            // Plans, rates and single-plan links only bring up the contacts tab; the iso or id
            // value in their data is never read.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);

        }

        public String getName() {
            return "plans";
        }
    },
    LinkProfile {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, MyProfileActivity.class));
        }

        public String getName() {
            return "profile";
        }
    }, LinkProfileDetails {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, DetailsActivity.class));
        }

        public String getName() {
            return "profile_details";
        }
    }, LinkRates {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "rates?iso=";
        }
    },
    LinkSettings {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            activity.startActivity(new Intent(activity, SettingsActivity.class));

        }

        public String getName() {
            return "settings";
        }
    }, LinkShowPlan {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);

        }

        public String getName() {
            return "plan?id=";
        }
    }, LinkSignup {


        public void execute(Activity activity, String data) {
            return;
        }

        public String getName() {
            return "signup";
        }
    }, LinkTextHistory {


        public void execute(Activity activity, String data) {

            // Opens the messages tab instead of the contacts tab.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_MESSAGES, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "text_history";
        }
    }, LinkTopup {


        public void execute(Activity activity, String data) {

            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS, 0).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
            // The top-up screen is started as an ordinary activity over the contacts tab, like the
            // other feature screens.
            activity.startActivity(new Intent(activity, TopUpPopUp.class));
        }

        public String getName() {
            return "topup";
        }
    },
    LinkVideo {


        public void execute(Activity activity, String data) {

            // Same '=' split as the call link, but index 1 is used as it stands with no '&type'
            // stripping, so 'video?number=123' gives '123'. The last startCall argument is true
            // here where the free call passes false.
            String[] dataArray = data.split("=");
            String num = dataArray[1];
            SipUri uri = new SipUri(num, null, null, null);
            CallActivity.startCall(activity, uri.toFormattedUri(), null, true);
        }

        public String getName() {
            return "video?number=";
        }
    }, LinkVM {


        public void execute(Activity activity, String data) {

            // Voicemail uses the call-log tab with 4 as the third argument, where every other tab
            // intent passes 0.
            Intent dispatcherStackParent = TabsFragmentActivity.createStartIntent(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 4).addFlags(65536).addFlags(67108864);
            activity.startActivity(dispatcherStackParent);
        }

        public String getName() {
            return "voicemail";
        }
    };

    /**
     * Declaring both methods abstract makes every constant body override them, so a new constant
     * without execute or getName does not compile.
     */
    @Override
    public abstract void execute(Activity activity, String deepLinkString);

    @Override
    public abstract String getName();
}
}
