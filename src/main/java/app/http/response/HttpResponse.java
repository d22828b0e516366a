package app.http.response;

import java.util.Collections;
import java.util.Map;

/**
 * What one HttpClient request brought back: the body text, the HTTP status both as text and as a
 * number, and the reason phrase of the status line. A response that never arrived is written as
 * ("", "", "", 0).
 */
public class HttpResponse {
    public final String body;
    public final String code;
    public final String reason;
    public final int statusCode;
    /** Response headers by name, matched without regard to case where the sender fills them. */
    public Map<String, String> headers = Collections.emptyMap();

    public HttpResponse(String body, String code, String reason, int statusCode) {
        this.body = body;
        this.code = code;
        this.reason = reason;
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return statusCode + " " + reason + ": " + body;
    }
}
