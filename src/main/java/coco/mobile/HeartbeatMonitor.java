package coco.mobile;

import java.io.IOException;

/**
 * A thread monitor the heartbeat from the node, if no response for a while,
 * verify its availability and reconnect
 */
class HeartbeatMonitor extends Thread {

	private static final String TAG = "VpnClient";

	final VpnClient client;
	int timeoutCount = 10;
	int outThreshold = 3;
	
	HeartbeatMonitor(VpnClient client) {
		this.client = client;
	}

	@Override
	public void run() {

		String nm = Thread.currentThread().getName();

		while (true) {

			try {
				// enough packets sent, start counting
				if (client.hbOutCount.get() >= outThreshold) {
					long c = client.hbNewCount.incrementAndGet();
					AppLogger.logDebug(TAG, "set HB newcount=" + c + " HBOutcount=" + client.hbOutCount.get());
					if (c >= timeoutCount) {
						AppLogger.logDebug(TAG, nm + " timeout, verify node: " + client.nodeAddress);

						// reconnect if the node can't be verified
						try {
							if (client.discovery.checkUrl("http://" + VpnClient.serverAddress + ":9000/ip/") != 0) {
								client.reconnect(client.nodeAddress);
								break;
							}
							
							client.hbOutCount.set(0);
							client.hbNewCount.set(0);
						} catch (IOException e) {
						}
						
					}
				}
						
				Thread.sleep(1000);

			} catch (InterruptedException e) {

				AppLogger.logDebug(TAG, nm + " InterruptedException, stop loop");
				break;
			} catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logDebug(TAG, nm + " IOException, continue");
			}
		}
		
	}

}
