package common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * HttpRequestSender.execute against an event list on 127.0.0.1 (ephemeral port) that answers
 * 304 when nothing changed since If-Modified-Since, and the small id and transport helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestSenderTest {

    private HttpServer server;
    private String base;
    private Context context;

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile String lastModified;
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        events.add("hello");
        lastModified = httpDate(1700000000000L);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/events", this::events);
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
     * GET: the events as lines with Last-Modified and Content-Range "records 0-(n-1)/n", or 304
     * when If-Modified-Since equals the last change. PUT: appends the body as an event.
     */
    private void events(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        seen.add(method + " " + exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        if (method.equals("PUT")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            events.add(new String(body, StandardCharsets.UTF_8));
            lastModified = httpDate(1700000000000L + events.size() * 1000L);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] bytes = String.join("\n", events).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Last-Modified", lastModified);
        exchange.getResponseHeaders().add("Content-Range", "records 0-" + (events.size() - 1) + "/" + events.size());
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        exchange.close();
    }

    /** Reads the event list: OK with the lines as body and the record count as the only value. */
    private class EventsAction implements IHttpAction {
        final String ifModifiedSince;
        final HttpMethod method;
        final String newEvent;

        EventsAction(String ifModifiedSince) {
            this(null, ifModifiedSince, null);
        }

        EventsAction(HttpMethod method, String ifModifiedSince, String newEvent) {
            this.method = method;
            this.ifModifiedSince = ifModifiedSince;
            this.newEvent = newEvent;
        }

        @Override
        public String getUrl() {
            return base + "/events";
        }

        @Override
        public HttpMethod getHttpMethod() {
            return method;
        }

        @Override
        public HttpEntity getRequestBody() {
            return newEvent == null ? null : new StringEntity(newEvent, StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            Map<String, String> headers = new HashMap<String, String>();
            if (ifModifiedSince != null) {
                headers.put("If-Modified-Since", ifModifiedSince);
            }
            return headers;
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            String range = headers.get("Content-Range");
            if (range == null) {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, headers,
                    new String[]{range.substring(range.indexOf('/') + 1)}, responseBody);
        }
    }

    @Test
    public void executeRunsTheActionAndParsesTheReply() {
        HttpActionResponse response = HttpRequestSender.execute(context, new EventsAction(null));

        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        assertEquals("hello", response.getBody());
        assertEquals("1", response.getValues()[0]);
        assertEquals(lastModified, response.getHeaders().get("Last-Modified"));
        assertEquals(200, response.getCode().intValue());
        assertEquals("GET null", seen.get(0));
    }

    @Test
    public void notModifiedFailsWithStatus304() {
        HttpActionResponse response = HttpRequestSender.execute(context, new EventsAction(lastModified));

        assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
        assertEquals(304, response.getCode().intValue());
    }

    @Test
    public void putSendsTheBodyAndANewDateComesBack() {
        String before = lastModified;
        HttpActionResponse put = HttpRequestSender.execute(context,
                new EventsAction(IHttpAction.HttpMethod.PUT, null, "call from bob"));
        assertEquals(204, put.getCode().intValue());

        HttpActionResponse response = HttpRequestSender.execute(context, new EventsAction(before));
        assertEquals(HttpActionResponse.Status.OK, response.getStatus());
        assertEquals("hello\ncall from bob", response.getBody());
        assertEquals("2", response.getValues()[0]);
        assertEquals("PUT null", seen.get(0));
    }

    @Test
    public void noServerGivesFail() {
        server.stop(0);
        server = null;
        HttpActionResponse response = HttpRequestSender.execute(context, new EventsAction(null));

        assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
        assertNull(response.getBody());
    }

    @Test
    public void transportsByNameAndNumber() {
        assertEquals("2", HttpRequestSender.transportFor("TLS"));
        assertEquals("1", HttpRequestSender.transportFor("tcp"));
        assertEquals("0", HttpRequestSender.transportFor("SCTP"));
        assertEquals("UDP", HttpRequestSender.transportName(0));
        assertEquals("TLS", HttpRequestSender.transportName(Integer.parseInt(HttpRequestSender.transportFor("TLS"))));
        assertEquals("UDP", HttpRequestSender.transportName(7));
    }

    @Test
    public void deviceIdStaysTheSameAndUuidsDiffer() {
        String id = HttpRequestSender.getDeviceId(context);
        assertFalse(id.isEmpty());
        assertEquals(id, HttpRequestSender.getDeviceId(context));
        assertEquals(HttpRequestSender.getInstanceId(context), HttpRequestSender.getInstanceId(context));
        assertNotEquals(HttpRequestSender.generateUuid(), HttpRequestSender.generateUuid());
        assertTrue(HttpRequestSender.generateUuid().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }
}
