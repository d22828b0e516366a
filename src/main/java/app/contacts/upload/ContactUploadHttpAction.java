/*
 * Uploads a batch of phone-book contacts to the contacts endpoint as a form POST. getRequestBody
 * puts the output of buildContactsJson into the cl field, next to the account login, the password
 * and the sync mode. getActionResponse hands any reply longer than three characters back as raw
 * text and treats shorter replies as status codes. The headers carry the same fixed Basic
 * credentials as ContactDeltaHttpAction.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ContactUploadHttpAction implements IHttpAction{
    public static int batchSize = 7;
    /**
     * Sent unchanged as the sm form field.
     */
    public String syncMode;
    /**
     * May be null or empty; in either case the cl field is an empty JSON array.
     */
    public List<PhoneBookContact> contacts = null;


    public ContactUploadHttpAction(String syncMode, List<PhoneBookContact> contacts) {
        this.syncMode = syncMode;
        this.contacts = contacts;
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
     * Produces a JSON array with one object per contact, holding id, name, a numbers array and an
     * emails array. Each key of contact.phones lands in exactly one of the two arrays, so each
     * phone-book entry is sent once.
     */
    public final String buildContactsJson() {
        if (contacts == null || contacts.isEmpty()){
            return (new JSONArray()).toString();
        }
        try {
            JSONArray jsonA = new JSONArray();
            for (PhoneBookContact contact : contacts) {
                JSONObject jsonO = new JSONObject();
                jsonO.put("id", contact.contactId);
                jsonO.put("name", contact.displayName);

                JSONArray jsonPhones = new JSONArray();
                JSONArray jsonEmails = new JSONArray();


                for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.phones.entrySet()) {
                    PhoneBookContact.PhoneIds phoneIds = entry.getValue();
                    // A key counts as a phone number only when its foreign id is set (above -1),
                    // it is all digits, and it has 8 to 14 digits. At most 14 digits keeps
                    // Long.parseLong within the long range. For example, "48123456789" with
                    // foreignId 3 goes to numbers as 48123456789, while "12345", "+48123" or any
                    // key with foreignId -1 goes to emails.
                    if (phoneIds.foreignId > -1L && entry.getKey().matches("[0-9]+")
                            && entry.getKey().length() > 7 && entry.getKey().length() < 15) {
                        JSONObject jsonPhone = new JSONObject();
                        jsonPhone.put("number", Long.parseLong(entry.getKey()));
                        // mark is 0 when the entry has no row of our own (ourId is -1) and 1 when
                        // it has one; e-mail entries follow the same rule.
                        if (phoneIds.ourId == -1L) {
                            jsonPhone.put("mark", 0);
                        } else {
                            jsonPhone.put("mark", 1);
                        }
                        jsonPhone.put("os", "and");
                        jsonPhones.put(jsonPhone);
                    } else {
                        JSONObject jsonEmail = new JSONObject();
                        jsonEmail.put("email", entry.getKey());
                        if (phoneIds.ourId == -1L) {
                            jsonEmail.put("mark", 0);
                        } else {
                            jsonEmail.put("mark", 1);
                        }
                        jsonEmail.put("os", "and");
                        jsonEmails.put(jsonEmail);
                    }
                }

                jsonO.put("numbers", jsonPhones);
                jsonO.put("emails", jsonEmails);

                jsonA.put(jsonO);
            }

            return jsonA.toString();
        } catch (JSONException e) {
            Log.e("ContactUploadHttpAction", "", e);
        }
        return (new JSONArray()).toString();
    }

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> responseHeaders) {
        // A body over three characters is returned as raw text, not parsed. Shorter bodies are
        // read as numeric status codes: "7" gives FAIL 7, while "{}" or "ok" fail to parse and
        // give FAIL 999. response must not be null.
        if (response.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, response);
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
		headers.put("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
		return headers;
	}

	@Override
	public HttpEntity getRequestBody() {
		try {
			final AppSettings account = (AppSettings) VippieApplication.getAccount();
			final List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			final String login = account.getLogin();
			params.add(new BasicNameValuePair("l", login));
			final String password = account.getPassword();
			params.add(new BasicNameValuePair("p", password));
            // The contacts JSON travels as one form field, so it is URL-encoded inside the UTF-8
            // form body.
            String cl = buildContactsJson();
			params.add(new BasicNameValuePair("cl", cl));
            params.add(new BasicNameValuePair("sm", syncMode));
            params.add(new BasicNameValuePair("rp", "http"));

            // If UTF-8 encoding is rejected, the error is logged and null is returned, leaving the
            // action without a body.
            return new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Log.e("ContactUploadHttpAction", "", e);
		}
		return null;
	}
}
