/*
 * Name and address of a Bluetooth device for a device list. toString returns only the name.
 */
package coco.mobile;

/**
 * BT device entry
 * 
 *
 */
public class BtDevice {
	String name;
	String address;

	final DeviceListActivity activity;
	
	public BtDevice(DeviceListActivity d, String addr, String n) {
		activity = d;
		address = addr;
		name = n;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
