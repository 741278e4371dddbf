package com.fennevel.server;

/**
 * An iBeacon sighting: the beacon's identity from its record, and its distance from the
 * sighting's RSSI.
 */
final class IBeaconDevice {
	private final BluetoothLeDevice device;
	private final IBeaconData data;

	public IBeaconDevice(BluetoothLeDevice device) {
		this.device = device;
		this.data = new IBeaconData(device);
	}

	public final String getUUID() {return data.getUuid();}
	public final int getMajor() {return data.getMajor();}
	public final int getMinor() {return data.getMinor();}
	public final long getTimestamp() {return device.getTimestamp();}

	/**
	 * Distance in metres; -1.0 when the sighting has no RSSI.
	 */
	public final double getAccuracy() {return BeaconUtils.calculateDistance(data.getTxPower(), device.getRssi());}
}
