/*
 * Holds the trie that maps prefixes to servers, built from a JSON array of objects with prefix and
 * dns fields. storeServers replaces the trie first, so empty input yields an empty trie. On a
 * parse error it logs the error and keeps only the entries added before the failure.
 */
package sip.base;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import lib.voip.log.AppLog;
import util.Trie;

public class ServerTable {
  public Trie trie;

  public final void storeServers(String jsonServers) {
    trie = new Trie();
    if (!TextUtils.isEmpty(jsonServers)) {
      try {
        JSONArray jsonArray = new JSONArray(jsonServers);
        String prefix;
        String dns;
        for (int i = 0; i < jsonArray.length(); i++) {
          prefix = jsonArray.getJSONObject(i).getString("prefix");
          dns = jsonArray.getJSONObject(i).getString("dns");
          trie.put(prefix, dns);
        }
      } catch (JSONException e) {
        AppLog.LOG.debug("Cannot parse servers from json", e);
      }
    }
  }
}
