/*
 * Stand-in for the provider's HTTP API that the app talks to (ServerUrlBuilder base + "/hello.ashx",
 * "/register.ashx", "/balance.ashx", ...), which can't be had here. A small working server on the loopback address
 * (JDK com.sun.net.httpserver, an ephemeral port unless one is given) that keeps its state in memory (State) and
 * computes every answer from that state and the request.
 *
 * Endpoints come in groups, one class per area, all listed in the constructor below; a group adds its paths to the
 * Routes. Paths are matched below the base URL with repeated slashes folded, since the app joins its base
 * ("http://127.0.0.1:<port>/emcd/") with paths that do or don't start with '/'.
 *
 * Run alone: java -cp <classes> backend.BackendServer [port] — prints the base URL and serves until stopped.
 */
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

	/** The path under which the API lives; the base URL ends with it. */
	public static final String CONTEXT = "/emcd";

	private final State state;
	private final Routes routes = new Routes();
	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;

	/** A server with a new State, on an ephemeral port. */
	public BackendServer() {
		this(new State(), 0);
	}

	public BackendServer(State state, int port) {
		this.state = state;
		this.requestedPort = port;
		List<EndpointGroup> groups = List.of(
				new AppInfoEndpoints(state),
				new SignUpEndpoints(state),
				new RegistrationEndpoints(state),
				new ProfileEndpoints(state),
				new BalanceEndpoints(state),
				new MoneyEndpoints(state),
				new GroupChatEndpoints(state),
				new HomeEndpoints(state),
				new ContactEndpoints(state),
				new SipEndpoints(state),
				new ChatEndpoints(state),
				new PlaceEndpoints(state));
		for (EndpointGroup group : groups) {
			group.register(routes);
		}
	}

	/** Binds 127.0.0.1 and starts serving; returns this for chaining. */
	public synchronized BackendServer start() throws IOException {
		if (server != null) {
			return this;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "backend-http");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		server.start();
		synchronized (state) {
			state.baseUrl = getBaseUrl();
		}
		state.log("serving on " + getBaseUrl());
		return this;
	}

	public synchronized void stop() {
		if (server == null) {
			return;
		}
		server.stop(0);
		executor.shutdownNow();
		try {
			executor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
		executor = null;
		state.log("stopped");
	}

	public synchronized int getPort() {
		if (server == null) {
			throw new IllegalStateException("not started");
		}
		return server.getAddress().getPort();
	}

	/** E.g. "http://127.0.0.1:40123/emcd/": what the app's ServerUrlBuilder.serverBase is set to. */
	public String getBaseUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + CONTEXT + "/";
	}

	public State getState() {
		return state;
	}

	/** Whether user/password belong to a usable account: the answer the SIP stand-in's registrar needs. */
	public boolean isKnownAccount(String user, String password) {
		return state.isKnownAccount(user, password);
	}

	/** The path below CONTEXT with slashes folded, e.g. "/emcd//hello.ashx" gives "/hello.ashx"; null when outside. */
	static String relativePath(String path) {
		String folded = path.replaceAll("/{2,}", "/");
		if (folded.equals(CONTEXT) || folded.equals(CONTEXT + "/")) {
			return "/";
		}
		return folded.startsWith(CONTEXT + "/") ? folded.substring(CONTEXT.length()) : null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		String logLine = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		try {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String path = relativePath(exchange.getRequestURI().getPath());
			Endpoint endpoint = path == null ? null : routes.find(path);
			if (endpoint == null) {
				reply = Reply.status(404, "no such endpoint");
			} else {
				Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
						exchange.getRequestHeaders(), body);
				logLine = request + " " + masked(request.params());
				reply = endpoint.handle(request);
			}
		} catch (RuntimeException e) {
			state.log("error in " + logLine + ": " + e);
			reply = Reply.status(500, "server error");
		}
		state.log(logLine + " -> " + reply.httpStatus + " " + (!reply.loggable ? "(credentials)"
				: reply.body.length <= 200 ? reply.bodyText() : reply.body.length + " bytes"));
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(reply.httpStatus, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** The parameters for the log, with passwords hidden. */
	private static String masked(Map<String, String> params) {
		StringBuilder out = new StringBuilder("{");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (out.length() > 1) {
				out.append(", ");
			}
			String name = param.getKey();
			boolean secret = name.equals("p") || name.equals("up") || name.toLowerCase().contains("pass");
			out.append(name).append('=').append(secret ? "***" : param.getValue());
		}
		return out.append('}').toString();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		BackendServer server = new BackendServer(new State(), port).start();
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}
}
