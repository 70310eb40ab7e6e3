// Stand-in for the chat server at OmegleAPI.OMEGLE_ROOT, which can't be had here.
// The JDK's HTTP server on loopback with the endpoints OmegleAPI calls, doing the pairing and relaying itself.
// Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ChatServer -Dexec.args="8085 [captcha]"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
	static final long POLL_MILLIS = 2000;

	static class Client {
		final String id;
		final List<String> topics;
		final List<String> events = new ArrayList<String>();
		Client partner;

		Client(String id, List<String> topics) {
			this.id = id;
			this.topics = topics;
		}
	}

	/** The feedback messages received. */
	public final List<String> feedback = new ArrayList<String>();
	private final boolean captcha;
	private final HttpServer http;
	private final Map<String, Client> clients = new HashMap<String, Client>();
	private final List<Client> waiting = new ArrayList<Client>();
	private int lastId;

	public ChatServer(int port, boolean captcha) throws IOException {
		this.captcha = captcha;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
				Arrays.asList(args).contains("captcha"));
		System.out.println("Chat stand-in at " + server.root());
	}

	/** The address for OmegleAPI.OMEGLE_ROOT. */
	public String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring(1), params);
		} catch (InterruptedException e) {
			answer = "[]";
		}
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> params) throws InterruptedException {
		switch (path) {
		case "start":
			return start(params);
		case "events":
			return events(params.get("id"));
		case "send":
			return tell(params.get("id"), "gotMessage", params.get("msg"));
		case "typing":
			return tell(params.get("id"), "typing");
		case "stoppedtyping":
			return tell(params.get("id"), "stoppedTyping");
		case "disconnect":
			return disconnect(params.get("id"));
		case "feedback":
			synchronized (feedback) {
				feedback.add(params.get("message"));
			}
			System.out.println("Feedback from " + params.get("email") + ": " + params.get("message"));
			return "win";
		default:
			return null;
		}
	}

	private synchronized String start(Map<String, String> params) {
		Client client = new Client("client" + ++lastId, topics(params.get("topics")));
		clients.put(client.id, client);
		if (captcha) {
			post(client, "recaptchaRequired", "stand-in captcha key");
		} else {
			pair(client);
		}
		return "{\"clientID\":\"" + client.id + "\"}";
	}

	private void pair(Client client) {
		Client partner = waiting.isEmpty() ? null : waiting.get(0);
		for (Client other : waiting) {
			if (!shared(client, other).isEmpty()) {
				partner = other;
				break;
			}
		}
		if (partner == null) {
			waiting.add(client);
			post(client, "waiting");
			return;
		}
		waiting.remove(partner);
		client.partner = partner;
		partner.partner = client;
		List<String> likes = shared(client, partner);
		for (Client c : new Client[] { partner, client }) {
			post(c, "connected");
			if (!likes.isEmpty()) {
				post(c, "commonLikes", String.join(", ", likes));
			}
		}
	}

	private synchronized String events(String id) throws InterruptedException {
		Client client = clients.get(id);
		if (client == null) {
			return "null";
		}
		long end = System.currentTimeMillis() + POLL_MILLIS;
		while (client.events.isEmpty() && clients.containsKey(id) && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		String answer = "[" + String.join(",", client.events) + "]";
		client.events.clear();
		return answer;
	}

	private synchronized String tell(String id, String... event) {
		Client client = clients.get(id);
		if (client == null) {
			return "fail";
		}
		if (client.partner != null) {
			post(client.partner, event);
		}
		return "win";
	}

	private synchronized String disconnect(String id) {
		Client client = clients.remove(id);
		if (client != null) {
			waiting.remove(client);
			if (client.partner != null) {
				client.partner.partner = null;
				post(client.partner, "strangerDisconnected");
			}
		}
		notifyAll();
		return "win";
	}

	private void post(Client client, String... event) {
		StringBuilder json = new StringBuilder("[");
		for (String part : event) {
			json.append(json.length() > 1 ? ",\"" : "\"");
			for (char c : part.toCharArray()) {
				json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
			}
			json.append('"');
		}
		client.events.add(json.append(']').toString());
		notifyAll();
	}

	private static List<String> shared(Client a, Client b) {
		List<String> likes = new ArrayList<String>(a.topics);
		likes.retainAll(b.topics);
		return likes;
	}

	private static List<String> topics(String json) {
		List<String> topics = new ArrayList<String>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
		while (m.find()) {
			topics.add(m.group(1).replaceAll("\\\\(.)", "$1"));
		}
		return topics;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (encoded == null ? "" : encoded).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
