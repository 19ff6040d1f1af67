/*
 * Stand-in for the back end's SOA sign-in service (a server of the back end's, not held here),
 * which IMEAuthProvider and IMEUserProvider POST to. It answers from the back end's own accounts.
 */
package ime.soa;

import ime.core.Environment;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves http://localhost:PORT/soa. The form field req holds
 * {service:'SSOService',method:'auth'|'findUser',args:[...]}; the answer is
 * {"status":"OK","returnValue":...}, or another status with a message. An empty server argument
 * means the main domain (domain 1).
 */
public class SOAServer {
	public static final int PORT = 8090;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/soa", SOAServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			String req = null;
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if (field.startsWith("req="))
					req = URLDecoder.decode(field.substring(4), "UTF-8");
			answer.put("status", "OK").put("returnValue", call(new JSONObject(req)));
		} catch (Exception e) {
			answer.put("status", "ERROR").put("message", String.valueOf(e.getMessage()));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static Object call(JSONObject call) {
		String method = "SSOService".equals(call.optString("service")) ? call.optString("method") : null;
		JSONArray args = call.getJSONArray("args");
		if ("auth".equals(method))
			return LoginSession.auth(args.getString(0), args.getString(1), domain(args.getString(2)));
		if ("findUser".equals(method)) {
			Principal p = new PrincipalService().findPrincipal(args.getString(0), domain(args.getString(1)));
			return p == null ? JSONObject.NULL : new JSONObject().put("name", p.getName());
		}
		throw new IllegalArgumentException("unknown service or method");
	}

	private static String domain(String server) {
		return server.isEmpty() ? Environment.instance().getDomain(1L).getName() : server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		Environment.instance();
		start(port);
		System.out.println("SOA sign-in service at http://localhost:" + port + "/soa");
	}
}
