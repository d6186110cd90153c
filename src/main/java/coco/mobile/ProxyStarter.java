package coco.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * The local web proxy: pages go through the pipe at 127.0.0.1:19090, and a
 * media player fetches http://127.0.0.1:19092/<url> here, which is relayed through it
 */
class ProxyStarter implements Runnable {

	private static final String TAG = "wj-proxy";

	private ServerSocket server;
	private Socket client;

	static void start(Context context) {
		try {
			ProxyStarter relay = new ProxyStarter();
			relay.server = new ServerSocket(19092, 50, InetAddress.getByName("127.0.0.1"));
			new Thread(relay, "mediarelay").start();
		} catch (IOException ex) {
			AppLogger.logDebug(TAG, "media relay not started: " + ex.toString());
		}
	}

	@Override
	public void run() {
		if (server != null) {
			try {
				while (true) {
					ProxyStarter relay = new ProxyStarter();
					relay.client = server.accept();
					new Thread(relay, "media").start();
				}
			} catch (IOException ex) {
				AppLogger.logDebug(TAG, "media relay stopped: " + ex.toString());
			}
			return;
		}
		HttpURLConnection conn = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String url = in.readLine().split(" ")[1].substring(1);
			String range = null;
			for (String line; (line = in.readLine()) != null && line.length() > 0;)
				if (line.toLowerCase().startsWith("range:"))
					range = line.substring(6).trim();
			conn = (HttpURLConnection) new URL(url).openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 19090)));
			if (range != null)
				conn.setRequestProperty("Range", range);
			int code = conn.getResponseCode();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
			for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" })
				if (conn.getHeaderField(name) != null)
					head.append(name + ": " + conn.getHeaderField(name) + "\r\n");
			out.write((head + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
			InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] buf = new byte[4096];
			for (int n; body != null && (n = body.read(buf)) != -1;)
				out.write(buf, 0, n);
		} catch (Exception ex) {
			AppLogger.logDebug(TAG, "media relay failed: " + ex.toString());
		} finally {
			NetUtil.closeSocket(client);
			if (conn != null)
				conn.disconnect();
		}
	}
}
