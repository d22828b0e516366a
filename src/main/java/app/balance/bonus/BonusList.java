/*
 * Parses the "bn" array of a balance reply into a copy-on-write list that readers can iterate
 * while it is refilled.
 */
package app.balance.bonus;

import lib.voip.log.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusList {
	public CopyOnWriteArrayList<BonusItem> items = new CopyOnWriteArrayList<BonusItem>();

	public void parse(JSONObject reply) throws JSONException {
		JSONArray jarrBonuses = reply.optJSONArray("bn");

		// With no bn array the previous items stay; an entry that fails to parse is logged and
		// skipped, so the others are still added.
		if (jarrBonuses != null) {
			items.clear();

			for (int i = 0; i < jarrBonuses.length(); ++i) {
				try {
					items.add(new BonusItem(jarrBonuses.getJSONObject(i)));
				} catch (JSONException e) {
					Logger.Default.error("BonusList error parsing item", e);
				}
			}
		}
	}
}
