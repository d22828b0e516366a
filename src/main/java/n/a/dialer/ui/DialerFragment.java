/*
 * Dialpad screen: it takes digits from a Dialpad widget, keeps a country spinner in step with the
 * number, shows the account balance on a button and places calls. Dialpad events, balance changes
 * and balance refresh requests all reach the views as messages to uiHandler. Typing triggers
 * updateCountryFromNumber, which picks a spinner entry with its listener detached. A user's
 * spinner pick triggers changeCountry, which rewrites the number with that entry's dial code.
 * selectedCountryPosition, noCountrySelected and spinnerReady are the state shared by these paths.
 * The views are bound only in onCreateView, so the handler cases and the lifecycle methods rely on
 * it having run first.
 */
package n.a.dialer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.concurrent.CopyOnWriteArrayList;

import app.contact.info.actions.ContactImporter;
import app.sip.core.PhoneNumbers;
import app.registration.country.CountrySpinnerAdapter;
import app.registration.country.PhoneNumberHelper;
import app.core.features.AppComponent;
import app.balance.Balance;
import app.balance.CurrencyFormat;
import app.balance.bonus.BonusItem;
import app.rates.RateChecker.RateInfo;
import app.settings.callbacks.AppSettings;
import app.util.StrUtil;
import lib.voip.log.AppLog;
import sip.base.AbstractSipManager;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * Class taking care of dialer steps and processing dialer input
 */
public class DialerFragment extends DialerBaseFragment {
	/**
	 * Message ids for uiHandler. CLIENT_STATUS_UPDATED and SET_NUMBER carry a String in obj (the
	 * balance text and the number); the others carry nothing.
	 */
	private static final int MESSAGE_CLIENT_STATUS_UPDATED = 5;
	private static final int MESSAGE_NUMBER_ENTERED = 7;
	private static final int MESSAGE_NUMBER_DELETED = 9;
	private static final int MESSAGE_UPDATE_BALANCE = 10;
	private static final int MESSAGE_SET_NUMBER = 11;

