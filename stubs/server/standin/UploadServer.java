// Stand-in for the log upload service at ShareHelper.UPLOAD_URL, which can't be had here.
// The JDK's HTTP server on loopback: it keeps the part "log" of a multipart POST and answers with the
// address where it then serves that file by GET. commons-fileupload reads the multipart body.
// Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.UploadServer -Dexec.args="8086"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;

public class UploadServer {
	private final HttpServer http;
	private final Map<String, byte[]> logs = new ConcurrentHashMap<String, byte[]>();

	public UploadServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("Upload stand-in at " + server.root() + "ulog.php");
	}

	public String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		if (exchange.getRequestMethod().equals("POST")) {
			byte[] log = part(exchange, "log");
			String name = "logs/" + (logs.size() + 1) + ".html";
			if (log != null) {
				logs.put(name, log);
			}
			answer = log == null ? null : (root() + name).getBytes(StandardCharsets.UTF_8);
		} else {
			answer = logs.get(exchange.getRequestURI().getPath().substring(1));
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null) {
				out.write(answer);
			}
		}
	}

	private static byte[] part(HttpExchange exchange, String name) throws IOException {
		Matcher boundary = Pattern.compile("boundary=([^;]+)")
				.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) {
			return null;
		}
		MultipartStream multipart = new MultipartStream(exchange.getRequestBody(),
				boundary.group(1).getBytes(StandardCharsets.US_ASCII), 4096, null);
		for (boolean more = multipart.skipPreamble(); more; more = multipart.readBoundary()) {
			String headers = multipart.readHeaders();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.readBodyData(body);
			if (headers.contains("name=\"" + name + "\"")) {
				return body.toByteArray();
			}
		}
		return null;
	}
}
