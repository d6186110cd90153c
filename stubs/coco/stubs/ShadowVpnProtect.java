package coco.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for keeping a datagram socket out of the VPN, which Robolectric's
 * host lacks (it has it for stream sockets only): the tun stand-in carries no
 * socket's traffic, so every socket is already outside the VPN.
 */
@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

	@Implementation
	protected boolean protect(DatagramSocket socket) {
		return true;
	}
}
