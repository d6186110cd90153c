package coco.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VpnClient extends VpnService implements Handler.Callback, Runnable {
	private static final String TAG = "VpnClient";
	private static final String VPN_NAME = "wujieVPN";
	private static final byte[] MAGIC1 = { 0x12, 0x34, (byte) 0xff, 0x1 },
			MAGIC2 = { 0x12, 0x34, (byte) 0xff, 0x2 },
			MAGIC3 = { 0x12, 0x34, (byte) 0xff, 0x3 },
			PROTO_VER = { 0, 0, 0, 1 }, EMPTY_ARRAY_4BYTE = new byte[4],
			EMPTY_ARRAY_2BYTE = new byte[2];
	private static final int DEFAULT_MIN_PKT_LEN = 50,
			DEFAULT_PADDING_RANGE = 500, DEFAULT_HS_PADDING_RANGE = 200,
			BUFFER_SIZE = 4096;
	private Random random;
	// for stopping the app
	private BroadcastReceiver stopReceiver = null;
	private SSLSocketFactory sslFactory;
	PeerDiscovery discovery;
	String lastGoodNode = null;
	private boolean firstConnect = true;
	private Handler handler;
	private AtomicBoolean vpnServerBad = null, nodeBad = null;
	private int serverPort = 443;
	private PendingIntent configureIntent;
	AtomicLong bytesIn = null, bytesOut = null;

	private byte[] vpnAddr = new byte[4];
	private String vpnAddress = NetUtil.ipRangeToString(EMPTY_ARRAY_4BYTE, 0,
			3);
	public static String dnsServer = "";
	// the vpn server, reached at :9000 for /ip/ and /mobileversion/
	public static String serverAddress;
	// packets sent and seconds waited since the node was last heard from
	AtomicLong hbOutCount = null, hbNewCount = null;
	String nodeAddress = null;
	private Intent connectIntent;
	// parameters received from the vpn server
	private int minPktLen = 0, paddingRange = 0, hbInterval = 0, hbRange = 0,
			vpnNumber = -1;
	private byte[] handshakePadding = new byte[2];

	// make sure the size is no more than 1400
	int computePadding(int dataSize) {
		int padding = 0;

		// pad short packets up to at least the minimum packet length
		if (dataSize < minPktLen) {
			padding = minPktLen + (paddingRange > 0 ? random.nextInt(paddingRange) : 0) - dataSize;
		}

		return dataSize + padding > 1400 ? 1400 - dataSize
				: padding;
	}

	/*****************************************/
	/* vpn thread */
	/*****************************************/
	private Thread vpnThread;
	private ParcelFileDescriptor[] tunFds = new ParcelFileDescriptor[2];
	private int tunIndex = 0; // the index of the tunFds currently in use

	private String nextNode() throws InterruptedException {
		// wait for a node other than the last good one
		String n;
		for (;;) {
			n = discovery.getNode();
			if (n == null)
				Thread.sleep(500);
			else {
				if (lastGoodNode == null || !lastGoodNode.equals(n))
					return n;
				markNodeBad(lastGoodNode);
			}
		}
	}

	/**
	 * marks the node as bad so a new one gets picked
	 */
	private void markNodeBad(String node) {

		AppLogger.logDebug(TAG, "setNodeBad: " + node);
		nodeBad.set(true);

		discovery.setNodeBad(node);
	}

	/*******************************************
	 * out going thread: read data from tun and write to SSL
	 *******************************************/
	private TunnelWriter tunOutThread = null;

	private TunnelInThread tunInThread = null;
	private HeartbeatMonitor heartbeatThread = null;
	private int tunOutCount = 0;
	private int tunInCount = 0;
	private int heartbeatCount = 0;

	private String fakeHostName() {
		if (vpnNumber == -1) {
			vpnNumber = random.nextInt(100) + 1;
		}
		return "VPN" + vpnNumber;
	}

	private void newVpnNumber() {
		int old = vpnNumber;
		while (vpnNumber == old) {
			vpnNumber = random.nextInt(100) + 1;
		}
	}

	/*******************************************************
	 * Ready for handling the messages
	 *******************************************************/

	@Override
	public boolean handleMessage(Message m) {
		if (m != null) {
			Toast.makeText(this, m.what, Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	@Override
	public void onDestroy() {
		AppLogger.logDebug(TAG, "vpnservice destroied");
		teardown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		random = new Random(System.currentTimeMillis());
		bytesIn = new AtomicLong(0);
		bytesOut = new AtomicLong(0);
		vpnServerBad = new AtomicBoolean(true);
		nodeBad = new AtomicBoolean(true);
		hbOutCount = new AtomicLong(0);
		hbNewCount = new AtomicLong(0);
		serverAddress = getString(R.string.server_address);

		tunFds[0] = tunFds[1] = null;

		System.arraycopy(EMPTY_ARRAY_4BYTE, 0, vpnAddr, 0, 4);
		System.arraycopy(EMPTY_ARRAY_2BYTE, 0, handshakePadding, 0, 2);

		try {
			if (discovery != null)
				discovery.stop();
			sslFactory = NetUtil.createTrustAllSocketFactory();
			discovery = new PeerDiscovery(sslFactory, this);
			Thread t = new Thread(discovery);
			t.setName("vpndisco");
			t.start();
		} catch (Exception ex) {
			AppLogger.logException(ex);
			throw new IllegalStateException("Cannot initiate ssl factory");
		}

		// initialize the handler for toast messages
		if (handler == null) {
			handler = new Handler(this);
		}
		// if current thread is running, kill it

		if (vpnThread != null) {
			vpnThread.interrupt();
		}

		connectIntent = new Intent("vpnconn");

		IntentFilter intentFilter = new IntentFilter("appstop");
		if (stopReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		stopReceiver = new AppStopReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
				intentFilter);

		vpnThread = new Thread(this, "VpnThread");
		vpnThread.start();

		return START_NOT_STICKY;
	}

	@Override
	public synchronized void run() {
		// this is the only thread that deals with vpn interface
		try {
			AppLogger.logDebug(TAG, "Starting");

			// reconnect whenever the node or the vpn server goes bad
			while (true) {
				if (!vpnServerBad.get() && !nodeBad.get()) {
					Thread.sleep(100);
					continue;
				}
				handler.sendEmptyMessage(R.string.connecting);

				AppLogger.logDebug(TAG, "bad node/tunnel: node="
						+ lastGoodNode + " vpn=" + vpnNumber);
				// stop the threads of the old tunnel
				if (tunOutThread != null) {
					tunOutThread.interrupt();
				}
				if (tunInThread != null) {
					tunInThread.interrupt();
				}
				if (heartbeatThread != null) {
					heartbeatThread.interrupt();
				}
				Thread.sleep(100);

				String node = lastGoodNode;
				if (nodeBad.get())
					node = nextNode();
				if (vpnServerBad.get())
					// change the vpn #
					newVpnNumber();
				startTunnel(node);
			}
		} catch (Throwable t) {
			AppLogger.logDebug(TAG, "Got " + t.toString());
		} finally {
			AppLogger.logDebug(TAG, "vpn stopped");
			handler.sendEmptyMessage(R.string.vpndisconnected);
			connectIntent.putExtra("vpnconnect", "false");
			LocalBroadcastManager.getInstance(this).sendBroadcast(connectIntent);
			closeTunnels();
		}
	}

	/**
	 * connect to ssl proxy servers, starts the tun/vpn monitor thread
	 */
	private void startTunnel(String node) {
		InetSocketAddress address;
		SSLSocket sslSocket = null;
		AppLogger.logDebug(TAG, "run vpn with new node: "
				+ node);

		bytesOut.set(0);
		bytesIn.set(0);
		tunOutThread = null;
		tunInThread = null;
		heartbeatThread = null;
		try {
			address = new InetSocketAddress(node,
					serverPort);
			// create a SSL socket and connect to the node
			Socket s = new Socket();
			s.bind(null);

			if (!protect(s)) {
				throw new IllegalStateException("Cannot protect the tunnel");
			}

			/***************************************************************/

			nodeBad.set(true);
			s.connect(address, 5000);
			sslSocket = (SSLSocket) sslFactory.createSocket(s,
					node, serverPort, true);

			sslSocket.setSoTimeout(20000);

			sslSocket.setTcpNoDelay(true);
			nodeBad.set(false);
			lastGoodNode = node;
			nodeAddress = node;
			hbOutCount.set(0);
			hbNewCount.set(0);
			AppLogger.logDebug(TAG, "good node "
					+ node);

			/*******************************************************************/
			// until the handshake succeeds, a failure is blamed on the vpn server
			vpnServerBad.set(true);
			handshake(sslSocket, node);
			sslSocket.setSoTimeout(0);
			AppLogger.logDebug(TAG, "handshake done");
			// handshake is done, now vpn server is good
			vpnServerBad.set(false);

			handler.sendEmptyMessage(R.string.vpnconnected);

			if (firstConnect) {
				connectIntent.putExtra("vpnconnect", "true");
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						connectIntent);
				firstConnect = false;
			}
			// now vpn is connected, need to start up the new thread to read
			// vpn packets
			FileInputStream in = new FileInputStream(
					tunFds[tunIndex].getFileDescriptor());
			FileOutputStream out = new FileOutputStream(
					tunFds[tunIndex].getFileDescriptor());
			tunOutThread = new TunnelWriter(this, in, sslSocket);
			tunOutThread.setName("tunout_" + tunOutCount);
			tunOutThread.start();
			tunOutCount++;

			tunInThread = new TunnelInThread(this, sslSocket, out);
			tunInThread.setName("tunin_" + tunInCount);
			tunInThread.start();
			tunInCount++;

			heartbeatThread = new HeartbeatMonitor(this);
			heartbeatThread.setName("vhb_" + heartbeatCount);
			heartbeatThread.start();
			heartbeatCount++;
			/*******************************************************************/

		} catch (Exception ex) {
			AppLogger.logException(ex);
			AppLogger.logDebug(TAG, "Got " + ex.toString());
			// stopped while connecting: the vpn thread ends at its next sleep
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			// change to new node
			if (nodeBad.get())
				markNodeBad(node);
			if (vpnServerBad.get()) {
				markVpnServerBad(node);
			}
			if (sslSocket != null)
				try {
					sslSocket.close();
				} catch (Exception ex2) {

				}
		}
	}

	private void handshake(SSLSocket tunnel, String node) throws Exception {
		boolean vpnConnected = false;
		AppLogger.logDebug(TAG, "handshake...");
		byte buf[] = new byte[8192];

		InputStream i = tunnel.getInputStream();
		OutputStream o = tunnel.getOutputStream();
		// first, send an HTTP CONNECT request to the fake vpn host

		int pause = 1;
		while (vpnConnected == false && pause > 0) {
			pause--;
			try {
				String
						packet = "CONNECT "
								+ fakeHostName()
								+ ":8000 HTTP/1.1\r\nHost: "
								+ fakeHostName()
								+ ":8000\r\nProxy-Connection: Keep-Alive\r\n\r\n";

				AppLogger.logDebug(TAG,
						"send conn cmd from node " + node + ", " + packet);
				o.write(packet.getBytes());

				int l;
				Thread.sleep(100); // sleep for 100ms, servers start taking
									// time to do stuff
				l = i.read(buf);
				packet = new String(buf);
				AppLogger.logDebug(TAG, "len=" + l + " packet=" + packet);
				if (l < 13 || !packet.startsWith("HTTP/1.1 2")) {

					throw new Exception("conn to vpn server "
							+ fakeHostName() + "  fail");
				}
				vpnConnected = true;

			} catch (Exception ex) {
				AppLogger.logDebug(TAG, "conn vpn fail: " + ex.toString());
				if (ex instanceof InterruptedException)
					throw ex;
			}
		}
		if (vpnConnected == false) {
			throw new Exception("cannot conn to vpn server");
		}

		AppLogger.logDebug(
				TAG,
				"hello mVpnAddr=" + NetUtil.ipv4ToString(vpnAddr));
		// send a hello packet, 16 bytes
		// 4 bytes: magic
		// 4 bytes: protocol version number, always 1
		// 4 bytes: mVpnAddr for IP
		// 2 bytes: handshake padding length
		// 2 bytes: zero
		byte hs[] = new byte[16];
		System.arraycopy(MAGIC1, 0, hs, 0, 4);
		System.arraycopy(PROTO_VER, 0, hs, 4, 4);
		System.arraycopy(vpnAddr, 0, hs, 8, 4);

		System.arraycopy(handshakePadding, 0, hs, 12, 2);
		System.arraycopy(EMPTY_ARRAY_2BYTE, 0, hs, 14, 2);

		o.write(hs);
		// now read the config packet
		for (int l, k = 0; k < 50; k++) {
			Thread.sleep(100); // sleep for 100ms, servers start taking time
								// to do stuff
			l = i.read(buf);
			AppLogger.logDebug(TAG, "config param length=" + l);
			// only accept a reply that starts with MAGIC2
			if (l > 0 && NetUtil.bytesEqual(MAGIC2, buf, false)) {
				configureTunnel(buf, l, node); // apply the received parameters
												// (mDnsServer, etc)...

				// now send an ready pkt
				byte reply[] = new byte[8];
				System.arraycopy(MAGIC3, 0, reply, 0, 4);
				System.arraycopy(EMPTY_ARRAY_4BYTE, 0, reply, 4, 4);
				o.write(reply);
				// successfully have a tunnel
				return;
			}
		}

		throw new IllegalStateException("Timed out");

	}

	private void configureTunnel(byte[] buf, int l, String newnode) {

		AppLogger.logDebug(TAG, "configure...");
		Builder builder = new Builder();

		vpnAddress = NetUtil.ipRangeToString(buf, 4, 7);
		System.arraycopy(buf, 4, vpnAddr, 0, 4);

		dnsServer = NetUtil.ipRangeToString(buf, 8, 11);
		minPktLen = NetUtil.bytesToInt(buf, 12, 13);
		paddingRange = NetUtil.bytesToInt(buf, 14, 15);
		hbInterval = NetUtil.bytesToInt(buf, 16, 17);
		hbRange = NetUtil.bytesToInt(buf, 18, 19);
		System.arraycopy(buf, 20, handshakePadding, 0, 2);

		// set the heartbeat
		discovery.setHeartbeat(hbInterval, hbRange);
		if (minPktLen < 50 || minPktLen > 1400) {
			minPktLen = DEFAULT_MIN_PKT_LEN;
		}
		if (paddingRange < 0 || paddingRange > 1400) {
			paddingRange = DEFAULT_PADDING_RANGE;
		}

		// limit the handshake padding to 1400 of less
		int len = NetUtil.bytesToInt(handshakePadding, 0, 1);
		if (len < 0 || len > 1400) {
			// use 200 default value
			handshakePadding[0] = 0;
			handshakePadding[1] = (byte) DEFAULT_HS_PADDING_RANGE;
		}

		// now set up the address and dns
		builder.setMtu(1400);
		builder.addAddress(vpnAddress, 32);

		builder.addDnsServer(dnsServer);
		builder.addRoute("0.0.0.0", 0);

		AppLogger.logDebug(TAG,
				"mVpnAddr=" + NetUtil.ipv4ToString(vpnAddr) + " sVpnAddr=" + vpnAddress
				+ " mDnsServer=" + dnsServer + " mMinPktLen="
				+ minPktLen + " mPaddingRange=" + paddingRange
				+ " mHBInt=" + hbInterval + " mHBRange=" + hbRange
				+ " mHSPaddingLen="
				+ NetUtil.bytesToInt(handshakePadding, 0, 1));

		// close the old inteface and set a new one
		int idx = (tunIndex + 1) % 2;
		tunFds[idx] = builder.setSession(VPN_NAME)
				.setConfigureIntent(configureIntent).establish();
		AppLogger.logDebug(TAG, "New interface: newnode=" + newnode
				+ " sVpnAddr=" + vpnAddress);

		if (tunFds[idx] != null) {
			try {
				// close the old one
				if (tunFds[tunIndex] != null) {
					tunFds[tunIndex].close();
					tunFds[tunIndex] = null;

				}
			} catch (Exception ex) {

			}
			tunIndex = idx;
		}
	}

	private void teardown() {

		discovery.stop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

		new PostExitWarningTask(this).execute();

		closeTunnels();
		if (tunOutThread != null) {
			tunOutThread.interrupt();
		}
		// kill the thread so the vpn interface won't be accessed
		if (vpnThread != null) {
			vpnThread.interrupt();
		}

		super.onDestroy();

	}

	void reconnect(String node) {
		markNodeBad(node);
	}

	private void markVpnServerBad(String node) {
		AppLogger.logDebug(TAG, "setVpnServerBad: "
				+ node);
		vpnServerBad.set(true);
	}

	private void closeTunnels() {
		try {
			if (tunFds[0] != null) {
				tunFds[0].close();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		try {
			if (tunFds[1] != null) {
				tunFds[1].close();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		tunFds[0] = tunFds[1] = null;
	}

}
