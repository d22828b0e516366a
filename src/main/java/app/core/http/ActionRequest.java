package app.core.http;

import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

/**
 * The JSON-RPC "MobileTopUp.Do" call that tops up a mobile number with a product of its
 * operator. The response is OK only when the server answers "result": true.
 */
public class ActionRequest extends EntityAction {

    public ActionRequest(String number, String countryName, String operatorId, String productId) {
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("id", "1");
            json.put("method", "MobileTopUp.Do");
            JSONObject params = new JSONObject();
            params.put("number", number);
            params.put("countryName", countryName);
            params.put("operatorId", operatorId);
            params.put("productId", productId);
            json.put("params", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        entity = new StringEntity(json.toString(), "UTF-8");
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        HttpActionResponse response = super.getActionResponse(responseBody, headers);
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            try {
                if (!new JSONObject(responseBody).optBoolean("result")) {
                    response.status = HttpActionResponse.Status.FAIL;
                }
            } catch (JSONException e) {
                response.status = HttpActionResponse.Status.FAIL;
            }
        }
        return response;
    }
}
