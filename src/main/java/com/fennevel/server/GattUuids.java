package com.fennevel.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Standard services use 16-bit SIG numbers inside the base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb; the f000 ones are full 128-bit vendor UUIDs.
 */
final class GattUuids {

		// Immediate Alert service
	public static final UUID immediateAlertService = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	/**
	 * Used for both the immediate alert and link loss services.
	 */
	public static final UUID alertLevelCharacteristic = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	
	// Link Loss service
	public static final UUID linkLossService = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

	// TX Power Service
	public static final UUID txPowerService = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID txPowerLevelCharacteristic = UUID.fromString("00002A07-0000-1000-8000-00805f9b34fb");
	
	// Battery Service
	public static final UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID batteryLevelCharacteristic = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

	// Bluetooth SIG
	public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * keysService and irService are the two services findServices looks for.
	 */
	public static final UUID keysService = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	
	public static final UUID irService = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
	
	private static Map uuidNames = new HashMap();
	private static Map characteristicNames = new HashMap();

}
