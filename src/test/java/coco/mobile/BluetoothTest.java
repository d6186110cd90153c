package coco.mobile;

import static org.junit.Assert.assertArrayEquals;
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
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BluetoothTest extends AppTestBase {

	static BluetoothDevice pairedPhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName("paired phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		shadowOf(adapter).setEnabled(true);
		return paired;
	}

	@Test
	public void withNoDevicePickedTheAppGoesToThePairedDeviceDiscoveryFinds() throws Exception {
		BluetoothDevice paired = pairedPhone();
		LaunchPad pad = launch();
		BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.randomUUID());
		pad.btSendAppFile(null);
		pad.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
		idle();
		assertEquals(0x80, shadowOf(socket).getOutputStreamSink().read());
		pad.cancelBTSendApp(null);
	}

	@Test
	public void theAppFileIsSentToTheDevicePickedFromPairedAndFoundOnes() throws Exception {
		BluetoothDevice paired = pairedPhone();
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("found phone");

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

		// the receiving phone answers each OBEX packet: connect, the puts, disconnect
		byte[] app = Files.readAllBytes(new File(pad.getPackageCodePath()).toPath());
		BluetoothSocket socket = found.createRfcommSocketToServiceRecord(UUID.randomUUID());
		OutputStream answers = shadowOf(socket).getInputStreamFeeder();
		answers.write(new byte[] { (byte) 0xa0, 0, 7, 0x10, 0, (byte) 0xff, (byte) 0xff });
		for (int i = 4096; i < app.length; i += 4096)
			answers.write(new byte[] { (byte) 0x90, 0, 3 });
		answers.write(new byte[] { (byte) 0xa0, 0, 3, (byte) 0xa0, 0, 3 });
		pad.btSendAppFileMP3(null);

		DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String name = null;
		for (int opcode = 0; opcode != 0x81;) {
			opcode = sent.readUnsignedByte();
			byte[] packet = new byte[sent.readUnsignedShort() - 3];
			sent.readFully(packet);
			for (int i = opcode == 0x80 ? packet.length : 0; i < packet.length;) {
				int id = packet[i] & 0xff, len = id == 0xc3 ? 5 : (packet[i + 1] & 0xff) << 8 | packet[i + 2] & 0xff;
				if (id == 0x01)
					name = new String(packet, i + 3, len - 5, "UTF-16BE");
				if (id == 0x48 || id == 0x49)
					body.write(packet, i + 3, len - 3);
				i += len;
			}
		}
		assertEquals("coco.mp3", name);
		assertArrayEquals(app, body.toByteArray());
	}
}
