package coco.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The BroadcastReceiver that listens for discovered devices and
// changes the title when discovery is finished
class DeviceDiscoveryReceiver extends BroadcastReceiver {
	final DeviceListActivity activity;
	
	DeviceDiscoveryReceiver(DeviceListActivity a) {
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			activity.deviceAdapter.add(new BtDevice(activity, device.getAddress(), device.getName()));
		// When discovery is finished, change the Activity title
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			activity.setProgressBarIndeterminateVisibility(false);
			activity.setTitle(R.string.select_device);
			if (activity.deviceAdapter.getCount() == 0) {
				String noDevices = activity.getResources().getText(R.string.none_found).toString();
				activity.deviceAdapter.add(new BtDevice(activity, null, noDevices));
			}
		}
	}

}
