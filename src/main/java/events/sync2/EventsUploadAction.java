package events.sync2;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.settings.callbacks.AppSettings;

import common.http.HttpRequestSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Builds the POST body that uploads event id lists and thread read flags. The reply body is never
 * read, and every reply is reported as OK.
 */
public class EventsUploadAction implements IHttpAction {
    public JSONObject body;

    /**
     * body is assigned only after both sections are written, so a JSONException leaves it unset
     * rather than half filled.
     */
    public EventsUploadAction(SyncState state) {
        JSONObject json = new JSONObject();
        try {
            putIds(state, json);
            putThreadFlags(state, json);
            body = json;
        } catch (JSONException e) {
            Log.e("EventsUploadHttpA", "", e);
        }
    }

    /**
     * Each id list is written only when it has entries, so the body never holds an empty "ids"
     * array. With all three lists empty, none of the keys appear.
     */
    public final void putIds(SyncState state, JSONObject body) throws JSONException {
        if (!state.pendingIds.isEmpty()) {
            body.put("d", new JSONObject().put("ids", new JSONArray(state.pendingIds)));
        }
        if (!state.retryIds.isEmpty()) {
            body.put("s", new JSONObject().put("ids", new JSONArray(state.retryIds)));
        }
        if (!state.deletedIds.isEmpty()) {
            body.put("us", new JSONObject().put("ids", new JSONArray(state.deletedIds)));
        }
    }

    /**
     * Records of type 4 go into numeric group lists and all other types into string thread lists.
     * Subtype 1 goes under "a" and any other subtype under "ua". For example, records (4,1,"12")
     * and (2,0,"x") give {"a":{"thg":[12]},"ua":{"thl":["x"]}}.
     */
    public final void putThreadFlags(SyncState state, JSONObject body) throws JSONException {
        if (!state.records.isEmpty()) {
            ArrayList<String> readLocalThreads = new ArrayList<String>();
            ArrayList<String> unreadLocalThreads = new ArrayList<String>();

            ArrayList<Long> readLocalGroups = new ArrayList<Long>();
            ArrayList<Long> unreadLocalGroups = new ArrayList<Long>();

            for (SyncState.SyncRecord record : state.records) {
                if (record.type == 4) {
                    if (record.subtype == 1) {
                        // A type 4 record's name must parse as a long. Long.parseLong throws
                        // NumberFormatException otherwise, and the constructor catches only
                        // JSONException.
                        readLocalGroups.add(Long.parseLong(record.name));
                    } else {
                        unreadLocalGroups.add(Long.parseLong(record.name));
                    }
                } else {
                    if (record.subtype == 1) {
                        readLocalThreads.add(record.name);
                    } else {
                        unreadLocalThreads.add(record.name);
                    }
                }
            }

            // A section object is added only when at least one of its two lists has entries.
            if (!readLocalThreads.isEmpty() || !readLocalGroups.isEmpty()) {
                JSONObject localThreads = new JSONObject();

                if (!readLocalThreads.isEmpty()) {
                    localThreads.put("thl", new JSONArray(readLocalThreads));
                }
                if (!readLocalGroups.isEmpty()) {
                    localThreads.put("thg", new JSONArray(readLocalGroups));
                }
                body.put("a", localThreads);
            }

            if (!unreadLocalThreads.isEmpty() || !unreadLocalGroups.isEmpty()) {
                JSONObject remoteThreads = new JSONObject();

                if (!unreadLocalThreads.isEmpty()) {
                    remoteThreads.put("thl", new JSONArray(unreadLocalThreads));
                }
                if (!unreadLocalGroups.isEmpty()) {
                    remoteThreads.put("thg", new JSONArray(unreadLocalGroups));
                }
                body.put("ua", remoteThreads);
            }

        }
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        return new HttpActionResponse(HttpActionResponse.Status.OK, null);
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        String credentials = String.format("%s:%s", settings.getLogin(), settings.getPassword());
        // NO_WRAP keeps the Base64 credentials on one line, with no line break inside the header
        // value.
        StringBuilder builder = new StringBuilder("Basic ").append(Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.put("Authorization", builder.toString());
        headers.put("User-Agent", HttpRequestSender.getUserAgent());
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpEntity getRequestBody() {
        return new StringEntity(body.toString(), "UTF-8");
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/v2/history/events/flags");
    }
}
