package com.fennevel.server;

import java.util.Arrays;

/**
 * The advertisement of one scan sighting. The raw scan record is a run of AD structures (length
 * byte, type byte, data); a zero length ends it. Only the manufacturer-specific structure (type
 * 0xFF) is kept: for an iBeacon its data starts 4C 00 02 15. Without one the record is empty.
 */
final class BleAdvertisement {
	private static final int MANUFACTURER_SPECIFIC = 0xFF;
	private final AdRecord manufacturerRecord;

	public BleAdvertisement(byte[] scanRecord) {
		byte[] data = new byte[0];
		int index = 0;
		while (scanRecord != null && index < scanRecord.length) {
			int length = ByteUtils.toUnsigned(scanRecord[index]);
			// A zero length or a structure running past the end stops the parse.
			if (length == 0 || index + length >= scanRecord.length)
				break;
			if (ByteUtils.toUnsigned(scanRecord[index + 1]) == MANUFACTURER_SPECIFIC) {
				data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
				break;
			}
			index += length + 1;
		}
		manufacturerRecord = new AdRecord(data);
	}

	/**
	 * The record that BeaconUtils checks: the manufacturer-specific data.
	 */
	public final AdRecord getScanRecord() {return manufacturerRecord;}
	public final AdRecord getManufacturerRecord() {return manufacturerRecord;}
}
