package common.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

import app.http.response.HttpResponse;
import app.push.PushTokenRegistrar;
import app.push.RegistrationCallback;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Static helpers around the web API: running an IHttpAction on the calling thread, the push token
 * upload, the device and SIP instance ids, the SIP transport names and the User-Agent.
 */
public final class HttpRequestSender {

    public static final String TAG = "HttpRequestSender";

    public static final int TIMEOUT_MS = 30000;

    /** SIP transports by number: 0 UDP, 1 TCP, 2 TLS. */
    public static final String[] TRANSPORTS = {"UDP", "TCP", "TLS"};

    public static final String PREF_INSTANCE_ID = "sip_instance_id";

    /** The value some devices report for every ANDROID_ID, so it identifies nothing. */
    public static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private HttpRequestSender() {
    }

    /**
     * Uploads the push token on a new thread (PushTokenRegistrar). persistUpload records the
     * outcome in the upload preference and retries once on failure; otherwise callback, a
     * SettingsActivity, is told the outcome. tag names the cause, e.g. "logout".
     */
    public static void send(boolean persistUpload, RegistrationCallback callback, String token, String tag) {
        new Thread(new PushTokenRegistrar(token, callback, persistUpload, tag), "PushTokenRegistrar").start();
    }

    /**
     * Runs action on the calling thread and returns what its getActionResponse made of the reply.
     */
    public static HttpActionResponse execute(Context context, IHttpAction action) {
        HttpRequestBase request;
        try {
            request = createRequest(context, action);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot build request", e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.getMessage(), e);
        }
        return execute(action, request);
    }

    /**
     * The request for action: its URL, method (GET when none), body (POST and PUT) and headers.
     */
    public static HttpRequestBase createRequest(Context context, IHttpAction action) {
        String url = action.getUrl();
        IHttpAction.HttpMethod method = action.getHttpMethod();
        HttpRequestBase request;
        if (method == IHttpAction.HttpMethod.POST) {
            HttpPost post = new HttpPost(url);
            post.setEntity(action.getRequestBody());
            request = post;
        } else if (method == IHttpAction.HttpMethod.PUT) {
            HttpPut put = new HttpPut(url);
            put.setEntity(action.getRequestBody());
            request = put;
        } else {
            request = new HttpGet(url);
        }
        Map<String, String> headers = action.getHeaders(context);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        return request;
    }

    /**
     * Sends request and hands the body (as text) and the response headers (names matched without
     * regard to case) to action.getActionResponse. An HTTP 401 or 403 gives AUTH_FAIL without
     * asking the action. When the action's response carries no code, the HTTP status becomes its
     * code, so a caller can tell e.g. 304 from other failures. No response at all, or an action
     * that throws while parsing, gives FAIL.
     */
    public static HttpActionResponse execute(IHttpAction action, HttpRequestBase request) {
        HttpResponse response;
        try {
            response = exchange(request);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, request.getMethod() + " " + request.getURI() + " failed", e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.getMessage(), e);
        }
        int status = response.statusCode;
        if (status == 401 || status == 403) {
            HttpActionResponse denied = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, status);
            denied.headers = response.headers;
            return denied;
        }
        HttpActionResponse result;
        try {
            result = action.getActionResponse(response.body, response.headers);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot read response of " + request.getURI(), e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.getMessage(), e);
        }
        if (result == null) {
            result = new HttpActionResponse(HttpActionResponse.Status.FAIL, status);
        }
        if (result.code == 0) {
            result.code = status;
        }
        return result;
    }

    /**
     * Sends request (method, URI, headers and, for POST and PUT, its entity) over
     * HttpURLConnection and reads the whole reply. The body is read as text in the charset the
     * reply names, else UTF-8; header names are matched without regard to case. The Apache types
     * describe the request only: Apache's own connection classes clash with the org.apache.http
     * classes that Android itself still carries.
     *
     * @throws IOException when no reply arrives (no connection, timeout)
     */
    public static HttpResponse exchange(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                if (entity.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                if (entity.getContentEncoding() != null) {
                    connection.setRequestProperty("Content-Encoding", entity.getContentEncoding().getValue());
                }
                connection.setDoOutput(true);
                long length = entity.getContentLength();
                if (length >= 0) {
                    connection.setFixedLengthStreamingMode(length);
                } else {
                    connection.setChunkedStreamingMode(0);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null) {
                    headers.put(name, connection.getHeaderField(name));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in, charsetOf(connection.getContentType()));
            HttpResponse response = new HttpResponse(body, String.valueOf(status), reason == null ? "" : reason, status);
            response.headers = headers;
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /** The charset named in a Content-Type value; UTF-8 when none or unknown. */
    public static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Unknown charset in " + contentType);
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    public static String read(InputStream in, Charset charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /**
     * This installation's SIP instance id: a UUID made on first use and kept in the default
     * preferences.
     */
    public static String getSipInstanceId() {
        return getInstanceId(VippieApplication.instance);
    }

    /**
     * The device id sent to the web API: ANDROID_ID, or the SIP instance id where the device has
     * no usable ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId) || SHARED_ANDROID_ID.equals(androidId)) {
            return getInstanceId(context);
        }
        return androidId;
    }

    public static synchronized String getInstanceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(PREF_INSTANCE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = generateUuid();
            prefs.edit().putString(PREF_INSTANCE_ID, id).apply();
        }
        return id;
    }

    /** A new random UUID on every call. */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /** The number of a transport name ("UDP", "TCP", "TLS", any case) as text; "0" (UDP) when unknown. */
    public static String transportFor(String name) {
        for (int i = 0; i < TRANSPORTS.length; i++) {
            if (TRANSPORTS[i].equalsIgnoreCase(name)) {
                return String.valueOf(i);
            }
        }
        return "0";
    }

    /** The name of a transport number; UDP for numbers outside 0..2. */
    public static String transportName(int transport) {
        if (transport < 0 || transport >= TRANSPORTS.length) {
            return TRANSPORTS[0];
        }
        return TRANSPORTS[transport];
    }

    /**
     * The current value of the app setting named key, or null when there is no such setting.
     */
    public static String getPref(String key) {
        SettingsStore store = AppSettings.getInstance().settingsStore;
        SettingsStore.Setting setting = store.settings.get(key);
        return setting == null ? null : setting.value;
    }

    /**
     * "<package>/<version> (Android <release>; <manufacturer> <model>)"; before the app is up only
     * the part in brackets.
     */
    public static String getUserAgent() {
        String system = "(Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
        Context context = VippieApplication.instance;
        if (context == null) {
            return system;
        }
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            Log.w(TAG, "No package info", e);
        }
        return context.getPackageName() + "/" + version + " " + system;
    }
}
