/*
 * Collects key and text pairs pushed through its TextUpdateListener into a map; destroy drops the
 * map, so updates must stop before it is called.
 */
package app.store;

import java.util.HashMap;

import app.listeners.TextUpdateListener;

public class ValueStore implements Releasable {
	
	public HashMap<String, String> values = new HashMap<String, String>();
	
	public TextUpdateListener listener = new TextUpdateListener() {
		@Override
		public void update(String key, String data) {
			values.put(key, data);
		}
	};
	
	@Override
	public void destroy() {
		values = null;
	}

}
