package app.core.features.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.core.GroupChatEventListener;
import app.core.net.HttpClient2;
import common.http.HttpRequestSender;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * Logs the web app in with this device's account: the web page shows a QR code holding a one-time
 * token, the user scans it (with a barcode scanner app, through its SCAN intent) or types the code
 * printed under it, and the token goes to "/qrl.ashx" with the account's credentials (HttpClient2).
 * "200" means the web page is now signed in.
 */
public class QrLoginFragment extends Fragment implements GroupChatEventListener {

    /** The public intent of the ZXing barcode scanner app; it answers with the text in SCAN_RESULT. */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final int REQUEST_SCAN = 41;

    public EditText codeField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qr_login_fragment, container, false);
        codeField = view.findViewById(R.id.qr_login_code);
        view.findViewById(R.id.qr_login_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        view.findViewById(R.id.qr_login_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(codeField.getText().toString());
            }
        });
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.qr_login_title);
    }

    public void startScan() {
        Intent intent = new Intent(SCAN_ACTION);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            // No scanner on this device: the code under the QR image can still be typed.
            Toast.makeText(getActivity(), R.string.qr_login_no_scanner, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            String token = data.getStringExtra("SCAN_RESULT");
            codeField.setText(token);
            submit(token);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the token off the UI thread; the answer comes back on the UI thread.
     */
    public void submit(String token) {
        final String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty()) {
            codeField.setError(getString(R.string.qr_login_code_missing));
            return;
        }
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = send(context, trimmed);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onAnswer(answer);
                        }
                    });
                }
            }
        }, "qr-login").start();
    }

    /**
     * Blocking: the server's answer, or "" when it could not be reached.
     */
    public static String send(Context context, String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("t", token));
        params.add(new BasicNameValuePair("udid", HttpRequestSender.getDeviceId(context)));
        try {
            String body = new HttpClient2().post(params, null,
                    VippieApplication.getDataManager().buildUrl("/qrl.ashx"), null).body;
            return body == null ? "" : body.trim();
        } catch (Exception e) {
            AppLog.Logger.error("QrLoginFragment: web login failed", e);
            return "";
        }
    }

    public void onAnswer(String answer) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if ("200".equals(answer)) {
            Toast.makeText(activity, R.string.qr_login_done, Toast.LENGTH_LONG).show();
            activity.finish();
        } else if ("404".equals(answer)) {
            codeField.setError(getString(R.string.qr_login_code_unknown));
        } else {
            Toast.makeText(activity, R.string.registration_problem_with_internet_connection, Toast.LENGTH_LONG).show();
        }
    }
}
