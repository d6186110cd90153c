/*
 * Handles Bluetooth broadcasts that carry a device extra. Each device already bonded with the
 * sender's adapter is added to the sender's shared device list, the list view is refreshed, and
 * the sender opens an RFCOMM connection to it.
 */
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
	
	final BluetoothSender sender;

	BondedDeviceReceiver(BluetoothSender s) {
		sender = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		AppLogger.logDebug("bt", "onReceive");

		// Stored on the sender before the bonded check, so lastDevice is updated on every
		// broadcast, bonded or not.
		sender.lastDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// detect devices which are already bonded
		Set<BluetoothDevice> bondedDevices = sender.adapter.getBondedDevices();
		if (bondedDevices.contains(sender.lastDevice)) {
			sender.foundDevices.add(sender.lastDevice);
			sender.deviceListAdapter.notifyDataSetChanged();

			AppLogger.logDebug("bt", "found one device " + sender.lastDevice.getName() + " foundDevices.len=" + sender.foundDevices.size());
			
			sender.doRfcommConn(sender.lastDevice);
		}
	}
}
