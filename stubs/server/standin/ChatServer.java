// Stand-in for the chat server at OmegleAPI.OMEGLE_ROOT, which can't be had here.
// The JDK's HTTP server on loopback with the endpoints OmegleAPI calls, doing the pairing and relaying itself:
// plain chats, and a spy who asked a question watching two clients that started with wantsspy=1 discuss it.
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
		// A spy's question; a spyee's spy and the name it is shown under there.
		String question;
		Client spy;
		String name;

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
	private final List<Client> spies = new ArrayList<Client>();
	private final List<Client> spyees = new ArrayList<Client>();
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
			return tell(params.get("id"), "spyMessage", "gotMessage", params.get("msg"));
		case "typing":
			return tell(params.get("id"), "spyTyping", "typing");
		case "stoppedtyping":
			return tell(params.get("id"), "spyStoppedTyping", "stoppedTyping");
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
			// With captcha on, no client is ever paired, since no path here takes a captcha
			// answer; the live service paired a client once its captcha was solved.
			post(client, "recaptchaRequired", "stand-in captcha key");
		} else if (params.containsKey("ask")) {
			spies.add(client);
			client.question = params.get("ask");
			post(client, "waiting");
			watch();
		} else if ("1".equals(params.get("wantsspy"))) {
			spyees.add(client);
			post(client, "waiting");
			watch();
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

	/** Joins a spy with two spyees when there are. */
	private void watch() {
		if (spies.isEmpty() || spyees.size() < 2) {
			return;
		}
		Client spy = spies.remove(0);
		Client one = spyees.remove(0);
		Client two = spyees.remove(0);
		one.partner = two;
		two.partner = one;
		one.name = "Stranger 1";
		two.name = "Stranger 2";
		for (Client c : new Client[] { spy, one, two }) {
			post(c, "question", spy.question);
			post(c, "connected");
		}
		one.spy = spy;
		two.spy = spy;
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

	private synchronized String tell(String id, String spyEvent, String... event) {
		Client client = clients.get(id);
		if (client == null) {
			return "fail";
		}
		if (client.partner != null) {
			post(client.partner, event);
		}
		if (client.spy != null) {
			String[] seen = new String[event.length + 1];
			seen[0] = spyEvent;
			seen[1] = client.name;
			System.arraycopy(event, 1, seen, 2, event.length - 1);
			post(client.spy, seen);
		}
		return "win";
	}

	private synchronized String disconnect(String id) {
		Client client = clients.remove(id);
		if (client != null) {
			waiting.remove(client);
			spies.remove(client);
			spyees.remove(client);
			if (client.partner != null) {
				client.partner.partner = null;
				post(client.partner, "strangerDisconnected");
			}
			if (client.spy != null) {
				post(client.spy, "spyDisconnected", client.name);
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
