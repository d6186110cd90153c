/*
 * Thread that copies packets read from the VPN interface into the TLS tunnel socket. Each packet
 * is framed by a 4-byte header: packet length, then padding length, both as big-endian 16-bit
 * values. Each packet sent increments the client's shared hbOutCount. Other exceptions are logged
 * and the loop goes on, so only an interrupt ends it. After the loop ends, the thread closes the
 * tunnel output, the VPN input and the socket.
 */
package coco.mobile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * A thread read from vpn interface, write to node, count HB
 */
class TunnelWriter extends Thread {

	private static final String TAG = "VpnClient";

	final VpnClient client;
	private SSLSocket tunnelSocket;
	byte[] buf;
	private FileInputStream vpnInput;
	private OutputStream tunnelOutput;
	public TunnelWriter(VpnClient client, FileInputStream input, SSLSocket ts) throws IOException {
		this.client = client;
		this.vpnInput = input;
		tunnelSocket = ts;
		tunnelOutput = tunnelSocket.getOutputStream();
		
		// reserve 4 bytes in buf for the header: packet len and padding len
		buf = new byte[4096];  
	}
	

	@Override
	public void run() {

		AppLogger.logDebug(TAG, "TunnelOut start");
		String nm = Thread.currentThread().getName();

		while (!isInterrupted()) {
			try {
								
				int paddingLen = 0;
				int len = -1;

				// Reads at offset 4 so the header can be filled in front of the payload without
				// copying; one read returns at most 4092 bytes.
				len = vpnInput.read(buf, 4, buf.length-4);
				if(len > 1400) {
					AppLogger.logDebug(TAG, "bad pkt from vpn interface: len=" + len);
				}
				paddingLen = client.computePadding(len);
				if (len > 0) {
					AppLogger.logDebug(TAG, nm + " read len=" + len + " paddinglen=" + paddingLen);
					long c = client.hbOutCount.incrementAndGet();
					AppLogger.logDebug(TAG, nm + " set HB count " + c);

					// write len
					buf[0] = (byte) ((len >> 8) & 0xff);
					buf[1] = (byte) ((len >> 0) & 0xff);

					// write padding len
					buf[2] = (byte) ((paddingLen >> 8) & 0xff);
					buf[3] = (byte) ((paddingLen >> 0) & 0xff);

					// Writes the header, the payload and then paddingLen more bytes, which are
					// whatever the buffer already holds past the payload. For example, len 1000
					// with padding 12 writes 1016 bytes. If len + 4 + paddingLen exceeds 4096, the
					// write throws, the exception is logged, and the packet is dropped.
					tunnelOutput.write(buf, 0,  len+4+paddingLen);
					continue;
				}

				// The thread sleeps only when nothing was read; an interrupt during the sleep ends
				// the loop.
				Thread.sleep(100);
				
			} catch (InterruptedException e) {
				AppLogger.logDebug(TAG, nm + " InterruptedException, stop loop");
				break;
			} catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logDebug(TAG, nm + " Exception, continue");
			}
		}

		if (tunnelOutput != null) {
			try {
				tunnelOutput.close();
				tunnelOutput = null;
			} catch (IOException e) {
			}
		}
		
		if (vpnInput != null) {
			try {
				vpnInput.close();
				vpnInput = null;
			} catch (IOException e) {
			}
		}

		if (tunnelSocket != null) {
			try {
				tunnelSocket.close();
			} catch (IOException e) {
			}
			tunnelSocket = null;
		}
		
	}
}
