/*
 * Credit-transfer screen. The user picks a buddy contact, and the reply to the send request is
 * reported back through a handler. Send stays disabled until onActivityResult resolves the picked
 * contact id to a dialable number. startContactPicker launches ContactPickerForTransfer, and the
 * click listeners attached in onCreate act on this activity. A reply string passes through
 * parseJson into a JSONObject, then postResult queues it as message 0 for the handler.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;

import util.StringUtils;

import app.core.BaseActivity;
import app.core.features.AppComponent;
import topup.ui.BackClickListener;
import topup.ui.SendClickListener;
import app.sip.core.PhoneNumbers;
import lib.voip.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class TransferActivity extends BaseActivity {
        /**
         * The first entry becomes the default amount in onCreate, so amount starts as "1".
         */
        public static final int[] amounts = {1, 5, 10};

        private static final int REQ_CONTACT_PICKER = 10001;

        public LinearLayout selectButton;

        public LinearLayout sendButton;

        public String contactNumber;

        public TextView contactText;

        public EditText amountEditText;

        public String amount;

        public boolean contactSelected = false;

        public ProgressDialog progressDialog;

        /**
         * Launches ContactPickerForTransfer with REQ_CONTACT_PICKER, so the result arrives in
         * onActivityResult below.
         */
        public static void startContactPicker(final TransferActivity fragment) {
            Intent activity = new Intent(fragment,
                    ContactPickerForTransfer.class);
            fragment.startActivityForResult(activity, REQ_CONTACT_PICKER);
        }

        /**
         * Created while the activity is constructed, so messages run on that thread's looper, and
         * the callback can touch views and show toasts.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(final android.os.Message msg) {
                if (msg.what == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    final JSONObject obj = (JSONObject) msg.obj;
                    // Success requires a non-null reply whose "result" is true. A missing or
                    // non-boolean "result" counts as failure.
                    if (obj != null && obj.optBoolean("result", false)) {
                        // The success text has the current amount appended, e.g. amount "5" gives
                        // the success string followed by 5.
                        Toast.makeText(
                                TransferActivity.this,
                                getString(R.string.transfer_balance_success) + amount,
                                Toast.LENGTH_LONG).show();
                        // Asks the shared balance handler, when one exists, to refresh before this
                        // screen closes.
                        IBalanceHandler bm = ((AppComponent) VippieApplication
                                .getComponentHolder()).balanceHandler;
                        if (bm != null) {
                            bm.handleAction(TransferActivity.this, IBalanceHandler.OnAction.REFRESH);
                        }
                        TransferActivity.this.finish();
                    } else {
                        String failure = getString(R.string.transfer_balance_failed);
                        // The failure string is used as a format with one argument: the reply's
                        // error "message" when "error" and "message" are both present, otherwise
                        // the unknown-reason text.
                        if (obj != null) {
                            failure = String.format(
                                    failure,
                                    obj.optJSONObject("error") != null ? obj.optJSONObject("error")
                                            .optString(
                                                    "message",
                                                    getString(R.string.transfer_balance_reason_unknown))
                                            : getString(R.string.transfer_balance_reason_unknown));
                        } else {
                            // With no reply object, which includes content that parseJson could
                            // not read, the generic transfer error text fills the format instead.
                            failure = String.format(failure,
                                    getString(R.string.transfer_error));
                        }
                        Toast.makeText(TransferActivity.this, failure, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        };

        /**
         * Returns null for null content or any parse error. The stack trace is printed instead of
         * thrown, so callers must handle null.
         */
        public static JSONObject parseJson(final TransferActivity transferFragment,
                final String content) {
            JSONObject root = null;
            if (content != null) {
                try {
                    root = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return root;
        }

        /**
         * Queues the reply as message 0, the only code the handler acts on, so the result is
         * handled on the handler's thread.
         */
        public static void postResult(final TransferActivity transferFragment,
                final JSONObject root) {
            android.os.Message msg = transferFragment.handler.obtainMessage(0, root);
            transferFragment.handler.sendMessage(msg);
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode,
                final Intent data) {
            switch (requestCode) {
            case REQ_CONTACT_PICKER:
                if (resultCode == RESULT_OK) {
                    // A missing extra gives 0.
                    final Long contactId = data.getLongExtra("contactId", 0);
                    final Contact contact = StringUtils.contactRepository.getContact(contactId);
                    // Only a contact with a SIP URI can be a target. Its user part becomes the
                    // number shown and stored.
                    if (contact.getSipUri() != null) {
                        contactText.setVisibility(View.VISIBLE);
                        contactNumber = contact.getSipUri().getUser();
                        // Converts the raw URI user part to its dialable form before it is shown
                        // and kept.
                        contactNumber = PhoneNumbers.toDialable(contactNumber);
                        contactText.setText(String.format(
                                getString(R.string.transfer_text_to), contactNumber));
                        contactSelected = true;
                        // The only place in this class that enables send, so a transfer needs a
                        // contact with a URI first.
                        sendButton.setEnabled(true);
                    } else {
                        contactText.setVisibility(View.GONE);
                        Logger.log("No uri in activity result!");
                    }
                }
                break;
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.credit_transfer);

            amount = String.valueOf(amounts[0]);

            this.selectButton = (LinearLayout) findViewById(R.id.transfer_select_btn);
            this.contactText = (TextView) findViewById(R.id.transfer_contact);
            this.amountEditText = (EditText) findViewById(R.id.transfer_amount_editText);
            this.sendButton = (LinearLayout) findViewById(R.id.transfer_send_btn);
            // Send starts disabled until a contact is chosen.
            this.sendButton.setEnabled(false);
            this.sendButton.setOnClickListener(new SendClickListener(this));
            this.selectButton.setOnClickListener(new BackClickListener(this));
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unlike the top-up screen, the dialog is dismissed on every pause, not only when
            // finishing.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public String getScreenTitle() {
            return getString(R.string.account_transfer);
        }
    }
