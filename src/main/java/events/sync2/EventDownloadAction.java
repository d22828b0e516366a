/*
 * HTTP action for the "getList" command that downloads events and returns them in an EventIndex.
 * The request adds, to the base authorization header, an If-Modified-Since header and, when
 * thumbnails are not requested, a records Range header. Each element of the JSON array response is
 * first offered to the primary parsers. Valid complete events go straight into the index. Partial
 * ones are completed by the first matching secondary factory, and elements no primary parser
 * accepts are offered to the secondary parsers. The total taken from Content-Range comes back as
 * the response's only string.
 */
package events.sync2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.EventParser;
import app.attachment.events.EventFactoryRegistry;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class EventDownloadAction extends EventHttpAction {
    /**
     * recordStart and recordEnd are sent as Range "records=start-end" and are ignored when
     * withThumbnails is set.
     */
    public int recordStart;
    public int recordEnd;
    public final Context context;
    public boolean withThumbnails = false;
    /**
     * Sent as If-Modified-Since only when it is non-empty.
     */
    public String ifModifiedSince;

    public EventDownloadAction(Context context,boolean withThumbnails) {
        // The command is fixed to getList and the base params are null, so pm carries only the
        // thumbnail flag.
        super("getList",null);
        this.context = context;
        this.withThumbnails = withThumbnails;
    }

    @Override
    public StringEntity getRequestBody() {
        StringEntity stringEntity = null;
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("cm", command));
            if(params!=null)
                parameters.add(new BasicNameValuePair("pm", params.toString()));
            // With thumbnails, pm is the JSON object {"th":true}.
            if(withThumbnails){
                JSONObject params = new JSONObject();
                params.put("th", true);
                parameters.add(new BasicNameValuePair("pm", params.toString()));
            }
            // Form-encoded as UTF-8; if encoding or JSON building fails, the method returns null.
            stringEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringEntity;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseData, Map<String, String> responseHeaders) {
        // A malformed JSON body, or an element missing a required key, turns into a FAIL response
        // rather than an exception.
        try {
            return parseData(context,withThumbnails,responseData,responseHeaders);
        } catch (JSONException e) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
        }
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = super.getHeaders(context);
        if(!TextUtils.isEmpty(ifModifiedSince)) {
            headers.put("If-Modified-Since", ifModifiedSince);
        }
        if(!withThumbnails) {
            // For example, recordStart 0 and recordEnd 49 give "records=0-49".
            String value = "records=" + recordStart + "-" + recordEnd;
            headers.put("Range", value);
        }
        return headers;
    }


    private static HttpActionResponse parseData(Context context,boolean withThumbnails,String responseData,Map<String, String> responseHeaders) throws JSONException {
        // A length above 2 means a non-empty array. Exactly "[]" is OK with no index, and any
        // other body of two characters or fewer is FAIL. A longer body that is not a JSON array
        // throws and becomes FAIL in getActionResponse.
        if(responseData.length()>2) {
            JSONArray jsonList = new JSONArray(responseData);
            final int size = jsonList.length();

            EventIndex index = new EventIndex();
            SharedPreferences sp  = context.getSharedPreferences("qwe",Context.MODE_PRIVATE);
            for(int i = 0; i < size; ++i) {
                JSONObject json = jsonList.getJSONObject(i);
                // Stores the element's sdt value under its rs value in the private preferences,
                // applying once per element; a missing key throws and fails the whole response.
                sp.edit().putString(json.getString("rs"),json.getString("sdt")).apply();
                EventData data=null;

                // The first primary parser whose canParse accepts the element wins.
                for (EventParser d : EventFactoryRegistry.primaryParsers) {
                    if (d.canParse(json, withThumbnails)) {
                        data = d.parse(json,withThumbnails);
                        break;
                    }
                }

                if(data!=null) {
                    // An invalid primary result is dropped outright. A complete one is indexed
                    // without any secondary handling.
                    if (!data.isValid())
                        continue;
                    if (data.isComplete()) {
                        index.add(data);
                        continue;
                    }
                }


                if(data==null){
                    // no primary parser matched, try the secondary parsers
                    for (EventParser d : EventFactoryRegistry.secondaryParsers) {
                        if (d.canParse(json, withThumbnails)) {
                            data = d.parse(json,withThumbnails);
                            break;
                        }
                    }
                }else {
                    // let the first matching secondary factory complete the event
                    for (IEventFactory factory : EventFactoryRegistry.secondaryFactories) {
                        AttachmentDescriptor descriptor = factory.getDescriptor();
                        if (descriptor.matches(json, withThumbnails) == true) {
                            String data_v = data.getContent();
                            data = factory.copyData(data);
                            descriptor.attach(data, data_v, null, withThumbnails);
                            break;
                        }
                    }
                }

                // Neither parser set produced an event, so the element is logged and skipped.
                if(data==null)
                {
                    Log.e("EventsDownloadHttpA","cannot parse json:"+json);
                    continue;
                }

                if(data.isValid()){
                    index.add(data);
                }

            }
            String range = "";
            // For example, "records 0-49/120" splits into two parts and gives "120". A missing
            // header or any other shape leaves the total as "".
            String contentRange = responseHeaders.get("Content-Range");
            if(contentRange != null) {
                String[] rangeParts = contentRange.split("/");
                if(rangeParts.length == 2) {
                    range = rangeParts[1];
                }
            }
            {
                return new HttpActionResponse(HttpActionResponse.Status.OK, responseHeaders, new String[] {range}, index);
            }

        }else if("[]".equals(responseData)){
            // An empty array still counts as success, but carries no strings and no index.
            return new HttpActionResponse(HttpActionResponse.Status.OK, responseHeaders, null, null);
        }
        else
        {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
        }
    }
}
