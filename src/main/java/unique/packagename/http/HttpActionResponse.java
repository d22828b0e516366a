/*
 * Holds the outcome of an HTTP action: a status plus optional headers, string values, body and
 * numeric code, with each constructor setting a different subset. A response can instead wrap a
 * list of child responses. When children is non-null, every getter delegates to the first child
 * and the wrapper's own fields are not read.
 */
package unique.packagename.http;

import java.util.List;
import java.util.Map;

public class HttpActionResponse {
    public enum Status {
        OK,
        FAIL,
        AUTH_FAIL
    }

    /**
     * When this is set it needs at least one element, because every getter reads index 0.
     */
    public List<HttpActionResponse> children;
    public Status status;
    public Map<String, String> headers;
    public String[] values;
    public Object body;
    public int code;

    public HttpActionResponse(Status status, Map<String, String> headers, String values[], Object body) {
        this.status = status;
        this.headers = headers;
        this.values = values;
        this.body = body;
    }

    public HttpActionResponse(Status status, String values[]) {
        this.status = status;
        this.values = values;
    }

    public HttpActionResponse(Status status, int code) {
        this.status = status;
        this.code = code;
    }

    public HttpActionResponse(Status status, Object body) {
        this.status = status;
        this.body = body;
    }

    public HttpActionResponse(Status status, String message, Exception e) {
        this.status = status;
    }

    public HttpActionResponse() {

    }

    public Map<String, String> getHeaders() {
        if (children == null) {
            return headers;
        } else {
            return children.get(0).getHeaders();
        }
    }

    public Object getBody() {
        if (children == null) {
            return body;
        } else {
            return children.get(0).getBody();
        }
    }

    /**
     * This is an alias of getBody, so it also follows the first child when children is set.
     */
    public Object getData() {
        return getBody();
    }

    public String[] getValues() {
        if (children == null) {
            return values;
        } else {
            return children.get(0).getValues();
        }
    }

    public Status getStatus() {
        if (children == null) {
            return status;
        } else {
            // A null first child yields a null status instead of delegating.
            if (children.get(0) == null) {
                return null;
            }
            return children.get(0).getStatus();
        }
    }


    /**
     * The int field is returned boxed. It stays 0 unless the int constructor or a direct
     * assignment set it.
     */
    public Integer getCode() {
        if (children == null) {
            return code;
        } else {
            return children.get(0).getCode();
        }
    }


}
