/*
 * Opens a TLS connection to a peer when constructed and, once started, copies the peer's bytes
 * into the local socket until end of stream. The constructor makes a plain TCP connection with a
 * 5-second timeout and then layers TLS over it with the host's socket factory. A failure before
 * any byte reaches the local side becomes a PipeException, and the peer address is then passed to
 * host.verifyNode. A read failure after data has been forwarded is rethrown as an IOException and
 * is only logged.
 */
package coco.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

class SecureRelayThread extends Thread {

	private String peerIp;
	private String threadName;
	private SSLSocket remoteSocket;
	private Socket localSocket;
	final PipeServer host;

	/**
	 * Replaced by the constructor argument; it sets the size of the read buffer.
	 */
	private int bufferSize = 1024;
	private boolean closeSockets = false;

	public SecureRelayThread(PipeServer host, Socket local,
	                         String remoteip,int remoteport, String threadName, int bufferSize,
				 boolean closeSockets) throws PipeException {

		this.host = host;
		localSocket = local;
		this.threadName = threadName;
		this.bufferSize = bufferSize;
		this.closeSockets = closeSockets;
		peerIp = remoteip;

		try {
			AppLogger.logDebug("wj-pipe", "remoteip=" + remoteip+" port="+remoteport);
			
			InetSocketAddress sockaddr = new InetSocketAddress(remoteip, remoteport);
			Socket scon= new Socket();
			scon.connect(sockaddr, 5000);

			// The autoClose flag is true, so closing the TLS socket also closes the underlying TCP
			// socket.
			remoteSocket = (SSLSocket) host.sslSocketFactory.createSocket(scon,remoteip,remoteport,true);
			// A read that waits 20 seconds without data throws an IOException, which reaches the
			// catch in the copy loop.
			remoteSocket.setSoTimeout(20000);
			remoteSocket.setTcpNoDelay(true);
			
		} catch ( IOException ex) {
			AppLogger.logDebug("wj-pipe", "http socket1 "+ex.toString());
			throw new PipeException(host, ex.getMessage());
		} 
	}

	public Socket getRemoteSocket() {
		return remoteSocket;
	}

	public void run() {
		int totalBytes = 0;
		int ok;
		try {

			InputStream is = null;
			OutputStream os = null;
			byte buf[] = new byte[bufferSize];
			// Becomes true after the first forwarded write, and decides which error path a later
			// read failure takes.
			boolean bResult = false;
			try {
				is = remoteSocket.getInputStream();
			} catch (IOException ex) {
				AppLogger.logDebug("wj-pipe", "http socket2 "+ex.toString());
				throw new PipeException(host, ex.getMessage());
			}

			os = localSocket.getOutputStream();

			while (true) {
				AppLogger.logDebug("wj-pipe", threadName + " wp reading from peer...");
				try {
					ok = is.read(buf);
				} catch (IOException ex) {
					if (bResult) {
						
						AppLogger.logDebug("wj-pipe", threadName + " wp read failed but with result: " + ex.getMessage());
						throw ex;
					}
					AppLogger.logDebug("wj-pipe", "http socket3 "+ex.toString());
					AppLogger.logDebug("wj-pipe", threadName + " wp read failed but with NO result " + ex.getMessage());
					throw new PipeException(this.host, ex.getMessage());
				}
				// This runs before the -1 check, so end of stream takes one from the total: 100
				// bytes followed by end of stream logs 99.
				totalBytes += ok;
				AppLogger.logDebug("wj-pipe",threadName + " wp read " + ok + " from peer");
				if (ok == -1) {
					if (bResult)
						AppLogger.logDebug("wj-pipe", threadName + " wp read -1 but with result");
					else
						AppLogger.logDebug("wj-pipe", threadName + " wp read -1 but with NO result");
					os.flush();
					AppLogger.logDebug("wj-pipe", "wp out loop " + threadName);
					break;
				}
				os.write(buf, 0, ok);
				bResult = true;
			}

		} catch (PipeException ex) {
			AppLogger.logDebug("wj-pipe", threadName + " wp remoteexception:" + ex.getMessage());
			// Only sockets this thread was told to own are closed here and again in finally.
			if (closeSockets) {
				NetUtil.closeSocket(remoteSocket);
				NetUtil.closeSocket(localSocket);
			}
			host.verifyNode(peerIp);
			
		} catch (Throwable ec) {
			ec.printStackTrace();
			AppLogger.logDebug("wj-pipe", threadName + " wp :" + ec.getMessage());
		} finally {
			AppLogger.logDebug("wj-pipe", threadName + " totalbyte=" + totalBytes);
			if (closeSockets) {
				NetUtil.closeSocket(remoteSocket);
				NetUtil.closeSocket(localSocket);
			}
		}
	}
}
