package coco.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Finds the nodes: the first node ever found, then those the DNS answers for
 * the discovery domains carry, kept in the link table
 */
class PeerDiscovery implements Runnable {

	private static final String TAG = "wj-disco";

	// the latest version and its md5, as the server tells
	static String latestVersion = null;
	static String latestVersionMd5 = null;
	static boolean upgradeStarted = false;

	private final SSLSocketFactory sslFactory;
	final VpnClient client;
	private final Context context;
	private volatile List<String> nodes = new ArrayList<String>();
	private final Set<String> badNodes = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean stopped = false;
	private int hbInterval = 0, hbRange = 0;

	PeerDiscovery(SSLSocketFactory sslFactory, VpnClient client) {
		this.sslFactory = sslFactory;
		this.client = client;
		context = client != null ? client : LaunchPad.getAppContext();
	}

	@Override
	public void run() {
		LocalStoreDb store = LocalStoreDb.getInstance(context);
		while (!stopped) {
			try {
				if (getNode() == null) {
					if (!nodes.isEmpty()) {
						// every node went bad: ask again
						store.clearDiscoveryLinks();
						badNodes.clear();
					}
					discover(store);
					List<String> found = new ArrayList<String>();
					String first = store.getFirstCipAddress();
					if (first.length() > 0)
						found.add(first);
					for (String ip : store.getLinkUrls(LocalStoreDb.LINKTYPE_DISC_IP))
						if (!found.contains(ip))
							found.add(ip);
					nodes = found;
					AppLogger.logDebug(TAG, "nodes: " + found);
				}
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				break;
			} catch (Exception ex) {
				AppLogger.logDebug(TAG, "discovery failed: " + ex.toString());
			}
		}
	}

	private void discover(LocalStoreDb store) throws IOException {
		Set<String> domains = store.getLinkUrls(LocalStoreDb.LINKTYPE_DISC_DOMAIN);
		if (domains.isEmpty()) {
			String domain = context.getString(R.string.disc_domain);
			store.insertLink(domain, LocalStoreDb.LINKTYPE_DISC_DOMAIN);
			domains.add(domain);
		}
		for (String domain : domains) {
			for (byte[] key : query(domain)) {
				if (key == null)
					continue;
				String ip = NetUtil.ipv4ToString(key);
				if (store.getFirstCipAddress().length() == 0)
					store.insertLink(ip, LocalStoreDb.LINKTYPE_FIRST_CIP);
				else if (!store.getFirstCipAddress().equals(ip))
					store.insertLink(ip, LocalStoreDb.LINKTYPE_DISC_IP);
			}
		}
	}

	private byte[][] query(String domain) throws IOException {
		DatagramSocket s = new DatagramSocket();
		if (client != null)
			client.protect(s);
		try {
			s.setSoTimeout(3000);
			byte[] q = DnsPacket.encodeQueryName(domain);
			s.send(new DatagramPacket(q, q.length,
					InetAddress.getByName(context.getString(R.string.dns_server)), 53));
			byte[] buf = new byte[1500];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			s.receive(answer);
			return DnsPacket.parseResponse(Arrays.copyOf(buf, answer.getLength()));
		} finally {
			s.close();
		}
	}

	/**
	 * a node not known to be bad, or null
	 */
	String getNode() {
		for (String node : nodes)
			if (!badNodes.contains(node))
				return node;
		return null;
	}

	void setNodeBad(String node) {
		badNodes.add(node);
	}

	void setHeartbeat(int interval, int range) {
		hbInterval = interval;
		hbRange = range;
	}

	void stop() {
		stopped = true;
	}

	/**
	 * asks the node in use for the url: 0 when it answers
	 */
	int checkUrl(String url) throws IOException {
		URL target = new URL(url);
		String node = client != null ? client.nodeAddress : getNode();
		SSLSocket s = null;
		Socket plain = new Socket();
		try {
			if (client != null)
				client.protect(plain);
			plain.connect(new InetSocketAddress(node, 443), 5000);
			s = (SSLSocket) sslFactory.createSocket(plain, node, 443, true);
			s.setSoTimeout(5000);
			s.getOutputStream().write(("GET " + url + " HTTP/1.0\r\nHost: " + target.getHost()
					+ "\r\nConnection: close\r\n\r\n").getBytes());
			String status = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			return status != null && status.startsWith("HTTP/1.") && status.contains(" 200") ? 0 : 1;
		} catch (IOException ex) {
			AppLogger.logDebug(TAG, "node " + node + " does not answer: " + ex.toString());
			return 1;
		} finally {
			NetUtil.closeSocket(s);
			NetUtil.closeSocket(plain);
		}
	}
}
