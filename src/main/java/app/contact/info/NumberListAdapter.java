/*
 * Turns an array of Phone entries into list rows for a contact or found-user screen. Each row
 * shows either a free section, whose call, video and SMS buttons use CallClickListener,
 * VideoCallClickListener and MessageClickListener, or an invite section. It also shows a number
 * section whose call and SMS areas use SipCallClickListener and SmsCloneClickListener and display
 * rates. Rates are read from numberRates, keyed by "int" plus the dialable number. When a rate is
 * missing, bindRow shows progress bars and calls RateChecker. The map is filled by whoever listens
 * to RateChecker, such as FoundUserInfoFragment.onRateInfo.
 */
package app.contact.info;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.HashMap;

import app.core.features.AppComponent;
import app.balance.CurrencyFormat;
import app.rates.RateChecker;
import app.sip.core.PhoneNumbers;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.util.StrUtil;
import unique.packagename.VippieApplication;
import unique.packagename.features.search.FoundUser;

/**
* Class for the adapter that contains all the phone numbers listed in the list.
*/
public class NumberListAdapter extends BaseAdapter {

   public final Contact contact;
   public FoundUser foundUser;

   /**
    * A message with what set to 1 and a ViewHolder as obj switches that row to share mode: the
    * share section and invite section are shown, and the free row and number section are hidden.
    * Other codes are ignored.
    */
   private final Handler uiHandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {

           switch (msg.what) {
               case 1: {
                   ViewHolder holder = (ViewHolder) msg.obj;
                   setVisible(true, holder.shareLayout);
                   setFreeRowVisible(holder, false);
                   setVisible(false, holder.intRowLayout);
                   break;
               }
           }
       }
   };

   public LayoutInflater inflater;
   public boolean videoEnabled;

   // Checkrate data
   public HashMap<String, RateChecker.RateInfo> numberRates = new HashMap<String, RateChecker.RateInfo>();
   /**
    * While this is false, the first bind ignores any rate already in the map and requests a new
    * one. The else branch in bindRow sets it true.
    */
   public boolean ratesChecked = false;
   public RateChecker rateChecker;


   public NumberListAdapter(Activity activity, Phone[] phones, Contact contact, HashMap<String, RateChecker.RateInfo> numberRates, FoundUser foundUser, boolean videoEnabled) {

       this.numberRates = numberRates;
       this.videoEnabled = videoEnabled;
       inflater = LayoutInflater.from(activity);
       // Looked up once at construction; bindRow uses it for every rate request.
       rateChecker = ((AppComponent) VippieApplication.getComponentHolder()).rateChecker;
       this.activity = activity;
       this.phones = phones;
       this.contact = contact;
       this.foundUser = foundUser;
   }

   @Override
   public int getCount() {
       // The phones array must not be null, and the row count equals its length.
       return phones.length;
   }

   @Override
   public Object getItem(int position) {
       return phones[position];
   }

   @Override
   public long getItemId(int position) {
       return position;
   }


   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

       final Phone phone = phones[position];
       final View recycledView = convertView;

       // Only a fresh row is inflated and has its child views looked up. A recycled row reuses the
       // ViewHolder stored in its tag.
       if (recycledView == null) {
           convertView = inflater.inflate(R.layout.contact_info_number_row_new, null);
           convertView.setFocusable(true);
       }

       final ViewHolder viewHolder = recycledView != null ? (ViewHolder) recycledView.getTag() : new ViewHolder();

       if (recycledView == null) {
           viewHolder.typeLabel = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
           viewHolder.numberText = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);

           // invite layout
           viewHolder.inviteLayout = (LinearLayout) convertView.findViewById(R.id.contact_info_invite_layout);
           viewHolder.inviteButton = (ImageView) convertView.findViewById(R.id.contact_info_invite_btn);
           // The invite section starts hidden on a fresh row; bindRow then decides its state.
           viewHolder.inviteLayout.setVisibility(View.GONE);

           // vippie layout
           viewHolder.freeRow = (LinearLayout) convertView.findViewById(R.id.vippie_free_row);
           viewHolder.freeCallButton = (ImageView) convertView.findViewById(R.id.vippie_freecall);
           viewHolder.freeVideoButton = (ImageView) convertView.findViewById(R.id.vippie_freevid);
           viewHolder.freeSmsButton = (ImageView) convertView.findViewById(R.id.vippie_freesms);

           // number layout
           viewHolder.intRowLayout = (LinearLayout) convertView.findViewById(R.id.contact_int_row);
           viewHolder.intCallLayout = (RelativeLayout) convertView.findViewById(R.id.contact_int_call);
           viewHolder.intSmsLayout = (RelativeLayout) convertView.findViewById(R.id.contact_int_sms);
           viewHolder.callProgress=(ProgressBar)convertView.findViewById(R.id.contact_checkrate_call_progress);
           viewHolder.smsProgress=(ProgressBar)convertView.findViewById(R.id.contact_checkrate_sms_progress);
           viewHolder.callRateText=(TextView)convertView.findViewById(R.id.call_rate);
           viewHolder.smsRateText=(TextView)convertView.findViewById(R.id.sms_rate);
           viewHolder.shareLayout = (LinearLayout) convertView.findViewById(R.id.contact_share);
       }

       bindRow(viewHolder, phone, convertView);
       // The holder is stored on every bind, so the next reuse of this view finds it in the tag.
       convertView.setTag(viewHolder);
       return convertView;
   }

   /**
    * A null view is ignored; false uses GONE, which also removes the view from layout.
    */
   public final void setVisible(boolean visible, final View view) {
       if (view == null) return;
       if (visible) {
           view.setVisibility(View.VISIBLE);
       } else {
           view.setVisibility(View.GONE);
       }
   }

   /**
    * The free row and the invite section are mutually exclusive: true shows the free row and hides
    * the invite section, and false does the reverse.
    */
   public final void setFreeRowVisible(final ViewHolder viewHolder, boolean isVippie) {
       setVisible(isVippie, viewHolder.freeRow);
       setVisible(!isVippie, viewHolder.inviteLayout);
   }

   public final void bindRow(final ViewHolder viewHolder, final Phone phone, final View convertView) {

       // Invite mode is used only for a paid number when no FoundUser is shown. Every other
       // row gets free call, video and SMS buttons.
       if (phone.paid && foundUser == null) {
           viewHolder.typeLabel.setText(
                   ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), phone.labelType, phone.label)
           );
           setFreeRowVisible(viewHolder, false);

           if (contact != null) {
               // A contact with exactly one phone hides the invite section that setFreeRowVisible
               // has just shown. Otherwise, or without a contact, the invite button gets an
               // InviteSmsClickListener for this number.
               if (contact.phones.size() == 1) {
                   viewHolder.inviteLayout.setVisibility(View.GONE);
               } else { // show invite button and change the layout click listener
                   viewHolder.inviteButton.setOnClickListener(new InviteSmsClickListener(this, phone.number));
               }
           } else { // show invite button and change the layout click listener
               viewHolder.inviteButton.setOnClickListener(new InviteSmsClickListener(this, phone.number));
           }

           convertView.setVisibility(View.VISIBLE);
           setVisible(false, viewHolder.shareLayout);
       } else {

           setVisible(false, viewHolder.shareLayout);
           viewHolder.typeLabel.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), phone.labelType, phone.label));
           // New listeners are made on each bind because a recycled row may now show a different
           // Phone.
           viewHolder.freeCallButton.setOnClickListener(new CallClickListener(this, phone));
           viewHolder.freeVideoButton.setOnClickListener(new VideoCallClickListener(this, phone));
           viewHolder.freeSmsButton.setOnClickListener(new MessageClickListener(this, phone));
           setFreeRowVisible(viewHolder, true);
           if (!videoEnabled)
               viewHolder.freeVideoButton.setVisibility(View.GONE);
           convertView.setVisibility(View.VISIBLE);

       }

       // The number-section listeners are attached to every row, whichever mode was chosen above.
       final SipCallClickListener onCallListener = new SipCallClickListener(this, phone);
       viewHolder.intCallLayout.setOnClickListener(onCallListener);

       final SmsCloneClickListener onSmsListener = new SmsCloneClickListener(this, phone);
       viewHolder.intSmsLayout.setOnClickListener(onSmsListener);

       // verify phone number
       String n = phone.number;
       // The key is "int" followed by PhoneNumbers.toDialable of the number; if that returns
       // "15550100", the key is "int15550100". A hit shows the call rate formatted with its
       // currency symbol.
       if (ratesChecked && numberRates.containsKey(StrUtil.newBuilder("int").append(PhoneNumbers.toDialable(n)).toString())){
           viewHolder.callRateText.setText(CurrencyFormat.formatWithSymbol(numberRates.get(StrUtil.newBuilder("int").append(PhoneNumbers.toDialable(n)).toString()).rate));
           viewHolder.callRateText.setVisibility(View.VISIBLE);
           viewHolder.callRateText.invalidate();

       }else{
           //do not show any rate now, it will be checked
           viewHolder.callRateText.setVisibility(View.GONE);
       }
       // The same lookup drives the SMS side and reads smsRate. Only a hit hides both progress
       // bars.
       if (ratesChecked && numberRates.containsKey(StrUtil.newBuilder("int").append(PhoneNumbers.toDialable(n)).toString())) {
           viewHolder.smsRateText.setText(CurrencyFormat.formatWithSymbol(numberRates.get(StrUtil.newBuilder("int").append(PhoneNumbers.toDialable(n)).toString()).smsRate));
           viewHolder.smsRateText.setVisibility(View.VISIBLE);
           viewHolder.callProgress.setVisibility(View.GONE);
           viewHolder.smsProgress.setVisibility(View.GONE);
       } else {
           //show progressbar displaying checking of number in progress
           viewHolder.callProgress.setVisibility(View.VISIBLE);
           viewHolder.smsProgress.setVisibility(View.VISIBLE);
           //and texViews set to invisible
           viewHolder.callRateText.setVisibility(View.GONE);
           viewHolder.smsRateText.setVisibility(View.GONE);
           // This is set before the request. A later bind that still finds no rate shows progress
           // and requests again.
           ratesChecked = true;
           final String numberToVerify=StrUtil.newBuilder("int").append(PhoneNumbers.toDialable(n)).toString();
           if (!TextUtils.isEmpty(numberToVerify)) {

               try {

                   // Credentials come from the current account cast to AppSettings. Any exception,
                   // including a failed cast, is logged and the row keeps its progress bars.
                   final SettingsMarker account = VippieApplication.getAccount();
                   AppSettings settings = ((AppSettings) account);
                   rateChecker.checkRate(activity, settings.getUsername(), settings.getPassword(), numberToVerify);

               } catch (Exception ex) {
                   Log.e("NumberListAdapter", "", ex);
               }
           }
       }

       viewHolder.numberText.setText(phone.number);

       boolean showNormalPhone = phone.paid;
       if (!showNormalPhone) {
           String eNumber = phone.getNormalizedNumber();
           // The number row shows for paid numbers, or for normalized numbers made only of
           // digits, * # + ( ), space and hyphen. For example, "+1 (555) 010-0000" passes and
           // "user@host" does not. An empty string also matches.
           showNormalPhone = eNumber.matches("[0-9*#+() -]*");
       }

       // On a found-user screen the number section also needs a phone number, so an email-only
       // user gets no call or SMS area.
       if (foundUser != null) {
           showNormalPhone = showNormalPhone && !TextUtils.isEmpty(foundUser.phoneNumber);
       }

       setVisible(showNormalPhone, viewHolder.intRowLayout);
   }

   /**
    * Holds the child views of one row, kept in the row's tag so a reused row skips findViewById.
    */
   public class ViewHolder {

       public TextView typeLabel;

       public TextView numberText;

       // vippie free rows
       public LinearLayout freeRow;

       public ImageView freeCallButton;
       public ImageView freeVideoButton;
       public ImageView freeSmsButton;
       public ImageView inviteButton;

       // invite layout
       public LinearLayout inviteLayout;

       // number layout
       public LinearLayout intRowLayout;
       public RelativeLayout intCallLayout;
       public RelativeLayout intSmsLayout;

       public ProgressBar callProgress;
       public ProgressBar smsProgress;
       public TextView callRateText;
       public TextView smsRateText;

       public LinearLayout shareLayout;

   }

   /**
    * Set by the constructor; the click listeners reach it through the adapter to start screens.
    */
   public Activity activity;
   /**
    * Read by position in getItem and getView with no bounds check beyond the array's own.
    */
   public Phone[] phones;
}
