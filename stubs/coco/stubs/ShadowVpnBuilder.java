package coco.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device, which Robolectric's host lacks: establish()
 * hands the VPN one end of a loopback connection; tun() is the other end, the
 * system's side, where IP packets are written to and read from the VPN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	private static final List<SocketChannel> open = new ArrayList<>();
	private static volatile SocketChannel system;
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
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel vpnSide = SocketChannel.open(server.getLocalAddress());
		system = server.accept();
		server.close();
		synchronized (open) {
			open.add(vpnSide);
		}
		Field fd = vpnSide.getClass().getDeclaredField("fd");
		fd.setAccessible(true);
		return new ParcelFileDescriptor((FileDescriptor) fd.get(vpnSide));
	}

	/** the system's side of the tunnel last established */
	public static SocketChannel tun() {
		return system;
	}
}
