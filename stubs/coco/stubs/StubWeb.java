package coco.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web behind the nodes: the home and portal pages, the
 * version file and the update (/mobileversion/, /download/um.apk), the
 * caller's address (/ip/), and files under /download/ and /media/
 */
public class StubWeb implements HttpHandler {

	public static final String LATEST_VERSION = "2.3";
	public static final byte[] UPDATE = "coco mobile 2.3 update package".getBytes();

	public StubWeb(int... ports) throws IOException {
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		byte[] body = null;
		String type = "text/html";
		try {
			if (path.equals("/index.html") || path.equals("/"))
				body = ("<html><head><title>" + host + "</title></head><body>page of " + host + "</body></html>").getBytes();
			else if (path.equals("/ip/"))
				body = ex.getRemoteAddress().getAddress().getHostAddress().getBytes();
			else if (path.equals("/mobileversion/"))
				body = (LATEST_VERSION + ";" + md5(UPDATE) + " ").getBytes();
			else if (path.equals("/download/um.apk"))
				body = UPDATE;
			else if (path.startsWith("/download/") || path.startsWith("/media/")) {
				body = ("file " + path + " from " + host).getBytes();
				type = path.startsWith("/media/") ? "audio/mpeg" : "application/octet-stream";
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		int code = body == null ? 404 : 200;
		if (body == null)
			body = "not found".getBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
