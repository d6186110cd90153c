package coco.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for a peer node: TLS on one address. A CONNECT to the VPN server
 * (VPN<n>:8000) opens a VPN session: the MAGIC handshake, then tunnel frames
 * both ways, heartbeats, and echo replies to the pings sent through it. Any
 * other request is proxied to its origin, as an HTTP proxy does.
 */
public class StubNode implements Runnable {

	private static final AtomicInteger clients = new AtomicInteger(1);

	public final String address;
	private final SSLContext tls;
	private final int port;
	private volatile ServerSocket server;
	private volatile boolean silent = true;
	/** the padding range this node's VPN server asks for */
	public volatile int paddingRange = 200;
	private Thread acceptor;

	public StubNode(SSLContext tls, String address, int port) throws IOException, InterruptedException {
		this.tls = tls;
		this.address = address;
		this.port = port;
		silence(false);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s), "node session").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** silent, the node is dead: it takes no new connection and sends nothing more */
	public synchronized void silence(boolean on) throws IOException, InterruptedException {
		if (on == silent)
			return;
		silent = on;
		if (on) {
			server.close();
			acceptor.join();
		} else {
			server = tls.getServerSocketFactory().createServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(address, port), 50);
			acceptor = new Thread(this, "node " + address);
			acceptor.start();
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					return;
				head.write(b);
			}
			String[] lines = head.toString("ISO-8859-1").split("\r\n");
			String[] request = lines[0].split(" ");
			if (request[0].equals("CONNECT") && request[1].startsWith("VPN")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				vpn(new DataInputStream(in), out);
			} else {
				URL url = new URL(request[1]);
				Socket origin = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());
				StringBuilder forward = new StringBuilder(request[0] + " " + url.getFile() + " HTTP/1.0\r\n");
				for (int i = 1; i < lines.length; i++)
					if (!lines[i].toLowerCase().matches("(proxy-)?connection:.*"))
						forward.append(lines[i]).append("\r\n");
				origin.getOutputStream().write((forward + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
				origin.getInputStream().transferTo(out);
				origin.close();
			}
		} catch (Exception e) {
			// the session ends
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void vpn(DataInputStream in, OutputStream out) throws Exception {
		byte[] hello = new byte[16];
		in.readFully(hello);
		if (hello[0] != 0x12 || hello[1] != 0x34 || hello[2] != (byte) 0xff || hello[3] != 1)
			throw new IOException("not a hello");
		int n = clients.incrementAndGet() % 250 + 2;
		// MAGIC2, the client's address, the dns, min packet length 100, the padding range,
		// heartbeat every 5 s within 2, handshake padding 200
		out.write(new byte[] { 0x12, 0x34, (byte) 0xff, 2, 10, 8, 0, (byte) n, 10, 8, 0, 1, 0, 100,
				(byte) (paddingRange >> 8), (byte) paddingRange, 0, 5, 0, 2, 0, (byte) 200 });
		in.readFully(new byte[8]);
		Thread heartbeat = new Thread(() -> {
			try {
				while (!silent) {
					send(out, new byte[0]);
					Thread.sleep(5000);
				}
			} catch (Exception e) {
			}
		}, "node heartbeat");
		heartbeat.setDaemon(true);
		heartbeat.start();
		while (true) {
			byte[] packet = new byte[in.readUnsignedShort()];
			byte[] padding = new byte[in.readUnsignedShort()];
			in.readFully(packet);
			in.readFully(padding);
			byte[] reply = echoReply(packet);
			if (reply != null && !silent)
				send(out, reply);
		}
	}

	private static synchronized void send(OutputStream out, byte[] packet) throws IOException {
		byte[] frame = new byte[packet.length + 4];
		frame[0] = (byte) (packet.length >> 8);
		frame[1] = (byte) packet.length;
		System.arraycopy(packet, 0, frame, 4, packet.length);
		out.write(frame);
	}

	/** the reply to an IPv4 ICMP echo request, or null */
	public static byte[] echoReply(byte[] p) {
		if (p.length < 28 || (p[0] >> 4) != 4 || p[9] != 1)
			return null;
		int ihl = (p[0] & 0xf) * 4;
		if (p[ihl] != 8)
			return null;
		byte[] r = p.clone();
		System.arraycopy(p, 12, r, 16, 4);
		System.arraycopy(p, 16, r, 12, 4);
		r[ihl] = 0;
		checksum(r, ihl, r.length, ihl + 2);
		checksum(r, 0, ihl, 10);
		return r;
	}

	public static void checksum(byte[] b, int from, int to, int at) {
		b[at] = b[at + 1] = 0;
		long sum = 0;
		for (int i = from; i < to; i += 2)
			sum += ((b[i] & 0xff) << 8) | (i + 1 < to ? b[i + 1] & 0xff : 0);
		while ((sum >> 16) != 0)
			sum = (sum & 0xffff) + (sum >> 16);
		b[at] = (byte) (~sum >> 8);
		b[at + 1] = (byte) ~sum;
	}
}