	public NoticeDialog noticeDialog;
	public Activity hostActivity;
	public ContactImporter contactPicker;
	public ImageView addContactIcon;
	public Spinner countrySpinner;
	public Button balanceButton;
    public Dialpad dialpad;
    public CountryAdapter countryAdapter;
    public IBalanceHandler balanceHandler;
    /**
     * Timestamp in System.currentTimeMillis units. onRateReceived delays each queued notice until
     * 2500 ms after this time.
     */
    public long lastNoticeTime;
    public IBalanceHandler.BalanceListener balanceListener = new IBalanceHandler.BalanceListener()
    {
        @Override
        public void onBalanceChanged(Balance balance) {
            // Passed on through uiHandler instead of setting the button here, so the text is
            // applied inside handleMessage.
            uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_CLIENT_STATUS_UPDATED, balance.balanceText));
        }

        @Override
        public void onBalanceLoaded(CopyOnWriteArrayList<BonusItem> bonuses) {

        }
    };

	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_CLIENT_STATUS_UPDATED :
					String balanceText = (String) msg.obj;
					// The message can arrive after the fragment has left its activity, when
					// getActivity and getString could not be used, so it is dropped then.
					if (DialerFragment.this.isAdded()) {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

						String accountState = getString(R.string.msg_account_state);
						Object balance = new SpannableString(balanceText);
						// Above 120 dpi the text becomes the account-state label, a colon, a
						// newline and the balance, with a colour span from the newline to the end.
						// For example, a label of length 7 and balance "5.00" give a string of
						// length 13, coloured from index 8. At 120 dpi or lower only the bare
						// balance is shown.
						if (metrics.densityDpi > 120) {
							balance = new SpannableString(StrUtil.concat3(
									accountState,
									":\n",
									 balanceText));
							((SpannableString) balance).setSpan(
									new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)),
									accountState.length() + 1, ((SpannableString) balance).length(), 0);

							// At exactly 160 dpi the label and colon (indices 0 to 8 in that
							// example) shrink to 70%. Any other density above 120 enlarges the
							// balance part to 120% instead.
							if (metrics.densityDpi == 160) {
								((SpannableString) balance).setSpan(new RelativeSizeSpan(0.7f), 0,
										accountState.length() + 1, 0);
							} else {
								((SpannableString) balance).setSpan(new RelativeSizeSpan(1.2f),
										accountState.length() + 1, ((SpannableString) balance).length(), 0);
							}
						}

						// In the low-density branch, balance is still the SpannableString made
						// from the bare text, so this cast holds on both paths.
						balanceButton.setText(((SpannableString) balance), TextView.BufferType.SPANNABLE);
					}
					break;

				case MESSAGE_NUMBER_ENTERED :
					addContactIcon.setVisibility(View.VISIBLE);
					// Typing and deleting both re-derive the country. The add-contact icon stays
					// visible only while the number is non-empty.
					updateCountryFromNumber(DialerFragment.this);
					break;

				case MESSAGE_NUMBER_DELETED :
					addContactIcon.setVisibility(View.INVISIBLE);
					updateCountryFromNumber(DialerFragment.this);
					break;

				case MESSAGE_UPDATE_BALANCE :
					// Looks the balance handler up from the component holder each time instead of
					// reading the field, which onDestroy sets to null.
					IBalanceHandler clientStatusMonitor = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
					if (clientStatusMonitor != null)
					{
						clientStatusMonitor.handleAction(DialerFragment.this.getActivity(), IBalanceHandler.OnAction.REFRESH);
					}
					break;

				case MESSAGE_SET_NUMBER :
					String number = (String) msg.obj;
					dialpad.setNumber(number);
					break;
			}
		}
	};

	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.more_dialpad);
	}

	public class CountryAdapter extends CountrySpinnerAdapter {

		public CountryAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount()
		{
			// The count is the length of the inherited countryNames array.
			return countryNames.length;
		}

		@Override
		public Object getItem(int position)
		{
			return super.getItem(position);
		}

		/**
		 * Reuses convertView when one is given and inflates the dialpad row layout only when none
		 * is. The flag is reloaded for every position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.registration_spinner_item_dialpad, null);
			}
			loadFlag(convertView, (String)super.getItem(position));
			return convertView;
		}

	}

	public class DialpadListener implements Dialpad.DialpadListener
	{
		@Override
		public void onKeyPressed(int buttonId)
		{
			switch (buttonId)
			{
				// Only the call button is acted on; every other key id falls through.
				case R.id.dialpad_btn_dialer_call:
				{
					callFromDialpad();
				}
				break;
			}
		}

		@Override
		public void onDialpadCleared()
		{
		}

		@Override
		public void onDialpadHidden() {
		}

		@Override
		public void onNumberUpdated(String number, int length) {
			// Show new contact option
			if (number.length() > 0) {
				// Sent through the handler so the icon change and the country lookup run in
				// handleMessage rather than inside the dialpad callback.
				uiHandler.sendEmptyMessage(MESSAGE_NUMBER_ENTERED);
			} else {
				uiHandler.sendEmptyMessage(MESSAGE_NUMBER_DELETED);
			}
		}

		@Override
		public void onRateReceived(RateInfo rateInfo) {
			// Queue a rate notice for the dialed number while the notice dialog is showing
			if (noticeDialog != null) {
				String dialpadRateText = String.format(getString(R.string.dialer_msg_number_non_vippie),
						getString(org.webrtc.R.string.app_name),
						CurrencyFormat.formatWithSymbol(rateInfo.rate));
				String noticeMessage = String.format(dialpadRateText);
				Message msg = new Message();
				msg.what = 2;
				msg.obj = noticeMessage;
				// The notice is queued only while the dialog is showing; otherwise the rate is
				// dropped.
				if (noticeDialog != null && noticeDialog.isShowing()) {
					// Delay = 2500 ms minus the time since lastNoticeTime, floored at 0. If the
					// last notice was 1000 ms ago, this one is sent in 1500 ms; after 3000 ms it
					// is sent at once.
					long delta = System.currentTimeMillis() - lastNoticeTime;
					long noticeeDelay = 2500L - delta;
					if (noticeeDelay <= 0) {
						noticeeDelay = 0;
					}
					noticeDialog.messageHandler.sendMessageDelayed(msg, noticeeDelay);
				}
			}
		}
	}

    public AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
        {
            AppLog.Logger.error(StrUtil.concatInt("DialerFragment: on spiner item", position));

            // The first callback only sets spinnerReady. Later callbacks store the position and
            // rewrite the dialed number with the new country's code.
            if (spinnerReady){
                selectedCountryPosition = position;
                changeCountry(getDialedNumber(), position);
            }
            else
            {
                spinnerReady = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {
            // Position 0 is the value changeCountry treats as no country, giving an empty dial
            // code.
            selectedCountryPosition = 0;
        }
    };

    public final String getDialedNumber()
    {
        return dialpad.getNumber();
    }

    /**
     * noCountrySelected comes from the position argument, but the dial code is read from
     * selectedCountryPosition. The only caller sets that field to position first.
     */
    private void changeCountry(String number, int position) {
        AppLog.Logger.debug("DialerFragment changeCountry number " + number + " position " + position);

        noCountrySelected = (position == 0);

        String dialCode = "";
        if (selectedCountryPosition != 0)
        {
            String selected = countryAdapter.getItem(selectedCountryPosition).toString();
            // The dial code is the text between "(+" and the next ")" in the item's label; for
            // example "Poland (+48)" gives "48".
            int startIndex = selected.indexOf("(+") + 2;
            int endIndex = selected.indexOf(")", startIndex);
            dialCode = selected.substring(startIndex, endIndex);
        }

        // The number is rewritten only when it is non-empty and its E.164 form has at least 5
        // characters. Shorter input goes to the else branch.
        String phoneUriE164 = PhoneNumbers.buildE164(number, "", "");
        if (!number.isEmpty() && phoneUriE164.length() >= 5) {
            String countryCodeDialpad = PhoneNumbers.getCountryCode(number);
            AppLog.Logger.debug("DialerFragment countryCodeDialpad " + countryCodeDialpad);
            // When the typed number already carries a country code, its national number is kept
            // behind the number's own international prefix and the new dial code, swapping the
            // country. If parsing throws, phoneUri stays the "+"-prefixed E.164 text.
            if (countryCodeDialpad != null) {
                String numberInternationalPrefix = PhoneNumbers.getInternationalPrefix(number);
                String phoneUri = PhoneNumbers.buildE164(number, "", "+");
                try {
                    long nationalNumber = PhoneNumbers.phoneUtil.parse(phoneUri, "").getNationalNumber();
                    AppLog.Logger.debug("PhoneNumberVippie nationalNUmber " + nationalNumber);
                    phoneUri = nationalNumber + "";
                } catch (Exception err) {
                }

                if (!noCountrySelected)
                    number = StrUtil.concat3(numberInternationalPrefix, dialCode, phoneUri);
                else
                    number = StrUtil.concat2(dialCode, phoneUri);
            } else {
                // Without a detectable country code, the raw number is just prefixed with "+" and
                // the dial code.
                if (!noCountrySelected)
                    number = StrUtil.concat3("+", dialCode, number);
            }

            dialpad.setNumber(number);
        }
        else
        {
            // With a country selected, short or empty input is replaced by "+" and the dial code
            // alone, e.g. "+48". With no country, it is written back unchanged.
            if (!noCountrySelected)
                number = StrUtil.concat2("+", dialCode);

            dialpad.setNumber(number);
        }
    }

	/**
	 * Set by changeCountry when spinner position 0 is picked. When true, callFromDialpad takes its
	 * own routing path and updateCountryFromNumber detects nothing.
	 */
	public boolean noCountrySelected = false;
    public int selectedCountryPosition = 0;
    /**
     * False until the spinner's first selection callback has arrived.
     */
    public boolean spinnerReady = false;

    /**
     * Walks the adapter items in order and stops at the first one StrUtil.containsJoined matches
     * with the code in brackets. An empty code or no match selects position 0. The field is set
     * before setSelection so it agrees with the spinner.
     */
    public void selectCountry(String countryCode, boolean animate) {
		int countryPosition = 0;
		if (!countryCode.equals("")) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				String isoCountry = countryAdapter.getItem(i).toString();
		        if (StrUtil.containsJoined(countryCode, StrUtil.newBuilder("["), "]", isoCountry)) {
		        	countryPosition = i;
		        	break;
		        }
		    }
		}
		selectedCountryPosition = countryPosition;
		countrySpinner.setSelection(countryPosition, animate);
	}

	/**
	 * The spinner listener is detached first, so the setSelection calls below cannot reach
	 * changeCountry and rewrite the number being read. It is attached again at the end.
	 */
	public static void updateCountryFromNumber(DialerFragment dialerActivity) {

        String countryCode = null;
        dialerActivity.countrySpinner.setOnItemSelectedListener(null);

        String number = dialerActivity.getDialedNumber();

        // With no country chosen, nothing is detected; the method only reattaches the listener.
        if (!dialerActivity.noCountrySelected) {
            // A number with an international prefix is built into E.164 form using the user's
            // country code, then parsed with "00" appended to find its region.
            if (!number.isEmpty() && !PhoneNumbers.getInternationalPrefix(number).isEmpty()) {
                AppSettings settings = (AppSettings) VippieApplication.getAccount();
                String userCountryCode = settings.getCountryCode();
                String phoneUri = PhoneNumbers.buildE164(number, userCountryCode, "+");
                try {
                    Phonenumber.PhoneNumber phoneNumber = PhoneNumbers.phoneUtil.parse(phoneUri + "00", "");
                    countryCode = PhoneNumbers.phoneUtil.getRegionCodeForNumber(phoneNumber);
                    AppLog.Logger.debug("PhoneNumberVippie countryCode " + phoneNumber.toString() + " iso " + countryCode);

                    // A null region falls back to the main region for the parsed country code. If
                    // parsing throws, countryCode stays null and the spinner is hidden.
                    if (countryCode == null) {
                        countryCode = PhoneNumbers.phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
                        AppLog.Logger.debug("PhoneNumberVippie iso from CountryCode" + countryCode);
                    }

                } catch (Exception err) {
                }

                AppLog.Logger.debug(StrUtil.builderOf(
                        "DialerFragment changeNumber ", number,
                        " userCountryCode: ", userCountryCode,
                        " iso: ").append(countryCode)
                        .append(" CountryCode ").append(PhoneNumbers.getCountryCode(number)).toString());

                if (countryCode != null) {
                    dialerActivity.countrySpinner.setVisibility(View.VISIBLE);
                    dialerActivity.selectCountry(countryCode, true);
                } else {
                    dialerActivity.countrySpinner.setVisibility(View.INVISIBLE);
                }
            } else {
                // For an empty number or one with no international prefix, the stored ISO country
                // is selected. A missing store entry is caught and treated as empty.
                dialerActivity.countrySpinner.setVisibility(View.VISIBLE);
                AppSettings settings = (AppSettings) VippieApplication.getAccount();
                try {
                    countryCode = settings.store.values.get("settings_key_country_iso").value;
                } catch (Exception err) {
                    countryCode = "";
                }

                // Without a stored ISO code, the user's calling code is searched for as "(+code)"
                // in the item labels. No match leaves -1, which is passed to both the field and
                // setSelection.
                if (countryCode.isEmpty()) {
                    countryCode = AppSettings.getInstance().getCountryCode();
                    // -1 when no country matches the user's calling code
                    int countryPosition = -1;
                    if (!countryCode.equals("")) {
                        for (int i = 0; i < dialerActivity.countryAdapter.getCount(); i++) {
                            String isoCountry = dialerActivity.countryAdapter.getItem(i).toString();
                            String code = "(+" + countryCode + ")";
                            if (isoCountry.contains(code)) {
                                countryPosition = i;
                                break;
                            }
                        }
                    }
                    dialerActivity.selectedCountryPosition = countryPosition;
                    dialerActivity.countrySpinner.setSelection(countryPosition, true);
                } else {
                    dialerActivity.selectCountry(countryCode, true);
                }
            }
        }

        // Reattached only after every selection change above is done.
        dialerActivity.countrySpinner.setOnItemSelectedListener(dialerActivity.countrySelectedListener);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null until the add-contact icon has been tapped, so earlier results reach only the
		// superclass.
		if (contactPicker != null) {
			contactPicker.handleResult(this, requestCode, resultCode, data);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load layout
        View view = inflater.inflate(R.layout.dialer, container, false);
        hostActivity = getActivity();
        // NoticeDialog receives this fragment wrapped in a DialerFragmentRef as its callback.
        noticeDialog = new NoticeDialog(hostActivity, new DialerFragmentRef(this));

		// Dialpad
		dialpad = view.findViewById(R.id.dialer_dialpad);
		dialpad.setListener(dialpadListener);
		addContactIcon = view.findViewById(R.id.add_contact_icon);
		countrySpinner = view.findViewById(R.id.country_spinner);
		countryAdapter = new CountryAdapter(hostActivity);
		countrySpinner.setAdapter(countryAdapter);
		balanceButton = view.findViewById(R.id.dialpad_btn_balance);
		balanceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DialerFragment.this.getActivity(), AccountFragmentActivity.class);
				startActivity(intent);
			}
		});

		addContactIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String number = getDialedNumber();
                ContactImporter contactPicker = new ContactImporter(null);
                contactPicker.phone = number;
                contactPicker.name = null;
                // Request code 11. The importer is kept in a field so onActivityResult can hand it
                // the result.
                startActivityForResult(contactPicker.createAddIntent(), 11);
                DialerFragment.this.contactPicker = contactPicker;
            }

		});
		countrySpinner.setOnItemSelectedListener(countrySelectedListener);

		//set number from intent
		if (getActivity().getIntent().getData() != null) {
			String data = Uri.decode(getActivity().getIntent().getData().toString());
			data = data.replace("tel:", "");
			dialpad.setNumber(data);
		}
		else
		{
			dialpad.setNumber("");
		}
		return view;
	}

	/**
	 * A field initialiser, so the listener already exists when onCreateView passes it to the
	 * dialpad.
	 */
	public DialpadListener dialpadListener = new DialpadListener();

	void callFromDialpad()
	{
        AppLog.Logger.debug("DialerActivity: callFromDialpad: getSipForNumber: " + dialpad.lookupStatus(getDialedNumber()));

		if (dialpad != null)
		{
			String number = getDialedNumber();
			AppSettings settings = (AppSettings) VippieApplication.getAccount();


			// Pressing call on an empty dialpad refills it with the last stored number instead of
			// dialing.
			if (TextUtils.isEmpty(number))
			{
				dialpad.setNumber(settings.store.values.get("settings_key_last_number_from_dialpad").value);
			}
			else
			{
				// The store is saved only when setString returns true.
				if (settings.store.setString("settings_key_last_number_from_dialpad", number))
				{
					settings.store.save();
				}

				// Only with no country selected does the call go through the native-number,
				// call-through and SipUri checks. Otherwise it goes to placeCall.
				if (noCountrySelected)
				{
					String dialedNumber = getDialedNumber();

					// Numbers NativeNumbers recognises are handed to VippieApplication.nativeCall
					// instead of the SIP path.
					if (NativeNumbers.isNativeNumber(dialedNumber)) {

						VippieApplication.nativeCall(getActivity(), dialedNumber);

					} else {

                        AppLog.Logger.debug(StrUtil.newBuilder("Call thru state: ").append(AppSettings.getInstance().isCallThroughActive()).toString());
                        // A SIP call starts only when calls are not blocked and call-through is
                        // off; otherwise nothing is dialed here.
                        if (!callsBlocked && !AppSettings.getInstance().isCallThroughActive()) {

                            if (PhoneNumberHelper.isPossibleNumber(dialedNumber))
                                dialedNumber = StrUtil.concat2(dialedNumber, "");

                            // Numbers without "+" or "00" are built with SipUri(number, true). Its
                            // cached formattedUri is rebuilt when it is null or its isPhone flag
                            // differs. Numbers starting with "+" or "00" use toFormattedUri.
                            if (!dialedNumber.startsWith("+") && !dialedNumber.startsWith("00")) {
                                SipUri from = new SipUri(number, true);
                                from.isPhone = true;
                                // Rebuild the cached formatted URI when missing or out of date
                                SipUri formatted = from.formattedUri;
                                if (formatted == null || formatted.isPhone != from.isPhone) {
                                    from.formattedUri = new SipFormattedUri(from.toUriString());
                                }
                                CallActivity.startCall(getActivity(), from.formattedUri, null);


                            } else {
                                SipUri to = new SipUri(dialedNumber, null, null, null);
                                to.isPhone = true;
                                CallActivity.startCall(getActivity(), to.toFormattedUri(), null);
                            }
                        }
                        else
                        {
                            AppSettings.getInstance().isCallThroughActive();
                        }
					}
				}
				else
				{
					String tmp = "+" + number;
					// placeCall gets the displayed number and the dialpad's non-formatted number.
					placeCall(noCountrySelected ? tmp : number, dialpad.getNonFormattedNumber());
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        // The listener is removed and the field cleared, so the balance handler no longer refers
        // to this fragment.
        if (balanceHandler != null) {
            balanceHandler.removeListener(balanceListener);
            balanceHandler = null;
        }
        super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
        // Vibration, sounds and input are switched off while paused. onResume restores the first
        // two from settings.
        dialpad.setVibration(false);
        dialpad.setSounds(false);
        dialpad.setPaused(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppSettings settings = (AppSettings) VippieApplication.getAccount();

		dialpad.setVibration(settings.isVibrationEnabled());
		dialpad.setSounds(settings.isSoundEnabled());
		dialpad.setPaused(false);

        // On resume the handler receives ON_REGISTRATION and the listener is added again
        // (onViewCreated adds it too). The current balance is shown at once and a refresh is then
        // requested.
        if (balanceHandler != null)
        {
            balanceHandler.handleAction(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION, "");
        }
        if (balanceHandler != null)
        {
            balanceHandler.addListener(balanceListener);

            Balance currentBalance = balanceHandler.getBalance();
            if (currentBalance != null)
            {
                uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_CLIENT_STATUS_UPDATED, currentBalance.balanceText));
            }
        }

        uiHandler.sendEmptyMessage(MESSAGE_UPDATE_BALANCE);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        final boolean isRegistering = ((AbstractSipManager) sipManager).registering;

        /*balance*/
        balanceHandler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;

		if (balanceHandler != null)
		{
            balanceHandler.addListener(balanceListener);

            Balance currentBalance = balanceHandler.getBalance();
            if (currentBalance != null)
            {
                uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_CLIENT_STATUS_UPDATED, currentBalance.balanceText));
            }
		}

		uiHandler.sendEmptyMessage(MESSAGE_UPDATE_BALANCE);
	}
}
