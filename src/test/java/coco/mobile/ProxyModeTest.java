package coco.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;

import coco.stubs.StubWeb;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProxyModeTest extends AppTestBase {

	static final String HOME = "http://m.homepage.example/index.html";

	@Test
	public void pagesVersionCheckUpdateAndMediaComeThroughThePipeUntilExit() throws Exception {
		LaunchPad pad = launch();
		pad.vpnMode = false;
		pad.startConnection();
		// The pipe is read by reflection to reach its discovery and verifyNode.
		PipeServer pipe = ReflectionHelpers.getField(pad, "proxyPipe");
		try {
			// the page loads once a peer is found, away from the screen's thread
			assertNull(shadowOf(pad.webView).getLastLoadedUrl());
			assertTrue(waitFor(() -> HOME.equals(shadowOf(pad.webView).getLastLoadedUrl())));
			// Giving downloadText the pipe's host and port fetches the page through it.
			assertTrue(NetUtil.downloadText(HOME, "127.0.0.1", 19090).contains("page of m.homepage.example"));
			// a client that reads until the connection closes gets the whole reply
			try (Socket client = new Socket("127.0.0.1", 19090)) {
				client.setSoTimeout(10000);
				client.getOutputStream().write(("GET " + HOME + " HTTP/1.0\r\nHost: m.homepage.example\r\n\r\n").getBytes());
				assertTrue(new String(client.getInputStream().readAllBytes()).contains("page of m.homepage.example"));
			}

			// the version check leaves the screen's thread at once
			AlertDialog warning = dialog();
			pad.popNewVer(null);
			// The warning is still the latest dialog right after popNewVer, and the version dialog
			// only appears later.
			assertSame(warning, dialog());
			assertTrue(waitFor(() -> message(dialog()).contains("Current version: 2.2. Latest version: 2.3.")));
			assertEquals(StubWeb.md5(StubWeb.UPDATE), PeerDiscovery.latestVersionMd5);
			// The negative button starts the update download. The saved um.apk must match the
			// stub's package byte for byte.
			click(dialog(), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(waitFor(() -> pad.getString(R.string.newversion_saved).equals(ShadowToast.getTextOfLatestToast())));
			File update = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "um.apk");
			assertArrayEquals(StubWeb.UPDATE, Files.readAllBytes(update.toPath()));

			// a package whose md5 is not the version file's is not kept
			update.delete();
			// A different expected md5 makes the same package fail the check, giving the download
			// error and leaving no file.
			PeerDiscovery.latestVersionMd5 = StubWeb.md5("another package".getBytes());
			AlertDialog offer = dialog();
			pad.popNewVer(null);
			assertTrue(waitFor(() -> dialog() != offer));
			click(dialog(), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(waitFor(() -> pad.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(update.exists());

			String song = "http://m.portal.example/media/song.mp3";
			shadowOf(pad.webView).getDownloadListener().onDownloadStart(song, "", "", "audio/mpeg", 0);
			assertTrue(waitFor(() -> shadowOf(pad).peekNextStartedActivity() != null));
			Uri relayed = shadowOf(pad).getNextStartedActivity().getData();
			assertEquals(Uri.parse("http://127.0.0.1:19092/" + song), relayed);
			// The relayed URL is the song's URL after the relay's address, and fetching it with no
			// proxy host returns the song's body.
			assertEquals("file /media/song.mp3 from m.portal.example", NetUtil.downloadText(relayed.toString(), null, 0));

			// a peer that went dead is dropped, the pipe goes on through the other one
			String peer = pipe.discovery.getNode();
			// After verifyNode, discovery gives the other peer and pages still load. The finally
			// restores the silenced peer for later tests.
			stubs.node(peer).silence(true);
			try {
				pipe.verifyNode(peer);
				assertNotEquals(peer, pipe.discovery.getNode());
				assertTrue(NetUtil.downloadText(HOME, "127.0.0.1", 19090).contains("page of m.homepage.example"));
			} finally {
				stubs.node(peer).silence(false);
			}
		} finally {
			// Exiting in finally closes the pipe even when an assertion fails, so port 19090 is
			// free again. After exit nothing answers there, and downloadText gives null.
			pad.exitWJ(null);
		}
		// exit closes the pipe
		assertNull(NetUtil.downloadText(HOME, "127.0.0.1", 19090));
	}

	@Test
	public void aSlowPipeHoldsTheUpdatesDownloadNotTheScreen() throws Exception {
		LaunchPad pad = launch();
		pad.vpnMode = false;
		// latestVersion is set directly to 2.3, newer than the 2.2 shown as current, so the check
		// has an update to offer.
		PeerDiscovery.latestVersion = "2.3";
		AlertDialog warning = dialog();
		pad.popNewVer(null);
		assertTrue(waitFor(() -> dialog() != warning));
		// startConnection is not called here, so the pipe's port is free to bind. This socket
		// accepts connections but never replies.
		try (ServerSocket silentPipe = new ServerSocket(19090, 50, InetAddress.getByName("127.0.0.1"))) {
			click(dialog(), AlertDialog.BUTTON_NEGATIVE);
			// The click returns with no toast yet, so the download does not hold the screen while
			// the pipe is silent.
			assertNull(ShadowToast.getLatestToast());
		}
		// Once the silent socket closes, the download fails with the download error toast.
		assertTrue(waitFor(() -> pad.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast())));
	}
}
