/*
 * Stand-in for an Enjin site's API, on 127.0.0.1 only: GET /api/get-users answers a JSON object with one
 * {"username": ...} entry per line of the users file, read at each request; with --access-denied it answers
 * as a site whose API is disabled. Usage: java standin.EnjinForum PORT USERS-FILE [--access-denied]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class EnjinForum {
	public static void main(String[] args) throws IOException {
		HttpServer forum = start(Integer.parseInt(args[0]), Path.of(args[1]), List.of(args).contains("--access-denied"));
		System.out.println("Enjin forum stand-in at http://127.0.0.1:" + forum.getAddress().getPort());
	}

	public static HttpServer start(int port, Path users, boolean accessDenied) throws IOException {
		HttpServer forum = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		forum.createContext("/api/get-users", exchange -> {
			JSONObject json = new JSONObject();
			List<String> names = Files.readAllLines(users);
			for (int i = 0; i < names.size(); i++) {
				json.put(String.valueOf(i + 1), new JSONObject().put("username", names.get(i)));
			}
			String text = accessDenied ? "{\"status\":\"error\",\"error\":\"Access Denied\"}" : json.toString();
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		forum.start();
		return forum;
	}
}
