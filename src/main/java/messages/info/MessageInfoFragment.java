/*
 * Shows when a one-to-one message was delivered and read. onCreateView binds the two date views,
 * then sends a MessageInfoRequest through MessageInfoResponseHandler; the request posts the
 * message id and read status to the history endpoint, the reply is parsed into
 * MessageInfoResponse, and the handler writes the dates into the views kept in this fragment's
 * fields.
 */
package messages.info;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.callutil.DateFormatter;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class MessageInfoFragment extends Fragment {

    public TextView deliveredDateView;
    public TextView readDateView;

    /**
     * HTTP action for the message info call: a form-encoded POST with Basic authentication taken
     * from the account settings.
     */
    public class MessageInfoRequest implements IHttpAction {

        public final String messageId;
        public final String readStatus;

        public MessageInfoRequest(final String messageId, final String status) {
            this.messageId = messageId;
            this.readStatus = status;
        }

        /**
         * The mid and rs keys carry the message id and read status strings given to the
         * constructor.
         */
        public final JSONObject buildRequestJson() throws JSONException {

            final JSONObject json = new JSONObject();
            json.put("mid", this.messageId);
            json.put("rs", this.readStatus);
            return json;
        }

        @Override
        public HttpActionResponse getActionResponse(final String response,
                final Map<String, String> headers) {
            // A JSON reply becomes an OK response carrying MessageInfoResponse; otherwise the
            // reply text is read as a failure code, with 999 used when it is not a number, so "17"
            // gives FAIL 17 while plain text gives FAIL 999.
            try {
                return new HttpActionResponse(HttpActionResponse.Status.OK,
                        new MessageInfoResponse(new JSONObject(response)));
            } catch (final ParseException | JSONException e) {
                try {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL,
                            Integer.parseInt(response));
                } catch (final NumberFormatException ie) {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
                }
            }
        }

        @Override
        public Map<String, String> getHeaders(final Context context) {
            final Map<String, String> headers = new HashMap<String, String>();
            final SettingsMarker account = VippieApplication.getAccount();
            final String userName = ((AppSettings) account).getUserName();
            final String password = ((AppSettings) account).getPassword();
            // The header is Basic followed by base64 of user:password with no line breaks;
            // getBytes uses the platform default charset.
            final String authString = String.format("%s:%s", userName, password);
            final String encoded = "Basic " + Base64.encodeToString((authString).getBytes(),
                    Base64.NO_WRAP);
            headers.put("Authorization", encoded);
            return headers;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return IHttpAction.HttpMethod.POST;
        }

        @Override
        public HttpEntity getRequestBody() {
            try {
                final List extraHeaders = new ArrayList(2);
                // The form has two fields: cm set to getMessageInfo, and pm holding the request
                // JSON as text.
                extraHeaders.add(new BasicNameValuePair("cm", "getMessageInfo"));
                extraHeaders.add(new BasicNameValuePair("pm", buildRequestJson().toString()));
                final String requestLog = "request body:" + extraHeaders;
                return new UrlEncodedFormEntity(extraHeaders, "UTF-8");
            } catch (final UnsupportedEncodingException | JSONException e) {
                // On an encoding or JSON failure this returns null instead of throwing.
                return null;
            }
        }

        @Override
        public String getUrl() {
            return VippieApplication.getDataManager().getUrl("/history");
        }
    }

    /**
     * Holds the sent, confirmed and read times taken from the st, cf and rd keys; a missing key
     * gives an empty string and so a null date.
     */
    public class MessageInfoResponse {

        public final Date readDate;
        public final Date confirmedDate;
        public final Date sentDate;

        public MessageInfoResponse(final JSONObject json) throws ParseException {
            this.sentDate = parseDate(json.optString("st"));
            this.confirmedDate = parseDate(json.optString("cf"));
            this.readDate = parseDate(json.optString("rd"));
        }

        public final Date parseDate(final String val) throws ParseException {
            if (!TextUtils.isEmpty(val)) {
                // Only the first T is turned into a space before DateFormatter.parse, and a parse
                // failure propagates as ParseException.
                return DateFormatter.parse(val.replaceFirst("T", " "));
            }
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("MessageInfoResponse{");
            sb.append("sent=")
                    .append(this.sentDate);
            sb.append(", confirmed=")
                    .append(this.confirmedDate);
            sb.append(", read=")
                    .append(this.readDate);
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.message_info_data, container, false);
        final Bundle b = getArguments();
        final EventData event = (EventData) b.getParcelable("msg");
        // The views are kept in fields because MessageInfoResponseHandler writes into them when
        // the reply arrives.
        this.deliveredDateView = ((TextView) view.findViewById(R.id.messages_info_delivered_date));
        this.readDateView = ((TextView) view.findViewById(R.id.messages_info_read_date));
        // The read status is sent in its string form.
        final IHttpAction action = new MessageInfoRequest(event.messageId, String.valueOf(event.readStatus));
        final HttpActionTask task = new MessageInfoResponseHandler(this, getContext());
        // The task starts from onCreateView, so a request is sent each time the view is created.
        task.execute(new IHttpAction[]{action});
        return view;
    }
}
