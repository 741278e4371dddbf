/*
 * Turns iBeacon signal readings into an estimated distance and a proximity zone, and checks the
 * leading bytes of a scan record against a fixed prefix.
 */
package com.fennevel.server;

/**
 * iBeacon distance/proximity math.
 */
public final class BeaconUtils {

	private static final byte[] iBeaconPrefix = new byte[] {
			0x4c, 0x00, 0x02, 0x15
	};

	/**
	 * Calculates approximate distance to the iBeacon based on txPower and rssi
	 */
	public static double calculateDistance(int txPower, double rssi) {

		if (rssi == 0) {
			return -1.0;
		}

		// Example: txPower -59 and rssi -59 give ratio 1.0, so the distance is 0.89976 + 0.111 =
		// 1.01076, which is NEAR. rssi -30 gives a ratio of about 0.51 and a distance near 0.001,
		// which is IMMEDIATE. rssi 0 returns -1, which maps to UNKNOWN.
		final double ratio = rssi / txPower;

		return 
				(ratio < 1.0)
						? Math.pow(ratio, 10)
								: (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
	}

	/**
	 * Calculates proximity zone
	 */
	public static ProximityZone toProximityZone( double distance ) {

		return
				(distance < 0.000) ? ProximityZone.UNKNOWN :
					(distance < 0.500) ? ProximityZone.IMMEDIATE :
						(distance < 3.000) ? ProximityZone.NEAR : ProximityZone.FAR;
	}

	public static boolean isIBeacon( BluetoothLeDevice device ) {

		boolean isIBeacon = false;


		final byte[] scanRecord = device.getAdvertisement().getScanRecord().getBytes();

		if(scanRecord != null && scanRecord.length >= 25) {

			// check for the iBeacon prefix
			boolean isValid = true;

			if (scanRecord.length >= iBeaconPrefix.length) {

				for (int i = 0; i < iBeaconPrefix.length; ++i) {
					if (scanRecord[i] != iBeaconPrefix[i]) {
						isValid = false;
						break;
					}
				}

			} else {
				isValid = false;
			}

			isIBeacon = isValid;
		}

		return isIBeacon;
	}
}
