/*
 * Plain JUnit, with no Robolectric runner, checks the string, byte, file, cache, point and beacon
 * helpers against small worked examples. It also checks how BleAdvertisement and BeaconUtils read
 * hand-built scan records, since beacon detection depends on them.
 */
package com.fennevel.server;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The helpers as their comments say (job 18), and the scan record rules that iBeacon sightings
 * rest on.
 */
public class HelpersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stringUtils() {
		// ? matches exactly one character and * any run, including an empty one.
		assertTrue(StringUtils.matchesWildcard("abc", "a?c"));
		assertFalse(StringUtils.matchesWildcard("ac", "a?c"));
		assertTrue(StringUtils.matchesWildcard("agent-7", "agent*"));
		assertTrue(StringUtils.matchesWildcard("", "*"));
		// Quotes keep their semicolon and are kept in the part; the empty field between ;; is
		// dropped.
		assertArrayEquals(new String[] {"a", "\"b;c\"", "d"}, StringUtils.splitSemicolons("a;\"b;c\";;d"));
		// The result is padded with null up to the count asked for.
		assertArrayEquals(new String[] {"a", "b", null}, StringUtils.splitTabs("a\tb", 3));
		assertEquals(3, StringUtils.indexOfAny("abc\r\n", "\r\n"));
		assertEquals(-1, StringUtils.indexOfAny("abc", "\r\n"));
	}

	@Test
	public void byteUtils() {
		// 0xF0 read unsigned is 240, not -16.
		assertEquals(240, ByteUtils.toUnsigned((byte) 0xF0));
		assertEquals("[0A, FF]", ByteUtils.toHexString(new byte[] {0x0A, (byte) 0xFF}));
		assertEquals("[]", ByteUtils.toHexString(new byte[0]));
		// Big-endian: 1 * 256 + 2 = 258.
		assertEquals(258, ByteUtils.bytesToInt(new byte[] {0x01, 0x02}));
		byte[] array = {1, 2, 3};
		// Reversed in place: the same array comes back with its bytes turned round.
		assertSame(array, ByteUtils.reverse(array));
		assertArrayEquals(new byte[] {3, 2, 1}, array);
	}

	@Test
	public void fileUtilsDeletesATree() throws Exception {
		File top = folder.newFolder("top");
		new File(top, "sub").mkdir();
		new File(top, "sub/file").createNewFile();
		// A non-empty tree is removed, and true is returned.
		assertTrue(FileUtils.deleteRecursive(top));
		assertFalse(top.exists());
	}

	@Test
	public void lruCacheEvictsTheLeastRecentlyUsedOfEleven() {
		LruCache cache = new LruCache();
		for (int i = 0; i < 11; i++) {
			cache.put(i, i);
			// Touching key 0 after each put keeps it the most recently used, so the eleventh put
			// evicts key 1, the oldest untouched, and the size stays 10.
			cache.get(0);
		}
		assertEquals(10, cache.size());
		assertTrue(cache.containsKey(0));
		assertFalse(cache.containsKey(1));
		assertTrue(cache.containsKey(10));
	}

	@Test
	public void point3DComparesBitPatterns() {
		// Equality goes by bit patterns, so NaN equals NaN with the same hash, while 0.0 and -0.0
		// differ.
		assertEquals(new Point3D(Double.NaN, 1, 2), new Point3D(Double.NaN, 1, 2));
		assertEquals(new Point3D(Double.NaN, 1, 2).hashCode(), new Point3D(Double.NaN, 1, 2).hashCode());
		assertNotEquals(new Point3D(0.0, 0, 0), new Point3D(-0.0, 0, 0));
	}

	@Test
	public void beaconDistanceAndZones() {
		// RSSI 0 gives -1, which toProximityZone maps to UNKNOWN.
		assertEquals(-1.0, BeaconUtils.calculateDistance(-59, 0), 0);
		assertEquals(2.0094, BeaconUtils.calculateDistance(-59, -65), 1e-4);
		// RSSI -30 against TX power -60 is a ratio of 0.5, and the result is 0.5 to the tenth
		// power.
		assertEquals(Math.pow(0.5, 10), BeaconUtils.calculateDistance(-60, -30), 1e-12);
		assertEquals(ProximityZone.UNKNOWN, BeaconUtils.toProximityZone(-1.0));
		// The boundaries: below 0.5 is IMMEDIATE, 0.5 is already NEAR, and 3.0 is FAR.
		assertEquals(ProximityZone.IMMEDIATE, BeaconUtils.toProximityZone(0.49));
		assertEquals(ProximityZone.NEAR, BeaconUtils.toProximityZone(0.5));
		assertEquals(ProximityZone.FAR, BeaconUtils.toProximityZone(3.0));
	}

	@Test
	public void scanRecordKeepsOnlyItsManufacturerStructure() {
		byte[] data = new byte[25];
		data[0] = 0x4C;
		data[2] = 0x02;
		data[3] = 0x15;
		byte[] record = new byte[3 + 2 + 25 + 2];
		record[0] = 0x02;
		record[1] = 0x01;
		record[2] = 0x06;
		// The length byte, 26, counts the type byte plus the 25 data bytes, so getData returns
		// exactly the data array.
		record[3] = 26;
		record[4] = (byte) 0xFF;
		System.arraycopy(data, 0, record, 5, 25);
		assertArrayEquals(data, new BleAdvertisement(record).getManufacturerRecord().getData());
		assertTrue(BeaconUtils.isIBeacon(new BluetoothLeDevice(null, -60, record, 0)));
		// No manufacturer structure, a structure running past the end, or none at all: no bytes
		assertEquals(0, new BleAdvertisement(new byte[] {0x02, 0x01, 0x06, 0x00, (byte) 0xFF}).getScanRecord().getBytes().length);
		assertEquals(0, new BleAdvertisement(new byte[] {0x05, (byte) 0xFF, 0x4C, 0x00}).getScanRecord().getBytes().length);
		// A null record is not a beacon.
		assertFalse(BeaconUtils.isIBeacon(new BluetoothLeDevice(null, -60, null, 0)));
		// Changing one byte of the manufacturer data is enough to make the same record stop
		// counting as a beacon.
		data[3] = 0x16;
		System.arraycopy(data, 0, record, 5, 25);
		assertFalse(BeaconUtils.isIBeacon(new BluetoothLeDevice(null, -60, record, 0)));
	}
}
