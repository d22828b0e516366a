/*
 * Asks the contacts endpoint for the changes to one client's phone book and turns the reply into a
 * list of ADD and DEL phone deltas. Through the IHttpAction methods it describes a POST to
 * contacts.ashx, with a fixed Basic authorization header and a form body naming the account and
 * the client. getActionResponse turns the reply text into a result and calls parseDeltas for any
 * body longer than three characters.
 */
package app.contacts.upload;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.callbacks.AppSettings;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ContactDeltaHttpAction implements IHttpAction{
    /**
     * Sent as the cl form field; the constructor sets it.
     */
    public String clientId;

    public ContactDeltaHttpAction(String clientId) {
        this.clientId = clientId;
    }

    @Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getDataManager().buildUrl("/contacts.ashx");
	}

    /**
     * Collects every ADD delta from the reply's "add" object, then every DEL delta from its "del"
     * object, so ADD entries always come first. A missing key, or one whose value is not a JSON
     * object, adds nothing. A body that is not a JSON object at all throws JSONException to the
     * caller.
     */
    public final List<PhoneBookContact.PhoneDelta> parseDeltas(String responseString) throws JSONException {
        List<PhoneBookContact.PhoneDelta> deltas = new ArrayList<PhoneBookContact.PhoneDelta>();

        JSONObject json = new JSONObject(responseString);
        JSONObject addJson = json.optJSONObject("add");
        if (addJson != null) {
            deltas.addAll(PhoneBookContact.parsePhoneDeltas(PhoneBookContact.PhoneDelta.Type.ADD, addJson));
        }

        json = new JSONObject(responseString);
        JSONObject delJson = json.optJSONObject("del");
        if (delJson != null) {
            deltas.addAll(PhoneBookContact.parsePhoneDeltas(PhoneBookContact.PhoneDelta.Type.DEL, delJson));
        }

        return deltas;
    }

    @Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> responseHeaders) {
        // Branches on length alone, so response must not be null. A body over three characters is
        // parsed as deltas. "{}" is the no-change reply and gives OK with an empty list. Anything
        // else of up to three characters is read as a numeric status: "403" gives FAIL 403 and
        // "ab" gives FAIL 999.
        if (response.length() > 3) {
            try {
                return new HttpActionResponse(HttpActionResponse.Status.OK, parseDeltas(response));
            } catch (JSONException e) {
                Log.e("ContactUploadHttpAction", "", e);
            }
            // Reached only when a long body fails to parse as JSON; the failure is reported with
            // the fixed code 996.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, 996);
        } else if (response.equals("{}")){
            return new HttpActionResponse(HttpActionResponse.Status.OK, new ArrayList<PhoneBookContact.PhoneDelta>());
        } else {
            try {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
            } catch(NumberFormatException e) {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
    }

	@Override
	public Map<String, String> getHeaders(Context ctx) {
		final Map<String, String> headers = new HashMap<String, String>();
		final String userName = "and";
		final String password = "PASSWORD_PLACEHOLDER";
		// The header value is "Basic " followed by the Base64 of user:password. NO_WRAP keeps the
		// encoded text on one line, as a header value needs.
		headers.put("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(),Base64.NO_WRAP));
		return headers;
	}

	@Override
	public HttpEntity getRequestBody() {
		try {
			// The account is cast to AppSettings, so it must be of that type or a
			// ClassCastException escapes, since only the encoding error is caught here.
			final AppSettings account = (AppSettings) VippieApplication.getAccount();
			final List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			final String login = account.getLogin();
			params.add(new BasicNameValuePair("l", login));
			final String password = account.getPassword();
			params.add(new BasicNameValuePair("p", password));
			params.add(new BasicNameValuePair("cl", clientId));
			// The sm field carries the fixed value "check" here; ContactUploadHttpAction sends its
			// caller's sync mode in the same field.
			params.add(new BasicNameValuePair("sm", "check"));

            return new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// no body can be built; fall through and return none
		}
		return null;
	}
}
