package coco.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device, which Robolectric's host lacks: establish()
 * hands the VPN one end of a pair of connected loopback datagram sockets (one
 * packet a read, as a tun gives); tun() is the other end, the system's side,
 * where IP packets are written to and read from the VPN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	private static final List<DatagramChannel> open = new ArrayList<>();
	private static volatile DatagramChannel system;
	/** the address, dns server and route the VPN asked for */
	public static volatile String address, dnsServer, route;

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String a, int prefixLength) {
		address = a + "/" + prefixLength;
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String a) {
		dnsServer = a;
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String a, int prefixLength) {
		route = a + "/" + prefixLength;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		DatagramChannel vpnSide = DatagramChannel.open();
		DatagramChannel systemSide = DatagramChannel.open();
		vpnSide.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		systemSide.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		vpnSide.connect(systemSide.getLocalAddress());
		systemSide.connect(vpnSide.getLocalAddress());
		system = systemSide;
		synchronized (open) {
			open.add(vpnSide);
		}
		Field fd = vpnSide.getClass().getDeclaredField("fd");
		fd.setAccessible(true);
		return new ParcelFileDescriptor((FileDescriptor) fd.get(vpnSide));
	}

	/** the system's side of the tunnel last established */
	public static DatagramChannel tun() {
		return system;
	}
}
