package coco.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import coco.stubs.ShadowVpnBuilder;
import coco.stubs.StubNode;
import coco.stubs.Stubs;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class VpnModeTest extends AppTestBase {

	/** an ICMP echo request from the VPN's address to the VPN server */
	static byte[] ping() throws Exception {
		byte[] p = new byte[28];
		p[0] = 0x45;
		p[3] = 28;
		p[8] = 64;
		p[9] = 1;
		System.arraycopy(InetAddress.getByName(ShadowVpnBuilder.address.split("/")[0]).getAddress(), 0, p, 12, 4);
		System.arraycopy(new byte[] { 10, 8, 0, 1 }, 0, p, 16, 4);
		p[20] = 8;
		p[27] = 1;
		StubNode.checksum(p, 20, 28, 22);
		StubNode.checksum(p, 0, 20, 10);
		return p;
	}

	/** a ping written to the tunnel comes back as a reply from the server */
	static void pingThroughTunnel() throws Exception {
		DatagramChannel tun = ShadowVpnBuilder.tun();
		byte[] ping = ping();
		tun.write(ByteBuffer.wrap(ping));
		tun.socket().setSoTimeout(10000);
		byte[] reply = new byte[28];
		tun.socket().receive(new DatagramPacket(reply, 28));
		assertEquals(0, reply[20]);
		assertEquals(ByteBuffer.wrap(ping, 12, 4), ByteBuffer.wrap(reply, 16, 4));
	}

	@Test
	public void vpnConnectsCarriesPacketsReconnectsAndStopsOnExit() throws Exception {
		LaunchPad pad = launch();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(pad).receiveResult(shadowOf(pad).getNextStartedActivityForResult().intent, LaunchPad.RESULT_OK, null);
		ServiceController<VpnClient> service = Robolectric.buildService(VpnClient.class,
				shadowOf(pad).getNextStartedService()).create().startCommand(0, 1);
		VpnClient vpn = service.get();

		// a node is found and connected, "vpnconn" loads the portal page
		assertTrue(waitFor(() -> LaunchPadTest.PORTAL.equals(shadowOf(pad.webView).getLastLoadedUrl())));
		assertTrue(ShadowVpnBuilder.address.startsWith("10.8.0."));
		assertEquals("10.8.0.1", ShadowVpnBuilder.dnsServer);
		pingThroughTunnel();

		// the version check asks the VPN server
		pad.popNewVer(null);
		assertTrue(waitFor(() -> message(dialog()).contains("Latest version: 2.3")));

		// a node gone silent is checked, then the VPN moves to the other node,
		// whose server asks for no random padding; the old tunnel's writer ends
		// once a packet still in flight reaches it
		String first = vpn.nodeAddress;
		DatagramChannel firstTun = ShadowVpnBuilder.tun();
		Thread firstWriter = ReflectionHelpers.getField(vpn, "tunOutThread");
		StubNode other = stubs.node(Stubs.NODE_ADDRESSES.get(1 - Stubs.NODE_ADDRESSES.indexOf(first)));
		other.paddingRange = 0;
		stubs.node(first).silence(true);
		try {
			for (int i = 0; i < 4; i++)
				firstTun.write(ByteBuffer.wrap(ping()));
			assertTrue(waitFor(() -> ShadowVpnBuilder.tun() != firstTun));
			assertTrue(!first.equals(vpn.nodeAddress));
			pingThroughTunnel();
			firstTun.write(ByteBuffer.wrap(ping()));
			assertTrue(waitFor(() -> !firstWriter.isAlive()));
		} finally {
			stubs.node(first).silence(false);
			other.paddingRange = 200;
		}

		// exit stops the service, which then warns that the VPN is closed and ends the tunnel's writer
		Thread writer = ReflectionHelpers.getField(vpn, "tunOutThread");
		pad.exitWJ(null);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(vpn).isStoppedBySelf());
		service.destroy();
		ShadowVpnBuilder.tun().write(ByteBuffer.wrap(ping()));
		assertTrue(waitFor(() -> !writer.isAlive()));
		assertTrue(waitFor(() -> ShadowToast.showedToast(pad.getString(R.string.vpnexitwarning))));
	}

	static boolean running(String thread) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
	}

	@Test
	public void restartAndStopWhileNoNodeIsFoundEndTheVpnThreadAndEachDiscovery() throws Exception {
		LocalStoreDb store = LocalStoreDb.getInstance(RuntimeEnvironment.getApplication());
		store.openDatabase();
		store.insertLink("none.coco.example", LocalStoreDb.LINKTYPE_DISC_DOMAIN);
		ServiceController<VpnClient> service = Robolectric.buildService(VpnClient.class).create().startCommand(0, 1);
		Thread waiting = ReflectionHelpers.getField(service.get(), "vpnThread");
		assertTrue(waitFor(() -> ShadowToast.showedToast(service.get().getString(R.string.connecting))));
		service.startCommand(0, 2);
		assertTrue(waitFor(() -> !waiting.isAlive()));
		service.destroy();
		assertTrue(waitFor(() -> !running("VpnThread") && !running("vpndisco")));
	}
}
