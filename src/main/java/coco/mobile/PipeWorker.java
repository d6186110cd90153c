/*
 * Serves one accepted local connection: it asks the host's discovery for a peer address, builds a
 * SecureRelayThread to that peer on port 443 and starts it, then copies local bytes to the peer
 * until the local side ends the stream. If no peer address is returned, nothing is relayed and the
 * local socket is just closed.
 */
package coco.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/*
 * Relays one local connection to the current peer over a TLS socket.
 * Local-to-peer traffic is copied here; SecureRelayThread copies the
 * peer's replies back to the local socket.
 */

class PipeWorker implements Runnable {

	private volatile SecureRelayThread remote;
	private Socket localSocket;
	final PipeServer host;

	public PipeWorker(PipeServer pipeServer, Socket localSocket) {
		this.host = pipeServer;
		this.remote = null;
		this.localSocket = localSocket;
		try {
			// Zero means no read timeout, so the loop below waits on the local client for as long
			// as it stays open.
			localSocket.setSoTimeout(0);
		} catch (SocketException ec) {
		}
	}

	public void run() {

		Socket remoteSocket = null;
		String threadName = Thread.currentThread().getName();
		byte buf[] = new byte[4096];
		try {
			String peerip = host.discovery.getNode();
			if(peerip!=null)
			{//we has valid peer first ;)
				AppLogger.logDebug("wj-pipe",threadName + ":obtained peer ip:" + peerip);
				try {
					// Passing true lets the relay thread close both sockets itself when its copy
					// loop ends or fails.
					remote = new SecureRelayThread(host, localSocket, peerip, 443, threadName, 4096, true);
				}
				catch (Exception ex) {
					throw new PipeException(host, ex.getMessage());
				}
				// Started before the loop below so the peer's replies flow back while local bytes
				// are still being sent.
				remote.start();
				InputStream is = localSocket.getInputStream();

				remoteSocket = remote.getRemoteSocket();
				OutputStream os = null;
				try {
					os = remoteSocket.getOutputStream();
				} catch (IOException ex) {
					throw new PipeException(host, ex.getMessage());
				}
				for (;;) {
					AppLogger.logDebug("wj-pipe",threadName + " reading from local...");

					int ok = is.read(buf);
					AppLogger.logDebug("wj-pipe",threadName + " read " + ok + " from local");
					// On end of stream the loop exits and the finally block closes both sockets,
					// which also ends the relay thread's blocking read.
					if (ok == -1) {
						os.flush();
						break;
					}
					os.write(buf, 0, ok);
				}
			}

		} catch (PipeException ex) {
			AppLogger.logDebug("wj-pipe", threadName + ":remote exception " + ex.toString());
			ex.printStackTrace();
			if (remote != null)
				remote = null;
		} catch (Throwable ec) {
			AppLogger.logDebug("wj-pipe", threadName + ":local exception " + ec.toString());
			ec.printStackTrace();
			if (remote != null) 
				remote = null;
		} finally {
			NetUtil.closeSocket(remoteSocket);
			NetUtil.closeSocket(localSocket);
		}
		return;
	}
}
