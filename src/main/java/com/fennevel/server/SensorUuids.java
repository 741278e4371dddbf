/*
 * Collects the GATT UUIDs that the SensorTag code looks up. Each sensor has a service, a data
 * characteristic and a config characteristic whose short ids in the tag's own 128-bit base rise by
 * one: aa00 to aa02 for IR temperature, aa10 to aa12 for the accelerometer, and so on. The keys
 * service and the firmware revision use the Bluetooth base UUID, with the short id in the first
 * group.
 */
package com.fennevel.server;

import java.util.UUID;

/**
 * SensorTag services and characteristics: TI's 128-bit UUIDs f000xxxx-0451-4000-b000-000000000000,
 * and the SIG base UUID for the keys and the firmware revision.
 */
final class SensorUuids {

	// IR temperature
	public static final UUID IR_TEMPERATURE_SERVICE = UUID.fromString("f000aa00-0451-4000-b000-000000000000");
	/**
	 * SensorType pairs each service with its data and config UUIDs; the data characteristic
	 * carries the bytes that convert decodes.
	 */
	public static final UUID IR_TEMPERATURE_DATA = UUID.fromString("f000aa01-0451-4000-b000-000000000000");
	public static final UUID IR_TEMPERATURE_CONFIG = UUID.fromString("f000aa02-0451-4000-b000-000000000000");

	// Accelerometer
	public static final UUID ACCELEROMETER_SERVICE = UUID.fromString("f000aa10-0451-4000-b000-000000000000");
	public static final UUID ACCELEROMETER_DATA = UUID.fromString("f000aa11-0451-4000-b000-000000000000");
	public static final UUID ACCELEROMETER_CONFIG = UUID.fromString("f000aa12-0451-4000-b000-000000000000");

	// Humidity
	public static final UUID HUMIDITY_SERVICE = UUID.fromString("f000aa20-0451-4000-b000-000000000000");
	public static final UUID HUMIDITY_DATA = UUID.fromString("f000aa21-0451-4000-b000-000000000000");
	public static final UUID HUMIDITY_CONFIG = UUID.fromString("f000aa22-0451-4000-b000-000000000000");

	// Magnetometer
	public static final UUID MAGNETOMETER_SERVICE = UUID.fromString("f000aa30-0451-4000-b000-000000000000");
	public static final UUID MAGNETOMETER_DATA = UUID.fromString("f000aa31-0451-4000-b000-000000000000");
	public static final UUID MAGNETOMETER_CONFIG = UUID.fromString("f000aa32-0451-4000-b000-000000000000");

	// Barometer; writing 2 to its config makes the calibration readable
	public static final UUID BAROMETER_SERVICE = UUID.fromString("f000aa40-0451-4000-b000-000000000000");
	public static final UUID BAROMETER_DATA = UUID.fromString("f000aa41-0451-4000-b000-000000000000");
	public static final UUID BAROMETER_CONFIG = UUID.fromString("f000aa42-0451-4000-b000-000000000000");
	/**
	 * The barometer is the only sensor with a fourth characteristic, its calibration data, which
	 * the non-SensorTag 2 branch of SensorType needs as c1 to c8.
	 */
	public static final UUID BAROMETER_CALIBRATION = UUID.fromString("f000aa43-0451-4000-b000-000000000000");

	// Gyroscope
	public static final UUID GYROSCOPE_SERVICE = UUID.fromString("f000aa50-0451-4000-b000-000000000000");
	public static final UUID GYROSCOPE_DATA = UUID.fromString("f000aa51-0451-4000-b000-000000000000");
	public static final UUID GYROSCOPE_CONFIG = UUID.fromString("f000aa52-0451-4000-b000-000000000000");

	// Luxometer (SensorTag 2)
	public static final UUID LUXOMETER_SERVICE = UUID.fromString("f000aa70-0451-4000-b000-000000000000");
	public static final UUID LUXOMETER_DATA = UUID.fromString("f000aa71-0451-4000-b000-000000000000");
	/**
	 * The luxometer block sits at aa70 to aa72, after the gyroscope's aa50 block.
	 */
	public static final UUID LUXOMETER_CONFIG = UUID.fromString("f000aa72-0451-4000-b000-000000000000");

	// Simple keys: notifications only, no config
	public static final UUID SIMPLE_KEYS_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	/**
	 * The keys have no config UUID, so SensorType passes null as SIMPLE_KEYS' config.
	 */
	public static final UUID SIMPLE_KEYS_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	// Device information: firmware revision string
	public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
