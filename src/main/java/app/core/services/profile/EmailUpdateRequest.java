package app.core.services.profile;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import app.core.net.HttpClient2;
import app.http.response.HttpResponse;
import unique.packagename.VippieApplication;

/**
 * Stores a new e-mail address in the account's profile on the server (/pd.ashx with only the
 * e-mail field, as the signed-in account).
 */
public class EmailUpdateRequest {

	public final HttpClient2 client = new HttpClient2();

	/** Returns the server's answer: "200" when the address was stored, else its error text. */
	public String send(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("em", email));
		HttpResponse response = client.post(params, null, VippieApplication.getDataManager().buildUrl("/pd.ashx"), null);
		if (response.statusCode < 200 || response.statusCode > 299) {
			return String.valueOf(response.statusCode);
		}
		return response.body == null ? "" : response.body.trim();
	}
}
