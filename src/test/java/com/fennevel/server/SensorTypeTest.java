package com.fennevel.server;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * SensorTag readings (job 12): each type's conversion against a sample worked out by hand from
 * TI's data formats, the magnetometer origin, the barometer calibration and reference, and the
 * firmware revision.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTypeTest {
	private static final double DELTA = 1e-6;
	private SensorDevice tag;
	private SensorDevice tag2;

	@Before
	public void setUp() {
		tag = new SensorDevice(null, 0, "SensorTag");
		tag2 = new SensorDevice(null, 0, "SensorTag2");
		OriginHolder.INSTANCE.origin = new Point3D(0, 0, 0);
		BarometerSensor.INSTANCE.entries = new ArrayList();
	}

	@After
	public void tearDown() {
		SensorDevice.devices = null;
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	private static void assertPoint(double x, double y, double z, Point3D point) {
		assertEquals(x, point.x, DELTA);
		assertEquals(y, point.y, DELTA);
		assertEquals(z, point.z, DELTA);
	}

	@Test
	public void irTemperature() {
		// Ambient 0x0C80 / 128 = 25; with no sensor voltage the TMP006 formula gives 29.8411 for the object
		assertPoint(25.0, 29.841123, 0, SensorType.IR_TEMPERATURE.convert(bytes(0x00, 0x00, 0x80, 0x0C), tag));
		// TMP007: object 0x0C80 >> 2 = 800 steps of 0.03125 = 25, ambient 0x0B40 >> 2 = 720 = 22.5
		assertPoint(22.5, 25.0, 0, SensorType.IR_TEMPERATURE.convert(bytes(0x80, 0x0C, 0x40, 0x0B), tag2));
	}

	@Test
	public void accelerometerGyroscopeAndLuxometer() {
		assertPoint(1.0, -0.5, 0.25, SensorType.ACCELEROMETER.convert(bytes(64, -32, 16), tag));
		// Movement data: accelerometer 0x4000 at byte 6 = 1 g at range 2 g
		byte[] movement = new byte[18];
		movement[7] = 0x40;
		movement[9] = (byte) 0xC0;
		assertPoint(1.0, -1.0, 0, SensorType.ACCELEROMETER.convert(movement, tag2));
		// 0x2000 = 8192 steps of 500/65536 = 62.5 degrees a second
		assertPoint(62.5, -62.5, 0, SensorType.GYROSCOPE.convert(bytes(0x00, 0x20, 0x00, 0xE0, 0, 0), tag));
		// Mantissa 0x064 = 100, exponent 2: 100 * 0.01 * 4 = 4 lux
		assertPoint(4.0, 0, 0, SensorType.LUXOMETER.convert(bytes(0x64, 0x20), tag2));
	}

	@Test
	public void humidityMasksItsStatusBits() {
		// SHT21: -46.85 + 175.72 * 0x6000 / 65536 = 19.045; 0x8003 less its status bits is 0x8000: -6 + 62.5
		assertPoint(56.5, 19.045, 0, SensorType.HUMIDITY.convert(bytes(0x00, 0x60, 0x03, 0x80), tag));
		// HDC1000: 0x8000 / 65536 * 165 - 40 = 42.5; 0x4000 / 65536 * 100 = 25
		assertPoint(25.0, 42.5, 0, SensorType.HUMIDITY.convert(bytes(0x00, 0x80, 0x00, 0x40), tag2));
	}

	@Test
	public void firstMagnetometerReadingBecomesTheOrigin() {
		// 0x1000 = 4096 steps of 2000/65536 = 125 microtesla
		byte[] value = bytes(0x00, 0x10, 0x00, 0xF0, 0, 0);
		assertPoint(125.0, -125.0, 0, SensorType.MAGNETOMETER.convert(value, tag));
		tag.handleValueChanged(SensorUuids.MAGNETOMETER_DATA.toString(), value, tag, null);
		assertPoint(125.0, -125.0, 0, OriginHolder.INSTANCE.origin);
		assertPoint(0, 0, 0, SensorType.MAGNETOMETER.convert(value, tag));
		byte[] movement = new byte[18];
		movement[13] = 0x10;
		// 4096 steps of 4912/32760 microtesla, less the origin
		assertPoint(4096 * 4912.0 / 32760 - 125.0, 125.0, 0, SensorType.MAGNETOMETER.convert(movement, tag2));
	}

	@Test
	public void barometerUsesTheCalibrationReadFromTheTag() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("B0:B4:48:00:00:09");
		tag = new SensorDevice(device, 0, "SensorTag");
		SensorDevice.devices = new ArrayList(Arrays.asList(tag));
		BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
		// c1 to c4 unsigned 20000, 18000, 46000, 30000; c5 to c8 signed 5000, 1000, -1000, -300
		read(gatt, SensorUuids.BAROMETER_CALIBRATION, bytes(0x20, 0x4e, 0x50, 0x46, 0xb0, 0xb3, 0x30, 0x75,
				0x88, 0x13, 0xe8, 0x03, 0x18, 0xfc, 0xd4, 0xfe));
		assertEquals(Arrays.asList(20000, 18000, 46000, 30000, 5000, 1000, -1000, -300), BarometerSensor.INSTANCE.entries);
		// tr 1024, pr 30000: (20000 * 4 + 18000 * 64) / 65536 = 18.7988 degrees;
		// S = 46000 + 30000/128 + 5000/16384, O = 1000 * 16384 - 128000 - 600, (S * pr + O) / 16384 = 85650.38 Pa
		byte[] value = bytes(0x00, 0x04, 0x30, 0x75);
		assertPoint(85650.378740, 18.798828, 0, SensorType.BAROMETER.convert(value, tag));
		tag.handleValueChanged(SensorUuids.BAROMETER_DATA.toString(), value, tag, null);
		assertEquals(85650.378740, BarometerSensor.INSTANCE.referencePressure, DELTA);
		// BMP280: 0x0009C4 = 2500 hundredths of a degree, 0x018BCD = 101325 Pa
		assertPoint(101325, 25.0, 0, SensorType.BAROMETER.convert(bytes(0xC4, 0x09, 0x00, 0xCD, 0x8B, 0x01), tag2));

		read(gatt, SensorUuids.FIRMWARE_REVISION, "1.4 (Jul 12 2013)".getBytes());
		assertEquals("1.4", tag.firmwareVersion);
	}

	private void read(BluetoothGatt gatt, UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
		characteristic.setValue(value);
		new SensorGattCallback(tag).onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
	}

	@Test
	public void keysGiveTheirToggle() {
		assertEquals(SensorToggle.OFF_OFF, SensorType.SIMPLE_KEYS.convertKeys((byte) 0, tag));
		assertEquals(SensorToggle.OFF_ON, SensorType.SIMPLE_KEYS.convertKeys((byte) 1, tag));
		assertEquals(SensorToggle.ON_OFF, SensorType.SIMPLE_KEYS.convertKeys((byte) 2, tag));
		assertEquals(SensorToggle.ON_ON, SensorType.SIMPLE_KEYS.convertKeys((byte) 3, tag));
		assertPoint(1, 0, 1, SensorType.SIMPLE_KEYS.convert(bytes(5), tag));
		assertNull(SensorType.SIMPLE_KEYS.getConfig());
		assertTrue(Arrays.asList(SensorType.SENSOR_LIST).indexOf(SensorType.IR_TEMPERATURE)
				< Arrays.asList(SensorType.SENSOR_LIST).indexOf(SensorType.SIMPLE_KEYS));
	}
}
