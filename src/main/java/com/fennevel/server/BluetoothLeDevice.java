/*
 * Wraps one scan sighting so it can be passed through a Parcel. The constructor keeps the device,
 * RSSI, raw record and time, and parses the record into a BleAdvertisement. writeToParcel writes
 * only the four fields, so the advertisement is parsed again when the parcel is read back.
 */
package com.fennevel.server;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One scan sighting: the device, its RSSI, the raw scan record and the time it was seen.
 */
public final class BluetoothLeDevice implements Parcelable {
	/**
	 * Android's Parcel machinery uses CREATOR to rebuild instances from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new BluetoothLeDeviceCreator();

	private final BluetoothDevice device;
	private final int rssi;
	private final byte[] scanRecord;
	private final long timestamp;
	private final BleAdvertisement advertisement;

	public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.timestamp = timestamp;
		// The record is parsed here, once; a null scanRecord gives an empty manufacturer record
		// rather than an exception.
		this.advertisement = new BleAdvertisement(scanRecord);
	}

	/**
	 * Reads what writeToParcel wrote, in the same order.
	 */
	BluetoothLeDevice(Parcel in) {
		// Java evaluates arguments left to right, so these reads run in the same order as the
		// writes in writeToParcel.
		this(in.readParcelable(BluetoothDevice.class.getClassLoader()),
				in.readInt(), in.createByteArray(), in.readLong());
	}

	@Override
	public final int describeContents() {return 0;}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(device, flags);
		dest.writeInt(rssi);
		dest.writeByteArray(scanRecord);
		dest.writeLong(timestamp);
	}

	public final BleAdvertisement getAdvertisement() {return advertisement;}
	public final int getRssi() {return rssi;}
	public final long getTimestamp() {return timestamp;}
}
