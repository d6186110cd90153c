package coco.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

// The on-click listener for all devices in the ListViews
class DeviceSelectListener implements AdapterView.OnItemClickListener {

	final DeviceListActivity activity;
	
	DeviceSelectListener(DeviceListActivity d) {
		activity = d;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {

		// Cancel discovery
		activity.bluetoothAdapter.cancelDiscovery();
		
		// Get the device MAC address of the selected entry
		BtDevice selectedDevice = (BtDevice) av.getItemAtPosition(position);
		String address = selectedDevice.address;

		// Create the result Intent and include the MAC address
		Intent intent = new Intent();
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
		AppLogger.logDebug("DeviceListActivity", "mac=" + address);

		// Set result and finish this Activity; the "none found" entry has no address
		if (address != null)
			activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
