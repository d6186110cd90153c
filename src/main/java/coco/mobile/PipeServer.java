package coco.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The local end of the pipe: each connection to 127.0.0.1:19090 is relayed
 * to a peer over TLS by a PipeWorker
 */
class PipeServer implements Runnable {

	private static final String TAG = "wj-pipe";

	SSLSocketFactory sslSocketFactory;
	final PeerDiscovery discovery;
	private ServerSocket serverSocket;

	PipeServer() throws Exception {
		sslSocketFactory = NetUtil.createTrustAllSocketFactory();
		discovery = new PeerDiscovery(sslSocketFactory, null);
	}

	void start() throws IOException {
		Thread t = new Thread(discovery);
		t.setName("pipedisco");
		t.start();
		serverSocket = new ServerSocket(19090, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "pipe").start();
	}

	@Override
	public void run() {
		try {
			for (int n = 0;; n++) {
				Socket local = serverSocket.accept();
				new Thread(new PipeWorker(this, local), "pipe_" + n).start();
			}
		} catch (IOException ex) {
			AppLogger.logDebug(TAG, "pipe closed: " + ex.toString());
		}
	}

	boolean isPeerAvailable() {
		return discovery.getNode() != null;
	}

	void stop() {
		discovery.stop();
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * a peer that can't be reached is dropped
	 */
	void verifyNode(String ip) {
		try {
			NetUtil.closeSocket(sslSocketFactory.createSocket(ip, 443));
		} catch (IOException ex) {
			AppLogger.logDebug(TAG, "drop peer " + ip);
			discovery.setNodeBad(ip);
		}
	}
}
