/* Stand-in for the game's server, which can't be had here: a small HTTP server on this machine that
   answers what the app asks. Started by the tests and the README's start command, or alone:
   java -cp target/classes gameserver.GameServer [port] [maintenance status: 0, 503 or 405] [released|deprecated|review] */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
	/** The port that the app's strings name. */
	public static final int PORT = 18765;

	/** 0: open; 503 or 405: in maintenance, the API (all but the tell-me-domain API) answers that status. */
	public volatile int maintenanceStatus;
	/** What the tell-me-domain API answers: released, deprecated or review. */
	public volatile String releaseType;
	/** How long the maintenance status (/a_storage_field) takes to answer, in milliseconds. */
	public volatile long statusDelayMillis;
	/** Each request as "METHOD uri|Authorization|body", in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final Map<String, Integer> guests = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static GameServer start(int port, int maintenanceStatus, String releaseType) throws IOException {
		return new GameServer(port, maintenanceStatus, releaseType);
	}

	private GameServer(int port, int maintenanceStatus, String releaseType) throws IOException {
		this.maintenanceStatus = maintenanceStatus;
		this.releaseType = releaseType;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
				+ exchange.getRequestHeaders().getFirst("Authorization") + "|" + body);
		// The review config points the app back at this server under /review.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/review(?=/)", "");
		String uuid = parameter((query == null ? "" : query) + "&" + body, "uuid");
		int status = 200;
		String answer = "{}";
		switch (path) {
		case "/tell_me_domain":
			String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/review";
			answer = "{\"release_type\":\"" + releaseType + "\"" + ("review".equals(releaseType)
					? ",\"config\":{\"google_play\":{\"api_server_url\":\"" + self + "\",\"front_server_url\":\"" + self + "\"}}"
					: "") + "}";
			break;
		case "/auth/tokens":
			if (uuid == null) {
				status = 400;
				break;
			}
			int kid = guests.computeIfAbsent(uuid, key -> guests.size() + 1);
			answer = "{\"access_token\":\"" + UUID.randomUUID().toString().replace("-", "") + "\",\"kid\":" + kid
					+ ",\"mac_key\":\"" + UUID.randomUUID().toString().replace("-", "") + "\",\"expires_in\":3600}";
			break;
		case "/auth/guests/me":
			Integer guestId = uuid == null ? null : guests.get(uuid);
			status = guestId == null ? 404 : 200;
			answer = guestId == null ? "{}" : "{\"guest_id\":" + guestId + ",\"name\":\"guest" + guestId + "\"}";
			break;
		case "/a_storage_field":
			try {
				Thread.sleep(statusDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			break;
		case "/top/notify_login":
			break;
		default:
			status = 404;
		}
		if (maintenanceStatus != 0 && !path.equals("/tell_me_domain")) {
			status = maintenanceStatus;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String parameter(String parameters, String name) {
		for (String pair : parameters.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && parts[0].equals(name)) {
				return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? args[2] : "released");
		System.out.println("game server stand-in on http://localhost:" + port);
	}
}
