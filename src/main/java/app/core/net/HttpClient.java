package app.core.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

import app.http.response.HttpResponse;
import common.http.HttpRequestSender;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * Blocking HTTP calls to the web API; run them off the main thread. A request goes out with either
 * the name-value pairs, form encoded, or the given entity as its body, plus the given headers. A
 * url without a scheme is taken relative to the server base of ServerUrlBuilder.
 *
 * Any HTTP status comes back as an HttpResponse, so callers read statusCode or the body. A request
 * that gets no response at all (no connection, timeout) comes back as ("", "", "", 0); a malformed
 * url throws IllegalArgumentException.
 */
public class HttpClient {

    /**
     * POSTs params (form encoded, UTF-8), or entity when params is null.
     */
    public HttpResponse post(List<? extends NameValuePair> params, HttpEntity entity, String url,
                             Map<String, String> headers) {
        HttpPost request = new HttpPost(resolveUrl(url));
        request.setEntity(buildEntity(params, entity));
        return perform(request, headers);
    }

    /** Same as post. */
    public HttpResponse execute(List<? extends NameValuePair> params, HttpEntity entity, String url,
                                Map<String, String> headers) {
        return post(params, entity, url, headers);
    }

    /** Same as post. */
    public HttpResponse sendRequest(List<? extends NameValuePair> params, HttpEntity entity, String url,
                                    Map<String, String> headers) {
        return post(params, entity, url, headers);
    }

    /** Same as post. */
    public HttpResponse getResponseForServer(List<? extends NameValuePair> params, HttpEntity entity,
                                             String url, Map<String, String> headers) {
        return post(params, entity, url, headers);
    }

    /**
     * Sends a DELETE. params go into the query string; entity, when given, is sent as the body.
     */
    public HttpResponse delete(List<? extends NameValuePair> params, HttpEntity entity, String url,
                               Map<String, String> headers) {
        String target = withQuery(resolveUrl(url), addCredentials(params));
        HttpRequestBase request;
        if (entity != null) {
            HttpEntityEnclosingRequestBase withBody = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return HttpDelete.METHOD_NAME;
                }
            };
            withBody.setURI(URI.create(target));
            withBody.setEntity(entity);
            request = withBody;
        } else {
            request = new HttpDelete(target);
        }
        return perform(request, headers);
    }

    /**
     * GETs url with params in the query string and returns the body. Unlike the other calls, a
     * status outside 2xx (0: no answer) throws UncheckedIOException, since the caller only gets the text.
     */
    public String fetch(List<? extends NameValuePair> params, String url) {
        HttpGet request = new HttpGet(withQuery(resolveUrl(url), addCredentials(params)));
        HttpResponse response = perform(request, null);
        if (response.statusCode < 200 || response.statusCode > 299) {
            throw new UncheckedIOException(new IOException("GET " + url + " answered " + response.statusCode));
        }
        return response.body;
    }

    /**
     * Hook for subclasses to add what every request of theirs carries. Returns the params to send;
     * this class sends them unchanged.
     */
    protected List<? extends NameValuePair> addCredentials(List<? extends NameValuePair> params) {
        return params;
    }

    /**
     * Hook for subclasses to set headers that every request of theirs carries.
     */
    protected void addHeaders(HttpRequestBase request) {
    }

    public String resolveUrl(String url) {
        if (url == null) {
            url = "";
        }
        if (url.contains("://")) {
            return url;
        }
        return VippieApplication.getDataManager().buildUrl(url);
    }

    public HttpEntity buildEntity(List<? extends NameValuePair> params, HttpEntity entity) {
        List<? extends NameValuePair> sent = addCredentials(params);
        if (sent != null) {
            return new UrlEncodedFormEntity(sent, StandardCharsets.UTF_8);
        }
        return entity;
    }

    public static String withQuery(String url, List<? extends NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        try {
            URIBuilder builder = new URIBuilder(url);
            for (NameValuePair pair : params) {
                builder.addParameter(pair.getName(), pair.getValue());
            }
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new UncheckedIOException(new IOException("Bad url " + url, e));
        }
    }

    /**
     * Sends the request with the given headers added (HttpRequestSender.exchange) and returns the
     * whole reply, or ("", "", "", 0) when none arrives.
     */
    public HttpResponse perform(HttpRequestBase request, Map<String, String> headers) {
        addHeaders(request);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        try {
            return HttpRequestSender.exchange(request);
        } catch (IOException e) {
            AppLog.Logger.warn(request.getMethod() + " " + request.getURI().getHost()
                    + request.getURI().getPath() + " failed", e);
            return new HttpResponse("", "", "", 0);
        }
    }
}
