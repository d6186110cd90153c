package coco.mobile;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

/**
 * Receives found BT devices and connects to those already bonded
 * 
 */
class BondedDeviceReceiver extends BroadcastReceiver {
	
	final BluetoothSender scanner;

	BondedDeviceReceiver(BluetoothSender s) {
		scanner = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		AppLogger.logDebug("bt", "onReceive");

		scanner.lastDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// detect devices which are already bonded
		Set<BluetoothDevice> bondedDevices = scanner.adapter.getBondedDevices();
		if (bondedDevices.contains(scanner.lastDevice)) {
			scanner.foundDevices.add(scanner.lastDevice);
			scanner.deviceListAdapter.notifyDataSetChanged();

			AppLogger.logDebug("bt", "found one device " + scanner.lastDevice.getName() + " foundDevices.len=" + scanner.foundDevices.size());
			
			scanner.doRfcommConn(scanner.lastDevice);
		}
	}
};
