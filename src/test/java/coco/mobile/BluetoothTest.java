package coco.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BluetoothTest extends AppTestBase {

	@Test
	public void theAppFileIsSentToTheDevicePickedFromPairedAndFoundOnes() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(paired).setName("paired phone");
		shadowOf(found).setName("found phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		shadowOf(adapter).setEnabled(true);

		LaunchPad pad = launch();
		pad.popSendAppByBT(null);
		pad.btListDevice(null);
		Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertEquals("paired phone", list.deviceAdapter.getItem(0).toString());
		assertEquals("found phone", list.deviceAdapter.getItem(1).toString());
		((ListView) list.findViewById(R.id.devices)).performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		// the receiving phone answers each OBEX packet: connect, put, disconnect
		byte[] app = "the installed coco app".getBytes();
		Files.write(new File(pad.getPackageCodePath()).toPath(), app);
		BluetoothSocket socket = found.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { (byte) 0xa0, 0, 7, 0x10, 0, (byte) 0xff,
				(byte) 0xff, (byte) 0xa0, 0, 3, (byte) 0xa0, 0, 3 });
		pad.btSendAppFileMP3(null);
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try {
			for (int b; (b = sent.read()) != -1;)
				received.write(b);
		} catch (IOException sendingDone) {
		}
		String put = new String(received.toByteArray(), "ISO-8859-1");
		assertTrue(put.contains(new String("coco.mp3".getBytes("UTF-16BE"), "ISO-8859-1")));
		assertTrue(put.endsWith(new String(app) + "\u0081\u0000\u0003"));
	}
}
