/*
 * Parses an iBeacon manufacturer record into fields at fixed offsets: two prefix bytes, a two-byte
 * manufacturer id, a 16-byte UUID, major, minor and a signed tx power byte at offset 24. The
 * record must hold at least 25 bytes, since offset 24 is read directly.
 */
package com.fennevel.server;

import java.util.Arrays;

/**
 * iBeacon data read from a BLE device's advertisement.
 */
final class IBeaconData {

	private final byte[] rawBytes;

	private final int prefix;
	private final int manufacturerId;
	private final String uuid;
	private final int major;
	private final int minor;
	private final int txPower;

	public IBeaconData(BluetoothLeDevice device) {
		this(device.getAdvertisement().getManufacturerRecord().getData());
	}

	private IBeaconData(byte[] scanRecord) {

		rawBytes = scanRecord;

		// The prefix bytes are reversed before conversion; the other integer fields are converted
		// in record order.
		prefix            = ByteUtils.bytesToInt(ByteUtils.reverse(Arrays.copyOfRange(rawBytes,  0, 2)));
		manufacturerId    = ByteUtils.bytesToInt(Arrays.copyOfRange(rawBytes,2, 4));
		uuid              = formatUuid(Arrays.copyOfRange(rawBytes, 4,  20));
		major             = ByteUtils.bytesToInt(Arrays.copyOfRange(rawBytes,  20, 22));
		minor             = ByteUtils.bytesToInt(Arrays.copyOfRange(rawBytes, 22, 24));
		txPower           = scanRecord[24];
	}

	private static String formatUuid(byte[] uuid) {

		final StringBuffer uuidBuffer = new StringBuffer();

		// Dashes go before bytes 4, 6, 8 and 10, which groups the 16 bytes as 4-2-2-2-6.
		for(int i=0; i<uuid.length; ++i) {
			if (i == 4) uuidBuffer.append('-');
			if (i == 6) uuidBuffer.append('-');
			if (i == 8) uuidBuffer.append('-');
			if (i == 10) uuidBuffer.append('-');
			uuidBuffer.append( Integer.toHexString( ByteUtils.toUnsigned( uuid[i] ) ) );
		}

		return uuidBuffer.toString();
	}

	public final int getTxPower() {return txPower;}
	public final int getMajor() {return major;}
	public final int getMinor() {return minor;}
	public final String getUuid() {return uuid;}
}
