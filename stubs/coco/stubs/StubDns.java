package coco.stubs;

import coco.mobile.CipherState;
import coco.mobile.StreamCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the discovery DNS server: a query for the discovery domain is
 * answered with one CNAME per node, whose first label packs the node's address
 * and port (encrypted with the app's key, then base64)
 */
public class StubDns implements Runnable {

	private final DatagramSocket socket;
	private final String domain;
	private final List<String> nodes;
	private final int nodePort;

	public StubDns(int port, String domain, List<String> nodes, int nodePort) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		this.domain = domain;
		this.nodes = nodes;
		this.nodePort = nodePort;
		new Thread(this, "dns").start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		while (true) {
			try {
				DatagramPacket query = new DatagramPacket(buf, buf.length);
				socket.receive(query);
				byte[] answer = answer(buf);
				socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	byte[] answer(byte[] q) throws IOException {
		StringBuilder name = new StringBuilder();
		int end = 12;
		for (; q[end] != 0; end += (q[end] & 0xff) + 1)
			name.append(name.length() > 0 ? "." : "").append(new String(q, end + 1, q[end] & 0xff, "ISO-8859-1"));
		end += 5;
		boolean known = name.toString().equalsIgnoreCase(domain);
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(q, 0, 2);
		a.write(new byte[] { (byte) 0x81, (byte) (known ? 0x80 : 0x83), 0, 1, 0, (byte) (known ? nodes.size() : 0), 0, 0, 0, 0 });
		a.write(q, 12, end - 12);
		for (int i = 0; known && i < nodes.size(); i++) {
			byte[] key = new byte[6];
			System.arraycopy(InetAddress.getByName(nodes.get(i)).getAddress(), 0, key, 0, 4);
			key[4] = (byte) (nodePort >> 8);
			key[5] = (byte) nodePort;
			CipherState state = new CipherState();
			StreamCipher.initState(StreamCipher.key, state);
			StreamCipher.crypt(key, state);
			byte[] label = Base64.getEncoder().encode(key);
			// name: pointer to the query; CNAME, IN, ttl 60; alias: the label, then a pointer to the query
			a.write(new byte[] { (byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, (byte) (label.length + 3), (byte) label.length });
			a.write(label);
			a.write(new byte[] { (byte) 0xc0, 12 });
		}
		return a.toByteArray();
	}
}
