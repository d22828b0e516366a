/*
 * A background thread that sends the list it was given to the server's /reco.ashx path and logs
 * the reply. The constructor only stores the owner, list and mode, and run does all the work. A
 * reply longer than three characters is checked by parsing it as JSON. A shorter reply is read as
 * a numeric code.
 */
package app.recommendation;

import app.core.net.HttpClient2;
import lib.voip.log.AppLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class RecommendationSetThread extends Thread {
	public final RecommendationProvider owner;
	public final ArrayList iD;
	public final String setMode;
	public RecommendationSetThread(RecommendationProvider owner, ArrayList iD, String setMode) {
		super();
		this.owner = owner;
		this.iD = iD;
		this.setMode = setMode;
		
	
	}
	@Override
	public void run() {
		// Starts empty so the length check below still works when no request is sent or the
		// request throws.
		String entity = "";
		
		if (iD != null) {
			HttpClient2 httpc = new HttpClient2();
			String protocol = "/reco.ashx";
			try {
				String url = VippieApplication.getDataManager().buildUrl(protocol);
				entity = httpc.execute(iD, null, url, null).body;
				AppLog.logger.debug("response: " + entity);
			} catch (Exception e) {
				
				AppLog.logger.logException(e);
			};
		}
                
		AppLog.logger.debug("RecomendationProvider set response: " + entity);
		// For example, a reply of "426" has length 3 and takes the numeric branch, while anything
		// of four or more characters is parsed as JSON.
		if (entity.length() > 3) {
			try  {

				new JSONObject(entity);

				} catch (JSONException e) {
					AppLog.logger.error("Problem parsing recomenderSet response: ",e);
				}
		} else {
			
			try {
				// A short reply that is not a number makes parseInt throw, and the catch below
				// logs it.
				int code = Integer.parseInt(entity);
				// neither result is handled; both end in the error log below
				if (code == 426) {
					throw new NullPointerException();
				} else {
					throw new NullPointerException();
				} 
			} catch (Exception e) {
				AppLog.logger.error("RecomendationProvider: recomender set, p[roblem parsing response", e);
			}
		}
	
		
		
	}


}
