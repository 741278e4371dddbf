/*
 * Tests build Bluetooth objects through Robolectric shadows and feed them to the agent as if a
 * device acted. A remote device gets a name and a GATT connection interceptor that exposes its
 * services. The scan callback is called directly with an RSSI and a scan record, and
 * characteristic changes go through the GATT callback that the agent registered. Each reaction is
 * checked through the server lines that expect reads, the static SensorDevice.scanning flag and
 * devices list, and the values the agent wrote to characteristics. Beacon scan records are built
 * by hand around a fixed UUID so that the reported device names can be matched exactly.
 */
package com.fennevel.server;

import static com.fennevel.server.AgentHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Parcel;
import android.widget.CheckBox;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The BLE box, SensorTag, PebbleBee and iBeacon sightings as the agent reports them (jobs 10, 11
 * and 13 to 15), and the sighting's parcel (job 17).
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * Written into every beacon record and expected in the reports, whose device name is
	 * UUID-major-minor-ibeacon-address with the colons dropped.
	 */
	private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	@Rule
	public final AgentHarness harness = new AgentHarness();

	/**
	 * The agent reads the type it reports from this name, as the TYP values in the expected lines
	 * show.
	 */
	private static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Flags, then the manufacturer-specific structure of an iBeacon with TX power -59.
	 */
	private static byte[] beaconRecord(int major, int minor) {
		// 32 bytes: after the nine head bytes come the UUID in bytes 9 to 24, major in 25 and 26,
		// minor in 27 and 28, both big-endian, and TX power in 29; bytes 30 and 31 stay zero.
		byte[] record = new byte[3 + 27 + 2];
		byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, record, 0, head.length);
		UUID uuid = UUID.fromString(BEACON_UUID);
		for (int i = 0; i < 8; i++) {
			// Shifting by 56 - 8i writes each half most significant byte first: at i = 0 bits 63
			// to 56 go to byte 9, at i = 7 bits 7 to 0 go to byte 16.
			record[9 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
			record[17 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
		}
		// For major 1 the high byte is 0 and the low byte 1; the cast keeps only the low eight
		// bits.
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		// Stored as the two's-complement byte, so a signed read gives -59 back.
		record[29] = (byte) -59;
		return record;
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, boolean notifies) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		// Only characteristics that notify get the client configuration descriptor, so the test
		// can read the enable value the agent writes into it.
		if (notifies)
			characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	private static BluetoothGattService service(UUID uuid) {
		return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/**
	 * The scan sees the device, which offers these services; the agent connects to it.
	 */
	private static SensorDevice sighted(String name, String address, BluetoothGattService... services) {
		BluetoothDevice device = device(name, address);
		// Runs when the agent connects: it adds each service and allows notification on every
		// characteristic, so the agent's discovery finds them and its notification requests
		// succeed.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			for (BluetoothGattService service : services) {
				shadowOf(gatt).addDiscoverableService(service);
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
					shadowOf(gatt).allowCharacteristicNotification(characteristic);
			}
		});
		// RSSI -50 and an empty record, so the sighting is not a beacon; the idle lets the agent
		// connect, and the lookup by address returns its SensorDevice.
		SensorDevice.scanCallback.onLeScan(device, -50, new byte[0]);
		idle();
		return SensorDevice.findByAddress(address);
	}

	private static void notify(SensorDevice sensor, BluetoothGattCharacteristic characteristic, byte... value) {
		characteristic.setValue(value);
		// Calls the agent's own GATT callback as if the device had sent the new value; idle then
		// runs the work it posted.
		shadowOf(sensor.gatt).getGattCallback().onCharacteristicChanged(sensor.gatt, characteristic);
		idle();
	}

	@Test
	public void bleBoxStopsAndRestartsTheScan() {
		FenneVelActivity activity = startConnected();
		CheckBox box = activity.findViewById(R.id.bleEnabled);
		assertTrue(SensorDevice.scanning);
		// The box alone stops and restarts the scan; no reconnect is involved.
		box.setChecked(false);
		idle();
		assertFalse(SensorDevice.scanning);
		box.setChecked(true);
		idle();
		assertTrue(SensorDevice.scanning);
	}

	@Test
	public void withoutBleTheBoxIsUncheckedAndSaved() {
		FenneVelActivity activity = start("127.0.0.1", socket.getLocalPort(), PASSWORD, false);
		CheckBox box = activity.findViewById(R.id.bleEnabled);
		// Here checking the box does not stick, and the saved preferences hold false as well.
		box.setChecked(true);
		assertFalse(box.isChecked());
		FenneVelActivity.loadPreferences();
		assertFalse(FenneVelActivity.bleEnabled);
	}

	@Test
	public void sensorTagReportsKeysWithTheTemperatureAndDisconnects() {
		startConnected();
		BluetoothGattService ir = service(SensorUuids.IR_TEMPERATURE_SERVICE);
		BluetoothGattCharacteristic irData = characteristic(ir, SensorUuids.IR_TEMPERATURE_DATA, true);
		BluetoothGattCharacteristic irConfig = characteristic(ir, SensorUuids.IR_TEMPERATURE_CONFIG, false);
		BluetoothGattService keyService = service(SensorUuids.SIMPLE_KEYS_SERVICE);
		BluetoothGattCharacteristic keys = characteristic(keyService, SensorUuids.SIMPLE_KEYS_DATA, true);
		SensorDevice tag = sighted("SensorTag", "B0:B4:48:00:00:01", ir, keyService);
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=SensorTag-B0B448000001:TYP=SensorTag:DLG=connected:");
		idle();
		// The scan stays off while this device is connected and resumes after it disconnects.
		assertFalse(SensorDevice.scanning);
		// Writing 1 to the configuration and the enable value to both notifying descriptors happen
		// during connect, before any reading arrives.
		assertArrayEquals(new byte[] {1}, irConfig.getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, irData.getDescriptor(GattUuids.clientConfigDescriptor).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, keys.getDescriptor(GattUuids.clientConfigDescriptor).getValue());

		// Ambient 0x0C80 / 128 = 25 degrees; no sensor voltage leaves the object at 29.84
		notify(tag, irData, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x0C);
		assertEquals("Amb=+25.00,Obj=+29.84", tag.status);
		notify(tag, keys, (byte) 1);
		// The key 1 report carries the last temperature read; the key 2 report is only checked up
		// to its key text.
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=SensorTag-B0B448000001:TYP=SensorTag:DLG=key1 pressed,TEMPERATURE=Amb=+25.00,Obj=+29.84:");
		notify(tag, keys, (byte) 2);
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=SensorTag-B0B448000001:TYP=SensorTag:DLG=key2 pressed");

		shadowOf(tag.gatt).notifyDisconnection(tag.getDevice().getAddress());
		// The reported text is disconnec, as it stands.
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=SensorTag-B0B448000001:TYP=SensorTag:DLG=disconnec:");
		idle();
		assertTrue(SensorDevice.scanning);
	}

	@Test
	public void pebbleBeeIsPolledAndReportsItsKey() throws Exception {
		startConnected();
		// The alert level characteristic appears in two services; only the one in the link-loss
		// service notifies, and it carries the key presses.
		BluetoothGattService[] services = {service(GattUuids.batteryService), service(GattUuids.txPowerService),
				service(GattUuids.immediateAlertService), service(GattUuids.linkLossService)};
		BluetoothGattCharacteristic battery = characteristic(services[0], GattUuids.batteryLevelCharacteristic, false);
		characteristic(services[1], GattUuids.txPowerLevelCharacteristic, false);
		characteristic(services[2], GattUuids.alertLevelCharacteristic, false);
		BluetoothGattCharacteristic linkLoss = characteristic(services[3], GattUuids.alertLevelCharacteristic, true);
		// Set before connect so the battery read on the tick returns 87.
		battery.setValue(new byte[] {87});
		SensorDevice pebble = sighted("PebbleBee", "C0:00:00:00:00:02", services);
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=PebbleBee-C00000000002:TYP=PebbleBee:DLG=connected:");
		idle();
		assertSame(battery, pebble.batteryCharacteristic);
		assertNotNull(pebble.txPowerCharacteristic);
		assertNotNull(pebble.buzzerCharacteristic);
		// The agent writes 0xAA, 0 to link loss while connecting.
		assertArrayEquals(new byte[] {(byte) 0xAA, 0}, linkLoss.getValue());

		shadowOf(pebble.gatt).setRssi(-61);
		// The tick reads the remote RSSI and the battery level into the sensor's fields.
		tick();
		assertEquals(-61, pebble.rssi);
		assertEquals(87, pebble.pebbleLevel);

		notify(pebble, linkLoss, (byte) 1);
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=PebbleBee-C00000000002:TYP=PebbleBee:DLG=key1 pressed");
	}

	@Test
	public void buzzerAndAlarmWriteTheirAlertLevelThenZero() throws Exception {
		// Built directly, with no scan or server: connectGatt gets a null context and an empty
		// callback, and notifyConnection marks the link as up so that writes are recorded.
		SensorDevice pebble = new SensorDevice(device("PebbleBee", "C0:00:00:00:00:03"), 0, "PebbleBee");
		BluetoothDevice device = pebble.getDevice();
		pebble.gatt = device.connectGatt(null, false, new BluetoothGattCallback() {});
		shadowOf(pebble.gatt).notifyConnection(device.getAddress());
		pebble.buzzerCharacteristic = characteristic(service(GattUuids.immediateAlertService), GattUuids.alertLevelCharacteristic, false);
		for (int level = 1; level <= 2; level++) {
			// Level 1 is the buzzer and 2 the alarm; the 500 ms sleep expects the pulse to still
			// hold its level, and after join the last write must be 0.
			Thread pulse = new Thread(level == 1 ? pebble::pulseBuzzer : pebble::pulseAlarm);
			pulse.start();
			Thread.sleep(500);
			assertArrayEquals(new byte[] {(byte) level}, shadowOf(pebble.gatt).getLatestWrittenBytes());
			pulse.join();
			assertArrayEquals(new byte[] {0}, shadowOf(pebble.gatt).getLatestWrittenBytes());
		}
	}

	@Test
	public void iBeaconsAreReportedOnceWithTheirDistanceAndDroppedAfterAMinute() {
		startConnected();
		BluetoothDevice first = device(null, "D0:00:00:00:00:01");
		// Two records that differ only in minor count as two beacons; the third record has no
		// manufacturer structure, so it adds no device and the list holds two.
		SensorDevice.scanCallback.onLeScan(first, -65, beaconRecord(1, 2));
		SensorDevice.scanCallback.onLeScan(device(null, "D0:00:00:00:00:02"), -65, beaconRecord(1, 3));
		SensorDevice.scanCallback.onLeScan(device(null, "D0:00:00:00:00:03"), -65, new byte[] {0x02, 0x01, 0x06});
		// rssi -65 against TX power -59 is about 2.01 m, which is NEAR
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=" + BEACON_UUID + "-1-2-ibeacon-D00000000001:TYP=ibeacon:DLG=connected:XCO=2.01 m,NEAR m:");
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=" + BEACON_UUID + "-1-3-ibeacon-D00000000002:TYP=ibeacon:DLG=connected:XCO=2.01 m,NEAR m:");
		assertEquals(2, SensorDevice.devices.size());
		// A repeated sighting of a known beacon must send no second report.
		SensorDevice.scanCallback.onLeScan(first, -65, beaconRecord(1, 2));
		expectNone("COMMAND phone: ALIVE:DSC=BLEEVENT:");

		SensorDevice beacon = (SensorDevice) SensorDevice.devices.get(0);
		// A sighting stamped 60001 ms ago, one past a minute, makes the next tick drop the beacon
		// and report it as disconnec.
		beacon.beacon = new IBeaconDevice(new BluetoothLeDevice(first, -65, beaconRecord(1, 2), System.currentTimeMillis() - 60001));
		tick();
		expect("COMMAND phone: ALIVE:DSC=BLEEVENT:DEV=" + BEACON_UUID + "-1-2-ibeacon-D00000000001:TYP=ibeacon:DLG=disconnec:");
	}

	@Test
	public void sightingIsRebuiltFromItsParcel() {
		BluetoothLeDevice sighting = new BluetoothLeDevice(device(null, "D0:00:00:00:00:04"), -70, beaconRecord(7, 9), 1234L);
		Parcel parcel = Parcel.obtain();
		sighting.writeToParcel(parcel, 0);
		// The parcel must be rewound before CREATOR reads it back; the copy keeps the RSSI, the
		// timestamp and the scan record, from which IBeaconDevice parses the UUID, major and
		// minor.
		parcel.setDataPosition(0);
		BluetoothLeDevice copy = (BluetoothLeDevice) BluetoothLeDevice.CREATOR.createFromParcel(parcel);
		assertEquals(-70, copy.getRssi());
		assertEquals(1234L, copy.getTimestamp());
		IBeaconDevice beacon = new IBeaconDevice(copy);
		assertEquals(BEACON_UUID, beacon.getUUID());
		assertEquals(7, beacon.getMajor());
		assertEquals(9, beacon.getMinor());
		parcel.recycle();
	}
}
