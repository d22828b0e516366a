package app.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * HttpActionTask against a balance service on 127.0.0.1 (ephemeral port) that keeps a balance per
 * login, checks the Basic credentials of each request and answers in JSON. The request path needs
 * no state of the app, so the plain Application hosts the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpActionTaskTest {

    private HttpServer server;
    private String base;
    private Context context;

    /** login -> password and balance in cents, as the server keeps them. */
    private final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Integer> cents = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        passwords.put("alice", "secret");
        cents.put("alice", 1250);
        passwords.put("bob", "hunter2");
        cents.put("bob", 75);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/balance.ashx", this::balance);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * POST with Basic credentials and the form field "add" (cents, may be absent): adds to the
     * balance and answers {"balance":"12.50","currency":"EUR"} with an X-Balance-Version header
     * counting the changes. Wrong credentials give HTTP 401; a bad amount gives the body "1001".
     */
    private void balance(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        seen.add(exchange.getRequestMethod() + " " + body + " " + auth);
        String login = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(java.util.Base64.getDecoder().decode(auth.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))) {
                login = credentials[0];
            }
        }
        if (login == null) {
            respond(exchange, 401, "");
            return;
        }
        Map<String, String> form = parse(body);
        int balance = cents.get(login);
        if (form.containsKey("add")) {
            try {
                balance += Integer.parseInt(form.get("add"));
            } catch (NumberFormatException e) {
                respond(exchange, 200, "1001");
                return;
            }
            cents.put(login, balance);
        }
        exchange.getResponseHeaders().add("X-Balance-Version", String.valueOf(seen.size()));
        respond(exchange, 200, String.format("{\"balance\":\"%d.%02d\",\"currency\":\"EUR\"}", balance / 100, balance % 100));
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    /** The kind of action the app defines: URL, method, body, headers and the parsing of the reply. */
    private class BalanceAction implements IHttpAction {
        final String login;
        final String password;
        final String add;

        BalanceAction(String login, String password, String add) {
            this.login = login;
            this.password = password;
            this.add = add;
        }

        @Override
        public String getUrl() {
            return base + "/balance.ashx";
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public HttpEntity getRequestBody() {
            return new StringEntity(add == null ? "" : "add=" + add, ContentType.APPLICATION_FORM_URLENCODED);
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP));
            return headers;
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            try {
                JSONObject json = new JSONObject(responseBody);
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers,
                        new String[]{json.getString("balance"), json.getString("currency")}, json);
            } catch (JSONException e) {
                try {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
                } catch (NumberFormatException notCode) {
                    return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
                }
            }
        }
    }

    /** Records what onResponse got and on which thread it ran. */
    private class RecordingTask extends HttpActionTask {
        final AtomicReference<HttpActionResponse> received = new AtomicReference<HttpActionResponse>();
        final AtomicReference<Looper> looper = new AtomicReference<Looper>();

        RecordingTask() {
            super(HttpActionTaskTest.this.context);
        }

        @Override
        public void onResponse(HttpActionResponse response) {
            looper.set(Looper.myLooper());
            received.set(response);
        }
    }

    /** Runs the task as the app does and delivers its result on the main looper. */
    private static HttpActionResponse run(RecordingTask task, IHttpAction... actions) throws Exception {
        task.execute(actions);
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return task.received.get();
    }

    @Test
    public void callbackGetsTheParsedResponseOnTheMainThread() throws Exception {
        RecordingTask task = new RecordingTask();
        HttpActionResponse response = run(task, new BalanceAction("alice", "secret", "250"));

        assertNotNull("onResponse was not called", response);
        assertSame(Looper.getMainLooper(), task.looper.get());
        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        assertEquals("15.00", response.getValues()[0]);
        assertEquals("EUR", response.getValues()[1]);
        assertEquals("15.00", ((JSONObject) response.getData()).getString("balance"));
        assertEquals(200, response.getCode().intValue());
        // The server writes the header name as "X-balance-version"; lookups ignore case.
        assertEquals("1", response.getHeaders().get("X-Balance-Version"));
        assertEquals(1500, cents.get("alice").intValue());
        assertEquals("POST add=250 Basic " + java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes()),
                seen.get(0));
    }

    @Test
    public void severalActionsGiveEveryResponseInOrder() throws Exception {
        HttpActionResponse response = run(new RecordingTask(),
                new BalanceAction("alice", "secret", null), new BalanceAction("bob", "hunter2", "-25"));

        assertNotNull(response.children);
        assertEquals(2, response.children.size());
        assertEquals("12.50", response.children.get(0).getValues()[0]);
        assertEquals("0.50", response.children.get(1).getValues()[0]);
        // The combined response reads its first child.
        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        assertEquals("12.50", response.getValues()[0]);
        assertEquals(50, cents.get("bob").intValue());
    }

    @Test
    public void firstFailureEndsTheRunAndIsTheResult() throws Exception {
        HttpActionResponse response = run(new RecordingTask(),
                new BalanceAction("alice", "wrong", "100"), new BalanceAction("bob", "hunter2", "100"));

        assertNull(response.children);
        assertEquals(HttpActionResponse.Status.AUTH_FAIL, response.getStatus());
        assertEquals(401, response.getCode().intValue());
        assertEquals(1, seen.size());
        assertEquals(75, cents.get("bob").intValue());
    }

    @Test
    public void codeFromTheBodyIsKept() throws Exception {
        HttpActionResponse response = run(new RecordingTask(), new BalanceAction("bob", "hunter2", "ten"));

        assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
        assertEquals(1001, response.getCode().intValue());
    }

    @Test
    public void overriddenRequestIsWhatGoesOut() throws Exception {
        RecordingTask task = new RecordingTask() {
            @Override
            public HttpRequestBase createRequest(IHttpAction action) {
                HttpPost post = new HttpPost(action.getUrl());
                post.setHeader("Authorization", "Basic " + Base64.encodeToString("bob:hunter2".getBytes(), Base64.NO_WRAP));
                post.setEntity(new StringEntity("add=5", ContentType.APPLICATION_FORM_URLENCODED));
                return post;
            }
        };
        HttpActionResponse response = run(task, new BalanceAction("alice", "secret", "100"));

        assertEquals("0.80", response.getValues()[0]);
        assertEquals(1250, cents.get("alice").intValue());
    }

    @Test
    public void doInBackgroundCanRunOnTheCallingThread() {
        RecordingTask task = new RecordingTask();
        task.onPreExecute();
        HttpActionResponse response = task.doInBackground(new BalanceAction("alice", "secret", null));

        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        assertEquals("12.50", response.getValues()[0]);
        assertNull("onResponse runs only through execute", task.received.get());
    }

    @Test
    public void noServerGivesFail() throws Exception {
        server.stop(0);
        server = null;
        HttpActionResponse response = run(new RecordingTask(), new BalanceAction("alice", "secret", null));

        assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
        assertTrue(seen.isEmpty());
    }
}
