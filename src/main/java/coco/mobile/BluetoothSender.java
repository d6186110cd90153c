package coco.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends the app file to a Bluetooth device by OBEX object push
 */
class BluetoothSender implements Runnable {

	private static final String TAG = "bt";
	private static final UUID OBJECT_PUSH = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");
	private static final int CHUNK_SIZE = 4096;

	final View view;
	final LaunchPad pad;
	BluetoothAdapter adapter;
	BluetoothDevice lastDevice = null;
	List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	ArrayAdapter<BluetoothDevice> deviceListAdapter;
	private BondedDeviceReceiver receiver = null;
	private volatile BluetoothSocket socket = null;
	private boolean asMP3 = false;

	BluetoothSender(View view, LaunchPad pad) {
		this.view = view;
		this.pad = pad;
		adapter = BluetoothAdapter.getDefaultAdapter();
		deviceListAdapter = new ArrayAdapter<BluetoothDevice>(pad, android.R.layout.simple_list_item_1, foundDevices);
	}

	boolean enableBluetooth() {
		if (adapter == null)
			return false;
		if (!adapter.isEnabled())
			pad.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), LaunchPad.REQUEST_ENABLE_BT);
		return true;
	}

	void openDeviceList() {
		pad.startActivityForResult(new Intent(pad, DeviceListActivity.class), LaunchPad.REQUEST_SELECT_BT);
	}

	void selectDevice(String address) {
		lastDevice = adapter.getRemoteDevice(address);
	}

	/**
	 * sends to the device picked, or else to the first paired device found
	 */
	void btSendAppFile(boolean mp3) {
		asMP3 = mp3;
		if (lastDevice != null) {
			doRfcommConn(lastDevice);
			return;
		}
		receiver = new BondedDeviceReceiver(this);
		pad.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	void cancelBTSendApp() {
		if (receiver != null) {
			pad.unregisterReceiver(receiver);
			receiver = null;
		}
		if (adapter != null)
			adapter.cancelDiscovery();
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ex) {
		}
	}

	void doRfcommConn(BluetoothDevice device) {
		adapter.cancelDiscovery();
		lastDevice = device;
		new Thread(this, "btsend").start();
	}

	@Override
	public void run() {
		try {
			File app = new File(pad.getPackageCodePath());
			byte[] data = new byte[(int) app.length()];
			DataInputStream file = new DataInputStream(new FileInputStream(app));
			file.readFully(data);
			file.close();

			socket = lastDevice.createRfcommSocketToServiceRecord(OBJECT_PUSH);
			socket.connect();
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// CONNECT: OBEX 1.0, no flags, packets up to 0xffff bytes
			if (obex(out, in, 0x80, new byte[] { 0x10, 0, (byte) 0xff, (byte) 0xff }) != 0xa0)
				throw new IOException("connect refused");

			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			header(headers, 0x01, ((asMP3 ? "coco.mp3" : "coco.apk") + "\0").getBytes("UTF-16BE"));
			headers.write(new byte[] { (byte) 0xc3, (byte) (data.length >> 24), (byte) (data.length >> 16),
					(byte) (data.length >> 8), (byte) data.length });
			for (int off = 0;; off += CHUNK_SIZE) {
				boolean last = off + CHUNK_SIZE >= data.length;
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
				chunk.write(data, off, Math.min(CHUNK_SIZE, data.length - off));
				header(headers, last ? 0x49 : 0x48, chunk.toByteArray());
				int res = obex(out, in, last ? 0x82 : 0x02, headers.toByteArray());
				headers.reset();
				if (last ? res != 0xa0 : res != 0x90)
					throw new IOException("put refused: " + res);
				if (last)
					break;
			}
			obex(out, in, 0x81, new byte[0]);
			AppLogger.logDebug(TAG, "app sent to " + lastDevice.getAddress());
		} catch (IOException ex) {
			AppLogger.logDebug(TAG, "send failed: " + ex.toString());
		} finally {
			cancelBTSendApp();
		}
	}

	private static void header(ByteArrayOutputStream out, int id, byte[] value) {
		out.write(id);
		out.write((value.length + 3) >> 8);
		out.write(value.length + 3);
		out.write(value, 0, value.length);
	}

	/**
	 * writes one OBEX packet and returns the response code
	 */
	private static int obex(OutputStream out, InputStream in, int opcode, byte[] body) throws IOException {
		int len = body.length + 3;
		out.write(new byte[] { (byte) opcode, (byte) (len >> 8), (byte) len });
		out.write(body);
		out.flush();
		DataInputStream res = new DataInputStream(in);
		int code = res.readUnsignedByte();
		res.readFully(new byte[res.readUnsignedShort() - 3]);
		return code;
	}
}
