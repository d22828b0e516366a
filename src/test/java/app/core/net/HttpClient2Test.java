package app.core.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.http.response.HttpResponse;

/**
 * HttpClient2 adds the account's credentials; a plan service on 127.0.0.1 (ephemeral port) lists
 * and buys plans for the login it is sent, from the form fields or from Basic authorization. The
 * account is given by overriding getLogin/getPassword, so no app settings are needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClient2Test {

    private HttpServer server;
    private String base;

    private final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());
    /** login -> plans bought, in order. */
    private final Map<String, List<String>> plans = Collections.synchronizedMap(new HashMap<String, List<String>>());

    private static class AccountClient extends HttpClient2 {
        final String login;
        final String password;

        AccountClient(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public String getLogin() {
            return login;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    @Before
    public void startServer() throws IOException {
        passwords.put("alice", "secret");
        plans.put("alice", new ArrayList<String>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/pl.ashx", this::plans);
        server.createContext("/rpc", this::rpc);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Form m=list or m=buy&id=...; login from the fields l and p. Unknown account: "401". */
    private void plans(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String login = form.get("l");
        if (login == null || !form.get("p").equals(passwords.get(login))) {
            respond(exchange, "401");
            return;
        }
        if ("buy".equals(form.get("m"))) {
            plans.get(login).add(form.get("id"));
        }
        respond(exchange, "{\"owner\":\"" + login + "\",\"plans\":" + plans.get(login).size() + "}");
    }

    /** JSON body; login from Basic authorization. */
    private void rpc(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())),
                StandardCharsets.UTF_8).split(":", 2);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean known = credentials[1].equals(passwords.get(credentials[0]));
        respond(exchange, known ? "{\"login\":\"" + credentials[0] + "\",\"request\":" + body + "}" : "{\"error\":401}");
    }

    private static void respond(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        exchange.close();
    }

    @Test
    public void formRequestsCarryLoginAndPassword() {
        List<NameValuePair> buy = new ArrayList<NameValuePair>();
        buy.add(new BasicNameValuePair("m", "buy"));
        buy.add(new BasicNameValuePair("id", "world-100"));
        HttpResponse response = new AccountClient("alice", "secret").execute(buy, null, base + "/pl.ashx", null);

        assertEquals("{\"owner\":\"alice\",\"plans\":1}", response.body);
        assertEquals("[world-100]", plans.get("alice").toString());
        // The caller's list is left as it was.
        assertEquals(2, buy.size());
    }

    @Test
    public void fieldsTheCallerSetAreKept() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("m", "list"));
        list.add(new BasicNameValuePair("l", "alice"));
        list.add(new BasicNameValuePair("p", "secret"));
        HttpResponse response = new AccountClient("mallory", "guess").sendRequest(list, null, base + "/pl.ashx", null);

        assertEquals("{\"owner\":\"alice\",\"plans\":0}", response.body);
    }

    @Test
    public void wrongAccountIsRefused() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("m", "list"));
        assertEquals("401", new AccountClient("alice", "nope").execute(list, null, base + "/pl.ashx", null).body);
    }

    @Test
    public void entityRequestsCarryBasicAuthorization() {
        HttpResponse response = new AccountClient("alice", "secret").post(null,
                new StringEntity("{\"method\":\"BalanceTransfer.Do\"}", ContentType.APPLICATION_JSON),
                base + "/rpc", null);

        assertEquals("{\"login\":\"alice\",\"request\":{\"method\":\"BalanceTransfer.Do\"}}", response.body);
    }
}
