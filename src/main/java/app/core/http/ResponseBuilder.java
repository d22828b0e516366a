package app.core.http;

import java.util.Map;

import unique.packagename.http.HttpActionResponse;

/**
 * Turns the text of a web API reply into an HttpActionResponse.
 */
public interface ResponseBuilder {

    HttpActionResponse build(String body, Map<String, String> headers);

    /**
     * The plain reply: an empty body is a failure, anything else is OK with the trimmed body as
     * its single value.
     */
    class Standard implements ResponseBuilder {

        @Override
        public HttpActionResponse build(String body, Map<String, String> headers) {
            if (body == null || body.trim().length() == 0) {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Empty reply", null);
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, headers,
                    new String[]{body.trim()}, body);
        }
    }
}
