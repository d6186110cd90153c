package coco.stubs;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the servers the app talks to, all on this machine: two peer
 * nodes (TLS on port 443), the DNS server that the discovery asks, and the web
 * server behind them (ports 80 and 9000). stubs/hosts maps the app's example
 * hosts to 127.0.0.1 (-Djdk.net.hosts.file).
 */
public class Stubs {

	// the stand-ins' settings
	public static final List<String> NODE_ADDRESSES = Arrays.asList("127.0.0.1", "127.0.0.2");
	public static final int NODE_PORT = 443;
	public static final String DISCOVERY_DOMAIN = "nodes.coco.example";
	public static final int DNS_PORT = 53;
	public static final int[] WEB_PORTS = { 80, 9000 };

	private static Stubs running;

	public final StubNode[] nodes = new StubNode[NODE_ADDRESSES.size()];

	public static synchronized Stubs start() throws Exception {
		if (running == null) {
			Stubs stubs = new Stubs();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream("stubs/node.p12"), "stubnode".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "stubnode".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			for (int i = 0; i < stubs.nodes.length; i++)
				stubs.nodes[i] = new StubNode(tls, NODE_ADDRESSES.get(i), NODE_PORT);
			new StubDns(DNS_PORT, DISCOVERY_DOMAIN, NODE_ADDRESSES, NODE_PORT);
			new StubWeb(WEB_PORTS);
			running = stubs;
		}
		return running;
	}

	public StubNode node(String address) {
		return nodes[NODE_ADDRESSES.indexOf(address)];
	}
}
