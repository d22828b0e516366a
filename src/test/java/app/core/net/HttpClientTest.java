package app.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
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

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.http.response.HttpResponse;

/**
 * HttpClient against a small server on 127.0.0.1 (ephemeral port) that keeps voicemail e-mail
 * addresses per login and answers from what it is sent.
 */
public class HttpClientTest {

    private HttpServer server;
    private String base;

    /** login -> voicemail e-mail, as the server keeps it. */
    private final Map<String, String> mailboxes = Collections.synchronizedMap(new HashMap<String, String>());
    /** logins that have a recorded greeting. */
    private final List<String> greetings = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        mailboxes.put("alice", "alice@mail.test");
        greetings.add("alice");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        seen.add(method + " " + exchange.getRequestURI() + " " + type + " " + body);

        if (path.equals("/vm.ashx") && method.equals("POST")) {
            Map<String, String> form = parse(body);
            String login = form.get("l");
            if (!"secret".equals(form.get("p")) || !mailboxes.containsKey(login)) {
                respond(exchange, 200, "401");
                return;
            }
            if (form.containsKey("em")) {
                mailboxes.put(login, form.get("em"));
                respond(exchange, 200, "200");
            } else {
                respond(exchange, 200, "{\"em\":\"" + mailboxes.get(login) + "\"}");
            }
        } else if (path.equals("/rpc") && method.equals("POST")) {
            String agent = exchange.getRequestHeaders().getFirst("X-Client");
            respond(exchange, 200, "{\"got\":" + body + ",\"type\":\"" + type + "\",\"client\":\"" + agent + "\"}");
        } else if (path.startsWith("/voicemail/greeting/") && method.equals("DELETE")) {
            String login = path.substring("/voicemail/greeting/".length());
            respond(exchange, greetings.remove(login) ? 200 : 404, "");
        } else if (path.equals("/balancing.ashx") && method.equals("GET")) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            respond(exchange, 200, "[\"sip." + query.get("region") + ".test\"]");
        } else {
            respond(exchange, 404, "no such page");
        }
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

    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }

    @Test
    public void postSendsThePairsAndReturnsBodyAndCode() {
        HttpResponse saved = new HttpClient().post(pairs("l", "alice", "p", "secret", "em", "a+b ü@mail.test"),
                null, base + "/vm.ashx", null);
        assertEquals("200", saved.body);
        assertEquals("200", saved.code);
        assertEquals(200, saved.statusCode);
        assertEquals("a+b ü@mail.test", mailboxes.get("alice"));
        assertTrue(seen.get(0), seen.get(0).startsWith("POST /vm.ashx application/x-www-form-urlencoded"));

        HttpResponse read = new HttpClient().execute(pairs("l", "alice", "p", "secret"), null, base + "/vm.ashx", null);
        assertEquals("{\"em\":\"a+b ü@mail.test\"}", read.body);

        HttpResponse refused = new HttpClient().sendRequest(pairs("l", "alice", "p", "wrong"), null, base + "/vm.ashx", null);
        assertEquals("401", refused.body);
        assertEquals(200, refused.statusCode);
    }

    @Test
    public void entityAndHeadersAreSentWhenThereAreNoPairs() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Client", "test-suite");
        HttpResponse response = new HttpClient().post(null,
                new StringEntity("{\"method\":\"BalanceTransfer.Do\"}", ContentType.APPLICATION_JSON),
                base + "/rpc", headers);
        assertEquals(200, response.statusCode);
        assertEquals("{\"got\":{\"method\":\"BalanceTransfer.Do\"},\"type\":\"application/json; charset=UTF-8\","
                + "\"client\":\"test-suite\"}", response.body);
    }

    @Test
    public void errorStatusComesBackAsResponse() {
        HttpResponse response = new HttpClient().getResponseForServer(pairs("a", "b"), null, base + "/nothing.ashx", null);
        assertEquals(404, response.statusCode);
        assertEquals("404", response.code);
        assertEquals("no such page", response.body);
    }

    @Test
    public void deleteSendsDeleteAndReportsStatus() {
        HttpResponse first = new HttpClient().delete(null, null, base + "/voicemail/greeting/alice", null);
        assertEquals(200, first.statusCode);
        assertEquals("", first.body);
        HttpResponse second = new HttpClient().delete(null, null, base + "/voicemail/greeting/alice", null);
        assertEquals(404, second.statusCode);
        assertEquals("DELETE /voicemail/greeting/alice null ", seen.get(1));
    }

    @Test
    public void fetchGetsWithQueryAndReturnsText() {
        assertEquals("[\"sip.eu west.test\"]", new HttpClient().fetch(pairs("region", "eu west"), base + "/balancing.ashx"));
        assertEquals("[\"sip.null.test\"]", new HttpClient().fetch(null, base + "/balancing.ashx"));
    }

    @Test(expected = UncheckedIOException.class)
    public void fetchThrowsOnErrorStatus() {
        new HttpClient().fetch(null, base + "/missing");
    }
}
