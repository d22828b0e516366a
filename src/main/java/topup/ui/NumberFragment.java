/*
 * First step of the mobile top-up flow: the user types a phone number or picks one from contacts,
 * and proceed sends a lookup for it. A picked contact arrives through onActivityResult and is
 * written into the input field. On proceed the number is normalized, wrapped in a
 * MobileTopUp.Lookup JSON body stored in this fragment's EntityAction, and sent through
 * LookupCallback while a progress dialog shows. LookupCallback then fills the activity and moves
 * to AmountFragment.
 */
package topup.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import util.StringUtils;

import app.sip.core.PhoneNumbers;

import app.core.http.EntityAction;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import lib.voip.log.AppLog;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.IHttpAction;

public class NumberFragment extends TopUpFragment {

    public EntityAction request;
    public EditText numberInput;
    public Button proceedButton;
    public Button contactsButton;

    public NumberFragment() {
        // One EntityAction per fragment instance; each proceed replaces its entity, and getRequest
        // returns this same object.
        request = new EntityAction();
    }

    @Override
    public int getLayoutId() {
        return R.layout.select_number;
    }

    @Override
    public IHttpAction getRequest() {
        return request;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the one passed to startActivityForResult for the contact picker
        // below; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            SipUri destination = data.getExtras().getParcelable("extra_phone");
            if (destination != null) {
                // The picked SIP URI's user part is turned into a dialable string before it fills
                // the field.
                String dialable = PhoneNumbers.toDialable(destination.user);
                numberInput.setText(dialable);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), container,false);

        numberInput = (EditText) view.findViewById(R.id.sel_num_number);
        contactsButton = (Button) view.findViewById(R.id.sel_num_contacts);
        proceedButton = (Button) view.findViewById(R.id.sel_num_proceed);

        contactsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ContactPickerActivity.newIntent(getContext(), ContactsFilter.ALL, ContactPickMode.PICK_PHONE_NUMBER, false);
                startActivityForResult(intent, 2);
            }
        });

        proceedButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

                // Input that normalizes to an empty string shows a toast instead of sending
                // anything.
                String number = PhoneNumbers.normalizeNumber(numberInput.getText().toString(), "");
                if (!StringUtils.isEmpty(number)) {
                    // JSON-RPC lookup request for the entered number
                    try {
                        JSONObject json = new JSONObject();
                        JSONObject params = new JSONObject();
                        // For number "123456" the body is id 1, method "MobileTopUp.Lookup" and
                        // params {"number":"123456"}; unlike the balance transfer request it has
                        // no jsonrpc field.
                        json.put("id", 1);
                        json.put("method", "MobileTopUp.Lookup");
                        params.put("number", number);
                        json.put("params", params);
                        request.entity = new StringEntity(json.toString());
                    } catch (Exception e) {
                        AppLog.Logger.exception(e);
                    }
                    activity.progressDialog = new ProgressDialog(activity);
                    activity.progressDialog.setMessage(activity.getString(R.string.msg_loading));
                    activity.progressDialog.show();
                    // The action is taken from activity.fragment; when that is this fragment it is
                    // the EntityAction filled above, and LookupCallback's NumberFragment branch
                    // handles the reply.
                    IHttpAction action = activity.fragment.getRequest();
                    // The callback gets the activity twice, once as the holder of the flow's state
                    // and once as its Context.
                    new LookupCallback(activity, activity).execute(new IHttpAction[]{action});
                } else {
                    Toast.makeText(activity, activity.getText(R.string.sel_num_empty), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }
}
