package coco.mobile;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * A thread read from node, write to vpn interface; whatever the node sends
 * is its heartbeat
 */
class TunnelInThread extends Thread {

	private static final String TAG = "VpnClient";

	final VpnClient client;
	private SSLSocket tunnelSocket;
	private FileOutputStream vpnOutput;

	TunnelInThread(VpnClient client, SSLSocket ts, FileOutputStream output) {
		this.client = client;
		tunnelSocket = ts;
		vpnOutput = output;
	}

	@Override
	public void run() {
		String nm = Thread.currentThread().getName();
		AppLogger.logDebug(TAG, nm + " TunnelIn start");
		try {
			DataInputStream in = new DataInputStream(tunnelSocket.getInputStream());
			while (!isInterrupted()) {
				// 2 bytes packet len, 2 bytes padding len, the packet, the padding
				int len = in.readUnsignedShort();
				int paddingLen = in.readUnsignedShort();
				byte[] buf = new byte[len + paddingLen];
				in.readFully(buf);
				client.hbOutCount.set(0);
				client.hbNewCount.set(0);
				if (len > 0) {
					client.bytesIn.addAndGet(len);
					vpnOutput.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			AppLogger.logDebug(TAG, nm + " " + e.toString() + ", stop loop");
		}
		NetUtil.closeSocket(tunnelSocket);
	}
}
