// Stand-in for the passport API server, a sign-in service that is not rebuilt here.
// It answers the form POSTs user/checkToken and user/checkPermission with true or false,
// from a properties file of token=url,url,... lines.
// Start: java stubs/PassportApi.java PORT USERS_FILE
package stubs;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class PassportApi {

	public static void main(String[] args) throws Exception {
		Properties users = new Properties();
		try (FileInputStream in = new FileInputStream(args[1])) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				if (field.length == 2) {
					form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
				}
			}
			String path = exchange.getRequestURI().getPath();
			String urls = users.getProperty(String.valueOf(form.get("token")));
			boolean answer = urls != null && "POST".equals(exchange.getRequestMethod()) && (path.endsWith("/checkToken")
					|| path.endsWith("/checkPermission") && Arrays.asList(urls.split(",")).contains(form.get("url")));
			byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
