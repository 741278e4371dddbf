package com.fennevel.server;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The SensorTag's sensors: their service, data and config UUIDs, the code that switches each on,
 * and the conversion of its data bytes, following TI's data formats for the SensorTag (CC2541)
 * and, where SensorDevice.isSensorTag2 is set and they differ, the SensorTag 2 (CC2650).
 */
enum SensorType {
	/**
	 * Point3D(ambient, object, 0) in degrees Celsius.
	 */
	IR_TEMPERATURE(SensorUuids.IR_TEMPERATURE_SERVICE, SensorUuids.IR_TEMPERATURE_DATA, SensorUuids.IR_TEMPERATURE_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			if (device.isSensorTag2) {
				// TMP007: object then ambient, 14 bits left-justified, 0.03125 degrees a step
				return new Point3D((signedAt(value, 2) >> 2) * 0.03125, (signedAt(value, 0) >> 2) * 0.03125, 0);
			}
			// TMP006: die temperature in 1/128 degrees, sensor voltage in 156.25 nV steps
			double ambient = signedAt(value, 2) / 128.0;
			double voltage = signedAt(value, 0) * 0.00000015625;
			double tDie = ambient + 273.15;
			double tRef = 298.15;
			double s = 5.593E-14 * (1 + 1.75E-3 * (tDie - tRef) + -1.678E-5 * Math.pow(tDie - tRef, 2));
			double vOffset = -2.94E-5 + -5.7E-7 * (tDie - tRef) + 4.63E-9 * Math.pow(tDie - tRef, 2);
			double fObj = (voltage - vOffset) + 13.4 * Math.pow(voltage - vOffset, 2);
			double tObj = Math.pow(Math.pow(tDie, 4) + (fObj / s), 0.25);
			return new Point3D(ambient, tObj - 273.15, 0);
		}
	},
	/**
	 * Point3D(x, y, z) in g.
	 */
	ACCELEROMETER(SensorUuids.ACCELEROMETER_SERVICE, SensorUuids.ACCELEROMETER_DATA, SensorUuids.ACCELEROMETER_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			if (device.isSensorTag2) {
				// Movement data: accelerometer at bytes 6 to 11, range 2 g
				return new Point3D(signedAt(value, 6) * 2.0 / 32768, signedAt(value, 8) * 2.0 / 32768, signedAt(value, 10) * 2.0 / 32768);
			}
			// One signed byte an axis, 1/64 g a step
			return new Point3D(value[0] / 64.0, value[1] / 64.0, value[2] / 64.0);
		}
	},
	/**
	 * Point3D(relative humidity in %, temperature in degrees Celsius, 0).
	 */
	HUMIDITY(SensorUuids.HUMIDITY_SERVICE, SensorUuids.HUMIDITY_DATA, SensorUuids.HUMIDITY_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			int rawTemperature = unsignedAt(value, 0);
			int rawHumidity = unsignedAt(value, 2);
			if (device.isSensorTag2) {
				// HDC1000
				return new Point3D(rawHumidity / 65536.0 * 100.0, rawTemperature / 65536.0 * 165.0 - 40.0, 0);
			}
			// SHT21: the two lowest humidity bits are status bits
			rawHumidity &= ~0x0003;
			return new Point3D(-6.0 + 125.0 * rawHumidity / 65536.0, -46.85 + 175.72 * rawTemperature / 65536.0, 0);
		}
	},
	/**
	 * Point3D(x, y, z) in microtesla, less OriginHolder's origin.
	 */
	MAGNETOMETER(SensorUuids.MAGNETOMETER_SERVICE, SensorUuids.MAGNETOMETER_DATA, SensorUuids.MAGNETOMETER_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			// Movement data of the SensorTag 2 has the magnetometer at bytes 12 to 17
			int offset = device.isSensorTag2 ? 12 : 0;
			double scale = device.isSensorTag2 ? 4912.0 / 32760.0 : 2000.0 / 65536.0;
			Point3D origin = OriginHolder.INSTANCE.origin;
			return new Point3D(signedAt(value, offset) * scale - origin.x, signedAt(value, offset + 2) * scale - origin.y,
					signedAt(value, offset + 4) * scale - origin.z);
		}
	},
	/**
	 * Point3D(lux, 0, 0).
	 */
	LUXOMETER(SensorUuids.LUXOMETER_SERVICE, SensorUuids.LUXOMETER_DATA, SensorUuids.LUXOMETER_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			// OPT3001: 12-bit mantissa, 4-bit exponent
			int raw = unsignedAt(value, 0);
			return new Point3D((raw & 0x0FFF) * 0.01 * Math.pow(2, raw >> 12), 0, 0);
		}
	},
	/**
	 * Point3D(x, y, z) in degrees a second.
	 */
	GYROSCOPE(SensorUuids.GYROSCOPE_SERVICE, SensorUuids.GYROSCOPE_DATA, SensorUuids.GYROSCOPE_CONFIG, (byte)7) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			// Range 250 degrees a second either way, on both tags
			double scale = 500.0 / 65536.0;
			return new Point3D(signedAt(value, 0) * scale, signedAt(value, 2) * scale, signedAt(value, 4) * scale);
		}
	},
	/**
	 * Point3D(pressure in Pa, temperature in degrees Celsius, 0).
	 */
	BAROMETER(SensorUuids.BAROMETER_SERVICE, SensorUuids.BAROMETER_DATA, SensorUuids.BAROMETER_CONFIG, (byte)1) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			if (device.isSensorTag2) {
				// BMP280: temperature and pressure, 24 bits each, in hundredths
				return new Point3D(unsigned24At(value, 3), unsigned24At(value, 0) / 100.0, 0);
			}
			// T5400, with the calibration values c1 to c8 read from the tag
			List c = BarometerSensor.INSTANCE.entries;
			double tr = signedAt(value, 0);
			int pr = unsignedAt(value, 2);
			double temperature = (calibration(c, 1) * tr / Math.pow(2, 8) + calibration(c, 2) * Math.pow(2, 6)) / Math.pow(2, 16);
			double sensitivity = calibration(c, 3) + calibration(c, 4) * tr / Math.pow(2, 17) + calibration(c, 5) * tr * tr / Math.pow(2, 34);
			double offset = calibration(c, 6) * Math.pow(2, 14) + calibration(c, 7) * tr / Math.pow(2, 3) + calibration(c, 8) * tr * tr / Math.pow(2, 19);
			return new Point3D((sensitivity * pr + offset) / Math.pow(2, 14), temperature, 0);
		}
	},
	/**
	 * Point3D of the first three key bits, each 0 or 1.
	 */
	SIMPLE_KEYS(SensorUuids.SIMPLE_KEYS_SERVICE, SensorUuids.SIMPLE_KEYS_DATA, null, (byte)0) {
		@Override
		public Point3D convert(byte[] value, SensorDevice device) {
			return new Point3D(value[0] & 1, (value[0] >> 1) & 1, (value[0] >> 2) & 1);
		}
	};

	/**
	 * IR_TEMPERATURE comes before SIMPLE_KEYS, which has no config and ends the configuring pass.
	 */
	public static final SensorType[] SENSOR_LIST = {IR_TEMPERATURE, ACCELEROMETER, HUMIDITY, MAGNETOMETER,
			LUXOMETER, GYROSCOPE, BAROMETER, SIMPLE_KEYS};

	private final UUID service;
	private final UUID data;
	private final UUID config;
	private final byte enableCode;

	SensorType(UUID service, UUID data, UUID config, byte enableCode) {
		this.service = service;
		this.data = data;
		this.config = config;
		this.enableCode = enableCode;
	}

	public abstract Point3D convert(byte[] value, SensorDevice device);

	/**
	 * The two key bits as a toggle: 1 is OFF_ON, 2 ON_OFF, 3 ON_ON.
	 */
	public SensorToggle convertKeys(byte value, SensorDevice device) {
		return SensorToggle.values()[value & 0x03];
	}

	public final UUID getService() {return service;}
	public final UUID getData() {return data;}
	public final UUID getConfig() {return config;}
	public final byte getEnableCode() {return enableCode;}

	/**
	 * Little-endian unsigned 16 bits at offset.
	 */
	private static int unsignedAt(byte[] value, int offset) {
		return ByteUtils.bytesToInt(ByteUtils.reverse(Arrays.copyOfRange(value, offset, offset + 2)));
	}

	private static int signedAt(byte[] value, int offset) {
		return (short) unsignedAt(value, offset);
	}

	private static int unsigned24At(byte[] value, int offset) {
		return unsignedAt(value, offset) + (ByteUtils.toUnsigned(value[offset + 2]) << 16);
	}

	/**
	 * Calibration value cN, numbered from 1.
	 */
	private static int calibration(List entries, int number) {
		return (Integer) entries.get(number - 1);
	}
}
