/*
 * One bonus entry read from JSON: the type from "btp" and the minimum from "min"; a missing key
 * throws JSONException.
 */
package app.balance.bonus;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem {
	public String type;
	public Double minimum;

	public BonusItem(JSONObject jobjParams) throws JSONException {
		type = jobjParams.getString("btp");
		minimum = jobjParams.getDouble("min");
	}
}
